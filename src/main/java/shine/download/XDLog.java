/*
 * Singleton logger for the download module. Each static v/d/i/w/e/a call passes its level and text
 * to one synchronized method that formats the text and routes it to the matching Debug method.
 * Arguments are applied with String.format, and the raw format plus an argument listing is used
 * when formatting throws. The Throwable overloads append the stack trace.
 */
package shine.download;

import com.sollevik.core.Debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * 下载模块日志输出，按级别格式化后转交Debug输出
 */
public class XDLog
{
	/**
	 * Levels are consecutive, 0 through 5, from verbose to assert.
	 */
	public static final int LEVEL_VERBOS  = 0;
	public static final int LEVEL_DEBUG   = LEVEL_VERBOS + 1;
	public static final int LEVEL_INFO    = LEVEL_DEBUG + 1;
	public static final int LEVEL_WARN    = LEVEL_INFO + 1;
	public static final int LEVEL_ERROR   = LEVEL_WARN + 1;
	public static final int LEVEL_ASSERT  = LEVEL_ERROR + 1;
	
	private static final XDLog instance = new XDLog();
	
	private XDLog()
	{
		
	}
	
	/**
	 * Synchronized on the single instance, so messages are built and emitted one at a time.
	 */
	private synchronized void log(int level, String tag, String format, Object ... args) 
	{
		StringBuilder buf = new StringBuilder();
		// With no arguments the text is used as is, so a "%" in a plain message is never parsed.
		if (args == null || args.length < 1) 
		{
			buf.append(format);
		}
		else
		{
			try
			{
				// For example "%d bytes" with args ["abc"] throws IllegalFormatConversionException
				// and is logged as "%d bytes<!>[abc]".
				buf.append(String.format(format, args));
			}
			catch(Exception e)
			{
				// format format string with args failed!
				buf.append(format + "<!>" + Arrays.toString(args));
			}
		}
		
		switch(level)
		{
		case LEVEL_DEBUG:  Debug.d(tag, buf.toString()); break;
		case LEVEL_INFO:   Debug.i(tag, buf.toString()); break;
		case LEVEL_WARN:   Debug.w(tag, buf.toString()); break;
		case LEVEL_ERROR:  Debug.e(tag, buf.toString()); break; 
		// Assert has no separate output and goes to the error channel.
		case LEVEL_ASSERT: Debug.e(tag, buf.toString()); break;
		case LEVEL_VERBOS:
		// Unknown level values also fall back to verbose.
		default:           Debug.v(tag, buf.toString()); break;
		}
	}
	
	public static void v(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_VERBOS, tag, format, args);
	}
	
	public static void d(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_DEBUG, tag, format, args);
	}
	
	public static void i(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_INFO, tag, format, args);
	}
	
	public static void w(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_WARN, tag, format, args);
	}
	
	public static void e(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_ERROR, tag, format, args);
	}
	
	public static void a(String tag, String format, Object ... args)
	{
		instance.log(LEVEL_ASSERT, tag, format, args);
	}
	
	/**
	 * A Throwable third argument selects this fixed-arity overload over the varargs one; log then
	 * gets no args, so the message and stack trace are not treated as a format.
	 */
	public static void v(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_VERBOS, tag, msg + "\n" + toString(tr));
	}
	
	public static void d(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_DEBUG, tag, msg + "\n" + toString(tr));
	}
	
	public static void i(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_INFO, tag, msg + "\n" + toString(tr));
	}
	
	public static void w(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_WARN, tag, msg + "\n" + toString(tr));
	}
	
	public static void e(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_ERROR, tag, msg + "\n" + toString(tr));
	}
	
	public static void a(String tag, String msg, Throwable tr)
	{
		instance.log(LEVEL_ASSERT, tag, msg + "\n" + toString(tr));
	}
	
	private static String toString(Throwable tr)
	{
		if (tr == null)
		{
			// A null throwable appends the literal text "null".
			return "null";
		}
		else
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			tr.printStackTrace(pw);
			return sw.toString();
		}
	}
}
