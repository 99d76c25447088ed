/*
 * Pauses play with the left soft key and checks that frameTick stands still for 300 ms, then
 * resumes into mode 3, pauses again and quits to mode 1 with running back to true.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameTest
{
	@Test
	public void leftSoftPausesAndResumesAndRightSoftQuits() throws Exception
	{
		toPlay(false);
		press(LEFT_SOFT);
		assertEquals(false, get("running"));
		Object frame = get("frameTick");
		Thread.sleep(300);
		assertEquals(frame, get("frameTick"));

		press(LEFT_SOFT);
		assertEquals(true, get("running"));
		assertEquals(3, get("mode"));

		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		waitMode(1);
		assertEquals(true, get("running"));
	}
}
