/*
 * Decides which test types the device may run and until when, keeping a per-test JSON record
 * encrypted with AES under a key built from the device serial number in the app's files directory.
 * When the device adapter reports a bitmask, IsTestAvailable uses it; otherwise it reads the
 * cached JSON. That JSON is reloaded from the file, replaced by defaults, or replaced by an
 * all-enabled set when a master key file is present. Key files from external storage merge into
 * the stored record once each, tracked by CRC32 checksums in shared preferences. A temporary grant
 * is stored as a "yyyy-MM-dd" end date string instead of a boolean. Every write and every received
 * broadcast clears the cache, and CheckCurrentDate revokes temporary grants when the clock appears
 * to have gone back.
 */
package ru.caltano.nascreen.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import caltano.nas.api.NasAPI;
import caltano.nas.api.NasCommon;
import caltano.nas.api.ProbeAPI;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam.TestType;

public class TestAccessHelper extends BroadcastReceiver {
	
	private static final String TAG = "TestAccessHelper";
	
	/**
	 * Used both as the stored file name inside the app's files directory and as an exact external
	 * file name that findTestsKeyFile accepts alongside any ".nskey" file.
	 */
	private static final String AVAILABLE_TESTS_FILE_NAME = "tests.info";
	
	/**
	 * Sixteen characters, so it serves directly as a 128-bit AES key for master.nskey; the
	 * decrypted text must equal MASTER_KEY_CONTENT exactly.
	 */
	private static final String MASTER_KEY_PASS = "Viva El Capitano";
	private static final String MASTER_KEY_CONTENT = "Viva el Capitán!";
		
	/**
	 * JSON keys read from external key files, both parsed with DateFormat: a future CREATION_DATE
	 * rejects the file, and any END_DATE makes the whole file a temporary grant.
	 */
	private static final String CREATION_DATE = "CREATION_DATE";
	private static final String END_DATE = "END_DATE";
	
	public static final String SN_FILE_NAME = "/var/serial.txt";
	
	public static final String SYSTEM_VERSION_FILE_NAME = "/var/system_version.txt";
	
	/**
	 * Shared-preference keys: the last launch time checked by CheckCurrentDate, and the "|"-joined
	 * checksums of key files already merged.
	 */
	private static final String SAVED_START_APP_DATE_KEY = "SAVED_START_APP_DATE";
	private static final String USED_FILES_CHECKSUMS_KEY = "USED_FILES_CHECKSUMS";
	
	/**
	 * Any broadcast delivered here only drops the cached record, so the next query rereads the
	 * encrypted file.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		InvalidateCurrentAvailableTestsInfo();
	}
	
	/**
	 * Also raises the main activity's outdated flag so its test list is rebuilt.
	 */
	public static void InvalidateCurrentAvailableTestsInfo(){
		Log.d(TAG, "InvalidateCurrentAvailableTestsInfo() called");
		currentAvailableTestsInfo = null;
		NAScreen2012Activity.isTestsOutdated = true;
	}
	
	/**
	 * Available means a stored true, Unavailable a stored false or a missing key,
	 * AvailableTemporary an end date still ahead, and Elapsed an end date reached. Dates parse to
	 * midnight, so on the end day itself a test already counts as Elapsed.
	 */
	public enum TestAccessState { Available, Unavailable, AvailableTemporary, Elapsed }
	
	/**
	 * Null means "reload on next access". Callers get the shared instance, so SetTestIsAvailable
	 * edits it in place before writing, and WriteAvailableTestsInfo then clears it.
	 */
	private static JSONObject currentAvailableTestsInfo;
	
	/**
	 * The master key check runs only when the cache is empty. A master-key record is kept in
	 * memory and never written, so it lasts only until the cache is cleared.
	 */
	public static JSONObject GetCurrentAvailableTestsInfo(){
		if (currentAvailableTestsInfo == null){
			if (checkMasterKey()){
				currentAvailableTestsInfo = createNewAvailableTestsInfo(true);
			}else{
				currentAvailableTestsInfo = ReadAvailableTestsInfo();
			}
		}
		return currentAvailableTestsInfo;
	}
	/**
	 * Cached AES key string. It stays null while no serial number can be read, and each later call
	 * retries the lookup.
	 */
	private static String key;
	private static String getKeyString(){
		if (key == null){
			String SN = GetSerialNumber();
			if (SN != null){
				key = GenerateKeyBySN(SN);
			}
		}
		return key;
	}
	
	// AES key: the serial number repeated up to 16 characters
	private static String GenerateKeyBySN(String SN){
		String key = "";
		while (key.length() < 16)
			key += SN;
		return key.substring(0, 16);
	}
	
