/*
 * Gives every game test one shared MIDlet per test class and a set of helpers. Reflection reads
 * and writes GameCanvas fields by name, and press feeds raw key codes to the canvas, waiting so
 * that each key reaches the game thread only after it has finished the previous one. The route
 * helpers build on press and step, and each assumes the hero is where the previous helper left
 * him, starting from (2, 5) in scene 0.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator does, headless and in this test class's own JVM, and
 * plays it through the canvas's key callbacks, reading the game's state from GameCanvas.
 */
public abstract class GameTest {

	/**
	 * Raw key codes for keyPressed; they differ from the Canvas game action constants that
	 * Menu.handleKey takes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The system class loader makes the MIDlet's GameCanvas the same class as this test's, so
		// the cast and the reflection below work.
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
		waitFor("the canvas shown", () -> MainMidlet.midlet != null
			&& Display.getDisplay(MainMidlet.midlet).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MainMidlet.midlet).getCurrent();
		// Battles and encounters draw from this, so every run plays the same.
		set("random", new Random(7));
	}

	static Object get(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas);
		} catch (ReflectiveOperationException e) {
			// A wrong field name fails the test instead of surfacing as a checked exception.
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		Object value = get(name);
		// Booleans count as 1 or 0; any other field must be a Number.
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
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

	static int[] stats() {
		// Returns the live array, so tests write stats straight into the game, as stats()[2] = 1
		// does.
		return (int[]) get("playerStats");
	}

	static byte[] items() {
		return (byte[]) get("itemCounts");
	}

	static Stage stage(int index) {
		return ((Stage[]) get("stageArray"))[index];
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 20 ms and fails after 30 s.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static Thread gameThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				// The game thread is the one with GameCanvas.run on its stack; null means it has
				// ended or has not started.
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	// The game thread waits for a key: none pending and no key or entry trigger being handled.
	static boolean idle() {
		if (num("pendingKey") != -1000 || num("firstStep") == 1) {
			return false;
		}
		Thread thread = gameThread();
		if (thread == null) {
			return true;
		}
		// A handleKey frame on the stack means a key is still being handled even though pendingKey
		// has already been cleared.
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getMethodName().equals("handleKey")) {
				return false;
			}
		}
		return true;
	}

	static void settle() throws Exception {
		// Two idle readings 60 ms apart, so a thread caught between taking a key and entering
		// handleKey does not pass as idle.
		waitFor("the game to settle", () -> idle() && sleepThen(60) && idle());
	}

	private static boolean sleepThen(long ms) throws InterruptedException {
		Thread.sleep(ms);
		return true;
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			// Settling before and after each key means every key meets an idle game, and the next
			// check sees the key's full effect.
			settle();
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			settle();
		}
	}

	static void toTitle() throws Exception {
		waitFor("the title", () -> num("screenState") == 1);
		settle();
	}

	/** From the title: the intro, chapter 0, and the opening dialogue read to its end. */
	static void newGame() throws Exception {
		toTitle();
		press(FIRE);
		// The first FIRE leaves the title for the intro; the second starts chapter 0.
		press(FIRE);
		waitFor("the opening", () -> num("screenState") == 6 && num("pendingEvent") == 0);
		while (num("pendingEvent") >= 0) {
			press(FIRE);
		}
	}

	/** A step on the map; a random battle on the way is fled. */
	static void step(int key) throws Exception {
		press(key);
		if (num("screenState") == 7) {
			// RIGHT then FIRE chooses fleeing in the battle menu.
			press(RIGHT, FIRE);
		}
	}

	/** From the start, (2, 5), through the exit to (1, 5) in scene 1. */
	static void toSceneOne() throws Exception {
		for (int i = 0; i < 6; i++) {
			step(RIGHT);
		}
		step(UP);
		step(RIGHT);
		waitFor("scene 1", () -> num("currentLevel") == 1);
	}

	/** Up and down on the spot until a random battle starts. */
	static void toBattle() throws Exception {
		for (int i = 0; num("screenState") != 7; i++) {
			press(i % 2 == 0 ? UP : DOWN);
		}
	}

	/** From the start to the companion joining in scene 1: the hero ends at (4, 4). */
	static void joinCompanion() throws Exception {
		toSceneOne();
		step(RIGHT);
		while (num("pendingEvent") >= 0) {
			press(FIRE);
		}
	}

	/** From the start: the chest's herb and money, and back to the start. */
	static void openChest() throws Exception {
		step(UP);
		step(UP);
		press(FIRE, FIRE);
		step(DOWN);
		step(DOWN);
	}

	/** Writes the save record store as saveGame lays it out, for the given slot only. */
	static void writeSave(int slot) throws Exception {
		try {
			// If no store exists yet the delete throws, and that is ignored.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore("save", true);
		byte[] header = new byte[168];
		// Only byte 0 varies between tests: ChapterEndTest writes 101 and continues in chapter 1,
		// and MissingChapterTest writes 109.
		header[0] = (byte) slot;
		header[4] = 1;
		store.addRecord(header, 0, header.length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("quest");
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	static void assertAt(int x, int y) {
		assertTrue("hero at " + num("playerX") + "," + num("playerY"), num("playerX") == x && num("playerY") == y);
	}

}
