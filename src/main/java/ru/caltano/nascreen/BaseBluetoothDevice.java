/*
 * Describes a Bluetooth measuring device that can be passed in Android parcels: it holds name,
 * address, PIN and serial number, filters discovered devices by name, creates an instance for an
 * address, and reports decoded sample arrays and connection results through two listener
 * interfaces.
 */
package ru.caltano.nascreen;

import android.os.Parcelable;

public interface BaseBluetoothDevice extends Parcelable {
    void setActive(boolean active );
    boolean getActive();
    void setAddress(String address);
    String getName();
    String getAddress();
    String getPin();
    String getSerialNumber();
    String getTitle();
    boolean filterDiscoveredDevice (String deviceName);
    BaseBluetoothDevice createDevice(String deviceAddress);
    interface DecodedDataReceiver {
        void onDataDecoded(float[][] data);
    }
    void StartMeasuring();
    void StopMeasuring();
    void setDataReceiver (DecodedDataReceiver receiver);
    void setConnectCompleteListener(OnConnectCompleteListener listener);
    interface OnConnectCompleteListener {
        void onConnectComplete(BaseBluetoothDevice device, boolean connected, int stimulusFrequency);
    }
}
