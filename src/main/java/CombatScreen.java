import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
* Fight screen. Runs the rounds between two fighters, checks hits and draws
* the HUD.
*/
public final class CombatScreen {

	GameCanvas controller = GameCanvas.instance;

	static Random random = new Random( );

	/** Side-scrolling arena. */
	static ScrollPanel arena;

	/** Both fighters. Player at index 0. */
	static CharacterSprite[] fighters = new CharacterSprite[ 2 ];

	/** Unlock flags, kept in the record store. */
	static int[][] progressGrid = new int[ 6 ][ 6 ];
	static {
		// The first row starts unlocked.
		progressGrid[ 0 ][ 0 ] = 1;
	}

	/** Screen states. */
	public static final byte STATE_START = 0, STATE_INTRO = 1, STATE_FIGHT = 2,
			STATE_RESULT = 3, STATE_WIN = 6, STATE_END = 7;

	/** Current state. */
	static byte state;

	/** State to switch to on the next update. */
	static byte nextState;

	static byte prevState = 0;

	static int countdown;

	static int speed = 1;

	/** Counts frames drawn since the last state change. */
	static byte stateTimer = 0;

	public static final byte SIDE_LEFT = 0, SIDE_RIGHT = 1;

	int roundStep;

	/** Round counter; picks the frame of image 41 shown in the intro. */
	static int roundIndex;

	/** Active projectile effects of the first fighter. */
	static Vector attacksOfFirst = new Vector( );

	/** Active projectile effects of the second fighter. */
	static Vector attacksOfSecond = new Vector( );

	/** Frame rectangles of image 64, indexed by effect age. */
	static byte[][] shot2Frames = new byte[][] { { 0, 26, 16, 16 },
		{ 16, 16, 27, 26 }, { 43, 0, 31, 42 }, { 0, 6, 15, 16 } };

	/** Frame rectangles of image 78. */
	static byte[][] shot3Frames = new byte[][] { { 0, 6, 29, 38 },
		{ 30, 0, 33, 44 }, { 63, 4, 21, 40 }, { 84, 14, 21, 30 } };

	public static final byte ACTION_IDLE = 0, ACTION_WALK = 1, ACTION_JUMP = 2,
			ACTION_ATTACK = 3;

	/** Queued hit animations: x, y, frame, type, direction. */
	public static Vector spriteQueue = new Vector( );
	RecordStore recordStore;

	/**
	 * The arena is 240 by 320, the screen size the HUD coordinates assume.
	 */
	public CombatScreen( ) {
		arena = new ScrollPanel( 240, 320, this );
	}

	public void onSizeChanged( int h ) {}

	/**
	* Checks if this round must be terminated.
	*/
	public void checkRoundEnd( ) {
		// A fighter is out of energy.
		if ( fighters[ 0 ].energy <= 0 || fighters[ 1 ].energy <= 0 ) {
			// On a knockout the round ends at once with a 10-tick flash and a 200 delay. STATE_END
			// then waits for both fighters to land before showing the result.
			setState( STATE_END );
			arena.flashTicks = 10;
			GameMIDlet.delay = 200;
			// The fighter with more energy scores the round; on equal energy the point goes to the
			// second fighter. Two won rounds end the match in drawResult.
			if ( fighters[ 0 ].energy > fighters[ 1 ].energy )
				++fighters[ 0 ].roundsWon;
			else
				++fighters[ 1 ].roundsWon;
			return;
		}

		// Time's up.
		if ( countdown > 0 ) { return; }

		// Wait until both fighters are on the ground.
		if ( fighters[ 0 ].posY != 320 - 45
				|| fighters[ 1 ].posY != 320 - 45 ) { return; }
		// A time-out is only handled once both fighters stand at ground level, 320 - 45 = 275.
		// They are stopped so the result poses stay in place.
		fighters[ 0 ].velX = 0;
		fighters[ 0 ].velY = 0;
		fighters[ 1 ].velX = 0;
		fighters[ 1 ].velY = 0;

		// The fighter with more energy gets action 18, the other action 20.
		if ( fighters[ 0 ].energy > fighters[ 1 ].energy ) {
			fighters[ 0 ].setState( CharacterSprite.STATE_WIN );
			fighters[ 1 ].setState( CharacterSprite.STATE_LOSE );
		} else {
			fighters[ 1 ].setState( CharacterSprite.STATE_WIN );
			fighters[ 0 ].setState( CharacterSprite.STATE_LOSE );
		}

		// Same scoring rule as on a knockout, with ties going to the second fighter.
		if ( fighters[ 0 ].energy > fighters[ 1 ].energy )
			++fighters[ 0 ].roundsWon;
		else
			++fighters[ 1 ].roundsWon;
		setState( STATE_RESULT );
	}

	/**
	* Runs the setup for a phase of the screen.
	*/
	public void enterState( int state ) {
		// STATE_START also runs gc so the released images are freed before the fighters' images
		// are loaded.
		switch ( state ) {
			case STATE_START:
				DrawCommands.clearAllImages( );
				spriteQueue.removeAllElements( );
				attacksOfFirst.removeAllElements( );
				attacksOfSecond.removeAllElements( );
				System.gc( );
				break;

			case STATE_INTRO:
				// Create player and opponent.
				for ( int npcSlot = 0; npcSlot < 2; ++npcSlot )
					fighters[ npcSlot ] = new CharacterSprite( this,
							controller.picks[ npcSlot ], npcSlot );

				assignFrames( );
				break;

			case STATE_FIGHT:
				roundIndex = 0;

				resetRound( );
				break;
		}
	}

