/*
 * Represents one grid cell: its row and column, a four-value bounding box, its real centroid, the
 * node at its middle with that node's coordinates, an optional highway node, a node count and up
 * to four optional CellCost matrices. Serialization is hand-written: writeObject packs the fields
 * into a fixed binary layout with presence flags, and readObject rebuilds them in the same order.
 * The protected lite pair writes and reads only the leading scalar and coordinate part, leaving
 * the matrices out. Matrix elements go through the stream one object at a time, so CellCost's own
 * serialization handles each entry.
 */
package oracle.spatial.network.ch.grid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/***
 * This class represent a grid cell
 * 
 *
 */
public class Cell implements Serializable{
    
  private static final long serialVersionUID = 1L;
    
  /**
   * Leaves every field at its default, so the arrays stay null. writeObject loops over mbr,
   * realCentroid and centroidNodeCoords without checking for null, so these must be set before the
   * cell is serialized.
   */
  public Cell(){
      
  }

  /**
   * The arrays are stored by reference, not copied, so later changes the caller makes to them show
   * up in this cell.
   */
  public Cell(int row, int column, double[] mbr, double[] realCentroid, 
                         int nodeId, double[] centroidNodeCoords, int numOfNodes) {
    super();
    this.row = row;
    this.column = column;
    this.mbr = mbr;
    this.realCentroid = realCentroid;
    this.nodeId = nodeId;
    this.centroidNodeCoords = centroidNodeCoords;
    this.numOfNodes = numOfNodes;
  }

  private int row;
  private int column;
  private double[] mbr;
  private double[] realCentroid;
  private int nodeId; // the node in the middle
  private double[] centroidNodeCoords; // the coords of the node in the middle
  
  /**
   * Zero and null mean no highway node has been set. Only whether the coordinates are null is
   * flagged in the stream; nodeIdHighway is written either way.
   */
  private int nodeIdHighway = 0; // closest nodeId to this grid cell, highways
  private double[] centroidNodeCoordsHighway = null; // the coords of the node nearest to this grid cell, highways

  private int numOfNodes;
  
  // matrices for level 0
  private CellCost l0tol0[][];
  /**
   * All four matrices are optional. A null matrix is written as a 0 flag and comes back as null
   * after reading.
   */
  private CellCost l0tol1[][];
  private CellCost l0tol0r[][];
  private CellCost l0tol1r[][];

