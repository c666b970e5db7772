/*
 * Drives the probe device through native calls. It builds stimulus waveforms for TEOAE, ABR,
 * DPOAE, tympanometry and reflex runs, uploads them into numbered device buffers, then sets the
 * play sequence, period and epoch. It also sends short control codes for pressure, valve, LED,
 * side and attenuation switches. getNasAPI hands out one shared instance, but most settings live
 * in static fields and in the State and ReflexStimParam holders, which later setters and
 * restoreState read back. While the shared input thread runs, each control step uses an async call
 * followed by waitControlComplete; otherwise it uses a blocking call and a short sleep.
 */
package caltano.nas.api;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.caltano.nsmath.NSMath;

/**
 * Stimulus arrays sent to the device interleave two channels: even indices carry the first output
 * and odd indices the second, so a buffer of N sample pairs is an int array of 2N entries.
 * Rectangular and chirp types that fill only odd slots leave the first channel silent.
 */
public class NasAPI implements NasCommon, NasOAE, NasABR, NasTymp {

    private static final String TAG = "nasAPI.java";
    public static final boolean DEBUG = false;
    /**
     * Matches the 2600-int buffers used for DPOAE and tympanometry, which hold 1300 sample pairs.
     * The longest DPOAE epoch in DPIndexes, 1188, fits inside it.
     */
    public static final int MAX_STIMUL_LENGTH = 1300;

    /**
     * Holder for the lazily created shared instance returned by getNasAPI.
     */
    private static NasAPI nasAPI;

    /**
     * All bits set means every test counts as available until getMicAFC finds the availability
     * marker in probe memory and replaces this value with a single probe byte.
     */
    private int testsAvaliability = 0xffffffff;

    /**
     * Filled by getMicAFC with 14 values each when probe memory carries the DP scale block.
     * Otherwise they keep their earlier contents, or stay null if never filled, so check
     * hasScaleDP first.
     */
    public static double[] scaleDP1, scaleDP2;
    public static final double scaleElectro = 6.6e-11;
    /**
     * Serves both getScaleMicrophone and the numerator of every scaleDP1 and scaleDP2 entry that
     * getMicAFC derives.
     */
    public static double staticScaleMicrophone = 5.112800000000001E-7;
    private static final double volume_K = 8;
    /**
     * Only bit 3 is ever flipped here, so the value is 0 or 8. Each stimulus setter XORs it before
     * uploading and ORs it into stiminf. DPOAE and tympanometry also turn it into buffer 1 or 2
     * via (stimInfo3>>3)+1.
     */
    public static byte stimInfo3 = 0;

    @Override
    public double getScaleMicrophone() {
        return staticScaleMicrophone;
    }

    public static boolean isCreated() {
        return isCreated;
    }

    /**
     * Gates setTEOAEStimul, setABRStimul, setDPOAEStimul, startInThread and the closedev call.
     * closeDeviceStatic clears it.
     */
    protected static boolean isCreated = false;

    /**
     * Added to additionalStimDelay for the click ABR stimulus: 22 + 6 gives 28 as the value
     * getStimDelay reports.
     */
    private static final int clickShapeDelay = 6;
    /**
     * Caches the last epoch sent by either epoch setter, so getEpocha and restoreState reuse it
     * without querying the device.
     */
    private static int epoha = 0;
    /**
     * Last gates argument, stored unmasked even though only its low 6 bits reach the device.
     */
    private static int gates = 0x69;
    /**
     * Linear factor divided out of the microphone coefficients when the micGain_m20dB bit is set.
     * In GetMicrophonCorrection it becomes 20*log10(14), about 22.9 dB.
     */
    private static double attenuationCorrection = 14.0;
    /**
     * Used instead of attenuationCorrection only in the 226 Hz (default) branch of getKoeff when
     * mic attenuation is on.
     */
    private double attenuationCorrection226 = 11.5;

    /**
     * Protected so that instances come from getNasAPI or from subclasses.
     */
    protected NasAPI() {}

    /**
     * Always passes repeat 1, so the buffer plays once per sequence entry. setReflexStimulTone
     * calls transferBuffer_Native directly when a buffer must repeat many times.
     */
    protected int transfer_Buffer (int address, int length, int[] data, int bufnum, int stiminf, int asynch) {
        /*
         * bufnum - номер буфера, в который записываем данные
         * stiminf - дополнительная информация о записываемом стимуле
         */
        return transferBuffer_Native(address, length, data, bufnum, stiminf, 1, asynch);
    }

    /**
     * Every buffer upload in this class ends here before reaching the static native transfer.
     * Being protected and non-static, it can be overridden.
     */
    protected int transferBuffer_Native(int address, int length, int[] data, int bufnum, int stiminf, int repeat,
                                        int asynch) {

        Log.i("nasAPI.java", "transferBuffer_Native() from NasAPI");
        return transferBufferNative(address, length, data, bufnum, stiminf, repeat, asynch);
    }

    /*
     * address - start address in probe memory
     * length - length
     */
    public char[] read_Probe (int address, int length) {
        // Returns the native result as is. Callers treat null as a failed read.
        return readProbe(address, length);
    }

    /**
     * Sequence bytes name the buffer numbers to play in order, and length says how many entries
     * count. Async mode is chosen whenever the input thread is running.
     */
    protected int setSequence (byte[] sequence, byte length) {
        int asynch = 0;
        if (isRunning()) asynch = 1;
        return setSequenceNative(sequence, length, asynch);
    }

    /**
     * Clamps gain to 0..10, then scales it by 7/10 with integer division: 10→7, 9→6, 5→3, 1→0. It
     * then sends the value under control code 0x1704 up to twice, stopping early once getLastError
     * reports 0. A failed error read yields 0xcccccccc, which also counts as an error and leads to
     * the second attempt. Returns the last control result, or -1 if an async send does not
     * complete.
     */
    private int setPhoneGain(int gain) {     // stimul gain
        int res = -1;
        int i;
        int lastError;
        if (gain<0) {gain = 0;}
        if (gain>10) {gain = 10;}
        gain = 7 * gain / 10;
        Log.w(TAG, "PhoneGain = " + gain + " GetLastError = " + getLastError());

        for (i = 0; i < 2; i++) {
            if (isRunning()) {
                res = control_ShortAsync(0x1704, gain);
                if(!waitControlComplete(1000)) return -1;
            }
            else {
                res = control_Short(0x1704, gain);
            }
            sleep(10);
            lastError = getLastError();
            Log.w(TAG, "GetLastError = " + lastError);
            if (lastError == 0) {
                break;
            }
        }

        return res;
    }

