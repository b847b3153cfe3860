/*
 * Persists the application's settings in MIDP record stores and reads them back. Each save opens a
 * named store through openStore, which creates the store if it is missing. On first use it seeds
 * placeholder records so that later writes can overwrite fixed record IDs. Values are written
 * either with DataOutputStream or as separator-joined strings, and the store is always closed in a
 * finally block through closeStore. checkAndInitStores wipes every store when no version record
 * exists, and getConfigValue reads SystemConfig records lazily into static per-key caches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ConfigSession implements MessageCallback, Runnable {

	public boolean connected;
	public boolean active;


	public long sequence;
	public ComponentListener listener;





	
	/**
	 * Joins the names of one category into a single UTF string in saveGroups, and
	 * loadGroupCategories splits on it again; a name that itself contains this character comes
	 * back as extra entries.
	 */
	public static String separator = "\u007F";



	public boolean connected2;


	/**
	 * Joins the fields written by savePhoneUriSidDomain and savePersonalInfo; it is built once
	 * when the class loads.
	 */
	public static String nullSeparator;
	static {
		char[] ch = new char[1];
		ch[0]=(char)20;
		nullSeparator=new String(ch);
	}

	public static byte loginState = 0x00;
	
	public static String lastError = null;
	
	public static byte ivrLevel = -1;
	
	public static byte stateActive = 1;

	
	/**
	 * Shared static state that clearRecordStores empties together with the stores, so a wipe
	 * leaves no index entries behind.
	 */
	public static Hashtable buddyIndex=new Hashtable();
	
	

