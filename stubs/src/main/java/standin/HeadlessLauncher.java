/*
 * Stand-in for org.microemu.app.Headless.main, which has no hook for the record store manager: the same start,
 * with SharedRecordStoreManager around the chosen manager, and the JVM exits when the MIDlet is destroyed.
 */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class HeadlessLauncher {

   public static void main(String[] args) {
      // Common exits the JVM after the MIDlet is destroyed
      List<String> params = new ArrayList<String>();
      params.add("--quit");
      for (int i = 0; i < args.length; i++) {
         params.add(args[i]);
      }
      start(params);
   }

   /** Starts the MIDlet named in params (Headless's options) in record-store memory mode unless --rms says otherwise. */
   public static void start(List<String> params) {
      params.add(0, "--rms");
      params.add(1, "memory");
      Common common = new Common(new NoUiContext());
      common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
            J2SEDevice.class);
      common.setRecordStoreManager(new SharedRecordStoreManager(common.getRecordStoreManager()));
      common.initMIDlet(true);
   }

   /** The no-UI context of Headless. */
   public static class NoUiContext implements EmulatorContext {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();

      private final InputMethod inputMethod = new J2SEInputMethod();

      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
         return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
         return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
         return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
         return fontManager;
      }

      public InputStream getResourceAsStream(String name) {
         return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(final String url) {
         new Thread(new Runnable() {
            public void run() {
               Message.info("MIDlet requests that the device handle the following URL: " + url);
            }
         }).start();
         return false;
      }
   }
}
