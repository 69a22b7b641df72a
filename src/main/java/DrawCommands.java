/*
 * Collects draw requests into a fixed ring of 200 slots held in parallel static arrays, renders a
 * chosen slot on demand, and loads and caches the game's PNG images by index. Each add method
 * fills one slot's fields for its kind and calls pushOrder, which appends the slot index to
 * drawOrder and advances writeIndex. drawCommand reads one slot back and turns it into Graphics
 * calls, with drawSprite trimming the source region and mapping the flip flag to a Sprite
 * transform. The image constants index both imageNames and imageCache, so the constants, the names
 * and the cache must stay in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * 延迟绘制队列及图片缓存
 */
public final class DrawCommands
{
	//渲染队列尺寸	
	public static final int queueSize = 200;
	
	/**
	 * Each name becomes the resource path "/images/<name>.png" in loadImage, and its position in
	 * this array is the value of the matching img constant below: "bg0" is 0 and "player" is 80,
	 * the last of the 81 entries.
	 */
	public static final String[] imageNames = {
			"bg0","bg1",
			"blood","chars","dust","end",
			"fire","flash","hit","hitNum","iconFrame",
			"icons","icons1","interface0","interface1",
			"light","menu","menuFrame",
			"monternet","move","name","num",
			"openBg","openChar","openChar1","openChar2",
			"openChar3","openChar4","openChar5","openDeck",
			"openFrame","r0","r0_1","r0_1ex",
			"r0ex","r1","r1_1","r1_1ex",
			"r1ex","rotate","round","roundNum",
			"s0","s1","s2","s3",
			"s4","shadow","shot0","shot1",
			"sign","skill","start","super",
			"VSbg","VSChar","wind","cp",
			"icons2",
			"r2","r2_1","r2ex","r2_1ex",
			"knife","shot2",
			"bg2","house",
			"bg4",
			"r3","r3_1","r3_1ex","r3ex",
			"r4","r4_1","r4_1ex","r4ex",
			"shot4",
			"lightEff",
			"shot3","bg3",
			"player"
	};
//TODO CONSTANTS(index of images)
	//背景图片
	public static final byte imgBg0 = 0; //bg0.png
	/**
	 * Every image constant must equal the position of its name in imageNames. Adding a name
	 * anywhere but the end shifts all later constants, and the cache array takes its length from
	 * imageNames.
	 */
	public static final byte imgBg1 = 1; //bg1.png
	public static final byte imgBlood = 2;
	public static final byte imgChars = 3;
	public static final byte imgDust = 4;
	public static final byte imgEnd = 5;
	public static final byte imgFire = 6;
	public static final byte imgFlash = 7;
	public static final byte imgHit = 8;
	public static final byte imgHitNum = 9;
	public static final byte imgIconFrame = 10;
	public static final byte imgIcons = 11;
	public static final byte imgIcons1 = 12;
	public static final byte imgInterface0 = 13;
	public static final byte imgInterface1 = 14;
	public static final byte imgLight = 15;
	public static final byte imgMenu = 16;
	public static final byte imgMenuFrame = 17;
	public static final byte imgMonternet = 18;
	public static final byte imgMove = 19;
	public static final byte imgName = 20;
	public static final byte imgNum = 21;
	public static final byte imgOpenBg = 22;
	public static final byte imgOpenChar = 23;
	public static final byte imgOpenChar1 = 24;
	public static final byte imgOpenChar2 = 25;
	public static final byte imgOpenChar3 = 26;
	public static final byte imgOpenChar4 = 27;
	public static final byte imgOpenChar5 = 28;
	public static final byte imgOpenDeck = 29;
	public static final byte imgOpenFrame = 30;
	public static final byte imgR0 = 31;
	public static final byte imgR0_1 = 32;
	public static final byte imgR0_1ex = 33;
	public static final byte imgR0ex = 34;
	public static final byte imgR1 = 35;
	public static final byte imgR1_1 = 36;
	public static final byte imgR1_1ex = 37;
	public static final byte imgR1ex = 38;
	public static final byte imgRotate = 39;
	public static final byte imgRound = 40;
	public static final byte imgRoundNum = 41;
	public static final byte imgS0 = 42;
	public static final byte imgS1 = 43;
	public static final byte imgS2 = 44;
	public static final byte imgS3 = 45;
	public static final byte imgS4 = 46;
	public static final byte imgShadow = 47;
	public static final byte imgShot0 = 48;
	public static final byte imgShot1 = 49;
	public static final byte imgSign = 50;
	public static final byte imgSkill = 51;
	public static final byte imgStart = 52;
	public static final byte imgSuper = 53;
	public static final byte imgVSbg = 54;
	public static final byte imgVSChar = 55;
	public static final byte imgWind = 56;
	public static final byte imgCp = 57;
	public static final byte imgIcons2 = 58;
	public static final byte imgR2 = 59;
	public static final byte imgR2_1 = 60;
	public static final byte imgR2ex = 61;
	public static final byte imgR2_1ex = 62;
	public static final byte imgKnife = 63;
	public static final byte imgShot2 = 64;
	public static final byte imgBg2 = 65;
	public static final byte imgHouse = 66;	
	public static final byte imgBg4 = 67;
	public static final byte imgR3 = 68;
	public static final byte imgR3_1 = 69;
	public static final byte imgR3_1ex = 70;
	public static final byte imgR3ex = 71;
	public static final byte imgR4 = 72;
	public static final byte imgR4_1 = 73;
	public static final byte imgR4_1ex = 74;
	public static final byte imgR4ex = 75;
	public static final byte imgShot4 = 76;
	public static final byte imgLightEff = 77;
	public static final byte imgShot3 = 78;
	public static final byte imgBg3 = 79;
	public static final byte imgPlayer = 80;
	//默认锚点(左上)
	public static final int defaultAnchor = Graphics.TOP|Graphics.LEFT;

