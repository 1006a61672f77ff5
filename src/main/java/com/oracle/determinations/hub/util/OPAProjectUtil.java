package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Collection of utility methods that help manage OPA project files.
 *
 */
public final class OPAProjectUtil {

    /**
     * Private constructor to prevent instantiation.
     */
    private OPAProjectUtil() {

    }

    /**
     * Retrieves the version of a project file from a zipped ByteBuffer of the project.
     *
     * @param data The ZIP file data.
     * @return The version of the project as a String, or null if the data cannot be read or no project file is found
     */
    public static String getReleaseVersionCompatFromZippedProject(ByteBuffer data) {
        // Only the first entry ending in ".xprj" is read; later project entries are ignored.
        try (ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(data))) {
            ZipEntry entry;
            while (null != (entry = zipReader.getNextEntry())) {
                if (entry.getName().endsWith(".xprj")) {
                    XmlDocument doc = new XmlDocument();
                    doc.load(zipReader);
                    String releaseVersion = doc.getDocumentElement().getAttribute("product-version");
                    int lastDotIdx = releaseVersion == null ? -1 : releaseVersion.lastIndexOf(".");
                    zipReader.close();
                    return lastDotIdx < 0 ? null : releaseVersion.substring(0, lastDotIdx);
                }
            }
        } catch (IOException x) {
            /*
             * Puke and return null.
             */
        }

        // Reached when no ".xprj" entry exists or an IOException occurred.
        return null;
    }

    /**
     * Retrieves the project inclusions of a project file from a zipped ByteBuffer of the project.
     *
     * @param data The ZIP file data.
     * @return The inclusions in arrays of [ name, baseline ], or an empty collection if this project is standalone
     */
    public static List<String[]> getInclusionsFromZippedProject(ByteBuffer data) {
        // On an IOException partway through, the inclusions gathered so far are still returned.
        List<String[]> result = new ArrayList<>();

        try (ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(data))) {
            ZipEntry entry;
            while (null != (entry = zipReader.getNextEntry())) {
                if (entry.getName().endsWith(".xprj")) {
                    XmlDocument doc = new XmlDocument();
                    doc.load(zipReader);

                    XmlElement inclusionsEl = doc.getDocumentElement().selectSingleElement("inclusions");
                    if (inclusionsEl != null) {
                        // Only child elements named "inclusion" count. Each yields {name,
                        // baseline} as read from its attributes.
                        for (XmlElement inclusionEl : inclusionsEl.getChildElements()) {
                            if ("inclusion".equals(inclusionEl.getName())) {
                                String inclusionName = inclusionEl.getAttribute("name");
                                String inclusionVersion = inclusionEl.getAttribute("baseline");
                                result.add(new String[]{inclusionName, inclusionVersion});
                            }
                        }
                    }
                    zipReader.close();
                    return result;
                }
            }
        } catch (IOException x) {
            /*
             * Puke and return what we have.
             */
        }

        // Empty when the archive holds no ".xprj" entry.
        return result;
    }

    /**
     * Prints every entry name in the archive (the first argument, else a fixed path), adding the
     * trimmed version for project entries. Read errors end the listing silently.
     */
    public static void main(String[] args) {
        String zipName = args.length > 0 ? args[0] : "C:\\Users\\sampleuser\\Downloads\\Product Recommendation 122 (1).zip";
        try {
            ByteBuffer projectData = StreamUtils.readFileToBuffer(zipName);
            try (ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(projectData))) {
                ZipEntry entry;
                while (null != (entry = zipReader.getNextEntry())) {
                    if (entry.getName().endsWith(".xprj")) {
                        XmlDocument doc = new XmlDocument();
                        doc.load(zipReader);
                        String releaseVersion = doc.getDocumentElement().getAttribute("product-version");
                        int lastDotIdx = releaseVersion.lastIndexOf(".");
                        System.out.println(entry.getName() + ": " + (lastDotIdx < 0 ? releaseVersion : releaseVersion.substring(0, lastDotIdx)));
                    } else {
                        System.out.println(entry.getName());
                    }
                }
                zipReader.close();
            }
        } catch (IOException x) {
            /*
             * Ignore read errors.
             */
        }

    }
}
