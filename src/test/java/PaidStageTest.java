/*
 * Clears stage 2 with a paid answer from the emulated SMS connection and presses key 1 on screen
 * 25. It then checks the message sent, the record stored and that the game moves on to stage 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 19 with a paid answer, which only this test sets: key 1 unlocks stage 3. */
public class PaidStageTest {
    @Test
    public void keyOneUnlocksStageThreeWhenTheSmsGoesThrough() throws Exception {
        // It is static, and nothing here resets it.
        Connection.paid = true;
        Player.continueFromStage(2);
        Player.takeEnemyHeadquarters();
        Player.press(Player.FIRE);
        Player.waitFor(25);
        Player.press('1');
        Player.waitFor(26);
        assertEquals("sms://12345", Connection.sent.getAddress());
        RecordStore store = RecordStore.openRecordStore("msg", false);
        // Record 4 of the record store named msg holds these three bytes once the send has gone
        // through.
        assertArrayEquals(new byte[] {1, 0, 0}, store.getRecord(4));
        store.closeRecordStore();
        Player.press(Player.FIRE);
        Player.waitFor(110);
        assertEquals(3, Player.field(GameCanvas.instance, "stageIndex"));
    }
}
