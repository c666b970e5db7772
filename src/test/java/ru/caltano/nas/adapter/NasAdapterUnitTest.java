/*
 * Opens the unit through NasAdapter and checks that its common interface is a connected ProbeAPI.
 * It then sets the OAE stimulus and a 700-sample period and epoch, and streams buffers to a
 * callback until eight arrive. After stopping and closing the device, it checks that each buffer
 * is one epoch long and has its largest sample within the first 60 samples, with the sign set by
 * the buffer type.
 */
package ru.caltano.nas.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import caltano.nas.api.NasCommon;
import caltano.nas.api.NasOAE;
import caltano.nas.api.ProbeAPI;
import caltano.nas.api.inThreadCallback;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;
import ru.caltano.usbunit.UsbUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class})
public class NasAdapterUnitTest {

	@Test
	public void opensUnitSeesProbeAndGetsStreamData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbUnit.attach(context);
		NasAdapter.setContext(context);
		NasAdapter.resetDevice();

		NasCommon common = NasAdapter.getNasCommonInterface();
		assertTrue(common instanceof ProbeAPI);
		assertTrue(ProbeAPI.getProbeAPI().isConnected());

		NasOAE oae = NasAdapter.getNasOAEInterface();
		// Period and epoch share one length, so each buffer should hold exactly one epoch, which
		// the length check below relies on.
		final int epochLength = 700;
		oae.setTEOAEStimul(70);
		oae.setPeriod(epochLength);
		oae.setEpocha(epochLength);
		oae.startMicroIN();

		final List<int[]> epochs = new ArrayList<>();
		final List<Integer> types = new ArrayList<>();
		final CountDownLatch latch = new CountDownLatch(8);
		common.startInThread(new inThreadCallback() {
			@Override
			public void receiveBuffer(int[] buffer, long count, int index, int type) {
				// The callback runs on the streaming thread, while the checks run on the test
				// thread, so both lock the same list.
				synchronized (epochs) {
					// Keeps only the first count samples in a separate array, so later changes to
					// buffer do not reach the list.
					epochs.add(java.util.Arrays.copyOf(buffer, (int) count));
					types.add(type);
				}
				latch.countDown();
			}

			@Override
			public void postFunction() {
			}
		});
		// The stream is stopped and the device closed before the assertion, so they still run when
		// fewer than eight buffers came in time.
		boolean received = latch.await(10, TimeUnit.SECONDS);
		common.stopInThread();
		oae.stopIN();
		common.closeDevice();
		assertTrue(received);

		// Each epoch starts with a click; the first buffer of the 1, 2, 2, 2 sequence plays it
		// three times as loud and opposite to the other.
		synchronized (epochs) {
			for (int i = 0; i < epochs.size(); i++) {
				int[] epoch = epochs.get(i);
				assertEquals(epochLength, epoch.length);
				int at = 0;
				for (int j = 0; j < epoch.length; j++) {
					// Strict comparison keeps the earlier index on ties: for samples 5 then -5, at
					// stays on the 5.
					if (Math.abs(epoch[j]) > Math.abs(epoch[at])) at = j;
				}
				assertTrue("click at " + at, at < 60);
				// The low two bits choose the expected sign: type 5 gives 1 and expects a positive
				// peak, type 6 gives 2 and expects a negative one.
				if ((types.get(i) & 3) == 1) assertTrue(epoch[at] > 0);
				else assertTrue(epoch[at] < 0);
			}
		}
	}
}
