/*
 * Drives the player's building actions through the keys. A unit walks onto a free village and
 * occupies it. Then the player recruits at the barracks at (3,9) through screen 103, once with
 * enough gold and once with too little.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 12 and 13: occupying a building and recruiting at the player's barracks. */
public class BuildingTest {
    @Test
    public void occupyMakesAFreeVillageThePlayers() {
        GameCanvas game = Player.newGame();
        Unit unit = Player.moveUnit(5, 7, 6, 4);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        Action village = game.battlefield.findMarkerAt(6, 4);
        assertEquals(3, village.kind);
        // Layer 1 is indexed by row, then column, so this is the cell at (6,4), holding the same
        // kind as its marker.
        assertEquals(3, game.battlefield.layers[1][4][6]);
        assertEquals(3, unit.state);
    }

    @Test
    public void recruitPaysForTheUnitAndTooLittleGoldBuysNothing() {
        GameCanvas game = Player.newGame();
        int units = game.battlefield.units.size();
        Player.cursorTo(3, 9);
        Player.press(Player.FIRE);
        Player.waitFor(103);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        // the second item is type 12, class 5, which costs 200
        assertEquals(2500 - 200, GameCanvas.gold[0]);
        Unit recruit = game.battlefield.findUnitAt(3, 9);
        assertEquals(12, recruit.type);
        assertEquals("a recruit waits for the next turn", 3, recruit.state);
        assertEquals(units + 1, game.battlefield.units.size());

        // Taking the recruit away brings the unit count back and clears the barracks cell for the
        // second try.
        game.battlefield.units.removeElement(recruit);
        GameCanvas.gold[0] = 250;
        // Fire with no arrow picks the first item, which 250 gold does not pay for.
        Player.press(Player.FIRE);
        Player.waitFor(103);
        Player.press(Player.FIRE);
        Player.waitFor(0);
        assertEquals(250, GameCanvas.gold[0]);
        assertEquals(units, game.battlefield.units.size());
    }
}