/**
 * Deletes all record stores of the application and clears the buddy index.
 */
	public static void clearRecordStores() {

		
		// Each deletion has its own try, so a store that does not exist or is still open
		// (RecordStoreException) does not stop the remaining deletions. A deleted store is
		// recreated empty by the next openStore, and its record IDs start at 1 again.
		try {
			RecordStore.deleteRecordStore("SystemConfig");
		} catch (RecordStoreException chk) {
		}
		
		try {
			RecordStore.deleteRecordStore("PersonalInfo");
		} catch (RecordStoreException chk) {
		}

		try {
			RecordStore.deleteRecordStore("PhoneUriSidDomain");
		} catch (RecordStoreException chk) {
		}

		
		try {
			RecordStore.deleteRecordStore("list");
		} catch (RecordStoreException chk) {
		}

		try {
			RecordStore.deleteRecordStore("PGGroup");
		} catch (RecordStoreException chk) {
		}


		try {
			RecordStore.deleteRecordStore("Version");
		} catch (RecordStoreException chk) {
		}
		
		try {
			RecordStore.deleteRecordStore("UpdateList");
		} catch (RecordStoreException chk) {
		}
		
		try {
			RecordStore.deleteRecordStore("sound_set");
		} catch (RecordStoreException chk) {
		}
		if(buddyIndex!=null && buddyIndex.size()>0)
			buddyIndex.clear();
	}
	

	/**
	 * Removes only SystemConfig; any exception is caught and not rethrown, so callers get no
	 * signal of failure.
	 */
	private void clearSystemConfig() {
		try {
			RecordStore.deleteRecordStore("SystemConfig");
		} catch (Exception chk) {
			new StringBuffer().append("ClearAndReloadSystemConfig: ").append(chk.toString()).toString();
		}
	}


	/**
	 * Writes three records: 1 holds the label, 2 holds the category names, 3 holds the category
	 * ids. Example: names {{"a","b"},{"c"}} become int 2, UTF "a<sep>b", UTF "c"; ids {{1,2},{3}}
	 * become int 2, int 2, 1, 2, int 1, 3.
	 */
	public final void saveGroups(String label, String[][] categoryNames, int[][] categoryIds) {
		RecordStore rs = openStore("PGGroup");
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// there should be three records in store
			if (rs.getNumRecords() < 1) {

				// On an empty store this seeds record 1 with "0" and records 2 and 3 with a single
				// zero byte, so the setRecord calls on IDs 1 to 3 below find existing records.
				dos.write(0);
				byte[] emptyData = bos.toByteArray();

				byte[] data = StringUtil.toBytes("0");
				rs.addRecord(data, 0, data.length);

				rs.addRecord(emptyData, 0, emptyData.length);
				rs.addRecord(emptyData, 0, emptyData.length);

				// Discards the placeholder byte; without this reset it would prefix the data of
				// record 2.
				bos.reset();
			}

			// record label
			if(label==null || label.trim().length()==0) label="0";
			// A null or blank label is stored as "0", the same value the seed uses.
			byte[] data=StringUtil.toBytes(label);
			rs.setRecord(1, data, 0, data.length);

			// record category names 
			if (categoryNames != null && categoryNames.length != 0) {
				int len = categoryNames.length;
				dos.writeInt(len);

				StringBuffer sb = new StringBuffer();
				for (byte x = 0; x < len; x++) {

					for (int y = 0; y < categoryNames[x].length; y++) {

						sb.append(categoryNames[x][y]);
						if (y != categoryNames[x].length - 1) {
							sb.append(separator);
						}
					}

					dos.writeUTF(sb.toString());
					// Clears the buffer between categories; otherwise each UTF string would also
					// carry every earlier category.
					sb.setLength(0);
				}
			} else {
				// A null or empty array stores count 0, which loadGroupCategories reads as "leave
				// categoryNames unchanged".
				dos.writeInt(0);
			}

			data = bos.toByteArray();
			rs.setRecord(2, data, 0, data.length);

			// clear format data
			bos.reset();


			// record category ids
			if (categoryIds != null && categoryIds.length != 0) {
				// Because bos was reset after record 2 was written, record 3 holds only the id
				// data, starting with the outer count.
				int len = categoryIds.length;
				dos.writeInt(len);
				for (byte x = 0; x < len; x++) {
					int len2 = categoryIds[x].length;
					dos.writeInt(len2);
					for (int y = 0; y < len2; y++) {
						dos.writeInt(categoryIds[x][y]);
					}
				}
			} else {
				dos.writeInt(0);
			}

			data = bos.toByteArray();
			
			rs.setRecord(3, data, 0, data.length);
			bos.reset();

			

		} catch (Exception rse) {
			// Any failure, including a null store from openStore, is printed and swallowed;
			// records set before the failure keep their new values.
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
	}


	
	
	/*
	 * Only load summary
	 */
	public final String loadGroupText()
	{
		RecordStore rs = null;
		

		rs = openStore("PGGroup");
		
		try {

			// Returns the label from record 1 ("0" when saveGroups got no label), or null when the
			// store is empty or a read fails.
			if (rs.getNumRecords() > 0) {
				byte[] summaryData = rs.getRecord(1);
				return StringUtil.fromBytes(summaryData, 0, summaryData.length);
			}
			
		} catch (Exception rse) {
			return null;
		} finally {
			ConfigSession.closeStore(rs);
		}

		return null;
	}
	
	
	/**
	 * Mirrors the saveGroups layout: record 1 goes to version, record 2 to categoryNames, record 3
	 * to categoryIds. A count of 0 leaves the matching field of gcl as it was, so callers may see
	 * earlier values there.
	 */
	public final boolean loadGroupCategories(GroupCategoryList gcl)
	{
		
		RecordStore rs = null;
		

		rs = openStore("PGGroup");
		
		try {

			if (rs.getNumRecords() > 0) {
				

				// record summary 
				byte[] summaryData = rs.getRecord(1);
				gcl.version = StringUtil.fromBytes(summaryData, 0, summaryData.length);
				
				
				
				byte[] categoryNamesData = rs.getRecord(2);

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(categoryNamesData));

				int len = dis.readInt();
				if (len > 0) {

					gcl.categoryNames = new String[len][];

					for (int x = 0; x < len; x++) {
						// Each UTF string is split back into the names of one category;
						// {"a<sep>b","c"} becomes {{"a","b"},{"c"}}.
						gcl.categoryNames[x] = StringUtil.split(dis.readUTF(), separator);
					}

				}

				byte[] categoryIdsData = rs.getRecord(3);

				dis = new DataInputStream(new ByteArrayInputStream(categoryIdsData));

				len = dis.readInt();
				

				if (len > 0) {

					gcl.categoryIds = new int[len][];

					for (int x = 0; x < len; x++) {
						int len2 = dis.readInt();
						gcl.categoryIds[x] = new int[len2];
						for (int y = 0; y < len2; y++) {
							gcl.categoryIds[x][y] = dis.readInt();
						}
					}

				}

				
				// Returns true once the store has records and all reads succeed, even when both
				// counts were 0.
				return true;
			}
			
		} catch (Exception rse) {
			rse.printStackTrace();
		} catch (Throwable t) {
			// errors are swallowed as well
		} finally {
			ConfigSession.closeStore(rs);
		}

		// Returns false for an empty store or any failure; in the failure case gcl may already be
		// partly filled.
		return false;
		
	}

	
	
	
	


	/**
	 * Clears all record stores and writes the version record
	 * when no version record exists yet.
	 */
	public static void checkAndInitStores()
	{
		// On a first run openStore creates an empty Version store, so hasVersion returns false;
		// every store is then deleted, and writeVersion recreates Version with record 1.
		if (!hasVersion())
		{
			clearRecordStores();
			writeVersion();
		}
		
	}
	
	
	/**
	 * Adds record 1 to an empty store, or overwrites record 1 when records already exist.
	 */
	private static void writeVersion()
	{
		RecordStore rs = openStore("Version");
		try {

			byte[] bt = StringUtil.toBytes("2.1.0");
			
			if (rs.getNumRecords() < 1) {
				rs.addRecord(bt, 0, bt.length);
			} else {
				rs.setRecord(1, bt, 0, bt.length);
			}

		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
	}


	/**
	 * Any exception also yields false, and checkAndInitStores then wipes all stores.
	 */
	private static boolean hasVersion()
	{
		RecordStore rs = openStore("Version");
		try {

			if (rs.getNumRecords() <= 0) {
				return false;
			} 
						
			return true;

		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
		
		return false;

	
	}
	
	/**
	 * Stores one record: phone, uri, sid and domain joined by nullSeparator. A null argument is
	 * appended as the text "null" by StringBuffer. A later call overwrites record 1 in place.
	 */
	public static void savePhoneUriSidDomain(String phoneNumber, String uri,
			String sid, String domain) {
		
		RecordStore rs = openStore("PhoneUriSidDomain");
		try {

			if (rs.getNumRecords() < 1) {
				StringBuffer sb = new StringBuffer();

				sb.append(phoneNumber);
				sb.append(nullSeparator);

				sb.append(uri);
				sb.append(nullSeparator);

				sb.append(sid);
				sb.append(nullSeparator);

				sb.append(domain);
				byte[] data = StringUtil.toBytes(sb.toString());
				rs.addRecord(data, 0, data.length);
			} else {

				StringBuffer sb = new StringBuffer();

				sb.append(phoneNumber);
				sb.append(nullSeparator);

				sb.append(uri);
				sb.append(nullSeparator);

				sb.append(sid);
				sb.append(nullSeparator);

				sb.append(domain);
				byte[] data = StringUtil.toBytes(sb.toString());				
				rs.setRecord(1, data, 0, data.length);
				

			}

		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
		
	}



	/**
	 * Record 1 holds the name; record 2 holds status, phone, type, photo, signature and link
	 * joined by nullSeparator.
	 */
	private void savePersonalInfo(GroupRecord personalInfo) 
	{
		RecordStore rs = openStore("PersonalInfo");
		try {

			if (rs.getNumRecords() < 1) {

				byte[] bt = StringUtil.toBytes(personalInfo.name);
				rs.addRecord(bt, 0, bt.length);
				
				StringBuffer sb = new StringBuffer();
				sb.append(personalInfo.status);sb.append(nullSeparator);
				sb.append(personalInfo.phone);sb.append(nullSeparator);
				sb.append(personalInfo.type);sb.append(nullSeparator);
				sb.append(personalInfo.photo);sb.append(nullSeparator);
				sb.append(personalInfo.signature);sb.append(nullSeparator);
				sb.append(personalInfo.link);
				bt = StringUtil.toBytes(sb.toString());
				
				rs.addRecord(bt, 0, bt.length);
				
				
			} else {

				byte[] data = rs.getRecord(1);
				String tempName = StringUtil.fromBytes(data, 0, data.length);
				
				// Both records are rewritten only when the stored name differs. If the name is the
				// same, changed status or other fields are not saved.
				if (!tempName.equals(personalInfo.name)) 
				{
					
					byte[] bt = StringUtil.toBytes(personalInfo.name);	
					rs.setRecord(1, bt, 0, bt.length);
					
					StringBuffer sb = new StringBuffer();
					sb.append(personalInfo.status);sb.append(nullSeparator);
					sb.append(personalInfo.phone);sb.append(nullSeparator);
					sb.append(personalInfo.type);sb.append(nullSeparator);
					sb.append(personalInfo.photo);sb.append(nullSeparator);
					sb.append(personalInfo.signature);sb.append(nullSeparator);
					sb.append(personalInfo.link);
					bt = StringUtil.toBytes(sb.toString());
					
					rs.setRecord(2, bt, 0, bt.length);
					
				}
			}

		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}

	}

	

	
	/**
	 * Opens the store, creating it if absent. It returns null when opening fails, and the callers'
	 * try blocks then catch the resulting NullPointerException.
	 */
	private static RecordStore openStore(String name) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recordStore;
	}

	private static void closeStore(RecordStore recordStore) {
		
		
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after every close, even a failed one, so each store access ends with a garbage
			// collection request and a pause of about 5 ms.
			System.gc();
			try{ Thread.currentThread().sleep(5); }catch(Throwable e){}
		}
		
	}
	
	
	/**
	 * Arguments map in order to records 1 through 9. Each record is a count byte followed by that
	 * many UTF strings, the layout that loadConfigValues reads.
	 */
	private void saveSystemConfig(String[] systemSetting, String systemMobile,
			String[] systemClient, String[] systemServer,
			String[] systemServiceNo, String[] systemParameters,
			String[] systemHints, String[] systemClientConfig, String[] systemApplications) {
		
		RecordStore rs = openStore("SystemConfig");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			if (rs.getNumRecords() < 1) {
				// Every placeholder is a single zero byte, which loadConfigValues reads as count 0
				// and returns as an empty array.
				dos.writeByte(0);
				byte[] data = bos.toByteArray();
				
				// add records (used to update)
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				bos.reset();
			}
			
			// save systemSetting
			if(systemSetting!=null){
				
				dos.writeByte(systemSetting.length);
				for (byte x = 0; x < systemSetting.length; x++) {
					dos.writeUTF( systemSetting[x]!=null ?systemSetting[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(1, data, 0, data.length);
				bos.reset();
			}

			// save systemMobile
			if(systemMobile!=null){
				
				// The single mobile string is stored with count 1, so loadConfigValues returns it
				// as a one-element array.
				dos.writeByte(1);
				dos.writeUTF(systemMobile);
				byte[] data = bos.toByteArray();
				rs.setRecord(2, data, 0, data.length);
				bos.reset();
			}
			
			// save systemClient
			if(systemClient!=null){
				
				dos.writeByte(systemClient.length);
				for (byte x = 0; x < systemClient.length; x++) {
					dos.writeUTF(systemClient[x]!=null ?systemClient[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(3, data, 0, data.length);
				bos.reset();
			}
			
			// save systemServer
			if(systemServer!=null){
				
				dos.writeByte(systemServer.length);
				for (byte x = 0; x < systemServer.length; x++) {
					dos.writeUTF(systemServer[x]!=null ?systemServer[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(4, data, 0, data.length);
				bos.reset();
			}
			
			// save systemServiceNo
			if(systemServiceNo!=null){
				
				dos.writeByte(systemServiceNo.length);
				for (byte x = 0; x < systemServiceNo.length; x++) {
					dos.writeUTF(systemServiceNo[x]!=null ?systemServiceNo[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(5, data, 0, data.length);
				bos.reset();
			}
			
			
			// save systemParameters
			if(systemParameters!=null){
				
				dos.writeByte(systemParameters.length);
				for (byte x = 0; x < systemParameters.length; x++) {
					dos.writeUTF(systemParameters[x]!=null ?systemParameters[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(6, data, 0, data.length);
				bos.reset();
			}
			
			
			// save systemHints
			if(systemHints!=null){
				
				dos.writeByte(systemHints.length);
				for (byte x = 0; x < systemHints.length; x++) {
					dos.writeUTF(systemHints[x]!=null ?systemHints[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(7, data, 0, data.length);
				bos.reset();
			}
			
			// save systemClientConfig
			if(systemClientConfig!=null){
				
				dos.writeByte(systemClientConfig.length);
				for (byte x = 0; x < systemClientConfig.length; x++) {
					dos.writeUTF(systemClientConfig[x]!=null ?systemClientConfig[x]:"");
				}
				
				byte[] data = bos.toByteArray();
				rs.setRecord(8, data, 0, data.length);
				bos.reset();
			}
			
			// save systemApplications
			if (systemApplications != null) {

				dos.writeByte(systemApplications.length);
				for (byte x = 0; x < systemApplications.length; x++) {
					dos.writeUTF(systemApplications[x] != null ? systemApplications[x] : "");
				}

				byte[] data = bos.toByteArray();
				rs.setRecord(9, data, 0, data.length);
				bos.reset();
			}
			
			
			// release it
			bos.close();
			dos.close();
			

		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
		
	}

	/**
	 * Two one-byte records: record 1 is playSound and record 2 is vibrate, with 1 for on and 0 for
	 * off. On an empty store both are first seeded with 1.
	 */
	public static void saveSoundSettings()
	{
		RecordStore rs = openStore("sound_set");

		try {

			if (rs.getNumRecords() < 1) {
					
				byte[] data = new byte[1];
				data[0] = 0x01;
				rs.addRecord(data, 0, data.length);

				rs.addRecord(data, 0, data.length);				
							
			}
			
			byte[] data = null;
			
			if(Chat.playSound)
			{
				data = new byte[1];
				data[0] = 0x01;
			}
			else
			{
				data = new byte[1];
				data[0] = 0x00;
			}
			
			rs.setRecord(1, data, 0, data.length);
			
			if(Chat.vibrate)
			{
				data = new byte[1];
				data[0] = 0x01;
				
				rs.setRecord(2, data, 0, data.length);
			}
			else
			{
				data = new byte[1];
				data[0] = 0x00;
				
				rs.setRecord(2, data, 0, data.length);				
			}
						
		} catch (Exception rse) {
			rse.printStackTrace();
		} finally {
			ConfigSession.closeStore(rs);
		}
		
	}
	
	public static void loadSoundSettings()
	{
		
		RecordStore rs = openStore("sound_set");

		try {

			// Reads only when exactly two records exist. A byte other than 0 or 1 leaves the
			// current flag unchanged, and errors are ignored.
			if (rs.getNumRecords()==2) {
					
							byte[] data = rs.getRecord(1);						
							if(data[0]==(byte)0x00)
								Chat.playSound=false;
							else if(data[0]==(byte)0x01)
								Chat.playSound=true;
							
							data = rs.getRecord(2); 
							if(data[0]==(byte)0x00)
								Chat.vibrate=false;
							else if(data[0]==(byte)0x01)
								Chat.vibrate=true;
						
			}
						
		} catch (Exception rse) {
		
		} finally {
			ConfigSession.closeStore(rs);
		}
		
	}
	
	
	/**
	 * One lazily filled cache per SystemConfig record. Once set, a cache is kept for the rest of
	 * the run; only a failed load in getConfigValue sets it back to null.
	 */
	private static String[] cachedVersions;
	private static String[] cachedMobileNo;
	private static String[] cachedClient;
	private static String[] cachedServer;	
	private static String[] cachedServiceNo;		
	private static String[] cachedParameters;
	private static String[] cachedHints;
	private static String[] cachedClientConfig;
	private static String[] cachedApplications;
	
	/**
	 * Returns an entry of a system config record for a key,
	 * loading the record on first use.
	 */
	public static String getConfigValue(String key, byte index) 
	{
		
		// Keys map to records: versions 1, mobile_no 2, client 3, server 4, service_no 5,
		// parameters 6, hints 7, client_config 8, applications 9. When a cache is already filled,
		// an out-of-range index throws to the caller, because that branch is not inside the try.
		if (key.equals("versions")) 
		{
			

			if (cachedVersions == null)
			{
				try{
					cachedVersions =  loadConfigValues((byte)0x01);
					// If loadConfigValues returns null, indexing it throws and the catch returns
					// null. The cache stays null, so the next call tries the load again.
					return cachedVersions[index];
				}catch(Exception ex)
				{
					cachedVersions=null;
					return null;
				}
			}
			else return cachedVersions[index];
		} 
		else if (key.equals("mobile_no")) 
		{
			if (cachedMobileNo == null)
			{
				try{
					cachedMobileNo = loadConfigValues((byte)0x02);
					return cachedMobileNo[index];
				}catch(Exception ex)
				{
					cachedMobileNo=null;
					return null;					
				}
				
			}
			else return cachedMobileNo[index];
			
		}
		else if (key.equals("client")) 
		{
			
			if (cachedClient == null)
			{
				try{
					cachedClient = loadConfigValues((byte)0x03);
					return cachedClient[index];
				}catch(Exception ex)
				{
					cachedClient=null;
					return null;
				}
			}
			else return cachedClient[index];
		} 
		else if (key.equals("server")) 
		{
			if (cachedServer == null)
			{
				try{
					cachedServer = loadConfigValues((byte)0x04);
					return cachedServer[index];
				}catch(Exception ex)
				{
					cachedServer=null;
					return null;
				}
			}
			else return cachedServer[index];
			
		}
		else if (key.equals("service_no")) 
		{
			if (cachedServiceNo == null)
			{
				try{
					cachedServiceNo = loadConfigValues((byte)0x05);
					return cachedServiceNo[index];
				}catch(Exception ex)
				{
					cachedServiceNo=null;
					return null;
				}
			}
			else return cachedServiceNo[index];
			
		} 
		else if (key.equals("parameters")) 
		{
			if (cachedParameters == null)
			{
				try{
					cachedParameters = loadConfigValues((byte)0x06);
					return cachedParameters[index];
				}catch(Exception ex)
				{
					cachedParameters=null;
					return null;
				}
			}
			else return cachedParameters[index];
		} 
		else if (key.equals("hints")) 
		{
			if (cachedHints == null)
			{
				try{
					cachedHints = loadConfigValues((byte)0x07);
					return cachedHints[index];
				}catch(Exception ex)
				{
					cachedHints=null;
					return null;
				}
			}
			else return cachedHints[index];
			
		}
		else if (key.equals("client_config")) 
		{
			
			if (cachedClientConfig == null)
			{
				try{
					cachedClientConfig = loadConfigValues((byte)0x08);
					return cachedClientConfig[index];
				}catch(Exception ex)
				{
					cachedClientConfig=null;
					return null;
				}
			}
			else return cachedClientConfig[index];
			
		} 
		else if (key.equals("applications")) 
		{
			if (cachedApplications == null)
			{
				try{
					cachedApplications = loadConfigValues((byte)0x09);
					return cachedApplications[index];
				}catch(Exception ex)
				{
					cachedApplications=null;
					return null;
				}
			}
			else return cachedApplications[index];
		}

		// An unknown key returns null without opening any store.
		return null;
	}
	
	// reads the string list kept in the given SystemConfig record
	public static String[] loadConfigValues(byte id) 
	{
		RecordStore rs = openStore("SystemConfig");
		try {
			// Record IDs start at 1, so a store holding fewer than id records cannot contain the
			// requested record, and the method returns null.
			if (rs.getNumRecords() >= id) {

				byte[] systemSettingData = rs.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(systemSettingData));

				// The leading byte gives the number of UTF strings; for example, 2 followed by "x"
				// and "y" yields {"x","y"}.
				String[] result = new String[dis.readByte()];
				for (byte x = 0; x < result.length; x++) {
					result[x] = dis.readUTF();
				}

				return result;
			}

		} catch (Exception ex) {
		} finally {
			ConfigSession.closeStore(rs);
		}

		return null;
	}





		
}
