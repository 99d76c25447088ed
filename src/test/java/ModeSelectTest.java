/*
 * Two LEFT presses cycle to battle mode, gameType 1. The test expects round 1 and an opponentOrder
 * holding 0 to 9, with slots 1 to 8 in any order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ModeSelectTest extends GameTest
{
	@Test
	public void leftCyclesToBattleModeAndFireChoosesIt() throws Exception
	{
		toModeSelect();
		press(LEFT);
		press(LEFT);
		toCharacterSelect();
		assertEquals(1, get("gameType"));
		assertEquals(1, get("roundIndex"));
		int[] order = ((int[]) get("opponentOrder")).clone();
		Arrays.sort(order, 1, 9);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(order));
	}
}
