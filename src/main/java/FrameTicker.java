/**
 * Counts the game's frames: each tick advances BattleCanvas by one frame once the period has
 * passed since the last frame, and otherwise sleeps until that frame is due.
 */
public class FrameTicker
{
	private int period;
	private long lastFrame;

	public FrameTicker(BattleCanvas canvas, int period)
	{
		this.period = period;
		lastFrame = System.currentTimeMillis();
	}

	public void tick()
	{
		long wait = lastFrame + period - System.currentTimeMillis();

		if (wait <= 0)
		{
			lastFrame = System.currentTimeMillis();
			BattleCanvas.advanceFrame();
		}
		else
		{
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}
}
