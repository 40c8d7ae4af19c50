package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import motorola.motoid.TagCache;

// Screen that shows tag details.  It includes the album cover art and
// the play prompts.  If the song has addon links, up to two of them
// are offered as controls.

public class TrackDetailView extends BaseScreen {
    /**
     * Set only by show; onFirstPaint, paint and the command handlers read it, so show must run
     * before them.
     */
    private LogEntry track;
    private TagCache coverSource;
    private CoverArtLoader coverLoader = null;

    private LayoutNode header, idleMenu, playMenu, controlMenu;
    private MenuList controlBar;
    private Layout tagMenu;
    private boolean playing;
    private Image coverArt;
    /**
     * coverX of -1 means no position is known yet, and paint then skips the cover art.
     */
    private int coverX, coverY, coverAnchor;

    private static final String[] PLACEHOLDERS = {
        "{first-product}", "{second-product}",
    };
    /**
     * Slots 0 and 1 hold the hrefs of the first two addons that are URLs. A null slot hides that
     * link's controls, and commands 8241/8247 and 8242/8248 open these slots.
     */
    private String[] linkUrls;

    // Initialize the menu objects.

    public void init() {
        coverArt = null;
        // Reset so paint draws no cover until show has measured a new position.
        coverY = coverX = -1;

        header = BaseScreen.context.getWidgetWithAttributes((short) 287);
        tagMenu = header.getTable();
        tagMenu.setScrollDelay(10);
        tagMenu.setScrollSpeed(2);

        idleMenu   = BaseScreen.context.getWidgetWithAttributes((short) 288);
        playMenu   = BaseScreen.context.getWidget((short) 260);
        controlMenu = BaseScreen.context.getWidgetWithAttributes((short) 516);
        controlBar = controlMenu.getListBox();
        playing = false;
    }

    // Stop the cover art loader if one is running.

    public void onLeave() {
        if (coverLoader != null) {
            coverLoader.interrupt();
        }
    }

    // Initialize the tag labels on the tag details menu.  Set up the
    // other menu graphics.

