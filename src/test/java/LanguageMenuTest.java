/*
 * UP on the first of the five entries wraps to index 4, and DOWN wraps back to 0. The second
 * entry, chosen with DOWN and FIRE, loads 49 texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageMenuTest extends GameTest
{
	@Test
	public void upAndDownWrapAndFireLoadsThatLanguage() throws Exception
	{
		press(UP);
		assertEquals(4, get("menuIndex"));
		press(DOWN);
		assertEquals(0, get("menuIndex"));
		press(DOWN);
		press(FIRE);
		waitMode(1);
		String[] texts = (String[]) get("texts");
		assertEquals(49, texts.length);
		assertEquals("MODE SOLO", texts[13]);
		assertEquals(texts[26], ((String[]) get("opponentLines"))[0]);
	}
}
