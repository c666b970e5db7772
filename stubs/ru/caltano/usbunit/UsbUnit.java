// Stand-in for the USB measuring unit, on the test class path only (see UsbUnit).
package ru.caltano.usbunit;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

/**
 * Stand-in for the USB measuring unit. attach registers it with Robolectric's UsbManager (vendor
 * 0xACCA, interface 0 with the stream IN, bulk OUT and probe-memory IN endpoints) and grants
 * permission; the test or start that calls it gives ShadowUnitConnection and ShadowUnitRequest
 * in {@code @Config(shadows = ...)}.
 *
 * System properties: unit.pid (product id, default 0x7000), unit.ear.volume (canal, cm3, 1.0),
 * unit.ear.compliance (eardrum peak, cm3, 0.7), unit.ear.peakDaPa (-20), unit.ear.oaeLevel
 * (echo and DP level in dB as the app reads an amplitude, 10), unit.ear.abrUV (wave V at high
 * levels, uV, 0.5), unit.ear.leak (true: the probe does not seal, false), unit.ear.noise (room
 * noise at the microphone above the probe's own, dB, 0), unit.ear.reflexDb (the acoustic reflex
 * threshold, dB as the unit plays the second receiver, 90); unit.pace (the stream runs that many
 * times faster than real time, 1; UnitModel reads it).
 */
public final class UsbUnit {

	private UsbUnit() {
	}

	public static void attach(Context context) {
		UnitModel unit = new UnitModel(Integer.decode(System.getProperty("unit.pid", "0x7000")),
				number("unit.ear.volume", 1.0), number("unit.ear.compliance", 0.7),
				number("unit.ear.peakDaPa", -20), number("unit.ear.oaeLevel", 10),
				number("unit.ear.abrUV", 0.5), Boolean.getBoolean("unit.ear.leak"),
				number("unit.ear.noise", 0), number("unit.ear.reflexDb", 90));
		UnitModel.setCurrent(unit);

		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UnitModel.EP_STREAM, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(UnitModel.EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(UnitModel.EP_MEMORY, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
		configuration.setInterfaces(new Parcelable[] {intf});
		final String serial = unit.serial;
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xACCA, unit.pid, 0, 0, 0,
				null, null, "1.00", new UsbConfiguration[] {configuration}, serial,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	private static double number(String key, double value) {
		String text = System.getProperty(key);
		return text == null ? value : Double.parseDouble(text);
	}
}
