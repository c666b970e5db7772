/*
 * A preference screen for choosing the Bluetooth device that receives exported data, plus helpers
 * that prepare that data and hand it over through files. onCreate loads the preferences, wires the
 * export-mode list, shows the last export date, and registers a receiver for discovery broadcasts.
 * Scanning fills a device category; clicking an entry bonds with the device if needed and stores
 * its address in shared preferences. The chosen device is held both in the selectedDevice field
 * and in shared preferences, and the summaries of the current-device entry and of each listed
 * device are kept in step with it. File helpers gzip a data file, write the target's channel and
 * address to files, and publish blocks by writing a temp file and renaming it.
 */
package ru.caltano.nascreen.prefs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.BluetoothWrapper;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.transdata.NAScreenDataTransfer;

public class DataExportPreferencesActivity extends PreferenceActivity {
	
	/**
	 * sdp service name that getChannelNumber requires on the found serial-port service before it
	 * reports that service's channel.
	 */
	private final String SDP_SERVICE_NAME = "NADataExportServer";
	/**
	 * Marker texts that sendFile publishes as the first and the last block, framing the data
	 * blocks.
	 */
	private final String BEGIN_STRING = "NADataExport begin transmission";
	private final String END_STRING = "NADataExport end transmission";
	private static final String TAG = "DataExportPreference";

	BluetoothAdapter mBluetoothAdapter;
	BluetoothWrapper bluetoothWrapper;
	int dataExportMode;
	
	ListPreference dataExportModePrefs;
	Preference lastExportDatePrefs;
	Preference scanDevicesPrefs;
	
	long lastExportDateLong;
	
	Preference currentDevicePrefs;
	String selectedDeviceChannelNumber;
	
	String selectedDeviceAddressKey;
	String selectedDeviceNameKey;
	
	NAScreenDataTransfer transferService = null;
	
	BluetoothDevice selectedDevice= null;
	
	SharedPreferences.OnSharedPreferenceChangeListener sharedPrefChangeListener;
	
    /**
     * Block size in bytes for sendFile, 385000; a 1,000,000-byte compressed file goes out as
     * blocks of 385000, 385000 and 230000.
     */
    private final int BYTES_COUNT = 385 * 1000;
    
	/**
	 * Fixed paths used by sendFile and waitTransmission: fData is the raw input, fZipData its gzip
	 * copy, fChannelNumber and fBdAddr hold the target's channel and address, and fTemp is renamed
	 * to fBlock to publish each block.
	 */
	File fData = new File("/var/data");
	File fZipData = new File("/var/zipdata");
	File fChannelNumber = new File("/var/chan_number");
	File fTemp = new File("/var/temp");
	File fBdAddr = new File("/var/bdaddr");
	File fBlock = new File("/var/block");
	
