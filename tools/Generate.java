/*
 * Writes every binary resource the game loads into src/main/resources: the level, message, map and
 * script files, a bank of named tables, placeholder PNG images and image packs, short MIDI tunes
 * and a bitmap font. Each format is built from small encoders (actor, exit, op, say, blocks,
 * shortRows and the like) that stack byte records into ByteArrayOutputStreams. Every text goes
 * through lines or utf16, and these also collect it in TEXTS. main therefore writes the font last,
 * because the font's character set comes from TEXTS plus the text column of vi.txt.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Makes the game's binary resources from the readable tables below and /vi.txt:
 * the resource bank, the font, the world (levels, messages, maps, scripts), placeholder art and
 * placeholder music. Run from the project root: java tools/Generate.java
 * (needs the DejaVu Sans font, Debian package fonts-dejavu-core).
 */
public class Generate {
    /**
     * Relative path: every write and png call resolves under it from the working directory.
     */
    static final String OUT = "src/main/resources";
    /**
     * Both writeFont and labelled load this file, so the whole run needs it.
     */
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    /** Every text that goes into a resource, for the font's character set. */
    static final List<String> TEXTS = new ArrayList<>();

    // ------------------------------------------------------------------ texts

    static final String[] LABELS = new String[120];
    static {
        String[] menu = {"Tiếp tục", "Chơi mới", "Âm lượng", "Giúp", "Giới thiệu", "Thoát", "Tài khoản", "Thêm game"};
        // Slots 0 to 7 are the main-menu entries in the order the scenarios open them (0 continue,
        // 2 volume, 5 exit, 7 more games); unset slots stay null and are written by lines as empty
        // lines, so the indexes keep their places.
        System.arraycopy(menu, 0, LABELS, 0, menu.length);
        LABELS[16] = "Đang tải...";
        LABELS[86] = "Chơi mới ";
        LABELS[108] = "sẽ xóa ";
        LABELS[90] = "dữ liệu ";
        LABELS[109] = "đã lưu. ";
        LABELS[88] = "Tiếp tục? (Trái: có, Phải: không)";
        LABELS[112] = "Không";
        LABELS[113] = "Có";
    }

    /** Loading-screen tips, one shown per load ('#' breaks a line). */
    static final String[] HELP = {
        "Mẹo: dùng phím 2/4/6/8#hoặc phím hướng để đi.",
        "Mẹo: bấm 5 trước mặt#một người để trò chuyện.",
        "Mẹo: phím 1 mở trang#nhiệm vụ, phím 3 mở bản đồ.",
    };

    /** Help topics h0..h6, shown page by page. */
    static final String[][] TOPICS = {
        {"Phím 2/4/6/8 hoặc phím hướng để đi. Lần bấm đầu chỉ quay mặt, lần sau mới bước. ",
         "Phím 5 để nói chuyện hay xem xét. Phím mềm trái mở thực đơn, phím mềm phải mở trang đội. ",
         "Phím 1 mở trang nhiệm vụ, phím 3 mở bản đồ vùng. Khi đã có phép đổi hình, phím 7 đổi hình dạng; ",
         "khi có bảo vật biến hình, phím 9 biến hình. Phím 0 bỏ qua đoạn mở đầu. ",
         "Khi đang chơi mà tạm dừng máy, trò chơi sẽ dừng lại và chờ bạn bấm phím để chơi tiếp."},
        {"Đứng trước một người và bấm 5 để nói chuyện. Bấm 5 để lật trang hội thoại."},
        {"Trên đường đi có thể gặp quái vật. Chọn lệnh bằng phím trái phải, bấm 5 để ra đòn."},
        {"Phím 1 mở trang nhiệm vụ. Phím 3 mở bản đồ vùng. Hoàn thành nhiệm vụ để đi tiếp."},
        {"Gặp người giữ sổ để lưu trò chơi. Chọn Tiếp tục ở thực đơn chính để chơi lại từ chỗ đã lưu."},
        {"Nghỉ ở quán trọ để hồi phục sức. Hãy nói chuyện với mọi người để biết thêm."},
        {"Chúc bạn chơi vui!"},
    };

    /** Mission names: 0..25 the main story, 26.. side missions; set flags are shown, cleared ones count as done. */
    static final String[] MISSIONS = new String[28];
    static {
        // Default numbered names first, then the named missions overwrite their slots.
        for (int i = 0; i < MISSIONS.length; i++) {
            MISSIONS[i] = (i < 26 ? "Việc chính " : "Việc phụ ") + (i + 1);
        }
        MISSIONS[0] = "Đánh đuổi Quỷ rừng";
        MISSIONS[1] = "Báo tin cho trưởng làng";
        MISSIONS[26] = "Học phép đổi hình";
    }

    /** The ending's text, revealed line by line. */
    static final String[] ENDING = {
        "Quỷ rừng đã bị đánh đuổi.",
        "Dân làng lại sống yên vui.",
        "Tiểu Long mang theo viên ngọc",
        "lên đường tìm những miền đất mới.",
        "",
        "HẾT",
    };

    // ------------------------------------------------------------------ the world

