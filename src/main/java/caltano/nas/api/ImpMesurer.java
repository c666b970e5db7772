/*
 * Runs a repeating impedance measurement as a state machine. start() saves the current gates
 * value, applies gates/generators 0x39,3, sets the calibration stage and starts an ImpMesureDevice
 * whose callback receives each reading. Callback.Mesure uses the current stage to process a
 * VD/VM/VP triple, queues the next gates/generators setting asynchronously and advances state.
 * After the third stage it combines the three stages into RP, RM and RZ, sends them to
 * showImpedance and loops back to the first measuring stage. stop() halts the device and restores
 * the saved gates with generators 0.
 */
package caltano.nas.api;

import android.os.Handler;
import android.util.Log;

public class ImpMesurer {

    ImpMesureDevice device;
    Callback deviceCB;
    /**
     * Shared by start() and Callback: 0 matches no case in Mesure, so readings arriving before
     * start() are ignored.
     */
    private int state = 0;
    static final int STAGE_XX = 1;
    private static final int STAGE_GP_ON_GPSW_ON = 2;
    private static final int STAGE_GM_ON_GMSW_ON = 3;
    private static final int STAGE_GP_ON_ALTSW_ON = 4;
    static int mGates = 0;
    static int mGenerators = 0;
    private Handler mHandler;
    /**
     * Overwritten by start() with the probe's gates value and written back by stop().
     */
    private int gatesOld = 0x69;

    /**
     * Must be set through setShowInterface before a cycle reaches STAGE_GP_ON_ALTSW_ON, because
     * that stage calls show on it directly.
     */
    private showImpedance showI;

    public ImpMesurer() {
        deviceCB = new Callback();
        device = null;

    }

    /**
     * Uses the async setter because it runs inside the device callback; the next Mesure call then
     * sees the new configuration.
     */
    private void postSetGatesGenerators(int Gates, int Generators) {
        device.setGatesGeneratorsAsync(Gates, Generators);


    }

    public void test() {
        device.setGatesGenerators(0x29, 1);
    }

    public interface showImpedance {
        public void show(double RP, double RM, double RZ);
    }

    public void setShowInterface(showImpedance show) {
        showI = show;
    }

    private class Callback implements ImpMesureDevice.MesureDeviceCallback {
        private final double kU = 1.8636363636363635;
        private final double Ri = 56;
        private final double Rin = 0.2;
        private final double Rsw = 0.2;
        private double kVP = 1, kVM = 1;
        /**
         * 2000 is the value a stage stores when U2 is 0.95 or more; the final branch logic treats
         * any pair value of 1000 or above as open.
         */
        private double RP = 1000, RP2 = 1000, RM = 1000, RZ = 1000;
        private double RPZ = 2000, RMZ = 2000, RPM = 2000;

