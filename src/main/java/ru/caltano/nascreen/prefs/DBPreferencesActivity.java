/*
 * Settings screen for the patient database. It lets the user pick whether the database lives on
 * external storage, copy it between internal and external storage in either direction, and wipe
 * its data. onCreate attaches a click handler to each preference, then syncs the checkbox and
 * enabled states with the helper's static external-store flag. It also registers a media broadcast
 * receiver that re-syncs that state and closes the open database on mount, removal or eject;
 * onDestroy unregisters it. Copying runs on an AsyncTask thread and posts its dialog and toasts
 * back through a Handler, while clearing uses AsyncTask's own pre and post callbacks.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;

public class DBPreferencesActivity extends PreferenceActivity {
	
	CheckBoxPreference useSDPref;
	Preference exportDBPref;
	Preference importDBPref;
	Preference clearDBPref;
	
	BroadcastReceiver mExternalStorageReceiver;
	/**
	 * Created on the main thread when the activity is constructed, so runnables that copyDB posts
	 * from its background thread run on the UI thread.
	 */
	Handler handler = new Handler();
	ProgressDialog copyProgressDialog;
	ProgressDialog clearProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.PreferenceStyle);
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		addPreferencesFromResource(R.xml.db_preferences);
		setContentView(R.layout.ns_prefs);
		
		final Button exitBtn = (Button)findViewById(R.id.exitPrefsBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	finish();
			}
		});
		
		useSDPref = (CheckBoxPreference)findPreference(getResources().getString(R.string.db_use_sd_key));
		// Seeds the helper's static flag from the stored checkbox value, defaulting to internal
		// storage when nothing has been stored yet.
		NAScreenSQLiteOpenHelper.SetIsExternalStore(useSDPref.getSharedPreferences().getBoolean(useSDPref.getKey(), false));
		useSDPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only a warning: the flag below is toggled whether or not the card is mounted.
				if(!NAScreenSQLiteOpenHelper.IsExternalStorageMounted()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.db_sd_card_not_found), Toast.LENGTH_LONG).show();
				}
				// Toggles the helper's flag instead of reading the checkbox.
				// updateExternalStorageState then writes that flag back into shared preferences
				// and the checkbox, so the helper's flag decides what is shown.
				NAScreenSQLiteOpenHelper.SetIsExternalStore(!NAScreenSQLiteOpenHelper.GetIsExternalDBStore());
				updateExternalStorageState();
				return false;
			}
		});
		
		exportDBPref = findPreference(getResources().getString(R.string.db_export_key));
		exportDBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {		
				// true selects the export direction in copyDB and CopyDB.
				new copyDBAsyncTask().execute(true);
				return false;
			}
		});
		
		importDBPref = findPreference(getResources().getString(R.string.db_import_key));
		importDBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(DBPreferencesActivity.this);
				builder.setTitle(getResources().getString(R.string.confirm));
				builder.setMessage(getResources().getString(R.string.db_confirm_copy_to_internal));
				builder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {			   			
			   			// false runs CopyDB with export off, the direction this confirmation
			   			// dialog guards.
			   			new copyDBAsyncTask().execute(false);					
					}
				});
				builder.setCancelable(true);
				builder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();						
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();				
				return false;
			}
		});
		
		clearDBPref = findPreference(getResources().getString(R.string.db_remove_data_key));
		clearDBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				AlertDialog dialog = new AlertDialog.Builder(DBPreferencesActivity.this)
					.setTitle(getResources().getString(R.string.confirm))
					.setMessage(getResources().getString(R.string.db_confirm_remove_data))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Patient.unselect();
							new clearDBAsyncTask().execute(new Void[0]);
						}
					})
					.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();							
						}
					})					
					.create();
				dialog.show();
				
				return false;
			}
		});		
		
		// First sync of the checkbox and enabled states; startWatchingExternalStorage syncs once
		// more after it registers.
		updateExternalStorageState();
		startWatchingExternalStorage();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registration made in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		stopWatchingExternalStorage();
	}
				
	/**
	 * While storage is not mounted, the checkbox, export and import are disabled, but clearing
	 * stays enabled. Committing isExternal overwrites whatever the checkbox click stored, so
	 * preferences always end up matching the helper's flag.
	 */
	void updateExternalStorageState() {
		final boolean available = NAScreenSQLiteOpenHelper.IsExternalStorageMounted();
		final boolean isExternal = NAScreenSQLiteOpenHelper.GetIsExternalDBStore();
        useSDPref.setEnabled(available);
        useSDPref.getSharedPreferences().edit().putBoolean(useSDPref.getKey(), isExternal).commit();
        useSDPref.setChecked(isExternal);
        exportDBPref.setEnabled(available);
        importDBPref.setEnabled(available);
    }

    void startWatchingExternalStorage() {
    	mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
                // Runs on each of the listed media events, including a mount, so the open database
                // is closed whenever storage state changes.
                NAScreenSQLiteOpenHelper.CloseCurrentDB();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, and a filter without a data scheme would not match
        // them.
        filter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    void stopWatchingExternalStorage() {
        unregisterReceiver(mExternalStorageReceiver);        
    }
		
	/**
	 * Called on the AsyncTask worker thread, so every UI step is posted through handler. The posts
	 * run in order: show the dialog, dismiss it, then show one toast. Because of that order, the
	 * dismiss always follows the show even when the copy finishes at once.
	 */
	private void copyDB(final boolean export){		
		handler.post(new Runnable(){		
			@Override
			public void run() {				
				copyProgressDialog = new ProgressDialog(DBPreferencesActivity.this);
				copyProgressDialog.setMessage(getResources().getString(R.string.db_copying_data_progress));
				copyProgressDialog.show();		
			}
		}); 		
		
		boolean isError = false;
		try{
			// The current database is closed before its file is copied in either direction.
			NAScreenSQLiteOpenHelper.CloseCurrentDB();
			NAScreenSQLiteOpenHelper.CopyDB(export);						
		} catch (IOException e) {			
			e.printStackTrace();
			isError = true;
		} finally {
			handler.post(new Runnable(){			
				@Override
				public void run() {					
					if(copyProgressDialog != null)
						copyProgressDialog.dismiss();					
				}
			});
		}			
		
		if(isError){
			handler.post(new Runnable(){				
				@Override
				public void run() {					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.db_copy_failed), Toast.LENGTH_LONG).show();
				}
			});
		}
		else{
			handler.post(new Runnable(){				
				@Override
				public void run() {					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.db_copying_completed), Toast.LENGTH_LONG).show();
				}
			});			
		}		
	}
	
	private class copyDBAsyncTask extends AsyncTask<Boolean, Void, Void>{		
		@Override
		protected Void doInBackground(Boolean... params) {			
			// With no argument, nothing is copied and no dialog or toast appears.
			if(params.length != 0)
				copyDB(params[0]);
			return null;		
		}		
	}
	
	/**
	 * The Boolean result is whether the patients table is empty after ClearDB, and it picks the
	 * success or failure toast.
	 */
	private class clearDBAsyncTask extends AsyncTask<Void, Void, Boolean>{		

		@Override
		protected void onPreExecute() {	
			clearProgressDialog = new ProgressDialog(DBPreferencesActivity.this);
			clearProgressDialog.setMessage(getString(R.string.db_removing_data_progress));
			clearProgressDialog.show();					
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			NAScreenSQLiteOpenHelper.ClearDB();
			// Success is judged by checking the table afterwards rather than by anything ClearDB
			// reports.
			return NAScreenSQLiteOpenHelper.isTableEmpty("patients");			
		}		
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if(clearProgressDialog != null)
				clearProgressDialog.dismiss();
			String text = isSuccess ? getString(R.string.db_removing_data_completed) : getString(R.string.db_removing_data_failed);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
		
	}
}
