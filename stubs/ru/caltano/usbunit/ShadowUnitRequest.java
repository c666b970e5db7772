// Stand-in for the USB measuring unit, on the test class path only (see UsbUnit).
package ru.caltano.usbunit;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB measuring unit: a read queued on the stream endpoint waits in the unit's
 * model until ShadowUnitConnection.requestWait hands it back filled.
 */
@Implements(UsbRequest.class)
public class ShadowUnitRequest {

	@RealObject
	private UsbRequest request;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		return UnitModel.current() != null && endpoint.getAddress() == UnitModel.EP_STREAM;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		UnitModel unit = UnitModel.current();
		return unit != null && unit.queue(request, buffer, length);
	}

	@Implementation
	protected void close() {
		UnitModel unit = UnitModel.current();
		if (unit != null) unit.cancel(request);
	}
}
