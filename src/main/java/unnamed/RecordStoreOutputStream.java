package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Output stream that stores its data in fixed-size records of a
 * record store.  A record listener can be attached to read the
 * records as they are added.  An empty record marks the end of the
 * stream.
 */

public class RecordStoreOutputStream extends OutputStream {

    /**
     * Creates an instance of the record store output stream.
     * @param storeName Name of RecordStore to use.
     * @param blocksize Number of bytes collected before a record is added.
     */
    public RecordStoreOutputStream(String storeName, int blocksize) throws RecordStoreFullException {
        // Delete the old record store, if any.  Ignore all exceptions.

        try {
            // Errors are ignored. openRecordStore below creates the store if it does not exist.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException rse) {
        } catch (Throwable e) {
        }

        // Create the record store.  Convert any RecordStoreException
        // to a RecordStoreFullException.
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreFullException rse) {
            throw rse;
        } catch (RecordStoreException rse) {
            // Every other store error is reported as a full store.
            throw new RecordStoreFullException("<rsos> Creation");
        }

        // Create the object for synchronization and the buffer used
        // to collect bytes before adding them to the record store.

        listener = new Object();
        buffer = new ByteArrayOutputStream();
        bufferLimit = blocksize;
        failed = false;
    }

    /**
     * Set the listener in the record store that calls back when a
     * new record is available.
     * @param listener A callback listener with the RecordListener interface.
     */
    public void setListener(RecordStoreInputStream listener) {
        // Save the listener so writes can synchronize on it.
        this.listener = listener;

        try {
            // Tell the listener about the records written so far.
            listener.recordAdded(recordStore, recordStore.getNumRecords());
            recordStore.addRecordListener(listener);

            failed = false;

        } catch (RecordStoreNotOpenException rsne) {
            throw rethrowUnchecked(new IOException("Can't connect to closed stream"));
        }
    }

    /**
     * Write a data byte.  A record is added once the buffer limit
     * is reached.
     * @param arg The byte to write.
     */
    public void write(int arg) {
        buffer.write(arg);
        // Every record holds bufferLimit bytes, except the last one written by close.
        if (buffer.size() >= bufferLimit) {
            flush();
        }
    }

    /**
     * Write a copy of the data in the data array to the
     * record store.
     * @param data Byte array of data to write to record store
     * @param offset Offset in byte array to start writing data
     * @param len Number of bytes to write
     */
    public void write(byte data[], int offset, int len) {
        int avail = bufferLimit - buffer.size();

        // Strictly greater: data that exactly fills the buffer is flushed at once. For example,
        // limit 100, 30 buffered and len 70 fills, flushes, then recurses with len 0.
        if (avail > len) {
            // If the whole amount of data fits, then insert it.
            buffer.write(data, offset, len);

        } else {
            // Fill the buffer and add it as a record.
            buffer.write(data, offset, avail);
            flush();

            // Write the rest recursively.
            write(data, offset + avail, len - avail);
        }
    }

    /**
     * Write a copy of the data in the data array
     * to the output stream.
     * @param data Data array
     */
    public void write(byte data[]) {
        write(data, 0, data.length);
    }

    /**
     * Flush the buffer, mark the end of the stream and close the
     * record store.
     */
    public void close() throws IOException {
        Throwable e = null;

        // Flush the buffer to the record store.
        if (buffer != null) {
            try {
                flush();
            } catch (Throwable e2) {
                e = e2;
            }

            // Close the buffer.
            try {
                buffer.close();
            }
            catch (Throwable e2) {
                e = null;
            }

            buffer = null;

            // Synchronize on the listener to prevent a deadlock with the reader.
            synchronized (listener) {
                // Empty record indicates end of stream.
                try {
                    // The end marker is added under the same lock as data records, so it always
                    // follows them.
                    recordStore.addRecord(new byte[0], 0, 0);
                } catch (Throwable e2) {
                    e = e2;
                }

                try {
                    recordStore.closeRecordStore();
                } catch (Throwable e2) {
                    e = e2;
                }
                recordStore = null;
            }

        }

        // nested exception.
        if (e != null)
            throw new IOException(
                "Nested: " + e.getClass().getName() + ": " + e.getMessage());
    }

    /**
     * Add the buffered bytes to the store as a new record.
     */
    public void flush() {
        try {
            // Do nothing if the buffer is empty.
            if (buffer.size() > 0) {
                byte[] data = buffer.toByteArray();
                // The buffer is cleared before the add, so a failed add does not resend these
                // bytes on a later flush.
                buffer.reset();

                // Synchronize on the listener to prevent a deadlock
                // with the reader.
                synchronized (listener) {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
        }
        // The store is full; mark the stream as failed.
        catch (RecordStoreFullException rsfe) {
            System.err.println("<rsos> flush: rsfe " + rsfe + "; " +
                rsfe.getMessage());
            // Only a full store sets failed. setListener clears it again.
            failed = true;

            // Nested exception.
            throw rethrowUnchecked(new IOException(
                "Nested: " + rsfe.getClass().getName() + ": " +
                    rsfe.getMessage()));

        } catch (RecordStoreException rse) {
            System.err.println("<rsos> flush: ex " + rse + "; " +
                rse.getMessage());
            // Nested exception.
            throw rethrowUnchecked(new IOException(
                "Nested: " + rse.getClass().getName() + ": " +
                    rse.getMessage()));
        }
    }

    /**
     * Determine if the store failed.
     * @return boolean value of failed state.
     */
    public boolean isFailed() {
        return failed;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private RecordStore recordStore;
    private ByteArrayOutputStream buffer;
    private int bufferLimit;
    private Object listener;
    private boolean failed;

}
