/*
 * Stores tags as records in an RMS record store, and their cover art, length-prefixed, in a second
 * store whose name ends in "ca". An in-memory index holds one entry per stored record, ordered
 * newest first by timestamp, and tagCount follows its size; loadTags reads a window of full tags
 * from it into memory. Each operation opens a store, does its work and closes the store in a
 * finally block. saveTag writes a tag, optionally deleting the oldest tags to make room, and then
 * trims the store to 25 tags. The constructor wipes both stores when the index or the first three
 * tags cannot be read.
 */
package motorola.motoid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Base64;
import unnamed.MainMidlet;
import unnamed.MemoryMonitor;
import unnamed.LogEntry;
import unnamed.Track;

// TODO: split this code mixture into three:
//   central toplevel tag, pure tag storage, and indexing unrelated to storage

public final class TagCache
{
	/**
	 * The window last read by loadTags; getTag and size work on this window, not on the whole
	 * index.
	 */
	private Vector tags;
	private String storeName;
	private MainMidlet logger;
	/**
	 * Copied from the store's next record ID after each open or change; writeTag gives it to the
	 * tag before adding the record.
	 */
	private int nextRecordId;
	/**
	 * Reset at the start of loadTags, writeTag and loadIndex, and set whenever a
	 * RecordStoreFullException is caught.
	 */
	private boolean storeFull;
	private int tagCount;
	/**
	 * One IndexEntry per stored record, newest first; deleteOldestTag removes the last element.
	 */
	private Vector index;

	public TagCache (MainMidlet logger, String storeBaseName)
	{
		this.logger = logger;
		storeName = storeBaseName;
		
		tags = new Vector (3);
		index = new Vector (25);
		nextRecordId = 1;
		storeFull = false;
		
		if (loadIndex())
		{
			if (!loadTags (0, 3))
				// validation failed, nuke everything
				deleteStore();
		}
		else
		{
			// sanity check or load failed, nuke everything
			deleteStore();
		}
	}
	
	/**
	 * Always returns null, so callers write store = closeStore(store) to keep their finally block
	 * from closing the store a second time; close errors are ignored.
	 */
	private RecordStore closeStore (RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Throwable t) {}
			
