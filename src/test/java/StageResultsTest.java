import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageResultsTest extends GameTest
{
	/** Makes the falling pair a crash gem and a gem of its colour, with the opponent's time nearly out. */
	static void winWithTheNextPair() throws Exception
	{
		plain("pieceA", 2).state = 6;
		plain("pieceB", 2);
		set("timeLeft", 1);
		canvas.keyPressed(DOWN);
		waitMode(5);
		canvas.keyReleased(DOWN);
	}

	@Test
	public void wonRoundShowsTheResultsAndGoesOnToTheNextOpponent() throws Exception
	{
		toPlay(true);
		winWithTheNextPair();
		assertEquals(0, get("timeLeft"));
		int before = (Integer) get("score");
		waitFor("roundIndex", 2, 30000);
		assertEquals(3, get("mode"));
		assertTrue((Integer) get("score") >= before + 3000);
	}
}