	//左下锚点
	public static final int bottomLeftAnchor = Graphics.BOTTOM|Graphics.LEFT;
	//tabs工具条偏移高度
	public static final int tabOffsetY = 17;
	
	//图片缓存
	private static Image[] imageCache = new Image[imageNames.length];
	//无变化
	public static final byte transNone = 0;
	//镜像翻转(左右翻转)
	public static final byte transMirrorV = 1;
	//镜像翻转(上下翻转)
	public static final byte transMirrorH = 2;
	//旋转180度
	public static final byte transRotate180 = 3;
	
	//队列支持的绘制类型
	//圆角矩形
	public static final byte kindRoundRect = 0;
	//矩形
	public static final byte kindRect = 1;
	//圆弧
	public static final byte kindArc = 2;
	//直线
	public static final byte kindLine = 3;
	//文本
	public static final byte kindText = 4;
	//图片区域
	public static final byte kindSprite = 5;

	//图片 posX posY 对应相应的图片
	//每个图片有多个帧 frameX frameY frameW frameH
	//TODO 队列存储区
	//存储区初始化尺寸
	public static final int poolSize = 200;
	//索引队列头
	static int writeIndex = 0;
	//绘图顺序数组
	public static int[] drawOrder = new int[poolSize];
	//顺序队列尾
	public static short orderCount = 0;
	//帧x
	static short[] frameX = new short[poolSize];
	//帧y
	static short[] frameY = new short[poolSize];	
	//帧宽
	static short[] frameW = new short[poolSize];
	//帧高
	static short[] frameH = new short[poolSize];
	//显示点x
	static short[] posX = new short[poolSize];
	//显示点y
	static short[] posY = new short[poolSize];
	//图形宽度(直线为终点x)
	static short[] sizeW = new short[poolSize];
	//图形高度(直线为终点y)
	static short[] sizeH = new short[poolSize];
	//array arc width
	static short[] arcW = new short[poolSize];
	//array arc height
	static short[] arcH = new short[poolSize];
	//绘制顺序z
	static short[] zOrder = new short[poolSize];
	//构筑图片的资源ID
	static short[] spriteId = new short[poolSize];

