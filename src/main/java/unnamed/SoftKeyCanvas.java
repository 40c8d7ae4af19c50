package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/**
 * Tracks which raw key codes act as soft, call, back and clear keys, and builds widgets at the
 * current origin through the factory. The value 9999 throughout means "no key assigned".
 */
public abstract class SoftKeyCanvas extends Canvas {
    private int leftKey = 9999;
    private int altLeftKey = 9999;
    private int rightKey = 9999;
    private int altRightKey = 9999;
    private int callKey = 9999;
    private int backKey = 9999;
    private int clearKey = 9999;
    protected int originX;
    protected int originY;
    protected StringResources factory;
    protected Hashtable attributes;

    /** Synchronously flush changes to controls/items to screen */
    public void flush() {
        // serviceRepaints blocks until the pending paint has run, so the screen is current on
        // return.
        repaint();
        serviceRepaints();
    }

    public void setFactory(StringResources f) {
        factory = f;
    }

    /** Sets screen origin */
    protected void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Return an instance of a control of the specified type
     */
    public LayoutNode getWidget(short widgetType) {
        // setFactory must have been called first.
        return factory.createElement(widgetType, originX, originY);
    }

    /**
     * Return an instance of a control of the specified type with parameters
     * specified by the current attribute set
     */
    public LayoutNode getWidgetWithAttributes(short widgetType) {
        return factory.createElement(widgetType, originX, originY, attributes);
    }

    /**
     * Return an instance of a control of the specified type with parameters
     * specified by the given attribute set
     */
    public LayoutNode getWidgetFrom(short widgetType, Hashtable attributeTable) {
        return factory.createElement(widgetType, originX, originY,
                                     attributeTable);
    }

    protected final void detectSoftKeys() {
        // Resets left, right and both mirror keys to the 9999 sentinel; call, back and clear keys
        // keep whatever they held before this call.
        setKeys(9999, 9999, false);
        // check for a call key
        try {
            // getKeyName may throw for a code the device lacks, or return null, so each probe has
            // its own try and a failure only skips that check.
            String sKeyName = getKeyName(-10).toUpperCase();
            if (sKeyName.indexOf("SEND") >= 0 || sKeyName.indexOf("CALL") >= 0) {
                callKey = -10;
            }
        } catch (Throwable t) {
        }

        // check for a back/end key
        try {
            String sKeyName = getKeyName(-11).toUpperCase();
            if (sKeyName.indexOf("BACK") >= 0) {
                backKey = -11; // acts as back
                clearKey = -8; // acts as clear
            }
            else if (sKeyName.equals("END")) { // unless -12 is a power key
                // An END key at -11 counts as back only if -12 is not named POWER.
                String sPowerKeyName = getKeyName(-12).
                                       toUpperCase();
                if (!sPowerKeyName.equals("POWER")) {
                    backKey = -11; // acts as back
                    clearKey = -8; // acts as clear
                }
            }
        } catch (Throwable t) {
        }
        try {
            if (getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
                // Keeps any back or clear key already found at -11; -8 fills only slots still at
                // 9999.
                if (backKey == 9999) { // hasn't been set yet
                    backKey = -8; // acts as back
                }
                if (clearKey == 9999) { // hasn't been set yet
                    clearKey = -8; // acts as clear
                }
            }
        } catch (Throwable t) {
        }

        // soft keys at -10/-11
        try {
            // Checks run in a fixed order and the first match returns, so earlier layouts take
            // priority over later ones.
            if (getKeyName(-10).toUpperCase().indexOf("SOFT") >= 0
                &&
                getKeyName(-11).toUpperCase().indexOf("SOFT") >= 0) {
                setKeys(-10, -11, false);
                // With soft keys on -10/-11, back and clear both move to code 8, overriding
                // anything found above.
                backKey = 8; // acts as bksp
                clearKey = 8; // acts as bksp
                return;
            }
        } catch (Throwable t) {
        }

        try { // check for soft keys at -6/-7
            if (getKeyName(-6)
                .toUpperCase().indexOf("SOFT") >= 0) {
                setKeys(-6, -7, false);
                return;
            }
        } catch (Throwable t) {
        }

        try { // check for soft keys at -21/-22
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                setKeys(-21, -22, false);
                return;
            }
        } catch (Throwable t) {
        }

