/*
 * Each test gives the canvas a fresh empty board and zeroed counters, places gems with put at
 * board[column][row], where row 27 is the bottom, and calls one private rule by reflection before
 * it checks states, places or score fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on the running canvas while its game thread waits on
 * the VS screen of battle mode, where it touches neither the board nor the score.
 */
public class RulesTest extends GameTest
{
	Gem[][] board;

	@BeforeClass
	public static void waitOnTheVsScreen() throws Exception
	{
		toModeSelect();
		press(RIGHT);
		toCharacterSelect();
		pressUntil(FIRE, () -> get("mode").equals(3));
		Thread.sleep(500);
	}

	@Before
	public void emptyBoard() throws Exception
	{
		board = new Gem[6][28];
		set("board", board);
		set("gameType", 0);
		set("score", 0);
		set("roundScore", 0);
		set("comboStreak", 0);
		set("clearedTotal", 0);
		set("perfectCount", 0);
	}

	@Test
	public void crashGemClearsItsConnectedColourAndBreaksCountersBesideIt() throws Exception
	{
		Gem crash = put(board, 0, 27, 2, 6);
		Gem right = put(board, 1, 27, 2, 0);
		Gem above = put(board, 1, 26, 2, 0);
		Gem counter = put(board, 0, 26, 2, 3);
		Gem other = put(board, 2, 27, 3, 0);
		Gem farCounter = put(board, 2, 25, 2, 3);
		// The crash gem reaches the colour-2 gem on its right and, through that gem, the one above
		// it. The counter at (0,26) touches that group and breaks to 10, while the counter at
		// (2,25) touches none of it and keeps 3.
		call("resolveMatches", crash);
		assertEquals(9, crash.state);
		assertEquals(9, right.state);
		assertEquals(9, above.state);
		assertEquals(10, counter.state);
		assertEquals(0, other.state);
		assertEquals(3, farCounter.state);

		Gem lone = put(board, 5, 27, 4, 6);
		call("resolveMatches", lone);
		assertEquals(6, lone.state);
	}

	@Test
	public void powerGemFormsFromATwoByTwoBlockAndGrows() throws Exception
	{
		for (int x = 0; x < 2; x++)
		{
			put(board, x, 26, 4, 0);
			put(board, x, 27, 4, 0);
		}
		// A 2 by 2 block of one colour becomes state-8 cells, with variants 7 and 9 on top and 1
		// and 3 below.
		call("settleGems");
		assertEquals("7 9 / 1 3", variants(0, 2, 26, 27));

		put(board, 2, 26, 4, 0);
		put(board, 2, 27, 4, 0);
		put(board, 0, 25, 4, 0);
		// A third column widens the block to 3 by 2, with middle variants 8 and 2, and the lone
		// gem above it at (0,25) stays plain.
		call("settleGems");
		assertEquals("7 8 9 / 1 2 3", variants(0, 3, 26, 27));
		assertEquals(0, board[0][25].state);
	}

