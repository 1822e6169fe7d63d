/*
 * Feeds begin, complete and failure to a ChainedTask, with and without a CommandTask chained after
 * it. It compares the calls a recording GameScreen gets, in order.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the task listeners report to the GameScreen their caller hands in. */
public class TaskListenerTest {
    /** Writes down each call the listeners make, in order. */
    private static final class Screen implements GameScreen {
        /**
         * Each call appends one space-ended word, so the expected strings below give both which
         * calls came and their order.
         */
        final StringBuffer calls = new StringBuffer();

        public void addCommand(Command command) {
            this.calls.append("add:").append(command.getLabel()).append(' ');
        }

        public void showError(Exception e) {
            this.calls.append("show:").append(e.getMessage()).append(' ');
        }

        public void reportError(Exception e) {
            this.calls.append("report:").append(e.getMessage()).append(' ');
        }

        public void beginTask() {
            this.calls.append("begin ");
        }

        public void endTask() {
            this.calls.append("end ");
        }
    }

    /** A Command needs the emulated device, which the running MIDlet brings. */
    @BeforeClass
    public static void boot() {
        Player.boot();
    }

    @Test
    public void chainedTaskWithNextListenerEndsTheTaskBeforeForwarding() {
        Screen screen = new Screen();
        LabelledCommand command = new LabelledCommand("tip", "Save", Command.SCREEN, 1);
        // The CommandTask shares the screen, so its calls land in the same record.
        TaskListener task = new ChainedTask(screen, new CommandTask(screen, command));
        task.onBegin();
        task.onComplete();
        task.onFailure(new Exception("lost"));
        // With a next listener, complete ends the task and then adds the command, and failure ends
        // it and then shows the error.
        assertEquals("begin end add:Save end show:lost ", screen.calls.toString());
    }

    @Test
    public void chainedTaskAloneReportsItsFailure() {
        Screen screen = new Screen();
        TaskListener task = new ChainedTask(screen, null);
        task.onBegin();
        task.onComplete();
        task.onFailure(new Exception("lost"));
        // Alone, failure ends the task and reports the error rather than showing it.
        assertEquals("begin end end report:lost ", screen.calls.toString());
    }
}
