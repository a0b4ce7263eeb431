package jpos.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.JposException;

/**
 * Trace and debug log of the services. The trace mode is shared by every logger: the service sets it
 * at open from its entry (LogOutput, LogFileName), and then the loggers of the helper classes write to
 * the same file. With LogOutput 0 or no file name nothing is written.
 */
public class JposLogger
{
	private static final String[] KINDS = { "Method", "Get", "Set", "Event" };

	private static int logOutput = 0;
	private static String logFileName = null;

	private final String name;

	public JposLogger(String name)
	{
		this.name = name;
	}

	public static synchronized void setTraceMode(int output, String fileName)
	{
		logOutput = output;
		logFileName = fileName;
	}

	/**
	 * kind 0 method call, 1 property get, 2 property set, 3 event.
	 */
	public void writeTraceTop(int kind, String item, String detail)
	{
		String k = (kind >= 0 && kind < KINDS.length) ? KINDS[kind] : String.valueOf(kind);
		write(k + " " + item + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
	}

	public void writeTraceMsg(String msg)
	{
		write(msg);
	}

	public void writeTraceData(boolean value)
	{
		write("value=" + value);
	}

	public void writeTraceData(int value)
	{
		write("value=" + value);
	}

	public void writeTraceData(String value)
	{
		write("value=" + value);
	}

	public void writeTraceErr(JposException e)
	{
		write("JposException ErrorCode=" + e.getErrorCode() + ", ErrorCodeExtended=" + e.getErrorCodeExtended()
				+ ", " + e.getMessage());
	}

	public void writeLog(String level, String method, String msg)
	{
		write("[" + level + "] " + method + ": " + msg);
	}

	public void writeErrorLog(String level, String method, String msg, Exception e)
	{
		write("[" + level + "] " + method + ": " + msg + " " + e);
	}

	public void writeByteDataLog(String level, String method, String msg, byte[] data)
	{
		StringBuilder hex = new StringBuilder();
		if (data != null)
		{
			for (byte b : data)
			{
				hex.append(String.format(" %02X", b & 0xff));
			}
		}
		write("[" + level + "] " + method + ": " + msg + hex);
	}

	private void write(String line)
	{
		synchronized (JposLogger.class)
		{
			if (logOutput == 0 || logFileName == null)
			{
				return;
			}
			try (PrintWriter out = new PrintWriter(new FileWriter(logFileName, true)))
			{
				out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + name + " " + line);
			}
			catch (IOException e)
			{
				// a trace that can't be written is dropped
			}
		}
	}
}
