// Stand-in for the Bluetooth radio between the app and the printers and PC, on the test class path only.
package ru.caltano.btpeer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the radio (see {@link ShadowPeerAdapter}): each RFCOMM socket the app opens to a
 * paired stand-in device is a new one and goes to that device; a service discovery answers with
 * the device's services.
 */
@Implements(BluetoothDevice.class)
public class ShadowPeerDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		ShadowPeerAdapter.Peer peer = ShadowPeerAdapter.peers.get(device.getAddress());
		if (peer == null)
			return super.createRfcommSocketToServiceRecord(uuid);
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		peer.connected(socket);
		return socket;
	}

	@Implementation
	@Override
	protected boolean fetchUuidsWithSdp() {
		super.fetchUuidsWithSdp();
		Intent intent = new Intent(BluetoothDevice.ACTION_UUID);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		intent.putExtra(BluetoothDevice.EXTRA_UUID, getUuids());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		return true;
	}
}