        try { // check for soft keys at 21/22
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                setKeys(21, 22, false);
                return;
            }
        } catch (Throwable t) {
        }

        try { // check for track pad mappings
            if (getKeyName(-8).toUpperCase().indexOf("TRACK") >= 0) {
                setKeys(113, 111, false);
                return;
            }
        } catch (Throwable t) {
        }

        // The scan covers codes -127 through 31 and stops once both sides are found; a SOFT key
        // naming neither 1/LEFT nor 2/RIGHT is ignored.
        int leftDetectKey = 9999;
        int rightDetectKey = 9999;

        // scan low keyCodes to detect keys with soft key in name
        for (int i = -127; i < 32 && (leftDetectKey == 9999 || rightDetectKey == 9999);
             i++) {
            try {
                String sKeyName = getKeyName(i).toUpperCase();
                if (sKeyName.indexOf("SOFT") >= 0) {
                    // treat keys with 1 or left in name as the left softkey
                    if (leftDetectKey == 9999 &&
                        (sKeyName.indexOf("1") >= 0 ||
                         sKeyName.indexOf("LEFT") >= 0)) {
                        leftDetectKey = i;
                    }
                    // treat keys with 2 or right in name as the right softkey
                    else if (rightDetectKey == 9999 &&
                             (sKeyName.indexOf("2") >= 0 ||
                              sKeyName.indexOf("RIGHT") >= 0)) {
                        rightDetectKey = i;
                    }
                }
            } catch (Throwable t) {
            }
        }

        // set defaults to -6/-7
        if (leftDetectKey == 9999) {
            // Falls back to -6/-7 for whichever side the scan did not find.
            leftDetectKey = -6;
        }
        if (rightDetectKey == 9999) {
            rightDetectKey = -7;
        }

        setKeys(leftDetectKey, rightDetectKey, false);

    }

    /**
     * Sets the left and right keys. If useMirrorKeys is set, the negated key
     * values are also mapped to them.
     */
    public final void setKeys(int l, int r, boolean useMirrorKeys) {
        leftKey = l;
        rightKey = r;
        if (useMirrorKeys) {
            // For example setKeys(6, 7, true) makes mapKey report -6 as 6 and -7 as 7.
            altLeftKey = -leftKey;
            altRightKey = -rightKey;
        }
        else {
            altLeftKey = 9999;
            altRightKey = 9999;
        }
    }

    /**
     * maps phone's actual soft key codes
     */
    protected int mapKey(int keyCode) {
        // Mirror codes are checked only when set, so an incoming 9999 is never mapped to a soft
        // key.
        if (keyCode == leftKey || keyCode == rightKey) {
            return keyCode;
        }
        else if (altLeftKey != 9999 && keyCode == altLeftKey) {
            return leftKey;
        }
        else if (altRightKey != 9999 && keyCode == altRightKey) {
            return rightKey;
        }
        return keyCode;
    }

    /**
     * Returns the key code associated with the detected left soft key.
     */
    public int getLeftKey() {
        return leftKey;
    }

    /**
     * Returns the key code associated with the detected right soft key.
     */
    public int getRightKey() {
        return rightKey;
    }

    /**
     * Returns the key code associated with the back key.
     */
    public int getBackKey() {
        return backKey;
    }

    public int getClearKey() { return clearKey; }

    // clears the currently set display attributes
    public void clearAttributes() {
        attributes.clear();
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    /**
     * Sets a named attribute for the currently active screen
     */
    public void setAttribute(String attributeName,
                             Object attributeValue) {
        // Hashtable rejects null values, so a null value removes the attribute instead.
        if (attributeValue == null) {
            attributes.remove(attributeName);
        } else {
            attributes.put(attributeName, attributeValue);
        }
    }

    /**
     * Sets an attribute for the currently active screen
     */
    public void setAttribute(short attributeName,
                             Object attributeValue) {
        // Hashtable keys must be objects; a Short key never matches a String key.
        Short nameKey = new Short(attributeName);
        if (attributeValue == null) {
            attributes.remove(nameKey);
        }
        else {
            attributes.put(nameKey, attributeValue);
        }
    }

    public void setAttributeAndFlush(short s, Object o) {
        setAttribute(s, o);
        flush();
        // Holds the first frame for about 25 ms; an interrupted sleep is ignored and the second
        // flush still runs.
        try {
            Thread.sleep(25);
        }
        catch (Throwable t) {
        }
        flush();
    }

    // pulse on and off
    public void pulseAttribute(short s) {
        setAttributeAndFlush(s, Boolean.TRUE );
        // The removal is not flushed here; it shows on the next repaint.
        setAttribute(s, null);
    }

}
