// Stand-in for the USB measuring unit, on the test class path only (see UsbUnit).
package ru.caltano.usbunit;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the USB measuring unit: what the unit keeps and answers, computed from what the
 * app sends through vendor request 0xB0, the bulk OUT endpoint and the stream of packets on the
 * first IN endpoint. Its ear is a closed canal with one eardrum compliance peak over pressure,
 * an echo a few ms after each click, a distortion product for two tones, and electrodes with
 * noise, impedances and a wave after each click.
 */
public final class UnitModel {

	static final int EP_STREAM = 0x81;
	static final int EP_OUT = 0x02;
	static final int EP_MEMORY = 0x83;

	private static final double FS = 46875.0;
	private static final int PACKET_SAMPLES = 85;
	/** Samples from what is played to what is recorded. */
	private static final int LATENCY = 22;
	private static final int RING = 2048;
	/** Pa and V a count, as the app reads the microphone and the electrodes. */
	private static final double MIC_SCALE = 5.1128e-7;
	private static final double EEG_SCALE = 6.6e-11;
	/** Amplitude in counts that the app reads as 0 dB: 4e-5 * sqrt(2) Pa. */
	private static final double MIC_0DB = 4e-5 * Math.sqrt(2) / MIC_SCALE;
	private static final double MIC_NOISE = 300;
	private static final double EEG_NOISE = 1e-6 / EEG_SCALE;
	/** Canal pressure in counts for one digital count a cubic centimetre, at phone gain 0. */
	private static final double EAR_K = 0.1656;
	private static final double PROBE_VOLUME = 0.215;
	private static final double PEAK_WIDTH = 40;
	/** Click pressure above which the echo saturates, and the tone level the DP is given at. */
	private static final double ECHO_SAT = MIC_0DB * Math.pow(10, 50 / 20.0);
	private static final double DP_REF = MIC_0DB * Math.pow(10, 65 / 20.0);
	private static final double DC_BLOCK = 1 - 2 * Math.PI * 5 / FS;
	private static final double ENVELOPE = 1 / (0.005 * FS);
	/** Electrode impedances (kOhm), the generator level and the app's divider and gain. */
	private static final double RP = 4, RM = 6, RZ = 3, RI = 56, KU = 1.8636363636363635;
	private static final double GENERATOR = 1e6;
	/**
	 * The share of the eardrum's compliance a strong reflex takes, how fast it comes and goes and
	 * how slowly it fades under a steady sound (s).
	 */
	private static final double REFLEX = 0.25, REFLEX_ONSET = 0.05, REFLEX_DECAY = 20;
	/** The pump's limit in the max-pressure test, daPa either way. */
	private static final double PUMP_MAX = 600;

	private static UnitModel current;

	final int pid;
	final String serial = "U0417";
	private final double canal, compliance, peakDaPa, oaeAmp, abrUV, dpK, micNoise;
	/** The eardrum peaks of the sweep under way; the second, of half the compliance, NaN if none. */
	private double peak1DaPa, peak2DaPa = Double.NaN;
	private final double reflexDb;
	private final boolean leak;
	/** How many times faster than real time the unit streams (unit.pace, 1). */
	private final double pace = Double.parseDouble(System.getProperty("unit.pace", "1"));

	private final byte[] memory = new byte[1024];
	private final Map<Integer, Stim> buffers = new HashMap<>();
	private byte[] sequence = new byte[0];
	private boolean sequenceChanged;
	private int period = 1024;
	private int phoneGain, gates, generators, stimParam = 8, led, power, state;
	private int startPressure, stopPressure, speed;
	private double pressure;
	private boolean tymp, maxArmed;
	private int tympState;
	private long sweepStart;
	private int input;
	private boolean open;
	/** The electrode stream stopped with its reads still waiting for it. */
	private boolean held;

	private Stim loading;
	private byte[] loadBytes;
	private int loadPos;
	private int memoryAddress, memoryLength = -1;
	private boolean memoryWrite;

