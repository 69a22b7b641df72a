/*
 * Drives whole fights on the headless phone: each test opens a main-menu item, picks fighters with
 * the cursor keys and steps frames until CombatScreen reaches STATE_FIGHT. knockOut ends a round
 * at once by giving the loser a hit worth its own energy. Game state is static and shared between
 * tests, so the sound test turns sound back off before it ends.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The three modes, the fight as a player drives it, pause and sound. */
public class FightTest extends PhoneTest
{
	/** Knocks the loser out with one hit and steps to the next round or screen. */
	static void knockOut(CharacterSprite loser)
	{
		// Waits for live fighting first, so the hit is not spent during a round intro.
		until(() -> CombatScreen.state == CombatScreen.STATE_FIGHT, 100);
		// A hit of n costs n energy (RulesTest sees 5 cost 5), so this leaves the loser at zero.
		loser.performAction(loser.energy, 0);
		// Done when the next round starts, or when the canvas leaves state 7 because the match is
		// decided.
		until(() -> CombatScreen.state == CombatScreen.STATE_START || GameCanvas.state != 7, 300);
	}

	@Test
	public void storyBeatsFiveOpponentsThenWinsAndUnlocksTheNextKind()
	{
		open(0);
		GameCanvas.cursorIndex = 0;
		press(GameCanvas.KEY_FIRE);
		for (int opponent = 0; opponent < 5; opponent++) {
			// Each opponent comes after state 13 and then state 1.
			assertEquals(13, GameCanvas.state);
			until(() -> GameCanvas.state == 1, 30);
			enterFight();
			// canvas.sequence holds the opponents' kinds in story order.
			assertEquals(canvas.sequence[opponent], opponent().kind);
			knockOut(opponent());
			// One knockout is one round; the second ends the match.
			assertEquals(1, player().roundsWon);
			knockOut(opponent());
		}
		assertEquals(25, GameCanvas.state);
		// Clearing the unlock and reloading it shows it was stored, not only set in memory.
		assertEquals(1, CombatScreen.progressGrid[1][0]);
		CombatScreen.progressGrid[1][0] = 0;
		canvas.combat.loadProgress();
		assertEquals(1, CombatScreen.progressGrid[1][0]);
	}

	@Test
	public void versusFightsThePickedKindsAndEndsOnTwoRounds()
	{
		// Kind 4 must be unlocked for fight() to pick it.
		CombatScreen.progressGrid[4][0] = 1;
		fight(1, 4, 0);
		assertEquals(4, player().kind);
		assertEquals(0, opponent().kind);
		// Two lost rounds end on state 26, two won rounds on 25.
		knockOut(player());
		knockOut(player());
		assertEquals(26, GameCanvas.state);
		fight(1, 0, 4);
		knockOut(opponent());
		knockOut(opponent());
		assertEquals(25, GameCanvas.state);
	}

	@Test
	public void practiceRefillsAPassiveOpponentAndStopsTheClock()
	{
		fight(2, 0);
		int x = opponent().posX;
		// For 40 frames the clock stays at 990 and the opponent neither moves nor leaves state 0.
		frames(40);
		assertEquals(990, CombatScreen.countdown);
		assertEquals(x, opponent().posX);
		assertEquals(0, opponent().curState);
		// The refill is strict: with fullEnergy 100, 75 stays 75, but 74 becomes 100 on the next
		// frame.
		opponent().energy = opponent().fullEnergy * 3 / 4;
		frames(1);
		assertEquals(opponent().fullEnergy * 3 / 4, opponent().energy);
		opponent().energy--;
		frames(1);
		assertEquals(opponent().fullEnergy, opponent().energy);
	}

	@Test
	public void fightWalksInThenThePlayerMovesAndTheClockRuns()
	{
		open(0);
		press(GameCanvas.KEY_FIRE);
		until(() -> GameCanvas.state == 7, 60);
		int gap = opponent().posX - player().posX;
		enterFight();
		assertTrue(opponent().posX - player().posX < gap);
		opponent().aiDelay = 5;
		int clock = CombatScreen.countdown;
		int x = player().posX;
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		frames(3);
		canvas.keyReleased(GameCanvas.KEY_LEFT);
		// The clock drops one per frame: three frames, three units.
		assertEquals(clock - 3, CombatScreen.countdown);
		assertTrue(player().posX < x);
	}

	@Test
	public void pauseAndTheInFightMenu()
	{
		fight(2, 0);
		// Soft right pauses to state 9 and resumes to 7; hiding the screen pauses the same way.
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(9, GameCanvas.state);
		frames(2);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(7, GameCanvas.state);
		canvas.hideNotify();
		assertEquals(9, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_RIGHT);
		press(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(16, GameCanvas.state);
		frames(1);
		// In state 16 the second row opens state 4 and the third state 5; both return to 16.
		press(GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
		assertEquals(4, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(16, GameCanvas.state);
		press(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
		assertEquals(5, GameCanvas.state);
		frames(1);
		press(GameCanvas.KEY_FIRE);
		assertEquals(16, GameCanvas.state);
		press(GameCanvas.KEY_FIRE);
		assertEquals(7, GameCanvas.state);
		// Soft left, up and fire take the fight to state 2.
		press(GameCanvas.KEY_SOFT_LEFT, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void soundPlaysOnlyWhenOnAndLeavingTheMenuStopsTheMusic()
	{
		fight(2, 0);
		SoundPlayer.enabled = false;
		assertFalse(plays(() -> player().performAction(1, 0)));
		SoundPlayer.enabled = true;
		assertTrue(plays(() -> player().performAction(1, 0)));
		// State 11 is the one RulesTest sees while a hit is blocked; a hit then still asks for a
		// sound.
		player().setState((byte)11);
		player().refreshState();
		assertTrue(plays(() -> player().performAction(1, 0)));
		assertTrue(plays(() -> press(GameCanvas.KEY_SOFT_LEFT, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE)));
		assertEquals(2, GameCanvas.state);
		press(GameCanvas.KEY_FIRE);
		assertEquals(null, SoundPlayer.player);
		SoundPlayer.enabled = false;
	}
}
