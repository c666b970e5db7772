/*
 * Reads fixed 8192-byte USB transfers through UsbHAL on its own thread and splits them into
 * packets. Each packet has a 4-byte header (packet number, sample count, stimulus start index,
 * stimulus info) followed by 3-byte samples. Samples become sign-extended ints and gather into a
 * sweep of getEpocha() length that begins at a stimulus-start marker. A full sweep goes to the
 * callback. stop() sets transferStop and waits for run() to drain the three queued requests and
 * clear isRun.
 */
package caltano.nas.api;

import android.util.Log;

public class InThreadUsb implements Runnable {
    public static final String TAG = "InThreadUsb";


    private static final int PACKET_HEAD_SIZE = 4;
    static InThreadUsb instance;
    static volatile boolean isRun = false;
    static boolean exist = false;
    private int[] buffer;

    public static final int MAXEPOHA = 8192;
    public static final int MAX_READ_SIZE = 8192;
    public inThreadCallback callback;
    private int numOfTransfers;
    /**
     * Volatile because stop() sets it from a caller thread while run() reads it on each completed
     * request.
     */
    private volatile int transferStop;
    private boolean isFirstTransfer;
    /**
     * Holds the start of a packet that crossed the end of one transfer; cashedSize is its byte
     * count, 0 when none is pending.
     */
    private byte[] cashedBuffer;
    private int cashedSize;

    /**
     * nSamples counts samples in the current sweep; at epocha or above, no samples are appended
     * until the next stimulus start.
     */
    private int stimType, nSamples, packetCount;
    private boolean dataReady;


    private synchronized void callCallback(int[] buffer, long nBytes, int nstim, int StimType) {
        callback.receiveBuffer(buffer, nBytes, nstim, StimType);
    }

    private synchronized void setCallback(inThreadCallback callback) {
        this.callback = callback;
    }

    private InThreadUsb() {
        cashedBuffer = new byte[256 + PACKET_HEAD_SIZE];
        buffer = new int[MAXEPOHA];

    }

    public static InThreadUsb getInThread() {
        if (instance == null) {
            instance = new InThreadUsb();
        }
        return instance;
    }

    public boolean isRunning() {
        return isRun;
    }

    public void stop() {
        stopTransfer();

    }


    @Override
    public void run() {
        UsbHAL usbHAL = ProbeAPI.getProbeAPI().getUsbHAL();
        if (isRun)
                return;
        isRun = true;
        int res = startTransfer(usbHAL);


        // Ends when startTransfer failed, when all queued requests have returned after stop(), or
        // when requestWait yields null.
        while ((res == 0) && (numOfTransfers != 0)) {
            byte[] inBuffer = usbHAL.requestWait();
            if (inBuffer != null) {
                // After stop() each returned request is dropped rather than requeued;
                // numOfTransfers reaching 0 ends the loop.
                if (transferStop == 1) {
                    numOfTransfers--;
                } else {
                    parseData(inBuffer);
                    usbHAL.queueRequest();
                }
            } else {
                break;
            }

        }

        Log.i(TAG, "threadUsb is stopped");
        usbHAL.closeRequests();
        isRun = false;

    }

    private int startTransfer(UsbHAL usbHAL) {
        int numOfTransfers;
        int res = 0;


        numOfTransfers = usbHAL.startTransfer();

        // Exactly three queued transfers are required; any other count leaves res at -1 and the
        // read loop never runs.
        if (numOfTransfers != 3) {
            res = -1;

        } else {
            this.numOfTransfers = numOfTransfers;
            transferStop = 0;
            isFirstTransfer = true;
            restartCallbackBuffer();
        }
        return res;
    }

