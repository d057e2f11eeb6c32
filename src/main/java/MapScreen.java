/*
 * Runs the overworld map screen. It loads a map's level tables, tile layers, event scripts and
 * messages, either from game resources or from a per-map snapshot saved on an earlier visit. It
 * moves the player and scripted actors tile by tile, interprets each map's event bytecode, and
 * paints the scrolling map, actors, emotes, dialog and several full-screen overlays. tick advances
 * scripts, map transitions and movement; onKey turns keys into moveCode events for runEvent; paint
 * draws whatever the player's state selects. The actor state numbers (for example 5 and 6 for a
 * transition, 17, 19 and 20 for the region map, mission page and save prompt) are the shared
 * protocol between these methods. reloadLevel snapshots the current map into levelCache before
 * loading the next one, and saveAll writes everything to the game's records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions come in three kinds: tile indices, actor pixels (tile * 24 from the map's top-left
 * corner) and screen pixels (actor pixels plus mapX or mapY). The screen is 240 by 320 pixels, so
 * it shows 10 tile columns and a little over 13 rows.
 */
public final class MapScreen {
	/**
	 * Holds the ground-layer tile images and attributes. loadMap rebuilds it for each map;
	 * drawTileRect and checkMoveTarget read it.
	 */
	private TileMap tileMap;
	/**
	 * Holds the object-layer tile images and attributes. An attribute drives both walkability
	 * (stepActor's accept list) and drawing (overlay or animated).
	 */
	private TileMap objectMap;
	/**
	 * Set at the start of each paint from the canvas graphics, so it is only valid during
	 * painting. It is used for flipped and transformed image draws.
	 */
	private static DirectGraphics directGraphics;
	/**
	 * Set at the start of each paint; the private draw helpers use it instead of taking a Graphics
	 * argument.
	 */
	public static Graphics graphics;
	/**
	 * Screen x of the map's left edge. It goes negative as the view scrolls right, so an actor is
	 * drawn at mapX + pixelX.
	 */
	private int mapX;
	private int mapY;
	/**
	 * The four scroll bounds are player-pixel limits set by centerView. While the controlled actor
	 * walks between them, moveActorStep shifts the map instead of letting the actor drift on
	 * screen.
	 */
	private short scrollLeft;
	private short scrollRight;
	private short scrollTop;
	private short scrollBottom;
	/**
	 * Only a temporary holder, used by loadLevel while the actors array is reallocated.
	 */
	private Actor player;
	/**
	 * Index 0 is always the player; index n (n >= 1) is built from actorRecords[n - 1] by
	 * loadActor.
	 */
	public Actor[] actors;
	/**
	 * Map width in tiles. A byte, so maps are at most 127 tiles wide or high.
	 */
	private byte mapW;
	private byte mapH;
	/**
	 * First tile column and row held in the back buffer, recomputed by computeScroll and
	 * resetDrawPosition from mapX and mapY.
	 */
	private byte camX;
	private byte camY;
	/**
	 * Both layers are indexed [column][row]; -1 means no tile in that cell.
	 */
	private byte[][] groundLayer;
	private byte[][] objectLayer;
	/**
	 * The event code runEvent dispatches on: a negated key code from onKey, or a positive
	 * direction or action from scripts and paths. checkMoveTarget also compares it with an exit's
	 * required direction.
	 */
	private byte moveCode;
	/**
	 * The actor that moves and scrolls the view. Opcode -70 switches it for the duration of one
	 * opcode step, and the end of that opcode sets it back.
	 */
	private byte activeActor = 0;
	/**
	 * The actor the camera pans to in opcode -70; -70 restores activeActor to it after each tick.
	 */
	private byte focusActor = 0;
	/**
	 * 5 means a map exit or warp is pending; tick starts the screen transition halfway through the
	 * current step and resets it to 0.
	 */
	private byte transitionState;
	/**
	 * prevMap and prevExit are saved with the game; chooseExit uses them when an exit leads back
	 * to the previous map.
	 */
	private byte prevMap;
	private byte prevExit;
	/**
	 * Ticks per walking step. Each tick moves moveDeltas pixels, so a 6-pixel delta over 4 ticks,
	 * or 12 over 2 in form 1, covers exactly one 24-pixel tile.
	 */
	private byte stepLength = 4;
	/**
	 * Walk-frame offsets added to baseFrame, one row per form. The index is step / 2, plus 2
	 * on every other step (see moveActorStep), so with a 4-tick step the row alternates between
	 * its first pair and its second pair.
	 */
	private byte[][] walkFrames = {
			{ 1, 0, 2, 0 },
			{ 0, 0, 1, 1 },
			{ 1, 0, 2, 0 },
			{ 1, 0, 2, 0 } };
	/**
	 * Base frame for each facing, one row per form. setActorFacing indexes it with facing - 1,
	 * so the facing must be 1..4.
	 */
	private byte[][] facingFrames = {
					{ 6, 0, 3, 3 },
					{ 4, 0, 2, 2 },
					{ 6, 0, 3, 3 },
					{ 6, 0, 3, 3 } };
	/**
	 * Chooses the player's sprite set. nextForm cycles it through 0, 2, 3, 4 without changing
	 * form, so movement rules can differ from what is drawn.
	 */
	private byte spriteForm = 0;
	/**
	 * Two shorts per map, described where the constructor loads them. The finished bitmask is
	 * tested by opcode -80 and set by opcodes -20, -65 and 20/22.
	 */
	private short[] mapStates;
	/**
	 * Steps left before a random encounter, rolled by resetEncounters and counted by
	 * countEncounterStep.
	 */
	private short encounterLimit = 4;
	/**
	 * Per map, 1 means levelCache holds a snapshot that saveAll still has to write to record 12 +
	 * map.
	 */
	private byte[] levelFlags;
	/**
	 * One row per exit: [0] and [1] tile, [2] required move direction (0 for any), [3] destination
	 * exit index or -1 for "back to prevMap", [4] destination map, [5] mode (1 steps once on
	 * arrival, 2 with direction 0 fires on contact).
	 */
	private byte[][] exits;
	private byte[][] objectTable;
	/**
	 * One row per non-player actor. Bytes 0 and 1 are its tile, 2 its facing, 3 its sprite sheet
	 * id minus 1, 4 a display code (drawn only when positive; 3 hides it at the next draw), 5
	 * message number plus 1, 6 emote plus timer, 7 the name length and 8 on the encoded name.
	 */
	private byte[][] actorRecords;
	/**
	 * Actor indices in painter's order. sortActorsByY keeps it sorted by pixelY every frame so
	 * lower actors overlap higher ones.
	 */
	private byte[] drawOrder;
	/**
	 * Steps counted toward encounterLimit. resetEncounters also uses it briefly as scratch.
	 */
	private short encounterSteps;
	/**
	 * Set to 1 by finishOpcode so runScript's do-while runs the next opcode in the same tick; any
	 * opcode that waits leaves it 0.
	 */
	private byte continueScript = 0;
	/**
	 * How many lines of the current dialog page are shown. drawDialogBox adds one per frame up to
	 * linesPerPage, which gives a line-by-line reveal.
	 */
	private byte visibleLines;
	/**
	 * scriptArg, scriptCounter and scriptPhase are the interpreter's shared scratch registers;
	 * finishOpcode resets all three.
	 */
	private byte scriptArg;
	private byte scriptCounter;
	/**
	 * Serialized level tables (actors, objects, exits) per map, from snapshotLevel or from record
	 * 12 + map. Null when nothing is cached.
	 */
	private byte[][] levelCache = new byte[GameCanvas.MAP_COUNT][];
	/**
	 * The current map's scripts. An entry is null when its saved position was already past its
	 * length at load, or once it runs to its end.
	 */
	private byte[][] scripts;
	private int scriptCount;
	/**
	 * Current map number. It indexes levelCache, mapStates, scriptStates, mapTracks and the game's
	 * encounter table, so it must be below GameCanvas.MAP_COUNT.
	 */
	public byte mapNo = 0;
	/**
	 * Cleared by opcodes 40 and 73 when their menus finish.
	 */
	public byte eventLock = 0;
	/**
	 * When 1, the next encounter that comes due shows a message instead of starting a battle (see
	 * countEncounterStep).
	 */
	public byte encounterNotice = 0;
	/**
	 * Movement form: 1 halves stepLength and doubles the per-tick deltas, and 2 blocks every key
	 * after the menu checks in onKey and disables exits.
	 */
	public byte form = 0;
	/**
	 * Index of the first dialog line on the current page; -1 when no dialog box is shown.
	 */
	public byte dialogLine = -1;
	/**
	 * Byte offset of each current-map script, and the same array object as scriptStates[mapNo], so
	 * progress is kept across map changes.
	 */
	private short[] scriptPositions;
	/**
	 * Per-map script offset arrays, 73 rows when created fresh. A null row means that map has no
	 * saved offsets yet. It is saved to record 3 by packScriptStates.
	 */
	private short[][] scriptStates;
	/**
	 * Wrapped text shared by dialog, narration (opcode 23), the ending and the second mission
	 * list.
	 */
	public StringBuffer[] textLines;
	/**
	 * Lets opcode 71 clear its object rectangle only once per load; reloadLevel sets it back to
	 * true.
	 */
	private boolean firstRun = true;
	public GameCanvas game;
	/**
	 * The current map's message lines, from block mapNo of resource 7. Actor byte 5 indexes it
	 * with a 1-based number.
	 */
	private String[] messages;
	private Image[] choiceIcons;
	private Image[] emoteIcons;
	/**
	 * nextMap and nextExit describe a pending warp; nextExit -2 means no warp, so reloadLevel
	 * follows the exit the player walked through instead.
	 */
	private byte nextMap = 0;
	private byte nextExit = -2;
	/**
	 * Scroll counter of the intro ticker; -1 hides it. paint advances it each frame until it
	 * passes 8 times the text length.
	 */
	public short tickerPos = -1;
	public String tickerText;
	public byte scriptPhase;
	private String speakerName;
	/**
	 * Read by opcodes -40 and 20/22; -1 is its resting value.
	 */
	private byte dialogMode = -1;
	private String[] encounterLines = { Lang.s(0), Lang.s(1), Lang.s(2) };
	/**
	 * Runs -3..3 and gives the bob height for the player in forms 2..4.
	 */
	public byte bobOffset = 0;
	/**
	 * Vertical bounce offsets for emote icons. drawEmotes indexes it with progress modulo its
	 * length, so it can be any length.
	 */
	private byte[] bounceTable = {0, 1, 1, 2, 2, 3, 2, 2, 1, 1, 0 };
	/**
	 * Lazily loaded icon that rides along the loading bar.
	 */
	public Image loadingIcon;
	/**
	 * 0 forces drawMap to clear and repaint the whole back buffer; 1 lets it scroll the buffer and
	 * repaint only the exposed edges.
	 */
	private byte redrawState = 0;
	/**
	 * Animated-tile table, one row per tile attribute from 10 up. Slot 0 is a running counter and
	 * slot 1 its maximum. The rest are frame indices, where -1 means the base image is drawn and
	 * no animation frame. advanceTileAnims advances the counter and animFrameFor reads slot counter + 2.
	 */
	private byte[][] tileAnims = {
			{0, 30, -1, -1, 0, 0, 1, 1 },
			{0, 30, -1, -1, 2, 2, 3, 3 },
			{0, 20, -1, 4, -1, 4, -1, 5, 5, 5 },
			{ 0, 6, -1, -1, 6, 6, 7, 7 },
			{ 0, 6, -1, -1, 8, 8, 9, 9 },
			{ 0, 6, -1, -1, 12, 12, 13, 13 },
			{ 0, 6, -1, -1, 19, 19, 10, 10 },
			{ 0, 4, -1, -1, 14, 14 },
			{ 0, 4, -1, -1, 15, 15 },
			{ 0, 4, -1, -1, 16, 16 },
			{ 0, 20, 17, 17, 18, 18 },
			{ 0, 6, -1, -1, 10, 10, 11, 11 },
			{ 0, 6, -1, -1, 20, 20 } };
	/**
	 * The 21 animation tiles cut by ensureAnimFrames. The highest frame index in tileAnims is 20.
	 */
	private Image[] animFrames;
	/**
	 * drawOffsetX through tileRow are a cursor shared by the draw loops. Each loop resets them
	 * first, so their values after a loop are only leftovers.
	 */
	private int drawOffsetX = 0;
	private int drawOffsetY = 0;
	private int drawX = 0;
	private int drawY = 0;
	private int tileCol = 0;
	private int tileRow = 0;
	/**
	 * Frames of screen shake left. paint shifts the canvas by shakeTimer % 2, so the picture
	 * jitters by one pixel.
	 */
	private byte shakeTimer = 0;
	/**
	 * When 1, paint draws only the plain background (except during loading).
	 */
	private byte blankScreen = 0;
	/**
	 * revealLine and revealWidth track paintReveal: the line being revealed and half its clip
	 * width in pixels.
	 */
	public byte revealLine;
	public byte revealWidth;
	/**
	 * Runs from 4 down to -3, then wraps to 4, adding a small bob to emote icons.
	 */
	private byte emoteBob = 0;
	/**
	 * Set to 1 when onKey opens the account screen.
	 */
	public byte accountFlag = 0;
	/**
	 * Per-form pixel deltas, indexed by direction. Index 0 is "no move", then 1 up, 2 down,
	 * 3 left, 4 right. runEvent's case 5 multiplies the row by stepLength; direction keys use it
	 * unscaled.
	 */
	private byte[][][] moveDeltas = {
					{{ 0, 0 }, { 0, -6 }, { 0, 6 },{ -6, 0 }, { 6, 0 } },
					{{ 0, 0 }, { 0, -12 }, { 0, 12 },{ -12, 0 }, { 12, 0 } },
					{{ 0, 0 }, { 0, -6 }, { 0, 6 },{ -6, 0 }, { 6, 0 } },
					{{ 0, 0 }, { 0, -6 }, { 0, 6 },{ -6, 0 }, { 6, 0 } } };
	/**
	 * Flipped at the start of every step so consecutive steps use alternate halves of a walkFrames
	 * row.
	 */
	private boolean stepToggle = false;
	/**
	 * Result of the last checkMoveTarget call. Opcode 1 reads 1 ("blocked") to try the other axis.
	 */
	private byte moveResult = 0;
	/**
	 * Region map layout: one group per region tab, and one row per map in that region. Each row is
	 * {map number, x, y, width, height} in region-map pixels. findPlayerRegion scales the
	 * player's position into this rectangle.
	 */
	private byte[][][] regionMaps = {
			{{ 5, 47, 68, 76, 34 },
			{ 6, 121, 68, 26, 28 },
			{ 3, 62, 100, 50, 68 },
			{ 7, 23, 67, 26, 28 },
			{ 4, 67, 24, 38, 46 } },
			{{ 0, 68, 118, 50, 48 },
			{ 1, 80, 70, 28, 50 },
			{ 8, 116, 118, 60, 42 },
			{ 28, 112, 56, 38, 64 },
			{ 29, 0, 118, 70, 46 },
			{ 39, 32, 62, 46, 58 }},
			{{ 9, 2, 31, 38, 44 },
			{ 11, 52, 57, 62, 50 },
			{ 12, 31, 105, 78, 60 },
			{ 16, 107, 105, 62, 46 } },
			{{ 18, 87, 102, 74, 54 },
			{ 19, 75, 44, 68, 60 },
			{ 21, 15, 47, 62, 68 } },
			{{ 23, 71, 112, 64, 62 },
			{ 24, 55, 56, 54, 58 },
			{ 25, 63, 22, 38, 36 } },
			{{ 35, 30, 93, 44, 66 },
			{ 36, 20, 41, 70, 54 },
			{ 38, 88, 41, 74, 50 } },
			{{ 30, 105, 119, 42, 52 },
			{ 31, 41, 91, 66, 68 },
			{ 33, 46, 26, 44, 68 } } };
	/**
	 * Region-map decorations per region tab. Each row is {kind, x, y}: kind -1 draws a small
	 * vertical mark, -2 a horizontal one, and 0..2 draw that mapIcons image.
	 */
	private short[][][] regionIcons = {
					{{ -2, 84, 165 },{ -2, 82, 99 }, { -2, 82, 67 }, { -1, 120, 78 },{ -1, 46, 79 } },
					{{ -1, 67, 130 },
					{ -1, 115, 145 },
					{ -2, 90, 117},
					{ -2, 126, 117 },
					{ -2, 159, 117 },
					{ -2, 47, 117 },
					{ -2, 3, 117 },
					{ -2, 91, 69 },
					{ -1, 31, 78 },
					{ 1, 93, 69 },
					{ 2, 162, 117 },
					{ 2, 132, 69 },
					{ 0, 86, 151 }},
					{{ -2, 19, 72 },
					{ 2, 20, 45 },
					{ -2, 65, 104 },
					{ 1, 42, 154 },
					{ 2, 58, 98 },
					{ 0, 89, 126 },
					{ 2, 160, 123 },
					{ -1, 106, 139},
					{ -1, 166, 139 }},
					{{ -2, 124, 101 },{ -1, 86, 109 },{ 2, 129, 152 },{ -1, 74, 74 },{ 1, 103, 58 },
									{ 0, 117, 84 },{ 2, 22, 63 }},
					{{ -2, 88, 111 },
					{ 2, 127, 156 },
					{ 2, 80, 166 },
					{ -2, 79, 55 },
					{ 1, 80, 37 },
					{ 0, 101, 102 }},
					{{ -2, 48, 92 },
					{ 2, 67, 156 },
					{ -1, 87, 78 },
					{ 0, 52, 71 },
					{ 1, 40, 57 },
					{ -1, 159, 52 }},
					{{ -2, 126, 168 },
					{ -1, 104, 142 },
					{ -2, 68, 90 },
					{ 0, 77, 126 },
					{ 1, 55, 138 },
					{ 2, 66, 40 }} };
	/**
	 * The three legend images. openRegionMap loads them and handleRegionMapKey frees them.
	 */
	private Image[] mapIcons;
	/**
	 * Player marker on the region map, in region-map pixels; findPlayerRegion sets it.
	 */
	private short markerX = -100;
	private short markerY = -100;
	/**
	 * The region tab containing the current map. drawRegionMap shows the marker only on this tab.
	 */
	private short currentRegion;
	private String[] missionNames;
	/**
	 * Mission bit flags, 33 bytes. Byte 17 and byte 18 are also read as counters by opcodes -65
	 * and 82, and byte 19 counts completed missions.
	 */
	public byte[] missionFlags;
	/**
	 * Runs -5..5 and gives the bob height for NPCs that drawActor bobs.
	 */
	private byte actorBob = 0;
	private Image faceImage;
	/**
	 * Face portrait number chosen by loadFaceImage; -1 means no portrait is drawn.
	 */
	private byte faceIndex = -1;
	/**
	 * Music track per map number, read by playMapTrack when music is on. It must have an entry for
	 * every map number.
	 */
	private byte[] mapTracks = {2, 3, 4, 3, 3, 3, 3, 3, 5, 5, 7, 6, 2, 4, 3, 2, 6, 7, 6, 0, 4, 6, 7, 6, 1, 1, 3, 7,
		5, 5, 5, 1, 3, 5, 7, 5, 1, 3, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
		2, 2, 2, 2, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7};

