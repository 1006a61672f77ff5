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

	static byte[] zip() throws IOException
	{
		Path root;
		try
		{
			root = new File(InterviewTestModel.class.getClassLoader().getResource("interview/model/rulebase.xml").toURI()).getParentFile().toPath();
		}
		catch (URISyntaxException ex)
		{
			throw new IOException(ex);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> files = Files.walk(root))
		{
			List<Path> list = files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path p : list)
			{
				zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
				zos.write(Files.readAllBytes(p));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/** Writes the model as name.zip into dir. */
	static File writeTo(File dir, String name) throws IOException
	{
		dir.mkdirs();
		File f = new File(dir, name + ".zip");
		Files.write(f.toPath(), zip());
		return f;
	}
}
