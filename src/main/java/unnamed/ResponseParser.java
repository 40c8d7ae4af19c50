/*
 * Reads one XML response from a stream and turns it into result fields that callers read through
 * getters once the constructor returns. The constructor wraps the stream in a reader and checks
 * the root element. A WML page is searched for a forward link, which is reported by throwing. Any
 * other root must be the expected response element, and the name of its first child picks one
 * handler per request type: recognition id, results, config, lists, subscriptions, prices, orders
 * or add-on sets. All handlers move the same pull parser forward, fill instance fields such as
 * currentTrack, tracks, config and the subscription vectors, and store failures in errorCode and
 * errorMessage. Most loops call checkTimeout, which turns an expired watchdog stream into a stored
 * error and so also stops the loops that test hasError.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * XML parser for API responses
 */
public class ResponseParser {

	/**
	 * Element names are compared with equals, so letter case matters. parseResponse dispatches on
	 * most of them, while REQUEST_IDENTIFIER and TRACK_ITEM are looked for deeper inside a
	 * response body.
	 */
	private static final String ERROR = "error";
	private static final String CONFIG_REQUEST = "requestConfig1";
	private static final String TAG_REQUEST = "doRecognition1";
	private static final String TRACK_REQUEST = "requestResults1";
	private static final String REQUEST_IDENTIFIER = "requestId";
	private static final String PAYMENT_REQUEST = "orderAddOn1";
	private static final String PAYMENT_INFO = "requestAddOnPrices1";
	private static final String CAPABILITIES_REQUEST = "requestAddOns1";
	private static final String ACCOUNT_REQUEST = "requestUserDetails1";
	private static final String AVAILABLE_LISTS_REQUEST = "requestAvailableLists1";
	private static final String TRACK_LIST_REQUEST = "requestList1";
	private static final String SUBSCRIPTION_REQUEST = "subscribeUser1";
	private static final String UNSUBSCRIPTION_REQUEST = "unsubscribeUser1";
	private static final String TRACK_ITEM = "track";

	/**
	 * Null means no error, and hasError tests only this field. Once setError, checkTimeout,
	 * parseError or the null-stream case sets it, every loop that checks hasError stops.
	 */
	private Integer errorCode;
	private String errorMessage;
	/**
	 * Text content of an error element. getErrorMessage appends it after a colon, and setError
	 * leaves it unchanged.
	 */
	private String errorDetail = null;
	/**
	 * Set by parseRequestId or parseRequestResults, or copied from another parser by
	 * copyRequestId. It stays 0 when the response carries no id.
	 */
	private long requestId;
	/**
	 * Track being filled by parseTrack. After a single-result response it holds the match, or null
	 * when the track element was empty. parseTrackItem resets it to null after each list entry.
	 */
	private Track currentTrack;
	private Hashtable config = null;
	private Vector availableLists = null;
	/**
	 * Values of the for, from and size attributes of a track list. forTime also gives the initial
	 * capacity of the tracks vector.
	 */
	private int fromTime, forTime, trackCount;
	private Vector tracks = null;
	/**
	 * Milliseconds since the epoch for the list date computed in parseTrackList.
	 */
	private long listDate;
	/**
	 * parseSubscriptionsRequest replaces all four of these vectors with empty ones before
	 * scanning.
	 */
	private Vector availableSubscriptions = null;
	private Vector activeSubscriptions = null;
	private Vector subscriptions = null;
	private Vector credits = null;
	private String subscribedTo;
	/**
	 * Keyed by trimmed add-on id and holding AddOnPrice values. The table is created on first use
	 * and is not cleared between price lists.
	 */
	private Hashtable addOnPrices;
	private String unsubscribedFrom;
	/**
	 * These three are assigned together, and only when an order contained a fulfilment element.
	 */
	private String orderCode, fulfilmentMode, fulfilmentData;  //- accept-order
	private Vector smoids;
	/**
	 * Optional. When it is set, parseTrackList reports the for value and parseTrackItem reports
	 * every list entry.
	 */
	private ItemListener trackListener = null;
	/**
	 * Kept so that checkTimeout can ask a WatchdogInputStream whether it has expired. It stays
	 * null when the constructor got no stream.
	 */
	private InputStream inputStream = null;

	//- normal parse, no item listener
	public ResponseParser(InputStream containedStream, String charset) throws IOException, ApiException {
		this(containedStream, charset, null);
	}

	/**
	 * Parses the whole response before returning, so every getter reflects a finished parse. A
	 * null stream throws nothing: it stores error 1300 and leaves all results empty. IOException
	 * and ApiException pass through unchanged, including the 1304 forward raised for WML pages. An
	 * XML error is stored with setError and rethrown as ApiException 1163. Any other throwable,
	 * such as a NumberFormatException from a non-numeric id, also becomes ApiException 1163 but
	 * leaves the stored error as it was.
	 */
	public ResponseParser(InputStream containedStream, String charset, ItemListener theListener)
	throws IOException, ApiException {
		if (containedStream == null) {
			errorCode = new Integer(1300);
			errorMessage = "Bad XML (no stream)";
			return;
		}

		inputStream = containedStream;
		trackListener = theListener;

		try {
			XmlPullParser parser = createParser(containedStream, charset);
			parseResponse(parser);
			//- finished (without errors)
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		} catch (ApiException ae) {
			ae.printStackTrace();
			throw ae;
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
			setError(xppe.getMessage());
			throw new ApiException(1163, xppe);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new ApiException(1163, t);
		}
	}

