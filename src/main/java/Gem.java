import java.util.Random;

/**
 * One cell of the board, or a gem of the falling pair. color is 2 to 5. state is 0 for a plain
 * gem, 1 to 5 for a counter gem, 6 for a crash gem, 7 for the gem that clears a colour, 8 for a
 * cell of a power gem (variant gives its place), 9 for a cleared gem and 10 for a broken counter.
 */
public class Gem
{
	private static Random rand = new Random();

	public int col, row, color, state, variant;

	/**
	 * A fresh random piece for the preview, starting in column 3 on the hidden row 14.
	 */
	public Gem()
	{
		col = 3;
		row = 14;
		color = 2 + rand.nextInt(4);

		int kind = rand.nextInt(32);

		if (kind == 0)
		{
			state = 7;
		}
		else if (kind < 8)
		{
			state = 6;
		}
		else
		{
			state = 0;
		}

		variant = 0;
	}
}