    /**
     * Reflects the shared InThread singleton. Nearly every control method branches on this to
     * choose async or blocking calls.
     */
    boolean isRunning() {
        return in.isRunning();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NasAPI getNasAPI () {
        if (nasAPI == null) {
            nasAPI = new NasAPI();
        }

        return nasAPI;
    }

    /**
     * Same effect as setEpocha but usable without an instance. Both write the one static cache
     * that getEpocha reads.
     */
    public static void setEpochaStatic(int epocha) {
        setEpochaNative(epocha);
        NasAPI.epoha = epocha;
    }

    @Override
    public void setEpocha(int epocha) {
        setEpochaNative(epocha);
        NasAPI.epoha = epocha;
    }

    static public int getEpochaStatic() {
        return epoha;
    }

    @Override
    public int getEpocha() {
        return epoha;
    }

    /**
     * Packs Gates into bits 0-5 and Generators into bits 8-9. For example, Gates 105 and
     * Generators 1 give (105&0x3F)=0x29 plus 0x100, so 0x129 is sent. This blocking variant does
     * not wait for completion.
     */
    public void setGatesGenerators(int Gates, int Generators)
    {
        control_Short(0x404,(Gates&0x3F)|(Generators&0x3)<<8);
        gates = Gates;
    }
    /**
     * Returns without waiting; switchInput follows it with waitControlComplete.
     */
    public void setGatesGeneratorsAsync(int Gates, int Generators)
    {
        control_ShortAsync(0x404,(Gates&0x3F)|(Generators&0x3)<<8);
        gates = Gates;
    }

    public int getGates() {
        return gates;
    }

    /**
     * State.period records the value sent, so getPeriod and restoreState return it without asking
     * the device.
     */
    public void setPeriod(int period) {
        Log.i("NasAPI", "setPeriod(int)");
        int asynch = 0;
        if (isRunning()) asynch = 1;
        setPeriodNative(period, asynch);
        State.period = period;
    }

    @Override
    public int getPeriod() {
        return State.period;
    }

    protected int control_Short(int value, int index) {
        return controlShort(value, index);
    }

    protected int control_ShortAsync(int value, int index) {
        return controlShortAsync(value, index);
    }

    /**
     * When direction is 1, as in every query here, the device fills data. When it is 0, as for the
     * header in writeTympPumpCalibrationCoefs, data is sent. Callers compare the return value with
     * the byte count they expect.
     */
    public int controlTransfer(int value, int index, int length, byte[] data, int direction, int asynch) {
        return controlNative(value, index, length, data, direction, asynch);
    }

    protected int isControl_Complete() {
        return isControlComplete();
    }

    /**
     * Always returns -2 in this class.
     */
    @Override
    public int openDevice() {
        return -2;
    }

    /**
     * True only after the latest getMicAFC call parsed a DP scale block. Gate any use of scaleDP1
     * or scaleDP2 on it.
     */
    public static boolean hasScaleDP() {
        return hasScaleDP;
    }
    protected static boolean hasScaleDP = false;
    /**
     * Reads 0x109 (265) chars of probe memory and checks three optional blocks independently: a
     * microphone frequency-correction table, the DP scale tables and a test-availability byte. A
     * null or short (20 chars or fewer) read leaves MicCorrection and testsAvaliability as they
     * were. hasScaleDP is still reset to false.
     */
    protected void getMicAFC() {
        hasScaleDP = false;

        char[] data1 = read_Probe(0, 0x109);

        if (data1 == null) {
            Log.w("NasAPI","Can't read probe memory");
        }
        else {
            Log.i("NasAPI","read probe memory successful");
            if(data1.length>20) {
                // Requires the step byte (index 10) and the count byte (index 11) to lie in
                // 1..254, and the count to be no more than length-11. Otherwise the built-in
                // MicCorrection table stays.
                if((data1[10]>0)&&(data1[10]<255)&&(data1[11]>0)&&(data1[11]<255)&&(data1[11]<=data1.length-11))
                {
                    double[] afc = new double[data1[11]];
                    for (int i = 0; i < data1[11]; i++) {
                        // Reads each char as a signed 8-bit value in fifths of a unit. For
                        // example, 0xF6 is 246, and 246 - 128*2 = -10, which becomes -2.0.
                        afc[i] = ((int) (data1[i + 12] - (data1[i+12]&0x80)*2)) / 5.0;
                    }
                    // Start frequency is fixed at 500 while the step comes from the probe.
                    // GetMicrophonCorrection reads all three fields together, so they are replaced
                    // as a set.
                    MicCorrection.startFreq = 500;
                    MicCorrection.stepFreq = data1[10];

                    MicCorrection.coeffs = afc;
                }

                // The length byte at 0x8b must equal 0x38, which is 56. That gives 56/4 = 14
                // values per array, one per DPOAE point in DPIndexes.
                if((data1.length > 0xC2) && (data1[0x8b] == 0x38)) {
                    scaleDP1 = new double[data1[0x8b] / 4];
                    scaleDP2 = new double[data1[0x8b] / 4];
                    int startAddrDP = 0x8c;
                    for (int i = 0; i < data1[0x8b] / 4; i++) {
                        // Each divisor is a big-endian 16-bit word: the high byte sits at the even
                        // offset. scaleDP2 words start 56/2 = 28 bytes after those of scaleDP1. A
                        // stored word of 500 makes the entry equal staticScaleMicrophone. A zero
                        // word gives Infinity, since the division is done in double.
                        scaleDP1[i] = (500 * staticScaleMicrophone) / (data1[2*i+1 + startAddrDP] + data1[2*i + startAddrDP] * 256);
                        scaleDP2[i] = (500 * staticScaleMicrophone) / (data1[data1[0x8b] / 2+2*i + 1 + startAddrDP] + data1[data1[0x8b] / 2+2*i + startAddrDP] * 256);
                    }
                    hasScaleDP = true;
                }

                // Reset before the marker check, so a probe without the 0xe0 marker re-enables
                // every test even if an earlier probe limited them.
                testsAvaliability = 0xffffffff;
                if((data1.length>0xe2)&&(data1[0xe0]==0xe0)) {
                    // A char from probe memory holds 0..255 here, so with the marker present at
                    // most the low 8 test bits can be set.
                    testsAvaliability = data1[0xe1];
                }
            }
        }

    }

    /**
     * Restores the default stimulus bits and sets probeFreq to 0. Because callers pass a nonzero
     * probe frequency, the next setReflexStimulTone will see a change and rewrite buffer 0,
     * period, epoch and sequence.
     */
    @Override
    public void closeDevice() {
        ReflexStimParam.stimParam = ReflexStimParam.defaultStimParam;
        ReflexStimParam.probeFreq = 0;
        closeDeviceStatic();
    }

    /**
     * powerOnOff(0) runs even when isCreated is false; only closedev depends on the flag.
     */
    public static void closeDeviceStatic() {
        if (isCreated) {
            closedev();
            isCreated = false;
        }
        powerOnOff(0);
    }

    /**
     * Shared input-thread object obtained at class load. isRunning and the start and stop methods
     * all use it.
     */
    static InThread in = InThread.getInThread();

    @Override
    public void startInThread(inThreadCallback callback) {
        if (isCreated) {
            in.callback = callback;
            new Thread(in).start();
        }
    }

    @Override
    public void stopInThread() {
        if (in != null) {
            Log.d("NasAPI", "stopInTread in.stop() calling");
            in.stop();
            while (in.isRunning()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a click pair for TEOAE: buffer 1 holds the click at +3 times the amplitude, and
     * buffer 2 holds it at -1 times. The sequence {1, 2, 2, 2} plays one of the first and three of
     * the second, so the linear parts add to 3A - 3A = 0 over the four entries. Does nothing until
     * the device is created.
     */
    @Override
    public void setTEOAEStimul(int gain) {
        if (isCreated) {

            int i;
            int[] stimul = new int[NasParameters.clickShape.length*2];
            byte[] sequence = new byte[] {1, 2, 2, 2};

            double ampl;

            // Levels above 70 go to phone gain and the rest to waveform amplitude. For example, 80
            // sends setPhoneGain(10), which becomes 7. Any request up to 70 sends a negative value
            // that setPhoneGain clamps to 0.
            if (gain > 80) {gain = 80;}
            int requestedGain = gain;
            setPhoneGain(gain-70);
            if (gain>70) {gain = 70;}
            // At 70, ampl is 2796202, and 3*2796202 = 8388606 sits one below 8388607, the full
            // scale the other builders use. A request of 60 gives about 884,236.
            ampl = 2796202 * Math.pow(10, (gain-70)/20.0);

            for (i = 0; i < NasParameters.clickShape.length; i++) {
                stimul[i*2] = (int)(3*ampl*NasParameters.clickShape[i]);
                stimul[i*2+1] = 0;
            }

            // Flips bit 3 before the upload, so consecutive stimuli carry alternating stiminf
            // values.
            stimInfo3 ^= 0x8;
            transfer_Buffer(0x1000, NasParameters.clickShape.length*2, stimul, 1, 1|stimInfo3, 0);

            for (i = 0; i < NasParameters.clickShape.length; i++) {
                stimul[i*2] = (int)(-ampl*NasParameters.clickShape[i]);
                stimul[i*2+1] = 0;
            }

            transfer_Buffer(0x1200, NasParameters.clickShape.length*2, stimul, 2, 2|stimInfo3, 0);

            setSequence(sequence, (byte) 4);

            State.stimType = eStimType.TEOAE;
            // Stores the capped request rather than the reduced amplitude gain, so restoreState
            // redoes the same split.
            State.gain1 = requestedGain;
        }
    }

    // gain - уровень сигнала в дБ хл
    @Override
    public void setABRStimul(int gain, int stimType) {
        // Polarity 1 keeps the chirp sign the same in both buffers; only polarity 3 flips the
        // second buffer.
        setABRStimul(gain, stimType, 1);
    }

    /**
     * Builds a two-buffer ABR stimulus, selected by stimType. Types 1 and 3 are five-sample
     * rectangular pulses on the even or odd channel. Type 4 is the probe chirp, types 5 and 7 the
     * wideband chirp on even or odd, and types 8 and 12 the reflex pulse and chirp on the odd
     * channel. Any other value gives the click. ABRStimulDelay is set for getStimDelay at the same
     * time.
     */
    @Override
    public void setABRStimul(int gain, int stimType, int polarity) {
        if (isCreated) {
            int[] stimul;
            // Default may sit mid-switch in Java; it still only catches values without a case. The
            // delay is 22 plus 0, 6, 330 or 356 by type, for example 378 for types 5, 7 and 12.
            switch (stimType) {
                case 1:
                case 3:
                    stimul = new int[12];
                    ABRStimulDelay=additionalStimDelay+0;
                    break;
                default:  //click
                    stimul = new int[NasParameters.clickShape.length*2];
                    ABRStimulDelay=additionalStimDelay+clickShapeDelay;
                    break;
                case 4: //WB_probe
                    stimul = new int[ChirpShape.chirpWB_probe_504_sample.length * 2];
                    ABRStimulDelay=additionalStimDelay+330;
                    break;
                case 5: //WB_ipsi
                case 7://WBcontra
                case 12://contralateral
                    stimul = new int[ChirpShape.chirpWB_504_sample.length * 2];
                    ABRStimulDelay=additionalStimDelay+356;
                    break;
                case 8: //timeStimReflexContra
                    stimul = new int[12];
                    ABRStimulDelay = additionalStimDelay + 0;
                    break;

            }

            // Two plays of buffer 1 then two of buffer 2. For click and rectangular types this
            // alternates polarity in pairs.
            byte[] sequence = new byte[] {1, 1, 2, 2};
            int i;

            double ampl, ampl2=0.0;
            int attenuationClick = 14;
            boolean stimAttenuation = true;
            int gainReflex = gain;

            // For non-reflex types, levels above 80 go to phone gain: 90 gives setPhoneGain(10),
            // which becomes 7, and then amplitude uses 80. Requests up to 80 give phone gain 0.
            if ((stimType != 12) & (stimType != 8)) {
                if (gain > 90) {gain = 90;}
                setPhoneGain(gain-80);
                if (gain>80) {gain = 80;}
            }
            else {
                // Reflex types cap at 108, then subtract 14 above 94 and turn stimulus attenuation
                // off. For example, 100 becomes 86, so ampl2 = 8388607*10^(-8/20), about 3.34
                // million.
                if (gainReflex > 108) {gainReflex = 108;}
                if (gainReflex > 94) {gainReflex = gainReflex - attenuationClick;stimAttenuation = false;}
                // Sends 0x0201 before switching attenuation. If the async send does not complete,
                // the method returns before any buffer is written, leaving the previous stimulus
                // in place.
                if (isRunning()) {
                    control_ShortAsync(0x0201, 0);
                    if (!waitControlComplete(1000)) {
                        Log.e(TAG, "setReflexStimAttenuation send " + ReflexStimParam.stimParam + " to TYMP fault");
                        return;
                    }
                }
                else {
                    control_Short(0x0201, 0);
                    sleep(10);
                }
                setReflexStimAttenuation(stimAttenuation);
                ampl2 = 8388607 * Math.pow(10, (gainReflex-94)/20.0);
                // Reflex types always use setPhoneGain(9), which the 7/10 scaling turns into 6.
                setPhoneGain(9);
            }
            // Referenced to 80, so 80 gives the full 8388607 and 60 gives about 838,861. Reflex
            // types compute this too but only use ampl2.
            ampl = 8388607 * Math.pow(10, (gain-80)/20.0);

            switch (stimType) {
                case 1:
                    // Five samples at full value followed by one zero pair fill the 12-int array
                    // exactly (6 pairs).
                    for (i = 0; i < 5; i++) {
                        stimul[i*2] = (int)ampl;
                        stimul[i*2+1] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 3:
                    for (i = 0; i < 5; i++) {
                        stimul[i*2+1] = (int)ampl;
                        stimul[i*2] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 4:
                    for (i = 0; i < ChirpShape.chirpWB_probe_504_sample.length; i++) {
                        stimul[i*2] = (int)(ampl*ChirpShape.chirpWB_probe_504_sample[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
                case 5:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2] = (int)(ampl*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
                case 7:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2+1] = (int)(ampl*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2] = 0;
                    }
                    break;
                case 8:
                    for (i = 0; i < 5; i++) {
                        stimul[i*2+1] = (int)ampl2;
                        stimul[i*2] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 12:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2+1] = (int)(ampl2*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2] = 0;
                    }
                    break;
                default:
                    for (i = 0; i < NasParameters.clickShape.length; i++) {
                        stimul[i*2] = (int)(ampl*NasParameters.clickShape[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
            }

            stimInfo3 ^= 0x8;
            // Uses stimul.length, which equals two ints per sample for every type.
            transfer_Buffer(0x1000, stimul.length, stimul, 1, 1|stimInfo3, 0);
            int chirpSign;
            // Only polarity 3 inverts the second chirp buffer; any other value repeats the first
            // buffer's sign.
            if (polarity == 3) {
                chirpSign = -1;
            } else {
                chirpSign = 1;
            }

            // Second buffer: rectangular and click types are negated. Type 4 is rebuilt identical
            // to buffer 1 whatever the polarity, and the chirp types 5, 7 and 12 follow chirpSign.
            switch (stimType) {
                case 1:
                    for (i = 0; i < 5; i++) {
                        stimul[i*2] = (int)(-ampl);
                        stimul[i*2+1] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 3:
                    for (i = 0; i < 5; i++) {
                        stimul[i*2+1] = (int)(-ampl);
                        stimul[i*2] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 4:
                    for (i = 0; i < ChirpShape.chirpWB_probe_504_sample.length; i++) {
                        stimul[i*2] = (int)(ampl*ChirpShape.chirpWB_probe_504_sample[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
                case 5:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2] = (int)(chirpSign*ampl*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
                case 7:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2+1] = (int)(chirpSign*ampl*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2] = 0;
                    }
                    break;
                case 8:
                    for (i = 0; i < 5; i++) {
                        stimul[i*2+1] = (int)(-ampl2);
                        stimul[i*2] = 0;
                    }
                    stimul[i*2] = 0;
                    stimul[i*2+1] = 0;
                    break;
                case 12:
                    for (i = 0; i < ChirpShape.chirpWB_504_sample.length; i++) {
                        stimul[i*2+1] = (int)(chirpSign*ampl2*ChirpShape.chirpWB_504_sample[i]);
                        stimul[i*2] = 0;
                    }
                    break;
                default:
                    for (i = 0; i < NasParameters.clickShape.length; i++) {
                        stimul[i*2] = (int)(-ampl*NasParameters.clickShape[i]);
                        stimul[i*2+1] = 0;
                    }
                    break;
            }

            transfer_Buffer(0x1200, stimul.length, stimul, 2, 2|stimInfo3, 0);

            setSequence(sequence, (byte) 4);

            State.stimType = eStimType.ABR;
            // Stores gain after the caps above, whereas setTEOAEStimul stores the requested value.
            // For reflex types 8 and 12, gain is stored as passed.
            State.gain1 = gain;
            State.typeABRStim = stimType;
        }
    }

    @Override
    public int getStimDelay() {
        return ABRStimulDelay;
    }

    @Override
    public double getSampleFreq(){
        return 46875.0;
    }

    // gain1, 2 - уровень сигнала в дБ хл
    @Override
    public void setDPOAEStimul(int point, int gain1, int gain2) {
        // Writes the two-tone stimulus for DPOAE point 0 to 13, sets period and epoch to
        // lengthOfEpocha[point] and points a one-entry sequence at the buffer. Gains above 80 are
        // capped. State keeps the capped gains from before the phone-gain split.
        int i;

        if (isCreated) {

            // Always 2600 ints, so samples past 2*stimLength stay zero in the upload.
            int[] stimul = new int[2600];

            byte[] sequence = new byte[1];

            sequence[0] = 1; // one buffer on

            if (gain1 > 80) {gain1 = 80;}
            if (gain2 > 80) {gain2 = 80;}
            int requestedGain1 = gain1;
            int requestedGain2 = gain2;

            // Only the louder tone's excess over 70 goes to phone gain, and both tones drop by the
            // same amount so their difference is kept. For example, 75 and 65 give 5, so
            // setPhoneGain(5) sends 3, and the amplitude gains become 70 and 60.
            int bigestGain = NSMath.Max(gain1, gain2);

            bigestGain = bigestGain - 70;
            if (bigestGain<0) {bigestGain = 0;}

            setPhoneGain(bigestGain);

            gain1 = gain1 - bigestGain;
            gain2 = gain2 - bigestGain;

            // Referenced to 70, so 70 gives 8366762 and 60 gives about 2.65 million.
            double ampl1 = 8366762 * Math.pow(10, (gain1-70)/20.0);
            double ampl2 = 8366762 * Math.pow(10, (gain2-70)/20.0);

            // Dividers are sine periods in samples. Point 0 uses 99 and 81, which is about 473.5
            // Hz and 578.7 Hz at 46875 Hz.
            double kf1 = DPIndexes.dividerF1[point];
            double kf2 = DPIndexes.dividerF2[point];

            int stimLength = DPIndexes.lengthOfEpocha[point];


            for (i = 0; i < stimLength; i++) {
                // Both channels carry the 65536/3 = 21845 offset.
                stimul[i*2] = (int)(Math.sin (2*Math.PI*i/kf1)*ampl1) + 65536 / 3;
                stimul[i*2+1] = (int)(Math.sin (2*Math.PI*i/kf2)*ampl2) + 65536 / 3;
            }

            stimInfo3 ^= 0x8;
            // With stimInfo3 at 0 or 8, this yields buffer 1 or 2. Across consecutive calls here,
            // each upload goes to the buffer the current one-entry sequence is not playing, and
            // the sequence moves to it only afterwards.
            int numBuffer = (stimInfo3>>3) + 1;

            transfer_Buffer(0x1000, 2600, stimul, numBuffer, 1|stimInfo3, isRunning()?1:0);

            // The order is buffer upload, 20 ms, period, 200 ms, epoch, then sequence. Period and
            // epoch both take the point's epoch length.
            try { Thread.sleep(20); } catch (InterruptedException e) {}
            setPeriod(stimLength);
            try { Thread.sleep(200); } catch (InterruptedException e) {}
            setEpocha(stimLength);

            sequence[0] = (byte) numBuffer;

            // A result of 0 or below triggers one retry after 200 ms. A second failure is only
            // logged.
            int error = setSequence(sequence, (byte) 1);
            Log.w("DPOAE", "setSequence res = " + error);
            if (error <= 0) {
                try { Thread.sleep(200); } catch (InterruptedException e) {}
                error = setSequence(sequence, (byte) 1);
                Log.w("DPOAE", "setSequence res = " + error);
            }

            State.stimType = eStimType.DPOAE;
            State.gain1 = requestedGain1;
            State.gain2 = requestedGain2;
            // State keeps the point so restoreState can replay it through this same method.
            State.pointDPOAE = point;

            try { Thread.sleep(100); } catch (InterruptedException e) {}

        }
    }

    /**
     * Frequency tables for the 14 DPOAE points. Every epoch length divides into whole cycles of
     * both tones, with f2/f1 = 11/9 throughout. For point 0, 891/99 = 9 and 891/81 = 11, so the F1
     * and F2 bin indexes are 9 and 11 and the 2F1-F2 index is 2*9-11 = 7. The matching DP
     * frequency is 2*473.48-578.70, about 368.3 Hz.
     */
    public static final class DPIndexes {
        public static final double sampleFeq = 46875.0;
        public static final double[] dividerF1 = new double [] {99,66,55,44,77.0/2.25,55.0/2,209.0/9.0,17.6,55.0/4,44.0/4,352.0/40.0,26.4/4,22.0/4,44.0/9};
        static final double[] dividerF2 = new double [] {81,54,45,36,63.0/2.25,45.0/2,171.0/9.0,14.4,45.0/4,36.0/4,288.0/40.0,5.3999999999999995,18.0/4,36.0/9};
        public static final int[] lengthOfEpocha = new int [] {891,1188,990,792,924,990,836,792,990,792,792,1188,792,792};
        /**
         * The +0.5 before truncation rounds quotients that floating division leaves a hair below a
         * whole number.
         */
        public static final int[] indexOfPointF1 = new int[] {(int)(lengthOfEpocha[0]/dividerF1[0]+0.5),(int)(lengthOfEpocha[1]/dividerF1[1]+0.5),(int)(lengthOfEpocha[2]/dividerF1[2]+0.5),(int)(lengthOfEpocha[3]/dividerF1[3]+0.5),
                (int)(lengthOfEpocha[4]/dividerF1[4]+0.5),(int)(lengthOfEpocha[5]/dividerF1[5]+0.5),(int)(lengthOfEpocha[6]/dividerF1[6]+0.5),(int)(lengthOfEpocha[7]/dividerF1[7]+0.5),
                (int)(lengthOfEpocha[8]/dividerF1[8]+0.5),(int)(lengthOfEpocha[9]/dividerF1[9]+0.5),(int)(lengthOfEpocha[10]/dividerF1[10]+0.5),(int)(lengthOfEpocha[11]/dividerF1[11]+0.5),
                (int)(lengthOfEpocha[12]/dividerF1[12]+0.5),(int)(lengthOfEpocha[13]/dividerF1[13]+0.5)};
        public static final int[] indexOfPointF2 = new int[] {(int)(lengthOfEpocha[0]/dividerF2[0]+0.5),(int)(lengthOfEpocha[1]/dividerF2[1]+0.5),(int)(lengthOfEpocha[2]/dividerF2[2]+0.5),(int)(lengthOfEpocha[3]/dividerF2[3]+0.5),
                (int)(lengthOfEpocha[4]/dividerF2[4]+0.5),(int)(lengthOfEpocha[5]/dividerF2[5]+0.5),(int)(lengthOfEpocha[6]/dividerF2[6]+0.5),(int)(lengthOfEpocha[7]/dividerF2[7]+0.5),
                (int)(lengthOfEpocha[8]/dividerF2[8]+0.5),(int)(lengthOfEpocha[9]/dividerF2[9]+0.5),(int)(lengthOfEpocha[10]/dividerF2[10]+0.5),(int)(lengthOfEpocha[11]/dividerF2[11]+0.5),
                (int)(lengthOfEpocha[12]/dividerF2[12]+0.5),(int)(lengthOfEpocha[13]/dividerF2[13]+0.5)};
        public static final int[] indexOfPoint = new int[] {2*indexOfPointF1[0]-indexOfPointF2[0],2*indexOfPointF1[1]-indexOfPointF2[1],2*indexOfPointF1[2]-indexOfPointF2[2],2*indexOfPointF1[3]-indexOfPointF2[3],
                2*indexOfPointF1[4]-indexOfPointF2[4],2*indexOfPointF1[5]-indexOfPointF2[5],2*indexOfPointF1[6]-indexOfPointF2[6],2*indexOfPointF1[7]-indexOfPointF2[7],
                2*indexOfPointF1[8]-indexOfPointF2[8],2*indexOfPointF1[9]-indexOfPointF2[9],2*indexOfPointF1[10]-indexOfPointF2[10],2*indexOfPointF1[11]-indexOfPointF2[11],
                2*indexOfPointF1[12]-indexOfPointF2[12],2*indexOfPointF1[13]-indexOfPointF2[13]};
        public static final double[] freqOfF1 = new double[] {sampleFeq/dividerF1[0],sampleFeq/dividerF1[1],sampleFeq/dividerF1[2],sampleFeq/dividerF1[3],sampleFeq/dividerF1[4],sampleFeq/dividerF1[5],sampleFeq/dividerF1[6],
                sampleFeq/dividerF1[7],sampleFeq/dividerF1[8],sampleFeq/dividerF1[9],sampleFeq/dividerF1[10],sampleFeq/dividerF1[11],sampleFeq/dividerF1[12],sampleFeq/dividerF1[13]};
        /**
         * Entries 4 and 13 are the literals 1540 and 11960 rather than sampleFeq/dividerF2, so
         * freqOfDP for those points uses the literal values.
         */
        public static final double[] freqOfF2 = new double[] {sampleFeq/dividerF2[0],sampleFeq/dividerF2[1],sampleFeq/dividerF2[2],sampleFeq/dividerF2[3],1540,sampleFeq/dividerF2[5],sampleFeq/dividerF2[6],
                sampleFeq/dividerF2[7],sampleFeq/dividerF2[8],sampleFeq/dividerF2[9],sampleFeq/dividerF2[10],sampleFeq/dividerF2[11],sampleFeq/dividerF2[12],11960};
        public static final double[] freqOfDP ={2*freqOfF1[0]-freqOfF2[0],2*freqOfF1[1]-freqOfF2[1],2*freqOfF1[2]-freqOfF2[2],2*freqOfF1[3]-freqOfF2[3],
                2*freqOfF1[4]-freqOfF2[4],2*freqOfF1[5]-freqOfF2[5],2*freqOfF1[6]-freqOfF2[6],2*freqOfF1[7]-freqOfF2[7],
                2*freqOfF1[8]-freqOfF2[8],2*freqOfF1[9]-freqOfF2[9],2*freqOfF1[10]-freqOfF2[10],2*freqOfF1[11]-freqOfF2[11],
                2*freqOfF1[12]-freqOfF2[12],2*freqOfF1[13]-freqOfF2[13]};

    }

    /**
     * Marks which stimulus setter ran last. restoreState dispatches on it, and TYMP is recorded
     * but not replayed.
     */
    enum eStimType {
        TEOAE, DPOAE, ABR, TYMP
    }

    /**
     * One process-wide snapshot of the last stimulus parameters, written by the setters and read
     * by getPeriod and restoreState.
     */
    static class State {
        static eStimType stimType;
        static int pointDPOAE;
        static int gain1, gain2;
        static int period;
        static int typeABRStim;
        static int tympFreq;
    }

    /**
     * kf1 is samples per probe cycle and each length holds whole cycles: 1034/206.8 = 5,
     * 1034/68.93333 ≈ 15, 940/58.75 = 16 and 940/47 = 20. 46875/206.8 is about 226.7 Hz.
     */
    private static class TympConsts{
        public static double kf1_226 = 206.8;
        public static int stimLength_226 = 1034;

        public static double kf1_678 = 68.93333;
        public static int stimLength_678 = 1034;
        public static double kf1_800 = 58.75;
        public static int stimLength_800 = 940;
        public static double kf1_1000 = 47.0;
        public static int stimLength_1000 = 940;
    }

    /**
     * Clamps the frequency into the table's span, then picks the entry at or below it. With the
     * default table, 1100 Hz gives index (1100-500)/125 = 4.8, truncated to 4, so 0.0. With the
     * micGain_m20dB bit set it gives 0.0-20*log10(14), about -22.9.
     */
    public static double GetMicrophonCorrection(double frequency) {
        if (frequency < MicCorrection.startFreq) frequency = MicCorrection.startFreq;
        if (frequency > (MicCorrection.startFreq+(MicCorrection.coeffs.length-1)*MicCorrection.stepFreq)) frequency = (MicCorrection.startFreq+(MicCorrection.coeffs.length-1)*MicCorrection.stepFreq);
        return ((ReflexStimParam.stimParam&ReflexStimParam.micGain_m20dB)!=0)?(MicCorrection.coeffs[(int)((frequency-MicCorrection.startFreq)/MicCorrection.stepFreq)]-20.0*Math.log10(attenuationCorrection))
                :MicCorrection.coeffs[(int)((frequency-MicCorrection.startFreq)/MicCorrection.stepFreq)];
    }

    /**
     * The default table has 125 entries covering 500 to 16000 Hz in 125 Hz steps. getMicAFC may
     * replace start, step and coefficients together from probe memory.
     */
    static class MicCorrection{
        static double startFreq = 500;
        static double stepFreq = 125;

        static double[] coeffs = new double [] {
                0.77326, 0.68974, 0.44402, 0.19544,          /* 500Hz -  875Hz */
                0.0, -0.20912, -0.50645, -0.89654,           /* 1000Hz - 1375Hz */
                -1.33655, -1.76473, -2.11001, -2.29026,      /* 1500Hz - 1875Hz */
                -2.21462, -1.83261, -1.15992, -0.2065,       /* 2000Hz - 2375Hz */
                0.89577, 1.69552, 1.91058, 1.65135,          /* 2500Hz - 2875Hz */
                1.12403, 0.50681, -0.0475, -0.4649,          /* 3000Hz - 3375Hz */
                -0.73685, -0.87995, -0.90861, -0.83308,      /* 3500Hz - 3875Hz */
                -0.73553, -0.71533, -0.66826, -0.52615,      /* 4000Hz - 4375Hz */
                -0.36327, -0.22609, -0.10853, -0.01696,      /* 4500Hz - 4875Hz */
                0.03372, 0.04506, 0.01921, -0.05516,         /* 5000Hz - 5375Hz */
                -0.19179, -0.39784, -0.66237, -0.95211,      /* 5500Hz - 5875Hz */
                -1.24337, -1.53631, -1.84043, -2.16096,      /* 6000Hz - 6375Hz */
                -2.49071, -2.81752, -3.12927, -3.42429,      /* 6500Hz - 6875Hz */
                -3.709, -4.00253, -4.31283, -4.60213,        /* 7000Hz - 7375Hz */
                -4.84313, -5.06793, -5.31313, -5.57163,      /* 7500Hz - 7875Hz */
                -5.85003, -6.14703, -6.38843, -6.59863,      /* 8000Hz - 8375Hz */
                -6.82573, -7.06063, -7.30543, -7.57283,      /* 8500Hz - 8875Hz */
                -7.87703, -8.21093, -8.56803, -8.93663,      /* 9000Hz - 9375Hz */
                -9.26113, -9.48373, -9.66313, -9.83363,      /* 9500Hz - 9875Hz */
                -9.95173, -9.98883, -9.95983, -9.89413,      /* 10000Hz - 10375Hz */
                -9.81563, -9.71153, -9.59023, -9.48823,      /* 10500Hz - 10875Hz */
                -9.42183, -9.40143, -9.43433, -9.51783,      /* 11000Hz - 11375Hz */
                -9.64073, -9.79793, -9.99533, -10.21303,     /* 11500Hz - 11875Hz */
                -10.41393, -10.59053, -10.74053, -10.85833,  /* 12000Hz - 12375Hz */
                -10.95523, -11.03703, -11.10663, -11.16103,  /* 12500Hz - 12875Hz */
                -11.20373, -11.23883, -11.26383, -11.28163,  /* 13000Hz - 13375Hz */
                -11.29393, -11.30013, -11.30103, -11.29653,  /* 13500Hz - 13875Hz */
                -11.28343, -11.25343, -11.20253, -11.13993,  /* 14000Hz - 14375Hz */
                -11.07723, -11.01413, -10.94133, -10.85033,  /* 14500Hz - 14875Hz */
                -10.73683, -10.60743, -10.47633, -10.37483,  /* 15000Hz - 15375Hz */
                -10.37453, -10.57433, -11.03193, -11.66863,  /* 15500Hz - 15875Hz */
                -12.29433,                                   /* 16000Hz */
        };
    }

    /**
     * Replays the last OAE or ABR stimulus recorded in State and restarts input. The ABR branch uses polarity
     * 1, since State keeps no polarity. Returns -1 on every path.
     */
    int restoreState() {
        int res = -1;
        // DPOAE needs no separate period or epoch calls because setDPOAEStimul sends them itself.
        // The TEOAE and ABR setters do not, so cached values are re-sent after each stimulus.
        if (State.stimType == eStimType.DPOAE) {
            setDPOAEStimul(State.pointDPOAE, State.gain1, State.gain2);
            startMicroIN();
        }
        else if (State.stimType == eStimType.TEOAE){
            NasAPI.getNasAPI().setTEOAEStimul(State.gain1);
            NasAPI.getNasAPI().setEpocha(epoha);
            NasAPI.getNasAPI().setPeriod(State.period);
            startMicroIN();
        } else if (State.stimType == eStimType.ABR) {
            NasAPI.getNasAPI().setABRStimul(State.gain1, State.typeABRStim);
            NasAPI.getNasAPI().setEpocha(epoha);
            NasAPI.getNasAPI().setPeriod(State.period);
            NasAPI.getNasAPI().startElectroIN();
        }
        return res;
    }

    /**
     * Truncates toward zero, so 891.9 is sent as 891.
     */
    @Override
    public void setPeriod(double period) {
        Log.i("NasAPI", "setPeriod(double)");
        setPeriod((int) period);
    }

    /**
     * Uploads a continuous probe tone for tympanometry into alternating buffer 1 or 2 and plays it
     * as a one-entry sequence. Period comes from the whole-cycle stimulus length and epoch from
     * that length plus 1. Setting ReflexStimParam.probeFreq first means a following
     * setReflexStimulTone at the same probe frequency sees no probe change, so only a coefficient
     * change makes it rewrite buffer 0 and the sequence.
     */
    @Override
    public void setTympFreq(int probeFreq) {
        ReflexStimParam.probeFreq = probeFreq;
        double kf1;
        int stimLength;
        int ampl1;

        switch (probeFreq) {
            case 678:
                kf1 = TympConsts.kf1_678;
                stimLength = TympConsts.stimLength_678;
                ampl1 = (int) (8388607 * tympKoeff678);
                // Each tympFreqIndex equals the number of probe cycles in one stimulus length (5,
                // 15, 16 or 20), as getTestFreqIndex reports.
                tympFreqIndex = 15;
                break;
            case 800:
                kf1 = TympConsts.kf1_800;
                stimLength = TympConsts.stimLength_800;
                ampl1 = (int) (8388607 * tympKoeff800);
                tympFreqIndex = 16;
                break;
            case 1000:
                kf1 = TympConsts.kf1_1000;
                stimLength = TympConsts.stimLength_1000;
                tympFreqIndex = 20;
                ampl1 = (int) (8388607 * tympKoeff1000);
                break;
            case 226:
            default:
                kf1 = TympConsts.kf1_226;
                stimLength = TympConsts.stimLength_226;
                ampl1 = (int) (8388607 * tympKoeff226);
                tympFreqIndex = 5;
                break;
        }

        // Phone gain 9 becomes 6 after setPhoneGain's 7/10 scaling.
        setPhoneGain(9);
        int[] stimul = new int[2600];
        for (int i = 0; i < stimLength; i++) {
            // The probe sine rides on the constant offset 0x55555 in the even channel, and the odd
            // channel is silent. With the default 226 Hz coefficient 0.44, the amplitude is about
            // 3,691,027.
            stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
            stimul[i*2+1] = 0;
        }

        int asynch = 0;
        if (isRunning()) asynch = 1;
        stimInfo3 ^= 0x8;
        // Alternates between buffer 1 and 2 the same way setDPOAEStimul does.
        int nbuf = (stimInfo3>>3) + 1;
        int res = transfer_Buffer(0x1000, 2600, stimul, nbuf, 1|stimInfo3, asynch);
        Log.d(TAG, "transfer_Buffer 2600 return " + res);
        sleep(20);

        // A nonzero error is only logged; the period, epoch and sequence are still sent.
        int err = getLastError();
        if (err != 0) {
            Log.e(TAG, "setTympFreq() hardware error = " + err);
        } else {
            Log.d(TAG, "setTympFreq() hardware error = " + err);
        }

        setPeriod(stimLength);
        sleep(20);
        setEpocha(stimLength+1);

        byte[] sequence = new byte[] {(byte) nbuf};
        // A result of 0 or below is logged with no retry, unlike setDPOAEStimul.
        res = setSequence(sequence, (byte) 1);
        if (res <= 0) {
            Log.e(TAG, "setSequence return " + res);
        }

        State.stimType = eStimType.TYMP;
        State.tympFreq = probeFreq;
    }

    /**
     * restoreState restarts OAE input through startMicroIN and ABR input through startElectroIN.
     */
    @Override
    public native void startMicroIN();
    public native void startDebugIN();
    @Override
    public native void startElectroIN();
    @Override
    public native void stopIN();


    private static native int transferBufferNative (int address, int length, int[] data, int bufnum,
                                                    int stiminf, int repeat, int asynch);


    public static native char[] readProbe (int address, int length);

    private static native int setSequenceNative (byte[] sequence, byte length, int asynch);

    public static native void setPeriodNative(int period, int asynch);

    public static native void setEpochaNative(int epocha);

    public static native int controlShort (int value, int index);

    public static native int controlShortAsync (int value, int index);

    private static native int controlInt (int value, int index, int length, int data);

    public static native int controlNative (int value, int index, int length, byte[] data, int direction, int asynch);

    private static native byte[] getSerialNumberNative ();

    public static native int isControlComplete();

    public native int bulkTransfer(int length, byte[] data, int asynch);

    private static native int opendev();

    private static native void closedev();

    private static native int powerOnOff(int isONint);

    /**
     * Bit layout of stimParam as sent under control code 0x2104: micGain_m20dB is bit 0,
     * contraPower bit 1, contra covers bits 1 and 2, and attenuation_on is bit 3. ipsi and
     * micGain_0dB are zero, meaning the bits are clear. Setters mask to 0x0F. The default, 8, has
     * only attenuation on.
     */
    protected static class ReflexStimParam
    {
        /**
         * Snapshot of the coefficients used by the last setReflexStimulTone. Its defaults (1.0 and
         * 0.0) differ from the instance fields (0.44 and so on), so the first reflex call always
         * sees a change.
         */
        public static double tympKoeff226 = 1.0;
        public static double tympKoeff678;
        public static double tympKoeff800;
        public static double tympKoeff1000;
        /**
         * Zero means no probe tone set. closeDevice and stopTymp reset it.
         */
        public static int probeFreq = 0;
        public static int toneFreq = 1000;
        public static double stimDuration = 1.0; //s
        public static double pauseDuration = 1.0; //s
        public static int gainTone = 0; // dB
        public static final byte ipsi = 0;
        public static final byte micGain_0dB = 0;
        public static final byte micGain_m20dB = 1;
        public static final byte contra = 6;
        public static final byte contraPower = 2;
        public static final byte attenuation_on = 8;
        static final int defaultStimParam = attenuation_on;
        public static int stimParam = defaultStimParam;
    }

    /**
     * Sends 0x0101. In async mode it gives up silently after waitControlComplete times out; in
     * blocking mode it pauses 10 ms afterwards. The other single-command methods below follow the
     * same two-branch pattern.
     */
    @Override
    public void microPowerON() {
        if (isRunning()) {
            control_ShortAsync(0x0101, 0);
            if(!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x0101, 0);
            sleep(10);
        }
    }

    /**
     * Picks the microphone coefficient by the current probe frequency; any value other than 1000,
     * 800 or 678, including 0, uses the 226 Hz one. With the attenuation bit set the result is
     * divided: 226 Hz gives 820000/11.5, about 71,304, and 1000 Hz gives 3628318/14, about
     * 259,166.
     */
    @Override
    public double getKoeff() {
        double coef = 1;
        if ((ReflexStimParam.stimParam&ReflexStimParam.micGain_m20dB)!=0){
            if (ReflexStimParam.probeFreq == 1000) {
                coef = tympMicKoeff1000/attenuationCorrection;
            } else if (ReflexStimParam.probeFreq == 800) {
                coef = tympMicKoeff800/attenuationCorrection;
            } else if (ReflexStimParam.probeFreq == 678) {
                coef = tympMicKoeff678/attenuationCorrection;
            } else {
                coef = tympMicKoeff226/attenuationCorrection226;
            }
        } else {
            if (ReflexStimParam.probeFreq == 1000) {
                coef = tympMicKoeff1000;
            } else if (ReflexStimParam.probeFreq == 800) {
                coef = tympMicKoeff800;
            } else if (ReflexStimParam.probeFreq == 678) {
                coef = tympMicKoeff678;
            } else {
                coef = tympMicKoeff226;
            }
        }

        return coef;
    }

    /**
     * Leaves the 678 and 800 probe coefficients and the 678, 800 and 1000 mic coefficients
     * unchanged. The new values apply at the next tympanometry setter, and setReflexStimulTone
     * sees them as a change against its snapshot.
     */
    @Override
    public void setKoeff(double Koeff226, double Koeff1000, double MicKoeff226) {
        tympKoeff226 = Koeff226;
        tympKoeff1000 = Koeff1000;
        tympMicKoeff226 = MicKoeff226;
    }

    @Override
    public void setKoeff(double Koeff226, double Koeff678, double Koeff800,
                         double Koeff1000, double MicKoeff226) {
        tympKoeff226 = Koeff226;
        tympKoeff678 = Koeff678;
        tympKoeff800 = Koeff800;
        tympKoeff1000 = Koeff1000;
        tympMicKoeff226 = MicKoeff226;
    }

    /**
     * The only overload that also sets the 678, 800 and 1000 microphone coefficients getKoeff
     * returns.
     */
    @Override
    public void setKoeff(double Koeff226, double Koeff678, double Koeff800,
                         double Koeff1000, double MicKoeff226, double MicKoeff678,
                         double MicKoeff800, double MicKoeff1000) {
        tympKoeff226 = Koeff226;
        tympKoeff678 = Koeff678;
        tympKoeff800 = Koeff800;
        tympKoeff1000 = Koeff1000;
        tympMicKoeff226 = MicKoeff226;
        tympMicKoeff678 = MicKoeff678;
        tympMicKoeff800 = MicKoeff800;
        tympMicKoeff1000 = MicKoeff1000;
    }

    /**
     * Set by setTympFreq and setReflexStimulTone. It stays 0 until one of them runs.
     */
    private int tympFreqIndex;
    @Override
    public double getVolume_K() {
        return volume_K;
    }

    @Override
    public int getSealGain() {
        return 72;
    }

    /**
     * Probe amplitudes are these fractions of 8388607. They are instance fields, separate from the
     * same-named ReflexStimParam snapshot fields.
     */
    private double tympKoeff226 = 0.44;
    private double tympKoeff678 = 0.44;
    private double tympKoeff800 = 0.42;
    private double tympKoeff1000 = 0.34;
    private double tympRelMicKoeff1000 = 4;
    private double tympRelMicKoeff678 = 3;
    private double tympRelMicKoeff800 = 3;
    private double tympMicKoeff226 = 820000;
    private double tympMicKoeff678 = 820000*3;
    private double tympMicKoeff800 = 2.902654E06;
    private double tympMicKoeff1000 = 3.628318E06;
    /**
     * Declared before ABRStimulDelay, so the field initializer copies 22 into it. Reversing the
     * two declarations would make the initial copy 0.
     */
    private int additionalStimDelay = 22;
    private int ABRStimulDelay=additionalStimDelay;

    @Override
    public int getTestFreqIndex() {
        return tympFreqIndex;
    }

    @Override
    public double getScale()
    {
        return scaleElectro;
    }

    /**
     * Uses gates value 54 or 57 with generator 0. On an async timeout the cached gates value has
     * already changed even though completion was not seen.
     */
    @Override
    public void switchInput(boolean alternative) {
        int Gates;

        Gates = alternative?54:57;

        if (isRunning()) {
            setGatesGeneratorsAsync(Gates, 0);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            setGatesGenerators(Gates, 0);
        }
    }

    /**
     * ORs 0x30 into the colour and sends it under control code 0x2104. The blocking branch pauses
     * 10 ms afterwards.
     */
    @Override
    public void setLED(int colour) {

        if (isRunning()) {
            Log.w(TAG, "setLED Async colour = " + colour);
            control_ShortAsync(0x2104, colour|0x30);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            Log.w(TAG, "setLED colour = " + colour);
            control_Short(0x2104, colour|0x30);
            sleep(10);
        }
    }

    @Override
    public void clearStimMemory() {

        if (isRunning()) {
            Log.w(TAG, "clearStimMemory Async");
            control_ShortAsync(0x2004, 0);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            Log.w(TAG, "clearStimMemory");
            control_Short(0x2004, 0);
            sleep(10);
        }
    }

    /**
     * Returns epochs per second rather than samples: 46875/1034 is about 45.33 for 226 and 678 Hz,
     * and 46875/940 is about 49.87 for 800 and 1000 Hz.
     */
    @Override
    public double getTympSampleFreq(int tympFreq){
        double SampleFreq;
        switch (tympFreq) {
            case 678:
                SampleFreq = 46875.0/TympConsts.stimLength_678;
                break;
            case 800:
                SampleFreq = 46875.0/TympConsts.stimLength_800;
                break;
            case 1000:
                SampleFreq = 46875.0/TympConsts.stimLength_1000;
                break;
            case 226:
            default:
                SampleFreq = 46875.0/TympConsts.stimLength_226;
                break;
        }
        return SampleFreq;
    }

    /**
     * Overloads map onto changeType: this one and the next use 0 (full rebuild; the next also
     * reuses stimDuration as the pause), setReflexStimulPause uses 2 and both gain variants use 1.
     * The others fill missing values from the ReflexStimParam snapshot.
     */
    @Override
    public void setReflexStimulTone(int probeFreq, int toneFreq, int gainTone, double stimDuration, double pauseDuration) {
        setReflexStimulTone(probeFreq, toneFreq, gainTone, stimDuration, pauseDuration, 0);
    }

    @Override
    public void setReflexStimulTone(int probeFreq, int toneFreq, int gainTone, double stimDuration) {
        setReflexStimulTone(probeFreq, toneFreq, gainTone, stimDuration, stimDuration, 0);
    }

    @Override
    public void setReflexStimulPause(int pauseDuration) {
        setReflexStimulTone(ReflexStimParam.probeFreq, ReflexStimParam.toneFreq, ReflexStimParam.gainTone, ReflexStimParam.stimDuration, pauseDuration, 2);
    }

    @Override
    public void setReflexStimulGain(int gainTone, double stimDuration) {
        setReflexStimulTone(ReflexStimParam.probeFreq, ReflexStimParam.toneFreq, gainTone, stimDuration, ReflexStimParam.pauseDuration, 1);
    }

    @Override
    public void setReflexStimulGain(int gainTone) {
        setReflexStimulTone(ReflexStimParam.probeFreq, ReflexStimParam.toneFreq, gainTone, ReflexStimParam.stimDuration, ReflexStimParam.pauseDuration, 1);
    }

    /**
     * Matches the top cap applied in setReflexStimulTone and to ABR reflex types.
     */
    public final static int maxReflexStimul = 108;

    /**
     * Builds a four-buffer reflex run on top of the probe tone. Buffer 0 is probe only, repeated
     * for the pause. Buffer 1 ramps the stimulus up, buffer 2 holds it, repeated for stimDuration,
     * and buffer 3 ramps it down. changeType 0 rebuilds everything, 1 skips buffer 0 and keeps the
     * period, epoch, sequence and State, and 2 rebuilds only buffer 0. Stimulus attenuation and
     * the snapshot in ReflexStimParam are updated as side effects.
     */
    public void setReflexStimulTone(int probeFreq, int toneFreq, int stimulGain, double stimDuration, double pauseDuration, int changeType) {

        int i;
        int ampl1;
        double ampl2=0;
        double kf1, kf2;
        int stimLength;
        double preStim = pauseDuration; //время до стимуляции является паузой.

        switch (probeFreq) {
            case 678:
                kf1 = TympConsts.kf1_678;
                stimLength = TympConsts.stimLength_678;
                ampl1 = (int) (8388607 * tympKoeff678);
                tympFreqIndex = 15;
                break;
            case 800:
                kf1 = TympConsts.kf1_800;
                stimLength = TympConsts.stimLength_800;
                ampl1 = (int) (8388607 * tympKoeff800);
                tympFreqIndex = 16;
                break;
            case 1000:
                kf1 = TympConsts.kf1_1000;
                stimLength = TympConsts.stimLength_1000;
                tympFreqIndex = 20;
                ampl1 = (int) (8388607 * tympKoeff1000);
                break;
            case 226:
            default:
                kf1 = TympConsts.kf1_226;
                stimLength = TympConsts.stimLength_226;
                ampl1 = (int) (8388607 * tympKoeff226);
                tympFreqIndex = 5;
                break;
        }
        // kf2 is samples per tone cycle, so 94 gives 46875/94, about 498.7 Hz. Values 1, 2 and 3
        // are not tone periods; they select broadband, HP and LP noise arrays below.
        switch (toneFreq) {
            case 500:
                kf2 = 94.0;
                break;
            case 2000:
                kf2 = 23.5;
                break;
            case 3000:
                kf2 = 15.666;
                break;
            case 4000:
                kf2 = 11.75;
                break;
            case 6000:
                kf2 = 7.83333;
                break;
            case 8000:
                kf2 = 5.875;
                break;
            case 3:
                kf2 = 3.0;
                break;
            case 2:
                kf2 = 2.0;
                break;
            case 1:
                kf2 = 1.0;
                break;
            case 1000:
            default:
                kf2 = 47.0;
                break;
        }

        // For example, probe 226 and tone 1000 give 1034/47 = 22, while probe 800 and tone 1000
        // give 940/47 = 20.
        tympStimulIndex = (int) (stimLength / kf2);

        // Pause-only calls skip gain processing, so ampl2 stays 0, but they also skip the buffers
        // that use it.
        if (changeType != 2) {               // меняется не только пауза
            int gainTone = stimulGain;
            Log.d("TYMP", "gainTone: " + gainTone);
            int attenuationClick = 18;

            boolean stimAttenuation = true;
            // Bits 1-2 clear means ipsi. The caps differ by side and tone, with 108 for anything
            // not listed.
            if ((ReflexStimParam.stimParam & 0x6) == 0) {  // это ipsi

                if ((toneFreq == 500) && (gainTone > 107))  gainTone = 107;
                else if ((toneFreq == 2000) && (gainTone > 105))  gainTone = 105;
                else if ((toneFreq == 3000) && (gainTone > 103))  gainTone = 103;
                else if ((toneFreq == 4000) && (gainTone > 103))  gainTone = 103;
                else if ((toneFreq == 6000) && (gainTone > 99))  gainTone = 99;
                else if ((toneFreq == 8000) && (gainTone > 98))  gainTone = 98;
                else if (gainTone > 108) gainTone = 108;
            }
            else {  // это contra
                if ((toneFreq == 500) && (gainTone > 105))  gainTone = 105;
                else if ((toneFreq == 2000) && (gainTone > 106))  gainTone = 106;
                else if (gainTone > 108) gainTone = 108;
            }


            // Above 90, 18 is taken off, a per-tone amount added back, and attenuation switched
            // off. For example, ipsi at 4000 Hz with a request of 110 is capped to 103, then
            // 103-18+5 = 90, giving the full 8388607. Contra at 1000 Hz with 100 gives 83, about
            // 3.75 million.
            if (gainTone>90) {
                if ((ReflexStimParam.stimParam & 0x6) == 0) {  // это ipsi
                    if (toneFreq == 1) {
                        gainTone = gainTone - attenuationClick + 3;
                    } else if (toneFreq ==2) {
                        gainTone = gainTone - attenuationClick + 5;
                    } else if (toneFreq == 2000) {
                        gainTone = gainTone - attenuationClick + 3;
                    } else if (toneFreq == 3000) {
                        gainTone = gainTone - attenuationClick + 5;
                    } else if (toneFreq == 4000) {
                        gainTone = gainTone - attenuationClick + 5;
                    } else if (toneFreq == 6000) {
                        gainTone = gainTone - attenuationClick + 9;
                    } else if (toneFreq == 8000) {
                        gainTone = gainTone - attenuationClick + 10;
                    } else {gainTone = gainTone - attenuationClick;}
                } else {  // это contra
                    if ((toneFreq ==500) || (toneFreq == 2000)) {
                        gainTone = gainTone - attenuationClick + 2;
                    } else if (toneFreq == 1000) {
                        gainTone = gainTone - attenuationClick + 1;
                    } else if (toneFreq == 3000) {
                        gainTone = gainTone - attenuationClick + 3;
                    } else if (toneFreq == 4000) {
                        gainTone = gainTone - attenuationClick + 4;
                    } else if (toneFreq == 6000) {
                        gainTone = gainTone - attenuationClick + 6;
                    } else if (toneFreq == 8000) {
                        gainTone = gainTone - attenuationClick + 8;
                    } else {gainTone = gainTone - attenuationClick;}
                }
                stimAttenuation = false;
            }
            // Sends the attenuation bit only if it changed.
            setReflexStimAttenuation(stimAttenuation);


            // Referenced to 90, so 90 gives 8388607.
            ampl2 = 8388607 * Math.pow(10, (gainTone-90)/20.0);
        }


        // Sized exactly for one stimulus length here, unlike the fixed 2600 in setTympFreq.
        int[] stimul = new int[stimLength*2];
        int nbuf = 0;
        int asynch = 0;

        // Grouping is (changeType != 1 and the probe or any coefficient changed) or changeType ==
        // 2. The comparison runs before the snapshot updates at the end, so it sees the previous
        // call's values.
        if ((changeType!=1) &&
                ((ReflexStimParam.probeFreq != probeFreq)||
                        (ReflexStimParam.tympKoeff226 != tympKoeff226)||
                        (ReflexStimParam.tympKoeff678 != tympKoeff678)||
                        (ReflexStimParam.tympKoeff800 != tympKoeff800)||
                        (ReflexStimParam.tympKoeff1000 != tympKoeff1000))
                || (changeType==2)) {
            setPhoneGain(9);
            for (i = 0; i < stimLength; i++) {
                stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                stimul[i*2+1] = 0;
            }

            if (isRunning()) asynch = 1;
            // Repeat count for the pause: 1.0 s at length 1034 gives 46875/1034 = 45.33, truncated
            // to 45.
            int repnumb = (int)(46875.0*preStim/stimLength);
            transferBuffer_Native (0x1000, stimLength*2, stimul, nbuf, 1, repnumb, asynch);

            sleep(20);
        }
        if (changeType!=2) {

            // нарастание стимула
            if (kf2==1.0) {
                // The ramp factor 0.5-0.5*cos(πi/N) is 0 at i=0, 0.5 at N/2 and close to 1 at the
                // last sample. Each noise array must hold at least stimLength entries.
                for (i = 0; i < stimLength; i++) {
                    stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                    if ((ReflexStimParam.stimParam & 0x6) == 0) {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray[i]*ampl2 * (0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                    }
                    else {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray_CONTRA[i]*ampl2 * (0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                    }

                }
            }
            else
                if (kf2==2.0) {
                    // kf2 2.0 selects the HP arrays and 3.0 the LP arrays, each with a separate
                    // contra variant. The pure-tone path works the same on either side.
                    for (i = 0; i < stimLength; i++) {
                        stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));

                        if ((ReflexStimParam.stimParam & 0x6) == 0) {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP[i]*ampl2 * (0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                        else {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP_CONTRA[i]*ampl2 * (0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                    }
                }
                else
                    if (kf2==3.0) {
                        for (i = 0; i < stimLength; i++) {
                            stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                            if ((ReflexStimParam.stimParam & 0x6) == 0) {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP[i]*ampl2*(0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                            }
                            else {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP_CONTRA[i]*ampl2*(0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                            }
                        }
                    }
                    else {
                        for (i = 0; i < stimLength; i++) {
                            stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                            stimul[i*2+1] =  (int)(Math.sin(2*Math.PI*i/kf2) * ampl2 * (0.5 - 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                    }

            // Buffer 1 carries stiminf 2 and plays once per sequence entry.
            nbuf++;

            transfer_Buffer (0x1000, stimLength*2, stimul, nbuf, 2, asynch);
            sleep(20);

            // стимул
            if (kf2 == 1.0) {
                for (i = 0; i < stimLength; i++) {
                    stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                    if ((ReflexStimParam.stimParam & 0x6) == 0) {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray[i]*ampl2);
                    }
                    else {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray_CONTRA[i]*ampl2);
                    }
                }
            }
            else
                if (kf2 == 2.0) {
                    for (i = 0; i < stimLength; i++) {
                        stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));

                        if ((ReflexStimParam.stimParam & 0x6) == 0) {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP[i]*ampl2);
                        }
                        else {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP_CONTRA[i]*ampl2);
                        }
                    }
                }
                else
                    if (kf2 == 3.0) {
                        for (i = 0; i < stimLength; i++) {
                            stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));

                            if ((ReflexStimParam.stimParam & 0x6) == 0) {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP[i]*ampl2);
                            }
                            else {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP_CONTRA[i]*ampl2);
                            }
                        }
                    }
                    else {
                        for (i = 0; i < stimLength; i++) {
                        stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                        stimul[i*2+1] =  (int)(Math.sin(2*Math.PI*i/kf2)*ampl2);
                        }
                    }

            nbuf++;
            // Repeat count for the steady part: 1.0 s at length 940 gives 46875/940 = 49.87,
            // truncated to 49.
            int repnumb = (int)(46875.0*stimDuration/stimLength);
            transferBuffer_Native (0x1000, stimLength*2, stimul, nbuf, 3, repnumb, asynch);

            sleep(20);

            // спад стимула
            if (kf2 == 1.0) {
                // Mirror of the ramp-up factor: 1 at i=0, 0.5 at mid-buffer and near 0 at the end.
                for (i = 0; i < stimLength; i++) {
                    stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                    if ((ReflexStimParam.stimParam & 0x6) == 0) {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray[i]*ampl2 * (0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                    }
                    else {
                        stimul[i*2+1] = (int)(NasParameters.whiteNoiseArray_CONTRA[i]*ampl2 * (0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                    }
                }
            }
            else
                if (kf2 == 2.0) {
                    for (i = 0; i < stimLength; i++) {
                        stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));

                        if ((ReflexStimParam.stimParam & 0x6) == 0) {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP[i]*ampl2*(0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                        else {
                            stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayHP_CONTRA[i]*ampl2*(0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                    }
                }
                else
                    if (kf2 == 3.0) {
                        for (i = 0; i < stimLength; i++) {
                            stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                            if ((ReflexStimParam.stimParam & 0x6) == 0) {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP[i]*ampl2*(0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                            }
                            else {
                                stimul[i*2+1] =  (int)(NasParameters.whiteNoiseArrayLP_CONTRA[i]*ampl2*(0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                            }
                        }
                    }
                    else {
                        for (i = 0; i < stimLength; i++) {
                        stimul[i*2] = 0x55555 + (int)(ampl1*Math.sin (2*Math.PI*i/kf1));
                        stimul[i*2+1] =  (int)(Math.sin(2*Math.PI*i/kf2)*ampl2 * (0.5 + 0.5*Math.cos (Math.PI*i/stimLength)));
                        }
                    }

            nbuf++;

            // Buffer 3 carries stiminf 4, completing the run of stiminf 1 to 4 across buffers 0 to
            // 3.
            transfer_Buffer (0x1000, stimLength*2, stimul, nbuf, 4, asynch);
            sleep(20);

            // Gain-only calls stop here, keeping the previous period, epoch, sequence and State.
            if (changeType!=1) {

                if ((ReflexStimParam.probeFreq != probeFreq) ||
                        (ReflexStimParam.tympKoeff226 != tympKoeff226) ||
                        (ReflexStimParam.tympKoeff678 != tympKoeff678) ||
                        (ReflexStimParam.tympKoeff800 != tympKoeff800) ||
                        (ReflexStimParam.tympKoeff1000 != tympKoeff1000)) {
                    setPeriod(stimLength);
                    sleep(20);
                    setEpocha(stimLength);

                    // The sequence 0, 1, 2, 3 plays pause, ramp-up, hold and ramp-down in order.
                    // It is only sent when the probe setup changed.
                    byte[] sequence = new byte[4];
                    for (i = 0; i < 4; i++) {
                        sequence[i] = (byte) i;
                    }
                    setSequence(sequence, (byte) 4);
                }

                State.stimType = eStimType.TYMP;

                State.tympFreq = probeFreq;

                // These snapshot values feed the change test and the defaults of the overloads
                // next time.
                ReflexStimParam.probeFreq = probeFreq;
                ReflexStimParam.toneFreq = toneFreq;
                ReflexStimParam.stimDuration = stimDuration;
            }
            // Stores the request before caps and offsets, so gain and pause overloads recompute
            // them.
            ReflexStimParam.gainTone = stimulGain;
        }
        // Updated for every changeType, including pause-only calls.
        ReflexStimParam.pauseDuration = pauseDuration;
        ReflexStimParam.tympKoeff226 = tympKoeff226;
        ReflexStimParam.tympKoeff678 = tympKoeff678;
        ReflexStimParam.tympKoeff800 = tympKoeff800;
        ReflexStimParam.tympKoeff1000 = tympKoeff1000;

        int err = getLastError();
        if (err != 0) {
            Log.e(TAG, "setReflexStimulTone() hardware error = " + err);
        } else {
            Log.d(TAG, "setReflexStimulTone() hardware error = " + err);
        }
    }

    private int tympStimulIndex;
    @Override
    public int getStimulFreqIndex() {
        return tympStimulIndex;
    }

    /**
     * Sets or clears the contra bits and sends the whole stimParam under control code 0x2104 only
     * when the masked value changed. Switching to contra first sends the value without
     * contraPower, then waits 100 ms before sending the full value. On an async timeout it returns
     * with stimParam already updated.
     */
    @Override
    public void setSideStim(boolean ipsiSide) {
        int newStimParam = ReflexStimParam.stimParam;

        if (ipsiSide) {
            newStimParam &= ~ReflexStimParam.contra;
        }
        else {
            newStimParam |= ReflexStimParam.contra;

        }

        newStimParam &= 0x0F;

        if (ReflexStimParam.stimParam != newStimParam) {
            ReflexStimParam.stimParam = newStimParam;
            // Since contra includes contraPower, this branch runs whenever contra was just
            // selected.
            if (((ReflexStimParam.stimParam&ReflexStimParam.contraPower)!=0)) {
                int tempStimParam = (ReflexStimParam.stimParam&(~ReflexStimParam.contraPower));
                tempStimParam &= 0x0F;

                if (isRunning()) {
                    control_ShortAsync(0x2104, tempStimParam);
                    if(!waitControlComplete(1000)) {
                        return;
                    }
                }
                else {
                    control_Short(0x2104, tempStimParam);
                    sleep(10);
                }
                Log.d("TYMP", "Contra Power OFF");
                sleep(100);
            }

            if (isRunning()) {
                control_ShortAsync(0x2104, ReflexStimParam.stimParam);
                if(!waitControlComplete(1000)) {
                    return;
                }
            }
            else {
                control_Short(0x2104, ReflexStimParam.stimParam);
                sleep(10);
            }
        }
    }

    /**
     * Sets or clears bit 0 and sends only on change. stimParam is updated before the send, so
     * getKoeff and GetMicrophonCorrection use the new bit even if the async send times out.
     */
    @Override
    public void setMicAttenuation(boolean isNeedAttenuation) {
        int newStimParam = ReflexStimParam.stimParam;
        if (isNeedAttenuation) {
            newStimParam |= ReflexStimParam.micGain_m20dB;
            Log.i(TAG, "Mic Attenuation on");
        } else {
            newStimParam &= ~ReflexStimParam.micGain_m20dB;
            Log.i(TAG, "Mic Attenuation off");
        }

        newStimParam &= 0x0F;

        if (ReflexStimParam.stimParam != newStimParam) {
            ReflexStimParam.stimParam = newStimParam;

            if (isRunning()) {
                control_ShortAsync(0x2104, ReflexStimParam.stimParam);
                Log.i(TAG, "setMicAttenuation(): ReflexStimParam async = " + ReflexStimParam.stimParam);
                if (!waitControlComplete(1000)) {
                    Log.e(TAG, "setMicAttenuation send " + ReflexStimParam.stimParam + " to TYMP fault");
                    return;
                }
            }
            else {
                control_Short(0x2104, ReflexStimParam.stimParam);
                sleep(10);
                Log.i(TAG, "setMicAttenuation(): ReflexStimParam = " + ReflexStimParam.stimParam);
            }
        }
    }

    /**
     * Bit 3. Both the ABR reflex types and setReflexStimulTone call this, and unchanged values
     * send nothing.
     */
    public void setReflexStimAttenuation(boolean isNeedAttenuation) {
        int newStimParam = ReflexStimParam.stimParam;
        if (isNeedAttenuation) {
            newStimParam |= ReflexStimParam.attenuation_on;
            Log.i(TAG, "Reflex Stim Attenuation on");
        } else {
            newStimParam &= ~ReflexStimParam.attenuation_on;
            Log.i(TAG, "Reflex Stim Attenuation off");
        }

        newStimParam &= 0x0F;

        if (ReflexStimParam.stimParam != newStimParam) {
            ReflexStimParam.stimParam = newStimParam;

            if (isRunning()) {
                control_ShortAsync(0x2104, ReflexStimParam.stimParam);
                Log.i(TAG, "setStimAttenuation(): ReflexStimParam async = " + ReflexStimParam.stimParam);
                if (!waitControlComplete(1000)) {
                    Log.e(TAG, "setReflexStimAttenuation send " + ReflexStimParam.stimParam + " to TYMP fault");
                    return;
                }
            }
            else {
                control_Short(0x2104, ReflexStimParam.stimParam);
                sleep(10);
                Log.i(TAG, "setStimAttenuation(): ReflexStimParam = " + ReflexStimParam.stimParam);
            }
        }
    }

    @Override
    public int getMaxStimul() {
        return maxReflexStimul;
    }

    /**
     * Reads one byte under control code 0x3104; any nonzero byte means connected. A transfer that
     * does not return exactly 1 byte yields false.
     */
    @Override
    public boolean isContraPhoneConnected () {
        boolean ret = false;
        int asynch = 0;
        if (isRunning()) asynch = 1;
        byte[] data = new byte[1];
        data[0] = 0;
        int res = controlTransfer(0x3104, 0, 1, data, 1, asynch);
        if (res != 1) {
            Log.e(TAG, "isContraPhoneConnected(): controlTransfer return " + res);
            return false;
        }
        else {
            if (data[0] != 0){ret = true;}
            Log.d(TAG, "isContraPhoneConnected() return " + ret + " data[0] = " + data[0]);
            return ret;
        }
    }

    /**
     * Assembles four little-endian bytes: {0x05, 0, 0, 0} gives 5. If the transfer does not return
     * 4 bytes it gives 0xcccccccc, which is -858993460 as an int and is never zero.
     */
    @Override
    public int getLastError(){
        int ret = 0xcccccccc;
        int asynch = 0;
        if (isRunning()) asynch = 1;
        byte[] data = new byte[4];
        data[0] = 0;
        int res = controlTransfer(0x3004, 0, 4, data, 1, asynch);
        if (res != 4) {
            Log.e(TAG, "getLastError(): controlTransfer return " + res);
            return ret;
        }
        else {
            ret = ((data[0]&0xff) | ((data[1]&0xff)<<8) | ((data[2]&0xff)<<16) | (data[3]<<24));
            Log.d(TAG, "getLastError() return " + ret);
            return ret;
        }
    }

    /**
     * Builds the string from the returned byte count with the platform default charset. Gives null
     * if the transfer returns 0 or less.
     */
    @Override
    public String getVersionName(){
        String ret = null;
        int asynch = 0;
        if (isRunning()) asynch = 1;
        byte[] data = new byte[64];
        data[0] = 0;
        int res = controlTransfer(0x3304, 0, 64, data, 1, asynch);
        if (res <= 0) {
            Log.e(TAG, "getVersionName(): controlTransfer return " + res);
            return ret;
        }
        else {
            ret = new String(data, 0, res);
            Log.d(TAG, "getVersionName() return " + ret);
            return ret;
        }
    }

    /**
     * Drops the final byte, then keeps the text only if all of it matches \w+ (letters, digits,
     * underscore). Anything else gives an empty string.
     */
    @Override
    public String getSerialNumber()
    {
        byte[] SerialNumberNative = getSerialNumberNative();
        String SerialNumber = new String(SerialNumberNative, 0, SerialNumberNative.length-1);
        Pattern pattern = Pattern.compile("\\w+");
        Matcher matcher = pattern.matcher(SerialNumber);
        boolean res = matcher.matches();
        if (!res) {SerialNumber = "";}
        return SerialNumber;
    }

    @Override
    public void calibratePressureZero() {
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x14);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x2104, 0x14);
            sleep(10);
        }
    }

    /**
     * Returns the single byte as a signed value, -128..127. A transfer failure gives 0xcccccccc,
     * which is outside that range.
     */
    @Override
    public int getTympRespond(){
        int ret = 0xcccccccc;
        int asynch = 0;
        if (isRunning()) asynch = 1;
        byte[] data = new byte[1];
        data[0] = 0;
        int res = controlTransfer(0x3404, 0, 1, data, 1, asynch);
        if (res != 1) {
            Log.e(TAG, "getTympRespond(): controlTransfer return " + res);
            return ret;
        }
        else {
            ret = data[0];
            Log.d(TAG, "getTympRespond() return " + ret);
            return ret;
        }
    }

    /**
     * Sends two codes in order under control code 0x2104: polarity 1 sends 0x23 then 0x2C, 2 sends
     * 0x23 then 0x22, and anything else sends 0x2F then 0x24. An async timeout stops before the
     * second.
     */
    @Override
    public void testSetMaxPressure(int polarity) {
        byte[] cmd = {0x2F, 0x24};
        switch (polarity) {
            case 1:
                cmd[0] = 0x23;
                cmd[1] = 0x2C;
                break;
            case 2:
                cmd[0] = 0x23;
                cmd[1] = 0x22;
                break;
            default:
                break;
        }
        for (int i = 0; i < cmd.length; i++) {
            if (isRunning()) {
                control_ShortAsync(0x2104, cmd[i]);
                if (!waitControlComplete(1000)) {
                    return;
                }
            }
            else {
                control_Short(0x2104, cmd[i]);
                sleep(10);
            }
        }
    }

    /**
     * Two chars at probe address 0x08, which writeTympPumpCalibrationCoefs checks to choose its
     * transfer size.
     */
    @Override
    public char[] getTympFirmwareVersion(){
        return read_Probe(0x08, 2);
    }

    /**
     * Sends 0x21, 0x16 and 0x16, reads two bytes under control code 0x3504, then sends 0x22. The
     * low byte is unsigned and the high byte signed, so {0x38, 0xFF} gives 0x38 | (-1<<8) = -200.
     * Any async timeout or short read gives -1.
     */
    @Override
    public int tympPressureRequest() {
        int asynch = 0;
        int pressureData = -1;
        byte[] data = new byte[2];
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0021);
            if (!waitControlComplete(1000)) {
                return -1;
            }
        }
        else {
            control_Short(0x2104, 0x0021);
            sleep(10);
        }
        sleep(10);
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0016);
            if (!waitControlComplete(1000)) {

                return -1;
            }
        }
        else {
            control_Short(0x2104, 0x0016);
            sleep(10);
        }
        sleep(10);
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0016);
            if (!waitControlComplete(1000)) {

                return -1;
            }
        }
        else {
            control_Short(0x2104, 0x0016);
            sleep(10);
        }
        sleep(1);
        if (isRunning()) asynch = 1;
        int res = controlTransfer(0x3504, 0, 2, data, 1, asynch);
        if (res != 2) {
            Log.e(TAG, "tympPressureRequest(): controlTransfer return " + res);
            pressureData = -1;
        } else {
        	Log.d(TAG, "tympPressureRequest() data[0] = " + data[0] +"; data[1] = " + data[1]);
            pressureData = (data[0]&0xff) | (((int)data[1])<< 8);
            Log.d(TAG, "tympPressureRequest(): pressureData = " + pressureData );
            if (isRunning()) {
                control_ShortAsync(0x2104, 0x0022);
                if (!waitControlComplete(1000)) {
                    pressureData = -1;
                }
            }
            else {
                control_Short(0x2104, 0x0022);
                sleep(10);
            }
        }
        return pressureData;
    }

    /**
     * Reads 22 chars from 0xC7 (199). A 0x0A marker at offsets 0 and 11 means both blocks were
     * written. Each block holds five 16-bit little-endian values, filling elements 0 to 4 of each
     * caller array, which must hold at least five entries.
     */
    @Override
    public boolean readTympPumpCalibrationCoefs(int[] tympNegCoefs, int tympPosCoefs[]) {
        boolean ret = false;

        char probeMemory[] = read_Probe(0xC7, 22);

        if (probeMemory == null) {
            Log.e(TAG, "readTympPumpCalibrationCoefs(): Can't read tymp memory!");
        }
        else {
            if ((probeMemory[0] == 0x0A) && (probeMemory[11] == 0x0A)) {
                Log.d(TAG, "readTympPumpCalibrationCoefs(): all coefficients were written");
                // Low byte first: chars 0x34 at offset 1 and 0x12 at offset 2 give 0x1234 = 4660.
                // Values range 0..65535.
                tympNegCoefs[0] = probeMemory[2] << 8 | probeMemory[1];
                tympNegCoefs[1] = probeMemory[4] << 8 | probeMemory[3];
                tympNegCoefs[2] = probeMemory[6] << 8 | probeMemory[5];
                tympNegCoefs[3] = probeMemory[8] << 8 | probeMemory[7];
                tympNegCoefs[4] = probeMemory[10] << 8 | probeMemory[9];
                Log.d(TAG, "readTympPumpCalibrationCoefs(): K1n = " + String.valueOf(tympNegCoefs[0]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): B1n = " + String.valueOf(tympNegCoefs[1]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): K2n = " + String.valueOf(tympNegCoefs[2]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): B2n = " + String.valueOf(tympNegCoefs[3]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): intersect_n = " + String.valueOf(tympNegCoefs[4]));
                tympPosCoefs[0] = probeMemory[13] << 8 | probeMemory[12];
                tympPosCoefs[1] = probeMemory[15] << 8 | probeMemory[14];
                tympPosCoefs[2] = probeMemory[17] << 8 | probeMemory[16];
                tympPosCoefs[3] = probeMemory[19] << 8 | probeMemory[18];
                tympPosCoefs[4] = probeMemory[21] << 8 | probeMemory[20];
                Log.d(TAG, "readTympPumpCalibrationCoefs(): K1p = " + String.valueOf(tympPosCoefs[0]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): B1p = " + String.valueOf(tympPosCoefs[1]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): K2p = " + String.valueOf(tympPosCoefs[2]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): B2p = " + String.valueOf(tympPosCoefs[3]));
                Log.d(TAG, "readTympPumpCalibrationCoefs(): intersect_p = " + String.valueOf(tympPosCoefs[4]));

                ret = true;
            }
            else {
                Log.e(TAG, "readTympPumpCalibrationCoefs(): not all coefficients were written!" );
            }
        }
        return ret;
    }

    /**
     * Sends 0x16 and waits 1 s, picks the transfer size from the firmware version, then reads the
     * whole probe image and sends 0x2404. It patches both coefficient blocks into the image, sends
     * a 4-byte size header, then bulk-writes the image. On success it sends 0x0102, waits 500 ms
     * and powers the microphone back on. Returns true only after the bulk write returns the full
     * size.
     */
    @Override
    public boolean writeTympPumpCalibrationCoefs(int[] tympNegCoefs, int tympPosCoefs[]) {
        boolean ret = false;
        int TRANSFER_SIZE = 512;
        int asynch = 0;


        if (in.isRunning()) {
            control_ShortAsync(0x2104, 0x0016);
            if (!waitControlComplete(1000)) {
                return false;
            }
        }
        else {
            control_Short(0x2104, 0x0016);
            sleep(10);
        }
        sleep(1000);

        char[] data1 = getTympFirmwareVersion();
        if (data1 == null) {
            Log.e(TAG, "writeTympPumpCalibrationCoefs(): can't read firmware version!");
            return false;
        }
        // 1024 chars when the first version char is at least 4 and the second at least 1, or the
        // second is at least 2; otherwise 512.
        if ( ((data1[0]>=4) && (data1[1]>=1)) || (data1[1]>=2) ) {
            TRANSFER_SIZE = 1024;
            Log.d(TAG, "writeTympPumpCalibrationCoefs(): set transfer data size 1024");
        }
        char probeMemory[] = read_Probe(0, TRANSFER_SIZE);
        if (probeMemory == null) {
            Log.e(TAG, "writeTympPumpCalibrationCoefs(): can't read probe memory!");
            return false;
        }

        if (in.isRunning()) {
            control_ShortAsync(0x2404, 0);
            if(!waitControlComplete(1000)) {
                return false;
            }
        }
        else {
            control_Short(0x2404, 0);
            sleep(10);
        }

        // Offsets 199-220 match the 22 chars read from 0xC7 by readTympPumpCalibrationCoefs:
        // marker, five low/high pairs, marker, five low/high pairs.
        probeMemory[199] = 0x0A;
        probeMemory[200] = (char)(tympNegCoefs[0]&0xFF);
        probeMemory[201] = (char)((tympNegCoefs[0]>>8)&0xFF);
        probeMemory[202] = (char)(tympNegCoefs[1]&0xFF);
        probeMemory[203] = (char)((tympNegCoefs[1]>>8)&0xFF);
        probeMemory[204] = (char)(tympNegCoefs[2]&0xFF);
        probeMemory[205] = (char)((tympNegCoefs[2]>>8)&0xFF);
        probeMemory[206] = (char)(tympNegCoefs[3]&0xFF);
        probeMemory[207] = (char)((tympNegCoefs[3]>>8)&0xFF);
        probeMemory[208] = (char)(tympNegCoefs[4]&0xFF);
        probeMemory[209] = (char)((tympNegCoefs[4]>>8)&0xFF);

        probeMemory[210] = 0x0A;
        probeMemory[211] = (char)(tympPosCoefs[0]&0xFF);
        probeMemory[212] = (char)((tympPosCoefs[0]>>8)&0xFF);
        probeMemory[213] = (char)(tympPosCoefs[1]&0xFF);
        probeMemory[214] = (char)((tympPosCoefs[1]>>8)&0xFF);
        probeMemory[215] = (char)(tympPosCoefs[2]&0xFF);
        probeMemory[216] = (char)((tympPosCoefs[2]>>8)&0xFF);
        probeMemory[217] = (char)(tympPosCoefs[3]&0xFF);
        probeMemory[218] = (char)((tympPosCoefs[3]>>8)&0xFF);
        probeMemory[219] = (char)(tympPosCoefs[4]&0xFF);
        probeMemory[220] = (char)((tympPosCoefs[4]>>8)&0xFF);

        byte[] p = new byte[TRANSFER_SIZE];

        for (int i = 0; i < probeMemory.length; i++) {
            // The cast keeps only the low 8 bits of each char.
            p[i] = (byte)probeMemory[i];
        }
        if (p.length == 0) {
            Log.e(TAG, "writeTympPumpCalibrationCoefs(): data buffer is empty!" );

        }

        int res = 0;
        Log.e(TAG, "writeTympPumpCalibrationCoefs(): last error 1 " + getLastError());

        // The last two bytes hold the size little-endian: 1024 gives {0, 0, 0x00, 0x04} and 512
        // gives {0, 0, 0x00, 0x02}.
        byte[] ddt = {0, 0, (byte)(TRANSFER_SIZE&0xFF), (byte)(TRANSFER_SIZE>>8&0xFF) };

        if (in.isRunning()) asynch = 1;
        res = controlTransfer(0x2304, 0, ddt.length, ddt, 0, asynch);

        if (res != ddt.length) {
            Log.e(TAG, "writeTympPumpCalibrationCoefs(): controlTransfer return " + res);
        }
        else {
            Log.d(TAG, "writeTympPumpCalibrationCoefs(): controlTransfer return " + res);

            Log.e(TAG, "writeTympPumpCalibrationCoefs(): last error 2 " + getLastError());
            sleep(500);

            if (in.isRunning()) asynch = 1;
            // Waits 2 s after the bulk write before checking its result.
            res = bulkTransfer(TRANSFER_SIZE, p, asynch);
            sleep(2000);
            if (res!=TRANSFER_SIZE) {
                Log.e(TAG, "writeTympPumpCalibrationCoefs(): bulkTransfer return " + res);
            }
            else {
                Log.d(TAG, "writeTympPumpCalibrationCoefs(): bulkTransfer was successfull!");

                if (in.isRunning()) {
                    control_ShortAsync(0x0102, 0);
                    if(!waitControlComplete(1000)) {
                        return false;
                    }
                }
                else {
                    control_Short(0x0102, 0);
                    sleep(10);
                }
                sleep(500);
                microPowerON();
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void valveControl(boolean isOpened) {
        // 0x1c when opening and 0x1d when closing, both under control code 0x2104.
        byte cmd = 0x1d;
        if (isOpened) cmd = 0x1c;
        if (isRunning()) {
            control_ShortAsync(0x2104, cmd);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x2104, cmd);
            sleep(10);
        }
    }

    /**
     * Sends 0x1e, then start pressure, stop pressure 0 and speed 50, in that order. An async
     * timeout stops the chain where it fails.
     */
    @Override
    public void etf2PumpPressure(int startPressure){
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x001e);
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1804, startPressure); // start pressure
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1904, 0); // stop pressure
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1A04, 50); // speed
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x2104, 0x001e);
            sleep(10);
            control_Short(0x1804, startPressure); // start pressure
            sleep(10);
            control_Short(0x1904, 0); // stop pressure
            sleep(10);
            control_Short(0x1A04, 50); // speed
        }
    }

    /**
     * Sends the pressure value first, then 0x18 under control code 0x2104.
     */
    @Override
    public void setTympPressure(int pressure) {
        Log.d("TYMP", "setTympPressure " + pressure);
        if (isRunning()) {
            control_ShortAsync(0x1804, pressure);
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x2104, 0x0018);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            Log.d("TYMP", "setTympPressure in.isRunning() = false");
            control_Short(0x1804, pressure);
            sleep(10);
            control_Short(0x2104, 0x0018);
            sleep(10);
        }
    }

    @Override
    public void resetTympPressure() {
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0019);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x2104, 0x0019);
        }
    }

    /**
     * Sets start, stop and speed in that order. An async timeout leaves the earlier values
     * applied.
     */
    @Override
    public void setTympPressure(int startPressure, int stopPressure, int speed) {
        if (isRunning()) {
            control_ShortAsync(0x1804, startPressure);
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1904, stopPressure);
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1A04, speed);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x1804, startPressure);
            sleep(10);
            control_Short(0x1904, stopPressure);
            sleep(10);
            control_Short(0x1A04, speed);
        }
    }

