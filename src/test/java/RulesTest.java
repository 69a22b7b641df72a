/*
 * Checks the combat rules mostly in a fight(2, 0) match, whose opponent stays still in state 0, by
 * setting fields by hand and calling CombatScreen and CharacterSprite methods directly.
 * Single-frame key holds reach the input rules: guarding, chains, air attacks and dashes. The last
 * test reads the record store, which starts empty on the headless phone.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The fight's rules, in practice mode where the opponent makes no decisions. */
public class RulesTest extends PhoneTest
{
	@Test
	public void knockOutAndTimeOutScoreTheRoundAndATieGoesToTheSecondFighter()
	{
		fight(2, 0);
		CombatScreen combat = canvas.combat;
		// Zero energy scores the round for the other fighter, heads for STATE_END, flashes the
		// arena 10 ticks and adds a one-off 200 ms to the loop's sleep.
		opponent().energy = 0;
		combat.checkRoundEnd();
		assertEquals(1, player().roundsWon);
		assertEquals(CombatScreen.STATE_END, CombatScreen.nextState);
		assertEquals(10, CombatScreen.arena.flashTicks);
		assertEquals(200, GameMIDlet.delay);
		// A second call with the player at zero scores again, now for the opponent.
		player().energy = 0;
		combat.checkRoundEnd();
		assertEquals(1, opponent().roundsWon);

		player().energy = 100;
		opponent().energy = 100;
		CombatScreen.countdown = 1;
		// The state is set back to STATE_FIGHT so another round end can be scored; a countdown of
		// 1 is not yet a time-out.
		combat.setState(CombatScreen.STATE_FIGHT);
		combat.checkRoundEnd();
		CombatScreen.countdown = 0;
		player().posY -= 10;
		// At zero a time-out still waits while a fighter's posY is 10 off its place.
		combat.checkRoundEnd();
		assertEquals(CombatScreen.STATE_FIGHT, CombatScreen.nextState);
		player().posY += 10;
		// With 100 energy each the tie goes to fighters[1], its second round: winner state 18,
		// loser 20, and the match moves to STATE_RESULT.
		combat.checkRoundEnd();
		assertEquals(2, opponent().roundsWon);
		assertEquals(18, opponent().nextState);
		assertEquals(20, player().nextState);
		assertEquals(CombatScreen.STATE_RESULT, CombatScreen.nextState);
		// One point more, 101 against 100, gives the time-out to the player.
		player().energy = 101;
		combat.checkRoundEnd();
		assertEquals(2, player().roundsWon);
		assertEquals(18, player().nextState);
	}

	@Test
	public void movingAwayGuardsTenHitsThenTheyLand()
	{
		fight(2, 0);
		int energy = player().energy;
		// The player stands left of the opponent, so holding left moves away and blocks ten hits
		// of 5: energy is unchanged and the state stays 11.
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		frames(1);
		for (int i = 0; i < 10; i++) {
			player().performAction(5, 0);
			assertEquals(energy, player().energy);
			assertEquals(11, player().curState);
		}
		canvas.keyReleased(GameCanvas.KEY_LEFT);
		// With the key let go the hit lands; guardsLeft reads 10 and the arena blinks 2 ticks.
		player().performAction(5, 0);
		assertEquals(energy - 5, player().energy);
		assertEquals(10, player().guardsLeft);
		assertEquals(2, CombatScreen.arena.blinkTicks);
		// Running toward the opponent is no guard, and the hit starts a combo.
		until(() -> player().curState == 0, 20);
		canvas.keyPressed(GameCanvas.KEY_RIGHT);
		frames(1);
		player().performAction(5, 0);
		canvas.keyReleased(GameCanvas.KEY_RIGHT);
		assertEquals(energy - 10, player().energy);
		// The hit sets comboCount to 1, and it is back to 0 within 20 frames.
		assertEquals(1, player().comboCount);
		frames(20);
		assertEquals(0, player().comboCount);
	}

	@Test
	public void bonusChargeMakesAStockAndHoldsAtFiveStocks()
	{
		fight(2, 0);
		player().bonusCount = 0;
		player().bonusCharge = 90;
		// 90 + 30 passes the limit and carries over: one stock, 20 left, so bonusLimit is 100
		// here.
		player().addBonus(30);
		assertEquals(1, player().bonusCount);
		assertEquals(20, player().bonusCharge);
		player().bonusCount = 5;
		player().bonusCharge = 95;
		// At five stocks the charge is held at bonusLimit - 1: 95 + 10 gives 99, not a sixth
		// stock.
		player().addBonus(10);
		assertEquals(5, player().bonusCount);
		assertEquals(player().bonusLimit - 1, player().bonusCharge);
	}

