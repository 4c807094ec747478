/*
 * Wraps the MIDP record store API around one static open store. openRecordStore must succeed
 * before addRecord, setRecord or getRecord can work, and closeStore releases the store. Opening
 * another store replaces the reference without closing the first one. recordStoreExists and
 * createRecordStore open and close their own handle and leave the shared one untouched. Failures
 * come back as return values, not as exceptions.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {
	
	private static RecordStore store = null;
	
	/**
	 * Returns True if a record store exists.
	 * 
	 * @param name Name of record store.
	 * 
	 * @return True if the store with the specified name exists
	 */
	public static boolean recordStoreExists(String name) {
		
		try {
			RecordStore existing;
			// When create is false, a missing store throws RecordStoreNotFoundException, and that
			// becomes false. An existing store is closed again, so the check leaves no handle
			// open.
			if ((existing = RecordStore.openRecordStore(name, false)) == null) {
				return false;
			}
			existing.closeRecordStore();
			return true;
		}
		catch (RecordStoreFullException e) {
			return false;
		}
		catch (RecordStoreNotFoundException e) {
			return false;
		}
		catch (RecordStoreException e) {
			return false;
		}
	}
	
	
	/**
	 * Creates a Record Store.
	 * 
	 * @param name Name of record store.
	 * 
	 * @return True if the store exists or was created
	 */
	public static boolean createRecordStore(String name) {
		
		try {
			RecordStore created;
			if ((created = RecordStore.openRecordStore(name, true)) != null) {
				created.closeRecordStore();
			}
		}
		catch (RecordStoreFullException e) {
			return false;
		}
		catch (RecordStoreNotFoundException e) {
			return false;
		}
		catch (RecordStoreException e) {
			return false;
		}
		return true;
	}
	
	
	/**
 	 * Opens a Record Store. Creates one if it doesn't exist.
 	 * 
 	 * @param name Name of the record store.
	 * 
	 * @return True if the store could not be opened. 
	 */
	public static boolean openRecordStore(String name) {
		
		try {
			// Creates the store if it is missing. Any failure leaves store null, which addRecord
			// and setRecord check for.
			store = RecordStore.openRecordStore(name, true);
		}
		catch (RecordStoreFullException e) {
			store = null;
		}
		catch (RecordStoreNotFoundException e) {
			store = null;
		}
		catch (RecordStoreException e) {
			store = null;
		}
		return (store == null) ? true : false;
	}
	
	
	/**
	 * Appends a record to the already-open record store.
	 * 
	 * @return True if succeeded, else false
	 */
	public static boolean addRecord(byte[] inArray, int offset, int len) {
		
		if (store == null) {
			return false;
		}
		
		try {
			// The store's addRecord returns the new record id, and that id is dropped here.
			store.addRecord(inArray, offset, len);
		}
		catch (RecordStoreNotOpenException e) {
			return false;
		}
		catch (RecordStoreFullException e) {
			return false;
		}
		catch (RecordStoreException e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Closes a Record Store.
	 * 
	 * @return true 
	 */
	public static boolean closeStore() {
		
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e) {
			}
			catch (RecordStoreException e) {
			}
		}
		// store is cleared even when closing throws, so later calls report failure instead of
		// using the old handle.
		store = null;
		return true;
	}
	
	
	/**
	 * Updates a record to the record store.
	 * 
	 * @param index     Preexisting record index.
	 * @param inArray   Record to write to Record Store.
	 * @param offset    Offset in inArray.
	 * @param len       Amount of bytes to write.
	 * 
	 * @return True if succeeded, else false.
	 */
	public static boolean setRecord(int index, byte[] inArray, int offset, int len) {
		
		if (store == null) {
			return false;
		}
		
		try {
			// index is a record id assigned by the store, and ids start at 1. It is not a 0-based
			// position.
			store.setRecord(index, inArray, offset, len);
		}
		catch (RecordStoreNotOpenException e) {
			return false;
		}
		catch (InvalidRecordIDException e) {
			return false;
		}
		catch (RecordStoreFullException e) {
			return false;
		}
		catch (RecordStoreException e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Gets the record at the specified index.
	 * 
	 * @param recordIndex Index of record to get.
	 * 
	 * @return Record at position or null if no record.
	 */
	public static byte[] getRecord(int recordIndex) {
		
		if (store == null) {
			return null;
		}
		
		try {
			// An unknown id or a closed store gives null. A record that exists but holds no data
			// can also come back as null.
			return store.getRecord(recordIndex);
		}
		catch (RecordStoreNotOpenException e) {
		}
		catch (InvalidRecordIDException e) {
		}
		catch (RecordStoreException e) {
		}
		return null;
	}
	
}
