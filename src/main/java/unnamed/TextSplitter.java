package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Utility class that splits a string into multiple lines that fit inside 
 * bounds given as widths where the first line is of shorter width than the 
 * other lines (i.e. the first line is already filled in). Words that are
 * wider than the total maximum width are split up character-by-character.
 */
public abstract class TextSplitter
{
    /**
     * Split state is held in static fields shared by every call, so calls to split must not
     * overlap, for example from two threads.
     */
    private static boolean charMode = false;
    /**
     * When false, text is consumed from its end backwards and each line is built by inserting at
     * the front of the buffer.
     */
    private static boolean forward = true;
    private static char spaceChar = ' ';
    private static int spaceWidth;
    /**
     * True until the first line has been emitted; only the first line gets the shorter
     * firstLineWidth budget.
     */
    private static boolean firstLine;
    /**
     * Width budget of the line currently being filled: firstLineWidth at the start, and maxWidth
     * once the first line has been emitted.
     */
    private static int firstWidth;
    /**
     * Width still free on the current line. It equals firstWidth exactly when the line is empty,
     * and the code tests "lineRemaining < firstWidth" to mean the line already holds text.
     */
    private static int lineRemaining;

    /**
     * Set the mode that the algorithm uses to split the text. If in the default
     * word mode the text is not split in character chunks. If in character mode
     * the text is split on a character by character basis.
     * 
     * @param mode false for the default word mode or true for character mode.
     */
    public static void setCharMode(boolean mode) {
        charMode = mode;
    }
    
