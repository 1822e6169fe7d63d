import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first startApp creates the one GameCanvas and starts its loop;
 * destroyApp ends the MIDlet.
 */
public final class CMidlet extends MIDlet {
    public static CMidlet instance;
    private GameCanvas canvas;

    public CMidlet() {
        instance = this;
    }

    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            this.canvas.start2();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
