/*
 * Builds the app's resources in memory, then writes 0.res and a generated splash PNG as 9001.res.
 * build appends property and style records to two buffers and puts each text, image and frame into
 * an id-keyed map in insertion order. Node builders pool UI strings through t and record every id
 * they link to in links, which build checks against the map at its end. write then emits the
 * header, an index whose blob offsets are worked out in advance from each entry's fixed index
 * size, and the blobs in the same order, so build must run before write.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the app's resources: OUTDIR/0.res (header, properties, styles, then texts, images and
 * frames with their index) and OUTDIR/9001.res (the splash PNG). Every write mirrors one read of
 * StringResources, FontMetrics, ImageEntry, LayoutNode, Layout or MenuList.
 * Usage: java src/build/ResourceGenerator.java OUTDIR [PORT]   (PORT of the server, default 18080)
 */
public class ResourceGenerator {
   /**
    * H - BAR_H, 200, is the y of the bar's top edge, where the pop-up lists are anchored by their
    * bottom; LIST_H sizes the track box.
    */
   static final int W = 176, H = 220, BAR_H = 20, LIST_H = 196;   // target size (props 17/18)
   /**
    * Anchors are bit flags combined with |, e.g. T | HC is 17 and B | L is 36, and are written as
    * one s8.
    */
   static final int HC = 1, VC = 2, L = 4, R = 8, T = 16, B = 32;  // anchors
   /**
    * NONE is Integer.MIN_VALUE, so it can never equal a 24-bit RGB value such as 0xFFFFFF.
    */
   static final int NONE = 0x80000000;                              // no fill / no outline
   /**
    * AUTO sets bit 0x20000 but not 0x10000, so pos does not take it for a percentage and writes
    * the single byte 15 instead.
    */
   static final int AUTO = 0x20000;                                 // DIM from the content; POS 0
   /**
    * Pixels stay plain, so pos writes mode byte 0 and the value as s16, e.g. px(200) gives 00 00
    * C8.
    */
   static int px(int n) { return n; }
   /**
    * Percentages set bit 0x10000, which pos turns into mode byte 1 and the low 16 bits, e.g.
    * pct(50) is 0x10032 and gives 01 00 32.
    */
   static int pct(int n) { return 0x10000 | n; }
   // style ids
   static final int BG = 1, TITLE = 2, BODY = 3, BAR = 4, KEY = 5, KEYDOWN = 6, MENU = 7, ITEM = 8,
         FOCUS = 9, CELL = 10, CELLB = 11, ROW = 12, ROWSEL = 13, LINK = 14, LINKSEL = 15, PLAIN = 16,
         TRACK = 17, HEAD = 18;
   static final int COVER = 16897, THUMB = 265, LISTENING = 16898, SENDING = 16899;   // images

