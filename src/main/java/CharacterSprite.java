/*
 * Models one fighter of a two-fighter bout: it keeps position, velocity, a small state machine
 * with its animation frame, energy and special stocks, and reads per-frame geometry from tables
 * loaded once per fighter kind and shared by every instance of that kind. Player keys (handleKey,
 * handleInput) and the computer opponent (think and its helpers) only request a state through
 * setState, which writes nextState. Each tick update() counts down timers, commits nextState and
 * restarts frameIndex, applies gravity, and runs the kind's animatePose method to choose frameId
 * and end finished moves. Then moveAndCollide() moves the fighter, separates the two fighters and
 * rebuilds the hit and body boxes. drawSprite() queues the shadow, body and effect sprites for
 * that frame, and performAction() applies an incoming hit and commits the reaction at once through
 * refreshState().
 */
import java.util.Vector;

/**
 * One instance per fighter. The opponent is always looked up in CombatScreen.fighters: team 0
 * reads index 1, and any other team value reads index 0.
 */
public class CharacterSprite
{
	/**
	 * State codes kept in curState and nextState. Each animatePose method switches on them; a code
	 * with no case there, such as 3, leaves frameId and frameIndex as they were.
	 */
	public static final byte STATE_STOP = 0;
	//跑
	public static final byte STATE_RUN = 1;
	//跳
	public static final byte STATE_JUMP = 2;
	public static final byte STATE_HIT = 4;
	public static final byte STATE_LAND = 5;
	//倒在地上
	public static final byte STATE_KO = 6;
	public static final byte STATE_SPIN = 7;
	//攻击
	public static final byte STATE_SPECIAL1 = 8;
	public static final byte STATE_SPECIAL2 = 9;
	public static final byte STATE_SPECIAL3 = 10;
	public static final byte STATE_GUARD = 11;
	public static final byte STATE_AIR_ATTACK = 12;
	public static final byte STATE_DASH_FORWARD = 13;
	public static final byte STATE_DASH_BACK = 14;
	//被击飞
	public static final byte STATE_LAUNCHED = 15;
	public static final byte STATE_SLIDE = 16;
	public static final byte STATE_KNOCK = 17;
	public static final byte STATE_WIN = 18;
	//胜利
	public static final byte STATE_WIN_HOLD = 19;
	public static final byte STATE_LOSE = 20;
	public static final  byte STATE_LOSE_HOLD = 21;


	/**
	 * Direction passed to CombatScreen.addHitBox, chosen from facingLeft.
	 */
	public static final byte DIR_LEFT = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte PART_HEAD = 0;
	public static final byte PART_BODY = 1;
	public static final byte PART_ARM = 2;
	public static final byte PART_LEG = 3;
	public static final byte PART_TAIL = 4;

	/**
	 * Owning screen, used only to load the per-kind tables in the constructor; everything else
	 * goes through CombatScreen's static members.
	 */
	CombatScreen game;
	/**
	 * Draw layer passed to addSpriteRegion for every body part in drawParts().
	 */
	byte layer;
	/**
	 * Image id for the whole-frame sprites cut from iconFrames, signFrames, labelFrames,
	 * effectFrames and bubbleFrames.
	 */
	byte spriteSheet;
	/**
	 * Fighter kind, 0 to 4; it indexes every static per-kind table and picks the animatePose
	 * method and the draw branch.
	 */
	int kind;
	int team;
	/**
	 * Logical position. posX is clamped to the visible scroll window on every move, and posY never
	 * goes past the floor line screenHeight - 45.
	 */
	int posX;
	int posY;
	/**
	 * Draw origin: posX shifted by the frame's left or right offset and posY by its top offset,
	 * recomputed after each move in update() and refreshState().
	 */
	int screenX;
	int screenY;
	int reserveA;
	int reserveB;
	//逻辑坐标到动画坐标
	public int offsetLeft, offsetRight, boxWidth, offsetTop;

    /**
     * Frame list of the current state, rebuilt on every animate call. frameIndex steps through it,
     * and frameId is the entry chosen this tick, which indexes the offset, part, shadow and box
     * tables. States without a list set frameId directly and use frameIndex only as a tick
     * counter.
     */
    public byte[] frameSeq;
    /**
     * setState writes only nextState; update() or refreshState() copies it into curState and
     * restarts frameIndex, so within one tick the last setState wins.
     */
    public byte curState, nextState;
    public int frameIndex, frameId;
    public String tag;
	/**
	 * Mirrors drawing and every box: offsets switch to their facing-left column, and box x
	 * positions are reflected across the fighter's width.
	 */
	public boolean facingLeft;
	//人物的宽和高
	int width, height;
	int cooldown;
	int stunTimer;
	int invulnTimer;
	int animTimer;
	int attackPower;
	int airTime;
	int moveSpeed;
	//体力值相关
	int energy;
	/**
	 * Charge toward the next special stock; addBonus() converts it at bonusLimit.
	 */
	int bonusCharge;
    int fullEnergy;
    int bonusLimit;
    int spareZ;
	/**
	 * Per-tick velocity. velY gets gravity added each tick and is capped at 30 downward.
	 */
	int velX;
	int velY;
	int spareX;
	int spareY;
	int accelX = 0;
	int gravity = 6;
	/**
	 * Displacement actually applied this tick, derived in computeMoveDelta() from the velocity
	 * after gravity.
	 */
	int moveDX;
	int moveDY;
	boolean stateChanged;
	//人物和攻击框
	short[] hitBox;
	short[] bodyBox;
	/**
	 * comboCount rises with each unguarded hit taken. comboTimer restarts at 20 on each hit and
	 * clears the count when it runs out, and a finished bounce landing also clears it.
	 */
	int comboCount;
	int comboTimer;
	int bonusCount;
	/**
	 * Counts down by one per update(); set to 3 when a landing recovery ends and to 2 when a
	 * special starts.
	 */
	int hitTimer;
	int roundsWon;
	/**
	 * Guards still available before a guarded hit goes through. reset() restores it to 10, and so
	 * does a hit taken with no guards left that the fighter survives.
	 */
	int guardsLeft;
	/**
	 * Number of fighter kinds. Each static table has one slot per kind, filled on the first
	 * construction of that kind and then shared.
	 */
	public static final byte SPRITE_KINDS = 5;
	static byte[][][] partFrames = new byte[SPRITE_KINDS][][];
	static byte[][][] offsetTable = new byte[SPRITE_KINDS][][];
	static byte[][][] partImageIds = new byte[SPRITE_KINDS][][];
	static byte[][][] hitBoxTable = new byte[SPRITE_KINDS][][];
	static byte[][][] shadowTable = new byte[SPRITE_KINDS][][];
	static final byte SIDE_FRONT = 0;
	static final byte SIDE_BACK = 1;
    static final byte SIDE_UP = 2;
    static final byte SIDE_DOWN = 3;
    /**
     * Reach boxes the computer opponent tests, per kind, as {dx, dy, w, h} from posX and posY. The
     * row index is the action code performAiAction() runs: 0 is the combo chain, and 1 to 3 are
     * the three specials.
     */
    static short[][][] attackBoxes = {
		{
			{24,-22,92,15},{24,-22,92,26},{-45,-23,127,200},{0,0,200,50}
		},
		{
			{24,-13,32,61},{-28,0,80,64},{-34,-13,60,200},{0,0,200,50}
		},
		{
			{9,-19,48,30},{9,-17,100,39},{-30,0,100,56},{0,0,150,60}
		},
		{
			{24,0,51,30},{-34,-37,150,16},{-24,-41,69,32},{0,0,200,60}
		},
		{
			{24,-16,57,10},{-44,-10,118,50},{24,10,42,200},{0,0,200,50} 

		}
	};

	/**
	 * Set once the final touchdown of a knock-down has played its sprite and sound, so later ticks
	 * on the floor in LAND stay silent.
	 */
	boolean landingPlayed;
	/**
	 * Source rectangles {x, y, w, h} for frames drawn as one image: kind 0 uses iconFrames for
	 * frameId 34 to 37, kind 1 uses signFrames for 38 to 44, kind 2 uses labelFrames for 35 to 39,
	 * kind 3 uses effectFrames for 37 to 40, and kind 4 uses bubbleFrames for 41 to 48. For
	 * example, kind 2 frame 36 takes labelFrames[1].
	 */
	static short[][] iconFrames = { {0,0,55,53},{55,0,33,77},{88,4,27,73},{115,5,61,72} };
	static short[][] signFrames = { {0,0,20,53},{20,0,19,53},{39,12,21,41},{60,13,21,40},{81,11,39,42},{120,3,41,50},{161,10,63,43} };
	static short[][] labelFrames = { {0,2,34,80},{34,28,51,54},{85,39,42,43},{85,5,47,34},{34,0,48,28} };
	static short[][] effectFrames = { {0,0,48,79},{48,18,41,61},{89,18,39,61},{128,32,61,47} };
	static short[][] bubbleFrames = { {0,0,29,56},{29,0,29,56},{58,0,33,25},{118,27,13,17},{91,5,21,20},{58,25,34,30},{95,27,36,29},{112,10,19,15} };
	static short[][] sparkFrames = { {0,0,51,3},{10,4,33,3},{9,7,36,20},{15,29,24,15} };
	/**
	 * Two rectangles drawn by drawSmoke(): row 1 on its first three steps and row 0 on steps 1 and
	 * 3.
	 */
	static byte[][] shadowSets = { {0,0,27,101},{27,0,22,101} };
    /**
     * Step of the four-step smoke cycle, advanced by each drawSmoke() call.
     */
    int fxIndex = 0;
	/**
	 * Rectangles for drawIcon(), chosen by its frame argument 0 to 2.
	 */
	static byte[][] bumpFrames = { {17,0,29,40},{52,0,43,51},{0,40,52,20} };
	/**
	 * Per-step offsets for drawBurst(): column 0 or 1 is subtracted from x depending on facing,
	 * and column 3 is added to y.
	 */
	static byte[][] sparkOffsets = { {0,13,61,-44},{21,0,41,-21},{19,15,42,-12},{22,14,29,0},{5,14,15,0} };
    /**
     * Step of drawBurst()'s five-step cycle; kind 4 resets it to 0 at the start of its WIN
     * animation.
     */
    int sparkIndex;
	static byte[][] puffFrames = { {0,0,44,19},{44,1,16,10} };
	/**
	 * Five dust frames with matching offset rows. drawDust() subtracts column 0 from x and adds
	 * column 3 to y for the current dustIndex.
	 */
	static byte[][] dustFrames = { {25,0,24,24},{49,0,55,60},{0,24,49,51},{0,75,50,55},{50,61,54,53} };
	static byte[][] dustOffsets = { {12,12,13,11},{35,20,40,20},{34,15,18,33},{17,33,14,41},{37,17,35,18} };
    int dustIndex;
	/**
	 * Splash images and offsets for drawSplash(). splashOffsets column 1 is subtracted from x when
	 * facing left, and column 0 otherwise.
	 */
	static short[][] splashFrames = { {0,0,72,61},{72,0,73,62},{145,0,61,62} };
	static byte[][] splashOffsets = { {34,38,61,0},{34,39,62,0},{34,38,61,0},{34,39,62,0},{34,38,61,0},{34,39,62,0},{34,38,61,0},{34,27,62,0} };
	boolean airAttackUsed;
    /**
     * Five-tick window for a double tap, opened by the first tap in either direction. When it runs
     * out, both tap counts go back to 0.
     */
    byte stateTimer; 
    byte leftTapCount; 
    byte rightTapCount;
    /**
     * Next link of the fire-key chain: 0 is SPIN, 1 is SLIDE, 2 is KNOCK, and then it wraps to 0.
     */
    byte cycleStep; 
    /**
     * Set to 4 when a chain move ends, giving four ticks in which the next press continues the
     * chain; if it runs out, cycleStep returns to 0.
     */
    byte finishTimer; 
    /**
     * Sets the side that hits push toward and launches fly to: true sends velX negative. It also
     * decides which running direction counts as guarding and which way the AI's early and late
     * moves go.
     */
    boolean forward;
    static final byte MODE_IDLE = 0;
    static final byte MODE_PATROL = 1;
    static final byte MODE_CHASE = 2;
    static final byte MODE_RETREAT = 3;
	/**
	 * Percent thresholds for the computer opponent, one row per CombatScreen.speed value. Column 0
	 * is the chance to air attack when in reach, column 1 the chance to move instead of attacking,
	 * column 2 the chance to use a reachable special, and column 3 the chance to try guarding an
	 * active box. Row 2, for instance, tries to guard on a roll below 80.
	 */
	static byte[][] aiChances = { {20,80,20,30},{50,50,50,50},{80,20,80,80} };
	/**
	 * Ticks think() still skips; chooseIdleAction() sets it to 5 after each move choice.
	 */
	public int aiDelay = 0;

