import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, which these machines do not have: a Java Sound mixer whose one
 * kind of line takes the audio written to it and discards it at the rate of its format. It lets
 * the synthesizer behind MicroEmulator's MIDI player open and play. It goes on the class path of
 * the start command and of the tests only, never into the game's jar.
 */
public class SilentMixerProvider extends MixerProvider
{
	static final Mixer.Info MIXER_INFO = new Mixer.Info("Silent mixer", "stubs", "discards all audio", "1") {};
	static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {MIXER_INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != MIXER_INFO)
		{
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return new SilentMixer();
	}

	/** What a mixer and its lines have in common: being open, and no controls or listeners. */
	static class SilentLineBase implements Line
	{
		boolean open;

		public Line.Info getLineInfo()
		{
			return LINE_INFO;
		}

		public void open()
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public Control[] getControls()
		{
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type)
		{
			return false;
		}

		public Control getControl(Control.Type type)
		{
			throw new IllegalArgumentException("no controls: " + type);
		}

		public void addLineListener(LineListener listener)
		{
		}

		public void removeLineListener(LineListener listener)
		{
		}
	}

	static class SilentMixer extends SilentLineBase implements Mixer
	{
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		public Mixer.Info getMixerInfo()
		{
			return MIXER_INFO;
		}

		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[] {LINE_INFO};
		}

		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info)
		{
			return LINE_INFO.matches(info);
		}

		public Line getLine(Line.Info info) throws javax.sound.sampled.LineUnavailableException
		{
			if (!isLineSupported(info))
			{
				throw new IllegalArgumentException("not supported: " + info);
			}
			return new SilentLine();
		}

		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines)
		{
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}
	}

	/** Discards what is written, taking as long as playing it would. */
	static class SilentLine extends SilentLineBase implements SourceDataLine
	{
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		int bufferSize;
		boolean running;
		long frames;

		public void open(AudioFormat format, int bufferSize)
		{
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
			open();
		}

		public void open(AudioFormat format)
		{
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		/**
		 * Unlike a SourceDataLine on a device, which blocks only while its buffer is full, this
		 * discards the bytes and sleeps for the whole playing time at once: 4410 frames at 44100
		 * Hz take 100 ms. A partial frame at the end is not counted.
		 */
		public int write(byte[] b, int off, int len)
		{
			int count = len / format.getFrameSize();
			try
			{
				Thread.sleep((long) (count * 1000L / format.getFrameRate()));
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
			frames += count;
			return len;
		}

		/**
		 * Returns at once, unlike a device line's drain, which waits until queued data has played;
		 * here nothing is ever queued.
		 */
		public void drain()
		{
		}

		public void flush()
		{
		}

		public void start()
		{
			running = true;
		}

		public void stop()
		{
			running = false;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isActive()
		{
			return running;
		}

		public AudioFormat getFormat()
		{
			return format;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}

		/**
		 * Always the full buffer size, since nothing is kept queued.
		 */
		public int available()
		{
			return bufferSize;
		}

		public int getFramePosition()
		{
			return (int) frames;
		}

		public long getLongFramePosition()
		{
			return frames;
		}

		public long getMicrosecondPosition()
		{
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