        @Override
        public void Mesure(int VD, int VM, int VP) {
            double U1, U2;
            switch (state) {
                case STAGE_XX:
                    // Calibration: the raw VM and VP from this stage become the divisors kVM and
                    // kVP for every later stage until start() runs again; a zero gives infinite or
                    // NaN results in double arithmetic.
                    kVM = VM;
                    kVP = VP;
                    Log.d("ImpMesurer", "kVM = " + Integer.toString(VM) + ", kVP = " + Integer.toString(VP));

                    postSetGatesGenerators(0x29, 1);
                    state = STAGE_GP_ON_GPSW_ON;
                    break;

                case STAGE_GP_ON_GPSW_ON:
                    U1 = VD / kU / kVP;
                    U2 = VP / kVP;
                    Log.d("ImpMesurer", "Stage 1: VD = " + Integer.toString(VD) + ", VP = " + Integer.toString(VP));

                    // U1 is capped at U2. Example: U1 0.3, U2 0.5 gives RP = 56*0.3/0.5 = 33.6 and
                    // RPZ = 56*0.5/0.5 = 56.
                    if (U1 > U2) U1 = U2;
                    // The 0.95 cut keeps 1-U2 away from zero; at U2 = 0.95 the pair value would be
                    // 56*0.95/0.05 = 1064, already over the 1000 threshold used below.
                    if (U2 < 0.95) {
                        RP = Ri * U1 / (1 - U2);
                        RPZ = Ri * U2 / (1 - U2);
                    } else {
                        RP = 2000;
                        RPZ = 2000;
                    }
                    postSetGatesGenerators(0x19, 2);
                    state = STAGE_GM_ON_GMSW_ON;
                    break;

                case STAGE_GM_ON_GMSW_ON:
                    U1 = VD / kU / kVM;
                    U2 = VM / kVM;
                    Log.d("ImpMesurer", "Stage 2: VD = " + Integer.toString(VD) + ", VM = " + Integer.toString(VM));


                    if (U1 > U2) U1 = U2;
                    if (U2 < 0.95) {
                        RM = Ri * U1 / (1 - U2);
                        RMZ = Ri * U2 / (1 - U2);
                    } else {
                        RM = 2000;
                        RMZ = 2000;
                    }
                    postSetGatesGenerators(0x26, 1);
                    state = STAGE_GP_ON_ALTSW_ON;
                    break;

                case STAGE_GP_ON_ALTSW_ON:
                    U1 = VD / kU / kVP;
                    U2 = VP / kVP;
                    Log.d("ImpMesurer", "Stage 3: VD = " + Integer.toString(VD) + ", VP = " + Integer.toString(VP));

                    if (U1 > U2) U1 = U2;
                    if (U2 < 0.95) {
                        RP2 = Ri * U1 / (1 - U2);
                        RPM = Ri * U2 / (1 - U2);
                    } else {
                        RP2 = 2000;
                        RPM = 2000;
                    }

                    // If all three pair values are open, every result is 2000; if only M-Z
                    // conducts, RM and RZ both get half of RMZ minus Rin and Rsw. Example: RPZ 100
                    // with RPM open gives RP = RZ = 100/2 - 0.2 = 49.8.
                    if (RPM >= 1000) {
                        if (RPZ >= 1000) {
                            if (RMZ >= 1000) {
                                RP = 2000;
                                RM = 2000;
                                RZ = 2000;
                            } else {
                                RM = ((RMZ - Rin) / 2 - Rsw);
                                RZ = RM;
                            }
                        } else {
                            RP = RPZ / 2 - Rsw;
                            RZ = RP;
                        }
                    } else {
                        // With P-M conducting but P-Z open, P and M share half of RPM and RZ is
                        // set to open.
                        if (RPZ >= 1000) {
                            RP = RPM / 2 - Rsw;
                            RM = RP;
                            RZ = 2000;
                        } else {
                            // With P-M and P-Z both conducting, RZ is derived from both pair sums
                            // after removing the single-side values, and RP becomes the mean of
                            // stages 1 and 3 minus Rsw.
                            RZ = (RPZ - RP - Rin + RMZ - RM - Rsw) / 2 - Rsw;
                            RP = ((RP + RP2) / 2 - Rsw);
                        }
                    }
                    showI.show(RP, RM, RZ);


                    // Restarts at the first measuring stage and skips calibration, so kVP and kVM
                    // keep their values from the first reading.
                    postSetGatesGenerators(0x29, 1);
                    state = STAGE_GP_ON_GPSW_ON;
                    break;
            }
        }
    }


    /**
     * The device is created once and reused; resetting state to STAGE_XX makes every start()
     * calibrate again.
     */
    public void start() {
        if (device == null) {
            device = new ImpMesureDevice(deviceCB);

        }
        gatesOld = ProbeAPI.getProbeAPI().getGates();
        // Synchronous call so the calibration configuration is in place before the device begins
        // reporting.
        device.setGatesGenerators(0x39, 3);
        state = STAGE_XX;
        device.start();
    }

    /**
     * Requires an earlier start(), since device stays null until then.
     */
    public void stop() {
        device.stop();
        ProbeAPI.getProbeAPI().setGatesGenerators(gatesOld, 0);
    }


}
