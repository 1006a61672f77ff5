/*
 * Builds and launches a child Java process. Callers first collect settings: a main jar located
 * from a resource, or else a main class run on this JVM's own class path; JVM system arguments;
 * command-line options; and options to send over standard input. start then assembles the command
 * in this order: java, the system arguments, the jar or class-path-and-class part, and the
 * command-line arguments. It launches the process with stderr merged into stdout, writes the stdin
 * options, and returns a Slave wrapping the process.
 */
package com.oracle.determinations.batch.local;

import com.oracle.determinations.batch.CmdLine;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.exceptions.BatchExecutionException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SlaveInvoker {

	private static final Logger LOGGER = LogManager.getLogger(SlaveInvoker.class);

	/**
	 * Resources are looked up through the class loader that loaded CmdLine.
	 */
	ClassLoader loader;
	Set<String> classPath;

	private String mainJarPath;
	private String mainClass;

	private ArrayList<String> systemArgs;
	private ArrayList<String> cmdLineArgs;
	private ArrayList<String> stdInArgs;

	public SlaveInvoker() {
		loader = CmdLine.class.getClassLoader();
		classPath = new HashSet<String>();
		systemArgs = new ArrayList<String>();
		cmdLineArgs = new ArrayList<String>();
		stdInArgs = new ArrayList<String>();
	}
	
	public boolean isResourceFromJar(String resourcePath) {
		
		URL classURL = loader.getResource(resourcePath);
		String protocol = classURL.getProtocol();
		
		return protocol.equals("jar");
	}

	/**
	 * A jar resource URL path looks like file:/dir/app.jar!/pkg/Res.class; cutting at the last '!'
	 * leaves the jar's file URI, which File turns into a local path stored as mainJarPath.
	 */
	public void setMainJar(String resourcePath) {

		URL classURL = loader.getResource(resourcePath);
		String protocol = classURL.getProtocol();
		String path = classURL.getPath();

		// must be called with a jar resource
		if (!protocol.equals("jar")) {
			throw new BatchExecutionException("Resource must be from a .jar");
		}

		// else inspect path for the .jar!
		path = path.substring(0, path.lastIndexOf("!"));
		
		// and turn into file => path
		try {
			File f = new File(new URI(path));
			this.mainJarPath = f.getPath();
		} catch (URISyntaxException ex) {
			throw new BatchExecutionException("Fail to set main jar", ex);
		}

	}

	/**
	 * Adds to classPath the location the resource was loaded from: the jar file for a jar URL, or
	 * else the class-path root directory.
	 */
	public void addClassDependency(String resourcePath) {

		URL classURL = loader.getResource(resourcePath);
		String protocol = classURL.getProtocol();
		String path = classURL.getPath();

		try {

			// is it from a jar?
			if (protocol.equals("jar")) {

				// yes, get at the path
				path = path.substring(0, path.lastIndexOf("!"));

				// and turn into file => path
				File f = new File(new URI(path));
				this.classPath.add(f.getPath());

			} else {
				URI uri  = classURL.toURI();
				File f = new File(uri);
				// remove filename components
				int upcount = resourcePath.split("/").length; 
				// Climbs one parent per path segment; for example, com/acme/Foo.class has 3
				// segments, so .../classes/com/acme/Foo.class climbs to .../classes.
				for (int idx=0; idx < upcount; idx++) {
					f = f.getParentFile();
				}
				this.classPath.add(f.getPath());
			}
		} catch (URISyntaxException ex) {
			throw new BatchExecutionException("Failed to add class dependency", ex);
		}
	}

	public void addCmdLineParam(Option arg) {
		this.cmdLineArgs.add(arg.getLabel());
	}
	
	public void addCmdLineParam(Option arg, String value) {
		this.cmdLineArgs.add(arg.getLabel());
		this.cmdLineArgs.add(value);
	}

	public void addStdInParam(Option arg) {
		this.stdInArgs.add(arg.getLabel());
	}
	
	public void addStdInParam(Option arg, String value) {
		this.stdInArgs.add(arg.getLabel());
		this.stdInArgs.add(value);
	}

	public void addSystemParam(String systemParam) {
		this.systemArgs.add(systemParam);
	}

	private String getClassPath() {
		return System.getProperty("java.class.path");
	}

	public void setMainClass(String className) {
		this.mainClass = className;
	}

	/**
	 * Gives a readable summary only; the command that start builds also carries the system and
	 * command-line arguments.
	 */
	@Override
	public String toString() {
		// we should get some sort of sensible output from here
		if (this.mainJarPath != null) {
			return "java -jar " + this.mainJarPath;

		} else {
			return "java -cp " + getClassPath() + " " + this.mainClass;

		}
	}

	public Slave start() {
		
		LOGGER.debug("Invoking slave process");

		// where to start?
		ArrayList<String> processArgs = new ArrayList<String>();
		processArgs.add("java");

		// interpolate system params
		for (String sysArg : this.systemArgs) {
			processArgs.add(sysArg);
		}

		// start the java process
		if (this.mainJarPath != null) {
			// A main jar, when set, takes precedence over mainClass.
			processArgs.add("-jar");
			processArgs.add(this.mainJarPath);
		} else {
			processArgs.add("-cp");
			String classPath = getClassPath();
			if (!classPath.startsWith("\"")) {
				classPath = "\"" + classPath + "\"";
			}
			processArgs.add(getClassPath());
			processArgs.add(this.mainClass);
		}

		// add command line args
		for (String arg : this.cmdLineArgs) {
			processArgs.add(arg);
		}
	
		ProcessBuilder builder = new ProcessBuilder(processArgs);
		// Merging stderr into stdout lets the single CSVWorkerWatcher started by Slave drain both
		// streams.
		builder.redirectErrorStream(true);

		Process process = null;
		Writer writer = null;
		try {
			process = builder.start();

			// add any stdin-ish args
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			// Each stdin option and each value goes on its own line, and an empty line follows the
			// last one.
			for (String stdInArg : this.stdInArgs) {
				writer.write(stdInArg + '\n');
			}
			writer.write('\n');
			// The params are sent now; closing the worker's stdin ends its input, which the worker
			// reads up to its end.
			writer.close();

			LOGGER.debug("Slave process launched");
			return new Slave(process);
		} catch (IOException ex) {
			// On failure the half-started process is destroyed and its input closed before the
			// error is rethrown as a BatchExecutionException.
			if (process != null) {
				process.destroy();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException closeEx) {
					LOGGER.debug("Failed to close slave input", closeEx);
				}
			}
			throw new BatchExecutionException("Failed to start slave", ex);
		}
	}

}