	/**
	 * Mode 0 rolls a fresh encounter distance; mode 1 sets a long level-based distance and asks
	 * for a notice instead of the next battle.
	 */
	public final void resetEncounters(int mode, int level) {
		if (mode == 0) {
			// encounterSteps here is scratch: the squared distance of the roll from 10. The
			// farther the roll is from 10, the likelier it is replaced by a roll near 10. For
			// example, a roll of 2 gives 64, compared against randomInt(120).
			this.encounterLimit = (short)(GameCanvas2.randomInt(19) + 1);
			this.encounterSteps = (byte)((this.encounterLimit - 10) * (this.encounterLimit - 10));
			if (this.encounterSteps > GameCanvas2.randomInt(120)) {
				this.encounterLimit = (short)(10 + GameCanvas2.randomInt(9) - GameCanvas2.randomInt(7));
			}

			// In form 1 encounters need 15 more steps.
			if (this.form == 1)
				this.encounterLimit += 15;

			// The counter must restart after the scratch use above, or the first encounter would
			// come early.
			this.encounterSteps = 0;
		} else if (mode == 1) {
			// The notice makes countEncounterStep show a message instead of starting a battle when
			// this limit is reached.
			this.encounterNotice = 1;
			// For example, level 18 gives 127 * 2 = 254 steps.
			this.encounterLimit = (short)(127 * (level - 17 + 1));
			this.encounterSteps = 0;
		} 
	}

	/**
	 * Construction order matters. loadData must set mapNo and the player first. levelCache must be
	 * primed from the saved flags before loadLevel reads from it. loadLevel must build actors
	 * before loadMap centres on the player.
	 */
	public MapScreen(GameCanvas gc) {
		// Later loads read game resources and records, so the canvas must be stored first.
		this.game = gc;
		this.focusActor = 0;
		this.firstRun = true;
		// loadData creates actors[0] and sets mapNo, which everything below depends on.
		this.loadData();
		this.resetEncounters(0, 0);
		// mapStates holds two shorts per map: [map*2] > 0 means a saved snapshot exists, and
		// [map*2+1] is a bitmask of that map's finished scripts.
		this.mapStates = this.game.readMapStates(gc.record(11, null, 1));
		// Per-map dirty flags from record 1 (see levelFlags).
		this.levelFlags = gc.record(1, null, 1);
		byte[] data;
		// A first byte of -1 means no mission record exists. loadMissions then creates 33 zero
		// bytes.
		if ((data = gc.record(7, null, 1))[0] == -1) {
			this.missionFlags = null;
		} else {
			this.missionFlags = data;
		}

		// Preloads snapshots for maps flagged 1 so that saveAll, which writes levelCache[i] for
		// each flagged map, writes real data back.
		for (int i = 0; i < this.levelFlags.length; ++i) {
			if (this.levelFlags[i] == 1 && this.levelCache[i] == null) {
				this.levelCache[i] = gc.record(12 + i, null, 1);
			}
		}

		// These steps follow the order described above; applyForm needs actors[0] from loadData,
		// and ensureAnimFrames must run before any animated tile is drawn.
		this.loadLevel();
		this.loadMap();
		this.loadEvents();
		this.applyForm(this.form);
		this.loadMessages();
		this.ensureAnimFrames();
		this.loadMissions();
	}

	private void loadMessages() {
		// Message lines for the current map are block mapNo of resource 7, split into lines.
		this.messages = GameCanvas2.parseLines(extractBlock(this.game.getResource(7), this.mapNo));
	}

