/*
 * Packs the test policy model directory from the test classpath into an in-memory zip, optionally
 * applying literal text replacements to named entries on the way. Files are walked in sorted order
 * and named relative to the model directory with forward slashes. writeTo stores the unedited zip
 * as a file for tests that load rulebases from a directory.
 */
package com.oracle.determinations.interview.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The interview test policy model (src/test/resources/interview/model) as a zip.
 */
final class InterviewTestModel
{
	private InterviewTestModel()
	{
	}

	/**
	 * The model zipped as it is, with no edits.
	 */
	static byte[] zip() throws IOException
	{
		return zip(java.util.Collections.<String, String>emptyMap());
	}

	/**
	 * The model with some entries edited: each key is an entry name, each value one or more
	 * "from=>to" replacements separated by "|||".
	 */
	static byte[] zip(java.util.Map<String, String> edits) throws IOException
	{
		Path root;
		try
		{
			// Finds the model directory through its rulebase.xml resource; File(URI) accepts only
			// file URIs, so the test resources must be on disk and not inside a jar.
			root = new File(InterviewTestModel.class.getClassLoader().getResource("interview/model/rulebase.xml").toURI()).getParentFile().toPath();
		}
		catch (URISyntaxException ex)
		{
			throw new IOException(ex);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> files = Files.walk(root))
		{
			// Sorting fixes the entry order, so the same input always gives the same zip.
			List<Path> list = files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path p : list)
			{
				// Entry names use '/' on every OS, for example
				// "interview-theme/configuration/appearance.json" rather than a path with
				// backslashes.
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				byte[] data = Files.readAllBytes(p);
				String edit = edits.get(name);
				if (edit != null)
				{
					String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
					// Replacements run in order, each on the result of the one before. For
					// example, "a=>b|||c=>" first turns a into b and then deletes c.
					for (String pair : edit.split("\\|\\|\\|"))
					{
						// The limit of 2 splits only on the first "=>", so the replacement text
						// may itself contain "=>".
						String[] fromTo = pair.split("=>", 2);
						// A "from" text that is not present fails the whole zip instead of
						// silently leaving the entry unchanged.
						if (!text.contains(fromTo[0]))
							throw new IOException(name + " has no " + fromTo[0]);
						// String.replace changes every occurrence, not just the first one.
						text = text.replace(fromTo[0], fromTo[1]);
					}
					data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				}
				zos.putNextEntry(new ZipEntry(name));
				zos.write(data);
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/** Writes the model as name.zip into dir. */
	static File writeTo(File dir, String name) throws IOException
	{
		// The result of mkdirs is ignored; if the directory cannot be made, Files.write throws.
		dir.mkdirs();
		File f = new File(dir, name + ".zip");
		Files.write(f.toPath(), zip());
		return f;
	}
}
