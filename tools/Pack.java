/*
 * Pack: builds Vine's packed resources from the text sources in src/main/res (a build tool, not game code).
 *   java -Djava.awt.headless=true tools/Pack.java src/main/res target/classes
 * Output: the packs r<n> (s32 total size, s32 slice count, s32 absolute slice offsets, data; resource id = n<<16|slice)
 * and l0_0 (one writeUTF string per slice; string id = slice). Sources:
 *   strings.txt  "id<TAB>text" lines; every id 0..max is written (missing ids -> "").
 *   assets.txt   fonts (glyph strip + metrics), PNGs, sprites (ImageCache.decodeSprite format), MIDI files, palettes,
 *                image references and the link table. Its header describes the line formats.
 *   levels.txt   the 43 levels -> r2#0 (format in its header).
 * All art is PLACEHOLDER: flat colours and simple shapes drawn with java.awt, text in a standard Java font.
 * Sprite images named by size and look ("img" layers) are drawn once each and stored from r12#32 upwards.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class Pack {
    static final TreeMap<Integer, byte[]> res = new TreeMap<>();   // resource id -> bytes
    static final Map<Integer, int[]> sizes = new HashMap<>();      // PNG id -> {w, h}
    static final Map<String, Integer> autoPngs = new HashMap<>();  // "w h look" -> PNG id
    static int nextAuto = 12 << 16 | 32;
    static final int LEVELS = 43;

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        assets(lines(src.resolve("assets.txt")));
        res.put(2 << 16, levels(lines(src.resolve("levels.txt"))));
        Files.createDirectories(out);
        TreeMap<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : res.entrySet())
            packs.computeIfAbsent(e.getKey() >>> 16, k -> new TreeMap<>()).put(e.getKey() & 0xFFFF, e.getValue());
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> p : packs.entrySet())
            Files.write(out.resolve("r" + p.getKey()), pack(p.getValue()));
        Files.write(out.resolve("l0_0"), pack(strings(src.resolve("strings.txt"))));
    }

    /** Big-endian byte buffer. */
    static final class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s(int v) { return b(v >> 8).b(v); }
        Out i(int v) { return s(v >> 16).s(v); }
        Out all(byte[] d) { write(d, 0, d.length); return this; }
        Out all(Out o) { return all(o.toByteArray()); }
        Out utf(String s) {
            try { new DataOutputStream(this).writeUTF(s); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
    }

    static byte[] pack(SortedMap<Integer, byte[]> slices) {
        int n = slices.isEmpty() ? 0 : slices.lastKey() + 1, head = 8 + 4 * n;
        Out o = new Out(), body = new Out();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = head + body.size();
            body.all(slices.getOrDefault(i, new byte[0]));
        }
        o.i(head + body.size()).i(n);
        for (int off : offsets) o.i(off);
        return o.all(body).toByteArray();
    }

    // ---- text helpers ----

    /** Lines split into tokens; "#" starts a comment at the line start or after a blank (ids like r12#3 are kept). */
    static List<String[]> lines(Path p) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            s = s.replaceAll("(^|\\s)#.*", "").trim();
            if (!s.isEmpty()) l.add(s.split("\\s+"));
        }
        return l;
    }

    static int num(String s) { return Integer.parseInt(s); }
    static int hex(String s) { return Integer.parseInt(s, 16); }

    /** "rN#S" -> N<<16|S; a plain number is taken as is (e.g. -1). */
    static int id(String s) {
        if (!s.startsWith("r")) return num(s);
        String[] a = s.substring(1).split("#");
        return num(a[0]) << 16 | num(a[1]);
    }

    static String rest(String[] t, int from) { return String.join(" ", Arrays.copyOfRange(t, Math.min(from, t.length), t.length)); }

    static void put(int id, byte[] data) {
        if (res.put(id, data) != null) throw new IllegalArgumentException("resource defined twice: r" + (id >>> 16) + "#" + (id & 0xFFFF));
    }

    // ---- strings ----

    static SortedMap<Integer, byte[]> strings(Path p) throws IOException {
        TreeMap<Integer, String> text = new TreeMap<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            int tab = l.indexOf('\t');
            if (tab > 0 && l.substring(0, tab).trim().matches("\\d+")) text.put(num(l.substring(0, tab).trim()), l.substring(tab + 1));
        }
        TreeMap<Integer, byte[]> slices = new TreeMap<>();
        int max = text.isEmpty() ? -1 : text.lastKey();
        if (max > 0xFFFF) throw new IllegalArgumentException("string id > 65535: " + max);
        for (int i = 0; i <= max; i++) slices.put(i, new Out().utf(text.getOrDefault(i, "")).toByteArray());
        return slices;
    }

    // ---- assets ----

    static void assets(List<String[]> lines) throws IOException {
        Out links = new Out();
        int linkId = -1, linkCount = 0, spriteId = -1;
        List<String[]> frames = null;
        for (String[] t : lines) {
            if (frames != null && !t[0].equals("frame")) {
                put(spriteId, sprite(spriteId, frames));
                frames = null;
            }
            switch (t[0]) {
            case "png": {
                int w = num(t[2]), h = num(t[3]);
                put(id(t[1]), png(w, h, t[4], rest(t, 5)));
                sizes.put(id(t[1]), new int[] {w, h});
                break;
            }
            case "font": font(id(t[1]), id(t[2]), num(t[3]), hex(t[4]), t[5].equals("-") ? -1 : hex(t[5]), t.length > 6); break;
            case "midi": put(id(t[1]), midi()); break;
            case "palette": {
                Out o = new Out();
                for (int i = 2; i < t.length; i++) o.b(hex(t[i]) >> 16).s(hex(t[i]));
                put(id(t[1]), o.toByteArray());
                break;
            }
            case "list": {
                Out o = new Out();
                for (int i = 2; i < t.length; i++) o.i(id(t[i]));
                put(id(t[1]), o.toByteArray());
                break;
            }
            case "ref": put(id(t[1]), new Out().b(0).i(id(t[2])).b(0xFD).toByteArray()); break;
            case "link":
                linkId = id(t[1]);
                linkCount++;
                for (int i = 2; i < 6; i++) links.i(id(t[i]));
                break;
            case "sprite": spriteId = id(t[1]); frames = new ArrayList<>(); break;
            case "frame": frames.add(t); break;
            default: throw new IllegalArgumentException("assets.txt: unknown line " + rest(t, 0));
            }
        }
        if (frames != null) put(spriteId, sprite(spriteId, frames));
        if (linkCount > 0) put(linkId, new Out().b(linkCount).all(links).toByteArray());
    }

    /** Flat PNG. look = FILL[/BORDER][:SHAPE], SHAPE = box | disc | up | down | left | right; text lines split by '|'. */
    static byte[] png(int w, int h, String look, String text) throws IOException {
        String[] a = look.split(":"), c = a[0].split("/");
        String shape = a.length > 1 ? a[1] : "box";
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        Polygon p = null;
        switch (shape) {
        case "up": p = new Polygon(new int[] {0, w / 2, w - 1}, new int[] {h - 1, 0, h - 1}, 3); break;
        case "down": p = new Polygon(new int[] {0, w - 1, w / 2}, new int[] {0, 0, h - 1}, 3); break;
        case "left": p = new Polygon(new int[] {w - 1, w - 1, 0}, new int[] {0, h - 1, h / 2}, 3); break;
        case "right": p = new Polygon(new int[] {0, w - 1, 0}, new int[] {0, h / 2, h - 1}, 3); break;
        case "box": case "disc": break;
        default: throw new IllegalArgumentException("unknown shape " + shape);
        }
        for (int pass = 0; pass < c.length; pass++) {   // pass 0 fills, pass 1 draws the border
            g.setColor(new Color(hex(c[pass])));
            if (p != null) {
                if (pass == 0) g.fillPolygon(p);
                g.drawPolygon(p);
            } else if (shape.equals("disc")) {
                if (pass == 0) g.fillOval(0, 0, w, h); else g.drawOval(0, 0, w - 1, h - 1);
            } else if (pass == 0) g.fillRect(0, 0, w, h); else g.drawRect(0, 0, w - 1, h - 1);
        }
        if (!text.isEmpty()) {
            String[] ls = text.split("\\|");
            int size = Math.min(28, h / ls.length), fill = hex(c[0]), tw;
            FontMetrics fm;
            do {
                fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, size--));
                tw = 0;
                for (String s : ls) tw = Math.max(tw, fm.stringWidth(s));
            } while (size > 6 && (tw > w - 4 || fm.getAscent() * ls.length > h));
            g.setFont(fm.getFont());
            int lum = ((fill >> 16 & 255) * 3 + (fill >> 8 & 255) * 6 + (fill & 255)) / 10;
            g.setColor(lum > 128 ? Color.BLACK : Color.WHITE);
            int y = (h - fm.getAscent() * ls.length) / 2 + fm.getAscent() - 1;
            for (String s : ls) {
                g.drawString(s, (w - fm.stringWidth(s)) / 2, y);
                y += fm.getAscent();
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** PNG id for an "img" sprite layer, drawn once per size and look. */
    static int autoPng(int w, int h, String look) throws IOException {
        String key = w + " " + h + " " + look;
        Integer id = autoPngs.get(key);
        if (id == null) {
            autoPngs.put(key, id = nextAuto++);
            put(id, png(w, h, look, ""));
            sizes.put(id, new int[] {w, h});
        }
        return id;
    }

    /** Printable ASCII plus the Latin-1 letters. */
    static String glyphChars() {
        StringBuilder b = new StringBuilder();
        for (char ch = 32; ch < 0x100; ch++) if (ch < 127 || ch >= 0xC0 && ch != 0xD7 && ch != 0xF7) b.append(ch);
        return b.toString();
    }

    /**
     * Font: one-row glyph strip (glyph i starts at the sum of the widths before it; transparent background) and its
     * metrics stream: writeUTF(glyph characters), one unsigned width byte per glyph, signed charSpacing byte.
     * With an outline colour, every glyph gets a 1-px outline, its cell is 2 px wider and charSpacing is -1
     * (neighbouring outlines share a column); otherwise charSpacing is 0.
     */
    static void font(int imageId, int metricsId, int size, int colour, int outline, boolean bold) throws IOException {
        String chars = glyphChars();
        Font f = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g0.getFontMetrics(f);
        int pad = outline < 0 ? 0 : 1, n = chars.length(), total = 0, h = fm.getAscent() + fm.getDescent() + 2 * pad + 4;
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) total += widths[i] = fm.charWidth(chars.charAt(i)) + 2 * pad;
        BufferedImage mask = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mask.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (int i = 0, x = 0; i < n; x += widths[i++]) {
            g.setClip(x + pad, 0, widths[i] - 2 * pad, h);
            g.drawString(chars.substring(i, i + 1), x + pad, 2 + pad + fm.getAscent());
        }
        BufferedImage im = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        int top = h, bottom = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < total; x++) {
                int v = 0;
                if (mask.getRGB(x, y) != 0) v = 0xFF000000 | colour;
                else if (pad > 0)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (x + dx >= 0 && x + dx < total && y + dy >= 0 && y + dy < h && mask.getRGB(x + dx, y + dy) != 0) v = 0xFF000000 | outline;
                im.setRGB(x, y, v);
                if (v != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
            }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im.getSubimage(0, top, total, bottom - top + 1), "png", o);
        put(imageId, o.toByteArray());
        Out m = new Out().utf(chars);
        for (int w : widths) m.b(w);
        put(metricsId, m.b(-pad).toByteArray());
    }

    /** Silent standard MIDI file: format 0, one track, tempo 120 bpm, end of track after one beat. */
    static byte[] midi() {
        Out track = new Out().b(0).b(0xFF).b(0x51).b(3).b(0x07).b(0xA1).b(0x20).b(0x60).b(0xFF).b(0x2F).b(0);
        return new Out().all("MThd".getBytes()).i(6).s(0).s(1).s(96).all("MTrk".getBytes()).i(track.size()).all(track).toByteArray();
    }

    /**
     * Sprite in ImageCache.decodeSprite format (1-byte coordinates; 2-byte durations only if one exceeds 255 ms).
     * Each "frame MS item..." line is one frame with its own data. Items: pt X Y (a record, numbered from 0),
     * img X Y W H LOOK (type-1 layer, generated PNG), png X Y ID (type-1 layer, a listed PNG),
     * rect X Y W H RRGGBB (type-2 layer, filled rectangle). The bounds are the union of the layers.
     */
    static byte[] sprite(int spriteId, List<String[]> frames) throws IOException {
        int nf = frames.size(), count = 5 + 3 * nf, x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
        boolean longTimes = false;
        Out body = new Out();
        for (String[] t : frames) {
            longTimes |= num(t[1]) > 255;
            Out records = new Out(), layers = new Out();
            int r = 0;
            for (int i = 2; i < t.length; ) {
                String kind = t[i++];
                int x = num(t[i++]), y = num(t[i++]), w = 0, h = 0, png = 0;
                check(spriteId, x, -128, 127);
                check(spriteId, y, -128, 127);
                if (kind.equals("pt")) {
                    records.b(++r).b(x).b(y).b(0).b(0);
                    count += 5;
                    continue;
                }
                if (kind.equals("png")) {
                    png = id(t[i++]);
                    w = sizes.get(png)[0];
                    h = sizes.get(png)[1];
                } else {
                    w = num(t[i++]);
                    h = num(t[i++]);
                }
                check(spriteId, w, 1, 255);
                check(spriteId, h, 1, 255);
                if (kind.equals("rect")) {
                    int c = hex(t[i++]);
                    layers.b(2).b(c >> 16).s(c).b(x).b(y).b(w).b(h);
                    count += 7;
                } else {
                    if (kind.equals("img")) png = autoPng(w, h, t[i++]);
                    else if (!kind.equals("png")) throw new IllegalArgumentException("sprite item " + kind);
                    layers.b(1).b(x).b(y).b(0).i(png).b(0xFD);
                    count += 4;
                }
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + w);
                y1 = Math.max(y1, y + h);
            }
            body.all(records.b(0)).all(layers.b(0));
            count += 2;
        }
        check(spriteId, x1 - x0, 1, 255);
        check(spriteId, y1 - y0, 1, 255);
        Out o = new Out().s(count).b(longTimes ? 2 : 0).b(nf).b(x0).b(y0).b(x1 - x0).b(y1 - y0);
        for (int f = 0; f < nf; f++) o.b(0xFF);
        for (String[] t : frames) if (longTimes) o.s(num(t[1])); else o.b(num(t[1]));
        for (int f = 0; f < nf; f++) o.b(0);
        return o.all(body).toByteArray();
    }

    static void check(int spriteId, int v, int min, int max) {
        if (v < min || v > max)
            throw new IllegalArgumentException("sprite r" + (spriteId >>> 16) + "#" + (spriteId & 0xFFFF) + ": " + v + " not in " + min + ".." + max);
    }

    // ---- levels ----

    /** r2#0: byte 0 unused, 43 s32 offsets (relative to their own table entry), then the levels. */
    static byte[] levels(List<String[]> lines) {
        List<byte[]> levels = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i);
            if (!w[0].equals("world")) throw new IllegalArgumentException("levels.txt: expected 'world', got " + rest(w, 0));
            int end = i + 1;
            while (end < lines.size() && !lines.get(end)[0].equals("world")) end++;
            for (int k = 0; k < num(w[1]); k++)
                levels.add(level(levels.size(), lines.subList(i + 1, end), k, num(w[2]), num(w[3]), num(w[3]) + k * num(w[4])));
            i = end - 1;
        }
        if (levels.size() != LEVELS) throw new IllegalArgumentException("levels.txt makes " + levels.size() + " levels, need " + LEVELS);
        Out o = new Out().b(0);
        int pos = 1 + 4 * LEVELS;
        for (int l = 0; l < LEVELS; l++) {
            o.i(pos - (1 + 4 * l));
            pos += levels.get(l).length;
        }
        for (byte[] l : levels) o.all(l);
        return o.toByteArray();
    }

    /** Level k of a world block: base rows r0 stretched to r rows (see levels.txt). */
    static byte[] level(int index, List<String[]> recs, int k, int cols, int r0, int r) {
        Out o = new Out();
        int count = 0, paths = 0, circles = 0, starts = 0, goals = 0;
        Set<Integer> enemies = new HashSet<>(), used = new HashSet<>();
        for (String[] t : recs) {
            if (t[0].endsWith("+")) {
                if (k < num(t[0].substring(0, t[0].length() - 1))) continue;
                t = Arrays.copyOfRange(t, 1, t.length);
            }
            count++;
            switch (t[0]) {
            case "start": starts++; o.b(0).s(num(t[1])).s(num(t[2]) + r - r0).s(num(t[3])).all(new byte[12]); break;
            case "top":
                if (num(t[2]) == 0) throw new IllegalArgumentException("level " + index + ": top density 0");
                o.b(1).b(num(t[1])).b(num(t[2]));
                break;
            case "area2": case "area4": case "area5":
                o.b(t[0].charAt(4) - '0').b(num(t[1])).s(num(t[2])).s(num(t[3]) * r / r0).s(num(t[4])).s(num(t[5])).b(num(t[6])).b(num(t[7]));
                if (num(t[7]) != 0) used.add(num(t[7]));
                if (num(t[2]) + Math.max(1, num(t[4])) > cols) throw new IllegalArgumentException("level " + index + ": area outside the map");
                break;
            case "emit": o.b(3).s(num(t[1])).s(num(t[2]) * r / r0).s(num(t[3])).s(num(t[4])).b(num(t[5])).b(num(t[6])); break;
            case "skip": o.b(6).all(new byte[8]); break;
            case "goal": goals++; o.b(7).s(0).s(num(t[1])); break;
            case "path":
                paths++;
                enemies.add(num(t[1]));
                if (t.length - 5 > 5) throw new IllegalArgumentException("level " + index + ": path with more than 5 points");
                o.b(8).b(num(t[1])).b(num(t[2])).b(num(t[3])).b(num(t[4])).b(t.length - 5);
                for (int i = 5; i < t.length; i++) {
                    String[] p = t[i].split(",");
                    o.s(num(p[0])).s(num(p[1]) * r / r0);
                }
                break;
            case "circle":
                circles++;
                enemies.add(num(t[1]));
                o.b(9).b(num(t[1])).b(num(t[2]) + 64).b(num(t[3])).b(num(t[4]) + 64).b(num(t[5]) + 64).b(num(t[6])).b(num(t[7]) + 64).b(num(t[8]));
                break;
            default: throw new IllegalArgumentException("levels.txt: unknown record " + t[0]);
            }
        }
        if (starts != 1 || goals != 1) throw new IllegalArgumentException("level " + index + ": needs one start and one goal");
        if (!enemies.containsAll(used)) throw new IllegalArgumentException("level " + index + ": area uses an undefined path/circle id");
        return new Out().i(0).s(cols).s(r).b(paths).b(circles).s(count).all(o).toByteArray();
    }
}
