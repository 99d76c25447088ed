/*
 * Runs a falling-gem puzzle game on a MIDP GameCanvas. runGame shows a splash, loads text, sprites
 * and the saved high score, then loops over the static mode value and calls one screen routine per
 * mode (menu 9, mode select 1, stage select 2, battle 3, game over 4, stage results 5, ending 7,
 * quit 10); each routine sets mode to choose the next. Platform key callbacks set bits in keysDown
 * and keysPressed and raise two soft-key flags, which the screen loops poll and clear. Timing
 * rests on frameTick: loops spin on ticker.tick() until advanceFrame has moved it on, and it only
 * moves while running is true. Battle state sits in static fields shared by all the routines:
 * board holds Gem cells by column and row, and pieceA and pieceB fall as a pair while updateDrop,
 * settleGems, resolveMatches and scoreClears lock, merge, clear and score them in that order;
 * music uses one MMAPI Player at a time, and the high score and sound setting persist in the
 * record store SPFRS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends GameCanvas
{

	/**
	 * Frame counter. advanceFrame raises it only while running is true, and every wait loop spins
	 * until it changes, so pausing freezes all game timing, including the startTick to endTick
	 * span used for stage times.
	 */
	private static int frameTick = 0;

	//PUZZLE FIGHTER VARIABLES
	private static Graphics g;
	/**
	 * All text is measured and drawn with this one font, so the centring formulas (176 minus
	 * stringWidth, halved) and the widths tested in wrapText depend on it.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Sprite slots. Slots 0 to 19 come from sheets 0 to 19, and slots 9 to 19 are reloaded per
	 * stage. Slots 21 to 66 come from sheets 97 to 142, so slot k holds sheet k + 76; slots 62 to
	 * 142 are then overwritten with tiles cut from the gem sheet. Index expressions below such as
	 * 120 + d - 76 convert a sheet number to its slot this way.
	 */
	private static Image[] images;
	private static Image logo;
	/**
	 * songHold makes playModeMusic return at once. keepHighScore must be true for a finished run
	 * to raise highScore, and the key sequence on the mode select screen flips it.
	 */
	private boolean songHold = false, keepHighScore = true;
	private String[] texts;
	private static String[] wrapLines;

	/**
	 * mode picks the screen routine that runGame runs. gameType 0 plays one board until game over
	 * or a quit from pause; gameType 1 plays rounds against opponentOrder. lastMoveTick is the
	 * frame of the last sideways move and drives key repeat.
	 */
	private static int mode, gameType, clearedCount, lastMoveTick;

	private static int swapKeyMask = 0, dropKeyMask = 0;
	/**
	 * Key state, one bit per key code. The platform's event thread writes these and the game loop
	 * reads them, hence volatile. Loops clear keysDown once they have handled a press, while
	 * keysPressed stays set until release; that difference lets handleInput repeat moves while a
	 * key is held.
	 */
	public volatile int keysDown, keysUp, keysPressed;

	/**
	 * sequenceEntered flips each time the whole keyMasks sequence is entered. While it is true,
	 * the second game type starts at round 9, the last opponent. sequenceIndex is the current
	 * position in the sequence.
	 */
	private static boolean sequenceEntered = false;
	private static int sequenceIndex = 0;

	// key bit masks of the secret sequence entered on the mode select screen
	private static final int[] keyMasks = {1024, 2097152, 33554432, 262144, 65536, 131072};

	/**
	 * Shared with advanceFrame, which may run on another thread, hence volatile. When false,
	 * frameTick is frozen, which is how the battle pause stops the clock.
	 */
	private static volatile boolean running = false;
	private static boolean soundEnabled;

	/**
	 * Background tiles are 64 pixels square. Drawing (lastRow + 1) by (lastColumn + 1) of them, in
	 * either loop order used below, covers the 176 by 220 screen.
	 */
	private int lastColumn = 3;
	private int lastRow = 4;

	/**
	 * Cleared in mode 10; runGame then leaves its loop and calls midlet.exit().
	 */
	public boolean isRunning = true;

	private String[] menuStrings = null;
	private byte[] imageData = null;

	/**
	 * Adds one frame. It is called from outside this class and does nothing while running is
	 * false.
	 */
	public static void advanceFrame()
	{
		if (running) 
		{
			frameTick++;
		}
	}

	
	/**
	 * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which carry all
	 * input here.
	 */
	public BattleCanvas(PuzzleFighter midlet)
	{
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/**
	 * All drawing goes through the buffer from getGraphics. flushGraphics shows it by repainting,
	 * and GameCanvas.paint renders that buffer.
	 */
	public final void paint(Graphics g)
	{
		super.paint(g);
	}
	
	/**
	 * Codes -6 and -7 set leftSoftPressed and rightSoftPressed, but only once softKeysActive is
	 * true. Until then they become key bits like every other code.
	 */
	public final void keyPressed(int keyCode)
	{
		if (keyCode == -6 && softKeysActive) 
		{
			leftSoftPressed = true;
			return;
		} 
		else if (keyCode == -7 && softKeysActive) 
		{
			rightSoftPressed = true;
			return;
		}

		// Java uses only the low five bits of a shift count, so each code maps to one of 32 bits:
		// -1 gives 1 << 31, and codes 32 apart share a bit. A press sets the bit in keysDown and
		// keysPressed and clears it in keysUp.
		final int k = 1 << keyCode;
		keysDown |= k;
		keysPressed |= k;
		keysUp &= ~k;
	}

	/**
	 * Release clears the bit in keysDown and keysPressed, which ends key repeat in handleInput,
	 * and sets it in keysUp.
	 */
	public final void keyReleased(int keyCode)
	{
		final int k = 1 << keyCode;

		keysUp |= k;
		keysDown &= ~k;
		keysPressed &= ~k;
	}

	/**
	 * RGB colours chosen by index: 0 black, 1 white, 2 red, 3 green, 4 blue and 5 yellow. Entries
	 * 7, 8 and 9 fill the loading screen, the side panels and the score tiles.
	 */
	private static final int[] palette = {0x00000000, 0x00FFFFFF, 0x00FF0000, 0x0000FF00, 0x000000FF, 0x00FFFF00, 0x00008080, 0x003C3C6E, 0x00646446, 0x00CC65AC,};

	/**
	 * Frames divided by 10, summed over every stage of a run. runStageSelect resets it, and
	 * runGameOver and runStageResults each add one stage's share.
	 */
	private static int totalTime;
	private static int startTick;

	private static final String[] characterNames = {"RYU", "CHUN-LI", "SAKURA", "KEN", "MORRIGAN", "LEI-LEI", "DONOVAN", "FELICIA", "AKUMA",};

	//when using locks
	private static final int[][][] garbageColors = {{{2, 2, 2, 2,}, {2, 2, 2, 2,}, {2, 2, 2, 2,}, {2, 2, 2, 2,}, {2, 2, 2, 2,}, {2, 2, 2, 2,},}, {{2, 2, 2, 2,}, {3, 3, 3, 3,}, {4, 4, 4, 4,}, {5, 5, 5, 5,}, {2, 2, 2, 2,}, {3, 3, 3, 3,},}, {{5, 5, 2, 2,}, {5, 5, 2, 2,}, {2, 2, 3, 3,}, {2, 2, 3, 3,}, {3, 3, 4, 4,}, {3, 3, 4, 4,},}, {{3, 3, 3, 3,}, {4, 2, 4, 2,}, {4, 2, 4, 2,}, {4, 2, 4, 2,}, {4, 2, 4, 2,}, {5, 5, 5, 5,},}, {{5, 4, 3, 2,}, {5, 4, 3, 2,}, {5, 4, 3, 2,}, {5, 4, 3, 2,}, {5, 4, 3, 2,}, {5, 4, 3, 2,},}, {{5, 5, 4, 4,}, {4, 4, 5, 5,}, {3, 3, 2, 2,}, {3, 2, 2, 2,}, {4, 4, 5, 5,}, {5, 5, 4, 4,},}, {{3, 4, 4, 5,}, {3, 3, 4, 4,}, {2, 3, 3, 4,}, {2, 2, 3, 3,}, {5, 2, 2, 3,}, {5, 5, 2, 2,},}, {{3, 3, 2, 2,}, {3, 3, 5, 5,}, {3, 3, 2, 2,}, {4, 4, 5, 5,}, {4, 4, 2, 2,}, {4, 4, 5, 5,},}, {{3, 3, 3, 3,}, {4, 4, 2, 2,}, {4, 4, 2, 2,}, {2, 2, 4, 4,}, {2, 2, 4, 4,}, {5, 5, 5, 5,},}, {{2, 5, 4, 3,}, {5, 4, 3, 2,}, {4, 3, 2, 5,}, {3, 2, 5, 4,}, {2, 5, 4, 3,}, {5, 4, 3, 2,},},};

	/**
	 * Indexed by opponent. Entry [0] is added to attackCharge every battle frame, and entry [1] is
	 * the number of garbage gems queued once the charge reaches 830. Opponent 2 charges by 1 a
	 * frame and sends 20; opponent 1 charges by 5 and sends 4.
	 */
	private static final int[][] attackRates = {{0, 0,}, {5, 4,}, {1, 20,}, {4, 5,}, {3, 6,}, {3, 6,}, {2, 10,}, {2, 10,}, {4, 5,}, {2, 15,},};

	/**
	 * The wait loops call tick() over and over while they wait for frameTick to change.
	 */
	public static FrameTicker ticker;

	/**
	 * Sets how many frames pass between one-row drops. updateDrop takes 10 off the timer per frame
	 * and adds 60 back, less up to 40 as dropsDone grows.
	 */
	private static int dropInterval = 60;
	private static int dropTimer;

	/**
	 * Index into opponentOrder for the current round. runStageResults raises it after each win,
	 * and the run ends when it reaches 10.
	 */
	private static int roundIndex;
	/**
	 * Opponent number for each round. Slot 0 stays 0, slots 1 to 8 get a shuffle of 1 to 8, and
	 * slot 9 is always 9. Subtracting 1 gives the index into characterNames, opponentLines and the
	 * stage sheet blocks.
	 */
	private static int[] opponentOrder = new int[10];

	/**
	 * One dialogue line per character, taken from texts 26 to 34 when a menu entry is chosen,
	 * indexed by character number minus 1.
	 */
	private String[] opponentLines;

	/**
	 * Start offsets of sprites 0 to 142 in the "img" resource, plus an end offset in slot 143, so
	 * sprite n spans offsets[n] to offsets[n + 1].
	 */
	private int[] imageOffsets;

	private PuzzleFighter midlet;

	/**
	 * The chosen player character, 1 to 8. It also selects the stage sheet block (stageNum - 1)
	 * that loadStageSprites loads.
	 */
	private static int stageNum;

	/**
	 * The left and right labels of the bottom bar; setHudText reads both on every call.
	 */
	private String[] hudLabels = {"", "",};
	/**
	 * Set by keyPressed on the event thread and cleared by whichever loop acts on them, so each
	 * soft-key press is handled once.
	 */
	private volatile boolean leftSoftPressed = false, rightSoftPressed = false;

	private int menuIndex = 0;

	private Player mPlayer;

	private String[] songFiles = {"0.mid", "1.mid", "2.mid", "3.mid", "4.mid",};

	/**
	 * Stays false until the mode select menu has drawn its first frame; before then, soft keys
	 * arrive as plain key bits.
	 */
	private boolean softKeysActive = false;

	private static int endTick;

	/**
	 * score is the run total and roundScore the points from the current landing. roundPoints holds
	 * the versus points that set comboLevel. maxCombo and roundMaxCombo are the longest chains in
	 * the run and in the stage, and comboStreak counts the chain so far. bestColorGroup is the
	 * largest single-colour power-gem area cleared at once.
	 */
	private static int highScore, score, roundScore, roundPoints, maxCombo, comboStreak, roundMaxCombo, bestColorGroup;

	/**
	 * Indexed by colour minus 2 (colours 2 to 5). colorSums holds this clear's power-gem area per
	 * colour, and colorBest holds the stage maximum used for the colour bonus.
	 */
	private static int[] colorBest = new int[4];
	private static int[] colorSums = new int[4];
	/**
	 * groupSize is one power gem's width times its height; groupsThisTurn sums those areas for the
	 * current clear.
	 */
	private static int groupSize, groupsThisTurn;

	/**
	 * Cells cleared since the stage began, with each power-gem area counted a second time.
	 * scoreClears adds (clearedTotal - 2) * 10 on every clear.
	 */
	private static int clearedTotal = 0;
	private static int dropsDone;
	/**
	 * Boards emptied this stage; each one pays 600 times the new count.
	 */
	private static int perfectCount;
	/**
	 * Alternates between 0 and 1 on each drawComboAnim call, picking one of two frames.
	 */
	private static int animStep = 0;
	/**
	 * Topmost filled row of column 3, rescanned every fifth frame. A value under 21, meaning a
	 * tall stack, switches the side animation to its alternate frames.
	 */
	private static int highestRow;
	private static int comboLevel;
	/**
	 * Best score, chain and colour group per game type: slots 0 to 2 for type 0 and slots 3 to 5
	 * for type 1.
	 */
	private static int[] bestScores = new int[6];

	/**
	 * Indexed [column 0-5][row 0-27], with row 27 at the bottom. Only rows 15 to 27 are drawn, and
	 * garbage is placed in rows 0 to 3 before it falls.
	 */
	private static Gem[][] board;
	/**
	 * The two preview gems, drawn at y 6 and y 18 in the box at x 89. They become the falling pair
	 * at the next spawn.
	 */
	private static Gem[] pieces = new Gem[2];
	/**
	 * The falling pair. pieceA is placed at row 15 on spawn, and turning moves pieceB around it.
	 */
	private static Gem pieceA, pieceB;

	/**
	 * Set when cells are marked for clearing, by resolveMatches and by the state-7 branch of
	 * updateDrop. dropGems reuses it to mean that some gem moved.
	 */
	private static boolean anyCleared;

	/**
	 * What remains of the opponent's bar in the second game type, starting at 1200. scoreClears
	 * lowers it by a tenth of each attack, and reaching 0 wins the stage.
	 */
	private static int timeLeft;
	/**
	 * Rises each frame by the opponent's rate. Once it is at 830 or more, the next landing with a
	 * state-6 or higher gem in the preview queues garbage and resets it.
	 */
	private static int attackCharge;
	/**
	 * Garbage gems waiting to drop. scoreClears cancels them at 50 points each before the rest of
	 * an attack reaches the opponent.
	 */
	private static int pendingGarbage;
	/**
	 * Set by clearColor. scoreClears halves the next versus attack when it is set, then resets it.
	 */
	private static boolean halfScoreFlag;

	private void initTicker()
	{	
		ticker = new FrameTicker(this, 100);
		ticker.tick();
	}

	/**
	 * Song for each mode: mode 1 plays 0.mid, mode 2 plays 1.mid, and mode 3 plays 3.mid (4.mid in
	 * round 9), each looping; mode 5 plays 2.mid once. Other modes start nothing. Nothing plays
	 * while sound is off or songHold is set.
	 */
	private void playModeMusic()
	{
		if (!soundEnabled || songHold) 
		{
			return;
		}

		try
		{
			switch (mode)
			{
				case 1:	
					loadSong(songFiles[0]);
					// A loop count of -1 makes the player repeat until it is stopped.
					startSong(-1);
					break;

				case 2:	
					loadSong(songFiles[1]);
					startSong(-1);
					break;

				case 3:
					if (roundIndex != 9) 
					{
						loadSong(songFiles[3]);
					}
					else
					{
						loadSong(songFiles[4]);
					}

					startSong(-1);
					break;

				case 5:	
					loadSong(songFiles[2]);
					startSong(1);
					break;
			}
		}
		catch (Exception e) 
		{
			System.out.println(e);
			System.out.println("Exception playing sound in mode- " + mode);
		}
	}

	/**
	 * Only one player exists at a time, so any previous one is stopped and closed first. The new
	 * player is realized before setVolume because controls are only available once a player is
	 * realized, then prefetched. Errors are printed and leave mPlayer as far as it got.
	 */
	private void loadSong(String songType)
	{
		if (mPlayer != null)
		{
			closeSong();
		}	

		try
		{
			mPlayer = Manager.createPlayer(getClass().getResourceAsStream(songType), "audio/midi");

			mPlayer.realize();

			setVolume(100);

			mPlayer.prefetch();

			mPlayer.getControl("MIDIControl");
		}
		catch (Exception e)
		{
			System.out.println("playSong " + e);
		}
	}

	/**
	 * Sets the loop count and starts playback. Does nothing when no song is loaded.
	 */
	private void startSong(int loop)
	{
		if (mPlayer == null)
		{
			return;	
		}

		try
		{
			mPlayer.setLoopCount(loop);

			mPlayer.start();
		}
		catch(Exception e)
		{
			System.out.println("play " + e);
		}
	}


	private void stopSong()
	{
		if (mPlayer == null){
			return;
		}

		int pState = mPlayer.getState();

		// Only a started player is stopped.
		if (pState == Player.STARTED)
		{
			try
			{
				mPlayer.stop();
			}
			catch (Exception e)
			{
				System.out.println("stopSound " + e);
			}
		}
	}

	/**
	 * Spins until the player has left STARTED before closing it. Clearing the reference lets
	 * loadSong and stopSong see that no player exists.
	 */
	private void closeSong()
	{
		if (mPlayer != null)
		{	
			stopSong();	

			// wait until the player has left the started state
			while (mPlayer.getState() == Player.STARTED) 
			{
			}

			mPlayer.close();	
			mPlayer = null;
		}
	}

	/**
	 * The level uses VolumeControl's 0 to 100 scale.
	 */
	private void setVolume(int level)
	{
		VolumeControl volume;
		volume = (VolumeControl)mPlayer.getControl("VolumeControl");	
		volume.setLevel(level);
	}

	/**
	 * Reads numImages big-endian ints as sprite offsets, then copies the sprite bytes that follow
	 * into imageData. The copy runs from offsets[0] up to the fixed end offset in slot 143, so
	 * imageData[0] lines up with offsets[0]. Exceptions are swallowed, keeping whatever had been
	 * read.
	 */
	private void loadImageData(int[] imageOffsets, int numImages) throws Exception
	{
		DataInputStream dis = null;

		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream("img"));

			for (int i = 0; i < numImages; i++) 
			{
				imageOffsets[i] = dis.readInt();
			}

			imageOffsets[143] = 278199;

			// The byte count covers every sprite: the end offset minus the start of sprite 0.
			int numBytes = imageOffsets[143] - imageOffsets[0];
			imageData = new byte[numBytes];

			for (int i = 0; i < numBytes; i++) 
			{
				imageData[i] = dis.readByte();
			}
		}
		catch (Exception ex) 
		{	
		}

		try
		{
			dis.close();
		}
		catch (Exception ex) 
		{
		}
	}

	/**
	 * Decodes sprite imageNum from its byte range; sprite 5, for example, starts at offsets[5] -
	 * offsets[0] in imageData and is offsets[6] - offsets[5] bytes long. Returns null when
	 * decoding fails and runs the garbage collector after every call.
	 */
	private Image loadSprite(int imageNum)
	{
		try
		{
			return Image.createImage(imageData, imageOffsets[imageNum] - imageOffsets[0], imageOffsets[imageNum + 1] - imageOffsets[imageNum]);
		}
		catch (Exception ex) 
		{
			return null;
		}
		finally 
		{
			System.gc();
		}
	}

	/**
	 * Startup order matters. The high score and sound flag load first so later music checks see
	 * them. running is set so frameTick starts counting, and the ticker exists before any wait
	 * loop calls it. Menu text and sprites load next, and mode 9 then hands control to runMenu.
	 */
	private void loadResources()
	{
		g.setFont(font);

		loadHighScore();

		running = true;

		initTicker();

		g.setColor(palette[7]);
		g.fillRect(0, 0, 176, 200);

		try
		{
			menuStrings = loadMenuStrings();

			imageOffsets = new int[144];

			loadImageData(imageOffsets, 143);

			images = new Image[191];

			int sheetNum = 0;

			// Slots 0 to 19 take sheets 0 to 19, leaving sheetNum at 20.
			for (int sheetSlot = 0; sheetSlot < 20; sheetSlot++) 
			{	
				images[sheetSlot] = loadSprite(sheetNum);

				sheetNum++;

			}

			// sheetNum is raised before use, so sheet 97 lands in slot 21 and sheet 142 in slot
			// 66, and slot 20 gets nothing.
			for (int sheet = 97; sheet < 143; sheet++) 
			{
				try
				{
					sheetNum++;

					images[sheetNum] = loadSprite(sheet);
				}
				catch (Exception ex) 
				{
					System.out.println("errrorrr");
				}
			}

			// Cuts gem tiles into slots from 62 on, replacing the sheets 138 to 142 that were
			// loaded there.
			loadGemImages(images, 62);
		}
		catch (Exception ex) 
		{
			new StringBuffer().append("Error here: ").append(ex.toString()).toString();
		}

		mode = 9;
	}

	/**
	 * The gem sheet holds 8 rows by 10 columns of 12-pixel tiles. The tile at row r, column c goes
	 * to slot arrayOff + 10r + c, so with arrayOff 62 the tiles fill slots 62 to 141, and one more
	 * tile from pixel (120, 84) goes to slot 142. Slots 74 to 76 are then replaced by whole sheets
	 * 139 to 141, which drawPieceSprite draws over pieceA.
	 */
	private void loadGemImages(Image[] sprites, int arrayOff) 
	{
		try 
		{	
			Image gemSheet1 = loadSprite(138);

			for (int tileRow = 0; tileRow < 8; tileRow++) 
			{
				for (int tileCol = 0; tileCol < 10; tileCol++) 
				{
					Image tmpGem = Image.createImage(12, 12);
					Graphics tmpG = tmpGem.getGraphics();

					tmpG.drawRegion(gemSheet1, tileCol * 12, tileRow * 12, 12, 12, 0, 0, 0, 0);

					// Image.createImage(Image) gives an immutable copy, so the scratch tile can be
					// dropped.
					sprites[arrayOff] = Image.createImage(tmpGem);

					arrayOff++;
				}
			}
			
			Image fallingGem = Image.createImage(12, 12);
			Graphics fallingG = fallingGem.getGraphics();
			
			fallingG.drawRegion(gemSheet1, 120, 84, 12, 12, 0, 0, 0, 0);
			sprites[arrayOff] = Image.createImage(fallingGem);
			
			sprites[74] = loadSprite(139);
			sprites[75] = loadSprite(140);
			sprites[76] = loadSprite(141);
		} 
		catch (Exception ex) 
		{
			System.out.println("Exception thrown in loadGems() " + ex);
		}
		
		System.gc();
	}

	/**
	 * Loads the 11 stage sheets 9 + 11 * stage through 19 + 11 * stage into slots 9 to 19; stage 2
	 * gives sheets 31 to 41. The last stage, 7, ends at sheet 96, just below the sheets held in
	 * slots 21 onward.
	 */
	private void loadStageSprites(int stage) 
	{
		int startStageSheet = 9 + (stage * 11);

		try 
		{	
			for (int stageSheet = startStageSheet, stageSlot = 9; stageSheet <= 19 + (stage * 11); stageSheet++, stageSlot++) 
			{	
				images[stageSlot] = loadSprite(stageSheet);   
			}
		} 
		catch (Exception ex) 
		{	
			ex.getMessage();   
		}
	}

	/**
	 * Reloads one slot from the same stage block; slot 10 for stage 3 takes sheet 43.
	 */
	private void loadSpriteSlot(int stage, int spriteSlot) 
	{
		images[spriteSlot] = loadSprite(spriteSlot + (stage * 11));
	}

	/**
	 * Draws the logo centred on a black screen and shows it at once. loadResources later replaces
	 * mode 0 with 9.
	 */
	private void showSplash()
	{
		mode = 0;
		try
		{
			g.setColor(palette[0]);
			g.fillRect(0, 0, 176, 220);

			logo = Image.createImage("/logo.png");

			g.drawImage(logo, (176 - logo.getWidth()) / 2, 86, Graphics.TOP | Graphics.LEFT);

			flushGraphics();

			Thread.sleep(0);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Redraws the five menu strings on every pass, the selected one in palette[5], and loops until
	 * a selection changes mode.
	 */
	private void runMenu() 
	{                              
		while (mode == 9) 
		{
			g.setColor(palette[0]);

			g.fillRect(0, 0, 176, 220);

			for (int gfx = 0; gfx < 5; gfx++) 
			{
				g.setColor(palette[1]);

				if (menuIndex == gfx) 
				{
					g.setColor(palette[5]);
				}

				g.drawString(menuStrings[gfx], (176 - font.stringWidth(menuStrings[gfx])) / 2, 10 + (40 * gfx), Graphics.TOP | Graphics.LEFT);
			}

			flushGraphics();

			// Selecting an entry loads its block of dialogue texts, builds opponentLines from that
			// block and moves on to mode select.
			if ((keysDown & 0x8000000) != 0 || (keysDown & 0x200000) != 0)
			{	
				loadDialog(menuIndex);

				opponentLines = new String[]
				{
					texts[26], texts[27], texts[28], texts[29], texts[30],
					texts[31], texts[32], texts[33], texts[34],
				};

				mode = 1;	

				keysDown = 0;
			}
			else if ((keysDown & 0x80000000) != 0 || (keysDown & 0x40000) != 0)
			{
				// Up and down wrap between entries 0 and 4.
				if (menuIndex == 0)
				{
					menuIndex = 4;	
				}
				else 
				{
					menuIndex--;
				}

				keysDown = 0;
			}
			else if ((keysDown & 0x40000000) != 0 || (keysDown & 0x1000000) != 0)
			{
				if (menuIndex == 4) 
				{
					menuIndex = 0;
				} 
				else 
				{
					menuIndex++;	
				}

				keysDown = 0;
			} 
		}
	}

	/**
	 * The routines below block until keyPressed, called from the platform's event thread, changes
	 * keysDown, so this method cannot run on that thread.
	 */
	public final void runGame()
	{
		g = getGraphics();

		showSplash();

		loadResources();

		while (isRunning)
		{
			// Each case runs until its routine sets another mode. Battle (3) always runs
			// setupStage first, so both a restart and the next round rebuild the board.
			switch (mode) 
			{
				case 1:	
					runModeSelect();
					break;

				case 2:	
					runStageSelect();
					break;

				case 7:	
					runEnding();
					break;

				case 3:
					setupStage();
					runBattle();
					break;

				case 4:	
					runGameOver();
					break;

				case 5:	
					runStageResults();
					break;

				case 9:	
					runMenu();
					break;

				case 10:
					isRunning = false;
					break;	
			}
		}

		midlet.exit();
	}

	/**
	 * Plays a 32-frame title intro that any key skips after frame 4, then runs the menu. Left and
	 * right step through the play types and the sound toggle, select acts on the item, and the
	 * right soft key quits.
	 */
	private void runModeSelect()
	{
		int itemIndex = 0;
		int randNum = 0;
		Random rand = new Random();		

		softKeysActive = false;	

		String[] menuItems = {texts[13], texts[14], (soundEnabled) ? texts[15] : texts[16], texts[17],};

		if (soundEnabled)
		{
			try 	
			{
				playModeMusic();
			}
			catch (Exception ex)
			{
			}
		}

		if (rightSoftPressed)
		{
			midlet.exit();
			mode = 10;
			rightSoftPressed = false;
		}

		for (int logoTick = 0; logoTick < 32; logoTick++) 
		{
			int curTick = frameTick;

			// The first five frames ignore keys, so a press carried over from the previous screen
			// does not skip the intro.
			if (logoTick > 4 && keysDown != 0) 
			{
				keysDown = 0;
				break;
			}

			for (int row = 0; row <= lastRow; row++)
			{
				for (int col = 0; col <= lastColumn; col++)
				{
					g.drawImage(images[58], col * 64, row * 64, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.drawImage(images[57], (getWidth() - 133) / 2, 17, Graphics.TOP | Graphics.LEFT);

			if (logoTick > 22)
			{
				g.drawImage(images[55], 90, 17, Graphics.TOP | Graphics.LEFT);
			}
			else if (logoTick > 11) 
			{
				g.drawImage(images[56], 90, 17, Graphics.TOP | Graphics.LEFT);
			}

			flushGraphics();

			// Holds each intro frame until the next frameTick.
			while (curTick == frameTick) 
			{
				ticker.tick();
			}
		}

		while (mode == 1) 
		{
			for (int row = 0; row <= lastRow; row++)
			{
				for (int col = 0; col <= lastColumn; col++)
				{
					g.drawImage(images[58], row * 64, col * 64, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.drawImage(images[57], (getWidth() - 133) / 2, 17, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[55], 90, 17, Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[59], 24, 152, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[60], 140, 152, Graphics.TOP | Graphics.LEFT);	

			g.setColor(palette[2]);
			g.drawString(texts[19], (176 - font.stringWidth(texts[19])) / 2, 105, Graphics.TOP | Graphics.LEFT);	
			g.setColor(palette[1]);
			g.drawString(texts[19], (176 - font.stringWidth(texts[19])) / 2 + 1, 106, Graphics.TOP | Graphics.LEFT);

			g.setColor(palette[2]);
			g.drawString(highScore + "", (176 - font.stringWidth(highScore + "")) / 2, 133 + font.getHeight() - 26, Graphics.TOP | Graphics.LEFT);
			g.setColor(palette[1]);
			g.drawString(highScore + "", (176 - font.stringWidth(highScore + "")) / 2 + 1, 133 + font.getHeight() + 1 - 26, Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[61], 38, 185, Graphics.LEFT | Graphics.TOP);

			g.setColor(palette[2]);
			g.drawString(menuItems[itemIndex], (176 - font.stringWidth(menuItems[itemIndex])) / 2, 151, Graphics.LEFT | Graphics.TOP);

			g.setColor(palette[1]);
			g.drawString(menuItems[itemIndex], (176 - font.stringWidth(menuItems[itemIndex])) / 2 + 1, 152, Graphics.LEFT | Graphics.TOP);

			setHudText(0, ""); 

			setHudText(1, texts[20]);

			flushGraphics();

			// From here on, soft keys set their flags instead of keysDown bits.
			softKeysActive = true;

			if (rightSoftPressed) 
			{
				midlet.exit();
				mode = 10;
				rightSoftPressed = false;
			}
			else if ((keysDown & keyMasks[sequenceIndex]) != 0)
			{
				// next key of the secret sequence; the full sequence flips both flags
				if (sequenceIndex != keyMasks.length - 1)
				{
					sequenceIndex++;
				}
				else
				{
					if (!sequenceEntered)
					{
						sequenceEntered = !sequenceEntered;
						keepHighScore = !keepHighScore;
					}
					else
					{
						sequenceEntered = !sequenceEntered;
						keepHighScore = !keepHighScore;
					}

					// Back to the start, so the sequence can be entered again.
					sequenceIndex = 0;
				}
			}
			else if ((keysDown & 0x8000000) != 0 || (keysDown & 0x200000) != 0)
			{
				// Item 0 starts the single-board game and item 1 the series of rounds with a fresh
				// opponent order. Item 2 toggles sound and stays on this screen.
				sequenceIndex = 0;

				if (itemIndex == 0)
				{
					mode = 2;	
					gameType = 0;
					roundIndex = 0; 
				} 
				else if (itemIndex == 1)
				{
					mode = 2;
					gameType = 1;	

					// opponentOrder[0] is 0 and the duplicate check includes it, so a draw of 0 is
					// always repeated and slots 1 to 8 end as a shuffle of 1 to 8.
					for (int i = 1; i < 9; i++)
					{
						boolean used = true;
						while (used) 
						{
							used = false;

							// nextInt() % 9 lies between -8 and 8; flipping the sign gives 0 to 8.
							randNum = rand.nextInt() % 9;

							if (randNum < 0) 
							{
								randNum *= -1;	
							}

							for (int x = 0; x < i; x++)
							{
								if (opponentOrder[x] == randNum) 
								{
									used = true;
									break;
								}
							}
						}

						opponentOrder[i] = randNum;

					}

					// The last round always faces opponent 9.
					opponentOrder[9] = 9;

					if (sequenceEntered)
					{
						roundIndex = 9;
					}
					else
					{
						roundIndex = 1;	
					}
				}
				else if (itemIndex == 2)
				{	
					if (soundEnabled)
					{
						soundEnabled = false;
						stopSong();
					}
					else
					{
						soundEnabled = true;
						playModeMusic();	
					}
				}	

			}
			else if ((keysDown & 0x20000000) != 0 || (keysDown & 0x100000) != 0) 
			{	
				// Left and right wrap within items 0 to 2. Every key other than the next sequence
				// key resets sequenceIndex.
				itemIndex--;

				sequenceIndex = 0;

				if (itemIndex < 0) 
				{
					itemIndex = 2;
				}
			}
			else if ((keysDown & 0x10000000) != 0 || (keysDown & 0x400000) != 0)
			{
				itemIndex++;

				sequenceIndex = 0;	

				if (itemIndex > 2)
				{
					itemIndex = 0;	
				}
			}
			else if (keysDown != 0)
			{
				sequenceIndex = 0;
			}

			menuItems[2] = (soundEnabled) ? texts[15] : texts[16];

			// Keys are cleared on every pass, so each press acts once even while held.
			keysDown = 0;

		}

		try
		{
			if (soundEnabled) 
			{
				stopSong();
			}
		}
		catch (Exception ex)
		{
		}

		System.gc();
	}

	/**
	 * The portraits form a 4x2 grid. gridCol is the column (0 to 3) and gridRow the row (0 or 1),
	 * so stageNum = 1 + gridCol + 4 * gridRow. Column 2 of row 1 gives 7.
	 */
	private void runStageSelect()
	{
		// The cursor starts on stage 1. Each move changes stageNum by 1 or 4 and reloads slot 10
		// from that stage's sheet block.
		int gridCol = 0, gridRow = 0;

		stageNum = 1;
		loadSpriteSlot(stageNum - 1, 10);

		playModeMusic();

		// Waits until every key is released, so the select press that opened this screen does not
		// also choose a stage.
		while (keysDown != 0) 
		{
			ticker.tick();
		}

		while (true)
		{
			g.setColor(palette[0]);
			g.fillRect(0, 0, 176, 200);

			for (int row = 0; row <= lastColumn; row++) 
			{
				for (int col = 0; col <= lastRow; col++)
				{
					g.drawImage(images[58], row * 64, col * 64, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setColor(palette[1]);
			g.fillRect(17, 13, 141, 18);

			g.setColor(palette[2]);
			g.drawString(texts[35], (176 - font.stringWidth(texts[35])) / 2, 16, Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[10], 50, 7, Graphics.TOP | Graphics.LEFT);

			g.setColor(palette[1]);
			g.drawString(characterNames[stageNum - 1], 58, 50 + (font.getHeight() / 2) + 93 - 10, Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[33], 8, 115, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[34], 48, 115, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[35], 88, 115, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[36], 128, 115, Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[37], 8, 155, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[38], 48, 155, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[39], 88, 155, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[40], 128, 155, Graphics.TOP | Graphics.LEFT);

			g.setColor(palette[2]);
			// Two offset rectangles draw a 2-pixel cursor around the grid cell; column 2, row 1
			// starts at x 88, y 155.
			g.drawRect(8 + gridCol * 40, 126 + gridRow * 40 - 11, 38, 38);
			g.drawRect(8 + gridCol * 40 + 1, 126 + gridRow * 40 - 10, 38, 38);

			setHudText(0, texts[22]);
			setHudText(1, soundEnabled ? texts[15] : texts[16]);

			flushGraphics();

			// The right soft key toggles sound, and continue skips the rest of the pass, leaving
			// keysDown as it is.
			if (rightSoftPressed)
			{
				if (soundEnabled)
				{
					stopSong();
					soundEnabled = false;
					setHudText(0, texts[22]);
					setHudText(1, texts[16]);
				}
				else
				{
					setHudText(0, texts[22]);
					setHudText(1, texts[15]);
					soundEnabled = true;
					playModeMusic();
				}

				rightSoftPressed = false;
				continue;
			} 

			if (leftSoftPressed)
			{
				mode = 1;
				leftSoftPressed = false;
				break;
			}

			if ((keysDown & 0x8000000) != 0 || (keysDown & 0x200000) != 0) 
			{
				mode = 3;	
				keysDown = 0;	
				break;
			}

			if ((keysDown & 0x80000000) != 0 || (keysDown & 0x40000) != 0)
			{
				if (gridRow != 0)
				{
					gridRow--;
					stageNum = stageNum - 4;
					loadSpriteSlot(stageNum - 1, 10);	
				}
			} 
			else if ((keysDown & 0x40000000) != 0 || (keysDown & 0x1000000) != 0)
			{	
				if (gridRow != 1)
				{
					gridRow++;
					stageNum = stageNum + 4;
					loadSpriteSlot(stageNum - 1, 10);	
				}
			}
			else if ((keysDown & 0x20000000) != 0 || (keysDown & 0x100000) != 0)
			{
				if (gridCol != 0) 
				{
					gridCol--;
					stageNum--;
					loadSpriteSlot(stageNum - 1, 10);	
				}	
			}
			else if ((keysDown & 0x10000000) != 0 || (keysDown & 0x400000) != 0)
			{
				if (gridCol != 3)
				{
					gridCol++;
					stageNum++;
					loadSpriteSlot(stageNum - 1, 10);
				} 
			}
			else
			{
				// With no direction or select key held, the pass ends here and keysDown keeps its
				// bits.
				continue;
			}

			keysDown = 0;
		}

		try
		{
			if (soundEnabled) 
			{
				stopSong();
			}
		}
		catch (Exception ex) 
		{
		}

		// A new run starts with zero score, chain, colour group and time.
		score = maxCombo = bestColorGroup = totalTime = 0;
	}

	/**
	 * Records the run's best values, then slides the game-over image down the well. In the second
	 * game type it also shows the opponent's line. A countdown from 9 follows: select restarts the
	 * stage with score 0, any other key speeds the count, and going below 0 updates the high score
	 * and returns to mode select.
	 */
	private void runGameOver() 
	{     	
		int tickcount = 0;
		boolean blink = true; 

		endTick = frameTick;	
		// Adds this stage's time, in frames divided by 10, to the run total.
		totalTime += (endTick - startTick) / 10;

		if (gameType == 0) 
		{
			if (bestScores[0] < score)
			{
				bestScores[0] = score;
			}
			if (bestScores[1] < maxCombo ) 
			{
				bestScores[1] = maxCombo;
			}
			if (bestScores[2] < bestColorGroup) 
			{
				bestScores[2] = bestColorGroup;
			}
		}
		else 
		{
			if (bestScores[3] < score) 
			{
				bestScores[3] = score;
			}
			if (bestScores[4] < maxCombo)
			{
				bestScores[4] = maxCombo;
			}
			if (bestScores[5] < bestColorGroup) 
			{
				bestScores[5] = bestColorGroup;
			}
		}

		setHudText(0, "");

		g.setColor(palette[8]);
		g.fillRect(75, 41, 76, 93);
		g.drawImage(images[19], 75, 40, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 10; i++)
		{
			int curTickCount = frameTick;

			g.setColor(palette[0]);
			g.fillRect(1, 1, 71, 155);
			for (int x = 0; x < 6; x++)
			{
				for (int y = 0; y < 28; y++) 
				{
					if (board[x][y] != null)
					{
						drawPieceSprite(board[x][y], 1);
					}
				}
			}

			// The image slides from y 1 to y 61 over ten frames, because i * 200 / 30 reaches 60
			// at i = 9.
			g.drawImage(images[43], 1, 0 + 1 + ((i * 200) / 30), Graphics.TOP | Graphics.LEFT);

			flushGraphics();

			while (curTickCount == frameTick) 
			{
				ticker.tick();
			}
		}

		// Holds the last frame for two seconds.
		try{Thread.sleep(2000);}catch(Exception ex){}

		if (rightSoftPressed) 
		{
			if (soundEnabled)
			{
				soundEnabled = false;
				stopSong();
				setHudText(0, "");
				setHudText(1, texts[16]);

			}
			else
			{
				playModeMusic();
				soundEnabled = true;
				setHudText(0, "");
				setHudText(1, texts[15]);
			}

			rightSoftPressed = false;
		}

		// In the second game type the opponent's tiles, image and wrapped dialogue line follow the
		// slide.
		if (gameType == 1)
		{
			while (rightSoftPressed) 
			{
				if (soundEnabled == false)
				{
					soundEnabled = true;
					playModeMusic();
					setHudText(0, "");
					setHudText(1, texts[15]);

				}
				else 
				{
					soundEnabled = false;
					stopSong();

					setHudText(0, "");
					setHudText(1, texts[16]);
				}

				rightSoftPressed = false;
			}

			try
			{
				if (soundEnabled)
				{
					playModeMusic();
				}
			}
			catch (Exception ex) 
			{
			} 

			g.setColor(palette[8]);
			g.fillRect(0, 0, 176, 200);

			for (int i = 0; i < 5; i++)
			{
				// Five tiles, 43 pixels apart, fill the top and bottom strips with the opponent's
				// tile (slot opponent minus 1).
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);

				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);
			}

			g.drawImage(images[19], 25, 40, Graphics.TOP | Graphics.LEFT);

			if (opponentOrder[roundIndex] == 9) 
			{
				g.drawImage(images[21], 88, 33, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Opponents 1 to 8 load their image into slot 18 from their stage block; opponent
				// 9 uses slot 21.
				loadSpriteSlot(opponentOrder[roundIndex] - 1, 18);
				g.drawImage(images[18], 95, 40, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(palette[0]);

			g.fillRect(2, 110, 172, 86);
			g.setColor(palette[1]);

			g.drawRect(2, 110, 172, 86);

			wrapLines = wrapText(opponentLines[opponentOrder[roundIndex] - 1], 172);

			for (int i = wrapLines.length - 1; i >= 0; i--)
			{
				// The last line is drawn at 196 minus half the spare height of the 86-pixel box,
				// and each earlier line one font height higher. Two lines at font height 14 land
				// at y 153 and y 167.
				g.drawString(wrapLines[i], (176 - font.stringWidth(wrapLines[i])) / 2, 196 - (86 - (font.getHeight() * wrapLines.length)) / 2 - (wrapLines.length - 1 - i) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}	

			flushGraphics();
		}

		// Leaves at once unless a soft key is pending. The right soft key toggles sound, and the
		// left soft key sets mode 1 and leaves.
		while (true)
		{
			if (leftSoftPressed)
			{
				mode = 1;
				leftSoftPressed = false;
				break;
			}

			if (!rightSoftPressed)
			{
				break;
			}

			if (soundEnabled == false) 
			{
				playModeMusic();
				soundEnabled = true;
				setHudText(0, "");
				setHudText(1, texts[15]);
			}
			else
			{
				stopSong();
				soundEnabled = false;
				setHudText(0, "");
				setHudText(1, texts[16]);
			}

			rightSoftPressed = false;
		}	

		// countdown runs from 9 down to 0. Its digit image is slot 23 + countdown - 1: slot 31 for
		// 9 and slot 22 for 0.
		int countdown = 9;

		while (true) 
		{
			// wait for all keys to be released
			if (keysDown != 0) 
			{
				ticker.tick();
				continue;
			}

			int curTickCount = frameTick;

			// Redraws only on every fifth pass. blink alternates two images on each redraw: slots
			// 9 and 10 while the count is above 4, then slots 11 and 12.
			if (tickcount % 5 == 0)
			{
				g.setColor(palette[8]);
				g.fillRect(0, 0, 176, 200);

				if (gameType == 0) 
				{
					for (int i = 0; i < 5; i++)
					{
						g.drawImage(images[0 + (stageNum - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);
						g.drawImage(images[0 + (stageNum - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);
					}
				} 
				else 
				{
					for (int i = 0; i < 5; i++) 
					{
						g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);

						g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (countdown > 4)
				{
					if (blink)
					{
						g.drawImage(images[9], 22, 66, Graphics.TOP | Graphics.LEFT);
						blink = false;
					}
					else 
					{
						g.drawImage(images[10], 22, 66, Graphics.TOP | Graphics.LEFT);
						blink = true;
					}
				}
				else if (countdown > 0)
				{
					if (blink)
					{
						g.drawImage(images[11], 22, 66, Graphics.TOP | Graphics.LEFT);
						blink = false;
					}
					else
					{
						g.drawImage(images[12], 22, 66, Graphics.TOP | Graphics.LEFT);
						blink = true;
					}
				}
				else
				{
					g.drawImage(images[19], 22, 66, Graphics.TOP | Graphics.LEFT);
				}

				g.drawImage(images[32], 35, 40, Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[23 + (countdown - 1)], 99, 70, Graphics.TOP | Graphics.LEFT);
				flushGraphics();
			}

			while (curTickCount == frameTick) 
			{
				ticker.tick();
			}

			// The count drops after about ten frames; a key press below drops it at once.
			if (tickcount >= 10)
			{
				tickcount = 0;
				countdown--;
			}

			tickcount++;	

			// Select restarts the same stage with the score cleared.
			if ((keysDown & 0x8000000) != 0 || (keysDown & 0x200000) != 0)
			{
				score = 0;

				mode =3;
				break;
			}

			if (rightSoftPressed) 
			{
				if (soundEnabled == false)
				{
					playModeMusic();
					soundEnabled = true;
					setHudText(0, "");
					setHudText(1, texts[15]);
				}
				else
				{

					stopSong();
					soundEnabled = false;
					setHudText(0, "");
					setHudText(1, texts[16]);

				}

				rightSoftPressed = false;
			}
			else if (keysDown != 0) 
			{
				// Any other key skips ahead one count.
				tickcount = 0;
				countdown--;
				keysDown = 0;
			}

			if (countdown >= 0) 
			{
				continue;
			}

			// The high score is only kept while keepHighScore is true, and the key sequence flips
			// that flag.
			if ((keepHighScore) && (score > highScore)) 
			{
				highScore = score;
			}
			mode = 1;
			break;
		}

		System.gc();
	}

	/**
	 * Tallies a won stage. A short clear animation plays, then three pages of labelled values,
	 * three seconds each, then the next opponent's dialogue unless this was round 9. After that
	 * comes the next round (mode 3), or after round 9 the run's best values, the high score and
	 * the ending (mode 7).
	 */
	private void runStageResults() 
	{
		int textY = 0, labelIndex = 0;
		int maxColor = 0;

		int scoreTime = 0, timeBon = 0, stageBonus = 0;

		try 
		{
			if (soundEnabled) 
			{
				playModeMusic();
			}
		}
		catch (Exception ex) 
		{
		}

		// Stage time in frames divided by 10, from the battle's start to the win.
		scoreTime = (endTick - startTick) / 10;
		totalTime += scoreTime;

		setHudText(0, "");
		setHudText(1, "");

		g.setColor(palette[8]);
		g.fillRect(75, 40, 76, 93);
		g.drawImage(images[18], 75, 40, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 10; i++)
		{
			int curTickCount = frameTick;

			g.setColor(palette[1]);
			g.drawLine(0, 0, 72, 0);
			g.setColor(palette[0]);

			g.fillRect(1, 1, 72, 155);

			for (int x = 0; x < 6; x++)
			{
				for (int y = 0; y < 28; y++) 
				{
					if (board[x][y] != null)
					{
						drawPieceSprite(board[x][y], 1);
					}
				}
			}

			g.drawImage(images[42], 1, 0 + 1 + ((i * 200) / 30), Graphics.TOP | Graphics.LEFT);

			flushGraphics();

			while (curTickCount == frameTick) 
			{
				ticker.tick();
			}
		}

		try{Thread.sleep(2000);}catch(Exception ex){}

		// Bonuses: stage (roundIndex + 2) * 1000; time (180 - time) * 100, not below 0; longest
		// chain * 500; largest colour group * 100. Round 3 won in 95 with a chain of 2 and a group
		// of 9 gives 5000 + 8500 + 1000 + 900 = 15400.
		stageBonus = (roundIndex + 2) * 1000;	

		timeBon = (180 - scoreTime) * 100;
		if (timeBon < 0)
		{
			timeBon = 0;	
		}

		g.setColor(palette[8]);
		g.fillRect(0, 0, 176, 200);

		for (int i = 0; i < 5; i++)
		{
			g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);

		}

		int[] labelWidths = new int[10];
		labelWidths[0] = font.stringWidth(texts[36]);
		labelWidths[1] = font.stringWidth(texts[37]);
		labelWidths[2] = font.stringWidth(texts[38]);
		labelWidths[3] = font.stringWidth(texts[39]);
		labelWidths[4] = font.stringWidth(texts[40]);
		labelWidths[5] = font.stringWidth(texts[41]);
		labelWidths[6] = font.stringWidth(texts[41]);
		labelWidths[7] = font.stringWidth(texts[42]);
		labelWidths[8] = font.stringWidth(texts[43]);
		labelWidths[9] = font.stringWidth(texts[44]);

		for (int c = 0; c < 4; c++)
		{
			if (colorBest[c] > maxColor)
			{
				maxColor = colorBest[c];
			}
		}

		int comboBonus = roundMaxCombo * 500;
		int colorBonus = maxColor * 100;
		int stageTotal = stageBonus + timeBon + comboBonus + colorBonus;

		score += stageTotal;

		// Ten values spread over three pages of 3, 3 and 4 rows. pos walks through values and
		// labelWrapped across all the pages.
		int[] rowsPerPage =
		{
			3, 3, 4,
		};

		int[] values =
		{
			stageBonus, scoreTime, timeBon, comboBonus, colorBonus, stageTotal,
			score, roundMaxCombo, totalTime, maxColor,
		};

		int pos = 0;

		// labels wider than the panel are wrapped onto several lines
		boolean[] labelWrapped = new boolean[10];

		labelIndex = 36;

		for (int j = 0; j < 10; j++)
		{
			// Labels wider than 88 pixels take extra lines, which the panel height below allows
			// for.
			if (labelWidths[j] > 88)
			{
				labelWrapped[j] = true;
			}
			else
			{
				labelWrapped[j] = false;
			}
		}

		for (int k = 0; k < 3; k++)
		{
			g.setColor(palette[8]);
			g.fillRect(0, 0, 176, 200);

			for (int i = 0; i < 5; i++)
			{
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);

				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);

			}

			int wrappedCount = 0; 

			for (int l = pos; l < pos + rowsPerPage[k]; l++)
			{
				if (labelWrapped[l]) 
				{
					wrappedCount++;	
				}
			}

			// Each row needs a label line and a value line, plus one extra line per wrapped label
			// and 10 pixels of margin. Three rows with one wrapped label at font height 14 give 7
			// * 14 + 10 = 108, so the panel sits at y 46.
			int len = (((rowsPerPage[k] * 2) + wrappedCount) * font.getHeight() + 10);

			int panelY = (200 - len) / 2;

			g.setColor(palette[0]);
			g.fillRect(0, panelY, 93, len);
			g.setColor(palette[1]);
			g.drawRect(0, panelY, 93, len);

			g.drawImage(images[18], 99, 66, Graphics.TOP | Graphics.LEFT);

			textY = panelY + 2;

			int pageEnd = pos + rowsPerPage[k];

			for (int j = pos; j < pageEnd; j++) 
			{
				if (labelWrapped[j]) 
				{
					String[] labelLines = wrapText(texts[labelIndex], 88);
					for (int l = 0; l < labelLines.length; l++) 
					{
						g.drawString(labelLines[l], 2, textY, Graphics.TOP | Graphics.LEFT);
						textY += font.getHeight();
					}
				} 
				else 
				{
					g.drawString(texts[labelIndex], 2, textY, Graphics.TOP | Graphics.LEFT);
					textY += font.getHeight();
				}

				// Values 1 and 8 are the stage and run times, drawn as minutes and seconds. The
				// rest are plain numbers whose last digit ends near x 80.
				if (pos == 1 || pos == 8)
				{
					drawNumber(values[pos], 80, textY, 1);
				}
				else
				{
					drawNumber(values[pos], 80, textY, 0);
				}

				textY += font.getHeight();

				pos++; 
				labelIndex++;

				// Rows 5 and 6 share the label texts[41], matching labelWidths[5] and labelWidths[6].
				if (pos == 6) 
				{
					labelIndex--;
				}
			}

			flushGraphics();

			try{Thread.sleep(3000);}catch(Exception ex){}
		}

		if (roundIndex != 9) 
		{
			g.setColor(palette[8]);
			g.fillRect(0, 0, 176, 200);

			for (int i = 0; i < 5; i++) 
			{
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);
			}

			g.drawImage(images[18], 25, 15, Graphics.TOP | Graphics.LEFT);

			if (opponentOrder[roundIndex] == 9)
			{
				g.drawImage(images[21], 116, 20, Graphics.TOP | Graphics.LEFT);
			} 
			else 
			{
				loadSpriteSlot(opponentOrder[roundIndex] - 1, 19);
				g.drawImage(images[19], 95, 15, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(palette[0]);

			g.fillRect(2, 110, 172, 86);
			g.setColor(palette[1]);

			g.drawRect(2, 110, 172, 86);

			String[] lines = wrapText(opponentLines[stageNum - 1], 172);

			for (int i = lines.length - 1; i >= 0; i--)
			{
				g.drawString(lines[i], (176 - font.stringWidth(lines[i])) / 2, 196 - (86 - (font.getHeight() * lines.length)) / 2 - (lines.length - 1 - i) * font.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
			}	

			flushGraphics();

			try{Thread.sleep(3000);}catch(Exception ex){}
		}

		// Rounds run up to index 9; reaching 10 ends the run.
		roundIndex++;

		if (roundIndex < 10)
		{
			if (soundEnabled) 
			{
				try
				{
					stopSong();
				}
				catch (Exception ex) 
				{
				}
			}

			mode = 3;
		}
		else
		{
			// The same best-value update as in runGameOver, since a finished run never passes
			// through game over.
			if (gameType == 0) 
			{
				if (bestScores[0] < score)
				{
					bestScores[0] = score;
				}
				if (bestScores[1] < maxCombo ) 
				{
					bestScores[1] = maxCombo;
				}
				if (bestScores[2] < bestColorGroup) 
				{
					bestScores[2] = bestColorGroup;
				}
			}
			else 
			{
				if (bestScores[3] < score) 
				{
					bestScores[3] = score;
				}
				if (bestScores[4] < maxCombo)
				{
					bestScores[4] = maxCombo;
				}
				if (bestScores[5] < bestColorGroup) 
				{
					bestScores[5] = bestColorGroup;
				}
			}

			if ((keepHighScore) && (score > highScore)) 
			{
				highScore = score;
			}
			mode = 7;
		}

		System.gc();
	}

	/**
	 * Shows the closing text and image until a soft key or a select key is pressed, then returns
	 * to mode select. The loop does not wait for frames, so it redraws continuously.
	 */
	private void runEnding() 
	{
		System.out.println("ending sequence");

		boolean waiting = true;
		int row = 0, col = 0;

		setHudText(1, texts[21]);

		while (waiting)
		{

			for (col = 0; col <= lastRow; col++)
			{
				for (row = 0; row <= lastColumn; row++)
				{
					g.drawImage(images[58], col * 64, row * 64, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setColor(palette[1]);
			g.drawString(texts[45], (176 - font.stringWidth(texts[45])) / 2, 50,Graphics.TOP | Graphics.LEFT);
			g.setColor(palette[2]);
			g.drawString(texts[45], (176 - font.stringWidth(texts[45])) / 2, 50 + 1,Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[18], 50, 66, Graphics.TOP | Graphics.LEFT);

			flushGraphics();

			if (leftSoftPressed || rightSoftPressed || (keysDown & 0x200000) != 0 || (keysDown & 0x8000000) != 0) 
			{
				mode = 1;
				leftSoftPressed = false;
				rightSoftPressed = false;

				waiting = false;
			}			
		}        
	}

	/**
	 * In the second game type, first shows both characters' names with VS and waits for select.
	 * Then it draws the play area (the well at the left, the preview box, the score), loads the
	 * stage's sprite sheets, and sets up an empty 6 by 28 board, fresh counters and a new preview
	 * pair.
	 */
	private void setupStage()
	{
		setHudText(0, "");

		if (gameType == 1)
		{
			setHudText(1, "");

			g.setColor(palette[8]);
			g.fillRect(0, 0, 176, 200);

			for (int i = 0; i < 5; i++)
			{
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 , Graphics.TOP | Graphics.LEFT);

				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163, Graphics.TOP | Graphics.LEFT);

			}

			g.drawImage(images[10], 17, 7, Graphics.TOP | Graphics.LEFT);

			if (opponentOrder[roundIndex] == 9) 
			{
				g.drawImage(images[21], 99, 100, Graphics.TOP | Graphics.LEFT);
			} 
			else 
			{
				loadSpriteSlot(opponentOrder[roundIndex] - 1, 10);
				g.drawImage(images[10], 83, 100, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(palette[1]);

			g.drawString(characterNames[stageNum - 1], (88 - font.stringWidth(characterNames[stageNum - 1])) / 2 + 58 + 17, 77 ,Graphics.TOP | Graphics.LEFT);
			g.drawString(characterNames[opponentOrder[roundIndex] - 1], (88 - font.stringWidth(characterNames[opponentOrder[roundIndex] - 1])) / 2, 123, Graphics.TOP | Graphics.LEFT);

			g.setColor(palette[5]);
			g.drawString("VS", (176 - font.stringWidth("VS")) / 2, 100, Graphics.TOP | Graphics.LEFT);

			flushGraphics();

			// Spins until a select key is held, discarding soft-key presses meanwhile.
			do
			{
				if (leftSoftPressed)
				{
					leftSoftPressed = false;
				}

				if (rightSoftPressed)
				{
					rightSoftPressed = false;
				}
			}
			while ((keysDown & 0x8000000) == 0 && (keysDown & 0x200000) == 0);
		}

		setHudText(0, texts[23]);

		g.setColor(palette[8]);
		g.fillRect(0, 0, 176, 200);	

		if (gameType == 0)
		{
			System.out.println("Game Type 0");
			for (int i = 0; i < 5; i++)
			{
				g.drawImage(images[0 + (stageNum - 1)], i * 43 , 0 ,Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[0 + (stageNum - 1)], i * 43, 163,Graphics.TOP | Graphics.LEFT);
			}
		}
		else 
		{
			for (int i = 0; i < 5; i++)
			{
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43 , 0 ,Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[0 + (opponentOrder[roundIndex] - 1)], i * 43, 163,Graphics.TOP | Graphics.LEFT);
			}
		}

		g.drawImage(images[54], 68, 159 ,Graphics.TOP | Graphics.LEFT);

		g.setColor(palette[0]);
		g.fillRect(0, 0, 73, 156);	
		g.setColor(palette[1]);
		g.drawRect(0, 0, 73, 156);

		g.setColor(palette[0]);
		g.fillRect(84, 0, 20, 32);	
		g.setColor(palette[1]);
		g.drawRect(84, 0, 21, 32);

		loadStageSprites(stageNum - 1);

		board = new Gem[6][28];

		for(int x = 0; x < 6; x++)
		{
			for(int y = 0; y < 28; y++)
			{
				board[x][y] = null;
			}
		}

		// 28 means column 3 is empty.
		highestRow = 28;

		animStep = 0;
		comboLevel = 0;
		dropsDone = 0;

		anyCleared = false;

		roundMaxCombo = 0;

		for (int u = 0; u < 4; u ++)
		{
			colorBest[u] = 0;
		}

		// The first preview pair, which runBattle turns into the falling pair.
		pieces[0] = new Gem();
		pieces[1] = new Gem();

		drawPreview(pieces[0], 0);
		drawPreview(pieces[1], 1);

		drawComboAnim();

		drawScore();

		if (gameType == 1)
		{
			timeLeft = 1200;
			attackCharge = 0;	

			// The opponent image is slot 32 + opponent (sheet 108 + opponent), right-aligned at
			// the screen edge.
			g.drawImage(images[108 + opponentOrder[roundIndex] - 76], 176, 0, Graphics.TOP | Graphics.RIGHT);

			drawAttackBar();
		}

		flushGraphics();

		System.gc();
	}

	/**
	 * Runs one battle. Each frame waits for frameTick, moves the pair down on schedule, applies
	 * input, and every fifth frame updates the side animation. The left soft key pauses. The loop
	 * ends when updateDrop (4), scoreClears (5) or a quit from pause (1) changes mode.
	 */
	private void runBattle()
	{
		int phase = 0;
		int ticks = 0;

		comboStreak = 0;
		roundMaxCombo = 0;
		groupsThisTurn = 0;
		perfectCount = 0;
		halfScoreFlag = false;
		comboLevel = 0;
		roundPoints = 0;
		pendingGarbage = 0;
		clearedCount = 0;
		clearedTotal = 0;
		timeLeft = 1200;
		attackCharge = 0;

		pieceA = pieces[0];
		pieceB = pieces[1];

		// Row 15 is the topmost drawn row and the cell in column 3 that updateDrop checks for game
		// over.
		pieceA.row = 15;

		pieces[0] = new Gem();
		pieces[1] = new Gem();

		// A preview pair never holds two state-7 gems; the second becomes an ordinary one.
		if ((pieces[0].state == 7) && (pieces[1].state == 7)) 
		{
			pieces[1].state = 0;
		}

		drawPreview(pieces[0], 0);
		drawPreview(pieces[1], 1);

		// Stage time is measured from here to endTick.
		startTick = frameTick;

		try
		{
			if (soundEnabled) 
			{
				playModeMusic();
			}
		}
		catch (Exception ex) 
		{
		}

		while (mode == 3) 
		{
			if (soundEnabled)
			{
				setHudText(1, texts[15]);
			}
			else 
			{
				setHudText(1, texts[16]);
			}

			int curTickCount = frameTick;

			while (curTickCount == frameTick) 
			{
				ticker.tick();
			}

			roundScore = 0;

			updateDrop();

			// No input is applied once updateDrop has ended the game.
			if (mode != 4) 
			{
				handleInput();
			}
			++ticks;

			// Every fifth frame, rescans column 3 for its top gem and steps the side animation.
			if (ticks >= 5) 
			{
				highestRow = 28;
				for (int y = 0; y < 28; y++) 
				{
					if (board[3][y] != null)
					{
						if (highestRow > y)
						{
							highestRow = y;
						}

						break;
					}
				}

				drawComboAnim();

				ticks = 0;
			}

			if (gameType == 1) 
			{
				// In the second game type the opponent's charge grows each frame by that
				// opponent's rate.
				attackCharge += attackRates[opponentOrder[roundIndex]][0];        
			}

			// phase alternates between 0 and 1 and picks which routine redraws state-7 gems this
			// frame.
			drawFallingGems(phase % 2);

			phase++;

			if (phase > 1)
			{
				phase = 0;
			}

			// Pause: blanks the well, shows the pause text and soft-key labels, and stops the
			// music. Setting running false stops frameTick until play resumes.
			if (leftSoftPressed) 
			{
				g.setColor(palette[7]);

				g.fillRect(1, 1, 72, 155);

				g.setColor(palette[1]);
				g.drawRect(0, 0, 73, 156);
				g.drawString(texts[23], (72 - font.stringWidth(texts[23])) / 2, ((156 - font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

				setHudText(0, texts[22]);
				setHudText(1, texts[21]);

				running = false;

				stopSong();

				flushGraphics();	

				leftSoftPressed = false;
			}

			if (rightSoftPressed)
			{
				if (soundEnabled) 
				{
					try 
					{
						stopSong();
						soundEnabled = false;

						setHudText(1, texts[16]);
					}

					catch (Exception ex) 
					{
					}

				}
				else 
				{
					try 
					{
						playModeMusic();
						soundEnabled = true;

						setHudText(1, texts[15]);
					}
					catch (Exception ex) 
					{
					}

				}

				rightSoftPressed = false;

				flushGraphics();
			}

			// paused
			while (!running)
			{
				// While paused, the loop spins on the soft-key flags. Right quits to mode select;
				// left redraws the board and resumes, restarting music if sound is on.
				if (rightSoftPressed)
				{
					mode = 1;
					rightSoftPressed = false;
					running = true;
				}
				else if (leftSoftPressed) 
				{
					g.setColor(palette[0]);
					g.fillRect(0, 0, 73, 156);	
					g.setColor(palette[1]);
					g.drawRect(0, 0, 73, 156);

					for (int x = 0; x < 6; x++)
					{
						for (int y = 0; y < 28; y++) 
						{
							if (board[x][y] != null)
							{
								drawPieceSprite(board[x][y], 1);
							}
						}
					}

					setHudText(0, texts[23]);
					songHold = false;

					try 
					{
						if (soundEnabled && (songHold == false)) 
						{
							setHudText(1, texts[15]);

							playModeMusic();
						}
						else
						{
							setHudText(1, texts[16]);

							stopSong();
						}
					}
					catch (Exception ex) 
					{
					}

					flushGraphics();

					running = true;

					leftSoftPressed = false;
				}
			}
		}

		try
		{
			if (soundEnabled)
			{
				stopSong();
			}
		}
		catch (Exception ex)
		{
		}

		System.gc();
	}

	/**
	 * Draws one gem at its cell: x = 1 + 12 * col and y = 12 * row - 181, so row 15 lands at y -1
	 * and row 27 at y 143, inside the 156-pixel well. Rows above 15 are skipped. With validDraw 0,
	 * an overlay from slots 74 to 76 is drawn on top, which handleInput uses for pieceA.
	 */
	private static void drawPieceSprite(Gem p, int validDraw)
	{
		int x = 1 + p.col * 12;
		int y = 12 * (p.row - 22) + 11 + 72;
		int state = p.state;

		if (p.row < 15) 
		{
			return;
		}

		// Colour c owns 16 slots starting at 79 + 16 * (c - 2). State 0 uses the first slot, state
		// 6 the next, state 8 variants the slots from 86, and other states slot 81 + state - 1 in
		// the block; colour 3 in state 0 is slot 95. A state-7 gem always uses slot 77, whatever
		// its colour.
		if (state == 0)
		{
			g.drawImage(images[79 + ((p.color - 2) * 16)], x, y, Graphics.TOP | Graphics.LEFT);

			if (validDraw == 0) 
			{
				g.drawImage(images[74], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == 6)
		{
			g.drawImage(images[80 + ((p.color - 2) * 16)], x, y, Graphics.TOP | Graphics.LEFT);

			if (validDraw == 0)
			{
				g.drawImage(images[75], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == 7)
		{
			g.drawImage(images[77], x, y, Graphics.TOP | Graphics.LEFT);

			if (validDraw == 0) 
			{
				g.drawImage(images[76], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (state == 8)
		{
			g.drawImage(images[86 + ((p.color - 2) * 16) + p.variant - 1], x, y, Graphics.TOP | Graphics.LEFT);
		}
		else 
		{
			g.drawImage(images[81 + (state - 1) + ((p.color - 2) * 16)], x, y, Graphics.TOP | Graphics.LEFT);
		}  

		g.setColor(palette[1]);
		g.drawRect(0, 0, 36, 12);
		g.drawRect(48, 0, 25, 12);

		// The warning box shows the queued garbage: palette[3] for 1 to 10 gems, palette[5] up to
		// 30, palette[2] beyond that. Every cell redraw repaints it along with the two frames at
		// the top.
		if (pendingGarbage > 0) 
		{
			if (pendingGarbage <= 10) 
			{
				g.setColor(palette[3]);
			}
			else if (pendingGarbage <= 30) 
			{
				g.setColor(palette[5]);
			}
			else 
			{
				g.setColor(palette[2]);
			}
			g.fillRect(1, 1, 35, 11);
		}
	}

	/**
	 * Places the cell like drawPieceSprite but draws only state-7 gems, then repaints the same
	 * frames and warning box.
	 */
	private static void drawNextPiece(Gem p, int validDraw)
	{
		int x = 1 + p.col * 12;
		int y = 12 * (p.row - 22) + 11 + 72;
		int state = p.state;

		if (p.row < 15) 
		{
			return;	
		}

		if (state == 7)
		{
			g.drawImage(images[77], x, y, Graphics.TOP | Graphics.LEFT);

			if (validDraw == 0) 
			{
				g.drawImage(images[76], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(palette[1]);
		g.drawRect(0, 0, 36, 12);
		g.drawRect(48, 0, 25, 12);

		if (pendingGarbage > 0)
		{
			if (pendingGarbage <= 10)
			{
				g.setColor(palette[3]);
			}
			else if (pendingGarbage <= 30)
			{
				g.setColor(palette[5]);
			}
			else 
			{
				g.setColor(palette[2]);
			}
			g.fillRect(1, 1, 35, 11);
		}
	}

	/**
	 * Preview slot 0 is drawn at y 6 and slot 1 at y 18, each cleared first. States other than 0,
	 * 6 and 7 leave the cell blank.
	 */
	private static void drawPreview(Gem p, int prev)
	{
		int state = p.state;
		int pos;

		if (prev == 0) 
		{
			pos = 6;
		}
		else
		{
			pos = 18;
		}

		g.setColor(palette[0]);
		g.fillRect(89, pos, 12, 12);

		if (state == 6)
		{
			g.drawImage(images[80 + ((p.color - 2) * 16)], 89, pos, Graphics.TOP | Graphics.LEFT);
		}
		else if (state == 0)
		{
			g.drawImage(images[79 + ((p.color - 2) * 16)], 89, pos, Graphics.TOP | Graphics.LEFT);
		}
		else if (state == 7)
		{
			g.drawImage(images[77], 89, pos, Graphics.TOP | Graphics.LEFT);
		}
		else 
		{
			return;
		}
	}

	/**
	 * Blanks one cell at the same coordinates as drawPieceSprite, then repaints the two frames at
	 * the top, which a row-15 cell overlaps.
	 */
	private static void eraseCell(int x, int y) 
	{
		int xcor = 1 + x * 12;
		int ycor = 12 * (y - 22) + 11 + 72;

		if (y < 15) 
		{ 
			return;
		}

		g.setColor(palette[0]);
		g.fillRect(xcor, ycor, 12, 12);

		g.setColor(palette[1]);
		g.drawRect(0, 0, 36, 12);
		g.drawRect(48, 0, 25, 12);
	}

	/**
	 * Draws a tile from slots 62 to 73, chosen by state. Callers draw it at a cell just before
	 * they change the states there for clearing.
	 */
	private void drawGemCell(int x, int y) 
	{
		int xcor = 1 + x * 12;
		int ycor = 12 * (y - 22) + 11 + 72;
		int state = board[x][y].state;
		
		if (y < 15) 
		{
			return;
		}

		if (state < 6 ) 
		{
			g.drawImage(images[62],xcor,ycor,Graphics.TOP | Graphics.LEFT);
		} 
		else if (state == 6)
		{
			g.drawImage(images[63],xcor,ycor,Graphics.TOP | Graphics.LEFT);
		}
		else if (state == 7)
		{
			g.drawImage(images[64],xcor,ycor,Graphics.TOP | Graphics.LEFT);
		}
		else if (state == 8)
		{
			g.drawImage(images[65 + (board[x][y].variant - 1 )],xcor,ycor,Graphics.TOP | Graphics.LEFT);	
		}
		else 
		{
			return;
		}         
	}

	/**
	 * Draws num with digit images, where digit d is slot 44 + d. Format 0 right-aligns up to 7
	 * digits, the last at xPos - 7, without leading zeros. Any other format splits num into
	 * minutes and seconds, so 125 shows as 2:05.
	 */
	private void drawNumber(int num, int xPos, int yPos, int format)
	{
		int[] numArray;
		int rest;
		int i;
		boolean check;
		int tmp;

		check = false;

		if (format == 0)
		{
			numArray = new int[7];

			rest = num;

			// Fills digits from the right and stops once the rest is 0; the other entries keep
			// Java's default 0.
			for (i = 0; i < 7; ++i)
			{
				numArray[6 - i] = rest % 10;

				rest /= 10;

				if (rest <= 0)
				{
					break;
				}
			}

			// check turns true at the first nonzero digit, and the units digit is always drawn, so
			// 0 shows as a single 0 and 1234 as four digits.
			for (i = 0; i < 7; ++i)
			{
				if (numArray[i] > 0)
				{
					check = true;
				}

				if (check || i == 6)
				{
					// Digit i sits at xPos + 8i - 55, 8 pixels from its neighbour.
					g.drawImage(images[120 + numArray[i] - 76], xPos + (8 * i) - 55, yPos, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		else
		{
			// minutes:seconds
			int[] minArray = new int[4];
			int[] secArray = new int[2];

			int min = num / 60;
			int second = num % 60;

			tmp = min;

			for (i = 0; i < 4; ++i)
			{
				minArray[3 - i] = tmp % 10;

				tmp /= 10;

				if (tmp <= 0)
				{
					break;
				}
			}

			tmp = second;
			for (i = 0; i < 2; ++i)
			{
				secArray[1 - i] = tmp % 10;

				tmp /= 10;
			}

			// The minutes' units digit always sets check, and check stays true for the seconds, so
			// seconds always show two digits.
			for (i = 0; i < 4; ++i)
			{
				if (minArray[i] > 0 || i == 3)
				{
					check = true;
				}

				if (check)
				{
					g.drawImage(images[120 + (minArray[i] - 76)], xPos - (7 - i) * 6, yPos, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The colon is decoded from sheet 142 on every call.
			try
			{
				Image colon = loadSprite(142);

				g.drawImage(colon, xPos - 18, yPos, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			for (i = 0; i < 2; ++i)
			{
				if (secArray[i] > 0)
				{
					check = true;
				}

				if (check)
				{
					g.drawImage(images[120 + (secArray[i] - 76)], xPos - (2 - i) * 6 + 1, yPos, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * True when cell (col + x, row + y) is empty; a row past 27 counts as blocked. Only the bottom
	 * edge is checked here, so callers test the column bounds before any sideways move.
	 */
	private static boolean canMove(Gem p, int x, int y)
	{
		int xPos = p.col + x;
		int yPos = p.row + y;

		if (yPos < 28)
		{
			if (board[xPos][yPos] != null)
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Flood fill from p. A neighbour of the same colour that is neither a counter gem (state 1 to
	 * 5) nor a broken counter (10) marks p as cleared (state 9) and, if not yet cleared itself, is
	 * visited in turn. A cleared cell then breaks any counter gems next to it. A gem with no
	 * matching neighbour keeps its state, so a lone trigger does nothing.
	 */
	private void resolveMatches(Gem p)
	{
		int x = p.col, y = p.row, color = p.color;

		if (p.row > 0)
		{
			if ((board[x][y - 1] != null) && (board[x][y - 1].color == color) && ((board[x][y - 1].state < 1 || board[x][y - 1].state > 5)) && (board[x][y - 1].state != 10))
			{
				drawGemCell(x, y);
				p.state = 9;

				anyCleared = true;

				// Only neighbours below state 9 are visited, which keeps the recursion from
				// returning to cleared cells; its depth is at most the 168 board cells.
				if (board[x][y - 1].state < 9)
				{
					resolveMatches(board[x][y - 1]);
				}
			}
		}

		if (p.row < 27)
		{
			if ((board[x][y + 1] != null) && (board[x][y + 1].color == color) && ((board[x][y + 1].state < 1 || board[x][y + 1].state > 5)) && (board[x][y + 1].state != 10))
			{
				drawGemCell(x, y);
				p.state = 9;

				anyCleared = true;

				if (board[x][y + 1].state < 9)
				{
					resolveMatches(board[x][y + 1]);
				}
			}
		}

		if (p.col < 5)
		{
			if ((board[x + 1][y] != null) && (board[x + 1][y].color == color) && ((board[x + 1][y].state < 1 || board[x + 1][y].state > 5)) && (board[x + 1][y].state != 10))
			{
				drawGemCell(x, y);
				p.state = 9;

				anyCleared = true;

				if (board[x + 1][y].state < 9)
				{
					resolveMatches(board[x + 1][y]);
				}
			}
		}

		if (p.col > 0)
		{
			if ((board[x - 1][y] != null) && (board[x - 1][y].color == color) && ((board[x - 1][y].state < 1 || board[x - 1][y].state > 5)) && (board[x - 1][y].state != 10))
			{
				drawGemCell(x, y);
				p.state = 9;

				anyCleared = true;

				if (board[x - 1][y].state < 9)
				{
					resolveMatches(board[x - 1][y]);
				}
			}
		}

		if (p.state == 9) // gem is cleared: neighbouring counter gems break too
		{
			// counter gems in states 1-5 next to a cleared gem become state 10

			if (p.row > 0) // check top gem
			{
				if (board[x][y - 1] != null && board[x][y - 1].state >= 1 && board[x][y - 1].state <= 5)
				{
					drawGemCell(x, y);
					board[x][y - 1].state = 10;
				}
			}

			if (p.row < 27) // check bottom gem
			{
				if (board[x][y + 1] != null && board[x][y + 1].state >= 1 && board[x][y + 1].state <= 5)
				{
					drawGemCell(x, y);
					board[x][y + 1].state = 10;
				}
			}

			if (p.col < 5) // check right gem
			{
				if (board[x + 1][y] != null && board[x + 1][y].state >= 1 && board[x + 1][y].state <= 5)
				{
					drawGemCell(x, y);
					board[x + 1][y].state = 10;
				}
			}

			if (p.col > 0) // check left gem
			{
				if (board[x - 1][y] != null && board[x - 1][y].state >= 1 && board[x - 1][y].state <= 5)
				{
					drawGemCell(x, y);
					board[x - 1][y].state = 10;
				}
			}

		}
	}

	/**
	 * Scans the board from the bottom up, letting tryFormSpecial build or grow power gems, and
	 * rescans while any call reports a change, since one change can allow another. It then shows
	 * the result and ticks the ticker four times.
	 */
	private void settleGems()
	{
		int x, y;

		boolean changed = false;

		for (y = 27; y >= 0; --y)
		{
			for (x = 0; x < 6; ++x)
			{
				if (board[x][y] != null && tryFormSpecial(board[x][y]))
				{
					changed = true;

				}
			}
		}

		if (changed)
		{
			settleGems();
		}

		flushGraphics();

		for (x = 0; x < 4; ++x)
		{
			ticker.tick();
		}
	}

	/**
	 * Returns true when it changed the board. For a state-0 gem at (x, y), it tries to make a
	 * power gem with (x, y) as the bottom-left corner. For a power-gem corner cell, it tries to
	 * grow the gem by one adjacent column or row, either of plain matching gems or of an adjacent
	 * power gem whose corners line up.
	 */
	private boolean tryFormSpecial(Gem p)
	{
		int x = p.col, y = p.row, color = p.color;

		int width = 0;
		// 29 is larger than any possible run, so it marks that no qualifying run has been seen
		// yet.
		int height = 29;
		boolean special = true;
		boolean ret = false;

		if (board[x][y].state == 0) // normal gem
		{
			// count the columns to the right that hold a run of at least two matching gems
			for (int right = x; right < 6; right++)
			{
				int bottom = y;
				while (bottom >= 0)
				{
					if (board[right][bottom] != null && color == board[right][bottom].color && board[right][bottom].state == 0)
					{
						bottom--;
						continue;
					}

					if (y - bottom < height && y - bottom > 1)
					{
						height = y - bottom;
					}

					if (y - bottom > 1)
					{
						width++;
					}
					else
					{
						special = false;
					}

					break;
				}

				if (!special)
				{
					break;
				}
			}

			int variant = 1;

			// Each column from x rightwards counts its run of matching state-0 gems upward from
			// row y, with y itself counted. The first column whose run is shorter than 2 ends the
			// scan, so width counts the columns in a row that qualify. height is the shortest
			// qualifying run, so every cell of the width-by-height rectangle exists. The value 29
			// means no run was found.
			if (width > 1 && height > 1 && height != 29)
			{
				// turn the rectangle into a power gem; variant is the tile's place in it
				for (int row = y; row > y - height; row--)
				{
					for (int col = x; col < x + width; col++)
					{
						// variant records the cell's place in the rectangle: 1, 2, 3 along the
						// bottom (left corner, inner cells, right corner), 4, 5, 6 in the middle
						// rows, and 7, 8, 9 along the top. Growth and scoring read the corners 1,
						// 3, 7 and 9.
						board[col][row].state = 8;

						// Worked example for width 3 and height 3. The bottom row gets 1 2 3,
						// then variant is reset to 4 and the middle row gets 4 5 6. The top row
						// starts over at 7 and gets 7 8 9.
						if (col == x)
						{
							if (row == y - height + 1)
							{
								variant = 7;
							}
							board[col][row].variant = variant;
							variant++;
						}
						else if (col == x + width - 1)
						{
							variant++;
							board[col][row].variant = variant;
							if (row != y - height + 1)
							{
								variant = 4;
							}
						}
						else
						{
							board[col][row].variant = variant;
						}

						drawPieceSprite(board[col][row], 1);
					}
				}

				ret = true;
			}
		}

		int joinCount = 0;

		// Growth depends on the corner. The bottom-left cell (1) tries the column to the left,
		// then the row below; the bottom-right cell (3) tries the column to the right; the
		// top-left cell (7) tries the row above. Every edge cell must have the gem's colour and
		// the same state as the first one checked (changeBase), so the edge is all plain gems or
		// all one power gem. The walk also stops once joinCount passes 1.
		if (board[x][y].state == 8) // part of a power gem
		{
			int changeType = 0;
			int changeBase = 0;

			if (board[x][y].variant == 1)
			{
				if (x != 0 && board[x - 1][y] != null)
				{
					changeBase = board[x - 1][y].state;
				}

				// try to grow to the left
				for (int scan = y; scan >= 0; scan--)
				{
					if (x != 0 && board[x - 1][scan] != null && board[x - 1][scan].state == 8)
					{
						changeType = 1;
					}

					// Any cell that fails on the left abandons left growth and tries the row below
					// instead. The walk up the left edge finishes at the top-left cell (variant
					// 7).
					if (x == 0 || board[x - 1][scan] == null || (board[x - 1][scan].state >= 1 && board[x - 1][scan].state <= 7) || board[x - 1][scan].color != color || (board[x - 1][scan].state == 8 && board[x - 1][scan].variant != 3 && board[x][scan].variant == 1) || (board[x - 1][scan].state == 8 && board[x - 1][scan].variant != 9 && board[x][scan].variant == 7) || changeBase != board[x - 1][scan].state)
					{
						// try to grow downwards instead
						if (y < 27 && board[x][y + 1] != null)
						{
							changeBase = board[x][y + 1].state;
						}

						int belowType = 0;

						if (y < 27)
						{
							for (int col = x; col < 6; col++)
							{
								if (board[col][y + 1] != null && board[col][y + 1].state == 8)
								{
									belowType = 1;
								}

								if (board[col][y + 1] == null || (board[col][y + 1].state >= 1 && board[col][y + 1].state <= 7) || board[col][y + 1].color != color || (board[col][y + 1].state == 8 && board[col][y + 1].variant != 7 && board[col][y].variant == 1) || (board[col][y + 1].state == 8 && board[col][y + 1].variant != 9 && board[col][y].variant == 3) || changeBase != board[col][y + 1].state || joinCount > 1)
								{
									return ret;
								}

								if (board[col][y + 1] != null && board[col][y + 1].state == 8 && board[col][y + 1].variant == 7)
								{
									joinCount++;
								}

								if (board[col][y].variant == 3)
								{
									for (int c = x; c <= col; c++)
									{
										board[c][y + 1].state = 8;
										if (belowType != 0)
										{
											// Plain gems below copy the old bottom row's 1 to 3
											// and become the new bottom. A power gem below instead
											// has its top row 7 to 9 lowered by 3 to middle
											// values, since its own bottom row stays the bottom.
											// Either way the old bottom row rises by 3 into middle
											// values 4 to 6.
											board[c][y + 1].variant = board[c][y + 1].variant - 3;
										}
										else
										{
											board[c][y + 1].variant = board[c][y].variant;
										}
										board[c][y].variant = board[c][y].variant + 3;

										drawPieceSprite(board[c][y + 1], 1);
										drawPieceSprite(board[c][y], 1);
									}

									tryFormSpecial(board[x][y + 1]);
									return true;
								}
							}

							return ret;
						}

						return ret;
					}

					if (x != 0 && board[x - 1][scan] != null && board[x - 1][scan].state == 8 && board[x - 1][scan].variant == 9)
					{
						joinCount++;
					}

					if (board[x][scan].variant == 7)
					{
						for (int row = y; row >= scan; row--)
						{
							board[x - 1][row].state = 8;
							if (changeType != 0)
							{
								// Sideways version of the same shift. A plain column on the left
								// copies the old left edge's 1, 4, 7; a power gem on the left has
								// its right edge 3, 6, 9 lowered by 1 to 2, 5, 8. The old left
								// edge gains 1 and becomes inner cells.
								board[x - 1][row].variant = board[x - 1][row].variant - 1;
							}
							else
							{
								board[x - 1][row].variant = board[x][row].variant;
							}
							board[x][row].variant = board[x][row].variant + 1;

							drawPieceSprite(board[x - 1][row], 1);
							drawPieceSprite(board[x][row], 1);
						}

						// Continues from the new left column, which may grow again.
						tryFormSpecial(board[x - 1][y]);
						return true;
					}
				}

				return ret;
			}

			if (board[x][y].variant == 3)
			{
				if (x != 5)
				{
					if (board[x + 1][y] != null)
					{
						changeBase = board[x + 1][y].state;
					}

					// try to grow to the right
					for (int scan = y; scan >= 0; scan--)
					{
						if (board[x + 1][scan] != null && board[x + 1][scan].state == 8)
						{
							changeType = 1;
						}

						if (board[x + 1][scan] == null || (board[x + 1][scan].state >= 1 && board[x + 1][scan].state <= 7) || board[x + 1][scan].color != color || (board[x + 1][scan].state == 8 && board[x + 1][scan].variant != 1 && board[x][scan].variant == 3) || (board[x + 1][scan].state == 8 && board[x + 1][scan].variant != 7 && board[x][scan].variant == 9) || changeBase != board[x + 1][scan].state || joinCount > 1)
						{
							return ret;
						}

						if (x != 5 && board[x + 1][scan] != null && board[x + 1][scan].state == 8 && board[x + 1][scan].variant == 7)
						{
							joinCount++;
						}

						if (board[x][scan].variant == 9)
						{
							for (int row = y; row >= scan; row--)
							{
								board[x + 1][row].state = 8;
								if (changeType != 0)
								{
									// Mirror image on the right. A merged gem's left edge 1, 4, 7
									// rises by 1 to inner values, plain gems copy 3, 6, 9, and the
									// old right edge drops by 1.
									board[x + 1][row].variant = board[x + 1][row].variant + 1;
								}
								else
								{
									board[x + 1][row].variant = board[x][row].variant;
								}
								board[x][row].variant = board[x][row].variant - 1;

								drawPieceSprite(board[x + 1][row], 1);
								drawPieceSprite(board[x][row], 1);
							}

							tryFormSpecial(board[x + 1][y]);
							return true;
						}
					}

					return ret;
				}
			}
			else if (board[x][y].variant == 7 && y != 0)
			{
				// Growing upward: a power gem above has its bottom row 1 to 3 raised by 3 to
				// middle values, plain gems copy the old top's 7 to 9, and the old top row drops
				// by 3 to 4 to 6.
				if (board[x][y - 1] != null)
				{
					changeBase = board[x][y - 1].state;
				}

				// try to grow upwards
				for (int left = x; left < 6; left++)
				{
					if (board[left][y - 1] != null && board[left][y - 1].state == 8)
					{
						changeType = 1;
					}

					if (board[left][y - 1] == null || (board[left][y - 1].state >= 1 && board[left][y - 1].state <= 7) || board[left][y - 1].color != color || (board[left][y - 1].state == 8 && board[left][y - 1].variant != 1 && board[left][y].variant == 7) || (board[left][y - 1].state == 8 && board[left][y - 1].variant != 3 && board[left][y].variant == 9) || changeBase != board[left][y - 1].state || joinCount > 1)
					{
						return ret;
					}

					if (board[left][y - 1] != null && board[left][y - 1].state == 8 && board[left][y - 1].variant == 1)
					{
						joinCount++;
					}

					if (board[left][y].variant == 9)
					{
						for (int col = x; col <= left; col++)
						{
							board[col][y - 1].state = 8;
							if (changeType != 0)
							{
								board[col][y - 1].variant = board[col][y - 1].variant + 3;
							}
							else
							{
								board[col][y - 1].variant = board[col][y].variant;
							}
							board[col][y].variant = board[col][y].variant - 3;

							drawPieceSprite(board[col][y - 1], 1);
							drawPieceSprite(board[col][y], 1);
						}

						tryFormSpecial(board[x][y - 1]);
						return true;
					}
				}

				return ret;
			}
		}

		return ret;
	}

	/**
	 * Counts every counter gem (state 1 to 5) down by one, so garbage placed at state 5 becomes
	 * plain gems after five landings.
	 */
	private void decayGems()
	{
		for (int x = 0; x < 6; x++)
		{
			for (int y = 0; y < 28; y++)
			{
				if (board[x][y] != null && board[x][y].state <= 5 && board[x][y].state > 0)
				{
					board[x][y].state--;

					drawPieceSprite(board[x][y], 1);
				}
			}
		}
	}

	/**
	 * Marks every gem of the colour for clearing, whatever its state, and sets halfScoreFlag so
	 * the next versus attack is halved.
	 */
	private void clearColor(int color)
	{
		for (int x = 0; x < 6; x++)
		{
			for (int y = 0; y < 28; y++)
			{
				if (board[x][y] != null && board[x][y].color == color)
				{
					drawGemCell(x, y);
					board[x][y].state = 9;
				}
			}
		}
		halfScoreFlag = true;
	}

	/**
	 * Redraws state-7 gems, on the board and in the falling pair, every frame: drawPieceSprite on
	 * phase 1 and drawNextPiece on phase 0. It then repaints the warning box.
	 */
	private void drawFallingGems(int drawPref)
	{
		for (int x = 0; x < 6; x++)
		{
			for (int y = 0; y < 28; y++)
			{
				if (board[x][y] != null && board[x][y].state == 7)
				{
					if (drawPref == 1)
					{
						drawPieceSprite(board[x][y], 1);   
					}
					else
					{
						drawNextPiece(board[x][y], 1);  
					}
				}
			}
		}

		if (pieceA.state == 7)
		{
			if (drawPref == 1)
			{
				drawPieceSprite(pieceA, 1);   
			}
			else
			{
				drawNextPiece(pieceA, 1);  
			}
		}

		if (pieceB.state == 7)
		{
			if (drawPref == 1)
			{
				drawPieceSprite(pieceB, 1);   
			}
			else
			{
				drawNextPiece(pieceB, 1);  
			}
		}

		if (pendingGarbage > 0) 
		{	
			if (pendingGarbage <= 10) 
			{
				g.setColor(palette[3]);
			}
			else if (pendingGarbage <= 30)
			{
				g.setColor(palette[5]);
			}
			else
			{
				g.setColor(palette[2]);
			}
			g.fillRect(1, 1, 35, 11);
		}	
	}

	/**
	 * Called once per battle frame. When the drop timer runs out, it moves the pair down a row; if
	 * either half is blocked, it locks the pair and resolves the board. Counters decay, power gems
	 * form, state-6 and state-7 gems fire and clears are scored. In the second game type garbage
	 * falls next, then game over is checked and the next pair spawns.
	 */
	private void updateDrop()
	{
		dropTimer -= 10;
		if (dropTimer <= 0)
		{
			dropTimer += dropInterval;

			int r;

			// Drops speed up as the stage goes on: a row every 6 frames for the first 80 drops,
			// then every 5, 4 and 3, and every 2 after 320. With dropsDone at 200 the timer gets
			// 40 back, so the pair falls one row per 4 frames.
			if (dropsDone > 320)
			{
				dropTimer -= 40;
			}
			else if (dropsDone > 240)
			{
				dropTimer -= 30;
			}
			else if (dropsDone > 160)
			{
				dropTimer -= 20;
			}
			else if (dropsDone > 80)
			{
				dropTimer -= 10;
			}

			eraseCell(pieceA.col, pieceA.row);
			eraseCell(pieceB.col, pieceB.row);

			// Both halves were erased above so they can be redrawn in their new cells.
			if (!canMove(pieceB, 0, 1) || !canMove(pieceA, 0, 1))
			{
				// Holding the key that handleInput uses to push the pair down earns 10 points as
				// the pair lands.
				if ((keysDown & 0x40000000) != 0 || (keysDown & 0x1000000) != 0) 
				{
					score += 10;
					roundScore += 10;
					drawScore();
				}

				Gem pieceFinal;

				// The blocked half locks in place, and the other half drops straight to rest with
				// one visible row per flush, so a pair lying sideways splits.
				if (!canMove(pieceA, 0, 1))
				{
					board[pieceA.col][pieceA.row] = pieceA;

					eraseCell(pieceA.col, pieceA.row);
					drawPieceSprite(pieceA, 1);   

					while (canMove(pieceB, 0, 1))
					{
						eraseCell(pieceB.col, pieceB.row);
						++pieceB.row;

						drawPieceSprite(pieceB, 1);

						flushGraphics();
					}
					board[pieceB.col][pieceB.row] = pieceB;
					pieceFinal = pieceB;
				}
				else
				{
					board[pieceB.col][pieceB.row] = pieceB;

					drawPieceSprite(pieceB, 1);

					while (canMove(pieceA, 0, 1))
					{
						eraseCell(pieceA.col, pieceA.row);
						++pieceA.row;

						drawPieceSprite(pieceA, 1);

						flushGraphics();
					}
					board[pieceA.col][pieceA.row] = pieceA;
					pieceFinal = pieceA;
				}

				drawPieceSprite(pieceFinal, 1);

				// The order matters. Counters decay before power gems form, since tryFormSpecial
				// only takes state-0 gems. Power gems form before the triggers fire, so whole
				// rectangles join the clear.
				decayGems();

				settleGems();

				// Scans each column from the bottom up. A state-6 gem starts a flood fill. A
				// state-7 gem clears the colour of the gem under it, or scores 10000 when it lies
				// on the bottom row, and is itself marked for clearing.
				for (int x = 0; x < 6; x++)
				{
					for (int y = 27; y >= 0; y--)
					{
						if (board[x][y] != null && board[x][y].state == 6)
						{
							resolveMatches(board[x][y]);
						}
						else if (board[x][y] != null && board[x][y].state == 7)
						{
							if (y < 27)
							{
								clearColor(board[x][y + 1].color);
							}
							else
							{
								score += 10000;
							}

							drawGemCell(x, y);
							board[x][y].state = 9;

							anyCleared = true;
						}
					}
				}

				settleGems();

				// scoreClears recurses through the whole chain and raises comboStreak once per
				// step. The streak is then banked into the stage and run maxima and reset.
				if (anyCleared)
				{
					scoreClears();

					if (comboStreak > roundMaxCombo)
					{
						roundMaxCombo = comboStreak;
					}

					comboStreak = 0; 

					if (maxCombo < roundMaxCombo)
					{
						maxCombo = roundMaxCombo;
					}
				}

				// Pending garbage falls before the next pair spawns.
				if (gameType == 1)
				{
					if (pendingGarbage > 0)
					{
						addGarbage();
					}

					// The queued attack fires only when the charge is full and a state-6 or higher
					// gem is in the preview. It adds attackRates[opponent][1] garbage gems.
					if ((pieces[0].state >= 6) || (pieces[1].state >= 6))
					{
						if (attackCharge >= 830)
						{
							attackCharge = 0;
							pendingGarbage += attackRates[opponentOrder[roundIndex]][1];	
						}

						drawAttackBar();
					}
				}

				// Checked after clears and garbage, so a landing that empties row 15 of column 3
				// in time does not end the stage.
				if (board[3][15] != null)
				{
					mode = 4;
					return;
				}
				else
				{
					++dropsDone;
				}

				// Preview slot 0 becomes pieceB and slot 1 becomes pieceA, and both preview slots
				// are refilled.
				pieceB = pieces[0];
				pieceA = pieces[1];

				pieces[0] = new Gem();
				pieces[1] = new Gem();

				if ((pieces[0].state == 7) && (pieces[1].state == 7)) 
				{
					pieces[1].state = 0;
				}

				drawPreview(pieces[0], 0);
				drawPreview(pieces[1], 1);

				// Only pieceA's row is set here; pieceB keeps whatever row its new Gem was given.
				pieceA.row = 15;

				flushGraphics();

				// Waits two frames before the new pair starts moving.
				for (r = 0; r < 2; ++r)
				{
					int curTickCount = frameTick;

					while (curTickCount == frameTick)
					{
						ticker.tick();
					}
				}
			}
			else
			{
				++pieceA.row;
				++pieceB.row;
			}
		}
	}

	/**
	 * Applies one frame of input to the falling pair. The right soft key toggles sound, left and
	 * right move sideways with key repeat, and one key pushes the pair down a row. Two key groups
	 * turn pieceB a quarter turn around pieceA, in opposite directions, with kicks when the target
	 * cell is blocked. The pair is then redrawn, pieceA with its overlay.
	 */
	private void handleInput()
	{
		int curTickCount = frameTick;

		if(rightSoftPressed)
		{
			if(soundEnabled)
			{
				soundEnabled = false;
				stopSong();
			}
			else
			{
				soundEnabled = true;
				playModeMusic();
			}

			rightSoftPressed = false;

		}

		eraseCell(pieceA.col, pieceA.row);
		eraseCell(pieceB.col, pieceB.row);

		// move left (left key or 4), repeating while held
		if ((((keysPressed & 0x20000000) != 0 && (keysDown & 0x20000000) == 0 && curTickCount > lastMoveTick + 2) || (keysDown & 0x20000000) != 0) && (keysDown & 0x10000000) == 0 || (((keysPressed & 0x100000) != 0 && (keysDown & 0x100000) == 0 && curTickCount > lastMoveTick + 2) || (keysDown & 0x100000) != 0) && (keysDown & 0x400000) == 0)
		{
			// Both halves need a free cell to the left, and neither may be in column 0.
			if (pieceA.col > 0 && pieceB.col > 0 && canMove(pieceB, -1, 0) && canMove(pieceA, -1, 0))
			{
				--pieceA.col;
				--pieceB.col;
			}

			// A fresh press is cleared from keysDown and its frame recorded. keysPressed stays set
			// while the key is held, so the condition above moves the pair again once more than
			// two frames have passed, then on every frame until release. A press at frame 100
			// moves at once, waits through frames 101 and 102, and repeats from 103.
			if ((keysDown & 0x20000000) != 0 || (keysDown & 0x100000) != 0)
			{
				keysDown &= ~(0x20000000 | 0x100000);
				lastMoveTick = frameTick;
			}
		}
		// move right (right key or 6)
		else if (((keysPressed & 0x10000000) != 0 && (keysDown & 0x10000000) == 0 && curTickCount > lastMoveTick + 2) || (keysDown & 0x10000000) != 0 || ((keysPressed & 0x400000) != 0 && (keysDown & 0x400000) == 0 && curTickCount > lastMoveTick + 2) || (keysDown & 0x400000) != 0)
		{
			if (pieceA.col < 5 && pieceB.col < 5 && canMove(pieceB, 1, 0) && canMove(pieceA, 1, 0))
			{
				++pieceA.col;
				++pieceB.col;
			}
			if ((keysDown & 0x10000000) != 0 || (keysDown & 0x400000) != 0 )
			{
				keysDown &= ~(0x10000000 | 0x400000);
				lastMoveTick = frameTick;
			}
		}

		// Pushes the pair down one row when both cells below are free, with no repeat limit.
		if (((keysDown & 0x40000000) != 0 || (keysDown & 0x1000000) != 0) && canMove(pieceB, 0, 1) && canMove(pieceA, 0, 1))
		{
			++pieceA.row;
			++pieceB.row;
		}

		// When no key of the second turn group is held, a key of the first group turns pieceB
		// clockwise on screen: from below pieceA to its left, left to above, above to right, and
		// right to below.
		if ((keysDown & dropKeyMask) == 0 && (keysDown & 0x400) == 0 && (keysDown & 0x800000) == 0)
		{
			if ((keysDown & swapKeyMask) != 0 || (keysDown & 0x8000000) != 0 || (keysDown & 0x200000) != 0 || (keysDown & 8) != 0 || (keysDown & 0x2000000) != 0)
			{
				keysDown &= ~swapKeyMask;
				keysDown &= ~0x8000000;
				keysDown &= ~0x200000;
				keysDown &= ~8;
				keysDown &= ~0x2000000;

				// When the target cell is blocked, the pair kicks: pieceA steps one column or row
				// away and pieceB takes the freed spot. If pieceB is stacked and neither side is
				// free, the two swap rows.
				if (pieceA.col == pieceB.col)
				{
					if (pieceA.row < pieceB.row)
					{
						if (pieceA.col != 0 && canMove(pieceA, -1, 0))
						{
							--pieceB.col;
							--pieceB.row;
						}
						else if (pieceA.col != 5 && canMove(pieceA, 1, 0))
						{
							++pieceA.col;
							--pieceB.row;
						}
						else
						{
							++pieceA.row;
							--pieceB.row;
						}
					}
					else
					{
						if (pieceA.col != 5 && canMove(pieceA, 1, 0))
						{
							++pieceB.col;
						}
						else if (pieceA.col == 0 || !canMove(pieceA, -1, 0))
						{
							--pieceA.row;
						}
						else
						{
							--pieceA.col;
						}

						++pieceB.row;
					}
				}
				else if (pieceA.col > pieceB.col)
				{
					if (canMove(pieceA, 0, -1))
					{
						++pieceB.col;
						--pieceB.row;
					}
					else if (pieceA.row != 27 && canMove(pieceA, 0, 1))
					{
						++pieceA.row;
						++pieceB.col;
					}
				}
				else if (pieceA.row == 27 || !canMove(pieceA, 0, 1))
				{
					if (canMove(pieceA, 0, -1))
					{
						--pieceA.row;
						--pieceB.col;
					}
				}
				else
				{
					--pieceB.col;
					++pieceB.row;
				}
			}
		}
		else
		{
			// The second group turns pieceB the other way (below to right, right to above, above
			// to left, left to below) with the same kinds of kicks. Its keys are cleared so that
			// one press turns once.
			keysDown &= ~dropKeyMask;
			keysDown &= ~0x400;
			keysDown &= ~0x800000;

			if (pieceA.col != pieceB.col)
			{
				if (pieceA.col < pieceB.col)
				{
					if (canMove(pieceA, 0, -1))
					{
						--pieceB.col;
						--pieceB.row;
					}
					else if (pieceA.row != 27 && canMove(pieceA, 0, 1))
					{
						++pieceA.row;
						--pieceB.col;
					}
				}
				else if (pieceA.row != 27 && canMove(pieceA, 0, 1))
				{
					++pieceB.col;
					++pieceB.row;
				}
				else if (canMove(pieceA, 0, -1))
				{
					--pieceA.row;
					++pieceB.col;
				}
			}
			else
			{
				if (pieceA.row < pieceB.row)
				{
					if (pieceA.col != 5 && canMove(pieceA, 1, 0))
					{
						++pieceB.col;
					}
					else if (pieceA.col != 0 && canMove(pieceA, -1, 0))
					{
						--pieceA.col;
					}
					else
					{
						++pieceA.row;
					}

					--pieceB.row;
				}
				else
				{
					if (pieceA.col == 0 || !canMove(pieceA, -1, 0))
					{
						if (pieceA.col != 5 && canMove(pieceA, 1, 0))
						{
							++pieceA.col;
						}
						else
						{
							--pieceA.row;
						}
					}
					else
					{
						--pieceB.col;
					}

					++pieceB.row;
				}
			}

		}

		// validDraw 0 draws pieceA with its marking overlay.
		drawPieceSprite(pieceA, 0);
		drawPieceSprite(pieceB, 1);

		flushGraphics();
	}

	/**
	 * Scores one step of a chain, then continues it. The bonuses are chain, per cell, extra cells,
	 * colour variety, power-gem area and board clear. It then drops the remaining gems, fires
	 * state-6 gems that now touch their colour, and recurses while new clears appear. In the
	 * second game type the step's points become an attack that cancels pending garbage and lowers
	 * the opponent's bar.
	 */
	private void scoreClears()
	{
		int curTickCount = frameTick;
		int x, y;
		int tmp, tmp1;

		int flagsAtThisStage = 0;
		int innerLoopCount = 0;
		int gemsLeft = 0;

		for (x = 0; x < 4; x++)
		{
			colorSums[x] = 0;
		}	

		comboStreak++;

		// Chain bonus is (comboStreak - 1) * 200, capped at 4000: nothing for the first step, 400
		// for the third, and 4000 from the 21st on.
		if ((tmp = ((comboStreak - 1) * 200)) > 4000) tmp = 4000;

		score += tmp;
		roundScore += tmp;

		flushGraphics();

		// Holds for five frames so the marked cells stay visible; innerLoopCount counts frame
		// changes, not calls.
		while (innerLoopCount < 5)
		{
			if (curTickCount != frameTick)
			{
				++innerLoopCount;
				curTickCount = frameTick;
			}
			ticker.tick();
		}

		System.gc();

		// Columns run left to right and rows top to bottom, so a power gem's top-left cell
		// (variant 7) is reached before any other cell of its rectangle. The walks right to
		// variant 9 and down to variant 1 therefore still find cells that have not been removed. A
		// 3 by 2 gem gives tmp 2 and tmp1 1, an area of 6.
		for (x = 0; x < 6; x++)
		{
			for (y = 0; y < 28; y++)
			{
				if (board[x][y] != null && board[x][y].state == 9) 
				{ 
					if (board[x][y].variant == 7) 
					{
						tmp = 0;

						tmp1 = 0;

						while (board[x + tmp][y].variant != 9) 
						{
							++tmp;
						}
						while (board[x][y + tmp1].variant != 1) 
						{
							++tmp1;
						}
						groupSize = (tmp + 1) * (tmp1 + 1);

						groupsThisTurn += groupSize;	
						colorSums[board[x][y].color - 2] += groupSize;	
					}

					// Each cleared cell earns 100 and each broken counter 10, and both count
					// toward clearedTotal and clearedCount.
					++clearedTotal;
					++clearedCount;

					// One flag bit per colour, 2 to 5, seen among the cleared cells.
					if (board[x][y].color == 2 && (flagsAtThisStage & 1) == 0)
					{
						flagsAtThisStage |= 1;
					}
					else if (board[x][y].color == 3 && (flagsAtThisStage & 2) == 0)
					{
						flagsAtThisStage |= 2;
					}
					else if (board[x][y].color == 4 && (flagsAtThisStage & 4) == 0)
					{
						flagsAtThisStage |= 4;
					}
					else if (board[x][y].color == 5 && (flagsAtThisStage & 8) == 0)
					{
						flagsAtThisStage |= 8;
					}

					eraseCell(x, y);
					board[x][y] = null;

					score += 100;

					roundScore += 100;
				}
				else if (board[x][y] != null && board[x][y].state == 10) 
				{ 
					++clearedTotal;
					++clearedCount;

					eraseCell(x, y);
					board[x][y] = null;

					score += 10;

					roundScore += 10;

				}

				// gemsLeft counts the gems still on the board. When it is 0 the board was
				// cleared, and the bonus grows with each such clear: 600, then 1200, and so on.
				if(board[x][y] != null)
				{
					++gemsLeft;	
				}
			}
		}

		for (x = 0; x < 4; x++) 
		{	
			if (colorBest[x] < colorSums[x])
			{
				colorBest[x] = colorSums[x];	
			}

			if (bestColorGroup < colorSums[x])
			{
				bestColorGroup = colorSums[x];
			}
		}

		flushGraphics();

		// Extra-cell bonus. clearedTotal includes everything cleared since the stage began, so a
		// value of 6 adds 40.
		if (clearedTotal > 1)
		{
			score += (clearedTotal - 2) * 10;
			roundScore += (clearedTotal - 2) * 10;
		}

		tmp = 0;

		if ((flagsAtThisStage & 1) != 0)
		{
			++tmp;
		}

		if ((flagsAtThisStage & 2) != 0)
		{
			++tmp;
		}

		if ((flagsAtThisStage & 4) != 0)
		{
			++tmp;
		}

		if ((flagsAtThisStage & 8) != 0) 
		{
			++tmp;
		}

		// Two or more colours in one step earn 200 each; three colours give 600.
		if (tmp > 1)
		{
			score += tmp * 200;
			roundScore += tmp * 200;
		}

		tmp = 0;

		// Power-gem area pays a rate that rises with the step's total area: up to 8 cells pay 100
		// each, up to 15 pay 150, up to 24 pay 200, up to 35 pay 250, up to 48 pay 300, and more
		// pay 350. A single 3 by 3 gem pays 9 * 150 = 1350; no power gem pays 0.
		if (groupsThisTurn <= 8)
		{
			tmp = 100;
		}
		else if (groupsThisTurn <= 15)
		{
			tmp = 150;
		}
		else if (groupsThisTurn <= 24)
		{
			tmp = 200;
		}
		else if (groupsThisTurn <= 35)
		{
			tmp = 250;
		}
		else if (groupsThisTurn <= 48)
		{
			tmp = 300;
		}
		else
		{
			tmp = 350;
		}

		score += tmp * groupsThisTurn;
		roundScore += tmp * groupsThisTurn;
		clearedTotal += groupsThisTurn;
		clearedCount += groupsThisTurn;
		groupsThisTurn = 0;

		if (gemsLeft == 0)
		{
			++perfectCount;
			score += perfectCount * 600;
			roundScore += perfectCount * 600;
		}

		drawScore();

		int curTickCount1 = frameTick;		

		// Five more frames; innerLoopCount carries on from 5 to 10.
		while (innerLoopCount < 10)
		{
			if (curTickCount1 != frameTick)
			{
				++innerLoopCount;
				curTickCount1 = frameTick;
			}
			ticker.tick();
		}

		anyCleared = false;  

		// dropGems resets anyCleared and sets it again whenever something falls, so this repeats
		// until a pass moves nothing.
		do
		{
			dropGems(0, 0, 6, 27);
		}
		while (anyCleared);

		// After the fall, state-6 gems that now touch their colour fire, which sets anyCleared and
		// carries the chain on below.
		for (x = 0; x < 6; x++)
		{
			for (y = 27; y > 0; y--)
			{
				if (board[x][y] != null && board[x][y].state == 6)
				{
					resolveMatches(board[x][y]);
				}
			}
		}

		settleGems();

		if (gameType == 1)
		{
			// The step's points become an attack. It is halved after a colour-wide clear, then
			// scaled by size: if a tenth of the points is 12 or less it is halved, up to 18 keeps
			// 62.5 percent, up to 24 keeps 75 percent, up to 30 keeps 87.5 percent, and anything
			// larger stays whole. 200 points becomes 150.
			if (halfScoreFlag)
			{
				roundScore = roundScore / 2;
				halfScoreFlag = false;
			}

			if ((roundScore / 10) <= 12)
			{
				roundScore = (roundScore * 500) / 1000;    
			}
			else if ((roundScore / 10) <= 18)
			{
				roundScore = (roundScore * 625) / 1000;    
			}
			else if ((roundScore / 10) <= 24)
			{
				roundScore = (roundScore * 750) / 1000;	 
			}
			else if ((roundScore / 10) <= 30)
			{
				roundScore = (roundScore * 875) / 1000;	 
			}

			// Pending garbage is cancelled first, at 50 points a gem. With 4 pending and 150
			// points, 3 are cancelled and nothing is left for the attack. With 2 pending, both are
			// cancelled and 50 points remain.
			if (pendingGarbage > 0)
			{
				tmp = roundScore - pendingGarbage * 50;

				if (tmp < 0)
				{
					pendingGarbage -= roundScore / 50;
					roundScore = 0;
				}
				else
				{
					pendingGarbage -= roundScore / 50;
					roundScore = tmp;

					if (pendingGarbage <= 0)
					{
						pendingGarbage = 0;
						g.setColor(palette[0]);

						g.fillRect(1, 1, 35, 11);
					}
				}
			}

			// A tenth of what remains comes off the opponent's bar; 50 points take off 5.
			timeLeft -= (roundScore / 10);
			roundPoints += roundScore;
			roundScore = 0;

			if (timeLeft <= 0) 
			{
				timeLeft = 0;
			}

			drawAttackBar();
		}

		flushGraphics();

		// New clears from the fall continue the chain through a recursive call.
		if (anyCleared)
		{
			scoreClears();
		}

		// comboLevel picks the side animation: 2 when roundPoints is 110 or more, 1 when it is at
		// least 10.
		if ((roundPoints / 10) > 10)
		{
			comboLevel = 2;
		}
		else if ((roundPoints / 10) > 0) 
		{
			comboLevel = 1;
		}

		flashScore();

		animStep = 0;
		roundPoints = 0;

		// The opponent's bar is empty, so the stage is won and runBattle ends on mode 5.
		if (timeLeft <= 0) 
		{
			endTick = frameTick;
			mode = 5;
		}

		System.gc();
	}

	/**
	 * When 5 to 29 cells were cleared it flashes two images for 120 ms each, and two other images
	 * at 30 or more. It then resets the count for the next clear.
	 */
	private void flashScore()
	{
		try
		{
			if ((clearedCount > 4) && (clearedCount < 30))
			{
				g.setColor(palette[8]);
				g.fillRect(74, 40, 76, 103);
				g.drawImage(images[13], 74, 40, Graphics.TOP | Graphics.LEFT);
				Thread.sleep(120);
				flushGraphics();
				g.setColor(palette[8]);
				g.fillRect(74, 40, 76, 103);
				g.drawImage(images[14], 74, 40, Graphics.TOP | Graphics.LEFT);
				Thread.sleep(120);
				flushGraphics();
			}

			if (clearedCount >= 30)
			{
				g.setColor(palette[8]);
				g.fillRect(74, 40, 76, 103);
				g.drawImage(images[15], 74, 40, Graphics.TOP | Graphics.LEFT);
				Thread.sleep(120);
				flushGraphics();
				g.setColor(palette[8]);
				g.fillRect(74, 40, 76, 103);
				g.drawImage(images[16], 74, 40, Graphics.TOP | Graphics.LEFT);
				Thread.sleep(120);
				flushGraphics();
			}
		}
		catch (Exception ex)
		{
		}

		clearedCount = 0;
	}

	/**
	 * Lets gems fall into empty cells of the given area. For each empty cell, scanned bottom-up,
	 * the nearest gem above moves into it as a fresh Gem with the same colour, state and variant.
	 * A power gem falls only as a whole bottom row, one row at a time, when every cell under that
	 * row is free; the cells above it then fall like plain gems. Callers repeat the call until
	 * nothing moves.
	 */
	private void dropGems(int minX, int minY, int maxX, int maxY)
	{
		anyCleared = false;  

		for (int x = minX; x < maxX; x++)
		{
			for (int y = maxY; y >= minY; y--)
			{
				if (board[x][y] == null)
				{
					boolean done = false;
					int i = y; 

					while (!done)
					{
						if (i > 0)
						{
							--i;
						}
						else
						{
							done = true;
							continue;
						}

						// The gem above the gap is on a power gem's bottom row (variants 1 to 3).
						// Only the bottom-left cell can move that row, and any other bottom-row
						// cell leaves this gap alone for now.
						if (i < 27 && board[x][i] != null && board[x][i].state == 8 && board[x][i].variant <= 3)
						{
							// bottom row of a power gem: the whole row drops together
							if (board[x][i].variant == 1)
							{
								// Walks right from the bottom-left cell to the bottom-right one
								// (variant 3); any occupied cell under the row cancels the move.
								for (int xtmp = x; xtmp < 6; xtmp++)
								{
									if (board[xtmp][i + 1] != null)
									{
										break;
									}

									if (board[xtmp][i].variant == 3)
									{
										anyCleared = true;

										for (int xvar = x; xvar <= xtmp; xvar++)
										{
											board[xvar][i + 1] = new Gem();
											board[xvar][i + 1].col = xvar;
											board[xvar][i + 1].row = i + 1;
											board[xvar][i + 1].color = board[xvar][i].color;
											board[xvar][i + 1].state = board[xvar][i].state;
											board[xvar][i + 1].variant = board[xvar][i].variant;

											board[xvar][i] = null;

											eraseCell(xvar, i);
											drawPieceSprite(board[xvar][i + 1], 1);
										}
										break;
									}
								}
							}

							done = true;
						}
						else if (board[x][i] != null)
						{
							anyCleared = true;

							// A plain gem moves straight down into the gap, however far.
							board[x][y] = new Gem();
							board[x][y].col = x;
							board[x][y].row = y;
							board[x][y].color = board[x][i].color;
							board[x][y].state = board[x][i].state;
							board[x][y].variant = board[x][i].variant;

							board[x][i] = null;

							eraseCell(x, i);
							drawPieceSprite(board[x][y], 1);

							done = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Drops all pending garbage. Gems are placed at state 5 in rows 0 to 3, then moved down one
	 * row per pass until none can move, with every second pass shown. decayGems always runs on the
	 * landing before this call, so older counter gems are already below state 5 and only the new
	 * garbage moves.
	 */
	private void addGarbage()
	{
		g.setColor(palette[8]);
		g.fillRect(74, 53, 76, 93);
		g.drawImage(images[17], 74, 53, Graphics.TOP | Graphics.LEFT);

		for (int gem = 0; gem < pendingGarbage; gem++)
		{
			// Six gems go in each row, from row 3 up to row 0, so up to 24 fit. Within a row the
			// columns fill in the order 0, 1, 2, 5, 4, 3. For example gem 4 goes to column 4 and
			// gem 7 goes to row 2, column 1.
			int y = 3 - (gem / 6);

			int x = 0;
			if (gem % 6 < 3){
				x = gem % 6;
			}
			else {
				x = 8 - (gem % 6);
			}

			board[x][y] = new Gem();
			board[x][y].col = x;
			board[x][y].row = y;

			// garbageColors is indexed by opponent, then column (0 to 5), then row (0 to 3). It
			// holds colours 2 to 5, the same numbering as Gem.color.
			board[x][y].color = garbageColors[opponentOrder[roundIndex]][x][y];

			board[x][y].state = 5;
			board[x][y].variant = 0;
		}

		pendingGarbage = 0;

		for (int x = 0; x < 6; x++)
		{
			if (board[x][15] != null)
			{	
				drawPieceSprite(board[x][15], 1);
			}
		}

		boolean moved = true;

		int pass = 0;

		while (moved)
		{
			moved = false;

			for (int x = 0; x < 6; x++)
			{
				// The bottom-up order means a gem moved to y + 1 is not met again in the same
				// pass, so each pass moves a gem one row at most.
				for (int y = 27; y >= 0; y--)
				{
					if (board[x][y] != null && board[x][y].state == 5)
					{
						if (canMove(board[x][y], 0, 1))
						{
							eraseCell(board[x][y].col, board[x][y].row);

							board[x][y + 1] = new Gem();

							board[x][y + 1].col = x;
							board[x][y + 1].row = y + 1;
							board[x][y + 1].color = board[x][y].color;
							board[x][y + 1].state = board[x][y].state;
							board[x][y + 1].variant = board[x][y].variant;

							drawPieceSprite(board[x][y + 1], 1);

							board[x][y] = null;

							moved = true;
						}
					}
				}
			}

			// Only every second pass is flushed to the screen.
			if (pass % 2 == 1)
			{
				flushGraphics();
			}

			pass++;
		}

		g.setColor(palette[0]);
		g.fillRect(1, 1, 35, 11);

		for (int x = 0; x < 4; x++)
		{
			if (board[x][15] != null)
			{
				drawPieceSprite(board[x][15], 1);
			}
		}

		flushGraphics();
		// Receiving garbage resets the chain count.
		comboStreak = 0;
	}

	/**
	 * Paints the side animation. The frame is tick = 2 * comboLevel + 2 * drawOffs + animStep,
	 * from 0 to 7, shown from slot 9 + tick below 4 and from slot 5 + tick otherwise. comboLevel 2
	 * with a tall stack and animStep 1 gives tick 7, slot 12.
	 */
	private static void drawComboAnim()
	{
		int drawOffs = 0;
		int tick;

		g.setColor(palette[8]);
		g.fillRect(74, 40, 76, 103);

		if (highestRow < 21) 
		{
			drawOffs = 1;
		}

		tick = (comboLevel * 2) + (drawOffs * 2) + animStep;
		if (tick < 4)
		{
			g.drawImage(images[9 + tick], 74, 40, Graphics.LEFT | Graphics.TOP);
		}
		else if (tick < 8)
		{
			g.drawImage(images[9 + tick - 4], 74, 40, Graphics.LEFT | Graphics.TOP);
		}
		else 
		{
			g.drawImage(images[9 + tick - 8], 74, 40, Graphics.LEFT | Graphics.TOP);
		}

		// animStep wraps after two calls and comboLevel drops back to 0 then, so a combo pose
		// lasts two animation steps.
		animStep++;
		if (animStep >= 2) 
		{
			animStep = 0;
			comboLevel = 0;
		}
	}

	/**
	 * Clamps score at 9999999 and draws all seven digits, leading zeros included, each on a
	 * palette[9] tile. The highest digit sits at x 75 and the units at x 135, 10 pixels apart.
	 */
	private static void drawScore() 
	{
		int sx = 92 - 9;
		int sy = 174;
		int[] digits = new int[7];

		int num, i;

		if (score > 9999999) 
		{
			score = 9999999;
		}

		num = score;

		for (i = 0; i < 7; i++) 
		{
			digits[i] = num % 10;

			num /= 10;
		}

		g.setColor(palette[9]);

		for (i = 6; i >= 0; --i) 
		{
			g.fillRect(sx + ((7 - i) * 10) + 1 + 3 - 22, sy, 10, 14);

			g.drawImage(images[120 + digits[i] - 76], sx + ((7 - i) * 10) + 1 + 3 - 22, sy, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static void drawAttackBar()
	{
		g.setColor(palette[0]);
		g.fillRect(151, 46 + 1, 17, 110 + 22 + 1);

		g.setColor(palette[1]);
		g.drawRect(151, 46 + 1, 17, 110 + 22 + 1);

		int num = 0;

		if (attackCharge < 830) 
		{
			// The red charge bar is 132 pixels when full at 830, so a charge of 415 fills 66. Both
			// bars grow upward from y 180.
			num = (attackCharge * 132) / 830;
		}
		else
		{
			num = 132;
		}

		g.setColor(palette[2]);
		g.fillRect(152, 180 - num, 8, num);

		g.setColor(palette[4]);
		// The blue bar shows timeLeft out of 1200 on the same 132-pixel scale; 600 gives 66.
		g.fillRect(161, 180 - ((timeLeft * 132) / 1200), 7, ((timeLeft * 132) / 1200));
	}

	/**
	 * Stores text as the left (0) or right (1) label and repaints the whole bottom bar, drawing
	 * both labels bottom-aligned at y 219.
	 */
	private void setHudText(int i, String text)
	{
		hudLabels[i] = text;

		g.setColor(palette[1]);
		g.fillRect(0, 200, 176, 220);

		g.setColor(palette[0]);
		// Both labels are repainted on every call because the whole bar is cleared first.
		g.drawString(hudLabels[0], 1, 219, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(hudLabels[1], 175, 219, Graphics.BOTTOM | Graphics.RIGHT);

	}

	/**
	 * Replaces the store with one 5-byte record: the high score as a big-endian int, then the
	 * sound flag as one byte, which is the layout loadHighScore reads. Any exception, including
	 * one from the delete, abandons the save silently.
	 */
	public static void saveHighScore()
	{
		RecordStore mScore = null;

		try
		{
			try
			{
				RecordStore.deleteRecordStore("SPFRS");
				mScore = RecordStore.openRecordStore("SPFRS",true);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream dataOps = new DataOutputStream(bytes);

				dataOps.writeInt(highScore);	
				dataOps.writeBoolean(soundEnabled);	

				byte[] data = bytes.toByteArray();
				mScore.addRecord(data, 0, data.length);
			}
			finally
			{
				if(mScore != null)
				{
					mScore.closeRecordStore(); 
				}
			}
		}
		catch (Exception ex) 
		{
		}
	}

	/**
	 * Opens the store, creating it if needed. An empty store gives a high score of 0 with sound
	 * on; otherwise record 1 is read as an int from bytes 0 to 3 and a boolean from byte 4. Any
	 * exception sets the same defaults.
	 */
	private static void loadHighScore() 
	{

		RecordStore mScore = null;

		try
		{
			try
			{
				mScore = RecordStore.openRecordStore("SPFRS", true);
				if (mScore.getNumRecords() == 0) 
				{
					highScore = 0;	
					soundEnabled = true;
				}
				else
				{
					byte[] data = mScore.getRecord(1);
					DataInputStream distream = new DataInputStream(new ByteArrayInputStream(data, 0, 4));	
					highScore = distream.readInt();

					DataInputStream mbDataIn = new DataInputStream(new ByteArrayInputStream(data, 4, 1));	
					soundEnabled = mbDataIn.readBoolean();
					mbDataIn.close();

				}
			}
			finally 
			{
				if (mScore != null)
				{ 
					mScore.closeRecordStore();
				}
			} 
		}
		catch (Exception ex)
		{
			System.out.println(ex);
			highScore = 0;
			soundEnabled = true;

		}
	}

	/**
	 * Breaks s at spaces and newlines into lines narrower than w pixels. A line that would grow
	 * too wide is cut at the previous break. At most 10 lines fit in wrapLines.
	 */
	private static String[] wrapText(String s, int w)
	{
		int i;
		int last = 0;
		int first = 0;
		int counter = 0;
		String[] ret;

		// wrapLines is shared and rebuilt on each call, so callers get the trimmed copy in ret.
		wrapLines = new String[10];

		for (i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == ' ' || s.charAt(i) == '\n')
			{	

				// When the text from the line start up to this break reaches w, the line ends at
				// the previous break (last) and the next line starts after it. A newline that fits
				// ends the line at itself.
				if (font.stringWidth(s.substring(first, i)) >= w)
				{
					wrapLines[counter++] = s.substring(first, last);
					first = last + 1;
				}
				else if (s.charAt(i) == '\n')
				{
					wrapLines[counter++] = s.substring(first, i);
					first = i + 1;
				}

				last = i;	
			}
		}

		// The tail after the last break is tested without its final character; if it is too wide,
		// it is split at the last break before being added.
		if (font.stringWidth(s.substring(first, (s.length() - 1))) >= w) 
		{
			wrapLines[counter++] = s.substring(first, last);
			first = last + 1;
		}

		wrapLines[counter++] = s.substring(first);

		ret = new String[counter];

		System.arraycopy(wrapLines, 0, ret, 0, ret.length);

		return ret;
	}

	/**
	 * Reads the first five UTF strings of "all.txt", the entries runMenu shows, into texts and
	 * returns that same array. menuStrings keeps this array after loadDialog replaces texts. A
	 * read error leaves the later entries null.
	 */
	private String[] loadMenuStrings()   
	{
		DataInputStream dis = null;
		texts = new String[5];

		try
		{      
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));

			for(int i=0; i<5; i++){
				texts[i] = dis.readUTF();
			}
		}
		catch(Throwable t){                  
		}
		finally{

			if(dis != null){
				try{dis.close();}
				catch(Exception ex)
				{
				}
			}
		}

		return texts;
	}

	/**
	 * Skips the 5 menu strings and section * 49 more, then reads the next strings into a fresh
	 * 49-entry texts array; section 2 starts at string index 103. readUTF never returns null, so
	 * the loop ends on an exception: end of stream, or a 50th string with no room. Both are caught
	 * below.
	 */
	private final void loadDialog(int section)   
	{
		DataInputStream dis = null;
		String textdata = null;

		texts = new String[49];

		int skip = (section * 49) + 5;

		try
		{      
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));

			for(int i=0; i<skip; i++)
			{
				dis.readUTF();
			}

			int counter = 0;
			while((textdata = dis.readUTF()) != null){
				{
					texts[counter] = textdata;
					counter++; 
				}
			}
		}
		catch(Throwable t){                  
		}
		finally{
			if(dis != null)
				try{dis.close();}
			catch(Exception ex)
			{
			}
		}
	}
}
