/**
 * Wraps another TaskListener so each begin, completion and failure first calls beginTask or
 * endTask on the GameScreen and then forwards to the next listener. With no next listener,
 * onFailure hands the exception to reportError.
 */
final class ChainedTask implements TaskListener {
    private final GameScreen canvas;
    private final TaskListener next;

    public ChainedTask(GameScreen canvas, TaskListener next) {
        this.canvas = canvas;
        this.next = next;
    }

    public final void onComplete() {
        this.canvas.endTask();
        if (this.next != null) {
            this.next.onComplete();
        }
    }

    public final void onFailure(Exception e) {
        this.canvas.endTask();
        if (this.next != null) {
            this.next.onFailure(e);
        } else {
            this.canvas.reportError(e);
        }
    }

    public final void onBegin() {
        this.canvas.beginTask();
        if (this.next != null) {
            this.next.onBegin();
        }
    }
}