    public void show(TagCache source, LogEntry entry) {
        // Both checks throw before any field is assigned, so a rejected entry leaves the previous
        // track in place.
        if (entry == null) {
            throw new Error ("invalid tag (null)");
        }
        if (entry.getPayload() == null) {
            throw new Error ("invalid tag track (null)");
        }
        track = entry;
        coverSource = source;
        Track trackItem = entry.getPayload();

        // Use the cached cover art, or load it from the tag source.

        Image image = track.getThumbnail();
        if (image != null) {
            setCoverArt(image);
        } else {
            // A decoded image is stored on the entry, so a later show or onFirstPaint finds it cached
            // and loads nothing.
            byte[] coverBytes = source.loadCoverArt(entry);
            if (coverBytes != null) {
                try {
                    Image decoded = Image.createImage(coverBytes, 0, coverBytes.length);
                    entry.setThumbnail(decoded);
                    setCoverArt(decoded);
                } catch (Exception anyException) {
                    BaseScreen.motoId.log(this, "failed to decode cover art", anyException);
                }
            }
        }

        // Update the template variables used for formatting the song
        // name, dates and times.

        BaseScreen.context.setAttribute("{tag-date}", track.formatDate());
        BaseScreen.context.setAttribute("{tag-time}", track.formatTime());
        BaseScreen.context.setAttribute("{song-name}", trackItem.getDisplayName());
        BaseScreen.context.setAttribute("{artist-name}", trackItem.getArtistNames());

        // Hide the controls that do not apply: one when the source has
        // no tags, another when the tag has no id.

        if (source.getTagCount() == 0) {
            // Controls are only ever removed or hidden in this class, never added back.
            controlBar.removeItemById((short) 8243);
        }
        if (entry.getId() == -1) {
            controlBar.removeItemById((short) 8244);
        }

        // Collect the links of at most two addons and set their
        // template names.

        linkUrls = new String[2];
        for (int idx = 0; idx < 2; idx++)
            linkUrls[idx] = null;

        // Only URL addons take a slot, and slot counts them without gaps. For example, addons
        // [text, url, url] fill slots 0 and 1 from addons 1 and 2.
        int addOnCount = trackItem.getAddOnCount();
        if (addOnCount > 0) {
            int slot = 0;
            // Stops after two links even if more URL addons follow.
            for (int index = 0; index < addOnCount && slot < 2; ++index) {
                AddonBean addon = trackItem.getAddOn(index);
                if (addon.isUrl()) {
                    linkUrls[slot] = addon.getHref();
                    BaseScreen.context
                        .setAttribute(PLACEHOLDERS[slot], addon.getPayload().getName());
                    ++slot;
                }
            }
        }

        // Hide the link controls the device does not support.

        if (!BaseScreen.motoId.getRegistrar().isTracing()) {
            controlBar
                .removeItemById((short) 8241);
            controlBar
                .removeItemById((short) 8242);
        }

        if (!BaseScreen.motoId.getRegistrar().isReporting()) {
            tagMenu.hideItem((short) 8249);
            tagMenu.hideItem((short) 8250);
        }

        // Hide the link controls that have no link.

        if (linkUrls[0] == null) {
            controlBar.removeItemById((short) 8241);
            tagMenu.hideItem((short) 8249);
        }
        if (linkUrls[1] == null) {
            controlBar.removeItemById((short) 8242);
            tagMenu.hideItem((short) 8250);
        }

        // Must follow every hideItem call so the layout reflects only the visible items.
        tagMenu.relayout();

        // Get the cover art section from the template and move the
        // cover art by half the space left beside the select button
        // image.

        LayoutNode coverNode = header.findByName("{cover-art}");
        if (coverNode != null) {
            // Lay out with position tracking on, so that the position
            // of the cover art node can be read back.

            LayoutNode.setTrackPositions(true);
            try {

                // Draw the menu into an off-screen graphics context.
                // This lets us find the position of the cover art.

                int margin = BaseScreen.motoId.getResources().getInt((short) 22);
                // The offset is half of the image width minus the margin. For example, width 41
                // and margin 10 give (41 - 10) / 2 = 15.
                int shift = (BaseScreen.motoId.getResources()
                             .getResource((short) 16897)
                             .toImage().getWidth() - margin) / 2;

                // The drawing is done only to fill in node positions, and its pixels are
                // discarded.
                Image scratchImage = Image.createImage(1, 1);
                Graphics scratchGraphics = scratchImage.getGraphics();

                // Uses the current variables, so the setAttribute calls above must come first for
                // the text to be measured as shown.
                header.drawWithParams(scratchGraphics,
                                      BaseScreen.context.getAttributes());

                // Read only after the draw, because the hit positions are filled in while drawing.
                coverAnchor = coverNode.getAlign();
                coverX = coverNode.getHitX();
                coverY = coverNode.getHitY();

                // Adjust cover art position based on the anchor.

                if (Utils.hasFlag(coverAnchor, Graphics.LEFT)) {
                    coverX += shift;
                } else {
                    if (Utils.hasFlag(coverAnchor, Graphics.RIGHT)) {
                        coverX -= shift;
                    }
                }

                if (Utils.hasFlag(coverAnchor, Graphics.TOP)) {
                    coverY += shift;
                } else {
                    if (Utils.hasFlag(coverAnchor, Graphics.BOTTOM)) {
                        coverY -= shift;
                    }
                }
                scratchGraphics = null;
                scratchImage = null;
            } catch (Exception anyException) {
                BaseScreen.motoId.log(this, "failed making cover art", anyException);
            }
            finally {
                LayoutNode.setTrackPositions(false);
                MemoryMonitor.logMemoryUsage();
            }
        }

        // If the tag menu is overflowing, start the timer that scrolls it.

        if (tagMenu.isOverflowed()) {
            BaseScreen.context.startTransition(getTimeout());
        }
    }

    // Start loading the cover art unless it is cached or the track
    // has no source.

    protected void onFirstPaint() {
        // Nothing is loaded when a thumbnail is cached, or when the source type is "none".
        if (track.getThumbnail() != null) {
            return;
        }

        if (!track.getPayload().getSourceType().equals("none")) {
            coverLoader = new CoverArtLoader(this, this, track);
        }
    }

    // Draw the contents of the menu.

    public void paint(Graphics graphics) {
        header.drawWithDefaults(graphics);

        // Drawn after the header so the art lies on top. It needs both a measured position and an
        // image.
        if (coverX != -1 && coverArt != null) {
            graphics.drawImage(coverArt, coverX, coverY, coverAnchor);
        }

        // The play overlay and controls are drawn last so they cover the tag menu.
        if (playing) {
            playMenu.drawWithDefaults(graphics);
            controlMenu.drawWithDefaults(graphics);
        } else {
            idleMenu.drawWithDefaults(graphics);
        }

    }

    // Process basic keypress triggers.