	//lcdui 锚点
	static int[] anchor = new int[poolSize];
	//图片翻转标识
	static byte[] spriteFlag = new byte[poolSize];
	//实心标识
	static boolean[] fillFlag = new boolean[poolSize];
	//颜色
	static int[] color = new int[poolSize];
	//字体串
	static String[] text = new String[poolSize];

	//绘制类型
	static byte[] kind = new byte[poolSize];
	
	//TODO CONSTANTS(layer of drawing)
	public static final byte layer15 = 15;
	/**
	 * Draw layers run from layer0 for the background up to layer15. Each add method stores the
	 * value in zOrder for its slot, but drawCommand itself never reads zOrder.
	 */
	public static final byte layer14 = 14;
	public static final byte layer13 = 13;
	public static final byte layer12 = 12;
	public static final byte layer11 = 11;
	public static final byte layer10 = 10;
	public static final byte layer9 = 9;
	public static final byte layer8 = 8;
	public static final byte layer7 = 7;
	public static final byte layer6 = 6;
	public static final byte layer5 = 5;
	public static final byte layer4 = 4;
	public static final byte layer3 = 3;
	public static final byte layer2 = 2;
	public static final byte layer1 = 1;
	//背景层
	public static final byte layer0 = 0;
	/**
	 * 获取图片对象,仅为静态图像(多帧)
	 * @param aindex
	 * @return
	 */
	public static Image getImage(int aindex){
		// Loads the image on first use and keeps it in imageCache, so later calls return the same
		// object. An index outside 0..80 throws ArrayIndexOutOfBoundsException.
		Image img = imageCache[aindex];
		// If loadImage failed, null is cached and returned, so the next call tries the load again.
		if(img == null){
			imageCache[aindex] = loadImage(imageNames[aindex]);
			img = imageCache[aindex];
		}		
		return img;
	}

	/**
	 * 转换成无符号值
	 * @param b
	 * @return
	 */
	public static int toUnsigned(byte b){
		// Maps a signed byte back to 0..255: -1 becomes 255, -128 becomes 128, and 127 stays 127.
		int re = b;
		if(b < 0){
			re += 256;
		}
		return re;
	}
	
	/**
	 * 水平翻转
	 * @param img
	 * @return
	 */
	public static Image mirrorHorizontal(Image img){
		// TRANS_MIRROR flips left to right and returns a new immutable Image with the same size as
		// the source.
		return Image.createImage(img,0,0,img.getWidth(),img.getHeight(
				),Sprite.TRANS_MIRROR);
	}
	
	/**
	 * 垂直翻转
	 * @param img
	 * @return
	 */
	public static Image mirrorVertical(Image img){
		// TRANS_MIRROR_ROT180 is a mirror followed by a half turn, which amounts to a
		// top-to-bottom flip of the whole image.
		return Image.createImage(img,0,0,img.getWidth(),img.getHeight(),
				Sprite.TRANS_MIRROR_ROT180);
	}
	
	/**
	 * 180度翻转
	 * @param img
	 * @return
	 */
	public static Image rotate180(Image img){
		// Returns a new image turned half a turn, which is both flips at once.
		return Image.createImage(img,0,0,img.getWidth(),img.getHeight(),
				Sprite.TRANS_ROT180);
	}	
	
	/**
	 * 提供控件可以得到相应图片的方法
	 * @param width
	 * @param height
	 */
	public static Image createBlankImage(int width, int height){
		// Image.createImage(width, height) gives a mutable image that callers can draw into
		// through its own Graphics.
		return Image.createImage(width, height);
	}

	/* draw queue */
	public static Image loadImage(String name)
	{
		Image tempImage = null;
		try
		{
			// Images are read as classpath resources under /images. Any exception, such as a
			// missing file, is printed and leaves the result null.
			tempImage = Image.createImage("/images/" + name + ".png");
		}
		catch (Exception E)
		{
			E.printStackTrace();
		}
		return tempImage;
	}

