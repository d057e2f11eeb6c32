import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game's core: resources, the save store, the game states that run inside the canvas's
 * screen 30 (map, pause list, account screen, in-game menu, battle, ending) and the drawing
 * helpers that every screen shares.
 */
public final class GameCanvas {
    /** The game state inside screen 30: -10 map, 51 ending, 60 battle, 98 pause, 99 account, 101 menu. */
    public static byte state;
    public static Graphics drawGraphics;
    /** Transforms by index, as DirectGraphics manipulations: none and the three rotations. */
    public int[] transforms = {0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};

    public GameCanvas2 menuScreen;
    public MapScreen mapScreen;
    public AccountScreen accountScreen;
    public Cutscene cutscene;
    public DirectGraphics directGraphics;
    public RecordStore saveStore;

    public int resourceBank;
    public String[] labels;
    public String[] descriptions;
    public String endingText;
    public Image[] endImages;
    public byte[][] encounters;
    public short[][][] frameRects;
    public short[][] uiImageData;
    public Image[] uiImage;
    public Image[] uiImages;
    public byte[] tileTransforms;

    public String[] menuItems;
    public int selection = -1;
    public int menuKey;
    public byte tabIndex;
    public int linesPerPage = 11;
    public byte scrollTop;
    public int cursorIndex;
    public int scrollFrame;
    public int confirmState;
    public int choiceState;
    public byte selectedCategory;
    public byte selectedCommand;
    public int menuPage;
    public int selectedMode;
    public String input = "";
    public boolean accountPrompt;

    public int readPos;
    public int progress;
    public byte frameTick;
    public int loadTimer;
    public int transitionStep;
    public int scrollX;
    public int effectId = -2;
    public int effectX;
    public int effectY;
    public int effectFrame;

    /** Nonzero while a shown message or prompt waits for a key. */
    public int busy;
    public String message;
    public int innCost;
    public byte replayFlag;
    public byte taskResult;
    public byte moveMode;

    public int gold;
    public byte savedTag;
    public byte savedMark;
    /** Party members first, then the reserve. */
    public Actor[] party = new Actor[8];
    public byte partySize;
    public byte reserveCount;
    public Actor[] items = new Actor[24];
    public int itemCount;
    public byte enemyCount;
    public byte[][] enemyList;

    /** Item names, descriptions and {quality} per item kind; names of member and enemy kinds. */
    public String[] itemNames;
    public byte[][] itemTable;
    public String[] kindNames;
    /** The member that findSlot made and openSlot places. */
    private Actor recruit;
    /** Black bars of a scripted event; frames of a screen flash still to show. */
    public boolean eventBars;
    public int flash;
    private static final int[] EFFECT_COLOURS = {0xFFFFFF, 0xFFF500, 0x60C0FF, 0xFF6040, 0xC080FF};
    /** Battle: its state, the enemies, whose turn, the chosen command and target, the log line. */
    private static final byte BATTLE = 60;
    private static final int BATTLE_COMMANDS = 3;
    public Actor[] enemies;
    public byte[][] kindTable;
    public int actingMember;
    public int command;
    public int target;
    public String battleLog;
    /** 0 while fighting, then 1 won, 2 lost, 3 fled. */
    public int battleOver;
    public boolean canFlee;
    /** The ending's state and the frames each picture shows. */
    static final byte ENDING = 51;
    private static final int ENDING_FRAMES = 40;
    /** In-game menu: the command list page, its commands, the forms page's rows, lines per page. */
    static final int COMMANDS_PAGE = 5;
    private static final int MENU_COMMANDS = 4;
    private static final int FORM_COUNT = 5;
    private static final int PAGE_LINES = 9;
    /** 1 when back from the open page closes the menu. */
    public int menuReturn;
    /** Members that fight; more go to the reserve. */
    private static final int PARTY_ACTIVE = 4;

    /** The game's own save record: party, reserve and items. */
    private static final int PARTY_RECORD = 90;
    static final int SETTINGS_RECORD = 10;
    static final int MAP_COUNT = 71;

    public GameCanvas(GameCanvas2 menuScreen) {
        this.menuScreen = menuScreen;
        this.resourceBank = 0;
        // The bank is set to 0 first, because resourceId and the table readers all read whichever
        // bank resourceBank names.
        this.labels = readStrings(resourceId("labels"));
        this.frameRects = readShortTables(resourceId("frames"));
        // Only the entry's first table is kept; pickEnemies indexes its rows by map number.
        this.encounters = readByteTables(resourceId("encounters"))[0];
        this.itemNames = readStrings(resourceId("items"));
        this.descriptions = readStrings(resourceId("desc"));
        this.itemTable = readByteTables(resourceId("itemdata"))[0];
        this.kindNames = readStrings(resourceId("kinds"));
        this.kindTable = readByteTables(resourceId("kinddata"))[0];
        String[] ending = readStrings(resourceId("ending"));
        StringBuffer text = new StringBuffer();
        // Every line is followed by '#', the last one too: lines {"a", "b"} give "a#b#".
        for (int i = 0; i < ending.length; i++) {
            text.append(ending[i]).append('#');
        }
        this.endingText = text.toString();
    }

    // ------------------------------------------------------------------ flow

    /** Consumes the held key, so it acts once. */
    public final void consumeKey() {
        GameCanvas2.keyHeld = false;
    }

    /** Returns to the main menu with its 8 entries. */
    public final void returnToMenu() {
        this.menuScreen.enterMenu();
        this.menuItems = new String[8];
        // labels must hold at least eight lines; the first eight become the menu.
        System.arraycopy(this.labels, 0, this.menuItems, 0, 8);
    }

    /** One game tick in screen 30. A registered cutscene runs first, once. */
    public final void updateGame() {
        // A cutscene replaces the state's tick, and its run clears the field, so it runs on one
        // tick only.
        if (this.cutscene != null) {
            this.cutscene.run();
            return;
        }
        switch (state) {
            case -10:
                this.mapScreen.tick();
                break;
            case 99:
                this.accountScreen.update();
                break;
        }
    }

    /** Paints screen 30 by game state. */
    public final void paintGame(Graphics g) {
        switch (state) {
            case -10:
                this.mapScreen.paint(g);
                if (this.eventBars) {
                    g.setColor(0);
                    // Bars 24 pixels high cover the top and bottom of the 240 by 320 screen.
                    g.fillRect(0, 0, 240, 24);
                    g.fillRect(0, 296, 240, 24);
                }
                // The count drops only while above 0, and the old value is tested: flash 4 draws
                // white on 4 and 2, so two white frames out of four.
                if (this.flash > 0 && this.flash-- % 2 == 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.busy != 0 && this.message != null) {
                    drawHint(this.message, 16, 270);
                }
                break;
            case 98:
                this.mapScreen.paint(g);
                drawMenu(120, 150, 4, true);
                drawSoftKeys(true, false);
                break;
            case 99:
                this.accountScreen.paint(g);
                break;
            case BATTLE:
                paintBattle(g);
                break;
            case 101:
                paintMenu(g);
                break;
            case ENDING:
                paintEnding(g);
                break;
        }
    }

