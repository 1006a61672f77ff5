/*
 * Captures standard output while LocalVersion.main runs and checks the single trimmed line it
 * prints; the original stream is restored in a finally block so that output from later tests is
 * not lost.
 */
package com.oracle.determinations.interview.engine.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LocalVersionTest
{
	@Test
	void mainPrintsTheVersion()
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try
		{
			LocalVersion.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		assertEquals("Oracle Determinations Engine Interview Engine v10.4.2.18", out.toString().trim());
	}
}