	/**
	 * Re-encrypts the stored record under a new serial. The read must use the old key before the
	 * key is swapped; reversing the two steps would decrypt with the wrong key. If no key was
	 * derived yet, nothing is rewritten because the next lookup derives it from the new serial
	 * anyway.
	 */
	public static void OnSetSN(String SN){
		if (key != null){
			JSONObject data = ReadAvailableTestsInfo();
			key = GenerateKeyBySN(SN);
			WriteAvailableTestsInfo(data);
		}
	}
	
	/**
	 * A missing file, a wrong key or text that is not JSON all fall back to non-master defaults.
	 * Those defaults are returned but not written.
	 */
	private static JSONObject ReadAvailableTestsInfo(){
		Context context = App.getContext();
		JSONObject result = null;
		
		try {
			result = ReadAvailableTestsInfo(context.getFilesDir() + File.separator + AVAILABLE_TESTS_FILE_NAME);
			if (result == null)
				result = createNewAvailableTestsInfo(false);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			result = createNewAvailableTestsInfo(false);
		}
		return result;
	}
	
	/**
	 * Returns null when reading or decrypting fails, and throws when the decrypted text is not
	 * valid JSON.
	 */
	private static JSONObject ReadAvailableTestsInfo(String availableTestsFilePath) throws JSONException{
		String decryptedString = getStringFromFile(availableTestsFilePath);
		
		return decryptedString == null ? null : new JSONObject(decryptedString);
	}
	
