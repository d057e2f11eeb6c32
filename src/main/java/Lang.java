import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Lang 
{
    private static String  entries[];	// chỉ mục: { "text1", text2" , ...} - entries[i] cho key i
    private static int     keyHashes[];		// khóa: [ hash1 , hash2, ...] , mỗi hash là chuỗi hashcode dưới dạng int
    private static String  values[];	// giá trị tương ứng values[i] cho keyHashes[i], mỗi value là chuỗi dịch
    private static boolean loaded;

    private static Image panelImg;
    private static int   panelW = -1;
    private static int   panelH = -1;
    private static boolean panelTried;

    private static boolean utf8Native = true;

    private Lang() {}

    private static void load()
    {
        // load() chỉ chạy 1 lần, kể cả khi lỗi

        loaded = true;
        try 
        { 
            // Lấy Class để tìm resource trong JAR
            Class me = Class.forName("Lang");
            InputStream in = me.getResourceAsStream("/vi.txt");
            if (in == null) return;

            // h1) Khai báo buffer tạm 
            String[]  tmpE = new String[512];
            int       maxK = -1;
            int[]     tkH  = new int[4096];
            String[]  tkV  = new String[4096];
            int       tN   = 0;
            int       sec  = 0;

            // Đọc dòng theo UTF-8 không phụ thuộc platform
            byte[] lb   = new byte[512];
            int    ll   = 0;

            // Khởi tạo buffer nhỏ 1KB để đọc streaming từ file
            byte[] inbuff = new byte[1024];
            int bLen = 0;          // số byte thực tế vừa đọc
            boolean eof = false;   // đánh dấu đã hết stream

            // xử lý từng byte một
            while (!eof)
            {
                // Đọc 1 gói byte vào buffer
                bLen = in.read(inbuff,0,inbuff.length);
                if (bLen < 0) 
                {
                    bLen = 0;
                    eof  = true;
                }

                // vòng parse chuỗi 
                for (int p=0; p<=bLen; p++)
                {
                    // b là byte hiện tại; vị trí cuối gói cho -1 nếu hết stream, -2 nếu chỉ hết gói
                    int b = (p==bLen) ? (eof?-1:-2) : (inbuff[p] & 0xFF);
                    // hết gói, đọc gói tiếp
                    if (b==-2) break;

                    if (b=='\n' || b==-1)
                    {
                        if (ll > 0)
                        {
                            String line = utf8(lb, ll); // chuyển byte sang chuỗi thường
                            ll = 0;
                            char c0 = line.charAt(0);
                            if (c0 == '#') continue; 
                            else if (c0 == '[')
                            {
                                if (line.startsWith("[CLS]")) sec = 1;
                                else if (line.startsWith("[RES]")) sec = 2;
                                else sec = 0;
                                continue; // dù có khớp cấu trúc hay không vẫn end line
                            }

                            // dòng thường , tìm dấu tab
                            int tab = line.indexOf('\t');
                            if (tab <= 0) continue;

                            if (sec == 1)
                            {
                                // entries: parse key số → đưa text vào mảng entries
                                int key = 0;
                                boolean numOk = true;
                                for (int i=0; i<tab; i++)
                                {
                                    char c = line.charAt(i);
                                    if (c<'0' || c>'9') { numOk = false; break; }
                                    // Key digits are not bounded, so a very long number can
                                    // overflow int and go negative; the key < 0 check drops that
                                    // case.
                                    key = key*10 + (c-'0');
                                }
                                if (!numOk || key < 0) continue;
                                if (key >= tmpE.length)
                                {
                                    // Grows to key+64 rather than doubling, so a single large key
                                    // allocates an array of about that size.
                                    String[] ne = new String[key+64];
                                    System.arraycopy(tmpE, 0, ne, 0, tmpE.length);
                                    tmpE = ne;
                                }
                                tmpE[key] = unesc(line.substring(tab+1));
                                if (key > maxK) maxK = key;
                            }
                            else if (sec == 2)
                            {
                                if (tN == tkH.length)
                                {
                                    int[] nk = new int[tN<<1];
                                    String[] nvl = new String[tN<<1];
                                    System.arraycopy(tkH,0,nk,0,tN);
                                    System.arraycopy(tkV,0,nvl,0,tN);
                                    tkH = nk; tkV = nvl;
                                }
                                // Only the key's hashCode is stored, not the key text, so two
                                // source strings with equal hashes are indistinguishable and tr()
                                // returns whichever entry binary search meets first.
                                tkH[tN] = line.substring(0,tab).hashCode();
                                tkV[tN] = unesc(line.substring(tab+1));
                                tN++;
                            }
                        }
                    }
                    else if (b!='\r')
                    {
                        // tích luỹ byte của dòng hiện tại
                        if (ll==lb.length)
                        {
                            byte[] nb = new byte[ll<<1];
                            System.arraycopy(lb,0,nb,0,ll);
                            lb = nb;
                        }
                        lb[ll++] = (byte)b;
                    }
                }
            }
            in.close();

            int[] fk = new int[tN];
            String[] fvl = new String[tN];
            System.arraycopy(tkH,0,fk,0,tN);
            System.arraycopy(tkV,0,fvl,0,tN);
            // keyHashes must be ascending because tr() does binary search; the values array is
            // permuted in step so values[i] stays paired with keyHashes[i].
            sort(fk,fvl);

            // When no [CLS] line is read maxK stays -1, giving an empty array rather than null.
            String[] te = new String[maxK+1];
            System.arraycopy(tmpE,0,te,0,maxK+1);
            // Gaps between numbered keys become "", so s() never returns null for an in-range key.
            for (int i=0; i<te.length; i++) if (te[i]==null) te[i]="";

            entries   = te;
            keyHashes = fk;
            values    = fvl;
        }
        catch (Throwable t) { /* giữ nguyên khi parse lỗi */ }
    }

    // decode byte UTF-8 thành String
    private static String utf8(byte[] b, int n)
    {
        // Nếu JVM hỗ trợ thì decode native
        if (utf8Native)
        {
            // After the first failure utf8Native stays false and every later line uses the manual
            // decoder below.
            try { return new String(b, 0, n, "UTF-8"); }
            catch (Throwable t) { utf8Native = false; }
        }

        // Fallback manual UTF-8 decoder (J2ME)
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < n)
        {
            int c = b[i++] & 0xFF;

            // ASCII
            if (c < 0x80)
            {
                sb.append((char)c);
            }
            // 2-byte UTF-8
            else if ((c & 0xE0) == 0xC0 && i < n)
            {
                int c2 = b[i++] & 0x3F;
                // Example: bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
                sb.append((char)(((c & 0x1F) << 6) | c2));
            }
            // 3-byte UTF-8
            else if ((c & 0xF0) == 0xE0 && i + 1 < n)
            {
                int c2 = b[i++] & 0x3F;
                int c3 = b[i++] & 0x3F;
                sb.append((char)(((c & 0x0F) << 12) | (c2 << 6) | c3));
            }
            else
            {
                sb.append('?'); // invalid UTF-8 sequence
            }
        }
        return sb.toString();
    }

    /*
    Chuyển các chuỗi escape trong .txt (\t, \n, \ + ký tự) thành ký tự thật
    */
    private static String unesc(String s)
    {
        if (s.indexOf('\\') < 0) return s;
        int n = s.length();
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<n; i++)
        {
            char c = s.charAt(i);
            // A trailing lone backslash is kept as is; any other escaped character is kept without
            // the backslash, so "\\" gives one backslash.
            if (c=='\\' && i+1<n)
            {
                i++;
                char d = s.charAt(i);
                if (d=='t') sb.append('\t');
                else if (d=='n') sb.append('\n');
                else sb.append(d);
            }
            else sb.append(c);
        }
        return sb.toString();
    }

    // sắp xếp Shell — dùng để sort keyHashes và values cùng lúc theo thứ tự tăng dần
    private static void sort(int[] keys, String[] vals)
    {
        int n = keys.length, h = 1;
        while (h < n/3) h = 3*h+1; // tính gap ban đầu (chuẩn Knuth)
        while (h >= 1)
        {
            for (int i = h; i < n; i++) // Đồng bộ insertion sort 2 mảng (int key[] + String values[])
            {
                int key = keys[i];
                String val = vals[i];
                int j = i;
                // Strict > keeps equal hashes in their file order.
                while (j >= h && keys[j-h] > key)
                {
                    keys[j]  = keys[j-h];
                    vals[j]  = vals[j-h];
                    j -= h;
                }
                keys[j] = key;
                vals[j] = val;
            }
            h /= 3;
        }
    }

    /*==================== Nội dung ====================
    s()  - lấy chuỗi theo key số.
    tr() - dịch chuỗi gốc sang ngôn ngữ đang dùng (đọc từ /vi.txt)
    */

    // lấy chuỗi theo key số
    public static String s(int key)
    {
        if (!loaded) load();
        String[] e = entries;
        if (e==null || key<0 || key>=e.length) return "";
        return e[key];
    }

    public static String tr(String in)
    {
        if (!loaded) load();
        int[] k = keyHashes;
        if (k==null || in==null) return in;

        // tính hashcode của chuỗi đầu vào
        int h = in.hashCode();

        // khởi tạo binary search
        int lo = 0, hi = k.length-1;
        while (lo <= hi)
        {
            // lo and hi are bounded by the array length, so the sum cannot overflow.
            int m = (lo+hi)>>1; // tính middle
            int mv = k[m];
            if (mv < h) lo = m+1;
            else if (mv > h) hi = m-1;
            else return values[m];
        }
        return in;
    }

    /*==================== Nội dung ====================
    Hỗ trợ hiển thị number separated
    VD : "Lv10" -> "Lv 10"
	  
    G1 - chèn khoảng cách giữa chữ và số (sp)
    G2 - vẽ chuỗi đã chèn khoảng cách, kẹp trong lề màn hình (ds)

    MX: cache tọa độ x của từng item menu
    ==================== Nội dung ====================
    */

    /*==================== G1 ====================
    Chữ cái Latin hoặc ký tự ngoài ASCII
    */ 
    private static boolean isLetter(char c)
    {
        // Every char at or above 128 counts as a letter, so accented text such as "Lv10" or "Cấp5"
        // gets a space before the digit.
        return (c>='a' && c<='z') || (c>='A' && c<='Z') || c >= 128;
    }

    private static boolean isDigit(char c)
    {
        return (c>='0' && c<='9');
    }

    // 1. Cache nguồn
    private static String spIn  = null;
    private static String spOut = null;

    // 2. Chuyển code
    public static String sp(String s)
    {
        if (s == null) return null;
        // Compares references, not contents: the one-entry cache hits only for the same String
        // object. spOut is null when no space was needed, so the input is returned.
        if (s == spIn) return (spOut != null) ? spOut : s;

        int n = s.length();
        int chk = 0;

        // chk > 0 : chứng tỏ có chữ và số liền nhau
        for (int i=1; i<n; i++)
        {
            char p = s.charAt(i-1);
            char c = s.charAt(i);

            // simpilel check liên tiếp 
            boolean pLetter = isLetter(p);
            boolean pDigit  = isDigit(p);
            boolean cLetter = isLetter(c);
            boolean cDigit  = isDigit(c);

            // Counts letter/digit boundaries only to decide whether a copy is needed; "Lv10" has
            // one, giving "Lv 10" below.
            if ((pLetter && cDigit) || (pDigit  && cLetter)) chk++;
        }

        // không cần chen
        if (chk == 0) 
        {
            spIn  = s;
            spOut = null;
            return s;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(s.charAt(0));
        for (int i=1; i<n; i++)
        {
            char p = s.charAt(i-1);
            char c = s.charAt(i);

            boolean pLetter = isLetter(p);
            boolean pDigit  = isDigit(p);
            boolean cLetter = isLetter(c);
            boolean cDigit  = isDigit(c);

            if ((pLetter && cDigit) || (pDigit  && cLetter)) sb.append(' ');
            sb.append(c);
        }

        spIn  = s;
        spOut = sb.toString();
        return spOut;
    }

    public static void ds(Graphics g, String s, int x, int y, int anchor)
    {
        // 1. xử lý chuỗi số-chữ
        String out = sp(s);

        // 2. đo chuỗi
        if (out != null)
        {
            short w = fontcus.strWidth(out);

            // 3. chỉ căn chỉnh khi chuỗi vừa màn hình
            if (w > 0 && w <= 236)
            {
                // 4. chuẩn hoá theo anchor
                int drawX = x;
                if ((anchor & Graphics.HCENTER) != 0) drawX = x - (w >> 1);
                else if ((anchor & Graphics.RIGHT)   != 0) drawX = x - w;

                int maxRight = 238;
                int drawXFinal = drawX;

                // 5. chặn phải
                if (drawXFinal + w > maxRight)
                {
                    // Keeps the right edge at 238 or less; the left clamp runs after this, so the
                    // left margin of 2 wins if both apply.
                    drawXFinal = maxRight - w;
                }

                // 6. chặn trái
                if (drawXFinal < 2)
                {
                    drawXFinal = 2;
                }

                // nếu đã dịch x → x là cạnh trái, tắt anchor HCENTER/RIGHT để tránh double-offset
                if (drawXFinal != drawX)
                {
                    // drawXFinal is already a left edge, so the centring and right flags are
                    // cleared to avoid offsetting twice.
                    int pass = anchor & ~(Graphics.HCENTER | Graphics.RIGHT);

                    // 7. draw
                    fontcus.drawUniversal(g, out, drawXFinal, y, pass);
                    return;
                }
            }
        }

        // fallback
        fontcus.drawUniversal(g, out, x, y, anchor);
    }

    /*==================== MX ====================
    Menu Items Cache
    */
    private static String[] mxItems;
    private static int[]    mxPos;

    /*
    - Trả về x của item index khi chia đều các item chuỗi trên view
    */
    public static int mx(String[] items, int index)
    {
        // Without items, and for an out-of-range index below, positions fall back to a fixed step
        // of 40.
        if (items == null || items.length == 0) return 40 + index * 40;

        // cache miss → tính lại vị trí
        if (items != mxItems || mxPos == null || mxPos.length != items.length)
        {
            int n = items.length;
            int[] w = new int[n];
            int total = 0;

            for (int i=0; i<n; i++)
            {
                w[i] = fontcus.strWidth(items[i]);
                total += w[i];
            }

            // View Size = 232
            int slot = (232 - total) / (n + 1);
            if (slot < 2) slot = 2;

            int[] pos = new int[n];
            int cursor = 4 + slot;

            for (int i=0; i<n; i++)
            {
                pos[i] = cursor;
                cursor += w[i] + slot;
            }

            // lưu cache
            mxItems = items;
            mxPos   = pos;
        }

        if (index >= 0 && index < mxPos.length) return mxPos[index];
        return 40 + index * 40;
    }

    /*
    - Độ rộng item index, đo bằng fontcus
    */
    public static int mw(String[] items, int index)
    {
        if (items == null || index < 0 || index >= items.length) return 26;
        return fontcus.strWidth(items[index]);
    }

    /*
    Đo chuỗi bằng fontcus, tham số Font không được dùng
    */
    public static int sw(Font f, String s)
    {
        return fontcus.strWidth(s);
    }

    /*
    nw: số ô chữ mà chuỗi chiếm
    */
    public static int nw(String s)
    {
        if (s == null) return 0;
        // Example: a width of 14 gives (14+24)/19 = 2 cells; a width of 0 still gives 1.
        return (fontcus.strWidth(s) + 24) / 19;
    }

    /*==================== AB ====================
    WRAP
    SW: text + stream width (limit width)
    */

    public static StringBuffer[] wrap(String input, int maxWidth)
    {
        if (input == null) return new StringBuffer[0];

        // 1. xử lý số-chữ
        String s = sp(input);

        // The output is capped by the fixed 128 slots. The loop and the long-word split stop once
        // count reaches 126, so a slot is left for the final line.
        StringBuffer[] buf128 = new StringBuffer[128];
        int count = 0;

        StringBuffer line = new StringBuffer();
        int lineWidth = 0;

        int n = s.length();
        int i = 0;

        while (i < n && count < 126)
        {
            char c = s.charAt(i);

            // 2. newline cứng
            if (c == '#')
            {
                // A '#' always ends the current line, even an empty one, so "##" yields blank
                // lines.
                buf128[count++] = line;
                line = new StringBuffer();
                lineWidth = 0;
                i++;
                continue;
            }

            // 3. đọc token
            int start = i;
            while (i < n && s.charAt(i) != ' ' && s.charAt(i) != '#') i++;
            int end = i;

            int wordW = 0;
            // Width is summed char by char, so any kerning fontcus may apply to whole strings is
            // not reflected here.
            for (int k = start; k < end; k++) wordW += fontcus.charWidth(s.charAt(k));

            // 4. space
            short spW = (line.length() == 0) ? (short)0 : fontcus.charWidth(' ');

            // 5. overflow
            if (maxWidth != 0 && lineWidth + spW + wordW > maxWidth && line.length() > 0)
            {
                buf128[count++] = line;
                line = new StringBuffer();
                lineWidth = 0;
                spW = 0;
            }

            // 6. append space
            if (spW > 0)
            {
                line.append(' ');
                lineWidth += spW;
            }

            // 7. word dài
            if (maxWidth != 0 && wordW > maxWidth)
            {
                for (int k = start; k < end && count < 126; k++)
                {
                    char ck = s.charAt(k);
                    short cw = fontcus.charWidth(ck);
                    if (lineWidth + cw > maxWidth && line.length() > 0)
                    {
                        buf128[count++] = line;
                        line = new StringBuffer();
                        lineWidth = 0;
                    }
                    line.append(ck);
                    lineWidth += cw;
                }
            }
            else
            {
                // append full word
                for (int k = start; k < end; k++) line.append(s.charAt(k));
                lineWidth += wordW;
            }

            // 8. skip extra spaces
            while (i < n && s.charAt(i) == ' ') i++;
        }

        // Always returns at least one line, possibly empty, for an empty input.
        if (line.length() > 0 || count == 0) buf128[count++] = line;

        StringBuffer[] buf = new StringBuffer[count];
        System.arraycopy(buf128, 0, buf, 0, count);
        return buf;
    }

    /*
    Vẽ text đã wrap (text có thể chứa # để xuống dòng), cache kết quả wrap
    */
    private static String dwKey;
    private static int    dwLimit = -1;
    private static StringBuffer[] dwCache;

    private static Graphics gCur;

    public static void dw(String key, int x, int y, int color, int w)
    {
        if (key == null) return;
        Graphics g = gOf();
        // Example: x = 10 gives limit 224; the minimum of 40 applies once x is above 194. The w
        // parameter is not used.
        int limit = 240 - x - 6;
        if (limit < 40) limit = 40;

        StringBuffer[] lines;

        // cache line wrap
        if (limit != dwLimit || key != dwKey || dwCache == null)
        {
            lines = wrap(key, limit);
            dwKey   = key;
            dwLimit = limit;
            dwCache = lines;
        }
        else lines = dwCache;

        if (g != null) g.setColor(color);

        // Lines are 20 px apart starting 4 px below y. g may be null here, and is passed on as is.
        for (int i = 0; i < lines.length; i++) fontcus.drawUniversal(g, lines[i].toString(), x, y + 4 + i * 20, 0);
    }
    
    /*
    AB Hỗ trợ vẽ panel, cache ảnh nền theo kích thước
    */
    public static void setG(Graphics g) 
    { 
        gCur = g; 
    }

    private static Graphics gOf()
    {
        return gCur;
    }

    public static void panel(int x, int y, int w, int h, int fill, int border)
    {
        Graphics g = gCur;
        if (g == null) return;

        Image img = panelOf(w, h, fill);

        if (img != null) g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        else
        {
            // fallback an toàn
            g.setColor(fill);
            g.fillRoundRect(x, y, w, h, 3, 3);
        }

        g.setColor(border);
        // Width and height are reduced by 1 so the outline stays inside w by h.
        g.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
    }

    private static Image panelOf(int w, int h, int fill)
    {
        // Only the first call ever builds an image; later calls reuse it only for the same w and
        // h, and any other size always gets null, so panel() falls back to fillRoundRect. The fill
        // colour is not compared, so a same-size panel with a different fill still draws the first
        // colour.
        if (panelTried) return ((w == panelW) && (h == panelH)) ? panelImg : null;
        panelTried = true;

        try
        {
            // Images larger than 240x320 are refused; this still sets panelTried, so the cache is
            // never filled.
            if (w <= 0 || h <= 0 || w > 240 || h > 320) return null;

            // alpha = 0xC0 (~75%), RGB = fill
            int[] data = new int[w * h];
            int a = 0xC0000000;
            // The alpha byte is 0xC0 (192 of 255, about 75% opaque); fill's own top byte is
            // discarded.
            int c = a | (fill & 0x00FFFFFF);

            for (int i = 0; i < data.length; i++) data[i] = c;

            panelImg = Image.createRGBImage(data, w, h, true);
            panelW = w;
            panelH = h;
            return panelImg;
        }
        catch (Throwable t)
        {
            // MIDP1 hoặc hết RAM → fallback
            panelImg = null;
            return null;
        }
    }
}
