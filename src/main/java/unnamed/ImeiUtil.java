/*
 * normalize returns its argument unchanged, so null stays null.
 */
package unnamed;

public class ImeiUtil {

   public static String normalize(String imei) {
      return imei;
   }
}
