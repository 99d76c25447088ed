import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, once per test class (each class runs in a JVM of
 * its own), and drives its canvas as a player does.
 */
public abstract class GameTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static PuzzleFighter midlet;
	static BattleCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "PuzzleFighter"});
		midlet = (PuzzleFighter) MIDletBridge.getCurrentMIDlet();
		waitMode(9);
		canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key, holding it long enough for one game frame to see it. */
	static void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		Thread.sleep(150);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** From the language menu to mode select, skipping the logo animation with a key. */
	static void toModeSelect() throws Exception
	{
		press(FIRE);
		waitMode(1);
		Thread.sleep(700);
		press('0');
	}

	static void waitMode(int mode) throws Exception
	{
		waitFor("mode", mode, 30000);
	}

	/** Waits until the field holds the value, failing after the timeout. */
	static void waitFor(String name, Object value, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!value.equals(get(name)))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError(name + " is " + get(name) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}

	static Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	static void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	static Field field(String name) throws Exception
	{
		Field f = BattleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a private method of the canvas; parameters of type Gem or int are taken from the arguments. */
	static Object call(String name, Object... args) throws Exception
	{
		for (Method m : BattleCanvas.class.getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
