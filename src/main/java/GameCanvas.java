import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game core: the texts, the map of a chapter with its entities, the party, the drawing, the keys
 * and the saved game.
 */
public class GameCanvas extends FullCanvas {
    static Display display;
    static GameCanvas instance;
    static int chapter; // 当前章节，240 是系统文字
    static String[] strings; // The strings of the chapter, one a line
    static int textPos; // Where wrapText goes on in the string
    static Image statusIcon, shopImage;

    static short cameraX, cameraY, facing; // 队伍所在的格子和朝向 (0 up, 1 down, 2 left, 3 right)
    static int actionCount = 4; // 剩余的机会

    int[] level = new int[2]; // [0] 等级, [1] 生命
    int mapWidth, mapHeight;
    byte[] tiles; // 0 is ground, any other tile blocks
    byte[] entities; // x, y, kind, value of each entity of the stage
    byte[] entityLayer; // Entity index + 1 on each tile, 0 for none
    long gone; // Bit i set: entity i of the stage is beaten for good
    int openText; // The string shown in the text box, 0 for none
    boolean atShop; // The open text is the shop's

    public GameCanvas() {
        instance = this;
    }

    // Reads /s + chapter into strings, one string a line
    void loadStrings() {
        // Any failure, including a missing resource, is swallowed and leaves the previous
        // chapter's strings in place.
        try {
            InputStream in = getClass().getResourceAsStream("/s" + chapter);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Dropping every '\r' lets CRLF files split on '\n' alone, with no '\r' left at line
            // ends.
            while ((b = in.read()) >= 0)
                if (b != '\r')
                    out.write(b);
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            Vector v = new Vector();
            int start = 0, end;
            while ((end = all.indexOf('\n', start)) >= 0) {
                v.addElement(all.substring(start, end));
                start = end + 1;
            }
            // A last line without '\n' is still kept, but a trailing '\n' adds no empty string.
            if (start < all.length())
                v.addElement(all.substring(start));
            strings = new String[v.size()];
            v.copyInto(strings);
        } catch (Exception e) {
        }
    }

    // The next line of strings[n] from textPos that fits width; Chinese text breaks anywhere
    static String wrapText(byte n, int width) {
        String s = strings[n];
        int end = textPos;
        // The first char is always taken, even if wider than width, so every call moves textPos on
        // and a loop over it ends.
        while (end < s.length() && s.charAt(end) != '\n'
                && (end == textPos || MenuScreen.font.substringWidth(s, textPos, end + 1 - textPos) <= width))
            ++end;
        String line = s.substring(textPos, end);
        // A '\n' ends the line and is skipped; "ab\ncd" gives "ab" with textPos 3, then "cd".
        textPos = (end < s.length() && s.charAt(end) == '\n') ? end + 1 : end;
        return line;
    }

    static boolean isTextFinished(byte n) {
        return textPos >= strings[n].length();
    }

