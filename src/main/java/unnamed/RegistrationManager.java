/*
 * Holds the client's registration and configuration state and moves it between string resources,
 * the server, the "motoreg" record store and the shared RomeClient. loadFromResources reads host,
 * paths, flags and signature, then restores any saved registration; it must run before
 * requestConfig or submitRegistration, which build URLs from host and the paths it sets.
 * requestConfig sends device details to the config URL, copies the reply into fields and persists
 * them through saveRegistration. submitRegistration then pushes the resulting URLs, device id,
 * service, proxy header and signature into the client. setDeviceId and setSampleSeconds also
 * forward their values to mote, so fields and client stay in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import motorola.motoid.MotoID;

public class RegistrationManager {

  private MotoID mote;
  private String host;
  private String proxyHost;
  private String proxyHeader;
  private String recogPath;
  private String resultPath;
  private String service;
  private String deviceId;
  private String upgradeUrl;
  private String serverUpgradeUrl;
  /**
   * Becomes true only when a server reply carries an upgrade URL together with an ok or ko
   * message; nothing here resets it.
   */
  private boolean registered;
  private String messageOk;
  private String messageKo;
  private boolean signed;
  private byte [] signature=null;
  private String signatureId;
  private int errorCode;
  private String errorMessage=null;
  private int sampleSeconds;
  private boolean enabled;
  private boolean tracing;
  private boolean reporting;
  /**
   * The constructor overrides this to false; it turns true only through a successful requestConfig
   * or a stored record that still matches this device and is under a week old.
   */
  private boolean configured=true;
  private String modelId;
  private String imei;
  private String subscriberId;
  /**
   * Milliseconds since the epoch of the last persisted server config; loadRegistration treats
   * records older than one week as stale.
   */
  private long lastUpdate;
  private String configService;
  private String configUrl;
  
  /**
   * sampleSeconds is assigned directly rather than through setSampleSeconds, so mote.setRecordTime
   * is not called for the default of 12; deviceId falls back to "unknown" when the device reports
   * no IMEI.
   */
  public RegistrationManager(MotoID mote) {
    this.mote = mote;

    sampleSeconds = 12;
    enabled = true;
    tracing = true;
    reporting = true;
    errorCode =0;
    errorMessage = null;
    registered = false;
    lastUpdate = 0;

    String s = mote.getImei();
    deviceId = (s==null ? "unknown" : s);

    setConfigured(false);

   
  }

  public String getConfigService() { return configService; }
  private void setConfigService(String s) { configService = s; }

  public String getFullConfigUrl() {
    return withScheme(host + configUrl);
  }

  private void setConfigUrl(String s) { configUrl = s; }

  /**
   * Called from saveRegistration and again after a successful requestConfig, so one good config
   * request can trigger it twice.
   */
  public void onConfigChanged() {
    // does nothing by default
  }

  private String withScheme(String s) {
    // The check looks for :// anywhere in the string, so any value that already carries a scheme
    // is left as it is.
    if(s.indexOf("://") < 0) s = "http://" + s;
    return s;
  }

  /**
   * Returns true only after every required resource was present and loadRegistration ran; any
   * Throwable is logged and yields false, and setters that already ran keep their values.
   */
  public boolean loadFromResources() {
    StringResources res = mote.getResources();
    try {
      String sHost = res.getString((short)49);
      String sConfigUrl = res.getString((short)50);
      String sRecog = res.getString((short)51);
      String sResult = res.getString((short)52);
      

      // All four strings are checked before any setter runs, so a missing one leaves host and
      // paths untouched.
      if(sHost == null) throw new Exception("No host found in res");
      if(sConfigUrl == null) throw new Exception("No config URL found in res");
      if(sRecog == null) throw new Exception("No recog URL found in res");
      if(sResult == null) throw new Exception("No result request URL found in res");
      setHost(sHost);
      setConfigUrl(sConfigUrl);
      setRecogPath(sRecog);
      setResultPath(sResult);

      sHost = res.getString((short)67);
      if (sHost == null) throw new Exception("No config service found in res");
      setConfigService(sHost);

      sHost = res.getString((short)66);
      if(sHost == null) throw new Exception("No upgrade URL found in res");
      setUpgradeUrl(withScheme(sHost));

      // A zero or negative value keeps the current sample length; positive values outside 8..18
      // are rejected and logged by setSampleSeconds.
      int seconds = res.getInt((short)33);
      if (seconds>0)
        setSampleSeconds(seconds);

      int iCoverartSize = res.getInt((short)22);
      RomeClient rc = mote.getClient();
      rc.setCoverartSize(iCoverartSize);

      setEnabled(res.getBoolean((short)34));
      setTracing(res.getBoolean((short)36));
      setReporting(res.getBoolean((short)35));
      setSigned(res.getBoolean((short)129));

      if(isSigned()) {
          String sSignatureId = res.getString((short)130);
          // A missing signature string makes toUpperCase throw, which the catch below turns into a
          // false return with loadRegistration skipped.
          String sSignature = res.getString((short)131).toUpperCase();
          setSignatureId(sSignatureId);
          setSignature(ByteEncodings.toBytes(sSignature));
      }

      // Its result is ignored, so having no saved registration does not make loading fail.
      loadRegistration();
      return true;
    } catch (Throwable e ) {
      mote.log(this, "load failed", e);
    }

    
    return false;
  }

  public boolean requestConfig() {
    // Error and configured are cleared first so that any failure path below leaves the manager
    // unconfigured.
    setError(0, null);
    setConfigured(false);

    String modelName = mote.getDeviceModel();
    String modelVersion = mote.getSoftwareVersion();
    String imei = mote.getImei();
    String imsi = mote.getImsi();
    String cell = mote.getCellId();

    String subscriberId = getSubscriberId();
    // When the device reports no IMEI, the stored subscriber id is sent as the device id instead;
    // the device id stays "unknown" only when both are missing.
    if(subscriberId!=null && imei==null) // fall back to the stored subscriber id
      imei = subscriberId;

    Hashtable extra = new Hashtable(7);
    extra.put("modelName", (modelName==null ? "unknown" : modelName));
    extra.put("modelVersion", (modelVersion==null ? "unknown" : modelVersion ));

    extra.put("imsi", (imsi==null ? "unknown" : imsi));
    extra.put("appName", mote.getAppName());
    extra.put("appVersion", mote.getAppVersion());
    extra.put("cellId", (cell==null ? "unknown" : cell));
    String s = mote.readProperty("microedition.hostname");
    if (s!=null) extra.put("hostname", s);

    boolean configOk = false;

    RomeClient rc = mote.getClient();
    try {
      Locale loc = Locale.getCurrent();
      String eloc = loc.toString();
      rc.setLocale(eloc);
      rc.setService(getConfigService());
      rc.setDeviceId(imei==null ? "unknown" :  imei);
      applySignature(rc);
      ResponseParser r;
      
      r = rc.sendQuery(getFullConfigUrl(), extra, true);
      if(r.hasError()) {
        ((MainMidlet)mote).log(this,"requestConfig failed: " + r.getErrorMessage() + " / " + r.getErrorCode());
        setError(r.getErrorCode(), r.getErrorMessage());
      } else {
        // got a good reply
        String service = r.getConfig("service");
        String id = r.getConfig("guid");
        String messageOk = r.getConfig("messageok");
        String messageKo = r.getConfig("messageko");
        String upgrade = r.getConfig("upgrade");
        int sampleSeconds = r.getConfigInt("sampleseconds"); // seconds
        String proxyHost = r.getConfig("proxyhost");
        String proxyHeader = r.getConfig("proxyheader");

        // Registration is recorded only when the reply has an upgrade URL and at least one of the
        // two messages.
        if(upgrade!=null && (messageOk!=null || messageKo!=null)) {
          setServerUpgradeUrl(withScheme(upgrade));
          setRegistered(true);
        }

        // State is persisted only when the reply names a service. The device id prefers the IMEI
        // (possibly the subscriber fallback) over the returned guid. setImei stores the real
        // device IMEI, not the fallback, because loadRegistration compares the stored value with
        // mote.getImei().
        if(service != null) {
          setService(service);
          setDeviceId((imei == null ? id : imei));
          setProxyHeader(proxyHeader);
          setProxyHost(proxyHost);
          setSampleSeconds(sampleSeconds);
          setImei(mote.getImei());
          setModelId(mote.getModelId());
          // The guid becomes the subscriber id only the first time, so later replies never replace
          // an id already held.
          if(getSubscriberId()== null) {
            setSubscriberId(id);
          }
          setLastUpdate(System.currentTimeMillis());
          saveRegistration();
        }

        // Both messages are stored even when no service came back, replacing any earlier ones with
        // null if absent.
        setMessageOk(messageOk);
        setMessageKo(messageKo);

        // Configured means a service was returned and no ko message; a ko message keeps the
        // manager unconfigured even though the reply was saved.
        if(messageKo==null && service!=null) {
          setConfigured(true);
          configOk = true;
        }

      }
    } catch (ApiException se ) {
      ((MainMidlet)mote).log(this, "SE Failed in config",se);
      // Server-side failures keep their own code, while any other exception is recorded with code
      // -1.
      setError(se.getErrorCode(), se.getMessage());
    }
    catch (Exception e ) {
      ((MainMidlet)mote).log(this, "Ex Failed in config",e);
      setError(-1, e.getMessage());
    }

    if (configOk) onConfigChanged();

    return configOk;
  }

  /**
   * Reads the format written by writeOptionalString: a presence flag followed by a UTF string only
   * when the flag is true.
   */
  private String readOptionalString(DataInputStream dis) throws IOException {
    String s = null;
    if (dis.readBoolean()) {
      s = dis.readUTF();
    }
    return s;
  }

		/**
		 * Record 1 holds, in order: short version 1, subscriberId, modelId, imei, service, long
		 * lastUpdate, byte seconds, proxyHost, proxyHeader. The string fields use the
		 * optional-string format, and this order must match saveRegistration exactly.
		 */
		private boolean loadRegistration() {
			RecordStore rs=null;
			boolean success = false;
			boolean mustDrop=false;
			DataInputStream dis;

			try {
				// Opening without create makes a missing store throw RecordStoreNotFoundException,
				// which returns false without deleting anything.
				rs = RecordStore.openRecordStore("motoreg", false);

				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				try {
					dis = new DataInputStream(bais);
					try {
						// A different version throws, reaches the generic catch and causes the
						// store to be deleted.
						if (dis.readShort() != 1) {
							throw new Exception("bean format");
						}

						String subscriberId = readOptionalString(dis);

						String modelId = readOptionalString(dis);
						String imeiCurrent = mote.getImei();

						String imei = readOptionalString(dis);

						String service = readOptionalString(dis);
						long lu = dis.readLong();
						int seconds = dis.readByte();
						String proxyHost = readOptionalString(dis);
						String proxyHeader = readOptionalString(dis);

						// Service, device id and sample length are applied before the validity
						// checks, so even a stale or foreign record sets them.
						setService(service);
						setDeviceId((imei == null ? subscriberId : imei));
						setSampleSeconds(seconds);

						// Stays true only if the stored IMEI and model id both equal the current
						// ones (two nulls count as equal) and the record is less than a week old.
						boolean configured = true;
						if (imei != null) {
						if (!imei.equals(imeiCurrent)) {
						configured = false;
					}
						} else {
						if (imeiCurrent != null) {
						configured = false;
					}
						}

						if (modelId != null) {
						if (!modelId.equals(mote.getModelId())) {
						configured = false;
					}
						} else {
						if (mote.getModelId() != null) {
						configured = false;
					}
						}

						setImei(imei);
						setModelId(modelId);
						setSubscriberId(subscriberId);
						setLastUpdate(lu);
						setProxyHeader(proxyHeader);
						setProxyHost(proxyHost);

						// set configured if in validity timespan
						final long oneWeek = 7 * 24 * 60 * 60 * 1000;
						// For example, a record saved eight days ago gives lu plus one week still
						// in the past, so configured becomes false.
						if (lu + oneWeek < System.currentTimeMillis()) {
							configured = false;
						}

						setConfigured(configured);

						success = true;
					} finally {
						try {
							dis.close();
						}
						catch (Throwable e) { }
						dis = null;
					}
				} finally {
					try {
						bais.close();
					}
					catch (Throwable t) { }
					bais = null;
				}

			} catch (RecordStoreNotFoundException rnfe) {
				success = false;
			} catch (Throwable t) {
				mote.log(this, "registration load error", t);
				// Any other failure, such as a truncated record or bad version, marks the store
				// for deletion.
				mustDrop = true;
				success = false;
			} finally {

				if (rs != null) {
					try {
						rs.closeRecordStore();
					}
					catch (Throwable e) { }
					rs = null;
				}

				// Deletion happens only after the store was closed above, because an open record
				// store cannot be deleted.
				if (mustDrop) // delete corrupted record store
				{
					try {
						RecordStore.deleteRecordStore("motoreg");
					} catch (Throwable e) { }
				}
			}

			return success;
		}

  /**
   * Writes the presence flag and, only for non-null values, the UTF string that readOptionalString
   * expects.
   */
  private void writeOptionalString(DataOutputStream dos, String s) throws IOException {
    boolean defined;

    defined = (s != null );
         
    dos.writeBoolean(defined);
    if(defined) dos.writeUTF(s);
  }

		/**
		 * Creates the store if missing and keeps a single record: it overwrites record 1 when any
		 * record exists, otherwise adds one, which becomes id 1 in a fresh store.
		 */
		private void saveRegistration() {

			RecordStore rs = null;
			boolean hasRecord;
			DataOutputStream dos;

			try {
				rs = RecordStore.openRecordStore("motoreg", true);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					dos = new DataOutputStream(baos);
					try {

						dos.writeShort(1); // version
						writeOptionalString(dos, this.getSubscriberId());
						writeOptionalString(dos, this.getModelId());
						writeOptionalString(dos, this.getImei());
						writeOptionalString(dos, this.getService());
						dos.writeLong(this.getLastUpdate());
						// Only the low 8 bits are written; the accepted range 8..18 survives the
						// signed byte readByte returns.
						dos.writeByte(this.sampleSeconds);
						writeOptionalString(dos, this.proxyHost);
						writeOptionalString(dos, this.proxyHeader);

						byte[] buf = baos.toByteArray();

						hasRecord = (rs.getNumRecords() != 0);
						if (hasRecord) {
							rs.setRecord(1, buf, 0, buf.length);
						} else {
							rs.addRecord(buf, 0, buf.length);
						}

					} finally {
						try {
							dos.close();
						}
						catch (Throwable e) { }
						dos = null;
					}
				} finally {
					try {
						baos.close();
					}
					catch (Throwable e) { }
					baos = null;
				}
			} catch (RecordStoreFullException rsfe) {
				// When storage is full nothing is saved, but onConfigChanged still runs below.
				mote.log(this, "reg: no rms free to save registration!");
			} catch (Throwable t) {
				mote.log(this, "registration save error", t);
			} finally {

				// close
				if (rs != null) {
					try {
						rs.closeRecordStore();
					}
					catch (Throwable e) { }
					rs = null;
				}
			}
			
			// Runs whether or not the save succeeded.
			onConfigChanged();
		}

  /**
   * Only configures the shared client and does not send anything itself. It returns true once
   * every setting is applied; an ApiException records its code with a null message.
   */
  public boolean submitRegistration() {

    boolean success = false;
    try {
      RomeClient rc = mote.getClient();
      rc.setPrimaryUrl(withScheme(this.getRecogUrl()));
      rc.setSecondaryUrl(withScheme(this.getResultUrl()));
      rc.setDeviceId(this.getDeviceId());
      rc.setService(this.getService());
      // Passes the proxy header together with the configured host, not the proxy host.
      rc.setExtraHeader(this.getProxyHeader(), this.getHost());
      applySignature(rc);
      success = true;
    } catch (ApiException se) {
      se.printStackTrace();
      setError(se.getErrorCode(), null);
    }

    return success;
  }

  /**
   * Clears token and key when unsigned so values from an earlier signed setup do not remain on the
   * shared client.
   */
  private void applySignature(RomeClient r){

    if(isSigned()){
      r.setCryptToken(this.getSignatureId());
      r.setCryptKey(this.getSignature());
    } else {
      r.setCryptToken(null);
      r.setCryptKey(null);
    }
  }

  public String getSignatureId() {
    return signatureId;
  }

  private void setSignatureId(String s) {
    signatureId = s;
  }

  public byte[] getSignature() {
    return signature;
  }

  private void setSignature(byte[] bytes) {
    signature = bytes;
  }

  public String getRecogUrl() {
    // A proxy host, when set, replaces host. No scheme is added here; submitRegistration adds it.
    return (proxyHost!=null ? proxyHost : host)  + recogPath;
  }

  private void setRecogPath(String s) {
    recogPath=s;
  }

  public String getResultUrl() {
    return (proxyHost!=null ? proxyHost : host) + resultPath;
  }

  private void setResultPath(String s) {
    resultPath=s;
  }

  public String getService() {
    return service;
  }

  private void setService(String s) { service = s; }

  public boolean isSigned() {
    return signed;
  }

  private void setSigned(boolean b) {
    signed=b;
  }

  public String getDeviceId() {
    return deviceId;
  }

  private void setDeviceId(String s) {
    // The field is updated first, and exceptions from the client are swallowed so the update is
    // never lost.
    deviceId=s;
    try {
      mote.getClient().setDeviceId(s);
    } catch (Exception t ) {}
  }

  private void setSampleSeconds(int seconds) {

    // Bounds are inclusive. The MainMidlet is only told about accepted values.
    if(seconds>=8 && seconds<=18) { // accept only 8..18 seconds

    sampleSeconds = seconds;
    mote.setRecordTime(seconds);

    } else {

      // For example, 20 is logged here and leaves both sampleSeconds and the record time
      // unchanged.
      mote.log(this, "invalid seconds [ " + seconds + " ]");
    }
  }

  public int getErrorCode() { return errorCode; }
  public String getErrorMessage() { return errorMessage; }
  public final String describeError() {
    // Code 0 with a message still prints, so code -1 with message m gives "[ -1 ] [ m ]".
    if(errorCode==0 && errorMessage == null) return "(no error)";
    return "[ " + String.valueOf(errorCode) + " ] [ " + errorMessage + " ]";
  }
  private void setError(int code, String msg) {
    errorCode = code;
    errorMessage = msg;
  }

  private void setUpgradeUrl(String url) {
     upgradeUrl = url;
  }

  /**
   * Returns null until an upgrade URL was loaded. Spaces in the finished URL become '+', so model
   * "A B" is sent as "A+B"; no other character is encoded.
   */
  public String getUpgradeRequestUrl() {
    String s = null;
    if(upgradeUrl!=null) {
      StringBuffer url = new StringBuffer(upgradeUrl);
      String imei = mote.getImei();
      // The device id stands in when no IMEI is reported, which may be the subscriber id, the guid
      // or "unknown".
      if(imei==null) imei = getDeviceId();

      url.append("?v=").append(((MainMidlet)mote).getAppVersion());
      url.append("&l=").append(((MainMidlet)mote).readProperty("microedition.locale"));
      url.append("&m=").append(mote.getDeviceModel());
      url.append("&u=").append(imei);
      url.append("&i=").append(((MainMidlet)mote).getImsi());
      s = url.toString();
      s = s.replace(' ', '+');
    }

    return s;
  }

  public String getServerUpgradeUrl() {
    return serverUpgradeUrl;
  }

  private void setServerUpgradeUrl(String url) {
    serverUpgradeUrl = url;
  }

  public boolean isEnabled() {
    return enabled;
  }

  private void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isTracing() {
    return tracing;
  }

  private void setTracing(boolean tracing) {
    this.tracing = tracing;
  }

  public boolean isReporting() {
    return reporting;
  }

  private void setReporting(boolean reporting) {
    this.reporting = reporting;
  }

  public boolean isConfigured() {
    return configured;
  }

  private void setConfigured(boolean configured) {
    this.configured = configured;
  }

  private void setHost(String host) {
      this.host = host;
  }

  public String getHost() { return host; }

  public String getMessageKo() {
    return messageKo;
  }

  public void setMessageKo(String messageKo) {
    this.messageKo = messageKo;
  }

  public String getMessageOk() {
    return messageOk;
  }

  public void setMessageOk(String messageOk) {
    this.messageOk = messageOk;
  }

  public void clearMessageOk() {
    this.messageOk = null;
  }

  public String getImei() { return imei; }
  private void setImei(String imei) { this.imei = imei; }

  public String getModelId() { return modelId; }
  private void setModelId(String s) { modelId = s; }

  public String getSubscriberId() { return subscriberId; }
  private void setSubscriberId(String s) { subscriberId = s; }

  public String getProxyHeader() {
    return proxyHeader;
  }

  private void setProxyHeader(String proxyHeader) {
    this.proxyHeader = proxyHeader;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  private void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  private void setRegistered(boolean b) {    
    this.registered = b;
  }

  public boolean isRegistered() {
    return this.registered;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  private void setLastUpdate(long lastUpdate) {
    this.lastUpdate = lastUpdate;
  }
}
