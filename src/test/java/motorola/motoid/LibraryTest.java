package motorola.motoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.HitRegions;
import unnamed.ListScreen;
import unnamed.LogEntry;
import unnamed.MenuScreen;
import unnamed.MenuState;
import unnamed.RegistrationManager;
import unnamed.SystemInfoScreen;
import unnamed.Track;
import unnamed.TrackDetailView;

/** The tag library, the detail view's commands and the help screens, driven through App and its canvas (one App). */
public class LibraryTest {
   static final int ARROW_RIGHT = -4;
   static MotoID app;
   static TagCache library;

   @BeforeClass
   public static void start() throws Exception {
      app = AppHarness.start("1.amr");
      library = app.getLibrary();
   }


   static void awaitCount(String what, int n) throws Exception {
      for (int i = 0; i < 50 && AppHarness.count(what) < n; i++) Thread.sleep(100);
      assertEquals(what, n, AppHarness.count(what));
   }

   static String request(String path) {
      return "MIDlet requests that the device handle the following URL: http://" + AppHarness.server.getHost() + path;
   }

   /** An empty library and the list at its first row, as after a first start. */
   static void empty() throws Exception {
      library.deleteStore();
      ListScreen.resetSavedState();
      app.showList();
      AppHarness.waitFor(MenuState.class);
   }

   static LogEntry save(String title, String base64Art) throws Exception {
      Thread.sleep(5);                                         // a later tag time
      Track t = new Track();
      t.setTitle(title);
      t.setEncodedData(base64Art);
      LogEntry tag = library.createTag(t);
      assertTrue(library.saveTag(tag, true));
      return tag;
   }

   /** Tags the catalogue entry of the given sample file with the Tag key and waits for its detail view. */
   static void tag(String sample) throws Exception {
      System.setProperty("standin.capture.file", new File(AppHarness.catalogue(), sample).getPath());
      AppHarness.press(AppHarness.RIGHT);
      AppHarness.waitFor(TrackDetailView.class);
   }

   /** Presses the keys on the list, checks the tag opened, and goes back to the list with the clear key. */
   static void open(String song, int... keys) throws Exception {
      AppHarness.press(keys);
      AppHarness.waitFor(TrackDetailView.class);
      assertEquals(song, AppHarness.canvas().getAttributes().get("{song-name}"));
      AppHarness.press(AppHarness.CLEAR);
      AppHarness.waitFor(ListScreen.class);
   }

   /** Taps the first point of column x that the painted screen gives the hit code. */
   static void tap(int x, int code) throws Exception {
      for (int i = 0; i < 20; i++, Thread.sleep(100)) {        // the screen may still be changing
         AppHarness.paint();
         for (int y = 0; y < 220; y++) {
            if (HitRegions.getInstance().keyAt(x, y) == code) {
               AppHarness.canvas().pointerPressed(x, y);
               return;
            }
         }
      }
      fail("no region " + code + " at x " + x);
   }

   static boolean paused() throws Exception {
      return ((Boolean) AppHarness.field(MainCanvas.class, "paused")).booleanValue();
   }

   @Test
   public void listShowsNewestFirstScrollsWrapsAndOpens() throws Exception {
      empty();
      for (int i = 1; i <= 4; i++) save("Song " + i, null);
      app.showList();
      AppHarness.press(AppHarness.LEFT, AppHarness.LEFT);     // Menu, My tags
      AppHarness.waitFor(ListScreen.class);
      int down = AppHarness.DOWN, up = AppHarness.UP, fire = AppHarness.FIRE;
      open("Song 4", fire);                                    // newest first
      open("Song 1", down, down, down, fire);                  // the fourth tag scrolls into the last row
      open("Song 4", down, fire);                              // down from the last tag wraps to the first
      open("Song 1", up, fire);                                // up from the first wraps to the last
      tap(174, 31236);                                         // the scroll track above the thumb
      open("Song 4", fire);
      tap(10, 31490);                                          // the second row
      open("Song 3");
      AppHarness.press(AppHarness.LEFT, down, down, AppHarness.LEFT);       // Options, Help
      AppHarness.waitFor(MenuScreen.class);
      app.resumePending();
      AppHarness.waitFor(ListScreen.class);
      AppHarness.press(AppHarness.LEFT, down, down, down, AppHarness.LEFT); // Options, Exit
      assertTrue(paused());                                    // the quit/resume overlay
      AppHarness.press(AppHarness.RIGHT);
      assertFalse(paused());
   }

