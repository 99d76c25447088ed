import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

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

	/** Presses the key until the check holds: a press made while a screen loads is lost. */
	static void pressUntil(int key, Callable<Boolean> check) throws Exception
	{
		for (int i = 0; i < 40 && !check.call(); i++)
		{
			press(key);
		}
		waitUntil("effect of key " + key, check);
	}

	/** Whether the soft key label i shows texts[text]. */
	static boolean hud(int i, int text) throws Exception
	{
		return ((String[]) get("texts"))[text].equals(((String[]) get("hudLabels"))[i]);
	}

	/** From the language menu to mode select. */
	static void toModeSelect() throws Exception
	{
		press(FIRE);
		waitMode(1);
		skipLogo();
	}

	/** Ends mode select's logo animation with a key; the exit label shows once the menu runs. */
	static void skipLogo() throws Exception
	{
		pressUntil('0', () -> hud(1, 20));
	}

	/** From mode select to character select, whose back label shows once it runs. */
	static void toCharacterSelect() throws Exception
	{
		press(FIRE);
		waitUntil("character select", () -> hud(0, 22));
	}

	/** From the language menu into play, in battle mode past the VS screen, until the pair falls. */
	static void toPlay(boolean battle) throws Exception
	{
		toModeSelect();
		if (battle)
		{
			press(RIGHT);
		}
		toCharacterSelect();
		pressUntil(FIRE, () -> get("mode").equals(3));
		if (battle)
		{
			pressUntil(FIRE, () -> get("pieceA") != null);
		}
		waitUntil("play", () -> get("pieceA") != null && ((Gem) get("pieceA")).row > 15);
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

	static void waitUntil(String what, Callable<Boolean> check) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!check.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Puts a gem on the board at column x, row y. */
	static Gem put(Gem[][] board, int x, int y, int color, int state)
	{
		Gem gem = new Gem();
		gem.col = x;
		gem.row = y;
		gem.color = color;
		gem.state = state;
		gem.variant = 0;
		board[x][y] = gem;
		return gem;
	}

	/** Sets a gem of the falling pair to a plain gem of the colour. */
	static Gem plain(String name, int color) throws Exception
	{
		Gem gem = (Gem) get(name);
		gem.state = 0;
		gem.color = color;
		return gem;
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

	/** Calls a method of the canvas by name. */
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
