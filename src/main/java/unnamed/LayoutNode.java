/*
 * Builds a tree of screen elements from a binary layout stream and paints it with MIDP Graphics.
 * The stream constructor reads an opcode byte and hands the rest of the stream to a matching
 * reader. That reader fills in position, size, alignment, style and text or image data, and for
 * lists, tables, choices and groups it recursively reads child nodes. drawElement dispatches on
 * the same opcode and passes a parameter table used for variable substitution, choice state,
 * marked rows and image overrides. Static flags for debug drawing and position tracking, and a
 * default parameter table, are shared by every node. relayout rewraps text nodes with new
 * parameters, and the lookup methods search the tree depth-first for the first table, list, sprite
 * or named node.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A layout tree node read from a binary stream. The opcode selects its kind, and value holds its
 * runtime object: a Sprite, Layout, MenuList or decoded Image.
 */
public class LayoutNode extends Component {
    /**
     * Supplies styles by index and resources by id, and is handed on to every child and list item
     * this node reads.
     */
    private final StringResources context;
    /**
     * When set, drawBackground paints boxes in fixed debug colours instead of the style's colours,
     * and it also draws for styles with neither fill nor outline when both arc sizes are positive.
     */
    private static boolean debugMode = false;
    /**
     * When set, drawWithOverlay and drawTable record where images and separators were drawn into
     * hitX and hitY.
     */
    private static boolean trackPositions = false;
    /**
     * The anchor used when drawing; the readers rewrite it after positioning, while baseAlign
     * keeps the value read from the stream for relayoutSelf and for table cells.
     */
    private int align;
    private int baseAlign;
    /**
     * left and top hold the top-left corner after alignment, while anchorX and anchorY keep the
     * position as read so that relayoutSelf can align again from the same starting point.
     */
    private int left;
    private int anchorX;
    private int top;
    private int anchorY;
    /**
     * width may be replaced by a measured size; prefWidth keeps the declared width, or
     * Integer.MIN_VALUE when none was given, so relayoutSelf wraps to the same limit.
     */
    private int width;
    private int prefWidth;
    private int height;
    /**
     * The last drawn position of a tracked image or separator; for list items hitY is set to the
     * row's text y.
     */
    private int hitX;
    private int hitY;
    /**
     * Optional name; findByName matches it ignoring case, and drawImageItem uses it to find a
     * replacement image in params.
     */
    private String name;
    /**
     * Selects both the reader and the painter; it stays 0 for composite nodes and for list items
     * built without the stream constructor.
     */
    private byte opcode;
    /**
     * Key for hit regions and parameter lookups; it is -1 when unset or when the link type is 15.
     */
    private short key;
    private FontMetrics style;
    public String[] lines;
    /**
     * The resource loaded by readLink; it is the source of a node's text or image.
     */
    public ImageEntry content;
    /**
     * Null until a reader or drawImageItem stores the runtime object here.
     */
    public Object value = null;
    /**
     * For a table row, true makes drawTable draw only its first cell; labels also read it from the
     * stream.
     */
    public boolean selected;
    private static boolean highlighted = false;
    private LayoutNode[] children;
    private static int borderWidth = 0;
    /**
     * The value 1 makes drawText show one page of lines.
     */
    private byte pageMode;
    /**
     * Drawn at the corners of the highlighted debug frame in drawBackground when they are not
     * null.
     */
    private static Image cornerTopLeft = null;
    private static Image cornerTopRight = null;
    private static Image cornerBottomLeft = null;
    private static Image cornerBottomRight = null;
    /**
     * drawList draws these on both sides of the menu's highlight image, so they must be set
     * whenever a menu has one.
     */
    public static Image arrowLeft = null;
    public static Image background = null;
    public static Image arrowRight = null;
    /**
     * While above -1, this moves the button images of list rows up by its value.
     */
    private static int scrollOffset = -1;
    /**
     * In the highlighted debug frame, adds the bottom edge strip and the bottom corner images.
     */
    private boolean bottomBorder;
    /**
     * For image cells, makes drawTable use a wide clip instead of the cell's clip.
     */
    public boolean unclipped = false;
    /**
     * The table used by drawWithDefaults; it is null until setDefaultParams is called.
     */
    private static Hashtable defaultParams = null;

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Stores the table by reference, so later changes to it show in later drawWithDefaults calls.
     */
    public static void setDefaultParams(Hashtable params) {
        defaultParams = params;
    }

    /**
     * Builds a composite node whose box is the union of its children's boxes. For example,
     * children at (10,5) sized 20x10 and at (40,0) sized 10x30 give left 10, top 0, right 50 and
     * bottom 30, so width 40 and height 30. The opcode stays 0, so drawElement paints this node by
     * painting its children in order.
     */
    public LayoutNode(StringResources context, LayoutNode[] children) {
        this.context = context;
        this.unclipped = false;
        this.children = children;
        this.bottomBorder = false;
        this.left = Integer.MAX_VALUE;
        this.top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for(int i = 0; i < this.children.length; ++i) {
            this.left = Math.min(this.left, this.children[i].left);
            this.top = Math.min(this.top, this.children[i].top);
            right = Math.max(right, this.children[i].left + this.children[i].width);
            bottom = Math.max(bottom, this.children[i].top + this.children[i].height);
        }

        this.prefWidth = this.width = right - this.left;
        this.height = bottom - this.top;
    }

    /**
     * Creates a bare node for a list item, which readList fills through readListItem instead of
     * the opcode dispatch; the opcode stays 0 and no sizes are preset.
     */
    private LayoutNode(StringResources context) {
        this.context = context;
        this.unclipped = false;
    }

    /**
     * Reads one node: an opcode byte followed by that kind's fields, in the order its reader
     * consumes them. Width, prefWidth and height start at Integer.MIN_VALUE, which the readers
     * treat as not given and replace with a size measured from text or image. availWidth and
     * availHeight are the sizes that percentage positions and sizes are taken from. An unknown
     * opcode throws IOException naming it in hex.
     */
    public LayoutNode(StringResources context, DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.context = context;
        this.unclipped = false;
        this.key = -1;
        this.opcode = in.readByte();
        this.width = Integer.MIN_VALUE;
        this.prefWidth = Integer.MIN_VALUE;
        this.height = Integer.MIN_VALUE;
        switch (this.opcode) {
            case 17:
                this.readTextItem(in, availWidth, availHeight, params);
                return;
            case 18:
                this.readSimple(in, availWidth, availHeight, false);
                return;
            case 20:
                this.readImageItem(in, availWidth, availHeight);
                return;
            case 21:
                this.readSprite(in, availWidth, availHeight);
                return;
            case 33:
                this.readTable(in, availWidth, availHeight, params);
                return;
            case 36:
                this.readGroup(in, availWidth, availHeight, params);
                return;
            case 37:
                this.readLabel(in, availWidth, availHeight, params);
                return;
            case 38:
                this.readImage(in, availWidth, availHeight);
                return;
            case 39:
                this.readSeparator(in);
                return;
            case 49:
                this.readChoice(in, availWidth, availHeight);
                return;
            case 50:
                this.readList(in, availWidth, availHeight, params);
                return;
            default:
                throw new IOException("unknown operation " + Integer.toHexString(this.opcode));
        }
    }

