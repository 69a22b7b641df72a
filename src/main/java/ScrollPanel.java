/**
 * 背景场景滚动
 */
public class ScrollPanel
{
	/**
	 * Screen sizes are static, so constructing a new panel overwrites them for every instance.
	 */
	static int screenWidth;
	static int screenHeight;
    public static final byte scrollStep = 20;
    public static final byte itemGap = 45;
    /**
     * The world width that scrolling may reach. scrollX is kept at or below scrollLimit -
     * screenWidth.
     */
    static int scrollLimit;
    static int viewHeight;
    int centerX;
    int phase;
    /**
     * A shared horizontal offset added to the fill rectangle and the scrolling bands.
     */
    static int scrollX;
    /**
     * Added as a vertical offset to every fill and band y. followTarget resets it to 0.
     */
    static int scrollVel;
    CombatScreen host;
    
    /**
     * These frame countdowns are checked in tick in the order flash, blink, slide, and the first
     * nonzero one decides what is drawn.
     */
    int slideTicks;
    int flashTicks;
    int blinkTicks;

	public ScrollPanel(int w, int h, CombatScreen manager)
	{
		ScrollPanel.screenWidth = w;
		ScrollPanel.screenHeight = h;
		host = manager;
		// The target is followed so that it sits under this screen column.
		centerX = w / 2;
		phase = 0;
		scrollLimit = 240;
		viewHeight = h;
	}
	
	//逐步跟随目标位置
	public void followTarget(int p, int r){
		// Moves at most 20 pixels per call toward p - centerX and snaps when within 20. With
		// centerX 88, scrollX 0 and p 200, the gap is 112, so scrollX becomes 20. A gap of exactly
		// 20 snaps.
		int k = Math.abs((p - scrollX - centerX));
		if (k > 20){				
			if (p - scrollX - centerX >= 20){
				scrollX += 20;
			} else	{
				scrollX -= 20;
			}
		} else {								
			scrollX = (short) (p - centerX);
		}
		// The min runs last, so if scrollLimit is smaller than screenWidth, scrollX ends negative.
		scrollX = (short) Math.max(scrollX, 0);
		scrollX = (short) Math.min(scrollX, scrollLimit - screenWidth);
		scrollVel = 0;
	}
		
	public void snapTo(int area, int posC){
		// Jumps straight to the target column without the 20-pixel steps, then applies the same
		// clamping as followTarget.
		scrollX = (short) (area - centerX);
		scrollX = (short) Math.max(scrollX, 0);
		scrollX = (short) Math.min(scrollX, scrollLimit - screenWidth);
	}
	//每帧更新
	public void tick(){
		// Each call enqueues one frame's commands. The red flash outranks the black blink, which
		// outranks the slide bands. On the frame the flash counter reaches 0, 100 is written to
		// GameMIDlet.pauseTicks.
		if (flashTicks > 0) {
			flashTicks--;
			drawFlashRed();
			if (flashTicks == 0){
				GameMIDlet.pauseTicks = 100;
			}
			return;
		}		
		if (blinkTicks > 0) {
			blinkTicks--;
			drawFlashBlack();
			return;
		}		
		if (slideTicks > 0) {
			slideTicks--;
			drawScrolling();
		} else {
			drawIdle();	
		}
	}

