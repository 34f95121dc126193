import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point: loads the packed resources, shows the splash and loading images, then hands control
 * to the menu.
 */
public class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static String titleText;
    static String helpText; // 游戏帮助，规则介绍
    static String aboutText;
    static Image[] images = new Image[4];
    private Display display;
    GameCanvas gameCore; // 游戏的逻辑+渲染核心
    public static boolean loading = true; // 是否显示启动画面标志

    static byte[][] imageChunks; // Image data chunks
    static byte[][] paletteChunks; // Palette chunks patched into the images

    static boolean started = false;

    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this); // Set up display for further
                                            // processing
    }

    // MIDlet start event
    public void startApp() {
        // startApp can be called again after a pause; this flag keeps the loading from running
        // twice.
        if (started)
            return;

        // Read the resource table
        loadResourceTable();

        // 0xffffff asks for all image chunks, up to 24 of them by bit.
        loadChunks(0, 0xffffff); // Load all image chunks
        loading = true; // We are now loading!

        long startTime = System.currentTimeMillis();
        MenuScreen menu = new MenuScreen();
        menu.refreshStartItem();
        // 显示开机封面画面
        MenuScreen.splashImage = loadImage(0, 0); // Splash screen
        display.setCurrent(menu);

        // 配置显示接口和游戏核心
        GameCanvas.display = display;
        gameCore = new GameCanvas();
        // Chapter 240 is set before loadStrings. The first four strings it loads become the title,
        // help, about and end message.
        GameCanvas.chapter = 240;
        gameCore.loadStrings();

        titleText = GameCanvas.strings[0]; // The title text
        helpText = GameCanvas.strings[1]; // The help screen
        aboutText = GameCanvas.strings[2]; // The about screen
        MenuScreen.message = GameCanvas.strings[3];

        // 显示启动封面画面并等待约2秒
        while (System.currentTimeMillis() - startTime < 2000)
            ;

        // 加载并显示加载画面
        MenuScreen.splashImage = loadImage(1, 1);// Loading
        System.gc();
        menu.repaint();
        menu.serviceRepaints();

        // 显示加载画面并等待约3秒
        while (System.currentTimeMillis() - startTime < 5000)
            ;

        // 加载地图图片资源
        GameCanvas.loadTileImages();
        GameCanvas.statusIcon = loadImage(3, 3); // Loaded!
        GameCanvas.shopImage = loadImage(4, 4); // Loaded!

        MenuScreen.splashImage = null; // Unload images
        loading = false; // Done loading

        started = true; // Never again!
        menu.repaint();
    }

    // Reinitialize the game state and show the menu canvas
    public final void restartGame() {
        GameCanvas.actionCount = 4;
        MenuScreen menu = new MenuScreen();
        menu.refreshStartItem();

        // Display the end message in the menu
        display.setCurrent(menu);
        menu.showContinuePrompt();

        gameCore.initParty();
        gameCore.clearEntities();
    }

    public final void pauseApp() {
    }

    /* Application shutdown */
    public final void destroyApp(boolean unconditional) {
    }

    // Create the image from a chunk
    public final static Image createImageFromChunk(int i) {
        Image im = Image.createImage(imageChunks[i], 0, imageChunks[i].length);
        // Only chunks 0, 1, 3, 4 and 5 are freed once used. Chunk 2 and chunks 6 and up stay, so
        // those images can be built again.
        if ((i < 6) && (i != 2)) { // Free the chunk once its image exists,
                                   // except chunk 2 and those from 6 on
            imageChunks[i] = null;
        }

        return im;
    }

    // Loads image i, first patching palette chunk j into it unless j is 255
    public final static Image loadImage(int i, int j) {
        if (j != 255) {
            // The first two bytes give the position of the palette data
            int offset = (paletteChunks[j][0] & 0xff) * 256 + (paletteChunks[j][1] & 0xff);
            // Write the PLTE chunk type in front of the palette data
            imageChunks[i][offset - 4] = 80;
            imageChunks[i][offset - 4 + 1] = 76;
            imageChunks[i][offset - 4 + 2] = 84;
            imageChunks[i][offset - 4 + 3] = 69;

            for (int m = 2; m < paletteChunks[j].length; m++) {
                // Byte m of the chunk goes to offset+m-2. The chunk's data starting at byte 2
                // therefore lands at the offset itself.
                imageChunks[i][offset + m - 2] = paletteChunks[j][m];
            }

        }

        // Create the image from the chunk array, also
        // frees the chunk if it is not needed
        return createImageFromChunk(i);
    }

    // Read the palette chunks from the resource file
    public final void loadResourceTable() {
        try {
            // Open the resources file, skip its header
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ojp"));

            // Both loaders skip three header bytes, then read the entry count and the palette count.
            // The first numPalettes entries are palette chunks.
            stream.read();
            stream.read();
            stream.read();

            // The number of entries
            int numEntries = stream.read();
            int numPalettes = stream.read();

            // The array for the resources
            paletteChunks = new byte[numPalettes][];

            // Read the size of each chunk
            short sizes[] = new short[numEntries];
            int i;
            for (i = 0; i < numEntries; ++i) {
                // Chunk sizes are 16-bit, high byte first. Sizes above 32767 become negative when
                // cast to short.
                sizes[i] = (short) (stream.read() * 256 + stream.read());

                if (i < numPalettes)
                    paletteChunks[i] = new byte[sizes[i]]; // Allocate
            }

            // Load them
            for (i = 0; i < numPalettes; ++i) {
                // Skip one byte before each chunk
                stream.read();

                // The data into the correct slot
                stream.readFully(paletteChunks[i]);
            }

            // Release references
            stream.close();
            stream = null;
            sizes = null;
            System.gc(); // Collect garbage
        } catch (Exception e) {
        }
    }

    // Load the image chunks selected by the bit mask, counted from the given index
    public final void loadChunks(int from, int mask) {
        try {
            // Open the resources file and skip its header
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ojp"));

            stream.read();
            stream.read();
            stream.read();

            // The number of entries we have
            int numEntries = stream.read();
            int numPalettes = stream.read();

            // Create the arrays
            if (imageChunks == null)
                imageChunks = new byte[numEntries - numPalettes][];

            // Read the size of each chunk
            short sizes[] = new short[numEntries];
            int i;
            int bit;
            for (i = 0, bit = 1; i < numEntries; ++i) {
                // Read chunk size
                sizes[i] = (short) (stream.read() * 256 + stream.read());

                // Allocate memory for the data
                if (i >= from + numPalettes) {
                    if ((bit & mask) > 0) {
                        imageChunks[i - numPalettes] = new byte[sizes[i]]; // Images
                    }

                    bit <<= 1;
                }
            }

            // Load them
            for (i = 0, bit = 1; (i < numEntries) && (mask > 0); ++i) {
                // Skip one byte before each chunk
                stream.read();

                // The data into the correct slot
                if (i >= from + numPalettes) {
                    if ((bit & mask) > 0) {
                        stream.readFully(imageChunks[i - numPalettes]);
                        // Each chunk read clears its bit. The loop stops once the mask is zero,
                        // without reading the rest of the file.
                        mask &= ~bit;
                    } else {
                        // ... otherwise skip
                        stream.skipBytes(sizes[i]);
                    }

                    bit <<= 1;
                } else {
                    stream.skipBytes(sizes[i]);
                }
            }

            // Release references
            stream.close();
            stream = null;
            sizes = null;
            System.gc(); // Collect garbage
        } catch (Exception e) {
        }
    }

    // Maps a key code to 3 (back), 1 (select) or 0 (other)
    public final static int mapKeyToAction(int keyCode) {
        // -7 is the right soft key, and it maps to back.
        if (-7 == keyCode) { // 右软键
            return 3;
        } else if (Canvas.KEY_NUM5 == keyCode || -6 == keyCode
                || -5 == keyCode) {
            return 1;
        }

        return 0;
    }

    // Maps a soft key code to 4 (right), 2 (left) or 0 (none)
    public final static int mapSoftKey(int keyCode) {
        if (-7 == keyCode) {
            return 4; // 右软键
        } else if (-6 == keyCode) {
            return 2;
        }

        // Otherwise, no soft key
        return 0;
    }

}
