/*
 * Wraps an input stream and runs a background thread that flags the stream as expired when no read
 * has made progress within the timeout, then notifies a callback. Reads refresh the activity time,
 * and end of stream, close or a read failure interrupt and detach the watchdog thread. The thread
 * checks every two seconds, and isExpired exposes the flag to the reading side. An IOException
 * raised after the watchdog has been interrupted is swallowed, and the read returns -1 instead.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class WatchdogInputStream extends InputStream implements Runnable {
   private InputStream source = null;
   private Thread watchdog = null;
   private Callback listener = null;
   private long lastActivity;
   private long timeoutMs;
   private int readCount = 0;
   /**
    * Set by the watchdog thread when its sleep is interrupted; the read methods check it to decide
    * whether an IOException propagates.
    */
   private boolean interrupted;
   /**
    * Written by the watchdog thread and read from other threads.
    */
   private volatile boolean expired;
   /**
    * Shared default; the constructor enforces at least 2 seconds, so 60 gives 60000 ms.
    */
   private static int timeoutSeconds = 60;

   public WatchdogInputStream(InputStream source, Callback listener) {
      if(source == null) {
         throw new Error("null stream to tis");
      } else {
         this.source = source;
         this.listener = listener;
         this.interrupted = false;
         this.timeoutMs = (long)Math.max(timeoutSeconds, 2) * 1000L;
         this.expired = false;
         // Activity is stamped before the thread starts, so the first check measures from
         // construction.
         this.touch();
         this.watchdog = new Thread(this);
         this.watchdog.start();
      }
   }

   public int available() throws IOException {
      // After close the source is null: available reports 0, skip reports the whole count skipped,
      // and reads return -1.
      return this.source == null?0:this.source.available();
   }

   public void close() throws IOException {
      // The watchdog is stopped first; a failure from the source's close is ignored, and the
      // source is dropped either way.
      this.stopWatchdog();
      if(this.source != null) {
         try {
            this.source.close();
         } catch (Throwable ignored) {
         }

         this.source = null;
      }

      super.close();
   }

   public void mark(int readLimit) {
      if(this.source != null) {
         this.source.mark(readLimit);
      }
   }

   public boolean markSupported() {
      return this.source == null?false:this.source.markSupported();
   }

   public void reset() throws IOException {
      if(this.source != null) {
         this.source.reset();
      }
   }

   public long skip(long count) throws IOException {
      return this.source == null?count:this.source.skip(count);
   }

   public int read() throws IOException {
      if(this.source == null) {
         return -1;
      } else {
         int value = -1;

         try {
            value = this.source.read();
            if(value == -1) {
               // End of stream ends supervision.
               this.stopWatchdog();
            } else if(++this.readCount >= 50) {
               // single-byte reads refresh the activity time only every 50 bytes
               this.readCount = 0;
               this.touch();
            }

            return value;
         } catch (IOException e) {
            // An error not caused by the watchdog's interruption stops the watchdog and
            // propagates; otherwise -1 is returned.
            if(!this.interrupted) {
               this.stopWatchdog();
               throw e;
            } else {
               return value;
            }
         }
      }
   }

   public int read(byte[] buffer) throws IOException {
      if(this.source == null) {
         return -1;
      } else {
         int count = -1;

         try {
            count = this.source.read(buffer);
            if(count == -1) {
               this.stopWatchdog();
            } else {
               // Bulk reads refresh the activity time on every call and restart the single-byte
               // counter.
               this.readCount = 0;
               this.touch();
            }

            return count;
         } catch (IOException e) {
            if(!this.interrupted) {
               this.stopWatchdog();
               throw e;
            } else {
               return count;
            }
         }
      }
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      if(this.source == null) {
         return -1;
      } else {
         int count = -1;

         try {
            count = this.source.read(buffer, offset, length);
            if(count == -1) {
               this.stopWatchdog();
            } else {
               this.readCount = 0;
               this.touch();
            }

            return count;
         } catch (IOException e) {
            if(!this.interrupted) {
               this.stopWatchdog();
               throw e;
            } else {
               return count;
            }
         }
      }
   }

   public String toString() {
      return this.source == null?null:this.source.toString();
   }

   private void stopWatchdog() {
      if(this.watchdog != null) {
         // Interrupting wakes the sleeping thread, which sets interrupted and exits without
         // calling the listener unless it had already expired.
         this.watchdog.interrupt();
         this.clearThread();
      }

   }

   private void touch() {
      this.lastActivity = System.currentTimeMillis();
   }

   public void run() {
      // polls every two seconds and marks the stream expired once no read happened within the timeout
      try {
         while(!this.expired) {
            Thread.sleep(2000L);
            // Stops when stopWatchdog has detached the thread between checks.
            if(this.watchdog == null) {
               break;
            }

            // With a 60-second timeout, expiry is noticed at the first poll at least 60 seconds
            // after the last activity, up to two seconds later.
            if(System.currentTimeMillis() - this.lastActivity >= this.timeoutMs) {
               this.expired = true;
               break;
            }
         }
      } catch (InterruptedException e) {
         this.interrupted = true;
      } catch (Throwable e) {
         // Other failures are logged and end the thread, and the listener then runs only if the
         // stream had already expired.
         System.err.println("<tis...> run: throwable killed me. " + e.getMessage());
         e.printStackTrace();
      }

      if(this.expired && this.listener != null) {
         // The callback runs on the watchdog thread, not on the reading thread.
         this.listener.onTimeout();
      }

   }

   public boolean isExpired() {
      return this.expired;
   }

   private void clearThread() {
      this.watchdog = null;
   }
}