	private final ArrayDeque<Queued> queued = new ArrayDeque<>();
	private final byte[] pending = new byte[8192 + 512];
	private int pendingLength;
	private long startNanos, t;
	private int packetNo;
	private Stim cur;
	private int seqIndex = -1, repeatsLeft, pos, curPeriod;
	private boolean statusDue, marker;
	private final double[] out0 = new double[RING], out1 = new double[RING];
	private final double[] echo = new double[RING], eeg = new double[RING];
	private final double[] echoShape;
	private double in0, in1, dc0, dc1, env0, env1;
	private double reflex, reflexOn;
	private final Random random = new Random(1);

	private static final class Stim {
		int[] ch0, ch1;
		int number, info, repeat;
		int peak, peakAt, span, peak1;
		boolean second;
	}

	private static final class Queued {
		final UsbRequest request;
		final ByteBuffer buffer;
		final int length;
		boolean cancelled;

		Queued(UsbRequest request, ByteBuffer buffer, int length) {
			this.request = request;
			this.buffer = buffer;
			this.length = length;
		}
	}

	UnitModel(int pid, double canal, double compliance, double peakDaPa, double oaeLevel, double abrUV,
			boolean leak, double noise, double reflexDb) {
		this.pid = pid;
		this.canal = canal;
		this.compliance = compliance;
		this.peakDaPa = peak1DaPa = peakDaPa;
		this.oaeAmp = MIC_0DB * Math.pow(10, oaeLevel / 20);
		// The 2f1-f2 part of s0^2 s1 is a0^2 a1 / 4; with the level terms below it is oaeAmp for
		// tones of 65 and 55 dB, and it grows less at higher levels.
		double a1 = Math.pow(10, -10 / 20.0);
		this.dpK = oaeAmp / (Math.pow(DP_REF, 3) * a1 / 4 * 0.5 / (1 + a1));
		this.abrUV = abrUV;
		this.leak = leak;
		this.reflexDb = reflexDb;
		this.micNoise = MIC_NOISE * Math.pow(10, noise / 20);
		// Probe memory: firmware 2.1 at 8, a flat microphone table (500 Hz on, 125 Hz steps, 125
		// entries of 0 dB) at 10, and DP scales of 500 (the microphone's own scale) at 0x8b.
		memory[8] = 1;
		memory[9] = 2;
		memory[10] = 125;
		memory[11] = 125;
		memory[0x8b] = 0x38;
		for (int i = 0; i < 28; i++) {
			memory[0x8c + 2 * i] = (byte) (500 >> 8);
			memory[0x8d + 2 * i] = (byte) 500;
		}
		// Pump calibration at 0xC7: 0x0A and five 16-bit words for negative pressures, 0x0A and
		// the same for positive ones. With PUMP_MAX they give a correction of 1.1.
		int[] pump = {250, 1500, 300, 2000, 150};
		memory[0xC7] = memory[0xD2] = 0x0A;
		for (int i = 0; i < 5; i++) {
			memory[0xC8 + 2 * i] = memory[0xD3 + 2 * i] = (byte) pump[i];
			memory[0xC9 + 2 * i] = memory[0xD4 + 2 * i] = (byte) (pump[i] >> 8);
		}
		// The echo: tone bursts from 0.7 to 4 kHz, the lower ones later, peak 1.
		echoShape = new double[700];
		double max = 0;
		for (double f = 707; f < 4100; f *= Math.sqrt(2)) {
			int delay = (int) (FS * Math.min(0.009, 0.009 * Math.sqrt(1000 / f)));
			int length = (int) (FS * 5 / f);
			for (int i = 0; i < length && delay + i < echoShape.length; i++) {
				echoShape[delay + i] += (0.5 - 0.5 * Math.cos(2 * Math.PI * i / length)) * Math.sin(2 * Math.PI * f * i / FS);
			}
		}
		for (double v : echoShape) max = Math.max(max, Math.abs(v));
		for (int i = 0; i < echoShape.length; i++) echoShape[i] /= max;
	}

	static synchronized UnitModel current() {
		return current;
	}

	static synchronized void setCurrent(UnitModel model) {
		if (current != null) current.close();
		current = model;
	}

	synchronized void open() {
		open = true;
	}

	synchronized void close() {
		open = false;
		held = false;
		input = 0;
		tymp = false;
		// The app powers the unit off as it closes it, so the stimulus parameter starts anew.
		stimParam = 8;
		queued.clear();
		notifyAll();
	}

