/*
 * Timer task that hands each tick to SplashCanvas.onTimer with the stored canvas.
 */
import java.util.TimerTask;

final class SplashTask extends TimerTask
{
	private final SplashCanvas splash;

	SplashTask(SplashCanvas canvas)
	{
		splash = canvas;
	}

	public final void run()
	{
		SplashCanvas.onTimer(splash);
	}
}