	PreferenceCategory devicesListCategory;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		
		addPreferencesFromResource(R.xml.data_export_preference);
		setContentView(R.layout.ns_prefs);
		Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataExportPreferencesActivity.this.finish();
			}
		});
        // Without an adapter no receiver is registered and bluetoothWrapper stays null; onDestroy
        // checks the same condition before unregistering.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
			bluetoothWrapper = new BluetoothWrapper(mBluetoothAdapter);
			 // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter);
        }
        dataExportModePrefs = (ListPreference) findPreference(getResources().getString(R.string.prefs_data_export_mode_key));
        // Sets the summary for the stored value at start; the listener below keeps it current on
        // later changes.
        updateSummary(dataExportModePrefs, dataExportModePrefs.getValue());
        dataExportModePrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference listPreference = (ListPreference) preference;
                String newValueStr = (String) newValue;
                updateSummary(listPreference, newValueStr);
                // Returning true lets the preference save the new value.
                return true;
            }
        });
        // The list's stored value must be a numeric string, or parseInt throws
        // NumberFormatException here.
        dataExportMode = Integer.parseInt(dataExportModePrefs.getValue());
        
		lastExportDatePrefs = findPreference(getResources().getString(R.string.prefs_last_export_date_key));
		// A stored value of 0 means no export has been recorded, and the summary shows the "never"
		// text.
		lastExportDateLong = lastExportDatePrefs.getSharedPreferences().getLong(lastExportDatePrefs.getKey(), 0); 
		if (lastExportDateLong != 0){
			Date lastExportDate = new Date(lastExportDateLong);
			lastExportDatePrefs.setSummary(lastExportDate.toString());
		}
		else {
			lastExportDatePrefs.setSummary(getResources().getString(R.string.text_never));
		}
		
		currentDevicePrefs = findPreference(getResources().getString(R.string.prefs_current_device_name_key));
		selectedDeviceAddressKey = getResources().getString(R.string.prefs_device_address_key);
		selectedDeviceChannelNumber = getResources().getString(R.string.prefs_device_channel_number_key);
		selectedDeviceNameKey = getResources().getString(R.string.prefs_current_device_name_key);
		sharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) 
			{
				// A change to the stored device name refreshes the current-device summary; a
				// change to the auto-export flag re-syncs the checkbox, treating a missing value
				// as checked.
				if (key.equals(getString(R.string.prefs_current_device_name_key))) {
					updateCurrentDevice();
				} 
				else if (key.equals(getString(R.string.prefs_auto_export_key))) {
					CheckBoxPreference autoExportPref = (CheckBoxPreference) findPreference(getString(R.string.prefs_auto_export_key));
					autoExportPref.setChecked(prefs.getBoolean(getString(R.string.prefs_auto_export_key), true));
				}
			}
		};
		devicesListCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.prefs_export_devices_list_key)); 
		scanDevicesPrefs  = findPreference(getResources().getString(R.string.prefs_export_scan_devices_key));
		scanDevicesPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				discoverDevices();
				// Returning false leaves the default click handling in place.
				return false;
			}
		});
		// Scanning stays unavailable when there is no adapter or Bluetooth is off at creation.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			scanDevicesPrefs.setEnabled(false);
		}
	}
	/**
	 * Finds the position of value among the entry values and shows the entry label at that
	 * position; with values {"0","1"}, entries {A,B} and value "1" the summary becomes B, and with
	 * no match the summary is left unchanged.
	 */
	private void updateSummary(ListPreference listPreference, String value) {
        CharSequence[] entryValues = listPreference.getEntryValues();
        CharSequence[] entries = listPreference.getEntries();
        for (int i = 0; i < entryValues.length; ++i) {
            CharSequence entry = entryValues[i];
            if (value.equals(entry.toString())) {
                listPreference.setSummary(entries[i]);
                return;
            }
        }
    }
	/**
	 * Entries are keyed by device address, so a device reported more than once during a scan is
	 * added only once; returns whether it was added.
	 */
	private boolean addDevice(final BluetoothDevice device) {
		for (int i = 0; i < devicesListCategory.getPreferenceCount(); i++) {
			if (device.getAddress().equals(devicesListCategory.getPreference(i).getKey()))
				return false;
		}
		devicesListCategory.addPreference(createPreference(device));
		return true;
	}
	/**
	 * Builds a list entry keyed by address and titled with the device name; clicking it stops
	 * discovery before selecting the device.
	 */
	private Preference createPreference(final BluetoothDevice device) {
		Preference pref = new Preference(this);
		pref.setKey(device.getAddress());
		pref.setTitle(device.getName());
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mBluetoothAdapter.cancelDiscovery();
				selectDevice(device);
				return true;
			}
		});
		// The summary marks whether this entry is the current selection.
		updateDevicePrefSummary(pref);
		return pref;
	}
	private void discoverDevices()
	{
		// startDiscovery is checked last, so the list is cleared and the button disabled only when
		// a scan really started; the button comes back in onDiscoverFinished.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.startDiscovery()) {
			devicesListCategory.removeAll();
			scanDevicesPrefs.setEnabled(false);
			devicesListCategory.setTitle(R.string.printer_scanning);
		}
	}
	/**
	 * Restores the scan button and title, then, if a device is selected, checks whether this scan
	 * found it and shows either its name or the not-found text on the current-device entry.
	 */
	private void onDiscoverFinished() {
		scanDevicesPrefs.setEnabled(true);
		devicesListCategory.setTitle(R.string.devices);
		if (selectedDevice == null)
			return;
		boolean currentDeviceFound = false;
		for (int i = 0; i < devicesListCategory.getPreferenceCount(); i++) {
			String deviceAddress = devicesListCategory.getPreference(i).getKey();
			if (selectedDevice.getAddress().equals(deviceAddress)) {
				currentDeviceFound = true;
				break;
			}
		}
		String deviceName = selectedDevice.getName();
		if (currentDeviceFound) {
			currentDevicePrefs.setSummary(deviceName);
		}
		else {
			currentDevicePrefs.setSummary(getString(R.string.current_printer_not_found, deviceName));
		}
	}
	/**
	 * Resolves the stored address among bonded devices only; a live device name wins over the
	 * stored name, and a null or empty name shows the "empty" summary.
	 */
	private void updateCurrentDevice() {
		String selectedDeviceAddress = 
		currentDevicePrefs.getSharedPreferences().getString(selectedDeviceAddressKey, null);
		// An address that is not bonded gives null here, which clears selectedDevice.
		selectedDevice = getBoundedDevice(selectedDeviceAddress, mBluetoothAdapter);
		String selectedDeviceName = currentDevicePrefs.getSharedPreferences().getString(selectedDeviceNameKey, null);
		if (selectedDevice != null) {
			selectedDeviceName = selectedDevice.getName();
		}
		if (selectedDeviceName == null || "".equals(selectedDeviceName)) {
			currentDevicePrefs.setSummary(R.string.current_printer_empty);
		}
		else {
			currentDevicePrefs.setSummary(selectedDeviceName);
		}
	}
	/**
	 * Linear search of the bonded set by address; a null address or no match returns null.
	 */
	private static BluetoothDevice getBoundedDevice(String address, BluetoothAdapter mBluetoothAdapter) {
		if (address == null)
			return null;
		Set<BluetoothDevice> boundedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : boundedDevices) {
			if (address.equals(device.getAddress())) {
				return device;
			}
		}
		return null;
	}
	/**
	 * Choosing the device that is already selected only shows the toast. A new device with no bond
	 * starts bonding with the fixed PIN and is stored only when the bond listener reports success;
	 * a device in any other bond state is stored at once.
	 */
	private void selectDevice(final BluetoothDevice device)
	{
		Toast.makeText(this, R.string.device_selected, Toast.LENGTH_SHORT).show();
		if (selectedDevice == null || !selectedDevice.getAddress().equals(device.getAddress()))
		{
			if (device.getBondState() == BluetoothDevice.BOND_NONE)
			{
				if (mBluetoothAdapter.isDiscovering()) {
			        mBluetoothAdapter.cancelDiscovery();
			    }
				bluetoothWrapper.setAddress(device.getAddress());
				String pin = getPin();
				bluetoothWrapper.beginBond(DataExportPreferencesActivity.this, pin);
				bluetoothWrapper.setBondCompleteListener(new BluetoothWrapper.BondCompleteListener()
				{
					@Override
					public void onBondComplete(BluetoothWrapper wrapper, boolean success)
					{
						if (success)
						{
							selectPairedDevice(device);
							// selectPairedDevice has already set selectedDevice, so this log line
							// can read its address.
							Log.d(TAG, "trying to connect server with " +selectedDevice.getAddress());
						}
						else
						{
							Toast.makeText(DataExportPreferencesActivity.this, getString(R.string.device_bond_failed, device.getName()), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			else
			{
				selectPairedDevice(device);
			}
		}
	}
	/**
	 * Stores the address and clears the stored name, so later reads take the name from the bonded
	 * device; commit writes each change before returning. Every listed entry's summary is then
	 * refreshed.
	 */
	private void selectPairedDevice(final BluetoothDevice device) {
		selectedDevice = device;
		currentDevicePrefs.getSharedPreferences().edit().putString(selectedDeviceAddressKey, device.getAddress()).commit();
		currentDevicePrefs.getSharedPreferences().edit().putString(selectedDeviceNameKey, null).commit();
		currentDevicePrefs.setSummary(selectedDevice.getName());
		for (int i = 0; i < devicesListCategory.getPreferenceCount(); i++) {
			updateDevicePrefSummary(devicesListCategory.getPreference(i));
		}
	}
	private void updateDevicePrefSummary(Preference pref) {
		// The entry key is a device address, which getRemoteDevice turns into a device object.
		BluetoothDevice printer = mBluetoothAdapter.getRemoteDevice(pref.getKey());
		// The selected entry shows the "used" text and every other entry shows the "select" text.
		if (selectedDevice != null && selectedDevice.getAddress().equals(printer.getAddress())) {
			pref.setSummary(R.string.printer_used);
			currentDevicePrefs.setSummary(selectedDevice.getName());
		}
		else {
			pref.setSummary(R.string.printer_select);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Only refreshed while Bluetooth is on, since updateCurrentDevice queries the bonded
		// devices.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			updateCurrentDevice();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only while the screen is resumed; onPause removes it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPrefChangeListener);
	}
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefChangeListener);
	}
	// The BroadcastReceiver that listens for discovered devices and the end of discovery
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // addDevice skips addresses already listed.
                addDevice(device);
            // When discovery is finished, update the device list state
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Stops any discovery still running before the list state is finalised.
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                onDiscoverFinished();
            }
        }
    };
	
	/**
	 * Formats with the pattern year, day, month, then time in the default time zone, and appends
	 * the literal suffix "-00:00".
	 */
	private String getHT4DateString(long dateValue)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-dd-MM'T'HH:mm:ss");
		return dateFormat.format(new Date(dateValue)) + "-00:00";
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            this.unregisterReceiver(mReceiver);
        }
		// Stops the transfer service only if one was created.
		if (transferService != null)
			transferService.stop();
    }
	
	/**
	 * Fixed PIN passed to beginBond when pairing.
	 */
	private String getPin() {
		return "0000";
	}
	SQLiteDatabase getDatabase() {
		// The database is obtained with the application context rather than this activity.
		return NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
	}
	/**
	 * Streams the source into a gzip file in 1024-byte chunks; finish writes the gzip trailer
	 * before close. An IOException is only logged, so the destination may be left partial.
	 */
	private void compressFile(File fSource, File fDest){
		byte[] buffer = new byte[1024];
		try {
			GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(fDest));
			FileInputStream in = new FileInputStream(fSource);
			int len;
			while ((len = in.read(buffer)) > 0) {
				gzos.write(buffer, 0, len);
			}
			in.close();
			gzos.finish();
			gzos.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * Runs the command, waits for it to exit, then wraps its standard output; returns null if exec
	 * or waitFor throws.
	 */
	private BufferedReader execShellCommand(String command){
		Process process;
		BufferedReader in = null;
		try {
			process = Runtime.getRuntime().exec(command);
			process.waitFor();
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}
	/**
	 * Reads sdptool output up to the "Searching for sp on" line, takes the following line's text
	 * after ": " as the service name, then finds the next "Channel:" line and takes its value.
	 * Returns that channel only when the name equals SDP_SERVICE_NAME, null when the search line
	 * never appears, and an empty string otherwise.
	 */
	private String getChannelNumber(String bdaddr){
		String str;
		String r = "";
		BufferedReader tmp = execShellCommand("sdptool search --bdaddr " + bdaddr + " sp");
		try { 
		     str = tmp.readLine(); 
		     while (str != null && str.indexOf("Searching for sp on") == -1){
		    	 str = tmp.readLine();
		     }
		     if (str == null){
		    	 r = null;
		     } else {
		    	 str = tmp.readLine();
		    	 // Adding 2 skips the colon and the space after it; "    Channel: 3" yields "3".
		    	 int beginIndex = str.indexOf(":") + 2;
		    	 String serviceName = str.substring(beginIndex);
		    	 
		    	 str = tmp.readLine();
		    	 while (str != null && str.indexOf("Channel:") == -1){
			    	 str = tmp.readLine();
			     }
		    	 beginIndex = str.indexOf(":") + 2;
		    	 String channel = str.substring(beginIndex);
		    	 if (serviceName.equals(SDP_SERVICE_NAME)){
		    		 r = channel;
		    	 }
		     }
		} 
		catch (IOException e) { 
			e.printStackTrace();
		}
		return r;
	}
	// Hands the compressed data over in blocks: each block is written to fTemp and renamed to fBlock
    private void sendFile(){
    	byte[] buf = new byte[BYTES_COUNT];
		int i;
		try {
	    	if (!fData.exists()){
	    		throw new IOException("Data file not found");
	    	}
			// Compression runs first; every block below is read from fZipData.
			compressFile(fData, fZipData);
			FileInputStream fisTemp = new FileInputStream(fZipData);
			// Recreates the channel file from the stored channel-number preference for the target.
			if (fChannelNumber.exists()){
				fChannelNumber.delete();
			} 
			fChannelNumber.createNewFile();
			FileOutputStream fosTemp = new FileOutputStream(fChannelNumber);
			String deviceChannel = currentDevicePrefs.getSharedPreferences().getString(selectedDeviceChannelNumber, null);
			fosTemp.write(deviceChannel.getBytes());
			fosTemp.flush();
			fosTemp.close();
			// Recreates the address file from the stored device address.
			if (fBdAddr.exists()){
				fBdAddr.delete();
			} 
			fBdAddr.createNewFile();
			FileOutputStream fosTemp1 = new FileOutputStream(fBdAddr);
			String bdAddr = currentDevicePrefs.getSharedPreferences().getString(selectedDeviceAddressKey, null);
			fosTemp1.write(bdAddr.getBytes());
			fosTemp1.flush();
			fosTemp1.close();
			
			if (fTemp.exists()){
				fTemp.delete();
			}
			FileOutputStream fosTemp2 = new FileOutputStream(fTemp);
			// The begin marker is published first, followed by a 10-second pause before any data
			// block.
			fosTemp2.write(BEGIN_STRING.getBytes(), 0, BEGIN_STRING.length());
			fosTemp2.flush();
			fosTemp2.close();
			// Renaming after close means fBlock appears only once the block is fully written.
			fTemp.renameTo(fBlock);
			
			try {
				Thread.sleep(10*1000, 0);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			i = 0;
			{
				// For a 1,000,000-byte file: i=0 and i=1 take 385000 bytes each; at i=2, 615000 <
				// 770000, so the last block is 1,000,000 - 770,000 = 230000; at i=3, 1,155,000 is
				// not below the length and the loop ends.
				while (i * this.BYTES_COUNT < fZipData.length()){
					int count;
					if ((fZipData.length() - this.BYTES_COUNT) < i * this.BYTES_COUNT){
						count = (int) fZipData.length() - i * this.BYTES_COUNT;
						fisTemp.read(buf, 0, count);
					} else {
						count = this.BYTES_COUNT;
						fisTemp.read(buf, 0, count);
					}
					if (fTemp.exists()){
						fTemp.delete();
					}
					FileOutputStream fosTemp3 = new FileOutputStream(fTemp);
		            Log.d(TAG, "write bytes: " + count);
					fosTemp3.write(buf, 0, count);
					fosTemp3.flush();
					fosTemp3.close();
					fTemp.renameTo(fBlock);
					
					try {
						// Each data block is followed by a 30-second pause before the next is
						// published.
						Thread.sleep(30*1000, 0);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
					}
					i++;
				}
			}
			if (fTemp.exists()){
				fTemp.delete();
			}
			// The end marker is published last, then the compressed input is closed.
			FileOutputStream fosTemp3 = new FileOutputStream(fTemp);
			fosTemp3.write(END_STRING.getBytes(), 0, END_STRING.length());
			fosTemp3.flush();
			fosTemp3.close();
			fTemp.renameTo(fBlock);
			fisTemp.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
    }
    
    /**
     * Polls every 500 ms until fBlock disappears, then waits a further 35 seconds; an interruption
     * is only logged and does not stop the waiting.
     */
    private void waitTransmission(){
    	while (fBlock.exists()){
			try {
				Thread.sleep(500, 0);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		try {
			Thread.sleep(35*1000, 0);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
    }
}
