import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: with auto battle on, an attack plays the battle scene, then resolves. */
public class BattleSceneTest {
    @Test
    public void playersAttackPlaysTheSceneThenAppliesTheDamage() {
        GameCanvas game = Player.newGame();
        assertTrue("auto battle is on by default", GameCanvas.autoBattleEnabled);
        Unit enemy = Player.place(0, 6, 8);
        Unit unit = Player.moveUnit(4, 8, 5, 8);
        Player.press(Player.FIRE);
        Player.waitFor(1);
        assertEquals("the scene shows the hp before the hit", 10, Player.field(game, "enemyHp"));
        Player.waitFor(0);
        // class 6 on class 0: 50 percent; the counter is 55 percent of what is left
        assertEquals(99 - 50 * 99 * 9 / 1000, enemy.hp);
        assertEquals(99 - 55 * enemy.hp * 9 / 1000, unit.hp);
        assertEquals("the scene showed the hp after the hit", (enemy.hp + 9) / 10, Player.field(game, "enemyHp"));
        assertEquals(3, unit.state);
    }

    @Test
    public void enemysAttackPlaysTheSceneAndItsTurnGoesOn() {
        GameCanvas game = Player.newGame();
        Unit bait = Player.place(7, 12, 6);
        Player.endTurn();
        Player.waitFor(1);
        Player.waitFor(0);
        assertTrue("the attack resolved", bait.hp < 99);
        Player.waitFor(109);
        assertTrue(BattleMap.playerTurn);
    }
}
