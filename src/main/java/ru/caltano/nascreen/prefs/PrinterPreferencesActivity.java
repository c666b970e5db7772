/*
 * Lets the user choose the Bluetooth printer and switch to Wi-Fi printing. A scan fills a category
 * with printers whose device names are recognized. Tapping a row pairs the device if needed, then
 * stores its address, and for one model its name, under preference keys. The static
 * getCurrentPrinterInfo reads those same keys back without the screen. onCreate registers the
 * discovery receiver, whose found and finished events drive addPrinter and onDiscoverFinished.
 * onDestroy cancels discovery and unregisters the receiver.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Iterator;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.BluetoothWrapper;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.print.NSPrinterAdapter;

public class PrinterPreferencesActivity extends PreferenceActivity {
	/**
	 * Stays null on devices without Bluetooth; onCreate then creates no wrapper, registers no
	 * receiver and disables scanning.
	 */
	BluetoothAdapter mBluetoothAdapter;
	PreferenceCategory printersListCategory;
	private static final String SELECTED_PRINTER_NAME_KEY = "SELECTED_PRINTER_NAME";
	Preference currentPrinterPrefs;
	Preference scanPrintersPrefs;
	String bluetoothKey;
	Handler handler = new Handler();
	/**
	 * Resource-defined key under which the chosen printer's address is stored;
	 * getCurrentPrinterInfo resolves the same resource.
	 */
	String selectedPrinterAddressKey;
	/**
	 * Bonded device restored at startup or the printer last picked, null if none; rows and
	 * summaries compare against it by address.
	 */
	BluetoothDevice selectedPrinter = null;
	CheckBoxPreference useWiFiPrinterPrefs;
	/**
	 * Mirrors the checkbox; set in updateStates and cleared again by the install dialog's No
	 * button.
	 */
	private boolean useWifiPrinter;
	BluetoothWrapper bluetoothWrapper;

	/**
	 * Every found device is passed to addPrinter, which does the filtering; on the finished event
	 * any discovery still running is cancelled before the UI is restored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addPrinter(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                if(mBluetoothAdapter.isDiscovering())
					mBluetoothAdapter.cancelDiscovery();
                onDiscoverFinished();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    setTheme(R.style.PreferenceStyle);
	    // The theme is applied before super.onCreate so the views built afterwards use it.
	    super.onCreate(savedInstanceState);
	    
	    ConfigurationUtils.setScreenOrientation(this);

	    addPreferencesFromResource(R.xml.printer_preferences);
	    
	    setContentView(R.layout.ns_prefs);
	    
	    Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
	    
	    exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	finish();
            }
		});

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Registration uses the same null check as onDestroy, so the receiver is unregistered only
        // when it was registered.
        if (mBluetoothAdapter!= null) {
            bluetoothWrapper = new BluetoothWrapper(mBluetoothAdapter);

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.registerReceiver(mReceiver, filter);
        }

		currentPrinterPrefs = findPreference("currentPrinterKey");
		selectedPrinterAddressKey = getResources().getString(R.string.prefs_printer_address_key);
		// Must come after selectedPrinterAddressKey is set, because updateCurrentPrinter reads it.
		updateCurrentPrinter();
		
		printersListCategory = (PreferenceCategory) findPreference("printersListCategoryKey");

		scanPrintersPrefs = findPreference("scanPrintersKey");				
		scanPrintersPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				discoverPrinters();
				// Returning false leaves the preference's default click handling in place.
				return false;
			}
		});		

		// Scanning is unavailable with no adapter or with Bluetooth off; updateStates applies the
		// same test again.
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			scanPrintersPrefs.setEnabled(false);
		}

		useWiFiPrinterPrefs = (CheckBoxPreference) findPreference(getResources().getString(R.string.use_wifi_printer_key));
		useWiFiPrinterPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unboxing a null newValue throws NullPointerException, which is caught, so the
				// state falls back to false.
				boolean check = false;
				try {
					check = (Boolean) newValue;
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				updateStates(check);
				// Returning true lets the checkbox store the new value.
				return true;
			}
		});
		// Applies the saved checkbox state at start, so the install dialog can appear as soon as
		// the screen opens.
		updateStates(useWiFiPrinterPrefs.isChecked());
    }

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is absent, which yields
	 * false.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = getPackageManager();
		boolean appInstalled = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	private void updateStates(boolean useWifiPrint) {
		// Below KitKat the checkbox is only removed, so the Bluetooth controls keep the states set
		// in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getPreferenceScreen().removePreference(useWiFiPrinterPrefs);
		}
		else{
			useWifiPrinter = useWifiPrint;
			// Wi-Fi printing needs the package checked here; Yes opens its store page and No
			// unchecks the box and reruns this method with false.
			if (useWifiPrinter && !isAppInstalled("com.caltano.aprint")){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.install_aprint));
				builder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://details?id=com.caltano.aprint"));
						startActivity(goToMarket);
					}
				});
				// Dismissing by back or by an outside touch leaves the checkbox checked.
				builder.setCancelable(true);
				builder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						useWifiPrinter = false;
						useWiFiPrinterPrefs.setChecked(false);
						updateStates(false);
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			// Runs right after show() without waiting for an answer, so the Bluetooth controls are
			// disabled while the dialog is open; the No path re-enables them through the recursive
			// call.
			currentPrinterPrefs.setEnabled(!useWifiPrinter);
			scanPrintersPrefs.setEnabled(!useWifiPrinter && (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled());
			printersListCategory.setEnabled(!useWifiPrinter);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();

            unregisterReceiver(mReceiver);
        }
	}
	
	private void discoverPrinters() {
        if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) {
            // The list is cleared and the button disabled only if discovery actually started;
            // onDiscoverFinished restores the button and title.
            if (mBluetoothAdapter.startDiscovery()) {
                printersListCategory.removeAll();
                scanPrintersPrefs.setEnabled(false);
                printersListCategory.setTitle(R.string.printer_scanning);
            }
        }
    }
	
	/**
	 * Row keys are device addresses, so the selected printer is looked up by address. A known type
	 * shows its model string, otherwise the device name; "not found" is added when the scan missed
	 * it.
	 */
	private void onDiscoverFinished() {
		scanPrintersPrefs.setEnabled(true);
		printersListCategory.setTitle(R.string.printers);
				
		if (null != selectedPrinter) {
			boolean currentPrinterFound = false;
			for (int i = 0; i < printersListCategory.getPreferenceCount(); i++) {
				String printerAddress = printersListCategory.getPreference(i).getKey();
				if (selectedPrinter.getAddress().equals(printerAddress)) {
					currentPrinterFound = true;
					break;
				}
			}

			int nameResId = getPrinterNameResId(getPrinterType(selectedPrinter));
			String printerName = nameResId != -1 ? getString(nameResId) : selectedPrinter.getName();
			if (!currentPrinterFound) {
				currentPrinterPrefs.setSummary(getString(R.string.current_printer_not_found, printerName));
			}
			else {
				currentPrinterPrefs.setSummary(printerName);
			}
		}
	}

	/**
	 * Only bonded devices resolve from the stored address. When one does, its live name overrides
	 * the stored name, which is set only for printers chosen without pairing.
	 */
	private void updateCurrentPrinter() {
		String selectedPrinterAddress = currentPrinterPrefs.getSharedPreferences().getString(selectedPrinterAddressKey, null);
		selectedPrinter = getBoundedDevice(selectedPrinterAddress, mBluetoothAdapter);

		String selectedPrinterName = currentPrinterPrefs.getSharedPreferences().getString(SELECTED_PRINTER_NAME_KEY, null);

		if (selectedPrinter != null) {
			selectedPrinterName = selectedPrinter.getName();
		}

		if ((selectedPrinterName == null) || "".equals(selectedPrinterName)) {
			currentPrinterPrefs.setSummary(R.string.current_printer_empty);
		} else {
			int nameResId = getPrinterNameResId(getPrinterType(selectedPrinterName));
			// A name of no known type is shown as it is.
			currentPrinterPrefs.setSummary(nameResId != -1 ? getString(nameResId) : selectedPrinterName);

		}
	}
	
	/**
	 * Linear scan of the bonded set; a null address or no match gives null. Static so
	 * getCurrentPrinterInfo can use it.
	 */
	private static BluetoothDevice getBoundedDevice(String address,	BluetoothAdapter mBluetoothAdapter) {
		if (address != null) {					
			Iterator<BluetoothDevice> iterator = mBluetoothAdapter.getBondedDevices().iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				
				if (address.equals(device.getAddress())) {
					return device;
				}
			}
		}
		
		return null;
	}

	/**
	 * Only devices of a recognized type are listed. A device reported again during a scan matches
	 * an existing key and is skipped. Returns true only when a row was added.
	 */
	private boolean addPrinter(BluetoothDevice printer) {
		NSPrinterAdapter.PrinterType printerType = getPrinterType(printer);

        boolean added = false;

		if ((printer != null) && (printerType != null) && (printerType != NSPrinterAdapter.PrinterType.Unknown)) {
			for (int i = 0; i < printersListCategory.getPreferenceCount(); i++) {
				if (printer.getAddress().equals(printersListCategory.getPreference(i).getKey())) {
					return added;
				}
			}

			printersListCategory.addPreference(createPreference(printer));
            added = true;
        }

        return added;
	}
	
	/**
	 * The key is the address, which selection, summaries and onDiscoverFinished all use to match
	 * rows to devices. A click cancels discovery before selecting.
	 */
	private Preference createPreference(final BluetoothDevice printer) {
		Preference pref = new Preference(this);
			
		pref.setKey(printer.getAddress());
			
		NSPrinterAdapter.PrinterType type = getPrinterType(printer);
		// updatePrinterPrefSummary below overwrites this title, adding the PIN for unpaired
		// devices.
		pref.setTitle(getPrinterNameResId(type));
			
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mBluetoothAdapter.cancelDiscovery();
				
				selectPrinter(printer);				
				return true;
			}
		});
		
		updatePrinterPrefSummary(pref);
				
		return pref;
	}

	/**
	 * Used for the bond-failure toast.
	 */
	private String getPrinterName(BluetoothDevice printer) {
		return getString(getPrinterNameResId(getPrinterType(printer)));
    }

	/**
	 * Both MYprinter variants share one string; any other type gives -1.
	 */
	private int getPrinterNameResId(NSPrinterAdapter.PrinterType type) {
		switch (type) {
			case SPrint				: return R.string.printer_sprint;
			case CitizenCMP20		: return R.string.printer_citizen_cmp20;
			case CitizenCMP10		: return R.string.printer_citizen_cmp10;
			case MYprinter			:
			case MYPrinterNew		: return R.string.printer_myprinter;
			case SPrin				: return R.string.printer_sprin;
			case Xinye_XP58			: return R.string.printer_xprinter;
			case POS_5802LD			: return R.string.printer_POS_5802LD;
			case Scrybe				: return R.string.printer_scrybe;
			case JingPu				: return R.string.printer_jingpu;
		default:
			return -1;
		}
	}

	/**
	 * Picking the current printer again does nothing. SPrin devices are stored without pairing. A
	 * device not in BOND_NONE is selected directly; otherwise bonding starts with the model's PIN
	 * and the listener selects it on success or shows a toast on failure.
	 */
	private void selectPrinter(final BluetoothDevice printer) {
		if (selectedPrinter == null || (!selectedPrinter.getAddress().equals(printer.getAddress()))) {
			if(getPrinterType(printer) == NSPrinterAdapter.PrinterType.SPrin) {
				selectNotPairedPrinter(printer);
            } else {
				if (printer.getBondState() != BluetoothDevice.BOND_NONE) {
                    selectPairedPrinter(printer);
                } else {
					if (mBluetoothAdapter.isDiscovering()) {
						mBluetoothAdapter.cancelDiscovery();
					}

					bluetoothWrapper.setAddress(printer.getAddress());

					String pin = getPin(printer);
					bluetoothWrapper.beginBond(PrinterPreferencesActivity.this, pin);

                    bluetoothWrapper.setBondCompleteListener(new BluetoothWrapper.BondCompleteListener() {
						@Override
						public void onBondComplete(BluetoothWrapper btWrapper, boolean success) {
							if (success) {
								selectPairedPrinter(printer);
                            } else {
								String printerName = getString(R.string.printer_bond_failed, getPrinterName(printer));
								Toast.makeText(PrinterPreferencesActivity.this, printerName,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }
	}

	/**
	 * Clearing the stored name makes later reads take the name from the bonded device. Every row
	 * is then refreshed so that only the chosen row shows it is in use.
	 */
	private void selectPairedPrinter(BluetoothDevice printer) {
		selectedPrinter = printer;
	
		currentPrinterPrefs.getSharedPreferences().edit()
							.putString(selectedPrinterAddressKey, printer.getAddress())
							.commit();

		currentPrinterPrefs.getSharedPreferences().edit()
				.putString(SELECTED_PRINTER_NAME_KEY, null)
				.commit();

		NSPrinterAdapter.PrinterType type = getPrinterType(selectedPrinter);
		currentPrinterPrefs.setSummary(getPrinterNameResId(type));
				
		for (int i = 0; i < printersListCategory.getPreferenceCount(); i++) {
			Preference pref = printersListCategory.getPreference(i);
			updatePrinterPrefSummary(pref);
		}
	}

	/**
	 * The name is written after selectPairedPrinter, which clears it. The stored name lets the
	 * type be recovered while the address is not among bonded devices.
	 */
	private void selectNotPairedPrinter(BluetoothDevice printer) {
		selectPairedPrinter(printer);
		currentPrinterPrefs.getSharedPreferences().edit()
				.putString(SELECTED_PRINTER_NAME_KEY, printer.getName())
				.commit();
    }

	/**
	 * Rebuilds the device from the address in the key; the selected row also refreshes the
	 * current-printer summary.
	 */
	private void updatePrinterPrefSummary(Preference pref) {
		BluetoothDevice printer = mBluetoothAdapter.getRemoteDevice(pref.getKey());		
		if ((selectedPrinter != null) && selectedPrinter.getAddress().equals(printer.getAddress()))  {
			pref.setSummary(R.string.printer_used);
			currentPrinterPrefs.setSummary(getPrinterNameResId(getPrinterType(selectedPrinter)));
		}
		else {
			pref.setSummary(R.string.printer_select);
		}
		
		String printerName = printer.getName();
		
		try {
			printerName = getResources().getString(getPrinterNameResId(getPrinterType(printer)));
		}
		catch (Resources.NotFoundException e) {
			// no display name for this model, keep the device name
		}
		
		// not yet paired: show the PIN needed for pairing
		if (printer.getBondState() == BluetoothDevice.BOND_NONE) {
			pref.setTitle(printerName + " (PIN: " + getPin(printer) + ")");
		}
		else {
			pref.setTitle(printerName);
		}
	}

	/**
	 * A null device gives Unknown but a device without a name gives null, so callers such as
	 * addPrinter check both.
	 */
	private static NSPrinterAdapter.PrinterType getPrinterType(BluetoothDevice device) {
		if (device == null ) {
            return NSPrinterAdapter.PrinterType.Unknown;
        } else {
			String deviceName = device.getName();
			return (deviceName == null) ? null : getPrinterType(deviceName);
		}
    }

	/**
	 * Tests run in order and the first match wins. For example, "MYPrinter-1" gives MYprinter,
	 * "MyPrintA2" gives MYPrinterNew, "BT SPP" gives SPrin and "sPrin" gives Scrybe; any other
	 * name is Unknown.
	 */
	private static NSPrinterAdapter.PrinterType getPrinterType(String deviceName) {
		if (deviceName == null) {
            return null;
        } else if (deviceName.startsWith("S'print-BT")) {
			return NSPrinterAdapter.PrinterType.SPrint;
		} else if  ("CITIZEN SYSTEMS".equals(deviceName)) {
			return NSPrinterAdapter.PrinterType.CitizenCMP10;
		} else if ("Mobile Printer".equals(deviceName)) {
			return NSPrinterAdapter.PrinterType.CitizenCMP20;
		} else if (deviceName.startsWith("MYPrinter") || deviceName.startsWith("MyPriA")) {
			return NSPrinterAdapter.PrinterType.MYprinter;
		} else if (deviceName.startsWith("MyPrintA")) {
            return NSPrinterAdapter.PrinterType.MYPrinterNew;
        } else if (deviceName.startsWith("BT SPP")) {
			return NSPrinterAdapter.PrinterType.SPrin;
		} else if (deviceName.startsWith("BTPrinter") || deviceName.startsWith("sPrin")) {
			return NSPrinterAdapter.PrinterType.Scrybe;
		} else if (deviceName.startsWith("Printer001")){
			return NSPrinterAdapter.PrinterType.Xinye_XP58;
		} else if (deviceName.startsWith("BlueTooth Printer")) {
            return NSPrinterAdapter.PrinterType.POS_5802LD;
		} else if (deviceName.startsWith("MTP") || deviceName.startsWith("PT200")) {
			return NSPrinterAdapter.PrinterType.JingPu;
		} else {
			return NSPrinterAdapter.PrinterType.Unknown;
		}
	}
	
		
	/**
	 * The PIN is shown in row titles and passed to beginBond; types not named here use "0000".
	 */
	private String getPin(BluetoothDevice device){
		NSPrinterAdapter.PrinterType printerType = getPrinterType(device);
		
		if (printerType == NSPrinterAdapter.PrinterType.CitizenCMP10) {
			// Citizen PIN is built from the last bytes of the MAC address
			return device.getAddress().substring(12, 14) + device.getAddress().substring(15, 17);
		} else if (printerType == NSPrinterAdapter.PrinterType.SPrint) {
			return "12345";
		} else if ((printerType == NSPrinterAdapter.PrinterType.POS_5802LD)
			|| ((printerType == NSPrinterAdapter.PrinterType.MYprinter) && device.getName().startsWith("MyPriA"))
				|| (printerType == NSPrinterAdapter.PrinterType.MYPrinterNew)) {
			return "1234";
		} else {
			return "0000";
		}
	}

	/**
	 * Static, so it works without this screen, using the application context and default
	 * preferences. It pairs the stored address, which may be null, with Unknown when there is no
	 * address or Bluetooth is missing or off. Otherwise the type comes from the bonded device's
	 * name or the stored name, and is null when neither name exists.
	 */
	public static Pair<String, NSPrinterAdapter.PrinterType> getCurrentPrinterInfo() {
		Context context = App.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Pair<String, NSPrinterAdapter.PrinterType> ps;

		String selectedPrinterAddressKey = context.getResources().getString(R.string.prefs_printer_address_key);

		String selectedPrinterAddress = prefs.getString(selectedPrinterAddressKey, null);

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if ((selectedPrinterAddress == null) || (mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))  {
			ps = new Pair<String, NSPrinterAdapter.PrinterType>(selectedPrinterAddress, NSPrinterAdapter.PrinterType.Unknown);
		} else {
			BluetoothDevice selectedPrinter = getBoundedDevice(selectedPrinterAddress, mBluetoothAdapter);
			String selectedPrinterName = prefs.getString(SELECTED_PRINTER_NAME_KEY, null);

			if (selectedPrinter != null) {
				selectedPrinterName = selectedPrinter.getName();
			}

			ps = new Pair<String, NSPrinterAdapter.PrinterType>(selectedPrinterAddress, getPrinterType(selectedPrinterName));
		}

		return ps;
	}
}
