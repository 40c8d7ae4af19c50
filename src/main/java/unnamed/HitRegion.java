package unnamed;

/**
 * Rectangle tied to a kind code, used to match a touch point.
 */
class HitRegion {
    private int x;
    private int y;
    private int width;
    private int height;
    private short kind;

    public HitRegion(int pX, int pY, int pW, int pH, short pA) {
        this.x = pX;
        this.y = pY;
        this.width = pW;
        this.height = pH;
        this.kind = pA;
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
     * Static accessor for the kind, which has no instance getter.
     */
    static short getKind(HitRegion hitRegion) {
        return(hitRegion.kind);
    }
}
