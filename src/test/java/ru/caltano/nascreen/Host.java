package ru.caltano.nascreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import ru.caltano.usbunit.UsbUnit;

/**
 * The host's part of a start, as a device gives it: the measuring unit plugged in, the runtime
 * permissions the app asks for granted, airplane mode on.
 */
public final class Host {

	private Host() {
	}

	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// A screening unit (not SMART): with no key its TEOAE and DPOAE tests are open.
		if (System.getProperty("unit.pid") == null)
			System.setProperty("unit.pid", "0xA001");
		UsbUnit.attach(app);
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// The app reads airplane mode from Settings.System, which a device answers from Global.
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// A new process makes the default templates again; the app keeps in a static that it did.
		ReflectionHelpers.setStaticField(NAScreen2012Activity.class, "ensureDefaultSettingsWasCalled", false);
		return app;
	}

	/** Saves what the activity's window shows to target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1280, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