	/**
	 * Returns the first match in the listing of the external storage root. When several key files
	 * exist, which one is used depends on that listing order. The ".nskey" test is
	 * case-insensitive, so master.nskey also matches here.
	 */
	private static File findTestsKeyFile() {
		File sdcardRoot = Environment.getExternalStorageDirectory();
		File[] testKeys = sdcardRoot.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".nskey") || AVAILABLE_TESTS_FILE_NAME.equals(filename);
			}
		});
		
		return testKeys != null && testKeys.length > 0
				? testKeys[0]
				: null;
	}
	
	/**
	 * Before merging, the external file must decrypt with the device key and parse as JSON. Any
	 * exception from the merge is swallowed, so a failed merge leaves the stored record untouched.
	 */
	public static void CheckExternalTestsInfoFile(){
		File availableTestsFile = findTestsKeyFile();
		if (availableTestsFile != null){
			String availableTestsFileExternalPath = availableTestsFile.getPath();
			String decryptedString = getStringFromFile(availableTestsFileExternalPath);
			if (decryptedString != null){
				try {
					new JSONObject(decryptedString);
					Context context = App.getContext();
					MergeAvailableTests(availableTestsFileExternalPath, context.getFilesDir() + File.separator + AVAILABLE_TESTS_FILE_NAME);
				} catch (Exception e) {
				}
				
			}
		}
	}
	
	/**
	 * The order of steps is: read, skip if the checksum is already recorded, record the checksum,
	 * then validate the dates and apply. Because the checksum is recorded before the date checks,
	 * a file rejected by those checks still counts as used and is skipped on later attempts.
	 */
	private static void MergeAvailableTests(String from, String to) throws JSONException{
		JSONObject externalData;
		try {
			externalData = ReadAvailableTestsInfo(from);
		} catch (JSONException e) {
			return;
		}
		
		if (externalData == null || IsFileAlreadyUsed(externalData))
			return;
		
		AddUsedFileChecksum(externalData);
		
		JSONObject internalData = ReadAvailableTestsInfo();
		
		boolean keyIsTemporal = false;
		Date newEndDate = null;
		// An unparseable END_DATE aborts the merge before any test is changed.
		if (externalData.has(END_DATE)){
			keyIsTemporal = true;
			String endDateString = externalData.getString(END_DATE);
			try {					
				newEndDate = DateFormat.parse(endDateString);
			} catch (ParseException e) {
				Log.e(TAG, "ParseException on endDate");
				return;
			}
		}
		
		// A creation date later than now aborts the merge with a toast. An unparseable creation
		// date is ignored and the merge continues.
		if (externalData.has(CREATION_DATE)){
			String creationDateString = externalData.getString(CREATION_DATE);
			Date creationDate;
			try {
				creationDate = DateFormat.parse(creationDateString);
				Date currDate = new Date();
				if (currDate.before(creationDate)){
					Toast.makeText(App.getContext(), R.string.keyfile_invalid_date, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (ParseException e1) {
			}
			
		}
		
		String activatedTests = "";
		
		// For a permanent file every known test is overwritten with the file's boolean, and
		// optBoolean yields false for absent keys. For example, a file holding only {"TEOAE":true}
		// enables TEOAE and disables the other tests.
		for (int i = 0; i < TestDescriptors.length; i++){
			TestDescriptor testDescriptor = TestDescriptors[i];
			
			String testName = testDescriptor.Type.name();
			
			boolean externalValue = externalData.optBoolean(testName);
			Object value = externalValue;
			
			// A temporary file only ever extends access. Tests it leaves false, and tests already
			// stored as true, are skipped. Otherwise the new end date is written unless the stored
			// date is later. Example: a stored false becomes the file's END_DATE string, while a
			// stored date beyond END_DATE is kept.
			if (keyIsTemporal){
				if (externalValue){
					boolean currentTestAvailabilityIsTrue = 
							internalData.optBoolean(testName);
					if (!currentTestAvailabilityIsTrue){
						Date currentEndDate = null;
						// optString turns a stored boolean false into "false", which is why that
						// text is excluded before date parsing.
						String currentEndDateStr = internalData.optString(testName);
						if (!"".equals(currentEndDateStr) && !"false".equalsIgnoreCase(currentEndDateStr))
							try {
								currentEndDate = DateFormat.parse(currentEndDateStr);
							} catch (ParseException e) {
								Log.w(TAG, "ParseException on currentEndDate");
							}
						// An equal stored date is not "after", so it is rewritten with the same
						// value.
						if (currentEndDate == null || !currentEndDate.after(newEndDate))
							value = DateFormat.format(newEndDate);
						else 
							continue;
					} else
						continue;
				} else 
					continue;
			}
			
			if (internalData.has(testName))
				internalData.remove(testName);
			internalData.put(testName, value);
			
			// Collects the names for the toast. Temporary-mode skips never reach this point, so
			// only tests actually written with true are listed.
			if (externalValue){
				if (!"".equals(activatedTests))
					activatedTests += ", ";
				activatedTests += testName;
			}
		}
		
		WriteAvailableTestsInfo(internalData);
		
		
		
		String keyfile = new File(from).getName();
		Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.tests_activated, keyfile, activatedTests), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The checksum is taken over the re-serialized JSON, not the encrypted bytes, so the same
	 * content re-encrypted or renamed is still recognized as used.
	 */
	private static boolean IsFileAlreadyUsed(JSONObject data){
		boolean result = false;
		
		long checksum = getChecksum(data.toString());
		long[] usedFilesCheckSums = GetUsedFilesChecksums();
		
		if (usedFilesCheckSums != null){
			for (long usedFileCS : usedFilesCheckSums)
				if (checksum == usedFileCS)
					return true;
		}
		
		return result;
	}
	
	/**
	 * Appends with a "|" separator and commits synchronously. It then nulls the parsed array so
	 * GetUsedFilesChecksums rebuilds it from preferences.
	 */
	private static void AddUsedFileChecksum(JSONObject usedData){
		long checksum = getChecksum(usedData.toString());
		
		String usedFilesChecksumsStr = GetUsedFilesChecksumsString();
		
		if (!"".equals(usedFilesChecksumsStr))
			usedFilesChecksumsStr += "|";
		
		usedFilesChecksumsStr += checksum;
		
		Context context = App.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(USED_FILES_CHECKSUMS_KEY, usedFilesChecksumsStr).commit();
		
		usedFilesChecksums = null;
	}
	private static long []usedFilesChecksums;
	/**
	 * Parsed once and cached until AddUsedFileChecksum clears it. Tokens that fail to parse stay
	 * 0. An empty stored string splits into one empty token, leaving a one-element array holding
	 * 0.
	 */
	public static long [] GetUsedFilesChecksums(){
		if (usedFilesChecksums == null){
			String usedFilesChecksumsStr = GetUsedFilesChecksumsString();
			String []usedFilesChecksums_str = usedFilesChecksumsStr.split("[\\|]");
			usedFilesChecksums = new long[usedFilesChecksums_str.length];			
			for (int i = 0; i < usedFilesChecksums_str.length; i++){				
				try {
					long checksum = Long.parseLong(usedFilesChecksums_str[i]);
					usedFilesChecksums[i] = checksum;
				} catch (NumberFormatException e) {
				}
			}
		}
		return usedFilesChecksums;
	}
	
	private static String GetUsedFilesChecksumsString(){
		Context context = App.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(USED_FILES_CHECKSUMS_KEY, "");
	}
	
	/**
	 * Decrypts with the serial-derived key, unlike checkMasterKey which supplies its own key.
	 */
	private static String getStringFromFile(String path){
		return getStringFromFile(path, getKeyString());
	}
	
	/**
	 * Decrypts with AES in the provider's default mode and reads in chunks of up to 1024 bytes,
	 * trimming each chunk before appending. Any exception, such as a missing file, a null key or a
	 * wrong key, is logged and yields null.
	 */
	private static String getStringFromFile(String path, String keyString){
		String result = null;
		try {
			Log.d(TAG, "getStringFromFile (" + path + ")");
			FileInputStream fis = new FileInputStream(path);
			SecretKeySpec sks = new SecretKeySpec(keyString.getBytes(), "AES");
			Cipher keyCipher = Cipher.getInstance("AES");
			keyCipher.init(Cipher.DECRYPT_MODE, sks);
			CipherInputStream cis = new CipherInputStream(fis, keyCipher);
			StringBuffer stringBuffer = new StringBuffer("");
			byte[] buffer = new byte[1024];
			
			while (cis.read(buffer) != -1){
				String part = new String(buffer).trim();
				stringBuffer.append(part);
			}
			
			cis.close();
			fis.close();
			
			result = stringBuffer.toString();
		} catch (Exception e) {
			Log.w(TAG, "failed to read from file " + path, e);
		}
		
		return result;
	}
	
	/**
	 * With a master key, every TestType is true except ETF_2. Without one, an unknown or SMART
	 * device gets an empty record, so every test reads Unavailable; any other device gets only
	 * DPOAE and TEOAE.
	 */
	private static JSONObject createNewAvailableTestsInfo(boolean isMasterKey){
		JSONObject result = new JSONObject();
		try{
			if (isMasterKey){
				for (TestType testType : TestType.values()){
					result.put(testType.name(), true);
				}
				result.put(TestType.ETF_2.name(), false);
			}else if(!ProbeAPI.isDeviceKnown() || ProbeAPI.isDeviceSMART()){
				// unknown or SMART device: no tests enabled by default
			}else {
				result.put(TestType.DPOAE.name(), true);
				result.put(TestType.TEOAE.name(), true);
			}
		} catch (JSONException e){
		}
		
		return result;
	}
	
	/**
	 * The cache is cleared even when the write throws an IOException, so the next read shows what
	 * the file actually holds. The outdated flag is raised whenever the parent directory exists or
	 * could be created.
	 */
	private static void WriteAvailableTestsInfo(JSONObject data){
		Context context = App.getContext();
		
		try {
			File availableTestsFile = new File(context.getFilesDir() + File.separator + AVAILABLE_TESTS_FILE_NAME);
			File parentFolder = availableTestsFile.getParentFile();
			boolean handleFile =
					(parentFolder.isDirectory() || parentFolder.mkdirs()) ? true : false;
			if (handleFile){
				try {	
					FileOutputStream fos = new FileOutputStream(availableTestsFile);
					SecretKeySpec sks = new SecretKeySpec(getKeyString().getBytes(), "AES");
					Cipher keyCipher = Cipher.getInstance("AES");
					keyCipher.init(Cipher.ENCRYPT_MODE, sks);
					CipherOutputStream cos = new CipherOutputStream(fos, keyCipher);
					
					cos.write(data.toString().getBytes());
					cos.flush();
					cos.close();
				} catch (IOException e) {
				}
				NAScreen2012Activity.isTestsOutdated = true;
			}
			
			currentAvailableTestsInfo = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Saves the current hour-resolution timestamp on every call, before comparing. The previous
	 * value parses to the start of its hour, so a later call in the same hour still passes.
	 * Example: saved "… 14" and now 13:30 means 14:00 is not before now, so temporary grants are
	 * revoked. The next call then compares against the earlier time.
	 */
	public static boolean CheckCurrentDate(){
		Context context = App.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String savedDateStr = prefs.getString(SAVED_START_APP_DATE_KEY, "");
		Date savedDate = null;
		try {
			savedDate = DateTimeFormat.parse(savedDateStr);
		} catch (ParseException e) { }
		
		Date currDate = new Date();
		String currDateStr = DateTimeFormat.format(currDate);
		
		prefs.edit().putString(SAVED_START_APP_DATE_KEY, currDateStr).commit();
		
		if (savedDate == null || savedDate.before(currDate))
			return true;
		
		if (BanTemporaryTests()){
			Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.illegal_date), Toast.LENGTH_LONG).show();
			NAScreen2012Activity.isTestsOutdated = true;
		}
		
		return false;
	}
	
	/**
	 * Returns null for a missing key and for stored "true" or "false", since neither parses as a
	 * date.
	 */
	public static Date GetTestAccessDate(TestType testType){
		Date result = null;
		JSONObject currentInfo = GetCurrentAvailableTestsInfo();
		
		String endDateString = currentInfo.optString(testType.name());
		if (!"".equals(endDateString))
			try {					
					result = DateFormat.parse(endDateString);
			} catch (ParseException e) {
			}				
		
		return result;
	}
	
	/**
	 * A missing key is logged and, like any unparseable string, ends at optBoolean, giving
	 * Unavailable. Only stored dates can yield AvailableTemporary or Elapsed.
	 */
	public static TestAccessState GetTestAccessState(TestType testType){
		JSONObject currentInfo = GetCurrentAvailableTestsInfo();
		
		String endDateString = currentInfo.optString(testType.name());
		if (endDateString.equals(""))
			Log.w(TAG, "failed to read endDate from file (for " + testType.name() + ")");
		else if (!endDateString.equals("true") && !endDateString.equals("false"))
			try {					
				Date endDate = DateFormat.parse(endDateString);
				Date currDate = new Date();
				return currDate.before(endDate)
						? TestAccessState.AvailableTemporary : TestAccessState.Elapsed;
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		return currentInfo.optBoolean(testType.name()) ? TestAccessState.Available : TestAccessState.Unavailable;
	}
	
	/**
	 * ETF_2 is never available here. A bitmask of -1, or no adapter at all, falls back to the
	 * stored record; any other value decides on its own and the stored record is ignored.
	 */
	public static boolean IsTestAvailable(TestType testType){
		boolean isTestAvailable = false;
		if (testType != TestType.ETF_2){
			int testsAvailability = -1;
			
			NasCommon adapter = NasAdapter.getNasCommonInterface();
			
			if (adapter != null)
				testsAvailability = adapter.getAvaliableTests();
			
			if (testsAvailability == -1){							
				Log.w(TAG, "no tests availability info found, tried for " + testType.name());
				
				TestAccessState testAccessState = 
						GetTestAccessState(testType);
				
				isTestAvailable = 
						testAccessState == TestAccessState.Available || testAccessState == TestAccessState.AvailableTemporary;
				
			} else 
				isTestAvailable = ParseTestsAvailabilityByte(testType, testsAvailability);
		}
		return isTestAvailable;
	}
	
	/**
	 * Maps the test type's code to one bit of the device mask; codes with no case, such as 4, are
	 * always false. Example: mask 0x05 makes codes 1 (0x04) and 2 (0x01) available but not code 3
	 * (0x02).
	 */
	public static boolean ParseTestsAvailabilityByte(TestType testType, int testsAvailability){
		int testAvailabilityByte = 0;
		switch (testType.getCode()) {
		case 1:
			testAvailabilityByte = testsAvailability & 0x04;
			break;
			
		case 2:
			testAvailabilityByte = testsAvailability & 0x01;
			break;
			
		case 3:
			testAvailabilityByte = testsAvailability & 0x02;
			break;
		case 5:
			testAvailabilityByte = testsAvailability & 0x10;
			break;
		case 6:
			testAvailabilityByte = testsAvailability & 0x40;
			break;
		case 7:
			testAvailabilityByte = testsAvailability & 0x08;
			break;
		case 8:
			testAvailabilityByte = testsAvailability & 0x20;
			break;
		case 9:
			testAvailabilityByte = testsAvailability & 0x80;
			break;
		}
		return testAvailabilityByte != 0;
	}
	
	/**
	 * Closes and resets the device before reading the key file, which is decrypted with the
	 * serial-derived key and may itself query the device. It then fetches a fresh adapter, writes
	 * the mask, and resets and closes the device again.
	 */
	public static void WriteTestsAvailability(String serviceCenterTestKeyPath) {
		NasCommon adapter = NasAdapter.getNasCommonInterface();
		
		if( adapter != null ) {
			adapter.closeDevice();
			NasAdapter.resetDevice();
		}

		JSONObject keyFileData = null;		
		
		try {
			keyFileData = ReadAvailableTestsInfo(serviceCenterTestKeyPath);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}	
		
		if (keyFileData != null) {
			adapter = NasAdapter.getNasCommonInterface();
			if (adapter != null) {			
				int testsAvailability = BuildTestsAvailability(keyFileData);
				adapter.writeTestsAvailability(testsAvailability);
				NasAdapter.resetDevice();
				adapter.closeDevice();
			} else
				Log.e(TAG, "Can't get adapter");		
		} else 
			Log.e(TAG, "KeyFileData == null");	
	}
	
	/**
	 * Only Boolean true values set bits, and names must match exactly; any other name, such as
	 * ETF_2, adds nothing. Example: {"TEOAE":true,"AABR":true,"DPOAE":false} gives 0x01 | 0x04 =
	 * 0x05.
	 */
	private static int BuildTestsAvailability(JSONObject keyFileData) {
		int testsAvailability = 0;
		
		Iterator<?> iter = keyFileData.keys();
		while( iter.hasNext() ) {
			String testName = (String)iter.next();
			try {
				boolean testAvailability = (Boolean) keyFileData.get(testName);
				if( testAvailability ) {
					if( testName.equals("TEOAE") ) 
						testsAvailability |= 0x01;
					else if( testName.equals("DPOAE") )					
						testsAvailability |= 0x02;					
					else if( testName.equals("AABR") )					
						testsAvailability |= 0x04;
					else if( testName.equals("ABR") )					
						testsAvailability |= 0x08;
					else if( testName.equals("TYMP") )					
						testsAvailability |= 0x10;
					else if( testName.equals("AR") )					
						testsAvailability |= 0x20;
					else if( testName.equals("Decay") )					
						testsAvailability |= 0x40;
					else if( testName.equals("ETF_1") )					
						testsAvailability |= 0x80;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}	
		
		return testsAvailability;
	}
	
	/**
	 * Sets every dated test, whether still running or elapsed, to false. It returns true only if
	 * at least one was still running. Each SetTestIsAvailable writes and clears the cache, so the
	 * next GetTestAccessState reloads from the file.
	 */
	private static boolean BanTemporaryTests(){
		boolean result = false;
		for (int i = 0; i < TestDescriptors.length; i++){
			TestDescriptor testDescriptor = TestDescriptors[i];
			TestAccessState testAccessState = 
					GetTestAccessState(testDescriptor.Type);
			if (testAccessState == TestAccessState.AvailableTemporary || testAccessState == TestAccessState.Elapsed){
				SetTestIsAvailable(testDescriptor.Type, false);
				if (testAccessState == TestAccessState.AvailableTemporary)
					result = true;
			}
		}
		return result;
	}
	
	/**
	 * The MD5 of factoryKey must equal the stored factory hash. Only keys named by TestDescriptors
	 * are copied, and their values are copied as given, so booleans and date strings both pass
	 * through.
	 */
	public static boolean SetTestsAvailableInfo(String factoryKey, JSONObject info){
		if (FactoryPreferencesActivity.GetFactorySettingsPassMD5().equals(FactoryPreferencesActivity.MD5(factoryKey))){
			JSONObject currentInfo = GetCurrentAvailableTestsInfo();
			try{
				for (int i = 0; i < TestDescriptors.length; i++){
					TestDescriptor testDescriptor = TestDescriptors[i];
					String testTypeName = testDescriptor.Type.name();
					if (info.has(testTypeName))
						currentInfo.put(testTypeName, info.get(testTypeName));
				}
				
				WriteAvailableTestsInfo(currentInfo);
				return true;
			} catch (JSONException e){
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Writes into the shared cached object and persists it at once, and that write clears the
	 * cache.
	 */
	public static boolean SetTestIsAvailable(TestType testType, boolean isAvailable){
		JSONObject currentInfo = GetCurrentAvailableTestsInfo();
		try{
			currentInfo.put(testType.name(), isAvailable);
			WriteAvailableTestsInfo(currentInfo);
			return true;			
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * Ties a test type to its preference key and its string resources; GetAvailableTests uses the
	 * left and right titles to build two entries per test.
	 */
	public static class TestDescriptor{
		
		public TestDescriptor(TestType type, int prefKeyId, int titleId, int leftTitleId, int rightTitleId){
			Type = type;
			PrefKeyId = prefKeyId;
			TitleId = titleId;
			LeftTitleId = leftTitleId;
			RightTitleId = rightTitleId;
		}
		
		public final TestType Type;
		public final int PrefKeyId;
		public final int TitleId;
		public final int LeftTitleId;
		public final int RightTitleId;
	}
	
	/**
	 * The order of this array fixes the order of tests in GetAvailableTests, in the merge loop and
	 * in the activation toast.
	 */
	public static final TestDescriptor[] TestDescriptors = new TestDescriptor[]{
		new TestDescriptor(TestType.TEOAE, R.string.prefs_key_teoae, R.string.teoae_title, R.string.teoae_l, R.string.teoae_r),
		new TestDescriptor(TestType.DPOAE, R.string.prefs_key_dpoae, R.string.dpoae_title, R.string.dpoae_l, R.string.dpoae_r),
		new TestDescriptor(TestType.AABR, R.string.prefs_key_aabr, R.string.aabr_title, R.string.aabr_l, R.string.aabr_r),
		new TestDescriptor(TestType.ABR, R.string.prefs_key_abr, R.string.abr_title, R.string.abr_l, R.string.abr_r),
		new TestDescriptor(TestType.TYMP, R.string.prefs_key_tymp, R.string.tymp_title, R.string.tymp_l, R.string.tymp_r),
		new TestDescriptor(TestType.AR, R.string.prefs_key_ar, R.string.ar_title, R.string.ar_l, R.string.ar_r),
		new TestDescriptor(TestType.Decay, R.string.prefs_key_rdecay, R.string.decay_title, R.string.decay_l, R.string.decay_r),
		new TestDescriptor(TestType.ETF_1, R.string.prefs_key_etf, R.string.etf_title, R.string.etf_l, R.string.etf_r),
		new TestDescriptor(TestType.ETF_2, R.string.prefs_key_etf_2, R.string.etf_2_title, R.string.etf_2_l, R.string.etf_2_r)
	};
	
	/**
	 * DateTimeFormat has hour resolution and is used only for the launch-time check; DateFormat
	 * has day resolution and is used for grant and creation dates.
	 */
	private static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd H");
	private static SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	static{
		// Runs the external merge when the class is first used. It must stay below TestDescriptors
		// and both formats, because static initializers run in textual order and the merge relies
		// on them. The key is then reset so the next lookup derives it again.
		CheckExternalTestsInfoFile();
		key = null;
	}
	
	/**
	 * Each available, non-ignored test yields two entries: the left one passes 1 and the right one
	 * passes 0. The device is closed and reset afterwards because the availability checks open it.
	 */
	public static ArrayList<NAScreen2012Activity.TestInfo> GetAvailableTests(NAScreen2012Activity activity, TestType[] ignoreTestTypes){
		
		NasAdapter.setContext( App.getContext());
		
		ArrayList<NAScreen2012Activity.TestInfo> result = new ArrayList<NAScreen2012Activity.TestInfo>();
		for (TestDescriptor testDescriptor : TestDescriptors)
			if (TestAccessHelper.IsTestAvailable(testDescriptor.Type)){
				boolean ignore = false;
				if (ignoreTestTypes != null)
					for (TestType ignoreTestType : ignoreTestTypes)
						if (ignoreTestType.equals(testDescriptor.Type)){
							ignore = true;
							break;
						}
				if (!ignore){
					result.add(new NAScreen2012Activity.TestInfo(activity, testDescriptor.Type, 1, testDescriptor.LeftTitleId)); 	
					result.add(new NAScreen2012Activity.TestInfo(activity, testDescriptor.Type, 0, testDescriptor.RightTitleId));
				}
			}
		
		NasCommon adapter = NasAdapter.getNasCommonInterface();
		if( adapter != null)
			adapter.closeDevice();
		NasAdapter.resetDevice();		
		return result;
	}
	
	/**
	 * Unlike GetAvailableTests, the device is closed and reset only when NasAPI reports it was
	 * created.
	 */
	public static ArrayList<TestType> GetAvailableTestsTypes(){

		ArrayList<TestType> availableTests = new ArrayList<TestType>();
		
		NasAdapter.setContext( App.getContext());
		for (TestDescriptor testDescriptor : TestDescriptors)
			if (TestAccessHelper.IsTestAvailable(testDescriptor.Type))
				availableTests.add(testDescriptor.Type);
		
		if( NasAPI.isCreated() ) {
			NasCommon adapter = NasAdapter.getNasCommonInterface();
			if( adapter != null)
				adapter.closeDevice();
			NasAdapter.resetDevice();
		}
		
		return availableTests;
	}
	
	/**
	 * Looks up the preference by the string resource prefKey and removes it from the root screen
	 * only.
	 */
	public static void HideUnavailablePreference(PreferenceActivity preferenceActivity, TestType testType, int prefKey){
		if (!IsTestAvailable(testType)){
			Preference pref = preferenceActivity.findPreference(preferenceActivity.getResources().getString(prefKey));
			if (pref != null){
				PreferenceScreen p = preferenceActivity.getPreferenceScreen();
				p.removePreference(pref); 
			}
		}
	}
	
	/**
	 * CRC32 over the string's bytes in the platform default charset, returned as an unsigned
	 * 32-bit value in a long.
	 */
	public static long getChecksum(String target){
	    CRC32 crc32 = new CRC32();
	    crc32.update(target.getBytes());
	    return crc32.getValue();
	}
	
	/**
	 * With no adapter it returns null without reading the file. An empty serial from the device
	 * falls back to ReadSerialNumberFromFile, which may also return null. The device is closed and
	 * reset after each query.
	 */
	public static String GetSerialNumber(){
		String serialNumber = null;
		if( NasAdapter.getNasCommonInterface() == null ) {
			Log.d("TestAccess", "returning null, no NasCommonInterface");
			serialNumber = null;
		} else {
			serialNumber = NasAdapter.getNasCommonInterface().getSerialNumber();
            NasAdapter.getNasCommonInterface().closeDevice();
            NasAdapter.resetDevice();
            if( "".equals(serialNumber) ) {
                serialNumber = ReadSerialNumberFromFile();
            }
		}
		return serialNumber;
	}
		
	/**
	 * True only when the device itself returns a non-empty serial; the serial file is never
	 * consulted.
	 */
	public static boolean HasApparateSerialNumber(){
		boolean result = false;
		NasCommon commonInterface = NasAdapter.getNasCommonInterface();
        if (commonInterface != null) {
            String apparateSN = commonInterface.getSerialNumber();
            commonInterface.closeDevice();
            NasAdapter.resetDevice();
            if (!"".equals(apparateSN))
            	result = true;
        }
        return result;
	}
	
	/**
	 * Joins all lines with the line breaks removed. A missing file or a read error returns null,
	 * while an empty file returns "".
	 */
	public static String ReadSerialNumberFromFile() {

		File serialFile = null;
		
		try{
			serialFile = new File(SN_FILE_NAME);
		}catch(Exception e) {
			Log.e("TestAccess", "SN_FILE_NAME = " + SN_FILE_NAME);
			return null;
		}
		
		if(!serialFile.exists())
			return null;
		
		StringBuilder text = new StringBuilder();
		try {
		    BufferedReader br = new BufferedReader(new FileReader(serialFile));		    
		    StringBuilder stringBuilder = new StringBuilder();
	         String receiveString = "";	          	          
	         while ( (receiveString = br.readLine()) != null ) 	        	 
	        	 stringBuilder.append(receiveString);		        	
		    br.close();
		    return stringBuilder.toString();
		}
		catch (Exception e) {
		   return null;
		}
		
	}
	
	/**
	 * Same reading as the serial file, except that empty content returns null.
	 */
	public static String ReadSystemVersionFromFile() {

		File sysVersionFile = null;
		
		try{
			sysVersionFile = new File(SYSTEM_VERSION_FILE_NAME);
		}catch(Exception e) {
			Log.e("TestAccess", "SYSTEM_VERSION_FILE_NAME = " + SYSTEM_VERSION_FILE_NAME);
			return null;
		}
		
		if(!sysVersionFile.exists()) {			
			return null;
		}
		
		try {
		    BufferedReader br = new BufferedReader(new FileReader(sysVersionFile));		    
		    StringBuilder stringBuilder = new StringBuilder();
	         String receiveString = "";	          	          
	         while ( (receiveString = br.readLine()) != null ) 	        	 
	        	 stringBuilder.append(receiveString);		        	
		    br.close();
		    if( !stringBuilder.toString().isEmpty() )
		    	return stringBuilder.toString();	
		    else
		    	return null;
		}
		catch (Exception e) {
		   return null;
		}
		
	}
	
	/**
	 * Writes the serial followed by a newline, then calls OnSetSN to re-encrypt the stored record
	 * under the new key. On failure it returns false before OnSetSN runs.
	 */
	public static boolean WriteSerialNumberToFile(String serialNumber) {

		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(SN_FILE_NAME);
			fOut.write(serialNumber.getBytes());
			fOut.write('\n');
			fOut.close();
			OnSetSN(serialNumber);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Looks for "master.nskey" in any letter case in the external storage root, using only the
	 * first match. Its text, decrypted with MASTER_KEY_PASS, must equal MASTER_KEY_CONTENT
	 * exactly; a missing file or failed decryption gives false.
	 */
	private static boolean checkMasterKey(){
		boolean result = false;
		
		File sdcardRoot = Environment.getExternalStorageDirectory();
		File[] testKeys = sdcardRoot.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().equals("master.nskey");
			}
		});
		
		if (testKeys != null && testKeys.length != 0){
			String decryptedString = getStringFromFile(testKeys[0].getPath(), MASTER_KEY_PASS);
			result = MASTER_KEY_CONTENT.equals(decryptedString) ? true : false;
		}			
		
		return result;
	}
}