    /** An actor record: tile x, y, facing, sheet - 1, visible, message + 1, emote byte, name. */
    static byte[] actor(int x, int y, int facing, int sheet, int message, int emote, String name) {
        // Actors built here are visible (1).
        return actor(x, y, facing, sheet, message, emote, name, 1);
    }

    static byte[] actor(int x, int y, int facing, int sheet, int message, int emote, String name, int visible) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each write keeps only the low eight bits, so coordinates, the sheet and the message must
        // fit in a byte; message -1 is stored as 0.
        out.write(x);
        out.write(y);
        out.write(facing);
        out.write(sheet - 1);
        out.write(visible);
        out.write(message + 1);
        out.write(emote);
        // Stores the length in characters, followed by two bytes per character; for example,
        // "Trưởng làng" writes 11 and then 22 bytes.
        out.write(name.length());
        out.writeBytes(utf16(name));
        return out.toByteArray();
    }

    /** A monster actor: sheet 36 shows one image, mon.i number image, facing down. */
    static byte[] monster(int x, int y, int image, String name) {
        // The visible byte carries 10 plus the image number, so image 5 writes 15; sheet 36 is
        // stored as 35.
        return actor(x, y, 2, 36, -1, 0, name, 10 + image);
    }

    /** An exit: tile x, y, the direction that enters it, the exit there (-1 = back), target map, mode. */
    static byte[] exit(int x, int y, int dir, int targetExit, int targetMap, int mode) {
        // The casts store a target exit of -1 as the byte 0xFF.
        return new byte[]{(byte) x, (byte) y, (byte) dir, (byte) targetExit, (byte) targetMap, (byte) mode};
    }

    /** Map 2, the village: grass, a path east to the woods, a pond, trees round the edge, a fountain. */
    static byte[] villageMap() {
        int w = 20, h = 20;
        int[][] ground = new int[w][h];
        int[][] objects = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Row 10 is path (ground kind 1), and the block x 3 to 6, y 3 to 5 is ground kind
                // 2.
                ground[x][y] = y == 10 ? 1 : 0;
                objects[x][y] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0 : -1;
                if (x >= 3 && x <= 6 && y >= 3 && y <= 5) {
                    ground[x][y] = 2;
                }
                // Scatters object 1 over open ground off the path; for example, (1, 5) gives 7 +
                // 15 = 22, which divides by 11.
                if ((x * 7 + y * 3) % 11 == 0 && objects[x][y] == -1 && y != 10 && ground[x][y] == 0) {
                    objects[x][y] = 1;
                }
            }
        }
        // Opens the path's east end for the exit at (19, 10).
        objects[19][10] = -1;
        // The object at (10, 6) is what stops the hero walking up from (10, 7).
        objects[10][6] = 2;
        objects[15][10] = 3;
        // actor, event and warp tiles stay clear
        int[][] clear = {{8, 9}, {12, 12}, {14, 11}, {6, 12}, {16, 8}, {11, 14}, {12, 8}, {2, 17}};
        for (int[] cell : clear) {
            objects[cell[0]][cell[1]] = -1;
        }
        return mapData(w, h, ground, objects);
    }

    /** Map 3, the woods: grass, trees round the edge, the path back west. */
    static byte[] woodsMap() {
        int w = 12, h = 16;
        int[][] ground = new int[w][h];
        int[][] objects = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                ground[x][y] = y == 5 ? 1 : 0;
                // Edge cells and cells where (x + y) % 5 == 0 get object 0, except on path row 5.
                objects[x][y] = x == 0 || y == 0 || x == w - 1 || y == h - 1 || (x + y) % 5 == 0 && y != 5 ? 0 : -1;
            }
        }
        // Clears the west exit, the smith's tile (6, 5), the tile above it and the monster's tile
        // (9, 10).
        objects[0][5] = -1;
        objects[6][5] = -1;
        objects[6][4] = -1;
        objects[9][10] = -1;
        return mapData(w, h, ground, objects);
    }

    /** Ground kinds {cell, attribute} and object kinds {cell, attribute, transform}. */
    static final int[][] GROUND_KINDS = {{0, 0}, {1, 0}, {2, 1}};
    /**
     * Cell indexes match the 24-pixel columns that writeArt draws into tile/ground.png and
     * tile/objects.png.
     */
    static final int[][] OBJECT_KINDS = {{0, 1, 0}, {1, 0, 0}, {2, 12, 0}, {3, 6, 0}};

    static byte[] mapData(int w, int h, int[][] ground, int[][] objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: width, height, the ground-kind count and pairs, the ground layer, the
        // object-kind count and triples, then the object layer.
        out.write(w);
        out.write(h);
        out.write(GROUND_KINDS.length);
        for (int[] kind : GROUND_KINDS) {
            out.write(kind[0]);
            out.write(kind[1]);
        }
        layer(out, ground, w, h);
        out.write(OBJECT_KINDS.length);
        for (int[] kind : OBJECT_KINDS) {
            out.write(kind[0]);
            out.write(kind[1]);
            out.write(kind[2]);
        }
        layer(out, objects, w, h);
        return out.toByteArray();
    }

    static void layer(ByteArrayOutputStream out, int[][] cells, int w, int h) {
        // Writes by rows (y outer, x inner) even though the arrays are indexed [x][y]; an empty
        // object cell of -1 becomes the byte 0xFF.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.write(cells[x][y]);
            }
        }
    }

    /** A level block: the actor, object and exit tables. */
    static byte[] level(byte[][] actors, byte[][] exits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table(out, actors);
        // The middle table, objects, is always empty.
        table(out, new byte[0][]);
        table(out, exits);
        return out.toByteArray();
    }

    static void table(ByteArrayOutputStream out, byte[][] rows) {
        // A count byte, then each row's length byte followed by its bytes.
        out.write(rows.length);
        for (byte[] row : rows) {
            out.write(row.length);
            out.writeBytes(row);
        }
    }

    /** Blocks after one leading byte, each with a 2-byte big-endian length (MapScreen.extractBlock). */
    static byte[] blocks(byte[]... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, blocks({7, 8}, {9}) gives 0, 0, 2, 7, 8, 0, 1, 9, the pack that
        // Scenarios.resourceFormats reads back.
        out.write(0);
        for (byte[] block : blocks) {
            out.write(block.length >> 8);
            out.write(block.length);
            out.writeBytes(block);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ event scripts

    /** One opcode and its operand bytes. */
    static byte[] op(int code, int... operands) {
        byte[] out = new byte[operands.length + 1];
        out[0] = (byte) code;
        for (int i = 0; i < operands.length; i++) {
            // Operands are cut to one byte each, so -10 becomes 0xF6.
            out[i + 1] = (byte) operands[i];
        }
        return out;
    }

    /** Opcode 20 (named speaker, 0 = narrator) or 22 (no name): a line of dialog. */
    static byte[] say(int code, int speaker, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: the code, 0, the speaker, the character count, then the UTF-16LE text.
        out.writeBytes(op(code, 0, speaker, text.length()));
        out.writeBytes(utf16(text));
        return out.toByteArray();
    }

    /** Opcode -40: a choice menu; branch k starts offsets[k] bytes after the menu. */
    static byte[] choice(String[] entries, int[] offsets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: -40 and the entry count, each entry as a length and its text, then one offset
        // byte per entry.
        out.writeBytes(op(-40, entries.length));
        for (String entry : entries) {
            out.write(entry.length());
            out.writeBytes(utf16(entry));
        }
        for (int offset : offsets) {
            out.write(offset);
        }
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A map's scripts: a count, then per script a 2-byte length and its bytes. */
    static byte[] scripts(byte[]... scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script count is a single byte, while each script gets a two-byte big-endian length.
        out.write(scripts.length);
        for (byte[] script : scripts) {
            out.write(script.length >> 8);
            out.write(script.length);
            out.writeBytes(script);
        }
        return out.toByteArray();
    }

    /**
     * Opcode values used by the village scripts below.
     */
    static final int TALK = -100, AT_TILE = -60, WALK_ACTOR = -70, EMOTE = -62, GOLD_CHECK = -67,
        REWARD = -30, END_EVENT = -13, WALK = 0, TAKE_ITEM = 15, WARP = 19, SHAKE = 25, INN = 40,
        LOOP = 47, MISSION = 80, SAVE = 81, EFFECT = 85, BEGIN_EVENT = 88;

    /** The village's scripts. Each talk script loops back to its start with opcode 47. */
    static byte[] villageScripts() {
        // The branches are built first so that their lengths can feed the choice offsets.
        byte[] thanks = join(say(20, 1, "Dùng cho tốt nhé, cháu."), op(LOOP));
        byte[] declined = join(say(20, 1, "Tùy cháu vậy."), op(LOOP));
        byte[] gift = join(op(REWARD, 2, HERB, 2), op(MISSION, 0, 0, 1), say(20, 1, "Quỷ rừng đang quấy phá khu rừng phía đông. Cháu hãy đánh đuổi nó nhé!"));
        // The argument order is the script index: the scenarios use 0 for the elder, 1 for the
        // inn, 2 for the merchant, 4 for the guard and 5 for the fountain.
        return scripts(
            // the elder: a dialog with a choice; yes gives an item and a mission and ends the script, no loops
            join(op(TALK, 0, 1), say(20, 1, "Cháu có muốn nhận ít thảo dược không?"),
                choice(new String[]{"Có", "Không"}, new int[]{declined.length, 0}), declined, gift),
            // the girl keeps the inn
            join(op(TALK, 0, 2), say(20, 2, "Quán trọ nhà em đây. Anh nghỉ lại chứ?"), op(INN, 0, 0), op(LOOP)),
            // the merchant: a gold check, then payment for a wooden sword
            join(op(TALK, 0, 3), say(20, 3, "Kiếm gỗ giá 100 vàng."), op(GOLD_CHECK, 0, 1),
                op(REWARD, 2, 0, -10), op(REWARD, 2, SWORD, 1), op(LOOP)),
            // the record keeper: the save prompt
            join(op(TALK, 0, 4), say(20, 4, "Ta giữ sổ ghi chép của làng."), op(SAVE, 0, 0), op(LOOP)),
            // the guard takes one herb
            join(op(TALK, 0, 5), say(20, 5, "Ta bị thương. Cho ta một thảo dược nhé?"), op(TAKE_ITEM, 0, HERB, 1),
                say(20, 5, "Cảm ơn cậu nhiều!"), op(LOOP)),
            // once, by the fountain: an event with a shake, an effect, an emote and scripted walks
            join(op(AT_TILE, 0, 12, 8), op(BEGIN_EVENT, 0, 0), op(SHAKE, 0, 10), op(EFFECT, 0, 1, 10, 6),
                op(EMOTE, 0, 5, 1), op(WALK_ACTOR, 5, 5, 4, 2, 3, 2), op(WALK, 2, 2, 2),
                say(22, 0, "Nước trong đài phun bỗng sáng lên!"), op(EMOTE, 0, 5, 7), op(END_EVENT, 0)),
            // the old well warps to the woods
            join(op(AT_TILE, 0, 2, 17), op(WARP, 0, 3, 0), op(LOOP)),
            // once the forest demon is beaten (the woods' script 0 has ended): the ending
            join(op(SCRIPT_DONE, 0, 3, 0), op(TALK, 0, 1), say(20, 1, "Cháu đã đánh đuổi Quỷ rừng! Cả làng cảm ơn cháu."),
                op(MISSION, 0, 1, 0), op(ENDING_SCENE, 0, 0, 0), say(22, 0, "Cảm ơn bạn đã chơi.")));
    }


    /**
     * The woods' scripts: the forest demon fights when spoken to and leaves once beaten (mission
     * 0 done, mission 1 set); the smith gives the transformation jewel and teaches the forms.
     */
    static byte[] woodsScripts() {
        // The woods' script 0 has no opcode 47, so it ends once the demon is beaten, which is what
        // the village's last script waits for.
        return scripts(
            join(op(TALK, 0, 2), say(20, 2, "Grừ! Kẻ nào dám vào rừng của ta?"), op(BATTLE, 2, 5, 1),
                say(20, 0, "Quỷ rừng bỏ chạy vào rừng sâu."), op(HIDE, 0, 2, 0), op(MISSION, 0, 0, 0), op(MISSION, 0, 1, 1)),
            join(op(TALK, 0, 1), say(20, 1, "Cầm lấy viên ngọc này. Phím 9 để biến hình, phím 7 để đổi hình."),
                op(REWARD, 2, JEWEL, 1), op(FORMS, 0, 1), op(MISSION, 0, 26, 1), op(MISSION, 0, 26, 0)));
    }

    static final int BATTLE = -50, HIDE = -38, FORMS = 86, SCRIPT_DONE = -80, ENDING_SCENE = -16, JEWEL = 51;

    // ------------------------------------------------------------------ the world

    static final int HERB = 1, SWORD = 27;
    static void writeWorld() throws IOException {
        byte[] none = new byte[0];
        // The index is the map number: maps 0 and 1 get empty blocks, map 2 is the village and map
        // 3 the woods.
        byte[][] levels = {
            none, none,
            level(new byte[][]{
                actor(8, 9, 2, 18, 1, 0, "Trưởng làng"),
                actor(12, 12, 3, 19, -1, 23, "Cô gái"),
                actor(14, 11, 2, 18, -1, 0, "Lái buôn"),
                actor(6, 12, 4, 18, -1, 0, "Bà lão"),
                actor(16, 8, 2, 19, -1, 0, "Lính gác"),
                actor(11, 14, 1, 18, 0, 0, "Cậu bé")},
                new byte[][]{exit(19, 10, 4, 0, 3, 0)}),
            level(new byte[][]{actor(6, 5, 2, 18, 0, 0, "Thợ rèn"), monster(9, 10, 5, "Quỷ rừng")},
                new byte[][]{exit(0, 5, 3, -1, 0, 0)}),
        };
        String[][] messages = {
            {}, {},
            {"Đi theo con đường về phía đông là tới khu rừng. Cái giếng cũ góc tây nam cũng dẫn tới đó đấy!",
             "Hãy tới khu rừng phía đông đánh đuổi Quỷ rừng!"},
            {"Ta là thợ rèn. Muốn về làng thì cứ đi theo đường về phía tây."},
        };
        byte[][] messageBlocks = new byte[messages.length][];
        // Each map's messages become one block of UTF-16 lines with a byte-order mark.
        for (int i = 0; i < messages.length; i++) {
            messageBlocks[i] = lines(messages[i]);
        }
        write("res/0.dat", blocks(levels));
        write("res/7.dat", blocks(messageBlocks));
        write("Jinmap.dat", blocks(none, none, villageMap(), woodsMap()));
        // A block holding just a zero script count.
        byte[] noScripts = {0};
        write("JinEv.ev", blocks(noScripts, noScripts, villageScripts(), woodsScripts()));
    }

    // ------------------------------------------------------------------ the resource bank

    static final List<String> BANK_NAMES = new ArrayList<>();
    /**
     * Kept in step with BANK_NAMES, so an index names its data.
     */
    static final List<byte[]> BANK_DATA = new ArrayList<>();

    static void entry(String name, byte[] data) {
        BANK_NAMES.add(name);
        BANK_DATA.add(data);
    }

    /** UTF-16 little-endian with a byte-order mark, each line ending in '\n'. */
    static byte[] lines(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // A null line is written as an empty one, so later lines keep their positions.
            TEXTS.add(line == null ? "" : line);
            sb.append(line == null ? "" : line).append('\n');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // FF FE is the little-endian byte-order mark that GameCanvas2.parseLines skips.
        out.write(0xFF);
        out.write(0xFE);
        out.writeBytes(utf16(sb.toString()));
        return out.toByteArray();
    }

    static byte[] utf16(String s) {
        // Records the text so that writeFont includes its characters; no byte-order mark is added
        // here.
        TEXTS.add(s);
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    /** Rows of shorts (GameCanvas.readShortRows), or tables of them (readShortTables). */
    static byte[] shortRows(int[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Big-endian shorts through DataOutputStream: the row count, then each row's length and
        // values.
        out.writeShort(rows.length);
        for (int[] row : rows) {
            out.writeShort(row.length);
            for (int v : row) {
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] shortTables(int[][][] tables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A two-byte table count written by hand, then each table in the shortRows format.
        bytes.write(tables.length >> 8);
        bytes.write(tables.length);
        for (int[][] table : tables) {
            bytes.writeBytes(shortRows(table));
        }
        return bytes.toByteArray();
    }

    /** Tables of byte rows (GameCanvas.readByteTables). */
    static byte[] byteTables(int[][][] tables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The counts and lengths are shorts, but each value is a single byte.
        out.writeShort(tables.length);
        for (int[][] table : tables) {
            out.writeShort(table.length);
            for (int[] row : table) {
                out.writeShort(row.length);
                for (int v : row) {
                    out.writeByte(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Rectangles {x, y, w, h}, stored less 100 as the slicer expects. */
    static int[][] rects100(int[][] rects) {
        int[][] out = new int[rects.length][4];
        for (int i = 0; i < rects.length; i++) {
            for (int j = 0; j < 4; j++) {
                // For example, {0, 320, 200, 60} is stored as {-100, 220, 100, -40}.
                out[i][j] = rects[i][j] - 100;
            }
        }
        return out;
    }

    /** Menu art: the backdrop, the title banner and a sparkle, cut from /flashImage.png. */
    static final int[][] FLASH_RECTS = {{0, 0, 240, 320}, {0, 320, 200, 60}, {200, 320, 16, 16}};
    /** UI pieces cut from /uiimage.png: 0..6 small marks, 7 the panel backdrop. */
    static final int[][] UI_RECTS = {
        {0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
        {80, 0, 16, 16}, {96, 0, 16, 16}, {0, 16, 200, 140}};
    static final int INTRO_FRAMES = 30;
    static final int MENU_FRAMES = 44;

    /** Named item kinds {id, name, description, quality}; the other ids are plain numbered items. */
    static final Object[][] ITEMS = {
        {1, "Thảo dược", "Hồi một ít sức lực.", 0},
        {2, "Bánh bao", "Món ăn dọc đường.", 0},
        {27, "Kiếm gỗ", "Thanh kiếm tập luyện.", 1},
        {51, "Ngọc biến hình", "Phím 9 để biến hình.", 3},
        {56, "Giáp da", "Áo giáp nhẹ.", 1},
        {69, "Nhẫn bạc", "Chiếc nhẫn lấp lánh.", 2},
        {75, "Bùa hộ mệnh", "Đổi được từ mảnh bùa.", 2},
    };
    /**
     * Ids 0 to 75, so the highest named item, 75, still fits.
     */
    static final int ITEM_KINDS = 76;

    /** Member and enemy kinds {id, name, hp, mp, attack, defence, monster image}; the others are numbered. */
    static final Object[][] KINDS = {
        {0, "Tiểu Long", 30, 10, 8, 4, 0},
        {1, "Tiểu Mai", 24, 16, 6, 3, 1},
        {2, "Sói xám", 18, 0, 6, 2, 2},
        {3, "Dơi đêm", 12, 0, 5, 1, 3},
        {4, "Nhện độc", 20, 0, 7, 3, 4},
        {5, "Quỷ rừng", 24, 10, 6, 2, 5},
    };
    static final int KIND_COUNT = 73;

    static void writeTables() throws IOException {
        String[] names = new String[ITEM_KINDS];
        String[] descriptions = new String[ITEM_KINDS];
        int[][] data = new int[ITEM_KINDS][];
        // Every id first gets a numbered name, a plain description and quality 0, and the ITEMS
        // rows then overwrite theirs.
        for (int i = 0; i < ITEM_KINDS; i++) {
            names[i] = "Vật phẩm " + i;
            descriptions[i] = "Một món đồ.";
            data[i] = new int[]{0};
        }
        for (Object[] item : ITEMS) {
            int id = (Integer) item[0];
            names[id] = (String) item[1];
            descriptions[id] = (String) item[2];
            data[id] = new int[]{(Integer) item[3]};
        }
        entry("items", lines(names));
        entry("desc", lines(descriptions));
        entry("itemdata", byteTables(new int[][][]{data}));
        String[] kindNames = new String[KIND_COUNT];
        int[][] stats = new int[KIND_COUNT][];
        for (int i = 0; i < KIND_COUNT; i++) {
            kindNames[i] = "Quái vật " + i;
            // Default stats grow with the id; for example, kind 40 gets hp 50, mp 0, attack 14,
            // defence 6 and image 40.
            stats[i] = new int[]{10 + i, 0, 4 + i / 4, 1 + i / 8, i % 78};
        }
        for (Object[] kind : KINDS) {
            int id = (Integer) kind[0];
            kindNames[id] = (String) kind[1];
            stats[id] = new int[]{(Integer) kind[2], (Integer) kind[3], (Integer) kind[4], (Integer) kind[5], (Integer) kind[6]};
        }
        entry("kinds", lines(kindNames));
        entry("kinddata", byteTables(new int[][][]{stats}));
    }

    static void writeBank() throws IOException {
        // Writes the item and kind tables first, so the bank order is items, desc, itemdata,
        // kinds, kinddata, then the entries below.
        writeTables();
        entry("labels", lines(LABELS));
        entry("help", lines(HELP));
        for (int i = 0; i < TOPICS.length; i++) {
            entry("h" + i, lines(TOPICS[i]));
        }
        entry("mission", lines(MISSIONS));
        entry("ending", lines(ENDING));
        entry("menu_m", shortRows(rects100(FLASH_RECTS)));
        // Intro frames 0..29 slide the banner down; menu frames 29..43 move the sparkle along it.
        int[][][] frames = new int[MENU_FRAMES][][];
        for (int f = 0; f < MENU_FRAMES; f++) {
            // The banner's y runs from -60 at frame 0 to 40 at frame 29 (for example, frame 15
            // gives -60 + 1500 / 29 = -9) and then stays at 40.
            int titleY = f < INTRO_FRAMES ? -60 + f * 100 / (INTRO_FRAMES - 1) : 40;
            if (f < INTRO_FRAMES - 1) {
                // Each part is {part index, x, y} with 100 taken off, like the rectangles: part 0
                // is the backdrop at (0, 0) and part 1 the banner at x 20.
                frames[f] = new int[][]{{0, -100, -100}, {1, 20 - 100, titleY - 100}};
            } else {
                // From frame 29 the sparkle joins at x 24 and moves 12 pixels per frame, reaching
                // 192 at frame 43.
                frames[f] = new int[][]{{0, -100, -100}, {1, 20 - 100, titleY - 100},
                    {2, 24 + (f - INTRO_FRAMES + 1) * 12 - 100, 36 - 100}};
            }
        }
        entry("menu_u", shortTables(frames));
        int[][] timing = new int[INTRO_FRAMES + 1][];
        // Thirty-one rows {frame, 1}, for frames 0 to 30.
        for (int f = 0; f < timing.length; f++) {
            timing[f] = new int[]{f, 1};
        }
        entry("menu_a", byteTables(new int[][][]{timing}));
        entry("ui", shortRows(rects100(UI_RECTS)));
        // Frame rectangles per sheet from 16: the player's two forms, then the actors' sheets.
        // Sheet 36 (index 20) is the one-image monster actor; sheets 20..35 are not used.
        int[][][] frameRects = new int[21][][];
        // Sheets with no rectangles get empty tables, so index 20 still lines up with sheet 36.
        for (int i = 0; i < frameRects.length; i++) {
            frameRects[i] = new int[0][];
        }
        frameRects[0] = strip(9);
        frameRects[1] = strip(6);
        frameRects[2] = strip(9);
        frameRects[3] = strip(9);
        frameRects[20] = strip(1);
        entry("frames", shortTables(frameRects));
        // Only map 3, the woods, lists encounters: kinds 2, 3 and 4 from KINDS.
        int[][] encounters = new int[71][];
        for (int m = 0; m < encounters.length; m++) {
            encounters[m] = new int[0];
        }
        encounters[3] = new int[]{2, 3, 4};
        entry("encounters", byteTables(new int[][][]{encounters}));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Bank layout: a short entry count, then for each entry its name (writeUTF), an int length
        // and the bytes.
        out.writeShort(BANK_NAMES.size());
        for (int i = 0; i < BANK_NAMES.size(); i++) {
            out.writeUTF(BANK_NAMES.get(i));
            out.writeInt(BANK_DATA.get(i).length);
            out.write(BANK_DATA.get(i));
        }
        write("bank0.bin", bytes.toByteArray());
    }

    /** n frames of 24x32 side by side. */
    static int[][] strip(int n) {
        int[][] rects = new int[n][];
        for (int i = 0; i < n; i++) {
            // Frame i starts at x i * 24, the same grid that figures draws on.
            rects[i] = new int[]{i * 24, 0, 24, 32};
        }
        return rects;
    }

    // ------------------------------------------------------------------ the font

    /** font.bin: the characters (UTF), the height, a width per character, then LSB-first bits. */
    static void writeFont() throws Exception {
        // The TreeSet sorts and removes duplicates, so glyphs are stored in ascending character
        // order, with printable ASCII always included.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (String line : Files.readAllLines(new File(OUT, "vi.txt").toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Takes the text after the first tab, skipping comment lines and lines with no tab or
            // a tab in the first column.
            if (tab > 0 && !line.startsWith("#")) {
                TEXTS.add(line.substring(tab + 1));
            }
        }
        for (String s : TEXTS) {
            for (char c : s.toCharArray()) {
                // '#' is left out because it marks a line break, and control characters such as
                // '\n' have no glyph.
                if (c >= 32 && c != '#') {
                    chars.add(c);
                }
            }
        }
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(12f);
        int height = 18;
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        StringBuilder order = new StringBuilder();
        int[] widths = new int[chars.size()];
        int total = 0;
        int i = 0;
        for (char c : chars) {
            order.append(c);
            // Each character gets at least one column, so the column offsets always advance.
            widths[i] = Math.max(1, metrics.charWidth(c));
            total += widths[i++];
        }
        // All glyphs sit side by side in one 18-pixel row, with glyph i starting at the sum of the
        // widths before it and drawn on baseline 14.
        BufferedImage atlas = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = 0;
        for (i = 0; i < order.length(); i++) {
            g.drawString(String.valueOf(order.charAt(i)), x, 14);
            x += widths[i];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(order.toString());
        out.writeByte(height);
        for (int w : widths) {
            out.writeByte(w);
        }
        // Packs every pixel of the atlas row by row, lowest bit first, with any non-black pixel as
        // 1; for example, a total width of 1000 gives 18000 bits, which is 2250 bytes.
        int bits = 0;
        int count = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < total; col++) {
                if ((atlas.getRGB(col, row) & 0xFFFFFF) != 0) {
                    bits |= 1 << count;
                }
                if (++count == 8) {
                    out.writeByte(bits);
                    bits = 0;
                    count = 0;
                }
            }
        }
        // Writes the final partial byte when the bit count is not a multiple of 8.
        if (count > 0) {
            out.writeByte(bits);
        }
        write("font.bin", bytes.toByteArray());
    }

    // ------------------------------------------------------------------ placeholder art

    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** A flat placeholder that carries its label. */
    static BufferedImage labelled(int w, int h, int rgb, String label) throws Exception {
        BufferedImage img = image(w, h, rgb);
        Graphics2D g = img.createGraphics();
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(Font.BOLD, 14f));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics m = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // Centres the label horizontally, and vertically on half its ascent less its descent.
        g.drawString(label, (w - m.stringWidth(label)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        return img;
    }

    /** A figure sheet: n frames of 24x32, a body and a head in the given colour. */
    static BufferedImage figures(int n, int rgb) {
        BufferedImage img = new BufferedImage(n * 24, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < n; i++) {
            g.setColor(new Color(rgb));
            // On every third frame, starting at frame 1, the body sits one pixel lower.
            g.fillRect(i * 24 + 6, 12 + (i % 3 == 1 ? 1 : 0), 12, 18);
            g.setColor(new Color(0xF0C8A0));
            g.fillOval(i * 24 + 6, 1, 12, 12);
            g.setColor(Color.BLACK);
            // i / (n / 3) splits the frames into thirds that shift the eye by 0, 2 or 4 pixels;
            // for n = 9 that is frames 0 to 2, 3 to 5 and 6 to 8.
            g.fillRect(i * 24 + 9 + (i / (n / 3)) * 2, 6, 2, 2);
        }
        return img;
    }

    static void png(String path, BufferedImage img) throws IOException {
        File file = new File(OUT, path);
        // Creates the target folder, such as text or sheet, when it is missing.
        file.getParentFile().mkdirs();
        ImageIO.write(img, "png", file);
    }

    static byte[] pngBytes(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An image pack: a count, then per image its length (int) and PNG bytes. */
    static void pack(String path, List<BufferedImage> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Pack layout: a short image count, then for each image an int length and its PNG bytes.
        out.writeShort(images.size());
        for (BufferedImage img : images) {
            byte[] png = pngBytes(img);
            out.writeInt(png.length);
            out.write(png);
        }
        write(path, bytes.toByteArray());
    }

    static void writeArt() throws Exception {
        png("logo.png", labelled(200, 100, 0x2050A0, "LOGO"));
        png("cwa.png", labelled(200, 100, 0x208040, "SPLASH"));
        // The layout matches FLASH_RECTS: the backdrop on top, the banner and sparkle in the strip
        // below it at y 320.
        BufferedImage flash = image(240, 380, 0x000000);
        Graphics2D g = flash.createGraphics();
        g.drawImage(labelled(240, 320, 0x3A5A8C, ""), 0, 0, null);
        g.drawImage(labelled(200, 60, 0xA97411, "RPG"), 0, 320, null);
        g.drawImage(image(16, 16, 0xFFF500), 200, 320, null);
        png("flashImage.png", flash);
        // The layout matches UI_RECTS: seven 16-pixel marks in the top row and the 200 by 140
        // panel below.
        BufferedImage ui = image(200, 156, 0x000000);
        g = ui.createGraphics();
        for (int i = 0; i < 7; i++) {
            g.drawImage(image(16, 16, 0x806020 + i * 0x101010), i * 16, 0, null);
        }
        g.drawImage(image(200, 140, 0x8A5E10), 0, 16, null);
        png("uiimage.png", ui);
        for (int i = 0; i < 9; i++) {
            // Entry 2 (volume) is drawn beside the volume bars, so its label is a narrow note.
            png("text/" + i + ".png", i == 2 ? labelled(30, 26, 0x74B7, "\u266A") : labelled(120, 26, 0x74B7, i < 8 ? LABELS[i] : ""));
        }
        for (int i = 0; i < 22; i++) {
            // Twenty-two small icons, with 18 and 19 labelled as up and down arrows.
            png("uiImage/" + i + ".png", labelled(16, 16, 0x606060, i == 18 ? "^" : i == 19 ? "v" : ""));
        }
        for (int i = 0; i < 8; i++) {
            png("face/" + i + ".png", labelled(16, 16, 0xE0E0E0, "" + i));
        }
        for (int i = 0; i <= 10; i++) {
            png("face/f" + i + ".png", labelled(40, 40, 0x705030, "f" + i));
        }
        BufferedImage anim = image(168, 72, 0x3060C0);
        g = anim.createGraphics();
        g.setColor(Color.WHITE);
        for (int i = 0; i < 21; i++) {
            // A 7 by 3 grid of rings, one per 24-pixel cell.
            g.drawOval(i % 7 * 24 + 4 + i % 2 * 2, i / 7 * 24 + 4, 14, 14);
        }
        png("sheet/15.png", anim);
        // Frame counts match the strip counts for sheets 16 to 19: 9, 6, 9 and 9.
        png("sheet/16.png", figures(9, 0x2040C0));
        png("sheet/17.png", figures(6, 0x20A0C0));
        png("sheet/18.png", figures(9, 0x806040));
        png("sheet/19.png", figures(9, 0xC04080));
        png("sheet/40.png", image(12, 12, 0xFFF500));
        BufferedImage ground = image(72, 24, 0x40A040);
        g = ground.createGraphics();
        g.setColor(new Color(0xC0A060));
        g.fillRect(24, 0, 24, 24);
        g.setColor(new Color(0x3060C0));
        g.fillRect(48, 0, 24, 24);
        png("tile/ground.png", ground);
        BufferedImage objects = new BufferedImage(96, 24, BufferedImage.TYPE_INT_ARGB);
        g = objects.createGraphics();
        g.setColor(new Color(0x206020));
        g.fillOval(2, 0, 20, 20);
        g.setColor(new Color(0x604020));
        g.fillRect(10, 18, 4, 6);
        g.setColor(new Color(0xE04040));
        g.fillOval(32, 8, 8, 8);
        g.setColor(new Color(0x909090));
        g.fillRect(50, 4, 20, 20);
        g.setColor(new Color(0xA08060));
        g.fillRect(72, 0, 24, 6);
        png("tile/objects.png", objects);
        List<BufferedImage> monsters = new ArrayList<>();
        // Eighty-one images, numbered 0 to 80.
        for (int i = 0; i <= 80; i++) {
            monsters.add(labelled(32, 32, 0x802020 + (i % 8) * 0x001810, "" + i));
        }
        pack("mon.i", monsters);
        for (int i = 1; i <= 7; i++) {
            png("end/" + i + ".png", labelled(240, 320, 0xD8D0B0 - i * 0x080808, "" + i));
        }
        String[] regionIcons = {"L", "H", "T"};
        for (int i = 0; i < 3; i++) {
            png("image/0" + (i + 1) + ".png", labelled(16, 16, 0x806020 + i * 0x202020, regionIcons[i]));
        }
        List<BufferedImage> icons = new ArrayList<>();
        for (int i = 0; i < ITEM_KINDS; i++) {
            icons.add(labelled(24, 24, 0x206080 + (i % 6) * 0x181000, "" + i));
        }
        pack("item.i", icons);
    }

    // ------------------------------------------------------------------ placeholder music

    /** A one-track MIDI file playing a short phrase from a base note. */
    static byte[] midi(int base) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] steps = {0, 4, 7, 12, 7, 4};
        for (int step : steps) {
            // Each note is switched on at delta 0 with velocity 80 and switched off after 0x60 =
            // 96 ticks, which is one beat at the header's 96 ticks per quarter note.
            track.writeBytes(new byte[]{0, (byte) 0x90, (byte) (base + step), 80});
            track.writeBytes(new byte[]{(byte) 0x60, (byte) 0x80, (byte) (base + step), 0});
        }
        // End-of-track meta event.
        track.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: format 0, one track, division 96.
        out.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        // The track length goes in the last byte only; six notes of eight bytes plus the four-byte
        // end give 52.
        out.writeBytes(new byte[]{'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size()});
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(OUT, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public static void main(String[] args) throws Exception {
        writeWorld();
        writeBank();
        writeArt();
        for (int i = 0; i < 10; i++) {
            // Base notes 48, 50 and so on up to 66, one per music file.
            write("music/" + i + ".mid", midi(48 + i * 2));
        }
        // Runs last because TEXTS is complete only after every other resource has been written.
        writeFont();
    }
}
