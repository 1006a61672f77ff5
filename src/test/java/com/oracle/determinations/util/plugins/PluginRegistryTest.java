package com.oracle.determinations.util.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginRegistryTest
{
	/** The kind of plug-in the tests ask for. */
	public interface GreeterPlugin extends Plugin
	{
		String greet();
	}

	public static class NameArgs implements RegisterArgs
	{
		public final String name;

		public NameArgs(String name)
		{
			this.name = name;
		}
	}

	public static class LoudNameArgs extends NameArgs
	{
		public LoudNameArgs(String name)
		{
			super(name);
		}
	}

	/** Compiles Java sources (path relative to the root, text) into classes under root. */
	private static void compile(Path root, String... pathsAndSources) throws Exception
	{
		List<String> files = new ArrayList<>();

		for (int i = 0; i < pathsAndSources.length; i += 2)
		{
			Path src = root.resolve(pathsAndSources[i]);
			Files.createDirectories(src.getParent());
			Files.write(src, pathsAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
			files.add(src.toString());
		}

		// compiled against the test classes and the plug-in API, wherever they were loaded from
		String classPath = Path.of(PluginRegistryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + java.io.File.pathSeparator
				+ Path.of(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> args = new ArrayList<>(List.of("-cp", classPath, "-d", root.toString()));
		args.addAll(files);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));

		for (String f : files)
		{
			Files.delete(Path.of(f));
		}
	}

	private static final String GREETER_SOURCE = "package test.plugins;\n"
			+ "import com.oracle.determinations.util.plugins.PluginRegistryTest.*;\n"
			+ "public class HelloPlugin implements GreeterPlugin {\n"
			+ "  private final String name;\n"
			+ "  public HelloPlugin() { this.name = null; }\n"
			+ "  private HelloPlugin(String name) { this.name = name; }\n"
			+ "  public HelloPlugin getInstance(NameArgs args) { return new HelloPlugin(args.name); }\n"
			+ "  public String greet() { return \"hello \" + name; }\n"
			+ "}\n";

	@Test
	void loadsPluginClassesFromADirectoryAndCreatesThemThroughGetInstance(@TempDir Path dir) throws Exception
	{
		compile(dir, "test/plugins/HelloPlugin.java", GREETER_SOURCE,
				"test/plugins/NotAPlugin.java", "package test.plugins; public class NotAPlugin { }",
				"test/plugins/AbstractPlugin.java",
				"package test.plugins; public abstract class AbstractPlugin implements com.oracle.determinations.util.plugins.PluginRegistryTest.GreeterPlugin { }");

		PluginRegistry registry = new PluginRegistry();
		assertTrue(registry.addPluginsFromDir(dir.toString()));

		List<GreeterPlugin> plugins = registry.instantiatePlugins(GreeterPlugin.class, new NameArgs("world"));
		assertEquals(1, plugins.size());
		assertEquals("hello world", plugins.get(0).greet());

		// each call makes new instances from the arguments given
		assertEquals("hello again", registry.instantiatePlugins(GreeterPlugin.class, new NameArgs("again")).get(0).greet());
		// plug-ins of another type are not handed out
		assertTrue(registry.instantiatePlugins(DestroyablePlugin.class, new NameArgs("x")).isEmpty());
	}

	@Test
	void loadsPluginsFromAJarInThePluginDirectoryAndFromALibraryPath(@TempDir Path dir) throws Exception
	{
		Path classes = Files.createDirectory(dir.resolve("classes"));
		compile(classes, "test/plugins/HelloPlugin.java", GREETER_SOURCE);

		Path pluginDir = Files.createDirectory(dir.resolve("plugins"));
		Path jar = pluginDir.resolve("hello.jar");

		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()));
				Stream<Path> files = Files.walk(classes))
		{
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(p));
				out.closeEntry();
			}
		}

		PluginRegistry fromDir = new PluginRegistry();
		assertTrue(fromDir.addPluginsFromDir(pluginDir.toString()));
		assertEquals("hello jar", fromDir.instantiatePlugins(GreeterPlugin.class, new NameArgs("jar")).get(0).greet());

		PluginRegistry fromLib = new PluginRegistry();
		fromLib.addPlugins(jar.toString());
		assertEquals("hello lib", fromLib.instantiatePlugins(GreeterPlugin.class, new NameArgs("lib")).get(0).greet());
	}

	@Test
	void aMissingDirectoryLoadsNothingAndABadLibraryFails()
	{
		PluginRegistry registry = new PluginRegistry();
		assertFalse(registry.addPluginsFromDir("/no/such/plugin/dir"));
		assertFalse(registry.addPluginsFromDir(null));
		assertThrows(IllegalArgumentException.class, () -> registry.addPlugins("/no/such/plugin.jar"));
		assertThrows(IllegalArgumentException.class, () -> registry.addPlugins(""));
	}

	/** Has a generic overload that declines, beside the specific one, as some services do. */
	public static class OverloadedPlugin implements GreeterPlugin
	{
		private final String text;

		public OverloadedPlugin()
		{
			this("template");
		}

		OverloadedPlugin(String text)
		{
			this.text = text;
		}

		public GreeterPlugin getInstance(RegisterArgs args)
		{
			return null;
		}

		public GreeterPlugin getInstance(NameArgs args)
		{
			return new OverloadedPlugin("specific " + args.name);
		}

		public String greet()
		{
			return text;
		}
	}

	public static class StaticPlugin implements GreeterPlugin
	{
		private StaticPlugin()
		{
		}

		public static GreeterPlugin getInstance(NameArgs args)
		{
			return () -> "static " + args.name;
		}

		public String greet()
		{
			return "never";
		}
	}

	/** Declines every instance: it is left out. */
	public static class DecliningPlugin implements GreeterPlugin
	{
		public GreeterPlugin getInstance(NameArgs args)
		{
			return null;
		}

		public String greet()
		{
			return "never";
		}
	}

	@Test
	void getInstanceContract()
	{
		PluginRegistry registry = new PluginRegistry();
		registry.addPlugins(new Class<?>[] { OverloadedPlugin.class, StaticPlugin.class, DecliningPlugin.class });
		// a ready instance: its own getInstance is called on it
		registry.addPlugins(new OverloadedPlugin("env")
		{
			@Override
			public GreeterPlugin getInstance(NameArgs args)
			{
				return this;
			}
		});

		List<String> greetings = new ArrayList<>();
		for (GreeterPlugin p : registry.instantiatePlugins(GreeterPlugin.class, new LoudNameArgs("bob")))
		{
			greetings.add(p.greet());
		}

		assertEquals(List.of("specific bob", "static bob", "env"), greetings);
	}

	public interface FactoryPlugin extends Plugin
	{
		FactoryPlugin getInstance();
	}

	public static class Factory implements FactoryPlugin
	{
		public FactoryPlugin getInstance()
		{
			return this;
		}
	}

	@Test
	void withoutArgumentsTheNoArgumentGetInstanceIsUsed()
	{
		PluginRegistry registry = new PluginRegistry();
		registry.addPlugins(Factory.class);
		registry.addPlugins(OverloadedPlugin.class);

		assertEquals(1, registry.instantiatePlugins(FactoryPlugin.class, null).size());
		// no getInstance() without parameters: left out
		assertTrue(registry.instantiatePlugins(GreeterPlugin.class, null).isEmpty());
	}
}
