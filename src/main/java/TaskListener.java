/**
 * Callbacks for a task's start, its successful end and its failure.
 */
interface TaskListener {
    void onComplete();

    void onBegin();

    void onFailure(Exception e);
}
