/*
 * Presses '*' and '3' as a broken start, then the six-key sequence on mode select. Both flags
 * still flip, and the battle series that follows is expected to start at round 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretSequenceTest extends GameTest
{
	static final int[] SEQUENCE = {'*', '5', '9', '2', '0', '1'};

	@Test
	public void sequenceFlipsBothFlagsAndABattleSeriesStartsAtTheLastOpponent() throws Exception
	{
		toModeSelect();
		press('*');
		press('3');
		for (int key : SEQUENCE)
		{
			press(key);
		}
		assertEquals(1, get("mode"));
		assertEquals(true, get("sequenceEntered"));
		assertEquals(false, get("keepHighScore"));

		press(RIGHT);
		toCharacterSelect();
		assertEquals(9, get("roundIndex"));
	}
}
