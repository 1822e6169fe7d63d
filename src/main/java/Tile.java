public final class Tile {
    public int cost;
    public int x;
    public int y;
    public Tile next;

    public Tile() {
        this.cost = 0;
    }

    /**
     * Compares only x and y; cost and next are ignored.
     */
    public final boolean samePosition(Tile other) {
        if (other.x == this.x && other.y == this.y) {
            return true;
        }
        return false;
    }

    public Tile(int x, int y) {
        this.cost = 0;
        this.x = x;
        this.y = y;
    }
}
