import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game on MicroEmulator's headless phone (memory record store), stops its loop and
 * steps the frames by hand, the way the loop would: one paint a tick.
 */
public abstract class PhoneTest
{
	static GameCanvas canvas;
	static Image screen;
	static byte stateAtStart;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		if (canvas != null) return;
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		canvas = GameMIDlet.instance.canvas;
		GameMIDlet.instance.running = false;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement element : thread.getStackTrace())
				if (element.getClassName().equals("GameMIDlet")) thread.join();
		// The phone sets the canvas current on its own event thread; then no paint is pending.
		for (int i = 0; i < 500 && Display.getDisplay(GameMIDlet.instance).getCurrent() != canvas; i++)
			Thread.sleep(10);
		canvas.serviceRepaints();
		stateAtStart = GameCanvas.state;
		screen = Image.createImage(240, 320);
		CombatScreen.random.setSeed(1);
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++) canvas.paint(screen.getGraphics());
	}

	/** Steps frames until the condition holds; fails after the given number. */
	static void until(BooleanSupplier condition, int most)
	{
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("not reached in " + most + " frames", i < most);
			frames(1);
		}
	}

	/** A key pressed and let go. */
	static void press(int... keys)
	{
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	/** A key held over one frame, then let go. */
	static void hold(int key)
	{
		canvas.keyPressed(key);
		frames(1);
		canvas.keyReleased(key);
	}

	/** True when the action asked SoundPlayer to play: a player was made, or its failure printed. */
	static boolean plays(Runnable action)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return SoundPlayer.player != null || printed.toString().contains("SoundPlayer.play");
	}

	/** From the main menu, opens its item `item`. */
	static void open(int item)
	{
		GameCanvas.setState((byte)2);
		GameCanvas.frame = item;
		press(GameCanvas.KEY_FIRE);
	}

	/** Opens main menu item `item`, picks the fighters and steps to the fight. */
	static void fight(int item, int... kinds)
	{
		open(item);
		for (int kind : kinds) {
			while (GameCanvas.cursorIndex != kind) press(GameCanvas.KEY_RIGHT);
			press(GameCanvas.KEY_FIRE);
		}
		enterFight();
	}

	/** Steps through the VS screen and the loading bar, then the walk-in and the round intro. */
	static void enterFight()
	{
		until(() -> GameCanvas.state == 7, 60);
		frames(1);
		until(() -> CombatScreen.state == CombatScreen.STATE_FIGHT, 60);
	}

	static CharacterSprite player()
	{
		return CombatScreen.fighters[0];
	}

	static CharacterSprite opponent()
	{
		return CombatScreen.fighters[1];
	}
}
