/*
 * Keeps static sound and vibration switches and a per-instance ready flag. vibrate acts only while
 * vibrationEnabled is set, passing the duration on and printing it. After the worker thread sets
 * ready, markReady calls seek with index 3 if sound is enabled. seek prints a message and returns
 * early when not ready or when findPosition gives -1.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds the sound switch (soundEnabled) and the vibration switch (vibrationEnabled).
 * Runs markReady once on its own thread; seek only proceeds after that thread has set ready.
 */
public final class VibrationController implements PlayerListener, Runnable
{

	private static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private Thread worker;
	public boolean ready;

	static
	{

		soundEnabled = true;

		vibrationEnabled = true;
	}

	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;

	}

	public static void toggleSound()
	{
		setSoundEnabled(!soundEnabled);

	}

	public static boolean isSoundEnabled()
	{

		return soundEnabled;
	}

	public VibrationController()
	{
		ready = false;

		// The thread is created here but runs only after start, which may be called once, since a
		// second Thread.start throws IllegalThreadStateException.
		worker = new Thread(this);
	}

	public final void run()
	{

		markReady();
	}

	public final void start()
	{
		worker.start();
	}

	private void markReady()
	{

		ready = true;

		if( soundEnabled )

		{

			seek(0x3);
		}
	}

	private static int findPosition()
	{

		return -1;
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
	}

	/**
	 * Static, so it works without an instance and does not depend on ready.
	 */
	public static void vibrate(int duration)
	{
		if( vibrationEnabled )
		{
			GM.display.vibrate(duration);
			System.out.println("vibrate: " + duration);
		}
	}

	public final void seek(int index)
	{
		if( !ready )
		{
			System.out.println("not ready");
			return;
		}
		if( findPosition() == -1 )
		{
			System.out.println("not found position = " + index);
			return;
		}

	}

}
