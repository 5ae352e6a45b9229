package oracle.spatial.network.ch.io;

/**
 * Exception that is throw in case the direct access to the network structure fails, but the
 * underlying failure cannot be handled.
 */
public class NetworkAccessException extends Exception{

   /**
    * The io classes in this package declare
    * oracle.spatial.network.analysis.NetworkAccessException, a distinct type with the same simple
    * name.
    */
   public NetworkAccessException(Throwable cause) {
      super(cause);
   }

   public NetworkAccessException(String message, Throwable cause) {
      super(message, cause);
   }

   public NetworkAccessException(String message) {
      super(message);
   }

   public NetworkAccessException() {
   }

}
