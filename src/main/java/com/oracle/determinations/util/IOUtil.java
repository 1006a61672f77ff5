package com.oracle.determinations.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;

/**
 * File and stream helpers.
 */
public final class IOUtil {

    private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    private IOUtil() {
    }

    /**
     * Closes the resource, ignoring a null and any error on closing.
     */
    public static void closeSafe(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException | RuntimeException e) {
                // nothing more can be done with it
            }
        }
    }

    public static void closeSafe(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing more can be done with it
            }
        }
    }

    /**
     * Copies a file, replacing the destination.
     */
    public static void copyFile(String source, String destination) throws IOException {
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the UTF-8 byte order mark.
     */
    public static void writeByteOrderMarkForUTF8(OutputStream out) throws IOException {
        out.write(UTF8_BOM);
    }

    /**
     * Creates a new empty directory in the system's temporary directory.
     */
    public static Path createTempDirectory(String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(prefix, attrs);
    }

    /**
     * Deletes a file, or a directory with everything in it, as far as it can; a missing path is
     * ignored.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteFilePath(String path) {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return true;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return false;
        }
        return !Files.exists(root);
    }
}
