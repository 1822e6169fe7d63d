/**
 * A map marker: a headquarters, village or barracks. kind shares the layer-1 numbering (0 and 1
 * are the two headquarters), x is the column and y the row.
 */
public final class Action {
    public int kind;
    public int x;
    public int y;

    public Action(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
