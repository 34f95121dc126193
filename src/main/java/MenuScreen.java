import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the main menu, the splash, the scrolling info text and the save/load result screen;
 * paint() chooses among these in that order of priority.
 */
public class MenuScreen extends FullCanvas {
    Displayable backScreen; // The screen to return to from the menu, if any

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Image cursorImage = null; // The menu item cursor
    public static Image splashImage = null; // The image shown full screen during the game start
    public static Image backgroundImage = null;
    public static int counter = 0;

    // Menu items
    String menuItems[] = { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };

    static String message; // The end message when returning to the menu
    int selectedIndex = 0; // The currently selected item on the menu
    int disabledIndex = -1; // Set to 2 to disable the Save Game option (when the game was not started)

    // The result screen status. Otherwise, it is the menu
    boolean showResult = false;
    String resultTitle;
    String resultLine2;
    String resultLine3;

    String text; // The text to show instead of the menu - no text if set to null
    Displayable nextScreen; // The next screen to display when returning from the info screen

    int scrollOffset; // The amount of lines scrolled when moving through the info text

    boolean scrollLocked; // Locks the scrolling down once it reached the end

    static byte spare;
    boolean confirmPending = false;
    String pendingText = "";
    /**
     * The constructor sets this to the newest menu; restartGame builds a fresh one, so older menus
     * stop being referenced here.
     */
    public static MenuScreen instance;

    public MenuScreen() {
        instance = this;
    }

    // Shows text instead of the menu
    public void showText(String text, Displayable nextScreen) {
        this.text = text;

        this.nextScreen = nextScreen;

        scrollOffset = 0;
        this.repaint();
    }

    // Catches keypresses
    public void keyPressed(int keyCode) {
        // The action code comes from the raw key code, so the select and back soft keys work
        // whatever getGameAction reports for them.
        int gameAction, action = GameMidlet.mapKeyToAction(keyCode); // Convert keys: 1 = select, 3 = back

        if (GameMidlet.loading)
            return; // Ignore keys while loading

        // A key press while the splash is up only dismisses it; the key does nothing else.
        if (splashImage != null) // If we are displaying the splash, hide it
        {
            splashImage = null;
            this.repaint();

            System.gc(); // Request garbage collection after releasing the splash
            return;
        }

        // If we are displaying results, hide them, restore the menu
        if (showResult) {
            showResult = false;
            this.repaint();
            return;
        }

        else {
            if (action == 1) {
                if (text == null) {
                    activateItem(selectedIndex);
                }

                // Scroll a line forward
                else {
                    if (!scrollLocked)
                        ++scrollOffset;
                }
                this.repaint();
                return;
            }
            // There is no return here, so the back key also reaches the getGameAction check below.
            if (action == 3) {
                if (text != null) {
                    text = null;
                    if (nextScreen != null)
                        GameCanvas.display.setCurrent(nextScreen);
                    else
                        this.repaint();
                } else if (null != backScreen) {
                    System.gc();
                    GameCanvas.display.setCurrent(backScreen);
                }
            }

            // UP and DOWN are used both to move the menu cursor and to scroll the text, and only
            // the field matching the current mode changes visibly.
            gameAction = getGameAction(keyCode);

            // Menu key
            if (Canvas.UP == gameAction) {
                // Move through menu entries backwards
                if (text == null) {
                    --selectedIndex;
                }

                // If this item is disabled, move over to the previous one
                if (selectedIndex == disabledIndex) {
                    --selectedIndex;
                }

                // Cannot go into negative indexes
                if (selectedIndex < 0)
                    selectedIndex = menuItems.length - 1;

                // If this item is disabled, move over to the previous one
                if (selectedIndex == disabledIndex) {
                    --selectedIndex;
                }
                // Scroll a line backwards
                if (scrollOffset > 0)
                    --scrollOffset;
            } else if (Canvas.DOWN == gameAction) {
                // Move through menu entries
                if (text == null) {
                    ++selectedIndex;
                }

                // If this item is disabled, move over to the next one
                if (selectedIndex == disabledIndex) {
                    ++selectedIndex;
                }

                // Cannot go outside the indexes
                if (selectedIndex > menuItems.length - 1)
                    selectedIndex = 0;

                // If this item is disabled, move over to the next one
                if (selectedIndex == disabledIndex) {
                    ++selectedIndex;
                }
                // Scroll a line forward
                if (!scrollLocked)
                    ++scrollOffset;
            }
        }

        this.repaint();
    }

