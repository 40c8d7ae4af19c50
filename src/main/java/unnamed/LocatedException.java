package unnamed;

public class LocatedException extends Exception {

  protected Throwable cause;
  protected int lineNumber = -1;
  protected int columnNumber = -1;

  public LocatedException(String message) {
    super(message);
    return;
  }

  public LocatedException(String message, PullParser pp, Throwable e) {
    // Each part is skipped when null. With no arguments present the message is empty.
    super( (message==null ? "" : message + " ") + (pp==null ? "" : "(position:" + pp.getText() + ") ") + ( e==null ? "" : "caused by: " + e));
    if(pp!=null) {
      lineNumber = pp.getEventType();
      columnNumber = pp.getDepth();
    }
    cause = e;
    return;
  }

  public void printStackTrace() {
    if(cause==null) {
      super.printStackTrace();
    } else {
      // Locking System.err keeps the header and the nested trace from interleaving with other
      // output.
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
    }
  }

}
