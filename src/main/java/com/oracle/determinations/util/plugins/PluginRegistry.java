package com.oracle.determinations.util.plugins;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the plug-ins known to one owner (engine, servlet context, ...) and creates their instances.
 * <p>
 * Plug-ins are added as classes, as ready instances, or found in a library: a jar file or a
 * directory of class files. Every public concrete class there that implements {@link Plugin} is
 * added. A plug-in directory adds itself (as a class directory) and every jar directly in it.
 * <p>
 * {@link #instantiatePlugins(Class, RegisterArgs)} asks each plug-in of the requested type for its
 * instance through its getInstance method, static or instance, whose parameter accepts the register
 * arguments given (the most specific one if there are several); with no arguments, a getInstance
 * without parameters is called. A class plug-in is first created with its no-argument constructor
 * when its getInstance is an instance method. A plug-in that returns null is left out.
 */
public class PluginRegistry
{
	private static final Logger logger = LogManager.getLogger(PluginRegistry.class);

	/** Plug-in classes and plug-in instances, in the order they were added. */
	private final List<Object> plugins = new ArrayList<Object>();

	public PluginRegistry()
	{
	}

	/**
	 * Adds one plug-in class.
	 */
	public synchronized void addPlugins(Class<?> pluginClass)
	{
		if (pluginClass != null && !plugins.contains(pluginClass))
		{
			plugins.add(pluginClass);
		}
	}

	/**
	 * Adds plug-in classes.
	 */
	public void addPlugins(Class<?>[] pluginClasses)
	{
		if (pluginClasses != null)
		{
			for (Class<?> c : pluginClasses)
			{
				addPlugins(c);
			}
		}
	}

	/**
	 * Adds a ready plug-in instance. Its getInstance method is called on it.
	 */
	public synchronized void addPlugins(Plugin plugin)
	{
		if (plugin != null && !plugins.contains(plugin))
		{
			plugins.add(plugin);
		}
	}

	/**
	 * Adds the plug-ins of a library: a jar file or a directory of class files.
	 *
	 * @throws IllegalArgumentException when the library does not exist or cannot be read
	 */
	public void addPlugins(String library)
	{
		if (library == null || library.trim().length() == 0)
		{
			throw new IllegalArgumentException("No plugin library given");
		}

		File file = new File(library.trim());

		if (!file.exists())
		{
			throw new IllegalArgumentException("Plugin library " + file.getAbsolutePath() + " does not exist");
		}

		addPluginsFromFiles(Arrays.asList(file));
	}

	/**
	 * Adds the plug-ins of several libraries (see {@link #addPlugins(String)}). A library that
	 * fails is logged and the others still load.
	 */
	public void addPlugins(String[] libraries)
	{
		if (libraries != null)
		{
			for (String lib : libraries)
			{
				try
				{
					addPlugins(lib);
				}
				catch (RuntimeException ex)
				{
					logger.warn("Can not load plugin '" + lib + "'. Reason: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Adds the plug-ins found in a directory: class files under it and every jar directly in it.
	 *
	 * @return false when there is no such directory, true when it was read
	 */
	public boolean addPluginsFromDir(String directory)
	{
		if (directory == null || directory.length() == 0)
		{
			return false;
		}

		File dir = new File(directory);

		if (!dir.isDirectory())
		{
			return false;
		}

		List<File> libs = new ArrayList<File>();
		libs.add(dir);

		File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));

		if (jars != null)
		{
			Arrays.sort(jars);
			libs.addAll(Arrays.asList(jars));
		}

		addPluginsFromFiles(libs);
		return true;
	}

	/**
	 * Creates the instances of every plug-in of the given type.
	 *
	 * @param pluginType the plug-in type wanted
	 * @param args the arguments handed to each plug-in's getInstance, or null for getInstance()
	 * @return the instances, in the order the plug-ins were added
	 */
	public <T> List<T> instantiatePlugins(Class<T> pluginType, RegisterArgs args)
	{
		return instantiatePlugins(pluginType, args, false);
	}

	/**
	 * As {@link #instantiatePlugins(Class, RegisterArgs)}; quiet leaves out the information
	 * messages logged for each instance (for plug-ins made often, such as once per session).
	 */
	public <T> List<T> instantiatePlugins(Class<T> pluginType, RegisterArgs args, boolean quiet)
	{
		List<Object> candidates;

		synchronized (this)
		{
			candidates = new ArrayList<Object>(plugins);
		}

		List<T> instances = new ArrayList<T>();

		for (Object candidate : candidates)
		{
			Class<?> pluginClass = candidate instanceof Class ? (Class<?>) candidate : candidate.getClass();

			if (!pluginType.isAssignableFrom(pluginClass))
			{
				continue;
			}

			try
			{
				Object instance = createInstance(candidate, pluginClass, args);

				if (instance == null)
				{
					continue;
				}

				if (!pluginType.isInstance(instance))
				{
					logger.warn("Plugin " + pluginClass.getName() + " returned an instance of " + instance.getClass().getName()
							+ ", which is not a " + pluginType.getName() + " - ignoring");
					continue;
				}

				if (!quiet)
				{
					logger.info("Instantiated plugin " + pluginClass.getName() + " as " + pluginType.getName());
				}

				instances.add(pluginType.cast(instance));
			}
			catch (InvocationTargetException ex)
			{
				logger.error("Plugin " + pluginClass.getName() + " failed to create an instance", ex.getCause());
			}
			catch (Exception | LinkageError ex)
			{
				logger.error("Plugin " + pluginClass.getName() + " could not be instantiated: " + ex, ex);
			}
		}

		return instances;
	}

	private Object createInstance(Object candidate, Class<?> pluginClass, RegisterArgs args) throws Exception
	{
		Method getInstance = findGetInstance(pluginClass, args);

		if (getInstance == null)
		{
			logger.warn("Plugin " + pluginClass.getName() + " has no getInstance method for "
					+ (args == null ? "no arguments" : args.getClass().getName()) + " - ignoring");
			return null;
		}

		Object target = null;

		if (!Modifier.isStatic(getInstance.getModifiers()))
		{
			if (candidate instanceof Class)
			{
				Constructor<?> ctor = pluginClass.getDeclaredConstructor();
				ctor.setAccessible(true);
				target = ctor.newInstance();
			}
			else
			{
				target = candidate;
			}
		}

		getInstance.setAccessible(true);
		return args == null ? getInstance.invoke(target) : getInstance.invoke(target, args);
	}

	/**
	 * The public getInstance method whose one parameter accepts the arguments (the most specific
	 * such parameter), or the one without parameters when there are no arguments.
	 */
	private static Method findGetInstance(Class<?> pluginClass, RegisterArgs args)
	{
		Method best = null;

		for (Method m : pluginClass.getMethods())
		{
			if (!"getInstance".equals(m.getName()) || m.isBridge())
			{
				continue;
			}

			Class<?>[] params = m.getParameterTypes();

			if (args == null)
			{
				if (params.length == 0)
				{
					return m;
				}
			}
			else if (params.length == 1 && params[0].isInstance(args))
			{
				if (best == null || best.getParameterTypes()[0].isAssignableFrom(params[0]))
				{
					best = m;
				}
			}
		}

		return best;
	}

	/**
	 * Loads every plug-in class in the given jars and class directories, through one class loader
	 * over all of them.
	 */
	private void addPluginsFromFiles(List<File> libs)
	{
		List<URL> urls = new ArrayList<URL>();

		for (File lib : libs)
		{
			try
			{
				urls.add(lib.getAbsoluteFile().toURI().toURL());
			}
			catch (MalformedURLException ex)
			{
				throw new IllegalArgumentException("Invalid plugin library " + lib, ex);
			}
		}

		ClassLoader parent = Thread.currentThread().getContextClassLoader();

		if (parent == null)
		{
			parent = PluginRegistry.class.getClassLoader();
		}

		// The loader stays open: the plug-in classes load their own classes through it later.
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), parent);

		for (File lib : libs)
		{
			List<String> classNames;

			try
			{
				classNames = lib.isDirectory() ? classNamesInDirectory(lib) : classNamesInJar(lib);
			}
			catch (IOException ex)
			{
				throw new IllegalArgumentException("Plugin library " + lib + " could not be read: " + ex.getMessage(), ex);
			}

			for (String className : classNames)
			{
				try
				{
					Class<?> c = Class.forName(className, false, loader);

					if (Plugin.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
							&& Modifier.isPublic(c.getModifiers()))
					{
						logger.info("Found plugin " + className + " in " + lib);
						addPlugins(c);
					}
				}
				catch (ClassNotFoundException | LinkageError ex)
				{
					logger.warn("Class " + className + " in " + lib + " could not be loaded: " + ex);
				}
			}
		}
	}

	private static List<String> classNamesInJar(File jar) throws IOException
	{
		List<String> names = new ArrayList<String>();

		try (JarFile jf = new JarFile(jar))
		{
			Enumeration<JarEntry> entries = jf.entries();

			while (entries.hasMoreElements())
			{
				String name = entries.nextElement().getName();

				if (isClassFile(name))
				{
					names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
				}
			}
		}

		return names;
	}

	private static List<String> classNamesInDirectory(File dir) throws IOException
	{
		List<String> names = new ArrayList<String>();
		Path root = dir.toPath();

		try (Stream<Path> files = Files.walk(root))
		{
			files.filter(Files::isRegularFile).forEach(p -> {
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');

				if (isClassFile(name))
				{
					names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
				}
			});
		}

		names.sort(null);
		return names;
	}

	private static boolean isClassFile(String name)
	{
		return name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class");
	}
}