  /**
   * Implement the method to save only the required information for each cell
   */
  private void writeObject(ObjectOutputStream out){ 
    
    // Layout: row, column, 4 mbr doubles, 2 centroid doubles, 2 centroid-node doubles, nodeId, a
    // highway flag with optional 2 doubles, nodeIdHighway, numOfNodes, then four flagged matrices.
    // readObject reads fixed lengths, so an array of any other length shifts every later value.
    // I/O errors are rethrown as UncheckedIOException.
    try {
      out.writeInt(row);
      out.writeInt(column);

      for (double mb : mbr) {
        out.writeDouble(mb);
      }
      for (double rc : realCentroid) {
        out.writeDouble(rc);
      }

      for (double cnc : centroidNodeCoords) {
        out.writeDouble(cnc);
      }
      out.writeInt(nodeId);
      
      // A flag of 1 tells the reader to read exactly two doubles next; a flag of 0 means nothing
      // follows before nodeIdHighway.
      if (this.centroidNodeCoordsHighway != null){

        out.writeInt(1);
        for (double cnch : this.centroidNodeCoordsHighway) {
          out.writeDouble(cnch);
        }
        
      }else{
        out.writeInt(0);
      }
      
      // Written whether or not the highway coordinates exist, so readers always read this int at
      // this point.
      out.writeInt(nodeIdHighway);
      
      out.writeInt(numOfNodes);
      
      // each matrix is preceded by a flag: 1 if present, 0 if absent
      if (l0tol0 != null){
        out.writeInt(1);
        writeMatrix(out,l0tol0);
      }else{
        out.writeInt(0);
      }
      
      if (l0tol1 != null){
        out.writeInt(1);
        writeMatrix(out,l0tol1);
      }else{
        out.writeInt(0);
      }
      
      if (l0tol0r != null) {
        out.writeInt(1);
        writeMatrix(out,l0tol0r);
      }else{
        out.writeInt(0);
      }
      
      if (l0tol1r != null) {
        out.writeInt(1);
        writeMatrix(out,l0tol1r);
      }else{
        out.writeInt(0);
      }

      
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

  }
  
  
  
  /**
   * Implementation of writeObject that only saves cell and node attributes,
   * not the attributes pointing to matrices
   */
  protected void writeObjectLite(ObjectOutputStream out){ 
    
    // Produces exactly the same bytes as writeObject up to and including numOfNodes, then stops. A
    // stream written this way must be read with readObjectLite, because readObject would go on to
    // read four matrix flags.
    try {
      out.writeInt(row);
      out.writeInt(column);

      for (double mb : mbr) {
        out.writeDouble(mb);
      }
      for (double rc : realCentroid) {
        out.writeDouble(rc);
      }

      for (double cnc : centroidNodeCoords) {
        out.writeDouble(cnc);
      }
      out.writeInt(nodeId);
      
      if (this.centroidNodeCoordsHighway != null){

        out.writeInt(1);
        for (double cnch : this.centroidNodeCoordsHighway) {
          out.writeDouble(cnch);
        }
        
      }else{
        out.writeInt(0);
      }
      
      out.writeInt(nodeIdHighway);
      out.writeInt(numOfNodes);
      
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

  }

  
  private  void writeMatrix(ObjectOutputStream out,
                                        CellCost[][] m){
    // The column count comes from row 0 and is used for every row, so the matrix needs at least
    // one row and is treated as rectangular. For example, a 2x3 matrix writes 2, then 3, then six
    // entries row by row.
    int nrow = m.length;
    int ncol = m[0].length;
    try {
      out.writeInt(nrow);
      out.writeInt(ncol);
      for (int r=0; r < nrow; r++){
        for (int c=0; c < ncol; c++){
          // Each entry is written with writeObject rather than raw ints, so CellCost's own
          // writeObject runs, null entries are written as null, and an instance already in the
          // stream is written as a back-reference.
          out.writeObject(m[r][c]);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  /**
   * Implementation of the deserialization method
   */
  private void readObject(ObjectInputStream in){
    // Must read in exactly the order writeObject writes. If an IOException occurs, it is rethrown
    // as UncheckedIOException.
    try {
      this.row = in.readInt();
      this.column = in.readInt();
      // Fresh arrays of fixed size replace any existing ones: four values for the bounding box and
      // two each for the centroid and the centroid node.
      this.mbr = new double[4];

      for (int i = 0; i < 4; i++){
        this.mbr[i] = in.readDouble();  
      }

      this.realCentroid = new double[2];
      for (int i = 0; i < 2; i++){
        this.realCentroid[i] = in.readDouble();  
      }
      
      this.centroidNodeCoords = new double[2];
      for (int i = 0; i < 2; i++){
        this.centroidNodeCoords[i] = in.readDouble();  
      }
      
      this.nodeId = in.readInt();
      
      // Any value other than 1 counts as no highway node, and centroidNodeCoordsHighway is left
      // unassigned.
      int hasHighway = in.readInt();
      if (hasHighway == 1){
        this.centroidNodeCoordsHighway = new double[2];
        for (int i = 0; i < 2; i++){
          this.centroidNodeCoordsHighway[i] = in.readDouble();  
        }
        
      } 

      this.nodeIdHighway = in.readInt();
      
      this.numOfNodes = in.readInt(); 
    
      // Each matrix is read only when its flag is 1; otherwise the field is left unassigned. The
      // flags must be read in the same order as writeObject writes them: l0tol0, l0tol1, l0tol0r,
      // l0tol1r.
      int l0tol0Flag = in.readInt();
      if (l0tol0Flag == 1){
        this.l0tol0 = readCostMatrix(in);
      }
      
      
      int l0tol1Flag = in.readInt();
      if (l0tol1Flag == 1){
        this.l0tol1 = readCostMatrix(in);
      }
      
      
      int l0tol0rFlag = in.readInt();
      if (l0tol0rFlag == 1){
        this.l0tol0r = readCostMatrix(in);    
      }
      
      
      int l0tol1rFlag = in.readInt();
      if (l0tol1rFlag == 1){
        this.l0tol1r = readCostMatrix(in);
      }
    
    } catch (IOException e) {
        throw new UncheckedIOException(e);
    }
  }
  
  
  /**
   * A version of readObject that only sets non-matrix variables
   */
  protected void readObjectLite(ObjectInputStream in){
    // Reads the prefix that writeObjectLite writes and never touches the four matrix fields, so a
    // cell read this way keeps whatever matrices it already held.
    try {
      this.row = in.readInt();
      this.column = in.readInt();
      this.mbr = new double[4];

      for (int i = 0; i < 4; i++){
        this.mbr[i] = in.readDouble();  
      }

      this.realCentroid = new double[2];
      for (int i = 0; i < 2; i++){
        this.realCentroid[i] = in.readDouble();  
      }
      
      this.centroidNodeCoords = new double[2];
      for (int i = 0; i < 2; i++){
        this.centroidNodeCoords[i] = in.readDouble();  
      }
      
      this.nodeId = in.readInt();
      
      int hasHighway = in.readInt();
      if (hasHighway == 1){
        this.centroidNodeCoordsHighway = new double[2];
        for (int i = 0; i < 2; i++){
          this.centroidNodeCoordsHighway[i] = in.readDouble();  
        }
        
      } 

      this.nodeIdHighway = in.readInt();
      
      this.numOfNodes = in.readInt();

    
    } catch (IOException e) {
        throw new UncheckedIOException(e);
    }
  }
  
  
  
  /**
   * Reads nrow, then ncol, then nrow*ncol entries row by row; for example, 2 and 3 give six
   * entries. A read failure is rethrown as an unchecked exception.
   */
  private  CellCost[][] readCostMatrix(ObjectInputStream in){
    
    CellCost m[][] = null;
    int nrow;
    int ncol;
    try {
      nrow = in.readInt();
      ncol = in.readInt();
      
      // Sizes come straight from the stream, so a negative value fails here with
      // NegativeArraySizeException.
      m = new CellCost[nrow][ncol];
      
      for (int r=0; r <nrow; r++){
        for (int c=0; c < ncol; c++){
          
          // The cast fails with ClassCastException if the stream holds some other type at this
          // position; null entries stay null.
          m[r][c] = (CellCost)in.readObject(); 
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
     } catch (ClassNotFoundException e) {
      // A missing class is reported as IllegalStateException, unlike I/O failures, which become
      // UncheckedIOException.
      throw new IllegalStateException(e);
    }
    return m;
  }

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

  /**
   * Returns the internal array itself, so editing it changes this cell and what writeObject will
   * write.
   */
  public double[] getMbr() {
    return mbr;
  }

  public void setMbr(double[] mbr) {
    this.mbr = mbr;
  }

  public double[] getRealCentroid() {
    return realCentroid;
  }

  public void setRealCentroid(double[] realCentroid) {
    this.realCentroid = realCentroid;
  }

  public int getNumOfNodes() {
    return numOfNodes;
  }

  public void setNumOfNodes(int numOfNodes) {
    this.numOfNodes = numOfNodes;
  }

  public int getNodeId() {
    return nodeId;
  }

  public void setNodeId(int nodeId) {
    this.nodeId = nodeId;
  }

  public double[] getCentroidNodeCoords() {
    return centroidNodeCoords;
  }

  public void setCentroidNodeCoords(double[] centroidNodeCoords) {
    this.centroidNodeCoords = centroidNodeCoords;
  }

  public CellCost[][] getL0tol0() {
    return l0tol0;
  }

  public void setL0tol0(CellCost[][] l0tol0) {
    this.l0tol0 = l0tol0;
  }

  public CellCost[][] getL0tol1() {
    return l0tol1;
  }

  public void setL0tol1(CellCost[][] l0tol1) {
    this.l0tol1 = l0tol1;
  }

  public CellCost[][] getL0tol0r() {
    return l0tol0r;
  }

  public void setL0tol0r(CellCost[][] l0tol0r) {
    this.l0tol0r = l0tol0r;
  }

  public CellCost[][] getL0tol1r() {
    return l0tol1r;
  }

  public void setL0tol1r(CellCost[][] l0tol1r) {
    this.l0tol1r = l0tol1r;
  }

  public int getNodeIdHighway() {
    return nodeIdHighway;
  }

  public void setNodeIdHighway(int nodeIdHighway) {
    this.nodeIdHighway = nodeIdHighway;
  }

  /**
   * Returns null when no highway node has been set; writeObject uses that null to write the 0
   * flag.
   */
  public double[] getCentroidNodeCoordsHighway() {
    return centroidNodeCoordsHighway;
  }

  public void setCentroidNodeCoordsHighway(double[] centroidNodeCoordsHighway) {
    this.centroidNodeCoordsHighway = centroidNodeCoordsHighway;
  }

}
