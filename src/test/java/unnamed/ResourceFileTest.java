/*
 * Loads the text and frame resources through StringResources on a headless emulated device and
 * draws every listed frame into an off-screen 176 × 220 image, in both of LayoutNode's drawing
 * modes. Each id array names the frames that are built and drawn in one way. The frames that hold
 * a sprite, a table or a list box are checked for those parts. Then the links table is checked, so
 * that after selection moves and a row is hidden exactly one row stays flagged. A last test checks
 * that replacing variables does not expand a value that holds its own key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import standin.HeadlessLauncher;

/**
 * The generated /0.res and /9001.res (src/build/ResourceGenerator.java, on the test classpath) load
 * through StringResources, and every frame builds and draws the way its screen builds and draws it.
 */
public class ResourceFileTest {

   /**
    * Text resource ids; each must read as non-null text in the en_GB locale.
    */
   static final short[] TEXTS = { 16385, 16387, 16640, 16641, 16642, 16643, 16644, 16650, 16652, 16653, 16654, 16655, 16656 };
   /** getWidget, then draw(null) */
   static final short[] PLAIN = { 258, 261, 278, 290, 291, 292, 294 };
   /** getWidget, then drawWithDefaults */
   static final short[] DEFAULTS = { 259, 260, 262, 266, 279 };
   /** getWidgetWithAttributes, then drawWithDefaults */
   static final short[] ATTRIBUTES = { 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 293, 513, 514, 515, 516 };

   @Test
   public void everyFrameBuildsAndDraws() throws Exception {
      // A device without a window makes Image and Graphics usable in a plain JVM.
      DeviceFactory.setDevice(DeviceImpl.create(new HeadlessLauncher.NoUiContext(), getClass().getClassLoader(),
            DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
      final StringResources res = new StringResources();
      res.setLocale("en_GB");
      // This resource decodes as an image 176 pixels wide, the width of the image drawn into
      // below.
      assertEquals(176, Image.createImage(getClass().getResourceAsStream("/9001.res")).getWidth());
      for (int i = 0; i < TEXTS.length; i++) {
         assertNotNull(res.getResource(TEXTS[i]).readText());
      }
      // The canvas fields are set in an instance initializer; paint is empty because the test
      // draws into its own Graphics.
      SoftKeyCanvas canvas = new SoftKeyCanvas() {
         {
            attributes = new Hashtable();
            setFactory(res);
            // The origin comes from the resource ints 17 and 18.
            setOrigin(res.getInt((short) 17), res.getInt((short) 18));
         }

         protected void paint(Graphics g) {
         }
      };
      // Default parameters are filled in the same table the canvas uses, so drawWithDefaults can
      // resolve its variables.
      LayoutNode.setDefaultParams(canvas.getAttributes());
      Graphics g = Image.createImage(176, 220).getGraphics();
      // the app draws in LayoutNode's debug mode (set by the app's createResources); both modes must work
      for (int mode = 0; mode < 2; mode++) {
         LayoutNode.setDebugMode(mode == 1);
         for (int i = 0; i < PLAIN.length; i++) {
            canvas.getWidget(PLAIN[i]).draw(g);
         }
         for (int i = 0; i < DEFAULTS.length; i++) {
            canvas.getWidget(DEFAULTS[i]).drawWithDefaults(g);
         }
         for (int i = 0; i < ATTRIBUTES.length; i++) {
            canvas.getWidgetWithAttributes(ATTRIBUTES[i]).drawWithDefaults(g);
         }
         // These two frames take their parameters from the canvas table.
         canvas.getWidget((short) 274).drawWithParams(g, canvas.getAttributes());
         canvas.getWidget((short) 275).drawWithParams(g, canvas.getAttributes());
         // These two are built from an empty table and drawn at row 24.
         canvas.getWidgetFrom((short) 263, new Hashtable()).drawAt(g, 0, 24);
         canvas.getWidgetFrom((short) 264, new Hashtable()).drawAt(g, 0, 24);
      }
      assertNotNull(canvas.getWidgetWithAttributes((short) 281).getSprite());
      assertNotNull(canvas.getWidgetWithAttributes((short) 287).getTable());
      assertNotNull(canvas.getWidgetWithAttributes((short) 513).getListBox());

      // the detail view's links: the second selected, then a row hidden; only the first stays flagged
      Layout links = canvas.getWidgetWithAttributes((short) 287).getTable();
      // The flags table is attached before the relayout, so that selection changes record into it.
      Hashtable flags = new Hashtable();
      links.setFlags(flags);
      links.relayout();
      links.moveSelection(6);
      links.hideItem((short) 0);
      // The hidden row must not leave a second flag behind.
      assertEquals(1, flags.size());
      assertEquals(Boolean.TRUE, flags.get(new Short(links.getSelectedItemId())));
   }

   @Test(timeout = 5000)
   public void variableValueHoldingItsKeyIsInsertedOnce() {
      Hashtable vars = new Hashtable();
      vars.put("{song-name}", "Cover of {song-name}");
      // The inserted value is not searched again, so its own {song-name} stays as literal text.
      assertEquals("1. Cover of {song-name}", Utils.replaceVariables("1. {song-name}", vars));
   }
}