	/**
	 * Returns true only for an expired WatchdogInputStream, and in that case stores error 1164.
	 * Callers return at once, and because hasError is now true, outer loops that test it stop as
	 * well. Any other stream type never times out here.
	 */
	private boolean checkTimeout() {
		//- check if timeout happened (only for watchdog streams)
		if (!(inputStream instanceof WatchdogInputStream)) return false;
		if (!((WatchdogInputStream) inputStream).isExpired()) return false;
		errorCode = new Integer(1164);
		errorMessage = "Timed out";
		return true;
	}

	/**
	 * A null charset means UTF-8. An unsupported charset name falls back to the platform default
	 * encoding instead of failing.
	 */
	private XmlPullParser createParser(InputStream stream, String charset) throws XmlPullParserException {
		if (charset == null) {
			charset = "UTF-8";
		}

		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(stream, charset);
		} catch (UnsupportedEncodingException uee) {
			reader = new InputStreamReader(stream);
		}

		KXmlParser parser = new KXmlParser();
		parser.setInput(reader);
		return parser;
	}

	/**
	 * The first tag decides the format. A wml root, in any letter case, goes to parseWml.
	 * Otherwise require demands the expected response root and a start tag as its first child, and
	 * throws if either is absent; the constructor turns that into ApiException 1163.
	 */
	private void parseResponse(XmlPullParser parser) throws IOException, ApiException, XmlPullParserException {
		//- determine what type of XML response
		parser.nextTag();

		String tagName = parser.getName();
		if (tagName.equalsIgnoreCase("wml")) {
			parseWml(parser);
			return;
		}

		parser.require(XmlPullParser.START_TAG, null, "shazamResponse");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, null);

		// Only the unknown-element branch sets more, and it starts false, so the loop ends after
		// any known handler. A run of unknown elements is skipped until a known element or a
		// non-start event follows.
		boolean more = false;
		do {
			tagName = parser.getName();
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				if (!skipElement(parser)) return;
			} else if (ERROR.equals(tagName)) {
				parseError(parser);
			} else if (CONFIG_REQUEST.equals(tagName)) {
				parseConfigRequest(parser);
			} else if (TAG_REQUEST.equals(tagName)) {
				parseRequestId(parser);
			} else if (TRACK_REQUEST.equals(tagName)) {
				parseRequestResults(parser);
			} else if (PAYMENT_INFO.equals(tagName)) {
				parseAddOnPricesRequest(parser);
			} else if (PAYMENT_REQUEST.equals(tagName)) {
				parseOrderRequest(parser);
			} else if (CAPABILITIES_REQUEST.equals(tagName)) {
				parseSmoidsRequest(parser);
			} else if (TRACK_LIST_REQUEST.equals(tagName)) {
				parseTrackList(parser);
			} else if (AVAILABLE_LISTS_REQUEST.equals(tagName)) {
				parseAvailableLists(parser);
			} else if (ACCOUNT_REQUEST.equals(tagName)) {
				parseSubscriptionsRequest(parser);
			} else if (SUBSCRIPTION_REQUEST.equals(tagName)) {
				parseSubscribedTo(parser);
			} else if (UNSUBSCRIPTION_REQUEST.equals(tagName)) {
				parseUnsubscribedFrom(parser);
			} else {
				//- unknown response: skip it, go on if another element follows
				if (!skipElement(parser)) return;
				more = (parser.nextTag() == XmlPullParser.START_TAG);
			}
		} while (more);
	}

	/**
	 * The code attribute must be a decimal integer. A missing code stores error 1301 with a fixed
	 * message. A non-numeric code throws NumberFormatException, which the constructor wraps as
	 * ApiException 1163. The message attribute may be null.
	 */
	private void parseError(XmlPullParser parser) throws IOException, XmlPullParserException {
		String code = parser.getAttributeValue(null, "code");
		if (code == null) {
			errorCode = new Integer(1301);
			errorMessage = "Bad XML (no code attribute)";
		} else {
			errorCode = new Integer(Integer.parseInt(code));
			errorMessage = parser.getAttributeValue(null, "message");
		}

		// Only text that follows the error start tag directly becomes the detail;
		// nested markup leaves it null.
		if (parser.next() == XmlPullParser.TEXT) {
			errorDetail = parser.getText();
		}
	}

	/**
	 * Scans forward from the current event, through any nesting, to the first requestId start tag
	 * and reads its id attribute as a long. If the document ends without one, requestId keeps its
	 * value and no error is stored.
	 */
	private void parseRequestId(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		do {
			if (checkTimeout()) return;
			if ((eventType == XmlPullParser.START_TAG) && REQUEST_IDENTIFIER.equals(parser.getName())) {
				String id = parser.getAttributeValue(null, "id");
				if (id == null) {
					setError("Bad XML (no id attribute)");
					return;
				}
				requestId = Long.parseLong(id);
				return;
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * The element right after the response element's start tag must be request with a requestId
	 * attribute. After that, the first track start tag found anywhere later is taken as the
	 * result.
	 */
	private void parseRequestResults(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType;

		//- skip to the <request> element
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "request");
		String requestIdText = parser.getAttributeValue(null, "requestId");
		// A missing requestId stores an error instead of throwing, and requestId keeps its
		// previous value.
		if (requestIdText == null) {
			setError("Bad XML (no requestId attribute)");
			return;
		}
		requestId = Long.parseLong(requestIdText);

		//- kick off the search for a track element...
		eventType = parser.next();

		//- and search either for track element, or end of document (no track found), or error
		do {
			if (checkTimeout()) return;
			if ((eventType == XmlPullParser.START_TAG) && TRACK_ITEM.equals(parser.getName())) {
				//- if empty element, then <track/>: no match
				if (!parser.isEmptyElementTag()) {
					parseTrack(parser);
				}
				return;
			}
			eventType = parser.next();

		} while ((eventType != XmlPullParser.END_DOCUMENT) && !hasError());
	}

	/**
	 * Builds a new currentTrack from a track start tag. A missing id throws. rank defaults to 0
	 * but throws on non-numeric text. Each child is reached with nextTag, and the loop ends on the
	 * first end tag met at this level.
	 */
	private void parseTrack(XmlPullParser parser) throws IOException, XmlPullParserException {
		currentTrack = new Track();

		String id = parser.getAttributeValue(null, "id");
		if (id == null) {
			throw new XmlPullParserException("Bad XML (no id attribute (for track))");
		}
		currentTrack.setId(Long.parseLong(id));
		int rank = parseIntAttribute(parser, "rank", 0);  // server ranking
		currentTrack.setRank(rank);

		//- parse the track's child elements
		int eventType;
		do {
			if (checkTimeout()) return;

			eventType = parser.nextTag();
			// The handlers below consume the text and end tags inside each child. An end tag here
			// therefore skips the dispatch and ends the loop through the while test.
			if (eventType != XmlPullParser.START_TAG) continue;

			String tagname = parser.getName();

			if ("ttitle".equals(tagname)) {
				// nextText leaves the parser on the child's end tag, so the next nextTag lands on
				// the following sibling or on the track's end tag.
				currentTrack.setTitle(parser.nextText());

			} else if ("tsubtitle".equals(tagname)) {
				currentTrack.setSubtitle(parser.nextText());

			} else if ("tartists".equals(tagname)) {
				if (!parser.isEmptyElementTag()) {
					parseArtists(parser);
				}
			} else if ("tlabel".equals(tagname)) {
				currentTrack.setLabel(parseNamedItem(parser));
			} else if ("tproduct".equals(tagname)) {
				currentTrack.setProduct(parseNamedItem(parser));

			} else if ("tgenre".equals(tagname)) {  //- Track Genres
				// A genre must open with tparentGenre. After it, nextTag gives either an optional
				// tsubGenre start tag or the tgenre end tag. A tsubGenre needs one more nextTag to
				// reach that end tag.
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "tparentGenre");
				currentTrack.setGenre(parseNamedItem(parser));

				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					parser.require(XmlPullParser.START_TAG, null, "tsubGenre");
					currentTrack.setSubGenre(parseNamedItem(parser));

					parser.nextTag();
				}
			} else if ("tcoverart".equals(tagname)) {
				parseCoverArt(parser);
			} else if ("tthumbart".equals(tagname)) {
				parseThumbArt(parser);

			} else if ("addOns".equals(tagname)) {
				parseAddOns(parser);

			} else if ("products".equals(tagname)) {
				parseProducts(parser);

			} else if ("extended".equals(tagname)) {  //- extended info: links, flags and shareId
				parseExtended(parser);

			} else {
				skipElement(parser);
			}

		} while ((eventType != XmlPullParser.END_TAG) && !hasError());
	}

	private void parseCoverArt(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- store as base64 image data, or as http url

		String encoding = parser.getAttributeValue(null, "encoding");
		// With a base64 encoding attribute, the text is stored as it is. Any other encoding, or
		// none, treats the text as a URL. The URL is kept only when it is not blank and starts
		// with http, a prefix test that also accepts https.
		if ("base64".equals(encoding)) {
			currentTrack.setEncodedData(parser.nextText());
			return;

		} else {
			String url = parser.nextText();
			if ((url == null) || (url.trim().length() <= 0)) return;

			if (!url.startsWith("http")) {
				return;
			}
			currentTrack.setUrl(url);		//- for http image
		}
	}

	private void parseThumbArt(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- same as cover art, for the thumbnail

		String encoding = parser.getAttributeValue(null, "encoding");
		// Same rules as parseCoverArt, but only the thumbnail setters are written, so the cover
		// art fields stay as they were.
		if ("base64".equals(encoding)) {
			currentTrack.setThumbArtData(parser.nextText());
			return;

		} else {
			String url = parser.nextText();
			if ((url == null) || (url.trim().length() <= 0)) return;

			if (!url.startsWith("http")) {
				return;
			}
			currentTrack.setThumbArtUrl(url);		//- for http image
		}
	}

	/**
	 * Called on the tartists start tag. Each tartist with an id becomes an ArtistBean built from
	 * the numeric id, the element text and the optional art attribute. The loop stops at the first
	 * end tag that nextTag returns, which after the last artist is the tartists end tag.
	 */
	private void parseArtists(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.nextTag();

		do {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("tartist".equals(tag)) {
					String id = parser.getAttributeValue(null, "id");
					if (id != null) {
						String art = parser.getAttributeValue(null, "art");  // artwork for the artist
						String name = parser.nextText();

						ArtistBean artist = new ArtistBean(Long.parseLong(id), name);
						artist.setArtwork(art);
						currentTrack.addArtist(artist);
					}
				}
			}

			eventType = parser.nextTag();

		} while (eventType != XmlPullParser.END_TAG);
	}

	/**
	 * Loops until the addOns end tag or the end of the document. Each addOn goes through
	 * parseAddOn, which leaves the parser on the addOn end tag, so the nextTag at the bottom moves
	 * to the next sibling. Any other child is skipped as a whole.
	 */
	private void parseAddOns(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.nextTag();
		String tag = parser.getName();

		while ((eventType != XmlPullParser.END_DOCUMENT) && (eventType != XmlPullParser.END_TAG || !"addOns".equals(tag))){
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "addOn".equals(tag)) {
				AddonBean addOn = parseAddOn(parser);
				currentTrack.addAddOn(addOn);

			} else {
				skipElement(parser);
			}

			eventType = parser.nextTag();
			tag = parser.getName();
		}
	}

	/**
	 * addOnId becomes the name, and the typeId and typeName pair becomes the payload, which is
	 * null when typeId is missing. A content element is read only when it is the first child; it
	 * gives the MIME type and the href text. The method returns on the first addOn end tag, at the
	 * end of the document, or on a timeout.
	 */
	private AddonBean parseAddOn(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "addOn");

		AddonBean addOn = new AddonBean();
		addOn.setName(parser.getAttributeValue(null, "addOnId"));
		addOn.setPayload(parseNamedRef(parser, "typeId", "typeName"));

		int eventType = parser.nextTag();
		if ((eventType == XmlPullParser.START_TAG) && "content".equals(parser.getName())) {
			addOn.setMimeType(parser.getAttributeValue(null, "type"));
			addOn.setHref(parser.nextText());
			parser.nextTag();
		}

		//- skip to the end of the addOn element
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.END_DOCUMENT) break;
			if (checkTimeout()) break;

			if ((type == XmlPullParser.END_TAG) && "addOn".equals(parser.getName())) break;
			type = parser.next();
		} while (true);

		return addOn;
	}

	//- **** track variations
	private void parseProducts(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Reads consecutive product elements, and any other element name at this level fails
		// require. Each product's id attribute is parsed as a long. Its upc attribute goes to
		// setTitle, the ptitle text goes to setVendor, and the text of each partists child goes to
		// addItem. The outer loop ends when nextTag after a product returns the products end tag.
		int eventType = parser.nextTag();
		String tag;

		while (eventType == XmlPullParser.START_TAG) {
			if (checkTimeout()) return;

			parser.require(XmlPullParser.START_TAG, null, "product");

			//- read parameters
			ProductBean product = new ProductBean();
			product.setProductId(Long.parseLong(parser.getAttributeValue(null, "id")));
			product.setTitle(parser.getAttributeValue(null, "upc"));

			do {
				if (checkTimeout()) return;

				eventType = parser.nextTag();
				// nextText, the partists require and skipElement each consume their child's end
				// tag. The first end tag seen here is therefore the product's own, which the
				// require below checks.
				if (eventType != XmlPullParser.START_TAG) continue;

				tag = parser.getName();
				if ("ptitle".equals(tag)) {
					product.setVendor(parser.nextText());
				} else if ("partists".equals(tag)) {
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String name = parser.nextText();
						product.addItem(name);
					}
					parser.require(XmlPullParser.END_TAG, null, "partists");
				} else {
					skipElement(parser);
				}
			} while (eventType != XmlPullParser.END_TAG);

			parser.require(XmlPullParser.END_TAG, null, "product");

			//- add product to track
			currentTrack.addProduct(product);

			eventType = parser.nextTag();
		}
	}

	/**
	 * Handles links, flags and shareId children until nextTag returns an end tag. Under links,
	 * each child's tag name becomes the link target, its type attribute the text and its content
	 * the title.
	 */
	private void parseExtended(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tag;
		int eventType = parser.nextTag();

		while ((eventType == XmlPullParser.START_TAG) && !hasError()) {
			if (checkTimeout()) return;

			tag = parser.getName();

			if ("links".equals(tag)) {
				int linkType = parser.nextTag();

				while ((linkType == XmlPullParser.START_TAG) && !hasError()) {
					if (checkTimeout()) return;

					LinkBean link = new LinkBean();
					tag = parser.getName();
					link.setTarget(tag);
					link.setText(parser.getAttributeValue(null, "type"));
					link.setTitle(parser.nextText());

					currentTrack.addLink(link);
					linkType = parser.nextTag();
				}
			} else if ("flags".equals(tag)) {
				//- track flags are not used
				skipElement(parser);

			} else if ("shareId".equals(tag)) {
				// Only the first message child is read: its language attribute and, if text
				// follows directly, its text. skipElement then consumes up to the message end tag,
				// and the search stops.
				int shareType = parser.nextTag();

				do {
					if (checkTimeout()) return;

					if ((shareType == XmlPullParser.START_TAG) && "message".equals(parser.getName())) {
						currentTrack.setShareLanguage(parser.getAttributeValue(null, "language"));
						if (parser.next() == XmlPullParser.TEXT) {
							currentTrack.setShareMessage(parser.getText());
						}
						skipElement(parser);	//- end tag
						break;
					}

					shareType = parser.nextTag();
				} while (shareType != XmlPullParser.END_TAG);

			} else {
				skipElement(parser);
			}

			eventType = parser.nextTag();
		}
	}

	//- **** support functions
	private static ContentRef parseNamedItem(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Returns null without reading the text when the id attribute is absent. Otherwise it
		// pairs the numeric id with the element text and leaves the parser on the end tag.
		String id = parser.getAttributeValue(null, "id");
		if (id == null) {
			return null;
		}

		ContentRef data = new ContentRef();
		data.setKey(Long.parseLong(id));
		data.setName(parser.nextText());

		return data;
	}

	private static ContentRef parseNamedRef(XmlPullParser parser, String idAttr, String nameAttr) {
		// Reads attributes only and does not move the parser. The name may be null, but a missing
		// id gives a null result.
		String id = parser.getAttributeValue(null, idAttr);
		String name = parser.getAttributeValue(null, nameAttr);
		if (id == null) return null;

		ContentRef ref = new ContentRef();
		ref.setKey(Long.parseLong(id));
		ref.setName(name);
		return ref;
	}

	protected boolean skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser must sit on a start tag on entry. Start and end tags track depth, and the
		// method returns once the matching end tag is consumed. The end of the document gives false.
		int nesting = 1;
		do {
			//- on timeout the error is already set; stop skipping
			if (checkTimeout()) break;

			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				nesting++;
				break;
			case XmlPullParser.END_TAG:
				nesting--;
				break;
			case XmlPullParser.END_DOCUMENT:
				return false;
			}
		} while (nesting > 0);
		// Also reached after a timeout break, when the matching end tag has not yet been consumed.
		return true;
	}

	/**
	 * A missing attribute gives defaultValue. Text that Integer.parseInt rejects throws an
	 * exception naming the attribute, so rank="x" gives Bad XML (invalid rank number). A present
	 * value equal to the default looks the same as a missing one, so for="-1" is rejected just
	 * like a missing for.
	 */
	private static int parseIntAttribute(XmlPullParser parser, String attrName, int defaultValue)
	throws XmlPullParserException {
		int value = defaultValue;
		String valueText = parser.getAttributeValue(null, attrName);
		if (valueText != null) {
			try {
				value = Integer.parseInt(valueText);
			} catch (Exception e) {
				throw new XmlPullParserException("Bad XML (invalid " + attrName + " number)");
			}
		}
		return value;
	}

	/**
	 * Accepts only lengths 10 and 19. It reads digits at fixed positions as YYYY-MM-DD and, for
	 * length 19, hh:mm:ss from positions 11, 14 and 17; the separator characters are not checked.
	 * Any other length gives null, while bad digits throw. The Calendar starts from the current
	 * time, so fields not set here, including milliseconds, keep the current values.
	 */
	private static Date parseDate(String dateText) throws XmlPullParserException {
		if (dateText == null) return null;
		int len = dateText.length();
		if ((len != 10) && (len != 19)) {
			return null;
		}
		Date date = null;

		try {
			int year = Integer.parseInt(dateText.substring(0,4));
			int month = Integer.parseInt(dateText.substring(5,7));
			int day = Integer.parseInt(dateText.substring(8,10));
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			// Calendar months start at 0, so the text 07 sets MONTH to 6.
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			if (len == 19) {
				int hour = Integer.parseInt(dateText.substring(11,13));
				int minute = Integer.parseInt(dateText.substring(14,16));
				int second = Integer.parseInt(dateText.substring(17,19));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, second);
			}
			date = cal.getTime();
		} catch (Exception e) {
			throw new XmlPullParserException("Bad XML (invalid date " + dateText + ")");
		}
		return date;
	}

	//- **** global functions
	public boolean hasError() {
		// True once an error code is stored. No method here sets errorCode back to null.
		return errorCode != null;
	}

	public void setError(String errorMsg) {
		// Always stores code 1163 with the given message, and keeps errorDetail as it was.
		this.errorCode = new Integer(1163);
		this.errorMessage = errorMsg;
	}

	public int getErrorCode() {
		// Returns 0 when no error is stored.
		return (errorCode == null ? 0 : errorCode.intValue());
	}

	public String getErrorMessage() {
		// Joins the message and the detail with a colon and a space, so message m and detail d
		// give "m: d". A null message adds nothing, so a detail alone gives ": d".
		StringBuffer buffer = new StringBuffer((errorMessage == null) ? "" : errorMessage);
		if (errorDetail != null) {
			buffer.append(": ");
			buffer.append(errorDetail);
		}
		return buffer.toString();
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void copyRequestId(ResponseParser source) {
		// Overwrites this parser's id with the one another parser read.
		this.requestId = source.getRequestId();
	}

	public long getRequestId() {
		return requestId;
	}

	public Track getTrack() {
		return currentTrack;
	}

	/**
	 * Clears config, then passes every elements start tag up to the end of the document to
	 * parseConfigElements, which itself reads on to the end. A response without an elements tag
	 * leaves config null and hasConfig false.
	 */
	private void parseConfigRequest(XmlPullParser parser) throws IOException, XmlPullParserException {
		config = null;

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "elements".equals(parser.getName())) parseConfigElements(parser);
		}
	}

	/**
	 * Collects every config start tag from here to the end of the document, not only those nested
	 * in elements. Entries missing a key or a value are skipped. A repeated key keeps its last
	 * value, because Hashtable.put replaces the old one.
	 */
	private void parseConfigElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (config == null) config = new Hashtable();

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "config".equals(parser.getName())) {
				String key = parser.getAttributeValue(null, "key");
				String value = parser.getAttributeValue(null, "value");
				if ((key == null) || (value == null)) continue;
				config.put(key, value);
			}
		}
	}

	public boolean hasConfig() {
		if (config == null) return false;
		return (config.size() > 0);
	}

	/**
	 * Returns null for a null key, for no config or for an unknown key. The catch turns a failed
	 * cast into null.
	 */
	public String getConfig(String key) {
		if (key == null) return null;
		if (!hasConfig()) return null;
		String value = null;
		try {
			value = (String) config.get(key);
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	/**
	 * -1 means no usable value. A missing key makes getConfig return null, which Integer.parseInt
	 * rejects just like non-numeric text. So "30" gives 30, and both "abc" and a missing key give
	 * -1.
	 */
	public int getConfigInt(String key) {
		int num = -1;
		try {
			num = Integer.parseInt(getConfig(key));
		} catch (Exception e) {
			num = -1;
		}
		return num;
	}

	/**
	 * The element after the response element must be request. A missing lists element stores an
	 * error, but an empty lists element gives an empty vector and no error.
	 */
	private void parseAvailableLists(XmlPullParser parser) throws IOException, XmlPullParserException {
		availableLists = null;

		//- skip to the <request> element
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "request");

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "lists".equals(parser.getName())) {
				parseListEntries(parser);
			}
		}

		if (availableLists == null) {
			setError("Bad XML (no lists)");
			return;
		}
	}

	/**
	 * Reads every list start tag up to the end of the document into PropertyEntry objects. id and
	 * name are required: the first one missing stores an error and stops, keeping the entries
	 * already added. icon and refreshPeriod may be null.
	 */
	private void parseListEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (availableLists == null) availableLists = new Vector(3);

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "list".equals(parser.getName())) {
				String id = parser.getAttributeValue(null, "id");
				String name = parser.getAttributeValue(null, "name");
				String imageUrl = parser.getAttributeValue(null, "icon");
				String period = parser.getAttributeValue(null, "refreshPeriod");

				if (id == null) {
					setError("Bad XML (Available List XML (no ID))");
					return;
				}
				if (name == null) {
					setError("Bad XML (Available List XML (no name))");
					return;
				}

				PropertyEntry list = new PropertyEntry(id, name, imageUrl, period);
				availableLists.addElement(list);
			}
		}
	}

	/**
	 * Requires a request element with integer for and from attributes, and throws when either is
	 * missing, invalid or literally -1. The listener hears the for value before from is checked.
	 */
	private void parseTrackList(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- skip to the <request> element
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "request");

		forTime = parseIntAttribute(parser, "for", -1);
		if (forTime == -1) {
			throw new XmlPullParserException("Bad XML (invalid for)");
		}
		if (trackListener != null) {
			trackListener.onIndexChanged(forTime);
		}

		fromTime = parseIntAttribute(parser, "from", -1);
		if (fromTime == -1) {
			throw new XmlPullParserException("Bad XML (invalid from)");
		}

		//- list date: 02:00 on the day after the coming Monday
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		Date nowDate = new Date(now);
		cal.setTime(nowDate);
		// Steps forward one day at a time until the calendar reports Monday, and takes no step
		// when today is already Monday. From a Wednesday it moves 5 days to Monday, and the extra
		// day below gives Tuesday at 02:00:00.000. So a Monday gives the next day, and a Tuesday
		// gives the Tuesday a week later.
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			now += 86400000L;
			nowDate.setTime(now);
			cal.setTime(nowDate);
		}
		nowDate.setTime(now + 86400000L);
		cal.setTime(nowDate);
		cal.set(Calendar.HOUR_OF_DAY, 2);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		listDate = cal.getTime().getTime();

		// Both are reset for each list. parseList then takes trackCount from the size attribute,
		// and forTime only sets the vector's starting capacity, since the vector grows as needed.
		trackCount = 0;
		tracks = new Vector(forTime);

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "list".equals(parser.getName())) {
				parseList(parser);
			}
		}
	}

	private void parseList(XmlPullParser parser) throws IOException, XmlPullParserException {
		// size is required, and a missing value or -1 throws. After that, every tracks start tag
		// up to the end of the document is passed to parseTracks.
		trackCount = parseIntAttribute(parser, "size", -1);
		if (trackCount == -1) {
			throw new XmlPullParserException("Bad XML (invalid size)");
		}

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "tracks".equals(parser.getName())) {
				parseTracks(parser);
			}
		}
	}

	private void parseTracks(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- expect a list of tracks

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;
			if (!RomeClient.isActive()) return;

			if ((eventType == XmlPullParser.START_TAG) && TRACK_ITEM.equals(parser.getName())) {
				parseTrackItem(parser);
			}
		}
	}

	private void parseTrackItem(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- just grab the track using the same parsing as a single result
		parseTrack(parser);

		// Tracks without a title are not added, but the listener still hears of them with the
		// unchanged count. A titled track followed by an untitled one gives onItemChanged(1,
		// first) and then onItemChanged(1, second).
		if (currentTrack.getTitle() != null) {
			tracks.addElement(currentTrack);
		}

		if (trackListener != null) {
			trackListener.onItemChanged(tracks.size(), currentTrack);
		}
		// Cleared so that getTrack returns null after a list response.
		currentTrack = null;
	}

	private void parseSubscriptionsRequest(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Fresh vectors on each call, so results from earlier parsing are dropped. The scan runs
		// to the end of the document and passes each of the four container tags to its own reader.
		// Other tags are passed over one event at a time.
		availableSubscriptions = new Vector(1);
		activeSubscriptions = new Vector(1);
		subscriptions = new Vector(1);
		credits = new Vector(1);

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType != XmlPullParser.START_TAG) continue;

			String tag = parser.getName();

			if ("availableSubscriptions".equals(tag)) {
				parseAvailableSubscriptions(parser);

			} else if ("activeSubscriptions".equals(tag)) {
				parseActiveSubscriptions(parser);

			} else if ("subscriptions".equals(tag)) {
				parseSubscriptionList(parser);

			} else if ("credits".equals(tag)) {
				parseCredits(parser);
			}
		}
	}

	/**
	 * Depth counting starts on the container start tag, which raises level to 1, and the method
	 * returns when the container's end tag brings level back to 0. The text right after a
	 * description tag becomes the guid of the most recent subscription. A description that comes
	 * before any subscription is ignored.
	 */
	private void parseAvailableSubscriptions(XmlPullParser parser) throws IOException, XmlPullParserException {
		Article article = null;
		int level = 0;

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;

				if (tag.equals("subscription")) {
					article = parseSubscription(parser);
					availableSubscriptions.addElement(article);

				} else if (tag.equals("description")) {
					if (article != null) {
						parser.next();
						article.setGuid(parser.getText());
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * Uses the same depth counting. Subscriptions are appended to activeSubscriptions, and a
	 * bundle's nested subscriptions become children of the subscription read just before the
	 * bundle.
	 */
	private void parseActiveSubscriptions(XmlPullParser parser) throws IOException, XmlPullParserException {
		Article article = null;
		int level = 0;

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;
				if (tag.equals("subscription")) {
					article = parseSubscription(parser);
					activeSubscriptions.addElement(article);

				} else if (tag.equals("bundle")) {
					parseBundle(article, parser);
					level--;		//- bundle end tag already consumed
					if (level <= 0) return;
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * Counts depth from the bundle start tag and returns after consuming its end tag. This is why
	 * the caller lowers its own level after the call.
	 */
	private void parseBundle(Article article, XmlPullParser parser) throws IOException, XmlPullParserException {
		int level = 0;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;
				if (tag.equals("subscription")) {
					article.addChild(parseSubscription(parser));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * Uses the same depth counting over the subscriptions container and appends each subscription
	 * to subscriptions. Other nested tags only change the depth.
	 */
	private void parseSubscriptionList(XmlPullParser parser) throws IOException, XmlPullParserException {
		Article article = null;
		int level = 0;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {

				String tag = parser.getName();

				level++;
				if (tag.equals("subscription")) {
					article = parseSubscription(parser);
					subscriptions.addElement(article);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * parseCredit reads each credit whole and returns on its end tag, so the depth step for the
	 * credit is undone here.
	 */
	private void parseCredits(XmlPullParser parser) throws IOException, XmlPullParserException {
		int level = 0;

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;
				if (tag.equals("credit")) {
					parseCredit(parser);
					level--;		//- credit end tag already consumed
					if (level <= 0) return;
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	private void parseCredit(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The TagRecord is built from the credit's attributes and stored before its children are
		// scanned, so a credit is kept even without redeemAgainst. Each redeemAgainst adds its
		// serviceProduct entries to it.
		TagRecord credit = parseCreditEntry(parser);
		credits.addElement(credit);
		int level = 0;

		for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;
				if (tag.equals("redeemAgainst")) {
					parseRedeemAgainst(credit, parser);
					level--;		//- redeemAgainst end tag already consumed
					if (level <= 0) return;
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * Depth-counted like parseBundle. Each serviceProduct inside adds a TextFields built from its
	 * attributes.
	 */
	private void parseRedeemAgainst(TagRecord credit, XmlPullParser parser) throws IOException, XmlPullParserException {
		int level = 0;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				level++;
				if (tag.equals("serviceProduct")) {
					credit.addListener(parseServiceProduct(parser));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	/**
	 * Maps attributes onto the Article setters as they stand. id, state and stateCode are strings;
	 * typeId is an integer that defaults to -1; stateDate and renewalDate go through parseDate;
	 * amount stays text. The parser is not moved.
	 */
	private Article parseSubscription(XmlPullParser parser) throws XmlPullParserException {
		Article article = new Article();
		article.setTitle(parser.getAttributeValue(null, "id"));
		article.setAuthor(parser.getAttributeValue(null, "state"));
		article.setSummary(parser.getAttributeValue(null, "stateCode"));
		article.setPriority(parseIntAttribute(parser, "typeId", -1));
		article.setLink(parser.getAttributeValue(null, "typeName"));
		article.setPublished(parseDate(parser.getAttributeValue(null, "stateDate")));
		article.setUpdated(parseDate(parser.getAttributeValue(null, "renewalDate")));
		article.setNote(parser.getAttributeValue(null, "amount"));
		return article;
	}


	/**
	 * availableUnits and totalUnits default to -1 when absent. expiryDate goes through parseDate,
	 * so an unexpected length gives null.
	 */
	private TagRecord parseCreditEntry(XmlPullParser parser) throws XmlPullParserException {
		TagRecord credit = new TagRecord();
		credit.setTitle(parser.getAttributeValue(null, "id"));
		credit.setArtist(parser.getAttributeValue(null, "subscriptionId"));
		credit.setTrackNumber(parseIntAttribute(parser, "availableUnits", -1));
		credit.setDuration(parseIntAttribute(parser, "totalUnits", -1));
		credit.setReleaseDate(parseDate(parser.getAttributeValue(null, "expiryDate")));
		return credit;
	}

	/**
	 * Reads attribute values only, and each of them may be null.
	 */
	private TextFields parseServiceProduct(XmlPullParser parser) {
		TextFields product = new TextFields();
		product.setTarget(parser.getAttributeValue(null, "typeId"));
		product.setText(parser.getAttributeValue(null, "typeName"));
		product.setTitle(parser.getAttributeValue(null, "addOnTypeId"));
		return product;
	}

	/**
	 * Finds the first subscribedTo start tag anywhere later and takes its subscriptionId. A
	 * missing tag or attribute throws, and the constructor turns that into ApiException 1163. A
	 * timeout returns first, leaving the field null with error 1164 stored.
	 */
	private void parseSubscribedTo(XmlPullParser parser) throws IOException, XmlPullParserException {
		subscribedTo = null;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("subscribedTo")) {
				subscribedTo = parser.getAttributeValue(null, "subscriptionId");
				break;
			}
		}
		if (subscribedTo == null) {
			throw new XmlPullParserException("Bad XML (no subscription id)");
		}
	}

	/**
	 * Works like parseSubscribedTo, but looks for the unsubscribedFrom tag.
	 */
	private void parseUnsubscribedFrom(XmlPullParser parser) throws IOException, XmlPullParserException {
		unsubscribedFrom = null;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("unsubscribedFrom")) {
				unsubscribedFrom = parser.getAttributeValue(null, "subscriptionId");
				break;
			}
		}
		if (unsubscribedFrom == null) {
			throw new XmlPullParserException("Bad XML (no unsubscribedFrom)");
		}
	}

	//- **** major function calls
	//- - Payment Info
	private void parseAddOnPricesRequest(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- prices: addOnId=>amount
		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			// Starting with next() moves past the current start tag. Only the first addOns element
			// found is read, and the method returns right after it.
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && "addOns".equals(parser.getName())) {
				parseAddOnPriceList(parser);
				return;
			}
		}
	}

	/**
	 * Depth-counted from the addOns start tag. Each addOn with a non-blank id is stored under its
	 * trimmed id, so " 12 " is stored as "12", and a later duplicate replaces the earlier entry.
	 * Entries with no id or a blank id are dropped.
	 */
	private void parseAddOnPriceList(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (addOnPrices == null) addOnPrices = new Hashtable();
		int level = 0;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				level++;

				if (tag.equals("addOn")) {
					AddOnPrice price = parseAddOnPrice(parser);
					if (price != null) addOnPrices.put(price.getId(), price);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level <= 0) return;
			}
		}
	}

	private AddOnPrice parseAddOnPrice(XmlPullParser parser) {
		String id = parser.getAttributeValue(null, "id");
		// amount is kept as text and may be null. Only the id decides whether an entry is made.
		String price = parser.getAttributeValue(null, "amount");			// String
		if (id == null) return null;
		id = id.trim();
		if (id.length() == 0) return null;

		return new AddOnPrice(id, price);
	}

	//- - Accept data
	private void parseOrderRequest(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			// Passes the first order element to parseOrderFulfilment and stops. A response without
			// one leaves the order fields unchanged.
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && ("order".equals(parser.getName()))) {
				parseOrderFulfilment(parser);
				return;
			}
		}
	}

	private void parseOrderFulfilment(XmlPullParser parser) throws IOException, XmlPullParserException {
		//- parse data related to an order request
		//	- contains order code and fulfilment details

		String code = parser.getAttributeValue(null, "code");
		String mode = null;
		String data = null;

		// level counts depth below order, so the order's own end tag drives it to -1 and ends the
		// loop. For an order with one fulfilment holding text, the fulfilment start raises level
		// to 1, its end lowers it to 0, and the order end gives -1.
		boolean found = false;
		int level = 0;

		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;
			if (eventType == XmlPullParser.START_TAG) {
				level++;
				if ("fulfilment".equals(parser.getName())) {
					found = true;
					mode = parser.getAttributeValue(null, "mode");
					// Data is set only when text follows the fulfilment tag directly. The end tag of
					// an empty fulfilment element is counted here.
					int nextType = parser.next();
					if (nextType == XmlPullParser.TEXT) {
						data = parser.getText();
					} else if (nextType == XmlPullParser.END_TAG) {
						level--;
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (--level < 0) break;
			}
		}

		// The fields change only when a fulfilment was seen. A timeout returns before anything is
		// stored.
		if (found) {
			orderCode = code;
			fulfilmentMode = mode;
			fulfilmentData = data;
		}
	}

	private void parseSmoidsRequest(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Only the first smoids element is read.
		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if ((eventType == XmlPullParser.START_TAG) && ("smoids".equals(parser.getName()))) {
				parseSmoidList(parser);
				return;
			}
		}
	}

	private void parseSmoidList(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The vector is created on first use and then appended to. Reading stops at the smoids end
		// tag.
		if (smoids == null) smoids = new Vector();

		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				if ("smoid".equals(parser.getName())) {
					parseSmoid(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("smoids")) {
					return;
				}
			}
		}
	}

	private void parseSmoid(XmlPullParser parser) throws IOException, XmlPullParserException {
		// An empty smoid tag adds nothing. Otherwise the id attribute must be numeric, and each
		// non-empty addOn child becomes an AddonRecord pairing the smoid's id and type with the
		// parsed add-on. parseAddOn leaves the parser on the addOn end tag, so the scan goes on to
		// the smoid end tag.
		if (parser.isEmptyElementTag()) return;

		long id = Long.parseLong(parser.getAttributeValue(null, "id"));
		String type = parser.getAttributeValue(null, "type");

		for (int eventType = parser.next(); (eventType != XmlPullParser.END_DOCUMENT) && !hasError(); eventType = parser.next()) {
			if (checkTimeout()) return;

			if (eventType == XmlPullParser.START_TAG) {
				if (("addOn".equals(parser.getName())) && (!parser.isEmptyElementTag())) {
					AddonBean addOn = parseAddOn(parser);
					AddonRecord smoid = new AddonRecord(id, type, addOn);
					smoids.addElement(smoid);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("smoid")) {
					return;
				}
			}
		}
	}

	//- a WML page forwards through the href of a <go> after an onenterforward event
	private void parseWml(XmlPullParser parser) throws IOException, ApiException, XmlPullParserException {

		boolean event = false;
		String eventTag = "onevent";
		String eventAttr = "type";
		String eventAttrValue = "onenterforward";

		String goTag = "go";
		String goAttr = "href";

		// Only an onevent tag whose type is onenterforward, in any letter case, starts the search,
		// and a go tag seen before it is ignored. The first later go with a non-blank href throws
		// ApiException 1304 carrying the URL, which the constructor passes through unchanged.
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (!event) {
					if (tag.equalsIgnoreCase(eventTag) && parser.getAttributeValue(null, eventAttr).equalsIgnoreCase(eventAttrValue)) {
						event = true;
					}

				} else if (tag.equalsIgnoreCase(goTag)) {
					String url = parser.getAttributeValue(null, goAttr);
					Log.log("<Ores**> handleWML: forward! url [ " + url + " ]");

					if ((url != null) && (url.trim().length() > 0)) {
						throw new ApiException(1304, url);
					}
				}
			}
		}

		// Reached when no forward was found. The constructor stores this message with setError and
		// throws ApiException 1163.
		throw new XmlPullParserException("WML not expected");
	}
}
