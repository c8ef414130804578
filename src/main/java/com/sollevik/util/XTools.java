/*
 * Collects unrelated static helpers that share only three lookup tables: hex digits, size units
 * and date patterns. Several are built on each other: MD5 goes through Bytes2Hex, save and copy
 * stream into write, bytes(File) and gzipDecompress read through bytes(InputStream), and separator
 * uses repeat and clamp. The file helpers turn IOException into null or false instead of throwing.
 */
package com.sollevik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * 常用静态工具: 路径, 摘要, 十六进制, 格式化, 文件读写.
 */
public final class XTools {

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/**
	 * The index is the number of divisions by 1024; TB is the cap, so larger sizes show as
	 * thousands of TB.
	 */
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "HH:mm:ss", "yyyy-MM-dd"};

	private XTools() {
	}

	/**
	 * 用一个'/'连接父路径和子路径; 父路径为空时返回子路径
	 */
	public static String path(String parent, String child) {
		// A null or empty parent returns child unchanged, even when child is null; otherwise child
		// must be non-null.
		if (parent == null || parent.isEmpty()) {
			return child;
		}
		// Exactly one slash joins the two parts: ("a", "b") and ("a/", "/b") both give "a/b".
		boolean slash = parent.endsWith("/");
		if (child.startsWith("/")) {
			return slash ? parent + child.substring(1) : parent + child;
		}
		return slash ? parent + child : parent + "/" + child;
	}

	public static String MD5(String s) {
		return MD5(s, Charset.forName("UTF-8"));
	}

	public static String MD5(String s, Charset cs) {
		try {
			// Any failure, including a null s, is rethrown as IllegalStateException.
			return Bytes2Hex(MessageDigest.getInstance("MD5").digest(s.getBytes(cs)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String Bytes2Hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift undoes sign extension, so byte -1 (0xff) gives "ff" rather
			// than a negative index.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	public static byte[] Hex2Bytes(String hex) {
		// An odd final character is ignored, so "abc" gives the single byte 0xab; a non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String toHex(long v) {
		return Long.toHexString(v);
	}

	/**
	 * 可读的大小, 以1024进位, 如"1.50MB"
	 */
	public static String toHRSize(long bytes) {
		double v = bytes;
		int unit = 0;
		// Worked case: 1572864 becomes 1536, then 1.5, and prints "1.50MB"; 512 stays "512B". abs
		// lets negative sizes scale the same way.
		while (Math.abs(v) >= 1024 && unit < SIZE_UNITS.length - 1) {
			v /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + SIZE_UNITS[0] : String.format(Locale.ENGLISH, "%.2f%s", v, SIZE_UNITS[unit]);
	}

	public static String format(long ms) {
		return format(ms, 0);
	}

	/**
	 * @param style 0: 日期时间, 1: 时间, 2: 日期
	 */
	public static String format(long ms, int style) {
		// A new SimpleDateFormat is made on every call, so no formatter instance is shared between
		// threads. A style outside 0..2 throws ArrayIndexOutOfBoundsException, and the default
		// time zone applies.
		return new SimpleDateFormat(DATE_PATTERNS[style], Locale.getDefault()).format(new Date(ms));
	}

	public static long min_limit(long v, long min) {
		return Math.max(v, min);
	}

	public static int clamp(int v, int min, int max) {
		// If min exceeds max, max wins: clamp(5, 10, 3) gives 3.
		return Math.min(Math.max(v, min), max);
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	public static int parseInt(String s, int def) {
		try {
			// Null, blank, malformed or out-of-range text all fall back to def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String toString(Collection<?> c) {
		return String.valueOf(c);
	}

	public static byte[] bytes(File file) {
		try {
			InputStream is = new FileInputStream(file);
			try {
				// Only the file stream is closed here; bytes(InputStream) never closes what it
				// reads.
				return bytes(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] bytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * 覆盖写入文本文件, 需要时创建父目录
	 */
	public static boolean save(File file, String text, Charset cs) {
		return write(new ByteArrayInputStream(text.getBytes(cs)), file);
	}

	public static boolean save(File file, String text, String charsetName) {
		return save(file, text, Charset.forName(charsetName));
	}

	public static boolean copy(File src, File dst) {
		try {
			InputStream is = new FileInputStream(src);
			try {
				return write(is, dst);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean write(InputStream is, File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is not checked; if the directory is still missing, opening the
			// file fails and the method returns false.
			parent.mkdirs();
		}
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
			}
			// Returns true only after the output stream has closed without error, since an
			// IOException from close also lands in the catch.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void start(Thread thread) {
		thread.start();
	}

	public static void start(Runnable r) {
		new Thread(r).start();
	}

	public static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public static String repeat(char c, int n) {
		return repeat(String.valueOf(c), n);
	}

	/**
	 * width个fill组成的分隔线, " text "位于pos列; pos为-1时居中
	 */
	public static String separator(String text, String fill, int width, int pos) {
		String t = " " + text + " ";
		// Worked case: text "AB", width 10 and pos -1 put " AB " (4 chars) at column 3, giving
		// "--- AB ---". A text longer than width returns just " text ".
		int start = pos < 0 ? (width - t.length()) / 2 : pos;
		start = clamp(start, 0, Math.max(0, width - t.length()));
		// Repeating fill width times and cutting to width allows multi-character fills; an empty
		// fill with width > 0 throws.
		StringBuilder sb = new StringBuilder(repeat(fill, width).substring(0, width));
		return sb.replace(start, Math.min(width, start + t.length()), t).toString();
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean startsWith(String s, String... prefixes) {
		// s must be non-null; with no prefixes the result is false.
		for (String prefix : prefixes) {
			if (s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static byte[] gzipDecompress(byte[] data) {
		try {
			// A corrupt or truncated gzip stream ends as null.
			return bytes(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			return null;
		}
	}
}
