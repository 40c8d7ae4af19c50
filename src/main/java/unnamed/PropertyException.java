/*
 * An unchecked exception carrying only a message, needing no throws declaration.
 */
package unnamed;

public class PropertyException extends RuntimeException {

   public PropertyException(String message) {
      super(message);
   }
}
