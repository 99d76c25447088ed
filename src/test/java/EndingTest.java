/*
 * Sets battle round 9 by hand and wins it, expecting mode 7 with the champion text, the score kept
 * as the high score, and FIRE leading back to mode 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends GameTest
{
	@Test
	public void winningTheLastSlotShowsTheEndingAndFireReturnsToModeSelect() throws Exception
	{
		toPlay(true);
		set("roundIndex", 9);
		StageResultsTest.winWithTheNextPair();
		waitFor("mode", 7, 30000);
		assertEquals("WELL DONE, CHAMPION!", ((String[]) get("texts"))[45]);
		assertEquals(get("score"), get("highScore"));
		press(FIRE);
		waitMode(1);
	}
}
