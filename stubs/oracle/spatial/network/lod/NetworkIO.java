/* Stand-in for the vendor's oracle.spatial.network.lod.NetworkIO: reads a network's node and link tables over JDBC into memory, written for this project. */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.JDBCUtil;

/**
 * The whole network is read once, from the tables named in ALL_SDO_NETWORK_METADATA. Every link
 * becomes an arc from its start to its end node with the link cost column's value; like the
 * project's NdmDao, an UNDIRECTED or BIDIRECTED network, or a BIDIRECTED column value 'Y',
 * adds a twin arc from end to start whose id is the negated link id. Node coordinates come
 * from the node geometry column (NaN without one). Link geometries are read on demand.
 */
public class NetworkIO
{
    private final DbDataSource dataSource;
    private String linkTable;
    private String linkGeomColumn;
    int srid = 8307;

    // nodes: index -> id, x, y
    int nodeCount;
    long[] nodeIds = new long[16];
    double[] nodeX = new double[16];
    double[] nodeY = new double[16];
    private final Map<Long, Integer> nodeIndex = new HashMap<>();

    // arcs (links and twins): index -> id (negative for a twin), from node, to node, cost
    int arcCount;
    long[] arcIds = new long[16];
    int[] arcFrom = new int[16];
    int[] arcTo = new int[16];
    double[] arcCost = new double[16];
    private final Map<Long, Integer> arcIndex = new HashMap<>();

    // arcs leaving / entering node v: outArcs[outStart[v] .. outStart[v + 1]), same for in
    int[] outStart;
    int[] outArcs;
    int[] inStart;
    int[] inArcs;

    private final Map<Long, JGeometry> linkGeometries = new ConcurrentHashMap<>();
    private HeuristicCostFunction scaledFunction;
    private double costPerDistance;

    NetworkIO(DbDataSource dataSource, String networkName) throws LODNetworkException
    {
        this.dataSource = dataSource;
        DbConnection dbConn = null;
        try
        {
            dbConn = dataSource.getConnection();
            read(dbConn.getUnwrappedConnection(), networkName);
        }
        catch (DataSourceException | SQLException e)
        {
            throw new LODNetworkException(e);
        }
        finally
        {
            close(dbConn);
        }
        outStart = new int[nodeCount + 1];
        inStart = new int[nodeCount + 1];
        outArcs = adjacency(arcFrom, outStart);
        inArcs = adjacency(arcTo, inStart);
    }

    /** The stand-in reads all links as one level. */
    public int readMaximumLinkLevel() throws LODNetworkException
    {
        return 1;
    }

    /**
     * Reads the geometries of the sub-path's links and returns a view of the sub-path with its
     * geometry (see SpatialSubPath).
     */
    public SpatialSubPath readSpatialSubPath(LogicalSubPath subPath) throws LODNetworkException
    {
        long[] ids = subPath.getReferencePath().getLinkIds();
        DbConnection dbConn = null;
        try
        {
            for (long id : ids)
            {
                long linkId = Math.abs(id);
                if (linkGeometries.containsKey(linkId))
                {
                    continue;
                }
                if (dbConn == null)
                {
                    dbConn = dataSource.getConnection();
                }
                linkGeometries.put(linkId, readLinkGeometry(dbConn.getUnwrappedConnection(), linkId));
            }
        }
        catch (DataSourceException | SQLException e)
        {
            throw new LODNetworkException(e);
        }
        finally
        {
            close(dbConn);
        }
        return new SpatialSubPath(subPath, this);
    }