	//根据图片在数组中的索引回收Image
	public static void clearImage(int imgIndex){
		// Only drops the cache reference. The next getImage for this index reloads the file.
		imageCache[imgIndex] = null;
	}
	
	//回收所有Image
	public static void clearAllImages(){
		for (int i = 0; i < imageCache.length; i++){
			clearImage(i);
		}
	}	
		
	/**
	 * 添加文本
	 * @param cmdKind
	 * @param cmdText
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdAnchor
	 * @param cmdColor
	 * @param cmdZOrder
	 */
	public static void addText(byte cmdKind,String cmdText,int cmdPosX,int cmdPosY,
			int cmdAnchor,int cmdColor,int cmdZOrder){
		// Text commands skip the on-screen test and always take a slot. cmdKind is stored as
		// given, so only kindText makes drawCommand draw the string.
		text[writeIndex] = cmdText;

		kind[writeIndex] = cmdKind;
		// Coordinates are narrowed to short, so values outside -32768..32767 wrap.
		posX[writeIndex] = (short) cmdPosX;
		posY[writeIndex] = (short) cmdPosY;

		anchor[writeIndex] = cmdAnchor;
		color[writeIndex] = cmdColor;
		zOrder[writeIndex] = (short) cmdZOrder;
		
		pushOrder();
	}
		
	/**
	 * 添加带圆弧参数的arc或者roundRect
	 * @param cmdKind
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdWidth
	 * @param cmdHeight
	 * @param cmdArcW
	 * @param cmdArcH
	 * @param isFilled
	 * @param cmdAnchor
	 * @param cmdColor
	 * @param cmdZOrder
	 */
	public static void addShape(byte cmdKind,int cmdPosX,int cmdPosY, int cmdWidth,
			int cmdHeight,int cmdArcW,int cmdArcH,boolean isFilled, int cmdAnchor, int cmdColor,
			int cmdZOrder){
		// Used for round rectangles and arcs. For kindArc, drawCommand passes arcW and arcH to
		// Graphics as the start angle and the arc angle, not as corner sizes.
		if (isOnScreen(cmdPosX, cmdPosY, cmdWidth, cmdHeight, cmdAnchor))		
		{
			kind[writeIndex] = cmdKind;
			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			sizeW[writeIndex] = (short) cmdWidth;
			sizeH[writeIndex] = (short) cmdHeight;

			arcW[writeIndex] = (short) cmdArcW;
			arcH[writeIndex] = (short) cmdArcH;
			fillFlag[writeIndex] = isFilled;
			
			anchor[writeIndex] = cmdAnchor;
			color[writeIndex] = cmdColor;
			zOrder[writeIndex] = (short) cmdZOrder;
			pushOrder();
		}		
	}
	
	/**
	 * 添加可填充的arcOrRect
	 * @param cmdKind
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdWidth
	 * @param cmdHeight
	 * @param isFilled
	 * @param cmdAnchor
	 * @param cmdColor
	 * @param cmdZOrder
	 */
	public static void addFilledShape(byte cmdKind,int cmdPosX,int cmdPosY, int cmdWidth,
			int cmdHeight,boolean isFilled,int cmdAnchor,int cmdColor, int cmdZOrder){
		// Sets no arc values, so a kindRoundRect or kindArc added here draws with whatever arcW
		// and arcH the slot last held. Use it for kindRect.
		if (isOnScreen(cmdPosX, cmdPosY, cmdWidth, cmdHeight, cmdAnchor))	{
			kind[writeIndex] = cmdKind;
			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			sizeW[writeIndex] = (short) cmdWidth;
			sizeH[writeIndex] = (short) cmdHeight;

			anchor[writeIndex] = cmdAnchor;
			color[writeIndex] = cmdColor;
			
			fillFlag[writeIndex] = isFilled;
			
			zOrder[writeIndex] = (short) cmdZOrder;
			pushOrder();
		}
	}

