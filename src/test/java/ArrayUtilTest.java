/*
 * Checks ArrayUtil's text parsing against one fixed text: TAB-split sections between whole tag
 * lines, key=value lookups, short tables and ranges, number parsing and width-based wrapping. The
 * emulator is started before each test so the font ArrayUtil needs is there.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ArrayUtilTest {
    /**
     * The text mixes a CRLF row, a blank line, an indented row and a row holding the word
     * "append", so the tests can see trimming, blank rows left out, and that only a whole "end"
     * line closes a section.
     */
    private static final String TEXT = "eventAmount=2\n"
            + "avPos=10,20\n"
            + "av=/sys/a.av\n"
            + "item:\n"
            + "1\t草药\t1,2|3,4,5\r\n"
            + "\n"
            + "  2\tappend\n"
            + "end\n"
            + "skill:\n"
            + "9\tx\n"
            + "end\n";

    @Before
    public void device() {
        Emulator.start();
    }

    @Test
    public void sectionsAreTabRowsBetweenWholeTagLines() {
        String[][] rows = ArrayUtil.parseSections(TEXT, "item:", "end", null, "\t");
        // Two rows, not three, so the blank line is not counted; the first row's last cell has no
        // trailing CR.
        assertEquals(2, rows.length);
        assertArrayEquals(new String[]{"1", "草药", "1,2|3,4,5"}, rows[0]);
        // the row "append" does not end the section; indentation is trimmed
        assertArrayEquals(new String[]{"2", "append"}, rows[1]);
        // The form without a separator still yields "9" as the first cell of "9\tx", so it too
        // splits at the TAB.
        assertEquals("9", ArrayUtil.parseSections(TEXT, "skill:", "end", null)[0][0]);
    }

    @Test
    public void missingSectionOrTextGivesNull() {
        assertNull(ArrayUtil.parseSections(TEXT, "task:", "end", null, "\t"));
        assertNull(ArrayUtil.parseSections(null, "item:", "end", null, "\t"));
        // An "item:" tag with no closing "end" counts as a missing section.
        assertNull(ArrayUtil.extractSection("item:\n1\n", "item:", "end"));
        assertEquals(0, ArrayUtil.getShort(null, "eventAmount"));
    }

    @Test
    public void keysMatchWholeNamesAtLineStart() {
        // The key "av" must not match the "avPos" line, and the value is the text after '='.
        assertEquals("/sys/a.av", ArrayUtil.getValue(TEXT, "av"));
        assertArrayEquals(new short[]{10, 20}, ArrayUtil.getShorts(TEXT, "avPos"));
        assertEquals(2, ArrayUtil.getShort(TEXT, "eventAmount"));
        assertNull(ArrayUtil.getValue(TEXT, "music"));
        assertNull(ArrayUtil.getShorts(TEXT, "contentPos"));
    }

    @Test
    public void shortTablesAndRanges() {
        short[][] t = ArrayUtil.parseShortTable("1,100|2,5,1", "|", ",");
        assertArrayEquals(new short[]{1, 100}, t[0]);
        assertArrayEquals(new short[]{2, 5, 1}, t[1]);
        assertArrayEquals(new short[]{1, 5}, ArrayUtil.splitShorts("1-5", "-"));
        // A trailing CR is dropped before the number is parsed, and a "-" separator splits a range
        // into its two ends.
        assertArrayEquals(new short[]{7}, ArrayUtil.splitShorts("7\r", "-"));
        assertNull(ArrayUtil.splitShorts(null, ","));
        // Text that is not a number gives 0, while a 0x prefix is read as hex.
        assertEquals(0, ArrayUtil.parseInt("x1"));
        assertEquals(0x9cdaf9, ArrayUtil.parseInt("0x9cdaf9"));
    }

    @Test
    public void wrapTextBreaksAtSeparatorAndWidth() {
        // The limit is exactly three characters wide, so the text breaks after the third
        // character, then again at the "|" before the last one.
        int max = ArrayUtil.font.stringWidth("一二三");
        String[] lines = ArrayUtil.wrapText("一二三四五|六", "|", max);
        assertArrayEquals(new String[]{"一二三", "四五", "六"}, lines);
        assertNull(ArrayUtil.wrapText(null, "|", max));
    }
}