	/** Picks the image indices of both fighters. */
	public void assignFrames( ) {
		// These arrays are indexed by fighter kind, so kind must be 0 to 4. tables and frames hold
		// the default image pair; tables2 and frames2 hold the alternate pair used in a mirror
		// match.
		byte[] tables = new byte[] { 31, 35, 59, 68, 72 };
		byte[] frames = new byte[] { 32, 36, 60, 69, 73 };
		byte[] tables2 = new byte[] { 34, 38, 61, 71, 75 };
		byte[] frames2 = new byte[] { 33, 37, 62, 70, 74 };

		// First fighter always uses the default images of its kind.
		fighters[ 0 ].layer = tables[ fighters[ 0 ].kind ];
		fighters[ 0 ].spriteSheet = frames[ fighters[ 0 ].kind ];

		// Second fighter uses the alternate images if both are the same kind.
		if ( fighters[ 1 ].kind == fighters[ 0 ].kind ) {
			fighters[ 1 ].layer = tables2[ fighters[ 1 ].kind ];
			fighters[ 1 ].spriteSheet = frames2[ fighters[ 1 ].kind ];
		} else {
			fighters[ 1 ].layer = tables[ fighters[ 1 ].kind ];
			fighters[ 1 ].spriteSheet = frames[ fighters[ 1 ].kind ];
		}
		for ( int playerSlot = 0; playerSlot < 2; ++playerSlot ) {
			// Make sure the chosen images are loaded.
			DrawCommands.getImage( fighters[ playerSlot ].layer );
			DrawCommands.getImage( fighters[ playerSlot ].spriteSheet );
		}
	}

	public void handleKey( int keyCode ) {
		switch ( state ) {
			case STATE_FIGHT:
				// No input is taken once the clock has run out. The player's own key handling runs
				// before the soft-key checks.
				if ( countdown <= 0 ) { return; }
				fighters[ 0 ].handleKey( keyCode );
				switch ( keyCode ) {
					case GameCanvas.KEY_SOFT_RIGHT:
						GameCanvas.setState( GameCanvas.STATE_PAUSE );
						break;

					case GameCanvas.KEY_SOFT_LEFT:
						GameCanvas.setState( GameCanvas.STATE_FIGHT_MENU );
						break;
				}
			// STATE_FIGHT falls through to here, which only returns.
			default:
				return;
		}
	}

	public void onKeyRepeat( int key ) {
		fighters[ 0 ].stopMoving( );
	}

	/**
	* Intersects a character's attack box with an opponent's hit box.
	*/
	public void checkHit( CharacterSprite target, CharacterSprite attacker ) {
		// An attacker whose hit box has zero width cannot hit.
		if ( attacker.hitBox[ 2 ] == 0 ) { return; }

		// A fighter recovering from a hit cannot be hit again.
		if ( target.hitTimer != 0 ) { return; }

		if ( !DrawCommands.overlaps( target.bodyBox[ 0 ],
				target.bodyBox[ 1 ],
				target.bodyBox[ 2 ],
				target.bodyBox[ 3 ],
				attacker.hitBox[ 0 ],
				attacker.hitBox[ 1 ],
				attacker.hitBox[ 2 ],
				attacker.hitBox[ 3 ] ) ) { return; }

		// Once stateChanged is set, further contact is ignored.
		if ( attacker.stateChanged ) { return; }

		// These actions connect only once.
		if ( attacker.curState == CharacterSprite.STATE_SPIN
				|| attacker.curState == CharacterSprite.STATE_SLIDE
				|| attacker.curState == CharacterSprite.STATE_KNOCK )
			attacker.stateChanged = true;
		int hitType = 0;
		// hitType depends on the attacker's action and kind; any action not listed gives 0. For
		// example, action 8 with kind 2 on frame 20 gives 1.
		switch ( attacker.curState ) {
			case CharacterSprite.STATE_SPECIAL1:
				hitType = attacker.kind == 2 ? ( attacker.frameIndex == 20 ? 1
						: 4 ) : 3;
				break;

			case CharacterSprite.STATE_SPECIAL2:
				if ( attacker.kind == 2 )
					hitType = 3;
				else
					hitType = 2;
				break;

			case CharacterSprite.STATE_SPECIAL3:
				if ( attacker.kind == 4 ) hitType = 1;
				break;

			case CharacterSprite.STATE_KNOCK:
				hitType = 1;
				break;
		}

		target.performAction( attacker.attackPower, hitType );

		// Both fighters gain bonus charge.
		target.addBonus( 7 );
		attacker.addBonus( 5 );
	}

	/**
	* Checks if a projectile fired from one character's sprite has hit the
	* opponent.
	*/
	public void checkAttackHits( ) {
		// Projectiles of the first fighter.
		if ( fighters[ 1 ].hitTimer == 0 )
			for ( int attackIndex = attacksOfFirst.size( ) - 1; attackIndex >= 0; --attackIndex ) {
				int[] effect = (int[]) attacksOfFirst.elementAt( attackIndex );

				// Check if projectile already hit.
				if ( effect[ 9 ] == 1 ) continue;

				// Did the attack connect with the opponent?
				if ( !DrawCommands.overlaps( effect[ 0 ], effect[ 1 ], effect[ 4 ],
						effect[ 5 ], fighters[ 1 ].bodyBox[ 0 ],
						fighters[ 1 ].bodyBox[ 1 ],
						fighters[ 1 ].bodyBox[ 2 ],
						fighters[ 1 ].bodyBox[ 3 ] ) ) continue;

				// Projectiles hit with triple strength.
				fighters[ 1 ].performAction( fighters[ 0 ].attackPower * 3, 1 );
				// The projectile is marked rather than removed, so it keeps drawing until it ages
				// out and cannot hit twice.
				effect[ 9 ] = 1;

				// The shooter gains 5 and the target 7, the reverse of a melee hit.
				fighters[ 0 ].addBonus( 5 );
				fighters[ 1 ].addBonus( 7 );
			}

		// While the player is recovering, the opponent's projectiles are not checked.
		if ( fighters[ 0 ].hitTimer != 0 ) { return; }

		// Projectiles of the second fighter.
		for ( int attackIndex = attacksOfSecond.size( ) - 1; attackIndex >= 0; --attackIndex ) {
			int[] effect = (int[]) attacksOfSecond.elementAt( attackIndex );

			// Check if projectile already hit.
			if ( effect[ 9 ] == 1 ) continue;

			// Did the attack connect with the opponent?
			if ( !DrawCommands.overlaps( effect[ 0 ], effect[ 1 ], effect[ 4 ],
					effect[ 5 ], fighters[ 0 ].bodyBox[ 0 ],
					fighters[ 0 ].bodyBox[ 1 ], fighters[ 0 ].bodyBox[ 2 ],
					fighters[ 0 ].bodyBox[ 3 ] ) ) continue;

			// Projectiles hit with triple strength.
			fighters[ 0 ].performAction( fighters[ 1 ].attackPower * 3, 1 );
			effect[ 9 ] = 1;

			fighters[ 0 ].addBonus( 7 );
			fighters[ 1 ].addBonus( 5 );
		}
	}

