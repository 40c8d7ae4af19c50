/*
 * Carries an int error code along with a message, which defaults to "Error " plus the code or to
 * the cause's toString. Static helpers sort codes into groups.
 */
package unnamed;

public class ApiException extends Exception {

   private final int errorCode;

   public ApiException(int errorCode) {
      this(errorCode, "Error " + errorCode);
   }

   public ApiException(int errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   public ApiException(int errorCode, Throwable cause) {
      this(errorCode, cause.toString());
   }

   public int getErrorCode() {
      return errorCode;
   }

   /**
    * Codes 1164 to 1169 count inclusively; 1170 falls in the server group instead.
    */
   public static boolean isConnectionError(int code) {
      return code == 1150 || code == 1160 || code == 1161 || (code >= 1164 && code <= 1169);
   }

   public static boolean isServerError(int code) {
      return code == 1162 || code == 1163 || code == 1170 || (code >= 1300 && code <= 1303);
   }

   public static boolean isUpgradeRequired(int code) {
      return code == 1304;
   }
}
