/*
 * Drives the game through Player's helpers over three stages; the tests run in name order because
 * stageIndex climbs from 1 to 3 across them, each continuing from the stage the one before won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 18 and 19: won stages lead on; stage 3 asks for the SMS unlock, which the host does not send. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryTest {
    @Test
    public void a_takingTheEnemyHeadquartersWinsAndFireOpensTheNextStory() throws Exception {
        GameCanvas game = Player.newGame();
        Player.takeEnemyHeadquarters();
        Player.press(Player.FIRE);
        Player.waitFor(110);
        assertEquals(1, Player.field(game, "stageIndex"));
        RecordStore store = RecordStore.openRecordStore("dgt", false);
        // Byte 3 of record 3 in the "dgt" store holds the stage reached; opening with false needs
        // the store to exist already.
        assertEquals("the stage reached is kept for the next start", 1, store.getRecord(3)[3]);
        store.closeRecordStore();
    }

    @Test
    public void b_losingTheLastEnemyUnitWinsToo() {
        GameCanvas game = Player.throughStory();
        // With auto battle off, only the scripted attack below can remove the last enemy.
        GameCanvas.autoBattleEnabled = false;
        Unit enemy = Player.lastOfItsSide(0);
        Player.place(0, 6, 6).hp = 10;
        Player.moveUnit(4, 6, 5, 6);
        Player.press(Player.FIRE);
        Player.waitFor(106);
        assertFalse(game.battlefield.units.contains(enemy));
        Player.press(Player.FIRE);
        Player.waitFor(110);
        assertEquals(2, Player.field(game, "stageIndex"));
    }

    @Test
    public void c_stageThreeStaysLockedUnpaidAndKeyZeroExits() {
        GameCanvas game = Player.throughStory();
        Player.takeEnemyHeadquarters();
        Player.press(Player.FIRE);
        Player.waitFor(25);
        assertEquals(3, Player.field(game, "stageIndex"));
        Player.press('1');
        Player.press(Player.FIRE);
        // The screen stays at state 25 because the test sms Connection answers unpaid, since no
        // test sets paid.
        assertEquals("the SMS was not sent", 25, GameCanvas.screenState);
        assertEquals(false, Player.field(GameCanvas.class, "stage3Unlocked"));
        Player.press('0');
        Player.sleep(1000);
        // The one-second sleep gives the exit time; afterwards the emulator's current MIDlet is no
        // longer this game.
        assertNotSame(CMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