	/**
	* Scripted entrance of the fighters before the round begins.
	*/
	public void updateIntro( ) {
		// roundStep counts updates: walk in at 0, stop at 3, pose at 7. At 14 it hands over to
		// STATE_INTRO and stops counting.
		switch ( roundStep ) {
			case 0:
				// Both fighters move toward each other.
				fighters[ 0 ].setState( CharacterSprite.STATE_DASH_FORWARD );
				// The player walks right and the opponent left, both at twice their move speed.
				fighters[ 0 ].velX = fighters[ 0 ].moveSpeed * 2;
				fighters[ 1 ].setState( CharacterSprite.STATE_DASH_FORWARD );
				fighters[ 1 ].velX = -fighters[ 1 ].moveSpeed * 2;
				break;

			case 3:
				// Stop moving.
				fighters[ 0 ].velX = 0;
				fighters[ 0 ].setState( CharacterSprite.STATE_SLIDE );
				fighters[ 1 ].velX = 0;
				fighters[ 1 ].setState( CharacterSprite.STATE_SLIDE );
				break;

			case 7:
				fighters[ 0 ].setState( CharacterSprite.STATE_KNOCK );
				fighters[ 1 ].setState( CharacterSprite.STATE_KNOCK );
				break;

			case 14:
				setState( STATE_INTRO );
				return;
		}
		++roundStep;
	}

	public void setState( byte toState ) {
		// This only records the request; update applies it. The frame counter restarts so intro
		// and result overlays time from the change.
		nextState = toState;
		stateTimer = 0;
	}

	/**
	* Updates state machine during gameplay.
	*/
	public void update( ) {
		// Switch to the requested state.
		if ( state != nextState ) {
			prevState = state;
			// A requested state takes effect here, at the start of the next update, so setState
			// never switches mid-frame. prevState keeps the state being left.
			state = nextState;
		}
		switch ( state ) {
			case STATE_START: // 0
				updateIntro( );
				fighters[ 0 ].update( );
				fighters[ 1 ].update( );
				break;

			case STATE_INTRO: // 1
				fighters[ 0 ].update( );
				fighters[ 1 ].update( );
				break;

			case STATE_FIGHT: // 2
				// In selection mode 2 the opponent's energy is topped up and
				// the clock does not run.
				if ( GameCanvas.selectionMode == GameCanvas.MODE_PRACTICE ) {
					// The opponent is refilled whenever it drops below three quarters. With
					// fullEnergy 100, energy 74 jumps back to 100 while 75 stays.
					if ( fighters[ 1 ].energy < fighters[ 1 ].fullEnergy * 3 / 4 )
						fighters[ 1 ].energy = fighters[ 1 ].fullEnergy;
				} else if ( countdown > 0 ) {
					--countdown;
				}

				// Hold while the arena is sliding.
				if ( arena.slideTicks > 0 ) { return; }
				// The fighter whose centre is further left is in front. With equal centres the
				// second fighter counts as in front.
				boolean p1InFront = fighters[ 0 ].posX + fighters[ 0 ].width / 2 < fighters[ 1 ].posX
						+ fighters[ 1 ].width / 2;

				fighters[ 0 ].forward = p1InFront;
				fighters[ 1 ].forward = !p1InFront;

				// Idle or walking fighters turn toward the opponent.
				if ( fighters[ 0 ].curState == CharacterSprite.STATE_STOP
						|| fighters[ 0 ].curState == CharacterSprite.STATE_RUN )
					fighters[ 0 ].facingLeft = !p1InFront;
				if ( fighters[ 1 ].curState == CharacterSprite.STATE_STOP
						|| fighters[ 1 ].curState == CharacterSprite.STATE_RUN )
					fighters[ 1 ].facingLeft = p1InFront;

				// Allow movement, attacks.
				fighters[ 0 ].handleInput( );
				fighters[ 0 ].update( );

				// In selection mode 2 the opponent makes no decisions of its own and only gets its
				// update.
				if ( GameCanvas.selectionMode != GameCanvas.MODE_PRACTICE )
					fighters[ 1 ].think( fighters[ 0 ] );
				fighters[ 1 ].update( );
				// Effects move before the hit checks so the checks use this frame's positions.
				moveEffects( attacksOfFirst );
				moveEffects( attacksOfSecond );

				checkHit( fighters[ 0 ], fighters[ 1 ] );
				checkHit( fighters[ 1 ], fighters[ 0 ] );

				checkAttackHits( );
				checkRoundEnd( );
				// The camera follows the midpoint of the two centres, the same point resetRound
				// snaps to.
				arena.followTarget( ( fighters[ 0 ].posX + fighters[ 0 ].width
						/ 2 + fighters[ 1 ].posX + fighters[ 1 ].width / 2 ) / 2,
						0 );
				break;

			case STATE_RESULT: // 3
				fighters[ 0 ].update( );
				fighters[ 1 ].update( );
				break;

			case STATE_END: // 7
				fighters[ 0 ].update( );
				fighters[ 1 ].update( );

				// Wait until both fighters are on the ground and one of them
				// is in action 6.
				if ( fighters[ 0 ].posY != 320 - 45
						|| fighters[ 1 ].posY != 320 - 45 )
					return;
				// The result is shown only once a fighter has reached action 6.
				if ( fighters[ 0 ].curState != CharacterSprite.STATE_KO
						&& fighters[ 1 ].curState != CharacterSprite.STATE_KO )
					return;
				if ( fighters[ 0 ].energy > fighters[ 1 ].energy ) {
					fighters[ 0 ].setState( CharacterSprite.STATE_WIN );
					fighters[ 0 ].velX = 0;
					fighters[ 0 ].velY = 0;
				} else {
					fighters[ 1 ].setState( CharacterSprite.STATE_WIN );
					fighters[ 1 ].velX = 0;
					fighters[ 1 ].velY = 0;
				}
				setState( STATE_RESULT );
		}
	}

