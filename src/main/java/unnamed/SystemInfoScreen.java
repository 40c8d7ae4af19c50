/*
 * Shows a three-page diagnostic screen of application, device, registration, record store and
 * audio details. init captures the values that stay fixed while the screen is open into fields, so
 * it has to run before paint; these include heap figures, record store statistics, a locale
 * summary and the service list wrapped to the screen width. paint draws the page chosen by
 * pageIndex line by line, stepping y down one font height per line, and ends with a paging hint.
 * keyPressed and handleAction either open settings or change page through setPage, which triggers
 * a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class SystemInfoScreen extends BaseScreen {


    private Font font;
    /**
     * Current page, kept between 0 and 2 by the bounds checks in keyPressed and handleAction; for
     * any other value paint draws only the paging hint.
     */
    private int pageIndex = 0;
    private String nameLabel = null;
    private String unusedLabel = null;
    /**
     * Service list split at commas into lines that fit the screen width where possible; filled in
     * init and drawn on page 1.
     */
    private Vector wrappedLines;
    /**
     * These summary strings are built once in init and only read by paint, so the figures shown
     * are those from when init ran, not live values.
     */
    private String rmsLibInfo;
    private String rmsLibCaInfo;
    private String recordBufferInfo;
    private String heapInfo;
    private String localeInfo;


    public void init() {

        // Memory info
        this.heapInfo = "Heap: "
            + (Runtime.getRuntime().freeMemory() / 1024)
            + " / "
            + (Runtime.getRuntime().totalMemory() / 1024)
            + " KB";

        // The same small system font measures segments in init and draws text in paint, so the
        // wrap widths computed here match what is drawn.
        this.font = Font.getFont(
            Font.FACE_SYSTEM
            , Font.STYLE_PLAIN
            , Font.SIZE_SMALL);


        // MIDP2 RMS persistence
        this.rmsLibInfo =
            describeRecordStore("RMS lib", "library");
        this.rmsLibCaInfo =
            describeRecordStore("RMS libCA", "libraryca");
        this.recordBufferInfo =
            describeRecordStore("RMS recbuff", "romeletrecord");

        // Locale info
        boolean funLightEnabled
            = motoId.getResources().getBoolean(
                (short) 41
                );

        // Encoding and locale are each followed by "; ", so the fun-light text appended below ends
        // the string, as in "<encoding>; <locale>; no FunL".
        this.localeInfo =
            motoId.readProperty("microedition.encoding")
            + "; "
            + motoId.readProperty("microedition.locale")
            + "; "
            ;

        // The fun light flag only decides between "use" and "ignore" when FunL is
        // available; otherwise it is not shown.
        if (FunLightHelper.isAvailable() == false) {
            this.localeInfo += "no FunL";
        }
        else {
            this.localeInfo += "FunL - ";
            this.localeInfo +=
                funLightEnabled ? "use" : "ignore";
        }


        // Wrap the comma separated list to the screen width
        this.wrappedLines = new Vector(2);
        int xPos = 0;
        String remaining =
            motoId.getRegistrar().getService();

        // Without a service string the placeholder goes through the wrapping loop as a single
        // segment.
        if (remaining == null) {
            remaining = "(NotSetYet)";
        }

        String lineBuffer = "";

        // Each pass takes one segment up to and including the next comma and either appends it to
        // the current line or starts a new line with it. Segments are never split, so one wider
        // than the screen stays on a line of its own.
        while (remaining.length()>0) {
            int commaPos =
                remaining.indexOf(',');

            String segment;

            if (commaPos<0) {
                segment = remaining;
                remaining = "";
            }
            else {
                // Stepping past the comma keeps it at the end of the segment, so "a,b" yields "a,"
                // and then "b" and no comma is lost.
                commaPos++;
                segment =
                    remaining.substring(0, commaPos);
                remaining =
                    remaining.substring(commaPos);
            }

            int segmentWidth =
                this.font.stringWidth(segment);

            // A two-pixel margin is kept. On a 100-pixel screen with segment widths 40, 40 and 30,
            // the first two fit (xPos 80), but 80 + 30 > 98, so the first two are flushed as one
            // line and the third starts a new line with xPos 30. If the first segment alone
            // exceeds the limit, an empty line is flushed before it.
            if ((xPos + segmentWidth) > context.getScreenWidth() - 2) {
                this.wrappedLines
                    .addElement(lineBuffer);
                xPos = segmentWidth;
                lineBuffer = segment;
            }
            else {
                xPos += segmentWidth;
                lineBuffer += segment;
            }
        }

        // The loop only flushes a line on overflow, so the open line is added here; an empty
        // service string adds no line at all.
        if (lineBuffer.length()>0) {
            this.wrappedLines
                .addElement(lineBuffer);
        }
    }


    /**
     * Opens only an existing store (the false argument stops one being created) and reports its
     * record count and size. A missing store or any other failure leaves the "(label not found)"
     * text, for example "(RMS lib not found)".
     */
    private String describeRecordStore(String pLabel, String pName) {
        RecordStore store = null;
        String result = "(" + pLabel + " not found)";

        try {
            store =
                RecordStore
                    .openRecordStore(pName, false);

            result =
                pLabel
                + ": "
                + store.getNumRecords()
                + " recs, "
                + store.getSize()
                + " bytes"
                ;
        }
        catch (Throwable t) {
        }
        finally {
            // Closing in finally releases the store whether or not reading its statistics
            // succeeded; a failure while closing is ignored and the result already built is still
            // returned.
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Throwable t) {
                }
                finally {
                    store = null;
                }
            }
        }

        return result;
    }


    /**
     * No range check here: callers keep the page within 0 to 2, and refresh makes the context
     * repaint with the new page.
     */
    private void setPage(int pageNo) {
        this.pageIndex = pageNo;
        context.refresh();
    }

    public void paint(Graphics g) {

        // Fill background
        g.setColor(0);
        g.fillRect(
            0
            , 0
            , context.getWidth()
            , context.getHeight()
            );

        // Set font for all
        g.setFont(this.font);
        g.setColor(0xFFFFFF);


        int x = 1;
        int y = 1;
        String line = null;
        int fontY = this.font.getHeight();

		String info;


        final RegistrationManager registrar =
            motoId.getRegistrar();

        switch (this.pageIndex) {
            // Application and device page; lines alternate white and yellow, except the zh line,
            // which is cyan.
            case 0:

                line = motoId.getAppName();
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                line = motoId.getResources().getVersion();
                g.setColor(0xFFFF66);
                g.drawString( line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                info = "Langs: " + motoId.getResources().getOwner();
                g.setColor(0xFFFFFF);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // Zh flavor
                line = motoId.getResources().getBoolean((short) 40)
                    ? "May force to zh_CN"
                    : "Will never force to zh_CN"
                    ;
                g.setColor(0x66FFFF);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                line = motoId.getResources().getBuildDate().toString();
                g.setColor(0xFFFF66);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // Platform and screen size
                info = motoId.getPlatform();
                line = info + ";   ";
                line +=
                    String.valueOf(context.getWidth()) + " x "
                    + String.valueOf(context.getHeight());
                g.setColor(0xFFFFFF);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                info = motoId.getVersionInfo();
                g.setColor(0xFFFF66);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                info = this.localeInfo;
                g.setColor(0xFFFFFF);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;




                // IMEI
                info = motoId.getImei();

                // A missing identifier is replaced by a placeholder so its line is still drawn;
                // the IMSI and MSISDN below are handled the same way.
                if (info == null) {
                    info = "(no imei)";
                }
                g.setColor(0xFFFF66);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // IMSI
                info = motoId.getImsi();

                if (info == null) {
                    info = "(no imsi)";
                }

                g.setColor(0xFFFFFF);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // MSISDN

                info = motoId.getMsisdn();
                if (info == null) {
                    info = "(no msisdn)";
                }

                g.setColor(0xFFFF66);
                g.drawString(info, x, y, Graphics.TOP | Graphics.LEFT);

                break;

            case 1:
                // Registration Guid
                String guidString = registrar.getSubscriberId();
                int guidPos = -1;

                if (guidString == null) {
                    guidString = "(no guid)";
                    g.drawString(guidString, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                	// Finds the third dash by searching on from each previous one. For
                	// "12345678-1234-1234-1234-123456789abc" it lands at index 18, so the first
                	// line shows "12345678-1234-1234" and the second "-1234-123456789abc", both
                	// indented 10 pixels.
                	guidPos =
                    	guidString.indexOf('-');
                	guidPos =
                    	guidString.indexOf('-', guidPos + 1);
                	guidPos =
                    	guidString.indexOf('-', guidPos + 1);
                
                	// Split the guid at its third dash
                	String guidHost =
                    	guidString.substring(0, guidPos);
                	String guidRest =
                    	guidString.substring(guidPos);
                
                	g.drawString(guidHost, 10 + x, y, Graphics.TOP | Graphics.LEFT);
                	y += fontY;
                	g.drawString(guidRest, 10 + x, y, Graphics.TOP | Graphics.LEFT);
                }
                // This step follows either branch, so a missing id takes one line and a present id
                // takes two.
                y += fontY;

                g.setColor(0xFFFF66);
                line = "[" + registrar.getProxyHost() + "]";
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // Registration header name
                g.setColor(0xFFFFFF);
                g.drawString(
                    "pHeader [" + registrar.getProxyHeader() + "]"
                    , x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                // Registration value
                g.setColor(0xFFFF66);
                // There is no y step after this line: the loop below advances y before drawing
                // each wrapped line, so the first wrapped line lands directly underneath.
                g.drawString(
                    "pValue ["
                    + registrar.getHost() + "]"
                    , x, y, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFFFFFF);
                for (int pos=0; pos<this.wrappedLines.size(); pos++) {
                    line = (String)this
                        .wrappedLines.elementAt(pos);
                    y += fontY;
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                }

                y += fontY;

                // Record store statistics
                line = this.recordBufferInfo;
                g.setColor(0xFFFF66);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                line = this.rmsLibInfo;
                g.setColor(0xFFFFFF);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                line = this.rmsLibCaInfo;
                g.setColor(0xFFFF66);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);

                break;

            case 2:

                line = this.heapInfo;
                g.setColor(0xFFFF66);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;


                line =
                    "supports.audio.capture"
                    + " [ "
                    + motoId.readProperty("supports.audio.capture")
                    + " ]";
                g.setColor(0xFFFFFF);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                y += fontY;

                line =
                    "supports.recording"
                    + " [ "
                    + motoId.readProperty("supports.recording")
                    + " ]";
                g.setColor(0xFFFF66);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);

                // A null result and an empty array get separate messages; only a non-empty array
                // is laid out as a list.
                String[] formats = AudioRecorder.getSupportedEncodings();

                if (formats == null) {
                    line = "no audio encodings found";
                    y += fontY;
                    g.setColor(0xFFFFFF);
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else if (formats.length==0) {
                    line = "empty audio encodings";
                    y += fontY;
                    g.setColor(0xFFFFFF);
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    y += fontY;
                    line =
                        "audio encodings: "
                        + String.valueOf(formats.length);
                    g.setColor(0xFFFFFF);
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);

                    // Encodings flow left to right from x = 1 up to the canvas width minus 2,
                    // wrapping to a new line when the next one would pass that limit.
                    int currentLineX =
                        1;

                    int availableWidth =
                        context.getWidth() - 2;

                    int segmentWidth;
                    y += fontY;

                    for (int pos=0; pos<formats.length; pos++) {

                        // Strip the prefix and highlight shazam encodings
                        String segment =
                            formats[pos];
                        String headerPrefix =
                            "encoding=";

                        if (segment.startsWith(headerPrefix)) {
                            segment =
                                segment.substring(
                                    headerPrefix.length());
                        }

                        // Entries containing "shazam" are drawn in magenta; the rest alternate
                        // light blue and white by index, so neighbouring entries on one line stand
                        // apart.
                        if (segment.indexOf("shazam")>-1) {
                            g.setColor(0xFF66FF);
                        }
                        else if (pos%2==0) {
                            g.setColor(0xC0C0FF);
                        }
                        else {
                            g.setColor(0xFFFFFF);
                        }

                        segmentWidth =
                            this.font.stringWidth(segment);

                        // With availableWidth 238, currentLineX 220 and a segment 30 wide, 250 >
                        // 238, so the segment moves to x = 1 on the next line and currentLineX
                        // becomes 31.
                        if ((currentLineX + segmentWidth) > availableWidth) {
                            currentLineX = 1;
                            y += fontY;
                            g.drawString(segment, currentLineX, y, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            g.drawString(segment, currentLineX, y, Graphics.TOP | Graphics.LEFT);
                        }

                        currentLineX += segmentWidth;

                        // A ", " follows every entry but the last, and its width is added so the
                        // next entry starts after it.
                        if (pos < (formats.length-1)) {
                            line = ", ";
                            g.drawString(line, currentLineX, y, Graphics.TOP | Graphics.LEFT);
                            currentLineX += this.font.stringWidth(line);
                        }
                    }
                }



                line =
                    "last MIME: "
                    + motoId.getRecorder().getContentType();

                y += fontY;
                g.setColor(0xFFFFFF);
                g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
        }


        g.setFont(this.font);
        g.setColor(0xEEEEEE);

        // Paging hint at the bottom
        if (this.pageIndex==0) {
            // Page 0 can only move right and page 2 only left; any other value, including page 1,
            // gets the two-way hint, centred one pixel above the bottom edge.
            g.drawString(
                "Right for more"
                , (context.getScreenWidth() /2)
                , context.getScreenHeight() - 1
                , Graphics.BOTTOM | Graphics.HCENTER
                );
        }
        else if (this.pageIndex==2) {
            g.drawString(
                "Left for more"
                , (context.getScreenWidth() /2)
                , context.getScreenHeight() - 1
                , Graphics.BOTTOM | Graphics.HCENTER
                );
        }
        else {
            g.drawString(
                "Left/Right for more"
                , (context.getScreenWidth() /2)
                , context.getScreenHeight() - 1
                , Graphics.BOTTOM | Graphics.HCENTER
                );
        }

    }


	/**
	 * Soft keys are checked first, so a soft key that the device also maps to a LEFT or RIGHT game
	 * action opens settings instead of paging.
	 */
	public boolean keyPressed(int keyCode, int gameAction) {

		// Any soft key is handed to the application
		if (
            keyCode==context.getLeftKey()
            || keyCode==context.getRightKey()
            || keyCode==context.getBackKey()
            ) {

			motoId.showSettings();
			return(true);

		}
		else if (gameAction==Canvas.LEFT) {

			// Left and right presses are consumed even on the first or last page, where they do
			// nothing; only other keys return false.
			if (this.pageIndex>0) {
                setPage(this.pageIndex - 1);
			}
            return(true);
		}
		else if (gameAction==Canvas.RIGHT) {
			if (this.pageIndex<2) {
				setPage(this.pageIndex + 1);
            }
            return(true);
		}

		return(false);
	}


   	public boolean isFocusable() {
        return(false);
    }


    /**
     * Touches in the top 50 pixels open settings; below that, the left half of the screen pages
     * back and the right half pages forward. On a 240-wide screen, a tap at x = 100 goes back one
     * page if there is one. The touch is always reported as handled.
     */
    public boolean handleAction(int x, int y, short type) {
        if (y<50) {
            motoId.showSettings();
        }
        else if (x<(context.getScreenWidth() /2)) {
            if (this.pageIndex>0) {
            	setPage(this.pageIndex-1);
        	}
        }
        else if (this.pageIndex<2) {
            setPage(this.pageIndex+1);
        }
        return(true);
    }
}
