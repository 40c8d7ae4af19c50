/*
 * Lays out a menu node as a table: each visible child of the menu is a row, and each row's
 * children are its cells. The constructor reads the column count and auto-size flag, readLayout
 * allocates the per-row and per-column arrays, and readColumnWidths can fix column widths.
 * layoutItems or hideItem then run relayout, which measures cells, splits the menu width among
 * columns, wraps text and sets the menu's height. Cells of opcode 49 become the selectable items,
 * and the selected one is marked by putting its key, as a Short, into the shared flags table with
 * Boolean true. With auto-size on, cells wider than their column scroll sideways, driven by
 * updateScroll each tick and read back through getScrollOffset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class Layout {
    private LayoutNode menu;
    private Vector visibleItems;
    private Hashtable flags;
    private Vector hotItems;
    private int rowCount;
    private int colCount;
    private boolean autoSize;
    private boolean overflowed;
    private int[] rowHeights;
    private int[] colWidths;
    private boolean[] columnWeighted;
    private int[][] cellWidths;
    private int[] fixedWidths = null;
    private int[][] cellMinWidths;
    private int totalHeight;
    private int selectedIndex;
    private boolean scrollable;
    private int scrollDelay;
    private int scrollSpeed;
    private boolean[] scrolling;
    private int[] scrollOffsets;
    private int[] scrollLimits;
    private int[] scrollDelays;
    private int[][] scrollAmounts;

    /**
     * scrollDelay starts at 10 ticks. scrollSpeed stays 0 until setScrollSpeed is called, and at 0
     * the scroll offsets never advance.
     */
    public Layout(LayoutNode menu, DataInputStream dis) throws IOException {
        this.menu = menu;
        this.scrollDelay = 10;
        this.overflowed = false;
        this.colCount = dis.readByte();
        this.autoSize = dis.readByte() == 1;
    }

    /**
     * The row count read here caps what relayout can measure, since rowHeights and cellWidths are
     * sized by it, so there must be no more visible rows than this. The scroll arrays exist only
     * when autoSize is set, and every autoSize branch in relayout and updateScroll relies on them.
     */
    public void readLayout(DataInputStream dis) throws IOException {
        this.rowCount = dis.readByte();
        this.rowHeights = new int[this.rowCount];
        this.colWidths = new int[this.colCount];
        this.cellWidths = new int[this.rowCount][this.colCount];
        if (this.autoSize) {
            this.scrolling = new boolean[this.colCount];
            this.scrollOffsets = new int[this.colCount];
            this.scrollLimits = new int[this.colCount];
            this.scrollDelays = new int[this.colCount];
            this.scrollAmounts = new int[this.rowCount][this.colCount];
        }

        this.hotItems = new Vector(0);
        this.scrollable = false;
    }

    /**
     * Entries cover the leading columns, up to the count read first; later columns keep width 0
     * and weighting false. Width type 0 is pixels and type 1 a percentage, so 40 with a 240-pixel
     * menu gives 96. Any other type reads no width and leaves 0. The menu width must already be
     * known here.
     */
    public void readColumnWidths(DataInputStream dis) throws IOException {
        this.fixedWidths = new int[this.colCount];
        this.columnWeighted = new boolean[this.colCount];
        byte fixedWidthCount = dis.readByte();

        for(int i = 0; i < fixedWidthCount; ++i) {
            byte widthType = dis.readByte();
            int fixedWidth = 0;
            switch(widthType) {
            case 0:
                fixedWidth = dis.readShort();
                break;
            case 1:
                // Percentage of the menu width
                fixedWidth = dis.readShort() * menu.getWidth() / 100;
            }

            this.fixedWidths[i] = fixedWidth;
            this.columnWeighted[i] = dis.readBoolean();
        }

    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public Hashtable getFlags() {
        return this.flags;
    }

    public void setFlags(Hashtable flags) {
        this.flags = flags;
    }

    public void setScrollDelay(int scrollDelay) {
        this.scrollDelay = scrollDelay;
    }

    public void setScrollSpeed(int speed) {
        this.scrollSpeed = speed;
    }

    public LayoutNode getMenu() {
        return this.menu;
    }

    public int getRowHeight(int row) {
        return this.rowHeights[row];
    }

    public boolean isColumnWeighted(int column) {
        // Returns false for every column until readColumnWidths has run.
        return this.columnWeighted == null ? false : this.columnWeighted[column];
    }

    public int getCellWidth(int row, int column) {
        return this.cellWidths[row][column];
    }

    public int getRowCount() {
        return this.rowCount;
    }

    public int getColCount() {
        return this.colCount;
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    public Vector getVisibleItems() {
        return this.visibleItems;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    /**
     * Needs at least one hot item; relayout flags a selection only when hotItems is non-empty.
     */
    public short getSelectedItemId() {
        return ((LayoutNode)this.hotItems.elementAt(this.selectedIndex)).getKey();
    }

    private Short selectedKey() {
        return new Short(this.getSelectedItemId());
    }

    public void layoutItems() {
        LayoutNode[] children = this.menu.getChildren();
        int childCount = children.length;
        this.visibleItems = new Vector(childCount);

        for(int i = 0; i < childCount; ++i) {
            this.visibleItems.addElement(children[i]);
        }

        this.relayout();
    }

    public void hideItem(short id) {
        Vector visibleItems = this.visibleItems;

        for(int i = 0; i < visibleItems.size(); ++i) {
            if (((LayoutNode)visibleItems.elementAt(i)).getKey() == id) {
                visibleItems.removeElementAt(i);
                this.relayout();
                break;
            }
        }

    }

    public void relayout() {
        if (this.visibleItems != null) {
            this.cellMinWidths = this.autoSize ? new int[this.rowCount][this.colCount] : null;
            int row1;
            int column1;
            for(row1 = 0; row1 < this.rowCount; ++row1) {
                this.rowHeights[row1] = 0;

                for(column1 = 0; column1 < this.colCount; ++column1) {
                    // -1 marks a cell whose width is not chosen yet; the width pass below replaces
                    // it.
                    this.cellWidths[row1][column1] = -1;
                    if (this.autoSize) {
                        this.cellMinWidths[row1][column1] = 0;
                        this.scrollAmounts[row1][column1] = 0;
                    }
                }
            }

            for(column1 = 0; column1 < this.colCount; ++column1) {
                this.colWidths[column1] = 0;
                if (this.autoSize) {
                    this.scrolling[column1] = false;
                    this.scrollOffsets[column1] = 0;
                    this.scrollLimits[column1] = 0;
                    // Each scrolling column first waits scrollDelay ticks before moving.
                    this.scrollDelays[column1] = this.scrollDelay;
                }
            }

            int totalGuideWidth = 0;
            int unclippedHeight = 0;
            // The previous selection is unflagged before the selectable elements are collected again.
            if (this.scrollable && this.flags != null) {
                this.flags.remove(this.selectedKey());
            }
            this.hotItems.removeAllElements();

            int contentHeight;
            for(int row = 0; row < this.visibleItems.size(); ++row) {
                LayoutNode rowItem = (LayoutNode)this.visibleItems.elementAt(row);
                LayoutNode[] elements = rowItem.getChildren();
                // A row whose getSelected is true lays out only its first cell, gives it the whole
                // menu width, and stays out of the column-width maxima.
                int columns = rowItem.getSelected() ? 1 : this.colCount;

                for(int column = 0; column < columns; ++column) {
                    LayoutNode element = elements[column];
                    byte elementOpcode = element.getOpcode();
                    // Opcode 39 cells are skipped entirely: they add no width, height or hot item.
                    if (elementOpcode != 39) {
                        int originWidth = element.getWidth();
                        int originHeight = element.getHeight();
                        Font font;
                        String[] lines;
                        int longestWidth;
                        String line;
                        switch(elementOpcode) {
                        case 37:
                            longestWidth = 0;
                            font = element.getStyle().createFont();
                            lines = element.getLines();

                            for(int l = 0; l < lines.length; ++l) {
                                line = lines[l];
                                line = Utils.replaceVariables(line, this.flags);
                                int lineWidth = font.stringWidth(line);
                                if (lineWidth > longestWidth) {
                                    longestWidth = lineWidth;
                                }
                            }

                            originWidth = longestWidth + element.getStyle().getShadowX() * 2;
                            if (this.autoSize) {
                                this.cellMinWidths[row][column] = originWidth;
                            }
                            break;
                        case 38:
                            // An unclipped opcode 38 cell does not stretch its row. Its height
                            // only sets a floor on the total height, applied after the rows are
                            // summed.
                            if (element.unclipped) {
                                if (originHeight > unclippedHeight) {
                                    unclippedHeight = originHeight;
                                }

                                originHeight = 0;
                            }
                            break;
                        case 49:
                            this.hotItems.addElement(element);
                            break;
                        }

                        if (rowItem.getSelected()) {
                            this.cellWidths[row][column] = this.menu.getWidth();
                        } else if (originWidth > this.colWidths[column]) {
                            this.colWidths[column] = originWidth;
                        }

                        if (originHeight > this.rowHeights[row]) {
                            this.rowHeights[row] = originHeight;
                        }
                    }
                }

                // An empty row falls back to the row node's own height, or to the plain medium
                // font height when that is zero or less.
                if (this.rowHeights[row] == 0) {
                    contentHeight = rowItem.getHeight();
                    this.rowHeights[row] = contentHeight > 0 ? contentHeight : FontMetrics.glyphHeightAt(1);
                }
            }

            int column;
            // The guide width is what the measured columns reserve. With fixed widths, each column
            // with a non-zero entry takes the larger of that width and its measured width, and
            // these are summed. Without fixed widths, every column but the last keeps its measured
            // width: measured 50 and 70 in a 240-pixel menu leave 120 for the third.
            if (this.fixedWidths != null) {
                for(column = 0; column < this.colCount; ++column) {
                    int fixedWidth = this.fixedWidths[column];
                    if (fixedWidth != 0) {
                        if (fixedWidth > this.colWidths[column]) {
                            this.colWidths[column] = fixedWidth;
                        }

                        totalGuideWidth += this.colWidths[column];
                    }
                }
            } else {
                for(column = 0; column < this.colCount - 1; ++column) {
                    totalGuideWidth += this.colWidths[column];
                }
            }

            // Columns without a fixed width (or the last one) take the remaining width
            int availableWidth = this.menu.getWidth() - totalGuideWidth;

            // Cells still at -1 take their column's width, while a spanning cell keeps the menu
            // width set earlier. Each column with a zero fixed width, or the last column when
            // there are none, receives the full availableWidth.
            for(int row = 0; row < this.visibleItems.size(); ++row) {
                for(int c = 0; c < this.colCount; ++c) {
                    int columnWidth;
                    if (this.cellWidths[row][c] != -1) {
                        columnWidth = this.cellWidths[row][c];
                    } else {
                        columnWidth = this.colWidths[c];
                        if (this.fixedWidths != null) {
                            if (this.fixedWidths[c] == 0) {
                                columnWidth = availableWidth;
                            }
                        } else if (c == this.colCount - 1) {
                            columnWidth = availableWidth;
                        }
                    }

                    // A cell that needs more than its width scrolls by the difference. Text 150
                    // wide in a 120-pixel cell gets amount 30 and marks its column as scrolling.
                    // The column's limit becomes the largest amount among its cells.
                    if (this.autoSize && this.cellMinWidths[row][c] > columnWidth) {
                        int scrollAmount = this.cellMinWidths[row][c] - columnWidth;
                        this.scrolling[c] = true;
                        this.overflowed = true;
                        this.scrollAmounts[row][c] = scrollAmount;
                        if (scrollAmount > this.scrollLimits[c]) {
                            this.scrollLimits[c] = scrollAmount;
                        }
                    }

                    this.cellWidths[row][c] = columnWidth;
                }
            }

            Vector tempStringVector = new Vector();

            for(int row = 0; row < this.visibleItems.size(); ++row) {
                LayoutNode rowItem = (LayoutNode)this.visibleItems.elementAt(row);
                LayoutNode[] elements = rowItem.getChildren();
                int maxColumns = rowItem.getSelected() ? 1 : this.colCount;

                for(int col = 0; col < maxColumns; ++col) {
                    LayoutNode element = elements[col];
                    // Only text cells whose selected field is set are word-wrapped, at their final
                    // width. This runs after widths are fixed, so wrapping can raise row heights
                    // but never widens columns. A single resulting line keeps the lines measured
                    // earlier. Two or more lines set the height to lines × font height + 2 ×
                    // shadowY, for example 3 × 14 + 2 × 1 = 44.
                    if (element.getOpcode() == 37 && element.selected) {
                        String str = Utils.replaceVariables(element.content.readText(), this.flags);
                        int width = this.cellWidths[row][col];
                        tempStringVector.removeAllElements();
                        Utils.wrapText(tempStringVector, str, element.getStyle().createFont(), width);
                        int lineCount = tempStringVector.size();
                        if (lineCount >= 2) {
                            contentHeight = lineCount * element.getStyle().createFont().getHeight() + 2 * element.getStyle().getShadowY();
                            element.lines = new String[lineCount];
                            tempStringVector.copyInto(element.lines);
                            if (contentHeight > this.rowHeights[row]) {
                                this.rowHeights[row] = contentHeight;
                            }
                        }
                    }
                }
            }

            this.totalHeight = 0;

            for(int row = 0; row < this.visibleItems.size(); ++row) {
                this.totalHeight += this.rowHeights[row];
            }

            if (unclippedHeight > this.totalHeight) {
                this.totalHeight = unclippedHeight;
            }

            // The menu node's height adds its own style's shadow offset above and below the
            // content height.
            this.menu.setHeight(this.totalHeight + this.menu.getStyle().getShadowY() * 2);
            // Each relayout resets the selection to the first hot item, and only when flags has
            // been set; without flags nothing is selectable.
            this.scrollable = this.hotItems.size() > 0 && this.flags != null;
            if (this.scrollable) {
                this.selectedIndex = 0;
                this.flags.put(this.selectedKey(), new Boolean(true));
            }
        }

    }

    public int getPrevIndex() {
        // Selection does not wrap: at index 0 this returns -1, which moveSelection treats as no
        // move. getNextIndex does the same at the last hot item.
        return this.selectedIndex < 0 ? -1 : this.selectedIndex - 1;
    }

    public int getNextIndex() {
        if (this.selectedIndex < 0) {
            return -1;
        } else {
            return this.selectedIndex >= this.hotItems.size() - 1 ? -1 : this.selectedIndex + 1;
        }
    }

    public boolean moveSelection(int gameAction) {
        boolean changedSelection = false;
        if (this.scrollable) {
            int newIndex = -1;
            // Only UP and DOWN move the selection; other actions change nothing.
            switch(gameAction) {
            case Canvas.UP:
                newIndex = this.getPrevIndex();
                break;
            case Canvas.DOWN:
                newIndex = this.getNextIndex();
            }

            // The old key is removed before the new one is added, so flags holds one selected key
            // at a time.
            if (newIndex >= 0) {
                this.flags.remove(this.selectedKey());
                this.selectedIndex = newIndex;
                this.flags.put(this.selectedKey(), new Boolean(true));
                changedSelection = true;
            }
        }

        return changedSelection;
    }

    /**
     * For each scrolling column, a tick either counts down the pause or advances the offset by
     * scrollSpeed. When the offset passes the limit, it is clamped and the pause restarts. When a
     * pause ends with a non-zero offset, the offset jumps back to 0 and pauses again before
     * moving. Example with delay 10, speed 2 and limit 5: ten idle ticks, offsets 2 and 4, then 6
     * clamped to 5, ten ticks at 5, a reset to 0, ten more idle ticks, and repeat.
     */
    public void updateScroll() {
        if (this.autoSize) {
            if (this.overflowed) {
                for(int i = 0; i < this.colCount; ++i) {
                    if (this.scrolling[i]) {
                        if (this.scrollDelays[i] > 0) {
                            --this.scrollDelays[i];
                            if (this.scrollDelays[i] < 1 && this.scrollOffsets[i] != 0) {
                                this.scrollOffsets[i] = 0;
                                this.scrollDelays[i] = this.scrollDelay;
                            }
                        } else {
                            this.scrollOffsets[i] += this.scrollSpeed;
                            if (this.scrollOffsets[i] > this.scrollLimits[i]) {
                                this.scrollOffsets[i] = this.scrollLimits[i];
                                this.scrollDelays[i] = this.scrollDelay;
                            }
                        }
                    }
                }

            }
        }
    }

    public int getScrollOffset(int row, int column) {
        if (!this.autoSize) {
            return 0;
        } else {
            // All cells in a column share one offset, but each stops at its own amount, returned
            // negated to shift drawing left. A column offset of 20 with a cell amount of 12 gives
            // -12, and a cell that fits gives 0.
            return !this.scrolling[column] ? 0 : -Math.min(this.scrollOffsets[column], this.scrollAmounts[row][column]);
        }
    }

    public boolean isOverflowed() {
        return this.overflowed;
    }
}
