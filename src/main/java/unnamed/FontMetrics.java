/*
 * Holds one text style read from a stream, plus a shared table of measured font metrics. The style
 * covers colours, MIDP font face, style and size, shadow offsets, corner arcs and spacing.
 * initMetrics renders sample strings for every system-font size in plain, bold, underlined and
 * bold-underlined styles. It scans the pixels for the rows that carry ink and stores glyph height,
 * top bearing, bottom bearing and a digit baseline shift for each size and style. The instance
 * getters pick the row for their font size and the column for their style, so initMetrics must run
 * first: the static arrays are created only there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontMetrics {
    private byte id;
    private int fillColor;
    private int outlineColor;
    private int textColor;
    private int bottom;
    private byte fontFace;
    private byte fontStyle;
    private byte fontSize;
    private byte shadowX;
    private byte shadowY;
    private byte arcWidth;
    private byte arcHeight;
    private int spacing;
    private static boolean padBounds = true;
    private static int[][] glyphHeights;
    private static int[][] topBearings;
    private static int[][] bottomBearings;
    private static int[][] baselineShifts;

    /**
     * Fields are read in a fixed order, which the stream must match exactly: one byte id, four
     * ints (fill, outline, text colour, bottom), seven bytes (face, style, size, shadow x and y,
     * arc width and height), then an int spacing.
     */
    public FontMetrics(DataInputStream dis) throws IOException {
        this.id = dis.readByte();
        this.fillColor = dis.readInt();
        this.outlineColor = dis.readInt();
        this.textColor = dis.readInt();
        this.bottom = dis.readInt();
        this.fontFace = dis.readByte();
        this.fontStyle = dis.readByte();
        this.fontSize = dis.readByte();
        this.shadowX = dis.readByte();
        this.shadowY = dis.readByte();
        this.arcWidth = dis.readByte();
        this.arcHeight = dis.readByte();
        this.spacing = dis.readInt();
    }

    /**
     * Reads column 0, the plain style, for a size row where 0 is small, 1 medium and 2 large.
     */
    public static int glyphHeightAt(int sizeIndex) {
        return glyphHeights[sizeIndex][0];
    }

    public Byte getId() {
        return new Byte(this.id);
    }

    /**
     * Integer.MIN_VALUE marks the colour as absent.
     */
    public boolean hasFillColor() {
        return this.fillColor != Integer.MIN_VALUE;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public boolean hasOutlineColor() {
        return this.outlineColor != Integer.MIN_VALUE;
    }

    /**
     * Only positive offsets count; zero or negative offsets report no shadow.
     */
    public boolean hasShadow() {
        return this.shadowX > 0 || this.shadowY > 0;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public int getOutlineColor() {
        return this.outlineColor;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public Font createFont() {
        return Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    }

    public int getShadowX() {
        return this.shadowX;
    }

    public int getShadowY() {
        return this.shadowY;
    }

    public int getArcWidth() {
        return this.arcWidth;
    }

    public int getArcHeight() {
        return this.arcHeight;
    }

    /**
     * Maps the instance's fontSize to the row order used by initMetrics: SIZE_LARGE to 2,
     * SIZE_MEDIUM to 1, and anything else, including SIZE_SMALL, to 0.
     */
    private int sizeIndex(int fontSize) {
        return this.fontSize == Font.SIZE_LARGE ? 2 : (this.fontSize == Font.SIZE_MEDIUM ? 1 : 0);
    }

    public int getGlyphHeight() {
        int sizeIndex = this.sizeIndex(this.fontSize);
        // The tested values 5, 1 and 4 equal MIDP's STYLE_BOLD|STYLE_UNDERLINED, STYLE_BOLD and
        // STYLE_UNDERLINED. They select columns 3, 1 and 2, where initMetrics stored those styles.
        // The combined value is tested before its parts, and anything else uses the plain column
        // 0; the other two getters below choose columns the same way.
        return Utils.hasFlag(this.fontStyle, 5) ? glyphHeights[sizeIndex][3] : (Utils.hasFlag(this.fontStyle, 1) ? glyphHeights[sizeIndex][1] : (Utils.hasFlag(this.fontStyle, 4) ? glyphHeights[sizeIndex][2] : glyphHeights[sizeIndex][0]));
    }

    public int getTopBearing() {
        int sizeIndex = this.sizeIndex(this.fontSize);
        return Utils.hasFlag(this.fontStyle, 5) ? topBearings[sizeIndex][3] : (Utils.hasFlag(this.fontStyle, 1) ? topBearings[sizeIndex][1] : (Utils.hasFlag(this.fontStyle, 4) ? topBearings[sizeIndex][2] : topBearings[sizeIndex][0]));
    }

    public int getBaselineShift() {
        int sizeIndex = this.sizeIndex(this.fontSize);
        return Utils.hasFlag(this.fontStyle, 5) ? baselineShifts[sizeIndex][3] : (Utils.hasFlag(this.fontStyle, 1) ? baselineShifts[sizeIndex][1] : (Utils.hasFlag(this.fontStyle, 4) ? baselineShifts[sizeIndex][2] : baselineShifts[sizeIndex][0]));
    }

    public static void initMetrics() {
        // This size order fixes the row indices that sizeIndex returns.
        int[] fontSizes = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        glyphHeights = new int[3][4];
        topBearings = new int[3][4];
        bottomBearings = new int[3][4];
        baselineShifts = new int[3][4];

        for(int fontSizeIndex = 0; fontSizeIndex < 3; ++fontSizeIndex) {
            for(int fontStyleIndex = 0; fontStyleIndex < 4; ++fontStyleIndex) {
                Font font = null;

                switch(fontStyleIndex) {
                case 0:
                default:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[fontSizeIndex]);
                    break;
                case 1:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSizes[fontSizeIndex]);
                    break;
                case 2:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, fontSizes[fontSizeIndex]);
                    break;
                case 3:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSizes[fontSizeIndex]);
                }

                // The ink of this string runs from the highest to the lowest marks of its
                // characters; numString below measures the digits alone against it.
                String allCharsString = "@€£¿$%&*1i()#AaGgJjPpQqYy0?!;/\\_'";
                int imageWidth = font.stringWidth(allCharsString);
                int imageHeight = font.getHeight();
                Image allCharsImage = Image.createImage(imageWidth, imageHeight);
                Graphics imageGraphics = allCharsImage.getGraphics();
                imageGraphics.setFont(font);
                imageGraphics.setColor(16777215);
                imageGraphics.fillRect(0, 0, imageWidth, imageHeight);
                imageGraphics.setColor(0);
                // Black text on white, anchored at its top-left corner, so dark pixels are
                // exactly the ink.
                imageGraphics.drawString(allCharsString, 0, 0, Graphics.TOP | Graphics.LEFT);
                int topLine = findTop(allCharsImage);
                int bottomLine = findBottom(allCharsImage);
                // With padBounds set, one blank row is kept above and below the ink where the
                // image has room, so a top at row 0 or a bottom at the last row stays where it is.
                if (padBounds) {
                    if (topLine > 0) {
                        --topLine;
                    }

                    if (bottomLine < imageHeight - 1) {
                        ++bottomLine;
                    }
                }

                // Example: a 16-row image with ink in rows 2–13, padded to 1–14, gives height 14,
                // top bearing 1 and bottom bearing 16 - 14 - 1 = 1.
                int charHeight = bottomLine - topLine + 1;
                int bottomBearing = imageHeight - bottomLine - 1;
                glyphHeights[fontSizeIndex][fontStyleIndex] = charHeight;
                topBearings[fontSizeIndex][fontStyleIndex] = topLine;
                bottomBearings[fontSizeIndex][fontStyleIndex] = bottomBearing;
                imageGraphics = null;
                allCharsImage = null;
                // References to the first probe image are dropped and a collection is requested,
                // so it can be reclaimed before the digit image is allocated.
                System.gc();
                String numString = "0123456789";
                imageWidth = font.stringWidth(numString);
                imageHeight = font.getHeight();
                Image numCharsImage = Image.createImage(imageWidth, imageHeight);
                imageGraphics = numCharsImage.getGraphics();
                imageGraphics.setFont(font);
                imageGraphics.setColor(16777215);
                imageGraphics.fillRect(0, 0, imageWidth, imageHeight);
                imageGraphics.setColor(0);
                imageGraphics.drawString(numString, 0, 0, Graphics.TOP | Graphics.LEFT);
                int numTopLine = findTop(numCharsImage);
                int numBottomLine = findBottom(numCharsImage);
                if (padBounds) {
                    if (numTopLine > 0) {
                        --numTopLine;
                    }

                    if (numBottomLine < imageHeight - 1) {
                        ++numBottomLine;
                    }
                }

                int topSpace = numTopLine - topLine;
                int bottomSpace = bottomLine - numBottomLine;
                // The result is how far the digits' ink centre sits below the full string's
                // centre. With the full string at rows 1–14, digits at 3–10 give (2 - 4) / 2 = -1,
                // one row higher. Digits at 3–11 give (2 - 3) / 2, which truncates toward zero to
                // 0.
                baselineShifts[fontSizeIndex][fontStyleIndex] = (topSpace - bottomSpace) / 2;
                imageGraphics = null;
                numCharsImage = null;
                System.gc();
            }
        }

    }

    /**
     * Returns the first row, scanning downward, that holds a pixel whose mean of red, green and
     * blue is below 128; alpha is masked off. A blank image returns 0.
     */
    private static int findTop(Image img) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int[] row = new int[imgWidth];
        boolean foundTop = false;
        int top = 0;

        for(int y = 0; y < imgHeight && !foundTop; ++y) {
            img.getRGB(row, 0, imgWidth, 0, y, imgWidth, 1);

            for(int x = 0; x < imgWidth; ++x) {
                int rgb = row[x] & 16777215;
                int blue = rgb & 255;
                int green = rgb >> 8 & 255;
                int red = rgb >> 16 & 255;
                int lum = (blue + green + red) / 3;
                if (lum < 128) {
                    top = y;
                    foundTop = true;
                    break;
                }
            }
        }

        row = null;
        return top;
    }

    /**
     * Scans upward the same way as findTop. A blank image returns the last row, so a blank render
     * measures as the full image height.
     */
    private static int findBottom(Image img) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int[] row = new int[imgWidth];
        boolean foundBottom = false;
        int bottom = imgHeight - 1;

        for(int y = imgHeight - 1; y >= 0 && !foundBottom; --y) {
            img.getRGB(row, 0, imgWidth, 0, y, imgWidth, 1);

            for(int x = 0; x < imgWidth; ++x) {
                int rgb = row[x] & 16777215;
                int blue = rgb & 255;
                int green = rgb >> 8 & 255;
                int red = rgb >> 16 & 255;
                int lum = (blue + green + red) / 3;
                if (lum < 128) {
                    bottom = y;
                    foundBottom = true;
                    break;
                }
            }
        }

        row = null;
        return bottom;
    }
}