			store = null;
		}
		
		return store;
	}
	
	/**
	 * Replaces the window with up to numToLoad tags starting at index position startIndex. With 5
	 * index entries, loadTags(3, 3) reads entries 3 and 4, and a start past the end reads nothing
	 * yet returns true. A record that fails to decode returns false and leaves a partial window.
	 */
	public boolean loadTags (int startIndex, int numToLoad)
	{
		tags.removeAllElements();
		tags.ensureCapacity (numToLoad);

		MemoryMonitor.logMemoryUsage();
		
		boolean success = false;
		RecordStore store = null;
		storeFull = false;
		try
		{
			// Opened with create enabled, so a missing store is created empty rather than
			// reported.
			store = RecordStore.openRecordStore (storeName, true);

			byte[] rec = null;
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			LogEntry item;

			// The window runs from startIndex up to startIndex + numToLoad, clamped to the end of
			// the index.
			if (numToLoad > index.size() - startIndex)
				numToLoad = index.size() - startIndex;

			for (int i = 0; i < numToLoad; ++i)	
			{
				IndexEntry entry = (IndexEntry)index.elementAt (i + startIndex);

				rec = store.getRecord (entry.recordId);
				bais = new ByteArrayInputStream (rec);
				try
				{
					dis = new DataInputStream (bais);
					try
					{
						item = new LogEntry (dis, true);
						tags.addElement (item);
					}
					finally
					{
						try { dis.close(); } catch (Throwable t) {}
						dis = null;
					}
				}
				catch (Exception ex)
				{
					logger.log (this, "failed reading library tag", ex);
					// The finally blocks still close the streams and the store on this early
					// return.
					return false;
				}
				finally
				{
					try { bais.close(); } catch (Throwable t) {}
					bais = null;
				}
			}

			success = true;
		}
		catch (RecordStoreFullException ex)
		{
			storeFull = true;
			logger.log (this, "loadLibrary: record store is full");
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "loadLibrary: record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "loadLibrary: general error", ex);
		}
		finally
		{
			closeStore (store);
		}

		MemoryMonitor.logMemoryUsage();
		return success;
	}	

	/**
	 * If the query throws, the previous value is kept.
	 */
	private void updateNextRecordId (RecordStore store)
	{
		try
		{
			nextRecordId = store.getNextRecordID();
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Returns true when the main store is gone, including when it never existed; errors deleting
	 * the cover-art store are ignored. The index is then reloaded from whatever remains, which is
	 * empty after a successful delete.
	 */
	public boolean deleteStore()
	{
		// NOTE: this deletes the cover art store as well
		try
		{
			RecordStore.deleteRecordStore (storeName + "ca");
		}
		catch (Exception ex) {}

		boolean success = false;
		try
		{
			RecordStore.deleteRecordStore (storeName);
			success = true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			success = true;
		}
		catch (Exception ex) {}
		loadIndex();
		if (success)
			nextRecordId = 1;
		return success;
	}
	
	/**
	 * Removes the record of the last index entry, its cover art and its index entry. Returns false
	 * when the index is empty, the record ID is not positive, or any store step throws.
	 */
	private boolean deleteOldestTag()
	{
		int numEntries = index.size();
		if (numEntries == 0)
			return false;
		IndexEntry entry = (IndexEntry)index.elementAt (numEntries - 1);
		int targetRecord = entry.recordId;
		
		boolean success = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore (storeName, false);
//TODO: deletion should be based on our own notion of a key? or the record key is fine?
			if (targetRecord > 0)
			{
				// yes, we need to know the corresponding CA key - too bad
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				int caKey;
				LogEntry oldest = null;
				try
				{
					// The record must be read before deletion because it holds the cover art
					// key.
					byte[] rec = store.getRecord (targetRecord);
					bais = new ByteArrayInputStream (rec);
					dis = new DataInputStream (bais);
					oldest = new LogEntry (dis, false);
					caKey = oldest.getCoverArtKey();
				}
				finally
				{
					if (dis != null)
					{
						try { dis.close(); } catch (Throwable t) {}
						dis = null;
					}
					if (bais != null)
					{
						try { bais.close(); } catch (Throwable t) {}
						bais = null;
					}
				}

				store.deleteRecord (targetRecord);

				updateNextRecordId (store);
				
				store = closeStore (store);
				success = true;
				
				// remove it from our index
				removeFromIndex (oldest);
				
				// delete the CA after closing the main store
				deleteCoverArt (caKey);
			}
		}
		catch (Exception ex)
		{
			logger.log (this, "deleteOldestTag: ignoring", ex);
		}
		finally
		{
			closeStore (store);
		}
		return success;
	}
	
	public int getTagCount()
	{
		return tagCount;
	}
	
	public int size()
	{
		return tags.size();
	}
	
	/**
	 * The index is relative to the loaded window, so getTag(0) is the tag at the startIndex given
	 * to loadTags; out-of-range values are logged and give null.
	 */
	public LogEntry getTag (int tagIndex)
	{
		if (tagIndex < 0)
		{
			logger.log (this, "getTag: too low with " + String.valueOf (tagIndex));
			return null;
		}

		int highestIndex = tags.size();
		if (tagIndex >= highestIndex)
		{
			logger.log (this, 
				"getTag: too high with " + String.valueOf (tagIndex)
				+ ", max " + String.valueOf (highestIndex-1));
			return null;
		}
		
		return (LogEntry)tags.elementAt (tagIndex);
	}
	
	/**
	 * The ID set here is provisional; writeTag replaces it with the store's next record ID.
	 */
	public LogEntry createTag (Track source)
	{
		return new LogEntry (nextRecordId, source);
	}
	
	/**
	 * With tryDefensively, a failed write is retried once, then the method alternates between
	 * deleting the oldest tag and retrying while tags remain. If nothing can be deleted, the store
	 * is wiped and false is returned without another write. After a successful save the store is
	 * trimmed to 25 tags, so with 27 stored the two oldest are deleted.
	 */
	public boolean saveTag (LogEntry tag, boolean tryDefensively)
	{		
		// first try simply writing it
		boolean success = writeTag (tag);
		
		if (tryDefensively)
		{
			while (tagCount > 0 && !success)
			{
				// try again to add after deleting one of our own
				success = writeTag (tag);
				if (success)
					break;
	
				if (!deleteOldestTag())
				{
					// nothing to delete, simply nuke the whole thing
					deleteStore();
					break;
				}
			}
		}
		
		if (success && (tagCount > 25))
		{
			// keep it there
			while ((tagCount > 25) && deleteOldestTag())
			{
			}
		}
		
		return success;
	}
	
	/**
	 * Returns true once the record is added and indexed; cover art is saved afterwards, and its
	 * failure does not change the result. On any exception the tag's ID is set to -1.
	 */
	private boolean writeTag (LogEntry tag)
	{
		boolean success = false;
		RecordStore store = null;
		storeFull = false;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try
		{
			store = RecordStore.openRecordStore (storeName, true);
			updateNextRecordId (store);
			// The store's next record ID is the ID that addRecord will assign, so the tag is
			// serialised carrying its own record ID.
			tag.setId (nextRecordId);

			// handle cover art
			Track trk = tag.getPayload();

			// do not store on the music track
			byte[] caData = null;
			// Only a source type of base64, in any letter case, is decoded for the cover-art
			// store; a decode error skips only the cover art.
			boolean saveCA = trk.getSourceType().equalsIgnoreCase ("base64");
			if (saveCA)
			{
				try
				{
					caData = Base64.decode (trk.getEncodedData().getBytes());
				}
				catch (Throwable t)
				{
					saveCA = false; // assume failure
				}
				// Runs before tag.write, whether or not decoding succeeded.
				trk.clearEncodedData();
				// attach one ref later on
			}
			
			try
			{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream (baos);
				tag.write (dos);

				byte[] rawData = baos.toByteArray();
				store.addRecord (rawData, 0, rawData.length);
				success = true;
				
				// update index
				addToIndex (tag);

				// we pick up the autogenerated key early, after newly adding a non-existing record
				updateNextRecordId (store);
			}
			finally
			{
				if (dos != null)
				{
					try { dos.close(); } catch (Throwable t) {}
					dos = null;
				}
				if (baos != null)
				{
					try { baos.close(); } catch (Throwable t) {}
					baos = null;
				}
			}
			
//TODO: combine the CA in to the tag store only when this all works
			
			store = closeStore (store);

			if (saveCA)
			{
				saveCoverArt (tag, caData);
			}					
		}
		catch (RecordStoreFullException ex)
		{
			tag.setId (-1);
			storeFull = true;	
			logger.log (this, "saveTag: record store is full");
		}
		catch (Exception ex)
		{
			tag.setId (-1);

			logger.log (this, "saveTag: general error", ex);
		}
		finally
		{
			closeStore (store);
		}

		return success;
	}
	
	/**
	 * Reports success once the record with the tag's ID is deleted, whatever happens afterwards.
	 * If that was the last record, every store is deleted and the index reloads empty; otherwise
	 * the tag's cover art and index entry are removed.
	 */
	public boolean deleteTag (LogEntry tag)
	{
		if (tag == null)
		{
			logger.log (this, "deleteTag: no tag supplied");
			return false;
		}

		boolean success = false;
		RecordStore store = null;
		try
		{
			// Opened without create, so a missing store ends in the RecordStoreException handler.
			store = RecordStore.openRecordStore (storeName, false);
			store.deleteRecord (tag.getId());
			success = true;

			updateNextRecordId (store);
			
			int storeSize = store.getNumRecords();
			store = closeStore (store);
			if (storeSize == 0)
			{
				deleteStore();
			}
			else
			{
				// now the CA matching the track
				deleteCoverArt (tag.getCoverArtKey());

				removeFromIndex (tag);
			}			
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "deleteTag: record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "deleteTag: general error", ex);
		}
		finally
		{
			closeStore (store);
		}
		
		return success;
	}

	/**
	 * Reads a record laid out as a four-byte length followed by that many bytes. A key below 1, a
	 * missing store or a missing record gives null without logging.
	 */
	public byte[] loadCoverArt (LogEntry entry)
	{
		int caKey = entry.getCoverArtKey();
		if (caKey < 1)
			return null;

		RecordStore store = null;
		byte[] caData = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			store = RecordStore.openRecordStore (storeName + "ca", false);
			byte[] rec = store.getRecord (caKey);

			bais = new ByteArrayInputStream (rec);
			dis = new DataInputStream (bais);
			int caLen = dis.readInt();
			caData = new byte[caLen];
			dis.readFully (caData);
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (RecordStoreNotFoundException ex)
		{
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "loadCoverArt: record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "loadCoverArt: general error", ex);
		}
		finally
		{
			if (dis != null)
			{
				try { dis.close(); } catch (Throwable t) {}
				dis = null;
			}
			if (bais != null)
			{
				try { bais.close(); } catch (Throwable t) {}
				bais = null;
			}
			closeStore (store);
		}

		return caData;
	}
	

	/**
	 * Adds the cover art to the cover-art store, records its key on the entry and rewrites the
	 * entry's record in the main store so the key is stored with the tag. If the entry's record ID
	 * is invalid, the new cover-art record is deleted again; other rewrite failures leave it
	 * stored and the key set on the entry.
	 */
	public void saveCoverArt (LogEntry entry, byte[] caData)
	{
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try
		{
			store = RecordStore.openRecordStore (storeName + "ca", true);
			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream (baos);
			// Same length-prefixed layout that loadCoverArt reads.
			dos.writeInt (caData.length);
			dos.write (caData);
			
			byte[] raw = baos.toByteArray();
			int caKey = store.addRecord (raw, 0, raw.length);
			
			// note that with this approach a cover art can end up dangling
			entry.setCoverArtKey (caKey);

			RecordStore stateStore = null;
			ByteArrayOutputStream stateBaos = null;
			try
			{
				stateStore = RecordStore.openRecordStore (storeName, false);
				
				stateBaos = new ByteArrayOutputStream();
				DataOutputStream stateDos = new DataOutputStream (stateBaos);
				entry.write (stateDos);
				
				byte[] raw2 = stateBaos.toByteArray();
				// Replaces the record in place, keeping the ID the index refers to.
				stateStore.setRecord (entry.getId(), raw2, 0, raw2.length);
			}
			catch (InvalidRecordIDException ex)
			{
				logger.log (this, "saveCoverArt: weird: invalid tag record id " + String.valueOf (entry.getId()));
				try
				{
					// delete again to not leave this orphan hanging around
					store.deleteRecord (caKey);
				}
				catch (Throwable t)
				{
					logger.log (this, "saveCoverArt: weirder: failed deleting CA for dodgy tag update", t);
				}
			}
			catch (RecordStoreFullException ex)
			{
				storeFull = true;	
				logger.log (this, "saveCoverArt: record store is full");
			}
			catch (RecordStoreException ex)
			{
				logger.log (this, "saveCoverArt: record store error", ex);
			}
			catch (Exception ex)
			{
				logger.log (this, "saveCoverArt: general error", ex);
			}
			finally
			{
				if (stateStore != null)
					stateStore = closeStore (stateStore);
			}
		}
		catch (RecordStoreFullException ex)
		{
			logger.log (this, "saveCoverArt: CA record store is full");
			storeFull = true;
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "saveCoverArt: CA record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "saveCoverArt: CA general error", ex);
		}
		finally
		{
			if (dos != null)
			{
				try { dos.close(); } catch (Throwable t) {}
				dos = null;
			}
			if (baos != null)
			{
				try { baos.close(); } catch (Throwable t) {}
				baos = null;
			}
			
			closeStore (store);
		}
	}

	/**
	 * Keys below 1 count as success with nothing done; a record that does not exist gives false
	 * without logging.
	 */
	public boolean deleteCoverArt (int caKey)
	{
		if (caKey < 1)
			return true; // dummy call
		
		boolean success = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore (storeName + "ca", false);
			store.deleteRecord (caKey);
			success = true;
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "deleteCoverArt: record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "deleteCoverArt: general error", ex);
		}
		finally
		{
			closeStore (store);
		}
		return success;
	}
	
	/**
	 * Rebuilds the index from every record in the main store; a missing store counts as success
	 * with an empty index. A record that fails to decode ends the load with false and keeps the
	 * entries read so far.
	 */
	private boolean loadIndex()
	{
		index.removeAllElements();
		tagCount = 0;

		MemoryMonitor.logMemoryUsage();
		
		boolean success = false;
		RecordStore store = null;
		storeFull = false;
		try
		{
			store = RecordStore.openRecordStore (storeName, false);
			updateNextRecordId (store);

			// enumerate records one after another
			RecordEnumeration re = store.enumerateRecords (null, null, false);

			if (re != null)
			{
				int total = re.numRecords();
				index.ensureCapacity (total);

				try
				{
					while (re.hasNextElement())
					{
						// Returning here still runs both finally blocks, so the enumeration is
						// destroyed and the store closed.
						if (!loadAndAddToIndex (re.nextRecord()))
							return false;
					}
				}
				finally
				{
					try { re.destroy(); } catch (Throwable t) {}
					re = null;
				}
				success = true;
			}
		}
		catch (RecordStoreNotFoundException ex)
		{
			logger.log (this, "loadIndex: record store not found - ok");
			success = true;
		}
		catch (RecordStoreFullException ex)
		{
			storeFull = true;
			logger.log (this, "loadIndex: record store is full");
		}
		catch (RecordStoreException ex)
		{
			logger.log (this, "loadIndex: record store error", ex);
		}
		catch (Exception ex)
		{
			logger.log (this, "loadIndex: general error", ex);
		}
		finally
		{
			closeStore (store);
		}

		MemoryMonitor.logMemoryUsage();
		return success;
	}

	/**
	 * True only when the record decodes; end of data and any other exception both give false, and
	 * only the log message differs.
	 */
	private boolean loadAndAddToIndex (byte[] raw)
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			bais = new ByteArrayInputStream (raw);
			dis = new DataInputStream (bais);
			addToIndex (new LogEntry (dis, false));
			return true;
		}
		catch (EOFException ex)
		{
			logger.log (this, "loadAndAddToIndex: corruption", ex);
			return false;
		}
		catch (Exception ex)
		{
			logger.log (this, "loadAndAddToIndex: failed decoding", ex);
		}
		finally
		{
			if (dis != null)
			{
				try { dis.close(); } catch (Throwable t) {}
				dis = null;
			}
			if (bais != null)
			{
				try { bais.close(); } catch (Throwable t) {}
				bais = null;
			}
		}
		return false;
	}

	/**
	 * Keeps the index sorted newest first. A tag that is not newer than the current last entry is
	 * appended, so equal timestamps go after existing entries; otherwise the tag goes before the
	 * first entry it is newer than. Timestamps [30, 20, 10] plus 25 give [30, 25, 20, 10], and
	 * adding 5 appends it.
	 */
	private void addToIndex (LogEntry tag)
	{
		IndexEntry entry = new IndexEntry (this, tag);

		// insert in creation order from newest to oldest
		int numEntries = index.size();
		int place = 0;
		boolean foundPlace = false;
		if (numEntries > 0)
		{
			IndexEntry tester = (IndexEntry)index.elementAt (numEntries - 1);
			if (entry.isNewerThan (tester))
			{
				while (place < numEntries)
				{
					tester = (IndexEntry)index.elementAt (place);
					if (entry.isNewerThan (tester))
					{
						// found the place
						break;
					}						
					++place;
				}
				index.insertElementAt (entry, place);
				foundPlace = true;
			}
		}
		
		if (!foundPlace)
		{
			index.addElement (entry);
		}
		
		tagCount = index.size();
	}

	/**
	 * Linear search by record ID; returns -1 when no entry matches.
	 */
	private int indexOf (LogEntry tag)
	{
		int index_ = -1;
		int numEntries = index.size();
		for (int i = 0; i < numEntries; ++i)
		{
			IndexEntry tester = (IndexEntry)index.elementAt (i);
			if (tester.recordId == tag.getId())
			{
				index_ = i;
				break;
			}
		}
		return index_;
	}
	
	/**
	 * A tag that is not in the index changes nothing, but tagCount is still recomputed.
	 */
	private void removeFromIndex (LogEntry tag)
	{
		int index_ = indexOf (tag);
		if (index_ != -1)
			index.removeElementAt (index_);
		tagCount = index.size();
	}
}