    /** Key handling in screen 30 by game state. */
    public final void handleGameKey(int key) {
        this.menuKey = key;
        switch (state) {
            case -10:
                // KEY_NUM5, -5 and -6 are the confirm keys in every state here.
                if (this.busy != 0 && (key == Canvas.KEY_NUM5 || key == -6 || key == -5)) {
                    // a confirm dismisses the shown message and frees a player waiting on it
                    this.busy = 0;
                    Actor player = this.mapScreen.actors[0];
                    // Only states 11 and 16 go back to 0; a player in any other state keeps it.
                    if (player.state == 11 || player.state == 16) {
                        player.state = 0;
                    }
                } else {
                    this.mapScreen.onKey(key);
                }
                break;
            case 98:
                if (key == -6 || key == Canvas.KEY_NUM5 || key == -5) {
                    // Restores the list and state that menuScreen saved before the pause, so play
                    // resumes where it stopped.
                    this.menuItems = this.menuScreen.savedItems;
                    state = this.menuScreen.savedState;
                }
                break;
            case 99:
                this.accountScreen.handleKey(key);
                break;
            case BATTLE:
                battleKey(key);
                break;
            case 101:
                menuKey(key);
                break;
            // The test of player state 0 below matches paintEnding, which shows the full text in
            // that state.
            case ENDING:
                // once the text is shown, a confirm ends the ending and the script goes on
                if (this.mapScreen.actors[0].state == 0 && (key == Canvas.KEY_NUM5 || key == -5 || key == -6)) {
                    this.endImages = null;
                    this.mapScreen.scriptPhase = 2;
                    state = -10;
                }
                break;
        }
        // On the map a held direction keeps walking; every other key acts once.
        if (state != -10 || key != -1 && key != -2 && key != -3 && key != -4) {
            // && binds tighter than ||. Off the map every key is consumed; on it, every key but
            // the four directions -1 to -4 is.
            consumeKey();
        }
    }

    /** Repaints the canvas now. */
    public final void refresh() {
        this.menuScreen.refresh();
    }

    /** Continues the saved game; with no save a new one starts. */
    public final void continueGame(boolean unused) {
        // A missing or empty record 2 reads as {-1}. A stored record whose first byte is -1 also
        // counts as no save.
        if (record(2, null, 1)[0] == -1) {
            newGame(false);
            return;
        }
        loadParty();
        startMap();
    }

    /** Starts a new game over the old save; the forms that scripts unlocked are locked again. */
    public final void newGame(boolean unused) {
        // eraseSave empties every record but the settings, which are then rewritten with options 1
        // and 2 cleared.
        eraseSave();
        this.menuScreen.settings[1] = 0;
        this.menuScreen.settings[2] = 0;
        record(SETTINGS_RECORD, this.menuScreen.settings, 2);
        // Record 1 gets one zero byte per map, 71 in all.
        record(1, new byte[MAP_COUNT], 2);
        // Record 11 gets two zero shorts per map: 142 shorts, written as 284 little-endian bytes.
        record(11, writeMapStates(new short[MAP_COUNT * 2]), 2);
        this.partySize = 1;
        this.reserveCount = 0;
        // The first member is kind 0 at level 1, so its hp and mp are exactly the kind's base
        // values.
        this.party[0] = newMember(0, 1);
        this.itemCount = 0;
        // Record 90 is written before the map is built, so it holds the new party from the start.
        saveParty();
        startMap();
    }

    /** Builds the map from the save and hands the canvas to it, with no event, message or effect left over. */
    private void startMap() {
        this.selection = -1;
        this.busy = 0;
        this.replayFlag = 0;
        this.taskResult = 0;
        this.eventBars = false;
        this.flash = 0;
        this.effectId = -2;
        this.accountPrompt = false;
        // A fresh MapScreen is built on every start or continue.
        this.mapScreen = new MapScreen(this);
        this.menuScreen.screenState = 30;
        state = -10;
        this.mapScreen.playMapTrack(false);
    }

    /** A party member of a kind at a level, with its kind's vitals grown by level, full. */
    private Actor newMember(int kind, int level) {
        Actor member = new Actor();
        // Twelve bytes: [0] kind, [1..2] experience, [7] quality, [11] level; the rest start at 0.
        member.data = new byte[12];
        member.data[0] = (byte) kind;
        member.data[11] = (byte) level;
        // Hp grows by 6 and mp by 2 per level above 1: a kind with base hp 20 at level 3 gets 20 +
        // 12 = 32.
        short hp = (short) (this.kindTable[kind][0] + 6 * (level - 1));
        short mp = (short) (this.kindTable[kind][1] + 2 * (level - 1));
        // Vitals are hp, mp, maxHp, maxMp, and the current values start equal to the maxima.
        member.vitals = new short[]{hp, mp, hp, mp};
        return member;
    }

    /** Full save: the game's own record, the settings (forms unlocked by scripts), then the map's. */
    public final void commit() {
        saveParty();
        record(SETTINGS_RECORD, this.menuScreen.settings, 2);
        this.mapScreen.saveAll();
        this.accountPrompt = true;
    }

    private void saveParty() {
        // Three bytes hold partySize, reserveCount and itemCount. Each member adds a length byte,
        // its data and 8 vitals bytes, and each item adds a length byte and its data. One 12-byte
        // member and no items make 24 bytes.
        int size = 3;
        for (int i = 0; i < this.partySize + this.reserveCount; i++) {
            size += 1 + this.party[i].data.length + 8;
        }
        for (int i = 0; i < this.itemCount; i++) {
            size += 1 + this.items[i].data.length;
        }
        byte[] out = new byte[size];
        int pos = 0;
        out[pos++] = this.partySize;
        out[pos++] = this.reserveCount;
        for (int i = 0; i < this.partySize + this.reserveCount; i++) {
            Actor member = this.party[i];
            out[pos++] = (byte) member.data.length;
            System.arraycopy(member.data, 0, out, pos, member.data.length);
            pos += member.data.length;
            // Vitals are stored big-endian, high byte first, unlike the little-endian map states.
            for (int v = 0; v < 4; v++) {
                out[pos++] = (byte) (member.vitals[v] >> 8);
                out[pos++] = (byte) member.vitals[v];
            }
        }
        out[pos++] = (byte) this.itemCount;
        for (int i = 0; i < this.itemCount; i++) {
            out[pos++] = (byte) this.items[i].data.length;
            System.arraycopy(this.items[i].data, 0, out, pos, this.items[i].data.length);
            pos += this.items[i].data.length;
        }
        record(PARTY_RECORD, out, 2);
    }

