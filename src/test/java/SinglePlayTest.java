/*
 * Plays a solo pair: moves it left, turns it with '#', soft-drops it to the floor, and checks
 * where it locks, the score of 10 and that the pairs dealt come in more than one colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SinglePlayTest extends GameTest
{
	Set<Integer> colours = new HashSet<Integer>();

	@Test
	public void pairMovesRotatesAndLandsWithTheSoftDropBonus() throws Exception
	{
		toPlay(false);
		dealt("pieceA", "pieceB");
		Gem a = plain("pieceA", 2);
		Gem b = plain("pieceB", 3);
		press(LEFT);
		assertEquals(2, a.col);
		// '#' brings pieceB level with pieceA, one column to its right.
		press('#');
		assertEquals(3, b.col);
		assertEquals(a.row, b.row);

		canvas.keyPressed(DOWN);
		waitFor("dropsDone", 1, 10000);
		Gem[][] board = (Gem[][]) get("board");
		assertSame(a, board[2][27]);
		assertSame(b, board[3][27]);
		assertEquals(10, get("score"));

		waitFor("dropsDone", 2, 10000);
		canvas.keyReleased(DOWN);
		dealt("pieceA", "pieceB");
		assertTrue("colours dealt: " + colours, colours.size() > 1);
	}

	/** Notes the colours of the pair that the game dealt. */
	void dealt(String... names) throws Exception
	{
		for (String name : names)
		{
			colours.add(((Gem) get(name)).color);
		}
		for (Gem gem : (Gem[]) get("pieces"))
		{
			colours.add(gem.color);
		}
	}
}
