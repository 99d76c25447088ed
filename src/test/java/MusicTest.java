/*
 * Expects the Player started on mode select to be STARTED, then LEFT and FIRE to turn sound off
 * and stop it, and a second FIRE to start it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTest
{
	@Test
	public void modeSelectSongPlaysAndTheSoundToggleStopsAndRestartsIt() throws Exception
	{
		toModeSelect();
		waitFor("soundEnabled", true, 5000);
		assertEquals(Player.STARTED, ((Player) get("mPlayer")).getState());

		press(LEFT);
		press(FIRE);
		assertEquals(false, get("soundEnabled"));
		assertNotEquals(Player.STARTED, ((Player) get("mPlayer")).getState());

		press(FIRE);
		assertEquals(Player.STARTED, ((Player) get("mPlayer")).getState());
	}
}
