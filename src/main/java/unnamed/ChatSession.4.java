/*
 * Persists the client's settings in MIDP record stores and sends queued envelopes from a
 * background loop. Each persistence method opens its named store through openStore, which creates
 * it if absent, lays out fixed-numbered records on first use, then overwrites them with
 * DataOutputStream-encoded bytes and releases the store in a finally block through closeStore.
 * Failures are swallowed, so callers see null, false or unchanged state instead of an exception.
 * getConfigValue lazily caches decoded SystemConfig records in static arrays. deleteStores wipes
 * every store and the shared Hashtable, and resetIfOutdated calls it when the Version store holds
 * no record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable so run can act as the sender thread. Apart from the delimiter constants, the
 * record-store helpers share no instance state with that loop.
 */
public final class ChatSession implements Callback, Runnable {

    private Vector pending;
    /**
     * Envelopes waiting to be sent. run reads its size without a null check, so it must be
     * assigned before the thread starts.
     */
    public Vector outbox;
    /**
     * Looked up from MessageHandler.getInstance on every loop pass while null. If it is still
     * null, the queued envelopes are cleared without being sent.
     */
    public Connection connection;
    /**
     * The send loop runs while this is false. Setting it true stops the loop only once the thread
     * is woken and re-checks the condition.
     */
    private static boolean needsInit;

    /**
     * Joins the entries of one group row into a single UTF string in saveGroups, and loadGroupData
     * splits on it again. A name containing this character comes back as extra entries.
     */
    public static String delimiter = "\u007f";
    /**
     * Separates the four values that savePhoneUriSid packs into a single record.
     */
    public static String fieldSeparator = new String(new char[] { '\u0014' });
    public boolean busy2;
    public Session currentCall = null;
    public static byte mode = 0;
    public static byte lastIndex = -1;
    public static byte status = 0;
    /**
     * Created once in the static initializer, so deleteStores can clear it without creating it
     * first.
     */
    public static Hashtable cache;
    public int counter = 0;
    /**
     * Per-record caches for getConfigValue, filled on first lookup from SystemConfig records 1 to
     * 9. Nothing shown clears them, including saveSystemConfig, deleteSystemConfig and
     * deleteStores, so later changes to the store are not seen through getConfigValue.
     */
    private static String[] headerNames;
    private static String[] mobileNoCache;
    private static String[] clientCache;
    private static String[] serverCache;
    private static String[] serviceNoCache;
    private static String[] errorLabels;
    private static String[] hintsCache;
    private static String[] clientConfigCache;
    private static String[] applicationsCache;

    static {
        cache = new Hashtable();
    }