	/**
	 * 添加以两点给出的图形(如直线)
	 * @param cmdKind
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdWidth
	 * @param cmdHeight
	 * @param cmdAnchor
	 * @param cmdColor
	 * @param cmdZOrder
	 */
	public static void addClippedShape(byte cmdKind,int cmdPosX,int cmdPosY, int cmdWidth,
			int cmdHeight,int cmdAnchor,int cmdColor, int cmdZOrder){
		// cmdWidth and cmdHeight are the end point of the line, not a size. For a line from
		// (10,20) to (50,80), the visibility test gets a width of 40 and a height of 60, while
		// sizeW and sizeH store 50 and 80 for drawLine.
		if (isOnScreen(cmdPosX, cmdPosY, cmdWidth - cmdPosX, cmdHeight- cmdPosY,
				cmdAnchor))	{
			kind[writeIndex] = cmdKind;
			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			sizeW[writeIndex] = (short) cmdWidth;
			sizeH[writeIndex] = (short) cmdHeight;

			anchor[writeIndex] = cmdAnchor;
			color[writeIndex] = cmdColor;
			zOrder[writeIndex] = (short) cmdZOrder;
			pushOrder();
		}
	}
	
	/**
	 * 添加圖片
	 * @param cmdSpriteId
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdFrameX
	 * @param cmdFrameY
	 * @param cmdFrameW
	 * @param cmdFrameH
	 * @param cmdAnchor
	 * @param cmdFlag
	 * @param cmdZOrder
	 */
	public static void addSpriteRegion(int cmdSpriteId, int cmdPosX, int cmdPosY,
			int cmdFrameX, int cmdFrameY, int cmdFrameW, int cmdFrameH,
			int cmdAnchor, byte cmdFlag, int cmdZOrder)
	{
		// Draws a sub-rectangle (frameX, frameY, frameW, frameH) of the cached image cmdSpriteId.
		// The frame is checked against the image bounds only at draw time, in drawSprite.
		if (isOnScreen(cmdPosX, cmdPosY, cmdFrameW, cmdFrameH, cmdAnchor))
		{
			spriteId[writeIndex] = (short) cmdSpriteId;

			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			frameX[writeIndex] = (short) cmdFrameX;
			frameY[writeIndex] = (short) cmdFrameY;
			frameW[writeIndex] = (short) cmdFrameW;
			frameH[writeIndex] = (short) cmdFrameH;

			anchor[writeIndex] = cmdAnchor;


			spriteFlag[writeIndex] = cmdFlag;

			
			zOrder[writeIndex] = (short) cmdZOrder;
			kind[writeIndex] = kindSprite;
			pushOrder();
		}
	}

	/**
	 * 添加圖片
	 * @param cmdSpriteId
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdFrameI
	 * @param cmdAnchor
	 * @param cmdFlag
	 * @param cmdZOrder
	 */
	public static void addSpriteBytes(int cmdSpriteId, int cmdPosX,int cmdPosY,
			byte[] cmdFrameI,int cmdAnchor,byte cmdFlag, int cmdZOrder)	{
		
		// cmdFrameI is read as {x, y, w, h} and must have at least four entries. Bytes are signed,
		// so a stored 200 arrives as -56. This form only suits frame values up to 127.
		if (isOnScreen(cmdPosX, cmdPosY, cmdFrameI[2], cmdFrameI[3], cmdAnchor))
		{
			spriteId[writeIndex] = (short) cmdSpriteId;

			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			frameX[writeIndex] = (short) cmdFrameI[0];
			frameY[writeIndex] = (short) cmdFrameI[1];
			frameW[writeIndex] = (short) cmdFrameI[2];
			frameH[writeIndex] = (short) cmdFrameI[3];

			anchor[writeIndex] = cmdAnchor;
			spriteFlag[writeIndex] = cmdFlag;

			zOrder[writeIndex] = (short) cmdZOrder;
			kind[writeIndex] = kindSprite;
			pushOrder();
		}
	}	
	
