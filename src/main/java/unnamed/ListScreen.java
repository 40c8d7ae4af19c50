/*
 * Shows the library's tags as a page of three slots over a longer list, tracking the page offset
 * and a cursor within the page, with a detail menu overlay toggled by the left and right keys.
 * init looks up the widgets and builds the tiled scroll thumb. refresh restores the position that
 * onLeave kept in static fields, and loadItems fills one text table per slot, which paint binds to
 * the item widgets. Key presses become action codes, and handleAction acts on them: moveCursor
 * steps by one item, and UP/DOWN at the list ends wrap around.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.motoid.TagCache;

/**
 * List screen class that shows several items in a top to bottom scrolling list.
 */
public class ListScreen extends BaseScreen {

    /**
     * These are static so the position outlives the screen instance: saveState writes them,
     * refresh reads them and resetSavedState clears them.
     */
    private static int savedOffset = 0;
    private static int savedCursor = 0;

    /**
     * cursor is the slot index, 0 to 2, within the shown page; offset is the absolute index of the
     * page's first tag.
     */
    private int cursor;
    private int offset;
    /**
     * hasMore is true when tags exist below the page and hasAbove when tags exist above it;
     * loadItems sets both.
     */
    private boolean hasMore;
    private boolean hasAbove;
    
    private TagCache library = null;
    /**
     * Holds one replacement table per page slot, filled by loadItems and bound to an item widget
     * through setFlags before it is drawn.
     */
    private Hashtable[] itemTexts = new Hashtable[3];
    
    private LayoutNode header;
    private LayoutNode footerBar;
    private LayoutNode helpBar;
    private LayoutNode itemNormal;
    private LayoutNode itemSelected;
    private LayoutNode detailPanel;
    private LayoutNode scrollbar;
    private MenuList menu;
    private Layout layout;
    /**
     * While true, keyPressed drives the detail menu instead of the list, and paint shows the help
     * bar and panel instead of the footer.
     */
    private boolean detailMode;
    private Image scrollImage;
    private int itemWidth;
    private int scrollX;
    private int trackHeight;
    private int thumbHeight;
    private boolean scrollable;
    private int topMargin;
    private int listHeight;
    private int itemHeight;
    private int itemSpacing;
    
    public ListScreen() {
        // The tables are created here, before init, because init binds itemTexts[0] to both item
        // widgets.
        for (int i = 0; i < 3; i++) {
            itemTexts[i] = new Hashtable();
        }
    }
    
    public static void resetSavedState() {
        savedOffset = 0;
        savedCursor = 0;
    }

    public void init() {
        library = motoId.getLibrary();
        header = context.getWidget((short) 266); 
        footerBar = context.getWidget((short) 262); 
        helpBar = context.getWidget((short) 260); 
        itemNormal = context.getWidgetFrom(
            (short) 263, itemTexts[0]); 
        itemSelected = context.getWidgetFrom(
            (short) 264, itemTexts[0]);
        scrollbar = context.getWidget((short) 261); 
        // The scrollbar's first child supplies the line width taken off the items and the list
        // height used for spacing and as the track height.
        LayoutNode[] lines = scrollbar.getChildren();
        int lineWidth = lines[0].getWidth();
        listHeight = lines[0].getHeight();
        layout = itemSelected.getTable();
        layout.setScrollDelay(10);
        layout.setScrollSpeed(2);
        itemHeight = layout.getMenu().getHeight();
        topMargin = 
            motoId.getResources().getInt((short) 4097);
        itemWidth = itemSelected.getWidth();
        // This is the free vertical space left after the top margin and one item; paint spreads
        // slots over it.
        itemSpacing = listHeight - (itemHeight + topMargin); 
        // Create our fancy graphical scroll indicator
        scrollable = library.getTagCount() > 3;
        if (scrollable) {
            trackHeight = listHeight; 
            scrollX = scrollbar.getLeft();
            // The thumb covers the visible share of the track: with a track of 120 and 6 tags, 3 *
            // 120 / 6 gives 60.
            thumbHeight = (3 * trackHeight) / library.getTagCount();
            LayoutNode normalBox = itemNormal.getTable().getMenu();
            // Both item boxes are narrowed by the scrollbar line width so items do not run under
            // the scrollbar.
            itemWidth = normalBox.getWidth() - lineWidth;
            normalBox.setWidth(itemWidth);
            itemSelected.getTable().getMenu().setWidth(itemWidth);
            Image thumbTile = 
                motoId.getResources().getResource((short) 265).toImage();
            int scrollWidth = thumbTile.getWidth();
            Image tiledThumb = Image.createImage(
                scrollWidth, thumbHeight);
            Graphics graphics = tiledThumb.getGraphics();
            // Repeats the tile down the thumb; a last partial copy is clipped at thumbHeight by
            // the image bounds.
            for (int i = 0; i < thumbHeight; i += thumbTile.getHeight()) {
                graphics.drawImage(thumbTile, 0, i, Graphics.LEFT | Graphics.TOP);
            }
            // An immutable copy of the mutable drawing surface is kept for painting.
            scrollImage = Image.createImage(tiledThumb);
        } else {
            scrollbar = null;
        }
        detailPanel = context.getWidgetWithAttributes(
            (short) 515);
        menu = detailPanel.getListBox();
        detailMode = false;
    }
    
