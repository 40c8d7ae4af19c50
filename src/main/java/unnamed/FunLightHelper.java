/*
 * Static switch for the handset's FunLight lighting API. setTarget probes once for the API class
 * and records whether it exists. turnOn and turnOff call into the API only when the class was
 * found and setEnabled has allowed it, so the light stays untouched until setTarget has run.
 */
package unnamed;

import com.motorola.funlight.FunLight;

public class FunLightHelper {
   private static MainMidlet target;
   private static boolean available = false;
   private static boolean enabled = false;

   public static void setTarget(MainMidlet midlet) {
      target = midlet;
      boolean found = false;

      // the FunLight API exists only on some Motorola handsets
      try {
         // Looking the class up by name lets the probe fail quietly, and a missing class leaves
         // available false.
         Class.forName("com.motorola.funlight.FunLight");
         found = true;
      } catch (ClassNotFoundException e) {
      }

      available = found;
   }

   public static boolean isAvailable() {
      return available;
   }

   public static void setEnabled(boolean value) {
      enabled = value;
   }

   public static void turnOn() {
      if(available) {
         if(enabled) {
            FunLight.getControl();
            FunLight.setColor(65535);
         }
      }
   }

   public static void turnOff() {
      if(available) {
         if(enabled) {
            FunLight.releaseControl();
         }
      }
   }
}
