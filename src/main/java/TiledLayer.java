import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells drawn from a single tile-set image. Each cell holds a
 * 1-based index into the tile set; 0 leaves the cell empty.
 */

public class TiledLayer {
    int offsetX;
    int offsetY;
    int cellWidth;          // width of a cell in the tile set
    int cellHeight;         // height of a cell in the tile set
    int columnsInTileSet;   // number of columns of cells in the tile set
    int rowsInTileSet;      // number of rows of cells in the tile set
    boolean visible = true; // visible attribute
    public Image tileSetImage; // image used to draw the cells in the tile set
    int columns;    // columns in our layer map
    int rows;       // rows in our layer map
    byte cells[];   // the table of cells.
    int viewWidth;   // width in pixels of the area to draw
    int viewHeight;  // height in pixels of the area to draw

    public TiledLayer(int columns, int rows, Image tileSetImage, int cellWidth, int cellHeight, byte cells[], int viewWidth, int viewHeight) {
        this.tileSetImage = tileSetImage;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        // Integer division, so leftover pixels at the right or bottom edge of the image never
        // become tiles.
        columnsInTileSet = tileSetImage.getWidth() / cellWidth;
        rowsInTileSet = tileSetImage.getHeight() / cellHeight;

        this.columns = columns;
        this.rows = rows;
        // A null map becomes all zeros, so every cell starts empty.
        if(cells == null)
            cells = new byte[rows * this.columns];
        this.cells = cells;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCell(int col, int row, int cellIndex) {
        // Stored as a byte, and paint masks it back to 0..255, so larger indexes wrap.
        cells[(row * columns) + col] = (byte)cellIndex;
    }

    public int getPixelWidth() {
        return cellWidth * columns;
    }

    public int getPixelHeight() {
        return cellHeight * rows;
    }

    public void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public void paint(Graphics g, int x, int y) {
        try {
            // apply the layer offset to the drawing position
            x += offsetX;
            y += offsetY;

            // first column and row of the map that can be visible
            int offCol = -x / cellWidth;
            int offRow = -y / cellHeight;

            int col = offCol;               // beginning column in loop
            int row = offRow;               // beginning row
            // Division and remainder truncate toward zero: with x = -40 and cellWidth 32, column 1
            // starts at pixel -8; with x = 50, column -1 starts at 18 and is skipped.
            int ix = x % cellWidth;         // pixel x of the first column
            int iy = y % cellHeight;        // pixel y of the first row

            // Store clip rect to replace later
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            while ((iy < viewHeight) && (row < rows)) {  // iterate until we've looped through all rows or spanned the view
                // Rows above the map are skipped but still advance iy.
                if(row >= 0) {
                    col = offCol;
                    int x2 = ix;
                    while ((x2 < viewWidth) && (col < columns)) {  // until we've got thru all the columns or span the view
                        if(col >= 0) {
                            // The mask undoes sign extension, so byte 200 reads as 200, not -56.
                            int idx = (cells[(row * columns) + col] & 0xff) - 1;  // get index of cell to draw
                            if (idx != -1) {
                                // The whole tile-set image is drawn, so the clip limits it to one
                                // cell.
                                g.setClip(x2, iy, cellWidth, cellHeight);
                                // Shifts the image so tile idx lands at (x2, iy); idx 5 with 4
                                // tile columns is tile column 1, row 1.
                                g.drawImage(tileSetImage, x2 - ((idx % columnsInTileSet) * cellWidth), iy - ((idx / columnsInTileSet) * cellHeight), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        x2 += cellWidth;
                        col++;
                    }
                }
                iy += cellHeight;
                row++;
            }

            // Set the clip back to the way it was before we called this function
            g.setClip(cx, cy, cw, ch);
        }
        catch(Exception e) {
        }
    }
}