	// ---- control transfers ----

	synchronized int control(int requestType, int request, int value, int index, byte[] data, int length) {
		if (request != 0xB0 || !open) return -1;
		if ((requestType & 0x80) != 0) return reply(value, data, length);
		int p = (short) index;
		switch (value) {
			case 0x0104:
				// address, length in bytes, buffer number, info and, in 17 bytes, the repeat count
				loading = new Stim();
				loading.number = le(data, 8, 4);
				loading.info = data[12] & 0xFF;
				loading.repeat = length >= 17 ? Math.max(1, le(data, 13, 4)) : 1;
				loadBytes = new byte[le(data, 4, 4)];
				loadPos = 0;
				memoryLength = -1;
				break;
			case 0x0204: period = le(data, 0, 4); break;
			case 0x0304:
				sequence = new byte[length];
				System.arraycopy(data, 0, sequence, 0, length);
				sequenceChanged = true;
				break;
			case 0x0404: gates = p & 0x3F; generators = (p >> 8) & 3; break;
			case 0x1104:
				// Between ABR curves the electrode stream stops with its reader still waiting: the
				// reads stay queued and go on with the rest of the last packet at the next start.
				held = input == 2 && !queued.isEmpty();
				if (!held) cancel();
				input = 0;
				break;
			case 0x1204: startStream(); input = 2; break;
			case 0x1304: startStream(); input = 1; break;
			case 0x1704: phoneGain = p; break;
			case 0x1804: startPressure = p; break;
			case 0x1904: stopPressure = p; break;
			case 0x1A04: speed = p; break;
			case 0x1B04:
				startStream();
				tymp = true;
				sweepStart = t;
				// The middle ear may change between sweeps (Valsalva, Toynbee): read at each start.
				peak1DaPa = Double.parseDouble(System.getProperty("unit.ear.peakDaPa", Double.toString(peakDaPa)));
				peak2DaPa = Double.parseDouble(System.getProperty("unit.ear.peak2DaPa", "NaN"));
				pressure = leak ? 0 : startPressure;
				break;
			case 0x1C04:
				tymp = false;
				pressure = 0;
				if (input == 0) cancel();
				break;
			case 0x2004: buffers.clear(); break;
			case 0x2104: status(p); break;
			case 0x2204:
			case 0x2304:
				memoryAddress = le(data, 0, 2);
				memoryLength = le(data, 2, 2);
				memoryWrite = value == 0x2304;
				loading = null;
				break;
			case 0x2404: java.util.Arrays.fill(memory, (byte) 0xFF); break;
			case 0x2504: memoryLength = -1; break;
			default:
				// 0x0101, 0x0201, 0x0102, 0x0302: power of the microphone and electrode parts.
				if ((value & 0xFF) != 0x04) power = value;
		}
		return length;
	}

	/** 0x14 zeroes the pressure sensor; 0x23 then 0x2C or 0x22 pumps to the limit, 0x24 lets go. */
	private void status(int p) {
		boolean armed = maxArmed;
		maxArmed = p == 0x23;
		if ((p & 0xF0) == 0x30) led = p & 0x0F;
		else if (p == 0x14) state = 8;
		else if (armed && (p == 0x2C || p == 0x22)) pressure = p == 0x2C ? PUMP_MAX : -PUMP_MAX;
		else if (p == 0x24) pressure = 0;
		else if (p >= 0 && p < 16) stimParam = p;
		else if (p == 0x16) state = 14;
		else if (p == 0x18) pressure = leak ? 0 : startPressure;
		else if (p == 0x19 || p == 0x1C) pressure = 0;
	}

	private int reply(int value, byte[] data, int length) {
		byte[] r;
		switch (value) {
			case 0x3004: r = new byte[4]; break;
			case 0x3104: r = new byte[] {1}; break;
			case 0x3304: r = "2.1".getBytes(); break;
			case 0x3404: r = new byte[] {(byte) state}; break;
			case 0x3504: int raw = raw(pressure); r = new byte[] {(byte) raw, (byte) (raw >> 8)}; break;
			default: return -1;
		}
		int n = Math.min(length, r.length);
		System.arraycopy(r, 0, data, 0, n);
		return n;
	}

