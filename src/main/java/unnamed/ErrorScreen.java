/*
 * Shows a fatal error or a warning through widgets taken from the shared canvas. setError stores
 * the details, and init then publishes them as text attributes and picks the button widget. Either
 * confirm code ends the screen: a fatal error destroys the application, and a warning hands
 * control back with the page recorded in setError.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Error screen class handling fatal and warning errors.
 */
public class ErrorScreen extends BaseScreen {

    private boolean fatal;
    private String errorText;
    private int errorCode;
    private int returnPage;
    private LayoutNode textBox;
    private LayoutNode button;
    
    /**
     * Set the error to show. Call this before {@link #init()}.
     */
    public void setError(boolean fatal, String errorText, int errorCode, int returnPage) {
        this.fatal = fatal;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.returnPage = returnPage;
    }

    public void init() {
        context.setAttribute("{error-text}", errorText);
        context.setAttribute("{confirm-text}", "");
        // An error code of 0 shows no number at all, while 42 is shown as "#42".
        context.setAttribute("{error-code}", errorCode == 0 ? "" : ("#" + String.valueOf(errorCode)));                
        textBox = context.getWidgetWithAttributes((short) 283); 
        // Fatal errors and warnings use different button widgets.
        button = context.getWidgetWithAttributes(fatal
            ? (short) 284 : (short) 286);
    }

    public void paint(Graphics g) {
        textBox.drawWithDefaults(g);
        button.drawWithDefaults(g);
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (keyCode == context.getLeftKey()) {
            // The left soft key is routed through handleAction so that key and menu confirmations
            // share one path.
            handleAction(0, 0, (short) 2564);
            return true;
        }
        return false;
    }
    
    public boolean handleAction(int keyCode, int gameAction, short appCode) {
        if (appCode == 2564
        || appCode == 2567) {
            // The flushed flag follows fatal, not the code received, so either confirm code closes
            // both kinds of error.
            context.setAttributeAndFlush(fatal 
                ? (short) 2564 : (short) 2567, Boolean.TRUE);
            if (fatal) {
                motoId.destroyApp(true);
            } else {
                motoId.onWarningSeen(returnPage);
            }
            return true;
        }
        return false;
    }

    public boolean isFocusable() {
        return false;
    }
    
}
