/*
 * Keeps one process-wide device object and hands it out under whichever feature interface it
 * implements. getNasDevice caches the first device that opens, trying the NasAPI singleton and
 * then the ProbeAPI singleton with the stored Context; it returns null if neither opens.
 * setContext should run before the probe fallback is reached. resetDevice clears the cache, and
 * the debug getters replace it with a NasDebug object.
 */
package ru.caltano.nas.adapter;

import android.content.Context;
import android.util.Log;

import caltano.nas.api.NasABR;
import caltano.nas.api.NasAPI;
import caltano.nas.api.NasCommon;
import caltano.nas.api.NasDebug;
import caltano.nas.api.NasOAE;
import caltano.nas.api.NasTymp;
import caltano.nas.api.ProbeAPI;

public class NasAdapter {

	/**
	 * Cached device shared by every getter; while it is null, each getNasDevice call retries
	 * opening hardware.
	 */
	static Object nasDev = null;
	static Object debugDev = null;
	static Context context;

	public static Object getNasDevice() {
		if (nasDev != null) {
			return nasDev;
		}

		//
		// Try NasAPI
		//
		if (NasAPI.getNasAPI().openDevice() == 0) {
			nasDev = NasAPI.getNasAPI();
			return nasDev;
		}

		//
		// Try to initialize new probe unit
		//
		ProbeAPI.getProbeAPI().setContext(context);
		// The probe is tried only when NasAPI's openDevice returned non-zero; a return of 0 is
		// taken as opened.
		if (ProbeAPI.getProbeAPI().openDevice() == 0) {
			nasDev = ProbeAPI.getProbeAPI();
			Log.i("NASadapter", "ProbeApi ");
			return nasDev;
		}

		Log.i("NASadapter", "No USB device");
		// nasDev is still null here, so callers get null and the next call tries both devices
		// again.
		return nasDev;
	}

	public static void setContext(Context con) {
		context = con;
	}

	public static void resetDevice() {
		// Only the device cache is cleared; debugDev survives, so a later getDebugDevice()
		// reinstalls the same debug object.
		nasDev = null;
	}

	public static Object getDebugDevice() {
		if (debugDev != null) {
			return debugDev;
		}

		debugDev = NasDebug.getNasDebug();
		nasDev = debugDev;

		return debugDev;
	}

	/**
	 * Unlike the no-argument version, this always fetches a fresh debug object for the given file.
	 */
	public static Object getDebugDevice(String filename) {
		debugDev = NasDebug.getNasDebug(filename);
		nasDev = debugDev;
		return debugDev;
	}

	public static NasCommon getNasCommonInterface() {
		// Every typed getter goes through getNasDevice, so it may try to open hardware, and it
		// returns null when the device lacks that interface.
		if (getNasDevice() instanceof NasCommon) {
			return (NasCommon) getNasDevice();
		}
		return null;
	}

	public static NasOAE getNasOAEInterface() {
		Object dev = getNasDevice();
		Log.d("NasAdapter", "getNasDevice() = " + dev);
		if (dev instanceof NasOAE) {
			return (NasOAE) getNasDevice();
		}
		return null;
	}

	public static NasABR getNasABRInterface() {
		if (getNasDevice() instanceof NasABR) {
			return (NasABR) getNasDevice();
		}
		return null;
	}

	public static NasTymp getNasTympInterface() {
		if (getNasDevice() instanceof NasTymp) {
			return (NasTymp) getNasDevice();
		}
		return null;
	}

}
