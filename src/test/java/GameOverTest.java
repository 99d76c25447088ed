import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameTest
{
	/** Fills column 3 from row 17 down under a falling pair, so that it lands in row 15 and ends the game. */
	static void fillColumnThree() throws Exception
	{
		plain("pieceA", 4);
		plain("pieceB", 5);
		Gem[][] board = (Gem[][]) get("board");
		for (int y = 27; y >= 17; y--)
		{
			put(board, 3, y, 2 + y % 2, 0);
		}
		waitMode(4);
	}

	@Test
	public void fireRetriesWithTheScoreResetAndTheCountdownEndTakesTheHighScore() throws Exception
	{
		toPlay(false);
		fillColumnThree();
		set("score", 5000);
		pressUntil(FIRE, () -> get("mode").equals(3));
		assertEquals(0, get("score"));

		Object ended = get("pieceA");
		waitUntil("a new pair", () -> get("pieceA") != ended && ((Gem) get("pieceA")).row > 15);
		fillColumnThree();
		set("score", 4242);
		pressUntil('1', () -> get("mode").equals(1));
		assertEquals(4242, get("highScore"));
	}
}