    public void refresh() {
        /* Restore the saved cursor and offset, keeping them inside the
         * current number of items. */
        int selectedIndex = savedCursor;
        int absoluteIndex = savedOffset;
        int selectedAbsoluteIndex = absoluteIndex + selectedIndex; 
        int listSize = library.getTagCount();
        if (listSize >= 3) {
            // Move the cursor down while scrolling the list up.
            while (selectedIndex < 2 && absoluteIndex > 0) {
                --absoluteIndex;
                ++selectedIndex;
            }
            selectedAbsoluteIndex = absoluteIndex + selectedIndex;
        }
        // If the list has shrunk, pull the selection back inside it, first by scrolling the page
        // up and then by moving the cursor. An empty list keeps the cursor on the first slot.
        while (selectedAbsoluteIndex >= listSize && selectedAbsoluteIndex > 0) {
            if (absoluteIndex > 0) --absoluteIndex;
            else --selectedIndex;
            selectedAbsoluteIndex = absoluteIndex + selectedIndex;
        }
        cursor = selectedIndex;
        loadItems(absoluteIndex);
        // Binds the selected widget to the restored slot's texts, then relayouts both item widgets
        // for the newly loaded texts.
        itemSelected.getTable().setFlags(itemTexts[cursor]);
        itemSelected.getTable().relayout();
        itemNormal.getTable().relayout();
    }
    
    private void saveState() {
        savedCursor = cursor;
        savedOffset = offset;
    }
    
    public void onLeave() {
        saveState();
    }
    
    private int thumbPosition(int offset) { 
        // The divisor is positive only with more than three tags, the only case where paint calls
        // this. With a track of 120, a thumb of 60 and 6 tags, each offset step moves 20 pixels,
        // so offset 3 ends the thumb at 120.
        return (offset * (trackHeight - thumbHeight)) 
                / (library.getTagCount() - 3); 
    }

    public void paint(Graphics g) {
        header.drawWithDefaults(g);

        for (int i = 0; i < library.size(); i++) {

            // Slots are spaced by half the spare height: with itemSpacing 40, slot 1 sits 20 below
            // the top margin.
            int y = topMargin + itemSpacing * i / 2; 
            LayoutNode itemBox = cursor == i ? itemSelected : itemNormal;
            itemBox.getTable().setFlags(itemTexts[i]);
            itemBox.drawAt(g, 0, y);
            // Each slot registers a hit region whose code, 31489 plus the slot, is turned back
            // into a slot index in handleAction.
            HitRegions.getInstance().addRegion(0, y, itemWidth, 
                itemBox.getHeight(), Graphics.TOP | Graphics.LEFT, (short)(i + 31489));
        }

        if (scrollable) {
            // Make sure the corresponding marks are shown too
            scrollbar.draw(g);
            int ty  = thumbPosition(offset);
            g.drawImage(scrollImage, scrollX, ty, 
                    Graphics.TOP | Graphics.LEFT);
            // The track above and below the thumb becomes hit regions that scroll the list one
            // item up or down through handleAction.
            if (hasAbove) {
                   HitRegions.getInstance().addRegion(scrollX, 0, 
                    scrollImage.getWidth(), ty, Graphics.TOP | Graphics.LEFT, 
                    (short) 31236);
            }
            if (hasMore) {
                int endy = ty + thumbHeight;
                HitRegions.getInstance().addRegion(scrollX, endy, 
                    scrollImage.getWidth(), trackHeight - endy, 
                        Graphics.TOP | Graphics.LEFT, 
                    (short) 31237);
            }
        }
        
        if (detailMode) {
            helpBar.drawWithDefaults(g);
            detailPanel.drawWithDefaults(g);
        } else {
            footerBar.drawWithDefaults(g);
        }
        
    }
    