	// ---- bulk transfers ----

	synchronized int bulk(int address, byte[] data, int length) {
		if (!open) return -1;
		if (address == EP_MEMORY && memoryLength >= 0 && !memoryWrite) {
			int n = Math.max(0, Math.min(Math.min(length, memoryLength), memory.length - memoryAddress));
			System.arraycopy(memory, memoryAddress, data, 0, n);
			return n;
		}
		if (address != EP_OUT) return -1;
		if (memoryWrite && memoryLength >= 0) {
			int n = Math.max(0, Math.min(length, memory.length - memoryAddress));
			System.arraycopy(data, 0, memory, memoryAddress, n);
			memoryAddress += n;
			return length;
		}
		if (loading != null) {
			int n = Math.min(length, loadBytes.length - loadPos);
			System.arraycopy(data, 0, loadBytes, loadPos, n);
			loadPos += n;
			if (loadPos == loadBytes.length) store();
		}
		return length;
	}

	/** Interleaved 24-bit samples: channel 0 at even places, channel 1 at odd. */
	private void store() {
		Stim s = loading;
		int pairs = loadBytes.length / 6;
		s.ch0 = new int[pairs];
		s.ch1 = new int[pairs];
		for (int i = 0; i < pairs; i++) {
			s.ch0[i] = (le(loadBytes, i * 6, 3) << 8) >> 8;
			s.ch1[i] = (le(loadBytes, i * 6 + 3, 3) << 8) >> 8;
		}
		// The peak of the louder channel and the last place it reaches 0.9 of it: where a click
		// or a chirp is heard. span is how far the sound goes, to tell a click from a tone.
		int[] loud = s.ch0;
		int max0 = 0, max1 = 0;
		for (int i = 0; i < pairs; i++) {
			max0 = Math.max(max0, Math.abs(s.ch0[i]));
			max1 = Math.max(max1, Math.abs(s.ch1[i]));
		}
		s.second = max1 > max0;
		s.peak1 = max1;
		if (s.second) loud = s.ch1;
		for (int i = 0; i < pairs; i++) {
			if (Math.abs(loud[i]) > Math.abs(s.peak)) s.peak = loud[i];
			if (loud[i] != 0) s.span = i + 1;
		}
		for (int i = 0; i < pairs; i++) {
			if (Math.abs(loud[i]) >= 0.9 * Math.abs(s.peak)) s.peakAt = i;
		}
		buffers.put(s.number, s);
		loading = null;
	}

	// ---- the stream ----

	synchronized boolean queue(UsbRequest request, ByteBuffer buffer, int length) {
		if (!open) return false;
		queued.add(new Queued(request, buffer, length));
		notifyAll();
		return true;
	}

	synchronized void cancel(UsbRequest request) {
		for (Iterator<Queued> i = queued.iterator(); i.hasNext();) {
			if (i.next().request == request) i.remove();
		}
	}

	/** The reads waiting when the stream stops come back empty. */
	private void cancel() {
		for (Queued q : queued) q.cancelled = true;
		notifyAll();
	}

	private void startStream() {
		if (input != 0 || tymp) return;
		startNanos = System.nanoTime();
		t = 0;
		if (!held) pendingLength = 0;
		held = false;
		curPeriod = 0;
		seqIndex = -1;
		repeatsLeft = 0;
	}

