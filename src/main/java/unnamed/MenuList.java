/*
 * Scrollable list of menu items backed by a layout widget's children, configured from a binary
 * stream and laid out to fit a screen width. The constructor reads width rules, three font styles,
 * optional cursor and button images and list options, then derives the cursor column, button width
 * and row height. reload copies the widget's children into items and runs layout, which wraps each
 * item's text, sizes the widget and prepares background images. handleKey then moves the selection
 * and writes chosen keys into the shared selection table. lockCount starts at -1 and reaches 0
 * when construction ends; loads, removals and layouts lower it while they run, so handleKey
 * ignores keys during them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList {
   private LayoutNode widget;
   private Vector items;
   /**
    * Shared table keyed by Short item keys with Boolean.TRUE values; layout also passes it to
    * variable replacement when it expands item text.
    */
   private Hashtable selection;
   private FontMetrics normalFont;
   private FontMetrics focusFont;
   private FontMetrics buttonFont;
   /**
    * Whichever of the three styles draws the sample sentence widest; layout wraps and measures
    * every item with it, so text fits in any of the styles.
    */
   private FontMetrics widestFont;
   private int width;
   private int selectedIndex;
   /**
    * Key chosen by the last single-select FIRE, or -1 when none is chosen.
    */
   private short selectedId;
   /**
    * Rows shown at once; 0 shows all items without paging.
    */
   private int visibleCount;
   private int scrollOffset;
   private int normalCursorAnchor;
   private int focusCursorAnchor;
   private int cursorWidth;
   private ImageEntry normalCursor;
   private Image normalCursorImage;
   private ImageEntry focusCursor;
   private Image focusCursorImage;
   private ImageEntry buttonUnselected;
   private Image buttonUnselectedImage;
   private ImageEntry buttonSelected;
   private Image buttonSelectedImage;
   private int buttonLayout;
   // Minimum width; fixedWidthType, when set, decides the width instead.
   private byte widthType;
   /**
    * Read only for types 0 and 1; layout treats it as a percentage of the screen width for type 1
    * and as pixels otherwise.
    */
   private int widthValue;
   /**
    * 15 means no fixed width; 1 makes fixedWidthValue a percentage of the screen width, and other
    * types make it pixels.
    */
   private byte fixedWidthType;
   private int fixedWidthValue;
   private int maxWidth = 0;
   private boolean scrollbarEnabled;
   private int buttonWidth;
   private int rowHeight;
   private boolean circular;
   private boolean multiSelect;
   private int lockCount = -1;
   /**
    * Set by layout when a wrapped item is reported wider than textWidth.
    */
   private boolean overflow;
   private boolean wideItems;
   /**
    * Set by computeScroll when the selected item's text is wider than textWidth; scrollAmount then
    * holds the excess in pixels.
    */
   private boolean scrolling;
   private int scrollAmount;
   private int textWidth;
   private int scrollPosition;
   private int scrollStep;
   public boolean dirty = false;
   /**
    * One fill colour per pixel of the widget, rebuilt by layout outside debug mode.
    */
   public int[] backgroundPixels = null;
   /**
    * Strip tiled from the shared LayoutNode background, or null when there is none.
    */
   public Image background = null;

   public MenuList(LayoutNode widget, StringResources factory, DataInputStream stream, int width, Hashtable selection) {
      try {
         this.widget = widget;
         this.width = width;
         this.selection = selection;
         this.scrolling = false;
         this.wideItems = false;
         this.multiSelect = false;
         // The stream holds, in order: width type and optional short, fixed-width type and
         // optional short, three style indices, two cursor hrefs, cursor width, two anchors, two
         // flags, visible count, two button hrefs and the button layout. Types 0 and 1 carry a
         // short; any other type carries none.
         this.widthType = stream.readByte();
         if(this.widthType == 1 || this.widthType == 0) {
            this.widthValue = stream.readShort();
         } else if(this.widthType == 2) {
            this.widthValue = 0;
         }

         this.fixedWidthType = stream.readByte();
         if(this.fixedWidthType == 1 || this.fixedWidthType == 0) {
            this.fixedWidthValue = stream.readShort();
         } else if(this.fixedWidthType == 2) {
            this.fixedWidthValue = 0;
         }

         this.normalFont = factory.getStyle(stream.readByte());
         this.focusFont = factory.getStyle(stream.readByte());
         this.buttonFont = factory.getStyle(stream.readByte());
         this.widestFont = this.normalFont;
         // Each style is measured on the same sample sentence plus both horizontal shadows; a
         // later style replaces the widest only when strictly wider, so a tie keeps the earlier
         // one.
         int widestSample = this.normalFont.createFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + this.normalFont.getShadowX() * 2;
         int sampleWidth = this.focusFont.createFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + this.focusFont.getShadowX() * 2;
         if(sampleWidth > widestSample) {
            widestSample = sampleWidth;
            this.widestFont = this.focusFont;
         }

         sampleWidth = this.buttonFont.createFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + this.buttonFont.getShadowX() * 2;
         if(sampleWidth > widestSample) {
            this.widestFont = this.buttonFont;
         }

         int cursorMax = 0;
         boolean hasCursor = false;
         // Href type 0 is followed by a resource id, 15 means no image, and anything else aborts
         // construction with an IOException.
         byte hrefType = stream.readByte();
         switch(hrefType) {
         case 0:
            this.normalCursor = factory.getResource(stream.readShort());
            this.normalCursorImage = this.normalCursor.toImage();
            if(this.normalCursorImage.getWidth() > cursorMax) {
               cursorMax = this.normalCursorImage.getWidth();
            }

            hasCursor = true;
            break;
         case 15:
            break;
         default:
            throw new IOException("unknown Normal Cursor href type 0x" + Integer.toHexString(hrefType));
         }

         hrefType = stream.readByte();
         switch(hrefType) {
         case 0:
            this.focusCursor = factory.getResource(stream.readShort());
            this.focusCursorImage = this.focusCursor.toImage();
            if(this.focusCursorImage.getWidth() > cursorMax) {
               cursorMax = this.focusCursorImage.getWidth();
            }

            hasCursor = true;
            break;
         case 15:
            break;
         default:
            throw new IOException("unknown Focus Cursor href type 0x" + Integer.toHexString(hrefType));
         }

         hrefType = stream.readByte();
         // The configured width only widens the cursor column, and only when at least one cursor
         // image exists; images 12 wide with a setting of 16 give 16.
         int cursorSetting = 0;
         switch(hrefType) {
         case 0:
            cursorSetting = stream.readShort();
            break;
         case 1:
            // percentage of the screen width
            cursorSetting = this.width * stream.readShort() / 100;
            break;
         case 15:
            break;
         default:
            throw new IOException("unknown Cursor Width type 0x" + Integer.toHexString(hrefType));
         }

         if(hasCursor && cursorSetting > cursorMax) {
            cursorMax = cursorSetting;
         }

         this.cursorWidth = cursorMax;
         this.normalCursorAnchor = stream.readByte();
         this.focusCursorAnchor = stream.readByte();
         this.scrollbarEnabled = stream.readBoolean();
         this.circular = stream.readBoolean();
         this.visibleCount = stream.readByte();
         hrefType = stream.readByte();
         switch(hrefType) {
         case 0:
            this.buttonUnselected = factory.getResource(stream.readShort());
            this.buttonUnselectedImage = this.buttonUnselected.toImage();
            break;
         case 15:
            break;
         default:
            throw new IOException("unknown btn unsel href type 0x" + Integer.toHexString(hrefType));
         }

         hrefType = stream.readByte();
         switch(hrefType) {
         case 0:
            this.buttonSelected = factory.getResource(stream.readShort());
            this.buttonSelectedImage = this.buttonSelected.toImage();
            break;
         case 15:
            break;
         default:
            throw new IOException("unknown btn sel href type 0x" + Integer.toHexString(hrefType));
         }

         this.buttonLayout = stream.readByte();
         int size = 0;
         // With a scrollbar and both button images, this is 24 plus half the selected button
         // image's width, so a 20-wide image gives 34; otherwise it is 0.
         if(this.scrollbarEnabled && this.hasButtons()) {
            size = Math.max(size, 24 + this.getButtonSelectedImage().getWidth() / 2);
         }

         this.buttonWidth = size;
         size = 0;
         // Row height is the tallest of the cursor images, the selected button image and the
         // shared background, so a row can hold any of them.
         if(this.getNormalCursorImage() != null) {
            size = this.getNormalCursorImage().getHeight();
         }

         if(this.getFocusCursorImage() != null) {
            size = Math.max(this.getFocusCursorImage().getHeight(), size);
         }

         if(this.hasButtons()) {
            size = Math.max(this.getButtonSelectedImage().getHeight(), size);
         }

         this.rowHeight = size;
         if(LayoutNode.background != null) {
            this.rowHeight = Math.max(this.rowHeight, LayoutNode.background.getHeight());
         }

         // items is still null here, so computeScroll only clears the scroll state.
         this.resetSelection();
         // Brings lockCount from -1 to 0, the first point at which handleKey responds.
         ++this.lockCount;
      } catch (Throwable thrown) {
         // Any failure, including an IOException from an unknown href type, propagates unwrapped
         // even though the constructor declares no checked exception.
         throw rethrow(thrown);
      }
   }

   public void resetSelection() {
      this.selectedId = -1;
      this.scrollOffset = 0;
      this.selectedIndex = 0;
      this.computeScroll();
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * With paging, centres the index in the window: the offset is the index minus half the visible
    * count, clamped at 0 and pulled back until the window ends at the last item. With 10 items, 4
    * visible and index 9, the offset goes from 9-2=7 back to 6, so rows 6 to 9 show. items must
    * already be loaded.
    */
   public void setSelectedIndex(int index) {
      if(this.visibleCount > 0) {
         int offset = index - this.visibleCount / 2;
         if(offset < 0) {
            offset = 0;
         } else {
            while(offset > 0 && offset + this.visibleCount > this.items.size()) {
               --offset;
            }
         }

         this.scrollOffset = offset;
      }

      this.selectedIndex = index;
      this.computeScroll();
   }

   /**
    * Selects the first item whose key matches; an unknown id leaves the selection unchanged.
    */
   public void selectById(short id) {
      for(int index = 0; index < this.items.size(); ++index) {
         if(((LayoutNode)this.items.elementAt(index)).getKey() == id) {
            this.setSelectedIndex(index);
            break;
         }
      }

   }

   public int getScrollOffset() {
      // Without paging, the list always starts at row 0.
      return this.visibleCount != 0?this.scrollOffset:0;
   }

   public int getVisibleCount() {
      return this.visibleCount != 0?Math.min(this.visibleCount, this.items.size()):this.items.size();
   }

   public short getSelectedId() {
      // Needs loaded items and an in-range index; on an empty list, elementAt throws.
      return ((LayoutNode)this.items.elementAt(this.selectedIndex)).getKey();
   }

   public FontMetrics getNormalFont() {
      return this.normalFont;
   }

   public FontMetrics getFocusFont() {
      return this.focusFont;
   }

   public FontMetrics getButtonFont() {
      return this.buttonFont;
   }

   public Vector getItems() {
      return this.items;
   }

   public int getScreenWidth() {
      return this.width;
   }

   public Image getNormalCursorImage() {
      return this.normalCursorImage;
   }

   public Image getFocusCursorImage() {
      return this.focusCursorImage;
   }

   public int getNormalCursorAnchor() {
      return this.normalCursorAnchor;
   }

   public int getFocusCursorAnchor() {
      return this.focusCursorAnchor;
   }

   public int getCursorColumnWidth() {
      // Adds 4 pixels of padding when a cursor width exists, so 12 becomes 16; 0 means there is no
      // cursor column.
      return this.cursorWidth < 1?0:4 + this.cursorWidth;
   }

   /**
    * Items must be loaded before layout, which returns early while items is null.
    */
   public void reload() {
      this.loadItems();
      this.layout();
   }

   public void loadItems() {
      --this.lockCount;
      LayoutNode[] children = this.widget.getChildren();
      int count = children.length;
      // A new Vector replaces the old one, so a vector obtained earlier from getItems no longer
      // tracks the list.
      this.items = new Vector(count);

      for(int index = 0; index < count; ++index) {
         this.items.addElement(children[index]);
      }

      ++this.lockCount;
   }

   public void removeItemById(short id) {
      // Only drops the item, leaving the widget size, wide-item flag and scroll state as the last
      // layout left them.
      this.removeItemSilently(id);
      this.layout();
   }

   public void removeItemSilently(short id) {
      --this.lockCount;
      Vector list = this.items;

      for(int index = 0; index < list.size(); ++index) {
         if(((LayoutNode)list.elementAt(index)).getKey() == id) {
            list.removeElementAt(index);
            break;
         }
      }

      ++this.lockCount;
   }

   public void layout() {
      --this.lockCount;

      try {
         this.overflow = false;
         // Before loadItems there is nothing to size; the finally block still clears the wide-item
         // and scroll state and restores the lock.
         if(this.items == null) {
            return;
         }

         int cursorColumn = Math.max(this.getCursorColumnWidth(), 0);
         Vector lines = new Vector();
         boolean countingRows = true;
         int itemCount = this.getItems().size();
         int maxTextWidth = 0;
         int totalHeight = 0;
         int availableWidth = this.getAvailableWidth();
         // Without a fixed width, 92% of the screen is used, rounded down to even: 176 gives 161,
         // then 160.
         if(availableWidth == Integer.MIN_VALUE) {
            availableWidth = this.width * 92 / 100;
            availableWidth -= availableWidth % 2;
         }

         if(this.maxWidth > 0 && availableWidth > this.maxWidth) {
            availableWidth = this.maxWidth;
         }

         // Removes both horizontal shadows of the widget style and of the widest font, plus the
         // cursor column, to leave the width that text can use.
         availableWidth -= 2 * this.widget.getStyle().getShadowX() + 2 * this.widestFont.getShadowX() + cursorColumn;
         int scrollbarSpace = 0;
         // Scrollbar space is the button width, or the width of a '9' without buttons, plus the
         // padding from getScrollbarSpace.
         if(this.hasScrollbar()) {
            if(this.hasButtons()) {
               scrollbarSpace = this.getButtonWidth();
            } else {
               scrollbarSpace = this.widestFont.createFont().charWidth('9');
            }

            scrollbarSpace += this.getScrollbarSpace();
            availableWidth -= scrollbarSpace;
         }

         this.textWidth = availableWidth;
         Enumeration elements = this.getItems().elements();

         while(elements.hasMoreElements()) {
            LayoutNode item = (LayoutNode)elements.nextElement();
            lines.removeAllElements();
            String text;
            // Text comes from value when the item has no content, and variables are then replaced
            // from the selection table.
            if(item.content == null) {
               text = Utils.replaceVariables((String)item.value, this.selection);
            } else {
               text = Utils.replaceVariables(item.content.readText(), this.selection);
            }

            int itemWidth = Utils.wrapText(lines, text, this.widestFont.createFont(), Integer.MIN_VALUE);
            // Height is the line count times the glyph height plus both vertical shadows: 3 lines
            // of 12 with shadow 1 give 38.
            int itemHeight = lines.size() * this.widestFont.getGlyphHeight() + this.widestFont.getShadowY() * 2;
            item.lines = new String[lines.size()];
            lines.copyInto(item.lines);
            item.setWidth(itemWidth + 2 * this.widestFont.getShadowX());
            item.setHeight(itemHeight);
            if(itemWidth > maxTextWidth) {
               // Capped at textWidth, so one over-wide item cannot widen the widget past the text
               // area.
               maxTextWidth = Math.min(itemWidth, this.textWidth);
            }

            if(itemWidth > this.textWidth) {
               this.overflow = true;
            }

            if(countingRows) {
               // Each row is at least rowHeight; without a row limit, each item adds its own row.
               int rowSize = Math.max(itemHeight, this.rowHeight);
               // with a limited visible count the list height is that many rows of the first item
               if(this.visibleCount >= 1 && this.visibleCount < itemCount) {
                  countingRows = false;
                  // With 3 visible of 10 items and a first row 20 tall, the list height is 60.
                  totalHeight += rowSize * this.visibleCount;
                  continue;
               }

               totalHeight += rowSize;
            }
         }

         int widgetWidth;
         // When fixedWidthType is set it decides the widget width, as in getAvailableWidth. Otherwise
         // the width comes from the content, is at least the widthType minimum, and includes
         // shadows, the cursor column and the scrollbar.
         if(this.fixedWidthType != 15) {
            if(this.fixedWidthType == 1) {
               widgetWidth = this.width * this.fixedWidthValue / 100;
            } else {
               widgetWidth = this.fixedWidthValue;
            }
         } else {
            int contentWidth;
            if(this.widthType != 15) {
               int minimumWidth;
               if(this.widthType == 1) {
                  minimumWidth = this.width * this.widthValue / 100;
               } else {
                  minimumWidth = this.widthValue;
               }

               contentWidth = Math.max(maxTextWidth, minimumWidth);
            } else {
               contentWidth = maxTextWidth;
            }

            widgetWidth = contentWidth + this.widget.getStyle().getShadowX() * 2 + cursorColumn + scrollbarSpace + this.widestFont.getShadowX() * 2;
         }

         // Height adds only the widget style's vertical shadows to the row total.
         int widgetHeight = totalHeight + this.widget.getStyle().getShadowY() * 2;
         // When centred horizontally the width is rounded up to even, so 161 becomes 162.
         if(Utils.hasFlag(this.widget.getAlign(), Graphics.HCENTER)) {
            widgetWidth += widgetWidth % 2;
         }

         this.widget.setWidth(widgetWidth);
         this.widget.setHeight(widgetHeight);
         // The shared background is tiled left to right into a strip of the inner width, and the
         // last tile may be clipped.
         if(LayoutNode.background != null) {
            // Removes both font and widget horizontal shadows: a 162-wide widget with font shadow
            // 1 and widget shadow 2 gives 162-2-4=156.
            int stripWidth = widgetWidth - 2 * this.widestFont.getShadowX() - this.widget.getStyle().getShadowX() * 2;
            Image tile = LayoutNode.background;
            Image strip = Image.createImage(stripWidth, tile.getHeight());
            Graphics graphics = strip.getGraphics();

            for(int x = 0; x < stripWidth; x += tile.getWidth()) {
               graphics.drawImage(tile, x, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Image.createImage(Image) yields an immutable copy of the mutable strip.
            this.background = Image.createImage(strip);
         } else {
            this.background = null;
         }

         // In debug mode, backgroundPixels keeps its previous value.
         if(!LayoutNode.getDebugMode()) {
            // The style's spacing value serves as the fill colour, and 0 means no fill array.
            int fillColor = this.widget.getStyle().getSpacing();
            if(fillColor != 0) {
               int pixelCount = widgetWidth * widgetHeight;
               this.backgroundPixels = new int[pixelCount];

               for(int index = 0; index < pixelCount; ++index) {
                  this.backgroundPixels[index] = fillColor;
               }
            } else {
               this.backgroundPixels = null;
            }
         }
      } finally {
         // Runs even on the early return, so the wide-item and scroll state match the current
         // items and lockCount is restored.
         this.computeWideItems();
         this.computeScroll();
         ++this.lockCount;
      }
   }

   /**
    * Takes a Canvas game action. Keys are ignored while any load or
    * layout holds the lock.
    */
   public boolean handleKey(int gameAction) {
      if(this.lockCount != 0) {
         return false;
      } else {
         boolean handled = false;
         boolean paged;
         if(this.visibleCount > 0) {
            paged = true;
         } else {
            paged = false;
         }

         Short selectedKey;
         switch(gameAction) {
         case Canvas.UP:
            if(this.selectedIndex > 0) {
               // When paging and the selection sits on the top visible row, the window scrolls up
               // with it.
               if(paged && this.selectedIndex == this.scrollOffset) {
                  --this.scrollOffset;
               }

               --this.selectedIndex;
               this.computeScroll();
               handled = true;
            }

            // UP at the first item is not handled and returns false.
            return handled;
         case Canvas.DOWN:
            if(this.selectedIndex < this.items.size() - 1) {
               // Scrolls when the selection is on the last visible row; with offset 2 and 4
               // visible, that is row 5.
               if(paged && this.selectedIndex == this.scrollOffset + (this.visibleCount - 1)) {
                  ++this.scrollOffset;
               }

               ++this.selectedIndex;
               this.computeScroll();
               return true;
            }
            // DOWN at the last item falls through and returns false.
            break;
         case Canvas.FIRE:
            // Multi-select toggles the current key in the shared selection table. Single select
            // replaces the previous key. An empty list has nothing to select.
            if(this.items.size() == 0) {
               break;
            }
            selectedKey = new Short(this.getSelectedId());
            if(this.multiSelect) {
               if(this.selection.containsKey(selectedKey)) {
                  this.selection.remove(selectedKey);
               } else {
                  this.selection.put(selectedKey, Boolean.TRUE);
               }

               handled = true;
            } else {
               // Choosing the same item again removes and re-adds its key, so it stays selected.
               if(this.selectedId != -1) {
                  this.selection.remove(new Short(this.selectedId));
               }

               this.selectedId = selectedKey.shortValue();
               this.selection.put(selectedKey, Boolean.TRUE);
               handled = true;
            }
         }

         return handled;
      }
   }

   /**
    * Returns MIN_VALUE when fixedWidthType is 15, meaning no fixed width is configured.
    */
   public int getAvailableWidth() {
      int result;
      if(this.fixedWidthType != 15) {
         if(this.fixedWidthType == 1) {
            result = this.width * this.fixedWidthValue / 100;
         } else {
            result = this.fixedWidthValue;
         }
      } else {
         result = Integer.MIN_VALUE;
      }

      return result;
   }

   public boolean hasScrollbar() {
      return this.scrollbarEnabled;
   }

   public int getRowHeight() {
      return this.rowHeight;
   }

   public int getButtonWidth() {
      // 0 unless both button images exist.
      return !this.hasButtons()?0:this.buttonSelectedImage.getWidth();
   }

   public boolean isCircular() {
      return this.circular;
   }

   public FontMetrics getWidestFont() {
      return this.widestFont;
   }

   public Image getButtonUnselectedImage() {
      return this.buttonUnselectedImage;
   }

   public Image getButtonSelectedImage() {
      return this.buttonSelectedImage;
   }

   public boolean hasButtons() {
      return this.buttonSelectedImage != null && this.buttonUnselectedImage != null;
   }

   public boolean isUnlocked() {
      return this.lockCount == 0;
   }

   public boolean hasOverflow() {
      return this.overflow;
   }

   public int getScrollPosition() {
      return this.scrollPosition;
   }

   public int getTextWidth() {
      return this.textWidth;
   }

   public int getScrollbarSpace() {
      // A cursor column takes precedence and gives 4 pixels; otherwise a scrollbar adds 8 with
      // buttons and 24 without, and no scrollbar adds 0.
      if(this.cursorWidth > 0) {
         return 4;
      } else {
         return this.scrollbarEnabled?(this.hasButtons()?8:24):0;
      }
   }

   private void computeWideItems() {
      this.wideItems = false;
      if(this.items == null) {
         return;
      }

      for(int index = 0; index < this.items.size(); ++index) {
         // An item is wide when its stored width, less both font shadows, exceeds textWidth.
         if(((LayoutNode)this.items.elementAt(index)).getWidth() - 2 * this.widestFont.getShadowX() > this.textWidth) {
            this.wideItems = true;
            break;
         }
      }

   }

   private void computeScroll() {
      this.scrolling = false;
      this.scrollPosition = 0;
      // scrollStep is reset to 10 on every call.
      this.scrollStep = 10;
      if(this.items != null) {
         if(this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            // A circular list never scrolls the selected item's text.
            if(this.isCircular()) {
               return;
            }

            int itemTextWidth = ((LayoutNode)this.items.elementAt(this.selectedIndex)).getWidth() - 2 * this.widestFont.getShadowX();
            if(itemTextWidth <= this.textWidth) {
               return;
            }

            this.scrolling = true;
            // Text 180 wide in a 150-wide text area gives 30.
            this.scrollAmount = itemTextWidth - this.textWidth;
         }

      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original throwable leaves as it is; the return
      // type only lets callers write throw.
      throw (T) thrown;
   }
}
