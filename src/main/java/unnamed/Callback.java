package unnamed;

/**
 * Told by WatchdogInputStream, on its own thread, when a stream sends no data within its timeout.
 */
public interface Callback {
   void onTimeout();
}
