/*
 * Drives the screens outside the fight by jumping to a GameCanvas state with setState or open and
 * checking the state, cursor or flag that key presses leave. GameCanvas.frame serves as menu
 * cursor and page number, cursorIndex as the character-select cursor. Several screens get one
 * frame painted before their keys are pressed.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start, sound prompt, menus and character select. */
public class MenuTest extends PhoneTest
{
	@Test
	public void startMakesTheCanvasCurrentOnTheSoundPrompt()
	{
		assertSame(canvas, Display.getDisplay(GameMIDlet.instance).getCurrent());
		// stateAtStart is read right after the first paint, so 24 is what a fresh start shows.
		assertEquals(24, stateAtStart);
	}

	@Test
	public void soundPromptSoftLeftTurnsSoundOnAndRunsThroughTheSplashesToTheMenuMusic()
	{
		GameCanvas.setState((byte)24);
		// Soft left sets sound on and goes to -3; states then count up through -1 to 0, where
		// music is asked for, and on to state 2.
		press(GameCanvas.KEY_SOFT_LEFT);
		assertTrue(SoundPlayer.enabled);
		assertEquals(-3, GameCanvas.state);
		until(() -> GameCanvas.state == -1, 30);
		assertTrue(plays(() -> until(() -> GameCanvas.state == 0, 30)));
		until(() -> GameCanvas.state == 2, 50);
		GameCanvas.setState((byte)24);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertFalse(SoundPlayer.enabled);
		assertEquals(-3, GameCanvas.state);
	}

	@Test
	public void mainMenuWrapsBothWaysAndOpensAnItem()
	{
		GameCanvas.setState((byte)2);
		// The menu wraps: up from item 0 gives 6, and 8 acts as down back to 0; 4 then right then
		// 6 goes 0 to 6 to 0 to 1.
		press(GameCanvas.KEY_UP);
		assertEquals(6, GameCanvas.frame);
		press(GameCanvas.KEY_8);
		assertEquals(0, GameCanvas.frame);
		press(GameCanvas.KEY_4, GameCanvas.KEY_RIGHT, GameCanvas.KEY_6);
		assertEquals(1, GameCanvas.frame);
		frames(1);
		// Key 5 opens an item like fire: item 1 gives state 12 with selectionMode 1.
		press(GameCanvas.KEY_5);
		assertEquals(12, GameCanvas.state);
		assertEquals(1, GameCanvas.selectionMode);
	}

	@Test
	public void settingsToggleSoundAndCycleTheDifficultyOnlyFromTheMainMenu()
	{
		SoundPlayer.enabled = false;
		GameCanvas.setState((byte)2);
		// Three downs reach item 3, which soft left opens as state 4.
		press(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_SOFT_LEFT);
		assertEquals(4, GameCanvas.state);
		press(GameCanvas.KEY_FIRE);
		assertTrue(SoundPlayer.enabled);
		press(GameCanvas.KEY_FIRE);
		assertFalse(SoundPlayer.enabled);
		frames(1);
		int start = CombatScreen.speed;
		press(GameCanvas.KEY_DOWN);
		// Each fire on the second row steps speed by one modulo 3: from 2 it gives 0, 1, then 2
		// again.
		int[] seen = new int[3];
		for (int i = 0; i < 3; i++) {
			press(GameCanvas.KEY_FIRE);
			seen[i] = CombatScreen.speed;
		}
		assertEquals((start + 1) % 3, seen[0]);
		assertEquals((start + 2) % 3, seen[1]);
		assertEquals(start, seen[2]);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);

		// Entered from the in-fight menu, down stays on the sound row.
		GameCanvas.setState((byte)16);
		// Setting state 16 before 4 marks the entry; fire then toggles sound instead of speed, and
		// soft right returns to 16 rather than 2.
		GameCanvas.setState((byte)4);
		press(GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
		assertEquals(start, CombatScreen.speed);
		assertTrue(SoundPlayer.enabled);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(16, GameCanvas.state);
		SoundPlayer.enabled = false;
	}

	@Test
	public void pagesTurnWithinTheirBoundsAndGoBack()
	{
		open(4);
		assertEquals(5, GameCanvas.state);
		frames(1);
		press(GameCanvas.KEY_LEFT);
		assertEquals(0, GameCanvas.frame);
		// Seven titles a page, rounded up: 15 titles give (15 + 6) / 7 = 3 pages.
		int pages = (GameCanvas.pageTitles.length + 6) / 7;
		// Presses past the last page stop at pages - 1; left on the first page stays at 0.
		for (int i = 0; i < pages + 2; i++) press(GameCanvas.KEY_6);
		assertEquals(pages - 1, GameCanvas.frame);
		frames(1);
		press(GameCanvas.KEY_4);
		assertEquals(pages - 2, GameCanvas.frame);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void helpOpensAndSoftRightGoesBack()
	{
		open(5);
		assertEquals(15, GameCanvas.state);
		frames(1);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void characterSelectMovesOverTheGridAndRefusesALockedFighter()
	{
		open(0);
		assertEquals(12, GameCanvas.state);
		GameCanvas.cursorIndex = 0;
		// The cursor wraps: left from 0 gives 4, right from 4 gives 0; 0 right right down lands on
		// 4, and up from 4 gives 1.
		press(GameCanvas.KEY_LEFT);
		assertEquals(4, GameCanvas.cursorIndex);
		press(GameCanvas.KEY_RIGHT);
		assertEquals(0, GameCanvas.cursorIndex);
		press(GameCanvas.KEY_6, GameCanvas.KEY_6, GameCanvas.KEY_DOWN);
		assertEquals(4, GameCanvas.cursorIndex);
		press(GameCanvas.KEY_UP);
		assertEquals(1, GameCanvas.cursorIndex);
		frames(5);
		assertEquals(0, CombatScreen.progressGrid[1][0]);
		// Kind 1 is marked 0 in progressGrid, so fire leaves the state at 12.
		press(GameCanvas.KEY_FIRE);
		assertEquals(12, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void versusSoftRightTakesBackTheFirstPickBeforeLeaving()
	{
		open(1);
		GameCanvas.cursorIndex = 0;
		press(GameCanvas.KEY_FIRE);
		assertEquals(0, GameCanvas.firstPick);
		// The first soft right only clears firstPick to -1; the second leaves for state 2.
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(-1, GameCanvas.firstPick);
		assertEquals(12, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void winAndLoseScreensGoBackToTheMenuOnEitherSoftKey()
	{
		GameCanvas.setState((byte)25);
		frames(1);
		press(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(2, GameCanvas.state);
		GameCanvas.setState((byte)26);
		frames(1);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}
}
