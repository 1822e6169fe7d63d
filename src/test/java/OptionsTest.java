/*
 * Toggles both options, from the title and from game menu 104, and checks that each returns to
 * where it was opened. It then hides the canvas behind a form to check that the loop stops
 * counting frames until the canvas is shown again. The tests run in name order: the second undoes
 * the first's toggles, and the third starts in the menu the second leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 21 and 25: the options, from the title and from menu 104, and the pause while hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @Test
    public void a_optionsFromTheTitleToggleSoundAndAutoBattle() {
        Player.boot();
        // The third title item opens screen 112, with sound first and auto battle second.
        Player.press(Player.DOWN, 2);
        Player.press(Player.FIRE);
        Player.waitFor(112);
        Player.press(Player.FIRE);
        assertFalse("sound off", (Boolean) Player.field(GameCanvas.class, "soundEnabled"));
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        assertFalse("auto battle off", GameCanvas.autoBattleEnabled);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(30);
        assertEquals("back on Options", 2, Player.field(GameCanvas.instance, "y"));
    }

    @Test
    public void b_optionsFromTheGameMenuReturnToIt() {
        // Brings the title cursor back to the first item, which newGame's fire picks.
        Player.press(Player.UP, 2);
        Player.newGame();
        Player.openGameMenu();
        Player.press(Player.DOWN, 2);
        Player.press(Player.FIRE);
        Player.waitFor(112);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        // Toggled again, both settings are back on for the tests that follow.
        assertTrue(GameCanvas.autoBattleEnabled);
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        assertTrue((Boolean) Player.field(GameCanvas.class, "soundEnabled"));
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(104);
    }

    @Test
    public void c_hidingTheGamePausesItsLoopUntilItIsShownAgain() {
        GameCanvas game = GameCanvas.instance;
        Display display = Display.getDisplay(CMidlet.instance);
        display.setCurrent(new Form("call"));
        Player.sleep(300);
        assertTrue(game.paused);
        // With the canvas hidden, the frame counter reads the same 300 ms apart.
        Object frame = Player.field(GameCanvas.class, "frameCounter");
        Player.sleep(300);
        assertEquals(frame, Player.field(GameCanvas.class, "frameCounter"));
        display.setCurrent(game);
        Player.sleep(300);
        assertFalse(game.paused);
        Player.nextFrame();
        // Once shown again, frames run; the right soft key then leaves menu 104 for the map.
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(0);
    }
}
