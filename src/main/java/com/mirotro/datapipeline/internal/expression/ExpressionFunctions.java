/*
 * Static functions for an expression language, grouped by their Tags annotation into logical,
 * security, date and time, conversion, string and math helpers. Each method is stateless and
 * independent, and many simply forward to Util. nullif and decode compare values through this
 * class's equals. sha256 and sha512 turn their digest into text through bytesToHex. The date
 * methods read fields through a fresh default Calendar, so their results follow the JVM's default
 * time zone and locale. The to* converters return null for null or blank input, while the
 * one-argument parse* methods pass input straight to the JDK parsers.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ExpressionFunctions {

  /**
   * Upper-case hex digits indexed by nibble value 0 to 15, so bytesToHex always produces
   * upper-case text.
   */
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Both results are plain arguments, so the caller has already evaluated both before the call;
   * only the choice between them depends on condition.
   */
  @Tags({Tag.LOGICAL})
  public static Object iif(boolean condition, Object trueResult, Object falseResult) {
    if (condition) {
      return trueResult;
    } else {
      return falseResult;
    }
  }

  /**
   * When both values are numbers, the pair is replaced by the two values held by the operators
   * object that NumericOperators.lookup returns, and only then compared. A number paired with a
   * non-number, or any other types, go to Util.equals unchanged.
   */
  @Tags({Tag.LOGICAL})
  public static boolean equals(Object value1, Object value2) {
    if (value1 instanceof Number && value2 instanceof Number) {
      NumericOperators operators = NumericOperators.lookup((Number) value1, (Number) value2);
      value1 = operators.getValue1();
      value2 = operators.getValue2();
    }

    return Util.equals(value1, value2);
  }

  /**
   * Returns null when the two values are equal by the equals above, otherwise the first value
   * unchanged; for example nullif(0, 0) gives null and nullif(5, 0) gives 5.
   */
  @Tags({Tag.LOGICAL})
  public static Object nullif(Object value1, Object value2) {
    return equals(value1, value2) ? null : value1;
  }

  /**
   * Scans left to right and returns the first non-null argument; a null array, no arguments or
   * all-null arguments give null.
   */
  @Tags({Tag.LOGICAL})
  public static Object coalesce(Object... values) {
    if (values != null) {
      for (Object value : values) {
        if (value != null) {
          return value;
        }
      }
    }
    return null;
  }

  /**
   * The first search/result pair is passed separately and checked first; the rest alternate
   * search, result, and an odd trailing element acts as the default. For decode(3, 1, "a", 2, "b",
   * 3, "c", "z") the first search fails, then pairs (2, "b") and (3, "c") are tried and "c" is
   * returned; with value 9 nothing matches and "z" is returned.
   */
  @Tags({Tag.LOGICAL})
  public static Object decode(Object value, Object search, Object result, Object... searchResultPairs) {
    if (equals(value, search)) {
      return result;
    } else if (searchResultPairs == null || searchResultPairs.length == 0) {
      return null;
    } else {
      // Integer division drops an odd trailing element from the pair loop so it can serve as the
      // default; five extra elements give two pairs.
      int length = searchResultPairs.length / 2;
      for (int i = 0; i < length; i++) {
        // i << 1 is 2 * i, the index of the i-th search value; the next index holds its result.
        Object searchAt = searchResultPairs[(i << 1)];
        Object resultAt = searchResultPairs[(i << 1) + 1];
        if (equals(value, searchAt)) {
          return resultAt;
        }
      }

      // An odd count means one element was left outside the pairs, and it is returned as the
      // fallback when no search matched.
      if (searchResultPairs.length % 2 == 1) {
        return searchResultPairs[searchResultPairs.length - 1];
      }

      return null;
    }
  }

  /**
   * Joins String.valueOf of every argument with no separator, so a null argument contributes the
   * text "null" and ("ab", "c") hashes the same as ("a", "bc"). The UTF-8 bytes are hashed and the
   * 32-byte digest comes back as 64 upper-case hex characters.
   */
  @Tags({Tag.SECURITY})
  public static String sha256(Object... values) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    String str = "";
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        str += String.valueOf(values[i]);
      }
    }

    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] digest = md.digest(str.getBytes("UTF-8"));
    return bytesToHex(digest);
  }

  /**
   * Builds its input exactly as sha256 does, but the 64-byte digest comes back as 128 upper-case
   * hex characters.
   */
  @Tags({Tag.SECURITY})
  public static String sha512(Object... values) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    String str = "";
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        str += String.valueOf(values[i]);
      }
    }

    MessageDigest md = MessageDigest.getInstance("SHA-512");
    byte[] digest = md.digest(str.getBytes("UTF-8"));
    return bytesToHex(digest);
  }

  @Tags({Tag.LOGICAL})
  public static boolean isOneOf(int value, int... expected) {
    return Util.isOneOf(value, expected);
  }

  @Tags({Tag.LOGICAL})
  public static Object isOneOf(Object value, Object... expected) {
    return Util.isOneOf(value, expected);
  }

  @Tags({Tag.LOGICAL})
  public static int compare(Object v1, Object v2) {
    return Util.compare(v1, v2);
  }

  /**
   * Returns a new Date for the current instant at millisecond precision.
   */
  @Tags({Tag.DATETIME})
  public static Date now() {
    return new Date();
  }

  /**
   * A java.sql.Date comes back as the same object. Any other Date has its hour, minute, second and
   * millisecond cleared in the default time zone, so a value at 15:42 local time becomes 00:00
   * local time of the same day.
   */
  @Tags({Tag.CONVERSION, Tag.DATETIME})
  public static java.sql.Date toDate(Date date) {
    if (date == null) {
      return null;
    } else if (date instanceof java.sql.Date) {
      return (java.sql.Date) date;
    }

    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return new java.sql.Date(c.getTimeInMillis());
  }

  /**
   * A Time comes back as the same object. For any other Date the hour, minute, second and
   * millisecond are kept and only the calendar date is replaced.
   */
  @Tags({Tag.CONVERSION, Tag.DATETIME})
  public static Time toTime(Date date) {
    if (date == null) {
      return null;
    } else if (date instanceof Time) {
      return (Time) date;
    }

    // The date part becomes 1 January 1970 in the default time zone, the day java.sql.Time values
    // carry, so the result equals Time.valueOf of the same time of day.
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.YEAR, 1970);
    c.set(Calendar.MONTH, Calendar.JANUARY);
    c.set(Calendar.DATE, 1);
    return new Time(c.getTimeInMillis());
  }

  /**
   * Only an object of exactly class Date is returned as is. A subclass such as java.sql.Date, Time
   * or Timestamp is copied into a plain Date with the same getTime value.
   */
  @Tags({Tag.CONVERSION, Tag.DATETIME})
  public static Date toDatetime(Date date) {
    if (date == null) {
      return null;
    } else if (date.getClass() == Date.class) {
      return date;
    }

    return new Date(date.getTime());
  }

  /**
   * Returns null when Util.isEmpty reports the text empty. A new SimpleDateFormat is built on each
   * call because that class is not thread-safe. Any failure, from a bad pattern or unparseable
   * text, is rethrown as a DataException carrying the value and the pattern.
   */
  @Tags({Tag.CONVERSION, Tag.DATETIME, Tag.STRING})
  public static Date parseDate(String value, String pattern) {
    if (Util.isEmpty(value)) {
      return null;
    }

    try {
      SimpleDateFormat formatter = new SimpleDateFormat(pattern);
      return formatter.parse(value);
    } catch (Throwable t) {
      throw DataException.wrap(t).set("value", value).set("pattern", pattern);
    }
  }

  /**
   * A null date gives null. Otherwise formatting uses a fresh SimpleDateFormat in the default
   * locale and time zone, and failures are wrapped with the date and the pattern.
   */
  @Tags({Tag.CONVERSION, Tag.DATETIME, Tag.STRING})
  public static String formatDate(Date date, String pattern) {
    if (date == null) {
      return null;
    }

    try {
      SimpleDateFormat formatter = new SimpleDateFormat(pattern);
      return formatter.format(date);
    } catch (Throwable t) {
      throw DataException.wrap(t).set("date", date).set("pattern", pattern);
    }
  }

  /**
   * A Number is widened with doubleValue. Any other object is converted through its trimmed
   * toString, so " 2.5 " gives 2.5; blank text gives null. Malformed text makes Double.parseDouble
   * throw NumberFormatException, which is not wrapped.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC})
  public static Double toDouble(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }

    final String str = value.toString().trim();
    if (Util.isEmpty(str)) {
      return null;
    } else {
      return Double.parseDouble(str);
    }
  }

  /**
   * A Number is narrowed with longValue, so 2.9 becomes 2, but the text "2.9" is rejected by
   * Long.parseLong. Blank text gives null.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC})
  public static Long toLong(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      return ((Number) value).longValue();
    }

    final String str = value.toString().trim();
    if (Util.isEmpty(str)) {
      return null;
    } else {
      return Long.parseLong(str);
    }
  }

  /**
   * A Number goes through intValue, so a long outside the int range keeps only its low 32 bits.
   * Text must be a plain decimal integer after trimming.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC})
  public static Integer toInt(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      return ((Number) value).intValue();
    }

    final String str = value.toString().trim();
    if (Util.isEmpty(str)) {
      return null;
    } else {
      return Integer.parseInt(str);
    }
  }

  /**
   * A Number is converted by Util.toBigDecimal. Text is trimmed and parsed by the BigDecimal
   * constructor, which accepts forms such as "1.5E3"; blank text gives null.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC})
  public static BigDecimal toBigDecimal(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      return Util.toBigDecimal((Number) value);
    }

    final String str = value.toString().trim();
    if (Util.isEmpty(str)) {
      return null;
    } else {
      return new BigDecimal(str);
    }
  }

  /**
   * A Number is converted by Util.toBigInteger. Trimmed text must be an integer in base 10, and
   * blank text gives null.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC})
  public static BigInteger toBigInteger(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      return Util.toBigInteger((Number) value);
    }

    final String str = value.toString().trim();
    if (Util.isEmpty(str)) {
      return null;
    } else {
      return new BigInteger(str);
    }
  }

  /**
   * Unlike toInt, there is no trimming and no null result: surrounding spaces, blank text and null
   * all make the parser throw.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static int parseInt(String value) {
    return Integer.parseInt(value);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static long parseLong(String value) {
    return Long.parseLong(value);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static double parseDouble(String value) {
    return Double.parseDouble(value);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static BigDecimal parseBigDecimal(String value) {
    return new BigDecimal(value);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static BigInteger parseBigInteger(String value) {
    return new BigInteger(value);
  }

  /**
   * DecimalFormat.parse reads a leading number in the default locale's symbols, and longValue
   * drops any fraction. With "#,##0" in a locale that groups with commas, "1,234" gives 1234.
   * Unparseable text and bad patterns are wrapped into a DataException.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static long parseLong(String value, String pattern) {
    try {
      DecimalFormat formatter = new DecimalFormat(pattern);
      return formatter.parse(value).longValue();
    } catch (Throwable t) {
      throw DataException.wrap(t).set("number", value).set("pattern", pattern);
    }
  }

  /**
   * Same parsing as the long variant, but the parsed Number is returned through doubleValue, so
   * fractions are kept.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static double parseDouble(String value, String pattern) {
    try {
      DecimalFormat formatter = new DecimalFormat(pattern);
      return formatter.parse(value).doubleValue();
    } catch (Throwable t) {
      throw DataException.wrap(t).set("number", value).set("pattern", pattern);
    }
  }

  /**
   * Gives true only for "true" in any letter case; any other text, and null, give false.
   */
  @Tags({Tag.CONVERSION, Tag.LOGICAL, Tag.STRING})
  public static boolean parseBoolean(String value) {
    return Boolean.parseBoolean(value);
  }

  /**
   * A null number gives null. With "#,##0.00", 1234.5 formats as "1,234.50" in a locale using a
   * comma for grouping and a point for decimals. An illegal pattern is wrapped into a
   * DataException.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static String formatDouble(Double number, String pattern) {
    if (number == null) {
      return null;
    }

    try {
      DecimalFormat formatter = new DecimalFormat(pattern);
      return formatter.format(number);
    } catch (Throwable t) {
      throw DataException.wrap(t).set("number", number).set("pattern", pattern);
    }
  }

  /**
   * Same as formatDouble, but for whole numbers, so a pattern with decimal places pads with zeros.
   */
  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static String formatLong(Long number, String pattern) {
    if (number == null) {
      return null;
    }

    try {
      DecimalFormat formatter = new DecimalFormat(pattern);
      return formatter.format(number);
    } catch (Throwable t) {
      throw DataException.wrap(t).set("number", number).set("pattern", pattern);
    }
  }

  /**
   * Null counts as length 0. Any other object is measured through toString in UTF-16 chars, so 123
   * has length 3.
   */
  @Tags({Tag.STRING})
  public static int length(Object value) {
    if (value == null) {
      return 0;
    } else {
      return value.toString().length();
    }
  }

  /**
   * Null stays null; case mapping uses the default locale.
   */
  @Tags({Tag.STRING})
  public static String toUpperCase(Object value) {
    if (value == null) {
      return null;
    } else {
      return value.toString().toUpperCase();
    }
  }

  /**
   * Null stays null; case mapping uses the default locale.
   */
  @Tags({Tag.STRING})
  public static String toLowerCase(Object value) {
    if (value == null) {
      return null;
    } else {
      return value.toString().toLowerCase();
    }
  }

  @Tags({Tag.STRING})
  public static String getRandomString(int length) {
    return Util.getRandomString(length);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static String intToColumnName(int value) {
    return Util.intToColumnName(value);
  }

  @Tags({Tag.CONVERSION, Tag.NUMERIC, Tag.STRING})
  public static int columnNameToInt(String value) {
    return Util.columnNameToInt(value);
  }

  /**
   * Each byte becomes two characters, high nibble first, so the output is twice the input length.
   * The byte -1 gives "FF" and 0x0A gives "0A". A null array throws NullPointerException.
   */
  @Tags({Tag.CONVERSION, Tag.STRING})
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length << 1];
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF turns the signed byte into 0 to 255 so a negative byte does not produce
      // a negative index.
      int v = bytes[i] & 0xFF;
      hexChars[i << 1] = HEX_DIGITS[v >>> 4];
      hexChars[(i << 1) + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  @Tags({Tag.STRING})
  public static boolean isEmpty(String value) {
    return Util.isEmpty(value);
  }

  @Tags({Tag.STRING})
  public static boolean isNotEmpty(String value) {
    return Util.isNotEmpty(value);
  }

  @Tags({Tag.STRING, Tag.LOGICAL})
  public static int compare(String str1, String str2, boolean ignoreCase) {
    return Util.compare(str1, str2, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static boolean startsWith(String str1, String str2, boolean ignoreCase) {
    return Util.startsWith(str1, str2, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static boolean startsWith(CharSequence str1, CharSequence str2) {
    return Util.startsWith(str1, str2);
  }

  @Tags({Tag.STRING})
  public static boolean startsWith(CharSequence str1, CharSequence str2, int startIndex) {
    return Util.startsWith(str1, str2, startIndex);
  }

  @Tags({Tag.STRING})
  public static boolean endsWith(String str1, String str2, boolean ignoreCase) {
    return Util.endsWith(str1, str2, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static boolean endsWith(CharSequence str1, CharSequence str2) {
    return Util.endsWith(str1, str2);
  }

  @Tags({Tag.STRING, Tag.LOGICAL})
  public static boolean matches(String str, String pattern, boolean dosFormat, boolean ignoreCase) {
    return Util.matches(str, pattern, dosFormat, ignoreCase);
  }

  @Tags({Tag.STRING, Tag.LOGICAL})
  public static boolean matches(String str, String pattern, boolean ignoreCase) {
    return Util.matches(str, pattern, ignoreCase);
  }

  @Tags({Tag.STRING, Tag.LOGICAL})
  public static boolean matches(String str, String pattern) {
    return Util.matches(str, pattern);
  }

  @Tags({Tag.STRING})
  public static boolean contains(String text, String str) {
    return Util.contains(text, str);
  }

  @Tags({Tag.STRING})
  public static boolean contains(String text, String str, boolean ignoreCase) {
    return Util.contains(text, str, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static boolean contains(String[] array, String str, boolean ignoreCase) {
    return Util.contains(array, str, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static int indexOf(String text, String str, boolean ignoreCase) {
    return Util.indexOf(text, str, ignoreCase);
  }

  @Tags({Tag.STRING})
  public static String arrayToString(Object[] array, String separator) {
    return Util.arrayToString(array, separator);
  }

  @Tags({Tag.STRING})
  public static String arrayToString(int[] array, String separator) {
    return Util.arrayToString(array, separator);
  }

  @Tags({Tag.STRING})
  public static String arrayToString(long[] array, String separator) {
    return Util.arrayToString(array, separator);
  }

  @Tags({Tag.STRING})
  public static String arrayToString(double[] array, String separator) {
    return Util.arrayToString(array, separator);
  }

  @Tags({Tag.STRING})
  public static String arrayToString(List<?> list, String separator) {
    return Util.arrayToString(list, separator);
  }

  @Tags({Tag.STRING})
  public static int getCharacterCount(String str, char ch) {
    return Util.getCharacterCount(str, ch);
  }

  @Tags({Tag.STRING})
  public static String padLeft(String value, int length, char ch) {
    return Util.padLeft(value, length, ch);
  }

  @Tags({Tag.STRING})
  public static String padRight(String value, int length, char ch) {
    return Util.padRight(value, length, ch);
  }

  @Tags({Tag.STRING})
  public static String trimLeft(String value) {
    return Util.trimLeft(value);
  }

  @Tags({Tag.STRING})
  public static String trimRight(String value) {
    return Util.trimRight(value);
  }

  @Tags({Tag.STRING})
  public static String trimLeft(String value, char cs) {
    return Util.trimLeft(value, cs);
  }

  @Tags({Tag.STRING})
  public static String trimRight(String value, char cs) {
    return Util.trimRight(value, cs);
  }

  @Tags({Tag.STRING})
  public static String repeat(String str, int times) {
    return Util.repeat(str, times);
  }

  @Tags({Tag.STRING})
  public static String substring(String text, int from, int to) {
    return Util.substring(text, from, to);
  }

  @Tags({Tag.STRING})
  public static String left(String text, int length) {
    return Util.left(text, length);
  }

  @Tags({Tag.STRING})
  public static String right(String text, int length) {
    return Util.right(text, length);
  }

  @Tags({Tag.STRING})
  public static String emptyToNull(String value) {
    return Util.emptyToNull(value);
  }

  @Tags({Tag.MATH})
  public static int abs(int value) {
    return Math.abs(value);
  }

  @Tags({Tag.MATH})
  public static long abs(long value) {
    return Math.abs(value);
  }

  @Tags({Tag.MATH})
  public static double abs(double value) {
    return Math.abs(value);
  }

  /**
   * Null input gives null instead of throwing.
   */
  @Tags({Tag.MATH})
  public static BigInteger abs(BigInteger value) {
    return value == null ? null : value.abs();
  }

  @Tags({Tag.MATH})
  public static BigDecimal abs(BigDecimal value) {
    return value == null ? null : value.abs();
  }

  /**
   * The first value is required, so at least one argument always exists. A null varargs array
   * returns it unchanged.
   */
  @Tags({Tag.MATH})
  public static int max(int value1, int... values) {
    int max = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        max = Math.max(max, values[i]);
      }
    }
    return max;
  }

  @Tags({Tag.MATH})
  public static long max(long value1, long... values) {
    long max = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        max = Math.max(max, values[i]);
      }
    }
    return max;
  }

  @Tags({Tag.MATH})
  public static double max(double value1, double... values) {
    double max = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        max = Math.max(max, values[i]);
      }
    }
    return max;
  }

  /**
   * Nulls are skipped. While the running maximum is null it takes the next element as is, so
   * max(null, 3, null, 5) gives 5, and the result is null only when every input is null.
   * BigDecimal.max compares by value, and between equal values such as 2.0 and 2.00 it keeps the
   * one found first.
   */
  @Tags({Tag.MATH})
  public static BigDecimal max(BigDecimal value1, BigDecimal... values) {
    BigDecimal max = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (max == null) {
          max = values[i];
        } else if (values[i] != null) {
          max = max.max(values[i]);
        }
      }
    }
    return max;
  }

  /**
   * Same null handling as the BigDecimal version: nulls are skipped and the result is null only
   * when all inputs are null.
   */
  @Tags({Tag.MATH})
  public static BigInteger max(BigInteger value1, BigInteger... values) {
    BigInteger max = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (max == null) {
          max = values[i];
        } else if (values[i] != null) {
          max = max.max(values[i]);
        }
      }
    }
    return max;
  }

  /**
   * The first value is required, and a null varargs array returns it unchanged.
   */
  @Tags({Tag.MATH})
  public static int min(int value1, int... values) {
    int min = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        min = Math.min(min, values[i]);
      }
    }
    return min;
  }

  @Tags({Tag.MATH})
  public static long min(long value1, long... values) {
    long min = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        min = Math.min(min, values[i]);
      }
    }
    return min;
  }

  @Tags({Tag.MATH})
  public static double min(double value1, double... values) {
    double min = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        min = Math.min(min, values[i]);
      }
    }
    return min;
  }

  /**
   * Nulls are skipped as in max; min(null, 7, 4) gives 4, and of equal values the one found first
   * is kept.
   */
  @Tags({Tag.MATH})
  public static BigDecimal min(BigDecimal value1, BigDecimal... values) {
    BigDecimal min = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (min == null) {
          min = values[i];
        } else if (values[i] != null) {
          min = min.min(values[i]);
        }
      }
    }
    return min;
  }

  @Tags({Tag.MATH})
  public static BigInteger min(BigInteger value1, BigInteger... values) {
    BigInteger min = value1;
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (min == null) {
          min = values[i];
        } else if (values[i] != null) {
          min = min.min(values[i]);
        }
      }
    }
    return min;
  }

  /**
   * Fields are read in the default time zone, so the same instant can fall in a different year in
   * another zone.
   */
  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer year(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.YEAR);
    }
  }

  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer dayOfMonth(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.DAY_OF_MONTH);
    }
  }

  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer dayOfYear(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.DAY_OF_YEAR);
    }
  }

  /**
   * The Calendar week number minus one, so the first week of the year is 0. How weeks are numbered
   * follows the default locale's first day of the week and minimal days in the first week.
   */
  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer weekOfYear(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.WEEK_OF_YEAR) - 1;
    }
  }

  /**
   * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for Sunday
   * through 6 for Saturday.
   */
  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer dayOfWeek(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      c.setFirstDayOfWeek(Calendar.SUNDAY);
      return c.get(Calendar.DAY_OF_WEEK) - 1;
    }
  }

  /**
   * Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December.
   */
  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer month(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.MONTH) + 1;
    }
  }

  /**
   * Hour of day from 0 to 23 in the default time zone.
   */
  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer hour(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.HOUR_OF_DAY);
    }
  }

  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer minute(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.MINUTE);
    }
  }

  @Tags({Tag.DATETIME, Tag.CONVERSION})
  public static Integer second(Date date) {
    if (date == null) {
      return null;
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.SECOND);
    }
  }

  /**
   * A negative argument gives NaN rather than an exception.
   */
  @Tags({Tag.MATH})
  public static double sqrt(double value) {
    return Math.sqrt(value);
  }

  @Tags({Tag.MATH})
  public static double sin(double value) {
    return Math.sin(value);
  }

  @Tags({Tag.MATH})
  public static double cos(double value) {
    return Math.cos(value);
  }

  @Tags({Tag.MATH})
  public static double tan(double value) {
    return Math.tan(value);
  }

  @Tags({Tag.MATH})
  public static double asin(double value) {
    return Math.asin(value);
  }

  @Tags({Tag.MATH})
  public static double acos(double value) {
    return Math.acos(value);
  }

  @Tags({Tag.MATH})
  public static double atan(double value) {
    return Math.atan(value);
  }

  @Tags({Tag.MATH})
  public static double toRadians(double value) {
    return Math.toRadians(value);
  }

  @Tags({Tag.MATH})
  public static double toDegrees(double value) {
    return Math.toDegrees(value);
  }

  /**
   * Natural logarithm; zero gives negative infinity and a negative argument gives NaN.
   */
  @Tags({Tag.MATH})
  public static double log(double value) {
    return Math.log(value);
  }

  @Tags({Tag.MATH})
  public static double log10(double value) {
    return Math.log10(value);
  }

  @Tags({Tag.MATH})
  public static double cbrt(double value) {
    return Math.cbrt(value);
  }

  @Tags({Tag.MATH})
  public static double ceil(double value) {
    return Math.ceil(value);
  }

  @Tags({Tag.MATH})
  public static double floor(double value) {
    return Math.floor(value);
  }

  /**
   * Rounds to the nearest whole value, with ties going to the even neighbour, so 2.5 gives 2.0 and
   * 3.5 gives 4.0.
   */
  @Tags({Tag.MATH})
  public static double rint(double value) {
    return Math.rint(value);
  }

  /**
   * Ties round up toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
   */
  @Tags({Tag.MATH})
  public static long round(double value) {
    return Math.round(value);
  }

  @Tags({Tag.MATH})
  public static double random() {
    return Math.random();
  }

  @Tags({Tag.MATH})
  public static double sinh(double value) {
    return Math.sinh(value);
  }

  @Tags({Tag.MATH})
  public static double cosh(double value) {
    return Math.cosh(value);
  }

  @Tags({Tag.MATH})
  public static double tanh(double value) {
    return Math.tanh(value);
  }

  @Tags({Tag.MATH})
  public static double hypot(double x, double y) {
    return Math.hypot(x, y);
  }

  /**
   * Math.signum has no int overload, so the argument is widened to a floating type and the result
   * cast back, always -1, 0 or 1.
   */
  @Tags({Tag.MATH})
  public static int signum(int value) {
    return (int) Math.signum(value);
  }

  @Tags({Tag.MATH})
  public static long signum(long value) {
    return (long) Math.signum(value);
  }

  @Tags({Tag.MATH})
  public static double signum(double value) {
    return Math.signum(value);
  }

  /**
   * Null gives null; otherwise -1, 0 or 1.
   */
  @Tags({Tag.MATH})
  public static Integer signum(BigInteger value) {
    return value == null ? null : value.signum();
  }

  @Tags({Tag.MATH})
  public static Integer signum(BigDecimal value) {
    return value == null ? null : value.signum();
  }

  /**
   * A null delimiter acts as the empty string. No values, or a null array, gives null rather than
   * an empty string, and null elements are joined as the text "null".
   */
  @Tags({Tag.STRING})
  public static String join(String delimiter, String... values) {
    if (delimiter == null) {
      delimiter = "";
    }
    if (values == null || values.length == 0) {
      return null;
    }
    return String.join(delimiter, values);
  }

  /**
   * StringBuilder.reverse keeps surrogate pairs together, so characters outside the basic plane
   * stay intact.
   */
  @Tags({Tag.STRING})
  public static String reverse(String str) {
    if (str == null) {
      return null;
    }
    return new StringBuilder(str).reverse().toString();
  }

  /**
   * The limit follows String.split: negative keeps trailing empty strings, zero drops them, and
   * positive caps the number of parts. split("a,b,,", ",", -1) gives four elements, the last two
   * empty.
   */
  @Tags({Tag.STRING})
  public static String[] split(String str, String regex, int limit) {
    if (str == null || regex == null) {
      return null;
    }
    return str.split(regex, limit);
  }

  /**
   * Trailing empty strings are dropped, so "a,b,," split on "," gives just "a" and "b"; a null
   * string or regex gives null.
   */
  @Tags({Tag.STRING})
  public static String[] split(String str, String regex) {
    if (str == null || regex == null) {
      return null;
    }
    return str.split(regex);
  }

  /**
   * The regex must match the whole string, so "abc" against "b" is false; null for either argument
   * gives false.
   */
  @Tags({Tag.STRING})
  public static boolean matchesRegex(String str, String regex) {
    if (str == null || regex == null) {
      return false;
    }
    return str.matches(regex);
  }

}
