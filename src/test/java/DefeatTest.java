/*
 * Runs three endings in name order, each waiting for its own screen and then pressing fire to
 * reach the title, screen 30. They are defeat by losing the last unit, defeat by losing the
 * headquarters, and the ending after the last stage.
 */
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20 and 18's end: defeat returns to the title; winning the last stage shows the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
    @Test
    public void a_losingTheLastPlayerUnitShowsDefeat() {
        Player.newGame();
        GameCanvas.autoBattleEnabled = false;
        // The player keeps a single unit, on 5 hp, for the counter to finish.
        Player.lastOfItsSide(7).hp = 5;
        Player.place(0, 6, 6);
        Player.moveUnit(4, 6, 5, 6);
        Player.press(Player.FIRE);
        Player.waitFor(107);
        Player.press(Player.FIRE);
        Player.waitFor(30);
    }

    @Test
    public void b_theEnemyTakingTheHeadquartersShowsDefeat() {
        GameCanvas game = Player.newGame();
        // Type 5 is the unit that takes buildings; placed here, it takes the player's headquarters
        // on the enemy's turn.
        Player.place(5, 1, 7);
        Player.endTurn();
        Player.waitFor(107);
        Player.sleep(1000);
        assertTrue("the defeat banner plays on, entered once", game.attackFrame > 5);
        Player.press(Player.FIRE);
        Player.waitFor(30);
    }

    @Test
    public void c_winningTheLastStageShowsTheEndingThenTheTitle() throws Exception {
        // Stage 8 is the last, so taking its headquarters leads on to the ending, screen 108.
        Player.continueFromStage(8);
        Player.takeEnemyHeadquarters();
        Player.press(Player.FIRE);
        Player.waitFor(108);
        Player.press(Player.FIRE);
        Player.waitFor(30);
    }
}
