/*
 * Immutable holder for a geometry's type code, dimension and SRID, all set once in the
 * constructor.
 */
package oracle.spatial.network.ch.model;

public class GeometryMetadata
{
    private int type;
    
    private int dimension;
    
    private int srid;

    public GeometryMetadata(int type, int dimension, int srid)
    {
        super();
        this.type = type;
        this.dimension = dimension;
        this.srid = srid;
    }

    public int getType()
    {
        return type;
    }

    public int getDimension()
    {
        return dimension;
    }

    public int getSrid()
    {
        return srid;
    }
}
