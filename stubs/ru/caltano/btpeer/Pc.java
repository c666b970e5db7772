// Stand-in for the PC with the data transfer program, on the test class path only.
package ru.caltano.btpeer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Stand-in for the PC with the data transfer program, paired with the app. An export the app
 * sends to it (gzipped JSON in chunks, then the end line) is rebuilt into the file and saved as
 * target/pc/export-N.json. It also connects to the app's data transfer service, sends the
 * service's JSON commands and reads the replies, each framed as {@code <json-LENGTH>} and that
 * many bytes.
 */
public class Pc implements ShadowPeerAdapter.Peer {

	/** The service the PC offers and the app's transfer service listens on. */
	public static final UUID SERVICE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fe");
	private static final byte[] END_LINE = "---End line---".getBytes(StandardCharsets.US_ASCII);

	public final BluetoothDevice device;
	private final BlockingQueue<String> files = new LinkedBlockingQueue<>();
	private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
	private int received;
	private OutputStream toApp;

	public Pc(String address, String name) {
		device = ShadowPeerAdapter.pair(address, name, this, SERVICE);
	}

	/** The app connects to send an export. */
	@Override
	public void connected(final BluetoothSocket socket) {
		new Thread(() -> {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = Shadows.shadowOf(socket).getOutputStreamSink()) {
				byte[] buffer = new byte[1024];
				for (int n; !endsWithEndLine(data) && (n = in.read(buffer)) >= 0; )
					data.write(buffer, 0, n);
				byte[] gz = data.toByteArray();
				ByteArrayOutputStream json = new ByteArrayOutputStream();
				try (InputStream unzip = new GZIPInputStream(
						new ByteArrayInputStream(gz, 0, gz.length - END_LINE.length))) {
					unzip.transferTo(json);
				}
				File file = new File("target/pc/export-" + (++received) + ".json");
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					json.writeTo(out);
				}
				// the transfer is over: the PC hangs up
				Shadows.shadowOf(socket).getInputStreamFeeder().close();
				files.add(json.toString("UTF-8"));
			} catch (IOException e) {
				files.add("");
			}
		}, "pc export").start();
	}

	/** The next rebuilt export file, or null if none comes within the time. */
	public String file(long millis) throws InterruptedException {
		return files.poll(millis, TimeUnit.MILLISECONDS);
	}

	private static boolean endsWithEndLine(ByteArrayOutputStream data) {
		byte[] b = data.toByteArray();
		if (b.length < END_LINE.length)
			return false;
		for (int i = 0; i < END_LINE.length; i++)
			if (b[b.length - END_LINE.length + i] != END_LINE[i])
				return false;
		return true;
	}

	/** Connects to the app's data transfer service. */
	public void connectToService() throws IOException {
		BluetoothSocket socket = ShadowPeerAdapter.connectToApp(SERVICE, device);
		toApp = Shadows.shadowOf(socket).getInputStreamFeeder();
		final InputStream in = Shadows.shadowOf(socket).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					StringBuilder header = new StringBuilder();
					for (int c; (c = in.read()) != '>'; ) {
						if (c < 0)
							return;
						header.append((char) c);
					}
					int length = Integer.parseInt(header.substring(header.indexOf("-") + 1));
					byte[] body = in.readNBytes(length);
					replies.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
				}
			} catch (IOException | JSONException | NumberFormatException e) {
				// the connection ended
			}
		}, "pc service");
		reader.setDaemon(true);
		reader.start();
	}

	public void send(JSONObject command) throws IOException {
		toApp.write(command.toString().getBytes(StandardCharsets.UTF_8));
		toApp.flush();
	}

	/** The next reply of the service, or null if none has come yet. */
	public JSONObject reply() {
		return replies.poll();
	}

	public void disconnect() throws IOException {
		toApp.close();
	}
}
