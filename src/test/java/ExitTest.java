/*
 * Quits from mode select with the right soft key, then reads record 1 of the SPFRS store and
 * expects the high score as an int, followed by the sound setting as true.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameTest
{
	@Test
	public void rightSoftOnModeSelectSavesAndEndsTheMidlet() throws Exception
	{
		toModeSelect();
		set("highScore", 4321);
		press(RIGHT_SOFT);
		waitFor("isRunning", false, 5000);
		RecordStore store = RecordStore.openRecordStore("SPFRS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(4321, in.readInt());
		assertEquals(true, in.readBoolean());
	}
}