    /**
     * Sends 0x0201, then 0x1b04. The blocking branch waits 20 ms between them.
     */
    @Override
    public void startTymp() {
        if (isRunning()) {
            control_ShortAsync(0x0201, 0);
            if (!waitControlComplete(1000)) {
                return;
            }
            control_ShortAsync(0x1b04, 0);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x0201, 0);
            sleep(20);
            control_Short(0x1b04, 0);
        }
    }

    /**
     * Clears the reflex snapshot before sending 0x1c04, so the next setReflexStimulTone sees a new
     * probe frequency and rewrites buffer 0, period, epoch and sequence.
     */
    @Override
    public void stopTymp() {
        ReflexStimParam.probeFreq = 0;
        ReflexStimParam.toneFreq = 0;
        ReflexStimParam.stimDuration = 0.0;
        if (isRunning()) {
            control_ShortAsync(0x1c04, 0);
            if (!waitControlComplete(1000)) {
                return;
            }
        }
        else {
            control_Short(0x1c04, 0);
            sleep(20);
        }
    }

    /**
     * Same 0x21 code that tympPressureRequest sends at its start; disablePressureRequestMode sends
     * the 0x22 it sends at its end.
     */
    @Override
    public void enablePressureRequestMode() {
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0021);
            if (!waitControlComplete(1000)) {
                Log.e(TAG, "failed to enablePressureRequestMode");
                return;
            }
        }
        else {
            control_Short(0x2104, 0x0021);
            sleep(10);
        }
    }

    @Override
    public void disablePressureRequestMode() {
        if (isRunning()) {
            control_ShortAsync(0x2104, 0x0022);
            if (!waitControlComplete(1000)) {
                Log.e(TAG, "failed to disablePressureRequestMode");
                return;
            }
        }
        else {
            control_Short(0x2104, 0x0022);
            sleep(10);
        }
    }

    /**
     * An interrupt ends the delay early and is swallowed; Thread.sleep clears the interrupted
     * status when it throws.
     */
    @Override
    public void sleep(int delayms){
        try {
            Thread.sleep(delayms);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Polls every 100 ms and checks the counter after each sleep. With 1000 the test (k-1)*100 >
     * 1000 first holds on the 12th sleep, so it gives up after about 1.2 s. Returns true at once
     * if the control is already complete.
     */
    public boolean waitControlComplete(int timeoutms) {
        int timeoutCounter = 0;
        while (isControl_Complete() == 0) {
            sleep(100);
            if (timeoutCounter++ * 100 > timeoutms) {
                return false;
            }
        }
        return true;
    }

    /**
     * All bits set until getMicAFC reads an availability byte from the probe.
     */
    @Override
    public int getAvaliableTests() {
        return testsAvaliability;
    }

    @Override
    public int getAllPossibleTests() {
        return 0;
    }

    @Override
    public void writeTestsAvailability(int testsAvailability) {
    }
}
