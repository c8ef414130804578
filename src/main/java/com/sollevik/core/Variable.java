/*
 * Wraps one value of a fixed set of primitive, string or date types together with a byte tag
 * saying which kind it holds, and converts that value on demand to any of those types. Each typed
 * constructor sets the tag and boxes the value, and because both fields are private with no
 * setters, a Variable does not change after construction. Each asX accessor switches on the tag,
 * casts the stored object back to its boxed class and passes it to an overloaded private toX
 * helper picked by that class. The plain accessors fall back to zero, false, an empty string or
 * the epoch date when the value is absent or cannot be converted. The OrNull accessors instead
 * return null for the null tag, for blank strings and, in the numeric ones, for strings that fail
 * to parse.
 */
package com.sollevik.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Variable {

	/**
	 * Shared instance holding the null tag and no value, and the only object built by the private
	 * no-argument constructor. Every plain accessor gives its default on it (false, 0, an empty
	 * string or the epoch date), and every OrNull accessor gives null.
	 */
	static public final Variable Null = new Variable();

	/**
	 * Tags for the kind of value held. Every accessor switches on these, so a new tag needs a case
	 * in each accessor; otherwise that accessor silently returns its default for it.
	 */
	static public final byte T_null = 0;
	static public final byte T_boolean = 1;
	static public final byte T_byte = 2;
	static public final byte T_char = 3;
	static public final byte T_short = 4;
	static public final byte T_int = 5;
	static public final byte T_long = 6;
	static public final byte T_float = 7;
	static public final byte T_double = 8;
	static public final byte T_string = 9;
	static public final byte T_datetime = 10;

	/**
	 * The tag and the boxed value agree because each constructor sets both. Accessors cast value
	 * to the boxed class matching the tag, so a mismatch would throw ClassCastException.
	 */
	private byte type = T_null;
	/**
	 * Null for the Null instance, and also when the String or Date constructor is passed null;
	 * only those two types check for a null value.
	 */
	private Object value = null;

	private Variable() {
	}

	public Variable(boolean value) {
		this.type = T_boolean;
		this.value = value;
	}

	public Variable(byte value) {
		this.type = T_byte;
		this.value = value;
	}

	public Variable(char value) {
		this.type = T_char;
		this.value = value;
	}

	public Variable(short value) {
		this.type = T_short;
		this.value = value;
	}

	public Variable(int value) {
		this.type = T_int;
		this.value = value;
	}

	public Variable(long value) {
		this.type = T_long;
		this.value = value;
	}

	public Variable(float value) {
		this.type = T_float;
		this.value = value;
	}

	public Variable(double value) {
		this.type = T_double;
		this.value = value;
	}

	/**
	 * A null argument still gets the string tag. The string conversions then fall back to their
	 * defaults through the exceptions caught in the parse helpers, for example asInt gives 0 and
	 * asString gives an empty string.
	 */
	public Variable(String value) {
		this.type = T_string;
		this.value = value;
	}

	/**
	 * A null Date keeps the datetime tag. The numeric conversions then give 0 and asString gives
	 * the all-zero text, but asDate returns null itself.
	 */
	public Variable(Date value) {
		this.type = T_datetime;
		this.value = value;
	}

	/**
	 * Numbers are true when non-zero, and dates when present and not at the epoch. Strings are
	 * true only when they equal one of the listed words ignoring case but not surrounding spaces,
	 * so "Yes" gives true while "2" gives false. The null tag matches no case and gives false.
	 */
	public boolean asBoolean() {
		boolean result = false;
		switch (this.type) {
		case T_boolean:
			result = (Boolean) this.value;
			break;
		case T_byte:
			result = (Byte) this.value != 0;
			break;
		case T_char:
			result = (Character) this.value != 0;
			break;
		case T_short:
			result = (Short) this.value != 0;
			break;
		case T_int:
			result = (Integer) this.value != 0;
			break;
		case T_long:
			result = (Long) this.value != 0;
			break;
		case T_float:
			result = (Float) this.value != 0;
			break;
		case T_double:
			result = (Double) this.value != 0;
			break;
		// A null string gives false here, since equalsIgnoreCase with a null argument returns
		// false.
		case T_string:
			if ("1".equalsIgnoreCase((String) this.value)
					|| "true".equalsIgnoreCase((String) this.value)
					|| "yes".equalsIgnoreCase((String) this.value)
					|| "on".equalsIgnoreCase((String) this.value)
					|| "ok".equalsIgnoreCase((String) this.value)
					|| "checked".equalsIgnoreCase((String) this.value)
					|| "selected".equalsIgnoreCase((String) this.value))
				result = true;
			break;
		case T_datetime:
			result = (this.value != null && ((Date) this.value).getTime() != 0L);
			break;
		}
		return result;
	}

	/**
	 * Every numeric type is first narrowed to short by toShort and then cast to char, so only the
	 * low 16 bits survive. For example, the int 65601 becomes short 65 and char 'A', and -1
	 * becomes char 0xFFFF.
	 */
	public char asChar() {
		char result = 0;
		switch (this.type) {
		case T_boolean:
			result = (char) toShort((Boolean) this.value);
			break;
		case T_byte:
			result = (char) toShort((Byte) this.value);
			break;
		case T_char:
			result = (char) toShort((Character) this.value);
			break;
		case T_short:
			result = (char) toShort((Short) this.value);
			break;
		case T_int:
			result = (char) toShort((Integer) this.value);
			break;
		case T_long:
			result = (char) toShort((Long) this.value);
			break;
		case T_float:
			result = (char) toShort((Float) this.value);
			break;
		case T_double:
			result = (char) toShort((Double) this.value);
			break;
		// Takes the first character without trimming, so a leading space is returned as is. An
		// empty or null string gives char 0 through the exception that toChar catches.
		case T_string:
			result = toChar((String) this.value);
			break;
		case T_datetime:
			result = (char) toShort((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Values are narrowed with a Java cast, which keeps the low 8 bits: the int 300 becomes 44. A
	 * float 300.7 is first truncated to 300 and then also becomes 44.
	 */
	public byte asByte() {
		byte result = 0;
		switch (this.type) {
		case T_boolean:
			result = toByte((Boolean) this.value);
			break;
		case T_byte:
			result = toByte((Byte) this.value);
			break;
		case T_char:
			result = toByte((Character) this.value);
			break;
		case T_short:
			result = toByte((Short) this.value);
			break;
		case T_int:
			result = toByte((Integer) this.value);
			break;
		case T_long:
			result = toByte((Long) this.value);
			break;
		case T_float:
			result = toByte((Float) this.value);
			break;
		case T_double:
			result = toByte((Double) this.value);
			break;
		// Strings go through Byte.parseByte without trimming, so " 5", "5.0" and "200" all give 0
		// rather than an error.
		case T_string:
			result = toByte((String) this.value);
			break;
		case T_datetime:
			result = toByte((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Same narrowing rules as asByte, at 16 bits: the int 70000 becomes 4464. A huge float
	 * saturates to Integer.MAX_VALUE before the cast and ends as -1.
	 */
	public short asShort() {
		short result = 0;
		switch (this.type) {
		case T_boolean:
			result = toShort((Boolean) this.value);
			break;
		case T_byte:
			result = toShort((Byte) this.value);
			break;
		case T_char:
			result = toShort((Character) this.value);
			break;
		case T_short:
			result = toShort((Short) this.value);
			break;
		case T_int:
			result = toShort((Integer) this.value);
			break;
		case T_long:
			result = toShort((Long) this.value);
			break;
		case T_float:
			result = toShort((Float) this.value);
			break;
		case T_double:
			result = toShort((Double) this.value);
			break;
		case T_string:
			result = toShort((String) this.value);
			break;
		case T_datetime:
			result = toShort((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Long and date values keep only their low 32 bits, so a millisecond count above
	 * Integer.MAX_VALUE does not survive. Floating values truncate toward zero, 3.9 to 3 and -3.9
	 * to -3, and saturate at the int limits.
	 */
	public int asInt() {
		int result = 0;
		switch (this.type) {
		case T_boolean:
			result = toInt((Boolean) this.value);
			break;
		case T_byte:
			result = toInt((Byte) this.value);
			break;
		case T_char:
			result = toInt((Character) this.value);
			break;
		case T_short:
			result = toInt((Short) this.value);
			break;
		case T_int:
			result = toInt((Integer) this.value);
			break;
		case T_long:
			result = toInt((Long) this.value);
			break;
		case T_float:
			result = toInt((Float) this.value);
			break;
		case T_double:
			result = toInt((Double) this.value);
			break;
		// Integer.parseInt is applied to the raw string, so leading or trailing spaces make the
		// result fall back to 0; asIntOrNull trims first.
		case T_string:
			result = toInt((String) this.value);
			break;
		case T_datetime:
			result = toInt((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * The only integral accessor that keeps a date whole, as milliseconds from the epoch through
	 * getTime; a null date gives 0.
	 */
	public long asLong() {
		long result = 0L;
		switch (this.type) {
		case T_boolean:
			result = toLong((Boolean) this.value);
			break;
		case T_byte:
			result = toLong((Byte) this.value);
			break;
		case T_char:
			result = toLong((Character) this.value);
			break;
		case T_short:
			result = toLong((Short) this.value);
			break;
		case T_int:
			result = toLong((Integer) this.value);
			break;
		case T_long:
			result = toLong((Long) this.value);
			break;
		case T_float:
			result = toLong((Float) this.value);
			break;
		case T_double:
			result = toLong((Double) this.value);
			break;
		case T_string:
			result = toLong((String) this.value);
			break;
		case T_datetime:
			result = toLong((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Float.parseFloat ignores surrounding whitespace, unlike the integral parsers. Unparseable or
	 * null strings give 0.0.
	 */
	public float asFloat() {
		float result = 0.0f;
		switch (this.type) {
		case T_boolean:
			result = toFloat((Boolean) this.value);
			break;
		case T_byte:
			result = toFloat((Byte) this.value);
			break;
		case T_char:
			result = toFloat((Character) this.value);
			break;
		case T_short:
			result = toFloat((Short) this.value);
			break;
		case T_int:
			result = toFloat((Integer) this.value);
			break;
		case T_long:
			result = toFloat((Long) this.value);
			break;
		case T_float:
			result = toFloat((Float) this.value);
			break;
		case T_double:
			result = toFloat((Double) this.value);
			break;
		case T_string:
			result = toFloat((String) this.value);
			break;
		case T_datetime:
			result = toFloat((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Mirrors asFloat at double precision. Double.parseDouble also ignores surrounding whitespace,
	 * and any failure gives 0.0.
	 */
	public double asDouble() {
		double result = 0.0;
		switch (this.type) {
		case T_boolean:
			result = toDouble((Boolean) this.value);
			break;
		case T_byte:
			result = toDouble((Byte) this.value);
			break;
		case T_char:
			result = toDouble((Character) this.value);
			break;
		case T_short:
			result = toDouble((Short) this.value);
			break;
		case T_int:
			result = toDouble((Integer) this.value);
			break;
		case T_long:
			result = toDouble((Long) this.value);
			break;
		case T_float:
			result = toDouble((Float) this.value);
			break;
		case T_double:
			result = toDouble((Double) this.value);
			break;
		case T_string:
			result = toDouble((String) this.value);
			break;
		case T_datetime:
			result = toDouble((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Booleans become "1" or "0" rather than "true" or "false", and asBoolean reads those back as
	 * the same value. Floating values use Java's default text, such as "1.0", and a null string
	 * becomes empty.
	 */
	public String asString() {
		String result = "";
		switch (this.type) {
		case T_null:
			result = "";
			break;
		case T_boolean:
			result = toString((Boolean) this.value);
			break;
		case T_byte:
			result = toString((Byte) this.value);
			break;
		case T_char:
			result = toString((Character) this.value);
			break;
		case T_short:
			result = toString((Short) this.value);
			break;
		case T_int:
			result = toString((Integer) this.value);
			break;
		case T_long:
			result = toString((Long) this.value);
			break;
		case T_float:
			result = toString((Float) this.value);
			break;
		case T_double:
			result = toString((Double) this.value);
			break;
		case T_string:
			result = toString((String) this.value);
			break;
		case T_datetime:
			result = toString((Date) this.value);
			break;
		}
		return result;
	}

	/**
	 * Hook for post-processing in asString(Formatter). It receives the output of asString(), not
	 * the stored object.
	 */
	public interface Formatter {
		public String format(String s);
	}

	/**
	 * Applies the formatter to the text from asString(); a null formatter skips that step. If
	 * format throws an exception, the stack trace is printed and the unformatted text is returned,
	 * so the exception does not reach the caller.
	 */
	public String asString(Formatter formatter) {
		String result = this.asString();
		try {
			if (formatter != null)
				result = formatter.format(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Numbers are read as milliseconds since the epoch, so the int 1000 becomes one second after
	 * it and true becomes one millisecond after it. The null tag gives the epoch date. A datetime
	 * tag holding null returns null here, the one case where this accessor gives no Date.
	 */
	public Date asDate() {
		Date result = null;
		switch (this.type) {
		case T_null:
			result = new Date(0);
			break;
		case T_boolean:
			result = toDate((Boolean) this.value);
			break;
		case T_byte:
			result = toDate((Byte) this.value);
			break;
		case T_char:
			result = toDate((Character) this.value);
			break;
		case T_short:
			result = toDate((Short) this.value);
			break;
		case T_int:
			result = toDate((Integer) this.value);
			break;
		case T_long:
			result = toDate((Long) this.value);
			break;
		case T_float:
			result = toDate((Float) this.value);
			break;
		case T_double:
			result = toDate((Double) this.value);
			break;
		// Strings are parsed through toDate(String), which returns the epoch date on any failure.
		// A bad string therefore cannot be told apart from a zero timestamp.
		case T_string:
			result = toDate((String) this.value);
			break;
		case T_datetime:
			result = toDate((Date) this.value);
			break;
		default:
			result = new Date(0);
		}
		return result;
	}

	/**
	 * Uses the same true and false rules as asBoolean. The null tag, a blank or null string and a
	 * null date give null instead of false, so callers can tell a missing value from false.
	 */
	public Boolean asBooleanOrNull() {
		Boolean result = null;
		switch (this.type) {
		case T_boolean:
			result = (Boolean) this.value;
			break;
		case T_byte:
			result = (Byte) this.value != 0;
			break;
		case T_char:
			result = (Character) this.value != 0;
			break;
		case T_short:
			result = (Short) this.value != 0;
			break;
		case T_int:
			result = (Integer) this.value != 0;
			break;
		case T_long:
			result = (Long) this.value != 0;
			break;
		case T_float:
			result = (Float) this.value != 0;
			break;
		case T_double:
			result = (Double) this.value != 0;
			break;
		case T_string:
			// A non-blank string that is not one of the listed words gives false, not null, so
			// only missing text maps to null.
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else if ("1".equalsIgnoreCase((String) this.value)
						|| "true".equalsIgnoreCase((String) this.value)
						|| "yes".equalsIgnoreCase((String) this.value)
						|| "on".equalsIgnoreCase((String) this.value)
						|| "ok".equalsIgnoreCase((String) this.value)
						|| "checked".equalsIgnoreCase((String) this.value)
						|| "selected".equalsIgnoreCase((String) this.value))
					result = true;
				else
					result = false;
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : ((Date) this.value).getTime() != 0L);
			break;
		}
		return result;
	}

	/**
	 * Works like asChar, except that strings are trimmed first: "  x" gives 'x' where asChar would
	 * give a space. Blank strings and the null tag give null.
	 */
	public Character asCharOrNull() {
		Character result = null;
		switch (this.type) {
		case T_boolean:
			result = (char) toShort((Boolean) this.value);
			break;
		case T_byte:
			result = (char) toShort((Byte) this.value);
			break;
		case T_char:
			result = (char) toShort((Character) this.value);
			break;
		case T_short:
			result = (char) toShort((Short) this.value);
			break;
		case T_int:
			result = (char) toShort((Integer) this.value);
			break;
		case T_long:
			result = (char) toShort((Long) this.value);
			break;
		case T_float:
			result = (char) toShort((Float) this.value);
			break;
		case T_double:
			result = (char) toShort((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = toChar(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : (char) toShort((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Unlike asByte, strings are trimmed before Byte.valueOf, and a parse failure is caught, which
	 * leaves result null. So "200" or "abc" give null while " 12 " gives 12. For the byte tag, the
	 * stored Byte is returned as is.
	 */
	public Byte asByteOrNull() {
		Byte result = null;
		switch (this.type) {
		case T_boolean:
			result = toByte((Boolean) this.value);
			break;
		case T_byte:
			result = (Byte) this.value;
			break;
		case T_char:
			result = toByte((Character) this.value);
			break;
		case T_short:
			result = toByte((Short) this.value);
			break;
		case T_int:
			result = toByte((Integer) this.value);
			break;
		case T_long:
			result = toByte((Long) this.value);
			break;
		case T_float:
			result = toByte((Float) this.value);
			break;
		case T_double:
			result = toByte((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Byte.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toByte((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Follows the asByteOrNull pattern at 16 bits: strings are trimmed and parsed by Short.valueOf
	 * with null on failure, and other numbers are narrowed by cast.
	 */
	public Short asShortOrNull() {
		Short result = null;
		switch (this.type) {
		case T_boolean:
			result = toShort((Boolean) this.value);
			break;
		case T_byte:
			result = toShort((Byte) this.value);
			break;
		case T_char:
			result = toShort((Character) this.value);
			break;
		case T_short:
			result = (Short) this.value;
			break;
		case T_int:
			result = toShort((Integer) this.value);
			break;
		case T_long:
			result = toShort((Long) this.value);
			break;
		case T_float:
			result = toShort((Float) this.value);
			break;
		case T_double:
			result = toShort((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Short.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toShort((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Trims strings before Integer.valueOf, so " 42 " gives 42 here but 0 from asInt. A float of
	 * 1e10 saturates to Integer.MAX_VALUE through toInt.
	 */
	public Integer asIntOrNull() {
		Integer result = null;
		switch (this.type) {
		case T_boolean:
			result = toInt((Boolean) this.value);
			break;
		case T_byte:
			result = toInt((Byte) this.value);
			break;
		case T_char:
			result = toInt((Character) this.value);
			break;
		case T_short:
			result = toInt((Short) this.value);
			break;
		case T_int:
			result = (Integer) this.value;
			break;
		case T_long:
			result = toInt((Long) this.value);
			break;
		case T_float:
			result = toInt((Float) this.value);
			break;
		case T_double:
			result = toInt((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Integer.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toInt((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Returns the stored Long directly for the long tag. Dates give their millisecond count, and a
	 * null date gives null rather than 0.
	 */
	public Long asLongOrNull() {
		Long result = null;
		switch (this.type) {
		case T_boolean:
			result = toLong((Boolean) this.value);
			break;
		case T_byte:
			result = toLong((Byte) this.value);
			break;
		case T_char:
			result = toLong((Character) this.value);
			break;
		case T_short:
			result = toLong((Short) this.value);
			break;
		case T_int:
			result = toLong((Integer) this.value);
			break;
		case T_long:
			result = (Long) this.value;
			break;
		case T_float:
			result = toLong((Float) this.value);
			break;
		case T_double:
			result = toLong((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Long.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toLong((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * A double outside the float range becomes infinity through the cast in toFloat. Strings are
	 * trimmed and parsed with Float.valueOf, with null on failure.
	 */
	public Float asFloatOrNull() {
		Float result = null;
		switch (this.type) {
		case T_boolean:
			result = toFloat((Boolean) this.value);
			break;
		case T_byte:
			result = toFloat((Byte) this.value);
			break;
		case T_char:
			result = toFloat((Character) this.value);
			break;
		case T_short:
			result = toFloat((Short) this.value);
			break;
		case T_int:
			result = toFloat((Integer) this.value);
			break;
		case T_long:
			result = toFloat((Long) this.value);
			break;
		case T_float:
			result = (Float) this.value;
			break;
		case T_double:
			result = toFloat((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Float.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toFloat((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Mirrors asFloatOrNull at double precision and returns the stored Double itself for the
	 * double tag.
	 */
	public Double asDoubleOrNull() {
		Double result = null;
		switch (this.type) {
		case T_boolean:
			result = toDouble((Boolean) this.value);
			break;
		case T_byte:
			result = toDouble((Byte) this.value);
			break;
		case T_char:
			result = toDouble((Character) this.value);
			break;
		case T_short:
			result = toDouble((Short) this.value);
			break;
		case T_int:
			result = toDouble((Integer) this.value);
			break;
		case T_long:
			result = toDouble((Long) this.value);
			break;
		case T_float:
			result = toDouble((Float) this.value);
			break;
		case T_double:
			result = (Double) this.value;
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = Double.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : toDouble((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Differs from asString in three ways: the null tag and blank strings give null, strings come
	 * back trimmed, and a null date gives null instead of the all-zero text.
	 */
	public String asStringOrNull() {
		String result = null;
		switch (this.type) {
		case T_boolean:
			result = toString((Boolean) this.value);
			break;
		case T_byte:
			result = toString((Byte) this.value);
			break;
		case T_char:
			result = toString((Character) this.value);
			break;
		case T_short:
			result = toString((Short) this.value);
			break;
		case T_int:
			result = toString((Integer) this.value);
			break;
		case T_long:
			result = toString((Long) this.value);
			break;
		case T_float:
			result = toString((Float) this.value);
			break;
		case T_double:
			result = toString((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = String.valueOf(((String) this.value).trim());
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : this.toString((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Non-string values convert as in asDate. A non-blank string that fails to parse still gives
	 * the epoch date, not null, because toDate(String) catches its own errors. The datetime tag
	 * returns the stored Date object itself, so changes a caller makes to it are seen by later
	 * calls.
	 */
	public Date asDateOrNull() {
		Date result = null;
		switch (this.type) {
		case T_boolean:
			result = toDate((Boolean) this.value);
			break;
		case T_byte:
			result = toDate((Byte) this.value);
			break;
		case T_char:
			result = toDate((Character) this.value);
			break;
		case T_short:
			result = toDate((Short) this.value);
			break;
		case T_int:
			result = toDate((Integer) this.value);
			break;
		case T_long:
			result = toDate((Long) this.value);
			break;
		case T_float:
			result = toDate((Float) this.value);
			break;
		case T_double:
			result = toDate((Double) this.value);
			break;
		case T_string:
			try {
				if (this.value == null || ((String) this.value).trim().isEmpty())
					result = null;
				else
					result = toDate((String) this.value);
			} catch (Exception e) {
			}
			break;
		case T_datetime:
			result = (this.value == null ? null : ((Date) this.value));
			break;
		}
		return result;
	}

	/**
	 * Returns the first character, or 0 when charAt throws for an empty string or value is null.
	 */
	private char toChar(String value) {
		char c = 0;
		try {
			c = value.charAt(0);
		} catch (Exception e) {
		}
		return c;

	}

	private byte toByte(boolean value) {
		return value ? (byte) 1 : (byte) 0;
	}

	private byte toByte(byte value) {
		return value;
	}

	private byte toByte(char value) {
		return (byte) value;
	}

	private byte toByte(short value) {
		return (byte) value;
	}

	private byte toByte(int value) {
		return (byte) value;
	}

	private byte toByte(long value) {
		return (byte) value;
	}

	private byte toByte(float value) {
		return (byte) value;
	}

	private byte toByte(double value) {
		return (byte) value;
	}

	/**
	 * Every parse failure, including null and out-of-range text, is swallowed and gives 0. The
	 * other String helpers below follow the same pattern with their own parser.
	 */
	private byte toByte(String value) {
		byte b = 0;
		try {
			b = Byte.parseByte(value);
		} catch (Exception e) {
		}
		return b;

	}

	/**
	 * Keeps only the low 8 bits of the millisecond count. The short and int helpers for dates
	 * likewise keep 16 and 32 bits.
	 */
	private byte toByte(Date value) {
		return value != null ? (byte) value.getTime() : 0;
	}

	private short toShort(boolean value) {
		return value ? (short) 1 : (short) 0;
	}

	private short toShort(byte value) {
		return (short) value;
	}

	private short toShort(char value) {
		return (short) value;
	}

	private short toShort(short value) {
		return value;
	}

	private short toShort(int value) {
		return (short) value;
	}

	private short toShort(long value) {
		return (short) value;
	}

	private short toShort(float value) {
		return (short) value;
	}

	private short toShort(double value) {
		return (short) value;
	}

	private short toShort(String value) {
		short s = 0;
		try {
			s = Short.parseShort(value);
		} catch (Exception e) {
		}
		return s;
	}

	private short toShort(Date value) {
		return value != null ? (short) value.getTime() : 0;
	}

	private int toInt(boolean value) {
		return value ? 1 : 0;
	}

	private int toInt(byte value) {
		return (int) value;
	}

	private int toInt(char value) {
		return (int) value;
	}

	private int toInt(short value) {
		return (int) value;
	}

	private int toInt(int value) {
		return value;
	}

	private int toInt(long value) {
		return (int) value;
	}

	private int toInt(float value) {
		return (int) value;
	}

	private int toInt(double value) {
		return (int) value;
	}

	private int toInt(String value) {
		int i = 0;
		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return i;
	}

	private int toInt(Date value) {
		return value != null ? (int) value.getTime() : 0;
	}

	private long toLong(boolean value) {
		return value ? 1L : 0L;
	}

	private long toLong(byte value) {
		return (long) value;
	}

	private long toLong(char value) {
		return (long) value;
	}

	private long toLong(short value) {
		return (long) value;
	}

	private long toLong(int value) {
		return (long) value;
	}

	private long toLong(long value) {
		return value;
	}

	private long toLong(float value) {
		return (long) value;
	}

	private long toLong(double value) {
		return (long) value;
	}

	private long toLong(String value) {
		long l = 0L;
		try {
			l = Long.parseLong(value);
		} catch (Exception e) {
		}
		return l;
	}

	private long toLong(Date value) {
		return value != null ? value.getTime() : 0L;
	}

	private float toFloat(boolean value) {
		return value ? 1.0f : 0.0f;
	}

	private float toFloat(byte value) {
		return (float) value;
	}

	private float toFloat(char value) {
		return (float) value;
	}

	private float toFloat(short value) {
		return (float) value;
	}

	private float toFloat(int value) {
		return (float) value;
	}

	private float toFloat(long value) {
		return (float) value;
	}

	private float toFloat(float value) {
		return value;
	}

	private float toFloat(double value) {
		return (float) value;
	}

	private float toFloat(String value) {
		float f = 0.0f;
		try {
			f = Float.parseFloat(value);
		} catch (Exception e) {
		}
		return f;
	}

	private float toFloat(Date value) {
		return value != null ? (float) value.getTime() : 0.0f;
	}

	private double toDouble(boolean value) {
		return value ? 1.0 : 0.0;
	}

	private double toDouble(byte value) {
		return (double) value;
	}

	private double toDouble(char value) {
		return (double) value;
	}

	private double toDouble(short value) {
		return (double) value;
	}

	private double toDouble(int value) {
		return (double) value;
	}

	private double toDouble(long value) {
		return (double) value;
	}

	private double toDouble(float value) {
		return (double) value;
	}

	private double toDouble(double value) {
		return value;
	}

	private double toDouble(String value) {
		double d = 0;
		try {
			d = Double.parseDouble(value);
		} catch (Exception e) {
		}
		return d;
	}

	private double toDouble(Date value) {
		return value != null ? (double) value.getTime() : 0.0;
	}

	/**
	 * The string parsers read these back as 1 and 0, whereas the text "true" would give 0 from
	 * toInt(String).
	 */
	private String toString(boolean value) {
		return value ? "1" : "0";
	}

	private String toString(byte value) {
		return "" + (int) value;
	}

	private String toString(char value) {
		return "" + value;
	}

	private String toString(short value) {
		return "" + (int) value;
	}

	private String toString(int value) {
		return "" + value;
	}

	private String toString(long value) {
		return "" + value;
	}

	private String toString(float value) {
		return "" + value;
	}

	private String toString(double value) {
		return "" + value;
	}

	private String toString(String value) {
		return (value == null ? "" : value);
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads. It formats in the JVM's default time zone, and a null date gets the all-zero
	 * placeholder.
	 */
	private String toString(Date value) {
		return value != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value)
				: "0000-00-00 00:00:00";
	}

	/**
	 * true maps to one millisecond after the epoch, and false to the epoch itself.
	 */
	private Date toDate(boolean value) {
		return new Date(value ? 1 : 0);
	}

	private Date toDate(byte value) {
		return new Date(value);
	}

	private Date toDate(char value) {
		return new Date(value);
	}

	private Date toDate(short value) {
		return new Date(value);
	}

	private Date toDate(int value) {
		return new Date(value);
	}

	private Date toDate(long value) {
		return new Date(value);
	}

	/**
	 * The cast truncates toward zero to whole milliseconds before the date is built.
	 */
	private Date toDate(float value) {
		return new Date((long) value);
	}

	private Date toDate(double value) {
		return new Date((long) value);
	}

	/**
	 * The 19 characters of the yyyy-MM-dd HH:mm:ss pattern decide which format applies, and a
	 * shorter string is parsed as a date only, at midnight in the default time zone.
	 * DateFormat.parse may stop before the end of the text, so characters after a valid prefix are
	 * ignored. Any failure, including a null value, yields the epoch date.
	 */
	private Date toDate(String value) {
		try {
			value = value.trim();
			// date and time when long enough, date only otherwise
			if (value.length() >= 19)
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
			else
				return new SimpleDateFormat("yyyy-MM-dd").parse(value);
		} catch (Exception e) {
			return new Date(0);
		}
	}

	/**
	 * Returns the same Date object, or null, so asDate passes a stored null straight through.
	 */
	private Date toDate(Date value) {
		return value;
	}

	/**
	 * Prints the result of every accessor to standard output for inspection. The result of asChar
	 * is printed as a character, so code 0 shows as an invisible control character.
	 */
	public void dump() {
		System.out.println("asBoolean      : " + asBoolean());
		System.out.println("asBooleanOrNull: " + asBooleanOrNull());
		System.out.println("asChar         : " + asChar());
		System.out.println("asCharOrNull   : " + asCharOrNull());
		System.out.println("asByte         : " + (int) asByte());
		System.out.println("asByteOrNull   : " + asByteOrNull());
		System.out.println("asShort        : " + (int) asShort());
		System.out.println("asShortOrNull  : " + asShortOrNull());
		System.out.println("asInt          : " + asInt());
		System.out.println("asIntOrNull    : " + asIntOrNull());
		System.out.println("asLong         : " + asLong());
		System.out.println("asLongOrNull   : " + asLongOrNull());
		System.out.println("asFloat        : " + asFloat());
		System.out.println("asFloatOrNull  : " + asFloatOrNull());
		System.out.println("asDouble       : " + asDouble());
		System.out.println("asDoubleOrNull : " + asDoubleOrNull());
		System.out.println("asString       : " + asString());
		System.out.println("asStringOrNull : " + asStringOrNull());
		System.out.println("asDate         : " + asDate());
		System.out.println("asDateOrNull   : " + asDateOrNull());
	}
}
