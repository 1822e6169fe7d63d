import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: ending the turn runs the enemy's whole turn, its recruiting, income and healing. */
public class EnemyTurnTest {
    @Test
    public void endTurnLetsEveryEnemyActThenGivesTheTurnBack() {
        GameCanvas game = Player.newGame();
        GameCanvas.autoBattleEnabled = false;
        BattleMap map = game.battlefield;
        Unit bait = Player.place(7, 12, 6);
        Unit wounded = Player.place(13, 4, 11);
        wounded.hp = 50;
        Unit taker = Player.unitOfType(5);
        Player.endTurn();
        assertTrue(!BattleMap.playerTurn);
        Player.waitFor(109);
        Player.waitFor(0);

        assertTrue(BattleMap.playerTurn);
        assertTrue("the enemy next to it attacked", bait.hp < 99);
        while (taker.state == 4) {
            // the last enemy unit may still be walking as the banner closes
            Player.nextFrame();
        }
        assertEquals("the building taker took the free barracks", 8, map.findMarkerAt(13, 11).kind);
        assertEquals(13, taker.x);
        assertEquals(11, taker.y);
        assertEquals("the enemy's headquarters is guarded", 2, map.findUnitAt(17, 7).type);
        assertEquals("the enemy recruits at its empty barracks", 6, map.findUnitAt(16, 9).type);
        assertEquals(2500 - 250, GameCanvas.gold[1]);
        assertEquals("income: 500 for each of the player's three buildings", 2500 + 1500, GameCanvas.gold[0]);
        // healed on the player's village as the enemy's turn ends, and again as the banner closes
        assertEquals(90, wounded.hp);
        assertEquals(5, bait.state);
        assertEquals(1, GameCanvas.commanderLevel);
    }
}
