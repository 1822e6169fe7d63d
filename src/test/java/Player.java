import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet in-process once per test JVM, as the host does, and presses keys on it as a
 * player would.
 */
final class Player {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int POUND = 35;

    private Player() {
    }

    /** Starts the MIDlet the first time and waits for the title menu. */
    static GameCanvas boot() {
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "CMidlet"});
        }
        waitFor(30);
        while (GameCanvas.timer > 0) {
            // the title takes keys once its timer has run out
            nextFrame();
        }
        return GameCanvas.instance;
    }

    /** Holds the key for one frame of the game loop and lets one more frame pass after it. */
    static void press(int code) {
        GameCanvas.instance.keyPressed(code);
        nextFrame();
        GameCanvas.instance.keyReleased(code);
        nextFrame();
    }

    static void nextFrame() {
        Object start = field(GameCanvas.class, "frameCounter");
        long end = System.currentTimeMillis() + 5000;
        while (start.equals(field(GameCanvas.class, "frameCounter")) && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** From the title or the map, starts stage 0 and plays through its story and dialogue. */
    static GameCanvas newGame() {
        if (GameCanvas.instance != null && GameCanvas.screenState != 30) {
            quitToTitle();
        }
        boot();
        press(FIRE);
        return throughStory();
    }

    /** From the stage's story through its dialogue and turn banner to the map. */
    static GameCanvas throughStory() {
        waitFor(110);
        press(FIRE);
        waitFor(114);
        while (GameCanvas.screenState == 114) {
            press(FIRE);
        }
        waitFor(109);
        press(FIRE);
        waitFor(0);
        return GameCanvas.instance;
    }

    /** Fire on an empty cell with no building opens menu 104. */
    static void openGameMenu() {
        cursorTo(0, 0);
        press(FIRE);
        waitFor(104);
    }

    /** Menu 104, first item: the enemy's turn. */
    static void endTurn() {
        openGameMenu();
        press(FIRE);
    }

    /** Menu 104, last item: back to the title. */
    static void quitToTitle() {
        press(SOFT_RIGHT);
        openGameMenu();
        press(UP);
        press(FIRE);
        waitFor(30);
    }

    /** Moves the map cursor with the arrow keys, columns first. */
    static void cursorTo(int col, int row) {
        GameCanvas game = GameCanvas.instance;
        while (game.cursorCol != col) {
            press(game.cursorCol < col ? RIGHT : LEFT);
        }
        while (game.cursorRow != row) {
            press(game.cursorRow < row ? DOWN : UP);
        }
    }

    /** Fire on the unit at (col, row), arrows to (toCol, toRow), fire again: the walk ends in menu 102. */
    static Unit moveUnit(int col, int row, int toCol, int toRow) {
        Unit unit = GameCanvas.instance.battlefield.findUnitAt(col, row);
        cursorTo(col, row);
        press(FIRE);
        cursorTo(toCol, toRow);
        press(FIRE);
        waitFor(102);
        return unit;
    }

    /** A unit of the player's that takes buildings walks onto the enemy's headquarters and occupies it. */
    static void takeEnemyHeadquarters() {
        place(12, 17, 8);
        moveUnit(17, 8, 17, 7);
        press(FIRE);
        waitFor(106);
    }

    /** Leaves only the first unit of that type on its side of the map. */
    static Unit lastOfItsSide(int type) {
        Unit last = unitOfType(type);
        for (int i = GameCanvas.instance.battlefield.units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) GameCanvas.instance.battlefield.units.elementAt(i);
            if (unit != last && (unit.type > 6) == (type > 6)) {
                GameCanvas.instance.battlefield.units.removeElementAt(i);
            }
        }
        return last;
    }

    /** Writes a saved game's settings (sound, music, auto battle, stage) as Save does, and picks Continue. */
    static void continueFromStage(int stage) throws Exception {
        boot();
        RecordStore store = RecordStore.openRecordStore("dgt", true);
        while (store.getNumRecords() < 2) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(2, new byte[] {1, 1, 0, (byte) stage}, 0, 4);
        store.closeRecordStore();
        press(DOWN);
        press(FIRE);
        waitFor(0);
    }

    /** The first unit of that type on the map. */
    static Unit unitOfType(int type) {
        for (int i = 0; i < GameCanvas.instance.battlefield.units.size(); i++) {
            Unit unit = (Unit) GameCanvas.instance.battlefield.units.elementAt(i);
            if (unit.type == type) {
                return unit;
            }
        }
        return null;
    }

    /** Puts a unit on a cell, to set up a board. */
    static Unit place(int type, int col, int row) {
        Unit unit = unitOfType(type);
        unit.x = col;
        unit.y = row;
        return unit;
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Waits up to 20 s for the screen, failing with the screen seen last. */
    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.screenState != screen && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals("screen", screen, GameCanvas.screenState);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field of the game, for what a player reads off the screen. */
    static Object field(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
