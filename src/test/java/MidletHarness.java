/*
 * Launches the game in the emulator's headless runner and wraps the current MIDlet with its
 * canvas, read from the MIDlet's private field. Keys go in through the emulator's display access,
 * and state is read or written through reflection on the concrete class, so field names must match
 * the declarations exactly. start and restart poll until a MIDlet other than the previous one is
 * current, and only then is a launch taken as done.
 */
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Bewitched MIDlet in MicroEmulator without a display, as the phone would, and
 * reads the canvas state the tests check.
 */
final class MidletHarness {
	final Bewitched midlet;
	final BewitchedCanvas canvas;

	private MidletHarness(Bewitched midlet) throws Exception {
		this.midlet = midlet;
		// Read once; a restarted MIDlet gets a new harness and therefore a new canvas.
		this.canvas = (BewitchedCanvas) get(midlet, "canvas");
	}

	/** Starts the MIDlet with an RMS kept in memory for this JVM. */
	static MidletHarness start() throws Exception {
		// Set before the emulator runs so that it opens no window.
		System.setProperty("java.awt.headless", "true");
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// --rms memory keeps the record stores in this JVM, and the system class loader loads the
		// game class.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Bewitched" });
		long end = System.currentTimeMillis() + 10000;
		// Waits for a current MIDlet that differs from the one before, because the emulator may
		// still report the previous one.
		while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
			Thread.sleep(20);
		}
		return new MidletHarness((Bewitched) MIDletBridge.getCurrentMIDlet());
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Presses and releases a key through the emulator's display, one frame each. */
	void press(int keyCode) throws Exception {
		access().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(250);
		access().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Waits until the canvas field reaches the value, or fails after the timeout. */
	void waitFor(String field, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// equals compares boxed values, so the expected value must use the field's own wrapper
		// type: a Byte for scene and an Integer for int fields.
		while (!value.equals(get(canvas, field))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " is " + get(canvas, field) + ", not " + value);
			}
			Thread.sleep(50);
		}
	}

	/** A new game from the menu, where the phone's pause leads; the intro then leads to the board. */
	void newGameFromTheMenu() throws Exception {
		// Pausing and resuming sends a running game to the menu with Continue selected, as
		// MenuTest checks.
		access().pauseApp();
		access().startApp();
		press(-2); // down from Continue to New Game
		press(-5);
		// Five seconds for the intro to appear, then up to a minute for the board.
		waitFor("scene", Byte.valueOf((byte) 4), 5000);
		waitFor("scene", Byte.valueOf((byte) 5), 60000);
	}

	byte scene() throws Exception {
		return ((Byte) get(canvas, "scene")).byteValue();
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField searches only the target's own class, not its superclasses.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Starts the MIDlet anew in the same emulator, whose RMS keeps its records, as a next start. */
	MidletHarness restart() throws Exception {
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		// Finished once the emulator reports a different MIDlet.
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not restart");
			Thread.sleep(20);
		}
		return new MidletHarness((Bewitched) MIDletBridge.getCurrentMIDlet());
	}
}

final class Calls {
	/** Runs a canvas method by name, as the game itself would call it. */
	static Object call(Object target, String name, Object[] args) throws Exception {
		// Takes the first declared method whose name and argument count match; invoke unboxes the
		// arguments, so an int parameter needs an Integer.
		java.lang.reflect.Method[] ms = target.getClass().getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				return ms[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