	/**
	* Draws the round intro.
	*/
	public void drawIntro( int x, int y, int depth ) {
		// While stateTimer is 0 to 9, images 40 and 41 are shown, and from 10 to 19 image 52. The
		// 20th frame requests STATE_FIGHT. The timer advances per paint, not per update.
		if ( stateTimer < 10 ) {
			DrawCommands.addSprite( 40, x + 70, y + 62, 20,
					(byte) 0, depth );
			DrawCommands.addSpriteRegion( 41, x + 70 + 84, y + 62 + 11,
					roundIndex * 19, 0, 19, 28, 20,
					(byte) 0, depth );
		} else if ( stateTimer < 20 )
			DrawCommands.addSprite( 52, x + 120 - 38, y + 62, 20,
					(byte) 0, depth );

		if ( ++stateTimer == 20 ) setState( STATE_FIGHT );
	}

	/**
	* Draws results of current round.
	*
	* @param x Left edge of the view.
	* @param y Top edge of the view.
	* @param depth Depth to pass to the command queue.
	*/
	public void drawResult( int x, int y, int depth ) {
		// First frame if the player won, second otherwise.
		DrawCommands.addSpriteRegion( 5, x + 120, y + 160, 0,
				fighters[ 0 ].energy > fighters[ 1 ].energy ? 0 : 34, 38, 34, 3,
				(byte) 0, depth );
		// Once stateTimer passes 20, the match outcome is decided on each paint: two round wins
		// for the player, two for the opponent, or else another round.
		if ( ++stateTimer > 20 ) {
			++roundIndex;
			if ( fighters[ 0 ].roundsWon >= 2 ) {
				switch ( GameCanvas.selectionMode ) {
					case 0:
						// In mode 0, a win with sequenceIndex at 5 or more finishes the run.
						// Otherwise the cursor pick is appended and state 13 follows.
						if ( controller.sequenceIndex >= 5 ) {
							GameCanvas.setState( GameCanvas.STATE_WIN_SCREEN );
							// Unlock the row of the next fighter kind.
							if ( fighters[ 0 ].kind < 4 ) {
								// Only kinds below 4 unlock a row, so kind 3 unlocks row 4.
								progressGrid[ fighters[ 0 ].kind + 1 ][ 0 ] = 1;
								saveProgress( );
							}
						} else {
							controller.appendPick(
									GameCanvas.cursorIndex );
							GameCanvas.setState( GameCanvas.STATE_VERSUS );
						}
						break;
					case 1:
						GameCanvas.setState( GameCanvas.STATE_WIN_SCREEN );
						break;
				}
			} else if ( fighters[ 1 ].roundsWon >= 2 )
				GameCanvas.setState( GameCanvas.STATE_LOSE_SCREEN );
			else resetRound( );
		}
	}

	/**
	* Initializes positions and energy.
	*/
	public void resetRound( ) {
		spriteQueue.removeAllElements( );
		attacksOfFirst.removeAllElements( );
		attacksOfSecond.removeAllElements( );

		for ( int fighterLoop = 0; fighterLoop < 2; ++fighterLoop )
			fighters[ fighterLoop ].reset( );
		arena.snapTo( ( fighters[ 0 ].posX + fighters[ 0 ].width / 2
				+ fighters[ 1 ].posX + fighters[ 1 ].width / 2 ) / 2, 0 );
		// Every round begins with the scripted walk-in of STATE_START.
		setState( STATE_START );
		roundStep = 0;
		// 990 shows as 99 on the HUD, which divides by 10; the clock drops by one per update.
		countdown = 990;
	}

	/**
	* Adds character sprites to the panel.
	*/
	public void paint( Graphics g ) {
		g.translate( -ScrollPanel.scrollX, -ScrollPanel.scrollVel );

		// Draw background and scroll to the correct position.
		arena.tick( );

		// Render characters and attack overlays.
		fighters[ 0 ].drawSprite( );
		fighters[ 1 ].drawSprite( );
		drawEffects( attacksOfFirst );
		drawEffects( attacksOfSecond );
		drawPendingSprites( );
		// Draw the HUD at the scrolled position.
		drawHud( ScrollPanel.scrollX, ScrollPanel.scrollVel );

		// Draw the round intro or result overlay.
		switch ( state ) {
			case STATE_INTRO:
				drawIntro( ScrollPanel.scrollX, ScrollPanel.scrollVel,
						2000 );
				break;

			case STATE_RESULT:
				drawResult( ScrollPanel.scrollX, ScrollPanel.scrollVel,
						2000 );
		}
	}

