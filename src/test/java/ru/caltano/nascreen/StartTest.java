package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The start: App and the launcher NAScreen2012Activity open the main screen with the unit
 * attached; the picture lands in target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void mainScreenOpensWithTestButtons() throws Exception {
		Host.prepare();
		NAScreen2012Activity activity = Robolectric.buildActivity(NAScreen2012Activity.class)
				.setup().get();
		ShadowLooper.idleMainLooper();

		// A screening unit without a key: TEOAE and DPOAE, each for the left and the right ear.
		assertEquals(4, activity.Tests.size());
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		TableRow row = pager.findViewById(R.id.row_1);
		assertEquals(2, row.getChildCount());
		assertEquals(activity.getString(R.string.teoae_l),
				((TextView) row.getChildAt(0)).getText().toString());
		assertNotNull(activity.findViewById(R.id.historyBtn));
		assertTrue(Host.screenshot(activity, "main").length() > 0);
	}
}