    public void draw(Graphics graphics) {
        this.drawElement(graphics, null, 0, 0);
    }

    /**
     * Uses the table set by setDefaultParams, which may still be null.
     */
    public void drawWithDefaults(Graphics graphics) {
        this.drawElement(graphics, defaultParams, 0, 0);
    }

    public void drawAt(Graphics graphics, int offsetX, int offsetY) {
        this.drawElement(graphics, null, offsetX, offsetY);
    }

    public void drawWithParams(Graphics graphics, Hashtable params) {
        this.drawElement(graphics, params, 0, 0);
    }

    /**
     * Offsets reach the text, table and choice painters and the children; the box, image, sprite
     * and list painters use positions stored on the node. A node whose opcode has no case here
     * draws only its children, so a label or image node without children draws nothing itself;
     * drawTable paints those as cells.
     */
    public void drawElement(Graphics graphics, Hashtable params, int offsetX, int offsetY) {
        switch (this.opcode) {
            case 17:
                this.drawText(graphics, params, offsetX, offsetY);
                break;
            case 18:
                this.drawBox(graphics);
                break;
            case 20:
                this.drawWithOverlay(graphics, params);
                break;
            case 21:
                this.drawSprite(graphics);
                break;
            case 33:
                Layout table = (Layout)this.value;
                // With null params, the flags that readTable stored in the table are used instead.
                this.drawTable(graphics, params == null ? table.getFlags() : params, offsetX, offsetY, table.getSelectedIndex());
                break;
            case 49:
                this.drawChoice(graphics, params, offsetX, offsetY);
                break;
            case 50:
                this.drawList(graphics, params, ((MenuList)this.value).getSelectedIndex());
                break;
            default:
                if (this.children != null) {
                    for(int i = 0; i < this.children.length; ++i) {
                        this.children[i].drawElement(graphics, params, offsetX, offsetY);
                    }
                }
        }

    }

    /**
     * Reads a count byte and then that many nodes. A single node is returned as it is; any other
     * count is wrapped in a composite whose bounds enclose them, so a choice state can be one
     * element or several.
     */
    private LayoutNode readChild(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        LayoutNode[] nodes = new LayoutNode[in.readByte()];

        for(int i = 0; i < nodes.length; ++i) {
            nodes[i] = new LayoutNode(this.context, in, availWidth, availHeight, params);
        }

        return nodes.length == 1 ? nodes[0] : new LayoutNode(this.context, nodes);
    }