    private void loadParty() {
        byte[] in = record(PARTY_RECORD, null, 1);
        // A missing record reads as the single byte -1, so with nothing saved the current party
        // and items stay untouched.
        if (in.length < 3) {
            return;
        }
        int pos = 0;
        // Fields are read in the order saveParty writes them; a change to one layout needs the
        // same change in the other.
        this.partySize = in[pos++];
        this.reserveCount = in[pos++];
        for (int i = 0; i < this.partySize + this.reserveCount; i++) {
            Actor member = new Actor();
            member.data = new byte[in[pos++]];
            System.arraycopy(in, pos, member.data, 0, member.data.length);
            pos += member.data.length;
            member.vitals = new short[4];
            for (int v = 0; v < 4; v++) {
                // Both bytes are masked so a low byte of 128 or more adds no sign bits: hp 300 is
                // stored as 1, 44 and read back as 300.
                member.vitals[v] = (short) (((in[pos] & 0xFF) << 8) | (in[pos + 1] & 0xFF));
                pos += 2;
            }
            this.party[i] = member;
        }
        this.itemCount = in[pos++];
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i] = new Actor();
            this.items[i].data = new byte[in[pos++]];
            System.arraycopy(in, pos, this.items[i].data, 0, this.items[i].data.length);
            pos += this.items[i].data.length;
        }
    }

    // ------------------------------------------------------------------ save store

    /**
     * The save store: mode 0 opens it, 1 reads record id (a missing or empty record reads as
     * {-1}), 2 writes it, 4 closes it. Record id is the store's record id + 1.
     */
    public final byte[] record(int id, byte[] data, int mode) {
        try {
            if (mode == 4) {
                if (this.saveStore != null) {
                    this.saveStore.closeRecordStore();
                }
                this.saveStore = null;
                return null;
            }
            if (this.saveStore == null) {
                this.saveStore = RecordStore.openRecordStore("save", true);
            }
            if (mode == 1) {
                // RecordStore ids start at 1, so id n lives in store record n + 1. The count check
                // keeps getRecord away from a record that does not exist.
                byte[] stored = this.saveStore.getNumRecords() > id ? this.saveStore.getRecord(id + 1) : null;
                return stored == null || stored.length == 0 ? new byte[]{-1} : stored;
            }
            if (mode == 2) {
                // Empty records are added until record id + 1 exists; the padding ones read back
                // as {-1}.
                while (this.saveStore.getNumRecords() <= id) {
                    this.saveStore.addRecord(null, 0, 0);
                }
                this.saveStore.setRecord(id + 1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{-1};
        }
        // Mode 2 returns the data written; mode 0 returns data as passed.
        return data;
    }

    /** Empties every record but the settings. */
    private void eraseSave() {
        // Mode 0 opens the store, so saveStore is set before the loop uses it.
        record(0, null, 0);
        try {
            for (int id = this.saveStore.getNumRecords() - 1; id >= 0; id--) {
                // id counts in record terms, so the store record kept is SETTINGS_RECORD + 1.
                if (id != SETTINGS_RECORD) {
                    // Records are emptied rather than deleted, which keeps every id in place; an
                    // empty one reads as {-1}.
                    this.saveStore.setRecord(id + 1, new byte[0], 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Little-endian shorts, two bytes each. */
    public final short[] readMapStates(byte[] data) {
        short[] table = new short[data.length / 2];
        for (int i = 0; i < table.length; i++) {
            // Only the low byte is masked, and the high byte keeps its sign: bytes 0xFF, 0xFF give
            // -1, and 0x2C, 0x01 give 300. An odd trailing byte is ignored.
            table[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        return table;
    }

    public final byte[] writeMapStates(short[] table) {
        byte[] data = new byte[table.length * 2];
        for (int i = 0; i < table.length; i++) {
            data[2 * i] = (byte) table[i];
            data[2 * i + 1] = (byte) (table[i] >> 8);
        }
        return data;
    }

    // ------------------------------------------------------------------ resources

    /** Reads a whole resource file, or null when it is missing. */
    private byte[] readAll(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[4096];
            byte[] data = new byte[0];
            int n;
            // The data is regrown by a copy for every chunk read; a read of 0 or -1 ends the loop.
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens bank resourceBank positioned at entry id's length. A bank is a count, then per entry
     * its name (UTF), its length (int) and its bytes.
     */
    private DataInputStream openBank(int id) throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bank" + this.resourceBank + ".bin"));
        // The count is skipped, and every entry before id is passed by reading its name and
        // skipping its length.
        in.readShort();
        for (int i = 0; i < id; i++) {
            in.readUTF();
            in.skip(in.readInt());
        }
        // The stream is left just before entry id's length int, which each reader consumes.
        in.readUTF();
        return in;
    }

    /** The index of a named entry in bank resourceBank, or -1. */
    public final int resourceId(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bank" + this.resourceBank + ".bin"));
            int count = in.readShort();
            // A linear scan by name; a missing name or a read failure gives -1.
            for (int i = 0; i < count; i++) {
                if (in.readUTF().equals(name)) {
                    in.close();
                    return i;
                }
                in.skip(in.readInt());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private byte[] bankEntry(int id) {
        try {
            DataInputStream in = openBank(id);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A named text entry of bank 0, as stored (UTF-16 lines). */
    public final byte[] loadText(String name) {
        this.resourceBank = 0;
        return bankEntry(resourceId(name));
    }

    /** The lines of a text entry, each passed through the translation table. */
    public final String[] readStrings(int id) {
        String[] lines = GameCanvas2.parseLines(bankEntry(id));
        for (int i = 0; i < lines.length; i++) {
            lines[i] = Lang.tr(lines[i]);
        }
        return lines;
    }

    /** A table of rows: row count, then per row its length and its shorts. */
    public final short[][] readShortRows(int id) {
        try {
            DataInputStream in = openBank(id);
            // The entry's length int is read and dropped, and the rows follow directly.
            in.readInt();
            short[][] rows = readRows(in);
            in.close();
            return rows;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static short[][] readRows(DataInputStream in) throws Exception {
        short[][] rows = new short[in.readShort()][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new short[in.readShort()];
            for (int c = 0; c < rows[r].length; c++) {
                rows[r][c] = in.readShort();
            }
        }
        return rows;
    }

    /** A table of tables of short rows: count, then per table a row table as readShortRows. */
    public final short[][][] readShortTables(int id) {
        try {
            DataInputStream in = openBank(id);
            in.readInt();
            short[][][] tables = new short[in.readShort()][][];
            for (int t = 0; t < tables.length; t++) {
                tables[t] = readRows(in);
            }
            in.close();
            return tables;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The byte form of readShortTables: counts are shorts, values bytes. */
    public final byte[][][] readByteTables(int id) {
        try {
            DataInputStream in = openBank(id);
            in.readInt();
            byte[][][] tables = new byte[in.readShort()][][];
            for (int t = 0; t < tables.length; t++) {
                tables[t] = new byte[in.readShort()][];
                for (int r = 0; r < tables[t].length; r++) {
                    tables[t][r] = new byte[in.readShort()];
                    in.readFully(tables[t][r]);
                }
            }
            in.close();
            return tables;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Loads the rectangles that cut /uiimage.png into its pieces. */
    public final void loadUiRects() {
        // The rectangles are read once and kept for later loads.
        if (this.uiImageData == null) {
            this.resourceBank = 0;
            this.uiImageData = readShortRows(resourceId("ui"));
        }
    }

    /** Pack 0 holds the levels, pack 7 the map messages. */
    public final byte[] getResource(int id) {
        return readAll("/res/" + id + ".dat");
    }

    /** Block n of a map file (/JinEv.ev scripts, /Jinmap.dat tiles). */
    public final byte[] getScriptData(String file, int block) {
        return MapScreen.extractBlock(readAll("/" + file), block);
    }

    /** Image n of an image pack: a count, then per image its length (int) and PNG bytes. */
    public final Image loadImage(String pack, int n) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + pack));
            // The image count is skipped, and each earlier image is passed by its length.
            in.readShort();
            for (int i = 0; i < n; i++) {
                in.skip(in.readInt());
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Sprite sheet n (15 animated tiles, 16/17 the player's forms, 18.. actors, 40 the loading icon). */
    public final Image getFaceImage(int n) {
        return GameCanvas2.loadImage("/sheet/" + n + ".png");
    }

    /** The icon of item kind id. */
    public final Image loadIcon(int id) {
        return loadImage("item.i", id);
    }

    /** Plays a short tone while music is on. */
    public final void startSound(int note, int duration) {
        if (!this.menuScreen.musicOn) {
            return;
        }
        try {
            // The note is a MIDI note number, so note 0 plays middle C (60). Notes that fall
            // outside 0..127 make playTone throw IllegalArgumentException, which is caught below.
            Manager.playTone(60 + note, duration, this.menuScreen.volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ menus and keys

    /**
     * Moves a value by the key: up or left one down, down or right one up, wrapping within
     * min..max.
     */
    public final byte navigate(int value, int min, int max, int key) {
        if (key == -1 || key == -3) {
            // With min 0 and max 2, up from 0 gives 2 and down from 2 gives 0. The result is cast
            // to byte, so max must stay below 128.
            value = value <= min ? max : value - 1;
        } else if (key == -2 || key == -4) {
            value = value >= max ? min : value + 1;
        }
        return (byte) value;
    }

    /** Cycles tabIndex over count entries from first by step with left/right (menuKey). */
    public final void moveCursor(int count, int rowHeight, int step, int first) {
        if (this.menuKey == -3) {
            // Left past first wraps to count - 1 rather than to a stepped position. With count 5,
            // step 2 and first 0, left from 0 gives 4 and right from 4 gives 0.
            this.tabIndex = (byte) (this.tabIndex - step < first ? count - 1 : this.tabIndex - step);
        } else if (this.menuKey == -4) {
            this.tabIndex = (byte) (this.tabIndex + step >= count ? first : this.tabIndex + step);
        }
    }

    /** Shows a message that waits for a confirm key. */
    public final void showMessage(String text, int kind) {
        this.message = text;
        // busy 1 makes the map's next confirm key clear the message instead of reaching MapScreen.
        this.busy = 1;
    }

    // ------------------------------------------------------------------ script services

    /**
     * Item gate [-120]: shows whether the party holds count of item kind and answers 1 when it
     * does, 0 when it does not.
     */
    public final byte openPrompt(byte kind, byte count, int unused) {
        // A message is shown either way; the script reads the answer.
        if (itemCount(kind) >= count) {
            showMessage(Lang.s(58) + itemName(kind), 0);
            return 1;
        }
        showMessage(Lang.s(10) + count + " " + itemName(kind), 0);
        return 0;
    }

    /**
     * The party slot a new member of kind, level and quality would take [-110, 50], or -1 when
     * party and reserve are full. The member is kept for openSlot.
     */
    public final byte findSlot(byte kind, byte level, byte quality) {
        // Party and reserve share the 8 slots of party. Members are kept packed, so the free slot
        // is their total.
        if (this.partySize + this.reserveCount >= this.party.length) {
            return -1;
        }
        this.recruit = newMember(kind, level);
        // Quality goes to data[7], which newMember leaves at 0.
        this.recruit.data[7] = quality;
        return (byte) (this.partySize + this.reserveCount);
    }

    /** Puts the member found by findSlot into its slot, active while the party has room; 1 when done. */
    public final byte openSlot(byte slot) {
        // slot must be the index findSlot returned, since the counts below only grow and do not
        // record it.
        this.party[slot] = this.recruit;
        // A member is active only while fewer than 4 are active and the reserve is empty, so
        // active members always come before reserve ones.
        if (this.partySize < PARTY_ACTIVE && this.reserveCount == 0) {
            this.partySize++;
        } else {
            this.reserveCount++;
        }
        showMessage(kindName(this.recruit.data[0]) + Lang.s(59), 0);
        // The recruit is used once, so each openSlot needs its own findSlot.
        this.recruit = null;
        return 1;
    }

    /** Room check [-31]: 1 when the bag has room for count more kinds, else a message and 0. */
    public final byte checkRequirement(byte count) {
        // The bag holds 24 stacks, one per item kind.
        if (this.itemCount + count <= this.items.length) {
            return 1;
        }
        showMessage(Lang.s(60), 0);
        return 0;
    }

    /** Reward [-30]: kind 0 is gold in tens (negative pays), any other kind that many items. */
    public final byte giveReward(byte kind, byte amount) {
        if (kind == 0) {
            // amount counts tens: -3 takes 30 gold, and gold never drops below 0. Because amount
            // is a byte, one call moves gold by at most 1270 up or 1280 down.
            this.gold = Math.max(0, this.gold + amount * 10);
            showMessage((amount < 0 ? Lang.s(61) + (-amount * 10) : Lang.s(13) + amount * 10) + Lang.s(21), 0);
            return 1;
        }
        if (addItem(kind, amount) == -1) {
            showMessage(Lang.s(60), 0);
            return 0;
        }
        showMessage(Lang.s(13) + amount + " " + itemName(kind), 0);
        return 1;
    }

    /** [89]: whether every active party member still stands (hp above 0). */
    public final boolean checkCondition() {
        for (int i = 0; i < this.partySize; i++) {
            if (this.party[i].vitals[0] <= 0) {
                return false;
            }
        }
        return true;
    }

    /** [73]: the answer to the replay question becomes the replay flag (1 skips dialogs). */
    public final void applyChoice(int choice) {
        this.replayFlag = (byte) choice;
    }

    /** [74]: task id asks for one item of kind id: handed over gives 1, missing gives -1. */
    public final void beginTask(byte id) {
        if (hasItem(id)) {
            removeItem(id, 1);
            showMessage(Lang.s(62) + itemName(id), 0);
            this.taskResult = 1;
        } else {
            showMessage(Lang.s(10) + itemName(id), 0);
            this.taskResult = -1;
        }
    }

    /** [88]: a scripted event starts: the screen is framed by black bars until finishEvent. */
    public final void beginEvent(int event) {
        this.eventBars = true;
    }

    /** [-13]: the scripted event ends. */
    public final void finishEvent() {
        this.eventBars = false;
    }

    /** [72]: a white screen flash of n frames. */
    public final void triggerEffect(byte frames) {
        this.flash = frames;
    }

    /**
     * Adds count of item kind: to its stack, or a new stack while the bag has room. Returns the
     * stack's slot, or -1 when the bag is full or the stack would pass 99.
     */
    public final int addItem(int kind, int count) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].data[0] == kind) {
                // A stack tops out at 99: 95 plus 5 is refused and the stack stays at 95.
                if (this.items[i].data[1] + count > 99) {
                    return -1;
                }
                this.items[i].data[1] += count;
                return i;
            }
        }
        if (this.itemCount >= this.items.length) {
            return -1;
        }
        Actor item = new Actor();
        item.data = new byte[8];
        item.data[0] = (byte) kind;
        item.data[1] = (byte) count;
        // data[7] takes the kind's quality from the first column of the item table.
        item.data[7] = this.itemTable[kind][0];
        this.items[this.itemCount] = item;
        // The post-increment returns the slot the new stack took.
        return this.itemCount++;
    }

    /** Takes up to count of item kind; an emptied stack leaves the bag. */
    public final void removeItem(int kind, int count) {
        for (int i = 0; i < this.itemCount; i++) {
            // Only the first stack of the kind is touched; addItem keeps one stack per kind.
            if (this.items[i].data[0] == kind) {
                this.items[i].data[1] = (byte) Math.max(0, this.items[i].data[1] - count);
                if (this.items[i].data[1] == 0) {
                    // Later stacks shift down one, keeping their order, and the freed last slot is
                    // nulled.
                    System.arraycopy(this.items, i + 1, this.items, i, this.itemCount - i - 1);
                    this.items[--this.itemCount] = null;
                }
                return;
            }
        }
    }

    /** How many of item kind the bag holds. */
    public final int itemCount(int kind) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].data[0] == kind) {
                return this.items[i].data[1];
            }
        }
        return 0;
    }

    public final boolean hasItem(int kind) {
        return itemCount(kind) > 0;
    }

    public final String itemName(int kind) {
        return this.itemNames[kind];
    }

    /** The name of a member or enemy kind. */
    public final String kindName(int kind) {
        return this.kindNames[kind];
    }

    /**
     * Handles the open choice menu's key: up/down move; in the inn menu (state 16) a confirm
     * stays (paying innCost and healing) or leaves; in the agree menu (state 22) a confirm on
     * item k gives selection k + 2 and back -2. The key is consumed.
     */
    public final void handleMenuKey() {
        int key = GameCanvas2.lastKey;
        Actor player = this.mapScreen.actors[0];
        boolean confirm = key == Canvas.KEY_NUM5 || key == -5 || key == -6;
        // -7 is the back key. In the inn, back or a confirm on any row but 0 leaves with a message
        // and no charge.
        if (player.state == 16 && (confirm || key == -7)) {
            if (confirm && this.selection == 0) {
                if (this.gold >= this.innCost) {
                    this.gold -= this.innCost;
                    healParty();
                    showMessage(Lang.s(63), 0);
                } else {
                    showMessage(Lang.s(64), 0);
                }
            } else {
                showMessage(Lang.s(65), 0);
            }
            this.selection = -1;
            this.mapScreen.eventLock = 1;
        } else if (player.state == 22 && confirm) {
            // Item 0 becomes 2 and item 1 becomes 3: values from 2 up mean a choice, -2 means back
            // and -1 none.
            this.selection += 2;
        } else if (player.state == 22 && key == -7) {
            this.selection = -2;
        } else if (this.menuItems != null && this.menuItems.length > 0) {
            this.selection = navigate(this.selection, 0, this.menuItems.length - 1, key);
        }
        // lastKey is cleared so the same press is not handled again on the next tick.
        GameCanvas2.lastKey = 0;
        consumeKey();
    }

    /** Every party member back to full hp and mp. */
    private void healParty() {
        // The reserve is healed too, not only the active members.
        for (int i = 0; i < this.partySize + this.reserveCount; i++) {
            this.party[i].vitals[0] = this.party[i].vitals[2];
            this.party[i].vitals[1] = this.party[i].vitals[3];
        }
    }

    /** Draws frame effectFrame of effect id (rings in the effect's colour); true when it has finished. */
    public final boolean drawEffect(int id, int x, int y) {
        drawGraphics.setColor(EFFECT_COLOURS[id % EFFECT_COLOURS.length]);
        for (int ring = 0; ring < 3; ring++) {
            // Rings start 6 pixels apart and grow 3 per frame. At frame 0 only the 4-pixel ring
            // shows; at frame 4 the radii are 16, 10 and 4.
            int r = 4 + this.effectFrame * 3 - ring * 6;
            if (r > 0) {
                // The rings are centred 12 pixels above y.
                drawGraphics.drawArc(x - r, y - 12 - r, r * 2, r * 2, 0, 360);
            }
        }
        // Frames 0 to 12 are drawn, and the thirteenth call returns true.
        return ++this.effectFrame > 12;
    }

    // ------------------------------------------------------------------ battles

    /** A random battle's group: one or two enemies of the kind pickEnemies chooses. */
    public final void beginEncounter() {
        this.enemyCount = (byte) (1 + GameCanvas2.randomInt(2));
        this.canFlee = true;
    }

    /** A random enemy of the map's kinds, at about the party's level: out = {kind, level}. */
    public final void pickEnemies(byte map, byte[] out) {
        byte[] kinds = this.encounters[map];
        out[0] = kinds[GameCanvas2.randomInt(kinds.length)];
        // The level is the leader's level - 1 plus 0..2, at least 1. A level 5 leader meets
        // enemies of level 4 to 6, and a level 1 leader meets level 1 or 2.
        out[1] = (byte) Math.max(1, this.party[0].data[11] - 1 + GameCanvas2.randomInt(3));
    }

    /** A scripted battle: the enemies come from enemyList and there is no fleeing. */
    public final void prepareBattle() {
        this.canFlee = false;
        this.message = Lang.s(74);
    }

    /** Builds the enemies from enemyList (the last row repeats) and enters the battle state. */
    public final void startBattle() {
        this.enemies = new Actor[this.enemyCount];
        for (int i = 0; i < this.enemyCount; i++) {
            // Enemies beyond enemyList's rows reuse the last row, so enemyList needs at least one
            // row.
            byte[] row = this.enemyList[Math.min(i, this.enemyList.length - 1)];
            this.enemies[i] = newMember(row[0], row[1]);
            // Column 4 of the kind table picks the image in mon.i.
            this.enemies[i].frames = new Image[]{loadImage("mon.i", this.kindTable[row[0]][4])};
        }
        this.busy = 0;
        // The message set beforehand becomes the first log line; for a scripted battle,
        // prepareBattle sets it.
        this.battleLog = this.message;
        this.battleOver = 0;
        this.command = 0;
        this.target = 0;
        this.actingMember = nextMember(0);
        state = BATTLE;
    }

    /** The first standing party member from index from, or -1. */
    private int nextMember(int from) {
        for (int i = from; i < this.partySize; i++) {
            if (this.party[i].vitals[0] > 0) {
                return i;
            }
        }
        return -1;
    }

    private boolean allDown(Actor[] side, int count) {
        for (int i = 0; i < count; i++) {
            if (side[i].vitals[0] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Attack of a member or enemy: its kind's attack plus its level. */
    private int attack(Actor a) {
        return this.kindTable[a.data[0]][2] + a.data[11];
    }

    /** Defence: its kind's defence plus half its level. */
    private int defence(Actor a) {
        return this.kindTable[a.data[0]][3] + a.data[11] / 2;
    }

    /** Hits target for attack - defence / 2 (at least 1) times power, plus 0..2; returns the damage. */
    public final int hit(Actor attacker, Actor target, int power) {
        // Defence is halved after its own level half, so level counts about a quarter against
        // attack. Attack 8 against defence 6 deals 8 - 3 = 5, or 10 with a skill, plus 0..2.
        int damage = Math.max(1, attack(attacker) - defence(target) / 2) * power + GameCanvas2.randomInt(3);
        // Hp stops at 0, which every check reads as down.
        target.vitals[0] = (short) Math.max(0, target.vitals[0] - damage);
        return damage;
    }

    /**
     * One battle key: left/right pick the command, up/down the target, confirm acts. After the
     * last member's turn the enemies strike. A confirm after the end returns to the map.
     */
    private void battleKey(int key) {
        // Once the battle is over, only a confirm acts and other keys are ignored.
        if (this.battleOver != 0) {
            if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                endBattle();
            }
            return;
        }
        if (key == -3 || key == -4) {
            this.command = navigate(this.command, 0, BATTLE_COMMANDS - 1, key);
        } else if (key == -1 || key == -2) {
            this.target = navigate(this.target, 0, this.enemyCount - 1, key);
        } else if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
            memberActs(this.party[this.actingMember]);
            // No further turn is taken once the battle was won or fled.
            if (this.battleOver == 0) {
                // The turn passes to the next standing member. After the last one, the enemies
                // strike and the round restarts at the first standing member.
                this.actingMember = nextMember(this.actingMember + 1);
                if (this.actingMember == -1) {
                    enemiesAct();
                    this.actingMember = nextMember(0);
                }
            }
        }
    }

    /** The acting member's command: attack, a skill for 3 mp at double power, or flight. */
    private void memberActs(Actor member) {
        if (this.command == 2) {
            // Flight works one time in two and never in a scripted battle; the turn is spent
            // either way.
            if (this.canFlee && GameCanvas2.randomInt(2) == 0) {
                this.battleLog = Lang.s(66);
                this.battleOver = 3;
            } else {
                this.battleLog = Lang.s(67);
            }
            return;
        }
        // Moves to the next standing enemy, wrapping. The loop ends because the battle is still
        // on, so at least one enemy stands.
        while (this.enemies[this.target].vitals[0] <= 0) {
            this.target = (this.target + 1) % this.enemyCount;
        }
        int power = 1;
        // Without 3 mp, the skill acts as a plain attack and costs nothing.
        if (this.command == 1 && member.vitals[1] >= 3) {
            member.vitals[1] -= 3;
            power = 2;
        }
        Actor enemy = this.enemies[this.target];
        this.battleLog = kindName(member.data[0]) + " -" + hit(member, enemy, power) + " " + kindName(enemy.data[0]);
        if (allDown(this.enemies, this.enemyCount)) {
            winBattle();
        }
    }

    /** Each standing enemy strikes a random standing member. */
    private void enemiesAct() {
        // The loop stops as soon as the party falls.
        for (int i = 0; i < this.enemyCount && this.battleOver == 0; i++) {
            if (this.enemies[i].vitals[0] > 0) {
                int first = nextMember(0);
                // Starts at a random member and takes the next standing one. If none stands from
                // there, the first standing member is struck.
                int pick = nextMember(GameCanvas2.randomInt(this.partySize));
                Actor member = this.party[pick == -1 ? first : pick];
                this.battleLog = kindName(this.enemies[i].data[0]) + " -" + hit(this.enemies[i], member, 1) + " " + kindName(member.data[0]);
                if (allDown(this.party, this.partySize)) {
                    this.battleLog = Lang.s(68);
                    this.battleOver = 2;
                }
            }
        }
    }

    /** Gold and experience for every enemy; each standing member may level up. */
    private void winBattle() {
        int goldWon = 0;
        int experience = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            // Two enemies at level 3 give 2 * (5 + 15) = 40 gold and 2 * (4 + 12) = 32 experience.
            goldWon += 5 + 5 * this.enemies[i].data[11];
            experience += 4 + 4 * this.enemies[i].data[11];
        }
        this.gold += goldWon;
        for (int i = 0; i < this.partySize; i++) {
            if (this.party[i].vitals[0] > 0) {
                // Each standing member gets the full amount, and fallen members get none.
                gainExperience(this.party[i], experience);
            }
        }
        this.battleLog = Lang.s(69) + goldWon + Lang.s(21) + ", " + experience + Lang.s(70);
        this.battleOver = 1;
    }

    /**
     * Experience is kept in data[1..2]; level n needs 10 * n. A level up raises max hp by 6 and
     * max mp by 2 and refills both.
     */
    public final void gainExperience(Actor member, int amount) {
        // Experience is an unsigned 16-bit value in two bytes, high byte first.
        int experience = ((member.data[1] & 0xFF) << 8 | (member.data[2] & 0xFF)) + amount;
        // Level n needs 10 * n: gaining 32 at level 1 gives level 3 with 2 left (10 for level 2,
        // then 20). Levels stop at 99.
        while (experience >= 10 * member.data[11] && member.data[11] < 99) {
            experience -= 10 * member.data[11];
            member.data[11]++;
            member.vitals[2] += 6;
            member.vitals[3] += 2;
            member.vitals[0] = member.vitals[2];
            member.vitals[1] = member.vitals[3];
        }
        member.data[1] = (byte) (experience >> 8);
        member.data[2] = (byte) experience;
    }

    /**
     * Back to the map with its music after a win or a flight. A lost battle ends the game: the
     * map data is dropped and play returns to the main menu (continue loads the last save).
     */
    private void endBattle() {
        this.enemies = null;
        // A loss writes no record, so continue picks up the last commit.
        if (this.battleOver == 2) {
            this.mapScreen.release();
            returnToMenu();
            return;
        }
        state = -10;
        this.mapScreen.playMapTrack(false);
    }

    private void paintBattle(Graphics g) {
        fillGradient(0, 0, 240, 320, 0x203050, 0x406080);
        // Enemies are spread evenly: two enemies stand at x 80 and 160.
        int step = 240 / (this.enemyCount + 1);
        for (int i = 0; i < this.enemyCount; i++) {
            Actor enemy = this.enemies[i];
            int x = step * (i + 1);
            if (enemy.vitals[0] > 0) {
                g.drawImage(enemy.frames[0], x, 120, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0xE03030);
                // The bar is 32 pixels at full hp, scaled by hp / maxHp. Multiplying first keeps
                // small fractions from rounding to 0.
                g.fillRect(x - 16, 124, 32 * enemy.vitals[0] / enemy.vitals[2], 3);
                if (i == this.target && this.battleOver == 0) {
                    drawButton(x - 30, 100, 60, false, true);
                }
            }
        }
        drawBar(0, 140, 26, 240);
        g.setColor(0xFFFFFF);
        Lang.ds(g, this.battleLog == null ? "" : this.battleLog, 120, 146, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.partySize; i++) {
            Actor member = this.party[i];
            g.setColor(i == this.actingMember && this.battleOver == 0 ? 0xFFF500 : 0xFFFFFF);
            Lang.ds(g, kindName(member.data[0]) + " " + member.vitals[0] + "/" + member.vitals[2]
                    + " " + member.vitals[1] + "/" + member.vitals[3], 10, 176 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        String[] commands = {Lang.s(71), Lang.s(72), Lang.s(73)};
        drawBar(0, 268, 26, 240);
        for (int i = 0; i < commands.length; i++) {
            if (i == this.command && this.battleOver == 0) {
                drawText(commands[i], Lang.mx(commands, i), 273, 29879, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFF500);
                g.fillRect(Lang.mx(commands, i), 292, Lang.mw(commands, i), 2);
            } else {
                g.setColor(16773571);
                Lang.ds(g, commands[i], Lang.mx(commands, i), 273, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawSoftKeys(true, false);
    }

    // ------------------------------------------------------------------ the ending

    /**
     * The ending: the seven pictures in turn, ENDING_FRAMES each (the last stays), under the
     * ending text that MapScreen reveals line by line.
     */
    private void paintEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The picture moves on every 40 painted frames, so the pace follows paint calls; it stops
        // at the last picture.
        if (++this.scrollFrame >= ENDING_FRAMES && this.cursorIndex < this.endImages.length - 1) {
            this.scrollFrame = 0;
            this.cursorIndex++;
        }
        g.drawImage(this.endImages[this.cursorIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        // A nonzero player state means the text is still being revealed.
        if (this.mapScreen.actors[0].state != 0) {
            this.mapScreen.paintReveal(g, 40, false);
        } else {
            for (int i = 0; i < this.mapScreen.textLines.length; i++) {
                g.setColor(4539297);
                Lang.ds(g, this.mapScreen.textLines[i].toString(), 14, 40 + i * 22, 0);
            }
            drawSoftKeys(true, false);
        }
    }

    // ------------------------------------------------------------------ in-game menu

    /** The in-game menu's command list (page 5), from the left soft key. */
    public final void openGameMenu() {
        openMenu(COMMANDS_PAGE, 0);
        this.selectedCommand = 0;
    }

    /**
     * Opens page kind of the in-game menu: 0 party, 1 items, 4 forms, 5 the command list. With
     * arg 1 back closes the menu; with 0 it returns to the command list.
     */
    public final void openMenu(int kind, int arg) {
        state = 101;
        this.menuPage = kind;
        this.menuReturn = arg;
        this.selectedCategory = -1;
        resetView(0, 0);
        // The opening key is dropped so it does not act again on the new page.
        GameCanvas2.keyHeld = false;
    }

    /** Puts the page's cursor at row and its first shown line at top. */
    public final void resetView(int row, int top) {
        this.cursorIndex = row;
        this.scrollTop = (byte) top;
    }

    /** The player stands idle with no key held. */
    public final void resetPlayer() {
        this.mapScreen.actors[0].state = 0;
        GameCanvas2.keyHeld = false;
    }

    /** Mode 1 resumes the map; any other mode shows the in-game menu. */
    public final void setMode(int mode) {
        this.selectedMode = mode;
        state = (byte) (mode == 1 ? -10 : 101);
    }

    /** The rows a page lists. */
    private int pageRows() {
        switch (this.menuPage) {
            case 0:
                return this.partySize + this.reserveCount;
            case 1:
                return this.itemCount;
            case 4:
                return FORM_COUNT;
            default:
                return MENU_COMMANDS;
        }
    }

    /** In-game menu keys: up/down move, confirm opens a command, back leaves the page. */
    private void menuKey(int key) {
        int rows = pageRows();
        if (key == -1 || key == -2) {
            if (this.menuPage == COMMANDS_PAGE) {
                this.selectedCommand = navigate(this.selectedCommand, 0, rows - 1, key);
            } else if (rows > 0) {
                this.cursorIndex = navigate(this.cursorIndex, 0, rows - 1, key);
                // Keeps the cursor within the nine shown lines. Cursor 9 under top 0 moves top to
                // 1, and wrapping up to the last of 12 rows moves top to 3.
                if (this.cursorIndex < this.scrollTop) {
                    this.scrollTop = (byte) this.cursorIndex;
                } else if (this.cursorIndex >= this.scrollTop + PAGE_LINES) {
                    this.scrollTop = (byte) (this.cursorIndex - PAGE_LINES + 1);
                }
            }
        } else if (key == -7) {
            // Back from the command list, or from a page opened with arg 1, goes straight to the
            // map.
            if (this.menuPage == COMMANDS_PAGE || this.menuReturn == 1) {
                state = -10;
            } else {
                openMenu(COMMANDS_PAGE, 0);
            }
        } else if ((key == Canvas.KEY_NUM5 || key == -5 || key == -6) && this.menuPage == COMMANDS_PAGE) {
            // Confirm acts only on the command list; the party, item and form pages have no
            // confirm action.
            switch (this.selectedCommand) {
                case 0:
                case 1:
                    // Commands 0 and 1 open the page of the same number, party and items.
                    openMenu(this.selectedCommand, 0);
                    break;
                case 2:
                    this.menuScreen.openHelp(1);
                    break;
                case 3:
                    this.accountScreen = new AccountScreen(this);
                    state = 99;
                    break;
            }
        }
    }

    /** The map, then the menu page over it. */
    private void paintMenu(Graphics g) {
        this.mapScreen.paint(g);
        beginOverlay();
        String[] commands = {Lang.s(75), Lang.s(76), Lang.s(77), Lang.s(78)};
        // Other pages take their title from the command of the same index.
        String title = this.menuPage == COMMANDS_PAGE ? Lang.s(79) : this.menuPage == 4 ? Lang.s(80) : commands[this.menuPage];
        Lang.panel(10, 20, 220, 260, 11105297, 16774656);
        drawTitleBar(60, 8, 120);
        drawText(title, 120, 14, 0, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
        int rows = pageRows();
        for (int i = this.scrollTop; i < rows && i < this.scrollTop + PAGE_LINES; i++) {
            String line;
            if (this.menuPage == COMMANDS_PAGE) {
                line = commands[i];
            } else if (this.menuPage == 0) {
                Actor member = this.party[i];
                line = kindName(member.data[0]) + " Lv" + member.data[11] + " " + member.vitals[0] + "/" + member.vitals[2]
                        + (i >= this.partySize ? " " + Lang.s(81) : "");
            } else if (this.menuPage == 1) {
                line = itemName(this.items[i].data[0]) + " x" + this.items[i].data[1];
            } else {
                // Form names are strings 88 and up, one per row.
                line = Lang.s(88 + i) + (formOpen(i) ? "" : " " + Lang.s(87));
            }
            int y = 44 + (i - this.scrollTop) * 22;
            boolean selected = this.menuPage == COMMANDS_PAGE ? i == this.selectedCommand : i == this.cursorIndex;
            if (selected) {
                drawText(line, 120, y, 29879, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(16773571);
                Lang.ds(g, line, 120, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.menuPage == COMMANDS_PAGE) {
            g.setColor(0xFFFFFF);
            Lang.ds(g, Lang.s(294) + this.gold, 120, 250, Graphics.TOP | Graphics.HCENTER);
        } else if (this.menuPage == 1 && rows > 0) {
            // The rows > 0 test guards the empty bag, where cursorIndex points at no item.
            drawHint(this.descriptions[this.items[this.cursorIndex].data[0]], 12, 290);
        }
        drawSoftKeys(this.menuPage == COMMANDS_PAGE, true);
        endOverlay();
    }

    /** Form 1 comes with item 51, forms 2..4 with option 1. */
    private boolean formOpen(int form) {
        // Form 0 is always open.
        return form == 0 || (form == 1 ? hasItem(51) : this.menuScreen.settings[1] == 1);
    }

    /** Fetches the loading screen's help text for a map change. */
    public final void startTransition() {
        this.menuScreen.loadHelp();
    }

    // ------------------------------------------------------------------ drawing

    /** The bottom-of-screen line of the intro. */
    public final void drawIntroLine(String text, int y) {
        drawGraphics.setColor(0xFFFFFF);
        Lang.ds(drawGraphics, text, 120, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** A message box whose bottom edge is at y, inset x from both sides. */
    public final void drawMessage(String text, int x, int y) {
        StringBuffer[] lines = Lang.wrap(text, 240 - 2 * x - 12);
        // Each line takes 20 pixels, plus 12 of padding: three lines make a 72-pixel box ending at
        // y.
        int h = lines.length * 20 + 12;
        Lang.panel(x, y - h, 240 - 2 * x, h, 11105297, 16774656);
        drawGraphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            Lang.ds(drawGraphics, lines[i].toString(), 120, y - h + 8 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A hint box from y to the bottom of the screen, text wrapped from x. */
    public final void drawHint(String text, int x, int y) {
        drawGraphics.setColor(11105297);
        // The box runs from y - 6 to 308 whatever y is. drawRect covers one pixel more than its
        // size, so the outline matches the fill exactly.
        drawGraphics.fillRect(4, y - 6, 232, 314 - y);
        drawGraphics.setColor(16774656);
        drawGraphics.drawRect(4, y - 6, 231, 313 - y);
        Lang.dw(text, x, y - 4, 0xFFFFFF, 0);
    }

    /** The soft key labels: left (select) and right (back). */
    public final void drawSoftKeys(boolean left, boolean right) {
        drawGraphics.setColor(0xFFFFFF);
        if (left) {
            Lang.ds(drawGraphics, Lang.s(56), 3, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right) {
            Lang.ds(drawGraphics, Lang.s(57), 237, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Left and right arrows either side of a w-wide area centred on y. */
    public final void drawButton(int x, int y, int w, boolean left, boolean right) {
        drawGraphics.setColor(16774656);
        if (left) {
            drawGraphics.fillTriangle(x, y, x + 8, y - 7, x + 8, y + 7);
        }
        if (right) {
            drawGraphics.fillTriangle(x + w, y, x + w - 8, y - 7, x + w - 8, y + 7);
        }
    }

    /** A title's arrows, as drawButton. */
    public final void drawTitle(int x, int y, int w, boolean left, boolean right) {
        drawButton(x, y, w, left, right);
    }

    /** Backdrop piece n of the UI sheet, centred. */
    public final void drawBackground(int n, Graphics g) {
        if (this.uiImage != null && this.uiImage[n] != null) {
            g.drawImage(this.uiImage[n], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Loads the UI sheet's pieces if they are not yet loaded; n is the piece a screen needs next. */
    public final void loadPanel(int n) {
        if (this.uiImage == null || this.uiImage[n] == null) {
            loadUiRects();
            this.uiImage = this.menuScreen.sliceImages("/uiimage.png", this.uiImageData, 0, this.uiImageData.length);
        }
    }

    /** A 26-pixel title bar at x, y, w wide. */
    public final void drawTitleBar(int x, int y, int w) {
        drawGraphics.setColor(29879);
        drawGraphics.fillRoundRect(x, y, w, 26, 8, 8);
        drawGraphics.setColor(16774656);
        drawGraphics.drawRoundRect(x, y, w - 1, 25, 8, 8);
    }

    /** A list of menuItems centred on x from y, the selection highlighted. */
    public final void drawMenu(int x, int y, int gap, boolean framed) {
        int w = 0;
        for (int i = 0; i < this.menuItems.length; i++) {
            w = Math.max(w, fontcus.strWidth(this.menuItems[i]));
        }
        // This adds 12 pixels of padding on each side of the widest item.
        w += 24;
        if (framed) {
            // The panel starts gap above the first item and ends gap below the last.
            Lang.panel(x - w / 2, y - gap, w, this.menuItems.length * 20 + 2 * gap, 11105297, 16774656);
        }
        for (int i = 0; i < this.menuItems.length; i++) {
            if (i == this.selection) {
                drawText(this.menuItems[i], x, y + i * 20, 29879, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawGraphics.setColor(16773571);
                Lang.ds(drawGraphics, this.menuItems[i], x, y + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Overlays are drawn untranslated (a shaking map moves the canvas). */
    public final void beginOverlay() {
        // Translating by minus the current offset puts the origin back at 0, 0.
        drawGraphics.translate(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY());
    }

    public final void endOverlay() {
        // Only the clip is reset here; the translation stays at the origin.
        drawGraphics.setClip(0, 0, 240, 320);
    }

    /** Scrolls a line of text leftwards from scrollX along row y. */
    public final void drawTicker(String text, int y, int unused) {
        drawGraphics.setColor(0xFFFFFF);
        Lang.ds(drawGraphics, text, this.scrollX, y, Graphics.TOP | Graphics.LEFT);
        // The text moves 2 pixels left per call.
        this.scrollX -= 2;
    }

    /** Text in fill colour over a one-pixel outline in edge colour. */
    public static void drawText(String s, int x, int y, int edge, int fill, int anchor) {
        // The text is drawn four times, offset one pixel each way, for the edge, then once in the
        // fill colour on top.
        drawGraphics.setColor(edge);
        Lang.ds(drawGraphics, s, x - 1, y, anchor);
        Lang.ds(drawGraphics, s, x + 1, y, anchor);
        Lang.ds(drawGraphics, s, x, y - 1, anchor);
        Lang.ds(drawGraphics, s, x, y + 1, anchor);
        drawGraphics.setColor(fill);
        Lang.ds(drawGraphics, s, x, y, anchor);
    }

    /** A framed bar h high and w wide. */
    public static void drawBar(int x, int y, int h, int w) {
        drawGraphics.setColor(11105297);
        drawGraphics.fillRect(x, y, w, h);
        drawGraphics.setColor(16774656);
        // drawRect covers one pixel more than its size, so w - 1 and h - 1 outline the filled area
        // exactly.
        drawGraphics.drawRect(x, y, w - 1, h - 1);
    }

    /** A divider line across the screen at y. */
    public static void drawHeader(int y) {
        drawGraphics.setColor(16774656);
        drawGraphics.fillRect(10, y, 220, 2);
        drawGraphics.setColor(6570881);
        drawGraphics.fillRect(10, y + 2, 220, 1);
    }

    /** Three volume bars, lit up to level / 30. */
    public static void drawVolume(int x, int y, int level, int color) {
        for (int i = 0; i < 3; i++) {
            // Level 60 lights two bars, and 90 or more lights all three. Each bar is 4 pixels
            // taller than the last, and all have their bottoms at y + 8.
            drawGraphics.setColor(i < level / 30 ? color : 6570881);
            drawGraphics.fillRect(x + i * 8, y - 4 * i, 6, 8 + 4 * i);
        }
    }

    /** A vertical gradient from top colour to bottom colour. */
    public static void fillGradient(int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            // Integer steps: line i gets i / h of the way, so the last line falls one step short
            // of the bottom colour.
            int r = ((top >> 16) & 0xFF) + (((bottom >> 16) & 0xFF) - ((top >> 16) & 0xFF)) * i / h;
            int gr = ((top >> 8) & 0xFF) + (((bottom >> 8) & 0xFF) - ((top >> 8) & 0xFF)) * i / h;
            int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * i / h;
            drawGraphics.setColor(r, gr, b);
            drawGraphics.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** A region of an image as a new image, with a Sprite transform. */
    public static Image cropImage(Image source, int x, int y, int w, int h, int transform) {
        return Image.createImage(source, x, y, w, h, transform);
    }

    /** Tile i of a sheet cut into w by h cells, row by row. */
    public static Image cutTile(Image sheet, int i, int w, int h, int transform) {
        int columns = sheet.getWidth() / w;
        // A 64-pixel sheet of 16-pixel cells has 4 columns, so tile 5 is at x 16, one row down.
        return cropImage(sheet, i % columns * w, i / columns * h, w, h, transform);
    }

    /** len characters of UTF-16 little-endian text at off. */
    public static String decodeString(byte[] bytes, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            // Each character takes two bytes, low byte first, so the array must hold off + 2 * len
            // bytes.
            sb.append((char) ((bytes[off + 2 * i] & 0xFF) | ((bytes[off + 2 * i + 1] & 0xFF) << 8)));
        }
        return sb.toString();
    }

    /** Tenths as a decimal: 125 gives "12.5". */
    public static String formatPercent(int tenths) {
        // 7 gives "0.7".
        return tenths / 10 + "." + tenths % 10;
    }
}
