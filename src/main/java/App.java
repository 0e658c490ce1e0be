/*
 * Runs the MIDlet lifecycle and holds the static services the rest of the game uses: startup
 * loading, error alerts, packed image loading, memory probes and random numbers. The first
 * startApp call fills the static fields (instance, appClass, runtime, display) that the other
 * static methods read, then creates and starts MainCanvas. Later calls only lift the pause. Images
 * are found through an int table of triples and read forward from numbered .bin resource streams,
 * so openImageIndex must run before readImage and closeImageIndex after. Every error path ends in
 * showAlert, which never returns.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet {

	/**
	 * Set on the first startApp call; readMoreGamesSettings reads application properties through
	 * it.
	 */
	public static App instance;

	/** Random int number generator. */
	private static Random random;

	/** J2ME runtime. */
	private static Runtime runtime;

	/** Main application class file. */
	public static Class appClass;

	/** Reference to the MIDP Display utility. */
	public static Display display;

	/** Game main Canvas. */
	public static MainCanvas mainCanvas;

	/**
	 * Set true once the first start finishes; on later startApp calls it decides whether
	 * MainCanvas.resume runs.
	 */
	private static boolean resumable = false;

	/** start time. */
	private static long startTime = 0;

	public static int sceneIndex = 0;

	public static int frameTime = 0;

	/**
	 * Snapshot of elapsedMillis taken at the start of runStartupChecks.
	 */
	public static int elapsedTime = 0;

	/**
	 * Free memory before a phase minus free memory after it, so a positive value is the bytes that
	 * phase consumed.
	 */
	public static int memoryMark;

	/**
	 * Bytes of free memory consumed by loadSprites, measured the same way as memoryMark.
	 */
	public static int loadMemory = 0;

	/**
	 * Used memory measured right after the runtime is obtained on first start.
	 */
	public static long baseMemory;

	/** MoreGames type. */
	public static int moreGamesMode = 0;

	/** MoreGames redirection url. */
	public static String moreGamesUri = "";

	/**
	 * When false, the "wap" and "wapstatic" settings never switch to mode 2.
	 */
	private static boolean wapEnabled = true;

	/**
	 * Flat table with three ints per image: file number, byte offset in that file, byte size. It
	 * is non-null only between openImageIndex and closeImageIndex.
	 */
	private static int[] imageIndex;

	/**
	 * Reused for every image read while the index is open.
	 */
	private static byte[] imageBuffer;

	/**
	 * Number of the .bin file imageStream is reading; -1 means no file is open yet.
	 */
	private static int currentImageFile;

	/**
	 * Last image read from imageStream, used to work out how far to skip to reach the next image.
	 */
	private static int currentImageIndex;

	private static InputStream imageStream;

	private static int bufferSize = 4096;

	/**
	 * The property value is lowercased first. "static" gives mode 1. "wap" gives 0 and "wapstatic"
	 * gives 1, unless wapEnabled is set and MoreGames_WAP_URI is non-blank, in which case mode 2
	 * and that URI are used. A missing or unknown value leaves the mode unchanged.
	 */
	private static final void readMoreGamesSettings() {
		String impl;
		if ((impl = ((MIDlet) instance)
				.getAppProperty("MoreGames_Impl")) != null) {
			impl = impl.toLowerCase();
			if (impl.equals("static")) {
				moreGamesMode = 1;
				return;
			} else if (impl.equals("wap")
					|| impl.equals("wapstatic")) {
				int mode = impl.equals("wap") ? 0
						: 1;
				String uri = ((MIDlet) instance)
						.getAppProperty("MoreGames_WAP_URI");
				if (wapEnabled && (uri != null)
						&& (!uri.trim().equals(""))) {
					moreGamesUri = uri;
					moreGamesMode = 2;
					return;
				}
				moreGamesMode = mode;
				return;
			}
		}
	}

	/**
	 * A null mainCanvas marks the first start. Any later call is a return from pauseApp.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (mainCanvas == null) {
			instance = this;
			// app class
			appClass = getClass();
			// get java runtime
			App.runtime = Runtime.getRuntime();
			// start memory and time
			App.baseMemory = usedMemory();
			// Base time for elapsedMillis.
			App.startTime = System.currentTimeMillis();
			// random number generator
			App.random = new Random();
			// display
			App.display = Display.getDisplay(this);
			StringResources.clearCache();
			// check status
			checkStartupState();
			// init game screen
			App.mainCanvas = new MainCanvas(this);
			// display
			display.setCurrent(mainCanvas);
			// start running
			mainCanvas.start();
			resumable = true;
		} else {
			// Takes the same lock that pauseApp and destroyApp use to set the flag, so the canvas
			// sees a consistent paused value.
			synchronized (MainCanvas.pauseLock) {
				MainCanvas.paused = false;
			}
			MainCanvas.tickCounter = 0;
			if (resumable) {
				MainCanvas.resume();
			}
		}
	}

	/**
	 * Pause the application.
	 */
	public final void pauseApp() {
		// Music is stopped and players closed so nothing plays while the MIDlet is in the
		// background.
		synchronized (MainCanvas.pauseLock) {
			MainCanvas.paused = true;
		}
		SoundPlayer.stopMusic();
		SoundPlayer.closeAll();
	}

	/**
	 * Destroy application.
	 * 
	 * @param unconditional
	 *            boolean
	 * 
	 * @throw MIDletStateChangeException
	 */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		synchronized (MainCanvas.pauseLock) {
			MainCanvas.paused = true;
		}
		SoundPlayer.stopMusic();
		// Config is saved before the renderer and canvas are torn down.
		GameWorld.saveConfig();
		MapRenderer.dispose();
		MainCanvas.shutdown();
	}

	/**
	 * On game start, prepare core game data.
	 */
	public final boolean runStartupChecks() {
		// Runs the init steps in a fixed order, returning false at the first step that fails, and
		// redraws the loading screen between steps. An exception goes to reportError, which never
		// returns, so true is returned only when every step succeeds.
		try {

			elapsedTime = App.elapsedMillis();

			memoryMark = App.freeMemory();

			if (!MainCanvas.initialize()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!GameWorld.initPools()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!MessageOverlay.initBuffers()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!ResourceTable.loadTables()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!MenuBuilder.loadTables()) {
				return false;
			}
			MainCanvas.drawLoading();
			new SoundPlayer();
			if (!SoundPlayer.loadIndex()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!MapRenderer.initRenderer()) {
				return false;
			}
			MainCanvas.drawLoading();
			if (!GameSession.newGame()) {
				return false;
			}
			MainCanvas.drawLoading();
			PageNavigator.reset();
			MainCanvas.drawLoading();

			// Free memory at the start minus free memory now gives the bytes taken by all init
			// steps.
			memoryMark -= App.freeMemory();
			GameWorld.loadConfig();
			App.readMoreGamesSettings();
			// yield to other threads
			try {
				// A one-millisecond sleep yields the CPU to other threads.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			MainCanvas.tickCounter = 0;
			MainCanvas.setScreenState(0);
			MainCanvas.drawLoading();

		} catch (Exception e) {
			reportError(e, 57);
		}
			return true;
	}

	/**
	 * Handle exception error.
	 * 
	 * @param e
	 *            Throwable
	 * @param errorCode
	 *            int
	 */
	public static final void reportError(Throwable e, int errorCode) {
			// Prints the trace, then blocks this thread inside showAlert for good.
			e.printStackTrace();
			showAlert(errorCode, e.toString());
	}

	/**
	 * Show short error alert.
	 * 
	 * @param errorCode
	 *            int
	 */
	public static final void showErrorCode(int errorCode) {
		showAlert(errorCode, Integer.toString(errorCode));
	}

	/**
	 * The title is errorTitle, or errorPrefix if that is empty, followed by the code and "!", e.g.
	 * prefix + "104!". The body is errorText, or errorMessage if that is empty, followed by the
	 * detail.
	 */
	private static final void showAlert(int errorCode, String errorMessage) {
		String text;
		if ((text = StringResources.errorTitle()).length() == 0) {
			text = StringResources.errorPrefix;
		}
		Alert alert = new Alert(new StringBuffer().append(text).append(errorCode)
				.append("!").toString());
		alert.setType(AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		if ((text = StringResources.errorText()).length() == 0) {
			text = StringResources.errorMessage;
		}
		alert.setString(new StringBuffer().append(text).append(errorMessage)
				.toString());
		App.display.setCurrent(alert);
		// The loop never exits, so the calling thread stays parked behind the alert.
		for (;;) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Create an InputStream for the given resource name.
	 * 
	 * @param name
	 *            String
	 * @return InputStream
	 */
	public static final InputStream openResource(String name) {
		return appClass.getResourceAsStream(name);
	}

	public final void quit() {
		MainCanvas.shutdown();
		notifyDestroyed();
	}

	// Image loading
	/**
	 * 
	 * @param imageNo
	 *            int
	 * 
	 * @return Image
	 */
	public static final Image loadImage(int imageNo) {
		// Opens and closes the whole index for one image. To read several images, call
		// openImageIndex, readImage and closeImageIndex directly, as loadSprites does, so the
		// stream stays open.
		openImageIndex();
		Image image = readImage(imageNo);
		closeImageIndex();
		return image;
	}

	/**
	 * Both cursors are reset to -1 so the first readImage always opens a file.
	 */
	public static final void openImageIndex() {
		try {
			imageIndex = DataReader.loadIntTable("/images.idx");
			currentImageIndex = -1;
			currentImageFile = -1;
			imageStream = null;
			imageBuffer = new byte[bufferSize];
		} catch (Error e) {
			reportError(e, 102);
		} catch (Exception e) {
			reportError(e, 102);
		}
	}

	public static final void closeImageIndex() {
		imageIndex = null;
		if (imageStream != null) {
			try {
				imageStream.close();
			} catch (Exception e) {
			}
		}
		imageStream = null;
		imageBuffer = null;
		System.gc();
	}

	/**
	 * Read the selected image from one of the indexed images.
	 * 
	 * @param imageNo
	 * @return Image
	 */
	public static final Image readImage(int imageNo) {
		Image image = null;
		try {
			InputStream in = null;
			int imageSize = imageIndex[imageNo * 3 + 2];
			// check if this image resides in the currently open file
			if (currentImageFile != imageIndex[imageNo * 3]) {
				// no: close current open file
				currentImageFile = imageIndex[imageNo * 3];
				currentImageIndex = imageNo;
				if (imageStream != null) {
					imageStream.close();
				}
				// open new file
				in = imageStream = openResource("images"
						+ currentImageFile + ".bin");
				// A missing file shows error 103, which blocks there.
				if (imageStream == null) {
					showErrorCode(103);
				}
				DataReader.readChunked(in,
						imageIndex[imageNo * 3 + 1]);
			} else {
				// yes:
				// skip from the end of the previous image to this image
				in = imageStream;
				DataReader.readChunked(
						in,
						imageIndex[imageNo * 3 + 1]
								- imageIndex[currentImageIndex * 3 + 1]
								- imageIndex[currentImageIndex * 3 + 2]);
				currentImageIndex = imageNo;
			}
			// read buffer
			DataReader.readFully(in, imageBuffer, 0, imageSize);
			
			// Collects garbage before decoding to leave room for the new Image.
			System.gc();
			try {
				
				// create image from buffer
				image = Image.createImage(imageBuffer, 0, imageSize);
				
			} catch (Error e) {
				// Code 104 marks a decode failure; code 56 marks a read or skip failure.
				reportError(e, 104);
			} catch (Exception e) {
				reportError(e, 104);
			}
		} catch (Error e) {
			reportError(e, 56);
		} catch (Exception e) {
			reportError(e, 56);
		}
		return image;
	}

	/**
	 * 
	 * @return int
	 */
	public static final int elapsedMillis() {
		// Truncated to int, so it wraps after about 24.8 days of uptime.
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static final int usedMemory() {
		// Collecting first keeps garbage out of the figure; the same holds for the two probes
		// below.
		System.gc();
		return (int) (runtime.totalMemory() - runtime.freeMemory());
	}

	public static final int totalMemory() {
		System.gc();
		return (int) runtime.totalMemory();
	}

	public static final int freeMemory() {
		System.gc();
		return (int) runtime.freeMemory();
	}

	/**
	 * Binary search between 0 and free memory. With 1000 free: 500 succeeds (low=500), 750 fails
	 * (high=750), 625 is tried next, and so on until the bounds are 1 apart. It returns the last
	 * midpoint tried.
	 */
	public static final int maxAllocatableMemory() {
		int memorySize = 0;
		int startSize = freeMemory();
		byte[] ignore = null;
		int endSize = 0;
		while (startSize - endSize > 1) {
			memorySize = (startSize + endSize) / 2;
			try {
				ignore = new byte[memorySize];
			} catch (OutOfMemoryError e) {
				ignore = null;
			}
			if (ignore != null) {
				ignore = null;
				System.gc();
				endSize = memorySize;
			} else {
				startSize = memorySize;
			}
		}
		return memorySize;
	}

	/**
	 * Load menu image resources.
	 */
	public static final void loadSprites() {
		loadMemory = App.freeMemory();
		MainCanvas.drawLoading();
		openImageIndex();
		// Image numbers are positions in the images.idx table.
		MainCanvas.menuImage = readImage(3);
		MainCanvas.menuOverlayImage = readImage(4);
		MainCanvas.drawLoading();

		MainCanvas.drawLoading();
		
		// load hud sprites
		MessageOverlay.panelImage = readImage(6);
		MessageOverlay.tooltipArrow = readImage(7);		
		MainCanvas.drawLoading();
		MessageOverlay.headerImage = readImage(8);
		// The tile image is loaded only when screenSize[2] is larger than the header width;
		// otherwise tileImage stays null.
		if (MainCanvas.screenSize[2] > MessageOverlay.headerImage.getWidth()) {
				MessageOverlay.tileImage = readImage(10);
		}		
		MainCanvas.drawLoading();
		MessageOverlay.iconSheet = readImage(11);
		MessageOverlay.arrowIcon = readImage(12);
		MainCanvas.drawLoading();
	
		MessageOverlay.typeIcons = readImage(13);
		MessageOverlay.speedIcon = readImage(14);
		
		PageNavigator.cursorImage = readImage(16);
			
			closeImageIndex();
		MainCanvas.drawLoading();

		loadMemory -= App.freeMemory();
	}

	/**
	 * Release menu images.
	 */
	public static final void releaseSprites() {
		// Clears every reference that loadSprites set, so the gc below can reclaim them.
		MainCanvas.menuImage = null;
		MainCanvas.menuOverlayImage = null;
		MessageOverlay.panelImage = null;
		MessageOverlay.tooltipArrow = null;
		MessageOverlay.headerImage = null;
		MessageOverlay.tileImage = null;
		MessageOverlay.iconSheet = null;
		MessageOverlay.arrowIcon = null;
		MessageOverlay.typeIcons = null;
		MessageOverlay.speedIcon = null;
		PageNavigator.cursorImage = null;
		
		System.gc();
	}

	/**
	 * Weak random short.
	 * 
	 * @return short
	 */
	public static final short nextShort() {
		// Keeps the low 8 bits, giving 0 to 255.
		return (short) (random.nextInt() & 0xff);
	}

	/**
	 * Weak random int.
	 * 
	 * @return int
	 */
	public static final int nextInt() {
		// Clears the sign bit, giving 0 to Integer.MAX_VALUE.
		return random.nextInt() & Integer.MAX_VALUE;
	}

	/**
	 * Perform initial memory and storage check.
	 */
	private static final void checkStartupState() {
		memoryMark = App.freeMemory();
		// A zero sum of the version fields clears resumable.
		if (0 == ActorState.version + BattleCreature.version + FrameInfo.version + Interpolator.version
				+ LabelRecord.version + PackedState.version + ScriptContext.version + SoundPlayer.version
				+ StringUtil.version + TextFormatter.version + TextWrapper.version + Unit.version) {

			resumable = false;
		}

		System.gc();
		// check vibrator
		display.vibrate(0);
		System.gc();
		// check no rms stores exists
		String stores[] = RecordStore.listRecordStores();
		// Any existing record store clears resumable.
		if (stores != null && stores.length > 0) {
			resumable = false;
		}
		System.gc();
		memoryMark -= App.freeMemory();
	}

}
