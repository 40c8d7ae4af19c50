/*
 * Acts as an HTTP client that sends form queries, multipart audio sample uploads and cover art
 * requests, and returns each reply wrapped in a ResponseParser. Every request method follows the
 * same order: openConnection, set the headers, write the body, then readResponse or
 * readResponseFor. Each ends in closeConnection and clearConnection, so the single connection slot
 * is free for the next call. When cryptKey is set, field values and sample bytes pass through
 * BlockDecipher and are sent as hex. Progress and failures reach the registered RecorderListeners
 * as numbered events, and the static active flag lets cancel() stop reads and writes already in
 * progress.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RomeClient implements Callback, ItemListener {

  /**
   * Separates the multipart parts; writeFormField, writeFileField and writeMultipartEnd must all
   * use this same value, and it goes into the Content-Type header.
   */
  private static final String MULTIPART_BOUNDARY = "AVfv12SkReQeY2Bh";

  private int status = -1;

  private boolean debugFlag = false;

  private Vector listeners = null;

  private String userAgentHeader = null;

  /**
   * Each entry is set as a request property by applyHeaders on every form request and upload; when
   * null, no extra headers are added.
   */
  private Hashtable headers = null;

  private String primaryUrl = null;

  private String secondaryUrl = null;

  private String thirdUrl = null;

  private String fourthUrl = null;

  private String fifthUrl = null;

  private String sixthUrl = null;

  private String seventhUrl = null;

  private String eighthUrl = null;

  private String ninthUrl = null;

  private String tenthUrl = null;

  /**
   * Set by the URL setters and cleared only after validateUrls has probed every non-null URL.
   */
  private boolean urlsChanged = false;

  private String deviceId = null;

  private String service = null;

  private String locale = null;

  private String deviceModel = null;

  private String applicationIdentifier = null;

  // optional
  private String userAgent;

  // optional
  private Hashtable extraParams;

  private String cryptToken = null;

  /**
   * When non-null, encryptField, encryptInt and writeFileField encrypt, and the cryptToken field
   * is sent; when null, values go out as plain text.
   */
  private byte[] cryptKey = null;

  /**
   * The art dimensions default to -1, and writeIntField omits any negative value, so an unset
   * dimension is never sent.
   */
  private int coverartSize = -1;

  private int thumbartSize = -1;

  private int artistartX = -1;

  private int artistartY = -1;

  private int maxWidth = -1;

  private int maxHeight = -1;

  private int canvasWidth = -1;

  private int canvasHeight = -1;

  /**
   * Supplies the file extension of the uploaded sample; uploadSample reads it without a null
   * check.
   */
  private AudioFormat sampleFormat = null;

  /**
   * Only one connection at a time: openConnection refuses with 1160 while this is non-null, and
   * clearConnection resets it after each request.
   */
  private HttpConnection connection = null;

  private InputStream inputStream = null;

  private OutputStream outputStream = null;

  private String extraHeaderName;

  private String extraHeaderValue;

  /**
   * Shared by all instances: openConnection sets it, cancel() clears it, and the reading and
   * upload loops stop when it turns false.
   */
  private static volatile boolean active;
  
  /**
   * When true, getInputStream reads the whole response into memory before parsing and reports
   * progress while doing so.
   */
  private static boolean bufferResponses = false;

  public static synchronized void cancel() {
    active = false;
  }

  public static boolean isActive() {
    return active;
  }

  /**
   * Builds the User-Agent header once from the MIDP system properties, in the form "prefix/2.0
   * (platform; locale; encoding) configuration profiles". A later setLocale changes the language
   * field but not this header.
   */
  public RomeClient() {
    this.listeners = new Vector();
    this.userAgent = null;
    this.locale = System.getProperty("microedition.locale");

    StringBuffer bldr = new StringBuffer();
    bldr.append("ShazamROME/2.0 (");
    bldr.append(System.getProperty("microedition.platform"));
    bldr.append("; ");
    bldr.append(locale);
    bldr.append("; ");
    bldr.append(System.getProperty("microedition.encoding"));
    bldr.append(") ");
    bldr.append(System.getProperty("microedition.configuration"));
    bldr.append(" ");
    bldr.append(System.getProperty("microedition.profiles"));
    this.userAgentHeader = bldr.toString();
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getPrimaryUrl() {
    return primaryUrl;
  }

  public void setPrimaryUrl(String url) {
    this.primaryUrl = url;
    this.urlsChanged = true;
  }

  public String getSecondaryUrl() {
    return secondaryUrl;
  }

  public void setSecondaryUrl(String url) {
    this.secondaryUrl = url;
    this.urlsChanged = true;
  }

  /**
   * Opening the connection is the whole test; any failure is rethrown as ApiException 1150. The
   * connection is always closed, and the URL is returned unchanged.
   */
  private static String probeConnection(final String url) throws ApiException {
    HttpConnection c = null;
    try {
      c = (HttpConnection) Connector.open(url);
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new ApiException(1150, e);
    }
    finally {
      if (c != null) {
        try {
          c.close();
        }
        catch (Throwable t) {}
        c = null;
      }
    }
    return url;
  }

  /**
   * Validates the URLs by opening a probe connection to each of them.
   */
  public void validateUrls() throws ApiException {
    // Stops at the first URL that fails to open, leaving urlsChanged true, so the next call probes
    // every URL again.
    if (!this.urlsChanged) { return; }
    if (this.primaryUrl != null) {
      this.primaryUrl = probeConnection(this.primaryUrl);
    }
    if (this.secondaryUrl != null) {
      this.secondaryUrl = probeConnection(this.secondaryUrl);
    }
    if (this.thirdUrl != null) {
      this.thirdUrl = probeConnection(this.thirdUrl);
    }
    if (this.fourthUrl != null) {
      this.fourthUrl = probeConnection(this.fourthUrl);
    }
    if (this.fifthUrl != null) {
      this.fifthUrl = probeConnection(this.fifthUrl);
    }
    if (this.sixthUrl != null) {
      this.sixthUrl = probeConnection(this.sixthUrl);
    }
    if (this.seventhUrl != null) {
      this.seventhUrl = probeConnection(this.seventhUrl);
    }
    if (this.eighthUrl != null) {
      this.eighthUrl = probeConnection(this.eighthUrl);
    }
    if (this.ninthUrl != null) {
      this.ninthUrl = probeConnection(this.ninthUrl);
    }
    if (this.tenthUrl != null) {
      this.tenthUrl = probeConnection(this.tenthUrl);
    }
    this.urlsChanged = false;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) throws ApiException {
    // Null and empty ids are both rejected with 1151 and the old value is kept.
    if (deviceId == null || deviceId.length() == 0) { throw new ApiException(1151); }
    this.deviceId = deviceId;
  }

  public void setCryptKey(byte[] key) {
    this.cryptKey = key;
  }

  public byte[] getCryptKey() {
    return cryptKey;
  }

  public void setCryptToken(String token) {
    this.cryptToken = token;
  }

  public String getCryptToken() {
    return cryptToken;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) throws ApiException {
    if (service == null || service.length() == 0) { throw new ApiException(1154); }
    this.service = service;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public void setSampleFormat(AudioFormat sampleFormat) throws ApiException {
    // An unknown format is rejected with 1156, so sampleFormat only ever holds a format that
    // AudioFormat.isKnown accepts.
    if (!AudioFormat.isKnown(sampleFormat)) { throw new ApiException(1156); }
    this.sampleFormat = sampleFormat;
  }

  public String getApplicationIdentifier() {
    return applicationIdentifier;
  }

  public void setApplicationIdentifier(String applicationIdentifier) {
    this.applicationIdentifier = applicationIdentifier;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public void addListener(RecorderListener listener) {
    // Null and already registered listeners are ignored, so each listener is called once per
    // event.
    synchronized (listeners) {
      if (listener != null && !listeners.contains(listener)) {
        listeners.addElement(listener);
      }
    }
  }

  protected void notifyListeners(int event, Object data) {
    // Callbacks run on the calling thread while the listener list is locked, so a slow listener
    // delays the request that raised the event.
    synchronized (listeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((RecorderListener) listeners.elementAt(i)).onRecorderEvent(this, event, data);
      }
    }
  }

  /**
   * Writes the fields as an urlencoded body and parses the reply without an item listener. Only
   * the headers table is applied here, not the single extra header from setExtraHeader.
   */
  public ResponseParser sendQuery(String partialUrl, Hashtable extraParams, boolean encrypt) throws ApiException {
    ResponseParser result = null;
    try {
      openConnection(partialUrl);
      // Request method and headers must be set before getOutputStream opens the body stream,
      // because HttpConnection accepts them only in its setup state.
      initFormRequest();

      // Without a key nothing can be encrypted, so the flag is cleared; this also keeps cryptToken
      // out of the body.
      if (encrypt && getCryptKey() == null) {
        encrypt = false;
      }

      PrintStream out = new PrintStream(getOutputStream());
      // required REST params first
      out.print("language=");
      out.print(RomeClient.replaceSpaces(getLocale()));
      out.print("&service=");
      out.print(RomeClient.replaceSpaces(getService()));
      String appId = getApplicationIdentifier();
      if (encrypt) {
        appId = encryptField(appId);
      }
      out.print("&applicationIdentifier=");
      out.print(appId);
      String deviceId = getDeviceId();
      if (encrypt) {
        deviceId = encryptField(deviceId);
      }
      out.print("&deviceId=");
      out.print(deviceId);

      String devModel = getDeviceModel();
      if (devModel != null) {
        if (encrypt) {
          devModel = encryptField(devModel);
        }
        out.print("&deviceModel=");
        out.print(devModel);
      }

      String userAgent = this.userAgent;
      if (this.userAgent != null) {
        if (encrypt) {
          userAgent = encryptField(this.userAgent);
        }
        out.print("&userAgent=");
        out.print(userAgent);
      }

      // any extra params
      if (extraParams != null) {
        // Extra values are sent as given when not encrypting, without replaceSpaces.
        for (Enumeration names = extraParams.keys(); names.hasMoreElements();) {
          String name = (String) names.nextElement();
          String value = (String) extraParams.get(name);
          out.print("&");
          out.print(name);
          out.print("=");
          out.print(encrypt ? encryptField(value) : value);
        }
      }

      if (encrypt) {
        out.print("&cryptToken=");
        out.print(encryptField(getCryptToken()));
      }

      result = readResponseFor(null);
    }
    catch (ApiException e) {
      throw e;
    }
    catch (ConnectionNotFoundException e) {
      throw new ApiException(1165, e);
    }
    catch (SecurityException e) {
      throw new ApiException(1168, e);
    }
    catch (Throwable t) {
      // Throws 1167 or 1169 when the message matches; otherwise execution falls through to the
      // generic 1161.
      mapException(t);
      throw new ApiException(1161, t);
    }
    finally {
      // closeConnection closes and nulls each resource but skips the null when a close fails;
      // clearConnection nulls them anyway so later calls are not refused with 1160.
      closeConnection();
      clearConnection();
    }

    return result;
  }

  /**
   * Posts the sample as multipart/form-data to the primary URL and reports progress as listener
   * events 1 to 5. sampleFormat must have been set, or building the file name throws and the error
   * surfaces as 1161.
   */
  public ResponseParser uploadSample(InputStream source) throws ApiException {
    ResponseParser result = null;

    try {
      // Event 1 is raised before the connection opens, so listeners hear of the attempt even if
      // opening fails.
      notifyListeners(1, null);
      openConnection(getPrimaryUrl());
      getConnection().setRequestMethod("POST");
      String contentType = "multipart/form-data; boundary=" + RomeClient.MULTIPART_BOUNDARY;
      getConnection().setRequestProperty("User-Agent", userAgentHeader);
      getConnection().setRequestProperty("Content-Language", locale);
      getConnection().setRequestProperty("Connection", "close");
      getConnection().setRequestProperty("Content-Type", contentType);
      applyExtraHeader();
      applyHeaders();

      PrintStream out = new PrintStream(getOutputStream());
      writeFormField(out, "language", replaceSpaces(getLocale()));
      writeFormField(out, "service", replaceSpaces(getService()));
      // encryptField returns plain text when no key is set, so these fields are always sent,
      // encrypted or not.
      writeFormField(out, "deviceId", encryptField(getDeviceId()));

      String appId = getApplicationIdentifier();
      if (appId != null) {
        writeFormField(out, "applicationIdentifier", encryptField(appId));
      }

      String devModel = getDeviceModel();
      if (devModel != null) {
        writeFormField(out, "deviceModel", encryptField(devModel));
      }

      String userAgent = this.userAgent;
      if (userAgent != null) {
        writeFormField(out, "userAgent", encryptField(userAgent));
      }

      // always send the request timestamp
      writeFormField(out, "tagDate", encryptField(this.timestamp()));

      if (cryptKey != null) {
        writeFormField(out, "cryptToken", encryptField(getCryptToken()));
      }

      // any extra params
      if (extraParams != null) {
        for (Enumeration names = extraParams.keys(); names.hasMoreElements();) {
          String name = (String) names.nextElement();
          String value = (String) extraParams.get(name);
          writeFormField(out, name, encryptField(value));
        }
      }

      // and the file
      writeFileField(out, "sample", "rome." + sampleFormat.getExtension(), source);

      // multipart form body end sentinel
      writeMultipartEnd(out);

      // Event 2 means the body is fully written; readResponse raises event 3 once the response
      // code has arrived, and event 4 carries the parsed result.
      notifyListeners(2, null);
      result = readResponse(3, null);
      notifyListeners(4, result);
    }
    catch (ApiException e) {
      notifyListeners(5, e);
      throw e;
    }
    catch (ConnectionNotFoundException e) {
      notifyListeners(5, e);
      throw new ApiException(1165, e);
    }
    catch (SecurityException e) {
      notifyListeners(5, e);
      throw new ApiException(1168, e);
    }
    catch (Throwable t) {
      notifyListeners(5, t);
      mapException(t);
      throw new ApiException(1161, t);
    }
    finally {
      closeConnection();
      clearConnection();
    }

    return result;
  }

  /**
   * Sends the identity fields plus the requestId and art sizes to the secondary URL. Events 6
   * (start), 7 (response code received), 8 (result) and 9 (failure) carry the requestId or the
   * error.
   */
  public ResponseParser requestCoverArt(long requestId) throws ApiException {
    ResponseParser result = null;
    try {
      notifyListeners(6, new Long(requestId));

      openConnection(getSecondaryUrl());
      initFormRequest();
      applyExtraHeader();

      PrintStream out = openQueryStream();
      writeStringField(out, "requestId", String.valueOf(requestId));
      writeIntField(out, "coverartSize", coverartSize);
      writeIntField(out, "thumbartSize", thumbartSize);
      writeIntField(out, "artistartX", artistartX);
      writeIntField(out, "artistartY", artistartY);
      writeIntField(out, "maxWidth", maxWidth);
      writeIntField(out, "maxHeight", maxHeight);
      writeIntField(out, "canvasWidth", canvasWidth);
      writeIntField(out, "canvasHeight", canvasHeight);

      result = readResponse(7, new Long(requestId));
      notifyListeners(8, result);
      return result;
    }
    catch (ApiException e) {
      notifyListeners(9, e);
      throw e;
    }
    catch (ConnectionNotFoundException e) {
      notifyListeners(9, e);
      throw new ApiException(1165, e);
    }
    catch (SecurityException e) {
      notifyListeners(9, e);
      throw new ApiException(1168, e);
    }
    catch (Throwable t) {
      notifyListeners(9, t);
      mapException(t);
      throw new ApiException(1161, t);
    }
    finally {
      closeConnection();
      clearConnection();
    }
  }

  protected synchronized void openConnection(String url) throws ApiException, IOException {
    // A non-null connection means a request is still in progress or was not cleared; refusing with
    // 1160 keeps two requests from sharing the streams.
    if (this.connection != null) { throw new ApiException(1160); }
    this.connection = (HttpConnection) Connector.open(url);
    // Each new request re-arms the shared flag, which also undoes a cancel() made before this
    // call.
    active = true;
  }

  protected HttpConnection getConnection() {
    return connection;
  }

  protected void initFormRequest() throws IOException {
    getConnection().setRequestMethod("POST");
    getConnection().setRequestProperty("User-Agent", this.userAgentHeader);
    getConnection().setRequestProperty("Content-Language", this.locale);
    getConnection().setRequestProperty("Connection", "close");
    getConnection().setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    applyHeaders();
  }

  /**
   * Writes the common fields as an urlencoded body and returns the stream so callers can append
   * more "&name=value" pairs. applicationIdentifier and deviceModel are left out when null.
   */
  protected PrintStream openQueryStream() throws IOException {
    PrintStream out = new PrintStream(getOutputStream());
    out.print("language=");
    out.print(RomeClient.replaceSpaces(getLocale()));
    out.print("&service=");
    out.print(RomeClient.replaceSpaces(getService()));
    out.print("&deviceId=");
    out.print(encryptField(getDeviceId()));
    writeStringField(out, "applicationIdentifier", getApplicationIdentifier());
    writeStringField(out, "deviceModel", getDeviceModel());

    if (this.userAgent != null) {
      writeStringField(out, "userAgent", this.userAgent);
    }

    // now the token, if a key is set
    if (cryptKey != null) {
      out.print("&cryptToken=");
      out.print(encryptField(getCryptToken()));
    }

    return out;
  }

  private void writeIntField(PrintStream out, String name, int value) {
    // Negative values mean unset and are skipped; zero is sent.
    if (value < 0) { return; }
    out.print("&");
    out.print(name);
    out.print("=");
    out.print(encryptInt(value));
  }

  private void writeStringField(PrintStream out, String name, String value) {
    // A null value leaves the parameter out rather than sending an empty one.
    if (value == null) { return; }
    out.print("&");
    out.print(name);
    out.print("=");
    out.print(encryptField(value));
  }

  protected OutputStream getOutputStream() throws IOException {
    // Opened lazily and cached, so every writer in one request shares a single body stream.
    if (this.outputStream == null) {
      this.outputStream = getConnection().openOutputStream();
    }
    return this.outputStream;
  }

  protected InputStream getInputStream() throws IOException, ApiException {
    if (inputStream != null) { return inputStream; }

    inputStream = getConnection().openInputStream();
    // The raw stream is wrapped with this client as its Callback, which is how onTimeout reaches
    // closeConnection.
    inputStream = new WatchdogInputStream(inputStream, this);

    if (RomeClient.bufferResponses) {
      // getLength returns -1 when the server sends no Content-Length, which selects the
      // read-until-end branch below.
      int totalLength = (int) connection.getLength();
      notifyListeners(14, new Integer(totalLength));
      StringBuffer slice = null;
      try {
        if (totalLength != -1) {
          slice = new StringBuffer(totalLength + 50);
          for (int i = 0; i < totalLength; i++) {
            if (!active) { break; }
            // Event 15 fires every 64 bytes with the count read so far, for example at 64, 128 and
            // 192 for a 200-byte body; event 14 carried the total length and event 16 marks the
            // end.
            if (i > 0 && i % 64 == 0) {
              notifyListeners(15, new Integer(i));
            }
            int next = inputStream.read();
            if (next == -1) {
              break;
            }
            slice.append((char) next);
          }
        }
        else {
          slice = new StringBuffer();
          int next = 0;
          int i = 0;
          while ((next = inputStream.read()) != -1 && active) {
            if (i > 0 && i % 64 == 0) {
              notifyListeners(15, new Integer(i));
            }
            slice.append((char) next);
            i++;
          }
        }
      }
      finally {
        notifyListeners(16, null);
        try {
          if (inputStream != null) {
            inputStream.close();
          }
        }
        catch (Throwable t) {
          Log.logError("<ORBIT*> failed to close src input stream", t);
        }
      }

      // abort if cancelled while reading, else serve the buffered response
      if (!active) { throw new ApiException(1166); }
      // Each byte was stored as one char, so the body is rebuilt using the platform's default
      // encoding.
      inputStream = new ByteArrayInputStream(slice.toString().getBytes());
    }

    return this.inputStream;
  }

  /**
   * Synchronized because onTimeout can call it from the watchdog while a request is still reading.
   */
  public synchronized void closeConnection() {
    if (this.inputStream != null) {
      try {
        this.inputStream.close();
        this.inputStream = null;
      }
      catch (Throwable e) {
        Log.logError("<ORBIT*> input not closed", e);
      }
    }
    if (this.outputStream != null) {
      try {
        this.outputStream.close();
        this.outputStream = null;
      }
      catch (Throwable e) {
        Log.logError("<ORBIT*> output not closed", e);
      }
    }
    if (this.connection != null) {
      try {
        this.connection.close();
        this.connection = null;
      }
      catch (Throwable t) {
        Log.logError("<ORBIT*> connection not closed", t);
      }
    }
  }

  /**
   * Drops the references whether or not the close succeeded, so the next openConnection finds the
   * slot empty.
   */
  private void clearConnection() {
    if (this.inputStream != null) {
      this.inputStream = null;
    }
    if (this.outputStream != null) {
      this.outputStream = null;
    }
    if (this.connection != null) {
      this.connection = null;
    }
  }

  /**
   * Odd indices hold the separators '-', 'T' and ':', appended as chars. Even indices are
   * numbers, zero-padded to two digits, so month 3 becomes "03" and the result has the form
   * YYYY-MM-DDTHH:MM:SS.
   */
  protected String timestamp() {
    StringBuffer builder = new StringBuffer();

    Calendar now = Calendar.getInstance();
    // Calendar months start at 0, hence the +1. The chars are stored as their int values so the
    // loop can tell them apart by position.
    int[] parts = { now.get(Calendar.YEAR), '-', now.get(Calendar.MONTH) + 1, '-', now.get(Calendar.DAY_OF_MONTH),
        'T', now.get(Calendar.HOUR_OF_DAY), ':', now.get(Calendar.MINUTE), ':', now.get(Calendar.SECOND) };

    for (int i = 0; i < parts.length; i++) {
      if (i % 2 != 0) {
        builder.append((char) parts[i]);
      }
      else {
        if (parts[i] < 10) {
          // Appends the digit 0, not a char, so a minute of 7 is written as "07".
          builder.append(0);
        }
        builder.append(parts[i]);
      }
    }

    return builder.toString();
  }

  /**
   * Each part is the boundary line, a Content-Disposition header, a blank line, the value and a
   * closing CRLF; a null value produces an empty part.
   */
  protected void writeFormField(PrintStream out, String name, String value) {
    out.print("--");
    out.print(RomeClient.MULTIPART_BOUNDARY);
    out.print("\r\n");
    out.print("Content-Disposition: form-data; name=\"");
    out.print(name);
    out.print("\"");
    out.print("\r\n");
    out.print("\r\n");
    if (value != null) {
      out.print(value);
    }
    out.print("\r\n");
  }

  protected void writeFileField(PrintStream out, String name, String fileName, InputStream fileData)
      throws IOException {
    // field name
    out.print("--");
    out.print(RomeClient.MULTIPART_BOUNDARY);
    out.print("\r\n");
    out.print("Content-Disposition: form-data; name=\"");
    out.print(name);
    out.print("\"; filename=\"");
    out.print(fileName);
    out.print("\"");
    out.print("\r\n");

    // content type
    out.print("Content-Type: application/octet-stream");
    out.print("\r\n");

    // This blank line ends the part headers; the sample bytes follow directly.
    out.print("\r\n");
    // Each read is at most 256 bytes. With a key, each slice is filled to 256 bytes while data
    // remains, and the shorter last slice is padded.
    byte[] buffer = new byte[256];
    int byteCount = 0;
    int i = 0;

    if (cryptKey == null) {
      // Without a key the data is copied as read, and cancelling stops the loop after the current
      // read.
      while ((i = fileData.read(buffer)) != -1 && active) {
        out.write(buffer, 0, i);
        byteCount += i;
      }
    }
    else {
      BlockDecipher cipher = new BlockDecipher(1);
      cipher.loadKey(cryptKey);
      while ((i = fileData.read(buffer)) != -1) {
        // A short read is topped up, so only the slice at the end of the data is padded.
        for (int n; i < 256 && (n = fileData.read(buffer, i, 256 - i)) > 0; ) i += n;
        if (i > 0) {
          if (i < 256) {
            // the last slice must be padded
            int padToLen = ((i / 8) + 1) * 8;
            byte[] buf = new byte[padToLen];
            byte[] padded = new byte[padToLen];
            System.arraycopy(buffer, 0, buf, 0, i);
            cipher.decryptBlocks(buf, padded);
            // Cancellation is checked after each slice is processed, so an abort drops that slice
            // before it is written.
            if (!active) {
              break;
            }
            out.write(padded, 0, padToLen);
          }
          else {
            byte[] encrypted = new byte[i];
            cipher.decryptBlocks(buffer, encrypted);
            if (!active) {
              break;
            }
            out.write(encrypted, 0, i);
          }
          // Counts the sample bytes read, not the padded bytes written, so the 600-byte example
          // reports 600.
          byteCount += i;
        }
      }
    }

    // Ends the file part before the sampleBytes field that follows it.
    out.print("\r\n");

    // send the number of sample bytes read, encrypted if a key is set
    writeFormField(out, "sampleBytes", encryptField(String.valueOf(byteCount)));
  }

  /**
   * The closing delimiter adds "--" after the boundary and no trailing CRLF.
   */
  protected void writeMultipartEnd(PrintStream out) {
    out.print("--");
    out.print(RomeClient.MULTIPART_BOUNDARY);
    out.print("--");
  }

  protected ResponseParser readResponse(int messageId, Object messageData) throws IOException, ApiException {
    // Returns null instead of throwing when cancelled, so callers may receive a null result.
    if (!active) { return null; }

    int responseCode = getConnection().getResponseCode();
    String charset = getCharset();

    if (!active) { return null; }
    // A messageId of 0 suppresses the notification.
    if (messageId != 0) {
      notifyListeners(messageId, messageData);
    }

    // Error and redirect codes throw here, before the body is touched.
    checkResponseCode(responseCode);

    try {
      return new ResponseParser(getInputStream(), charset);
    }
    catch (ApiException e) {
      // response could not be parsed
      if (responseCode == HttpConnection.HTTP_OK) {
        throw e;
      }
      else {
        throw new ApiException(1162, responseCode + " "
            + getConnection().getResponseMessage());
      }
    }
  }

  private ResponseParser readResponseFor(ItemListener listener) throws IOException, ApiException {
    int responseCode = connection.getResponseCode();
    String charset = getCharset();

    // Event 11 is raised only when an item listener is passed; sendQuery passes null.
    if (listener != null) {
      notifyListeners(11, null);
    }

    checkResponseCode(responseCode);

    try {
      return new ResponseParser(getInputStream(), charset, listener);
    }
    catch (ApiException e) {
      // response could not be parsed
      if (responseCode == HttpConnection.HTTP_OK) {
        throw e;
      }
      else {
        throw new ApiException(1162, responseCode + " "
            + getConnection().getResponseMessage());
      }
    }
  }

  private void checkResponseCode(int responseCode) throws IOException, ApiException {
    // 411 is tested before the 4xx range, so it maps to 1170 rather than 1302. A 302 carries its
    // trimmed Location in 1304; any other code falls through without an error.
    if (responseCode == HttpConnection.HTTP_LENGTH_REQUIRED) { throw new ApiException(1170, responseCode
        + " " + getConnection().getResponseMessage()); }
    else if (responseCode >= 400 && responseCode <= 499) { throw new ApiException(1302,
        responseCode + " " + getConnection().getResponseMessage()); }
    else if (responseCode >= 500 && responseCode <= 599) { throw new ApiException(1303,
        responseCode + " " + getConnection().getResponseMessage()); }
    else if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
      String location = getConnection().getHeaderField("Location");
      if (location != null) { throw new ApiException(1304, location.trim()); }
      else {
        throw new ApiException(1162, responseCode + " "
            + getConnection().getResponseMessage());
      }
    }
  }

  /**
   * Spaces become underscores even when no key is set. With a key, the bytes go through
   * BlockDecipher into an array of the same length and come back as "#0x" followed by hex.
   */
  public String encryptField(String plain) {
    plain = replaceSpaces(plain);
    if (getCryptKey() == null) { return plain; }
    BlockDecipher d = new BlockDecipher(1);
    d.loadKey(getCryptKey());
    byte[] buff = ByteEncodings.toBytes(plain);
    byte[] result = new byte[buff.length];
    d.decryptBlocks(buff, result);
    StringBuffer builder = new StringBuffer();
    builder.append("#0x");
    builder.append(ByteEncodings.toHex(result));
    return builder.toString();
  }

  public String encryptInt(int value) {
    return encryptField(String.valueOf(value));
  }

  /**
   * Replaces every space in the given string with an underscore.
   */
  public static String replaceSpaces(String arg) {
    String result = arg;
    if (arg != null) {
      int strIdx = result.indexOf(" ");
      while (strIdx != -1) {
        // Each pass rebuilds the string and searches again from the start, so "a b c" becomes "a_b
        // c" and then "a_b_c".
        result = result.substring(0, strIdx).concat("_").concat(result.substring(strIdx + 1));
        strIdx = result.indexOf(" ");
      }
    }
    return result;
  }

  /**
   * Forwards item callbacks to the RecorderListeners as event 12 (carrying the index) and event 13
   * (carrying the track).
   */
  public void onIndexChanged(int index) {
    notifyListeners(12, new Integer(index));
  }

  public void onItemChanged(int index, Track track) {
    notifyListeners(13, track);
  }

  public void setCoverartSize(int coverartSize) {
    this.coverartSize = coverartSize;
  }

  private String getCharset() {
    String charset = null;
    String contentType = null;
    try {
      contentType = getConnection().getHeaderField("Content-Type");
      if (contentType == null) { return null; }

      int index = contentType.indexOf("charset=");
      if (index > -1) {
        // Keeps everything after "charset=" to the end of the header, so "text/xml; charset=UTF-8"
        // gives "UTF-8". It returns null when the header or the parameter is missing, or on any
        // error.
        charset = contentType.substring(index + "charset=".length());
      }
    }
    catch (Throwable t) {
      // return null in case of any error
    }

    return charset;
  }

  public void onTimeout() {
    // Closing the connection makes the pending read fail, and the request method then reports that
    // failure.
    closeConnection();
  }

  private void mapException(Throwable t) throws ApiException {
    String exmsg = t.toString();
    if (exmsg != null) {
      exmsg = exmsg.toLowerCase();
      // Matching is done on the lowercased toString, so "IOError 32" matches because it holds both
      // "ioerror" and "32". When nothing matches, the method returns normally.
      if (exmsg.indexOf("socket::write") > -1 || (exmsg.indexOf("ioerror") > -1 && exmsg.indexOf("32") > -1)) { throw new ApiException(
          1167, t); }
      if (exmsg.indexOf("malformed header") > -1) { throw new ApiException(1169, t); }
    }
  }

  public void setExtraHeader(String name, String value) {
    // If either argument is null, both are cleared, so the header is sent only as a complete pair.
    if (name == null || value == null) {
      this.extraHeaderName = this.extraHeaderValue = null;
    }
    else {
      this.extraHeaderName = name;
      this.extraHeaderValue = value;
    }
  }

  private void applyExtraHeader() throws IOException {
    if (extraHeaderName == null || extraHeaderValue == null) { return; }
    // Called only from uploadSample and requestCoverArt, after the standard headers, so a header
    // with the same name replaces the earlier value.
    getConnection().setRequestProperty(extraHeaderName, extraHeaderValue);
  }

  private void applyHeaders() throws IOException {
    if (this.headers == null) { return; }
    for (Enumeration hdrNames = this.headers.keys(); hdrNames.hasMoreElements();) {
      String hdrName = (String) hdrNames.nextElement();
      String hdrVal = (String) this.headers.get(hdrName);
      getConnection().setRequestProperty(hdrName, hdrVal);
    }
  }

}