    public final void run() {
        // Any Throwable, including one raised by send, ends the loop and the thread without any
        // report.
        try {
            // Sends queued envelopes, then waits until notified again.
            while (!needsInit) {
                // Retried on each pass, so a handler that becomes available later is picked up on
                // the next wake.
                if (connection == null)
                    this.connection = MessageHandler.getInstance();
                if (this.outbox.size() > 0) {
                    if (this.connection != null) {
                        // Size is re-read on each iteration, so envelopes appended during this
                        // pass are also sent before the clear.
                        for (byte i = 0; i < this.outbox.size(); i++) {
                            this.connection
                                    .send((BaseItem) this.outbox
                                            .elementAt(i));
                        }
                    }
                    // Runs whether or not a connection was found, so without a connection the
                    // queue is dropped rather than kept for a retry.
                    this.outbox.removeAllElements();
                } else {
                    // wait requires holding this object's monitor, otherwise it throws
                    // IllegalMonitorStateException. The thread sleeps here until this object is
                    // notified.
                    synchronized (this) {
                        try {
                            // After waking, the loop re-checks needsInit and the outbox. A
                            // spurious wake-up just leads to another wait.
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } catch (Throwable localException) {
        }
    }

    /**
     * Each deletion has its own try, so a store that is missing or still open elsewhere does not
     * stop the remaining deletions.
     */
    public static final void deleteStores() {
        try {
            RecordStore.deleteRecordStore("SystemConfig");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("PhoneUriSidDomain");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("list");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("PGGroup");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("Version");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("UpdateList");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("sound_set");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("pGGroupSet");
        } catch (RecordStoreException localRecordStoreException) {
        }
        // The in-memory Hashtable is emptied after the stores, so both are reset together.
        if ((cache != null) && (cache.size() > 0))
            cache.clear();
    }

    /**
     * Removes only SystemConfig. The static arrays already cached by getConfigValue keep their old
     * values.
     */
    public final void deleteSystemConfig() {
        try {
            RecordStore.deleteRecordStore("SystemConfig");
        } catch (Exception localException) {
        }
    }

    /**
     * PGGroup layout: record 1 holds the name string, record 2 holds an int count followed by one
     * UTF string per row with its entries joined by delimiter, and record 3 holds an int count
     * followed by a length-prefixed int list per row.
     */
    public final void saveGroups(String paramString,
            String[][] paramArrayOfString, int[][] paramArrayOfInt) {
        RecordStore localRecordStore = openStore("PGGroup");
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(
                localByteArrayOutputStream);
        try {
            // On first use, seeds three records so setRecord 1 to 3 has targets. In a newly
            // created store the ids assigned are 1, 2 and 3, in that order.
            if (localRecordStore.getNumRecords() < 1) {
                // Produces a single zero byte used as placeholder content for records 2 and 3.
                localDataOutputStream.write(0);
                byte[] arrayOfByte2 = localByteArrayOutputStream
                        .toByteArray();
                byte[] arrayOfByte3 = StringUtil
                        .toBytes("0");
                localRecordStore.addRecord(arrayOfByte3, 0,
                        arrayOfByte3.length);
                localRecordStore.addRecord(arrayOfByte2, 0,
                        arrayOfByte2.length);
                localRecordStore.addRecord(arrayOfByte2, 0,
                        arrayOfByte2.length);
                // Discards the placeholder byte so it does not end up at the front of record 2.
                localByteArrayOutputStream.reset();
            }
            byte[] arrayOfByte1;
            // A null or whitespace-only name is stored as "0", so getGroupName never returns null
            // once this has run.
            if ((paramString == null) || (paramString.trim().length() == 0))
                arrayOfByte1 = StringUtil.toBytes("0");
            else arrayOfByte1 = StringUtil
                        .toBytes(paramString);
            localRecordStore.setRecord(1, arrayOfByte1, 0,
                    arrayOfByte1.length);
            if ((paramArrayOfString == null)
                    || (paramArrayOfString.length == 0))
                localDataOutputStream.writeInt(0);
            else {
                localDataOutputStream.writeInt(paramArrayOfString.length);
                StringBuffer localStringBuffer = new StringBuffer();
                // Example: rows {{"a","b"},{"c"}} are written as int 2, then UTF "a" + delimiter +
                // "b", then UTF "c".
                for (byte i = 0; i < paramArrayOfString.length; i++) {
                    for (int j = 0; j < paramArrayOfString[i].length; j++) {
                        localStringBuffer.append(paramArrayOfString[i][j]);
                        if (j != paramArrayOfString[i].length - 1) localStringBuffer
                                    .append(delimiter);
                    }
                    localDataOutputStream.writeUTF(localStringBuffer
                            .toString());
                    // Empties the buffer so each row's string starts fresh instead of accumulating
                    // the previous rows.
                    localStringBuffer.setLength(0);
                }
            }
            byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
            localRecordStore.setRecord(2, arrayOfByte2, 0,
                    arrayOfByte2.length);
            // Resets the buffer so record 3 does not start with record 2's bytes.
            localByteArrayOutputStream.reset();
            if ((paramArrayOfInt == null) || (paramArrayOfInt.length == 0))
                localDataOutputStream.writeInt(0);
            else {
                localDataOutputStream.writeInt(paramArrayOfInt.length);
                for (byte i = 0; i < paramArrayOfInt.length; i++) {
                    // Each row is prefixed by its own length, so rows may differ in size. Example:
                    // {{5,6},{7}} is written as ints 2, 2, 5, 6, 1, 7, which is 24 bytes.
                    localDataOutputStream.writeInt(paramArrayOfInt[i].length);
                    for (int j = 0; j < paramArrayOfInt[i].length; j++) {
                        localDataOutputStream.writeInt(paramArrayOfInt[i][j]);
                    }
                }
            }
            byte[] arrayOfByte3 = localByteArrayOutputStream.toByteArray();
            localRecordStore.setRecord(3, arrayOfByte3, 0,
                    arrayOfByte3.length);
            localByteArrayOutputStream.reset();
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Returns record 1 of PGGroup as a string: the name saved by saveGroups, or "0". Returns null
     * when the store is empty or cannot be read.
     */
    public final String getGroupName() {
        RecordStore localRecordStore = openStore("PGGroup");
        try {
            if (localRecordStore.getNumRecords() > 0) {
                byte[] arrayOfByte = localRecordStore.getRecord(1);
                String str = StringUtil
                        .fromBytes(arrayOfByte, 0, arrayOfByte.length);
                return str;
            }
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
        return null;
    }

    /**
     * pGGroupSet record 1 holds an int count n followed by n pairs of UTF name and boolean flag.
     * Returns the flag of the first pair whose name matches. Returns false when the name is
     * absent, the store is empty or reading fails, including a null name, whose exception is
     * caught here.
     */
    public final boolean isGroupSet(String paramString) {
        RecordStore localRecordStore = openStore("pGGroupSet");
        String str = null;
        boolean bool1 = false;
        DataInputStream localDataInputStream = null;
        try {
            if (localRecordStore.getNumRecords() <= 0)
				return false;
			byte[] arrayOfByte = localRecordStore.getRecord(1);
			ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
					arrayOfByte);
			localDataInputStream = new DataInputStream(localByteArrayInputStream);
			int i = localDataInputStream.readInt();
			for (int k = 0; k < i; k++) {
				str = localDataInputStream.readUTF();
				bool1 = localDataInputStream.readBoolean();
				if (paramString.equals(str))
					return bool1;
			}
        } catch (Exception localException) {
        } finally {
            try {
                localDataInputStream.close();
            } catch (Exception localException1) {
            }
            closeStore(localRecordStore);
        }
        return false;
    }

    /**
     * Reads the whole pGGroupSet list, then rewrites record 1 either with the matching name's flag
     * replaced or with a new pair appended at the end.
     */
    public final void putGroupSetting(String paramString, boolean paramBoolean) {
        RecordStore localRecordStore = openStore("pGGroupSet");
        DataOutputStream localDataOutputStream = null;
        DataInputStream localDataInputStream = null;
        String[] arrayOfString = null;
        boolean[] arrayOfBoolean = null;
        int i = 0;
        int j = -1;
        try {
            // On first use, seeds record 1 with a count of 0 so the read below always finds a
            // well-formed list.
            if (localRecordStore.getNumRecords() <= 0) {
				ByteArrayOutputStream localByteArrayOutputStream1 = new ByteArrayOutputStream();
				localDataOutputStream = new DataOutputStream(localByteArrayOutputStream1);
				localDataOutputStream.writeInt(0);
				localByteArrayOutputStream1.close();
				localDataOutputStream.close();
				// toByteArray is read after close, which works because closing a
				// ByteArrayOutputStream has no effect on its buffer.
				byte[] arrayOfByte = localByteArrayOutputStream1.toByteArray();
				localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
			}
			byte[] arrayOfByte1 = localRecordStore.getRecord(1);
			ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte1);
			localDataInputStream = new DataInputStream(localByteArrayInputStream);
			i = localDataInputStream.readInt();
			arrayOfString = new String[i];
			arrayOfBoolean = new boolean[i];
			for (int k = 0; k < i; k++) {
				arrayOfString[k] = localDataInputStream.readUTF();
				arrayOfBoolean[k] = localDataInputStream.readBoolean();
				// j starts at -1 and the count i is never negative, so j == i afterwards only when
				// a match was found. With an empty list, i is 0 and j stays -1.
				if (paramString.equals(arrayOfString[k]))
					j = i;
			}
			ByteArrayOutputStream localByteArrayOutputStream2 = new ByteArrayOutputStream();
			localDataOutputStream = new DataOutputStream(localByteArrayOutputStream2);
			// Example: with stored [("a",true)], calling with ("a",false) writes count 1 and pair
			// (a,false), while calling with ("b",false) writes count 2, pair (a,true) and then
			// pair (b,false).
			if (j == i) {
				localDataOutputStream.writeInt(i);
				for (int k = 0; k < i; k++) {
					localDataOutputStream.writeUTF(arrayOfString[k]);
					// Every pair with the same name gets the new flag, so duplicates stay
					// consistent with each other.
					if (paramString.equals(arrayOfString[k])) localDataOutputStream.writeBoolean(paramBoolean);
					else localDataOutputStream.writeBoolean(arrayOfBoolean[k]);
				}
			}else {
				localDataOutputStream.writeInt(i + 1);
				for (int k = 0; k < i; k++) {
					localDataOutputStream.writeUTF(arrayOfString[k]);
					localDataOutputStream.writeBoolean(arrayOfBoolean[k]);
				}
				localDataOutputStream.writeUTF(paramString);
				localDataOutputStream.writeBoolean(paramBoolean);
			}
			localByteArrayOutputStream2.close();
			localDataOutputStream.close();
			byte[] arrayOfByte2 = localByteArrayOutputStream2.toByteArray();
			// The list is replaced as a whole. A failure before this line leaves the stored list
			// unchanged.
			localRecordStore.setRecord(1, arrayOfByte2, 0, arrayOfByte2.length);
        } catch (Exception localException) {
        } finally {
            try {
                localDataInputStream.close();
            } catch (Exception localException3) {
            }
            closeStore(localRecordStore);
        }
    }

    /**
     * Fills the given GroupInfo from the PGGroup layout written by saveGroups. Returns true only
     * when all three records decode.
     */
    public final boolean loadGroupData(GroupInfo paramGroupInfo) {
        boolean bool = false;
        RecordStore localRecordStore = openStore("PGGroup");
        try {
            int i = localRecordStore.getNumRecords();
            if (i > 0) {
                byte[] arrayOfByte1 = localRecordStore.getRecord(1);
                // Record 1 is the same string that getGroupName returns, and it is assigned to
                // version here.
                paramGroupInfo.version = StringUtil
                        .fromBytes(arrayOfByte1, 0, arrayOfByte1.length);
                byte[] arrayOfByte2 = localRecordStore.getRecord(2);
                DataInputStream localDataInputStream = new DataInputStream(
                        new ByteArrayInputStream(arrayOfByte2));
                i = localDataInputStream.readInt();
                // With a count of 0, categoryNames is left as it was instead of being cleared.
                if (i > 0) {
                    paramGroupInfo.categoryNames = new String[i][];
                    for (int j = 0; j < i; j++) {
                        String str = localDataInputStream.readUTF();
                        paramGroupInfo.categoryNames[j] = StringUtil.split(str,
                                delimiter);
                    }
                }
                byte[] arrayOfByte3 = localRecordStore.getRecord(3);
                // If record 2 is still the one-byte placeholder, the readInt above hits end of
                // data and the method returns false. By then version is already set, so the
                // GroupInfo can be partly filled on failure.
                localDataInputStream = new DataInputStream(
                        new ByteArrayInputStream(arrayOfByte3));
                i = localDataInputStream.readInt();
                if (i > 0) {
                    paramGroupInfo.categoryIds = new int[i][];
                    for (int j = 0; j < i; j++) {
                        int k = localDataInputStream.readInt();
                        paramGroupInfo.categoryIds[j] = new int[k];
                        for (int l = 0; l < k; l++) {
                            paramGroupInfo.categoryIds[j][l] = localDataInputStream
                                    .readInt();
                        }
                    }
                }
                // Reached only when all three records decoded without an exception.
                bool = true;
            }
        } catch (Exception localException) {
        } catch (Throwable localThrowable) {
        } finally {
            closeStore(localRecordStore);
        }
        return bool;
    }

    /**
     * Checks only whether the Version store holds any record, never its contents. When it holds
     * none, every store is wiped and then the version record is written; this order matters
     * because deleteStores also deletes Version.
     */
    public static final void resetIfOutdated() {
        if (!hasVersion()) {
            deleteStores();
            writeVersion();
        }
    }

    /**
     * Adds the version string as record 1 on first use, otherwise overwrites record 1.
     */
    private static void writeVersion() {
        RecordStore localRecordStore = openStore("Version");
        try {
            byte[] arrayOfByte = StringUtil
                    .toBytes("2.2.0");
            if (localRecordStore.getNumRecords() < 1) localRecordStore
                        .addRecord(arrayOfByte, 0, arrayOfByte.length);
            else localRecordStore
                        .setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Opening with create enabled means this check leaves an empty Version store behind. If the
     * store cannot be opened, the resulting exception is caught and false is returned, which makes
     * resetIfOutdated wipe the stores.
     */
    private static boolean hasVersion() {
        RecordStore localRecordStore = openStore("Version");
        try {
            if (localRecordStore.getNumRecords() > 0) return true;
            return false;
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
        return false;
    }

    /**
     * Packs the four values into record 1 of PhoneUriSidDomain. Example: ("a","b","c","d") is
     * stored as a, separator, b, separator, c, separator, d. StringBuffer.append turns a null
     * argument into the text "null".
     */
    public final void savePhoneUriSid(String paramString1,
            String paramString2, String paramString3, String paramString4) {
        RecordStore localRecordStore = openStore("PhoneUriSidDomain");
        try {
            // Both branches build the same bytes. They differ only in adding record 1 to an empty
            // store versus overwriting the existing one.
            if (localRecordStore.getNumRecords() < 1) {
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append(paramString1);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString2);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString3);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString4);
                byte[] arrayOfByte = StringUtil.toBytes(localStringBuffer
                        .toString());
                localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            } else {
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append(paramString1);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString2);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString3);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString4);
                byte[] arrayOfByte = StringUtil.toBytes(localStringBuffer
                        .toString());
                localRecordStore
                        .setRecord(1, arrayOfByte, 0, arrayOfByte.length);
            }
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Creates the store when it does not exist. Returns null on failure, and callers then fail
     * inside their own try blocks, so that path ends as a swallowed exception.
     */
    private static RecordStore openStore(String paramString) {
        RecordStore localRecordStore = null;
        try {
            localRecordStore = RecordStore.openRecordStore(paramString, true);
        } catch (Exception localException) {
            localRecordStore = null;
        }
        return localRecordStore;
    }

    // Closes the store, then runs the collector and pauses briefly.
    private static void closeStore(RecordStore paramRecordStore) {
        // A null store throws here and the exception is ignored, so the result of a failed
        // openStore can be passed in.
        try {
            paramRecordStore.closeRecordStore();
        } catch (Exception localException) {
        } finally {
            System.gc();
            try {
                Thread.currentThread();
                Thread.sleep(5L);
            } catch (Throwable localThrowable1) {
            }
        }
    }

    /**
     * Writes SystemConfig records 1 to 9, one per argument in order. Each record holds a one-byte
     * count followed by that many UTF strings. A null argument leaves its record untouched, and
     * null elements are stored as empty strings.
     */
    private void saveSystemConfig(String[] paramArrayOfString1,
            String paramString, String[] paramArrayOfString2,
            String[] paramArrayOfString3, String[] paramArrayOfString4,
            String[] paramArrayOfString5, String[] paramArrayOfString6,
            String[] paramArrayOfString7, String[] paramArrayOfString8) {
        RecordStore localRecordStore = openStore("SystemConfig");
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(
                    localByteArrayOutputStream);
            byte[] arrayOfByte;
            // On first use, seeds nine one-byte placeholder records so setRecord 1 to 9 has
            // targets.
            if (localRecordStore.getNumRecords() < 1) {
                localDataOutputStream.writeByte(0);
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                // Drops the placeholder byte so it does not prefix record 1.
                localByteArrayOutputStream.reset();
            }
            if (paramArrayOfString1 != null) {
                // writeByte keeps only the low eight bits of the length, so the count is stored
                // correctly only for arrays of up to 255 entries.
                localDataOutputStream.writeByte(paramArrayOfString1.length);
                for (byte i = 0; i < paramArrayOfString1.length; i++) {
                    localDataOutputStream
                            .writeUTF(paramArrayOfString1[i] != null ? paramArrayOfString1[i]
                                    : "");
                }
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.setRecord(1, arrayOfByte, 0,
                        arrayOfByte.length);
                localByteArrayOutputStream.reset();
            }
            if (paramString != null) {
                // Record 2 holds a count of 1 and a single string, matching the count-then-strings
                // layout of the other eight records.
                localDataOutputStream.writeByte(1);
                localDataOutputStream.writeUTF(paramString);
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.setRecord(2, arrayOfByte, 0,
                        arrayOfByte.length);
                localByteArrayOutputStream.reset();
            }
            if (paramArrayOfString2 != null) {
                localDataOutputStream.writeByte(paramArrayOfString2.length);
				for (byte i = 0; i < paramArrayOfString2.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString2[i] != null ? paramArrayOfString2[i] : "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString3 != null) {
				localDataOutputStream.writeByte(paramArrayOfString3.length);
				for (byte i = 0; i < paramArrayOfString3.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString3[i] != null ? paramArrayOfString3[i] : "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(4, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString4 != null) {
				localDataOutputStream.writeByte(paramArrayOfString4.length);
				for (byte i = 0; i < paramArrayOfString4.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString4[i] != null ? paramArrayOfString4[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(5, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString5 != null) {
				localDataOutputStream.writeByte(paramArrayOfString5.length);
				for (byte i = 0; i < paramArrayOfString5.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString5[i] != null ? paramArrayOfString5[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(6, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString6 != null) {
				localDataOutputStream.writeByte(paramArrayOfString6.length);
				for (byte i = 0; i < paramArrayOfString6.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString6[i] != null ? paramArrayOfString6[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(7, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString7 != null) {
				localDataOutputStream.writeByte(paramArrayOfString7.length);
				for (byte i = 0; i < paramArrayOfString7.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString7[i] != null ? paramArrayOfString7[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(8, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString8 != null) {
				localDataOutputStream.writeByte(paramArrayOfString8.length);
				for (byte i = 0; i < paramArrayOfString8.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString8[i] != null ? paramArrayOfString8[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(9, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			// Streams are closed only on success. On an exception, the store is still closed in
			// finally.
			localByteArrayOutputStream.close();
			localDataOutputStream.close();
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * sound_set holds record 1 for sound and record 2 for vibration, each a single byte, 1 for on
	 * and 0 for off. Both are seeded as 1 on first use, then overwritten from the current
	 * SoundSettings flags.
	 */
	public static final void saveSoundSettings() {
		RecordStore localRecordStore = openStore("sound_set");
		try {
			if (localRecordStore.getNumRecords() < 1) {
				byte[] arrayOfByte2 = { 1 };
				localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
				localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
			}
			if (SoundSettings.soundEnabled) {
				byte[] arrayOfByte1 = { 1 };
				localRecordStore
						.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
			} else {
				byte[] arrayOfByte1 = { 0 };
				localRecordStore
						.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
			}
			if (SoundSettings.vibrateEnabled) {
				byte[] arrayOfByte1 = { 1 };
				localRecordStore
						.setRecord(2, arrayOfByte1, 0, arrayOfByte1.length);
			} else {
				byte[] arrayOfByte1 = { 0 };
				localRecordStore
						.setRecord(2, arrayOfByte1, 0, arrayOfByte1.length);
			}
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * Loads only when exactly two records exist. A stored byte other than 0 or 1 leaves the
	 * matching flag unchanged, and an empty record throws and is ignored.
	 */
	public static final void loadSoundSettings() {
		RecordStore localRecordStore = openStore("sound_set");
		try {
			if (localRecordStore.getNumRecords() == 2) {
				byte[] arrayOfByte = localRecordStore.getRecord(1);
				if (arrayOfByte[0] == 0)
					SoundSettings.soundEnabled = false;
				else if (arrayOfByte[0] == 1)
					SoundSettings.soundEnabled = true;
				arrayOfByte = localRecordStore.getRecord(2);
				if (arrayOfByte[0] == 0)
					SoundSettings.vibrateEnabled = false;
				else if (arrayOfByte[0] == 1)
					SoundSettings.vibrateEnabled = true;
			}
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * Maps a key to a SystemConfig record: versions 1, mobile_no 2, client 3, server 4, service_no
	 * 5, parameters 6, hints 7, client_config 8, applications 9, matching saveSystemConfig's
	 * argument order. Returns the element at paramByte. paramString must not be null, because
	 * equals is called on it outside any try.
	 */
	public static final String getConfigValue(String paramString, byte paramByte) {
		if (paramString.equals("versions")) {
			if (headerNames == null) {
				try {
					headerNames = readSystemConfigRecord((byte) 1);
					// On the first lookup, a failed read or an index out of range discards the
					// freshly loaded cache and returns null, so the next call reads the store
					// again.
					return headerNames[paramByte];
				} catch (Exception localException1) {
					headerNames = null;
				}
				return null;
			}
			// Once the cache is filled, an index out of range throws to the caller instead of
			// returning null.
			return headerNames[paramByte];
		}
		if (paramString.equals("mobile_no")) {
			if (mobileNoCache == null) {
				try {
					mobileNoCache = readSystemConfigRecord((byte) 2);
					return mobileNoCache[paramByte];
				} catch (Exception localException2) {
					mobileNoCache = null;
				}
				return null;
			}
			return mobileNoCache[paramByte];
		}
		if (paramString.equals("client")) {
			if (clientCache == null) {
				try {
					clientCache = readSystemConfigRecord((byte) 3);
					return clientCache[paramByte];
				} catch (Exception localException3) {
					clientCache = null;
				}
				return null;
			}
			return clientCache[paramByte];
		}
		if (paramString.equals("server")) {
			if (serverCache == null) {
				try {
					serverCache = readSystemConfigRecord((byte) 4);
					return serverCache[paramByte];
				} catch (Exception localException4) {
					serverCache = null;
				}
				return null;
			}
			return serverCache[paramByte];
		}
		if (paramString.equals("service_no")) {
			if (serviceNoCache == null) {
				try {
					serviceNoCache = readSystemConfigRecord((byte) 5);
					return serviceNoCache[paramByte];
				} catch (Exception localException5) {
					serviceNoCache = null;
				}
				return null;
			}
			return serviceNoCache[paramByte];
		}
		if (paramString.equals("parameters")) {
			if (errorLabels == null) {
				try {
					errorLabels = readSystemConfigRecord((byte) 6);
					return errorLabels[paramByte];
				} catch (Exception localException6) {
					errorLabels = null;
				}
				return null;
			}
			return errorLabels[paramByte];
		}
		if (paramString.equals("hints")) {
			if (hintsCache == null) {
				try {
					hintsCache = readSystemConfigRecord((byte) 7);
					return hintsCache[paramByte];
				} catch (Exception localException7) {
					hintsCache = null;
				}
				return null;
			}
			return hintsCache[paramByte];
		}
		if (paramString.equals("client_config")) {
			if (clientConfigCache == null) {
				try {
					clientConfigCache = readSystemConfigRecord((byte) 8);
					return clientConfigCache[paramByte];
				} catch (Exception localException8) {
					clientConfigCache = null;
				}
				return null;
			}
			return clientConfigCache[paramByte];
		}
		if (paramString.equals("applications")) {
			if (applicationsCache == null) {
				try {
					applicationsCache = readSystemConfigRecord((byte) 9);
					return applicationsCache[paramByte];
				} catch (Exception localException9) {
					applicationsCache = null;
				}
				return null;
			}
			// Same rule as the other keys: after the first successful load, a bad index propagates
			// to the caller.
			return applicationsCache[paramByte];
		}
		// An unrecognised key returns null without touching any store.
		return null;
	}

}
