/*
 * With no key pressed, the language menu holds the five language names, and images 58 and 62 and
 * the logo are already loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTest
{
	@Test
	public void startReachesTheLanguageMenuWithItsFiveEntries() throws Exception
	{
		assertArrayEquals(new String[] {"ENGLISH", "FRANCAIS", "DEUTSCH", "ITALIANO", "ESPANOL"}, (String[]) get("menuStrings"));
		Object[] images = (Object[]) get("images");
		assertNotNull(images[58]);
		assertNotNull(images[62]);
		assertNotNull(get("logo"));
	}
}
