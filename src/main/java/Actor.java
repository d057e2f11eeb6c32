import javax.microedition.lcdui.Image;

/**
 * One figure: a map actor (position, facing, walk and emote state) or a party member or item,
 * which use only data and vitals.
 */
public final class Actor {
    /** The actor record: [0],[1] tile, [2] facing, [3] sheet - 1, [4] visibility, [5] message + 1, [6] emote, [7] name length, [8..] name. */
    public byte[] data;
    /** hp, mp, maxHp, maxMp of a party member. */
    public short[] vitals;
    public Image[] frames;
    public int pixelX;
    public int pixelY;
    public byte facing;
    public byte baseFrame;
    public byte frame;
    public byte frameDelay;
    public byte emote;
    public byte emoteTimer;
    public byte state;
    public int step;
    public int steps;
    public byte target = -1;
    public byte nextX;
    public byte nextY;
    public byte dx;
    public byte dy;
    /** Walking path rows {direction, repeat}. */
    public byte[][] path;
    public int pathIndex;
    public int pathDir = 1;
    public int pathTick;

    public Actor() {
    }

    /** The player: an actor record of the given size that is visible. */
    public Actor(int size) {
        // The size must be at least 5, since index 4 is set here; a smaller size throws
        // ArrayIndexOutOfBoundsException.
        this.data = new byte[size];
        // Only the visibility byte is set; every other byte of the record, the name length
        // included, starts at 0.
        this.data[4] = 1;
    }
}
