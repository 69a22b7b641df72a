/*
 * Up from the first main-menu item wraps to the last; firing it clears running and removes the
 * MIDlet's emulator context.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class QuitTest extends PhoneTest
{
	@Test
	public void lastMenuItemEndsTheLoopAndDestroysTheMidlet()
	{
		GameCanvas.setState((byte)2);
		press(GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
		assertFalse(GameMIDlet.instance.running);
		assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
	}
}
