/*
 * Checks that the main screen still has one pager page and one tab after the settings screen
 * changes the ear order. Host.prepare runs first, then the main activity is built. Each loop pass
 * takes the intent that the settings click started and pauses the main screen. It builds the
 * preferences screen from that intent, offers the order to the preference's change listener, and
 * finishes that screen. It then resumes the main screen and idles the looper, so the redraw has
 * run before the counts and the first row's label are checked. The order goes "1" and then "0", so
 * the ears are swapped and swapped back.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.caltano.nascreen.Screens.clickText;

import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import ru.caltano.nascreen.prefs.PreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The main screen's tabs after a redraw. TabHost runs its own code here (Robolectric's stand-in
 * keeps no tab widget), so the widget counts the tabs the screen has set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, MainTabsTest.RealTabHost.class,
		MainTabsTest.RealTabSpec.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabsTest {

	// With no methods of its own and listed in @Config, this class takes the place of
	// Robolectric's default TabHost shadow, so each call reaches the framework code.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void earOrderRedrawKeepsOneTabPerPage() {
		Host.prepare();
		ActivityController<NAScreen2012Activity> controller =
				Robolectric.buildActivity(NAScreen2012Activity.class).setup();
		NAScreen2012Activity main = controller.get();
		// Runs the work the main screen posted while starting, so the pager and tab widget are
		// filled before they are counted.
		ShadowLooper.idleMainLooper();
		ViewPager pager = main.findViewById(R.id.pager);
		// The starting point the loop compares against: one page and one tab before any redraw.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, main.mTabHost.getTabWidget().getTabCount());

		// The settings screen swaps the ears; back on the main screen the tabs are drawn again.
		for (String order : new String[]{"1", "0"}) {
			clickText(main, main.getString(R.string.settings_label));
			// getNext... removes the intent from the queue, so the next pass reads the intent that
			// its own click started.
			Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
			// The main screen is paused while the settings screen is open, and it is resumed after
			// that screen finishes. That resume is what makes the main screen redraw its tabs.
			controller.pause();
			PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, started)
					.setup().get();
			ListPreference ears = (ListPreference) prefs.findPreference(
					prefs.getString(R.string.prefs_ears_displayed_order_key));
			// As the framework does, the listener is asked first, and the value is stored only if
			// it accepts.
			if (ears.getOnPreferenceChangeListener().onPreferenceChange(ears, order))
				ears.setValue(order);
			prefs.finish();
			controller.resume();
			ShadowLooper.idleMainLooper();

			assertEquals(1, main.mTabHost.getTabWidget().getTabCount());
			assertEquals(1, pager.getAdapter().getCount());
			TableRow row = pager.findViewById(R.id.row_1);
			// With order "1" the first cell of row_1 must read teoae_r, and with "0" it must read
			// teoae_l.
			assertEquals(main.getString("1".equals(order) ? R.string.teoae_r : R.string.teoae_l),
					((TextView) row.getChildAt(0)).getText().toString());
		}
	}
}