   /** A byte buffer whose writers are those of DataOutputStream, range-checked. */
   static class Out {
      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      /**
       * DataOutputStream writes big-endian into buf, so size and bytes reflect every write made so
       * far.
       */
      final DataOutputStream d = new DataOutputStream(buf);
      interface Op { void run() throws IOException; }
      /**
       * Wraps the checked IOException so every writer can return this and be chained.
       */
      Out op(Op o) { try { o.run(); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
      /**
       * Signed range only: an unsigned byte such as 200 is rejected before anything is written, so
       * ids, counts and styles must stay within 127.
       */
      Out s8(int v) { check(v, -128, 127); return op(() -> d.writeByte(v)); }
      /**
       * Ids such as 16897 and pooled text ids from 0x6001 fit; any id above 32767 fails here.
       */
      Out s16(int v) { check(v, -32768, 32767); return op(() -> d.writeShort(v)); }
      Out s32(int v) { return op(() -> d.writeInt(v)); }
      Out s64(long v) { return op(() -> d.writeLong(v)); }
      Out bool(boolean v) { return op(() -> d.writeBoolean(v)); }
      /**
       * writeUTF puts an unsigned 16-bit byte count before modified UTF-8, so "en" takes 4 bytes;
       * a string over 65535 encoded bytes throws UTFDataFormatException, which op rethrows
       * unchecked.
       */
      Out utf(String s) { return op(() -> d.writeUTF(s)); }
      /**
       * No length prefix is written, so each part's size must be known to the reader from its own
       * encoding.
       */
      Out raw(byte[]... parts) { for (byte[] p : parts) op(() -> d.write(p)); return this; }
      /**
       * The percentage bit is tested first; a value that is neither a percentage nor AUTO is
       * written as pixels, e.g. pct(100) gives 01 00 64.
       */
      Out pos(int v) { return (v & 0x10000) != 0 ? s8(1).s16(v & 0xFFFF) : v == AUTO ? s8(15) : s8(0).s16(v); }
      Out dim(int v) { return v == AUTO ? s8(15) : pos(v); }
      int size() { return buf.size(); }
      byte[] bytes() { return buf.toByteArray(); }
      /**
       * Throws before the value is written, so a failed call leaves nothing partial of that value
       * in the buffer.
       */
      static void check(int v, int min, int max) {
         if (v < min || v > max) throw new IllegalArgumentException("value " + v + " out of " + min + ".." + max);
      }
   }

   /** An index entry: mime type, blob and the type's extra index fields. */
   static class Entry {
      /**
       * extra holds the type's index fields; write puts the first as s32 and each later one as
       * s16.
       */
      final int mime; final byte[] blob; final int[] extra;
      Entry(int mime, byte[] blob, int... extra) { this.mime = mime; this.blob = blob; this.extra = extra; }
      /**
       * 8 covers s16 id, s8, s32 offset and s8 mime; extras add 4 + 2 per further field, e.g. an
       * image with three extras needs 8 + 4 + 2 + 2 = 16.
       */
      int indexSize() { return 8 + (extra.length == 0 ? 0 : 2 + 2 * extra.length); }   // s32 len + s16s
   }

   /**
    * These hold only the records; write prefixes them with propCount and styleCount as s16, so
    * each record must bump its counter.
    */
   final Out props = new Out(), styles = new Out();
   int propCount, styleCount, nextText = 0x6001;
   /**
    * Insertion order fixes the order of index entries and blobs in write.
    */
   final Map<Integer, Entry> res = new LinkedHashMap<>();
   /**
    * Maps each UI string to its text id so a string used on several frames, e.g. "Options", is
    * stored once.
    */
   final Map<String, Integer> pool = new LinkedHashMap<>();
   /**
    * Sorted set of every id a node linked to, checked against res at the end of build.
    */
   final TreeSet<Integer> links = new TreeSet<>();

   // ---- properties (type 1 String, 2 int, 3 boolean) and styles ----
   void prop(int id, String v) { props.s16(id).s8(1).utf(v); propCount++; }
   /**
    * Type byte 2, then the value as s32.
    */
   void prop(int id, int v) { props.s16(id).s8(2).s32(v); propCount++; }
   /**
    * Type byte 3, then one boolean byte.
    */
   void prop(int id, boolean v) { props.s16(id).s8(3).bool(v); propCount++; }

   /** One FontMetrics record: face 0/32/64, style bits 1 bold 2 italic 4 underline, size 8/0/16. */
   void font(int id, int fill, int outline, int text, int face, int style, int size, int padX, int padY, int arcW, int arcH) {
      // Face allows only bit 32 or bit 64, not both, so 0, 32 and 64 pass and 96 fails; style
      // allows bits 1 to 4 and size only 0, 8 or 16.
      if ((face & ~96) != 0 || face == 96 || (style & ~7) != 0 || (size != 0 && size != 8 && size != 16))
         throw new IllegalArgumentException("bad font in style " + id);
      // Each record is 28 bytes: s8 id, four s32 (fill, outline, text, zero), seven s8 and a
      // trailing s32 zero.
      styles.s8(id).s32(fill).s32(outline).s32(text).s32(0).s8(face).s8(style).s8(size)
            .s8(padX).s8(padY).s8(arcW).s8(arcH).s32(0);
      styleCount++;
   }

   // ---- resources ----
   void put(int id, Entry e) {
      // Map.put has already replaced the old entry when this throws; the exception ends the build,
      // e.g. if a literal text id ever equals a pooled one.
      if (res.put(id, e) != null) throw new IllegalArgumentException("duplicate resource " + id);
   }
   /**
    * Mime 1 with no extras, so the index entry is 8 bytes; the blob is the writeUTF form with its
    * own length.
    */
   void text(int id, String s) { put(id, new Entry(1, new Out().utf(s).bytes())); }
   /** The id of a UI text, allocated from 0x6001 on, one per distinct string. */
   int t(String s) {
      Integer id = pool.get(s);
      // First use of a string takes the next id and stores its text resource; later uses return
      // that id without a new resource.
      if (id == null) { pool.put(s, id = nextText++); text(id, s); }
      return id;
   }
   void image(int id, BufferedImage img) {
      byte[] png = png(img);
      // Mime 33 with extras PNG length, width and height; width and height must fit s16.
      put(id, new Entry(33, png, png.length, img.getWidth(), img.getHeight()));
   }
   void sprites(int id, BufferedImage strip, int frameW, int frameH) {
      // The strip must split exactly, e.g. spinner(8, 32) is 256 x 32, giving eight 32 x 32
      // frames.
      if (strip.getWidth() % frameW != 0 || strip.getHeight() % frameH != 0)
         throw new IllegalArgumentException("frame size does not divide image " + id);
      byte[] png = png(strip);
      // Mime 34 adds frame width and height to the image extras.
      put(id, new Entry(34, png, png.length, strip.getWidth(), strip.getHeight(), frameW, frameH));
   }
   /** A frame: s16 length, s8 node count, the nodes. */
   void frame(int id, byte[]... nodes) {
      // The node count is written as s8, so more than 127 nodes cannot be encoded.
      if (nodes.length > 127) throw new IllegalArgumentException("frame " + id + ": more than 127 nodes");
      Out body = new Out().s8(nodes.length).raw(nodes);
      // The body length goes out as s16 in front of the body, so it must stay within 32767 bytes.
      if (body.size() > 32767) throw new IllegalArgumentException("frame " + id + " over 32767 bytes");
      put(id, new Entry(17, new Out().s16(body.size()).raw(body.bytes()).bytes()));
   }

   // ---- nodes (LayoutNode opcodes) ----
   Out link(Out o, int id) { links.add(id); return o.s8(0).s16(id); }
   /**
    * A boolean flag, then the name only when it is not null.
    */
   Out name(Out o, String n) { return n == null ? o.bool(false) : o.bool(true).utf(n); }
   byte[] text(int style, String s, int x, int y, int w, int h, int align) {
      // Opcode 17: style, link to the pooled text, x, y, width, height, anchor and a trailing 0.
      return link(new Out().s8(17).s8(style), t(s)).pos(x).pos(y).dim(w).dim(h).s8(align).s8(0).bytes();
   }
   byte[] box(int style, int x, int y, int w, int h, int align) {
      // Opcode 18 has the same geometry as a text node but no text link and no trailing byte.
      return new Out().s8(18).s8(style).pos(x).pos(y).dim(w).dim(h).s8(align).bytes();
   }
   byte[] sprite(int key, int style, int img, int x, int y, int align) {
      // Opcode 21 takes a key and a position but no size; the linked image supplies it.
      return link(new Out().s8(21).s16(key).s8(style), img).pos(x).pos(y).s8(align).bytes();
   }
   /** A table of the full width, its cells wider than it auto-scrolling if scroll; its rows are row(...) nodes. */
   byte[] table(int style, int y, int cols, boolean scroll, byte[]... rows) {
      // x is fixed at 0 and width at 100 %; byte 35 and the row count follow, so at most 127 rows.
      return new Out().s8(33).s8(style).pos(px(0)).pos(y).dim(pct(100)).s8(cols).s8(scroll ? 1 : 0)
            .s8(35).s8(rows.length).raw(rows).bytes();
   }
   /**
    * Opcode 36: a 0, the row key, another 0, then the cell count and the cells.
    */
   byte[] row(int key, byte[]... cells) { return new Out().s8(36).s8(0).s16(key).s8(0).s8(cells.length).raw(cells).bytes(); }
   /**
    * Without rewrap the label keeps its own line breaks.
    */
   byte[] label(int style, String s, int align) { return label(style, s, align, false); }
   /** A table cell's text; a rewrapped one breaks into lines of the cell's width (in a table that does not scroll). */
   byte[] label(int style, String s, int align, boolean rewrap) { return link(new Out().s8(37).s8(style), t(s)).s8(align).pos(AUTO).bool(rewrap).bytes(); }
   /**
    * Opcode 38 links an image, then the optional name and a false flag.
    */
   byte[] cell(int style, int img, int align, String name) { return name(link(new Out().s8(38).s8(style), img).s8(align), name).bool(false).bytes(); }
   /**
    * A lone opcode byte with no operands, used in listItem to fill a cell.
    */
   byte[] sep() { return new byte[] {39}; }
   /**
    * Opcode 49 and its key, then the off and on alternatives, each written as a count of 1 and one
    * node.
    */
   byte[] choice(int key, byte[] off, byte[] on) { return new Out().s8(49).s16(key).s8(1).raw(off).s8(1).raw(on).bytes(); }
   /** A list (50): MenuList block with no images, min width 50 %, then {item key, text} pairs. */
   byte[] list(int x, int y, int align, Object... items) {
      // items alternate an Integer key and a String; an odd count fails in the loop with an index
      // exception, and wrong types with a ClassCastException.
      Out o = new Out().s8(50).s8(MENU).pos(x).pos(y).s8(align)
            .s8(1).s16(50).s8(15)              // min width 50 %, no fixed width
            .s8(ITEM).s8(FOCUS).s8(FOCUS)      // normal, focus and marked fonts
            .s8(15).s8(15).s8(15)              // no cursor images, no cursor width
            .s8(0).s8(0).bool(false).bool(false).s8(0) // cursor anchors, no scrollbar, not circular, all visible
            .s8(15).s8(15).s8(0)               // no button images, button layout
            .s8(items.length / 2);
      // Each item writes its s16 key, then a link to its pooled text.
      for (int i = 0; i < items.length; i += 2) link(o.s16((Integer) items[i]), t((String) items[i + 1]));
      return o.bytes();
   }

   // ---- composite nodes ----
   byte[] clear() { return box(BG, px(0), px(0), pct(100), pct(100), T | L); }
   /**
    * y is 100 % with a bottom anchor, so the 20 px bar sits on the bottom edge across the full
    * width.
    */
   byte[] bar() { return box(BAR, px(0), pct(100), pct(100), px(BAR_H), B | L); }
   /**
    * Centred on x 50 % by the HC anchor, 4 px from the top, sized by its text.
    */
   byte[] title(String s) { return text(TITLE, s, pct(50), px(4), AUTO, AUTO, T | HC); }
   /** A soft key: plain text, shown pressed while a Boolean is under its key. */
   byte[] key(int key, String s, int side) {
      // Only L gives x 0; any other side puts the key at x 100 %, anchored by that side's bit.
      int x = side == L ? px(0) : pct(100);
      // Both alternatives share text and position; only KEY versus KEYDOWN styles differ.
      return choice(key, text(KEY, s, x, pct(100), AUTO, AUTO, B | side), text(KEYDOWN, s, x, pct(100), AUTO, AUTO, B | side));
   }
   /**
    * Heading at y 28 and body at y 46, both 6 px from the left and 93 % wide.
    */
   byte[] page(String head) { return text(HEAD, head, px(6), px(28), pct(93), AUTO, T | L); }
   byte[] body(String s) { return text(BODY, s, px(6), px(46), pct(93), AUTO, T | L); }

   /**
    * Order matters: properties and styles come first, fixed-id texts and images before the frames,
    * and the link check last, once every frame has added its links.
    */
   void build(int port) {
      String host = "127.0.0.1:" + port;
      prop(17, W); prop(18, H);                 // target size
      prop(19, 72); prop(20, 150);              // splash sprite position (only with /9002.res)
      prop(22, 80);                             // cover-art size
      prop(33, 8);                              // record seconds
      prop(4097, 24);                           // list top margin
      prop(49, host); prop(50, "/config"); prop(51, "/recog"); prop(52, "/result");
      prop(65, "MusicTagger");                  // app name (in applicationIdentifier, sent raw)
      prop(66, "http://" + host + "/upgrade");  // upgrade / home page
      prop(67, "tagger");                       // config service name
      prop(34, true);                           // pause stops a running recognition
      prop(35, true);                           // product rows and link keys shown
      prop(36, true);                           // link commands kept
      prop(39, true);                           // help item 8213 kept
      prop(40, false);                          // no zh_CN mapping
      prop(41, true);                           // FunLight on
      prop(129, false);                         // unsigned requests

      //   id       fill      outline   text      face style size padX padY arcW arcH
      font(BG,      0x102848, NONE,     0xFFFFFF, 0, 0, 0,  0, 0, 0, 0);
      font(TITLE,   NONE,     NONE,     0xFFFFFF, 0, 1, 16, 2, 2, 0, 0);
      font(BODY,    NONE,     NONE,     0xFFFFFF, 0, 0, 8,  2, 1, 0, 0);
      font(HEAD,    NONE,     NONE,     0xFFE080, 0, 1, 0,  2, 1, 0, 0);
      font(BAR,     0x284870, NONE,     0xFFFFFF, 0, 0, 0,  0, 0, 0, 0);
      font(KEY,     NONE,     NONE,     0xFFFFFF, 0, 1, 8,  3, 3, 0, 0);
      font(KEYDOWN, 0xC11200, NONE,     0xFFEE66, 0, 1, 8,  3, 3, 0, 0);
      font(MENU,    0x203C64, 0xFFFFFF, 0xFFFFFF, 0, 0, 0,  2, 2, 0, 0);
      font(ITEM,    NONE,     NONE,     0xFFFFFF, 0, 0, 0,  3, 2, 0, 0);
      font(FOCUS,   0xC11200, NONE,     0xFFEE66, 0, 1, 0,  3, 2, 0, 0);
      font(CELL,    NONE,     NONE,     0xFFFFFF, 0, 0, 8,  2, 0, 0, 0);
      font(CELLB,   NONE,     NONE,     0xFFFFFF, 0, 1, 8,  2, 0, 0, 0);
      font(ROW,     NONE,     NONE,     0xFFFFFF, 0, 0, 0,  2, 2, 0, 0);
      font(ROWSEL,  0x2C5C94, NONE,     0xFFFFFF, 0, 0, 0,  2, 2, 0, 0);
      font(LINK,    NONE,     NONE,     0x99CCFF, 0, 1, 8,  2, 1, 0, 0);
      font(LINKSEL, 0xC11200, NONE,     0xFFEE66, 0, 1, 8,  2, 1, 0, 0);
      font(PLAIN,   NONE,     NONE,     0xFFFFFF, 0, 0, 0,  0, 0, 0, 0);
      font(TRACK,   0x405878, NONE,     0xFFFFFF, 0, 0, 0,  0, 0, 0, 0);

      // texts read by the code (prompts get "\n" + text 16655 appended)
      text(16640, "No match was found for this music.");
      text(16641, "The phone memory is full. Delete some tags or other data, then start again.");
      text(16642, "Could not connect to the server. Check the network connection.");
      text(16643, "The server could not handle the request.");
      text(16644, "The tag could not be saved in My tags.");
      text(16650, "The recording was interrupted or the microphone could not be used.");
      text(16652, "The registration data is missing, so the application cannot start.");
      text(16653, "Something went wrong while identifying the music.");
      text(16654, "The screen is too small for this application.");
      text(16655, "Try again?");
      text(16656, "The web page could not be opened.");
      text(16385, "Identifying the music...");
      text(16387, "Listening...");

      // images: cover placeholder, scroll thumb, listening and sending animations
      image(COVER, cover(84));
      image(THUMB, fill(4, 8, 0xDDE8FF));
      // spinner(8, 32) gives a 256 x 32 strip.
      sprites(LISTENING, spinner(8, 32), 32, 32);     // 8 frames
      // waves(4, 32) gives a 128 x 32 strip.
      sprites(SENDING, waves(4, 32), 32, 32);         // 4 frames

      // soft-key overlays while paused on a focusable screen
      frame(274, bar(), key(2565, "Quit", L));
      frame(275, key(2566, "Resume", R));
      // main screen (MenuState)
      frame(258, clear(), title("Music Tagger"),
            text(BODY, "Hold your phone near the music and press Tag to find out what is playing.",
                  pct(50), pct(45), pct(90), AUTO, VC | HC));
      frame(259, bar(), key(2561, "Menu", L), key(2563, "Tag", R));
      frame(260, bar(), key(2569, "Select", L), key(2570, "Back", R));
      // Anchored by its bottom at y 200, the list rises from the top of the bar.
      frame(513, list(px(0), px(H - BAR_H), B | L, 8193, "My tags", 8194, "Help", 8195, "Exit"));
      // progress screen (ProgressScreen)
      frame(280, clear(), text(TITLE, "{progress}", pct(50), px(30), pct(90), AUTO, T | HC));
      frame(279, text(BODY, "Hold the phone close to the music. Press Cancel to stop.",
            pct(50), px(150), pct(90), AUTO, T | HC));
      frame(281, sprite(0, PLAIN, LISTENING, pct(50), px(96), VC | HC), bar(), key(2562, "Cancel", R));
      frame(282, sprite(0, PLAIN, SENDING, pct(50), px(96), VC | HC), bar(), key(2562, "Cancel", R));
      frame(278, text(BODY, "Data charges may apply.", pct(50), px(120), pct(90), AUTO, T | HC));
      // tag list (ListScreen)
      frame(266, clear(), text(TITLE, "My tags", px(4), px(2), AUTO, AUTO, T | L), bar());
      frame(262, bar(), key(2561, "Options", L), key(2563, "Tag", R));
      frame(263, listItem(ROW));
      frame(264, listItem(ROWSEL));
      // Anchored top-right at x 100 %, the 4 px box runs down the right edge for LIST_H pixels.
      frame(261, box(TRACK, pct(100), px(0), px(4), px(LIST_H), T | R));
      frame(515, list(px(0), px(H - BAR_H), B | L, 8225, "Open", 8226, "Delete", 8227, "Help", 8228, "Exit"));
      // tag details (TrackDetailView)
      frame(287, clear(), table(ROW, px(0), 1, false,
            row(0, cell(PLAIN, COVER, T | HC, "{cover-art}")),
            row(0, label(CELLB, "{song-name}", T | L, true)),
            row(0, label(CELL, "{artist-name}", T | L, true)),
            row(0, label(CELL, "{tag-date} {tag-time}", T | L)),
            row(8249, choice(8247, label(LINK, "{first-product}", T | HC), label(LINKSEL, "{first-product}", T | HC))),
            row(8250, choice(8248, label(LINK, "{second-product}", T | HC), label(LINKSEL, "{second-product}", T | HC)))));
      frame(288, bar(), key(2561, "Options", L), key(2563, "Tag", R));
      frame(516, list(px(0), px(H - BAR_H), B | L, 8241, "{first-product}", 8242, "{second-product}",
            8243, "My tags", 8244, "Delete tag", 8245, "Help", 8246, "Exit"));
      // help (MenuScreen): title, menu, pages 290-292 and 294
      frame(289, clear(), title("Help"), bar(), key(2569, "Select", L), key(2568, "Back", R));
      // Anchored by its top centre at x 50 %, 30 px down.
      frame(514, list(pct(50), px(30), T | HC, 8209, "How to tag", 8210, "My tags", 8211, "About",
            8212, "Home page", 8213, "Data charges"));
      frame(290, page("How to tag"), body("Hold the phone near the music and press Tag. "
            + "The phone listens for a few seconds, sends the sample to the server and shows the song it found."));
      frame(291, page("My tags"), body("Every song found is kept in My tags, up to 25 tags. "
            + "Open a tag to see its details and links, or use Options to delete it."));
      frame(292, page("About"), body("Music Tagger 1.0\nFinds the name and artist of the music playing near you."));
      frame(294, page("Data charges"), body("Each tag sends a short sound sample over the network. "
            + "Your operator may charge for the data."));
      // errors and questions (ErrorScreen, ConfirmScreen)
      frame(283, clear(), text(BODY, "{error-text}{confirm-text}", pct(50), px(30), pct(90), AUTO, T | HC),
            text(BODY, "{error-code}", pct(50), px(H - BAR_H - 4), AUTO, AUTO, B | HC));
      frame(284, bar(), key(2564, "Exit", L));
      frame(286, bar(), key(2567, "OK", L));
      frame(285, bar(), key(2565, "Yes", L), key(2566, "No", R));
      frame(293, bar(), key(2565, "Yes", L), key(2566, "No", R));

      // A linked id never put, e.g. an image id used by sprite without image, fails the build
      // here.
      for (int id : links)
         if (!res.containsKey(id)) throw new IllegalArgumentException("link to missing resource " + id);
   }

   /** A tag-list row: number and song, then artist, then date and time. */
   byte[] listItem(int style) {
      // Two scrolling columns; later rows start with sep so artist and date sit under the song
      // column.
      return table(style, px(0), 2, true,
            row(0, label(CELLB, "{number}", T | L), label(CELLB, "{song-name}", T | L)),
            row(0, sep(), label(CELL, "{artist-name}", T | L)),
            row(0, sep(), label(CELL, "{tag-date} {tag-time}", T | L)));
   }

   /** The whole file: header, properties, styles, resource index (one block), blobs. */
   byte[] write() {
      // The header carries System.currentTimeMillis, so two runs never give identical files.
      Out head = new Out().s16(9600).utf("tagger").utf("1.0.0").s8(1).s8(0).s8(0)
            .s64(System.currentTimeMillis()).utf("en")
            .s16(propCount).raw(props.bytes()).s16(styleCount).raw(styles.bytes());
      // s16 block count, "en" as writeUTF (4 bytes) and s16 entry count make 8 bytes before the
      // entries.
      int indexSize = 2 + new Out().utf("en").size() + 2;
      for (Entry e : res.values()) indexSize += e.indexSize();
      // The first blob starts right after the header and the whole index.
      int offset = head.size() + indexSize;
      Out index = new Out().s16(1).utf("en").s16(res.size()), blobs = new Out();
      for (Map.Entry<Integer, Entry> me : res.entrySet()) {
         Entry e = me.getValue();
         // Blobs are appended in index order, so offset + blobs.size() is where this blob lands;
         // e.g. with header and index totalling 900 bytes, the second blob starts at 900 plus the
         // first blob's length.
         index.s16(me.getKey()).s8(0).s32(offset + blobs.size()).s8(e.mime);
         for (int i = 0; i < e.extra.length; i++) {
            // Matches Entry.indexSize: the first extra as s32, each later one as s16.
            if (i == 0) index.s32(e.extra[0]); else index.s16(e.extra[i]);
         }
         blobs.raw(e.blob);
      }
      // A mismatch here would shift every blob offset written above.
      if (index.size() != indexSize) throw new IllegalStateException("index size");
      byte[] file = head.raw(index.bytes(), blobs.bytes()).bytes();
      // The 150000-byte limit applies to 0.res only.
      if (file.length > 150000) throw new IllegalArgumentException("0.res over 150000 bytes: " + file.length);
      return file;
   }

   // ---- placeholder images ----
   static byte[] png(BufferedImage img) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
      return out.toByteArray();
   }
   static Graphics2D g(BufferedImage img) {
      Graphics2D g = img.createGraphics();
      // Callers must dispose the returned Graphics2D themselves.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      return g;
   }
   static BufferedImage fill(int w, int h, int rgb) {
      // TYPE_INT_RGB has no alpha, so the whole image is opaque.
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = g(img); g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h); g.dispose();
      return img;
   }
   static void note(Graphics2D g, int x, int y, int s) {   // a quaver, s = head width
      // For s = 14: head 14 x 10, stem at x + 12 from y - 28 and 32 tall, flag 9 x 2.
      g.fillOval(x, y, s, s * 3 / 4);
      g.fillRect(x + s - 2, y - 2 * s, 2, 2 * s + s / 3);
      g.fillRect(x + s - 2, y - 2 * s, s * 2 / 3, 2);
   }
   static BufferedImage cover(int size) {
      BufferedImage img = fill(size, size, 0x3A4A60);
      Graphics2D g = g(img);
      g.setColor(new Color(0x8899AA)); g.drawRect(0, 0, size - 1, size - 1);
      // For size 84 the note's head starts at (32, 48).
      note(g, size / 2 - 10, size / 2 + 6, 14);
      g.dispose();
      return img;
   }
   static BufferedImage spinner(int frames, int s) {   // dots on a ring, one lit per frame
      // ARGB keeps everything outside the dots transparent.
      BufferedImage img = new BufferedImage(s * frames, s, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = g(img);
      for (int f = 0; f < frames; f++)
         for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            // Frame f lights dot f % 8, so with 8 frames each dot is lit in one frame.
            g.setColor(new Color(i == f % 8 ? 0xFFCC33 : 0x6688AA));
            // Dots of 6 px sit on a ring of radius 11 around the frame centre; e.g. frame 2, dot 2
            // lands at (77, 24).
            g.fillOval(f * s + s / 2 - 3 + (int) (11 * Math.cos(a)), s / 2 - 3 + (int) (11 * Math.sin(a)), 6, 6);
         }
      g.dispose();
      return img;
   }
   static BufferedImage waves(int frames, int s) {      // a dot sending 0..3 arcs
      BufferedImage img = new BufferedImage(s * frames, s, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = g(img);
      g.setStroke(new BasicStroke(2));
      for (int f = 0; f < frames; f++) {
         g.setColor(new Color(0xFFCC33));
         g.fillOval(f * s + 4, s / 2 - 3, 6, 6);
         // Frame f draws f arcs of radius 7k, each 90 degrees facing right and centred on the
         // dot's centre (f * s + 7, s / 2); frame 0 has none, frame 3 radii 7, 14 and 21.
         for (int k = 1; k <= f; k++) g.drawArc(f * s + 7 - 7 * k, s / 2 - 7 * k, 14 * k, 14 * k, -45, 90);
      }
      g.dispose();
      return img;
   }
   static BufferedImage splash() {
      BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = g(img);
      // Green rises by y / 8 and blue by y / 4, so at y 219 they reach 67 and 126, within 255.
      for (int y = 0; y < H; y++) { g.setColor(new Color(0x10, 0x28 + y / 8, 0x48 + y / 4)); g.drawLine(0, y, W, y); }
      g.setStroke(new BasicStroke(3));
      g.setColor(new Color(0x99CCFF));
      // Three arcs, of radius 30, 50 and 70, around the screen centre.
      for (int r = 30; r <= 70; r += 20) g.drawArc(W / 2 - r, H / 2 - r, 2 * r, 2 * r, -40, 80);
      g.setColor(new Color(0xFFCC33));
      // A 20 px note placed at (58, 120).
      note(g, W / 2 - 30, H / 2 + 10, 20);
      g.dispose();
      return img;
   }

   public static void main(String[] args) throws IOException {
      // Without an output directory the tool prints usage and exits with status 2.
      if (args.length < 1) { System.err.println("usage: ResourceGenerator OUTDIR [PORT]"); System.exit(2); }
      File dir = new File(args[0]);
      dir.mkdirs();
      ResourceGenerator gen = new ResourceGenerator();
      // A non-numeric port throws NumberFormatException before anything is written.
      gen.build(args.length > 1 ? Integer.parseInt(args[1]) : 18080);
      byte[] file = gen.write();
      try (FileOutputStream out = new FileOutputStream(new File(dir, "0.res"))) { out.write(file); }
      // 9001.res is the bare PNG with no header or index.
      try (FileOutputStream out = new FileOutputStream(new File(dir, "9001.res"))) { out.write(png(splash())); }
      System.out.println("wrote " + new File(dir, "0.res") + " (" + file.length + " bytes, " + gen.res.size()
            + " resources) and 9001.res");
   }
}
