/*
 * Moves the cursor RIGHT and DOWN to stage 6 and back to 1, turns sound off with the right soft
 * key, returns to mode 1 with the left one, then starts play with FIRE.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterSelectTest extends GameTest
{
	@Test
	public void cursorMovesSoftKeysToggleSoundAndGoBackAndFireStarts() throws Exception
	{
		toModeSelect();
		toCharacterSelect();
		press(RIGHT);
		press(DOWN);
		assertEquals(6, get("stageNum"));
		press(DOWN);
		press(LEFT);
		press(UP);
		assertEquals(1, get("stageNum"));

		press(RIGHT_SOFT);
		assertEquals(false, get("soundEnabled"));
		press(LEFT_SOFT);
		waitMode(1);

		skipLogo();
		toCharacterSelect();
		pressUntil(FIRE, () -> get("mode").equals(3));
	}
}
