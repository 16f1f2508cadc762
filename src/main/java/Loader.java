import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text renderer (BaseScreen.font). It holds the text table of the chosen language (ids 0..165,
 * read from /Text/lang0.txt .. lang5.txt, one entry per line) and draws texts, glyph codes and
 * numbers with the platform font. It always draws on the current BaseScreen.graphics, because
 * GameScreen replaces that after a size change. Texts are drawn in one fixed colour with a dark
 * shadow, and the caller's colour is kept.
 */
public final class Loader {

    /** Number of text ids. */
    private static final int TEXT_COUNT = 166;
    /** Line height in px; text drawn at y fills y .. y+15. */
    private static final int LINE = 15;
    private static final int TEXT_COLOR = 0xFFFEBB;
    private static final int SHADOW_COLOR = 0x290F0E;
    /** Glyph code of the input cursor. */
    private static final int CURSOR = 62;

    private final Font face = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private String[] texts = new String[TEXT_COUNT];

    /**
     * Loads the saved language (GameLoop.language 1..6), or language 0 when none is saved. g is
     * not kept: drawing always goes to BaseScreen.graphics.
     */
    public Loader(Graphics g) {
        // A saved language is stored as 1..6 and 0 means none saved, so the table index is one
        // less.
        setLanguage(GameLoop.language > 0 ? GameLoop.language - 1 : 0);
    }

    /** Chooses the text table, 0..5. */
    public void setLanguage(int lang) {
        // An out-of-range index falls back to table 0 instead of naming a missing file.
        if (lang < 0 || lang > 5) {
            lang = 0;
        }
        // Every id starts as "", so a short file, a missing file or a read error leaves blanks,
        // which draw skips.
        String[] table = new String[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            table[i] = "";
        }
        try {
            InputStream in = getClass().getResourceAsStream("/Text/lang" + lang + ".txt");
            if (in != null) {
                byte[] data = readAll(in);
                in.close();
                String all = new String(data, "UTF-8");
                int id = 0;
                int start = 0;
                // The <= lets a file ending in '\n' yield one last empty entry; "a\nb\n" gives
                // "a", "b", "".
                while (id < TEXT_COUNT && start <= all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    // Files saved with CRLF endings would otherwise keep a trailing '\r' in each
                    // text.
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    table[id++] = line;
                    start = end + 1;
                }
            }
        } catch (Exception e) {
        }
        // The finished table replaces the old one in one assignment, so drawing never sees it half
        // filled.
        texts = table;
    }

    /** Draws text id with its top-left corner at x,y. */
    public void drawString(int id, int x, int y) {
        draw(text(id), x, y);
    }

    /** Width of text id in px. */
    public int stringWidth(int id) {
        return face.stringWidth(text(id));
    }

    /** Draws the first len glyph codes (code = ASCII - 32) at x,y. */
    public void drawText(byte[] glyphs, int x, int y, int len) {
        draw(toString(glyphs, len), x, y);
    }

    /** Width of the first len glyph codes. */
    public int textWidth(byte[] glyphs, int len) {
        return face.stringWidth(toString(glyphs, len));
    }

    /** Draws one glyph code; code 62 is the input cursor. */
    public void drawItem(int glyph, int x, int y) {
        draw(String.valueOf(toChar(glyph)), x, y);
    }

    /**
     * Draws text id wrapped into at most 2 lines (a 30 px box) from x; the lines are as wide as the
     * screen leaves with the same margin on the right.
     */
    public void drawClipped(int id, int x, int y) {
        // The left margin is at least 4 px, and the right margin mirrors it: a 176 px screen with
        // x = 10 wraps at 156 px.
        if (x < 4) {
            x = 4;
        }
        String[] lines = wrap(text(id), Config.width - 2 * x);
        for (int i = 0; i < lines.length && i < 2; i++) {
            draw(lines[i], x, y + i * LINE);
        }
    }

