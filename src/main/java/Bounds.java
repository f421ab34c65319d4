/**
 * Stores a region as a start point x, y and an end point endX, endY.
 */
class Bounds {
    public int x;
    public int y;
    public int endX;
    public int endY;

    public Bounds(int x, int y, int endX, int endY) {
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
    }
}