    /**
     * Split up a text into multiple lines, wrapping all text according to the
     * supplied restrictions. If an exception is thrown during this process the 
     * stack trace is printed and the return value is null. Do not use a
     * <i>firstLineWidth</i> that is larger than <i>maxWidth</i>. 
     *
     * @param text Text to split up over multiple lines.
     * @param txtFont Font used to draw the text and thus determine when lines should split.
     * @param firstLineWidth Width of the first line.
     * @param maxWidth The width of all lines (to the right margin).
     * @return Vector of String objects representing a line each.
     */
    public static Vector split(String text, Font txtFont, int firstLineWidth, int maxWidth) {
        spaceWidth = txtFont.charWidth(spaceChar);
        Vector lines = new Vector();
        // Only an initial capacity hint; the buffer grows as text is appended.
        StringBuffer sb = new StringBuffer(maxWidth/2);
        firstLine = true;
        firstWidth = firstLineWidth;
        lineRemaining = firstLineWidth;
        // Character mode emits every line except the last, so the last line is added here.
        // splitWords adds its own last line.
        if (charMode) {
            try {
                splitCharByChar(text, 0, text.length(), txtFont, 
                    lines, sb, maxWidth);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // Add the last line we made
            lines.addElement(sb.toString());
        } else {
            try {
                splitWords(text, 0, text.length(), txtFont, 
                    lines, sb, maxWidth);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return lines;
    }

    /**
     * Split the text into words and append to lines.
     */
    private static void splitWords(String str, int beginIndex, int endIndex,
    Font txtFont, Vector lines, StringBuffer sb, int totalWidth) throws Exception {
        int currentStart;
        int currentEnd;
        int endStringIndex = str.length();
        if (forward) {
            currentStart = beginIndex;
            currentEnd = beginIndex;
            // Empty text gives one empty line. A leading space is stepped over so that indexOf
            // finds the space after the first word.
            if (beginIndex < endStringIndex && str.charAt(beginIndex) == spaceChar) ++currentEnd;
        } else {
            currentEnd = endIndex;
            currentStart = endIndex - 1;
            if (str.charAt(endStringIndex - 1) == spaceChar) --currentStart;
        }
        /*
         * Iterate over the words in the string given. At each word check if it
         * will still fit in the line we are working on. If the width of the word
         * is larger then we will have to split up that word character by 
         * character. We can do this using splitCharByChar(). 
         */
        while ((forward && currentEnd < endStringIndex) 
        || (!forward && currentStart >= 0)) {
            if (forward) {
                // A word runs up to the next space, or to the end of the string if no space
                // follows.
                currentEnd = str.indexOf(spaceChar, currentEnd);
                if (currentEnd == -1) currentEnd = endStringIndex;
            } else {
                while (currentStart >= 0 && str.charAt(currentStart) != spaceChar) 
                    --currentStart;
                ++currentStart;
                if (currentStart < 0) currentStart = 0;
            }
            String currentWord = 
                str.substring(currentStart, currentEnd);
            int wordWidth = txtFont.stringWidth(currentWord);
            // The word is wider than the current line's full budget, so it cannot go onto an empty
            // line here.
            if (wordWidth > firstWidth) {
                // On the first line, a word that fits in maxWidth just moves to the next line. Any
                // other over-wide word is broken into characters.
                if (!firstLine || wordWidth > totalWidth) {
                    // The word does not fit on a line, split it character by character.
                    if (lineRemaining < firstWidth) {
                        if (spaceWidth < lineRemaining) {
                            // Room for the space, append it before the word.
                            if (forward) {
                                sb.append(spaceChar);
                            } else {
                                sb.insert(0, spaceChar);
                            }
                            lineRemaining -= spaceWidth;
                        } else {
                            // Does not include the space, go to the next line.
                            lines.addElement(sb.toString());
                            sb.setLength(0);
                            if (firstLine) {
                                firstWidth = totalWidth;
                            }
                            lineRemaining = firstWidth;
                        }
                    }
                    splitCharByChar(str, currentStart, currentEnd, txtFont, 
                        lines, sb, totalWidth);
                    if (forward) {
                        // Step past the space that ended the word.
                        currentEnd++;
                        currentStart = currentEnd;
                    } else {
                        currentStart--;
                        currentEnd = currentStart + 1;
                    }
                    continue;
                }
                // Not wide enough on the first line, go to the next line.
                firstLine = false;
                // A first line that received nothing is still emitted, as a null element, so that
                // later lines keep their positions.
                if (sb.length() > 0) {
                    lines.addElement(sb.toString());
                    sb.setLength(0);
                } else {
                    // It's a concious decision to add an empty line here.
                    lines.addElement(null);
                }
                // Fix the first-line-related variables and continue.
                firstWidth = totalWidth;
                lineRemaining = firstWidth;
            }
            // A space is charged only when the line already holds text; an empty line starts
            // directly with the word.
            int currentSpaceWidth = 
                (lineRemaining < firstWidth) ? spaceWidth : 0;
            if (wordWidth + currentSpaceWidth > lineRemaining) {
                // The word with its space does not fit, start a new line.
                lines.addElement(sb.toString());
                sb.setLength(0);
                sb.append(str.substring(currentStart, currentEnd));
                if (firstLine) {
                    firstLine = false;
                    firstWidth = totalWidth;
                }
                // The new line starts with the word, so its width is taken from the full budget.
                // For example, maxWidth 100 and a word of width 30 leaves 70.
                lineRemaining = firstWidth - wordWidth;
            } else {
                // Just fits, wrap it up with a spaceChar
                if (lineRemaining < firstWidth) {
                    if (forward) {
                        sb.append(spaceChar);
                    } else {
                        sb.insert(0, spaceChar);
                    }
                    lineRemaining -= spaceWidth;
                }
                if (forward) {
                    sb.append(str.substring(currentStart, currentEnd));
                } else {
                    sb.insert(0, str.substring(currentStart, currentEnd));
                }
                lineRemaining -= wordWidth;
            }
            if (forward) {
                currentEnd++;
                currentStart = currentEnd;
            } else {
                // Skip the word's first character and the space before it, landing on the last
                // character of the previous word.
                currentStart -= 2;
                currentEnd = currentStart + 1;
            }
        }
        // A trailing space in the source is kept only while it still fits on the last line.
        if (spaceWidth < lineRemaining && endStringIndex > 0) {
            if (forward) {
                if (str.charAt(endStringIndex - 1) == spaceChar) {
                    sb.append(spaceChar);
                }
            } else {
                if (str.charAt(0) == spaceChar) {
                    sb.insert(0, spaceChar);
                }
            }

        }
        // The last line is always added, even when it is empty.
        lines.addElement(sb.toString());
    }

    /**
     * Split a string into multiple lines character by character
     */
    private static void splitCharByChar(String str, int beginIndex, int endIndex, 
    Font txtFont, Vector lines, StringBuffer sb, int totalWidth) throws Exception {
        char currentChar;
        int currentWidth;
        int currentIndex;
        
        if (forward) {
            currentIndex = beginIndex;
        } else {
            currentIndex = endIndex - 1;
        }
        while ((forward && currentIndex < endIndex) 
        || (!forward && currentIndex >= beginIndex)) {
            currentChar = str.charAt(currentIndex);
            currentWidth = txtFont.stringWidth(String.valueOf(currentChar));
            // The glyph is wider than the current line's whole budget.
            if (currentWidth > firstWidth) {
                // Break only onto the next line if this is the first line and the glyph fits in
                // totalWidth. Otherwise nothing can hold it, and the exception makes split return
                // null.
                if (!firstLine || currentWidth >= totalWidth) {
                    // The glyph does not fit on any line.
                    throw new Exception("[splitCharByChar] Width " 
                        + firstWidth + " is too small");
                }
                // Not wide enough on the first line, go to the next line.
                firstLine = false;
                if (sb.length() > 0) {
                    lines.addElement(sb.toString());
                    sb.setLength(0);
                } else {
                    lines.addElement(null);
                }
                firstWidth = totalWidth;
                lineRemaining = firstWidth;
            }
            if (currentWidth > lineRemaining) {
                // Too few width to fit the glyph on the current line.
                lines.addElement(sb.toString());
                sb.setLength(0);
                if (firstLine) {
                    firstLine = false;
                    firstWidth = totalWidth;
                    lineRemaining = firstWidth;
                }
                // A space that overflows the line is dropped, so the new line does not start with
                // blank space.
                if (currentChar == spaceChar) {
                    lineRemaining = firstWidth;                            
                } else {
                    if (forward) {
                        sb.append(currentChar);
                    } else {
                        sb.insert(0, currentChar);
                    }
                    lineRemaining = firstWidth - currentWidth;
                }
            } else {
                // OK, append the glyph and prepare the next one.
                if (forward) {
                    sb.append(currentChar);
                } else {
                    sb.insert(0, currentChar);
                }
                lineRemaining -= currentWidth;
            }
            if (forward) {
                currentIndex++;
            } else {
                currentIndex--;
            }
        }
    }
    
}
