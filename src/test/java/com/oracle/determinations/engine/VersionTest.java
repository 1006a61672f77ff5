/*
 * Runs each version class's main method with System.out redirected into a buffer, then checks the
 * printed version line.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Version.main and the older engine's LocalVersion.main print their versions.
 */
public class VersionTest
{
    private static String run(Runnable main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes println output reach the buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            main.run();
        }
        finally
        {
            // The original stream is restored in finally, so a main that throws does not leave
            // System.out redirected for later tests.
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void printsTheEngineVersions()
    {
        String v = run(() -> Version.main(new String[0]));
        // Only the prefix is fixed; the text after the opening parenthesis is not checked.
        assertTrue(v.startsWith("Oracle Policy Automation Determinations Engine v12.2.17.346 ("), v);
        String local = run(() -> com.oracle.determinations.engine.local.LocalVersion.main(new String[0]));
        assertEquals("Oracle Determinations Engine v10.4.1.60", local.trim());
    }
}
