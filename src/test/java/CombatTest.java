/*
 * Plays the player's attacks with auto battle off, so each resolves straight back to screen 0, and
 * checks the hp that results. The cases are a melee hit with its counter, a ranged hit without
 * one, and a choice between two targets where the weaker one dies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 11 with auto battle off: attacks by the tables, the counter, choosing a target, death. */
public class CombatTest {
    @BeforeClass
    public static void autoBattleOff() {
        // The setting is static, so it holds for every test in the class once the game has booted.
        Player.boot();
        GameCanvas.autoBattleEnabled = false;
    }

    @Test
    public void attackHitsTheTargetAndTakesTheCounter() {
        GameCanvas game = Player.newGame();
        Unit enemy = Player.place(0, 6, 6);
        Unit unit = Player.moveUnit(4, 6, 5, 6);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        // class 0 on class 0: 55 percent, plain ground defence 1
        assertEquals(99 - 55 * 99 * 9 / 1000, enemy.hp);
        // The counter on what is left is 55*50*9/1000 = 24, leaving the attacker 75.
        assertEquals(99 - 55 * enemy.hp * 9 / 1000, unit.hp);
        assertEquals(3, unit.state);
        assertEquals(null, game.battlefield.selectedUnit);
    }

    @Test
    public void rangedAttackTakesNoCounter() {
        Player.newGame();
        Unit enemy = Player.place(5, 3, 3);
        Unit unit = Player.moveUnit(3, 5, 3, 5);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        // 65*99*9/1000 = 57, so the target keeps 42.
        assertEquals(99 - 65 * 99 * 9 / 1000, enemy.hp);
        assertEquals(99, unit.hp);
    }

    @Test
    public void twoTargetsAreChosenWithArrowsAndTheOneAtZeroHpDies() {
        GameCanvas game = Player.newGame();
        Unit first = Player.place(2, 6, 7);
        Unit second = Player.place(1, 5, 8);
        second.hp = 10;
        Player.moveUnit(5, 7, 5, 7);
        Player.press(Player.FIRE);
        // On screen 8 the arrows pick a target, starting on the first.
        Player.waitFor(8);
        assertEquals(first.x, game.moveFromCol);
        Player.press(Player.DOWN);
        assertEquals(second.y, game.moveFromRow);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        // Gives the map time to take the dead unit off.
        Player.sleep(500);
        assertFalse("the dead unit leaves the map", game.battlefield.units.contains(second));
        assertEquals(99, first.hp);
        assertTrue(game.battlefield.units.contains(first));
    }
}
