/*
 * Background Android Service that keeps an NAScreenDataTransfer instance running while Bluetooth
 * is enabled and answers commands from the connected peer. onStartCommand and the adapter-state
 * receiver start or stop that instance, which reports state, device details and received bytes to
 * mHandler. Received bytes are decoded as UTF-8 across chunk boundaries and added to savedPart
 * until the text parses as a JSON object containing "commandGuid". The command then runs through
 * TransferDataHelper against the current database. The reply goes out as a "<json-N>" header
 * followed by chunks of at most 512 bytes.
 */
package ru.caltano.nascreen.transdata;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;

public class NAScreenDataTransferService extends Service {
    // Message types sent from the NAScreenDataTransfer Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAILED = 6;
    public static final int MESSAGE_DEVICE_ADDRESS = 7;

    // Key names received from the NAScreenDataTransfer Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";

    // Debugging
    private static final String TAG = "BluetoothChatService";
    /**
     * Static, so each new toast cancels the previous one.
     */
    private static Toast lastToast = null;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    /**
     * Filled from MESSAGE_DEVICE_ADDRESS and passed, together with the device name, to
     * TransferDataHelper.executeCommand for every command.
     */
    private String mConnectedDeviceAddress = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private NAScreenDataTransfer mChatService = null;
    // The Handler that gets information back from the NAScreenDataTransfer
    private final Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that created the service, the main thread. savedPart,
        // mPendingBytes and the device fields are therefore changed from that one thread.
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // State 3 is the connected state that sendBytes checks for. Buffered input
                        // is reset only in states 0 and 1.
                        case 3:
                            Log.i(TAG, "connected to: " + mConnectedDeviceName);
                            break;
                        case 2:
                            Log.i(TAG, "connecting... ");
                            break;
                        case 1:
                        case 0:
                            // The connection is gone: a fragment of its last message must not be
                            // joined to the next peer's message. Reset here, not on state 3, because
                            // the new connection's first read can be posted before state 3.
                            savedPart = "";
                            mPendingBytes = new byte[0];
                            Log.i(TAG, "not connected");
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = decodeChunk(readBuf, msg.arg1);
                    onReadMessage(readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    String connectedString = NAScreenDataTransferService.this.getString(R.string.bluetooth_connected);
                    // The bluetooth_connected resource is a format string that receives the device
                    // name.
                    String message = String.format(connectedString, mConnectedDeviceName);
                    makeText(message);
                    break;
                case MESSAGE_DEVICE_ADDRESS:
                    mConnectedDeviceAddress = msg.getData().getString(DEVICE_ADDRESS);
                    break;
                case MESSAGE_TOAST:
                    makeText(msg.getData().getString(TOAST));
                    break;
            }
        }
    };
    /**
     * Reply header template; %d receives the reply's byte count, for example "<json-1100>".
     */
    private String jsonHeader = "<json-%d>";
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Turning the adapter on starts listening again. Turning it off stops the transfer
            // instance, which is kept for reuse.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (mBluetoothAdapter.isEnabled())
                    startChat();
                else stopChat();
            }
        }
    };

    private String savedPart = "";

    /**
     * REPLACE turns invalid input into the replacement character instead of throwing. An
     * incomplete sequence at the end of a chunk is not an error, because decodeChunk decodes with
     * endOfInput false.
     */
    private final CharsetDecoder mDecoder = Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Holds the trailing bytes of a UTF-8 sequence split across two reads; they are put in front
     * of the next chunk.
     */
    private byte[] mPendingBytes = new byte[0];

    public NAScreenDataTransferService() {
    }

    @Override
    public void onCreate() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the receiver is never registered, which matches the null check
            // before unregisterReceiver in onDestroy.
            this.stopSelf();
        } else {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't use binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        if (mChatService != null) {
            mChatService.stop();
        }
        if (mBluetoothAdapter != null) unregisterReceiver(mReceiver);
        Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start command starts nothing while the instance is in another state, since
        // startChat calls start only in state 0.
        startChat();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startChat() {
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))
            return;
        if (mBluetoothAdapter.isEnabled()) setupChat();
        // 0 - state "none"
        if (mChatService != null && mChatService.getState() == 0) {
            // Cleared for the same reason as on disconnect, before the instance starts listening
            // again.
            savedPart = "";
            mPendingBytes = new byte[0];
            // Start the Bluetooth services
            mChatService.start();
        }
    }

    private void stopChat() {
        if (mBluetoothAdapter != null) {
            if (mChatService != null)
                mChatService.stop();
        }
    }

    private void setupChat() {
        Log.d(TAG, "setupChat()");
        // Initialize the NAScreenDataTransfer to perform bluetooth connections
        if (mChatService == null)
            mChatService = new NAScreenDataTransfer(mHandler, true);
    }

    private void ensureDiscoverable(int timeout) {
        Log.d(TAG, "ensure discoverable");
        // Asks the system for 300 seconds of discoverability, but only when the adapter is not
        // already connectable and discoverable. FLAG_ACTIVITY_NEW_TASK is required because the
        // activity is started from a Service context.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            this.startActivity(discoverableIntent);
        }
    }

    /**
     * Отправляет сообщение на подключенное устройство
     *
     * @param message Строка-сообщение
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything (3 - connected state)
        if (mChatService.getState() != 3) {
            makeText(getString(R.string.not_connected_via_bluetooth));
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the NAScreenDataTransfer to write
            byte[] send = message.getBytes();
            mChatService.write(send);
        }
    }

    /**
     * Отправляет массив байтов на подключенное устройство
     *
     * @param message Массив байтов
     */
    private void sendBytes(byte[] message) {
        // Check that we're actually connected before trying anything (3 - connected state)
        if (mChatService.getState() != 3) {
            // Here a missing connection shows a toast rather than only logging, and the bytes are
            // dropped.
            makeText(getString(R.string.not_connected_via_bluetooth));
            return;
        }

        // Check that there's actually something to send
        if (message.length > 0) {
            // send the message bytes and tell the NAScreenDataTransfer to write
            mChatService.write(message);
        }
    }

    /**
     * Вывод сообщения на экран
     *
     * @param s Сообщение
     */
    private void makeText(String s) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(App.getContext(), s, Toast.LENGTH_SHORT);
        lastToast.show();
    }


    private boolean isFullMessage(String readMessage) {
        // The contains and endsWith checks run first, and only text that passes both is parsed.
        // Example: text whose last character is not a closing brace stays buffered, while a
        // complete object containing commandGuid passes.
        if (!readMessage.contains("commandGuid") || !readMessage.endsWith("}"))
            return false;
        try {
            new JSONObject(readMessage);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private String decodeChunk(byte[] buf, int len) {
        // Joins the pending tail with the first len bytes of buf and decodes every complete
        // character. Example: if a chunk ends with the first byte of a two-byte character, that
        // byte stays in the input, is saved in mPendingBytes and is completed by the next chunk.
        // The output can hold all.length chars because UTF-8 never yields more chars than bytes.
        byte[] all = new byte[mPendingBytes.length + len];
        System.arraycopy(mPendingBytes, 0, all, 0, mPendingBytes.length);
        System.arraycopy(buf, 0, all, mPendingBytes.length, len);
        ByteBuffer in = ByteBuffer.wrap(all);
        CharBuffer out = CharBuffer.allocate(all.length);
        // Clears decoder state from the previous call, since each call decodes a fresh byte
        // buffer.
        mDecoder.reset();
        mDecoder.decode(in, out, false);
        mPendingBytes = new byte[in.remaining()];
        in.get(mPendingBytes);
        out.flip();
        return out.toString();
    }

    /**
     * Обработчик входящих сообщений из BT
     *
     * @param readMessage JSON-строка
     */
    private void onReadMessage(String readMessage) {
        Log.d(TAG, "read message: " + readMessage);
        String inpString;
        // Example: if a command arrives as two chunks, the first fails isFullMessage and is kept
        // in savedPart. The second call then tests and executes savedPart plus the new text.
        if (savedPart.equals("")) {
            inpString = readMessage;
        } else {
            inpString = savedPart + readMessage;
        }

        if (isFullMessage(inpString)) {
            try {
                // Cleared before the command runs, so a JSONException from the command or its
                // result still leaves the buffer empty for the next message.
                savedPart = "";
                JSONObject resultObject = TransferDataHelper.executeCommand(inpString, NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), mConnectedDeviceAddress, mConnectedDeviceName);
                // An intent key in the result becomes a broadcast with that action and is removed,
                // so the peer receives only the rest.
                if (resultObject.has("intent")) {
                    String intent = resultObject.getString("intent");
                    sendBroadcast(new Intent(intent));
                    resultObject.remove("intent");
                }
                String out = resultObject.toString();
                Log.i(TAG, "send message size: " + out.length());
                sendJsonBytes(out);
            } catch (JSONException e) {
                Log.e(TAG, "read message error ", e);
            }
        } else {
            savedPart = savedPart + readMessage;
        }
    }

    /**
     * Отправка JSON
     *
     * @param json JSON-строка
     */
    private void sendJsonBytes(String json) {
        // An empty reply sends nothing, not even a header.
        if (json.length() == 0)
            return;

        // The header counts bytes from getBytes, not characters. Example: a 1100-byte reply goes
        // out as "<json-1100>" and then chunks of 512, 512 and 76 bytes.
        byte[] bytes = json.getBytes();
        String header = String.format(jsonHeader, bytes.length);
        byte[] headerBytes = header.getBytes();
        sendBytes(headerBytes);
        int i = 0;
        int maskSize = 512;
        while (i < bytes.length) {
            int currentSize = maskSize;
            if (currentSize > (bytes.length - i))
                currentSize = bytes.length - i;
            byte[] buffer = new byte[currentSize];
            System.arraycopy(bytes, i, buffer, 0, currentSize);
            sendBytes(buffer);
            i += currentSize;
        }
    }
}
