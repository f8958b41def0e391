import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet iApp in MicroEmulator without a window and plays it as a user does: pointer
 * presses at the hit boxes and keys, while the game thread ticks. State is read from GameCanvas.
 */
final class GameDriver {
	static GameCanvas canvas;

	static void start() {
		if (canvas == null) {
			Headless.main(new String[] { "--resizableDevice", "640", "360", "--appclassloader", "system", "--rms", "memory", "iApp" });
			waitFor("canvas", () -> GameCanvas.instance != null);
			canvas = GameCanvas.instance;
		}
	}

	static Object get(String name) {
		return field(GameCanvas.class, canvas, name);
	}

	/** A field declared in type, of owner (null for a static), whatever its access. */
	static Object field(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the GameCanvas method of that name and number of arguments, whatever its access. */
	static Object call(String name, Object... args) {
		for (Method method : GameCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(canvas, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/**
	 * Runs a method that starts a map load as the game thread would: with the loop held on the
	 * pause flag, so that it cannot load the map before the method has set which one.
	 */
	static Object callHeld(String name, Object... args) {
		set("paused", true);
		sleep(100);
		try {
			return call(name, args);
		} finally {
			set("paused", false);
		}
	}

	static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int gameState() {
		return (Integer) get("gameState");
	}

	static int subState() {
		return (Integer) get("subState");
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (gameState " + get("gameState") + ", subState " + get("subState") + ")");
			}
			sleep(20);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Touches inside the box at x, y until the game takes the press, then lifts. */
	static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		long end = System.currentTimeMillis() + 2000;
		while ((Boolean) get("rankLoaded") && System.currentTimeMillis() < end) {
			sleep(10);
		}
		canvas.pointerReleased(x, y);
		sleep(100);
	}

	/** Keeps the finger on a d-pad key for ms milliseconds. */
	static void hold(int x, int y, int ms) {
		canvas.pointerPressed(x, y);
		sleep(ms);
		canvas.pointerReleased(x, y);
		sleep(80);
	}

	static void key(int code) {
		canvas.keyPressed(code);
		sleep(120);
		canvas.keyReleased(code);
		sleep(80);
	}

	static final int YES_X = 20, YES_Y = 335, NO_X = 615, NO_Y = 335;

	/** From the start to the title screen, with the music choice given. */
	static void toTitle(boolean sound) {
		start();
		waitFor("the sound prompt", () -> gameState() == 1);
		if (sound) {
			tap(YES_X, YES_Y);
		} else {
			tap(NO_X, NO_Y);
		}
		waitFor("the title", () -> gameState() == 3 && subState() == 1);
	}

	/** From the title to the world at the start of a new game, the intro skipped. */
	static void newGame() {
		toTitle(false);
		tap(320, 323);
		waitFor("the intro", () -> gameState() == 7);
		tap(NO_X, NO_Y);
		waitFor("the world", () -> gameState() == 5 && subState() == 11);
	}
}
