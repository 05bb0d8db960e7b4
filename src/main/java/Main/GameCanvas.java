/*
 * Full-screen canvas that owns the game loop thread and the scene fields that scenes read through
 * static members. Each unpaused frame, the current scene renders into an off-screen image and then
 * updates, and the image is copied to the screen; the loop then sleeps out the rest of frameDelay.
 * switchScene makes the loading scene current and parks the target in nextScene; LoadingScene
 * later unloads previousScene and loads and installs nextScene. saveGame and loadGame write and
 * read one record of game state in a fixed field order, so the two must change together.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Constants;
import unnamed.EventManager;
import unnamed.Helper;
import unnamed.SaveStorage;

public final class GameCanvas   extends Canvas
		implements Runnable {
	/**
	 * Set by hideNotify and showNotify; while true, run keeps repainting the last buffered frame
	 * but renders and updates nothing.
	 */
	private boolean paused = false;
	/**
	 * At 80 ms the loop runs at most 12.5 frames per second; a frame that already took longer is
	 * not slept at all.
	 */
	private int frameDelay = 80;				//每帧毫秒数
	private boolean running = false;
	private int tickCount = 0;
	private GameMidlet midlet = null;
	/**
	 * Set in the constructor; saveGame and loadGame reach saveBuffer through it, so they need a
	 * canvas to exist first.
	 */
	public static GameCanvas instance;
	private Thread gameThread = null;
	private static SaveStorage saveStore = null;	//存档
	/**
	 * nextScene is the target waiting for LoadingScene to install it; previousScene is the scene
	 * left behind, waiting for LoadingScene to unload it.
	 */
	public static Scene currentScene = null,  nextScene = null,		//当前场景
			previousScene = null;
	/**
	 * One instance serves every switch; its load resets its timer, so each transition starts its
	 * sequence from zero.
	 */
	private LoadingScene loadingScene = null;

	private Graphics bufferGraphics;
	/**
	 * Saved and loaded as one block; loadGame replaces it with an array of the saved length and
	 * copies the follower flag out of it.
	 */
	public byte[] saveBuffer;		//字节
	private Image backBuffer = null;		//缓冲图片

	private String[] urls = {"http://wap.portal-one.example/",
	"http://wap.portal-two.example/"};

	/**
	 * Setup order matters: the back buffer and the first scene must be ready before the thread
	 * starts, because run renders currentScene into bufferGraphics straight away.
	 */
	public GameCanvas(GameMidlet mid) {
		setFullScreenMode(true);
		new BlankScene();
		midlet = mid;
		instance = this;
		backBuffer = Image.createImage(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		bufferGraphics = this.backBuffer.getGraphics();
		new Helper();
		saveBuffer = new byte[50];
		// The first scene is loaded directly instead of through switchScene, so it appears with no
		// loading screen.
		currentScene = new SoundPromptScene(this);
		currentScene.load();
		loadingScene = new LoadingScene(this);
		new BlankScene();
		gameThread = new Thread(this);		//创建
		gameThread.start();
	}

	/**
	 * Reports only whether the "cosplay" store exists; its record is not read or checked.
	 */
	public static boolean hasSaveData() {
		saveStore = new SaveStorage("cosplay");
		boolean isExists = saveStore.exists();
		saveStore = null;
		return isExists;
	}

	/**
	 * Each array is written as an int count followed by its elements, one byte each for byte
	 * arrays and one int each for levels; the bytes go to record 1 of the "cosplay" store.
	 */
	public static void saveGame() {		//存储
		saveStore = new SaveStorage("cosplay");
		ByteArrayOutputStream byteOut;
		byteOut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteOut);

		try {
			dos.writeInt(Constants.saveMagic);
			dos.writeByte(Constants.roleId);
			dos.writeByte(Constants.saveVersion);
			dos.writeByte(Constants.saveFlag);
			dos.writeInt(Constants.partyMembers.length);
			for (int i = 0; i < Constants.partyMembers.length; i++) {
				dos.writeByte(Constants.partyMembers[i]);
			}
			dos.writeInt(Constants.levels.length);
			for (int i = 0; i < Constants.levels.length; i++) {
				dos.writeInt(Constants.levels[i]);
			}
			dos.writeInt(Constants.gold);
			dos.writeInt(Constants.score);
			dos.writeInt( Constants.potions.length );
			for( int i = 0;i < Constants.potions.length;i++){
				dos.writeByte( Constants.potions[i]);
			}
			dos.writeInt( instance.saveBuffer.length );
			for( int i = 0;i < instance.saveBuffer.length;i++){
				dos.writeByte( instance.saveBuffer[i]);
			}
			dos.writeInt( Constants.mapOrder.length );
			for( int i = 0;i < Constants.mapOrder.length;i++){
				dos.writeByte( Constants.mapOrder[i]);
			}

			// Only the length of row 0 is stored, so all rows of taskList must be that long.
			// taskProgress must have exactly taskList.length entries, because that is the count the
			// reader uses.
			if(Constants.taskList != null){
				dos.writeInt(Constants.taskList.length);
				System.out.println("length = " + Constants.taskList.length);
				dos.writeInt(Constants.taskList[0].length);
				for(int i=0;i < Constants.taskList.length;i++){
					for(int j=0;j < Constants.taskList[i].length ;j++){
						dos.writeInt(Constants.taskList[i][j]);
						System.out.println("Constant.scriptId"+ i + "" + j + " = " + Constants.taskList[i][j]);
					}
				}
				for(int i=0;i < Constants.taskProgress.length;i++){
					dos.writeInt( Constants.taskProgress[i]);
					System.out.println("Constant.scrpitNum" + i + " = " + Constants.taskProgress[i]);
				}
			} else {
				// A zero count makes loadGame skip the script block and leave its current
				// taskList and taskProgress as they were.
				dos.writeInt(0);
				System.out.println("length = " + 0);
			}

			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] buffer = byteOut.toByteArray();

		// Record 1 is the same record loadGame reads back.
		saveStore.write(1, buffer);
		saveStore = null;
	}

	/**
	 * Reads the fields in exactly saveGame's order straight into Constants and the canvas; it
	 * returns true only when the whole record parses. If there is no record or parsing throws, it
	 * returns false, but any fields read before the exception keep their new values.
	 */
	public static boolean loadGame() {
		saveStore = new SaveStorage("cosplay");
		byte[] buffer = null;
		if ((buffer = saveStore.read(1)) != null) {
			ByteArrayInputStream byteIn = null;
			DataInputStream dis = null;

			try {
				byteIn = new ByteArrayInputStream(buffer);
				dis = new DataInputStream(byteIn);

				Constants.saveMagic = dis.readInt();
				Constants.roleId = dis.readByte();
				Constants.saveVersion = dis.readByte();
				Constants.saveFlag = dis.readByte();
				Constants.partyMembers = new byte[dis.readInt()];
				for (int i = 0; i < Constants.partyMembers.length; i++) {
					Constants.partyMembers[i] = dis.readByte();
				}
				Constants.levels = new int[dis.readInt()];
				for (int i = 0; i < Constants.levels.length; i++) {
					Constants.levels[i] = dis.readInt();
				}
				Constants.gold = dis.readInt();
				Constants.score = dis.readInt();
				Constants.potions = new byte[dis.readInt()];
				for (int i = 0; i < Constants.potions.length; i++) {
					Constants.potions[i] = dis.readByte();
				}
				instance.saveBuffer = new byte[dis.readInt()];
				for (int i = 0; i < instance.saveBuffer.length; i++) {
					instance.saveBuffer[i] = dis.readByte();
				}
				// If the saved buffer has no FOLLOWER_SLOT entry, this throws; the catch below
				// turns that into a false result.
				Constants.followerEnabled = instance.saveBuffer[EventManager.FOLLOWER_SLOT];
				Constants.mapOrder = new byte[dis.readInt()];
				for (int i = 0; i < Constants.mapOrder.length; i++) {
					Constants.mapOrder[i] = dis.readByte();
				}

				int length = dis.readInt();
				System.out.println("length = " + length);
				if(length != 0) {
					// The second int is the shared row length written from taskList[0].
					Constants.taskList = new int[length][dis.readInt()];
					// Row count and row length come from the two ints read above; for example, 3
					// and 4 read twelve ints row by row.
					for(int i=0;i < Constants.taskList.length;i++){
						for(int j=0;j < Constants.taskList[i].length;j++){
							Constants.taskList[i][j] = dis.readInt();

							System.out.println("Constant.scriptId"+ i + "" + j + " = " + Constants.taskList[i][j]);
						}
					}
					// The progress list has one entry per taskList row, matching what saveGame
					// writes.
					Constants.taskProgress = new int[ length ];
					for(int i=0;i < Constants.taskProgress.length ;i++){
						Constants.taskProgress[i] = dis.readInt();

						System.out.println("Constant.scrpitNum" + i + " = " + Constants.taskProgress[i]);
					}

				}

				dis.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		saveStore = null;
		return false;
	}

	/**
	 * Called by the host when the canvas is hidden, and by GameMidlet.pauseApp; it stops frame
	 * updates and pauses music only when sound is on.
	 */
	public final void hideNotify() {
		paused = true;
		if (Constants.soundOn && Constants.soundPlayer != null) {
			Constants.soundPlayer.pause();
		}
	}

	public final void showNotify() {
		paused = false;
		if (Constants.soundOn && Constants.soundPlayer != null) {
			Constants.soundPlayer.resume();
		}
	}

	/**
	 * The loop checks running only at the top of each pass, so the current frame finishes before
	 * the thread ends.
	 */
	public final void exitGame() {
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * Fills with black first, then copies the back buffer; it runs through flushBuffer's repaint.
	 */
	protected final void paint(Graphics g) {
		g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Codes: 1 sound prompt, 11 map, 8 game over, 3 and 9 GameScreen, 4 battle, 7 intro; any other
	 * code makes the loading scene its own target.
	 */
	public final void switchScene(int to) {
		// The old scene is not unloaded here; LoadingScene does that on its fifth update.
		previousScene = currentScene;
		// Loaded before it becomes current, so its animation and tip exist when the loop next
		// renders it.
		loadingScene.load();
		currentScene = loadingScene;
		Scene sc;
		switch ( to ) {
			case 1: {
				sc = new SoundPromptScene(this);
				break;
			}
			case 11: {
				sc = new MapScene(this);
				break;
			}
			case 8: {
				sc = new GameOverScene(this);
				break;
			}
			case 3:
			case 9: {
				sc = new GameScreen(this);
				break;
			}
			case 4: {
				sc = new BattleScene(this);
				break;
			}
			case 7:{
				sc = new IntroScene(this);
				break;
			}
			default: {
				sc = loadingScene;
				break;
			}
		}

		nextScene = sc;
	}

	protected final void keyPressed(int keyCode) {
		currentScene.onKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		currentScene.onKeyReleased(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * A tap in the 40-pixel bottom-left square sends -6, and one in the bottom-right square sends
	 * -7. These are raw codes that scenes then map, so on a 240x320 screen a tap at (20, 300)
	 * sends -6. The bounds are exclusive, so x = 0 hits neither square.
	 */
	protected final void pointerPressed(int x, int y) {
		if (x > 0 && x < 40 && y < Constants.SCREEN_HEIGHT && y > Constants.SCREEN_HEIGHT - 40) {  //命令栏
			currentScene.onKeyPressed(-6);
		}

		if (x > Constants.SCREEN_WIDTH - 40 && x < Constants.SCREEN_WIDTH && y < Constants.SCREEN_HEIGHT && y > Constants.SCREEN_HEIGHT - 40) {  //命令栏
			currentScene.onKeyPressed(-7);
		}
	}

	/**
	 * serviceRepaints waits until paint has copied the buffer. The clip is then reset because a
	 * scene may leave a smaller one, for example IntroScene's text window, and that would cut off
	 * the next frame.
	 */
	private void flushBuffer() {
		repaint(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		serviceRepaints();
		bufferGraphics.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);	//刷新clip
	}

	public final void run() {
		running = true;
		while (running) {
			long ticks = System.currentTimeMillis();		//记录当前
			if (!paused) {		//未暂停
				// The scene draws before it updates, so each frame shows the state left by the
				// previous update.
				currentScene.render(bufferGraphics);
				currentScene.update();
				flushBuffer();
				tickCount += 13;
			} else {
				flushBuffer();
			}
			long timeDiff = System.currentTimeMillis() - ticks;
			// Sleep tops the frame up to frameDelay: a 30 ms frame sleeps 50 ms.
			if (timeDiff < frameDelay) {
				try {
					Thread.sleep(frameDelay - timeDiff);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An index outside urls throws ArrayIndexOutOfBoundsException, which this catch does not
	 * handle; only the host's IOException is printed.
	 */
	public final void openUrl(int i) {
		try {
			midlet.platformRequest(urls[i]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
