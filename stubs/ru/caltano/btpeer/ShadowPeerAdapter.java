// Stand-in for the Bluetooth radio between the app and the printers and PC, on the test class path only.
package ru.caltano.btpeer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the radio: the stand-in devices (a {@link Printer}, the {@link Pc}) are paired
 * with the adapter, discovery finds them, and a stand-in can connect to a service the app listens
 * on. Give it with {@link ShadowPeerDevice} in {@code @Config(shadows = ...)}.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPeerAdapter extends ShadowBluetoothAdapter {

	/** A stand-in device: it gets the socket of every connection the app opens to it. */
	public interface Peer {
		void connected(BluetoothSocket socket);
	}

	static final Map<String, Peer> peers = new ConcurrentHashMap<>();
	private static final Map<UUID, BluetoothServerSocket> servers = new ConcurrentHashMap<>();

	/** Pairs a stand-in device with the adapter, as the system's Bluetooth settings would. */
	public static BluetoothDevice pair(String address, String name, Peer peer, UUID... services) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadows.shadowOf(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		ParcelUuid[] uuids = new ParcelUuid[services.length];
		for (int i = 0; i < services.length; i++)
			uuids[i] = new ParcelUuid(services[i]);
		shadow.setUuids(uuids);
		Set<BluetoothDevice> bonded = new HashSet<>();
		if (adapter.getBondedDevices() != null)
			bonded.addAll(adapter.getBondedDevices());
		bonded.add(device);
		Shadows.shadowOf(adapter).setBondedDevices(bonded);
		peers.put(address, peer);
		return device;
	}

	/** Connects a stand-in device to the service the app listens on, waiting up to 5 s for it. */
	public static BluetoothSocket connectToApp(UUID service, BluetoothDevice from) throws IOException {
		long end = System.currentTimeMillis() + 5000;
		while (!servers.containsKey(service) && System.currentTimeMillis() < end)
			Thread.yield();
		BluetoothServerSocket server = servers.get(service);
		if (server == null)
			throw new IOException("the app does not listen on " + service);
		return Shadows.shadowOf(server).deviceConnected(from);
	}

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
			throws IOException {
		BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		servers.put(uuid, server);
		return server;
	}

	/** Discovery finds every paired stand-in device in range, then ends. */
	@Implementation
	@Override
	protected boolean startDiscovery() {
		super.startDiscovery();
		for (String address : peers.keySet()) {
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(address));
			RuntimeEnvironment.getApplication().sendBroadcast(found);
		}
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}
}
