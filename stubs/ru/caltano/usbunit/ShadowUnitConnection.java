// Stand-in for the USB measuring unit, on the test class path only (see UsbUnit).
package ru.caltano.usbunit;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB measuring unit: the connection hands each transfer to the unit's model
 * (see {@link UsbUnit}).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUnitConnection {

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		UnitModel unit = UnitModel.current();
		if (unit == null) return false;
		unit.open();
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return UnitModel.current() != null;
	}

	@Implementation
	protected void close() {
		UnitModel unit = UnitModel.current();
		if (unit != null) unit.close();
	}

	/**
	 * The timeout is ignored here and in bulkTransfer, unlike Android, where a transfer not done
	 * within that many milliseconds fails with a negative result.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		UnitModel unit = UnitModel.current();
		return unit == null ? -1 : unit.control(requestType, request, value, index, buffer, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		UnitModel unit = UnitModel.current();
		return unit == null ? -1 : unit.bulk(endpoint.getAddress(), buffer, length);
	}

	@Implementation
	protected UsbRequest requestWait() {
		UnitModel unit = UnitModel.current();
		return unit == null ? null : unit.requestWait();
	}

	@Implementation
	protected String getSerial() {
		UnitModel unit = UnitModel.current();
		return unit == null ? null : unit.serial;
	}
}
