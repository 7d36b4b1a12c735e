/*
 * Static helpers that turn numbers and dates into text and back: fixed-decimal and fixed-width
 * number formatting with thousands separators, K/M/B suffix parsing, calendar arithmetic and
 * layouts on java.util.Date, plus string padding, sorting, AWT event naming, runtime reporting and
 * JIS/SJIS byte conversion. Number output starts in formatDoubleFixed, which rounds on a digit
 * string and returns OFW for NaN or too many integer digits. That text passes through
 * withThousandsSeparators into formatDoubleField, which right-aligns it or fills it with stars,
 * and formatWithSuffix retries with larger units when it sees stars. parseLongUnits and
 * parseDoubleUnits read such text back by dropping commas and applying unitMultiplier. The date
 * methods use Date's 1900-based year and zero-based month, the public layouts delegate to
 * formatDateParts and formatDayMonthYear, and since every method is static no state is shared.
 */
import java.awt.Event;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

/*
Formatting Utilities
*/

public final class FormatUtil {

/**
 * Prints each result in brackets so stray padding shows; 123456.789 at 2 decimals prints
 * [123456.79] and 0.00123456789 prints [0.00].
 */
public static void test () {
    System.out.println("[" + formatDoubleFixed(123456.789, 2) + "]");
    System.out.println("[" + formatDoubleFixed(123456789.0, 2) + "]");
    System.out.println("[" + formatDoubleFixed(0.123456789, 2) + "]");
    System.out.println("[" + formatDoubleFixed(0.00123456789, 2) + "]");
    System.out.println("[" + formatDoubleFixed(12, 2) + "]");
    System.out.println("[" + formatDoubleFixed(3, 2) + "]");
    System.out.println("[" + formatDoubleFixed(.3, 2) + "]");
    }

/**
 * Expects a non-empty string, since charAt(0) throws on an empty one; a leading minus is set aside
 * so commas are placed by the digits alone, then put back in front.
 */
public static String withThousandsSeparators (String s) {
    String dollarsToFormat = s;
    if (dollarsToFormat.charAt(0) == '-') {
        dollarsToFormat = dollarsToFormat.substring (1);
    }
    else {
        return new String (formatSpecial (dollarsToFormat));
    }
    return "-" + formatSpecial (dollarsToFormat);
}

/**
 * Inserts a comma before position k whenever the count of integer digits still to come,
 * digitsBeforePoint - k, is a positive multiple of three; for 1234567.5 the point is at 7, so
 * commas go before index 1 (6 left) and index 4 (3 left), giving 1,234,567.5.
 */
private static String formatSpecial (String dollarsToFormat) {
    int digitsBeforePoint = 0;
    StringBuffer formathis = new StringBuffer ();
    digitsBeforePoint = dollarsToFormat.indexOf ('.');
        // Without a point every character counts as an integer digit.
        if (digitsBeforePoint < 0)
            digitsBeforePoint = dollarsToFormat.length ();
        for (int k = 0; k < dollarsToFormat.length (); k++) {
            // Skipping k == 0 keeps 123456 from getting a leading comma, since 6 - 0 is also a
            // multiple of three.
            if (k > 0) {
                if ((digitsBeforePoint > k) &&
                    (digitsBeforePoint-k)%3 == 0) {
                    formathis.append (',');
                }
            }
            formathis.append (dollarsToFormat.charAt (k));
        }
    return new String (formathis);
}

/**
Returns the multiplier given by the last character of the argument:
one thousand for k or K, one million for m or M,
one billion for b or B, otherwise one.
*/

static long unitMultiplier (String s) {
    // Only the final character is examined, so a trailing blank hides the suffix: 12K followed by
    // a space gets multiplier 1 and the later number parse fails on the K. An empty string makes
    // charAt throw.
    switch (s.charAt (s.length()-1)) {
        case 'k':
        case 'K':
            return 1000;
        case 'm':
        case 'M':
            return 1000000;
        case 'b':
        case 'B':
            return 1000000000;
    }
    return 1;
}

public static long parseLongUnits (String s) {
    String myString = s;
    // Commas are dropped wherever they appear, not checked for grouping, so 1,500K and 15,00K both
    // become 1500K.
    if (myString.indexOf (',') >= 0) {
        StringBuffer sb = new StringBuffer ();
        for (int i=0; i<myString.length(); i += 1) {
            if (myString.charAt (i) != ',') {
                sb.append (myString.charAt (i));
                }
            }
        myString = new String (sb);
        }
    long multiplicity = unitMultiplier (myString);
    if (multiplicity != 1) {
        // The suffix letter is cut before trim runs, so a blank between number and letter is
        // tolerated; 1500K becomes 1500, times 1000 gives 1500000.
        myString = myString.substring (0, myString.length() - 1);
    }
    // new Long rejects a decimal point, so 1.5K throws NumberFormatException here;
    // parseDoubleUnits accepts it.
    Long l = new Long (myString.trim());
    return l.longValue() * multiplicity;
}

public static double parseDoubleUnits (String s) {
    String myString = s;
    if (myString.indexOf (',') >= 0) {
        StringBuffer sb = new StringBuffer ();
        for (int i=0; i<myString.length(); i += 1) {
            if (myString.charAt (i) != ',') {
                sb.append (myString.charAt (i));
                }
            }
        myString = new String (sb);
        }
    // A bare leading point gets a zero and a minus followed by a point becomes minus zero point,
    // before the suffix check; -.5M turns into -0.5M, then -0.5, then -500000.0.
    if ((myString.length() >= 1) && (myString.charAt(0) == '.')) {
        myString = "0" + myString;
        }
    if ((myString.length() >= 2)
                    && (myString.substring (0, 2).equals ("-."))) {
        myString = "-0" + myString.substring (1);
        }
    long multiplicity = unitMultiplier (myString);
    if (multiplicity != 1) {
        myString = myString.substring (0, myString.length() - 1);
    }
    Double d = new Double (myString.trim());
    return d.doubleValue() * multiplicity;
}

/**
 * Tries the full field first; a star-filled result means overflow, and the value is retried as
 * thousands, millions, then billions with one decimal in field-1 columns, the freed column holding
 * the suffix letter. For 1234567 in a field of 8 with 2 decimals, 1,234,567.00 is too wide, so the
 * K pass yields 1,234.6K.
 */
public static String formatWithSuffix (double d, int field, int decimal) {
    String s = formatDoubleField (d, field, decimal);
    // The loop ends as soon as a try fits or after the B try; a value still too wide in billions
    // comes back as field-1 stars followed by B.
    for (int i = 0; ((s.charAt(0) == '*') && (i < 3)); i += 1) {
        switch (i) {
            case 0:
                s = new String (formatDoubleField (d/1000.0,
                                                    field-1, 1) + 'K');
                break;
            case 1:
                s = new String (formatDoubleField (d/1000000.0,
                                                    field-1, 1) + 'M');
                break;
            case 2:
                s = new String (formatDoubleField (d/1000000000.0,
                                                    field-1, 1) + 'B');
                break;
        }
    }
    return s;
}

/**
Converts a long to a formatted field with a width of field.
overflow is flagged with *s, formatting is with thousands separators
*/
public static String formatLongField(long l, int field) {
    String s = withThousandsSeparators ((new Long (l)).toString ());
    // The width check counts separators and any minus sign, so -1234 (shown as -1,234) needs a
    // field of at least 6.
    if (s.length () > field) {
        char[] fillwithstar = new char[field];
        for (int j = 0; j < field; j += 1) {
            fillwithstar[j] = '*';
        }
        return new String (fillwithstar);
        }
    if (s.length() == field) {
        return s;
        }
    // Shorter results are right-aligned with leading spaces, so each returned string is exactly
    // field characters long.
    char fill[] = new char[field-s.length()];
    for (int i = 0; i < fill.length; i += 1) {
        fill[i] = ' ';
    }
    return new String (fill) + s;
}

/**
 * Same layout as formatLongField for doubles: the value is rounded to decimal places, separators
 * are added, and the OFW marker or a too-wide result both become field stars. For 1234.567, field
 * 10 and 2 decimals, 1,234.57 gets two leading spaces.
 */
public static String formatDoubleField(double d, int field, int decimal) {
    String result = withThousandsSeparators (
            formatDoubleFixed (d, decimal));
        if ((result.length() > field)
                || (result.equals ("OFW"))) {
            char[] OFW = new char[field];
            for (int j = 0; j < field; j += 1) {
                OFW[j] = '*';
            }
            return new String (OFW);
        }
        if (result.length() == field) {
            return result;
        }
        char fill[] = new char[field-result.length()];
        for (int i = 0; i < fill.length; i += 1) {
            fill[i] = ' ';
        }
        result = new String (fill) + result;
        return result;
}

/**
 * Builds a 17-character digit string, a spare leading zero for carry, then the integer digits,
 * then fraction digits up to index 16, and rounds within it rather than in floating point. NaN and
 * integer parts of 16 or more digits, including positive infinity which casts to Long.MAX_VALUE,
 * return OFW; negatives format their magnitude behind a minus.
 */
public static String formatDoubleFixed (double d, int decimal) {
        if (Double.isNaN (d)) {
            return new String ("OFW");
        }
        if (d < 0) {
            return "-" + formatDoubleFixed (-d, decimal);
        }
        // The cast truncates toward zero, which is the floor here because d is not negative.
        long integerPart = (long) d;
        double doublePart = d - integerPart;
        String integerString = new Long (integerPart).toString();
        int indexOfFirst = integerString.length ();
        // Only 16 digit positions are kept, so the fraction gets what the integer part leaves:
        // 123456 leaves 10 fraction digits.
        int digitsNeeded = 16 - indexOfFirst;
        if (digitsNeeded <= 0) {
            return new String  ("OFW");
        }

        String decimalString = new Long (
                        (long) (doublePart * Math.pow (10.0, digitsNeeded))
                        ).toString();
        // Scaling the fraction and converting it to a Long loses leading zeros, which fill
        // restores; for 0.00123456789 one integer digit leaves 15 positions, the scaled fraction
        // has 13 digits, and two zeros are inserted.
        char[] fill = new char[16-indexOfFirst-decimalString.length()];
        for (int i = 0; i < fill.length; i += 1) {
            fill[i] = '0';
        }
        String contiguousDigits = new String ("0" + integerString
                                                + new String (fill)
                                                + decimalString);
        char[] digitArray = contiguousDigits.toCharArray();
        int carry = 0;
        int k;
        // round the digits beyond the requested decimals, then propagate the carry
        for (k = 16; k > indexOfFirst + decimal; k -= 1) {
            // The last digit, which only holds the double's error, rounds half up, and its carry
            // moves left through 9s; then the first dropped digit, plus that carry, rounds half up.
            // So 99.995 (held as 99.99499999999999) gives 100.00, but 1.2449 gives 1.2. For 2.25 to
            // 1 decimal, the '5' at index 3 sets the carry.
            carry = (((new Integer (String.valueOf (digitArray[k])).intValue())
                        + carry > ((k == 16 || k == indexOfFirst + decimal + 1) ? 4 : 9)) ? 1 : 0);
            }
        // k now sits on the last kept digit, index indexOfFirst + decimal counting the spare zero;
        // a carry adds one there and ripples left through 9s, at worst into the spare zero. For
        // 123456.789 to 2 decimals the array is 0 123456 7889999999: the trailing 9s and then the
        // dropped 8 set the carry, so index 8 turns from 8 to 9, giving 123456.79.
        if (carry == 1) {
            for (; k >= 0; k -= 1) {
                int digit = (new Integer
                            (String.valueOf (digitArray[k])).intValue())
                            + carry;
                if (digit == 10) {
                    carry = 1;
                    digit = 0;
                }
                else {
                    carry = 0;
                    }
                digitArray[k] = (String.valueOf (digit)).charAt (0);
                if (carry == 0) break;
                }
            }
        String resultString;
        // A zero still in the spare slot means no carry reached it, so that slot is cut and the
        // point follows indexOfFirst digits; otherwise the integer part grew by one digit, as when
        // 99.995 becomes 100.00, and the point moves one place right.
        if (digitArray[0] == '0') {
            resultString = new String (digitArray, 1, digitArray.length-1);
            // When decimal asks for more places than the 16 kept digits hold, such as 8 decimals
            // on a 10-digit integer part, substring throws and the catch keeps whatever fraction
            // digits exist.
            try {
                resultString = resultString.substring (0, indexOfFirst)
                            + "." + resultString.substring (
                                    indexOfFirst, indexOfFirst+decimal);
                }
            catch (Exception e) {
                resultString = resultString.substring (0, indexOfFirst)
                            + "." + resultString.substring (indexOfFirst);
                }
        }
        else {
            resultString = new String (digitArray);
            resultString = resultString.substring (0, indexOfFirst+1)
                            + "." + resultString.substring (
                                        indexOfFirst+1, indexOfFirst+1+decimal);
                }
        return resultString;
}

/**
Converts an integer into an English ordinal.
*/
public static String toOrdinal (int i) {
    String s = String.valueOf (i);
    char lastNumeral = s.charAt (s.length() - 1);
    // Teens are decided by the tens digit, so 11, 12, 13 and 112 all take th while 21, 22 and 23
    // take st, nd and rd; a one-digit number counts as having tens digit 0.
    char tensNumeral = (s.length() > 1) ? s.charAt (s.length() - 2) : '0';
    if (tensNumeral == '1') {
        s += "th";
        }
    else if (lastNumeral == '1') {
        s += "st";
        }
    else if (lastNumeral == '2') {
        s += "nd";
        }
    else if (lastNumeral == '3') {
        s += "rd";
        }
    else {
        s += "th";
        }
    return s;
}

/**
 * Returns offset copies of c, or an empty string for a zero or negative count; fitString uses it
 * for space padding.
 */
public static String repeatChar (int offset, char c) {
    if (offset <= 0)
        return "";
    char[] pad = new char[offset];
    for (int i = 0; i < pad.length; i += 1) {
        pad[i] = c;
    }
    return new String (pad);
}

/**
 * Cuts or right-pads with spaces so the result is exactly width characters; a negative width makes
 * substring throw.
 */
public static String fitString (String s, int width) {
    if (s.length() > width)
        return s.substring (0, width);
    if (s.length() < width)
        return new String  (s + repeatChar (width-s.length(), ' '));
    return s;
}

/**
 * Scans back for the last character that differs from c and keeps everything up to it, so only the
 * trailing run goes; an empty string or one made only of c gives an empty string.
 */
public static String trimTrailingChar (String s, char c) {
    for (int i = s.length() - 1; i >= 0; i -= 1) {
        if (s.charAt (i) != c)
            return s.substring (0, i+1);
    }
    return new String ("");
}

/**
 * Pads only a one-character result, so 7 becomes 07 while 123 and -5 stay as they are, which lets
 * the four-digit year in formatDateAsctime pass through unchanged.
 */
public static String twoDigits (int i) {
    String s = Integer.toString (i);
    if (s.length() == 1) {
        s = "0" + s;
    }
    return s;
}

/**
 * Sorts in place by swapping the smallest remaining string into position i, using compareTo, which
 * orders by UTF-16 code units so capitals sort before lower case; n strings take about n*n/2
 * comparisons and a null element throws NullPointerException.
 */
public static void sortStrings (String[] sa) {
    for (int i = 0; i < sa.length; i += 1) {
        for (int j = i + 1; j < sa.length; j += 1) {
            if (sa[i].compareTo (sa[j]) > 0) {
                String t = sa[i];
                sa[i] = sa[j];
                sa[j] = t;
            }
        }
    }
}

public static int daysBetween (Date d1, Date d2) {

    // Rebuilding each date from year, month and day cuts it back to local midnight, so the times
    // of day don't affect the count.
    Date first = new Date ( d1.getYear(),
                            d1.getMonth(),
                            d1.getDate());
    Date second = new Date (d2.getYear(),
                            d2.getMonth(),
                            d2.getDate());
    // The millisecond gap can be a fraction of a day off where the local zone changes offset, so
    // it is rounded: 23 hours gives 0.9583 days, divided by 100 gives 0.009583, formatDoubleFixed
    // makes 0.01, and times 100 rounds to 1.
    double daysDouble = ((double) (second.getTime() -
                        first.getTime())) / 86400000.0;
    // milliseconds per day

    double daysRounded = Double.valueOf (formatDoubleFixed
                            (daysDouble / 100, 2));
                        // Round to the nearest whole day
    return (int) Math.round (daysRounded * 100);
}

public static Date addDays (Date d1, int days) {

    Date d2 = new Date ();
    // Adds whole 24-hour spans of milliseconds, so across a local offset change the time of day
    // shifts by that change; days * 86400000L is computed in long, so large counts don't overflow
    // int.
    d2.setTime (d1.getTime() + (days * 86400000L) );
    return d2;
}

/**
<code>
addYears (Date fromDate, double years) returns a Date years later.
years must be a multiple of 0.25; half and quarter years are
computed from the 15th of the month and keep the original day.
Leap years are not taken into account.
</code>
*/

public static Date addYears (Date fromDate, double years) throws Exception {

    int year, month, day;

    // The fraction is read from years*10 and years*100 truncated to int: 2.0 gives 20, a whole
    // year; 1.5 gives 15, a half; 1.25 gives 12 and 125, a quarter; -0.5 gives -5, a half; 0.3
    // gives 3 and 30, none of these, and throws.
    if (((int) (years * 10) % 10) == 0) {       // whole year multiple

        year = fromDate.getYear () + (int) years;
        month = fromDate.getMonth ();
        day = fromDate.getDate ();
        }
    else if (((int) (years * 10) % 5) == 0) {       // half-year multiple

        // A half year first adds the whole years, then steps 183 days from the 15th of that month,
        // which always lands in the month six on whatever the month lengths; the original day of
        // month is put back afterwards.
        Date halfDate = addYears (fromDate, years - .5);
        Date d2 = addDays (
                  new Date (halfDate.getYear(), halfDate.getMonth(), 15),
                  183);
        year = d2.getYear ();
        month = d2.getMonth ();
        day = fromDate.getDate ();
        }
    else if (((int) (years * 100) % 25) == 0) {    // quarter-year multiple

        // Quarters recurse on years - 0.25, so 1.75 goes through 1.5 and then 1.0, and the 91 days
        // from the 15th land three months on.
        Date quarterDate = addYears (fromDate, years - .25);
        Date d2 = addDays (
                  new Date (quarterDate.getYear(), quarterDate.getMonth(), 15),
                  91);
        year = d2.getYear ();
        month = d2.getMonth ();
        day = fromDate.getDate ();
        }

    else {                                             // else fail

        System.err.println ("Years must be n x 0.25 in Ut.dateYearsLater()");
        throw new Exception
            ("Years must be n x 0.25 in Ut.dateYearsLater()");
        }
    // Date's constructor normalizes an out-of-range day, so day 31 carried into a 30-day month
    // rolls into the next month.
    return new Date (year, month, day);
    }

/**
@return a string comprising:
        yyyyMMdd HH:mm:ss
from a Java Date object
*/

public static String formatDateTime (Date d) {

    // getHours runs from 0 to 23, so the time is on a 24-hour clock.
    return formatYyyyMmDd (d) + " "
            + twoDigits (d.getHours()) + ":"
            + twoDigits (d.getMinutes()) + ":"
            + twoDigits (d.getSeconds());
    }

/**
@return yyyyMMddHHmmss for the current time, safe in a file name
*/

public static String timestampNow () {
    Date d = new Date ();
    return formatYyyyMmDd (d)
            + twoDigits (d.getHours())
            + twoDigits (d.getMinutes())
            + twoDigits (d.getSeconds());
    }

public static String formatDateDashed (Date d) {
    /* d-MMM-yy (eg. 1-Jan-97), month name taken from Date.toString() */
    StringTokenizer st = new StringTokenizer (d.toString());
    // Date.toString starts with the weekday and then the three-letter month, so the second token
    // is the month name; the day is not zero padded and the year keeps its last two digits.
    st.nextToken();
    String yyyy = String.valueOf (1900 + d.getYear());
    String yy = yyyy.substring (2);
    return (d.getDate()
            + "-" +
            st.nextToken()
            + "-"
            + yy);
        }

/**
converts java.util.Date to String, yyyyMMdd
*/

public static String formatYyyyMmDd (Date d) {
    return formatDateParts (d, true, false);
    }

/**
converts java.util.Date to String, yyyy M d
*/

public static String formatYyyyMmDdSpaced (Date d) {
    return formatDateParts (d, true, true);
    }

/**
converts java.util.Date to String, yyMMdd
*/

public static String formatYyMmDd (Date d) {
    return formatDateParts (d, false, false);
    }

/**
converts java.util.Date to String, yy M d
*/

public static String formatYyMmDdSpaced (Date d) {
    return formatDateParts (d, false, true);
    }

/**
@param withCenturyDigits boolean, if true, yyyy, else yy
*/

static String formatDateParts (Date d, boolean withCenturyDigits, boolean spaced) {
    // getYear counts from 1900, hence the addition; the yy forms keep the last two characters.
    // spaced drops zero padding: month 3 and day 5 give 0305 packed but 3 5 spaced.
    String year = String.valueOf (1900 + d.getYear());
    if (!withCenturyDigits) {
        year = year.substring (2);
        }
    String monthOfYear = String.valueOf (d.getMonth () + 1);
    if (!spaced && (monthOfYear.length() == 1)) {
        monthOfYear = "0" + monthOfYear;
        }
    String dayOfMonth = String.valueOf (d.getDate ());
    if (!spaced && (dayOfMonth.length() == 1)) {
        dayOfMonth = "0" + dayOfMonth;
        }
    if (spaced)
        return year + " " + monthOfYear + " " + dayOfMonth;
    return year + monthOfYear + dayOfMonth;
}

/**
Converts a String in yyMMdd format to a Java Date.
*/

public static Date parseYyMmDd (String S) {
    // Date's year argument counts from 1900, so two digits are already on that scale and adding
    // 100 moves 00 to 69 into the 2000s; short input throws StringIndexOutOfBoundsException and
    // non-digits NumberFormatException.
    int year = Integer.valueOf (S.substring (0, 2)).intValue();
    if (year < 70)   // two-digit years below 70 are taken as 20xx
        year += 100;
    // Date months are zero-based, hence monthOfYear-1 below; an out-of-range month or day rolls
    // over instead of failing.
    int monthOfYear = Integer.valueOf (S.substring (2, 4)).intValue();
    int dayOfMonth = Integer.valueOf (S.substring (4, 6)).intValue();
    return new Date (year, monthOfYear-1, dayOfMonth);
    }

/**
Converts a String in yyyyMMdd format to a Java Date.
*/

public static Date parseYyyyMmDd (String S) {
    int year = Integer.valueOf (S.substring (0, 4)).intValue();
    // Converts the four-digit year to Date's 1900-based count.
    year -= 1900;
    int monthOfYear = Integer.valueOf (S.substring (4, 6)).intValue();
    int dayOfMonth = Integer.valueOf (S.substring (6, 8)).intValue();
    return new Date (year, monthOfYear-1, dayOfMonth);
    }

/**
@return ddMMyyyy
*/

public static String formatDdMmYyyy (Date d) {
    return formatDayMonthYear (d, true, false);
    }

/**
d M yyyy
*/

public static String formatDdMmYyyySpaced (Date d) {
    return formatDayMonthYear (d, true, true);
    }

/**
ddMMyy
*/

public static String formatDdMmYy (Date d) {
    return formatDayMonthYear (d, false, false);
    }

/**
d M yy, separated by spaces
*/

public static String formatDdMmYySpaced (Date d) {
    return formatDayMonthYear (d, false, true);
    }

/**
@param withCenturyDigits boolean, if true, yyyy, else yy
@param spaced if true, parts are separated by spaces and not zero padded
*/

static String formatDayMonthYear (Date d, boolean withCenturyDigits, boolean spaced) {
    // Mirrors formatDateParts with the day first and the year last.
    String year = String.valueOf (1900 + d.getYear());
    if (!withCenturyDigits) {
        year = year.substring (2);
        }
    String monthOfYear = String.valueOf (d.getMonth () + 1);
    if (!spaced && (monthOfYear.length() == 1)) {
        monthOfYear = "0" + monthOfYear;
        }
    String dayOfMonth = String.valueOf (d.getDate ());
    if (!spaced && (dayOfMonth.length() == 1)) {
        dayOfMonth = "0" + dayOfMonth;
        }
    if (spaced)
        return dayOfMonth + " " + monthOfYear + " " + year;
    return dayOfMonth + monthOfYear + year;
    }

/**
 * Produces day, English month abbreviation, four-digit year and 24-hour time, each number but the
 * year zero padded to two digits.
 */
public static String formatDateAsctime (Date d) {
    String monthString = "";
    switch (d.getMonth () + 1) {
        case 1:
            monthString = "Jan";
            break;
        case 2:
            monthString = "Feb";
            break;
        case 3:
            monthString = "Mar";
            break;
        case 4:
            monthString = "Apr";
            break;
        case 5:
            monthString = "May";
            break;
        case 6:
            monthString = "Jun";
            break;
        case 7:
            monthString = "Jul";
            break;
        case 8:
            monthString = "Aug";
            break;
        case 9:
            monthString = "Sep";
            break;
        case 10:
            monthString = "Oct";
            break;
        case 11:
            monthString = "Nov";
            break;
        case 12:
            monthString = "Dec";
            break;
        }
    return twoDigits (d.getDate()) + " " + monthString + " "
            + twoDigits (1900 + d.getYear ()) + " "
            + twoDigits (d.getHours()) + ":"
            + twoDigits (d.getMinutes()) + ":"
            + twoDigits (d.getSeconds());
    }

/**
 * The cases are java.awt.Event constants. Key codes and event ids share the 1000 range, so
 * such a number maps to only one of the names it could stand for. Modifier masks match only
 * singly, so a combined mask such as 3 gives "Unknown Event".
 */
public static String eventTypeName (int eventType) {
    // Each match returns a new String holding the constant's qualified name, so callers must
    // compare results with equals; any value without a case falls through to Unknown Event.
    switch (eventType) {
        /* Modifiers */
        case Event.SHIFT_MASK:
            return new String ("Event.SHIFT_MASK");
        case Event.CTRL_MASK:
            return new String ("Event.CTRL_MASK");
        case Event.META_MASK:
            return new String ("Event.META_MASK");
        case Event.ALT_MASK:
            return new String ("Event.ALT_MASK");
        /* Window */
        case Event.WINDOW_DESTROY:
            return new String ("Event.WINDOW_DESTROY");
        case Event.WINDOW_EXPOSE:
            return new String ("Event.WINDOW_EXPOSE");
        case Event.WINDOW_ICONIFY:
            return new String ("Event.WINDOW_ICONIFY");
        case Event.WINDOW_DEICONIFY:
            return new String ("Event.WINDOW_DEICONIFY");
        case Event.WINDOW_MOVED:
            return new String ("Event.WINDOW_MOVED");
        /* Keyboard */
        case Event.KEY_PRESS:
            return new String ("Event.KEY_PRESS");
        case Event.KEY_RELEASE:
            return new String ("Event.KEY_RELEASE");
        case Event.KEY_ACTION:
            return new String ("Event.KEY_ACTION");
        case Event.KEY_ACTION_RELEASE:
            return new String ("Event.KEY_ACTION_RELEASE");
        /* Mouse */
        case Event.MOUSE_DOWN:
            return new String ("Event.MOUSE_DOWN");
        case Event.MOUSE_UP:
            return new String ("Event.MOUSE_UP");
        case Event.MOUSE_MOVE:
            return new String ("Event.MOUSE_MOVE");
        case Event.MOUSE_ENTER:
            return new String ("Event.MOUSE_ENTER");
        case Event.MOUSE_EXIT:
            return new String ("Event.MOUSE_EXIT");
        case Event.MOUSE_DRAG:
            return new String ("Event.MOUSE_DRAG");
        /* Scrollbars */
        case Event.SCROLL_LINE_UP:
            return new String ("Event.SCROLL_LINE_UP");
        case Event.SCROLL_LINE_DOWN:
            return new String ("Event.SCROLL_LINE_DOWN");
        case Event.SCROLL_PAGE_UP:
            return new String ("Event.SCROLL_PAGE_UP");
        case Event.SCROLL_PAGE_DOWN:
            return new String ("Event.SCROLL_PAGE_DOWN");
        case Event.SCROLL_ABSOLUTE:
            return new String ("Event.SCROLL_ABSOLUTE");
        /* Lists */
        case Event.LIST_SELECT:
            return new String ("Event.LIST_SELECT");
        case Event.LIST_DESELECT:
            return new String ("Event.LIST_DESELECT");
        /* Special keys and other events */
        case Event.HOME:
            return new String ("Event.HOME");
        case Event.ACTION_EVENT:
            return new String ("Event.ACTION_EVENT");
        case Event.LOAD_FILE:
            return new String ("Event.LOAD_FILE");
        case Event.PGDN:
            return new String ("Event.PGDN");
        case Event.GOT_FOCUS:
            return new String ("Event.GOT_FOCUS");
        case Event.DOWN:
            return new String ("Event.DOWN");
        case Event.LEFT:
            return new String ("Event.LEFT");
        case Event.RIGHT:
            return new String ("Event.RIGHT");
        case Event.F1:
            return new String ("Event.F1");
        case Event.F2:
            return new String ("Event.F2");
        case Event.F3:
            return new String ("Event.F3");
        case Event.F4:
            return new String ("Event.F4");
        case Event.F5:
            return new String ("Event.F5");
        case Event.F6:
            return new String ("Event.F6");
        case Event.F7:
            return new String ("Event.F7");
        case Event.F8:
            return new String ("Event.F8");
        case Event.F9:
            return new String ("Event.F9");
        case Event.F10:
            return new String ("Event.F10");
        case Event.F11:
            return new String ("Event.F11");
        case Event.F12:
            return new String ("Event.F12");
          }
    return new String ("Unknown Event");
    }

/**
Print useful information about the runtime environment on the given stream
*/

public static void printSystemInfo (PrintStream out) {
    // addr stays null when the local host can't be resolved, which skips the hostname line but
    // still reports memory.
    InetAddress addr = null;

    try {
        addr = InetAddress.getLocalHost();
    } catch (UnknownHostException exc) {
        out.println ("Can not determine host");
        }

    if (addr != null) {
        out.println ("hostname [" + addr.getHostName() + "] address [" + addr.toString() + "]");
        }
    Runtime rt = Runtime.getRuntime();
    // Requesting collection first lets the free figure include memory that collection reclaims; gc
    // is only a request, so the figure can still vary. Both figures are in bytes.
    rt.gc();
    long avail = rt.freeMemory();
    long total = rt.totalMemory();
    out.println ("Total Memory Available = " + total);
    out.println ("Free Memory Available  = " + avail);
    }

/**
 * The JIS and SJIS wrappers carry raw bytes in String chars: decoding expects one byte per char
 * and returns the decoded text, encoding returns the encoded bytes turned back into chars.
 */
public static String decodeJis (String s) {
    return new String (decodeBytes (s, "JIS"));
    }

public static String decodeSjis (String s) {
    return new String (decodeBytes (s, "SJIS"));
    }

public static String encodeJis (String s) {
    return new String (encodeString (s, "JIS"));
    }

public static String encodeSjis (String s) {
    return new String (encodeString (s, "SJIS"));
    }

static String decodeBytes (String s, String encoding) {
    // StringBufferInputStream yields the low eight bits of each char, so chars above 255 lose
    // their high byte; reading stops when readUnsignedByte throws at end of input, leaving i as
    // the number of bytes read.
    StringBufferInputStream sbis = new StringBufferInputStream (s);
    DataInputStream dis = new DataInputStream (sbis);
    byte[] ba = new byte[s.length() * 2];
    int i = 0;
    try {
        for (i = 0; ; i += 1) {
            ba[i] = (byte) dis.readUnsignedByte();
            }
        } catch (Exception e) {
    // end of input
    }
    try {
        // An unknown encoding name lands in the catch and yields an empty string.
        return new String (ba, 0, i, encoding);
            }
            catch (Exception e) {
        return new String ("");
    }
}

static String encodeString (String s, String encoding) {
    try {
        // getBytes throws UnsupportedEncodingException for an unknown charset name, which is
        // handled below by returning an empty string.
        byte b[] = s.getBytes (encoding);
        if (encoding.equalsIgnoreCase ("JIS")
            && (b.length > 3)
            && (b[b.length-3] == 27)
            && (b[b.length-2] == 40)
            && (b[b.length-1] == 66)) {
            /* drop the trailing ESC ( B escape sequence */
            return new String (b, 0, b.length-3);
            }
        // The bytes are rebuilt into a String with the platform default charset, so each char
        // stands for one encoded byte only where that charset maps bytes one to one.
        return new String (b, 0, b.length);
        }
    catch (UnsupportedEncodingException e) {
        System.err.println ("ERROR convertFromUni " + e);
        return new String ("");
    }
}
}
