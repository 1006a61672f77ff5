/*
 * Starts a local memcached on a free port and runs the hub's command-line tool to point the hub's
 * settings at that server. It then reads the key prefix the tool stored in CONFIG_PROPERTY and
 * plants a one-byte value under that prefix. Next it runs the admin tool's kick command and, over
 * memcached's text protocol, checks that a runtime_user_change key now exists and that the planted
 * key is gone. The memcached helper speaks the protocol directly, and run appends the same
 * database options to each tool call, so both tools work on the schema the test installed.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.determinations.hub.web.HubTestServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hub tools' memcached commands against Debian's memcached (package memcached): update_memcached
 * points the hub's settings at it, and kick_memcached sends every change signal, under the names
 * the runtimes' monitor reads, and clears the shared data keys.
 */
class HubExecMemcachedTest {

    /**
     * Sends one text-protocol command and reads the reply byte by byte until it ends with the
     * given terminator line plus CRLF, or the server closes the stream. For example, with last
     * "STORED", reading stops right after "STORED\r\n". The end check runs before each read, so
     * the loop never waits for bytes beyond the terminator. Each byte is cast straight to a char,
     * which holds for ASCII replies.
     */
    private static String memcached(int port, String command, String last) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            StringBuilder reply = new StringBuilder();
            for (int c; !reply.toString().endsWith(last + "\r\n") && (c = in.read()) >= 0;) {
                reply.append((char) c);
            }
            return reply.toString();
        }
    }

    /**
     * The caller's arguments come first, so the command name stays at the front, and the shared
     * database options follow them.
     */
    private static String run(Class<?> main, Path keyFile, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=", "-name=memcachetest", "-no-ssl"));
        return HubExecCmdLineTest.exec(main, keyFile, null, 0, all.toArray(new String[0]));
    }

    @Test
    void updateAndKickMemcached(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/bin/memcached").canExecute(), "memcached is not installed");
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed again before memcached is
        // started on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("/usr/bin/memcached", "-u", System.getProperty("user.name"), "-l", "127.0.0.1",
            "-p", String.valueOf(port)).redirectErrorStream(true).redirectOutput(dir.resolve("memcached.log").toFile()).start();
        try {
            HubTestServer.install("opa_hub_memcachetest");
            Path keyFile = dir.resolve("opa_hub.key");
            String out = run(HubExecCmdLine.class, keyFile, "update_memcached", "-memcached.serverList=127.0.0.1:" + port);
            assertTrue(out.contains("Memcached parameters updated."), out);
            String prefix;
            // Reads back the prefix that update_memcached stored, because every key the test sets
            // or gets must carry it.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/opa_hub_memcachetest", "root", "");
                 Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='memcached_keyPrefix'")) {
                assertTrue(rs.next());
                prefix = rs.getString(1);
            }

            // The data block "x" goes in the same write after the command's CRLF; in "0 0 1", the
            // flags are 0, the expiry is 0 and the 1 is the data's byte count.
            assertEquals("STORED\r\n", memcached(port, "set " + prefix + "compatibility_map 0 0 1\r\nx", "STORED"));
            out = run(HubExecAdminCmdLine.class, keyFile, "kick_memcached");
            assertTrue(out.contains("Memcached kicked."), out);
            // A hit answers with "VALUE key flags bytes", so startsWith checks that the signal key
            // exists, whatever its value.
            assertTrue(memcached(port, "get " + prefix + "runtime_user_change", "END").startsWith("VALUE " + prefix + "runtime_user_change "));
            // A reply of END alone means a miss, which shows that the kick removed the planted
            // data key.
            assertEquals("END\r\n", memcached(port, "get " + prefix + "compatibility_map", "END"));
        } finally {
            // waitFor after destroy makes sure the process has ended before the temporary
            // directory holding its log is cleaned up.
            server.destroy();
            server.waitFor();
        }
    }
}