    public boolean keyPressed(int key, int action) {

        // While the play prompt is shown, handle its buttons.

        if (playing) {
            // While playing, these four inputs are always consumed. Select and FIRE run the
            // selected control after the bar has handled the key.
            if ((key == BaseScreen.context.getLeftKey())
                || (action == GameCanvas.FIRE)
                || (action == GameCanvas.DOWN)
                || (action == GameCanvas.UP)) {

                if (controlBar.handleKey(action)) {
                    BaseScreen.context.requestRepaint();
                }

                if ((key == BaseScreen.context.getLeftKey())
                    || (action == GameCanvas.FIRE)) {
                    handleAction(0, 0, controlBar.getSelectedId());
                }
                return true;
            } else if ((key == BaseScreen.context.getRightKey()) ||
                       (key == BaseScreen.context.getClearKey())) {
                // Back or clear leaves the play prompt through 2570. Any other key falls through
                // to the handling below.
                handleAction(0, 0, (short) 2570);
                return true;
            }
        }

        // Move through the addon links if the device lists them and
        // the tag menu scrolls.

        if (BaseScreen.motoId.getRegistrar().isReporting() && tagMenu.isScrollable()
            && ((action == GameCanvas.FIRE) ||
            (action == GameCanvas.DOWN) ||
            (action == GameCanvas.UP))) {

            if (tagMenu.moveSelection(action)) {
                BaseScreen.context.requestRepaint();
            }

            if (action == GameCanvas.FIRE) {
                handleAction(0, 0, tagMenu.getSelectedItemId());
            }
            return true;
        }

        // Soft keys.

        if (key == BaseScreen.context.getRightKey()) {
            // Unrecognized keys return false so the caller can handle them.
            handleAction(0, 0, (short) 2563);
        } else if (key == BaseScreen.context.getLeftKey()) {
            handleAction(0, 0, (short) 2561);
        } else if (key == BaseScreen.context.getClearKey()) {
            handleAction(0, 0, (short) 8243);
        } else {
            return false;
        }
        return true;
    }

    // Process menu commands.

    public boolean handleAction(int key, int action, short command) {
        // A list event refers to the control bar item under the cursor.

        if (command == 2569) {
            // A list event becomes the selected control's own id before the switch, so it acts
            // exactly like that command.
            command = controlBar.getSelectedId();
        }

        switch (command) {
        case 2561:
            BaseScreen.context
                .pulseAttribute((short) 2561);
            // Enters play mode with the control bar selection reset and the timer stopped.
            playing = true;
            controlBar.resetSelection();
            BaseScreen.context.finishTransition();
            break;

        case 2563:
            startAction((short) 2563);
            break;

        case 2570:
            BaseScreen.context
                .pulseAttribute((short) 2570);
            playing = false;
            BaseScreen.context.finishTransition();
            break;

        case 8244:
            controlBar.selectById((short) 8244);
            BaseScreen.context
                .pulseAttribute((short) 2569);
            // The screen is closed before the tag is opened.
            BaseScreen.context.finishTransition();
            BaseScreen.motoId.onResult(track);
            break;

        case 8243:
            controlBar.selectById((short) 8243);
            BaseScreen.context
                .pulseAttribute((short) 2569);
            BaseScreen.motoId.resumePending();
            break;

        case 8245:
            controlBar.selectById((short) 8245);
            BaseScreen.context
                .pulseAttribute((short) 2569);
            BaseScreen.motoId.showSettings();
            break;

        case 8246:
            controlBar.selectById((short) 8246);
            BaseScreen.context
                .pulseAttribute((short) 2569);
            // The order is: end command 2561, then finish 8246, then end the list command 2569.
            resetPlaying();
            finishAction((short) 8246);
            BaseScreen.context
                .setAttribute((short) 2569, null);
            break;

        // Logs the start of the command, then falls through to open link 0. Case 8247 opens the
        // same link without the setAttributeAndFlush call.
        case 8241:
            BaseScreen.context
                .setAttributeAndFlush((short) 8241, null);
            // falls through to open the first link

        case 8247:
            BaseScreen.motoId.openUrl(linkUrls[0],
                (short) 0, 5);
            break;

        case 8242:
            BaseScreen.context
                .setAttributeAndFlush((short) 8242, null);
            // falls through to open the second link

        case 8248:
            BaseScreen.motoId.openUrl(linkUrls[1],
                (short) 0, 5);
            break;

        // Consumed with no action, so the method returns true.
        case 31126:
            break;

        default:
            // Unknown commands return false so they are not treated as handled.
            return false;
        }
        return true;
    }

    // Return a nonzero timeout while the tag menu overflows and needs
    // scrolling.

    public float getTimeout() {
        // 10 while the menu overflows, 0 otherwise.
        return (tagMenu.isOverflowed() ? 10.0F
                : 0.0F);
    }

    // Process periodic text scrolling in the content areas.

    public void update(long elapsed) {
        tagMenu.updateScroll();
    }

    // Stop the timer and drop the cover art loader.

    public void stop() {
        BaseScreen.context.finishTransition();
        BaseScreen.context.requestRepaint();
        // Only drops the reference. The loader is interrupted in onLeave.
        coverLoader = null;
    }

    public boolean isFocusable() {
        return true;
    }

    // Reset the playing state.

    private void resetPlaying() {
        BaseScreen.context
            .setAttribute((short) 2561, null);
        playing = false;
    }

    private void setCoverArt(Image cover) {
        this.coverArt = cover;
    }

    /**
     * Static accessors give access to the cover source and the cover setter from outside an
     * instance.
     */
    static TagCache getCoverSource(TrackDetailView detail) {
        return detail.coverSource;
    }

    static void setCover(TrackDetailView detail, Image image) {
        detail.setCoverArt(image);
    }
}
