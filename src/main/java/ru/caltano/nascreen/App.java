package ru.caltano.nascreen;

import android.app.Application;
import android.content.Context;

/**
 * The application object named in the manifest. It keeps the application context for code that
 * has no Context of its own, including static initialisers of other classes.
 */
public class App extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * Null until the application has been created.
	 */
	public static Context getContext() {
		return context;
	}
}
