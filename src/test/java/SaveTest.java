/*
 * Checks Continue from the title, first with nothing saved, where it opens stage 0 with its 8
 * units. It then checks Continue after Save from menu 104, where it must restore an occupied
 * village and the unit on it, gold, turn count and the auto battle setting. The tests run in name
 * order, and the first leaves the title for the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22 and 23: Save, quit to the title, Continue; and Continue with nothing saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @Test
    public void a_continueWithNothingSavedOpensStageZero() {
        Player.boot();
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        assertEquals(0, Player.field(GameCanvas.instance, "stageIndex"));
        assertEquals(8, GameCanvas.instance.battlefield.units.size());
        Player.quitToTitle();
    }

    @Test
    public void b_continueRestoresWhatSaveWrote() {
        GameCanvas game = Player.newGame();
        BattleMap map = game.battlefield;
        GameCanvas.autoBattleEnabled = false;
        Unit walker = Player.moveUnit(5, 7, 6, 4);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        // These values differ from a new stage 0 game, so a restore can be told apart from a fresh
        // start.
        walker.hp = 42;
        GameCanvas.gold[0] = 1234;
        GameCanvas.turnCount = 3;
        Player.openGameMenu();
        // The fourth item of menu 104 saves and stays on the menu.
        Player.press(Player.DOWN, 3);
        Player.press(Player.FIRE);
        Player.waitFor(104);

        // Down once more reaches the last item, which goes back to the title.
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitFor(30);
        // Set against the saved values, so the asserts below pass only if Continue reads them
        // back.
        GameCanvas.autoBattleEnabled = true;
        GameCanvas.gold[0] = 0;
        Player.boot();
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        Unit restored = map.findUnitAt(6, 4);
        assertEquals(12, restored.type);
        assertEquals(42, restored.hp);
        assertEquals(3, restored.state);
        assertEquals(8, map.units.size());
        assertEquals("the occupied village", 3, map.findMarkerAt(6, 4).kind);
        assertEquals(3, map.layers[1][4][6]);
        assertEquals(1234, GameCanvas.gold[0]);
        assertEquals(3, GameCanvas.turnCount);
        assertFalse("the saved setting", GameCanvas.autoBattleEnabled);
        assertTrue(BattleMap.playerTurn);
    }
}