	/**
	* Draws overlays and health bars on top of the game.
	*/
	public void drawHud( int x, int y ) {
		// Darken the top and bottom bands.
		DrawCommands.addFilledShape( (byte) 1, x, y, 240,
				45, true, 20, 0, 2000 );
		DrawCommands.addFilledShape( (byte) 1, x,
				y + 320 - 35, 240, 35, true, 20, 0,
				2000 );

		// Energy bar frames, the right one mirrored.
		byte energyPosY = 0;
		DrawCommands.addSpriteRegion( 13, x, y,
				0, energyPosY, 120, 37, 20,
				(byte) 0, 2000 );
		DrawCommands.addSpriteRegion( 13, x + 240
				- 120, y, 0, energyPosY, 120, 37, 20,
				(byte) 1, 2000 );

		// The bar is 94 wide at half energy.
		int width = 94 * fighters[ 0 ].energy * 2
				/ fighters[ 0 ].fullEnergy;

		// With fullEnergy 100 and energy 75 this bar is 141 wide, and the second layer below adds
		// 94 * 25 * 2 / 100 = 47. fullEnergy must not be 0.
		DrawCommands.addSpriteRegion( 13, x + 21, y + 6, 0,
				energyPosY + 38, width, 9, 20, (byte) 0,
				2000 );
		width = 94 * fighters[ 1 ].energy * 2 / fighters[ 1 ].fullEnergy;

		DrawCommands.addSpriteRegion( 13, x + 240
				- 21, y + 6, 0, energyPosY + 38, width, 9,
				24,
				(byte) 1, 2000 );

		// Second layer for the energy above half.
		if ( fighters[ 0 ].energy > fighters[ 0 ].fullEnergy / 2 )
			DrawCommands.addSpriteRegion( 13, x + 21, y + 6, 0,
					energyPosY + 48, 94 * (
					fighters[ 0 ].energy - fighters[ 0 ].fullEnergy / 2 ) * 2
					/ fighters[ 0 ].fullEnergy, 9, 20,
					(byte) 0,
					2000 );

		if ( fighters[ 1 ].energy > fighters[ 1 ].fullEnergy / 2 )
			DrawCommands.addSpriteRegion( 13, x + 240
					- 21, y + 6, 0, energyPosY + 48, 94 * (
					fighters[ 1 ].energy - fighters[ 1 ].fullEnergy / 2 ) * 2
					/ fighters[ 1 ].fullEnergy, 9, 24,
					(byte) 1,
					2000 );

		// Fighter icons; blink below a quarter of the energy.
		boolean blinkPhase = GameMIDlet.frameCount % 2 != 0;
		// frameCount parity makes the low-energy icon swap between images 58 and 12 every frame.
		DrawCommands.addSpriteRegion(
				fighters[ 0 ].energy <= fighters[ 0 ].fullEnergy / 4
								&& blinkPhase ? 58 : 12,
				x + 8, y + 17, fighters[ 0 ].kind * 23, 0, 23, 13, 20,
				(byte) 0, 2000 );
		DrawCommands.addSpriteRegion(
				fighters[ 1 ].energy <= fighters[ 1 ].fullEnergy / 4
								&& blinkPhase ? 58 : 12,
				x + 240 - 88 + 57, y + 17,
				fighters[ 1 ].kind * 23, 0, 23, 13, 20,
				(byte) 1, 2000 );

		// Bonus gauge frames.
		DrawCommands.addSpriteRegion( 14, x,
				y + 320 - 5, 0, 0, 85, 18, 36,
				(byte) 0, 2000 );
		DrawCommands.addSpriteRegion( 14, x + 240
				- 88, y + 320 - 5, 0, 0, 85, 18, 36,
				(byte) 1, 2000 );

		// Bonus gauges.
		DrawCommands.addSpriteRegion( 14, x + 27, y +
				320 - 9 - 5, 27, 18,
				50 * fighters[ 0 ].bonusCharge
						/ fighters[ 0 ].bonusLimit, 4, 36,
				(byte) 0, 2000 );
		// The gauge width is 50 * bonusCharge / bonusLimit, so bonusLimit must not be 0.
		DrawCommands.addSpriteRegion( 14, x + 240 - 27,
				y + 320 - 9 - 5, 27, 18,
				50 * fighters[ 1 ].bonusCharge
						/ fighters[ 1 ].bonusLimit, 4, 40,
				(byte) 0, 2000 );

		// Remaining time, centred.
		int sevenSegmentIndex = countdown / 10;
		// The number is centred on its digit count: 990 shows 99, two digits, so x starts at 120 -
		// 16 = 104.
		drawNumber( (byte) 21,
				sevenSegmentIndex,
				x + 240 / 2 - 8 * countDigits( countdown
						/ 10 ), y + 32,
				-1, 2000, 36 );

		// Bonus counts.
		drawNumber( (byte) 21,
				fighters[ 0 ].bonusCount, x + 2,
				y + 320, 0, 2000,
				36 );

		drawNumber( (byte) 21,
				fighters[ 1 ].bonusCount, x + 240 - 2,
				y + 320, 0, 2000,
				40 );

		// Combo count of the second fighter on the left.
		if ( fighters[ 1 ].comboCount > 1 ) {
			drawNumber( (byte) 21,
					fighters[ 1 ].comboCount, x, y + 90, -1,
					2000, 36 );
			DrawCommands.addSprite( 9, x + 16 * countDigits( fighters[ 1 ].comboCount ),
					y + 90, 36, (byte) 0,
					2000 );
		}

		// Combo count of the player on the right.
		if ( fighters[ 0 ].comboCount > 1 ) {
			drawNumber( (byte) 21,
					fighters[ 0 ].comboCount,
					x + 240 - 42, y + 90, -1,
					2000, 40 );
			DrawCommands.addSprite( 9, x + 240,
					y + 90, 40,
					(byte) 0, 2000 );
		}
	}

