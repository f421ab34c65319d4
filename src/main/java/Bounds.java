class Bounds {
    public int x;
    public int y;
    public int height;
    public int width;

    public Bounds(int x, int y, int height, int width) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
    }
}