    private void stopTransfer() {
        transferStop = 1;
        int timeoutCntr = 100;

        // Polls every 20 ms and gives up after about two seconds even if run() has not finished.
        while (isRun) {
            try {
                Thread.sleep(20);
                if (timeoutCntr > 0) {
                    Log.i(TAG, "Waiting stopInTread " + timeoutCntr + " times");
                    timeoutCntr--;
                } else {
                    break;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    private void parseData(byte[] inBuffer) {
        int pointer = 0;

        int packetSize;
        byte[] data = new byte[256 + PACKET_HEAD_SIZE];

        // Example: data[1] = 84 gives 84*3 + 4 = 256 bytes, so pointer moves to the second packet
        // at offset 256.
        if (cashedSize == 0) {
            System.arraycopy(inBuffer, pointer, data, 0, data.length);
            packetSize = data[1] * 3 + PACKET_HEAD_SIZE;
            pointer += packetSize;
        } else {
            Log.i("parseData", "cashedSize = " + cashedSize);
            System.arraycopy(cashedBuffer, 0, data, 0, cashedSize);
            System.arraycopy(inBuffer, 0, data, cashedSize, data.length - cashedSize);
            packetSize = data[1] * 3 + PACKET_HEAD_SIZE;
            pointer = pointer + packetSize - cashedSize;
        }

        // Each pass parses the packet in data, then loads the next one from pointer; it stops when
        // the header is out of range or the packet would run past the transfer end.
        while (pointer <= MAX_READ_SIZE) {
            parsePacket(data);
            if (pointer + 1 >= MAX_READ_SIZE) {
                break;
            }
            packetSize = inBuffer[pointer + 1] * 3 + PACKET_HEAD_SIZE;
            if (pointer + packetSize > MAX_READ_SIZE) {
                break;
            } else {
                System.arraycopy(inBuffer, pointer, data, 0, packetSize);
            }
            pointer += packetSize;
        }

        cashedSize = 0;
        // Bytes from pointer to the end become the cached head. Example: pointer 8100 saves 92
        // bytes.
        if (pointer < MAX_READ_SIZE) {
            cashedSize = MAX_READ_SIZE - pointer;
            Log.d(TAG, "cashedSize saved: " + cashedSize);
            System.arraycopy(inBuffer, pointer, cashedBuffer, 0, cashedSize);
        }


    }

    private void parsePacket(byte[] data) {
        int numOfPacket = data[0] & 0xFF;
        int numOfSamples = data[1] & 0xFF;
        byte beginOfStim = data[2];
        byte stimInfo = data[3];




        int epocha = ProbeAPI.getProbeAPI().getEpocha();

        // The expected packet number wraps at 256; the first packet after startTransfer adopts the
        // device's own number.
        packetCount = (packetCount + 1) & 0xff;

        if (isFirstTransfer) {
            packetCount = numOfPacket;
            isFirstTransfer = false;
        }

        // A numbering gap or stimInfo bit 0x80 discards the sweep in progress;
        // restartCallbackBuffer blocks appending until the next stimulus start.
        if ((packetCount != numOfPacket) || ((stimInfo & 0x80) != 0)) {
            Log.i(TAG, "Call back buffer is restarted! (packetCount != numOfPacket) is " + (packetCount != numOfPacket) +
                    " (stimInfo&0x80)!=0x00) is " + ((stimInfo & 0x80) != 0));
            packetCount = numOfPacket;
            restartCallbackBuffer();
        }

        int notRead = epocha - nSamples;
        int readData = numOfSamples;

        // Appends at most the samples still missing from the sweep, and no more than this packet
        // carries.
        if (nSamples < epocha) {
            if (readData < notRead) notRead = readData;
            for (int i = 0; i < notRead; i++) {
                int itr = i * 3 + PACKET_HEAD_SIZE - 1;
                // itr points one byte before the sample, so the final shift drops that byte;
                // reverseBytes then reads the 3 bytes little-endian. Example: bytes 01 02 03 give
                // 0x01020300, reversed to 0x00030201.
                int value = ((data[itr] << 24) | ((data[itr + 1] & 0xFF) << 16) |
                        (((data[itr + 2]) & 0xFF) << 8) | ((data[itr + 3]) & 0xFF)) << 8;
                buffer[nSamples] = Integer.reverseBytes(value);
                // Sign-extends bit 23: 0x00800000 becomes 0xFF800000.
                if ((buffer[nSamples] & 0x00800000) != 0) buffer[nSamples] |= 0xFF000000;
                nSamples++;
            }

            // nSamples stays at epocha after the callback, so the same sweep is not delivered
            // twice.
            if (nSamples >= epocha) {
                dataReady = true;
                callCallback(buffer, nSamples, 0, stimType);
            }
        }

        // Bit 0x20 accumulates into the pending sweep's type until the next stimulus start
        // replaces stimType.
        if ((stimInfo & 0x20) != 0) stimType |= 0x20;

        // beginOfStim is a 1-based sample index within this packet; a new sweep starts there,
        // taking samples to the packet end but never more than epocha.
        if (beginOfStim != 0) {
            dataReady = false;
            nSamples = 0;
            stimType = stimInfo & 0x7F;
            beginOfStim--;
            if (beginOfStim + epocha < readData) readData = beginOfStim + epocha;
            for (int i = beginOfStim; i < readData; i++) {
                int itr = i * 3 + PACKET_HEAD_SIZE - 1;
                int value = ((data[itr] << 24) | ((data[itr + 1] & 0xFF) << 16) |
                        (((data[itr + 2]) & 0xFF) << 8) | ((data[itr + 3]) & 0xFF)) << 8;
                buffer[nSamples] = Integer.reverseBytes(value);
                if ((buffer[nSamples] & 0x00800000) != 0) buffer[nSamples] |= 0xFF000000;
                nSamples++;
            }

        }
    }

    /**
     * Setting nSamples to epocha marks the sweep as full, so nothing is collected until a stimulus
     * start resets it to 0.
     */
    private void restartCallbackBuffer() {
        cashedSize = 0;
        nSamples = ProbeAPI.getProbeAPI().getEpocha();
        dataReady = false;
    }

}