    /**
     * Draws text id wrapped to the screen width from x, starting at line firstLine, in the box
     * from y down to bottom; lines are LINE + gap apart. Returns true once the last line is
     * visible. The menu passes bottom = H - 50 (H - 100 on wide screens), which keeps the body
     * above the soft-key labels.
     */
    public boolean scrollText(int id, int x, int y, int bottom, int firstLine, int gap) {
        String[] lines = wrap(text(id), Config.width - 2 * x);
        int step = LINE + gap;
        // At least one line shows even in a box shorter than one step; a 60 px box with gap 5
        // gives step 20 and 3 lines.
        int visible = (bottom - y) / step;
        if (visible < 1) {
            visible = 1;
        }
        for (int i = 0; i < visible && firstLine + i < lines.length; i++) {
            // A negative firstLine leaves blank rows above the first line.
            if (firstLine + i >= 0) {
                draw(lines[firstLine + i], x, y + i * step);
            }
        }
        // With 5 lines and 3 visible, firstLine 2 returns true.
        return firstLine + visible >= lines.length;
    }

    /**
     * Draws text id centred on the screen, width being its width. A text wider than the screen runs
     * from right to left as a ticker.
     */
    public void drawCentered(int id, int width, int y) {
        int x;
        if (width <= Config.width) {
            x = (Config.width - width) >> 1;
        } else {
            // The ticker moves 1 px every 25 ms and its cycle is width + screen, so x runs from
            // the right edge down to -width; a 300 px text on a 176 px screen repeats every 476
            // px, about 11.9 s.
            x = Config.width - (int) ((System.currentTimeMillis() / 25) % (width + Config.width));
        }
        draw(text(id), x, y);
    }

    /** Draws value left-aligned at x. */
    public void drawNumber(int value, int x, int y) {
        draw(String.valueOf(value), x, y);
    }

    /** Draws value right-aligned: its right edge is at rightX. */
    public void drawDigits(int value, int rightX, int y) {
        drawRight(String.valueOf(value), rightX, y);
    }

    /** Draws "mm:ss" with its right edge at rightX. */
    public void drawTime(int min, int sec, int rightX, int y) {
        drawRight(twoDigits(min) + ":" + twoDigits(sec), rightX, y);
    }

    /** Draws the date "dd/mm/yyyy" with its right edge at rightX. */
    public void drawDate(int day, int month, int year, int rightX, int y) {
        drawRight(twoDigits(day) + "/" + twoDigits(month) + "/" + year, rightX, y);
    }

    private String text(int id) {
        if (id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    private void drawRight(String s, int rightX, int y) {
        draw(s, rightX - face.stringWidth(s), y);
    }

    /** Draws s with its line box at y, the font centred in the LINE px line. */
    private void draw(String s, int x, int y) {
        Graphics g = BaseScreen.graphics;
        // graphics can be null before the screen is set up, and empty texts have nothing to draw.
        if (g == null || s.length() == 0) {
            return;
        }
        int color = g.getColor();
        Font old = g.getFont();
        // Centres the font in the line; a font 12 px high gets top = y + 3.
        int top = y + 9 - (face.getHeight() >> 1);
        g.setFont(face);
        // Shadow first, 1 px down and right, so the text is drawn over it.
        g.setColor(SHADOW_COLOR);
        g.drawString(s, x + 1, top + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(TEXT_COLOR);
        g.drawString(s, x, top, Graphics.TOP | Graphics.LEFT);
        // Font and colour are put back so the caller's graphics state is unchanged.
        g.setFont(old);
        g.setColor(color);
    }

    /** Splits s at spaces into lines no wider than width (a longer word is split anywhere). */
    private String[] wrap(String s, int width) {
        java.util.Vector lines = new java.util.Vector();
        String line = "";
        int i = 0;
        while (i < s.length()) {
            int end = s.indexOf(' ', i);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(i, end);
            i = end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (face.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            line = word;
            // A word wider than the line is cut into pieces; each piece keeps at least one
            // character, so the loop ends even when a single glyph is wider than width. The last
            // piece stays in line so following words can join it.
            while (line.length() > 1 && face.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && face.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static String twoDigits(int v) {
        // 5 gives "05" and 12 gives "12"; negative values are not padded.
        return v < 10 && v >= 0 ? "0" + v : String.valueOf(v);
    }

    private static char toChar(int glyph) {
        // Glyph codes are ASCII minus 32, so code 33 gives 'A'.
        return glyph == CURSOR ? '_' : (char) (glyph + 32);
    }

    private static String toString(byte[] glyphs, int len) {
        if (glyphs == null) {
            return "";
        }
        // A len past the array end is cut to the array length.
        if (len > glyphs.length) {
            len = glyphs.length;
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            sb.append(toChar(glyphs[i]));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