   @Test
   public void deleteRemovesTheTagAndItsArtAndTheLastClosesTheList() throws Exception {
      empty();
      save("Plain", null);
      LogEntry withArt = save("With art", "AAECAw==");
      assertNotNull(library.loadCoverArt(withArt));
      app.resumePending();
      AppHarness.waitFor(ListScreen.class);
      AppHarness.press(AppHarness.LEFT, AppHarness.DOWN, AppHarness.LEFT); // Options, Delete: the first row
      assertEquals(1, library.getTagCount());
      assertNull(library.loadCoverArt(withArt));
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitFor(TrackDetailView.class);
      assertEquals("Plain", AppHarness.canvas().getAttributes().get("{song-name}"));
      AppHarness.press(AppHarness.LEFT, AppHarness.DOWN, AppHarness.LEFT); // Options, Delete tag
      AppHarness.waitFor(MenuState.class);
      assertEquals(0, library.getTagCount());
      app.resumePending();                                     // the list with no tags
      AppHarness.waitFor(ListScreen.class);
      AppHarness.paint();
   }

   @Test
   public void detailViewOpensLinksReadsArtFromTheLibraryAndHasItsCommands() throws Exception {
      empty();
      tag("1.amr");                                            // cover art from a URL, fetched after the first paint
      AppHarness.paint();
      awaitCount("] D art /art/101.png", 1);
      AppHarness.press(AppHarness.CLEAR, AppHarness.FIRE);     // My tags, the tag again
      AppHarness.waitFor(TrackDetailView.class);
      AppHarness.paint();
      Thread.sleep(500);
      assertNotNull(library.loadCoverArt(library.getTag(0)));
      assertEquals(1, AppHarness.count("] D art /art/101.png"));          // read from "libraryca"
      tag("3.amr");                                            // two links
      AppHarness.press(AppHarness.LEFT, AppHarness.FIRE);      // Options, the first link
      AppHarness.press(AppHarness.DOWN, AppHarness.FIRE);      // the second
      awaitCount(request("/buy/103"), 1);
      awaitCount(request("/ringtone/103"), 1);
      AppHarness.press(AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE); // Help
      AppHarness.waitFor(MenuScreen.class);
      app.resumePending();
      AppHarness.press(AppHarness.FIRE, AppHarness.LEFT);      // the tag, Options
      AppHarness.press(AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN,
            AppHarness.FIRE);                                  // Exit
      assertTrue(paused());
      AppHarness.press(AppHarness.RIGHT);
   }

   @Test
   public void helpItemsHomePageAndSystemInfo() throws Exception {
      app.showSettings();
      MenuScreen help = AppHarness.waitFor(MenuScreen.class);
      AppHarness.press(AppHarness.FIRE, AppHarness.RIGHT);     // the first page, back to the items
      assertSame(help, AppHarness.screen());
      AppHarness.press(AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE); // Home page
      awaitCount(request("/upgrade?v=1.0.0&l=en-GB&m=TestPhone&u=490154203237518&i=001010123456789"), 1);
      AppHarness.press('*', '1', '3', '7', '9', '*');
      AppHarness.waitFor(SystemInfoScreen.class);
      for (int page = 0; page < 3; page++) {
         AppHarness.paint();
         AppHarness.press(ARROW_RIGHT);
      }
      AppHarness.press(AppHarness.LEFT);
      AppHarness.waitFor(MenuScreen.class);
      AppHarness.paint();
      int[][] corners = { { 5, 5 }, { 171, 5 }, { 5, 180 }, { 171, 180 } };
      for (int i = 0; i < 4; i++) AppHarness.canvas().pointerPressed(corners[i][0], corners[i][1]);
      AppHarness.waitFor(SystemInfoScreen.class);
      AppHarness.canvas().pointerPressed(88, 10);              // a tap on the top goes back
      AppHarness.waitFor(MenuScreen.class);
      AppHarness.press(AppHarness.RIGHT);
      AppHarness.waitFor(MenuState.class);
   }

   @Test
   public void indexKeepsNewestFirstAndDropsTheOldestPast25() throws Exception {
      TagCache cache = new TagCache(app, "captest");
      for (int i = 0; i < 26; i++) {
         Thread.sleep(5);
         Track t = new Track();
         t.setTitle("T" + i);
         assertTrue(cache.saveTag(cache.createTag(t), true));
      }
      assertEquals(25, cache.getTagCount());
      TagCache reloaded = new TagCache(app, "captest");       // the index rebuilt from the store
      assertEquals("T25", reloaded.getTag(0).getPayload().getTitle());
      reloaded.loadTags(24, 1);
      assertEquals("T1", reloaded.getTag(0).getPayload().getTitle());
      assertTrue(reloaded.loadTags(23, 3));                    // a window past the end holds the rest
      assertEquals(2, reloaded.size());
   }

   @Test
   public void storedRegistrationIsDroppedForAnotherOperator() throws Exception {
      assertTrue(app.getRegistrar().requestConfig());          // saved
      RegistrationManager next = new RegistrationManager(app);
      assertTrue(next.loadFromResources() && next.isConfigured());
      String imsi = System.setProperty("IMSI", "310150123456789"); // a SIM of another operator
      try {
         next = new RegistrationManager(app);
         assertTrue(next.loadFromResources());
         assertFalse(next.isConfigured());
      } finally {
         System.setProperty("IMSI", imsi);
      }
   }
}
