/*
 * Task listener that adds its Command to the GameScreen when the task completes and shows the
 * error on failure; onBegin does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandTask implements TaskListener {
    private final GameScreen canvas;
    private final Command command;

    public CommandTask(GameScreen canvas, Command command) {
        this.canvas = canvas;
        this.command = command;
    }

    public final void onComplete() {
        this.canvas.addCommand(this.command);
    }

    public final void onBegin() {
    }

    public final void onFailure(Exception e) {
        this.canvas.showError(e);
    }
}
