package com.galbetra.androidengine;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Captures what reaches the engine: the engine stand-in prints one line a call through
 * System.err ("engine: nativeTouch 10 20 1 0 0"), which this rule records while a test runs.
 */
public class EngineOutput extends ExternalResource
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintStream previous;

	@Override
	protected void before()
	{
		previous = System.err;
		final PrintStream shown = previous;
		System.setErr(new PrintStream(new OutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				buffer.write(b);
				shown.write(b);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len)
			{
				buffer.write(b, off, len);
				shown.write(b, off, len);
			}
		}, true));
	}

	@Override
	protected void after()
	{
		System.setErr(previous);
	}

	/** Everything the engine was handed so far, one line a call. */
	public synchronized String text()
	{
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	public boolean has(String call)
	{
		return text().contains("engine: " + call);
	}

	public void clear()
	{
		synchronized (this)
		{
			buffer.reset();
		}
	}
}