    /**
     * Any failure, including an IOException from the stream, is passed on unchanged through
     * rethrow, so this method needs no throws clause.
     */
    private void readStyle(DataInputStream in) {
        try {
            this.style = this.context.getStyle(in.readByte());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Type 0 reads an absolute size as a short, type 1 reads a percentage of available, type 2
     * gives 0, and any other type gives Integer.MIN_VALUE, which means the size is measured later.
     * For example, type 1 with 50 and available 240 gives 120. The product is formed in int before
     * the float division and is truncated toward zero.
     */
    protected int readDimension(DataInputStream in, int available) throws IOException {
        byte type = in.readByte();
        int size = Integer.MIN_VALUE;
        if (type != 1 && type != 0) {
            if (type == 2) {
                size = 0;
            }
        } else {
            size = in.readShort();
            if (type == 1) {
                size = (int)((float)(size * available) / 100.0F);
            }
        }

        return size;
    }

    /**
     * Same encoding as readDimension, except that any type other than 0 and 1 gives 0 rather than
     * an unset value, so a position always gets a number.
     */
    private int readSize(DataInputStream in, int available) {
        try {
            byte type = in.readByte();
            int size = Integer.MIN_VALUE;
            if (type != 1 && type != 0) {
                size = 0;
            } else {
                size = (int)in.readShort();
                if (type == 1) {
                    size = (int)((float)(size * available) / 100.0F);
                }
            }

            return size;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads x and then y, and copies both to anchorX and anchorY before any alignment moves left
     * and top.
     */
    private void readBounds(DataInputStream in, int availWidth, int availHeight) {
        this.left = this.readSize(in, availWidth);
        this.top = this.readSize(in, availHeight);
        this.anchorX = this.left;
        this.anchorY = this.top;
    }

    /**
     * prefWidth keeps the declared width even after readTextItem replaces width with a measured
     * one.
     */
    private void readPreferredSize(DataInputStream in, int availWidth, int availHeight) throws IOException {
        this.width = this.readDimension(in, availWidth);
        this.prefWidth = this.width;
        this.height = this.readDimension(in, availHeight);
    }

    /**
     * Both fields start with the stream value; only align is rewritten later.
     */
    private void readAlign(DataInputStream in) {
        try {
            this.align = this.baseAlign = in.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A boolean flag comes before the optional UTF string.
     */
    private void readName(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            this.name = in.readUTF();
        } else {
            this.name = null;
        }

    }

    /**
     * Type 0 reads a resource id, loads it into content and returns the id; type 15 returns -1 and
     * leaves content as it was; any other type throws IOException through rethrow. Callers that
     * store the result use it as the node's key.
     */
    private short readLink(DataInputStream in) {
        try {
            byte type = in.readByte();
            short link = 0;
            switch (type) {
                case 0:
                    link = in.readShort();
                    this.content = this.context.getResource(link);
                    break;
                case 15:
                    link = -1;
                    break;
                default:
                    throw new IOException("unknown href type 0x" + Integer.toHexString(type));
            }

            return link;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void readKey(DataInputStream in) {
        try {
            this.key = in.readShort();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Moves the anchored position in left and top to the one used for drawing, by passing the
     * anchor and the node's negated width and height to Utils.alignX and alignY. Sizes must be
     * final before the call. The call starts from the current left and top, so relayoutSelf
     * restores anchorX and anchorY first.
     */
    private void applyAlign(int anchor) {
        this.left = Utils.alignX(left, anchor, 0, -this.width);
        this.top = Utils.alignY(top, anchor, 0, -this.height);
    }

    /**
     * Stream order: style, link (its id becomes key), position, declared size, align and a
     * page-mode byte. The text is loaded from content, its variables are replaced from params, and
     * it is wrapped to the declared width less the shadow on both sides; for example, width 100
     * with shadow 2 wraps at 96. Without a declared width, the measured text width plus both
     * shadows is used. Without a declared height, the height is the line count times the glyph
     * height plus both shadows, so 3 lines of 12 with shadow 1 give 38.
     */
    private void readTextItem(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.readStyle(in);
        this.key = this.readLink(in);
        this.readBounds(in, availWidth, availHeight);
        this.readPreferredSize(in, availWidth, availHeight);
        this.readAlign(in);
        this.pageMode = in.readByte();
        int wrapWidth = this.width;
        if (wrapWidth != Integer.MIN_VALUE) {
            wrapWidth -= 2 * this.style.getShadowX();
        }

        int lineHeight = this.style.getGlyphHeight();
        String text = this.content.readText();
        text = Utils.replaceVariables(text, params);
        Vector wrapped = new Vector();
        int textWidth = Utils.wrapText(wrapped, text, this.style.createFont(), wrapWidth);
        int lineCount = wrapped.size();
        if (this.width == Integer.MIN_VALUE) {
            this.width = textWidth + 2 * this.style.getShadowX();
        }

        if (this.height == Integer.MIN_VALUE) {
            this.height = lineCount * lineHeight + 2 * this.style.getShadowY();
        } else {
            // A declared height caps the text. For example, height 40 with a line height of 12
            // keeps 3 lines and drops the rest; shorter text keeps all its lines.
            lineCount = Math.min(lineCount, this.height / lineHeight);
            while (wrapped.size() > lineCount) {
                wrapped.removeElementAt(lineCount);
            }
        }

        this.lines = new String[lineCount];
        wrapped.copyInto(this.lines);
        // The position is aligned with the final size, then the anchor is rebuilt for drawString:
        // if TOP (16) is absent, only the horizontal bits (13, HCENTER, LEFT and RIGHT) are kept
        // and TOP is added. For example, VCENTER|LEFT (6) becomes 6 & 13 | 16 = 20, which is
        // TOP|LEFT.
        this.applyAlign(this.align);
        if (!Utils.hasFlag(this.align, 16)) {
            this.align = this.align & 13 | 16;
        }

    }

    /**
     * The background is passed widened by the shadow on each side and marked as not inset, so
     * drawBackground shrinks it back and fills exactly the stored box. The text x comes from
     * aligning left with the node's anchor and shadow, and the text starts one shadow below top.
     */
    private void drawText(Graphics graphics, Hashtable params, int offsetX, int offsetY) {
        if (this.style.hasFillColor() || this.style.hasOutlineColor()) {
            this.drawBackground(graphics, offsetX + (this.left - this.style.getShadowX()), offsetY + (this.top - this.style.getShadowY()), this.width + this.style.getShadowX() * 2, this.height + this.style.getShadowY() * 2, this.style, false);
        }

        offsetX += Utils.alignX(this.left, this.align, this.style.getShadowX(), this.width);
        int textY = offsetY + this.top + this.style.getShadowY();
        String[] visibleLines = this.lines;
        if (this.pageMode == 1) {
            // keys 32256 and 32257 hold the page index and the lines per page
            Short pageKey = new Short((short)32256);
            if (params.containsKey(pageKey)) {
                Integer pageValue = (Integer)params.get(pageKey);
                Integer pageSizeValue = (Integer)params.get(new Short((short)32257));
                int page = pageValue;
                int pageSize = pageSizeValue;
                Vector pageLines = new Vector(pageSize);
                int lineCount = this.lines.length;

                for(int i = page * pageSize; i < lineCount && --pageSize >= 0; ++i) {
                    pageLines.addElement(this.lines[i]);
                }

                visibleLines = new String[pageLines.size()];
                pageLines.copyInto(visibleLines);
            }
        }

        drawLines(graphics, params, visibleLines, this.style, offsetX, textY, this.align);
    }

    /**
     * Reads a plain box: style, position, declared size and align. After the position is aligned
     * with the anchor that was read, the drawing anchor becomes 20 (TOP|LEFT), because left and
     * top are already the box's corner.
     */
    private void readSimple(DataInputStream in, int availWidth, int availHeight, boolean unused) throws IOException {
        this.readStyle(in);
        this.readBounds(in, availWidth, availHeight);
        this.readPreferredSize(in, availWidth, availHeight);
        this.readAlign(in);
        this.applyAlign(this.align);
        this.align = 20;
    }

    /**
     * Passing alreadyInset false makes drawBackground shrink the stored box by the shadow on each
     * side.
     */
    private void drawBox(Graphics graphics) {
        this.drawBackground(graphics, this.left, this.top, this.width, this.height, this.style, false);
    }

    /**
     * The image size comes from content.imageWidth and imageHeight, plus the shadow on both sides. For
     * example, 32x16 with shadow 2,1 gives 36x18.
     */
    private void readImageItem(DataInputStream in, int availWidth, int availHeight) throws IOException {
        this.readStyle(in);
        this.readLink(in);
        this.readBounds(in, availWidth, availHeight);
        this.readAlign(in);
        this.readName(in);
        this.width = this.content.imageWidth;
        this.height = this.content.imageHeight;
        if (this.style.hasShadow()) {
            this.width += 2 * this.style.getShadowX();
            this.height += 2 * this.style.getShadowY();
        }

        this.applyAlign(this.align);
        this.align = 20;
    }

    /**
     * Reads an image cell with no position of its own: left and top stay 0, and drawTable places
     * it by the cell and the align read here. The unclipped flag lets it draw outside its cell.
     * Its size is the image size plus both shadows, as in readImageItem.
     */
    private void readImage(DataInputStream in, int availWidth, int availHeight) throws IOException {
        this.readStyle(in);
        this.readLink(in);
        this.readAlign(in);
        this.readName(in);
        this.unclipped = in.readBoolean();
        this.width = this.content.imageWidth;
        this.height = this.content.imageHeight;
        if (this.style.hasShadow()) {
            this.width += 2 * this.style.getShadowX();
            this.height += 2 * this.style.getShadowY();
        }

    }

    /**
     * Stream order: key, style, link, position and align. The sprite's frame size is the whole
     * content image, so there is one frame; it is set to frame 0 and placed one shadow inside the
     * aligned box, where drawSprite's background surrounds it.
     */
    private void readSprite(DataInputStream in, int availWidth, int availHeight) {
        this.readKey(in);
        this.readStyle(in);
        this.readLink(in);
        this.readBounds(in, availWidth, availHeight);
        this.readAlign(in);
        this.width = this.content.getWidth();
        this.height = this.content.getHeight();
        if (this.style.hasShadow()) {
            this.width += 2 * this.style.getShadowX();
            this.height += 2 * this.style.getShadowY();
        }

        this.applyAlign(this.align);
        this.align = 20;
        Sprite sprite = new Sprite(this.content.toImage(), this.content.getWidth(), this.content.getHeight());
        sprite.setPosition(this.left + this.style.getShadowX(), this.top + this.style.getShadowY());
        sprite.setFrame(0);
        this.value = sprite;
    }

    /**
     * Nothing is drawn unless value holds a Sprite; the sprite paints at the position set when it
     * was read.
     */
    private void drawSprite(Graphics graphics) {
        if (this.value instanceof Sprite) {
            Sprite sprite = (Sprite)this.value;
            this.drawBackground(graphics, this.left, this.top, this.width, this.height, this.style, true);
            sprite.paint(graphics);
        }

    }

    /**
     * Reads a key and exactly two states, each through readChild, and sizes the node to the larger
     * width and larger height of the two so either state fits. Each state takes the choice's key,
     * so both register hit regions under the same key.
     */
    private void readChoice(DataInputStream in, int availWidth, int availHeight) throws IOException {
        int maxWidth = 0;
        int maxHeight = 0;
        this.readKey(in);
        this.children = new LayoutNode[2];

        for(int i = 0; i < this.children.length; ++i) {
            LayoutNode child = this.readChild(in, availWidth, availHeight, null);
            if (child.width > maxWidth) {
                maxWidth = child.width;
            }

            if (child.height > maxHeight) {
                maxHeight = child.height;
            }

            child.key = this.key;
            this.children[i] = child;
        }

        this.width = maxWidth;
        this.height = maxHeight;
    }

    /**
     * Looks up a Boolean under the key in params: a missing value draws the first state, and any
     * present value, true or false, draws the second. The state's background covers its own box
     * plus the offset, and its text is anchored inside the shadow by the state's align.
     */
    private void drawChoice(Graphics graphics, Hashtable params, int offsetX, int offsetY) {
        Boolean chosen = (Boolean)Utils.getProperty(params, this.key, Boolean.class);
        LayoutNode child = this.children[chosen == null ? 0 : 1];
        this.drawBackground(graphics, offsetX + child.left, offsetY + child.top, child.width, child.height, child.style, true);
        drawLabelItem(graphics, params, offsetX + Utils.alignX(child.left, child.align, child.style.getShadowX(), child.width), offsetY + Utils.alignY(child.top, child.align, child.style.getShadowY(), child.height), child);
    }

    /**
     * Style, position and align come first. Then MenuList reads its own part of the stream and is
     * stored in value before the items are read, because each item is wrapped to the menu's
     * available width with its widest font. reload runs only after every item is in children.
     */
    private void readList(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.readStyle(in);
        this.readBounds(in, availWidth, availHeight);
        this.readAlign(in);
        MenuList menu = new MenuList(this, this.context, in, availWidth, params);
        this.value = menu;
        byte count = in.readByte();
        this.children = new LayoutNode[count];

        for(int i = 0; i < count; ++i) {
            LayoutNode item = new LayoutNode(this.context);
            item.readListItem(in, menu.getAvailableWidth(), menu.getWidestFont(), params);
            this.children[i] = item;
        }

        menu.reload();
    }

    /**
     * The item key is read first, then a link whose id briefly lands in key before the item key
     * replaces it; the link only loads content. The text is wrapped with the given style, and the
     * size is the text block plus both shadows, so 2 lines of 14 with shadow 1 give a height of
     * 30.
     */
    private void readListItem(DataInputStream in, int wrapWidth, FontMetrics itemStyle, Hashtable params) throws IOException {
        short itemKey = in.readShort();
        this.key = this.readLink(in);
        String text = this.content.readText();
        text = Utils.replaceVariables(text, params);
        Vector wrapped = new Vector();
        int textWidth = Utils.wrapText(wrapped, text, itemStyle.createFont(), wrapWidth);
        int lineCount = wrapped.size();
        this.width = textWidth + 2 * itemStyle.getShadowX();
        this.height = lineCount * itemStyle.getGlyphHeight() + 2 * itemStyle.getShadowY();
        this.lines = new String[lineCount];
        wrapped.copyInto(this.lines);
        this.key = itemKey;
    }

    /**
     * Reads a table row: a selected flag (a byte of 1 means true), a key, a height byte and a
     * count byte followed by that many child nodes, which drawTable uses as cells by column index.
     * Children are read with Integer.MIN_VALUE as their available sizes.
     */
    private void readGroup(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.selected = in.readByte() == 1;
        this.readKey(in);
        this.height = in.readByte();
        byte count = in.readByte();
        this.children = new LayoutNode[count];

        for(int i = 0; i < count; ++i) {
            this.children[i] = new LayoutNode(this.context, in, Integer.MIN_VALUE, Integer.MIN_VALUE, params);
        }
    }

    /**
     * Reads a label cell: style, link id as key, align, a vertical offset kept in top and anchorY,
     * and a selected flag. The text is wrapped without a width limit, with its variables replaced,
     * to measure width and height; the lines array is sized from that measured line count.
     */
    private void readLabel(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.readStyle(in);
        this.key = this.readLink(in);
        this.readAlign(in);
        this.anchorY = this.top = this.readSize(in, availHeight);
        this.selected = in.readBoolean();
        Vector wrapped = new Vector();
        int wrapWidth = Integer.MIN_VALUE;
        String text = this.content.readText();
        int textWidth = Utils.wrapText(wrapped, Utils.replaceVariables(text, params), this.style.createFont(), wrapWidth);
        int lineCount = wrapped.size();
        this.height = this.style.getGlyphHeight() * lineCount + this.style.getShadowY() * 2;
        this.width = textWidth + 2 * this.style.getShadowX();
        // the stored lines keep the unreplaced text; variables are replaced when drawn
        wrapped.removeAllElements();
        Utils.wrapText(wrapped, text, this.style.createFont(), wrapWidth);
        this.lines = new String[lineCount];
        wrapped.copyInto(this.lines);
    }

    /**
     * Registers a hit region one line tall and as wide as the first line only, at the text
     * position with the node's align and key, then draws every line. The node needs at least one
     * line.
     */
    private static void drawLabelItem(Graphics graphics, Hashtable params, int x, int y, LayoutNode node) {
        int textWidth = node.style.createFont().stringWidth(node.lines[0]);
        int lineHeight = node.style.getGlyphHeight();
        HitRegions.getInstance().addRegion(x, y, textWidth, lineHeight, node.align, node.key);
        drawLines(graphics, params, node.lines, node.style, x, y, node.align);
    }

    /**
     * Separators carry no data after the opcode; drawTable only records their position when
     * tracking is on.
     */
    private void readSeparator(DataInputStream in) {
    }

    /**
     * x, y, w and h include the shadow margin unless alreadyInset is true, in which case they are
     * used as given; for example, x 10 and w 50 with shadow 2 give a box at x 12 that is 46 wide.
     * Outside debug mode, the style's fill is drawn first and its outline over it, rounded when
     * either arc size is positive.
     */
    private void drawBackground(Graphics graphics, int x, int y, int w, int h, FontMetrics boxStyle, boolean alreadyInset) {
        int arcWidth = boxStyle.getArcWidth();
        int arcHeight = boxStyle.getArcHeight();
        // A style with neither a fill nor an outline colour draws nothing, except in debug mode
        // when both arc sizes are positive.
        if (!boxStyle.hasFillColor() && !boxStyle.hasOutlineColor()) {
            if (!debugMode) {
                return;
            }

            if (arcWidth <= 0 || arcHeight <= 0) {
                return;
            }
        }

        int boxX = x;
        int boxY = y;
        int boxWidth = w;
        int boxHeight = h;
        if (!alreadyInset) {
            boxX = x + boxStyle.getShadowX();
            boxY = y + boxStyle.getShadowY();
            boxWidth = w - 2 * boxStyle.getShadowX();
            boxHeight = h - 2 * boxStyle.getShadowY();
        }

        // In debug mode the style's colours are ignored: a highlighted list node gets a framed box
        // with optional corner images and edge lines, and anything else gets a two-tone rounded
        // box in fixed colours.
        if (debugMode) {
            if (highlighted && this.opcode == 50) {
                int border = borderWidth;
                int doubleBorder = border * 2;
                // Without a bottom border, the side strips run border pixels further down, because
                // only one border is taken from the height.
                int bottomSpace = this.bottomBorder ? border * 2 : border;
                graphics.setColor(11997953);
                graphics.fillRect(boxX + border, boxY + border, boxWidth - doubleBorder, boxHeight - bottomSpace);
                graphics.fillRect(boxX + border, boxY, boxWidth - doubleBorder, border);
                graphics.fillRect(boxX, boxY + border, border, boxHeight - bottomSpace);
                graphics.fillRect(boxX + boxWidth - border, boxY + border, border, boxHeight - bottomSpace);
                if (cornerTopLeft != null) {
                    graphics.drawImage(cornerTopLeft, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                }

                if (cornerTopRight != null) {
                    graphics.drawImage(cornerTopRight, boxX + boxWidth, boxY, Graphics.TOP | Graphics.RIGHT);
                }

                if (this.bottomBorder) {
                    graphics.fillRect(boxX + border, boxY + boxHeight - border, boxWidth - doubleBorder, border);
                    if (cornerBottomLeft != null) {
                        graphics.drawImage(cornerBottomLeft, boxX, boxY + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (cornerBottomRight != null) {
                        graphics.drawImage(cornerBottomRight, boxX + boxWidth, boxY + boxHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                graphics.setColor(14693659);
                graphics.drawLine(boxX + border, boxY, boxX + boxWidth - border - 1, boxY);
                graphics.drawLine(boxX, boxY + border, boxX, boxY + border + boxHeight - bottomSpace - 1);
                graphics.drawLine(boxX + boxWidth - 1, boxY + border, boxX + boxWidth - 1, boxY + border + boxHeight - bottomSpace - 1);
                if (this.bottomBorder) {
                    graphics.drawLine(boxX + border, boxY + boxHeight - 1, boxX + boxWidth - border - 1, boxY + boxHeight - 1);
                }

            } else {
                graphics.setColor(12653056);
                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcWidth);
                graphics.setColor(13860944);
                graphics.drawRoundRect(boxX, boxY, boxWidth - 0, boxHeight / 2 - 0, arcWidth, arcWidth);
                graphics.setColor(10223616);
                graphics.drawRoundRect(boxX, boxY + boxHeight / 2, boxWidth - 0, boxHeight / 2 - 0, arcWidth, arcWidth);
                int edgeInset = (arcWidth + 2) / 2;
                graphics.setColor(12653056);
                graphics.fillRect(boxX, boxY + edgeInset, boxWidth, boxHeight - arcWidth);
                graphics.setColor(13308417);
                graphics.drawLine(boxX, boxY + edgeInset, boxX, boxY + boxHeight - edgeInset);
                graphics.drawLine(boxX + boxWidth, boxY + edgeInset, boxX + boxWidth, boxY + boxHeight - edgeInset);
            }
        } else {
            // The box is rounded if either arc size is positive.
            boolean rounded = arcWidth > 0 || arcHeight > 0;
            if (boxStyle.hasFillColor()) {
                graphics.setColor(boxStyle.getFillColor());
                if (rounded) {
                    graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
                } else {
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                }
            }

            if (boxStyle.hasOutlineColor()) {
                graphics.setColor(boxStyle.getOutlineColor());
                if (rounded) {
                    graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
                } else {
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                }
            }

        }
    }

    /**
     * Sets the style's font and text colour, then draws each line one glyph height below the last,
     * starting at y minus the top bearing. drawString does not accept VCENTER, so a VCENTER anchor
     * moves the block up by half its height, and a BOTTOM anchor moves it up by its full height;
     * in both cases TOP replaces the flag. For example, 3 centred lines of 12 start 18 pixels
     * higher. With params, each line has its variables replaced at draw time.
     */
    private static void drawLines(Graphics graphics, Hashtable params, String[] textLines, FontMetrics textStyle, int x, int y, int anchor) {
        graphics.setFont(textStyle.createFont());
        graphics.setColor(textStyle.getTextColor());
        int lineHeight = textStyle.getGlyphHeight();
        int shiftY = -textStyle.getTopBearing();
        if (Utils.hasFlag(anchor, 2)) {
            shiftY -= textLines.length * lineHeight / 2;
            anchor = anchor ^ 2 | 16;
        } else if (Utils.hasFlag(anchor, 32)) {
            shiftY -= textLines.length * lineHeight;
            anchor = anchor ^ 32 | 16;
        }

        int lineY = y + shiftY;
        int count = textLines.length;

        for(int i = 0; i < count; ++i) {
            graphics.drawString(params == null ? textLines[i] : Utils.replaceVariables(textLines[i], params), x, lineY, anchor);
            lineY += lineHeight;
        }

    }

    /**
     * The content image is decoded on first draw and cached in value. If the node has a name and
     * params holds an Image under it, that image is drawn instead for this call only, and the
     * cache is left as it is.
     */
    private static void drawImageItem(Graphics graphics, Hashtable params, LayoutNode node, int x, int y, int w, int h, int anchor) {
        if (node.value == null) {
            node.value = node.content.toImage();
        }

        Image image = (Image)node.value;
        if (node.name != null && params != null) {
            Image replacement = (Image)Utils.getStringProperty(params, node.name, Image.class);
            if (replacement != null) {
                image = replacement;
            }
        }

        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Draws nothing until the menu reports it is unlocked. The box x is half the screen width when
     * align has HCENTER, and left otherwise. When the menu has a scrollbar, a number column is
     * reserved before the text, as wide as a button or a '9' in the widest font, plus the
     * scrollbar space.
     */
    public void drawList(Graphics graphics, Hashtable params, int selectedIndex) {
        MenuList menu = (MenuList)this.value;
        if (!menu.isUnlocked()) {
            return;
        }

        int boxWidth = this.width;
        int boxHeight = this.height;
        int boxX = Utils.hasFlag(this.align, Graphics.HCENTER) ? menu.getScreenWidth() / 2 : this.left;
        int boxY = this.top;
        int numberWidth = 0;
        String[] numberText = null;
        if (menu.hasScrollbar()) {
            numberText = new String[1];
            int digitWidth;
            if (menu.hasButtons()) {
                digitWidth = menu.getButtonWidth();
            } else {
                digitWidth = menu.getWidestFont().createFont().charWidth('9');
            }

            numberWidth = digitWidth + menu.getScrollbarSpace();
        }

        // The backdrop pixels and the box background are drawn only while the menu is not dirty,
        // and only then is the box aligned by its own size.
        if (!menu.dirty) {
            boxX = Utils.alignX(boxX, this.align, 0, -boxWidth);
            boxY = Utils.alignY(boxY, this.align, 0, -boxHeight);
            if (menu.backgroundPixels != null) {
                graphics.drawRGB(menu.backgroundPixels, 0, boxWidth, boxX, boxY, boxWidth, boxHeight, true);
            }

            this.drawBackground(graphics, boxX, boxY, boxWidth, boxHeight, this.style, true);
        }

        int rowX = boxX + this.style.getShadowX();
        int rowY = boxY + this.style.getShadowY();
        int rowWidth = boxWidth - this.style.getShadowX() * 2;
        // A circular menu centres each row's text and other menus left-align it; every row is
        // vertically centred.
        int textAnchor = Graphics.VCENTER | (menu.isCircular() ? Graphics.HCENTER : Graphics.LEFT);
        int cursorWidth = menu.getCursorColumnWidth();
        int index = menu.getScrollOffset();
        int remaining = menu.getVisibleCount();
        Vector items = menu.getItems();
        // The highlight uses the first item's height for every row. arrowLeft and arrowRight must
        // be set whenever a highlight image is set.
        if (menu.background != null && items.size() > 0) {
            LayoutNode first = (LayoutNode)items.elementAt(0);
            FontMetrics normalFont = menu.getNormalFont();
            int itemHeight = Math.max(first.height, menu.getRowHeight());
            int highlightX = Utils.alignX(rowX, textAnchor, normalFont.getShadowX(), rowWidth - (numberWidth + cursorWidth));
            int highlightY = Utils.alignY(rowY + itemHeight * (selectedIndex - index), textAnchor, normalFont.getShadowY(), itemHeight);
            graphics.drawImage(menu.background, highlightX, highlightY, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(arrowLeft, highlightX - arrowLeft.getWidth(), highlightY, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(arrowRight, highlightX + menu.background.getWidth(), highlightY, Graphics.VCENTER | Graphics.LEFT);
        }

        boolean drawButtons = false;
        int buttonOffsetY = 0;
        // buttonOffsetY moves the button images by the font's baseline shift less scrollOffset,
        // and it stays 0 while scrollOffset is -1.
        if (menu.hasButtons()) {
            drawButtons = true;
            if (scrollOffset > -1) {
                FontMetrics normalFont = menu.getNormalFont();
                int glyphHeight = normalFont.getGlyphHeight();
                buttonOffsetY = 0 - glyphHeight / 2 + glyphHeight / 2 + normalFont.getBaselineShift() - scrollOffset;
            }
        }

        // Rows run from the menu's scroll offset for getVisibleCount rows, and each row is at
        // least getRowHeight tall. params must be non-null, because each item's key is looked up
        // in it to decide whether the row is marked.
        while (--remaining >= 0) {
            LayoutNode item = (LayoutNode)items.elementAt(index);
            boolean marked = params.containsKey(new Short(item.key));
            int itemHeight = Math.max(item.height, menu.getRowHeight());
            FontMetrics itemStyle;
            // A marked row uses the button font, but switches to the focus font when it is
            // selected and the button font is the same object as the normal font. An unmarked row
            // uses the focus font when selected and the normal font otherwise.
            if (marked) {
                itemStyle = menu.getButtonFont();
                if (itemStyle == menu.getNormalFont() && selectedIndex == index) {
                    itemStyle = menu.getFocusFont();
                }
            } else if (selectedIndex == index) {
                itemStyle = menu.getFocusFont();
            } else {
                itemStyle = menu.getNormalFont();
            }

            int shadowX = itemStyle.getShadowX();
            if (!menu.dirty) {
                this.drawBackground(graphics, rowX, rowY, rowWidth, itemHeight, itemStyle, true);
            }

            if (cursorWidth > 0) {
                Image cursor;
                int cursorAnchor;
                if (selectedIndex == index) {
                    cursor = menu.getFocusCursorImage();
                    cursorAnchor = menu.getFocusCursorAnchor();
                } else {
                    cursor = menu.getNormalCursorImage();
                    cursorAnchor = menu.getNormalCursorAnchor();
                }

                graphics.drawImage(cursor, Utils.alignX(rowX, cursorAnchor, shadowX, cursorWidth - menu.getScrollbarSpace()), rowY + itemStyle.getShadowY() + itemStyle.getGlyphHeight() / 2, cursorAnchor);
            }

            int textX = Utils.alignX(rowX + (numberWidth + cursorWidth), textAnchor, shadowX, rowWidth - (numberWidth + cursorWidth));
            int textY = Utils.alignY(rowY, textAnchor, itemStyle.getShadowY(), itemHeight);
            // The row's text y is kept in hitY, and the full row width is registered as a hit
            // region, anchored VCENTER|LEFT (6), under the item's key.
            item.hitY = textY;
            HitRegions.getInstance().addRegion(rowX, textY, rowWidth, itemHeight, 6, item.key);
            // Overflowing text is clipped to the menu's text width. The selected row is shifted
            // left by getScrollPosition(), and the previous clip is restored afterwards.
            if (menu.hasOverflow()) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(textX, clipY, menu.getTextWidth(), clipHeight);
                int shift = selectedIndex == index ? menu.getScrollPosition() : 0;
                drawLines(graphics, params, item.lines, itemStyle, textX - shift, textY, textAnchor);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                drawLines(graphics, params, item.lines, itemStyle, textX, textY, textAnchor);
            }

            // Numbers start at 1, so the row at index 0 shows "1". With buttons, the number is
            // centred on the button image; otherwise it is drawn from half a button width after
            // the row's shadow.
            if (numberWidth > 0) {
                int numberX = rowX + shadowX;
                if (drawButtons) {
                    graphics.drawImage(selectedIndex == index ? menu.getButtonSelectedImage() : menu.getButtonUnselectedImage(), numberX, textY + buttonOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                numberText[0] = String.valueOf(index + 1);
                if (menu.hasButtons()) {
                    drawLines(graphics, params, numberText, itemStyle, numberX + menu.getButtonWidth() / 2, textY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawLines(graphics, params, numberText, itemStyle, numberX + menu.getButtonWidth() / 2, textY, Graphics.VCENTER | Graphics.LEFT);
                }
            }

            rowY += itemHeight;
            ++index;
        }

        // The clip is widened at the end so later painting is not limited by a row's text clip.
        graphics.setClip(0, 0, 9999, 9999);
    }

    /**
     * Draws an image item (opcode 20): the background on the stored box, then the image one shadow
     * inside it with the node's anchor, which readImageItem set to 20. Positions are recorded only
     * when trackPositions is on.
     */
    private void drawWithOverlay(Graphics graphics, Hashtable params) {
        this.drawBackground(graphics, this.left, this.top, this.width, this.height, this.style, true);
        drawImageItem(graphics, params, this, this.left + this.style.getShadowX(), this.top + this.style.getShadowY(), this.width, this.height, this.align);
        if (trackPositions) {
            this.hitX = this.left + this.style.getShadowX();
            this.hitY = this.top + this.style.getShadowY();
        }

    }

    /**
     * Stream order: style, position, a declared width reduced by both shadows, then the Layout's
     * own header. After the header comes an optional column-width block marked by code 34 and a
     * required rows block marked by code 35; any other code there throws Error. One child node is
     * read per row the layout reports, using the table's inner width as the available width,
     * before the layout receives params and positions its items.
     */
    private void readTable(DataInputStream in, int availWidth, int availHeight, Hashtable params) throws IOException {
        this.readStyle(in);
        this.readBounds(in, availWidth, availHeight);
        this.width = this.readDimension(in, availWidth) - this.style.getShadowX() * 2;
        Layout table = new Layout(this, in);
        byte code = in.readByte();
        if (code == 34) {
            table.readColumnWidths(in);
            code = in.readByte();
        }

        if (code != 35) {
            throw new Error("Invalid table. Rows expected but wrong code found " + code);
        } else {
            table.readLayout(in);
            int rowCount = table.getRowCount();
            this.children = new LayoutNode[rowCount];

            for(int i = 0; i < rowCount; ++i) {
                this.children[i] = new LayoutNode(this.context, in, this.width, availHeight, params);
            }

            table.setFlags(params);
            table.layoutItems();
            this.value = table;
        }
    }

    /**
     * Walks the visible rows from top to bottom, starting one shadow inside the table. A selected
     * row draws only its first cell, and other rows draw getColCount cells left to right, each
     * starting where the previous cell's width ended. A weighted column is drawn once, in the
     * first visible row, using the whole table height, and later rows only step past it.
     */
    public void drawTable(Graphics graphics, Hashtable params, int offsetX, int offsetY, int selectedIndex) {
        Layout table = this.getTable();
        int rowY = this.top + offsetY + this.style.getShadowY();
        int tableX = this.left + offsetX + this.style.getShadowX();
        this.drawBackground(graphics, tableX, rowY, this.width, table.getTotalHeight(), this.style, true);
        Vector rows = table.getVisibleItems();

        for(int row = 0; row < rows.size(); ++row) {
            int cellX = tableX;
            LayoutNode rowNode = (LayoutNode)rows.elementAt(row);
            LayoutNode[] cells = rowNode.children;
            int columns = rowNode.getSelected() ? 1 : table.getColCount();

            for(int column = 0; column < columns; ++column) {
                int cellHeight = table.getRowHeight(row);
                int cellWidth = table.getCellWidth(row, column);
                if (table.isColumnWeighted(column)) {
                    if (row != 0) {
                        cellX += cellWidth;
                        continue;
                    }

                    cellHeight = table.getTotalHeight();
                }

                // Cells are taken by column index from the row's children, so each row needs at
                // least as many children as the columns drawn.
                LayoutNode cell = cells[column];
                byte op = cell.opcode;
                if (op == 39) {
                    if (trackPositions) {
                        cell.hitX = cellX;
                        cell.hitY = rowY;
                    }
                } else {
                    // A choice cell is swapped for its current state before it is styled, but op
                    // keeps the choice opcode, so the cell is still drawn as a label with a hit
                    // region. Its background is as wide as the state and centred in the cell,
                    // while other cells fill the cell plus one pixel each way.
                    if (op == 49) {
                        Boolean chosen = (Boolean)Utils.getProperty(params, cell.key, Boolean.class);
                        cell = cell.children[chosen == null ? 0 : 1];
                    }

                    int cellAlign = cell.baseAlign;
                    FontMetrics cellStyle = cell.getStyle();
                    if (op == 49) {
                        this.drawBackground(graphics, cellX + (cellWidth - cell.width) / 2, rowY, cell.width, cellHeight, cellStyle, true);
                    } else {
                        this.drawBackground(graphics, cellX, rowY, cellWidth + 1, cellHeight + 1, cellStyle, true);
                    }

                    // Content is anchored in the cell by the cell's stream align and shadow, then
                    // moved down by the cell's own top. The clip keeps drawing inside the cell's
                    // shadow unless the cell is unclipped, and it is widened again after each
                    // cell.
                    int contentX = Utils.alignX(cellX, cellAlign, cellStyle.getShadowX(), cellWidth);
                    int contentY = Utils.alignY(rowY, cellAlign, cellStyle.getShadowY(), cellHeight) + cell.top;
                    if (cell.unclipped) {
                        graphics.setClip(0, 0, 999, 999);
                    } else {
                        graphics.setClip(cellX + cellStyle.getShadowX(), rowY + cellStyle.getShadowY() + cell.top, cellWidth - cellStyle.getShadowX() * 2, cellHeight - cellStyle.getShadowY() * 2);
                    }

                    switch (op) {
                        case 37:
                            // Labels scroll horizontally by the table's offset for that cell. Only
                            // labels (37), images (38) and choices (49) are drawn inside a table,
                            // and any other opcode apart from separators throws Error.
                            int shift = table.getScrollOffset(row, column);
                            drawLines(graphics, params, cell.lines, cellStyle, contentX + shift, contentY, cellAlign);
                            break;
                        case 38:
                            drawImageItem(graphics, params, cell, contentX, contentY, cellWidth, cellHeight, cellAlign);
                            if (trackPositions) {
                                cell.hitX = contentX;
                                cell.hitY = contentY;
                            }
                            break;
                        case 49:
                            drawLabelItem(graphics, params, contentX, contentY, cell);
                            break;
                        default:
                            throw new Error("unknown table op [ " + cell.opcode + " ]");
                    }

                    graphics.setClip(0, 0, 999, 999);
                }

                cellX += cellWidth;
            }

            rowY += table.getRowHeight(row);
        }

    }

    /**
     * Rewraps a text node (opcode 17) with new params, then relays out each child while keeping
     * this node's extra height beyond its children. For example, a height of 100 over children of
     * 30 and 40 leaves 30 extra; if the children grow to 35 and 40, the height becomes 105.
     */
    public void relayout(Hashtable params) {
        if (this.opcode == 17) {
            this.relayoutSelf(params);
        }

        if (this.children != null) {
            int childrenHeight = 0;

            int i;
            for(i = 0; i < this.children.length; ++i) {
                childrenHeight += this.children[i].getHeight();
            }

            int extraHeight = this.height - childrenHeight;
            childrenHeight = 0;

            for(i = 0; i < this.children.length; ++i) {
                this.children[i].relayout(params);
                childrenHeight += this.children[i].getHeight();
            }

            this.height = childrenHeight + extraHeight;
        }

    }

    /**
     * Rewraps to the declared width in prefWidth, so a width measured earlier does not narrow the
     * wrap. Unlike readTextItem, a declared height does not cap the lines, and width and height
     * are both measured again. The position is restored from anchorX and anchorY and aligned with
     * baseAlign, and align is rebuilt from baseAlign the same way as when the node was read.
     */
    private void relayoutSelf(Hashtable params) {
        int wrapWidth = this.prefWidth;
        if (wrapWidth != Integer.MIN_VALUE) {
            wrapWidth -= 2 * this.style.getShadowX();
        }

        int lineHeight = this.style.getGlyphHeight();
        String text = this.content.readText();
        text = Utils.replaceVariables(text, params);
        Vector wrapped = new Vector();
        int textWidth = Utils.wrapText(wrapped, text, this.style.createFont(), wrapWidth);
        int lineCount = wrapped.size();
        this.width = textWidth + 2 * this.style.getShadowX();
        this.height = lineCount * lineHeight + 2 * this.style.getShadowY();
        this.lines = new String[lineCount];
        wrapped.copyInto(this.lines);
        this.left = this.anchorX;
        this.top = this.anchorY;
        this.applyAlign(this.baseAlign);
        if (!Utils.hasFlag(this.baseAlign, 16)) {
            this.align = this.baseAlign & 13 | 16;
        }

    }

    /**
     * Searches depth-first, this node first, for the first node whose value is a Layout, and
     * returns null when there is none.
     */
    public Layout getTable() {
        Layout table = null;
        if (this.value instanceof Layout) {
            table = (Layout)this.value;
        } else if (this.children != null && this.children.length > 0) {
            for(int i = 0; i < this.children.length; ++i) {
                table = this.children[i].getTable();
                if (table != null) {
                    return table;
                }
            }
        }

        return table;
    }

    /**
     * Same depth-first search as getTable, for the first MenuList.
     */
    public MenuList getListBox() {
        MenuList menu = null;
        if (this.value instanceof MenuList) {
            menu = (MenuList)this.value;
        } else if (this.children != null && this.children.length > 0) {
            for(int i = 0; i < this.children.length; ++i) {
                menu = this.children[i].getListBox();
                if (menu != null) {
                    return menu;
                }
            }
        }

        return menu;
    }

    /**
     * Same depth-first search as getTable, for the first Sprite.
     */
    public Sprite getSprite() {
        if (this.value instanceof Sprite) {
            return (Sprite)this.value;
        } else {
            if (this.children != null && this.children.length > 0) {
                Sprite sprite = null;

                for(int i = 0; i < this.children.length; ++i) {
                    sprite = this.children[i].getSprite();
                    if (sprite != null) {
                        return sprite;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Compares names ignoring case, this node first and then its children depth-first; a null name
     * matches no node.
     */
    public LayoutNode findByName(String searchName) {
        if (searchName != null && searchName.equalsIgnoreCase(this.name)) {
            return this;
        } else {
            if (this.children != null && this.children.length > 0) {
                int count = this.children.length;

                for(int i = 0; i < count; ++i) {
                    LayoutNode found = this.children[i].findByName(searchName);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    public byte getOpcode() {
        return this.opcode;
    }

    public int getAlign() {
        return this.align;
    }

    public int getHitX() {
        return this.hitX;
    }

    public int getHitY() {
        return this.hitY;
    }

    public int getLeft() {
        return this.left;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public LayoutNode[] getChildren() {
        return this.children;
    }

    public short getKey() {
        return this.key;
    }

    /**
     * A choice has no style of its own, so the style of its first state is used.
     */
    public FontMetrics getStyle() {
        return this.opcode == 49 ? this.children[0].getStyle() : this.style;
    }

    public String[] getLines() {
        return this.lines;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public static void setTrackPositions(boolean track) {
        trackPositions = track;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the unchecked cast lets any
        // Throwable, checked or not, leave the method. Callers write throw rethrow(e) so the
        // compiler sees that the statement cannot complete normally.
        throw (T) thrown;
    }
}
