import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one BattleCanvas and runs its game loop on a thread of its own.
 */
public class PuzzleFighter extends MIDlet implements Runnable
{
	private BattleCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new BattleCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		BattleCanvas.saveHighScore();
	}

	public void run()
	{
		canvas.runGame();
	}

	/**
	 * Called by BattleCanvas when the player quits: saves, then ends the MIDlet.
	 */
	public void exit()
	{
		BattleCanvas.saveHighScore();
		notifyDestroyed();
	}
}
