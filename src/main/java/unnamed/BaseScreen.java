package unnamed;

import javax.microedition.lcdui.Graphics;

import motorola.motoid.MainCanvas;
import motorola.motoid.MotoID;

/**
 * Super class for the application screens, handling "regular" and
 * or default functionality.
 */
public abstract class BaseScreen {

    /**
     * Shared by all screens. setContext must run before any screen is initialised or handles
     * actions.
     */
    protected static MotoID motoId;
    protected static MainCanvas context;

    /**
     * Set the shared canvas and the MIDlet it belongs to.
     */
    public static void setContext(MainCanvas c) {
        BaseScreen.context = c;
        // The MIDlet is always taken from the canvas, so the two cannot disagree.
        BaseScreen.motoId = BaseScreen.context.getMidlet();
    }

    /**
     * One time initialisation method acting similar to the
     * constructor.
     */
    public abstract void init() throws java.io.IOException;

    /**
     * Returns <code>true</code> if the screen will receive key input
     * through {@link #keyPressed(int, int)}.
     * Certain screens, especially the splash screen should not
     * be focusable.
     */
    public abstract boolean isFocusable();

    /**
     * Refresh the screen contents.
     */
    public void refresh() {
        // Default implementation does nothing.
    }
    
    /**
     * Called once, after the screen is first painted.
     */
    protected void onFirstPaint() {
        // Default implementation does nothing.
    }
    
    /**
     * Called when the canvas leaves this screen for another one.
     */
    public void onLeave() {
        // Default implementation does nothing.
    }
    
    /**
     * Paint the visuals of the screen on the canvas graphics.
     */
    public abstract void paint(Graphics g);

    /**
     * Handle a key press given as key code and game action.
     */
    public abstract boolean keyPressed(int keyCode, int gameAction);

    /**
     * Handle a menu action.
     * 
     * @param appCode The action code for the newly succesfully launched action.
     */
    public abstract boolean handleAction(int keyCode, int gameAction, short appCode);

    /**
     * Overridable state update method.
     * 
     * @param deltaTime Time since the last update in milliseconds.
     */
    public void update(long deltaTime) {
        // Default implementation does nothing.
    }

    /**
     * Return a timeout in seconds for the respective screen.
     * This method returns <code>0.0</code> in the default
     * case.
     */
    public float getTimeout() {
        // Zero is the default for screens that define no timeout.
        return 0.0f;
    }
    
    /**
     * Start the launching of the menu item corresponding to the given
     * action.
     */
    protected void startAction(short action) {
        BaseScreen.context.setAttributeAndFlush(action, Boolean.TRUE);
        // Only steps on after the attribute has been set and flushed to the canvas.
        BaseScreen.motoId.finishStep();
    }
    
    /**
     * Complete the action.
     * 
     * @param action The App code / action ID that is finished.
     */
    protected void finishAction(short action) {
        BaseScreen.context.setAttribute(action, null);
        // The attribute is cleared before the game is paused.
        BaseScreen.context.pauseGame();
    }
    
    /** 
     * Set <code>active</code> on this object. By default this
     * field is <code>false</code>.
     */
    public void markActive() {
        active = true;
    }
    
    /**
     * Return <code>active</code> on this object, by default
     * this is <code>false</code>.
     */
    public boolean isActive() {
        return active;
    }
    
    /**
     * Called after each paint. This calls the (overridable)
     * onFirstPaint() method only once, so this can be called multiple
     * times safely.
     */
    public void paintDone() {
        // The firstPaintDone flag makes onFirstPaint run at most once per instance.
        if (!firstPaintDone) {
            this.firstPaintDone = true;
            onFirstPaint();
        }
    }

    private boolean active = false;

    private boolean firstPaintDone = false;

}
