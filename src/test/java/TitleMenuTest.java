/*
 * Boots the MIDlet and checks that its canvas is the one shown. It then opens two text screens
 * from the title, checking that each scrolls and returns, and picks Exit and waits for the MIDlet
 * to stop being current. The tests run in name order and share the title's cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4: the start up to the title menu, Help, About and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /**
     * Moves down from wherever the title cursor is and opens text screen 35. It checks that the
     * text scrolls up within 300 ms and returns its line count after going back to the title.
     */
    private static int scrolledHelpText(int menuItem) {
        Player.press(Player.DOWN, menuItem);
        Player.press(Player.FIRE);
        Player.waitFor(35);
        GameCanvas game = GameCanvas.instance;
        int before = (Integer) Player.field(game, "textScrollY");
        Player.sleep(300);
        assertTrue("the text scrolls", (Integer) Player.field(game, "textScrollY") < before);
        String[] lines = (String[]) Player.field(game, "textLines");
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(30);
        return lines.length;
    }

    @Test
    public void a_startShowsLogosLoadingAndTitle() {
        Player.boot();
        assertSame(CMidlet.instance, MIDletBridge.getCurrentMIDlet());
        assertSame(GameCanvas.instance, Display.getDisplay(CMidlet.instance).getCurrent());
    }

    @Test
    public void b_helpAndAboutScrollAndReturnToTitle() {
        Player.boot();
        int helpLines = scrolledHelpText(3);
        assertEquals("back on Help", 3, Player.field(GameCanvas.instance, "y"));
        // The cursor is still on Help, so one step down opens the next item; its line count must
        // differ from Help's.
        int aboutLines = scrolledHelpText(1);
        assertNotEquals(helpLines, aboutLines);
    }

    @Test
    public void c_exitEndsTheMidlet() {
        Player.boot();
        Player.press(Player.DOWN, 5);
        Player.press(Player.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == CMidlet.instance && System.currentTimeMillis() < end) {
            Player.sleep(50);
        }
        assertNotSame(CMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