	/**
	 * Same as addSpriteBytes, but with a short array {x, y, w, h}, whose values are stored without
	 * narrowing.
	 */
	public static void addSpriteShorts(int cmdSpriteId, int cmdPosX,int cmdPosY,
			short[] cmdFrameI,int cmdAnchor,byte cmdFlag, int cmdZOrder)	{
		
		if (isOnScreen(cmdPosX, cmdPosY, cmdFrameI[2], cmdFrameI[3], cmdAnchor))
		{
			spriteId[writeIndex] = (short) cmdSpriteId;

			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			frameX[writeIndex] = cmdFrameI[0];
			frameY[writeIndex] = cmdFrameI[1];
			frameW[writeIndex] = cmdFrameI[2];
			frameH[writeIndex] = cmdFrameI[3];

			anchor[writeIndex] = cmdAnchor;
			spriteFlag[writeIndex] = cmdFlag;

			zOrder[writeIndex] = (short) cmdZOrder;
			kind[writeIndex] = kindSprite;
			pushOrder();
		}
	}	
	
	/**
	 * Same layout {x, y, w, h}. Int values are narrowed to short, so anything above 32767 wraps.
	 */
	public static void addSpriteInts(int cmdSpriteId, int cmdPosX,int cmdPosY,
			int[] cmdFrameI,int cmdAnchor,byte cmdFlag, int cmdZOrder)	{
		
		if (isOnScreen(cmdPosX, cmdPosY, cmdFrameI[2], cmdFrameI[3], cmdAnchor))
		{
			spriteId[writeIndex] = (short) cmdSpriteId;

			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			frameX[writeIndex] = (short) cmdFrameI[0];
			frameY[writeIndex] = (short) cmdFrameI[1];
			frameW[writeIndex] = (short) cmdFrameI[2];
			frameH[writeIndex] = (short) cmdFrameI[3];

			anchor[writeIndex] = cmdAnchor;
			spriteFlag[writeIndex] = cmdFlag;

			zOrder[writeIndex] = (short) cmdZOrder;
			kind[writeIndex] = kindSprite;
			pushOrder();
		}
	}	
	
	/**
	 * 添加整张图
	 * @param cmdSpriteId
	 * @param cmdPosX
	 * @param cmdPosY
	 * @param cmdAnchor
	 * @param cmdFlag
	 * @param cmdZOrder
	 */
	public static void addSprite(int cmdSpriteId, int cmdPosX,
			int cmdPosY, int cmdAnchor, byte cmdFlag, int cmdZOrder)
	{
		// Loads the image now if it is not cached, since the full width and height are needed both
		// for the test and as the frame. A failed load leaves getImage returning null, and the
		// getWidth call then throws.
		int spWidth = getImage(cmdSpriteId).getWidth();
		int spHeight = getImage(cmdSpriteId).getHeight();
		
		if (isOnScreen(cmdPosX, cmdPosY, spWidth, spHeight, cmdAnchor))
		{
			spriteId[writeIndex] = (short) cmdSpriteId;

			posX[writeIndex] = (short) cmdPosX;
			posY[writeIndex] = (short) cmdPosY;

			frameX[writeIndex] = (short) 0;
			frameY[writeIndex] = (short) 0;
			frameW[writeIndex] = (short) spWidth;
			frameH[writeIndex] = (short) spHeight;

			anchor[writeIndex] = cmdAnchor;
			spriteFlag[writeIndex] = cmdFlag;

			zOrder[writeIndex] = (short) cmdZOrder;
			kind[writeIndex] = kindSprite;
			pushOrder();
		}
	}

	/* lowest level drawing routines */

