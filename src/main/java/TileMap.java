import javax.microedition.lcdui.Image;

/**
 * One map layer's tile kinds. A layer in the map data is a kind count, then per kind its image
 * cell, its attribute and (object layer only) its transform index, then width * height kind
 * numbers row by row, -1 for an empty cell.
 */
public final class TileMap {
    private final MapScreen screen;
    /** Attribute per tile kind; for ground kinds 0 is walkable. */
    public byte[] attributes;
    public Image[] images;

    public TileMap(MapScreen screen) {
        this.screen = screen;
    }

    /** Reads one layer at the game's readPos and returns it indexed [x][y]. */
    public byte[][] readLayer(byte[] mapData, int w, int h, boolean objects) {
        GameCanvas game = this.screen.game;
        // Every read advances readPos: first the kind table, then the cells, leaving readPos at
        // the next layer.
        int kinds = mapData[game.readPos++];
        Image sheet = GameCanvas2.loadImage(objects ? "/tile/objects.png" : "/tile/ground.png");
        this.attributes = new byte[kinds];
        this.images = new Image[kinds];
        if (objects) {
            // Only an object layer replaces the transforms; a ground layer leaves them as they
            // were.
            game.tileTransforms = new byte[kinds];
        }
        for (int k = 0; k < kinds; ++k) {
            this.images[k] = GameCanvas.cutTile(sheet, mapData[game.readPos++], 24, 24, 0);
            this.attributes[k] = mapData[game.readPos++];
            if (objects) {
                game.tileTransforms[k] = mapData[game.readPos++];
            }
        }
        // The data is row by row, but the layer is indexed [x][y], so y is the outer loop.
        byte[][] layer = new byte[w][h];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                layer[x][y] = mapData[game.readPos++];
            }
        }
        return layer;
    }
}