	/**
	 * Loads each per-kind table on the first construction of that kind, from a file named by a
	 * prefix, the kind number and ".dat"; kind 2 reads "r2.dat", "f2.dat", "s2.dat", "h2.dat" and
	 * "sh2.dat". It then sets the kind's size and base stats. kind must be 0 to 4, since the table
	 * arrays have SPRITE_KINDS slots and any other index throws ArrayIndexOutOfBoundsException.
	 */
	public CharacterSprite(CombatScreen game, int kind, int team)
	{
		this.game = game;
		this.kind = kind;
		this.team = team;
		//加载各个部位的动画
		if (partImageIds[kind] == null){
			partImageIds[kind] = this.game.loadQuadTable("r" + kind + ".dat");
		}
		if (partFrames[kind] == null){
			partFrames[kind] = this.game.loadVariableTable("f" + kind + ".dat");
		}
		if (offsetTable[kind] == null){
			offsetTable[kind] = this.game.loadQuadTable("s" + kind + ".dat");
		}
		if (hitBoxTable[kind] == null){
			hitBoxTable[kind] = this.game.loadQuadTable("h" + kind + ".dat");
		}
        if (shadowTable[kind] == null){
			shadowTable[kind] = this.game.loadPairTable("sh" + kind + ".dat");
        }
        //角色的宽和高
        switch(kind){
			case 0:
			width = 24;
			height = 50;
			break;
			case 1:
			width = 24;
			height = 48;
			break;
			case 2:
			width = 24;
			height = 52;
			break;
			case 3:
			width = 24;
			height = 54;
			break;
			case 4:
			width = 24;
			height = 48;
			break;
		}
        // Base stats shared by all kinds: run speed 4 per tick, three special stocks, full energy
        // 200, and 100 charge per extra stock.
        moveSpeed = 4;
        attackPower = 5;
        airTime = 0;
        bonusCount =3;
        fullEnergy = 200;
        bonusLimit = 100;
        hitTimer = 0;
        roundsWon = 0;

	}

	/**
	 * Places the fighter for a new round and refills energy and guards. The two start points sit
	 * 120 either side of the arena centre: with scrollLimit 480 and width 24, team 0 gets posX 96,
	 * so its right edge is at 120, and team 1 gets posX 360. A team other than 0 or 1 keeps its
	 * old posX and facing.
	 */
	public void reset()
	{
		switch (team)
		{
		case 0:
	
			//初始时，角色位置的初始化
			posX = CombatScreen.arena.scrollLimit / 2 - 120 - width;
			facingLeft = false;
			break;
		case 1:
			posX = CombatScreen.arena.scrollLimit / 2 + 120;
			facingLeft = true;
			break;
		}
		// Floor line, the same value moveAndCollide() clamps to, so the fighter starts standing.
		posY = (short)(CombatScreen.arena.screenHeight - 45);
        curState = STATE_STOP;
        nextState = curState;
        energy = fullEnergy;
        guardsLeft = 10;
	}

	/**
	 * Adds this tick's acceleration; it runs before computeMoveDelta() so the delta sees the new
	 * velocity.
	 */
	public void applyGravity()
	{
		velX += accelX;
		velY += gravity;
		// Caps falling speed at 30 per tick; upward speed is not capped.
		velY = Math.min(30, velY);
	}

	/**
	 * Moves by the average of the velocity before and after this tick's gravity. A jump set to
	 * velY -30 becomes -24 in applyGravity(), and moveDY is -24 - 3 = -27, the midpoint. With
	 * gravity 0 in SPECIAL2, the move equals velY.
	 */
	public void computeMoveDelta()
	{
		moveDX = velX - accelX / 2;
		moveDY = velY - gravity / 2;
	}

	/**
	 * Animation step for kind 0, called once per update() and once per refreshState(). Looping
	 * states wrap frameIndex to 0. One-shot states call setState at the end, which takes effect on
	 * the next tick, so the last frame still shows for this tick.
	 */
	public void animatePose0()
	{
		switch (curState)
		{
		// Idle loops 0, 0, 33, 33, so each pose lasts two ticks.
		case 0:
			//动作状态的帧编号
			frameSeq = new byte[] { 0, 0, 33, 33 };
			//当前帧的id
			frameId = frameSeq[frameIndex];
			//帧索引
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_RUN:
			frameSeq = new byte[] { 2, 1, 0 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_JUMP:
			// Rising uses frame 3; falling, including velY 0, uses frame 13.
			frameId = (velY >= 0L) ? 13 : 3;
			return;
		// Hit stun lasts five ticks, then the fighter stands.
		case STATE_HIT:
			frameId = 5;
			frameIndex++;
			if (frameIndex >= 5)
			{
				setState(STATE_STOP);
			}
			return;
		// Held on the floor for ten ticks after a knock-down bounce; standing up grants hitTimer
		// 3.
		case STATE_LAND:
			frameId = 7;
			frameIndex++;
			if (frameIndex >= 10)
			{
				setState(STATE_STOP);
				hitTimer = 3;
			}
			return;
		case STATE_KO:
			frameId = 7;
			return;
		case STATE_SPIN:
			frameSeq = new byte[] { 20, 20, 4, 20, 20 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_SPECIAL1:
			frameSeq = new byte[] { 11, 8, 9, 8, 10, 8, 9, 8, 10 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL2:
			frameSeq = new byte[] { 11, 14, 15, 16, 17, 15, 16, 17, 15, 16, 17 };
			frameId = frameSeq[frameIndex];
			// The special lifts at a steady 8 per tick because gravity is zero during SPECIAL2, then
			// falls back to JUMP.
			if (frameIndex == 1)
			{
				velX = 0;
				velY = -8;
			}
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_JUMP);
			}
			return;
		// Frames 11, 4, 4, 4. The attack goes into the list of the fighter's own team,
		// attacksOfFirst for team 0.
		case STATE_SPECIAL3:
			frameSeq = new byte[] { 11, 4, 4, 4 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1)
			{
				// The box is added on frame 1 only, so once per special.
				CombatScreen.addHitBox(posX, posY - height / 2, facingLeft ? DIR_LEFT : DIR_RIGHT, 30, 84, 15, 99, 0, team == 0 ? CombatScreen.attacksOfFirst : CombatScreen.attacksOfSecond);
			}
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
			}
			return;
		// The guard pose holds for five ticks, then reads the held direction keys, so a guard can
		// flow straight into a run.
		case STATE_GUARD:
			frameId = 19;
			frameIndex++;
			if (frameIndex >= 5)
			{
				if ((GameCanvas.isFlagSet(GameCanvas.KEY_4)) || (GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)))
				{
					setState(STATE_RUN);
					velX = -moveSpeed;
				}
				else if ((GameCanvas.isFlagSet(GameCanvas.KEY_6)) || (GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)))
				{
					setState(STATE_RUN);
					velX = moveSpeed;
				}
				else
				{
					setState(STATE_STOP);
				}
			}
			return;
		case STATE_AIR_ATTACK:
			frameId = 28;
			frameIndex++;
			if (frameIndex >= 2)
			{
				setState(STATE_JUMP);
			}
			return;
		case STATE_DASH_FORWARD:
			frameId = 12;
			frameIndex++;
			if (frameIndex >= 3)
			{
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_DASH_BACK:
			frameId = 13;
			frameIndex++;
			if (frameIndex >= 3)
			{
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		// No exit and no frame limit here; the airborne knock-back ends only when handleFall()
		// sees the floor. frameIndex keeps counting the airborne ticks.
		case STATE_LAUNCHED:
			frameId = (velY >= 0L) ? 6 : 5;
			frameIndex += 1;
			return;
		case STATE_SLIDE:
			frameSeq = new byte[] { 14, 15, 16, 17 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_KNOCK:
			frameSeq = new byte[] { 21, 22, 23, 24, 25, 26, 27 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		// Two win frames, then WIN_HOLD freezes on the second.
		case STATE_WIN:
			frameSeq = new byte[] { 34, 37 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_WIN_HOLD);
			}
			return;
		case STATE_WIN_HOLD:
			frameId = 37;
			return;
		case STATE_LOSE:
			frameSeq = new byte[] { 35, 36 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_LOSE_HOLD);
			}
			return;
		case STATE_LOSE_HOLD:
			frameId = 36;
		}
	}

