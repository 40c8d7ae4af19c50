package unnamed;

/**
 * Rectangle tied to a key code, used to match a touch point.
 */
class HitRegion {
    private int x;
    private int y;
    private int width;
    private int height;
    private short key;

    public HitRegion(int pX, int pY, int pW, int pH, short pKey) {
        this.x = pX;
        this.y = pY;
        this.width = pW;
        this.height = pH;
        this.key = pKey;
    }

    /**
     * The left and top edges are inside and the right and bottom edges are outside. For example,
     * x=10 with width 5 covers x 10 to 14.
     */
    public boolean contains(int x, int y) {
        if ((x>=this.x) && (y>=this.y)) {
            if (x>=(this.x + this.width)) {
                return(false);
            }
            if (y>=(this.y + this.height)) {
                return(false);
            }
            return(true);
        }
        return(false);
    }

    /**
     * Static accessor for the key, which has no instance getter.
     */
    static short getKey(HitRegion hitRegion) {
        return(hitRegion.key);
    }
}
