import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class fontcus {

	public static byte fontHeight;
	public static int unusedNhungW;
	public static  Hashtable charIndex;// Hashtable<Integer, Integer>
	public static    int[] glyphW;
	public static    byte[][] glyphBits;
	public static    int[] glyphOff;
	// Sparse O(1) char -> glyph-index map for codepoints < MAPLEN (-1 = missing).
	private static final int MAPLEN = 0x2100;
	public static short[] charMap;
	// --- text via per-color atlas Image + drawRegion ---
	// glyphBits[row][col]: each byte 0/1. An Image is built once per color,
	// then every glyph is drawn from it through drawRegion.
	private static final int CACHE = 6;
	private static final int[] cacheCol = new int[CACHE];
	private static final Image[] cacheImg = new Image[CACHE];
	public static int cacheN;
	public static int atlasW;       // atlas width = total glyph width
	public static boolean atlasOk = true; // flips to false -> fall back to drawRGB

	private static int idxOf(int ch) {
		if (ch < 0 || ch >= MAPLEN) return -1;
		return charMap[ch];
	}

	// Returns the atlas image for a color (most recently used first), building it if needed.
	private static Image atlas(int color) {
		for (int i = 0; i < cacheN; i++) {
			if (cacheCol[i] == color) {
				Image img = cacheImg[i];
				if (i != 0) {// move to front
					System.arraycopy(cacheCol, 0, cacheCol, 1, i);
					System.arraycopy(cacheImg, 0, cacheImg, 1, i);
					cacheCol[0] = color;
					cacheImg[0] = img;
				}
				return img;
			}
		}
		// Once creation has failed, atlasOk stays false and every call falls back to drawRGB
		// without retrying.
		if (!atlasOk || glyphBits == null) return null;
		Image img;
		try {
			int h = fontHeight, w = atlasW;
			int[] rgb = new int[w * h];
			// Only set pixels get alpha FF; others stay 0 and show as transparent with
			// processAlpha true.
			int opaque = 0xFF000000 | color;
			for (int row = 0; row < h; row++) {
				byte[] b = glyphBits[row];
				int base = row * w;
				for (int col = 0; col < w; col++)
					if (b[col] != 0) rgb[base + col] = opaque;
			}
			img = Image.createRGBImage(rgb, w, h, true);
		} catch (Throwable t) {
			atlasOk = false;
			return null;
		}
		if (img == null) {
			atlasOk = false;
			return null;
		}
		// insert at front, dropping the least recently used when full
		int n = cacheN < CACHE ? cacheN : CACHE - 1;
		System.arraycopy(cacheCol, 0, cacheCol, 1, n);
		System.arraycopy(cacheImg, 0, cacheImg, 1, n);
		cacheCol[0] = color;
		cacheImg[0] = img;
		if (cacheN < CACHE) cacheN++;
		return img;
	}

	static {
		try {
			charIndex = new Hashtable();
			// font.bin layout: a UTF string of characters, a height byte, one width byte per
			// character, then the bitmap rows packed LSB-first. Any exception here leaves the
			// remaining tables null.
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/font.bin"));
			String chars = is.readUTF();
			fontHeight = is.readByte();
			int n = chars.length(), x = 0;
			glyphW = new int[n];
			glyphOff = new int[n];
			// Build the sparse char map.
			charMap = new short[MAPLEN];
			// Every unmapped slot is -1 so callers can test idx < 0; indices must fit in a short.
			for (int i = 0; i < MAPLEN; i++) charMap[i] = -1;
			for (int i = 0; i < n; i++) {
				glyphW[i] = is.readByte();
				glyphOff[i] = x;
				char ch = chars.charAt(i);
				// Characters at or above MAPLEN are not put in charMap, so drawing and measuring
				// skip them; only charIndex holds them.
				if (ch < MAPLEN) charMap[ch] = (short) i;// O(1) lookup for < MAPLEN
				charIndex.put(new Integer(ch), new Integer(i));// compatibility
				x += glyphW[i];
			}
			atlasW = x;
			byte[][] g = new byte[fontHeight][];
			for (int r = 0; r < fontHeight; r++) g[r] = new byte[x];
			glyphBits = g;
			// avail starts at 7, so the first column reads a byte. Bits run across row ends with
			// no per-row padding, so a row may begin mid-byte.
			int bits = 0, avail = 7;
			for (int row = 0; row < fontHeight; row++) {
				byte[] b = g[row];
				for (int col = 0; col < x; col++) {
					avail++;
					if (avail >= 8) { bits = is.readByte(); avail = 0; }
					if ((bits & 1) != 0) b[col] = 1;
					bits >>= 1;
				}
			}
			is.close();
			unusedNhungW = strWidth("nhung");
		} catch (Exception e) {e.printStackTrace();}
	}

	// Fallback when no atlas Image is available: rasterize one glyph
	// (RGB row-major) and draw it with drawRGB.
	private static int drawCharRGB(Graphics g, int idx, int x, int y) {
		int w = glyphW[idx], off = glyphOff[idx], h = fontHeight;
		int[] rgb = new int[w * h];
		int opaque = 0xFF000000 | g.getColor();
		for (int row = 0; row < h; row++) {
			byte[] b = glyphBits[row];
			int base = row * w;
			for (int col = 0; col < w; col++)
				if (b[off + col] != 0) rgb[base + col] = opaque;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
		return w;
	}
	public static boolean XuongDong(int c, int next_nX, int nSizeNhung2, int nGame_sizeX) 
	{
		if(next_nX > nSizeNhung2)return true;
		if(c != ' ')return false;
		// For a space, a break is also forced when fewer than 35 pixels separate nSizeNhung2 and
		// nGame_sizeX.
		if(nSizeNhung2 - nGame_sizeX < 35)return true;
		return false;
	}
	public static boolean XuongDong2(String s, int i, int x, int xl, int nSizeNhung2) 
	{
		if(s == null)return false;
		int sl = s.length();
		if(i>=0 && i<sl)
		{
			char c = s.charAt(i);
			if(doChu(x, c)>nSizeNhung2)return true;
			// At the start of a word, the whole word is measured so it moves to the next line
			// instead of being split.
			if(x > xl && i > 0 && c!= ' ' && s.charAt(i-1) == ' ')// start of a word
			{
				while(i < sl)
				{
					c = s.charAt(i);
					if(c == ' ')break;

					x = doChu(x, c);
					if(x > nSizeNhung2)return true;
					i++;
				}
				return false;
			}
		}
		return false;
	}
	// Per-glyph draw: uses the color atlas, or drawRGB when no atlas is available.
	public static final int drawChar(Graphics g, char c, int x, int y){
		// Callers pass a y three pixels below the glyph top; drawString applies the same shift.
		y -= 3;
		int idx = idxOf(c);
		if (idx < 0) return 0;// not in font
		// The color is masked to RGB so the same color with different alpha bits shares one atlas.
		Image atlas = atlas(g.getColor() & 0xFFFFFF);
		if (atlas == null) return drawCharRGB(g, idx, x, y);// CPU fallback
		int w = glyphW[idx];
		// Anchor 20 is TOP|LEFT, so x,y is the glyph's top-left corner.
		g.drawRegion(atlas, glyphOff[idx], 0, w, fontHeight, 0, x, y, 20);
		return w;// width drawn
	}
	
	
	
	public static short strWidth(String text){
		if (text == null) return 0;
		short[] cm = charMap;// local copy -> skip static loads in loop
		int[] gw = glyphW;
		if (cm == null || gw == null) return 0;
		int w = 0;
		for (int i = 0, n = text.length(); i < n; i++) {
			char ch = text.charAt(i);
			if (ch < MAPLEN) { short x = cm[ch]; if (x >= 0) w += gw[x]; }
		}
		// The total is cast to short and wraps above 32767 pixels.
		return (short) w;
	}
	
	public static final void drawString(Graphics g, String aS, int x, int y){
		y -= 3;
		if (aS == null) return;
		int sl = aS.length();
		if (sl==0) return;
		short[] cMap = charMap;// local copy -> skip static loads in loop
		int[] gW = glyphW;
		int[] gOff = glyphOff;
		if (cMap == null) return;// unloaded
		Image atlas = atlas(g.getColor() & 0xFFFFFF);
		byte h = fontHeight;
		for (int i = 0; i < sl; i++) {
			char c = aS.charAt(i);
			if (c >= MAPLEN) continue;// not in font
			short idx = cMap[c];
			if (idx < 0) continue;
			if (atlas != null) {// atlas path: cut the glyph region from the color atlas
				int w = gW[idx];
				g.drawRegion(atlas, gOff[idx], 0, w, h, 0, x, y, 20);
				x += w;
			} else {// fallback (no Image): draw this glyph through drawRGB
				x += drawCharRGB(g, idx, x, y);
			}
		}
	}

	public static short charWidth(char k){
		int index = idxOf(k);
		return index >= 0 ? (short) glyphW[index] : (short) 0;
	}
	
	public static final int doChu(int x, int ch)
	{
		int idx = idxOf(ch);
		// Characters not in the font count as 12 pixels here, while strWidth counts them as 0.
		return idx >= 0 ? x + glyphW[idx] : x + 12;
	}

	public static void drawUniversal(Graphics g, char chu, int x, int y, int align) {
		drawUniversal(g, String.valueOf(chu), x, y, align);
	}

	public static void drawUniversal(Graphics g, String chu, int x, int y, int align) {
		if (chu == null) return;
		if ((align & 9) != 0) { // HCENTER(0x1)|RIGHT(0x8)
			short wW = strWidth(chu);
			// For example, a 40-pixel string with HCENTER at x=100 starts at 80.
			if ((align & 1) != 0) x -= wW >> 1;
			if ((align & 8) != 0) x -= wW;
		}
		// The vertical offsets are fixed at 8 and 16, not derived from fontHeight.
		if ((align & 2) != 0) y -= 8; // VCENTER
		if ((align & 32) != 0) y -= 16; // BOTTOM
		drawString(g, chu, x, y);
	}
}