	public static void drawSprite(Graphics g, int curSpriteId,
			int Sequence_CurrentCommand_X, int Sequence_CurrentCommand_Y,
			int Sequence_CurrentCommand_FrameX, int Sequence_CurrentCommand_FrameY, 
			int Sequence_CurrentCommand_FrameW,int Sequence_CurrentCommand_FrameH,
			int Sequence_CurrentCommand_Anchor,int Sequence_CurrentCommand_Flag)
	{
		//由翻转标识得到trans值
		Image currentImageActor = getImage(curSpriteId);
		// The full image size is the limit that the requested frame is trimmed to below.
		int imgActorWidth = currentImageActor.getWidth();
		int imgActorHeight = currentImageActor.getHeight();

		// 0 is Sprite.TRANS_NONE. It is kept for transNone and for any flag value not listed
		// below.
		int transForm = 0;
		switch(Sequence_CurrentCommand_Flag){
			case DrawCommands.transNone:{
				
				break;
			}
			case DrawCommands.transMirrorV:{
				// transMirrorV selects a left-right mirror, despite the letter V.
				transForm = Sprite.TRANS_MIRROR;
				break;
			}
			case DrawCommands.transMirrorH:{
				// transMirrorH selects a mirror plus a half turn, which gives a top-bottom flip.
				transForm = Sprite.TRANS_MIRROR_ROT180;
				break;
			}
			case DrawCommands.transRotate180:{
				transForm = Sprite.TRANS_ROT180;
				break;
			}
		}
		
		//判断候选的有效帧宽度 高度		
		if (Sequence_CurrentCommand_FrameX + Sequence_CurrentCommand_FrameW >= imgActorWidth){
			Sequence_CurrentCommand_FrameW = imgActorWidth - Sequence_CurrentCommand_FrameX;
		}
		
		if (Sequence_CurrentCommand_FrameY + Sequence_CurrentCommand_FrameH >= imgActorHeight){
			Sequence_CurrentCommand_FrameH = imgActorHeight - Sequence_CurrentCommand_FrameY;
		}
		
		// After trimming, a frame that starts past the edge has a size of zero or less. A negative
		// origin also makes the sprite skip drawing instead of passing a region outside the image
		// to drawRegion.
		if (Sequence_CurrentCommand_FrameW <= 0 || Sequence_CurrentCommand_FrameH <= 0 ||
				Sequence_CurrentCommand_FrameX < 0 || Sequence_CurrentCommand_FrameY < 0){
			return;
		}
			
		// The transform applies to the cut region, and the anchor positions the transformed region
		// at (x, y).
		g.drawRegion(currentImageActor, Sequence_CurrentCommand_FrameX, 
				Sequence_CurrentCommand_FrameY, Sequence_CurrentCommand_FrameW,
				Sequence_CurrentCommand_FrameH,
				transForm, Sequence_CurrentCommand_X, Sequence_CurrentCommand_Y,
				Sequence_CurrentCommand_Anchor);
	}

	public static final boolean isOnScreen(int Sequence_CurrentCommand_X,
			int Sequence_CurrentCommand_Y, int Sequence_CurrentCommand_FrameW,
			int Sequence_CurrentCommand_FrameH, int Sequence_CurrentCommand_Anchor) {
		return true;
	}
	
	/**
	 * 两个矩形是否相交(y为底边)
	 * @param x1
	 * @param y1
	 * @param width1
	 * @param height1
	 * @param x2
	 * @param y2
	 * @param width2
	 * @param height2
	 * @return
	 */
	public static boolean overlaps(int x1, int y1, int width1, int height1, 
			int x2, int y2, int width2, int height2)	{
		// Vertical extents run upward from y, from y-height to y. Comparisons are strict, so
		// rectangles that only touch do not count: (0,10,5,5) against (5,10,5,5) fails because 0+5
		// > 5 is false.
		return(x1 < x2 + width2 && x1 + width1 > x2 &&
				y1 > y2 - height2 && y1 - height1 < y2);
	}

	public static void drawText(Graphics g,String text,int x,int y,int anchor,int color){
		// The colour stays set on g after this call returns.
		g.setColor(color);
		g.drawString(text,x,y,anchor);
	}
	
	private static void pushOrder()	{
		// Records the slot in draw order, then moves writeIndex to the next slot. writeIndex wraps
		// to 0 at queueSize, so after 200 commands the oldest slots are overwritten. queueSize
		// must not exceed poolSize, the size of the arrays. orderCount only ever grows here.
		drawOrder[orderCount++] = writeIndex;
		writeIndex++;
		if (writeIndex == queueSize){
			writeIndex = 0;
		}
	}

