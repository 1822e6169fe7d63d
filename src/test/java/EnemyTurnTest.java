import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        assertEquals(1, GameCanvas.turnCount);
    }

    @Test
    public void anEnemyWithNothingInReachWalksTheCheapestWayTowardTheNearestUnit() {
        Player.newGame();
        Unit walker = Player.lastOfItsSide(0);
        Player.lastOfItsSide(7);
        Player.place(0, 7, 3);
        Player.place(7, 6, 10);
        Player.endTurn();
        Player.waitFor(109);
        Player.waitFor(0);
        while (walker.state == 4) {
            Player.nextFrame();
        }
        // four move points: round the forest at (7,6), which costs two, it gets one step nearer
        assertEquals(6, walker.x);
        assertEquals(6, walker.y);
    }

    @Test
    public void buildingsInReachAreListedHeadquartersFirstThenBarracksThenVillages() {
        Player.newGame();
        Unit unit = Player.place(0, 15, 7);
        unit.refreshReach();
        Vector targets = unit.getTargets(GameCanvas.instance.battlefield.markers, false);
        assertEquals(1, ((int[]) targets.elementAt(0))[2]);
        assertEquals(8, ((int[]) targets.elementAt(1))[2]);
        assertEquals(4, ((int[]) targets.elementAt(2))[2]);
    }
}