	@Test
	public void aSpecialSpendsAStockAndIsRefusedWithNone()
	{
		fight(2, 0);
		player().bonusCount = 0;
		// Key 7 with no stock leaves state 0; key 8 with one stock enters state 9 and spends it.
		press(GameCanvas.KEY_7);
		frames(1);
		assertEquals(0, player().curState);
		player().bonusCount = 1;
		press(GameCanvas.KEY_8);
		frames(1);
		assertEquals(9, player().curState);
		assertEquals(0, player().bonusCount);
	}

	@Test
	public void fireChainsThreeStepsThenStartsAgain()
	{
		fight(2, 0);
		// Each one-frame fire moves one step through 7, 16, 17, and the fourth starts again at 7;
		// the player returns to state 0 between presses.
		byte[] steps = {7, 16, 17, 7};
		for (int i = 0; i < steps.length; i++) {
			hold(GameCanvas.KEY_FIRE);
			assertEquals(steps[i], player().curState);
			until(() -> player().curState == 0, 20);
		}
	}

	@Test
	public void oneAirAttackPerJump()
	{
		fight(2, 0);
		// Key 2 jumps; 5 in the air queues attack 12, but after it returns to 2 a second 5 queues
		// nothing. A new jump with key 1 allows an attack again.
		press(GameCanvas.KEY_2);
		frames(1);
		assertEquals(2, player().curState);
		press(GameCanvas.KEY_5);
		assertEquals(12, player().nextState);
		until(() -> player().curState == 12, 1);
		until(() -> player().curState == 2, 5);
		press(GameCanvas.KEY_5);
		assertEquals(2, player().nextState);
		until(() -> player().curState == 0, 30);
		press(GameCanvas.KEY_1);
		frames(1);
		press(GameCanvas.KEY_5);
		assertEquals(12, player().nextState);
	}

	@Test
	public void aDoubleTapDashesOnlyWithinItsWindow()
	{
		fight(2, 0);
		// Two taps with no frame between queue state 14 at velX -2 * moveSpeed; taps five frames
		// apart do not.
		press(GameCanvas.KEY_LEFT, GameCanvas.KEY_LEFT);
		assertEquals(14, player().nextState);
		assertEquals(-2 * player().moveSpeed, player().velX);
		until(() -> player().curState == 14, 1);
		until(() -> player().curState == 0, 10);
		press(GameCanvas.KEY_4);
		frames(5);
		press(GameCanvas.KEY_4);
		assertEquals(0, player().nextState);
	}

	@Test
	public void aFighterWalksAtItsMoveSpeed()
	{
		fight(2, 0);
		// 140 apart so the fighters don't meet; the first frame starts the walk, the second moves
		// by moveSpeed.
		player().posX = 40;
		opponent().posX = 180;
		canvas.keyPressed(GameCanvas.KEY_RIGHT);
		frames(1);
		int x = player().posX;
		frames(1);
		canvas.keyReleased(GameCanvas.KEY_RIGHT);
		assertEquals(x + player().moveSpeed, player().posX);
	}

	@Test
	public void aRecoveringFighterIsNotHitButCanStillHit()
	{
		fight(2, 0);
		int energy = opponent().energy;
		// Aiming the player's hitBox at the opponent's bodyBox forces an overlap: the target's
		// hitTimer blocks the hit, the attacker's does not.
		player().hitBox = opponent().bodyBox;
		opponent().hitTimer = 3;
		canvas.combat.checkHit(opponent(), player());
		assertEquals(energy, opponent().energy);
		opponent().hitTimer = 0;
		player().hitTimer = 3;
		canvas.combat.checkHit(opponent(), player());
		assertEquals(energy - player().attackPower, opponent().energy);
	}

	@Test
	public void aProjectileHitsOnce()
	{
		fight(2, 0);
		int energy = opponent().energy;
		// A box added to attacksOfFirst over the opponent costs three times attackPower on the
		// first check and nothing on the second.
		CombatScreen.addHitBox(opponent().bodyBox[0], opponent().bodyBox[1], 1, 0, 10, 10, 0, 0, CombatScreen.attacksOfFirst);
		canvas.combat.checkAttackHits();
		assertEquals(energy - 3 * player().attackPower, opponent().energy);
		canvas.combat.checkAttackHits();
		assertEquals(energy - 3 * player().attackPower, opponent().energy);
	}

	@Test
	public void firstStartHasFighterZeroAloneAndSavedUnlocksAreReadBackOnTheNextStart() throws Exception
	{
		// The record store starts empty, so only kind 0 is unlocked; a new GameCanvas reads a
		// saved unlock back.
		RecordStore store = RecordStore.openRecordStore("COMBAT", false);
		assertEquals(0, store.getNumRecords());
		store.closeRecordStore();
		assertEquals(1, CombatScreen.progressGrid[0][0]);
		for (int kind = 1; kind < 5; kind++) assertEquals(0, CombatScreen.progressGrid[kind][0]);
		CombatScreen.progressGrid[2][0] = 1;
		canvas.combat.saveProgress();
		CombatScreen.progressGrid[2][0] = 0;
		new GameCanvas();
		assertEquals(1, CombatScreen.progressGrid[2][0]);
	}
}