	/** The variants of the cells in columns x0 to x1 - 1, rows y0 and y1, where all are state 8. */
	String variants(int x0, int x1, int y0, int y1)
	{
		String s = "";
		for (int y = y0; y <= y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				assertEquals(8, board[x][y].state);
				s += board[x][y].variant + (x < x1 - 1 ? " " : y < y1 ? " / " : "");
			}
		}
		return s;
	}

	@Test
	public void countersDecayOnePerLock() throws Exception
	{
		Gem fresh = put(board, 0, 27, 2, 5);
		Gem last = put(board, 1, 27, 2, 1);
		Gem crash = put(board, 2, 27, 2, 6);
		Gem plain = put(board, 3, 27, 2, 0);
		// Each call takes a counter down one state, 5 to 4 and 1 to 0, and other states stay as
		// they are.
		call("decayGems");
		assertEquals(4, fresh.state);
		assertEquals(0, last.state);
		assertEquals(6, crash.state);
		assertEquals(0, plain.state);
	}

	@Test
	public void dropMovesPlainGemsIntoGapsAndAPowerGemsBottomRowAsOne() throws Exception
	{
		put(board, 4, 20, 5, 0);
		for (int x = 0; x < 2; x++)
		{
			put(board, x, 24, 3, 8).variant = 7 + 2 * x;
			put(board, x, 25, 3, 8).variant = 1 + 2 * x;
		}
		put(board, 1, 27, 5, 0);
		do
		{
			// The call is repeated until a pass leaves anyCleared false. The gem at (4,20) reaches
			// the floor, and the power block, whose right column rests on (1,27), falls one row as
			// a unit and leaves (0,27) empty.
			call("dropGems", 0, 0, 6, 27);
		}
		while ((Boolean) get("anyCleared"));
		assertEquals(5, board[4][27].color);
		assertEquals(27, board[4][27].row);
		assertNull(board[4][20]);
		assertEquals(1, board[0][26].variant);
		assertEquals(3, board[1][26].variant);
		assertEquals(7, board[0][25].variant);
		assertEquals(9, board[1][25].variant);
		assertNull(board[0][27]);
	}

	@Test
	public void clearsScoreGemsColoursAndPerfectClear() throws Exception
	{
		put(board, 0, 27, 2, 9);
		put(board, 1, 27, 2, 9);
		put(board, 2, 27, 3, 9);
		put(board, 3, 27, 3, 10);
		call("scoreClears");
		// 3 gems 300, a counter 10, 4 cleared 20, two colours 400, perfect clear 600
		assertEquals(1330, get("score"));
		assertNull(board[0][27]);
	}

	@Test
	public void aMatchMadeByTheDropIsAChainStep() throws Exception
	{
		// Removing this cleared gem lets the colour-3 crash gem fall beside the colour-3 gem at
		// (1,27), which is the second step. The gem at (5,27) keeps the board from emptying, so no
		// perfect-clear bonus is added.
		put(board, 0, 27, 2, 9);
		put(board, 0, 26, 3, 6);
		put(board, 1, 27, 3, 0);
		put(board, 5, 27, 4, 0);
		call("scoreClears");
		// step 1: 100; step 2: chain 200, 2 gems 200, 3 cleared in all 10
		assertEquals(510, get("score"));
		assertEquals(2, get("comboStreak"));
		assertSame(null, board[0][27]);
	}

	@Test
	public void battlePointsCancelGarbageAndDrainTheOpponentsTime() throws Exception
	{
		set("gameType", 1);
		set("pendingGarbage", 6);
		set("timeLeft", 1200);
		for (int x = 0; x < 4; x++)
		{
			put(board, x, 27, 2, 9);
		}
		put(board, 5, 27, 3, 0);
		call("scoreClears");
		// 400 + 20 points cover the 6 garbage gems (300), which are all cancelled, and leave 120:
		// 12 off the time
		assertEquals(0, get("pendingGarbage"));
		assertEquals(1188, get("timeLeft"));

		set("mode", 3);
		set("timeLeft", 10);
		// Mode was set to 3 so that the switch to 5 shows. With only 10 left, the clock is
		// expected to stop at 0.
		put(board, 0, 27, 2, 9);
		call("scoreClears");
		assertEquals(0, get("timeLeft"));
		assertEquals(5, get("mode"));
	}

	@Test
	public void garbageFallsInTheOpponentsPatternRowByRow() throws Exception
	{
		((int[]) get("opponentOrder"))[1] = 8;
		set("roundIndex", 1);
		put(board, 0, 5, 3, 0);
		for (int y = 6; y < 28; y++)
		{
			put(board, 0, y, 3, 0);
		}
		set("pendingGarbage", 12);
		// Opponent 8 fills slot 1 for round 1, so its pattern is used. With column 0 full from row
		// 5 down, the 12 gems fill row 27 of columns 1 to 5 from pattern row 3, then row 26 from
		// pattern row 2 as state-5 counters, and then column 0 at rows 4 and 3.
		call("addGarbage");
		int[][] pattern = ((int[][][]) get("garbageColors"))[8];
		for (int x = 1; x < 6; x++)
		{
			assertEquals(pattern[x][3], board[x][27].color);
			assertEquals(pattern[x][2], board[x][26].color);
			assertEquals(5, board[x][26].state);
		}
		assertEquals(4, board[0][4].row);
		assertEquals(3, board[0][3].row);
		assertEquals(0, get("pendingGarbage"));
	}

	@Test
	public void aPairLocksAndALockInRowFifteenOfColumnThreeEndsTheGame() throws Exception
	{
		Gem[] pieces = (Gem[]) get("pieces");
		pieces[0] = put(new Gem[6][28], 3, 14, 4, 0);
		pieces[1] = put(new Gem[6][28], 3, 14, 5, 0);
		Gem a = put(new Gem[6][28], 3, 27, 2, 0);
		Gem b = put(new Gem[6][28], 3, 26, 3, 0);
		Gem next = pieces[1];
		set("pieceA", a);
		set("pieceB", b);
		set("dropsDone", 0);
		set("dropTimer", 0);
		// With dropTimer at 0 the call acts at once: the resting pair locks, dropsDone becomes 1,
		// and the first preview piece becomes pieceA at row 15.
		call("updateDrop");
		assertSame(a, board[3][27]);
		assertSame(b, board[3][26]);
		assertEquals(1, get("dropsDone"));
		assertSame(next, get("pieceA"));
		assertEquals(15, ((Gem) get("pieceA")).row);

		// Column 3 is then full from row 16 down, so the next pair locks in row 15 and the game
		// ends with mode 4.
		for (int y = 16; y < 26; y++)
		{
			put(board, 3, y, 2 + y % 2, 0);
		}
		set("mode", 3);
		set("dropTimer", 0);
		call("updateDrop");
		assertEquals(4, get("mode"));
	}

	@Test
	public void rotationsKickAwayFromTheWalls() throws Exception
	{
		Gem a = put(new Gem[6][28], 5, 20, 2, 0);
		Gem b = put(new Gem[6][28], 5, 19, 3, 0);
		set("pieceA", a);
		set("pieceB", b);
		set("keysDown", 1 << ('#' & 31));
		call("handleInput");
		assertArrayEquals(new int[] {4, 20, 5, 20}, new int[] {a.col, a.row, b.col, b.row});

		a.col = 0;
		b.col = 0;
		b.row = 19;
		set("keysDown", 1 << ('*' & 31));
		call("handleInput");
		assertArrayEquals(new int[] {1, 20, 0, 20}, new int[] {a.col, a.row, b.col, b.row});
	}

	@Test
	public void wrapTextBreaksAtTheLastSpaceThatFitsAndAtNewlines() throws Exception
	{
		// One pixel more than "aaa bbb" leaves no room for " ccc", so the line breaks at the
		// second space.
		int width = ((javax.microedition.lcdui.Font) get("font")).stringWidth("aaa bbb") + 1;
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, (String[]) call("wrapText", "aaa bbb ccc", width));
		assertArrayEquals(new String[] {"ab", "cd"}, (String[]) call("wrapText", "ab\ncd", 500));
	}

	@Test
	public void highScoreAndSoundSettingSurviveSaveAndLoad() throws Exception
	{
		set("highScore", 777);
		set("soundEnabled", false);
		BattleCanvas.saveHighScore();
		set("highScore", 0);
		set("soundEnabled", true);
		call("loadHighScore");
		assertEquals(777, get("highScore"));
		assertEquals(false, get("soundEnabled"));
	}
}
