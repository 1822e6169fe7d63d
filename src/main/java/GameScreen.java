import javax.microedition.lcdui.Command;

/**
 * The screen that task listeners report to. Their caller hands it in.
 */
interface GameScreen {
    void addCommand(Command command);

    void showError(Exception e);

    void reportError(Exception e);

    void beginTask();

    void endTask();
}
