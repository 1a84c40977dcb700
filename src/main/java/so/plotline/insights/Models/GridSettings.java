package so.plotline.insights.Models;

/** Layout of a strip of widget steps; spacings in dp. */
public class GridSettings {
    /**
     * Plain holder with no parsing: every field stays 0 until set, and nothing here checks the
     * ranges.
     */
    public int rows;
    public int columns;
    public int horizontalSpacing;
    public int verticalSpacing;
}
