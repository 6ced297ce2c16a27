/*
 * Writes trace and exception lines to one shared, static writer, and writes nothing while no
 * writer is set. Callers guard the methodEntry and methodExit traces with isDebugLoggingEnabled,
 * while logException writes whenever a writer is set, at any level. Each line names its caller by
 * walking the stack past the frames of TLLog and TLUtil, or shows "?" when no other frame is left.
 */
package com.drabenix.tlapi.xqj;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * The driver's log. It writes to the writer that TLDataSource.setLogWriter hands it: method traces
 * at level 4, logged exceptions at any level.
 */
public final class TLLog
{
	private static volatile PrintWriter s_logWriter;

	/**
	 * Starts at 1, so isDebugLoggingEnabled stays false until the level is set to exactly 4.
	 */
	private static volatile int s_logLevel = 1;

	private TLLog()
	{
	}

	static void setLogWriter(PrintWriter logWriter)
	{
		s_logWriter = logWriter;
	}

	static void setLogLevel(int logLevel)
	{
		s_logLevel = logLevel;
	}

	public static boolean isDebugLoggingEnabled()
	{
		return s_logWriter != null && s_logLevel == 4;
	}

	public static void methodEntry()
	{
		write("ENTRY " + caller() + "()");
	}

	/**
	 * The array holds names and values in turn.
	 */
	public static void methodEntry(Object[] nameValuePairs)
	{
		StringBuilder buffer = new StringBuilder();
		// Takes two entries at a time, and an odd last entry is left out; {"id", 7, "ids", new
		// Object[]{1, 2}} gives (id=7, ids=[1, 2]) after the caller's name.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
		{
			buffer.append(i > 0 ? ", " : "").append(nameValuePairs[i]).append('=')
				.append(toText(nameValuePairs[i + 1]));
		}
		write("ENTRY " + caller() + "(" + buffer + ")");
	}

	public static void methodExit()
	{
		write("EXIT " + caller());
	}

	public static void methodExit(Object returnValue)
	{
		write("EXIT " + caller() + " returns " + toText(returnValue));
	}

	public static <T extends Throwable> T logException(T exception)
	{
		// Read into a local once, so a setLogWriter(null) from another thread between the check
		// and the writes cannot leave it null midway.
		PrintWriter logWriter = s_logWriter;
		if (logWriter != null)
		{
			logWriter.println("EXCEPTION " + caller() + ": " + exception);
			exception.printStackTrace(logWriter);
			logWriter.flush();
		}
		return exception;
	}

	private static String toText(Object value)
	{
		return (value instanceof Object[]) ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
	}

	/**
	 * The class and method that called into this log.
	 */
	private static String caller()
	{
		return StackWalker.getInstance().walk(frames -> frames
			.filter(frame -> !frame.getClassName().equals(TLLog.class.getName()) 
				&& !frame.getClassName().equals(TLUtil.class.getName()))
			.findFirst()
			.map(frame -> frame.getClassName() + "." + frame.getMethodName())
			.orElse("?"));
	}

	private static void write(String line)
	{
		PrintWriter logWriter = s_logWriter;
		if (logWriter != null)
		{
			logWriter.println(line);
			logWriter.flush();
		}
	}
}
