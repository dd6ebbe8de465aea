/*
 * Loads images from resource paths on first request and caches them by short code. Each code is an
 * index given out in declaration order from nextIndex and must equal the position of its path in
 * imagePaths. The aliases reuse existing codes, so they share those cache slots. The release
 * methods empty slots so that the next load reads the resource again; menuImages is the group
 * freed by releaseMenuImages.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	/**
	 * Static fields are initialised in textual order, so GAME gets 0, SELECT 1 and so on up to
	 * CHECK_MARK at 32, matching the 33 entries of imagePaths.
	 */
	private static short nextIndex = 0;

	public static final short GAME = nextIndex++;
	public static final short SELECT = nextIndex++;

    public static final short ANGLE = nextIndex++;
	public static final short BIG = nextIndex++;
	
	public static final short PERSON = nextIndex++;
	public static final short ARROW = nextIndex++;
	
	public static final short MAIN_SELECT = nextIndex++;
	public static final short BACK = nextIndex++;
	
	
	public static final short COMMAND = nextIndex++;
	public static final short MAIN = nextIndex++;
	
	public static final short MAIN_ANGLE = nextIndex++;
	
	public static final short FINGER = nextIndex++;
    public static final short MAP_POINT = nextIndex++;
    
    public static final short LOGO1 = nextIndex++;
    public static final short LOGO2 = nextIndex++;
    public static final short LOGO_LOAD = nextIndex++;
    public static final short LEFT_RIGHT = nextIndex++;
    public static final short TIP = nextIndex++;
    public static final short WIN = nextIndex++;
    public static final short LOSE = nextIndex++;
    public static final short PASS = nextIndex++;
    public static final short GAME_OVER = nextIndex++;
    public static final short LOGO_FONT = nextIndex++;
    
    /**
     * These three codes are not final; the aliases copy their values when the class loads, so
     * SEPARATOR keeps 24 even if separatorLine is later reassigned.
     */
    public static short roundFrame = nextIndex++;
	public static short separatorLine = nextIndex++;
	public static short titleFont = nextIndex++;
	public static final short MAIN_MENU = nextIndex++;
	public static final short LOGO_BACK = nextIndex++;
	public static final short LOGO = nextIndex++;
    public static final short LOGO_FONT1 = nextIndex++;
    public static final short MENU_COMMAND = nextIndex++;
	public static final short UPDATE_SCORE = nextIndex++;
	public static final short CHECK_MARK = nextIndex++;

	// The screens name several of the images above after their use.
	public static final short TITLE_STRIP = GAME;
	public static final short GAME_LABELS = GAME;
	public static final short BUTTON_BG = SELECT;
	public static final short PANEL_CORNERS = ANGLE;
	public static final short CORNER_LOGO = BIG;
	public static final short SIDE_MENU_LABELS = PERSON;
	public static final short ARROWS = ARROW;
	public static final short SIDE_HIGHLIGHT = MAIN_SELECT;
	public static final short BACKGROUND = BACK;
	public static final short COMMAND_ICONS = COMMAND;
	public static final short PANEL = MAIN;
	public static final short PANEL_CORNER = MAIN_ANGLE;
	public static final short CURSOR = FINGER;
	public static final short SCROLL_ARROW = TIP;
	public static final short SEPARATOR = separatorLine;
	public static final short MENU_BAR = MAIN_MENU;
	
	private final static String[] imagePaths = new String[] {
        	"/game.png",
        	"/select.png",
        	
        	"/angle.png",
        	"/big.png",
        	"/person.png",
        	"/jiantou.png",
        	
        	"/mainSelect.png",
        	"/back.png",
        	"/command.png",
        	"/main.png",
        	"/mainAngle.png",
        	"/finger.png",
        	"/mapPoint.png",
        	"/logo1.png",
        	"/logo2.png",
        	"/logoload.png",
        	"/left_right.png",
        	"/tip.png",
        	"/win.png",
        	"/lose.png",
        	"/pass.png",
        	"/gameover.png",
        	"/logofont.png",
			"/roundKuang.png",
			"/separatorLine.png",
			"/titleFont.png",
			"/mainMenu.png",
			"/logoback.png",
			"/logo.png",
            "/logofont1.png",
            "/menucommand.png",
			"/updatascore.png",
			"/checkMark.png"
	};

	private static Image[] images = new Image[imagePaths.length];
	private static short counter = 3;

	/**
	 * A code outside the array throws ArrayIndexOutOfBoundsException. A resource that fails to
	 * load returns null and leaves the slot empty, so the next call tries again.
	 */
	public static synchronized Image loadImage(short imageCode) {
		Image image = null;
		if (images[imageCode] == null) {
			try {
				image = Image.createImage(imagePaths[imageCode]);
			} catch (IOException e) {
				return null;
			}
			images[imageCode] = image;
		} else {
			image = images[imageCode];
		}
		return image;
	}

	/**
	 * Loads every image in the list into the cache.
	 */
	public static synchronized void loadImage(short[] imagesList) {
		for (int i = 0; i < imagesList.length; i++) {
			loadImage(imagesList[i]);
		}
	}

	/**
	 * Release a cached image to free up memory
	 * 
	 * @param imageCode
	 */
	public static synchronized void releaseImage(short imageCode) {
		// Unlike loadImage, an out-of-range code is ignored here.
		if (imageCode >= 0 && imageCode < images.length) {
			images[imageCode] = null;
		}
	}

	/**
	 * Release cached images to free up memory
	 * 
	 * @param imagesList
	 */
	public static synchronized void releaseImages(short[] imagesList) {
		for (int i = 0; i < imagesList.length; i++) {
			releaseImage(imagesList[i]);
		}
    }

    public static synchronized void releaseMenuImages() {
        releaseImages(menuImages);
        // Requests collection right after the cached references are dropped.
        System.gc();
	}
     /**
      * GAME and FINGER also appear in gameImages, so releasing the menu images frees those two for
      * game screens as well.
      */
     private static short[] menuImages = {
			BIG,
			FINGER,
			ARROW,
			LEFT_RIGHT,
			PERSON,
			SELECT,
			MAIN_SELECT,
			GAME,
			MAP_POINT,
			TIP
	};
	private static final String[] musicPaths = {
		"/changeGate.mid",
		"/shoot.mid",// 发射
		"/blast.mid",// 爆炸
		 
	};

	/**
	 * Twelve codes; passing this array to loadImage(short[]) loads all of them at once.
	 */
	public static final short[] gameImages = {
		ImageCache.ANGLE,
		ImageCache.BACK,
		ImageCache.COMMAND,
		ImageCache.MAIN,
		ImageCache.MAIN_ANGLE,
		ImageCache.GAME_OVER,
		ImageCache.FINGER,
		ImageCache.GAME,
		ImageCache.LOGO_LOAD,
		ImageCache.LOSE,
		ImageCache.PASS,
		ImageCache.WIN
	};
}
