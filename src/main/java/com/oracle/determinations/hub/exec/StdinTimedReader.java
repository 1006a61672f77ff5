package com.oracle.determinations.hub.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads extra command arguments that are piped to standard input (so that passwords need not be
 * on the command line): one argument per line, e.g. "-dbpass=secret". It waits a short time for
 * piped input and never waits on an interactive console.
 */
public class StdinTimedReader
{
    private final int waitTenths;
    private final int intervalTenths;
    private final InputStream in;

    /**
     * @param waitTenths how long to wait for input to arrive, in tenths of a second
     * @param intervalTenths how often to look, in tenths of a second
     */
    public StdinTimedReader(int waitTenths, int intervalTenths)
    {
        this(waitTenths, intervalTenths, System.in);
    }

    StdinTimedReader(int waitTenths, int intervalTenths, InputStream in)
    {
        this.waitTenths = waitTenths;
        this.intervalTenths = Math.max(1, intervalTenths);
        this.in = in;
    }

    /**
     * @return the non-blank lines of the piped input, trimmed; none when nothing is piped
     */
    public String[] getStdinArgs()
    {
        List<String> args = new ArrayList<>();
        if (in == System.in && System.console() != null)
        {
            return new String[0];
        }
        try
        {
            int waited = 0;
            while (in.available() == 0 && waited < waitTenths)
            {
                Thread.sleep(intervalTenths * 100L);
                waited += intervalTenths;
            }
            if (in.available() == 0)
            {
                return new String[0];
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (!line.trim().isEmpty())
                {
                    args.add(line.trim());
                }
            }
        }
        catch (IOException e)
        {
            // nothing usable was piped
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return args.toArray(new String[args.size()]);
    }
}