	/**
	* Returns count of digits in a value.
	*/
	public int countDigits( int value ) {
		// Returns 1 for 0, matching the digit count drawNumber draws.
		int size = 0;
		do {
			value /= 10;
			++size;
		} while ( value > 0 );
		return size;
	}

	/**
	* Adds an attack box to specified projectile list.
	*/
	public static void addHitBox( int x1, int y1, int dir, int age, int width,
			int height, int baseX, int sourceId, Vector effects ) {
		// Layout: 0 x, 1 y, 2 direction (0 left, 1 right), 3 speed or link count, 4 width, 5
		// height, 6 baseX, 7 type, 8 age in frames, 9 set to 1 once it has hit.
		int[] effect = new int[ 10 ];
		effect[ 0 ] = x1;
		effect[ 1 ] = y1;
		effect[ 2 ] = dir;
		effect[ 3 ] = age;
		effect[ 4 ] = width;
		effect[ 5 ] = height;
		effect[ 6 ] = baseX;
		effect[ 7 ] = sourceId;
		effect[ 8 ] = 0;
		effect[ 9 ] = 0;
		effects.addElement( effect );
	}

	/**
	* Updates properties of active attack effects.
	*/
	public final static void moveEffects( Vector effects ) {
		int[] effect;
		for ( int ei = effects.size( ) - 1; ei >= 0; --ei ) {
			effect = (int[]) effects.elementAt( ei );

			switch ( effect[ 7 ] ) {
				case 2: {
					byte[] effectOffsets = new byte[] { 0, -5, -2, 8 };
					byte[] effectWidths = new byte[] { 16, 27, 31, 15 };
					byte[] effectHeights = new byte[] { 16, 26, 42, 16 };
					// The box follows the frame of the animation.
					if ( effect[ 8 ] < 4 ) {
						effect[ 0 ] += effectOffsets[ effect[ 8 ] ];
						effect[ 4 ] = effectWidths[ effect[ 8 ] ];
						effect[ 5 ] = effectHeights[ effect[ 8 ] ];
					}
					break;
				}
				default:
					// Move by the speed in field 3, left for direction 0,
					// right for direction 1.
					switch ( effect[ 2 ] ) {
						case 0:
							effect[ 0 ] -= effect[ 3 ];
							break;
						case 1:
							effect[ 0 ] += effect[ 3 ];
							break;
					}
					break;
			}
		}
	}

	/**
	* Draws projectiles and their hit animations.
	*/
	public final static void drawEffects( Vector effects ) {
		int[] effect;
		int clip = 400;
		int imgxoffset;
		int effectSize = effects.size( );
		for ( int ei = 0; ei < effectSize; ++ei ) {
			effect = (int[]) effects.elementAt( ei );
			switch ( effect[ 7 ] ) {
				case 0:
					DrawCommands.addSprite( 48, effect[ 0 ],
							effect[ 1 ], 36,
							( effect[ 2 ] == 1 ? (byte) 0
									: (byte) 1 ), clip );
					break;
				case 1:
					DrawCommands.addSpriteRegion( 49, effect[ 0 ],
							effect[ 1 ],
							( effect[ 8 ] % 2 ) * 35,
							0, 35, 52, 36,
							( effect[ 2 ] == 1 ? (byte) 0
									: (byte) 1 ), clip );
					break;
				case 2:
					DrawCommands.addSpriteBytes( 64, effect[ 0 ],
							effect[ 1 ],
							shot2Frames[ effect[ 8 ] ],
							36, (byte) 0, clip );
					break;
				case 3: {
					// The sparkle frame runs 0, 1, 2, 1, 2, and so on; age 3 gives (3 - 1) % 2 + 1
					// = 1. The offsets shift only effects facing right.
					byte[] sparkleOffsets = new byte[] { 0, 20, 24 };
					// Frame 0 first, then frames 1 and 2 alternate.
					imgxoffset = effect[ 8 ] == 0 ? 0
							: ( effect[ 8 ] - 1 ) % 2 + 1;
					drawSparkle(
							effect[ 0 ]
									+ ( effect[ 2 ] == 1 ? sparkleOffsets[ imgxoffset ]
											: 0 ), effect[ 1 ],
							imgxoffset,
							effect[ 2 ] == 0, clip );
					break;
				}
			}
		}
		// Ageing happens after drawing, so an effect is drawn at age 0 before it advances, and its
		// lifetime follows the paint rate.
		ageEffects( effects );
	}

	// Each entry is five bytes: frame, x offset, y offset, mirrored x offset
	// and a spare byte.
	public static void drawSparkle( int x, int y, int index, boolean reverse,
			int depth ) {
		byte[] frames = null;
		switch ( index ) {
			case 0:
				frames = new byte[] { 1, 0, 0, 0, 0 };
				break;
			case 1:
				frames = new byte[] { 0, 26, 0, 0, 0, 1, 12, 0, 10, 0, 2, 0, 0,
					34, 0 };
				break;
			case 2:
				frames = new byte[] { 0, 13, 0, 17, 0, 1, 26, 0, 0, 0, 3, 0, 0,
					38, 0 };
				break;
		}
		int signIndex;
		for ( int cn = 0; cn < frames.length; cn += 5 ) {
			// Mirrored sparkles take their x offset from the fourth byte of each entry.
			signIndex = cn + ( reverse ? 3 : 1 );
			DrawCommands.addSpriteBytes( 78, x + frames[ signIndex ],
					y + frames[ cn + 2 ], shot3Frames[ frames[ cn ] ],
					36,
					reverse ? (byte) 1 : (byte) 0,
					depth );
		}
	}