    public final void activateItem(int index) {
        // This branches on selectedIndex, not on the index argument, so the argument has no effect
        // on which item runs.
        if (selectedIndex == 0) {
            // With no backScreen there is no game to resume, so item 0 starts a new game and shows
            // the title text before the game canvas.
            if (null == backScreen) {
                // Start new game
                GameMidlet.instance.gameCore.level[0] = 1;
                GameMidlet.instance.gameCore.initParty(); // Reset the party
                GameMidlet.instance.gameCore.clearEntities(); // No entities
                GameMidlet.instance.gameCore.resetState(); // Reset the game's state
                showText(GameMidlet.titleText, GameMidlet.instance.gameCore);
            } else {
                GameCanvas.display.setCurrent(backScreen);
            }
        }

        // Load game
        if (selectedIndex == 1) {
            if (GameCanvas.instance.loadGame()) {
                GameCanvas core;
                if (null == backScreen)
                    core = GameMidlet.instance.gameCore;
                else
                    core = (GameCanvas) backScreen;

                // loadStage may move the camera and facing, so the values read by loadGame are
                // saved here and written back after the stage loads.
                short camX = GameCanvas.cameraX;
                short camY = GameCanvas.cameraY;
                short facing = GameCanvas.facing;

                core.loadStage(GameCanvas.chapter);
                core.refreshEntities();

                GameCanvas.cameraX = camX;
                GameCanvas.cameraY = camY;
                GameCanvas.facing = facing;
                GameCanvas.display.setCurrent(core);
            } else {
                showResult = true;
                resultTitle = "没有可用的记录！";
                resultLine2 = "";
                resultLine3 = "";
                this.repaint();
                // serviceRepaints forces the result screen to draw now, before this key handler
                // returns.
                this.serviceRepaints();
            }
        }
        // Save game
        if (selectedIndex == 2) {
            // Saving is only possible from inside a running game; without one, the confirm flag is
            // set instead.
            if (null != backScreen) {
                confirmPending = false;
                showResult = true; // Prepare result
                if (GameCanvas.instance.saveGame()) {
                    resultTitle = "保存成功！";
                    resultLine2 = "";
                    resultLine3 = "";
                } else {
                    resultTitle = "存储空间不足！";
                    resultLine2 = "请释放存储空间";
                    resultLine3 = "并重新启动手机";
                }

                this.repaint();
                this.serviceRepaints();
            } else {
                confirmPending = true;
                pendingText = "";
                this.repaint();
            }
        }

        // Help
        if (selectedIndex == 3)
            showText(GameMidlet.helpText, null);

        // About
        if (selectedIndex == 4)
            showText(GameMidlet.aboutText, null);

        // Exit game
        if (selectedIndex == 5) {
            // destroyApp here does nothing, and notifyDestroyed is what actually ends the MIDlet.
            GameMidlet.instance.destroyApp(false);
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public final void showContinuePrompt() {
        showText(message + "\r\n【按右软键继续】", null); // Display last message in the menu
    }

    // Call this whenever the canvas will be shown after a return from a page
    public final void showNotify() {
        System.gc(); // Call GC
        // Coming back to this canvas always shows the menu, never a result left over from before.
        showResult = false; // Show menu, not cached result screen
    }

    // Retrieve menu item info
    public final Vector getMenuLayout() {
        // Menu dimensions
        int menuX = 30;
        int menuY = 40;
        int menuHeight = 18;
        int menuItemHeight = 22;

        Vector s = new Vector();

        // Position
        s.addElement(new Integer(menuX));
        s.addElement(new Integer(menuY));

        // Dimensions
        s.addElement(new Integer(menuItemHeight));
        s.addElement(new Integer(menuHeight));

        return s;
    }

    // The paint method
    final public void paint(Graphics g) {
        // A font to use
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        g.setFont(f);

        // The splash covers everything, so menu and text drawing are skipped while it exists.
        if (splashImage != null) // Display the splash image
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight()); // Erase

            g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return; // Do not display further
        }

        // Load the menu images on first use
        if (backgroundImage == null) {
            cursorImage = GameMidlet.loadImage(8, 9); // The cursor
            backgroundImage = GameMidlet.loadImage(2, 2);
        }

        g.setColor(216, 118, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        GameCanvas.drawBackground(g, this);

        // Reset clipping
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        // Do nothing else if there's text to display
        if (text != null) {
            g.setColor(0xffffff);
            g.setFont(font);
            // The clip leaves a 12-pixel margin at the top and bottom. The first line is drawn at
            // y=12, and each row adds the font height plus 6.
            g.setClip(0, 12, this.getWidth(), this.getHeight() - 24);

            // Write assigned string
            int index = 0, l = 0;
            // Text is wrapped through GameCanvas.strings[0] and textPos, which are shared state
            // and are overwritten on every paint.
            GameCanvas.strings[0] = text;
            GameCanvas.textPos = 0;
            while (!GameCanvas.isTextFinished((byte) 0)) {
                String s = GameCanvas.wrapText((byte) 0, this.getWidth() - 20); // Load the new string
                // Skip the lines scrolled past
                if (l >= scrollOffset) {
                    g.drawString(s, 12, 12 + index * (font.getHeight() + 6), Graphics.TOP | Graphics.LEFT);
                    ++index; // Next line to display
                }

                ++l; // Advance total string count
            }

            // Allow scrolling down only while more than 6 lines are visible
            if (index > 6)
                scrollLocked = false;
            else
                scrollLocked = true;

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            return;
        }
        // Draw the menu unless showing a result
        else if (!showResult) {
            // Get sizes
            Vector s = getMenuLayout();
            int menuX = ((Integer) s.elementAt(0)).intValue();
            int menuY = ((Integer) s.elementAt(1)).intValue();
            int menuItemHeight = ((Integer) s.elementAt(2)).intValue();
            int menuHeight = ((Integer) s.elementAt(3)).intValue();

            for (int i = 0; i < menuItems.length; ++i) {
                if (i == disabledIndex) // Disabled item's fill color
                    g.setColor(255, 220, 173);
                else
                    // The fill color
                    g.setColor(251, 61, 44);

                g.fillRect(menuX, menuY + i * menuItemHeight, this.getWidth() - 2 * menuX, menuHeight);
                g.setColor(0); // Black for border
                g.drawRect(menuX, menuY + i * menuItemHeight, this.getWidth() - 2 * menuX, menuHeight);

                // The text color
                g.setColor(0xffffff);
                g.drawString(menuItems[i], menuX + 18, menuY + i * menuItemHeight + 2, Graphics.TOP | Graphics.LEFT);
            }

            // Display the cursor near the currently selected entry
            g.setClip(menuX, menuY + selectedIndex * menuItemHeight + 2, 16, 9);
            g.drawImage(cursorImage, menuX, menuY + selectedIndex * menuItemHeight + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xffffff);
            g.drawString(resultTitle, (this.getWidth() - f.stringWidth(resultTitle)) / 2, 35, Graphics.TOP
                    | Graphics.LEFT);
            g.drawString(resultLine2, (this.getWidth() - f.stringWidth(resultLine2)) / 2, 55, Graphics.TOP
                    | Graphics.LEFT);
            g.drawString(resultLine3, (this.getWidth() - f.stringWidth(resultLine3)) / 2, 75, Graphics.TOP
                    | Graphics.LEFT);

            String infoStr = "请按任意键返回";
            g.drawString(infoStr, (this.getWidth() - f.stringWidth(infoStr)) / 2, 95, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 表示游戏和逻辑进度是否保留
    public void refreshStartItem() {
        if (backScreen != null) {
            menuItems[0] = "继续游戏";
            disabledIndex = -1; // 启用“保存游戏”选项
        } else {
            menuItems[0] = "开始游戏";
            disabledIndex = 2; // 禁用“保存游戏”选项
        }
    }

}
