package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store input stream receives data from connected output stream
 * waiting for data on {@link InputStream#read()} or <em>read</em> group of
 * methods. It implements {@link RecordListener}, so when there are
 * no more data available, it waits for notification about adding next record
 * and tries to retrieve it.  
 */
public class RecordStoreInputStream extends InputStream implements RecordListener {

	/**
	 * Initializes record store input stream
	 * @param name record store name
	 */
	public RecordStoreInputStream(String name) {
		super();

		try {
			// open record store for reading
			try {
				// createIfNecessary is false, so a missing store fails here instead of creating an
				// empty one. Opening by name also requires complete data: the last record must
				// already be the empty end marker.
				this.store = RecordStore.openRecordStore(name, false);
				
				// setup counters
				this.recordCount = this.store.getNumRecords();
				// Record ids start at 1 and are read strictly in sequence.
				this.nextRecord = 1;
				
				// check data
				if (this.recordCount == 0 || this.store.getRecord(this.recordCount) != null)
					throw new RecordStoreException("Invalid data");
				
				// add listener to detect new output
				this.store.addRecordListener(this);
				
				// mark stream as opened
				this.buffer = new ByteArrayInputStream(new byte[0]);
			} finally {
				// buffer is assigned only as the last step, so a null buffer here means an earlier
				// step failed and the store has to be closed before the exception leaves.
				try { if (this.buffer == null) this.close(); } catch (Throwable ex) {}
			}
		} catch (Throwable thrown) {
			// Throws the original exception, checked ones included, without declaring them.
			throw rethrow(thrown);
		}
	}

	/**
	 * Initializes record store input stream
	 * @param stream connected output stream
	 */
	public RecordStoreInputStream(RecordStoreOutputStream stream) {
		super();
		
		// bind streams
		this.bind(stream);
		
		// setup counters
		this.nextRecord = 1;
		
		// create stream
		this.buffer = new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Binds associated stream ({@link RecordStoreOutputStream}) with
	 * this one to get informations about data adding.
	 * @param stream connected output stream
	 */
	public void bind(RecordStoreOutputStream stream) {
		try {
			// check state
			if (this.store != null)
				throw new IOException("Invalid state");
			
			// add listener
			stream.setListener(this);
			
			// check parameters
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(this.store.getName(), false);
				if (store != this.store) {
					// The extra handle opened for the check is closed before failing.
					store.closeRecordStore();
					throw new IOException("Invalid connection");
				}
			} catch (RecordStoreException ex) {
				// Only the class name and message of the RecordStoreException survive the wrap.
				throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads single byte
	 */
	public int read() {
		try {
			// Blocks until a byte is available, the data ends, or the waiting thread is
			// interrupted.
			return this.ensureBuffer().read();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads data from connected stream
	 * @param b buffer
	 * @param off offset
	 * @param len length of data to read
	 * @return number of bytes read
	 */
	public int read(byte[] b, int off, int len) {
		try {
			return this.ensureBuffer().read(b, off, len);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads data from connected stream
	 * @param b buffer
	 * @return number of bytes read
	 */
	public int read(byte[] b) {
		try {
			return this.ensureBuffer().read(b);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Checks available bytes in buffer
	 * @return number of bytes available for read
	 */
	public int available() {
		// Never waits: only the bytes left in the current record are counted, and 0 after close.
		return this.buffer == null ? 0 : this.buffer.available();
	}
	
	/**
	 * Closes input stream and any open files or connections
	 */
	public synchronized void close() {
		try {
			Throwable thrown = null;
			
			// close buffer
			if (this.buffer != null) {
				// Each resource is closed even if an earlier close failed; only the last failure
				// is reported.
				try { this.buffer.close(); } catch (Throwable ex) { thrown = ex; }
				this.buffer = null;
			}
			
			// close record store
			if (this.store != null) {
				try { this.store.closeRecordStore(); } catch (Throwable ex) { thrown = ex; }
				// A null store ends the wait loop in ensureBuffer(), and the following notifyAll
				// wakes it at once.
				this.store = null;
				
				// notify
				this.notifyAll();
			}
			
			// check nested exception
			if (thrown != null)
				throw new IOException("Nested: " + thrown.getClass().getName() + ": " + thrown.getMessage());
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Ensures buffer availability waiting for next record
	 * when the current one end
	 * @return active buffer with at least one available byte
	 */
	private synchronized InputStream ensureBuffer() {
		try {
			// check
			try {
				// The next record is fetched only after the current one is fully consumed.
				if (this.buffer.available() == 0) {
					// check stream state
					if (this.nextRecord < 0) throw new IOException("Record store inconsistent");
					// 0 marks a normal end: the exhausted buffer is returned, so reads report -1.
					if (this.nextRecord == 0) return this.buffer;

					// wait for next record
					try {
						// Wakes on notifyAll or every 300 ms, and also stops waiting once close()
						// has cleared the store.
						while (this.store != null && this.nextRecord > this.recordCount) {
							this.wait(300);
						}
					} catch (InterruptedException ex) {
						// An interrupt makes only this one call report end of data; the stream
						// state is left unchanged.
						return new ByteArrayInputStream(new byte[0]);
					}
					
					// read next record
					byte[] data = this.store == null ? null : this.store.getRecord(this.nextRecord++);
					// A zero-length record reads back as null and marks the end of data; after it
					// the store is closed and nextRecord stays 0.
					if (data == null) {
						// no more records, close stream
						this.nextRecord = 0;
						// close() may have dropped the buffer during the wait; an empty one reads as the end.
						if (this.buffer == null) this.buffer = new ByteArrayInputStream(new byte[0]);
						if (this.store != null) {
							this.store.closeRecordStore();
							this.store = null;
						}
					} else {
						// create buffer and return
						this.buffer = new ByteArrayInputStream(data);
					}
				}
			} catch (RecordStoreException ex) {
				throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
			}
			
			// return
			return this.buffer;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Notifies stream about new record available
	 * @param recordId record identifier
	 */
	public synchronized void recordAdded(RecordStore recordStore, int recordId) {
		// set default store variable
		if (this.store == null) this.store = recordStore;

		// check parameters
		if (this.store == recordStore) {
			// Record ids are assigned in increasing order, so the newest id is the highest record
			// that can be read.
			this.recordCount = recordId;
			this.notifyAll();
		}
	}
	
	/**
	 * Notifies stream about record change
	 * @param recordId record identifier
	 */
	public synchronized void recordChanged(RecordStore recordStore, int recordId) {
		// set end of stream
		if (this.store == recordStore) {
			// set error state (cannot proceed changed record)
			this.nextRecord = -1;
		}
	}

	/**
	 * Notifies stream about record deletion
	 * @param recordId record identifier
	 */
	public synchronized void recordDeleted(RecordStore recordStore, int recordId) {
		// set end of stream
		if (this.store == recordStore) {
			// set error state (cannot proceed modified stream)
			this.nextRecord = -1;
		}
	}

	/**
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the original Throwable is thrown as is while callers need no
		// throws clause. The return type only lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}
	
	/**
	 * Record store
	 */
	private RecordStore store;
	
	/**
	 * Buffer handling last record
	 */
	private ByteArrayInputStream buffer;

	/**
	 * Number of last / available record in store
	 */
	private int recordCount;
	
	/**
	 * Next record to read
	 */
	private int nextRecord;
}