    static void drawBackground(Graphics g, Canvas c) {
        g.drawImage(MenuScreen.backgroundImage, c.getWidth() / 2, c.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    // 加载地图图片: tiles, party, entities
    static void loadTileImages() {
        GameMidlet.images[0] = GameMidlet.loadImage(5, 5);
        GameMidlet.images[1] = GameMidlet.loadImage(6, 6);
        GameMidlet.images[2] = GameMidlet.loadImage(7, 7);
    }

    void initParty() {
        // Hit points are level times ten: level 2 gives 20.
        level[1] = level[0] * 10; // 生命补满
    }

    void clearEntities() {
        gone = 0;
    }

    void resetState() {
        // Only chapter 1 and the open text are reset; level, gone and actionCount are kept.
        loadStage(1);
        refreshEntities();
        openText = 0;
    }

    // Reads chapter n: its strings, then /m + n, the map, the start and the entities
    void loadStage(int n) {
        chapter = n;
        loadStrings();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + n));
            // Layout: width, height, one byte a tile, start x, y and facing, the entity count,
            // then 4 bytes an entity.
            mapWidth = in.read();
            mapHeight = in.read();
            tiles = new byte[mapWidth * mapHeight];
            in.readFully(tiles);
            cameraX = (short) in.read();
            cameraY = (short) in.read();
            facing = (short) in.read();
            // The count is a byte read, so at most 255 entities.
            entities = new byte[in.read() * 4];
            in.readFully(entities);
            in.close();
        } catch (Exception e) {
        }
    }

    // Puts the entities that are not gone onto the entity layer
    void refreshEntities() {
        // Rebuilt from scratch each time; if two entities share a tile, the later one shows.
        entityLayer = new byte[tiles.length];
        for (int i = 0; i < entities.length / 4; ++i)
            if ((gone & (1L << i)) == 0)
                entityLayer[entities[i * 4 + 1] * mapWidth + entities[i * 4]] = (byte) (i + 1);
    }

    // Draws frame n of a strip of 16x16 frames
    static void drawFrame(Graphics g, Image im, int n, int x, int y) {
        // The clip leaves only frame n of the shifted strip visible; callers drawing anything else
        // afterwards must reset the clip.
        g.setClip(x, y, 16, 16);
        g.drawImage(im, x - n * 16, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);

        // 地图以队伍为中心
        int x0 = w / 2 - 8 - cameraX * 16, y0 = h / 2 - 8 - cameraY * 16;
        for (int i = 0; i < tiles.length; ++i) {
            int x = x0 + i % mapWidth * 16, y = y0 + i / mapWidth * 16;
            drawFrame(g, GameMidlet.images[0], tiles[i], x, y);
            if (entityLayer[i] != 0)
                drawFrame(g, GameMidlet.images[2], entities[entityLayer[i] * 4 - 2], x, y);
        }
        drawFrame(g, GameMidlet.images[1], facing, w / 2 - 8, h / 2 - 8);

        // 状态栏
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, 16);
        g.drawImage(statusIcon, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.setFont(MenuScreen.font);
        g.drawString("等级" + level[0] + " 生命" + level[1] + " 机会" + actionCount, 18, 2, Graphics.TOP | Graphics.LEFT);

        // 对话框
        if (openText != 0) {
            if (atShop)
                g.drawImage(shopImage, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(0, h - 64, w, 64);
            g.setColor(0xffffff);
            g.drawRect(1, h - 63, w - 3, 61);
            g.setClip(4, h - 60, w - 8, 56);
            // The text is laid out again from its start on every paint; lines below the box are
            // cut by the clip.
            textPos = 0;
            for (int y = h - 60; !isTextFinished((byte) openText); y += MenuScreen.font.getHeight())
                g.drawString(wrapText((byte) openText, w - 8), 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keyCode) {
        // An open text only closes
        if (openText != 0) {
            openText = 0;
            atShop = false;
        } else if (GameMidlet.mapSoftKey(keyCode) != 0) {
            MenuScreen.instance.backScreen = this;
            MenuScreen.instance.refreshStartItem();
            display.setCurrent(MenuScreen.instance);
            return;
        } else {
            int a = getGameAction(keyCode);
            int d = a == UP ? 0 : a == DOWN ? 1 : a == LEFT ? 2 : a == RIGHT ? 3 : -1;
            if (d < 0)
                return;
            // Facing changes even when the step is blocked.
            facing = (short) d;
            int x = cameraX + (d == 2 ? -1 : d == 3 ? 1 : 0), y = cameraY + (d == 0 ? -1 : d == 1 ? 1 : 0);
            if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                int i = y * mapWidth + x;
                // An entity ahead is met instead of stepping; off-map steps do nothing.
                if (entityLayer[i] != 0)
                    meet(entityLayer[i] - 1);
                else if (tiles[i] == 0) {
                    cameraX = (short) x;
                    cameraY = (short) y;
                }
            }
        }
        repaint();
    }

    // The party meets entity e on the tile ahead
    void meet(int e) {
        int kind = entities[e * 4 + 2], value = entities[e * 4 + 3];
        if (kind < 2) { // 人物或商店
            openText = value;
            atShop = kind == 1;
            if (atShop)
                initParty();
        } else if (kind == 2) { // 战斗
            // Each enemy level costs 5 hit points: 10 against a level 1 enemy leaves 5.
            level[1] -= value * 5;
            if (level[1] > 0) {
                // Gone holds one bit per entity in a long, so 64 entities at most.
                gone |= 1L << e;
                ++level[0];
                refreshEntities();
            } else if (--actionCount == 0) {
                GameMidlet.instance.restartGame();
            } else {
                initParty();
                // Reloading puts the party back at the chapter's start; beaten entities stay gone.
                loadStage(chapter);
                refreshEntities();
            }
        } else if (value == 0) { // 最后的出口
            GameMidlet.instance.restartGame();
        } else {
            // A new chapter forgets what was beaten in the last one.
            clearEntities();
            loadStage(value);
            refreshEntities();
        }
    }

    // 保存进度: one record, replaced at each save
    boolean saveGame() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // 30 bytes: int, three shorts, three ints, a long; loadGame reads them in the same
            // order.
            out.writeInt(chapter);
            out.writeShort(cameraX);
            out.writeShort(cameraY);
            out.writeShort(facing);
            out.writeInt(level[0]);
            out.writeInt(level[1]);
            out.writeInt(actionCount);
            out.writeLong(gone);
            byte[] data = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The first record added to a new store gets id 1, which setRecord and loadGame rely
            // on.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 读取进度: false when there is no saved game
    boolean loadGame() {
        try {
            // Without create, a missing store throws and the method returns false.
            RecordStore rs = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // Only these fields are restored; the map and entity layer are not rebuilt here.
            chapter = in.readInt();
            cameraX = in.readShort();
            cameraY = in.readShort();
            facing = in.readShort();
            level[0] = in.readInt();
            level[1] = in.readInt();
            actionCount = in.readInt();
            gone = in.readLong();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