    private void openSelected() {
        hideDetail();
        motoId.showItem(cursor);
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        boolean handled = true;
        if (detailMode) {
            // In (top level) detail mode, so let other things happen.
            if (keyCode == context.getLeftKey() ||
            gameAction == Canvas.FIRE ||
            gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
                // The canvas is flushed only when the menu actually changed its selection.
                if (menu.handleKey(gameAction)) {
                    context.flush();
                }
                if (keyCode == context.getLeftKey() 
                || gameAction == Canvas.FIRE) {
                    handleAction(0, 0, menu.getSelectedId());
                }
            } else if (keyCode == context.getRightKey()
                    || keyCode == context.getBackKey()) {
                // Right and back both close the overlay through the 2570 action.
                handleAction(0, 0, (short) 2570);
            } else {
                handled = false;
            }
        } else {
            // Not in detail mode, so keys drive the list.
            if (keyCode == context.getRightKey()) {
                handleAction(0, 0, (short) 2563);
            } else if (keyCode == context.getLeftKey()) {
                handleAction(0, 0, (short) 2561);
            } else  {
                switch (gameAction) {
                // Navigation
                case Canvas.UP:
                    // At the very first item, UP wraps to the last item, either on the last full
                    // page or within the single short page.
                    if (!hasAbove && cursor <= 0) { // Cyclic behaviour.
                        // Simulate a moveUp past the list start
                        context.finishTransition();
                        if (library.getTagCount() > 3) {
                            cursor = 2;
                            loadItems(library.getTagCount() - 3);
                        } else {
                            cursor = library.size() - 1;
                            loadItems(0);
                        }
                        itemSelected.getTable().setFlags(itemTexts[cursor]);
                        itemSelected.getTable().relayout();
                        context.startTransition(getTimeout());
                    } else {
                        handleAction(0, 0, (short) 31233);
                    }
                    break;
                case Canvas.DOWN:
                    // At the very last item, DOWN wraps to the first page with the cursor on its
                    // top slot.
                    if (!hasMore && cursor >= library.size() - 1) { 
                        // Cyclic behaviour.
                        // Simulate a moveDown past the list end
                        context.finishTransition();
                        cursor = 0;
                        loadItems(0);
                        itemSelected.getTable().setFlags(itemTexts[cursor]);
                        itemSelected.getTable().relayout();
                        context.startTransition(getTimeout());
                    } else {
                        handleAction(0, 0, (short) 31234);
                    }
                    break;
                // Select an item on fire
                case Canvas.FIRE:
                    handleAction(0, 0, (short) 8225);
                    break;
                default:
                    handled = false;
                    break;
                }
            }
        }
        
        return handled;
    }

    public boolean handleAction(int keyCode, int gameAction, short appCode) {
        boolean handled = true;

        // 2569 stands for the menu's current entry, so it is replaced by the selected id and
        // dispatched as that action.
        if (appCode == 2569) {
            appCode = menu.getSelectedId();
        }

        switch (appCode) {
        case 2561:
            context.pulseAttribute((short) 2561);
            // Opening the overlay always starts the menu at its first selection.
            detailMode = true;
            menu.resetSelection();
            context.requestRepaint();
            break;

        case 2563:
            startAction((short) 2563);
            break;

        case 2570:
            context.pulseAttribute((short) 2570);
            detailMode = false;
            context.requestRepaint();
            break;

        case 8225:
            menu.selectById((short) 8225);
            context.pulseAttribute((short) 2569);
            context.finishTransition();
            openSelected();
            break;
            
        // The position is saved before the selected tag is passed on, so a later refresh returns
        // to the same item.
        case 8226:
            menu.selectById((short) 8226);
            context.pulseAttribute((short) 2569);
            context.finishTransition();
            saveState();
            hideDetail();
            LogEntry logEntry = library.getTag(cursor);
            if (logEntry != null) motoId.onResult(logEntry);
            context.requestRepaint();
            break;
            
        case 8227:
            menu.selectById((short) 8227);
            context.pulseAttribute((short) 2569);
            motoId.showSettings();
            break;

        case 8228:
            menu.selectById((short) 8228);
            context.pulseAttribute((short) 2569);
            hideDetail();
            finishAction((short) 8228);
            break;

        // This code is reported as handled without any effect.
        case 31126:
            break;

        case 31233:
            hideDetail();
            // A move above slot 0 is allowed only while hasAbove holds; moveCursor then scrolls
            // the page.
            if (hasAbove || cursor > 0) {
                moveCursor(cursor - 1);
            }
            break;

        case 31234:
            hideDetail();
            if (hasMore || cursor < library.size() - 1) {
                moveCursor(cursor + 1);
            }
            break;

        case 31236:
            // An index of -1 makes moveCursor scroll up by one item.
            moveCursor(-1);
            break;

        case 31237:
            // This region exists only while hasMore holds, so the page is full and index 3 falls
            // outside the shown range, which scrolls down by one.
            moveCursor(library.size());
            break;
            
        default:
            // Item hit regions use codes 31489 and up
            if (appCode >= 31489 
            && appCode < 31489 + 20) {
                int index = appCode - 31489;
                if (index != cursor) {
                    cursor = index;
                    context.flush();
                }
                openSelected();
            } else {
                handled = false;
            }
            break;
        }
        return handled;
    }
    
