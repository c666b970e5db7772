/*
 * Exports patient data to a paired Bluetooth device as a background AsyncTask. The constructor
 * finds the bonded device for the saved address. onPreExecute registers a UUID receiver and shows
 * a progress dialog. doInBackground asks the device for its service UUIDs, connects through
 * NAScreenDataTransfer, writes the selected patients as JSON to a file, gzips it and streams it in
 * chunks followed by a text end marker. The background steps report progress and errors only by
 * posting codes to mHandler, which updates the dialog, shows toasts and sets wasError on the
 * thread that built the task. onPostExecute closes the dialog and the connection, saves the export
 * time if nothing failed and unregisters the receiver.
 */
package ru.caltano.nascreen.transdata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;

/**
 * Класс для экспорта данных в asyncTask.
 */
public class Exporter extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "Exporter";

    /**
     * Created lazily in doInBackground with the same mHandler, so any messages it posts go through
     * the switch below. It is stopped in onPostExecute.
     */
    private NAScreenDataTransfer transferService = null;
    /**
     * Stays null when no address is saved or no bonded device has that address. onPreExecute,
     * doInBackground and onPostExecute check it, and in that case they skip the dialog, the
     * receiver and the whole transfer.
     */
    private BluetoothDevice selectedDevice = null;

    /** объект для отображения прогресс-диалога */
    private ProgressDialog progressDialog;
    /** Флаг возникновения ошибок при экспорте */
    private boolean wasError = false;

    /** пациент, экспортируемые данные которого нужно отправить */
    private Patient patient;
    /** обследование, экспортируемые данные которого нужно отправить */
    private Exam exam;

    /** ресурсы приложения, необходимые для <code>getString</code> */
    private Resources resources;
    /** настройки приложения */
    private SharedPreferences sharedPreferences;
    /** preference key для даты последнего экспорта */
    private String lastExportDateKey;

    // коды и сообщения для асинхронного взаимоействия с UI потоком
    private static final int MESSAGE_FILE_CREATION = 11;
    /**
     * These local codes do not overlap the 1 to 7 values declared in NAScreenDataTransferService,
     * whose MESSAGE_CONNECT_FAILED is handled by this same handler.
     */
    private static final int MESSAGE_FILE_CREATION_ERROR = 13;
    private static final int MESSAGE_FILE_TRANSFER_ERROR = 14;
    private static final int MESSAGE_FILE_UNKNOWN_ERROR = 15;
    private static final int MESSAGE_TRANSFER_STARTED = 17;
    private static final int MESSAGE_NO_DATA = 12;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Exporter.
     * doInBackground can therefore report through sendMessage, while dialog text, toasts and
     * wasError change only on that thread. Every case except the two progress codes sets wasError,
     * which suppresses the success toast and the saved export date.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_FILE_CREATION:
                    progressDialog.setMessage(resources.getString(R.string.prefs_export_message_file_creation));
                    break;
                case MESSAGE_TRANSFER_STARTED:
                    progressDialog.setMessage(resources.getString(R.string.prefs_export_message_transfer));
                    break;
                case NAScreenDataTransferService.MESSAGE_CONNECT_FAILED:
                    wasError = true;
                    makeText(resources.getString(R.string.prefs_couldnt_connect_to_device));
                    break;
                case MESSAGE_NO_DATA:
                    wasError = true;
                    makeText(resources.getString(R.string.prefs_no_data_for_export));
                    break;
                case MESSAGE_FILE_CREATION_ERROR:
                    wasError = true;
                    makeText(resources.getString(R.string.prefs_file_creation_error));
                    break;
                case MESSAGE_FILE_TRANSFER_ERROR:
                    wasError = true;
                    makeText(resources.getString(R.string.prefs_file_transfer_error));
                    break;
                // Exceptions caught by doInBackground's catch-all reuse the transfer-error text.
                case MESSAGE_FILE_UNKNOWN_ERROR:
                    wasError = true;
                    makeText(resources.getString(R.string.prefs_file_transfer_error));
                    break;
            }
        }
    };

    /**
     * Candidate service UUIDs, matched against the device's SDP answer in processUuids. The second
     * entry is also the fallback when no match arrives.
     */
    private static final UUID[] uuids = new UUID[]
        {
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"), //SPP UUID
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fe")  //static NAScreen UUID
        };

    /**
     * Set from the broadcast receiver in processUuids and read by connectToDevice after its wait.
     * It stays null if no advertised UUID matches.
     */
    private UUID export_uuid;

    /**
     * Static monitor shared by every Exporter: connectToDevice waits on it and processUuids
     * notifies it when a UUID list arrives.
     */
    private static final Object uuidSyncObject = new Object();
    /**
     * Static, so a new toast from any Exporter cancels the one still showing.
     */
    private static Toast lastToast = null;

    /**
     * Конструктор класса
     * @param parentActivity контекст, из которого запускается AsyncTask
     * @param exam обследование, данные которого будут посланы, {@code null} означает, что нужно посылать все данные
     */
    public Exporter(Activity parentActivity, Patient patient, Exam exam) {
        // An exam can only be exported together with its patient. A patient without an exam
        // exports that whole patient, and both null export every patient.
        if (parentActivity == null || (patient == null && exam != null)) {
            throw new IllegalArgumentException();
        }
        progressDialog = new ProgressDialog(parentActivity);
        this.patient = patient;
        this.exam = exam;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        resources = App.getContext().getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // An empty saved address means no device was chosen. An address that is no longer bonded
        // gives a null device from getBoundedDevice, without this error toast.
        String selectedDeviceAddress = sharedPreferences.getString("PREFS_DEVICE_ADDRESS", "");
        lastExportDateKey = resources.getString(R.string.prefs_last_export_date_key);
        if (!selectedDeviceAddress.equals("")) {
            selectedDevice = getBoundedDevice(selectedDeviceAddress, bluetoothAdapter);
        }
            else {
                wasError = true;
                makeText(resources.getString(R.string.prefs_device_not_selected));
            }

    }
    /**
     * Конструктор класса, отправляющего экспортные данные всех пациентов
     * @param parentActivity контекст, из которого запускается AsyncTask
     */
    public Exporter(Activity parentActivity) {
        this(parentActivity, null, null);
    }

    // если есть выбранное устройство, то регистрируем приёмник UUID и показываем прогресс-диалог
    @Override
    protected void onPreExecute() {
        // The ACTION_UUID receiver is registered here, before doInBackground, so it is in place
        // when connectToDevice requests the SDP answer. The same condition guards
        // unregisterReceiver in onPostExecute, which keeps the two calls paired.
        if (selectedDevice != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
            App.getContext().registerReceiver(uuidBroadcastReceiver, filter);
            Window window = progressDialog.getWindow();
            if (window != null) {
                // Keeps the screen from timing out while the dialog is up; the flag is cleared
                // again in onPostExecute.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            progressDialog.setTitle(resources.getString(R.string.prefs_export_data_title));
            progressDialog.setMessage(resources.getString(R.string.prefs_export_message_preparing));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Завершение экспорта данных. Вывод тоста об успешном завершения, если ошибки не возникали.
     * Скрытие диалога, закрытие соединения
     */
    @Override
    protected void onPostExecute(Void result) {
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Drops queued handler entries whose token is transferService before the service is
        // stopped.
        mHandler.removeCallbacksAndMessages(transferService);
        if (transferService != null) {
            transferService.stop();
        }
        if (!wasError) {
            makeText(resources.getString(R.string.prefs_export_completed));
            //если не случилось ошибок, и экспорт не одного обследования, записываем в настройках дату последней отправки
            if ((exam == null) && (selectedDevice != null)) {
                // With exam null this also covers a one-patient export. The stored epoch
                // milliseconds are read back in generateAndWriteExportData when the export mode is
                // "0".
                Date date = new Date(System.currentTimeMillis());
                sharedPreferences.edit().putLong(lastExportDateKey, date.getTime()).commit();
            }
        }
        if (selectedDevice != null) {
            App.getContext().unregisterReceiver(uuidBroadcastReceiver);
        }
    }

    // выполнение экспорта в фоновом потоке (создаем файл, если получилось - отправляем)
    @Override
    protected Void doInBackground(Void... voids) {
        try {

            if (selectedDevice != null) {
                setupTransferService();
                // connectToDevice reports true for any selected device. Whether the connection
                // actually came up is checked later, chunk by chunk, in sendBytes.
                boolean connected = connectToDevice();
                if (connected) {
                    File file = createFileForExport();
                    exportFile(file);
                }
            }
        }
        catch (Exception unknownException) {
            // Any exception escaping the steps above, runtime ones included, is logged and turned
            // into the unknown-error message, so it does not propagate out of the task.
            String stackTrace = Log.getStackTraceString(unknownException);
            Log.e(TAG, stackTrace);
            android.os.Message message = mHandler.obtainMessage(MESSAGE_FILE_UNKNOWN_ERROR);
            mHandler.sendMessage(message);

        }
        return null;
    }

    /**
     * One instance per Exporter. It is built with false as the flag, where
     * NAScreenDataTransferService passes true for its own instance.
     */
    private void setupTransferService() {
        if (transferService == null)
            transferService = new NAScreenDataTransfer(mHandler, false);
    }

    private boolean connectToDevice() {
        boolean connected = false;
        if (selectedDevice != null) {
            connected = true;
            //get TNP,SPP UUID for device
            synchronized(uuidSyncObject) {
                // fetchUuidsWithSdp runs while this thread holds the monitor, so processUuids
                // cannot notify before the wait starts. wait releases the monitor so the receiver
                // can enter its own synchronized block. The wait ends on that notify, after 10000
                // ms, or on interruption; in the last two cases export_uuid keeps whatever it
                // held.
                selectedDevice.fetchUuidsWithSdp();
                try {
                    uuidSyncObject.wait(10000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "waiting for UUID interrupted");
                }
            }
            // Example: if the device advertises only the first entry, export_uuid becomes
            // uuids[0]. If it advertises neither, or no answer comes, uuids[1] is used.
            if (export_uuid == null) export_uuid = uuids[1];

            // The connection attempt is not awaited here; sendBytes joins the connect thread
            // before each write.
            transferService.connect(selectedDevice, export_uuid);
        }
        return connected;
    }

    // создаем сжатый файл для экспорта данных
    private File createFileForExport() {
        // Returns null when building or compressing fails, after posting the file-creation error.
        // The uncompressed JSON file is deleted only after compression succeeds.
        File compressedFile = null;
        try {
            File JSONFile = createFile();
            compressedFile = compressFile(JSONFile);
            JSONFile.delete();
        }
        catch (Exception e) {
            Log.e(TAG, "Error while creating file: " + android.util.Log.getStackTraceString(e));
            android.os.Message message = mHandler.obtainMessage(MESSAGE_FILE_CREATION_ERROR);
            mHandler.sendMessage(message);
        }
        return compressedFile;
    }

    //создаем файл для экспорта
    private File createFile() throws IOException {
        // Fixed name in the app's private files directory, so each export overwrites the previous
        // temporary file.
        File file = new File(App.getContext().getFilesDir(), "exportFile");
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            generateAndWriteExportData(outputStream);
        } finally {
            outputStream.close();
        }
        return file;
    }

    // генерируем и пишем в файл данные для экспорта
    private void generateAndWriteExportData(FileOutputStream outputStream) throws IOException {
        // Switches the dialog text before the database is read.
        android.os.Message message = mHandler.obtainMessage(MESSAGE_FILE_CREATION);
        mHandler.sendMessage(message);
        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        // Zero is passed when the stored mode is anything other than "0", including when no mode
        // is stored.
        long lastExportDate = 0;
        //если выбрана отвравка только изменеий, то берем значение последней отправки
        if (sharedPreferences.getString(resources.getString(R.string.prefs_data_export_mode_key), "").equals("0"))
            lastExportDate = sharedPreferences.getLong(lastExportDateKey, 0L);
        String endLine;
        // The file is a single JSON object whose patients array is written piece by piece.
        // getBytes uses the platform default charset.
        outputStream.write("{\n\"patients\": [".getBytes());
        try {
            // если экспортируем все данные, собираем их и пишем в outputStream
            if (exam == null) {

                Patient[] patients;
                if (patient == null)
                    patients = Patient.getAllPatients(db);
                else
                    patients = new Patient[] {
                            patient
                    };
                if (patients != null) {
                    // fileIsEmpty puts a comma before every written patient except the first, and
                    // patients whose getJSONObject returns null are skipped. Example: with A null
                    // and B and C non-null, the array holds B,C.
                    boolean fileIsEmpty = true;
                    for (int i = 0; i < patients.length; i++) {
                        JSONObject patientJSON = patients[i].getJSONObject(lastExportDate,null);
                        if (patientJSON != null) {
                            if (!fileIsEmpty)
                                outputStream.write(",".getBytes());
                            outputStream.write(patientJSON.toString().getBytes());
                            if (fileIsEmpty)
                                fileIsEmpty = false;
                        }
                    }
                    // The no-data message only sets wasError and shows a toast. The empty array is
                    // still closed, compressed and sent.
                    if (fileIsEmpty) {
                        android.os.Message noDataMessage = mHandler.obtainMessage(MESSAGE_NO_DATA);
                        mHandler.sendMessage(noDataMessage);
                    }
                }
            }
            else {
                // если пользователь хочет экспортировать только конкретное обследование, пишем в outputStream только его
                JSONObject patientJSON = patient.getJSONObject(-1L,exam);
                // A single exam is written with -1 as the date argument. Nothing is written
                // between the brackets if the patient yields null.
                if (patientJSON != null)
                    outputStream.write(patientJSON.toString().getBytes());
            }
            endLine = "]\n}";
            outputStream.write(endLine.getBytes());
        } catch (JSONException e) {
            Log.e(TAG, "create export string error: " + e.getMessage());
            // Wrapping keeps the IOException signature; createFileForExport then reports it as a
            // file-creation error.
            throw new IOException(e);
        }
    }

    //сжимаем файл для экспорта
    private File compressFile(File fSource) throws IOException {
        // Copies fSource into a gzip stream 1024 bytes at a time. finish writes the gzip trailer
        // before close, and the fixed name overwrites any earlier compressed file.
        File fDest = new File(App.getContext().getFilesDir(), "compressedFile");
        byte[] buffer = new byte[1024];
        int len;
        GZIPOutputStream gzos= new GZIPOutputStream(new FileOutputStream(fDest));
        try {
            FileInputStream in =new FileInputStream(fSource);
            try {
                while ((len = in.read(buffer)) > 0) { gzos.write(buffer, 0, len); }
            } finally {
                in.close();
            }
            gzos.finish();
        } finally {
            gzos.close();
        }
        return fDest;
    }

    // экспортируем сжатый файл
    private void exportFile(File file) {
        try {
            sendFile(file);
            // The compressed file is deleted only when sendFile returns without an IOException. On
            // error it stays in the files directory until the next export overwrites it.
            file.delete();
        }
        catch (IOException e) {
            Log.e(TAG, "Error while transfer file: " + Log.getStackTraceString(e));
            android.os.Message message = mHandler.obtainMessage(MESSAGE_FILE_TRANSFER_ERROR);
            mHandler.sendMessage(message);
        }
    }

    // отправляем файл по частям через блютуз
    private void sendFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // The first 10 bytes go out as their own chunk before the progress message, and the
            // rest follows in chunks of at most 512 bytes.
            int fileLength = inputStream.available();
            byte[] bytes = new byte[10];
            //считываем параметры файла
            inputStream.read(bytes, 0, 10);

            //пишем параметры файла на сервер
            sendBytes(bytes);
            //информируем о том, кто передача файла началась
            android.os.Message message = mHandler.obtainMessage(MESSAGE_TRANSFER_STARTED);
            mHandler.sendMessage(message);
            //считываем файл из потока, отправляем по блютуз
            int i = 10;
            int maskSize = 512; //максимальный размер пакета при передаче
            // Example: for 1200 bytes, after the first 10 the loop sends 512 (i=522), 512 (i=1034)
            // and 166 (i=1200).
            while (i < fileLength) {
                int currentSize = maskSize;
                if (currentSize > (fileLength - i))
                    currentSize = fileLength - i;
                bytes = new byte[currentSize];
                inputStream.read(bytes, 0, currentSize);
                sendBytes(bytes);
                i += currentSize;
            }
        } finally {
            inputStream.close();
        }
        // The marker follows the last chunk as a separate write, after the input stream is closed.
        sendBytes(END_LINE_STRING.getBytes());//отсылаем эстроку окончания передачи
    }

    private static final String END_LINE_STRING = "---End line---";

    //получаем сопряжённое устройство с заданным адресом
    private static BluetoothDevice getBoundedDevice(String deviceAddress, BluetoothAdapter mBluetoothAdapter) {
        // Linear search over the bonded devices. A null address or no match gives null.
        Set<BluetoothDevice> boundedDevices;
        if (deviceAddress != null) {
            boundedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice boundedDevice: boundedDevices) {
                if (deviceAddress.equals(boundedDevice.getAddress()))
                    return boundedDevice;
            }
        }
        return null;
    }

    // выводим тост
    private void makeText(String s) {
        if(lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(App.getContext(), s, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    //отсылаем массив байт через блютуз
    private void sendBytes(byte[] out) {
        try {
            // Joining the connect thread blocks the background thread until the attempt started in
            // connectToDevice finishes. A failed join is only printed.
            Thread connectThread = transferService.getConnectThread();
            if (connectThread != null) connectThread.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Check that we're actually connected before trying anything (3 - connected state)
        if (transferService.getState() != 3) {
            // When not connected, each chunk is dropped with only a log line, so sendFile still
            // runs to the end.
            Log.e(TAG, "not connected");
            return;
        }
        // Check that there's actually something to send
        if (out.length > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            transferService.write(out);
        }
    }

    /**
     * Registered on the app context in onPreExecute and unregistered in onPostExecute. It passes
     * each device UUID list it receives to processUuids.
     */
    private BroadcastReceiver uuidBroadcastReceiver = new BroadcastReceiver() {

        //wait for ACTION UUID is OS return list of UUID's for device
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_UUID)) {
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                processUuids(uuidExtra);
            }
        }
    };

    /**
     * The outer loop follows the device's order, so the first advertised UUID that is found in
     * uuids wins. Example: an advertised list of X, uuids[1], uuids[0] selects uuids[1]. With no
     * match it still notifies, so connectToDevice stops waiting at once. A null list sends no
     * notify, and the wait runs to its 10-second timeout.
     */
    private void processUuids(Parcelable[] uuidExtra) {
        //if ids found
        if (uuidExtra != null) {
            //find target uuid for connection
            for (Parcelable aUuidExtra : uuidExtra) {
                ParcelUuid parcelUuid = (ParcelUuid) aUuidExtra;
                UUID uuidFromSdp = parcelUuid.getUuid();

                for (UUID uuid : uuids) {
                    if (uuidFromSdp.equals(uuid)) {
                        synchronized (uuidSyncObject) {
                            export_uuid = uuid;
                            uuidSyncObject.notify();
                            return;
                        }
                    }
                }
            }
            // uuid not found
            synchronized(uuidSyncObject) {
                uuidSyncObject.notify();
            }

        }
        else
            Log.i(TAG, "uuidExtra is null");
    }

}
