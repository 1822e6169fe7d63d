public final class Tile {
    public int kind;
    public int x;
    public int y;
    public Tile next;

    public Tile() {
        this.kind = 0;
    }

    /**
     * Compares only x and y; kind and next are ignored.
     */
    public final boolean samePosition(Tile other) {
        if (other.x == this.x && other.y == this.y) {
            return true;
        }
        return false;
    }

    public Tile(int x, int y) {
        this.kind = 0;
        this.x = x;
        this.y = y;
    }
}