	/**
	 * Animation step for kind 1, with the same structure as animatePose0() but its own frame
	 * numbers and effects.
	 */
	public void animatePose1() {
		switch (this.curState)
		{
		case 0:
			frameSeq = new byte[] { 0, 0, 1, 1 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case 1:
			frameSeq = new byte[] { 2, 3, 4, 5, 6, 5, 4 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case 2:
			// Apex frame 21 shows only while |velY| is below gravity. From a jump at -30, the
			// velocities after gravity are -24, -18, -12, -6, 0, 6 and so on, so only the tick at
			// 0 uses it.
			if (Math.abs(velY) < gravity) { frameId = 21; } else { frameId = velY < 0L ? 20 : 22; }
			return;
		case 4:
			frameId = 24;
			frameIndex++;
			if (frameIndex >= 5) {
				setState((byte)0);
			}
			return;
        case 5:
            frameId = 26;
            frameIndex++;
            if (frameIndex >= 10) {
                setState((byte)0);
                hitTimer = 3;
            }
            return;
        case 6:
            frameId = 26;
            return;
        case 7:
            frameSeq = new byte[] { 13, 15, 32, 33, 34 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                setState((byte)0);
                finishTimer = 4;
            }
            return;
        case 8:
            frameSeq = new byte[] { 13, 16, 19, 18, 17, 16, 19, 18, 17 };
            frameId = frameSeq[frameIndex];
            // SPECIAL1 draws a splash on every frame after the first: frameIndex 1 to 8 becomes
            // splash index 0 to 7, matching the eight entries drawSplash() maps. The drawing is
            // queued here, during the logic step.
            if (frameIndex > 0) {
                this.drawSplash(this.posX + this.width / 2, this.posY, frameIndex - 1, 300);
            }
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                setState((byte)0);
            }
            return;
        case 9:
            frameSeq = new byte[] { 13, 42, 43, 44, 42, 43, 44, 42, 43, 44 };
            frameId = frameSeq[frameIndex];
            if (frameIndex == 1) {
                velX = 0;
                velY = -8;
            }
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                setState((byte)2);
            }
            return;
        case 10:
            frameSeq = new byte[] { 8, 9, 9, 9, 9, 9 };
            frameId = frameSeq[frameIndex];
            // The attack is added on frameIndex 1 and 3, so each special adds two attacks.
            if (frameIndex == 1 || frameIndex == 3) 
            {
                 CombatScreen.addHitBox(posX, posY, facingLeft ? DIR_LEFT : DIR_RIGHT, 10, 35, 52, 99, 1, team == 0 ? CombatScreen.attacksOfFirst : CombatScreen.attacksOfSecond);
            }
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                setState((byte)0);
            }
            return;
        case 11:
            frameId = 7;
            ++frameIndex;
            if (frameIndex >= 5) {
                if (GameCanvas.isFlagSet(GameCanvas.KEY_4) || GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)) {
                    setState((byte)1);
                    velX = -moveSpeed;
                }
                else if (GameCanvas.isFlagSet(GameCanvas.KEY_6) || GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)) {
                    setState((byte)1);
                    velX = moveSpeed;
                }
                else {
                    setState((byte)0);
                }
            }
            return;
        case 12:
            frameSeq = new byte[] { 35, 36, 37 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) 
            {
                setState((byte)2);
            }
            return;
        case 13:
            frameId = 23;
            ++frameIndex;
            if (frameIndex >= 3) {
                setState((byte)0);
                velX = 0;
                leftTapCount = 0;
                rightTapCount = 0;
            }
            return;
        case 14:
            frameId = 14;
            ++frameIndex;
            if (frameIndex >= 3) {
                setState((byte)0);
                velX = 0;
                leftTapCount = 0;
                rightTapCount = 0;
            }
            return;
        case 15:
            frameId = ((velY >= 0L) ? 25 : 24);
            ++frameIndex;
            return;
        case 16:
            frameSeq = new byte[] { 27, 28, 29, 30, 31 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                this.setState((byte)0);
                this.finishTimer = 4;
            }
            return;
        case 17:
            frameSeq = new byte[] { 13, 42, 43, 44, 13 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                this.setState((byte)0);
                this.finishTimer = 4;
            }
            return;
        case 18:
            frameSeq = new byte[] { 39, 38 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                this.setState((byte)19);
            }
            return;
        case 19:
            frameId = 38;
            return;
        case 20:
            frameSeq = new byte[] { 40, 41 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                this.setState((byte)21);
            }
            return;
        // LOSE_HOLD keeps looping frames 40 and 41 rather than freezing on one.
        case 21:
            frameSeq = new byte[] { 40, 41 };
            frameId = frameSeq[frameIndex];
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                frameIndex = 0;
            }
            return;
        }
	}

	/**
	 * Animation step for kind 2. Here SPECIAL1 and SPECIAL2 move along the ground instead of
	 * rising.
	 */
	public void animatePose2()
	{
		switch (curState)
		{
		case 0:
			frameSeq = new byte[] { 0, 0, 1, 1 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_RUN:
			frameSeq = new byte[] { 2, 34, 3, 0 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_JUMP:
			frameId = (velY >= 0L) ? 5 : 4;
			return;
		case STATE_HIT:
			frameId = 16;
			frameIndex++;
			if (frameIndex >= 5)
			{
				setState(STATE_STOP);
			}
			return;
		case STATE_LAND:
			frameId = 18;
			frameIndex++;
			if (frameIndex >= 10)
			{
				setState(STATE_STOP);
				hitTimer = 3;
			}
			return;
		case STATE_KO:
			frameId = 18;
			return;
		case STATE_SPIN:
			frameSeq = new byte[] { 25, 7, 22, 21 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_SPECIAL1:
			frameSeq = new byte[] { 25, 7, 22, 21, 24, 23, 7, 22, 21, 24, 23, 7, 22, 21, 24, 23, 7, 22, 21, 24, 23 };
			frameId = frameSeq[frameIndex];
			// From frameIndex 2 onward, velX is forced to full run speed each tick; it is zeroed
			// when the 21-frame list ends.
			if (frameIndex > 1) {
				velX = this.facingLeft ? -this.moveSpeed : this.moveSpeed;
			}
			this.frameIndex++;
			if (this.frameIndex >= this.frameSeq.length) {
				this.velX = 0;
				this.setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL2:
			frameSeq = new byte[] { 25, 11, 12, 11, 12, 11, 12, 11, 12, 11, 14, 13 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1) {
				// Three quarters of run speed: with moveSpeed 4 that is 3 per tick, held until the
				// list ends.
				velX = (facingLeft ? -moveSpeed : moveSpeed) * 3 / 4;
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				velX = 0;
				setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL3:
			frameSeq = new byte[] { 25, 7, 22, 21, 21, 21, 21 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 3) {
				// The attack starts 50 ahead of the fighter's centre, shifted back 8. With posX
				// 100, width 24 and facing right, x is 100 + 12 + 50 - 8 = 154.
				int x = this.posX + width / 2 + (facingLeft ? -50 : 50) - 8;
				CombatScreen.addHitBox(x, this.posY, this.facingLeft ? DIR_LEFT : DIR_RIGHT, 0, 16, 16, 20, 2, this.team == 0 ? CombatScreen.attacksOfFirst : CombatScreen.attacksOfSecond);
			}
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
			}
			return;
		case STATE_GUARD:
			frameId = 15;
			frameIndex++;
			if (frameIndex >= 5)
			{
				if ((GameCanvas.isFlagSet(GameCanvas.KEY_4)) || (GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)))
				{
					setState(STATE_RUN);
					velX = -moveSpeed;
				}
				else if ((GameCanvas.isFlagSet(GameCanvas.KEY_6)) || (GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)))
				{
					setState(STATE_RUN);
					velX = moveSpeed;
				}
				else
				{
					setState(STATE_STOP);
				}
			}
			return;
		case STATE_AIR_ATTACK:
			frameSeq = new byte[] { 6, 9, 10, 8 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_JUMP);
			}
			return;
		case STATE_DASH_FORWARD:
			frameId = 19;
			frameIndex++;
			if (frameIndex >= 3)
			{
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_DASH_BACK:
			frameId = 20;
			frameIndex++;
			if (frameIndex >= 3)
			{
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_LAUNCHED:
			frameId = (velY >= 0L) ? 17 : 16;
			frameIndex += 1;
			return;
		case STATE_SLIDE:
			frameSeq = new byte[] { 25, 27, 28, 26 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_KNOCK:
			frameSeq = new byte[] { 29, 30, 32, 33, 31 };
			frameId = frameSeq[frameIndex];
			// velX is ±10 only on frameIndex 1 and only when CombatScreen.state is 2. Every other
			// frame of KNOCK zeroes it, so the push lasts one tick.
			if (frameIndex == 1) {
				if (CombatScreen.state == 2) {
					velX = facingLeft ? -10 : 10;
				}
			} else {
				velX = 0;
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_WIN:
			frameSeq = new byte[] { 35, 36 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_WIN_HOLD);
			}
			return;
		case STATE_WIN_HOLD:
			frameId = 36;
			return;
		case STATE_LOSE:
			frameSeq = new byte[] { 37, 38 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_LOSE_HOLD);
			}
			return;
		case STATE_LOSE_HOLD:
			frameId = 38;
		}
	}

	/**
	 * Animation step for kind 3.
	 */
	public void animatePose3()
	{
		switch (curState)
		{
		case STATE_STOP:
			frameSeq = new byte[] { 0, 0, 1, 1 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_RUN:
			frameSeq = new byte[] { 2, 4, 3, 0 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_JUMP:
			// Same apex rule as kind 1: frame 7 only while |velY| is below gravity, otherwise 5
			// rising and 6 falling.
			if (Math.abs(velY) < gravity) { frameId = 7; } else { frameId = velY < 0L ? 5 : 6; }
			return;
		case STATE_HIT:
			frameId = 12;
			frameIndex++;
			if (frameIndex >= 5) {
				setState(STATE_STOP);
			}
			return;
		case STATE_LAND:
			frameId = 13;
			frameIndex++;
			if (frameIndex >= 10) {
				setState(STATE_STOP);
				hitTimer = 3;
			}
			return;
		case STATE_KO:
			frameId = 13;
			return;
		case STATE_SPIN:
			frameSeq = new byte[] { 28, 29, 30, 31, 32 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_SPECIAL1:
			frameSeq = new byte[] { 23, 24, 25, 26, 27, 24, 25, 26, 27 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1) {
				velX = facingLeft ? -moveSpeed : moveSpeed;
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				velX = 0;
				setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL2:
			frameSeq = new byte[] { 23, 18, 16, 17, 18, 16, 17, 18, 16, 17 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL3:
			frameSeq = new byte[] { 23, 33, 34, 35, 36, 36, 36, 36 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1) {
				// The attack starts 29 ahead of posX, shifted back 17: posX 100 gives 112 facing
				// right and 54 facing left.
				int x = this.posX + (facingLeft ? -29 : 29) - 17;
				CombatScreen.addHitBox(x, this.posY, this.facingLeft ? DIR_LEFT : DIR_RIGHT, 15, 34, 40, 99, 3, this.team == 0 ? CombatScreen.attacksOfFirst : CombatScreen.attacksOfSecond);
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
			}
			return;
		case STATE_GUARD:
			frameId = 21;
			++frameIndex;
			if (frameIndex >= 5) {
				if (GameCanvas.isFlagSet(GameCanvas.KEY_4) || GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)) {
					setState(STATE_RUN);
					velX = -moveSpeed;
				} else {
					if (GameCanvas.isFlagSet(GameCanvas.KEY_6) || GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)) {
						setState(STATE_RUN);
						velX = moveSpeed;
					} else {
						setState(STATE_STOP);
					}
				}
			}
			return;
		case STATE_AIR_ATTACK:
			frameSeq = new byte[] { 8, 9, 10, 11 };
			frameId = frameSeq[frameIndex];
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_JUMP);
			}
			return;
		case STATE_DASH_FORWARD:
			frameId = 22;
			++frameIndex;
			if (frameIndex >= 3) {
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_DASH_BACK:
			frameId = 15;
			++frameIndex;
			if (frameIndex >= 3) {
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_LAUNCHED:
			frameId = (velY >= 0L) ? 14 : 12;
			frameIndex+=1;
			return;
		case STATE_SLIDE:
			frameSeq = new byte[] { 23, 33, 34, 35, 36 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_KNOCK:
			frameSeq = new byte[] { 23, 20, 19, 16 };
			frameId = frameSeq[frameIndex];
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_WIN:
			frameSeq = new byte[] { 0, 19, 16, 20, 19, 37, 38, 38 };
			frameId = frameSeq[frameIndex];
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_WIN_HOLD);
			}
			return;
		case STATE_WIN_HOLD:
			frameId = 39;
			return;
		// LOSE holds frame 40 for three ticks before moving to LOSE_HOLD.
		case STATE_LOSE:
			frameId = 40;
			++frameIndex;
			if (frameIndex >= 3) {
				setState(STATE_LOSE_HOLD);
			}
			return;
		case STATE_LOSE_HOLD:
			frameId = 40;
		}
	}

	/**
	 * Animation step for kind 4.
	 */
	public void animatePose4()
	{
		switch (curState)
		{
		case STATE_STOP:
			frameSeq = new byte[] { 0, 0, 1, 1 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_RUN:
			frameSeq = new byte[] { 2, 3, 4, 5, 1 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				frameIndex = 0;
			}
			return;
		case STATE_JUMP:
			if (Math.abs(velY) < gravity) { frameId = 24; } else { frameId = velY < 0L ? 23 : 25; }
			return;
		case STATE_HIT:
			frameId = 6;
			frameIndex++;
			if (frameIndex >= 5) {
				setState(STATE_STOP);
			}
			return;
		case STATE_LAND:
			frameId = 8;
			frameIndex++;
			if (frameIndex >= 10) {
				setState(STATE_STOP);
				hitTimer = 3;
			}
			return;
		case STATE_KO:
			frameId = 8;
			return;
		case STATE_SPIN:
			frameSeq = new byte[] { 30, 9, 10, 11 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length)
			{
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_SPECIAL1:
			frameSeq = new byte[] { 32, 37, 38, 39, 40, 37, 38, 39, 40 };
			frameId = frameSeq[frameIndex];
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
			}
			return;
		case STATE_SPECIAL2:
			frameSeq = new byte[] { 32, 33, 34, 35, 33, 34, 35, 33, 34, 35 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1) {
				// Half run speed forward, 2 with moveSpeed 4, while the fighter rises.
				velX = (facingLeft ? -moveSpeed : moveSpeed) / 2;
				velY = -8;
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_JUMP);
			}
			return;
		case STATE_SPECIAL3:
			frameSeq = new byte[] { 30, 11, 11, 11, 9, 10, 11 };
			frameId = frameSeq[frameIndex];
			if (frameIndex == 1) {
				// Four times run speed; with moveSpeed 4 that is 16 per tick until the special ends.
				velX = (this.facingLeft ? -this.moveSpeed : this.moveSpeed) * 4;
			}
			++frameIndex;
			if (frameIndex >= frameSeq.length) {
				velX = 0;
				setState(STATE_STOP);
			}
			return;
		case STATE_GUARD:
			frameId = 22;
			++frameIndex;
			if (frameIndex >= 5) {
				if (GameCanvas.isFlagSet(GameCanvas.KEY_4) || GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)) {
					setState(STATE_RUN);
					velX = -moveSpeed;
				} else {
					if (GameCanvas.isFlagSet(GameCanvas.KEY_6) || GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)) {
						setState(STATE_RUN);
						velX = moveSpeed;
					} else {
						setState(STATE_STOP);
					}
				}
			}
			return;
		case STATE_AIR_ATTACK:
			frameSeq = new byte[] { 27, 28, 29 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_JUMP);
			}
			return;
		case STATE_DASH_FORWARD:
			frameId = 26;
			frameIndex++;
			if (frameIndex >= 3) {
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_DASH_BACK:
			frameId = 21;
			frameIndex++;
			if (frameIndex >= 3) {
				setState(STATE_STOP);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			return;
		case STATE_LAUNCHED:
			frameId = (velY >= 0L) ? 7 : 6;
			frameIndex += 1;
			return;
		case STATE_SLIDE:
			frameSeq = new byte[] { 12, 13, 14, 15, 16 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_KNOCK:
			frameSeq = new byte[] { 17, 18, 19, 20 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_STOP);
				finishTimer = 4;
			}
			return;
		case STATE_WIN:
			frameSeq = new byte[] { 12, 42, 41, 42, 41 };
			frameId = frameSeq[frameIndex];
			// Restarts drawBurst()'s cycle, so every win shows the burst from its first step.
			if (frameIndex == 0) {
				sparkIndex = 0;
			}
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_WIN_HOLD);
			}
			return;
		case STATE_WIN_HOLD:
			frameId = 42;
			return;
		case STATE_LOSE:
			frameSeq = new byte[] { 22, 43 };
			frameId = frameSeq[frameIndex];
			frameIndex++;
			if (frameIndex >= frameSeq.length) {
				setState(STATE_LOSE_HOLD);
			}
			return;
		case STATE_LOSE_HOLD:
			frameId = 43;
		}
	}

	/**
	 * Moves by the given delta, vertically first so landing and floor clamping happen before
	 * horizontal collision. It then pushes the two fighters apart and clamps to the visible
	 * window. Offsets come from the frameId chosen by this tick's animation, and the boxes are
	 * rebuilt from the final position.
	 */
	public void moveAndCollide(int deltaX, int deltaY)
	{
		CharacterSprite other = CombatScreen.fighters[(team == 0 ? 1 : 0)];

		loadOffsets(frameId);
		posY += deltaY;
		if (posY >= CombatScreen.arena.screenHeight - 45) {
			posY = CombatScreen.arena.screenHeight - 45;
			handleFall();
		} else {
			// A hit reaction that leaves the floor turns into the airborne LAUNCHED state.
			if (curState == STATE_HIT) {
				setState(STATE_LAUNCHED);
			}
		}
		posX += deltaX;

		if (DrawCommands.overlaps(posX, posY, width, height, other.posX, other.posY, other.width, other.height)) {
			// Sides are decided by comparing centres.
			boolean isLeft = posX + width / 2 < other.posX + other.width / 2;
			// The overlap is split: the other fighter moves half of it away, and this one is
			// placed flush against it. Example: this fighter at posX 100 and the other at 110,
			// both width 24. The overlap is 124 - 110 = 14, so the other shifts by 14 / 2 = 7 to
			// 117, and this one lands at 117 - 24 = 93.
			other.shiftX((isLeft ? 1 : -1) * (other.width + width - (isLeft ? other.posX + other.width - posX : posX + width - other.posX)) / 2);
			posX = isLeft ? other.posX - width : other.posX + other.width;
		}
		// Keeps the fighter inside scrollX to scrollX + screenWidth - width, the same range
		// shiftX() uses.
		posX = (short)Math.max(CombatScreen.arena.scrollX, posX);
		posX = (short)Math.min(posX, CombatScreen.arena.scrollX + CombatScreen.arena.screenWidth - width);
		hitBox = getHitBox(kind, frameId);
		bodyBox = getBodyBox(kind, frameId);
	}

	/**
	 * Shifts horizontally and clamps to the visible window. The clamp may absorb part of the
	 * shift, which performAction() measures by comparing posX before and after.
	 */
	public void shiftX(int delta) {
		posX += delta;
		posX = (short)Math.max(CombatScreen.arena.scrollX, posX);
		posX = (short)Math.min(posX, CombatScreen.arena.scrollX + CombatScreen.arena.screenWidth - width);
	}

	/**
	 * Landing rules. A jump or air attack just stops. A LAUNCHED fighter bounces once with velY -10
	 * and half velX. The second touch ends the bounce, and landingPlayed keeps its dust and sound to
	 * a single play.
	 */
	private void handleFall() {
		// Runs on every tick the fighter touches the floor, not only on the first contact; states
		// without a case do nothing here.
		switch (curState) {
		case STATE_JUMP:
		case STATE_AIR_ATTACK:
			setState(STATE_STOP);
			velX = 0;
			velY = 0;
			// The queued sprite is placed 22 left of the fighter's centre.
			CombatScreen.addPendingSprite(posX + width / 2 - 22, posY, 1, 0);

			SoundPlayer.play(3);
			break;
		case STATE_LAUNCHED:
			setState(STATE_LAND);
			velX /= 2;
			velY = -10;
			CombatScreen.addPendingSprite(posX + width / 2 - 22, posY, 1, 0);
			landingPlayed = false;
			SoundPlayer.play(3);
			break;
		case STATE_LAND:
			velX = 0;
			velY = 0;
			comboCount = 0;
			if (!landingPlayed) {
				landingPlayed = true;
				CombatScreen.addPendingSprite(posX + width / 2 - 22, posY, 1, 0);
				SoundPlayer.play(3);
				// Only the final landing with no energy left moves to KO, which never changes
				// state by itself.
				if (energy <= 0) {
					setState(STATE_KO);
				}
			}
		}
	}

	/**
	 * Reads held keys each tick, but only while the fighter is standing or running and no other
	 * state is pending. This way it never overrides a move that setState already queued.
	 */
	public void handleInput()
	{
		if (((curState != STATE_STOP) && (curState != STATE_RUN)) ||
				((nextState != STATE_STOP) && (nextState != STATE_RUN))) {
			return;
		}
		// Fire outranks the directions and advances the combo chain.
		if ((GameCanvas.isFlagSet(GameCanvas.KEY_5)) || (GameCanvas.isFlagSet(GameCanvas.KEY_FIRE))) {
			cycleComboStep();
		} else {
			if ((GameCanvas.isFlagSet(GameCanvas.KEY_4)) || (GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)))
			{
				// A tap count of 2 means a dash is in progress, and the held key must not turn it
				// back into a plain run.
				if (leftTapCount != 2) {
					setState(STATE_RUN);
					velX = -moveSpeed;
				}
			}
			else {
				if (((GameCanvas.isFlagSet(GameCanvas.KEY_6)) || (GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT))) && 
						(rightTapCount != 2)) {
					setState(STATE_RUN);
					velX = moveSpeed;
				}
			}
		}
	}

	/**
	 * One game tick. Order matters: timers first; then the pending state is committed so the
	 * animation starts at frame 0 of the new state; then gravity, the move delta, the kind's
	 * animation and the move with collision; and finally the draw origin from the freshly loaded
	 * offsets.
	 */
	public void update()
	{
		if (hitTimer > 0) {
			hitTimer--;
		}
		// comboCount survives only while hits keep arriving within 20 ticks of each other.
		if (comboTimer > 0) {
			comboTimer--;
			if (comboTimer == 0)
				comboCount = 0;
		}
		// When the chain window closes, the next fire press starts again at SPIN.
		if (finishTimer > 0) {
			finishTimer--;
			if (finishTimer == 0) {
				cycleStep = 0;
			}
		}
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer == 0) {
				leftTapCount = (rightTapCount = 0);
			}
		}
		// frameIndex restarts only on a real change. Requesting the current state again keeps the
		// count, which is why callers that must restart a reaction set frameIndex to 0 themselves.
		if (curState != nextState) {
			curState = nextState;
			frameIndex = 0;
			if (curState == STATE_LAUNCHED) {
				velY = -16;
				// Entering LAUNCHED always launches upward at 16 with half the run speed sideways,
				// opposite to forward. With moveSpeed 4 that is velX -2 or 2.
				velX = (forward ? -moveSpeed : moveSpeed) / 2;
			}
		}
		// Gravity is switched off for the whole SPECIAL2, so a velY set by its frames carries at
		// a constant rate until the state ends.
		if (curState == STATE_SPECIAL2)
			gravity = 0;
		else {
			gravity = 6;
		}
		applyGravity();
		computeMoveDelta();
		switch (kind)
		{
		case 0:
			animatePose0();
			break;
		case 1:
			animatePose1();
			break;
		case 2:
			animatePose2();
			break;
		case 3:
			animatePose3();
			break;
		case 4:
			animatePose4();
		}
		moveAndCollide(moveDX, moveDY);
		screenX = posX - (facingLeft ? offsetRight : offsetLeft);
		screenY = posY + offsetTop;
		// frameIndex is 1 right after the first frame of a new special has run, so startEffect()
		// fires once per special.
		if ((frameIndex == 1) &&
				((curState == STATE_SPECIAL1) || (curState == STATE_SPECIAL2) || (curState == STATE_SPECIAL3)))
			startEffect();
	}

	/**
	 * Queues the floor shadow and the current frame. Frames above each kind's threshold are one
	 * whole image from that kind's rectangle table; the others are assembled from parts by
	 * drawParts(). Some frames add effects chosen by frameId, curState and whether frameIndex is
	 * odd or even.
	 */
	public void drawSprite()
	{
		// shadowTable holds {offset, width} per frame. Facing right, the shadow centre is posX -
		// offset + width / 2; facing left, it is reflected across the fighter's width.
		int x = posX + (this.facingLeft ? this.width + shadowTable[this.kind][frameId][0] - shadowTable[this.kind][this.frameId][1] : -shadowTable[this.kind][this.frameId][0]);
		x += shadowTable[this.kind][this.frameId][1] / 2;
		// The shadow's y is tied to the floor line rather than posY, so it stays on the ground
		// during jumps and launches.
		drawShadow(x, CombatScreen.arena.scrollVel + CombatScreen.arena.screenHeight - 45 - 2, shadowTable[this.kind][this.frameId][1], 10, 200);
		switch (this.kind) {
		// For kind 0 the effect switch sits inside the parts branch, so whole-image frames 34 and
		// up never draw extra effects. The other kinds run their effect switch for every frame.
		case 0:
			if (this.frameId > 33) {
				DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX, this.screenY, iconFrames[this.frameId - 34], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
			}
			else
			{
				switch (this.frameId) {
				case 11:
					drawDust(this.screenX + (this.facingLeft ? 5 : 60), this.screenY - 28, 1001);
					break;
				case 12:
					// frameIndex parity alternates between labels 0 and 1 on successive ticks.
					if (this.frameIndex % 2 == 0)
						drawLabel(this.screenX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
					else {
						drawLabel(this.screenX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
					}
					break;
				case 13:
					if (this.curState == STATE_DASH_BACK) {
						if (this.frameIndex % 2 == 0)
							drawLabel(this.screenX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
						else {
							drawLabel(this.screenX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
						}
					}
					break;
				case 15:
					if (this.curState == STATE_SPECIAL2)
						drawIcon(this.screenX + (this.facingLeft ? 72 : -5), this.screenY - 29, 0, 1001, this.facingLeft);
					break;
				case 16:
					if (this.curState == STATE_SPECIAL2)
						drawIcon(this.screenX + (this.facingLeft ? 18 : 19), this.screenY - 16, 2, 1001, this.facingLeft);
					break;
				case 17:
					if (this.curState == STATE_SPECIAL2) {
						drawIcon(this.screenX + (this.facingLeft ? 36 : -5), this.screenY - 5, 1, 1001, this.facingLeft);
					}
				}
				drawParts(this.screenX, this.screenY, this.frameId);
			}
			break;
		case 1:
			if (this.frameId > 37)
				DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX, this.screenY, signFrames[(this.frameId - 38)], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
			else {
				drawParts(this.screenX, this.screenY, this.frameId);
			}
			switch (this.frameId) {
			case 8:
				drawDust(this.screenX + (this.facingLeft ? 32 : 4), this.screenY - 51, 1001);
				break;
			case 13:
				if ((this.curState == STATE_SPECIAL1) || (this.curState == STATE_SPECIAL2))
					drawDust(this.screenX + (this.facingLeft ? 31 : 1), this.screenY - 34, 1001);
				break;
			case 14:
				if (this.curState == STATE_DASH_BACK) {
					if (this.frameIndex % 2 == 0)
						this.drawLabel(this.screenX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
					else
						this.drawLabel(this.screenX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
				}
				break;
			case 16:
				drawIcon(this.screenX + (this.facingLeft ? 9 : 0), this.screenY - 18, 2, 1001, !this.facingLeft);
				break;
			case 18:
				drawIcon(this.screenX + (this.facingLeft ? -2 : 31), this.screenY - 26, 0, 1001, !this.facingLeft);
				break;
			case 19:
				drawIcon(this.screenX + (this.facingLeft ? -9 : 24), this.screenY - 13, 1, 1001, !this.facingLeft);
				break;
			case 23:
				if (this.frameIndex % 2 == 0) {
					this.drawLabel(this.screenX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
				}
				else {
					this.drawLabel(this.screenX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
				}
				break;
			case 42:
				if (this.curState == STATE_SPECIAL2)
					drawIcon(this.screenX + (this.facingLeft ? -7 : -6), this.screenY - 5, 2, 1001, !this.facingLeft);
				break;
			case 43:
				if (this.curState == STATE_SPECIAL2)
					drawIcon(this.screenX + (this.facingLeft ? -15 : 13), this.screenY + 9, 1, 1001, !this.facingLeft);
				break;
			case 44:
				if (this.curState == STATE_SPECIAL2) {
					drawIcon(this.screenX + (this.facingLeft ? -4 : 38), this.screenY + 2, 0, 1001, !this.facingLeft);
				}
				break;
			}
			break;
		case 2:
			if (this.frameId > 34)
				DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX, this.screenY, labelFrames[(this.frameId - 35)], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
			else {
				drawParts(this.screenX, this.screenY, this.frameId);
			}
			switch (this.frameId) {
			case 19:
				if (this.frameIndex % 2 == 0)
					drawLabel(this.screenX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
				else {
					drawLabel(this.screenX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
				}
				break;
			case 20:
				if (this.curState == STATE_DASH_BACK) {
					if (this.frameIndex % 2 == 0)
						drawLabel(this.screenX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
					else
						drawLabel(this.screenX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
				}
				break;
			case 21:
				if (this.curState == STATE_SPECIAL1)
					DrawCommands.addSpriteBytes(63, this.screenX + (this.facingLeft ? -2 : 53), this.screenY - 9, puffFrames[1], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
				break;
			case 22:
				if (this.curState == STATE_SPECIAL1)
					DrawCommands.addSpriteBytes(63, this.screenX + (this.facingLeft ? -3 : 26), this.screenY - 6, puffFrames[0], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
				break;
			case 23:
				if (this.curState == STATE_SPECIAL1)
					DrawCommands.addSpriteBytes(63, this.screenX + (this.facingLeft ? -3 : 59), this.screenY - 58, puffFrames[1], 36, (byte)(this.facingLeft ? 3 : 2), 1000);
				break;
			case 24:
				if (this.curState == STATE_SPECIAL1)
					DrawCommands.addSpriteBytes(63, this.screenX + (this.facingLeft ? 4 : 27), this.screenY - 48, puffFrames[0], 36, (byte)(this.facingLeft ? 3 : 2), 1000);
				break;
			case 25:
				if ((this.curState == STATE_SPECIAL1) || (this.curState == STATE_SPECIAL2) || (this.curState == STATE_SPECIAL3))
					drawDust(this.screenX + (this.facingLeft ? 34 : 9), this.screenY - 38, 1001);
				break;
			case 36:
				if (this.curState == STATE_WIN)
					DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX + (this.facingLeft ? 2 : 1), this.screenY - 11, labelFrames[4], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
				break;
			}
			break;
		case 3:
			if (this.frameId > 36)
				DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX, this.screenY, effectFrames[(this.frameId - 37)], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
			else {
				drawParts(this.screenX, this.screenY, this.frameId);
			}
			switch (this.frameId) {
			case 15:
				if (this.frameIndex % 2 == 0)
					drawLabel(this.screenX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
				else
					drawLabel(this.screenX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
				break;
			case 22:
				if (this.frameIndex % 2 == 0) {
					drawLabel(this.screenX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
				}
				else {
					drawLabel(this.screenX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
				}
				break;
			case 23:
				if ((this.curState == STATE_SPECIAL1) || (this.curState == STATE_SPECIAL2) || (this.curState == STATE_SPECIAL3))
					drawDust(this.screenX + (this.facingLeft ? 24 : 15), this.screenY - 15, 1001);
				break;
			}
			break;
		case 4:
			if (this.frameId > 40)
				DrawCommands.addSpriteShorts(this.spriteSheet, this.screenX, this.screenY, bubbleFrames[(this.frameId - 41)], 36, (byte)(this.facingLeft ? 1 : 0), 1000);
			else {
				drawParts(this.screenX, this.screenY, this.frameId);
			}
			switch (this.frameId) {
			case 11:
				if ((this.curState == STATE_SPECIAL3) && (this.frameIndex < 5))
					DrawCommands.addSprite(76, this.screenX + (this.facingLeft ? -4 : 10), this.screenY - 9, 36, (byte)(this.facingLeft ? 1 : 0), 1001);
				break;
			case 21:
				if (this.curState == STATE_DASH_BACK) {
					if (this.frameIndex % 2 == 0)
						drawLabel(this.screenX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
					else
						drawLabel(this.screenX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
				}
				break;
			case 26:
				if (this.frameIndex % 2 == 0)
					drawLabel(this.screenX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
				else {
					drawLabel(this.screenX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
				}
				break;
			case 30:
				if (this.curState == STATE_SPECIAL3)
					drawDust(this.screenX + (this.facingLeft ? 7 : 25), this.screenY - 49, 1001);
				break;
            case 32:
				if ((this.curState == STATE_SPECIAL1) || (this.curState == STATE_SPECIAL2))
					drawDust(this.screenX + (this.facingLeft ? 8 : 27), this.screenY - 28, 1001);
				break;
			case 34:
				// Kind 4 queues these through CombatScreen rather than DrawCommands, passing
				// facing as 1 for left.
				CombatScreen.addPendingSprite(this.screenX + (this.facingLeft ? -11 : 38), this.screenY - 35, 3, this.facingLeft ? 1 : 0);
				break;
			case 35:
				CombatScreen.addPendingSprite(this.screenX + (this.facingLeft ? -18 : 19), this.screenY - 8, 3, this.facingLeft ? 1 : 0);
				break;
			case 37:
			case 38:
			case 39:
			case 40:
				drawSmoke(this.posX + this.width / 2, this.posY, 1000);
				break;
			case 41:
			case 42:
				if (this.curState == STATE_WIN) {
					drawBurst(this.posX + this.width / 2, this.posY, 1000);
				}
				break;
			}
		}
	}

	/**
	 * Each call draws one step of a four-step cycle. Steps 0 to 2 draw shadowSets[1] moved by
	 * offsetsX, and steps 1 and 3 also draw shadowSets[0], so step 1 draws both pieces.
	 */
	public void drawSmoke(int x, int y, int delay)
    {
        final byte[] offsetsX = { -13, 29, -48, 0 };
        final byte[] offsetsY = { 0, -58, 0, 21 };
        if (this.fxIndex < 3) {
            DrawCommands.addSpriteBytes(77, x + offsetsX[this.fxIndex], y, shadowSets[1], 36, (byte)0, delay);
        }
        if (this.fxIndex == 1 || this.fxIndex == 3) {
            DrawCommands.addSpriteBytes(77, x + offsetsY[this.fxIndex], y, shadowSets[0], 36, (byte)0, delay);
        }
        if (++this.fxIndex >= 4) {
            this.fxIndex = 0;
        }
    }
	
	public void drawIcon(int x, int y, int frame, int delay, boolean mirror)
    {
		DrawCommands.addSpriteBytes(56, x, y, bumpFrames[frame], 36, mirror ? (byte)1 : (byte)0, delay);
    }

	/**
	 * Each call draws the next of five burst frames, bubbleFrames rows 3 to 7, offset by the
	 * matching sparkOffsets row. It then advances sparkIndex and wraps after the fifth.
	 */
	public void drawBurst(int x, int y, int delay)
    {
        final byte[] frameOrder = { 3, 4, 5, 6, 7 };
        DrawCommands.addSpriteShorts(73, x - sparkOffsets[this.sparkIndex][this.facingLeft ? 1 : 0], y + sparkOffsets[this.sparkIndex][3], bubbleFrames[frameOrder[this.sparkIndex]], 36, (byte)0, delay);
        if (++this.sparkIndex >= frameOrder.length) {
            this.sparkIndex = 0;
        }
    }

	/**
	 * Restarts the dust cycle at the first frame of each special, and sets the
	 * arena's slideTicks to 5.
	 */
	public void startEffect()
    {
        this.dustIndex = 0;
        CombatScreen.arena.slideTicks = 5;
    }

	/**
	 * Draws one dust frame and advances the cycle. With dustIndex 2 the frame is dustFrames[2] at
	 * x - 34 and y + 33; after index 4 the cycle wraps to 0.
	 */
	public void drawDust(int x, int y, int delay)
    {
        DrawCommands.addSpriteBytes(51, x - dustOffsets[this.dustIndex][0], y + dustOffsets[this.dustIndex][3], dustFrames[this.dustIndex], 36, (byte)0, delay);
        if (++this.dustIndex >= dustFrames.length) {
            this.dustIndex = 0;
        }
    }

	/**
	 * Label 0 is three pieces from sparkFrames rows 0 to 2, and label 1 is one piece from row 3.
	 * Labels 2 and 3 reuse rows 2 and 3 with the mirror flag inverted against facing, and the
	 * back-dash frames use them.
	 */
	public void drawLabel(int x, int y, int frame, int delay)
    {
        switch (frame) {
            case 0: {
                DrawCommands.addSpriteShorts(19, x + (this.facingLeft ? -19 : 4), y - 34, sparkFrames[0], 36, this.facingLeft ? (byte)1 : (byte)0, delay);
                DrawCommands.addSpriteShorts(19, x + (this.facingLeft ? -5 : 8), y - 14, sparkFrames[1], 36, this.facingLeft ? (byte)1 : (byte)0, delay);
                DrawCommands.addSpriteShorts(19, x, y, sparkFrames[2], 36, this.facingLeft ? (byte)1 : (byte)0, delay);
                break;
            }
            case 1: {
                DrawCommands.addSpriteShorts(19, x, y, sparkFrames[3], 36, this.facingLeft ? (byte)1 : (byte)0, delay);
                break;
            }
            case 2: {
                DrawCommands.addSpriteShorts(19, x, y, sparkFrames[2], 36, this.facingLeft ? (byte)0 : (byte)1, delay);
                break;
            }
            case 3: {
                DrawCommands.addSpriteShorts(19, x, y, sparkFrames[3], 36, this.facingLeft ? (byte)0 : (byte)1, delay);
                break;
            }
        }
    }

	/**
	 * Maps a splash step 0 to 7 onto splashFrames rows 0, 1, 0, 1, 0, 1, 0, 2, so the last step
	 * shows the third image. index must stay within 0 to 7.
	 */
	public void drawSplash(int x, int y, int index, int delay)
    {
        final byte[] splashIndex = { 0, 1, 0, 1, 0, 1, 0, 2 };
        DrawCommands.addSpriteShorts(39, x - (this.facingLeft ? splashOffsets[splashIndex[index]][1] : splashOffsets[splashIndex[index]][0]), y, splashFrames[splashIndex[index]], 36, (byte)0, delay);
    }

	/**
	 * Handles one key press. In STOP or RUN, keys 1 to 3 and UP jump, and direction taps count
	 * toward a dash; in JUMP, fire starts the air attack. The specials on keys 7 to 9 work only
	 * from STOP, and each uses one bonusCount. The check reads curState, so a press can replace a
	 * state requested earlier in the same tick.
	 */
	public void handleKey(int code)
	{
		switch (curState) {
		case STATE_STOP:
		case STATE_RUN:
			switch (code) {
			case GameCanvas.KEY_3:
				airAttackUsed = false;
				setState(STATE_JUMP);
				velX = moveSpeed;
				// Jump speed 30 upward. With gravity 6, the velocities after each tick are -24,
				// -18, -12, -6 and 0, so the rise lasts five ticks.
				velY = -30;
				break;
			case GameCanvas.KEY_1:
				airAttackUsed = false;
				setState(STATE_JUMP);
				velX = -moveSpeed;
				velY = -30;
				break;
			case GameCanvas.KEY_2:
			case GameCanvas.KEY_UP:
				airAttackUsed = false;
				setState(STATE_JUMP);
				// A straight jump takes the held direction; with none held, velX keeps its current
				// value.
				if ((GameCanvas.isFlagSet(GameCanvas.KEY_4)) || (GameCanvas.isFlagSet(GameCanvas.KEY_LEFT))) {
					velX = -moveSpeed;
				} else if ((GameCanvas.isFlagSet(GameCanvas.KEY_6)) || (GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT))) {
					velX = moveSpeed;
				}
				velY = -30;
				break;
			case GameCanvas.KEY_4:
			case GameCanvas.KEY_LEFT:
				// The first tap opens the five-tick window; the count is capped at 2.
				leftTapCount = (byte)(leftTapCount + 1);
				if (leftTapCount == 1) stateTimer = 5;
				leftTapCount = (byte)Math.min(leftTapCount, 2);
				// A second tap in the window starts the double-speed move. The count stays at 2,
				// which blocks plain running in handleInput(), until the dash ends and clears it.
				if (leftTapCount == 2) {
					// Left always moves toward negative x: facing left it is a forward dash,
					// facing right a back dash, at twice run speed (8 with moveSpeed 4).
					setState(facingLeft ? STATE_DASH_FORWARD : STATE_DASH_BACK);
					velX = -moveSpeed * 2;
				}
				break;
			case GameCanvas.KEY_6:
			case GameCanvas.KEY_RIGHT:
				rightTapCount = (byte)(rightTapCount + 1);
				if (rightTapCount == 1) stateTimer = 5;
				rightTapCount = (byte)Math.min(rightTapCount, 2);
				if (rightTapCount == 2) {
					setState(facingLeft ? STATE_DASH_BACK : STATE_DASH_FORWARD);
					velX = moveSpeed * 2;
				}
				break;
			}

			break;
		case STATE_JUMP:
			switch (code) {
			case GameCanvas.KEY_5:
			case GameCanvas.KEY_FIRE:
				// Only one air attack per jump. airAttackUsed is cleared again by the next ground
				// jump.
				if (airAttackUsed) break;
				setState(STATE_AIR_ATTACK);
				airAttackUsed = true;
			}
			return;
		}
		// Reached only after the STOP and RUN branch breaks, and RUN fails this test, so specials
		// cannot start while running.
		if (curState == STATE_STOP)
			switch (code) {
			case GameCanvas.KEY_7:
				if (bonusCount > 0) {
					bonusCount -= 1;
					setState(STATE_SPECIAL1);
					hitTimer = 2;
				}
				break;
			case GameCanvas.KEY_8:
				if (bonusCount > 0) {
					bonusCount -= 1;
					setState(STATE_SPECIAL2);
					hitTimer = 2;
				}
				break;
			case GameCanvas.KEY_9:
				if (bonusCount > 0) {
					bonusCount -= 1;
					setState(STATE_SPECIAL3);
					hitTimer = 2;
				}
			}
	}

	/**
	 * Advances the SPIN, SLIDE, KNOCK chain. Clearing finishTimer stops the countdown in update()
	 * from resetting cycleStep while the new move plays; the chain move's last frame sets it to 4
	 * again.
	 */
	public void cycleComboStep()
	{
		velX = 0;
		finishTimer = 0;
		switch (cycleStep) {
		case 0:
			cycleStep = 1;
			setState(STATE_SPIN);
			break;
		case 1:
			cycleStep = 2;
			setState(STATE_SLIDE);
			break;
		case 2:
			cycleStep = 0;
			setState(STATE_KNOCK);
		}
	}

	/**
	 * Applies a hit of the given cost. The guard state, or running against forward, counts as guarding.
	 * Otherwise energy drops and variant selects the reaction.
	 */
	public void performAction(int cost, int variant)
	{
	
		// Any hit breaks the fire-key chain, and startX records the position before knock-back so
		// a blocked push can be passed to the other fighter. Guarding happens in GUARD or while
		// running with velX < 0 and forward true, or velX > 0 and forward false.
		cycleStep = 0;
		int startX;
		startX = posX;

		//防御状态或后退移动时进行格挡
		if ((curState == STATE_GUARD) || ((curState == STATE_RUN) && ((forward && (velX < 0)) || ((!forward) && (velX > 0))))) {
			// Each guard uses one of guardsLeft. Once they run out the hit lands in full, and the
			// count refills to 10 only when the sprite survives.
			if (guardsLeft > 0) {
				guardsLeft -= 1;
				setState(STATE_GUARD);
				// setState to GUARD does not restart the animation when already guarding, so
				// frameIndex is reset here to give each blocked hit the full five guard ticks.
				frameIndex = 0;
				velX = 0;
				SoundPlayer.play(1);
			} else {
				SoundPlayer.play(0);
				energy -= cost;
				// Energy is clamped at zero, and a knock-out always launches into LAUNCHED whatever
				// the variant.
				if (energy <= 0) {
					energy = 0;
					setState(STATE_LAUNCHED);
				} else {
					CombatScreen.arena.blinkTicks = 2;
					guardsLeft = 10;
					velX = 0;
					velY = 0;
					setState(STATE_HIT);
					frameIndex = 0;
				}
			}
		} else {
			SoundPlayer.play(0);
			energy -= cost;
			if (energy <= 0) {
				energy = 0;
				setState(STATE_LAUNCHED);
			} else {
				// Reaction when the hit is survived. Variant 1 launches. Variant 2 pops straight
				// up at 16 and turns into LAUNCHED on the next move, because HIT off the floor
				// converts. Variant 3 is a small pop with a short push, 0 is a push or a juggle,
				// and 4 is a hit in place. Any other value only costs energy.
				switch (variant) {
				case 1:
					setState(STATE_LAUNCHED);
					break;
				case 2:
					velX = 0;
					velY = -16;
					setState(STATE_HIT);
					frameIndex = 0;
					break;
				case 3:
					velX = 0;
					velY = -5;
					setState(STATE_HIT);
					frameIndex = 0;
					// shiftX() may clamp, so posX - startX is the distance actually moved, and the
					// other fighter is shifted by that minus impulse. When free to move this is 0.
					// When pinned at the edge with impulse -2, it is 0 - (-2) = 2, so the other
					// fighter is pushed back instead.
					int impulse = forward ? -moveSpeed / 2 : moveSpeed / 2;
					shiftX(impulse);
					CombatScreen.fighters[team == 0 ? 1 : 0].shiftX(posX - startX - impulse);
					break;
				case 0:
					// A fighter already bouncing or airborne from a knock-down is launched again
					// instead of stunned.
					if ((curState == STATE_LAND) || (curState == STATE_LAUNCHED)) {
						setState(STATE_LAUNCHED);
					} else {
						velX = 0;
						velY = 0;
						setState(STATE_HIT);
						frameIndex = 0;
						// Twice run speed, 8 with moveSpeed 4, passed on at a wall the same way as
						// in variant 3.
						impulse = forward ? -moveSpeed * 2 : moveSpeed * 2;
						shiftX(impulse);
						CombatScreen.fighters[team == 0 ? 1 : 0].shiftX(posX - startX - impulse);
					}
					break;
				case 4:
					velX = 0;
					velY = 0;
					setState(STATE_HIT);
					frameIndex = 0;
				}

			}

			// The spark lands at a random spot around the middle of the body: with width 24, x
			// runs from posX - 6 to posX + 5; with height 50, y runs from posY - 12 to posY - 36.
			int x = posX + width / 4 + randomInt(width / 2) - 12;
			CombatScreen.addPendingSprite(x, posY - randomInt(height / 2) - height / 4, 2, this.forward ? 1 : 0);
			// Each unguarded hit restarts the 20-tick combo window.
			comboTimer = 20;
			comboCount += 1;
		}
		// Commits the reaction now instead of at the next update(), so its pose, offsets and boxes
		// are in place this tick. The sprite queued below follows guarded and unguarded hits
		// alike.
		refreshState();
		CombatScreen.addPendingSprite(posX + width / 4 + randomInt(width / 2) - 12, posY - randomInt(height / 2) - height / 4, 0, 0);
	}

	/**
	 * Adds charge and converts at most one bonusLimit into a stock per call, up to 5 stocks.
	 * Charge 90 plus 30 gives a stock with 20 left; at 5 stocks, charge is held at bonusLimit - 1,
	 * 99 by default.
	 */
	public void addBonus(int amount) {
		bonusCharge += amount;
		if (bonusCharge >= bonusLimit) {
			if (bonusCount < 5) {
				bonusCount += 1;
				bonusCharge -= bonusLimit;
			} else {
				bonusCharge = (bonusLimit - 1);
			}
		}
	}

	/**
	 * Same state commit as update(), followed by one animation step and the offsets, boxes and
	 * draw origin, but with no gravity or movement. The animation step advances frameIndex, so the
	 * reaction's first frame counts as played.
	 */
	public void refreshState() {
		if (curState != nextState) {
			curState = nextState;
			frameIndex = 0;
			if (curState == STATE_LAUNCHED) {
				velY = -16;
				velX = (forward ? -moveSpeed : moveSpeed) / 2;
			}
		}
		switch (kind) {
		case 0:
			animatePose0();
			break;
		case 1:
			animatePose1();
			break;
		case 2:
			animatePose2();
			break;
		case 3:
			animatePose3();
			break;
		case 4:
			animatePose4();
		}
		loadOffsets(frameId);
		hitBox = getHitBox(kind, frameId);
		bodyBox = getBodyBox(kind, frameId);
		screenX = posX - (facingLeft ? offsetRight : offsetLeft);
		screenY = posY + offsetTop;
	}

	/**
	 * Halts a stand or run; like handleInput(), it leaves any other current or pending state
	 * alone.
	 */
	public void stopMoving()
	{
		if (((curState != STATE_STOP) && (curState != STATE_RUN)) || ((nextState != STATE_STOP) && (nextState != STATE_RUN))) return;
		setState(STATE_STOP);
		velX = 0;
	}

	/**
	 * Reads the frame's offsets row in the order left, right, box width, top.
	 */
	public void loadOffsets(int frame)
	{
		this.offsetLeft = offsetTable[kind][frame][0];
		this.offsetRight = offsetTable[kind][frame][1];
		this.boxWidth = offsetTable[kind][frame][2];
		this.offsetTop = offsetTable[kind][frame][3];
	}

	/**
	 * The parameter is a frame id. Each part takes five bytes in the frame's row: part id, x
	 * offset when facing right, y offset, x offset when facing left, and a mirror flag. The part
	 * id selects a source rectangle {x, y, w, h} in partImageIds. A negative frame id draws
	 * nothing.
	 */
	public void drawParts(int x, int y, int frameIndex) {
		if (frameIndex < 0) return;
		for (int i = 0; i < partFrames[kind][frameIndex].length; i += 5) {
			// Facing left inverts each part's own mirror flag, so parts stored mirrored in the
			// data draw unmirrored.
			byte flip = (byte)(partFrames[kind][frameIndex][(i + 4)] ^ 0x1);
			int part = DrawCommands.toUnsigned(partFrames[kind][frameIndex][i]);
			DrawCommands.addSpriteRegion(this.layer, x + partFrames[kind][frameIndex][(i + (facingLeft ? 3 : 1))], y + partFrames[kind][frameIndex][(i + 2)], DrawCommands.toUnsigned(partImageIds[kind][part][0]), 
					DrawCommands.toUnsigned(partImageIds[kind][part][1]), DrawCommands.toUnsigned(partImageIds[kind][part][2]), DrawCommands.toUnsigned(partImageIds[kind][part][3]), 36, facingLeft ? flip : partFrames[kind][frameIndex][(i + 4)], 200);
		}
	}

	/**
	 * Ellipse whose left edge is x - width / 2. Its size is trimmed by 2 in width and 1 in height
	 * on odd frame counts, so the shadow pulses every other frame.
	 */
	public static void drawShadow(int x, int y, int w, int h, int layer) {
		int width = w + (GameMIDlet.frameCount % 2 == 0 ? 0 : -2);
		int height = h + (GameMIDlet.frameCount % 2 == 0 ? 0 : -1);

		DrawCommands.addShape((byte)2, x - width / 2, y + height / 2, width, height, 0, 360, true, 36, 3881787, layer);
	}

	/**
	 * Only queues the state; nothing changes until update() or refreshState() commits it.
	 * stateChanged is cleared on every request.
	 */
	public void setState(byte state)
	{
		this.nextState = state;
		this.stateChanged = false;
	}

	/**
	 * Runs an AI action code, the same index as the attackBoxes row it was chosen from: 0 is the
	 * fire chain, and 1 to 3 are the specials through keys 7 to 9, which handleKey() still gates
	 * on STOP and a stock. Code 0 calls cycleComboStep() directly, without handleInput()'s state
	 * check.
	 */
	public void performAiAction(int code)
	{
		switch(code) {
		case 0:
			cycleComboStep();
			break;
		case 3:
			handleKey(GameCanvas.KEY_9);
			break;
		case 1:
			handleKey(GameCanvas.KEY_7);
			break;
		case 2:
			handleKey(GameCanvas.KEY_8);
			break;
		}
	}

	/**
	 * One decision for the computer fighter, skipped while aiDelay counts down. When standing or
	 * running, it first considers guarding, then attacking what is in reach, and otherwise moves;
	 * in a jump it may air attack.
	 */
	public void think(CharacterSprite other) {
		if (aiDelay > 0) {
			aiDelay -= 1;
			return;
		}
		switch (curState) {
		case STATE_STOP:
		case STATE_RUN:
			int roll = randomInt(100);
			// Guarding is tried only when the roll passes, the opponent's frame has an active box
			// (width not 0), and that box overlaps this body widened by 5 on each side.
			if ((roll < aiChances[CombatScreen.speed][3]) && 
					(other.hitBox[2] != 0) && 
					(DrawCommands.overlaps(this.bodyBox[0] - 5, this.bodyBox[1], this.bodyBox[2] + 10, this.bodyBox[3], other.hitBox[0], other.hitBox[1], other.hitBox[2], other.hitBox[3]))) {
				// It guards only when ahead on energy or with more than 30 left on the countdown;
				// when this fails, nothing else happens this tick.
				if ((energy > other.energy) || (CombatScreen.countdown > 30))
					enterGuard();
			} else {
				byte[] available = findHitBoxes(other);
				if (available == null) {
					chooseIdleAction(other);
				} else {
					roll = randomInt(100);
					// Even with an attack in reach, this roll may choose a move instead.
					if (roll < aiChances[CombatScreen.speed][1]) {
						chooseIdleAction(other);
					} else {
						byte choice = available[randomInt(available.length)];
						// The combo chain needs no further roll; a special must also pass the
						// column-2 roll.
						if (choice == 0) { performAiAction(choice);
						} else {
							roll = randomInt(100);
							if (roll < aiChances[CombatScreen.speed][2]) performAiAction(choice); else
								chooseIdleAction(other);
						}
					}
				}
			}
			break;
		case STATE_JUMP:
			// One air-attack frame per kind: frame 28 for kind 0, 35 for kind 1, 10 for kind 2, 9
			// for kind 3 and 28 for kind 4. Its box, placed at the current position, tells whether
			// an air attack now would reach the opponent's body.
			byte[] idxs = { 28, 35, 10, 9, 28 };
			short[] box = getHitBox(kind, idxs[kind]);
			if (DrawCommands.overlaps(box[0], box[1], box[2], box[3], other.bodyBox[0], other.bodyBox[1], other.bodyBox[2], other.bodyBox[3])) {
				roll = randomInt(100);
				if (roll < aiChances[CombatScreen.speed][0]) handleKey(GameCanvas.KEY_5);
			}
			break;
		}
	}
	/**
	 * Lists the attackBoxes rows whose box, placed and mirrored like getHitBox(), overlaps the
	 * opponent's body. Row 0 needs nothing, while rows 1 to 3 count only while a special stock is
	 * left. It returns null, not an empty array, when none fit.
	 */
	public byte[] findHitBoxes(CharacterSprite other) {
		byte[] buf = new byte[4];
		int count = 0;
		for (int i = 0; i < attackBoxes[kind].length; i++) {
			// Example for kind 0, row 0, at posX 100 and width 24: facing right, x is 124; facing
			// left, it is 100 + 24 - 24 - 92 = 8. The width is 92 in both cases.
			if (DrawCommands.overlaps(facingLeft ? posX + width - attackBoxes[kind][i][0] - attackBoxes[kind][i][2] : posX + attackBoxes[kind][i][0], posY + attackBoxes[kind][i][1], attackBoxes[kind][i][2], 
					attackBoxes[kind][i][3], other.bodyBox[0], other.bodyBox[1], other.bodyBox[2], other.bodyBox[3])) {
				if ((i == 0) || (bonusCount > 0)) {
					buf[count] = (byte)i;
					count++;
				}
			}
		}
		byte[] result = null;
		if (count > 0) {
			result = new byte[count];
			for (int i = 0; i < count; i++) result[i] = buf[i];
		}
		return result;
	}

	public void idle() {
		setState(STATE_STOP);
		velX = 0;
	}

	public void enterGuard() {
		setState(STATE_GUARD);
		velX = 0;
		velY = 0;
	}

	/**
	 * Acts only from STOP or RUN: velocity is cleared, then 10 in 100 rolls stop, 30 in 100 take
	 * chooseEarlyAction() and 60 in 100 take chooseLateAction(). In any other state nothing
	 * happens and aiDelay is not set.
	 */
	public void chooseIdleAction(CharacterSprite other) {
		switch (curState) {
		case STATE_STOP:
		case STATE_RUN:
			velX = 0;
			velY = 0;
			int roll = randomInt(100);
			if (roll < 10) {
				idle();
			} else {
				if (roll < 40)
					chooseEarlyAction(other);
				else {
					chooseLateAction(other);
				}
			}
			// Five ticks pass before the next decision.
			aiDelay = 5;
		}
	}

	/**
	 * Moves in the direction opposite to chooseEarlyAction(). It uses DASH_FORWARD where the
	 * early choice uses DASH_BACK, and the mirrored jump key.
	 */
	public void chooseLateAction(CharacterSprite other) {
		// 60 in 100 rolls run, 20 dash at twice run speed, and 20 jump through handleKey().
		int roll = randomInt(100);
		if (roll < 60) {
			setState(STATE_RUN);
			velX = (forward ? moveSpeed : -moveSpeed);
		} else {
			if (roll < 80) {
				setState(STATE_DASH_FORWARD);
				velX = (forward ? moveSpeed : -moveSpeed) * 2;
			} else {
				handleKey(forward ? GameCanvas.KEY_3 : GameCanvas.KEY_1);
			}
		}
	}

	/**
	 * Same 60, 20, 20 split between run, back dash and jump. With forward true, the move goes to
	 * negative x, the same way hits push this fighter.
	 */
	public void chooseEarlyAction(CharacterSprite other) {
		int roll = randomInt(100);
		if (roll < 60) {
			setState(STATE_RUN);
			velX = (forward ? -moveSpeed : moveSpeed);
		} else {
			if (roll < 80) {
				setState(STATE_DASH_BACK);
				velX = (forward ? -moveSpeed : moveSpeed) * 2;
			} else {
				handleKey(forward ? GameCanvas.KEY_1 : GameCanvas.KEY_3);
			}
		}
	}

	/**
	 * Shifting right by one clears the sign bit, so the result is always 0 to bound - 1; bound
	 * must be positive, or the modulo throws ArithmeticException. randomInt(12) for a width-24
	 * fighter gives 0 to 11.
	 */
	public static int randomInt(int bound) {
		return (CombatScreen.random.nextInt() >>> 1) % bound;
	}

	/**
	 * Active box of a frame, or width 0 when that frame has none. Kind 4 frame 11 is active only
	 * during SPECIAL3.
	 */
	public short[] getHitBox(int kind, int frameId)
	{
		// Starts at all zeros, so frames not listed get a zero-size box; the box is then placed in
		// world space using the fighter's position and facing.
		short[] hitBox = {0, 0, 0, 0};
		switch (kind) {
		case 0:
			switch (frameId) {
			case 15:
			case 16:
			case 17:
				hitBox = new short[] { -45, -23, 127, 42 };
				break;
			case 4:
				hitBox = new short[] { 24, -22, 92, 15 };
				break;
			case 8:
			case 9:
			case 10:
				hitBox = new short[] { 24, -22, 92, 26 };
				break;
			case 23:
				hitBox = new short[] { 24, 0, 78, 70 };
				break;
			case 28:
				hitBox = new short[] { 38, 19, 44, 30 };
			}
			break;
		case 1:
			switch (frameId) {
			case 32:
				hitBox = new short[] { 24, -13, 32, 61 };
				break;
			case 33:
				hitBox = new short[] { 11, -49, 40, 18 };
				break;
			case 35:
				hitBox = new short[] { 11, -17, 36, 32 };
				break;
			case 42:
				hitBox = new short[] { 11, -13, 37, 30 };
				break;
			case 43:
				hitBox = new short[] { -14, -36, 44, 31 };
				break;
			case 44:
				hitBox = new short[] { -34, -24, 34, 38 };
				break;
			case 16:
			case 17:
			case 18:
			case 19:
				hitBox = new short[] { -28, 0, 80, 64 };
				break;
			case 28:
			case 29:
			case 30:
				hitBox = new short[] { -9, 0, 60, 49 };
			}
			break;
		case 3:
			switch (frameId) {
			case 34:
				hitBox = new short[] { 24, -30, 43, 53 };
				break;
			case 29:
				hitBox = new short[] { 24, 0, 51, 30 };
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				hitBox = new short[] { -24, -41, 69, 32 };
				break;
			case 9:
				hitBox = new short[] { 24, 0, 41, 35 };
				break;
			case 24:
			case 25:
			case 26:
			case 27:
				hitBox = new short[] { -34, -37, 99, 16 };
			}
			break;
		case 2:
			switch (frameId) {
			case 22:
				hitBox = new short[] { 9, -19, 48, 30 };
				break;
			case 24:
				hitBox = new short[] { 24, -17, 41, 39 };
				break;
			case 27:
				hitBox = new short[] { 24, 0, 42, 56 };
				break;
			case 32:
				hitBox = new short[] { -5, -28, 52, 41 };
				break;
			case 11:
			case 12:
				hitBox = new short[] { -30, 0, 84, 56 };
				break;
			case 9:
			case 10:
				hitBox = new short[] { -11, 4, 57, 18 };
			}
			break;
		case 4:
			switch (frameId) {
			case 9:
				hitBox = new short[] { 24, -16, 57, 10 };
				break;
			case 11:
				if (this.curState == STATE_SPECIAL3) {
					hitBox = new short[] { 24, -16, 57, 10 };
				}
				break;
			case 14:
				hitBox = new short[] { 24, 3, 28, 50 };
				break;
			case 33:
			case 34:
			case 35:
				hitBox = new short[] { 24, 10, 42, 76 };
				break;
			case 28:
				hitBox = new short[] { 37, -1, 36, 22 };
				break;
			case 19:
				hitBox = new short[] { 24, -23, 50, 16 };
				break;
			case 37:
			case 38:
			case 39:
			case 40:
				hitBox = new short[] { -44, -19, 118, 18 };
			}
			break;
		default:
			break;
		}

		// Facing left reflects x across the fighter's width. With posX 100, width 24 and box {24,
		// 3, 28, 50}, x is 124 facing right and 100 + 24 - 24 - 28 = 72 facing left; y is posY + 3
		// either way.
		return new short[] { (short)(facingLeft ? posX + width - hitBox[0] - hitBox[2] : posX + hitBox[0]), (short)(posY + hitBox[1]), hitBox[2], hitBox[3] };
	}

	/**
	 * Same placement as getHitBox() but taken from this frame's row in hitBoxTable, so every frame
	 * has a body box.
	 */
	public short[] getBodyBox(int kind, int frameId) {
		byte[] hitBox = hitBoxTable[kind][frameId];
		short x = (short)(facingLeft ? posX + width - hitBox[0] - hitBox[2] : posX + hitBox[0]);
		short y = (short)(posY + hitBox[1]);
		short w = (short)hitBox[2];
		short h = (short)hitBox[3];
		return new short[] { x, y, w, h };
	}
}
