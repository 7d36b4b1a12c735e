/*
 * Checks the FormatUtil helpers against exact expected values: a JIS round trip whose wire form
 * stays 7-bit, padding to two characters, fixed-point rounding with carry and an OFW result,
 * two-digit-year dates, and whole-day differences.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * The FormatUtil helpers that the jobs use: the JIS wire encoding, times and dates.
 */
public class FormatUtilTest {
    @Test
    public void jisRoundTripsJapaneseText() {
        String text = "\u65e5\u672c\u8a9e\u3067 chat \u30c6\u30b9\u30c8";
        String wire = FormatUtil.encodeJis(text);
        for (char c : wire.toCharArray()) {
            // c & 0xff80 is zero only for chars 0 to 127, so every wire character must be 7-bit.
            assertEquals(0, c & 0xff80);
        }
        assertEquals(text, FormatUtil.decodeJis(wire));
    }

    @Test
    public void twoDigitsPadsOnlySingleCharacters() {
        assertEquals("05", FormatUtil.twoDigits(5));
        // "-5" already has two characters, so it gets no padding.
        assertEquals("-5", FormatUtil.twoDigits(-5));
    }

    @Test
    public void formatDoubleFixedRoundsHalfUpAndCarries() {
        assertEquals("2.3", FormatUtil.formatDoubleFixed(2.25, 1));
        assertEquals("-2.3", FormatUtil.formatDoubleFixed(-2.25, 1));
        // With no decimals the dot is still printed; 9.5 rounds up to 10.
        assertEquals("10.", FormatUtil.formatDoubleFixed(9.5, 0));
        assertEquals("100.00", FormatUtil.formatDoubleFixed(99.995, 2));
        assertEquals("0.05", FormatUtil.formatDoubleFixed(0.05, 2));
        assertEquals("1.2", FormatUtil.formatDoubleFixed(1.2449, 1));
        assertEquals("OFW", FormatUtil.formatDoubleFixed(Double.NaN, 2));
        // NaN and a value as large as 1e16 both give OFW instead of digits.
        assertEquals("OFW", FormatUtil.formatDoubleFixed(1e16, 2));
    }

    @Test
    public void parseYyMmDdTakesYearsBelow70AsThisCentury() {
        // Date takes year minus 1900 and a zero-based month, so "970526" is 1997, May 26.
        assertEquals(new Date(97, 4, 26), FormatUtil.parseYyMmDd("970526"));
        // Year 05 is below 70, so it becomes 2005 (105).
        assertEquals(new Date(105, 0, 1), FormatUtil.parseYyMmDd("050101"));
        assertEquals(new Date(70, 11, 31), FormatUtil.parseYyMmDd("701231"));
    }

    @Test
    public void daysBetweenCountsWholeDays() {
        assertEquals(29, FormatUtil.daysBetween(new Date(126, 0, 1), new Date(126, 0, 30)));
    }
}
