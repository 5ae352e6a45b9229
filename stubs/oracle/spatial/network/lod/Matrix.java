/* Stand-in for the vendor's oracle.spatial.network.lod.Matrix: a fixed rows x columns table of objects, written for this project. */
package oracle.spatial.network.lod;

public class Matrix
{
    private final Object[][] cells;
    private final int columns;

    public Matrix(int rows, int columns)
    {
        this.cells = new Object[rows][columns];
        this.columns = columns;
    }

    public int getRowDimension()
    {
        return cells.length;
    }

    public int getColumnDimension()
    {
        return columns;
    }

    public Object get(int row, int column)
    {
        return cells[row][column];
    }

    void set(int row, int column, Object value)
    {
        cells[row][column] = value;
    }
}
