/*
 * Holds one cost entry: a row and column plus an integer travel time and travel distance. Custom
 * serialization writes and reads these as four raw ints in a fixed order. toString joins them with
 * slashes inside brackets.
 */
package oracle.spatial.network.ch.grid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

public class CellCost implements Serializable{
  private static final long serialVersionUID = 1L;
  protected int row;
  protected int col;
  protected int travelTime;
  protected int travelDistance;
  
  /**
   * Implement the serialization method
   */
  private void writeObject(ObjectOutputStream out){
    // This order (row, col, travelTime, travelDistance) must match readObject. Errors are rethrown
    // as unchecked exceptions.
    try {
      out.writeInt(row);
      out.writeInt(col);
      out.writeInt(travelTime);
      out.writeInt(travelDistance);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  /**
   * Implement the deserialization method
   */
  private void readObject(ObjectInputStream in){
    // Reads the four ints in the same order writeObject writes them; a shorter stream fails with
    // an IOException that is rethrown as UncheckedIOException.
    try {
      this.row = in.readInt();
      this.col = in.readInt();
      this.travelTime = in.readInt();
      this.travelDistance = in.readInt();
    } catch (IOException e) {
        throw new UncheckedIOException(e);
    }
  }
  
  @Override
  public String toString(){
    StringBuilder out = new StringBuilder();

    // For example, row 1, col 2, travelTime 30 and travelDistance 400 produce "[1/2/30/400]".
    out.append("[").append(row).append("/").append(col).append("/").
    append(travelTime).append("/").append(travelDistance).append("]");

    return out.toString();
  }
  
}