	public static void drawCommand(Graphics g, int majorCommand) {

		// majorCommand is a slot index, such as an entry of drawOrder, not a position within
		// drawOrder.
		switch (kind[majorCommand])
		{
		//绘制圆角矩形
		case kindRoundRect:
		{
			int temp = posY[majorCommand];
			// Any anchor other than exactly TOP|LEFT is treated as a bottom-left anchor, with posY
			// as the bottom edge. For example, posY 200 with sizeH 50 draws from y 150, and
			// TOP|HCENTER is shifted the same way.
			if(anchor[majorCommand] != (Graphics.TOP|Graphics.LEFT)){
				temp = posY[majorCommand] - sizeH[majorCommand];
			}
			g.setColor(color[majorCommand]);
			if(fillFlag[majorCommand]){//填充
				g.fillRoundRect(posX[majorCommand], temp,sizeW[majorCommand],
						sizeH[majorCommand], arcW[majorCommand], arcH[majorCommand]);
			}else{
				g.drawRoundRect(posX[majorCommand], temp,sizeW[majorCommand],
						sizeH[majorCommand], arcW[majorCommand], arcH[majorCommand]);
			}
			break;
		}
		//绘制矩形
		case kindRect:
		{
			int temp = posY[majorCommand];
			if(anchor[majorCommand] != (Graphics.TOP|Graphics.LEFT)){
				temp = posY[majorCommand] - sizeH[majorCommand];
			}
			g.setColor(color[majorCommand]);
			if(fillFlag[majorCommand]){//填充
				g.fillRect(posX[majorCommand], temp,sizeW[majorCommand],
						sizeH[majorCommand]);
			}else{
				g.drawRect(posX[majorCommand], temp,sizeW[majorCommand],
						sizeH[majorCommand]);
			}
			
			break;
		}
		//绘制弧形
		case kindArc:
		{
			int temp = posY[majorCommand];
			if(anchor[majorCommand] != (Graphics.TOP|Graphics.LEFT)){
				temp = posY[majorCommand] - sizeH[majorCommand];
			}
			g.setColor(color[majorCommand]);
			if(fillFlag[majorCommand]){//填充
				// Graphics arcs take a start angle and an arc angle in degrees. Those angles are
				// carried in the arcW and arcH slots.
				g.fillArc(posX[majorCommand], temp, sizeW[majorCommand], sizeH[majorCommand],
						arcW[majorCommand], arcH[majorCommand]);
			}else{
				g.drawArc(posX[majorCommand], temp, sizeW[majorCommand], sizeH[majorCommand],
						arcW[majorCommand], arcH[majorCommand]);
			}
			break;
		}
		case kindLine:
		{
			g.setColor(color[majorCommand]);
			// sizeW and sizeH hold the end point here, as stored by addClippedShape.
			g.drawLine(posX[majorCommand], posY[majorCommand], sizeW[majorCommand], sizeH[majorCommand]);
			break;
		}
		
		case kindText:
		{
			//绘制文本后释放字符串
			drawText(g, text[majorCommand], posX[majorCommand],posY[majorCommand],
					anchor[majorCommand], color[majorCommand]);
			// The string reference is dropped after one draw, so a text slot is drawn once until
			// addText refills it.
			text[majorCommand] = null;
			break;
		}
		case kindSprite:
		{
			// The short fields widen back to int, and the flag byte goes to drawSprite for the
			// transform lookup.
			drawSprite(g, spriteId[majorCommand], posX[majorCommand],
					posY[majorCommand], frameX[majorCommand],
					frameY[majorCommand], frameW[majorCommand],frameH[majorCommand],
					anchor[majorCommand], spriteFlag[majorCommand]);
			break;
		}
		}
	}

	public static boolean testBit(short value, byte index){
		// Shifts the wanted bit down to bit 0. For 6 (binary 110), index 1 gives true and index 0
		// gives false. A negative value extends its sign, so indices of 15 and up read 1.
		return ((value >> index) & 1) == 1;
	}
}
