/*
 * Runs stage 0 through the map's controls in name order, each test going on from where the one
 * before left the shared GameCanvas. It covers cursor, camera and terrain, the next-unit key,
 * walking and standing by, cancelling from menu 102 and the mission screen. The last two tests
 * start fresh games to check reach around a wall and an enemy, and a class one unit's attack
 * range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 to 9, 14 and 16 on stage 0: new game, cursor and HUD, moving, the action menu, next unit, mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @Test
    public void a_newGameLoadsStageZeroAndGivesThePlayerTheTurn() {
        GameCanvas game = Player.newGame();
        BattleMap map = game.battlefield;
        assertEquals(20, map.mapWidth);
        assertEquals(8, map.units.size());
        // Six markers besides the two headquarters.
        assertEquals(6 + 2, map.markers.size());
        assertTrue(BattleMap.playerTurn);
        assertEquals(2500, GameCanvas.gold[0]);
        // the turn starts on the first unit of the player's
        assertEquals(9, map.findUnitAt(game.cursorCol, game.cursorRow).type);
    }

    @Test
    public void b_arrowsMoveCursorAndCameraOverTerrain() {
        GameCanvas game = GameCanvas.instance;
        BattleMap map = game.battlefield;
        Player.cursorTo(7, 6);
        // forest: terrain row 4, defence 2, as the HUD shows it
        assertEquals(4, map.terrainCost(game.cursorCol, game.cursorRow));
        assertEquals(2, Unit.terrainCost[map.terrainCost(7, 6)][0]);
        Player.cursorTo(19, 13);
        Player.nextFrame();
        // The camera stops at 20 columns times 24 less the 240-wide device screen: 480 - 240 =
        // 240.
        assertEquals(20 * 24 - 240, map.cameraX);
        assertTrue(map.cameraY > 0);
        Player.press(Player.RIGHT);
        assertEquals("the cursor stops at the edge", 19, game.cursorCol);
    }

    @Test
    public void c_nextUnitKeyScrollsToAReadyUnit() {
        GameCanvas game = GameCanvas.instance;
        BattleMap map = game.battlefield;
        // The pound key puts the cursor on a ready player unit, and the camera then scrolls back
        // to it over several frames.
        Player.press(Player.POUND);
        Unit next = map.findUnitAt(game.cursorCol, game.cursorRow);
        assertEquals(9, next.type);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s while the camera scrolls back to the left edge.
        while (map.cameraX > 0 && System.currentTimeMillis() < end) {
            Player.sleep(20);
        }
        assertEquals(0, map.cameraX);
    }

    @Test
    public void d_unitWalksItsPathAndStandsBy() {
        GameCanvas game = GameCanvas.instance;
        BattleMap map = game.battlefield;
        Player.cursorTo(3, 5);
        Player.press(Player.FIRE);
        // Selecting shows the reach; the right soft key then drops the selection.
        assertNotNull("its reach is shown", map.highlightCells);
        Player.press(Player.SOFT_RIGHT);
        assertNull("right soft key drops it", map.selectedUnit);
        Unit unit = Player.moveUnit(3, 5, 5, 4);
        assertEquals(5, unit.x);
        assertEquals(4, unit.y);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        assertEquals("standby ends its turn", 3, unit.state);
        Player.press(Player.FIRE);
        assertNull("a unit that has acted cannot be picked", map.selectedUnit);
    }

    @Test
    public void e_rightSoftKeyInTheActionMenuPutsTheUnitBack() {
        // Leaves the unit in menu 102 at (6,9); the right soft key there walks it back to (4,8)
        // and leaves it ready, state 5.
        Unit unit = Player.moveUnit(4, 8, 6, 9);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(0);
        assertEquals(4, unit.x);
        assertEquals(8, unit.y);
        assertEquals(5, unit.state);
    }

    @Test
    public void f_missionShowsTheStoryAndFireReturns() {
        // The second item of menu 104 opens the mission story, screen 89; fire closes it back to
        // the map.
        Player.openGameMenu();
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitFor(89);
        Player.press(Player.FIRE);
        Player.waitFor(0);
    }

    @Test
    public void g_reachStopsAtBlockedTerrainAndEnemyHeldCells() {
        // A fresh game, with the player's type 7 unit and an enemy of type 0 placed one row above
        // it.
        GameCanvas game = Player.newGame();
        BattleMap map = game.battlefield;
        Unit unit = Player.place(7, 9, 10);
        Player.place(0, 9, 9);
        Player.cursorTo(9, 10);
        Player.press(Player.FIRE);
        assertTrue(reaches(map, 8, 10));
        assertTrue("around the wall, four steps", reaches(map, 11, 12));
        assertTrue("around the enemy, four steps", reaches(map, 9, 8));
        assertTrue("the wall blocks", !reaches(map, 10, 10));
        assertTrue("the enemy blocks", !reaches(map, 9, 9));
        assertTrue("five steps is too far", !reaches(map, 11, 11));
        // Fire on a cell outside the reach leaves the unit in place and the map on screen 0.
        Player.cursorTo(10, 10);
        Player.press(Player.FIRE);
        Player.sleep(300);
        assertEquals("fire off the path does not move it", 9, unit.x);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void h_aClassOneUnitShowsItsAttackRangeFiveTilesEveryWay() {
        GameCanvas game = Player.newGame();
        // Turning the type 7 unit into type 8 gives a class one unit for the range check.
        Player.unitOfType(7).type = 8;
        Player.moveUnit(4, 6, 5, 6);
        assertTrue(lists(game.actionList, 0, 6));
        assertTrue(lists(game.actionList, 10, 6));
        assertTrue(lists(game.actionList, 5, 1));
        assertTrue(lists(game.actionList, 5, 11));
        assertTrue("two is too near", !lists(game.actionList, 7, 6));
        // The right soft key puts the unit back, so the map returns to screen 0.
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(0);
    }

    /**
     * Whether a list of arrays that start with column, then row, holds the cell.
     */
    private static boolean lists(java.util.Vector tiles, int col, int row) {
        for (int i = 0; i < tiles.size(); i++) {
            if (((int[]) tiles.elementAt(i))[0] == col && ((int[]) tiles.elementAt(i))[1] == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the highlighted reach holds the cell; each entry starts with column, then row.
     */
    private static boolean reaches(BattleMap map, int col, int row) {
        for (int i = 0; i < map.highlightCells.length; i++) {
            if (map.highlightCells[i][0] == col && map.highlightCells[i][1] == row) {
                return true;
            }
        }
        return false;
    }
}