	/**
	 * Crops one image per rectangle in game.frameRects[faceIndex]; each rectangle is {x, y, width,
	 * height} in the sheet.
	 */
	private Image[] buildFrames(Image spriteSheet, int faceIndex) {
		Image[] frames = new Image[this.game.frameRects[faceIndex].length];
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = GameCanvas.cropImage(spriteSheet,
					this.game.frameRects[faceIndex][i][0],
					this.game.frameRects[faceIndex][i][1],
					this.game.frameRects[faceIndex][i][2],
					this.game.frameRects[faceIndex][i][3], 0);
		}
		return frames;
	}

	/**
	 * Forms 0 and 1 build walking frames from face sheet 16 or 17. Forms 2..4 put one monster
	 * image in every slot, so any frame index the walk cycle picks shows it.
	 */
	private void applyForm(int form) {
		// Emote icons are loaded once and kept across form changes.
		if (null == this.emoteIcons) {
			this.emoteIcons = this.game.menuScreen.loadImageSeries(8, "face");
		}

		Image sprite = null;
		this.actors[this.activeActor].frames = null;

		int type = form == 1 ? 1 : 0;

		// This array is replaced by buildFrames for forms 0 and 1; only forms 2..4 fill it slot by
		// slot below.
		this.actors[this.activeActor].frames = new Image[form == 1 ? 6 : 9];

		if (form < 2) {
			Image spriteSheet = this.game.getFaceImage(type + 16);
			this.actors[this.activeActor].frames = this.buildFrames(spriteSheet, type);

			return;
		}

		if (form == 2) {
			sprite = this.game.loadImage("mon.i", 78);
		} else if (form == 3) {
			sprite = this.game.loadImage("mon.i", 79);
		} else if (form == 4) {
			sprite = this.game.loadImage("mon.i", 80);
		}

		for (byte b = 0; b < this.actors[this.activeActor].frames.length; ++b) {
			this.actors[this.activeActor].frames[b] = sprite;
		}
	}

	/**
	 * Restores the player from record 2: map, tile position, facing, frame, previous map and exit,
	 * gold and two game bytes. With no record it writes defaults first.
	 */
	private void loadData() {
		this.actors = new Actor[1];
		// actors is grown to the map's actor count later by loadLevel, which keeps this player
		// object.
		this.actors[this.activeActor] = new Actor(9);
		this.game.record(2, null, 0);
		byte[] gameData;
		// A first byte of -1 means no save. The defaults put the player on map 2 at tile (10, 10),
		// pixel (240, 240), and create 73 empty script-state rows.
		if ((gameData = this.game.record(2, null, 1))[0] == -1) {
			gameData = new byte[] { 2, 10, 10, 2, 6, 1, 2, 0, 0, 0, 0, 1, 0 };
			this.game.record(2, gameData, 2);
			this.scriptStates = new short[73][];
			this.game.record(3, packScriptStates(this.scriptStates), 2);
		} else {
			this.scriptStates = readScriptStates();
		}

		this.mapNo = gameData[0];
		this.actors[this.activeActor].pixelX = gameData[1] * 24;
		this.actors[this.activeActor].pixelY = gameData[2] * 24;
		this.prevMap = gameData[5];
		this.prevExit = gameData[6];
		this.actors[this.activeActor].facing = gameData[3];
		this.actors[this.activeActor].baseFrame = gameData[4];
		this.setActorFacing(this.activeActor);
		// Gold is stored little-endian in bytes 7..10, the same layout saveData writes. For
		// example, bytes {0x10, 0x27, 0, 0} give 10000.
		this.game.gold = ((gameData[10] & 0xFF) << 24) | ((gameData[9] & 0xFF) << 16) | ((gameData[8] & 0xFF) << 8) | (gameData[7] & 0xFF);
		this.game.savedTag = gameData[11];
		this.game.savedMark = gameData[12];
	}

	private void saveData() {
		// Only bytes 0..12 are filled; the rest of the 33 bytes stay zero.
		byte[] gameData = new byte[33];
		gameData[0] = this.mapNo;
		gameData[5] = this.prevMap;
		gameData[6] = this.prevExit;
		// Position is stored in whole tiles, so a save taken mid-step rounds down to the tile the
		// actor's top-left corner is on.
		gameData[1] = (byte)(this.actors[this.activeActor].pixelX / 24);
		gameData[2] = (byte)(this.actors[this.activeActor].pixelY / 24);
		gameData[3] = this.actors[this.activeActor].facing;
		gameData[4] = this.actors[this.activeActor].baseFrame;
		gameData[7] = (byte)(this.game.gold & 0xFF);
		gameData[8] = (byte)((this.game.gold >> 8) & 0xFF);
		gameData[9] = (byte)((this.game.gold >> 16) & 0xFF);
		gameData[10] = (byte)((this.game.gold >> 24) & 0xFF);
		gameData[11] = this.game.savedTag;
		gameData[12] = this.game.savedMark;
		this.game.record(2, gameData, 2);
	}

	/**
	 * Writes the player record, every dirty map snapshot, the map states, script offsets, flags
	 * and missions.
	 */
	public final void saveAll() {
		this.saveData();
		// Points each record at its live actor data so snapshotLevel serializes current positions
		// and display codes.
		for (int i = 1; i < this.actors.length; ++i) {
			this.actorRecords[i - 1] = null;
			this.actorRecords[i - 1] = this.actors[i].data;
		}

		this.snapshotLevel();
		// Only the first mapStates.length / 2 maps are checked, which is one per map pair. Their
		// flags are cleared once the blob is written, but the loop's own save below still marks
		// the current map again.
		for (int i = 0; i < this.mapStates.length / 2; ++i) {
			if (this.levelFlags[i] == 1) {
				this.levelFlags[i] = 0;
				this.game.record(12 + i, this.levelCache[i], 2);
			}
		}

		// The map states are written after snapshotLevel, so the current map's "has snapshot" mark
		// is saved too.
		this.game.record(11, this.game.writeMapStates(this.mapStates), 2);
		this.game.record(3, packScriptStates(this.scriptStates), 2);
		this.game.record(1, this.levelFlags, 2);
		this.game.record(7, this.missionFlags, 2);
		this.game.record(1, null, 4);
	}

	/**
	 * Resources are a leading byte, then blocks each prefixed by a big-endian 16-bit length. For
	 * example, blockNumber 2 skips two prefixed blocks and returns a copy of the third.
	 */
	static byte[] extractBlock(byte[] allData, int blockNumber) {
		int pos = 1;
		for (int i = 0; i < blockNumber; ++i) {
			// The length bytes are masked to 0..255 before combining, so lengths up to 65535 read
			// correctly.
			int len = ((allData[pos++] & 0xFF) << 8) | (allData[pos++] & 0xFF);
			pos += len;
		}
		byte[] block = new byte[((allData[pos++] & 0xFF) << 8) | (allData[pos++] & 0xFF)];
		System.arraycopy(allData, pos, block, 0, block.length);
		return block;
	}

	/**
	 * Loads the current map's scripts from JinEv.ev and binds scriptPositions to that map's saved
	 * offsets.
	 */
	private void loadEvents() {
		byte[] data = this.game.getScriptData("JinEv.ev", this.mapNo);
		int pos = 0;
		// A one-byte block means the map has no scripts; runScript then does nothing.
		if (data.length == 1) {
			this.scriptCount = 0;
			this.scripts = null;
			return;
		}
		// Layout: a script count byte, then per script a 16-bit length and its bytecode.
		this.scriptCount = data[pos++];
		// On a first visit the offsets start at 0, and the array is registered in scriptStates so
		// later saves keep it. The finished mask is also cleared.
		if (this.mapStates[this.mapNo * 2] <= 0) {
			this.scriptPositions = new short[this.scriptCount];
			this.scriptStates[this.mapNo] = this.scriptPositions;
			this.mapStates[this.mapNo * 2 + 1] = 0;
		} else {
			// 24224 marks a script that has already finished
			for (int i = 0; i < this.scriptStates[this.mapNo].length; ++i) {
				if ((this.mapStates[this.mapNo * 2 + 1] & (1 << i)) != 0) {
					this.scriptStates[this.mapNo][i] = 24224;
				}
			}
			this.scriptPositions = this.scriptStates[this.mapNo];
		}
		this.scripts = new byte[this.scriptCount][];
		for (int i = 0; i < this.scriptCount; ++i) {
			short len = (short)((data[pos++] << 8) | (data[pos++] & 0xFF));
			// Scripts whose saved offset is already at or past their length are skipped and stay
			// null, so finished scripts are never rerun.
			if (this.scriptPositions[i] < len) {
				this.scripts[i] = new byte[len];
				System.arraycopy(data, pos, this.scripts[i], 0, this.scripts[i].length);
			}
			// pos advances even for a skipped script, so the next length is read at the right
			// place.
			pos += len;
		}
	}

	/**
	 * Builds a frame set for each non-player actor from its record.
	 */
	private void loadActorSprites() {
		for (byte b = 1; b < this.actors.length; ++b) {
			this.loadActor(b);
			// Sprite id 36 with display code 10 or more draws monster image (code - 10) as the
			// only frame. For example, code 14 loads monster image 4.
			if (this.actors[b].data[3] + 1 == 36 && this.actors[b].data[4] > 9) {
				this.actors[b].frames = new Image[1];
				this.actors[b].frames[0] = this.game.loadImage("mon.i", this.actors[b].data[4] - 10);
			} else {
				// Otherwise the frames come from face sheet data[3] + 1, cut with frameRects row
				// data[3] - 15. For example, data[3] = 16 uses sheet 17 and row 1.
				Image faceImg = this.game.getFaceImage(this.actors[b].data[3] + 1);
				this.actors[b].frames = this.buildFrames(faceImg,
						this.actors[b].data[3] - 16 + 1);
			}
		}
	}

	/**
	 * Copies the record so the actor has its own data array until snapshotLevel stores it back.
	 */
	private void loadActor(int index) {
		this.actors[index] = new Actor();
		this.actors[index].data = new byte[this.actorRecords[index - 1].length];
		System.arraycopy(this.actorRecords[index - 1], 0, this.actors[index].data, 0, this.actorRecords[index - 1].length);
		this.actors[index].facing = this.actors[index].data[2];
		// setFacingFrame reads data[3], so it must come after the copy.
		this.setFacingFrame((byte)index, this.actors[index].facing);
		this.actors[index].pixelX = this.actors[index].data[0] * 24;
		this.actors[index].pixelY = this.actors[index].data[1] * 24;
		this.drawOrder[index] = (byte)index;
		// Byte 6 packs an emote below 20 plus its timer. For example, 27 gives emote 7 and timer
		// 20, and a timer of 0 clears the emote.
		this.actors[index].emote = (byte)(this.actorRecords[index - 1][6] % 20);
		this.actors[index].emoteTimer = (byte)(this.actorRecords[index - 1][6] - this.actors[index].emote);
		if (this.actors[index].emoteTimer == 0) {
			this.actors[index].emote = 0;
		}
	}

	/**
	 * Reads the actor, object and exit tables for mapNo, in that order, from the resource block or
	 * the saved snapshot.
	 */
	private void loadLevel() {
		byte[] levelData = null;
		// readTable advances game.readPos, so it must start at 0 and the three tables must be read
		// in serializeLevel's order.
		this.game.readPos = 0;
		// A map without a snapshot mark is loaded fresh from resource 0. A marked map uses
		// levelCache or, failing that, record 12 + mapNo.
		if (this.mapStates[this.mapNo * 2] <= 0) {
			levelData = extractBlock(this.game.getResource(0), this.mapNo);
		} else {
			if (this.levelCache[this.mapNo] == null) {
				this.levelCache[this.mapNo] = this.game.record(12 + this.mapNo, null, 1);
			}
			levelData = this.levelCache[this.mapNo];
		}
		this.actorRecords = this.readTable(levelData, this.actorRecords);
		// The player object is carried over while actors is rebuilt to the new actor count, which
		// keeps position and frames across maps.
		this.player = this.actors[this.activeActor];
		this.actors = null;
		this.actors = new Actor[this.actorRecords.length + 1];
		this.actors[this.activeActor] = this.player;
		this.drawOrder = new byte[this.actors.length];
		this.player = null;
		this.loadActorSprites();
		this.objectTable = this.readTable(levelData, this.objectTable);
		this.exits = this.readTable(levelData, this.exits);
	}

	/**
	 * Layout: a row count byte, then per row a length byte and that many bytes. Counts are read as
	 * signed bytes, so each must be at most 127.
	 */
	private byte[][] readTable(byte[] data, byte[][] dummy) {
		byte[][] result = new byte[data[this.game.readPos++]][];
		for (int i = 0; i < result.length; ++i) {
			result[i] = new byte[data[this.game.readPos++]];
			for (int j = 0; j < result[i].length; ++j) {
				result[i][j] = data[this.game.readPos++];
			}
		}
		return result;
	}

	/**
	 * Stores the live actor data back into actorRecords and caches the serialized tables. It then
	 * marks the map as having a snapshot and as dirty.
	 */
	private void snapshotLevel() {
		this.levelCache[this.mapNo] = null;
		for (int i = 0; i < this.actorRecords.length; ++i) {
			this.actorRecords[i] = this.actors[i + 1].data;
			// Byte 6 is packed back as emote plus timer, the inverse of loadActor's split.
			this.actorRecords[i][6] = (byte)(this.actors[i + 1].emote + this.actors[i + 1].emoteTimer);
		}
		this.levelCache[this.mapNo] = this.serializeLevel();
		this.mapStates[this.mapNo * 2] = 1;
		this.levelFlags[this.mapNo] = 1;
	}

	/**
	 * Places the view on the player and sets the pixel range in which walking scrolls the map.
	 */
	private void centerView() {
		// 10 tiles across a 240-pixel screen, keeping 5 tiles of margin at each edge. Vertically
		// it is 14 tiles and 7 of margin on 320 pixels.
		this.mapX = computeOffset(this.actors[this.activeActor].pixelX / 24, this.mapW, 10, 5, 240, 24);
		this.mapY = computeOffset(this.actors[this.activeActor].pixelY / 24, this.mapH, 14, 7, 320, 24);
		this.scrollLeft = 108;
		// The bounds are half a screen minus half a tile from each edge. For example, mapW 20
		// gives a scroll range of 108..348.
		this.scrollRight = (short)(this.mapW * 24 - 120 - 12);
		this.scrollTop = 148;
		this.scrollBottom = (short)(this.mapH * 24 - 160 - 12);
	}

	/**
	 * Builds both tile layers from map block mapNo of Jinmap.dat.
	 */
	private void loadMap() {
		this.tileMap = null;
		this.objectMap = null;
		this.tileMap = new TileMap(this);
		this.objectMap = new TileMap(this);
		byte[] mapData = this.game.getScriptData("Jinmap.dat", this.mapNo);
		System.gc();
		this.game.readPos = 0;
		// The block starts with width and height bytes; TileMap.readLayer then reads the ground
		// and object layers from game.readPos.
		this.mapW = mapData[this.game.readPos++];
		this.mapH = mapData[this.game.readPos++];
		this.groundLayer = this.tileMap.readLayer(mapData, this.mapW, this.mapH, false);
		this.objectLayer = this.objectMap.readLayer(mapData, this.mapW, this.mapH, true);
		// centerView needs mapW and mapH, so it must come after they are read.
		this.centerView();
	}

	/**
	 * Switches mapNo to the exit's destination and returns the destination exit, or -1 for an exit
	 * that leads back to the previous map.
	 */
	private byte chooseExit(byte[][] exitTable) {
		byte result;
		// Destination -1 swaps mapNo with prevMap. reloadLevel then places the player at the exit
		// recorded before this call.
		if (exitTable[this.actors[this.activeActor].target][3] == -1) {
			byte temp = this.mapNo;
			this.mapNo = this.prevMap;
			this.prevMap = temp;
			// prevExit is the exit index on the map being left; a later "back" exit returns the
			// player to it.
			this.prevExit = this.actors[this.activeActor].target;
			result = -1;
		} else {
			byte temp = this.mapNo;
			this.mapNo = exitTable[this.actors[this.activeActor].target][4];
			this.prevMap = temp;
			this.prevExit = this.actors[this.activeActor].target;
			result = exitTable[this.actors[this.activeActor].target][3];
		}
		return result;
	}

	/**
	 * Like snapshotLevel, but also writes the flags to record 1 at once.
	 */
	private void storeLevel() {
		this.snapshotLevel();
		this.levelFlags[this.mapNo] = 1;
		this.game.record(1, this.levelFlags, 2);
	}

	/**
	 * Drops a held or queued key so one press does not act again after a state change.
	 */
	private void clearInput() {
		GameCanvas2.keyHeld = false;
		GameCanvas2.lastKey = 0;
	}

	/**
	 * Changes maps after a transition. It snapshots the old map, resolves the destination (a
	 * pending warp or the exit walked into), loads the new tables, map, scripts and messages, and
	 * places the player. game.progress moves from 1 to 10 along the way and drives the loading
	 * bar.
	 */
	public final void reloadLevel() {
		this.beginLevelIntro();
		this.game.progress = 1;
		this.focusActor = 0;
		this.firstRun = true;
		// Frees the player's frames except slot 3 while the next map loads; applyForm rebuilds
		// them at the end.
		for (int i = 0; i < this.actors[this.activeActor].frames.length; ++i) {
			if (i != 3) {
				this.actors[this.activeActor].frames[i] = null;
			}
		}
		this.game.progress = 2;
		// Updates the region-map marker and tab for the map being left.
		this.findPlayerRegion();
		System.gc();
		// Must run before mapNo changes, since snapshotLevel stores under mapNo.
		this.storeLevel();
		this.game.progress = 3;
		if (this.nextExit != -2) {
			this.mapNo = this.nextMap;
			this.nextMap = 0;
		}
		// Captured before chooseExit overwrites prevExit. For a "back" exit it is the exit the
		// player originally left the destination map through.
		byte savedExit = this.prevExit;
		if (this.nextExit == -2) {
			this.nextExit = this.chooseExit(this.exits);
		}
		this.game.refresh();
		System.gc();
		this.game.progress = 4;
		this.loadLevel();
		this.game.progress = 6;
		if (this.nextExit == -1) {
			this.nextExit = savedExit;
		}
		this.placeAtExit(this.nextExit, this.exits);
		this.setActorFacing(this.activeActor);
		this.loadMap();
		this.game.progress = 8;
		this.loadEvents();
		this.loadMessages();
		this.game.progress = 10;
		this.game.loadTimer = 0;
		// An arrival exit with mode 1 makes the player take one step in the direction it faces.
		if (this.exits[this.nextExit][5] == 1) {
			this.moveCode = this.actors[this.activeActor].facing;
			this.runEvent(this.activeActor);
		}
		this.applyForm(this.spriteForm);
		this.clearInput();
		this.nextExit = -2;
		this.redrawState = 0;
		// Clears the exit index so the next probe or step does not reuse it.
		this.actors[this.activeActor].target = -1;
	}

	/**
	 * Starts the scrolling intro ticker. The text gets extra parts when settings[1] is 1 and when
	 * the player has item 51.
	 */
	private void beginLevelIntro() {
		this.tickerPos = 0;
		this.game.scrollX = 240;
		this.tickerText = new StringBuffer().append(Lang.s(3))
				.append(this.game.menuScreen.settings[1] == 1 ? Lang.s(4) : "")
				.append(this.game.hasItem(51) ? Lang.s(5) : "")
				.toString();
	}

	/**
	 * Puts the player on the exit tile and, for a directed exit, turns it to face away from the
	 * direction used to enter.
	 */
	private void placeAtExit(byte exitIndex, byte[][] exitTable) {
		if (exitTable[exitIndex][2] != 0) {
			// Swaps 1 with 2 and 3 with 4. For example, d = 3 gives (2 / 2) * 2 + 1 + 1 = 4, and d
			// = 2 gives 0 + 1 + 0 = 1.
			this.actors[this.activeActor].facing = (byte)((exitTable[exitIndex][2] - 1) / 2 * 2 + 1 + (exitTable[exitIndex][2] % 2));
		}
		this.actors[this.activeActor].pixelX = exitTable[exitIndex][0] * 24;
		this.actors[this.activeActor].pixelY = exitTable[exitIndex][1] * 24;
	}

	/**
	 * Gives a map offset in screen pixels for one axis: centred when the map fits, pinned to
	 * either edge near the borders, otherwise centred on the tile.
	 */
	private static int computeOffset(int pos, int size, int viewHalf, int margin, int screen, int tile) {
		int result;
		if (size <= viewHalf) {
			// The shift binds after the subtraction, so this is (screen - tile * size) / 2. For
			// example, an 8-tile-wide map gives (240 - 192) / 2 = 24.
			result = screen - tile * size >> 1;
		} else if (pos + 1 <= margin) {
			result = 0;
		} else if (pos >= size - margin) {
			result = screen - size * tile;
		} else {
			// For example, pos 12 on a 30-tile axis gives 120 - 288 - 12 = -180, which puts the
			// tile's centre at screen x 120.
			result = screen / 2 - pos * tile - tile / 2;
		}
		return result;
	}

	/**
	 * Emote 8 shows emote 7, and emote 7 clears the emote. A timer of 20 keeps the emote shown with
	 * no countdown (see drawEmotes); 10 counts down.
	 */
	private void showEmote(int index, int emote, int timer) {
		this.actors[index].emote = (byte)(emote == 8 ? 7 : emote);
		this.actors[index].emoteTimer = (byte)timer;
		if (emote == 7) {
			this.actors[index].emoteTimer = 0;
			this.actors[index].emote = 0;
		}
	}

	/**
	 * Ends the current opcode: clears the scratch registers, frees the given actor, and asks
	 * runScript to go straight on to the next opcode.
	 */
	private void finishOpcode(int index) {
		this.scriptArg = 0;
		this.scriptCounter = 0;
		this.scriptPhase = 0;
		this.continueScript = 1;
		this.actors[index].state = 0;
	}

	/**
	 * Bytecode interpreter. Each script keeps its own position in scriptPositions. Opcodes that
	 * wait return with continueScript 0 and are retried next tick. Opcodes that finish call
	 * finishOpcode, which loops to the next opcode at once. scriptArg, scriptCounter and scriptPhase
	 * are shared scratch, so only one multi-tick opcode can be in progress at a time.
	 */
	private void runScript() {
		// Every script on the map is stepped each tick. A script may run several instant opcodes
		// in a row until one has to wait.
		for (int i = 0; this.scripts != null && i < this.scripts.length; ++i) {
		if (this.scripts[i] != null && this.scriptPositions[i] < this.scripts[i].length) {
			do {
			this.continueScript = 0;
			if (this.scriptPositions[i] >= this.scripts[i].length) {
				this.scripts[i] = null;
				// The finished bit i in mapStates[map * 2 + 1] is what loadEvents and opcode -80
				// read later.
				this.mapStates[this.mapNo * 2 + 1] |= (1 << i);
				break;
				}
				// Operand k is at scriptPositions[i] + k. Variable-length opcodes keep a length at
				// +1 and skip length + 2 bytes when done.
				switch (this.scripts[i][this.scriptPositions[i]]) {
				case -120:
					// Phase 0 opens the prompt and blocks the player (state 11). Later ticks wait
					// for game.busy to clear; answer 1 continues and anything else restarts the
					// script from 0.
					if (this.scriptPhase == 0) {
						this.scriptArg = this.game.openPrompt(this.scripts[i][this.scriptPositions[i] + 2], this.scripts[i][this.scriptPositions[i] + 3], 1);
						this.scriptPhase = 1;
						this.actors[this.activeActor].state = 11;
					} else if (this.game.busy == 0) {
						if (this.scriptArg == 1) {
							this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
							this.finishOpcode(this.activeActor);
						} else {
							this.abortScript(i);
						}
					}
					break;
				case -110:
					if (this.scriptPhase == 0) {
						// findSlot returns -1 when nothing matches; the script then restarts at 0
						// and stops for this tick.
						this.scriptCounter = this.game.findSlot(this.scripts[i][this.scriptPositions[i] + 2],
								this.scripts[i][this.scriptPositions[i] + 3],	this.scripts[i][this.scriptPositions[i] + 4]);
						if (this.scriptCounter != -1) {
							this.scriptArg = this.game.openSlot(this.scriptCounter);
							this.scriptPhase = 1;
							this.actors[this.activeActor].state = 11;
						} else {
							this.scriptPositions[i] = 0;
							this.continueScript = 0;
						}
					} else if (this.game.busy == 0) {
						if (this.scriptArg == 1) {
							this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
							this.finishOpcode(this.activeActor);
						} else {
							this.abortScript(i);
						}
					}
					break;
				case -100:
					// Waits until the player has just bumped into (talked to) the actor given by
					// operand 2.
					if (this.actors[this.activeActor].state == 2) {
						if (this.actors[this.activeActor].target == this.scripts[i][this.scriptPositions[i] + 2]) {
							this.scriptPositions[i] += 3;
							this.continueScript = 1;
						}
					}
					break;
				case -80:
					// Waits until script operand 3 of map operand 2 is marked finished.
					if ((this.mapStates[this.scripts[i][this.scriptPositions[i] + 2] * 2 + 1] & (1 << this.scripts[i][this.scriptPositions[i] + 3])) != 0) {
						this.scriptPositions[i] += 4;
						this.continueScript = 1;
					}
					break;
				case -70:
					// Moves actor operand 2 through direction-and-count pairs read at offset 3 +
					// scriptArg. scriptArg steps over pairs while scriptCounter counts steps
					// within the current pair, and the player is frozen with state 10 meanwhile.
					if (this.scriptPhase != 0) {
						break;
					}
					this.actors[0].state = 10;
					this.activeActor = this.scripts[i][this.scriptPositions[i] + 2];
					if (this.scriptArg < this.scripts[i][this.scriptPositions[i] + 3]) {
						this.actors[this.activeActor].state = 10;
						if (this.actors[this.activeActor].step >= this.actors[this.activeActor].steps) {
							if (this.scriptCounter < this.scripts[i][this.scriptPositions[i] + 3 + this.scriptArg + 1]) {
								++this.scriptCounter;
								this.moveCode = this.scripts[i][this.scriptPositions[i] + 3 + this.scriptArg];
								this.runEvent(this.activeActor);
								// State 5 means the step entered a map exit, so the opcode is
								// skipped and this script stops until the transition ends.
								if (this.actors[this.activeActor].state == 5) {
									this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
										break;
									}
								} else {
									this.scriptArg += 2;
									this.scriptCounter = 0;
								}
							}
							// Hands control back to the focused actor each tick, so only runEvent
							// calls inside this opcode move the scripted actor.
							this.activeActor = this.focusActor;
							break;
						} else {
							this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
							this.finishOpcode(this.activeActor);
							this.activeActor = 0;
							break;
						}
				case -68:
					{
						// Pans the camera 4 pixels per tick, on each axis, toward the view centred
						// on actor operand 2. For example, offsetX -10 moves mapX by -4. It ends
						// once both remaining offsets are under 4.
						this.actors[this.activeActor].state = 10;
						this.focusActor = this.scripts[i][this.scriptPositions[i] + 2];
						this.actors[this.focusActor].state = 10;
						int targetX;
						int targetY;
						if (this.focusActor == 0) {
							targetX = this.actors[this.focusActor].pixelX / 24;
							targetY = this.actors[this.focusActor].pixelY / 24;
						} else {
							targetX = this.actors[this.focusActor].data[0];
							targetY = this.actors[this.focusActor].data[1];
						}
						int offsetX = computeOffset(targetX, this.mapW, 10, 5, 240, 24) - this.mapX;
						int offsetY;
						if (GameCanvas2.abs(offsetY = computeOffset(targetY, this.mapH, 14, 7, 320, 24) - this.mapY) < 4 && GameCanvas2
								.abs(offsetX) < 4)
							{
								this.scriptPositions[i] += 3;
								this.finishOpcode(this.focusActor);
								break;
							}
							if (GameCanvas2.abs(offsetX) >= 4)
								this.mapX += offsetX / GameCanvas2.abs(offsetX) * 4;
							if (GameCanvas2.abs(offsetY) >= 4)
								this.mapY += offsetY / GameCanvas2.abs(offsetY) * 4;
							break;
					}
				case -67:
					// Needs operand times 100 gold; for example, operand 5 needs 500. Otherwise
					// the script restarts.
					if (this.game.gold >= this.scripts[i][this.scriptPositions[i] + 2] * 100) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					} else {
						this.abortScript(i);
					}
					break;
				case -66:
					// Teleports the actor, setting both its pixel position and the tile bytes that
					// collisions and snapshots use.
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].pixelX = this.scripts[i][this.scriptPositions[i] + 3] * 24;
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].pixelY = this.scripts[i][this.scriptPositions[i] + 4] * 24;
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[0] = this.scripts[i][this.scriptPositions[i] + 3];
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[1] = this.scripts[i][this.scriptPositions[i] + 4];
					this.scriptPositions[i] += 5;
					this.finishOpcode(this.activeActor);
					break;
				case -65:
					// Trades byte 18 of missionFlags in units of 6 for item 75. For example, 14
					// gives 2 items and leaves 2.
					this.scriptCounter = 6;
					this.scriptArg = (byte)(this.missionFlags[18] / this.scriptCounter);

					if (this.scriptArg > 0) {
						// addItem returning -1 means the items could not be added; the script then
						// restarts without spending the counter.
						if (this.game.addItem(75, this.scriptArg) != -1) {
							this.game.showMessage(new StringBuffer().append(Lang.s(13)).append(this.scriptArg)
									.append(Lang.s(14)).toString(), 0);
							this.missionFlags[18] %= this.scriptCounter;
							this.scriptPositions[i] += 3;
							this.finishOpcode(this.activeActor);
							break;
						}
						this.scriptPositions[i] = 0;
						this.continueScript = 0;
						break;
					}

					// With nothing to trade, byte 17 at 72 or more marks script 1 of map 1
					// finished. Otherwise the message shows 6 - byte17 % 6; for example, 70 gives
					// 2.
					if (this.missionFlags[17] >= 72) {
						this.scriptArg = 1;
						this.scriptCounter = 1;
						this.mapStates[this.scriptArg * 2 + 1] |= (1 << this.scriptCounter);
						if (this.scriptStates[this.scriptArg] != null)
							this.scriptStates[this.scriptArg][this.scriptCounter] = 24224;
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						break;
					}
					this.game.showMessage(new StringBuffer().append(Lang.s(15)).append(this.scriptCounter - this.missionFlags[17] % this.scriptCounter)
							.append(Lang.s(16)).toString(), 0);
					this.scriptPositions[i] = 0;
					this.continueScript = 0;
					break;
				case -63:
					// The facing is also written to data byte 2 so it survives a snapshot and is
					// restored after dialog.
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].facing = this.scripts[i][this.scriptPositions[i] + 3];
					this.setFacingFrame(this.scripts[i][this.scriptPositions[i] + 2], this.actors[this.scripts[i][this.scriptPositions[i] + 2]].facing);
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[2] = this.actors[this.scripts[i][this.scriptPositions[i] + 2]].facing;
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				case -62:
					// Timer 20 keeps the emote shown until another emote replaces it.
					this.showEmote(this.scripts[i][this.scriptPositions[i] + 2], this.scripts[i][this.scriptPositions[i] + 3], 20);
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
						break;
					
				case -61:
					// Waits until the active actor's tile lies in the rectangle from (operand 2,
					// operand 3) to (operand 4, operand 5), inclusive.
					if (this.actors[this.activeActor].pixelX / 24 >= this.scripts[i][this.scriptPositions[i] + 2] && this.actors[this.activeActor].pixelX / 24 <= this.scripts[i][this.scriptPositions[i] + 4] && this.actors[this.activeActor].pixelY / 24 >= this.scripts[i][this.scriptPositions[i] + 3] && this.actors[this.activeActor].pixelY / 24 <= this.scripts[i][this.scriptPositions[i] + 5]) {
						this.clearInput();
						this.scriptPositions[i] += 6;
						this.finishOpcode(this.activeActor);
					}
					break;
				case -60:
					if (this.actors[this.activeActor].pixelX / 24 == this.scripts[i][this.scriptPositions[i] + 2] && this.actors[this.activeActor].pixelY / 24 == this.scripts[i][this.scriptPositions[i] + 3]) {
						this.clearInput();
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
						}
					break;
				case -50:
					// Operand 1 is the byte count of (a, b) enemy pairs, so the battle has half
					// that many entries.
					this.game.enemyCount = (byte)(this.scripts[i][this.scriptPositions[i] + 1] >> 1);
					this.game.enemyList = new byte[this.scripts[i][this.scriptPositions[i] + 1] >> 1][2];
					for (this.scriptCounter = 0; this.scriptCounter < this.scripts[i][this.scriptPositions[i] + 1] >> 1; ++this.scriptCounter) {
						this.game.enemyList[this.scriptCounter][0] = this.scripts[i][this.scriptPositions[i] + 2 + this.scriptCounter * 2];
						this.game.enemyList[this.scriptCounter][1] = this.scripts[i][this.scriptPositions[i] + 3 + this.scriptCounter * 2];
					}
					// The offset moves past the opcode before the battle starts, so the script
					// resumes after it. The opcode does not call finishOpcode, so nothing else
					// runs this tick.
					this.scriptPositions[i] += 2 + this.scripts[i][this.scriptPositions[i] + 1];
					this.game.prepareBattle();
					this.game.menuScreen.selectTrack(9, false);
					this.game.startBattle();
					break;
				case -40:
					// Operand 1 is the choice count. Each label is a length byte followed by two
					// bytes per character, and a table of jump offsets, one per choice, comes
					// after the labels.
					this.game.choiceState = 0;
					if (this.scriptPhase == 0) {
						this.scriptCounter = this.scripts[i][this.scriptPositions[i] + 1];
						if (this.dialogMode == 0) {
							this.game.menuItems = null;
							this.game.menuItems = new String[this.scriptCounter - 1];
						} else {
							this.game.menuItems = null;
							this.game.menuItems = new String[this.scriptCounter];
						}
						int stringIndex = 0;
						for (int choiceIndex = 0; choiceIndex < this.scriptCounter; ++choiceIndex) {
							if (this.dialogMode != 0 || choiceIndex != 1) {
								this.game.menuItems[stringIndex] = GameCanvas.decodeString(this.scripts[i], this.scriptPositions[i] + 2 + this.scriptArg + 1,
										this.scripts[i][this.scriptPositions[i] + 2 + this.scriptArg]);
								++stringIndex;
							}
							// Advances scriptArg past this label: one length byte plus two bytes
							// per character.
							this.scriptArg += (this.scripts[i][this.scriptPositions[i] + 2 + this.scriptArg] << 1) + 1;
						}
						this.game.selection = 0;
						this.game.confirmState = 0;
						this.scriptPhase = 1;
						this.actors[this.activeActor].state = 11;
						break;
					}

					// confirmState 12 is set by onKey's confirm keys. The jump skips the header,
					// the labels and the offset table, then adds the chosen entry. For example,
					// with 2 choices and 10 label bytes, choice 1 reads the byte at +13 and moves
					// 12 + 2 + that value.
					if (this.game.confirmState == 12) {
						this.scriptArg += 2;
						int selected = 0;
						if (this.dialogMode == 0 && this.game.selection >= 1) {
							selected = 1;
						}
						this.scriptPositions[i] += this.scriptArg + this.scriptCounter + this.scripts[i][this.scriptPositions[i] + this.scriptArg + this.game.selection + selected];
						this.game.selection = -1;
						this.dialogMode = -1;
						this.finishOpcode(this.activeActor);
						break;
					} else if (this.moveCode == -7) {
						this.scriptPositions[i] = 0;
						this.game.selection = -1;
						this.dialogMode = -1;
						this.finishOpcode(this.activeActor);
					}
					break;
				case -39:
					// Skips its own payload; the block only adds length + 2 bytes.
					this.scriptPositions[i] += 2 + this.scripts[i][this.scriptPositions[i] + 1];
					this.finishOpcode(this.activeActor);
					break;
				case -38:
					// Changes actor operand 2's display code in both the live data and its record,
					// so the change survives the next snapshot.
					this.scriptArg = this.scripts[i][this.scriptPositions[i] + 2];
					this.scriptCounter = this.scripts[i][this.scriptPositions[i] + 3];
					this.actors[this.scriptArg].data[4] = this.scriptCounter;
					this.actorRecords[this.scriptArg - 1][4] = this.scriptCounter;
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				case -31:
					if (this.scriptPhase == 0) {
						// Phase 1 waits for the requirement dialog to clear. A failed check frees
						// the player, restarts the script and opens menu 1.
						this.scriptArg = this.game.checkRequirement(this.scripts[i][this.scriptPositions[i] + 2]);
						this.scriptPhase = 1;
						this.actors[this.activeActor].state = 11;
					} else if (this.game.busy == 0) {
						if (this.scriptArg == 1) {
							this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
							this.finishOpcode(this.activeActor);
						} else {
							this.actors[this.activeActor].state = 0;
							this.scriptPositions[i] = 0;
							this.game.openMenu(1, 0);
						}
					}
					break;
				case -30:
					if (this.scriptPhase == 0) {
						// Gives the reward at once, then waits for game.busy to clear before going
						// on.
						this.scriptArg = this.game.giveReward(this.scripts[i][this.scriptPositions[i] + 2], this.scripts[i][this.scriptPositions[i] + 3]);
						this.scriptPhase = 1;
						this.actors[this.activeActor].state = 11;
					} else if (this.game.busy == 0) {
						this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
						this.finishOpcode(this.activeActor);
					}
					break;
				case -20:
					// Marks script operand 3 of map operand 2 finished. If that map's offset row
					// exists, it is also set to the finished value so the script is not loaded
					// again.
					this.scriptArg = this.scripts[i][this.scriptPositions[i] + 2];
					this.scriptCounter = this.scripts[i][this.scriptPositions[i] + 3];
					this.mapStates[this.scriptArg * 2 + 1] |= (1 << this.scriptCounter);
					if (this.scriptStates[this.scriptArg] != null) {
						this.scriptStates[this.scriptArg][this.scriptCounter] = 24224;
					}
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				case -16:
					// Starts the ending: wraps the ending text, loads /end/1.png to /end/7.png and
					// switches the game state. Phase 2, set outside this method, continues the
					// script.
					if (this.scriptPhase == 0) {
						this.game.linesPerPage = 10;
						this.textLines = Lang.wrap(this.game.endingText, 221);
						this.revealWidth = 0;
						this.revealLine = 0;
						this.game.menuItems = null;
						this.game.endImages = null;
						this.game.endImages = new Image[7];
						for (byte k = 0; k < this.game.endImages.length; ++k) {
							this.game.endImages[k] = GameCanvas2.loadImage(new StringBuffer().append("/end/").append(k + 1)
									.append(".png").toString());
						}
						this.game.cursorIndex = 0;
						this.game.scrollFrame = 0;
						this.game.scrollTop = 0;
						this.game.tabIndex = 0;
						GameCanvas.state = GameCanvas.ENDING;
						this.actors[this.activeActor].state = 1;
						this.scriptPhase = 1;
					} else if (this.scriptPhase == 2) {
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
					}
					break;
				// Returns control to the game's event handling and continues at once.
				case -13:
					this.clearInput();
					this.game.finishEvent();
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case -10:
					this.scriptCounter = this.scripts[i][this.scriptPositions[i] + 2];
					// data[5] holds message number + 1; 0 means the actor has nothing to say (see
					// tick).
					this.actors[this.scriptCounter].data[5] = (byte)(this.scripts[i][this.scriptPositions[i] + 3] + 1);
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				// Same pair walk as -70, but for the active actor, with pairs at offset 2 +
				// scriptArg and operand 1 as their byte count. A count used while facing another
				// way only turns the actor, because runEvent turns before it moves.
				case 0:
					if (this.scriptPhase != 0) {
						break;
					}
					if (this.scriptArg < this.scripts[i][this.scriptPositions[i] + 1]) {
						this.actors[this.activeActor].state = 10;
						if (this.actors[this.activeActor].step >= this.actors[this.activeActor].steps) {
							if (this.scriptCounter < this.scripts[i][this.scriptPositions[i] + 2 + this.scriptArg + 1]) {
								++this.scriptCounter;
								this.moveCode = this.scripts[i][this.scriptPositions[i] + 2 + this.scriptArg];
								this.runEvent(this.activeActor);
								if (this.actors[this.activeActor].state == 5) {
									this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
									break;
								}
							} else {
								this.scriptArg += 2;
								this.scriptCounter = 0;
							}
						}
					} else {
						this.scriptPositions[i] += this.scripts[i][this.scriptPositions[i] + 1] + 2;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 1:
					// On the target tile the opcode still waits for the current step to finish, so
					// the actor is not left mid-tile.
					if (this.actors[this.activeActor].pixelX / 24 == this.scripts[i][this.scriptPositions[i] + 2] && this.actors[this.activeActor].pixelY / 24 == this.scripts[i][this.scriptPositions[i] + 3]) {
						if (this.actors[this.activeActor].step >= this.actors[this.activeActor].steps) {
							this.scriptPositions[i] += 4;
							this.finishOpcode(this.activeActor);
						}
						break;
					}
					this.actors[this.activeActor].state = 10;
					if (this.actors[this.activeActor].step >= this.actors[this.activeActor].steps) {
						// deltaX > 0 means the actor is right of the target, so it moves left (3).
						// For example, delta (3, -1) picks left, since 3 exceeds 1.
						int deltaX = this.actors[this.activeActor].pixelX / 24 - this.scripts[i][this.scriptPositions[i] + 2];
						int deltaY = this.actors[this.activeActor].pixelY / 24 - this.scripts[i][this.scriptPositions[i] + 3];
						if (Math.abs(deltaX) > Math.abs(deltaY))
							this.moveCode = deltaX > 0 ? (byte) 3 : (byte) 4;
						else {
							this.moveCode = deltaY > 0 ? (byte) 1 : (byte) 2;
						}
						// the previous step was blocked: try the other axis first
						if (this.moveResult == 1) {
							if (this.moveCode != 3 && this.moveCode != 4) {
								if (deltaX > 0)
									this.moveCode = 3;
								else if (deltaX < 0)
									this.moveCode = 4;
								else if (deltaY > 0)
									this.moveCode = 1;
								else if (deltaY < 0)
									this.moveCode = 2;
							} else if (deltaY > 0)
								this.moveCode = 1;
							else if (deltaY < 0)
								this.moveCode = 2;
							else if (deltaX > 0)
								this.moveCode = 3;
							else if (deltaX < 0) {
								this.moveCode = 4;
							}
						}
						this.runEvent(this.activeActor);
					}
					break;

				case 2:
					// Turns only when needed, since setActorDir also starts a short turn
					// animation.
					if (this.actors[this.activeActor].facing != this.scripts[i][this.scriptPositions[i] + 2]) {
						this.setActorDir(this.activeActor, this.scripts[i][this.scriptPositions[i] + 2]);
					}
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 3:
					// Waits, without restarting, until the item is held.
					if (this.game.hasItem(this.scripts[i][this.scriptPositions[i] + 2])) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 7:
					if (this.actors[this.activeActor].facing == this.scripts[i][this.scriptPositions[i] + 2]) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 8:
					// Switches the player form: form 1 uses 2-tick steps and the other forms 4.
					this.form = this.scripts[i][this.scriptPositions[i] + 2];

					this.stepLength = (byte)(this.form == 1 ? 2 : 4);
					this.spriteForm = this.form;
					this.applyForm(this.form);
					this.setActorFacing(this.activeActor);
					this.clearInput();
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 9:
					// Display code 1 makes a hidden actor drawable again.
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[4] = 1;
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 11:
					if (this.actors[this.activeActor].pixelX / 24 == this.scripts[i][this.scriptPositions[i] + 2] && this.actors[this.activeActor].pixelY / 24 == this.scripts[i][this.scriptPositions[i] + 3] && this.actors[this.activeActor].facing == this.scripts[i][this.scriptPositions[i] + 4]) {
						this.scriptPositions[i] += 5;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 12:
					if (this.actors[this.activeActor].pixelX / 24 == this.scripts[i][this.scriptPositions[i] + 2] && this.actors[this.activeActor].pixelY / 24 == this.scripts[i][this.scriptPositions[i] + 3] && this.actors[this.activeActor].facing == this.scripts[i][this.scriptPositions[i] + 4] && this.form == this.scripts[i][this.scriptPositions[i] + 5]) {
						this.scriptPositions[i] += 6;
						this.finishOpcode(this.activeActor);
						}
					break;
				case 15:
					// Takes the items when enough are held. Otherwise it shows a message naming
					// the item and restarts the script.
					if (this.game.itemCount(this.scripts[i][this.scriptPositions[i] + 2]) >= this.scripts[i][this.scriptPositions[i] + 3]) {
						this.game.removeItem(this.scripts[i][this.scriptPositions[i] + 2], this.scripts[i][this.scriptPositions[i] + 3]);
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
					} else {
						this.game.showMessage(new StringBuffer().append(Lang.s(10)).append(this.game.itemName(this.scripts[i][this.scriptPositions[i] + 2])).toString(), 0);
						this.scriptPositions[i] = 0;
						this.continueScript = 0;
						this.actors[this.activeActor].state = 0;
						}
					break;
				case 16:
					this.actors[this.activeActor].state = 10;
					if (this.scriptPhase == 0) {
						// Shows a counting-down emote and waits until it expires. drawEmotes
						// counts it down only while the actor is on screen.
						this.showEmote(this.scripts[i][this.scriptPositions[i] + 2],	this.scripts[i][this.scriptPositions[i] + 3], 10);
						this.scriptPhase = 1;
						this.actors[this.scripts[i][this.scriptPositions[i] + 2]].state = 10;
					} else if (this.actors[this.scripts[i][this.scriptPositions[i] + 2]].emoteTimer == 0) {
						this.actors[this.scripts[i][this.scriptPositions[i] + 2]].emote = 0;
						this.actors[this.scripts[i][this.scriptPositions[i] + 2]].state = 0;
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 17:
					// Opcodes 17 and 24 only advance by 3 bytes.
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 18:
					if (this.game.replayFlag == this.scripts[i][this.scriptPositions[i] + 2]) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 19:
					// Queues a warp to map operand 2, exit operand 3. tick then starts the
					// transition.
					this.requestWarp(this.scripts[i][this.scriptPositions[i] + 2],	this.scripts[i][this.scriptPositions[i] + 3]);
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					this.game.menuScreen.refresh();
					break;
				case 20:
				case 22:
					// In replay mode dialog is skipped and the named script is marked finished
					// instead. Its saved position is only set if that map's state row exists.
					if (this.game.replayFlag == 1) {
						// Operand 2 is the speaker actor and operand 3 the text length in
						// characters. The text starts at +4 with two bytes per character, so the
						// opcode spans length * 2 + 4 bytes.
						this.scriptArg = this.scripts[i][this.scriptPositions[i] + 2];
						this.scriptCounter = this.scripts[i][this.scriptPositions[i] + 3];
						this.mapStates[this.scriptArg * 2 + 1] |= (1 << this.scriptCounter);
						if (this.scriptStates[this.scriptArg] != null)
							this.scriptStates[this.scriptArg][this.scriptCounter] = 24224;
						this.scriptPositions[i] += (this.scripts[i][this.scriptPositions[i] + 3] << 1) + 4;
						this.finishOpcode(this.activeActor);
						break;
					}

					if (this.scriptPhase == 0) {
						// Speaker 0 uses a fixed name for opcode 20 and no name for opcode 22.
						// Otherwise the actor's encoded name is used unless it equals the reserved
						// string, which also means no name.
						if (this.scripts[i][this.scriptPositions[i] + 2] == 0) {
							this.speakerName = (this.scripts[i][this.scriptPositions[i]] == 20) ? Lang.s(6) : null;
						} else {
							this.speakerName = GameCanvas.decodeString(this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data, 8, this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[7]);
							if (this.speakerName.equals(Lang.s(7))) {
								this.speakerName = null;
							}
						}

						this.loadFaceImage();
						this.wrapText(GameCanvas.decodeString(this.scripts[i], this.scriptPositions[i] + 4,
								this.scripts[i][this.scriptPositions[i] + 3]));
						this.dialogLine = 0;
						this.game.linesPerPage = 3;
						this.scriptPhase = 1;
						this.actors[this.activeActor].state = 1;
						break;
					}

					// The dialog is over when drawDialogBox and onKey return the player to state
					// 0.
					if (this.actors[this.activeActor].state == 0) {
						this.scriptPositions[i] += (this.scripts[i][this.scriptPositions[i] + 3] << 1) + 4;
						if (this.dialogMode == 1) {
							this.scriptPositions[i] += (this.scripts[i][this.scriptPositions[i] + 3] << 1) + 4;
						}
						this.finishOpcode(this.activeActor);
					}
					break;
				case 21:
					{
						byte highestLevel = 0;
						// Finds the highest byte 11 among the party members; empty party slots are
						// skipped.
						for (int member = 0; member < this.game.partySize; ++member) {
							if (this.game.party[member] != null && highestLevel < this.game.party[member].data[11]) {
								highestLevel = this.game.party[member].data[11];
							}
						}

						if (highestLevel >= this.scripts[i][this.scriptPositions[i] + 2]) {
							this.scriptPositions[i] += 3;
							this.finishOpcode(this.activeActor);
							}
						break;
					}
				case 23:
					// Full-screen narration drawn by paintReveal. It ends when paintReveal returns the
					// player to state 0.
					if (this.actors[0].state != 18 && this.scriptPhase == 0) {
						this.scriptPhase = 1;
						this.revealWidth = 0;
						this.revealLine = 0;
						this.actors[0].state = 18;
						this.textLines = Lang.wrap(GameCanvas.decodeString(this.scripts[i], this.scriptPositions[i] + 3,
										this.scripts[i][this.scriptPositions[i] + 2]), 202);
					} else if (this.actors[0].state == 0) {
						this.scriptPositions[i] += (this.scripts[i][this.scriptPositions[i] + 2] << 1) + 3;
						this.finishOpcode(0);
						}
					break;
				case 24:
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 25:
					this.shakeTimer = this.scripts[i][this.scriptPositions[i] + 2];
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 40:
					// Opens the inn menu once (state 16). The cost is 40 + 20 * byte 7 per member;
					// for example, members with 3 and 5 cost 100 + 140 = 240. The opcode waits
					// until the menu closes and the player is idle.
					if (this.eventLock == 0 && this.actors[this.activeActor].state != 16) {
						this.actors[this.activeActor].state = 16;
						this.game.menuItems = new String[] { Lang.s(8), Lang.s(9) };
						this.game.selection = 0;
						this.game.innCost = 0;
						for (byte member = 0; member < this.game.partySize; ++member) {
							this.game.innCost += 40 + 20 * this.game.party[member].data[7];
						}
					} else if (this.game.busy == 0 && this.actors[this.activeActor].state == 0) {
						this.eventLock = 0;
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 41:
					for (byte member = 0; member < this.game.partySize; ++member) {
						// Sets each member's vitals 1 and 0 to the values in slots 3 and 2.
						this.game.party[member].vitals[1] = this.game.party[member].vitals[3];
						this.game.party[member].vitals[0] = this.game.party[member].vitals[2];
					}
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 47:
					// Always restarts the script from 0, so the script stops here until it is
					// triggered again.
					this.abortScript(i);
					break;
				case 50:
					// Waits until findSlot finds a match.
					if (this.game.findSlot(this.scripts[i][this.scriptPositions[i] + 2],
							this.scripts[i][this.scriptPositions[i] + 3],
							this.scripts[i][this.scriptPositions[i] + 4]) != -1) {
						this.scriptPositions[i] += 5;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 60:
					// Display code 3 makes drawActor hide this actor at its next draw.
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].data[4] = 3;
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 68:
					if (this.game.itemCount(this.scripts[i][this.scriptPositions[i] + 2]) >= this.scripts[i][this.scriptPositions[i] + 3]) {
						this.scriptPositions[i] += 4;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 70:
					// Waits until reserve plus party size reaches operand 2.
					if (this.game.reserveCount + this.game.partySize >= this.scripts[i][this.scriptPositions[i] + 2]) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
					}
					break;
				case 71:
					// Clears the object tiles in the inclusive rectangle (operand 2, operand 3) to
					// (operand 4, operand 5). It runs only on the first pass after a load.
					if (this.firstRun) {
						this.firstRun = false;
						byte startX = this.scripts[i][this.scriptPositions[i] + 2];
						byte startY = this.scripts[i][this.scriptPositions[i] + 3];
						byte endX = this.scripts[i][this.scriptPositions[i] + 4];
						byte endY = this.scripts[i][this.scriptPositions[i] + 5];
						for (byte tileY = startY; tileY <= endY; ++tileY) {
							for (byte tileX = startX; tileX <= endX; ++tileX) {
								this.objectLayer[tileX][tileY] = -1;
							}
						}
						this.scriptPositions[i] += 6;
						this.finishOpcode(this.activeActor);
						}
					break;
				case 72:
					// Fires the game effect operand 2 and continues at once.
					this.game.triggerEffect(this.scripts[i][this.scriptPositions[i] + 2]);
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 73:
					this.scriptArg = this.scripts[i][this.scriptPositions[i] + 2];
					// Operand 2 skips the menu by forcing selection 4, which goes straight to
					// applyChoice(2).
					if (this.scriptArg == 2) {
						this.game.selection = 4;
					}
					// Selection -1 opens the two-item menu (state 22). Selections 0 and 1 mean it
					// is still open. Values of 2 or more apply a choice, 3 applying 0, and -2 only
					// continues.
					if (this.game.selection == -1) {
						this.game.menuItems = null;
						this.game.menuItems = new String[] { Lang.s(11), Lang.s(12) };
						this.actors[this.activeActor].state = 22;
						this.game.selection = 0;
					} else if (this.game.selection <= 1 && this.game.selection != -2) {
						} else {
							this.eventLock = 0;
							if (this.game.selection > 1) {
								this.game.applyChoice(this.game.selection == 3 ? 0 : this.scriptArg);
							}
							this.scriptPositions[i] += 3;
							this.finishOpcode(this.activeActor);
							this.game.selection = -1;
						}
					break;
				case 74:
					// Result 0 keeps calling beginTask each tick until the task reports -1
					// (restart the script) or 1 (continue).
					if (this.game.taskResult == 0) {
						this.game.beginTask(this.scripts[i][this.scriptPositions[i] + 2]);
					} else if (this.game.taskResult == -1) {
						this.game.taskResult = 0;
						this.scriptPositions[i] = 0;
						this.actors[this.activeActor].state = 0;
					} else if (this.game.taskResult == 1) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						this.game.taskResult = 0;
						}
					break;
				case 75:
					// Replaces the actor's current base frame with monster image operand 3.
					this.actors[this.scripts[i][this.scriptPositions[i] + 2]].frames[this.actors[this.scripts[i][this.scriptPositions[i] + 2]].baseFrame] = this.game.loadImage("mon.i", this.scripts[i][this.scriptPositions[i] + 3]);
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				case 79:
					// 1 blanks the map view (see paint) until another opcode 79 changes it.
					this.blankScreen = this.scripts[i][this.scriptPositions[i] + 2];
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 80:
					this.scriptArg = this.scripts[i][this.scriptPositions[i] + 3];
					if (this.scriptArg == 1) {
						this.game.showMessage(Lang.s(17), 0);
					}
					// Operand 3 == 1 sets mission flag operand 2 and shows a message; any other
					// value clears it.
					this.setMissionFlag(this.scripts[i][this.scriptPositions[i] + 2], this.scriptArg == 1);
					this.scriptPositions[i] += 4;
					this.finishOpcode(this.activeActor);
					break;
				case 81:
					// Save prompt. Phase 2 (accepted) commits; phase 3 (declined) just continues.
					// handleSavePromptKey sets the phase.
					if (this.scriptPhase == 0) {
						this.openSavePrompt();
						this.scriptPhase = 1;
					} else if (this.scriptPhase == 2) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						this.game.commit();
						this.game.showMessage(Lang.s(18), 0);
					} else if (this.scriptPhase == 3) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						}
					break;
				case 82:
					// Waits until byte 17 of missionFlags reaches operand 2.
					if (this.missionFlags[17] >= this.scripts[i][this.scriptPositions[i] + 2]) {
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						}
					break;
				case 83:
					// Sets the current track before selecting it, so playMapTrack with music off
					// keeps this track.
					this.game.menuScreen.audio.currentTrack = this.scripts[i][this.scriptPositions[i] + 2];
					this.game.menuScreen.selectTrack(this.scripts[i][this.scriptPositions[i] + 2], false);
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 84:
					{
						// Shows monster image operand 2 in every player frame slot.
						Image sprite = this.game.loadImage("mon.i", this.scripts[i][this.scriptPositions[i] + 2]);
						for (byte b = 0; b < this.actors[0].frames.length; ++b) {
							this.actors[0].frames[b] = sprite;
						}
						this.scriptPositions[i] += 3;
						this.finishOpcode(this.activeActor);
						break;
					}
				case 85:
					// effectId -2 means idle. The effect is placed at tile (operand 3, operand 4)
					// in screen pixels; paint sets -1 when it finishes, and this opcode then
					// resets it to -2.
					if (this.game.effectId == -2) {
						this.game.effectId = this.scripts[i][this.scriptPositions[i] + 2];
						this.game.effectX = this.mapX + this.scripts[i][this.scriptPositions[i] + 3] * 24 + 12;
						this.game.effectY = this.mapY + this.scripts[i][this.scriptPositions[i] + 4] * 24 + 24;
						this.actors[this.activeActor].state = 10;
					} else if (this.game.effectId == -1) {
						this.game.effectId = -2;
						this.scriptPositions[i] += 5;
						this.finishOpcode(this.activeActor);
						}
					break;
				case 86:
					// Sets settings[1], which enables the KEY_NUM7 form cycle and changes the
					// ticker text.
					this.game.menuScreen.settings[1] = this.scripts[i][this.scriptPositions[i] + 2];
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 87:
					// Skips the opcode without finishOpcode, so the next opcode runs on the next
					// tick. Otherwise the script restarts.
					if (this.actors[this.activeActor].state == 0 && this.isFlagSet(this.scripts[i][this.scriptPositions[i] + 2])) {
						this.scriptPositions[i] += 3;
					} else {
						this.abortScript(i);
					}
					break;
				case 88:
					this.game.beginEvent(0);
					this.scriptPositions[i] += 3;
					this.finishOpcode(this.activeActor);
					break;
				case 89:
					// Either way the script restarts from 0 afterwards.
					if (!this.game.checkCondition()) {
						this.game.openMenu(5, 1);
					} else {
						this.actors[13].data[4] = 3;
					}
					this.abortScript(i);
					break;
				// An unknown opcode leaves the offset unchanged, so that script makes no progress.
				default:
					break;
				}
			}
			while (this.continueScript == 1);
			}
		}
	}

	/**
	 * Rewinds the script to its start and frees the active actor, so the script can be triggered
	 * again.
	 */
	private void abortScript(int scriptIndex) {
		this.scriptPositions[scriptIndex] = 0;
		this.actors[this.activeActor].state = 0;
	}

	/**
	 * Queues a warp. Setting step = steps makes tick start the transition on the next tick
	 * without waiting for a walk to finish.
	 */
	public final void requestWarp(byte targetMap, byte targetExit) {
		this.actors[this.activeActor].state = 5;
		this.transitionState = 5;
		this.nextMap = targetMap;
		this.nextExit = targetExit;
		this.actors[this.activeActor].step = this.actors[this.activeActor].steps;
	}

	/**
	 * Called once per game tick. It runs scripts, drives the map transition state machine, handles
	 * talking and encounters, then advances every actor.
	 */
	public final void tick() {		
		// State 6 is the loading phase, so scripts are paused while the map changes.
		if (this.actors[this.activeActor].state != 6) {
			this.runScript();
		}
		// A pending exit starts the screen transition halfway through the step into it; with
		// 4-tick steps that is once step reaches 2.
		if (this.transitionState == 5 && this.actors[this.activeActor].step >= this.actors[this.activeActor].steps / 2) {
			this.transitionState = 0;
			this.game.transitionStep = 1;
			this.actors[this.activeActor].state = 5;
			this.game.startTransition();
		}
		// step 100 marks the actor idle, and state 6 switches paint to the loading screen.
		if (this.actors[this.activeActor].state == 5 && this.actors[this.activeActor].step >= this.actors[this.activeActor].steps / 2) {
			this.actors[this.activeActor].step = 100;
			this.actors[this.activeActor].state = 6;
			this.game.menuScreen.updateAudio();
			this.game.transitionStep = 1;
		}
		if (this.actors[this.activeActor].state == 6) {
			// Each transitionStep value is handled once: 1 starts the cutscene, 3 starts the new
			// map's music, and 4 counts game.progress up to 20 before freeing the player.
			if (this.game.transitionStep == 1) {
				this.game.transitionStep = 2;
				new Cutscene(this.game, 2);
				return;
			}

			if (this.game.transitionStep == 3) {
				this.playMapTrack(false);
				this.game.transitionStep = 4;
				return;
			}

			if (this.game.transitionStep == 4 && ++this.game.progress == 20) {
				this.finishOpcode(this.activeActor);
				this.game.progress = 0;
			}

			return;
		}

		// State 2 comes from bumping into an actor. A positive byte 5 opens that actor's message,
		// and 0 just frees the player.
		if (this.actors[this.activeActor].state == 2) {
			if (this.actors[this.actors[this.activeActor].target].data[5] > 0) {
				this.transitionState = 2;
				this.speakerName = GameCanvas.decodeString(this.actors[this.actors[this.activeActor].target].data, 8, this.actors[this.actors[this.activeActor].target].data[7]);
				if (this.speakerName.equals(Lang.s(7))) {
					this.speakerName = null;
				}
				this.loadFaceImage();
				this.wrapText(this.messages[this.actors[this.actors[this.activeActor].target].data[5] - 1]);
				this.dialogLine = 0;
				this.game.linesPerPage = 3;
				this.actors[this.activeActor].state = 1;
			} else {
				this.actors[this.activeActor].state = 0;
			}
		} else if (this.actors[this.activeActor].state == 8 && this.actors[this.activeActor].step >= this.actors[this.activeActor].steps) {
			this.game.moveMode = this.form;
			if (this.game.moveMode == 0) {
				this.game.showMessage(this.encounterLines[GameCanvas2.randomInt(3)], 0);
				this.game.menuScreen.repaint();
				this.game.beginEncounter();
				this.startEncounter(8);
			}
			this.actors[this.activeActor].state = 0;
		}
		// Paths are advanced before steps so a path's new move starts moving on the same tick.
		for (int k = 0; k < this.actors.length; ++k) {
			this.updateActorPath(k);
			this.moveActorStep(k);
		}
	}

	/**
	 * Starts a one-group battle picked for the current map.
	 */
	private void startEncounter(int track) {
		this.game.enemyList = new byte[1][2];
		this.game.pickEnemies(this.mapNo, this.game.enemyList[0]);
		this.game.menuScreen.selectTrack(track, false);
		this.game.startBattle();
	}

	/**
	 * The player cannot be hidden. Hiding also forces a full back-buffer repaint.
	 */
	private void hideActor(int idx) {
		if (idx == 0) {
			return;
		}
		this.redrawState = 0;
		this.actors[idx].data[4] = 0;
		this.actorRecords[idx - 1][4] = 0;
	}

	/**
	 * Picks the first frame of a facing group. Sheets hold three groups of equal size: down/up
	 * first, left/right second (right is drawn flipped), and 1 last. For example, 9 frames give
	 * groups at 0, 3 and 6. Any other facing keeps the current frame.
	 */
	private void setFacingFrame(byte actorIdx, byte facing) {
		// Uses the same frameRects row as loadActorSprites, data[3] - 15, and divides its length
		// by 3 to get frames per group.
		byte framesPerDir = (byte)(this.game.frameRects[this.actors[actorIdx].data[3] - 16 + 1].length / 3);
		switch (facing) {
		case 0:
		case 2:
			this.actors[actorIdx].frame = 0;
			break;
		case 1:
			this.actors[actorIdx].frame = (byte)(2 * framesPerDir);
			break;
		case 3:
		case 4:
			this.actors[actorIdx].frame = framesPerDir;
			break;
		default:
			break;
		}
		this.actors[actorIdx].baseFrame = this.actors[actorIdx].frame;
	}

	/**
	 * Draws one actor: its shadow, then its current frame, anchored at the bottom centre of its
	 * tile. Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
	 */
	private void drawActor(int i) {
		// Display code 3 hides the actor here, so it disappears at its first draw after the
		// change.
		if (this.actors[i].data[4] == 3) {
			this.hideActor(i);
			return;
		}
		byte facing = this.actors[i].facing;
		if (this.actors[this.activeActor].target == i &&
						(this.actors[this.activeActor].state == 1 || this.actors[this.activeActor].state == 14)
						&& null != this.speakerName) {
			// the speaker turns to face the player
			switch (this.actors[this.activeActor].facing) {
			case 1:
				facing = 2;
				break;
			case 2:
				facing = 1;
				break;
			case 3:
				facing = 4;
				break;
			case 4:
				facing = 3;
				break;
			default:
				break;
			}
			this.setFacingFrame((byte)i, facing);
		}
		graphics.setColor(7303014);
		// Form 1 draws a smaller shadow except on frames 2 and 3. Sprite id 39 gets no shadow and
		// no 3-pixel lift.
		if (i == 0 && this.form == 1 && this.actors[i].frame != 2 && this.actors[i].frame != 3) {
			graphics.fillArc(this.mapX + this.actors[i].pixelX + 12 - 7,
					this.mapY + this.actors[i].pixelY + 24 - 20, 14, 20, 0,
					360);
		} else if (this.actors[i].data[3] + 1 != 39) {
			graphics.fillArc(this.mapX + this.actors[i].pixelX + 12 - 12,
					this.mapY + this.actors[i].pixelY + 24 - 10, 24, 10, 0,
					360);
		}
		if (i == 0 && this.spriteForm > 1) {
			// Forms 2..4 bob the player by up to 3 pixels each frame. facing 4 uses DirectGraphics
			// FLIP_HORIZONTAL to mirror the left-facing frames.
			directGraphics.drawImage(this.actors[i].frames[this.actors[i].frame], this.mapX
					+ this.actors[i].pixelX + 12, this.mapY + this.actors[i].pixelY + 24 - 3
							- GameCanvas2.abs(this.bobOffset), 33, facing != 4 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
			if (++this.bobOffset > 3) {
				this.bobOffset = -3;
				return;
			}
		} else if (this.actors[i].frames != null
				&& this.actors[i].frames[this.actors[i].frame] != null) {
			// NPCs with display codes 11..82 bob by actorBob, except on maps 68 and 2.
			directGraphics.drawImage(this.actors[i].frames[this.actors[i].frame], this.mapX
					+ this.actors[i].pixelX + 12, this.mapY + this.actors[i].pixelY + 24
							- (this.actors[i].data[3] + 1 != 39 ? 3 : 0) - (this.actors[i].data[4] > 10
							&& this.actors[i].data[4] < 83 && this.mapNo != 68
							&& this.mapNo != 2 ? GameCanvas2.abs(this.actorBob) : 0), 33, facing != 4 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	/**
	 * Loading screen: the wrapped menu lines, and a bar that fills 8 pixels per progress unit, so
	 * progress 22 fills all 176 pixels.
	 */
	private void drawLoading() {
		graphics.setColor(11105297);
		graphics.fillRect(0, 0, 240, 320);
		this.game.drawBackground(7, graphics);
		if (this.loadingIcon == null) {
			this.loadingIcon = this.game.getFaceImage(40);
		}
		graphics.setColor(16777215);
		for (byte line = 0; line < this.game.menuScreen.lines.length; ++line) {
			Lang.ds(graphics, this.game.menuScreen.lines[line].toString(), 120, 104
					+ line * 22, 17);
		}
		graphics.setColor(5643776);
		graphics.fillRect(30, 280, 180, 8);
		graphics.setColor(9064449);
		graphics.fillRect(32, 282, 176, 4);
		graphics.setColor(14329100);
		graphics.fillRect(32, 282, 8 * this.game.progress, 4);
		// frameTick wraps at 120 and its value modulo 4 picks one of four transforms, which
		// animates the icon as it moves along the bar.
		if (++this.game.frameTick > 120 || this.game.frameTick < 0) {
			this.game.frameTick = 0;
		}
		directGraphics.drawImage(this.loadingIcon, 32 + 8 * this.game.progress, 271, 0, this.game.transforms[this
				.game.frameTick % 4]);
	}

	/**
	 * Splits mapX and mapY into a whole-tile camera and a sub-tile remainder. For example, mapX
	 * -130 gives camX 5 and drawOffsetX -10.
	 */
	private void computeScroll() {
		if (this.mapX >= 0) {
			this.camX = 0;
			this.drawOffsetX = this.mapX;
		} else {
			this.camX = (byte)(-this.mapX / 24);
			this.drawOffsetX = this.mapX + this.camX * 24;
		}

		if (this.mapY >= 0) {
			this.camY = 0;
			this.drawOffsetY = this.mapY;
		} else {
			this.camY = (byte)(-this.mapY / 24);
			this.drawOffsetY = this.mapY + this.camY * 24;
		}
	}

	/**
	 * Keeps the ground layer in a back buffer 11 by 15 tiles (264 by 360 pixels). It repaints
	 * fully after redrawState 0. Otherwise, when the camera crosses a tile boundary, it shifts the
	 * buffer and repaints only the exposed strip.
	 */
	private void drawMap(Graphics gfx) {
		byte    lastCamX       = this.camX;
		byte    lastCamY       = this.camY;
		int     lastTileRow    = this.tileRow;

		if (this.redrawState == 0) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 264, 360);
			this.redrawState = 1;

			this.computeScroll();
			this.drawTileRect(this.camX, this.camY, this.mapW, this.mapH, 0, 0,
					264, 360);
		} else {
			this.computeScroll();
			// shift the buffered map and redraw only the uncovered edges
			if (this.camX != lastCamX || this.camY != lastCamY) {
				// Shifts by whole tiles only. Sub-tile scrolling is done by the blit offset at the
				// end.
				gfx.setColor(0);
				gfx.copyArea(0, 0, 264, 360,
						-(this.camX - lastCamX) * 24,
						-(this.camY - lastCamY) * 24,
						20);
			if (this.camX < lastCamX) {
				this.drawTileRect(this.camX, this.camY, lastCamX, this.mapH, 0,
						0, 264, 360);
			} else if (this.camX > lastCamX) {
				// The new right-hand columns start at lastCamX + 11, one past the buffer's last
				// old column, and are clamped to the map width.
				int colEnd = this.camX + 11 > this.mapW ? this.mapW : this.camX + 11;
				this.drawTileRect(lastCamX + 11, this.camY, colEnd, this.mapH, 264
						- (this.camX - lastCamX) * 24, 0, 264, 360);
			}
			this.tileRow = lastTileRow;
			if (this.camY < lastCamY) {
				this.drawTileRect(this.camX, this.camY, this.mapW, lastCamY, 0, 0,
						264, 360);
			} else if (this.camY > lastCamY) {
			int rowEnd = this.camY + 15 > this.mapH ? this.mapH : this.camY + 15;
			this.drawTileRect(this.camX, lastCamY + 15, this.mapW, rowEnd, 0, 360
					- (this.camY - lastCamY) * 24, 264, 360);
				}
			}
		}

		// drawOffsetX is in (-24, 0] here, so % 24 keeps it unchanged; for example, -10 blits the
		// buffer at x -10.
		int x = this.drawOffsetX >= 0 ? this.drawOffsetX : this.drawOffsetX % 24;
		int y = this.drawOffsetY >= 0 ? this.drawOffsetY : this.drawOffsetY % 24;
		GameCanvas2.currentGraphics.drawImage(GameCanvas2.backBuffer, x, y, 20);
	}

	/**
	 * Draws object tiles with overlay attributes (6 and 13) after the actors, so those tiles cover
	 * them.
	 */
	private void drawOverlayObjects(Graphics gfx) {
		this.resetDrawPosition();

		// Tiles are drawn at their bottom centre, so the loops run half a tile past the right edge
		// and one tile past the bottom to cover partly visible tiles.
		while (this.drawY < 344 && this.tileRow < this.mapH) {
			this.drawX = this.drawOffsetX;
			this.tileCol = this.camX;

			while (this.drawX < 252 && this.tileCol < this.mapW) {
				byte attribute;
				if (this.objectLayer[this.tileCol][this.tileRow] != -1
						&& isOverlayTile(attribute = this.objectMap.attributes[this.objectLayer[this.tileCol][this.tileRow]])) {
					byte animFrame;
					if ((animFrame = this.animFrameFor(attribute)) != -1) {
						this.drawAnimTile(animFrame, this.drawX, this.drawY,
								this.game.tileTransforms[this.objectLayer[this.tileCol][this.tileRow]]);
					} else {
						gfx.drawImage(this.objectMap.images[this.objectLayer[this.tileCol][this.tileRow]],
								this.drawX, this.drawY, 33);
					}
				}
				++this.tileCol;
				this.drawX += 24;
			}
			++this.tileRow;
			this.drawY += 24;
		}
	}

	/**
	 * Draws the non-overlay object tiles beneath the actors, using the animation frame when the
	 * tile's attribute has one.
	 */
	private void drawObjectLayer(Graphics gfx) {
		this.resetDrawPosition();
		while (this.drawY < 344 && this.tileRow < this.mapH) {
			this.drawX = this.drawOffsetX;
			this.tileCol = this.camX;
			while (this.drawX < 252 && this.tileCol < this.mapW) {
				byte attribute;
				if (this.objectLayer[this.tileCol][this.tileRow] != -1 && !isOverlayTile(attribute = this.objectMap.attributes[this.objectLayer[this.tileCol][this.tileRow]])) {
					byte animFrame;
					// Attribute 20 draws the base image and then the animation frame over it;
					// other animated tiles draw only the frame.
					if ((animFrame = this.animFrameFor(attribute)) == -1 || attribute == 20) {
						gfx.drawImage(this.objectMap.images[this.objectLayer[this.tileCol][this.tileRow]], this.drawX, this.drawY, 33);
					}
					if (animFrame != -1) {
						this.drawAnimTile(animFrame, this.drawX, this.drawY, this.game.tileTransforms[this.objectLayer[this.tileCol][this.tileRow]]);
					}
				}
				++this.tileCol;
				this.drawX += 24;
			}
			++this.tileRow;
			this.drawY += 24;
		}
	}

	/**
	 * Keeps maps larger than the screen from exposing space past their edges. Only one correction
	 * is made per call; smaller maps stay centred by computeOffset.
	 */
	private void clampScroll() {
		if (this.mapY + this.mapH * 24 < 320 && this.mapH > 14) {
			this.mapY = 320 - this.mapH * 24;
			return;
		}
		if (this.mapY > 0 && this.mapH > 14) {
			this.mapY = 0;
			return;
		}
		if (this.mapX > 0 && this.mapW > 10) {
			this.mapX = 0;
			return;
		}
		if (this.mapX + this.mapW * 24 < 240 && this.mapW > 10) this.mapX = 240 - this.mapW * 24;
	}

	/**
	 * Sets the draw cursor for bottom-centre anchors: +12 to the tile's centre and +24 to its
	 * bottom edge.
	 */
	private void resetDrawPosition() {
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		this.drawX = 0;
		this.drawY = 0;
		this.tileCol = 0;
		this.tileRow = 0;

		if (this.mapX >= 0) {
			this.camX = 0;
			this.drawOffsetX = this.mapX + 12;
		} else {
			this.camX = (byte)(-this.mapX / 24);
			this.drawOffsetX = this.mapX + this.camX * 24 + 12;
		}

		if (this.mapY >= 0) {
			this.camY = 0;
			this.drawOffsetY = this.mapY + 24;
		} else {
			this.camY = (byte)(-this.mapY / 24);
			this.drawOffsetY = this.mapY + this.camY * 24 + 24;
		}
		this.drawY = this.drawOffsetY;
		this.tileRow = this.camY;
	}

	private static boolean isOverlayTile(byte t) { return t == 6 || t == 13; }
	/**
	 * Returns the current animation frame for a tile attribute, or -1. Attributes below 10 never
	 * animate. For example, attribute 10 with counter 4 reads slot 6, which is frame 0. A counter
	 * past the row length also gives -1.
	 */
	private byte animFrameFor(byte attribute) {
		byte row;
		if ((row = (byte)(attribute - 10)) < 0) return -1;

		// A counter past the row's frame slots gives -1. For example, row 0 has 6 frame slots, so
		// counters 0..5 give frames and 6..30 give the base image.
		return this.tileAnims[row][0] < this.tileAnims[row].length - 2
		? this.tileAnims[row][this.tileAnims[row][0] + 2] : -1;
	}

	/**
	 * Advances every counter by one per paint and wraps it to 0 after it reaches slot 1's maximum,
	 * so the counter runs 0..max inclusive.
	 */
	private void advanceTileAnims() {
		for (byte i = (byte)(this.tileAnims.length - 1); i > -1; --i) {
			if (this.tileAnims[i][0] == this.tileAnims[i][1]) {
				this.tileAnims[i][0] = 0;
			} else {
				++this.tileAnims[i][0];
			}
		}
	}

	/**
	 * transform indexes game.transforms, the same table that drawLoading uses.
	 */
	private void drawAnimTile(byte frame, int x, int y, byte transform) {
		directGraphics.drawImage(this.animFrames[frame], x, y, 33, this.game.transforms[transform]);
	}

	/**
	 * Cuts the 21 animation tiles, each 24 by 24, from face sheet 15 once and keeps them.
	 */
	private void ensureAnimFrames() {
		if (null == this.animFrames) {
			this.animFrames = new Image[21];
			Image sheet = this.game.getFaceImage(15);

			for (byte i = (byte)(this.animFrames.length - 1); i > -1; --i) {
				this.animFrames[i] = GameCanvas.cutTile(sheet, i, 24, 24, 0);
			}
		}
	}

	/**
	 * Repaints a block of ground tiles into the back buffer. The end column and row are exclusive,
	 * and the canvas bounds also stop the loops. It leaves tileCol and tileRow past the block.
	 */
	private void drawTileRect(int startCol, int startRow, int endCol, int endRow,
			int canvasStartX, int canvasStartY, int canvasEndX, int canvasEndY) {
		Graphics gfx = GameCanvas2.backGraphics;
		int y = canvasStartY;
		this.tileRow = startRow; 
		for (gfx.setColor(0); y < canvasEndY && this.tileRow < endRow; y += 24) {
			int x = canvasStartX;
			this.tileCol = startCol;
			for (; x < canvasEndX && this.tileCol < endCol; x += 24) {
				// Each cell is cleared first so empty ground cells and tile transparency show
				// black, not old buffer contents.
				gfx.fillRect(
						canvasStartX + (this.tileCol - startCol) * 24, 
						canvasStartY + (this.tileRow - startRow) * 24,
						24, 24
						);
				if (this.groundLayer[this.tileCol][this.tileRow] != -1) {
					gfx.drawImage(this.tileMap.images[this.groundLayer[this.tileCol][this.tileRow]], 
							canvasStartX + (this.tileCol - startCol) * 24 + 12,
							canvasStartY + (this.tileRow - startRow) * 24 + 24, 
							33);
				}
				++this.tileCol;
			}
			++this.tileRow;
		}
	}

	/**
	 * Paints one frame. Full-screen states return early; otherwise it draws the ground, object
	 * tiles, actors, overlay tiles and emotes, then effects, dialog, menus and hints.
	 */
	public final void paint(Graphics canvas) {
		graphics = canvas;
		directGraphics = DirectUtils.getDirectGraphics(canvas);

		// State 18 is the narration of opcode 23, drawn full screen.
		if (this.actors[0].state == 18) {
			this.paintReveal(canvas, 124, true);
			return;
		}

		if (this.blankScreen == 1) {
			canvas.setColor(11105297);
			canvas.fillRect(0, 0, 240, 320);
			this.game.drawBackground(7, canvas);
			// The loading screen still draws over a blank screen.
			if (this.actors[0].state != 6) {
				return;
			}
		}

		if (this.actors[0].state == 6) {
			this.drawLoading();
			return;
		}

		canvas.setColor(0);
		canvas.fillRect(0, 0, 240, 320);

		if (this.shakeTimer > 0) {
			--this.shakeTimer;
			canvas.translate(this.shakeTimer % 2, this.shakeTimer % 2);
		}

		// Clamping must happen before drawMap so the back buffer and the blit use the corrected
		// offsets.
		this.clampScroll();
		this.drawMap(GameCanvas2.backGraphics);
		this.drawObjectLayer(canvas);

		this.drawActors();
		this.drawOverlayObjects(canvas);
		this.drawEmotes(canvas);

		this.advanceTileAnims();

		// State 21 is a form change (see nextForm). The new frames are built only after the
		// effect ends, so the old sprite shows during it.
		if (this.actors[this.activeActor].state == 21) {
			if (this.game.effectId > -1 && this.game.drawEffect(this.game.effectId,	this.game.effectX,	this.game.effectY)) {
				this.game.effectId = -2;
				this.game.effectFrame = 0;
				this.applyForm(this.spriteForm);
				this.actors[this.activeActor].state = 0;
			}

			return;
		}

		// The end of a normal effect sets effectId to -1, which opcode 85 waits for, and frees the
		// player.
		if (this.game.effectId > -1 && this.game.drawEffect(this.game.effectId, this.game.effectX, this.game.effectY)) {
			this.game.effectId = -1;
			this.game.effectFrame = 0;
			this.actors[this.activeActor].state = 0;
			return;
		}

		// Undoes the shake translation before the overlays, so menus and hints do not shake.
		canvas.translate(-canvas.getTranslateX(), -canvas.getTranslateY());

		if (this.actors[this.activeActor].state == 17) {
			this.drawRegionMap();
			return;
		}

		if (this.actors[this.activeActor].state == 19) {
			this.drawMissionPage();
			return;
		}

		if (this.actors[this.activeActor].state == 20) {
			this.drawSavePrompt();
			return;
		}

		if (this.tickerPos != -1) {
			GameCanvas.drawBar(0, 294, 26, 240);
			this.game.drawTicker(this.tickerText, 298, 0);
			if (this.tickerPos++ > this.tickerText.length() * 8) {
				this.tickerPos = -1;
			}
		}

		if (this.dialogLine >= 0) {
			this.drawDialogBox(6, 246, 8, 256, 234, 75);
			if (this.speakerName != null) {
				this.drawFace(26, 246);

				// The name panel is 19 pixels per unit of Lang.nw(name) plus 12, and the name is
				// centred in it.
				Lang.panel(0, 229, Lang.nw(this.speakerName) * 19 + 12,
						26, 11105297, 16774656);
				GameCanvas.drawText(this.speakerName,
					(Lang.nw(this.speakerName) * 19 + 12) / 2, 234, 29879,
					16777215, 17);
			}

			// drawDialogBox sets dialogLine to -1 when the last page is dismissed, so the dialog
			// closes here in the same frame.
			if (this.dialogLine < 0) {
				this.actors[this.activeActor].state = 0;
				this.speakerName = null;
			}
		}

		this.game.beginOverlay();
		if (this.game.selection != -1) {
			// On map 1 in game state -10 the menu shows a framed icon for the highlighted item.
			// There are three icons, so selection must be 0..2 there.
			if (this.mapNo == 1 && GameCanvas.state == -10) {
				this.game.drawMenu(120, (320 - this.game.menuItems.length * 16 >> 1) + 18,
						4, true);

				canvas.setColor(10061480);
				canvas.fillRoundRect(80, 52, 80, 80, 9, 9);
				canvas.setColor(6570881);
				canvas.drawRoundRect(80, 52, 80, 80, 9, 9);
				canvas.setColor(15925247);
				canvas.drawRoundRect(81, 53, 78, 78, 9, 9);
				canvas.setColor(12760287);
				canvas.drawRoundRect(82, 54, 76, 76, 9, 9);
				canvas.setColor(6570881);
				canvas.drawRoundRect(83, 55, 74, 74, 9, 9);
				
				byte[] iconIds = { 27, 56, 69 };
				if (this.choiceIcons == null) {
					this.choiceIcons = new Image[3];
					for (byte b = 0; b < 3; ++b) {
						this.choiceIcons[b] = this.game.loadIcon(iconIds[b]);
					}
				}

				canvas.drawImage(this.choiceIcons[this.game.selection], 120, 120, 33);
				this.game.drawHint(this.game.descriptions[iconIds[this.game.selection]], 8, 270);
			} else {
				this.game.drawMenu(120, 320 - this.game.menuItems.length * 16 >> 1, 4, true);
			}

			if (this.actors[this.activeActor].state == 16) {
				this.game.drawHint(Lang.s(19), 25, 270);
				this.game.drawSoftKeys(true, false);
			}
		}

		// Shows the inn cost hint while the first inn option is highlighted.
		if (this.actors[this.activeActor].state == 16 && this.game.selection == 0) {
			this.game.drawHint(new StringBuffer().append(Lang.s(20)).append(this.game.innCost)
					.append(Lang.s(21)).toString(), 25, 270);
			this.game.drawSoftKeys(true, false);
		}

		// The account prompt's soft keys are handled at the end of onKey.
		if (this.game.accountPrompt) {
			this.game.drawHint(Lang.s(22), 16, 270);
			this.game.drawSoftKeys(true, true);
		}
		this.game.endOverlay();
	}

	/**
	 * Reveals textLines one line at a time by widening a clip 8 pixels per frame, so each
	 * 240-pixel line takes 30 frames. It returns the active actor to state 0 after the last line.
	 */
	public final void paintReveal(Graphics gfx, int top, boolean fullMode) {
		if (fullMode) {
			gfx.setColor(11105297);
			gfx.fillRect(0, 0, 240, 320);
			this.game.drawBackground(7, gfx);
			gfx.setColor(16777215);
		} else {
			gfx.setColor(4539297);
		}
		for (byte i = 0; i <= this.revealLine && i < this.textLines.length; ++i) {
			if (this.revealLine == i) {
				// Lines above revealLine draw whole; the current line is clipped to revealWidth *
				// 2 pixels.
				gfx.setClip(0, top + i * 22, this.revealWidth << 1, 22);
			}
			if (fullMode) Lang.ds(gfx, this.textLines[i].toString(), 120, top + i * 22, 17);
				else Lang.ds(gfx, this.textLines[i].toString(), 14, top + i * 22, 0);
			gfx.setClip(0, 0, 240, 320);
		}
		// This check comes after drawing, so the full text shows for one frame before state 0 ends
		// it.
		if (this.revealLine == this.textLines.length) {
			this.actors[this.activeActor].state = 0;
			return;
		}
		if ((this.revealWidth += 4) >= 120) {
			this.revealWidth = 0;
			++this.revealLine;
		}
	}

	/**
	 * Draws emote icons above on-screen, drawable actors whose timer is running, and counts down
	 * timers other than 20.
	 */
	private void drawEmotes(Graphics gfx) {
		for (int base = 0; this.actorRecords != null && base < this.actors.length; ++base) {
			if (this.mapX + this.actors[this.drawOrder[base]].pixelX >= -24
					&& this.mapX
							+ this.actors[this.drawOrder[base]].pixelX < 240
					&& this.mapY
					+ this.actors[this.drawOrder[base]].pixelY >= -24
					&& this.mapY
							+ this.actors[this.drawOrder[base]].pixelY < 320
					&& (this.actors[this.drawOrder[base]].data[4] > 0 || this.actors[this.drawOrder[base]].data[4] == -1)
					&& this.actors[this.drawOrder[base]].emoteTimer > 0) {
				// Anchor 36 is Graphics.LEFT | Graphics.BOTTOM. The icon bounces using bounceTable
				// indexed by game.progress.
				gfx.drawImage(
						this.emoteIcons[this.actors[this.drawOrder[base]].emote],
						this.mapX	+ this.actors[this.drawOrder[base]].pixelX + 4,
						this.mapY	+ this.actors[this.drawOrder[base]].pixelY
								- 2	- 12
								+ this.bounceTable[Math.abs(this.game.progress)
										% this.bounceTable.length]
										- GameCanvas2.abs(this.emoteBob), 36);
				// a timer of 20 keeps the emote shown
				if (this.actors[this.drawOrder[base]].emoteTimer != 20) {
					--this.actors[this.drawOrder[base]].emoteTimer;
				}
			}
		}
		if (--this.emoteBob == -4) {
			this.emoteBob = 4;
		}
	}

	/**
	 * Insertion sort on drawOrder by pixelY. The order is kept between frames, so it is nearly
	 * sorted and each pass is short.
	 */
	private void sortActorsByY() {
		for (byte index = 1; this.actorRecords != null && index < this.drawOrder.length; ++index) {
			for (byte pos = index; pos > 0
					&& this.actors[this.drawOrder[pos]].pixelY < this.actors[this.drawOrder[pos - 1]].pixelY; --pos) {
				byte swap = this.drawOrder[pos];
				this.drawOrder[pos] = this.drawOrder[pos - 1];
				this.drawOrder[pos - 1] = swap;
			}
		}
	}

	/**
	 * Draws visible actors from top to bottom so lower ones overlap higher ones; only positive
	 * display codes are drawn.
	 */
	private void drawActors() {
		this.sortActorsByY();
		for (short index = 0; this.actorRecords != null && index < this.actors.length; ++index)
			if (this.mapX
					+ this.actors[this.drawOrder[index]].pixelX >= -24
					&& this.mapX
					+ this.actors[this.drawOrder[index]].pixelX < 240
					&& this.mapY
					+ this.actors[this.drawOrder[index]].pixelY >= -24
					&& this.mapY
					+ this.actors[this.drawOrder[index]].pixelY < 320) {
				if (this.actors[this.drawOrder[index]].data[4] > 0) {
					this.drawActor(this.drawOrder[index]);
				}
			}
		if (++this.actorBob > 5) {
			this.actorBob = -5;
		}
	}

	/**
	 * Key handling. Special screens (17, 19, 20) take every key. Menus take keys while open.
	 * Otherwise idle keys are turned into events: moveCode = -keyCode, so -1..-4 become
	 * directions 1..4 and key 53 becomes -53.
	 */
	public final void onKey(int keyCode) {
		if (this.actors[this.activeActor].state == 17) {
		if (this.game.menuScreen.tryAct())
			return;
		this.handleRegionMapKey(keyCode);
		return;
		}
		if (this.actors[this.activeActor].state == 19) {
			if (this.game.menuScreen.tryAct())
				return;
			this.handleMissionPageKey(keyCode);
			return;
		}
		if (this.actors[this.activeActor].state == 20) {
			this.handleSavePromptKey(keyCode);
			return;
		}

		// With the inn menu (16) or choice menu (22) open and a selection made, the menu key
		// handler runs first and the key then falls through. State 10 (scripted movement) ignores
		// keys.
		if (this.actors[this.activeActor].state != 16 && this.actors[this.activeActor].state != 22 || this.game.selection < 0) {
			if (this.actors[this.activeActor].state == 10) {
				this.clearInput();
				return;
			}
		} else {
			if (this.game.menuScreen.tryAct()) { return; }
			this.game.handleMenuKey();
		}
		if (this.form == 2) {
			this.clearInput();
			return;
		}

		// With any menu open, the confirm keys set confirmState 12 for opcode -40, and -7 does
		// nothing here.
		if (this.game.selection != -1) {
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
				this.game.confirmState = 12;
				this.choiceIcons = null;
			} else if (keyCode == -7) {
			} else {
				if (this.game.menuScreen.tryAct()) { return; }
				this.game.handleMenuKey();
			}
			return;
		}

		// State 11 waits on a dialog from the game. A confirm key clears busy, which frees the
		// player and lets the script opcode continue.
		if (this.actors[this.activeActor].state == 11) {
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
				this.game.busy = 0;
			}
			if (this.game.busy == 0) {
				this.actors[this.activeActor].state = 0;
			}
			return;
		}

		// State 14 asks drawDialogBox to turn the page or close the dialog on the next paint.
		if (this.actors[this.activeActor].state == 1 && (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyCode == -5)) {
			this.actors[this.activeActor].state = 14;
		}
		// Everything from here runs only when the player is idle and between steps.
		if (this.actors[this.activeActor].step >= this.actors[this.activeActor].steps
				&& this.actors[this.activeActor].state == 0) {
			if (keyCode == -6 && this.actors[this.activeActor].state == 0
					&& GameCanvas.state != 98) {
				this.game.openGameMenu();
			} else if (keyCode == -7 && this.actors[this.activeActor].state == 0
					&& GameCanvas.state != 98) {
				this.game.openMenu(0, 0);
		}
		// Handles the account prompt's soft keys: -6 opens the account screen and -7 dismisses the
		// prompt.
		if (this.game.accountPrompt)
			if (keyCode == -6) {
				this.game.accountScreen = new AccountScreen(this.game);
				GameCanvas.state = 99;
				this.game.accountPrompt = false;
				this.accountFlag = 1;
			} else if (keyCode == -7) {
				this.game.accountPrompt = false;
				GameCanvas.state = -10;
				}
		if (this.actors[this.activeActor].state != 0) {
			this.clearInput();
			return;
				}
		// Negating the key maps the direction keys -1..-4 to directions 1..4 and keypad keys to
		// their negated codes.
		this.moveCode = (byte)(-keyCode);
		this.runEvent(this.activeActor);
		}
	}

	/**
	 * Drives an NPC along its path. Each row is {direction, tick count}; a row with direction -1
	 * reverses the walk, and running past the end stops the path.
	 */
	private void updateActorPath(int actorId) {
		if (this.actors[actorId].path == null) {
			return;
		}
		if (this.actors[actorId].state == 10
				&& this.actors[actorId].step == 100) {
			// A row turns the actor first if needed, then steps until pathTick passes its count. A
			// turn uses up one tick of the count.
			if (this.actors[actorId].pathTick <= this.actors[actorId].path[this.actors[actorId].pathIndex][1]) {
				if (this.actors[actorId].facing != this.actors[actorId].path[this.actors[actorId].pathIndex][0]) {
					this.setActorDir(actorId,
							this.actors[actorId].path[this.actors[actorId].pathIndex][0]);
				} else {
					// Uses form 0's deltas, whatever the player's form.
					this.stepActor(this.moveDeltas[0][this.actors[actorId].path[this.actors[actorId].pathIndex][0]][0],
							this.moveDeltas[0][this.actors[actorId].path[this.actors[actorId].pathIndex][0]][1],
							actorId);
				}
				++this.actors[actorId].pathTick;
			} else {
				this.actors[actorId].pathTick = 0;
				this.actors[actorId].pathIndex += this.actors[actorId].pathDir;
				if (this.actors[actorId].pathIndex <= this.actors[actorId].path.length - 1
						&& this.actors[actorId].path[this.actors[actorId].pathIndex][0] == -1) {
					this.actors[actorId].pathDir = -1;
					this.actors[actorId].pathIndex += this.actors[actorId].pathDir;
						} else if (this.actors[actorId].pathIndex >= this.actors[actorId].path.length) {
					this.actors[actorId].state = 0;
					this.actors[actorId].pathTick = 0;
					this.actors[actorId].pathIndex = 0;
						} else if (this.actors[actorId].pathIndex < 0) {
					this.actors[actorId].pathIndex = 0;
					this.actors[actorId].pathDir = 0;
						}
					}
				}
			}

	/**
	 * Only switches between forms 0 and 1. Forms 2 and above are left unchanged.
	 */
	public final void toggleForm() {
		if (this.form < 2) {
			this.form = (byte)(this.form ^ 1);
			this.stepLength = (byte)(this.form == 1 ? 2 : 4);
			this.spriteForm = this.form;
			this.applyForm(this.form);
			this.setActorFacing(this.activeActor);
			this.clearInput();
		}
	}

	/**
	 * Dispatches one movement or action code from moveCode. Key events arrive negated, script
	 * steps positive. Direction 1..4 first turns to face that way and moves only if already facing
	 * it. Code -KEY_NUM5 or 5 probes one step ahead.
	 */
	private void runEvent(int actorId) {
		switch (this.moveCode) {
		case -Canvas.KEY_NUM9:
			// KEY_NUM9 toggles forms only while item 51 is held. Leaving form 1 the first time
			// sets settings[2] to 1.
			if (this.game.hasItem(51)) {
				if (this.form == 1 && this.game.menuScreen.settings[2] == 0) {
					this.game.menuScreen.settings[2] = 1;
				}
				this.toggleForm();
				return;
			}
			break;
		case -Canvas.KEY_NUM7:
			if (this.game.menuScreen.settings[1] == 1) {
				this.nextForm();
						return;
					}
			break;
		case -Canvas.KEY_NUM5:
		case 5:
			// The probe distance is one tile. For example, form 0 facing up gives -6 * 4 = -24,
			// and form 1 gives -12 * 2 = -24.
			this.probeAhead(
					this.moveDeltas[this.form][this.actors[actorId].facing][0] * this.stepLength,
					this.moveDeltas[this.form][this.actors[actorId].facing][1] * this.stepLength, actorId);
			return;
		case -Canvas.KEY_NUM3:
			this.openRegionMap();
			return;
		case -Canvas.KEY_NUM1:
			this.openMissionPage();
			break;
		case 1: case 2: case 3: case 4:
			// Once settings[2] is 1, a direction key in form 1 switches back to form 0 and opens
			// menu 4 instead of moving.
			if (this.form == 1 && this.game.menuScreen.settings[2] == 1) {
			this.toggleForm();
			this.game.openMenu(4, 1);
			return;
			}
			if (this.actors[actorId].facing != this.moveCode) {
				this.setActorDir(actorId, this.moveCode);
				return;
			}
			this.stepActor(
					this.moveDeltas[this.form][this.moveCode][0],
					this.moveDeltas[this.form][this.moveCode][1], actorId);
			return;
		default:
			break;
			}
	}

	/**
	 * The actor's facing must be 1..4 before this call.
	 */
	private void setActorFacing(int actorId) {
		this.actors[actorId].baseFrame = this.facingFrames[this.form][this.actors[actorId].facing - 1];
		this.actors[actorId].frame = this.actors[actorId].baseFrame;
	}

	/**
	 * Turning starts a short two-tick animation with no movement (step 1 of 3), and keys wait for
	 * it to finish.
	 */
	private void setActorDir(int actorId, int dir) {
		this.actors[actorId].facing = (byte)dir;
		this.setActorFacing(actorId);
		this.actors[actorId].steps = 3;
		this.actors[actorId].step = 1;
		this.actors[actorId].dx = 0;
		this.actors[actorId].dy = 0;
	}

	/**
	 * Advances one tick of an actor's step: scrolls the view for the controlled actor, moves and
	 * clamps the actor, updates its tile bytes and picks the walk frame. Once done it marks the
	 * actor idle with step 100.
	 */
	private void moveActorStep(int actorId) {
		if (this.actors[actorId].step < this.actors[actorId].steps) {
			if (actorId == this.activeActor) {
				// scroll the view while the controlled actor is inside the scroll bounds
				if ((this.actors[actorId].dx > 0
						&& this.actors[actorId].pixelX >= this.scrollLeft && this.actors[actorId].pixelX < this.scrollRight)
						|| (this.actors[actorId].dx < 0
								&& this.actors[actorId].pixelX > this.scrollLeft && this.actors[actorId].pixelX <= this.scrollRight)) {
					this.mapX -= this.actors[actorId].dx;
				}
				if ((this.actors[actorId].dy > 0
						&& this.actors[actorId].pixelY >= this.scrollTop && this.actors[actorId].pixelY < this.scrollBottom)
						|| (this.actors[actorId].dy < 0
								&& this.actors[actorId].pixelY > this.scrollTop && this.actors[actorId].pixelY <= this.scrollBottom)) {
					this.mapY -= this.actors[actorId].dy;
				}
			}
			this.actors[actorId].pixelX += this.actors[actorId].dx;
			this.actors[actorId].pixelY += this.actors[actorId].dy;
			// Clamps to the map so a step can never leave the actor off the map.
			if (this.actors[actorId].pixelX < 0) {
				this.actors[actorId].pixelX = 0;
			}
			if (this.actors[actorId].pixelY < 0) {
				this.actors[actorId].pixelY = 0;
			}
			if (this.actors[actorId].pixelX + 12 >= this.mapW * 24) {
				this.actors[actorId].pixelX = this.mapW * 24 - 24;
			}
			if (this.actors[actorId].pixelY + 12 > this.mapH * 24) {
				this.actors[actorId].pixelY = this.mapH * 24 - 24;
			}
			// The tile bytes are refreshed every tick so collisions and snapshots see the tile the
			// actor is entering.
			this.actors[actorId].data[0] = (byte)(this.actors[actorId].pixelX / 24);
			this.actors[actorId].data[1] = (byte)(this.actors[actorId].pixelY / 24);
			if (this.actors[actorId].frameDelay == 0) {
				this.actors[actorId].frame = this.actors[actorId].baseFrame;
				// The walk index is step / 2 plus 2 on alternate steps. For example, a 4-tick step
				// with stepToggle set uses indices 2, 2, 3, 3.
				this.actors[actorId].frame += this.walkFrames[this.form][this.actors[actorId].step / 2 + (this.stepToggle ? 2
								: 0)];
				this.actors[actorId].frameDelay = 0;
			} else {
				--this.actors[actorId].frameDelay;
			}
			++this.actors[actorId].step;
		} else {
			// 100 means idle; updateActorPath only issues a new move for an actor in this state.
			this.actors[actorId].step = 100;
		}
	}

	/**
	 * Finds any actor whose tile bytes match the mover's next tile, hidden actors included.
	 * Callers check the display code themselves.
	 */
	private byte findBlockingActor(Actor[] chars, int actorIndex) {
		for (byte charId = 0; charId < chars.length; ++charId) {
			if (charId != actorIndex
					&& chars[charId].data[0] == this.actors[actorIndex].nextX
					&& chars[charId].data[1] == this.actors[actorIndex].nextY) {
				return charId;
			}
		}
		return -1;
	}

	/**
	 * Matches exits against the active actor's next tile only.
	 */
	private byte findExitAt(byte[][] exitTable) {
		for (byte exitIdx = 0; exitIdx < exitTable.length; ++exitIdx) {
			if (exitTable[exitIdx][0] == this.actors[this.activeActor].nextX
					&& exitTable[exitIdx][1] == this.actors[this.activeActor].nextY) {
				return exitIdx;
			}
		}
		return -1;
	}

	/**
	 * An empty object cell reads as attribute 0.
	 */
	private byte terrainAt(int tileX, int tileY) {
		if (this.objectLayer[tileX][tileY] != -1) {
			return this.objectMap.attributes[this.objectLayer[tileX][tileY]];
		}
		return 0;
	}

	/**
	 * Looks at the tile the actor's top-left corner would reach. resolveTile may start a talk or
	 * an exit from there.
	 */
	private byte probeAhead(int dx, int dy, int actorIndex) {
		this.actors[actorIndex].nextX = (byte)((this.actors[actorIndex].pixelX + dx) / 24);
		this.actors[actorIndex].nextY = (byte)((this.actors[actorIndex].pixelY + dy) / 24);
		return this.resolveTile(actorIndex);
	}

	private byte resolveTile(int actorIndex) {
		if (this.actors[actorIndex].nextX >= 0
				&& this.actors[actorIndex].nextX < this.mapW
				&& this.actors[actorIndex].nextY >= 0
				&& this.actors[actorIndex].nextY < this.mapH) {
			byte blockingActor = this.findBlockingActor(this.actors,	actorIndex);

			// Bumping into a visible actor (display code above 0, or -1) while idle starts
			// talking: state 2 with that actor as target.
			if (this.actors[actorIndex].state == 0 && blockingActor != -1
					&& (this.actors[blockingActor].data[4] > 0 || this.actors[blockingActor].data[4] == -1)) {
				this.actors[actorIndex].state = 2;
				this.clearInput();
				this.actors[actorIndex].target = blockingActor;
				return 8;
			}
			byte exitIdx;

			// An exit fires when the move direction matches its direction, unless it is mode 2, or
			// when it is mode 2 with direction 0. Form 2 never uses exits.
			if ((exitIdx = this.findExitAt(this.exits)) != -1
					&& (this.moveCode == this.exits[exitIdx][2]
							&& this.exits[exitIdx][5] != 2 || this.exits[exitIdx][5] == 2
					&& this.exits[exitIdx][2] == 0)
					&& this.form != 2) {
				this.actors[actorIndex].state = 5;
				this.transitionState = this.actors[actorIndex].state;
				this.actors[actorIndex].target = exitIdx;
				return 0;
			}
			return this.terrainAt(this.actors[actorIndex].nextX, this.actors[actorIndex].nextY);
		}
		return 0;
	}

	/**
	 * Checks the tile the actor's leading edge would enter. It returns 0 for open ground or a
	 * taken exit, 1 for blocked, or the object tile's attribute.
	 */
	private byte checkMoveTarget(int dx, int dy, int actorId) {
		// Positive moves test the far edge. For example, pixelX 48 with dx 6 tests tile (48 + 23 +
		// 6) / 24 = 3, while dx -6 tests (48 - 6) / 24 = 1.
		this.actors[actorId].nextX = (byte)(dx >= 0 ? (this.actors[actorId].pixelX + 23 + dx) / 24
						: (this.actors[actorId].pixelX + dx) / 24);
		this.actors[actorId].nextY = (byte)(dy >= 0 ? (this.actors[actorId].pixelY + 23 + dy) / 24
						: (this.actors[actorId].pixelY + dy) / 24);
		byte exitIdx;
		// Exits are checked before collisions, so an exit tile works even when something else
		// would block it.
		if ((exitIdx = this.findExitAt(this.exits)) != -1
				&& (this.moveCode == this.exits[exitIdx][2]
						&& this.exits[exitIdx][5] != 2 || this.exits[exitIdx][5] == 2
				&& this.exits[exitIdx][2] == 0)
				&& this.form != 2) {
			this.actors[actorId].state = 5;
			this.transitionState = this.actors[actorId].state;
			this.actors[actorId].target = exitIdx;
			return 0;
		}

		byte obstacleIdx;
		if ((obstacleIdx = this.findBlockingActor(this.actors, actorId)) != -1
				&& this.actors[obstacleIdx].data[4] > 0) {
			this.clearInput();
			return 1;
		}
		// Any non-zero ground attribute blocks movement.
		if (this.groundLayer[this.actors[actorId].nextX][this.actors[actorId].nextY] != -1
				&& this.tileMap.attributes[this.groundLayer[this.actors[actorId].nextX][this.actors[actorId].nextY]] != 0) {
			return 1;
		}
		if (this.objectLayer[this.actors[actorId].nextX][this.actors[actorId].nextY] != -1) {
			return this.terrainAt(this.actors[actorId].nextX, this.actors[actorId].nextY);
		}
		return 0;
	}

	/**
	 * Counts one step toward a random encounter, except during scripted movement. On reaching the
	 * limit it shows the notice or requests a battle, then rolls a new distance.
	 */
	private void countEncounterStep() {
		if (this.encounterSteps < this.encounterLimit) {
			if (this.actors[this.activeActor].state != 10) {
				++this.encounterSteps;
			}
		} else {
			if (this.encounterNotice == 1) {
				this.encounterNotice = 0;
				this.game.showMessage(Lang.s(23), 0);
			} else {
				this.actors[this.activeActor].state = 8;
			}
			this.encounterSteps = 0;
			this.resetEncounters(0, 0);
		}
	}

	/**
	 * Starts a step if the target is walkable. Walking off the map edge can still take a mode-0
	 * exit in that direction.
	 */
	private void stepActor(int dx, int dy, int actorId) {
		this.actors[actorId].dx = (byte)dx;
		this.actors[actorId].dy = (byte)dy;
		if (this.actors[actorId].pixelX + this.actors[actorId].dx < 0
				|| this.actors[actorId].pixelX + this.actors[actorId].dx + 23 >= this.mapW
						* 24
				|| this.actors[actorId].pixelY + this.actors[actorId].dy < 0
				|| this.actors[actorId].pixelY + this.actors[actorId].dy + 23 >= this.mapH
						* 24) {
			this.actors[actorId].dx = 0;
			this.actors[actorId].dy = 0;
			this.actors[actorId].nextX = (byte)(this.actors[actorId].pixelX / 24);
			this.actors[actorId].nextY = (byte)(this.actors[actorId].pixelY / 24);
			byte exitIdx;
			if ((exitIdx = this.findExitAt(this.exits)) != -1
					&& this.exits[exitIdx][5] == 0 && this.moveCode == this.exits[exitIdx][2]) {
				this.actors[actorId].state = 5;
				this.transitionState = this.actors[actorId].state;
				this.actors[actorId].target = exitIdx;
			}
				return;
					}
		// The target check always uses the active actor, so this result applies to the controlled
		// actor.
		this.moveResult = this.checkMoveTarget(this.actors[actorId].dx,
				this.actors[actorId].dy, this.activeActor);
		switch (this.moveResult) {
			// These results are walkable: 0 and the object attributes 6, 10, 11, 13, 14 and 22.
			// Any other result cancels the move.
			case 0: case 6: case 10: case 11: case 13: case 14: case 22:
				this.actors[actorId].steps = this.stepLength;
				this.actors[actorId].step = 0;
				this.stepToggle = !this.stepToggle;
				// Encounters are counted only for the player, and only on maps with a non-empty
				// encounter table.
				if (actorId == 0 && this.game.encounters[this.mapNo].length > 0) {
					this.countEncounterStep();
					return;
				}
			break;
			default:
				this.actors[actorId].dx = 0;
				this.actors[actorId].dy = 0;
			return;
			}
			}

	/**
	 * Draws the dialog box and the current page of textLines. It also turns the page or closes the
	 * box when the player pressed confirm (state 14).
	 */
	private void drawDialogBox(int panelX, int panelY, int textX, int textY,
			int panelW, int panelH) {
		Lang.panel(panelX, panelY, panelW, panelH - 1, 11105297, 16774656);
		graphics.setColor(16777215);
		for (byte i = 0; i < this.visibleLines && i + this.dialogLine < this.textLines.length; ++i) {
			// On the last page a confirm clears the dialog and turns the speaker back to its saved
			// facing from data byte 2.
			if (this.dialogLine + this.game.linesPerPage >= this.textLines.length) {
				Lang.ds(graphics, this.textLines[this.dialogLine + i].toString(), textX + 2,
						textY - 2 + i * 20 + 8, 68);
				if (this.actors[this.activeActor].state == 14) {
					this.dialogLine = -1;
					this.visibleLines = 1;
					this.textLines = null;
					if (this.actors[this.activeActor].target != -1) {
						this.actors[this.actors[this.activeActor].target].facing = this.actors[this.actors[this.activeActor].target].data[2];
						this.setFacingFrame(this.actors[this.activeActor].target, this.actors[this.actors[this.activeActor].target].facing);
					}
					break;
				}
			} else {
				Lang.ds(graphics, this.textLines[this.dialogLine + i].toString(), textX + 2,
						textY - 2 + i * 20 + 8, 68);
				// On earlier pages a confirm advances one page and restarts the line-by-line
				// reveal.
				if (this.actors[this.activeActor].state == 14 && i == this.game.linesPerPage - 1) {
					this.visibleLines = 1;
					this.dialogLine += this.game.linesPerPage;
					this.actors[this.activeActor].state = 1;
				}
			}
		}
		if (this.visibleLines < this.game.linesPerPage) {
			++this.visibleLines;
		}
	}

	/**
	 * Drops the map's tables, layers and scripts. Form 2 keeps slot 3 of the player's frames, as
	 * reloadLevel does.
	 */
	public final void release() {
		this.tileMap = null;
		this.objectMap = null;
		this.actorRecords = null;
		this.objectTable = null;
		this.exits = null;
		this.groundLayer = null;
		this.objectLayer = null;
		this.scripts = null;
		this.game.tileTransforms = null;
		if (this.form != 2) {
			this.actors[this.activeActor].frames = null;
		} else {
			for (int i = 0; i < this.actors[this.activeActor].frames.length; ++i) {
				if (i != 3) {
					this.actors[this.activeActor].frames[i] = null;
				}
			}
		}
	}

	/**
	 * Wraps dialog text to 218 pixels, narrower than the 234-pixel box.
	 */
	private StringBuffer[] wrapText(String text) {
		this.textLines = Lang.wrap(text, 218);
		return this.textLines;
	}

	/**
	 * Writes the tables in the order loadLevel reads them.
	 */
	private byte[] serializeLevel() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeTable(stream, this.actorRecords);
		writeTable(stream, this.objectTable);
		writeTable(stream, this.exits);
		return stream.toByteArray();
	}

	/**
	 * write(int) keeps only the low 8 bits, so counts and lengths must be at most 127 to read back
	 * through readTable's signed bytes.
	 */
	private static void writeTable(ByteArrayOutputStream stream, byte[][] table) {
		try {
			stream.write(table.length);
			for (int i = 0; i < table.length; ++i) {
				stream.write(table[i].length);
				stream.write(table[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: a row count, then per row a length (0 for a null row) and little-endian shorts.
	 */
	private short[][] readScriptStates() {
		ByteArrayInputStream input = new ByteArrayInputStream(this.game.record(3, null, 1));
		short[][] table = new short[input.read()][];
		for (int i = 0; i < table.length; ++i) {
			int len;
			if ((len = input.read()) != 0) {
				table[i] = new short[len];
				for (int j = 0; j < table[i].length; ++j) {
					// Low byte first, matching packScriptStates.
					table[i][j] = (short)(input.read() | (input.read() << 8));
				}
			}
		}
		return table;
	}

	/**
	 * Inverse of readScriptStates. A null row is written as length 0 and reads back as null.
	 */
	private static byte[] packScriptStates(short[][] table) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(table.length);
		for (int i = 0; i < table.length; ++i) {
			if (table[i] == null) {
				stream.write(0);
			} else {
				stream.write(table[i].length);
				for (int j = 0; j < table[i].length; ++j) {
					stream.write(table[i][j] & 0xFF);
					stream.write((table[i][j] >> 8) & 0xFF);
				}
			}
		}
		return stream.toByteArray();
	}

	/**
	 * Draws each map of the selected region as a filled box with a 2-pixel border, offset by (25,
	 * 30). It then draws the decorations, legend, title and the player marker.
	 */
	private void drawRegionMap() {
		for (byte b = (byte)(this.regionMaps[this.game.tabIndex].length - 1); b > -1; --b) {
			graphics.setColor(16762112);
			graphics.fillRect(this.regionMaps[this.game.tabIndex][b][1] + 25,
					this.regionMaps[this.game.tabIndex][b][2] + 30,
					this.regionMaps[this.game.tabIndex][b][3], this.regionMaps[this.game.tabIndex][b][4]);
			graphics.setColor(9989129);
			graphics.fillRect(this.regionMaps[this.game.tabIndex][b][1] + 2 + 25,
					this.regionMaps[this.game.tabIndex][b][2] + 2 + 30,
					this.regionMaps[this.game.tabIndex][b][3] - 4,
					this.regionMaps[this.game.tabIndex][b][4] - 4);
		}
		this.drawMapIcons(25, 30);
		GameCanvas.drawBar(0, 298, 26, 240);
		GameCanvas.drawBar(0, 0, 26, 240);
		String[] labels = { Lang.s(24), Lang.s(25),
				Lang.s(26) };
		for (byte b = 0; b < this.mapIcons.length; ++b) {
			graphics.drawImage(this.mapIcons[b], 5 + b * 76, 316, 36);
			graphics.setColor(16777215);
			Lang.ds(graphics, labels[b], 18 + b * 76, 318, 36);
		}
		graphics.setColor(16777215);
		Lang.ds(graphics, this.game.menuItems[this.game.tabIndex], 120, 2, 17);
		this.game.drawTitle(82, 13, 76, true, true);
		// The marker appears only on the tab of the region the player is in.
		if (this.currentRegion == this.game.tabIndex) {
			this.drawMarker(this.markerX + 25, this.markerY + 30);
		}
		this.game.drawSoftKeys(false, true);
	}

	private void drawMapIcons(int x, int y) {
		for (byte b = (byte)(this.regionIcons[this.game.tabIndex].length - 1); b > -1; --b) {
			if (this.regionIcons[this.game.tabIndex][b][0] == -1) {
				graphics.setColor(16762112);
				graphics.fillRect(this.regionIcons[this.game.tabIndex][b][1] + x,
						this.regionIcons[this.game.tabIndex][b][2] + y, 4, 6);
				graphics.setColor(9989129);
				graphics.fillRect(this.regionIcons[this.game.tabIndex][b][1] + x,
						this.regionIcons[this.game.tabIndex][b][2] + 2 + y, 4, 2);
			} else if (this.regionIcons[this.game.tabIndex][b][0] == -2) {
				graphics.setColor(16762112);
				graphics.fillRect(this.regionIcons[this.game.tabIndex][b][1] + x,
						this.regionIcons[this.game.tabIndex][b][2] + y, 6, 4);
				graphics.setColor(9989129);
				graphics.fillRect(this.regionIcons[this.game.tabIndex][b][1] + 2 + x,
						this.regionIcons[this.game.tabIndex][b][2] + y, 2, 4);
			} else if (this.regionIcons[this.game.tabIndex][b][0] > -1) {
				graphics.drawImage(this.mapIcons[this.regionIcons[this.game.tabIndex][b][0]],
						this.regionIcons[this.game.tabIndex][b][1] + x,
						this.regionIcons[this.game.tabIndex][b][2] + y, 33);
			}
		}
	}

	/**
	 * -7 or KEY_NUM3 closes the region map and frees its images and labels; any other key moves
	 * the tab cursor.
	 */
	private void handleRegionMapKey(int keyCode) {
		if (keyCode == -7 || keyCode == Canvas.KEY_NUM3) {
			this.actors[this.activeActor].state = 0;
			this.mapIcons = null;
			this.game.menuItems = null;
			this.clearInput();
		} else {
			this.game.moveCursor(this.game.menuItems.length, 16, 1, 0);
		}
	}

	/**
	 * Enters state 17 with the three legend icons and region names. It opens on the player's
	 * region tab.
	 */
	private void openRegionMap() {
		if ((GameCanvas.state != -10 && this.actors[this.activeActor].state == 0)) {
			return;
		}
		this.clearInput();
		this.actors[this.activeActor].state = 17;
		this.mapIcons = new Image[3];
		this.mapIcons[0] = GameCanvas2.loadImage("/image/01.png");
		this.mapIcons[1] = GameCanvas2.loadImage("/image/02.png");
		this.mapIcons[2] = GameCanvas2.loadImage("/image/03.png");
		String[] regionNames = { Lang.s(27), Lang.s(28),
				Lang.s(29), Lang.s(30), Lang.s(31),
				Lang.s(32), Lang.s(33), };
		this.game.menuItems = regionNames;
		this.game.tabIndex = -1;
		this.game.cursorIndex = 0;
		this.game.progress = 0;
		this.findPlayerRegion();
		// If the map is in no region, findPlayerRegion leaves the tab at -1, and the last known
		// region is used instead.
		if (this.game.tabIndex == -1)
			this.game.tabIndex = (byte)this.currentRegion;
	}

	/**
	 * Finds the region and rectangle for mapNo and scales the player's pixel position into it.
	 */
	private void findPlayerRegion() {
		for (byte b = 0; b < this.regionMaps.length; ++b) {
			for (byte b2 = 0; b2 < this.regionMaps[b].length; ++b2) {
				if (this.mapNo == this.regionMaps[b][b2][0]) {
					this.game.tabIndex = b;
					this.currentRegion = (short)b;
					// For example, pixelX 240 on a 20-tile-wide map drawn 76 pixels wide at x 47
					// gives 240 * 76 / 480 + 47 = 85.
					this.markerX = (short)(this.actors[this.activeActor].pixelX
							* this.regionMaps[b][b2][3]
							/ (24 * this.mapW) + this.regionMaps[b][b2][1]);
					this.markerY = (short)(this.actors[this.activeActor].pixelY
							* this.regionMaps[b][b2][4]
							/ (24 * this.mapH) + this.regionMaps[b][b2][2]);
					break;
				}
			}
		}
	}

	/**
	 * Draws a dot with a pulsing ring whose radius grows with game.progress from 4 to 9 pixels and
	 * then starts again.
	 */
	private void drawMarker(int x, int y) {
		graphics.setColor(15658734);
		graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
		graphics.setColor(16777215);
		graphics.drawArc(x - 4 - this.game.progress, y - 4 - this.game.progress,
				8 + (this.game.progress << 1), 8 + (this.game.progress << 1), 0, 360);
		++this.game.progress;
		if (this.game.progress == 6) {
			this.game.progress = 0;
		}
	}

	private void openSavePrompt() {
		this.actors[this.activeActor].state = 20;
	}

	private void drawSavePrompt() {
		this.game.drawHint(Lang.s(34), 8, 270);
		this.game.drawSoftKeys(true, true);
	}

	/**
	 * -6 accepts (phase 2) and -7 declines (phase 3); opcode 81 acts on the phase.
	 */
	private void handleSavePromptKey(int keyCode) {
		if (keyCode == -6) {
			this.actors[this.activeActor].state = 0;
			this.scriptPhase = 2;
		} else if (keyCode == -7) {
			this.actors[this.activeActor].state = 0;
			this.scriptPhase = 3;
				}
				}

	/**
	 * Cycles the sprite form 0, 2, 3, 4 and back to 0, which also resets form and step length. The
	 * new frames are applied by paint once effect 4, shown at the player, ends.
	 */
	private void nextForm() {
		if (++this.spriteForm == 1) this.spriteForm = 2;
		if (this.spriteForm > 4) {
			this.spriteForm = 0;
			this.form = 0;
			this.stepLength = 4;
				}
		this.game.effectId = 4;
		this.game.effectX = this.mapX + this.actors[this.activeActor].pixelX + 12;
		this.game.effectY = this.mapY + this.actors[this.activeActor].pixelY + 24 - 3;
		this.actors[this.activeActor].state = 21;
		this.clearInput();
	}

	/**
	 * Loads the mission names and creates zeroed flags when no mission record was found.
	 */
	private void loadMissions() {
		this.game.readPos = 0;
		this.missionNames = GameCanvas2.parseLines(this.game.loadText("mission"));
				if (null == this.missionFlags) {
			this.missionFlags = new byte[33];
				}
			}

	/**
	 * Builds the two numbered mission lists shown on the mission page: set flags below 26 go in
	 * the first list, the rest in the second.
	 */
	private void openMissionPage() {
		if ((GameCanvas.state != -10 && this.actors[this.activeActor].state != 0)) {
			return;
		}
		this.clearInput();
		this.actors[this.activeActor].state = 19;
		StringBuffer firstList = new StringBuffer();
		StringBuffer secondList = new StringBuffer();
		byte firstCount = 0;
		byte secondCount = 0;
		for (byte mission = 0; mission < this.missionNames.length; ++mission) {
			if (this.isFlagSet(mission)) {
				if (mission < 26) {
					++firstCount;
					firstList.append(firstCount + Lang.s(35) + this.missionNames[mission] + " #");
				} else {
					++secondCount;
					secondList.append(secondCount + Lang.s(35) + this.missionNames[mission] + " #");
						}
					}
				}
		// The first list borrows menuScreen.lines and the second textLines; handleMissionPageKey
		// frees both.
		this.game.menuScreen.lines = Lang.wrap(firstList.toString(), 202);
				this.textLines = Lang.wrap(secondList.toString(), 202);
		this.game.linesPerPage = 10;
		this.game.scrollTop = 0;
		this.game.cursorIndex = 0;
		this.game.tabIndex = 0;
			}

	/**
	 * Flag n lives in byte n / 8, bit n % 8. For example, n = 19 is byte 2, bit 3. Clearing a flag
	 * that was set also adds 1 to byte 19, which the mission page shows as a completion count.
	 */
	private void setMissionFlag(int index, boolean value) {
		byte byteIndex = (byte)(index / 8);
		byte bitMask = (byte)(index % 8);
		if (value) {
			this.missionFlags[byteIndex] |= (1 << bitMask);
		} else if ((this.missionFlags[byteIndex] & (1 << bitMask)) != 0) {
			this.missionFlags[byteIndex] ^= (1 << bitMask);
				this.missionFlags[19] += 1;
			}
		}

	/**
	 * Uses the same byte and bit layout as setMissionFlag.
	 */
	private boolean isFlagSet(int index) {
		byte byteIndex = (byte)(index / 8);
		byte bitMask = (byte)(index % 8);
		return (this.missionFlags[byteIndex] & (1 << bitMask)) != 0;
		}

	/**
	 * Draws the mission page for the selected list with a completion figure. Up and down arrows
	 * show when the list can scroll.
	 */
	private void drawMissionPage() {
		GameCanvas.drawBar(0, 298, 26, 240);
		GameCanvas.drawBar(0, 0, 26, 240);
		graphics.setColor(16762112);
		graphics.fillRect(0, 28, 240, 264);
		graphics.setColor(9989129);
		graphics.fillRect(0, 30, 240, 260);
		graphics.setColor(16777215);
		Lang.ds(
				graphics,
				this.game.tabIndex == 0 ? Lang.s(36)
						: Lang.s(37), 120, 4, 17);
		// The completion figure is byte 19 times 1000 divided by the mission count minus 1,
		// formatted by formatPercent.
		Lang.ds(graphics, new StringBuffer()
				.append(Lang.s(38))
				.append(
						GameCanvas.formatPercent((this.missionFlags[19] * 1000)
								/ (this.missionNames.length - 1))).append("%")
								.toString(), 120, 318, 33);
		byte first;
		for (byte line = first = this.game.scrollTop; line < first + this.game.linesPerPage
				&& line < (this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
						: this.textLines.length); ++line) {
			Lang.ds(
					graphics,
					this.game.tabIndex == 0 ? this.game.menuScreen.lines[line].toString()
							: this.textLines[line].toString(), 19,
					53 + (line - first) * 22, 0);
				}
		this.game.drawTitle(82, 13, 76, true, false);
		if (this.game.scrollTop != 0)
			graphics.drawImage(this.game.uiImages[18], 120, 30 + GameCanvas2.abs(this.game.frameTick),
					17);
		// The down arrow shows while the list is longer than a page and not scrolled to its end.
		if (((this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
				: this.textLines.length)
				- this.game.linesPerPage > 0 && this.game.scrollTop != (this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
				: this.textLines.length) - this.game.linesPerPage)) {
			graphics.drawImage(this.game.uiImages[19], 120, 290 - GameCanvas2.abs(this.game.frameTick),
					33);
		}
		this.game.drawSoftKeys(false, true);
		// frameTick runs -3..3 to bob the arrows.
		if (++this.game.frameTick > 3)
			this.game.frameTick = -3;
			}

	/**
	 * Left or right swaps the two lists. Up and down scroll while keeping at least one full page
	 * when the list is long enough. -7 or KEY_NUM1 closes the screen and frees both lists.
	 */
	private void handleMissionPageKey(int keyCode) {
		if (keyCode == -3 || keyCode == -4) {
			this.game.tabIndex ^= 1;
			this.game.scrollTop = 0;
		} else if (keyCode == -1) {
			if (--this.game.scrollTop < 0) {
				this.game.scrollTop = 0;
			}
		} else if (keyCode == -2) {
			if ((this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
					: this.textLines.length) > this.game.linesPerPage) {
				if (++this.game.scrollTop > (this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
						: this.textLines.length)
						- this.game.linesPerPage) {
					this.game.scrollTop = (byte)((this.game.tabIndex == 0 ? this.game.menuScreen.lines.length
											: this.textLines.length) - this.game.linesPerPage);
				}
			}
		} else if (keyCode == -7 || keyCode == Canvas.KEY_NUM1) {
			this.actors[this.activeActor].state = 0;
			this.game.menuScreen.lines = null;
			this.textLines = null;
			this.clearInput();
		}
	}

	/**
	 * Draws the portrait chosen by loadFaceImage, if there is one.
	 */
	private void drawFace(int x, int y) {
		if (this.faceIndex == -1) {
			return;
	}
		graphics.drawImage(this.faceImage, x, y, 33);
	}

	/**
	 * Picks a portrait number by comparing the speaker name with fixed names, and loads
	 * /face/f<n>.png for it. It also hides the ticker so it does not overlap the dialog.
	 */
	private byte loadFaceImage() {
		this.tickerPos = -1;
		this.faceIndex = -1;
		if (null == this.speakerName) {
			return this.faceIndex;
		}
		if (this.speakerName.equals(Lang.s(6))) {
			this.faceIndex = 0;
		} else if (this.speakerName.equals(Lang.s(39))
				|| this.speakerName.equals(Lang.s(40))
				|| this.speakerName.equals(Lang.s(41))) {
			this.faceIndex = 1;
		} else if (this.speakerName.equals(Lang.s(42))) {
			this.faceIndex = 2;
		} else if (this.speakerName.equals(Lang.s(43))) {
			this.faceIndex = 3;
		} else if (this.speakerName.equals(Lang.s(44))) {
			this.faceIndex = 4;
		} else if (this.speakerName.equals(Lang.s(45))) {
			this.faceIndex = 5;
		} else if (this.speakerName.equals(Lang.s(46))
				|| this.speakerName.equals(Lang.s(47))) {
			this.faceIndex = 6;
		} else if (this.speakerName.equals(Lang.s(48))
				|| this.speakerName.equals(Lang.s(49))) {
			this.faceIndex = 7;
		} else if (this.speakerName.equals(Lang.s(50))) {
			this.faceIndex = 8;
		} else if (this.speakerName.equals(Lang.s(51))
				|| this.speakerName.equals(Lang.s(52))
				|| this.speakerName.equals(Lang.s(53))
				|| this.speakerName.equals(Lang.s(54))) {
			this.faceIndex = 9;
		} else if (this.speakerName.equals(Lang.s(55))) {
			this.faceIndex = 10;
		}
		if (this.faceIndex != -1) {
			this.faceImage = GameCanvas2.loadImage(new StringBuffer().append("/face/f")
					.append(this.faceIndex).append(".png").toString());
		}
		return this.faceIndex;
	}

	/**
	 * With music on, the current track becomes this map's track; either way the current track is
	 * then selected.
	 */
	public final void playMapTrack(boolean start) {
		if (this.game.menuScreen.musicOn) {
			this.game.menuScreen.audio.currentTrack = this.mapTracks[this.mapNo];
		}
		this.game.menuScreen.selectTrack(this.game.menuScreen.audio.currentTrack, start);
	}
}