    private void read(Connection conn, String networkName) throws SQLException, LODNetworkException
    {
        String nodeTable, nodeGeomColumn, costColumn, direction;
        try (PreparedStatement ps = conn.prepareStatement("select node_table_name, node_geom_column, "
                + "link_table_name, link_geom_column, link_cost_column, link_direction "
                + "from all_sdo_network_metadata where network = ? and owner = user"))
        {
            ps.setString(1, networkName);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    throw new LODNetworkException("Network " + networkName + " does not exist");
                }
                nodeTable = rs.getString(1);
                nodeGeomColumn = rs.getString(2);
                linkTable = rs.getString(3);
                linkGeomColumn = rs.getString(4);
                costColumn = rs.getString(5);
                direction = rs.getString(6);
            }
        }
        if (costColumn == null || costColumn.trim().isEmpty())
        {
            throw new LODNetworkException("Network " + networkName + " has no link cost column");
        }

        boolean sridSet = false;
        String sql = "select node_id" + (nodeGeomColumn == null ? "" : ", " + nodeGeomColumn) + " from " + nodeTable;
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                int v = node(rs.getLong(1));
                Object o = nodeGeomColumn == null ? null : rs.getObject(2);
                JGeometry g = o == null ? null : JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(o));
                double[] p = g == null ? null : g.getPoint();
                if (p != null)
                {
                    nodeX[v] = p[0];
                    nodeY[v] = p[1];
                    if (!sridSet)
                    {
                        srid = g.getSRID();
                        sridSet = true;
                    }
                }
            }
        }

        boolean hasBidirected;
        try (PreparedStatement ps = conn.prepareStatement("select * from " + linkTable + " where 1 = 0");
                ResultSet rs = ps.executeQuery())
        {
            hasBidirected = hasColumn(rs.getMetaData(), "BIDIRECTED");
        }
        boolean undirected = "UNDIRECTED".equalsIgnoreCase(direction) || "BIDIRECTED".equalsIgnoreCase(direction);
        sql = "select link_id, start_node_id, end_node_id, " + costColumn
                + (hasBidirected ? ", bidirected" : "") + " from " + linkTable;
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                long id = rs.getLong(1);
                int from = node(rs.getLong(2));
                int to = node(rs.getLong(3));
                double cost = rs.getDouble(4);
                addArc(id, from, to, cost);
                if (undirected || (hasBidirected && "Y".equalsIgnoreCase(rs.getString(5))))
                {
                    addArc(-id, to, from, cost);
                }
            }
        }
    }

    private static boolean hasColumn(ResultSetMetaData md, String name) throws SQLException
    {
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            if (name.equalsIgnoreCase(md.getColumnName(i)))
            {
                return true;
            }
        }
        return false;
    }

    private JGeometry readLinkGeometry(Connection conn, long linkId) throws SQLException, LODNetworkException
    {
        JGeometry g = null;
        if (linkGeomColumn != null)
        {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select " + linkGeomColumn + " from " + linkTable + " where link_id = ?"))
            {
                ps.setLong(1, linkId);
                try (ResultSet rs = ps.executeQuery())
                {
                    Object o = rs.next() ? rs.getObject(1) : null;
                    g = o == null ? null : JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(o));
                }
            }
        }
        if (g == null)
        {
            // no stored geometry: the straight line between the link's end nodes
            int a = arc(linkId);
            if (a < 0)
            {
                throw new LODNetworkException("Link " + linkId + " does not exist");
            }
            int f = arcFrom[a];
            int t = arcTo[a];
            g = JGeometry.createLinearLineString(new double[] {nodeX[f], nodeY[f], nodeX[t], nodeY[t]}, 2, srid);
        }
        return g;
    }

    /** Geometry of a sub-path from the link geometries read before; see SpatialSubPath. */
    JGeometry subPathGeometry(LogicalSubPath subPath)
    {
        LogicalPath path = subPath.getReferencePath();
        long[] ids = path.getLinkIds();
        if (ids.length == 0)
        {
            int v = nodeIndex.get(path.getNodeIds()[0]);
            return JGeometry.createPoint(new double[] {nodeX[v], nodeY[v]}, 2, srid);
        }
        JGeometry[] geoms = new JGeometry[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            JGeometry g = linkGeometries.get(Math.abs(ids[i]));
            if (g == null)
            {
                throw new IllegalStateException("Geometry of link " + ids[i] + " was not read");
            }
            // each link runs from path node i: a path listed the other way round runs its links
            // from their end nodes
            double[] o = g.getOrdinatesArray();
            int v = nodeIndex.get(path.getNodeIds()[i]);
            boolean fromEnd = Math.hypot(o[0] - nodeX[v], o[1] - nodeY[v])
                    > Math.hypot(o[o.length - 2] - nodeX[v], o[o.length - 1] - nodeY[v]);
            geoms[i] = fromEnd ? JGeometryUtility.reverseGeometry(g) : g;
        }
        try
        {
            return JGeometryUtility.concatenateLines(geoms, subPath.getStartLinkIndex(), subPath.getStartPercentage(),
                    subPath.getEndLinkIndex(), subPath.getEndPercentage());
        }
        catch (LODNetworkException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Arc index of a link id (negative: the twin), or -1. */
    int arc(long id)
    {
        Integer a = arcIndex.get(id);
        return a == null ? -1 : a;
    }

    /** Node index of a node id, or -1. */
    int nodeIndexOf(long id)
    {
        Integer v = nodeIndex.get(id);
        return v == null ? -1 : v;
    }

    /** The twin of an arc (same link, other way), or -1. */
    int twin(int arc)
    {
        return arc(-arcIds[arc]);
    }

    /** The point at a fraction along an arc, on the straight line between its nodes. */
    double[] pointOnArc(int arc, double pct)
    {
        int f = arcFrom[arc];
        int t = arcTo[arc];
        return new double[] {nodeX[f] + pct * (nodeX[t] - nodeX[f]), nodeY[f] + pct * (nodeY[t] - nodeY[f])};
    }

    /**
     * The largest factor k with k * distance(from, to) <= cost on every arc, so k times a
     * straight distance never exceeds a path cost; 0 when a node has no coordinates.
     */
    synchronized double costPerDistance(HeuristicCostFunction f)
    {
        if (scaledFunction != null && scaledFunction.getClass() == f.getClass())
        {
            return costPerDistance;
        }
        double k = Double.POSITIVE_INFINITY;
        for (int a = 0; a < arcCount && k > 0; a++)
        {
            int u = arcFrom[a];
            int v = arcTo[a];
            double d = f.distance(nodeX[u], nodeY[u], nodeX[v], nodeY[v]);
            if (Double.isNaN(d))
            {
                k = 0;
            }
            else if (d > 0)
            {
                k = Math.min(k, arcCost[a] / d);
            }
        }
        scaledFunction = f;
        costPerDistance = Double.isInfinite(k) ? 0 : Math.max(k, 0);
        return costPerDistance;
    }

    private int node(long id)
    {
        Integer v = nodeIndex.get(id);
        if (v != null)
        {
            return v;
        }
        if (nodeCount == nodeIds.length)
        {
            nodeIds = Arrays.copyOf(nodeIds, nodeCount * 2);
            nodeX = Arrays.copyOf(nodeX, nodeCount * 2);
            nodeY = Arrays.copyOf(nodeY, nodeCount * 2);
        }
        nodeIds[nodeCount] = id;
        nodeX[nodeCount] = Double.NaN;
        nodeY[nodeCount] = Double.NaN;
        nodeIndex.put(id, nodeCount);
        return nodeCount++;
    }

    private void addArc(long id, int from, int to, double cost)
    {
        if (arcCount == arcIds.length)
        {
            arcIds = Arrays.copyOf(arcIds, arcCount * 2);
            arcFrom = Arrays.copyOf(arcFrom, arcCount * 2);
            arcTo = Arrays.copyOf(arcTo, arcCount * 2);
            arcCost = Arrays.copyOf(arcCost, arcCount * 2);
        }
        arcIds[arcCount] = id;
        arcFrom[arcCount] = from;
        arcTo[arcCount] = to;
        arcCost[arcCount] = cost;
        arcIndex.put(id, arcCount++);
    }

    /** Groups the arcs by the node in ends[] (CSR); fills start[] and returns the arc list. */
    private int[] adjacency(int[] ends, int[] start)
    {
        for (int a = 0; a < arcCount; a++)
        {
            start[ends[a] + 1]++;
        }
        for (int v = 0; v < nodeCount; v++)
        {
            start[v + 1] += start[v];
        }
        int[] next = Arrays.copyOf(start, nodeCount);
        int[] arcs = new int[arcCount];
        for (int a = 0; a < arcCount; a++)
        {
            arcs[next[ends[a]]++] = a;
        }
        return arcs;
    }

    private static void close(DbConnection conn)
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (DataSourceException e)
            {
                // nothing left to do with a connection that fails to close
            }
        }
    }
}
