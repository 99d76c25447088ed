/*
 * Enters battle mode and passes the VS screen, then presets the attack charge and lets two plain
 * pairs lock under a held DOWN, expecting the opponent's rate to be queued as pendingGarbage after
 * the first lock and, after the second, to land as that many state-5 counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BattleTest extends GameTest
{
	@Test
	public void vsScreenWaitsForFireAndTheOpponentsChargeSendsGarbage() throws Exception
	{
		toModeSelect();
		press(RIGHT);
		toCharacterSelect();
		pressUntil(FIRE, () -> get("mode").equals(3));
		// A second after reaching mode 3 there is still no pair, because the VS screen waits for
		// FIRE.
		Thread.sleep(1000);
		assertNull(get("pieceA"));
		pressUntil(FIRE, () -> get("pieceA") != null);

		plain("pieceA", 2);
		plain("pieceB", 3);
		((Gem[]) get("pieces"))[0].state = 6;
		set("attackCharge", 830);
		int opponent = ((int[]) get("opponentOrder"))[1];
		int sent = ((int[][]) get("attackRates"))[opponent][1];

		canvas.keyPressed(DOWN);
		waitFor("dropsDone", 1, 10000);
		assertEquals(sent, get("pendingGarbage"));
		plain("pieceA", 4);
		plain("pieceB", 5);
		waitFor("dropsDone", 2, 10000);
		canvas.keyReleased(DOWN);
		assertEquals(0, get("pendingGarbage"));
		int counters = 0;
		for (Gem[] column : (Gem[][]) get("board"))
		{
			for (Gem gem : column)
			{
				if (gem != null && gem.state == 5)
				{
					counters++;
				}
			}
		}
		assertEquals(sent, counters);
	}
}
