/*
 * Plays the game end to end inside one headless MicroEmulator run. start launches the MIDlet once
 * on its own thread and waits until it reports started. The test methods run in name order, and
 * each one picks up the screen, party and record store that the previous one left behind. press
 * sends key codes straight to keyPressed of whichever screen is current, and current flushes
 * pending repaints so every assertion sees settled state. assertGame compares the chapter, tile,
 * facing, level, hit points and tries after each move.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs, run in order through one start of the MIDlet in headless MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * These are the emulator's key codes: negative values for the arrows, select and the two soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        // Returns at once if the MIDlet is already running, so a second emulator is never
        // launched.
        if (GameMidlet.started)
            return;
        System.setProperty("java.awt.headless", "true");
        new Thread() {
            public void run() {
                // The memory record store starts empty on every run, which is why b_ finds no
                // saved game.
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMidlet" });
            }
        }.start();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), before the assertion below
        // fails.
        for (int i = 0; i < 300 && !GameMidlet.started; i++)
            Thread.sleep(100);
        assertTrue(GameMidlet.started);
    }

    static Displayable current() throws Exception {
        // Sleeps 50 ms and then runs any queued repaint of the current screen before returning it.
        Thread.sleep(50);
        Displayable d = GameCanvas.display.getCurrent();
        ((javax.microedition.lcdui.Canvas) d).serviceRepaints(); // no paint runs beside the test's
        return d;
    }

    static void press(int... keys) throws Exception {
        for (int k : keys) {
            // The screen is looked up again before each key because a key can switch screens; for
            // example, LEFT_SOFT on the map shows the menu.
            Displayable d = current();
            if (d instanceof MenuScreen)
                ((MenuScreen) d).keyPressed(k);
            else
                ((GameCanvas) d).keyPressed(k);
        }
        current();
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) current();
    }

    static GameCanvas game() throws Exception {
        return (GameCanvas) current();
    }

    static void paint() throws Exception {
        Displayable d = current();
        // Paints into an off-screen image the size of the screen, so the drawing code runs without
        // being shown and any exception it throws fails the test.
        Image im = Image.createImage(d.getWidth(), d.getHeight());
        if (d instanceof MenuScreen)
            ((MenuScreen) d).paint(im.getGraphics());
        else
            ((GameCanvas) d).paint(im.getGraphics());
    }

    // Selects menu item i from item 0 and runs it
    static void choose(int i) throws Exception {
        // Assumes the selection starts at item 0 and presses DOWN at most six times, which is
        // enough for the six items.
        for (int n = 0; n < 6 && menu().selectedIndex != i; n++)
            press(DOWN);
        press(SELECT);
    }

    /**
     * The expected values are the chapter, tile x and y, facing, level, hit points and remaining
     * tries.
     */
    static void assertGame(int chapter, int x, int y, int facing, int level, int hp, int tries) throws Exception {
        GameCanvas g = game();
        assertEquals(chapter, GameCanvas.chapter);
        assertEquals(x, GameCanvas.cameraX);
        assertEquals(y, GameCanvas.cameraY);
        assertEquals(facing, GameCanvas.facing);
        assertEquals(level, g.level[0]);
        assertEquals(hp, g.level[1]);
        assertEquals(tries, GameCanvas.actionCount);
    }

    @Test
    public void a_startShowsMenuWithResources() throws Exception {
        assertFalse(GameMidlet.loading);
        assertNull(MenuScreen.splashImage);
        assertTrue(GameMidlet.titleText.startsWith("很久以前"));
        assertTrue(GameMidlet.helpText.startsWith("方向键"));
        assertTrue(GameMidlet.aboutText.length() > 0);
        assertTrue(MenuScreen.message.startsWith("游戏结束"));
        assertNotNull(GameCanvas.statusIcon);
        assertNotNull(GameCanvas.shopImage);
        for (int i = 0; i < 3; i++)
            assertEquals(16, GameMidlet.images[i].getHeight());
        paint();
        assertEquals(16, MenuScreen.cursorImage.getWidth());
        assertEquals("开始游戏", menu().menuItems[0]);
    }

    @Test
    public void b_menuMovesWrapsAndSkipsSave() throws Exception {
        MenuScreen m = menu();
        press(UP);
        // UP from item 0 wraps to item 5, and DOWN wraps back to 0.
        assertEquals(5, m.selectedIndex);
        press(DOWN);
        assertEquals(0, m.selectedIndex);
        press(DOWN, DOWN);
        // Two DOWNs from item 0 land on item 3 because item 2, save, is skipped while no game is
        // running.
        assertEquals(3, m.selectedIndex);
        press(UP, UP);
        assertEquals(0, m.selectedIndex);
        // 读取进度 with nothing saved; a key only closes the result
        choose(1);
        assertTrue(m.showResult);
        assertEquals("没有可用的记录！", m.resultTitle);
        press(DOWN);
        assertFalse(m.showResult);
        assertEquals(1, m.selectedIndex);
        assertSame(m, current());
        // Moves the selection back to item 0, which the next test's choose expects.
        press(UP);
    }

    @Test
    public void c_helpAndAboutWrapScrollAndGoBack() throws Exception {
        MenuScreen m = menu();
        int width = m.getWidth() - 20;
        choose(3);
        assertEquals(GameMidlet.helpText, m.text);
        // every line fits, and the lines put together are the text
        GameCanvas.strings[0] = m.text;
        GameCanvas.textPos = 0;
        String all = "";
        while (!GameCanvas.isTextFinished((byte) 0)) {
            String s = GameCanvas.wrapText((byte) 0, width);
            assertTrue(s.length() > 0 && MenuScreen.font.stringWidth(s) <= width);
            all += s;
        }
        assertEquals(m.text, all);
        paint();
        assertFalse("the help scrolls (the JVM needs a CJK font)", m.scrollLocked);
        press(DOWN, DOWN);
        assertEquals(2, m.scrollOffset);
        press(RIGHT_SOFT);
        assertNull(m.text);
        assertSame(m, current());
        // From item 3, two UPs reach item 0 because item 2 is skipped.
        press(UP, UP);
        choose(4);
        assertEquals(GameMidlet.aboutText, m.text);
        paint();
        assertTrue(m.scrollLocked);
        press(DOWN);
        assertEquals(0, m.scrollOffset);
        press(RIGHT_SOFT);
        assertNull(m.text);
        // From about (item 4), DOWN goes to 5 and then wraps to 0.
        press(DOWN, DOWN);
        assertEquals(0, m.selectedIndex);
    }

    @Test
    public void d_newGameShowsTitleThenMap() throws Exception {
        choose(0);
        assertEquals(GameMidlet.titleText, menu().text);
        press(RIGHT_SOFT);
        // Hit points are 10 because initParty sets them to ten times level 1.
        assertGame(1, 3, 2, 1, 1, 10, 4);
        paint();
    }

    @Test
    public void e_playWalkWallPersonEnemyShop() throws Exception {
        GameCanvas g = game();
        press(DOWN);
        assertGame(1, 3, 3, 1, 1, 10, 4);
        // The tile below is not 0, so the party only turns and stays where it is.
        press(DOWN); // water
        assertGame(1, 3, 3, 1, 1, 10, 4);
        press(UP, LEFT); // the person
        assertGame(1, 3, 2, 2, 1, 10, 4);
        assertEquals(1, g.openText);
        assertTrue(GameCanvas.strings[1].startsWith("村长"));
        paint();
        press(RIGHT); // only closes the text
        assertEquals(0, g.openText);
        assertGame(1, 3, 2, 2, 1, 10, 4);
        // A value-1 enemy takes 5 of the 10 hit points. 5 stays above 0, so the enemy is marked
        // gone, the level rises to 2 and its tile at (4,2) is cleared.
        press(RIGHT); // enemy of level 1
        assertGame(1, 3, 2, 3, 2, 5, 4);
        assertEquals(0, g.entityLayer[2 * g.mapWidth + 4]);
        press(UP); // the shop
        assertTrue(g.atShop);
        // Meeting the shop refills hit points to 2 * 10 = 20.
        assertGame(1, 3, 2, 0, 2, 20, 4);
        paint();
        press(SELECT);
        assertFalse(g.atShop);
    }

    @Test
    public void f_menuFromGameSaveAndLoad() throws Exception {
        GameCanvas g = game();
        press(LEFT_SOFT);
        MenuScreen m = menu();
        assertEquals("继续游戏", m.menuItems[0]);
        assertEquals(-1, m.disabledIndex);
        choose(2);
        assertEquals("保存成功！", m.resultTitle);
        press(SELECT);
        press(UP, UP, SELECT); // 继续游戏
        assertSame(g, current());
        assertGame(1, 3, 2, 0, 2, 20, 4);
        press(RIGHT, RIGHT, DOWN); // beat the second enemy
        // 20 - 5 = 15 and the level becomes 3. The enemy at (5,3), entity 3, leaves the layer.
        assertGame(1, 5, 2, 1, 3, 15, 4);
        assertEquals(0, g.entityLayer[3 * g.mapWidth + 5]);
        press(RIGHT_SOFT);
        choose(1);
        assertGame(1, 3, 2, 0, 2, 20, 4);
        assertEquals(0, g.entityLayer[2 * g.mapWidth + 4]);
        // Loading restores the saved gone bits: the first enemy stays gone, and the second is back
        // as layer value 4 (entity 3 + 1).
        assertEquals(4, g.entityLayer[3 * g.mapWidth + 5]);
    }

    @Test
    public void g_exitLoseWinAndEnd() throws Exception {
        GameCanvas g = game();
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
        assertGame(2, 1, 1, 3, 2, 20, 4);
        // A value-4 enemy takes 20 hit points, so none remain. The tries fall to 3, hit points
        // refill to 20 and the stage reloads.
        press(DOWN); // level 4 enemy: a try less, the stage again
        assertGame(2, 1, 1, 3, 2, 20, 3);
        assertEquals(1, g.entityLayer[2 * g.mapWidth + 1]);
        press(RIGHT, RIGHT); // level 2 enemy
        // 20 - 2 * 5 = 10 hit points remain, and the level becomes 3.
        assertGame(2, 2, 1, 3, 3, 10, 3);
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN); // the last exit
        MenuScreen m = menu();
        assertEquals(MenuScreen.message + "\r\n【按右软键继续】", m.text);
        press(RIGHT_SOFT);
        assertNull(m.text);
        assertEquals("开始游戏", m.menuItems[0]);
        choose(0);
        press(RIGHT_SOFT);
        assertGame(1, 3, 2, 1, 1, 10, 4);
        // Entity 2 is back on the layer after the restart.
        assertEquals(3, g.entityLayer[2 * g.mapWidth + 4]);
    }

    @Test
    public void h_lastTryLostEndsGame() throws Exception {
        GameCanvas.actionCount = 1;
        // The second enemy takes the remaining 5 hit points, so the decrement brings the tries
        // from 1 to 0 and the game restarts.
        press(RIGHT, RIGHT, RIGHT, DOWN); // 10 hit points: the first enemy leaves 5, the second takes them
        assertEquals(MenuScreen.message + "\r\n【按右软键继续】", menu().text);
        assertEquals(4, GameCanvas.actionCount);
        press(RIGHT_SOFT);
        assertEquals("开始游戏", menu().menuItems[0]);
    }

    @Test
    public void i_exitDestroysMidlet() throws Exception {
        // UP from item 0 wraps to item 5. SELECT is sent straight to the menu, so current() is not
        // called after it. The check is that the emulator no longer reports this MIDlet as the
        // current one.
        press(UP);
        menu().keyPressed(SELECT);
        assertNotSame(GameMidlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