	/**
	* Updates age of active attack effects and removes expired ones.
	*/
	public final static void ageEffects( Vector effects ) {
		int[] effect;
		// While the arena slides, effects keep their age and are not removed.
		if ( arena.slideTicks > 0 ) { return; }

		for ( int ei = effects.size( ) - 1; ei >= 0; --ei ) {
			effect = (int[]) effects.elementAt( ei );

			++effect[ 8 ];
			switch ( effect[ 7 ] ) {
				case 2:
					// A new link is placed at x + 8 plus or minus 24, so from x 100 facing right
					// it lands at 132. Only links with a count below 2 spawn another.
					if ( effect[ 8 ] >= 4 )
						effects.removeElement( effect );
					else
					// On its second frame the effect spawns the next link
					// ahead of it, up to two links.
					if ( effect[ 8 ] == 2 && effect[ 3 ] < 2 )
						addHitBox( effect[ 0 ]
								+ 16 - 8
								+ ( effect[ 2 ] == 0 ? -24
										: 24 ), effect[ 1 ],
								effect[ 2 ],
								effect[ 3 ] + 1,
								16,
								16,
								effect[ 6 ],
								effect[ 7 ], effects );
					break;
				default:
					// Other effect types live 7 frames.
					if ( effect[ 8 ] >= 7 ) {
						effects.removeElement( effect );
					}
					break;
			}
		}
	}

	/**
	* Draws queued hit animations and drops the finished ones.
	*/
	public void drawPendingSprites( ) {
		int[] pendingSprite;

		// The queue is walked backwards so removeElementAt does not skip the next entry.
		for ( int si = spriteQueue.size( ) - 1; si >= 0; --si ) {
			pendingSprite = (int[]) spriteQueue.elementAt( si );
			int spriteId = -1;
			byte[] frameIndices = null;
			byte[][] frames = null;
			byte[] yOffsets = null;
			byte[] xOffsets = null;
			byte[] lastxoffset = null;

			// Added to the y coordinate to get the depth.
			int clip = 500;
			// Entry layout: 0 x, 1 y, 2 frame step, 3 type, 4 direction. Direction 0 takes
			// xOffsets; any other value takes lastxoffset.
			switch ( pendingSprite[ 3 ] ) {
				case 0:
					frames = new byte[][] { { 0, 0, 23, 22 },
							{ 23, 0, 29, 29 }, { 9, 29, 31, 32 } };
					frameIndices = new byte[] { 0, 1, 2 };
					// Height by which frames are displaced.
					yOffsets = new byte[] { 0, 4, 4 };
					xOffsets = lastxoffset = new byte[] { 0, -3, -4 };
					spriteId = 8;
					break;

				case 1:
					frames = new byte[][] { { 0, 0, 44, 13 },
							{ 0, 13, 52, 16 }, { 0, 29, 52, 16 } };
					frameIndices = new byte[] { 0, 1, 2 };
					yOffsets = new byte[] { 0, -1, -5 };
					xOffsets = lastxoffset = new byte[] { 0, -4, -3 };
					spriteId = 4;
					break;

				case 2:
					frames = new byte[][] { { 9, 0, 12, 12 },
							{ 21, 0, 32, 28 }, { 53, 0, 36, 31 },
							{ 0, 12, 21, 29 } };
					frameIndices = new byte[] { 0, 1, 2, 3 };
					yOffsets = new byte[] { 0, -1, -1, -8 };
					xOffsets = new byte[] { 0, -6, -6, 9 };
					lastxoffset = new byte[] { 0, -15, -17, -17 };
					spriteId = 2;
					break;

				case 3:
					frames = CharacterSprite.puffFrames;
					frameIndices = new byte[] { 0, 1 };
					yOffsets = new byte[] { 0, 2 };
					xOffsets = new byte[] { 0, 36 };
					lastxoffset = new byte[] { 0, -8 };
					spriteId = 63;
					break;
			}
			// The depth is y + 500, so it grows with the hit's y coordinate.
			DrawCommands.addSpriteBytes( spriteId,
					pendingSprite[ 0 ]
							+ ( pendingSprite[ 4 ] == 0 ?
									xOffsets[ pendingSprite[ 2 ] ]
									: lastxoffset[ pendingSprite[ 2 ] ] ),
					pendingSprite[ 1 ] + yOffsets[ pendingSprite[ 2 ] ],
					frames[ frameIndices[ pendingSprite[ 2 ] ] ],
					36,
					pendingSprite[ 4 ] == 0 ?
							(byte) 0 : (byte) 1,
					pendingSprite[ 1 ] + clip );
			// The entry is removed after its last step has been drawn.
			if ( ++pendingSprite[ 2 ] == frameIndices.length ) spriteQueue.removeElementAt( si );
		}
	}

	/**
	* Queues a hit animation.
	*
	* @param x X coordinate.
	* @param y Y coordinate.
	* @param index Animation type.
	* @param dir 0 for normal, otherwise mirrored.
	*/
	public static void addPendingSprite( int x, int y, int index, int dir ) {
		spriteQueue.addElement( new int[] { x, y, 0, index, dir } );
	}

	/**
	* Draws a number with a digit strip image holding the digits 0 to 9.
	*
	* @param imageIndex Image holding the digits.
	* @param number Number to draw.
	* @param x X coordinate.
	* @param y Y coordinate.
	* @param gap Space between digits.
	* @param depth Depth to pass to the command queue.
	* @param alignment Anchor; 36 draws rightwards, 40 leftwards.
	*/
	public static void drawNumber( byte imageIndex, int number, int x, int y,
			int gap, int depth, int alignment ) {
		// Split the number into digits, lowest first.
		int digit = 0;
		// Ten slots fit every non-negative int. The do-while makes 0 draw a single digit.
		int[] cifers = new int[ 10 ];
		do {
			cifers[ digit++ ] = ( number % 10 );
			number /= 10;
		} while ( number > 0 );
		// The digit width is a tenth of the strip, so the strip must hold exactly ten equal cells.
		int width = DrawCommands.getImage( imageIndex ).getWidth( ) / 10;
		int height = DrawCommands.getImage( imageIndex ).getHeight( );

		// Any alignment other than 36 or 40 draws nothing.
		switch ( alignment ) {
			// From the highest digit rightwards.
			case 36:
				for ( int i = digit - 1; i >= 0; --i ) {
					DrawCommands.addSpriteRegion( imageIndex, x, y, cifers[ i ]
							* width, 0, width, height, alignment,
							(byte) 0, depth );
					x += width + gap;
				}
				break;
			// From the lowest digit leftwards.
			case 40:
				for ( int i = 0; i <= digit - 1; ++i ) {
					DrawCommands.addSpriteRegion( imageIndex, x, y, cifers[ i ]
							* width, 0, width, height, alignment,
							(byte) 0, depth );
					x -= width + gap;
				}
				break;
		}
	}