	private void drawIdle() {
		// A black screen-sized fill on layer 0 goes under the background sprites. With the default
		// anchor, drawCommand treats scrollVel as its top edge.
		DrawCommands.addFilledShape(DrawCommands.kindRect, 
				scrollX, scrollVel, screenWidth, screenHeight,true,
				DrawCommands.defaultAnchor, 0, 0);
		// Selects the stage background. An index outside 0..4 leaves only the black fill.
		switch (GameCanvas.selectedIndex) {
			case 0:
				// The sprites are bottom-anchored 35 pixels above the screen bottom. Stages 0 and
				// 4 place a mirrored second copy at x 120.
				DrawCommands.addSprite(DrawCommands.imgBg0, 0, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);
				DrawCommands.addSprite(DrawCommands.imgBg0, 120, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transMirrorV, 0);
				break;
				
			case 1:
				DrawCommands.addSprite(DrawCommands.imgBg1, 0, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);
				break;
				
			case 2:
				DrawCommands.addSprite(DrawCommands.imgBg2, 0, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);
				break;
				
			case 3:
				DrawCommands.addSprite(DrawCommands.imgBg3, 0, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);
				break;
			case 4:
				DrawCommands.addSprite(DrawCommands.imgBg4, 0, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);				
				DrawCommands.addSprite(DrawCommands.imgBg4, 120, screenHeight - 35, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transMirrorV, 0);
				// The house sits 13 pixels higher than the stage 4 background.
				DrawCommands.addSprite(DrawCommands.imgHouse, 0, screenHeight - 35-13, 
						DrawCommands.bottomLeftAnchor, DrawCommands.transNone, 0);
				break;
		}

	}

	private void drawScrolling() {
		DrawCommands.addFilledShape(DrawCommands.kindRect, 
				scrollX, scrollVel, screenWidth, screenHeight,true,
				DrawCommands.defaultAnchor, 0, 10);
		
		int rows = 6;// 多少条自由移动的舞台
		int colsX = 176;
		int colsY = 48;		
		// This is the number of 176-pixel tiles per row, with one spare tile to cover the leftward
		// shift. A width of 176 gives 2 tiles and 240 gives 3. Each call enqueues 2*6*cols
		// sprites, for example 36, which is counted against the 200-slot ring.
		int cols = screenWidth / colsX + 1 + (screenWidth % colsX == 0 ? 0 : 1);
		for (int r = 0; r < rows; r++) {
			// The band slides left 10 pixels per frame and wraps every 176 pixels. Rows are
			// staggered by 58 pixels: at frameCount 3 and r 1, (30+58)%176 is 88, so x is scrollX
			// - 88.
			int x = -((GameMIDlet.frameCount * 10 + 58 * r) % colsX) + scrollX;
			int y = r * colsY + scrollVel + 50;
			for (int c = 0; c < cols; c++) {
				
				DrawCommands.addSpriteRegion(DrawCommands.imgSuper, x + c * colsX, y,
						0, 24, colsX, 24, 
						DrawCommands.defaultAnchor, DrawCommands.transNone, 10);
			}
		}
		
		for (int r = 0; r < rows; r++) {
			int x = -((GameMIDlet.frameCount * 50 + 58 * r) % colsX) + scrollX;
			// The second band moves 50 pixels per frame, sits 24 pixels below the first, and uses
			// the strip at y 0 of the image instead of y 24.
			int y = r * colsY + scrollVel + 50+24;
			for (int c = 0; c < cols; c++) {
				
				DrawCommands.addSpriteRegion(DrawCommands.imgSuper, x + c * colsX, y,
						0, 0, colsX, 24, 
						DrawCommands.defaultAnchor, DrawCommands.transNone, 10);
			}
		}
		
	}

	private void drawFlashRed() {
		// Alternates red and white on even and odd frames, drawn on layer 10 above the scene.
		int color = GameMIDlet.frameCount % 2 == 0 ? 0xff0000 : 0xffffff;
		DrawCommands.addFilledShape(DrawCommands.kindRect, 
				scrollX, scrollVel, screenWidth, screenHeight,true,
				DrawCommands.defaultAnchor, color, 10);
	}

	private void drawFlashBlack() {
		// Alternates black and white frame by frame, also on layer 10.
		int color = GameMIDlet.frameCount % 2 == 0 ? 0x000000 : 0xffffff;
		DrawCommands.addFilledShape(DrawCommands.kindRect, 
				scrollX, scrollVel, screenWidth, screenHeight,true,
				DrawCommands.defaultAnchor, color, 10);
	}
	
}