    /**
     * Load the items of the page that starts at the given offset and
     * fill the text replacements of each shown item.
     * 
     * @param newOffset The index of the first shown item in the list.
     */
    private void loadItems(int newOffset) {
        // Negative offsets are clamped to 0, which covers the wrap-around call with fewer than
        // three tags.
        if (newOffset < 0) newOffset = 0;
        offset = newOffset;
        library.loadTags(offset, 3);
        
        int tagCount = library.getTagCount();
        hasAbove = offset > 0;
        // With 10 tags, offset 7 gives hasMore false and offset 6 gives true.
        hasMore = offset + 3 < tagCount;

        if (tagCount > 0) {
            
			for (int i = 0; i < library.size(); i++) {
				LogEntry entry = library.getTag(i);
				Track track = entry.getPayload();
				int itemNumber = offset + i + 1;
				Hashtable texts = itemTexts[i];
				texts.clear();
				// Numbers below 10 get a leading space so they line up with two-digit ones: 7 is
				// shown as " 7".
				texts.put("{number}", (itemNumber < 10 ? " " : "")
						+ String.valueOf(itemNumber));
				texts.put("{tag-date}", entry.formatDate());
				texts.put("{tag-time}", entry.formatTime());
				texts.put("{song-name}", track.getDisplayName());
				texts.put("{artist-name}", track.getArtistNames());
			}
        }
    }

    /**
     * Move the item selected cursor to the given index.
     * If the index lies outside the shown items the list is scrolled
     * by one item.
     * <p>
     * Another cyclic move is done in the {@link #keyPressed(int, int)} method 
     * with Canvas.UP and .DOWN events.
     */
    private void moveCursor(int index) {
    	boolean pageReloaded = false;
        // Indexes 0 to 2 only move the cursor and flush. Indexes outside that range scroll by one
        // item and start a transition.
        if (index >= 0 && index < 3) {
            // Scrolling within the shown range.
            cursor = index;
        } else {
        	pageReloaded = true;
            // Index is outside the shown range.
            context.finishTransition();
            // The cursor stays on the edge slot while the page shifts by one item, so the new tag
            // appears under the cursor.
            if (index < 0) { // moveUp
                cursor = 0;
                if (hasAbove) {
                    loadItems(offset - 1);
                } else {
                    motoId.log(this, 
                        "unsure! updateScreenCursor at top, UP still allowed?");
                }
            } else { // moveDown
                cursor = 2;
                if (hasMore) {
                    loadItems(offset + 1);
                } else {
                    motoId.log(this,
                        "unsure! updateScreenCursor at bottom, DOWN still allowed?");
                }
            }
        }
        itemSelected.getTable().setFlags(itemTexts[cursor]);
        itemSelected.getTable().relayout();
        
        // A page change starts a transition with this screen's timeout, while a move within the
        // page only flushes the canvas.
        if (pageReloaded) {
        	context.startTransition(getTimeout());
        } else {
        	context.flush();
        }
    }

    public float getTimeout() {
        return 10.0f;
    }
    
    public void update(long deltaTime) {
    	// This advances the scrolling of the selected item's text on each update.
    	itemSelected.getTable().updateScroll();
    }
    
    public boolean isFocusable() {
        return true;
    }
    
    private void hideDetail() {
        // Clears the attribute for the detail overlay and returns keys to the list.
        context.setAttribute((short) 2561, null);
        detailMode = false;
    }
    
}