	/**
	* Reads a table of two-byte elements.
	*/
	public byte[][] loadPairTable( String path ) {
		DataInputStream dataStream = new DataInputStream( this.getClass( )
				.getResourceAsStream( "/dat/" + path ) );
		byte[][] table = null;
		try {
			// Format: a big-endian short row count, then two bytes per row. On IOException the
			// partly filled table, or null, is returned.
			short len = dataStream.readShort( );
			table = new byte[ len ][ 2 ];
			for ( int i = 0; i < len; ++i ) {
				table[ i ][ 0 ] = dataStream.readByte( );
				table[ i ][ 1 ] = dataStream.readByte( );
			}
			dataStream.close( );
		} catch ( IOException e ) {
			e.printStackTrace( );
		}
		return table;
	}

	/**
	* Reads a table of four-byte elements.
	*/
	public byte[][] loadQuadTable( String path ) {
		DataInputStream dataStream = new DataInputStream( this.getClass( )
				.getResourceAsStream( "/dat/" + path ) );
		byte[][] table = null;
		try {
			// Same format as loadPairTable but with four bytes per row.
			short len = dataStream.readShort( );
			table = new byte[ len ][ 4 ];
			for ( int i = 0; i < len; ++i ) {
				table[ i ][ 0 ] = dataStream.readByte( );
				table[ i ][ 1 ] = dataStream.readByte( );
				table[ i ][ 2 ] = dataStream.readByte( );
				table[ i ][ 3 ] = dataStream.readByte( );
			}
			dataStream.close( );
		} catch ( IOException e ) {
			e.printStackTrace( );
		}
		return table;
	}

	/**
	* Reads a table of variable-length elements.
	*/
	public byte[][] loadVariableTable( String path ) {
		byte[][] table = null;

		// Open a stream for the path.
		DataInputStream s = new DataInputStream( this.getClass( )
				.getResourceAsStream( "/dat/" + path ) );
		try {
			// First byte: number of rows.
			table = new byte[ DrawCommands.toUnsigned( s.readByte( ) ) ][];

			// Each row: a count byte, then five bytes per entry.
			for ( int i = 0; i < table.length; ++i ) {
				// The row length is the count byte times five, so a count of 3 gives a 15-byte
				// row.
				table[ i ] = new byte[
						DrawCommands.toUnsigned( s.readByte( ) ) * 5 ];
				for ( int c = 0; c < table[ i ].length; ++c )
					table[ i ][ c ] = s.readByte( );
			}
			s.close( );
		}
		// On error, the table read so far (or null) is returned.
		catch ( Exception ioe ) {
			ioe.printStackTrace( );
		}
		return table;
	}

	/**
	* Closes and deletes the record store.
	*/
	private void deleteSave( ) {
		try {
			recordStore.closeRecordStore( );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		try {
			// Deleting first leaves a fresh store, so the next addRecord gets id 1, the id
			// loadProgress reads.
			RecordStore.deleteRecordStore( "COMBAT" );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
	}

	private void openSave( ) {
		try {
			recordStore = RecordStore.openRecordStore( "COMBAT", true );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
	}

	public void saveProgress( ) {
		// The old store is dropped so the new data becomes record 1 again instead of being
		// appended.
		deleteSave( );
		openSave( );
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			DataOutputStream dos = new DataOutputStream( baos );

			// Unlock flags, then the mode byte.
			for ( int i = 0; i < progressGrid.length; ++i )
				for ( int k = 0; k < progressGrid[ i ].length; ++k )
					dos.writeInt( progressGrid[ i ][ k ] );
			// Record layout is 36 ints row by row, then the mode byte, 145 bytes in all.
			dos.writeByte( GameCanvas.mode );
			byte[] baseData = baos.toByteArray( );
			baos.close( );
			dos.close( );

			// The freshly created store gets this as record 1.
			recordStore.addRecord( baseData, 0, baseData.length );
			recordStore.closeRecordStore( );
		} catch ( Exception ex ) {
			ex.printStackTrace( );
		}
	}

	public boolean loadProgress( ) {
		/*
		 * Open or create, if necessary, the record store
		 */
		openSave( );
		try {
			// Record 1 must hold at least 145 bytes. A short or missing record ends in the catch
			// with false, and the grid keeps whatever was read before the failure.
			ByteArrayInputStream bais = new ByteArrayInputStream(
					recordStore.getRecord( 1 ) );
			DataInputStream dis = new DataInputStream( bais );

			for ( int i = 0; i < progressGrid.length; ++i )
				for ( int k = 0; k < progressGrid[ i ].length; ++k )
					progressGrid[ i ][ k ] = dis.readInt( );
			GameCanvas.mode = dis.readByte( );
			bais.close( );
			dis.close( );

			recordStore.closeRecordStore( );
			return true;
		} catch ( Exception ex ) {
			try {
				// Closing is tried again on failure so the store is not left open; a second
				// failure is ignored.
				recordStore.closeRecordStore( );
			} catch ( Exception ee ) {}
			ex.printStackTrace( );
			return false;
		}
	}
}
