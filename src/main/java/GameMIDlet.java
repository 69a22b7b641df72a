import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口: starts the canvas and runs the game loop, one tick every 100 ms.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
	static GameMIDlet instance;
	//帧计数
	static int frameCount;
	//一次性的额外暂停(毫秒)
	static int delay;
	static int pauseTicks;
	GameCanvas canvas;
	boolean running;

	protected void startApp()
	{
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			running = true;
			new Thread(this).start();
		}
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}

	public void run()
	{
		while (running) {
			canvas.repaint();
			canvas.serviceRepaints();
			frameCount++;
			// The extra pauses are one-off.
			int extra = delay + pauseTicks;
			delay = 0;
			pauseTicks = 0;
			try {
				Thread.sleep(100 + extra);
			} catch (InterruptedException e) {}
		}
	}

	static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
