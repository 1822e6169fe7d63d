/*
 * Checks that with auto battle on each attack passes through screen 1, the battle scene, before
 * screen 0 returns. The player's attack is checked by reading the scene's private fields and then
 * the damage. The enemy's attack is checked by waiting for the scene, then the turn banner, then
 * the player's turn, in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: with auto battle on, an attack plays the battle scene, then resolves. */
public class BattleSceneTest {
    @Test
    public void playersAttackPlaysTheSceneThenAppliesTheDamage() {
        GameCanvas game = Player.newGame();
        assertTrue("auto battle is on by default", GameCanvas.autoBattleEnabled);
        Unit enemy = Player.place(0, 6, 5);
        enemy.hp = 60;
        Unit unit = Player.moveUnit(4, 6, 5, 5);
        Player.press(Player.FIRE);
        Player.waitFor(1);
        // The scene places a unit at index 13 minus its type, on either side.
        assertEquals("the attacker on the player's side", 13 - unit.type, Player.field(game, "playerUnitIndex"));
        assertEquals("the target on the enemy's side", 13 - enemy.type, Player.field(game, "enemyUnitIndex"));
        assertEquals("the enemy's box shows the target's hp before the hit", 7, Player.field(game, "enemyHp"));
        Player.waitFor(0);
        // class 0 on class 0: 55 percent, and so is the counter on what is left
        assertEquals(60 - 55 * 99 * 9 / 1000, enemy.hp);
        // With the enemy on 60 - 49 = 11, the counter is 55*11*9/1000 = 5, so the attacker ends on
        // 94.
        assertEquals(99 - 55 * enemy.hp * 9 / 1000, unit.hp);
        // The enemy's box now reads (11+9)/10 = 2.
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
