package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the library. The String helpers are null-safe: a null text gives
 * null, false, 0 or -1 instead of throwing.
 */
public final class Util {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final char[] RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            .toCharArray();
    private static final Random RANDOM = new Random();

    private Util() {
    }

    /**
     * Null, "" and text of only whitespace count as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String emptyToNull(String value) {
        return isEmpty(value) ? null : value;
    }

    /**
     * Null-safe equality. Arrays compare element by element, and two BigDecimals by value, so 2.0
     * equals 2.00.
     */
    public static boolean equals(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        } else if (value1 == null || value2 == null) {
            return false;
        } else if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
            return ((BigDecimal) value1).compareTo((BigDecimal) value2) == 0;
        }
        return Arrays.deepEquals(new Object[] {value1}, new Object[] {value2});
    }

    /**
     * Returns -1, 0 or 1. Null sorts first, values of one class compare by their natural order,
     * numbers of different classes by value, and anything else by toString().
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object value1, Object value2) {
        if (value1 == value2) {
            return 0;
        } else if (value1 == null) {
            return -1;
        } else if (value2 == null) {
            return 1;
        } else if (value1 instanceof Comparable && value1.getClass().isInstance(value2)) {
            return Integer.signum(((Comparable) value1).compareTo(value2));
        } else if (value1 instanceof Number && value2 instanceof Number) {
            return toBigDecimal((Number) value1).compareTo(toBigDecimal((Number) value2));
        }
        return Integer.signum(value1.toString().compareTo(value2.toString()));
    }

    public static int compare(String str1, String str2, boolean ignoreCase) {
        if (str1 == null || str2 == null) {
            return compare(str1, str2);
        }
        return Integer.signum(ignoreCase ? str1.compareToIgnoreCase(str2) : str1.compareTo(str2));
    }

    /**
     * Wildcard match (see the four-argument form) of the whole text, case-sensitive.
     */
    public static boolean matches(String str, String pattern) {
        return matches(str, pattern, true, false);
    }

    /**
     * Wildcard match (see the four-argument form) of the whole text.
     */
    public static boolean matches(String str, String pattern, boolean ignoreCase) {
        return matches(str, pattern, true, ignoreCase);
    }

    /**
     * Matches the whole text. With dosFormat the pattern uses wildcards ({@code *} any run of
     * characters, {@code ?} one character, everything else literal); otherwise it is a regular
     * expression. A null text or pattern never matches.
     */
    public static boolean matches(String str, String pattern, boolean dosFormat, boolean ignoreCase) {
        if (str == null || pattern == null) {
            return false;
        }
        String regex = pattern;
        if (dosFormat) {
            StringBuilder sb = new StringBuilder();
            int start = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char ch = pattern.charAt(i);
                if (ch == '*' || ch == '?') {
                    if (i > start) {
                        sb.append(Pattern.quote(pattern.substring(start, i)));
                    }
                    sb.append(ch == '*' ? ".*" : ".");
                    start = i + 1;
                }
            }
            if (start < pattern.length()) {
                sb.append(Pattern.quote(pattern.substring(start)));
            }
            regex = sb.toString();
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex, flags).matcher(str).matches();
    }

    public static boolean contains(String text, String s) {
        return indexOf(text, s, false) >= 0;
    }

    public static boolean contains(String text, String s, boolean ignoreCase) {
        return indexOf(text, s, ignoreCase) >= 0;
    }

    /**
     * True when an element of the array equals the string.
     */
    public static boolean contains(String[] array, String s, boolean ignoreCase) {
        if (array != null) {
            for (String element : array) {
                if (ignoreCase ? element != null && element.equalsIgnoreCase(s) : equals(element, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int indexOf(String text, String s, boolean ignoreCase) {
        if (text == null || s == null) {
            return -1;
        } else if (!ignoreCase) {
            return text.indexOf(s);
        }
        for (int i = 0; i + s.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, s, 0, s.length())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean startsWith(String str1, String str2, boolean ignoreCase) {
        return str1 != null && str2 != null && str1.regionMatches(ignoreCase, 0, str2, 0, str2.length());
    }

    public static boolean startsWith(CharSequence str1, CharSequence str2) {
        return startsWith(str1, str2, 0);
    }

    /**
     * True when str2 occurs in str1 at startIndex.
     */
    public static boolean startsWith(CharSequence str1, CharSequence str2, int startIndex) {
        return str1 != null && str2 != null && startIndex >= 0
                && str1.toString().startsWith(str2.toString(), startIndex);
    }

    public static boolean endsWith(String str1, String str2, boolean ignoreCase) {
        return str1 != null && str2 != null
                && str1.regionMatches(ignoreCase, str1.length() - str2.length(), str2, 0, str2.length());
    }

    public static boolean endsWith(CharSequence str1, CharSequence str2) {
        return endsWith(str1 == null ? null : str1.toString(), str2 == null ? null : str2.toString(), false);
    }

    /**
     * Joins the elements with the separator; null elements print as "null" and a null array gives
     * null.
     */
    public static String arrayToString(Object[] array, String separator) {
        return join(array, separator);
    }

    public static String arrayToString(int[] array, String separator) {
        return join(array, separator);
    }

    public static String arrayToString(long[] array, String separator) {
        return join(array, separator);
    }

    public static String arrayToString(double[] array, String separator) {
        return join(array, separator);
    }

    public static String arrayToString(Collection<?> list, String separator) {
        return list == null ? null : join(list.toArray(), separator);
    }

    private static String join(Object array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Array.getLength(array); i++) {
            sb.append(i == 0 ? "" : separator).append(Array.get(array, i));
        }
        return sb.toString();
    }

    /**
     * Prepends ch until the value is length characters long; a longer value is returned as is.
     */
    public static String padLeft(String value, int length, char ch) {
        if (value == null || value.length() >= length) {
            return value;
        }
        return repeat(String.valueOf(ch), length - value.length()) + value;
    }

    public static String padRight(String value, int length, char ch) {
        if (value == null || value.length() >= length) {
            return value;
        }
        return value + repeat(String.valueOf(ch), length - value.length());
    }

    /**
     * Removes leading whitespace.
     */
    public static String trimLeft(String value) {
        if (value == null) {
            return null;
        }
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        return value.substring(i);
    }

    public static String trimRight(String value) {
        if (value == null) {
            return null;
        }
        int i = value.length();
        while (i > 0 && Character.isWhitespace(value.charAt(i - 1))) {
            i--;
        }
        return value.substring(0, i);
    }

    /**
     * Removes leading occurrences of ch.
     */
    public static String trimLeft(String value, char ch) {
        if (value == null) {
            return null;
        }
        int i = 0;
        while (i < value.length() && value.charAt(i) == ch) {
            i++;
        }
        return value.substring(i);
    }

    public static String trimRight(String value, char ch) {
        if (value == null) {
            return null;
        }
        int i = value.length();
        while (i > 0 && value.charAt(i - 1) == ch) {
            i--;
        }
        return value.substring(0, i);
    }

    public static String repeat(String str, int times) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Like String.substring(from, to), but indexes past either end are moved to that end, so it
     * never throws.
     */
    public static String substring(String text, int from, int to) {
        if (text == null) {
            return null;
        }
        from = Math.max(0, Math.min(from, text.length()));
        to = Math.max(from, Math.min(to, text.length()));
        return text.substring(from, to);
    }

    /**
     * The first length characters (the whole text if shorter).
     */
    public static String left(String text, int length) {
        return substring(text, 0, length);
    }

    /**
     * The last length characters (the whole text if shorter).
     */
    public static String right(String text, int length) {
        return text == null ? null : substring(text, text.length() - Math.max(0, length), text.length());
    }

    public static int getCharacterCount(String str, char ch) {
        int count = 0;
        for (int i = 0; str != null && i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    public static boolean isOneOf(int value, int... expected) {
        for (int i = 0; expected != null && i < expected.length; i++) {
            if (expected[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Numbers of different classes match by value, e.g. Integer 4 is one of Long 4. */
    public static boolean isOneOf(Object value, Object... expected) {
        for (int i = 0; expected != null && i < expected.length; i++) {
            Object other = expected[i];
            if (value instanceof Number && other instanceof Number ? compare(value, other) == 0 : equals(value, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact for integer types; a double or float is taken through its decimal string, so 0.1
     * becomes 0.1 and not the nearest binary fraction.
     */
    public static BigDecimal toBigDecimal(Number value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        } else if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(value.doubleValue());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(value.longValue());
        }
        return new BigDecimal(value.toString());
    }

    /**
     * Fractions are dropped (truncated toward zero).
     */
    public static BigInteger toBigInteger(Number value) {
        if (value == null || value instanceof BigInteger) {
            return (BigInteger) value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigInteger.valueOf(value.longValue());
        }
        return toBigDecimal(value).toBigInteger();
    }

    /**
     * Random letters and digits.
     */
    public static String getRandomString(int length) {
        char[] chars = new char[Math.max(0, length)];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = RANDOM_CHARS[RANDOM.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }

    /**
     * Spreadsheet column name of a 1-based column number: 1 is "A", 26 "Z", 27 "AA".
     */
    public static String intToColumnName(int value) {
        StringBuilder sb = new StringBuilder();
        for (int n = value; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }

    /**
     * The 1-based column number of a spreadsheet column name, in either case ("AA" is 27).
     */
    public static int columnNameToInt(String value) {
        int n = 0;
        for (int i = 0; value != null && i < value.length(); i++) {
            n = n * 26 + (Character.toUpperCase(value.charAt(i)) - 'A' + 1);
        }
        return n;
    }

    /**
     * Names match when equal ignoring case.
     */
    public static boolean namesMatch(String name1, String name2) {
        return name1 == null ? name2 == null : name1.equalsIgnoreCase(name2);
    }

    /**
     * Reads an X.509-encoded (DER) public key from the stream, which is closed afterwards.
     */
    public static PublicKey getPublicKey(String algorithm, InputStream inputStream) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = inputStream.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(bytes.toByteArray()));
        } finally {
            inputStream.close();
        }
    }

    /**
     * Opens the endpoint; null is skipped.
     */
    public static void open(DataEndpoint endpoint) throws DataException {
        if (endpoint != null) {
            endpoint.open();
        }
    }

    /**
     * Closes the endpoint; null is skipped.
     */
    public static void close(DataEndpoint endpoint) throws DataException {
        if (endpoint != null) {
            endpoint.close();
        }
    }

    /**
     * Opens the endpoints in argument order; null entries are skipped.
     */
    public static void openAll(DataEndpoint... endpoints) throws DataException {
        for (DataEndpoint endpoint : endpoints) {
            open(endpoint);
        }
    }

    /**
     * Closes the endpoints in argument order, each even when an earlier one fails; the first
     * failure is thrown afterwards.
     */
    public static void closeAll(DataEndpoint... endpoints) throws DataException {
        DataException failure = null;
        for (DataEndpoint endpoint : endpoints) {
            try {
                close(endpoint);
            } catch (Throwable e) {
                if (failure == null) {
                    failure = DataException.wrap(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