	/**
	 * Returns the oldest queued read once the unit has sent its 8192 bytes, at the pace of 46875
	 * samples a second; blocks while nothing streams; null once the stream stops or the
	 * connection closes.
	 */
	synchronized UsbRequest requestWait() {
		try {
			while (true) {
				if (!open) return null;
				Queued q = queued.peek();
				if (q != null && q.cancelled) {
					queued.poll();
					return null;
				}
				if (q != null && (input != 0 || tymp)) {
					long due = startNanos + (long) ((t + q.length / 3) * 1e9 / FS / pace);
					long wait = due - System.nanoTime();
					if (wait <= 0) {
						queued.poll();
						fill(q);
						return q.request;
					}
					wait(wait / 1000000, (int) (wait % 1000000));
				} else {
					wait(100);
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
	}

	private void fill(Queued q) {
		while (pendingLength < q.length) packet();
		q.buffer.clear();
		q.buffer.put(pending, 0, q.length);
		pendingLength -= q.length;
		System.arraycopy(pending, q.length, pending, 0, pendingLength);
	}

	/** [number, samples, marker (1-based place where a period starts, else 0), info], samples. */
	private void packet() {
		int head = pendingLength;
		pendingLength += 4;
		int count = 0, mark = 0;
		while (count < PACKET_SAMPLES && !(mark != 0 && pos >= curPeriod)) {
			int v = slot();
			if (marker) {
				marker = false;
				mark = count + 1;
			}
			pending[pendingLength++] = (byte) v;
			pending[pendingLength++] = (byte) (v >> 8);
			pending[pendingLength++] = (byte) (v >> 16);
			count++;
		}
		pending[head] = (byte) ++packetNo;
		pending[head + 1] = (byte) count;
		pending[head + 2] = (byte) mark;
		pending[head + 3] = (byte) (cur == null ? 0 : cur.info);
	}

	/**
	 * Each sequence entry plays its buffer once a period, repeat times, and each period is marked.
	 * A new sequence or period takes effect at the next entry.
	 */
	private void beginPeriod() {
		if (repeatsLeft > 0) {
			repeatsLeft--;
		} else {
			if (sequenceChanged || sequence.length == 0) {
				seqIndex = 0;
				sequenceChanged = false;
			} else {
				seqIndex = (seqIndex + 1) % sequence.length;
			}
			cur = sequence.length == 0 ? null : buffers.get(sequence[seqIndex] & 0xFF);
			repeatsLeft = (cur == null ? 1 : cur.repeat) - 1;
		}
		curPeriod = period > 0 ? period : 1024;
		pos = 0;
		marker = true;
		statusDue = tymp;
		if (tymp) sweep();
		if (cur != null && cur.peak != 0) heard(cur);
		reflex();
	}

	/**
	 * The acoustic reflex: while the second receiver plays at reflexDb or more (90 dB at full
	 * scale, 18 dB more with the attenuator off) the eardrum stiffens, the more the louder, and
	 * lets go slowly while the sound lasts.
	 */
	private void reflex() {
		double dt = curPeriod / FS;
		double level = cur == null || cur.peak1 == 0 ? 0
				: 90 + 20 * Math.log10(cur.peak1 / 8388607.0) + ((stimParam & 8) != 0 ? 0 : 18);
		double target = 0;
		if (level >= reflexDb) {
			reflexOn += dt;
			target = REFLEX * Math.min(1, 0.5 + (level - reflexDb) / 20) * Math.exp(-reflexOn / REFLEX_DECAY);
		} else {
			reflexOn = 0;
		}
		reflex += (target - reflex) * (1 - Math.exp(-dt / REFLEX_ONSET));
	}

	private int slot() {
		if (pos >= curPeriod) beginPeriod();
		if (statusDue) {
			statusDue = false;
			return tympState << 16 | raw(pressure);
		}
		double v = sample(pos++);
		return (int) Math.max(-8388608, Math.min(8388607, Math.round(v)));
	}

	private void sweep() {
		if (leak) {
			tympState = 13;
			return;
		}
		double span = stopPressure - startPressure;
		double moved = speed * (t - sweepStart) / FS;
		if (moved >= Math.abs(span)) {
			pressure = stopPressure;
			tympState = 3;
		} else {
			pressure = startPressure + Math.signum(span) * moved;
			tympState = 1;
		}
	}

	private static int raw(double daPa) {
		return (int) Math.round(2047 + daPa * 2048 / 689.5);
	}

	private double gain() {
		double eardrum = compliance / (1 + Math.pow((pressure - peak1DaPa) / PEAK_WIDTH, 2));
		if (!Double.isNaN(peak2DaPa)) eardrum += compliance / 2 / (1 + Math.pow((pressure - peak2DaPa) / PEAK_WIDTH, 2));
		// A probe that does not seal opens the canal to the room.
		double volume = PROBE_VOLUME + canal + eardrum * (1 - reflex) + (leak ? 10 : 0);
		return Math.pow(10, phoneGain * (10 / 7.0) / 20) * EAR_K / volume;
	}

	/** A click in the probe ear sets off an echo; any sound on the electrodes a wave. */
	private void heard(Stim s) {
		long at = t + LATENCY + s.peakAt;
		if (!s.second && s.span <= 64) {
			double e = oaeAmp * Math.tanh(s.peak * gain() / ECHO_SAT);
			for (int i = 0; i < echoShape.length; i++) echo[(int) ((at + i) % RING)] += e * echoShape[i];
		}
		if (input == 2 && generators == 0 && abrUV > 0) {
			double level = 80 + 20 * Math.log10(Math.abs(s.peak) / 8388607.0) + phoneGain * (10 / 7.0);
			double a = abrUV * Math.max(0, Math.min(1, (level - 20) / 50)) * 1e-6 / EEG_SCALE;
			double shift = Math.max(0, 70 - level) * 0.04e-3;
			for (int i = 0; i < 600; i++) {
				double ms = i / FS - shift;
				double w = 0.4 * bump(ms, 1.6e-3) + 0.6 * bump(ms, 3.8e-3) + bump(ms, 5.7e-3) - 0.6 * bump(ms, 6.8e-3);
				eeg[(int) ((at + i) % RING)] += a * w;
			}
		}
	}

	private static double bump(double time, double at) {
		double x = (time - at) / 0.3e-3;
		return Math.exp(-x * x);
	}

	/**
	 * One sample of the input: the two receivers through the phone gain into the canal, with the
	 * DP and the echo, at the microphone; or the electrodes.
	 */
	private double sample(int k) {
		double d0 = 0, d1 = 0;
		if (cur != null && k < cur.ch0.length) {
			d0 = cur.ch0[k];
			d1 = cur.ch1[k];
		}
		int w = (int) (t % RING);
		dc0 = DC_BLOCK * dc0 + d0 - in0;
		dc1 = DC_BLOCK * dc1 + d1 - in1;
		in0 = d0;
		in1 = d1;
		out0[w] = dc0;
		out1[w] = dc1;
		int r = (int) ((t + RING - LATENCY) % RING);
		double g = gain();
		double s0 = g * out0[r];
		double s1 = (stimParam & 6) != 0 ? 0 : g * out1[r];
		env0 += (s0 * s0 - env0) * ENVELOPE;
		env1 += (s1 * s1 - env1) * ENVELOPE;
		double dp = dpK * s0 * s0 * s1 / (1 + 2 * env0 / (DP_REF * DP_REF)) / (1 + Math.sqrt(2 * env1) / DP_REF);
		double ear = s0 + s1 + dp + echo[w];
		double wave = eeg[w];
		echo[w] = 0;
		eeg[w] = 0;
		t++;
		if (input == 2) {
			if (generators == 0) return wave + EEG_NOISE * random.nextGaussian();
			return impedance(k) + EEG_NOISE * random.nextGaussian();
		}
		double mic = ear + micNoise * random.nextGaussian();
		return (stimParam & 1) != 0 ? mic / 14 : mic;
	}

	/**
	 * Electrode frames D, M, P from the start of each period: a generator drives P (1) or M (2)
	 * through RI into the pair the gates close, to Z (0x29, 0x19) or to M (0x26); 0x39 leaves
	 * both open. D is the drop across the driven electrode.
	 */
	private double impedance(int k) {
		double sign = (k / 3) % 2 == 0 ? 1 : -1;
		double vd = 0, vm = 0, vp = 0;
		if (gates == 0x39) {
			vm = (generators & 2) != 0 ? GENERATOR : 0;
			vp = (generators & 1) != 0 ? GENERATOR : 0;
		} else {
			boolean driveP = (generators & 1) != 0;
			double r = driveP ? RP : RM;
			double load = r + (gates == 0x26 ? RM : RZ);
			double v = GENERATOR * load / (RI + load);
			vd = KU * GENERATOR * r / (RI + load);
			if (driveP) vp = v;
			else vm = v;
		}
		return sign * (k % 3 == 0 ? vd : k % 3 == 1 ? vm : vp);
	}

	private static int le(byte[] b, int at, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[at + i] & 0xFF);
		return v;
	}
}
