/*
 * Builds the PluginLoader jar and two versions of a Hello plug-in once. Before each test it gives
 * the server a fresh plugins folder holding PluginLoader and version 1 of Hello, then starts a new
 * Server that loads and enables both. Tests type lines through the command map and check the
 * answers, completions, plug-in state and files. Hello appends " on<n>" or " off<n>" to the hello
 * system property, so that property records the order of enables and disables.
 */
package net.cymevel.PluginLoader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the stand-in server in target/run with PluginLoader and Hello, a plug-in compiled here in two versions. */
public class PluginLoaderTest {
	/**
	 * Answers may be added after dispatch returns while assertAnswers reads the list, so add and
	 * clear go through a synchronized wrapper.
	 */
	private final List<String> said = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Drops each § and the character after it, so "§aDone" is stored as "Done".
	 */
	private final CommandSender sender = message -> said.add(message.replaceAll("§.", ""));
	private Server server;

	@BeforeClass
	public static void buildJars() throws Exception {
		// Jars every file under ../classes so that PluginLoader can be loaded from plugins/ like
		// any other plug-in.
		jar(new File("../classes"), new File("PluginLoader.jar"));
		hello(1);
		hello(2);
	}

	/**
	 * Writes Hello.java and plugin.yml into hello<version>/, compiles the source and jars the
	 * folder. Without -d, javac leaves Hello.class beside its source, so the jar holds
	 * hello/Hello.class.
	 */
	private static void hello(int version) throws Exception {
		File dir = new File("hello" + version);
		File source = new File(dir, "hello/Hello.java");
		source.getParentFile().mkdirs();
		Files.writeString(source.toPath(), "package hello;\n"
				+ "public class Hello extends org.bukkit.plugin.java.JavaPlugin {\n"
				+ "	public void onEnable(){ System.setProperty(\"hello\", System.getProperty(\"hello\") + \" on" + version + "\"); }\n"
				+ "	public void onDisable(){ System.setProperty(\"hello\", System.getProperty(\"hello\") + \" off" + version + "\"); }\n"
				+ "	public boolean onCommand(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String l, String[] a){\n"
				+ "		s.sendMessage(\"hello " + version + "\");\n"
				+ "		return true;\n"
				+ "	}\n"
				+ "}\n");
		Files.writeString(new File(dir, "plugin.yml").toPath(), "name: Hello\nmain: hello.Hello\ncommands:\n  hello:\n    usage: /hello\n");
		// The jar or class folder that JavaPlugin was loaded from; javac uses it as its only
		// classpath entry.
		String stubs = new File(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", stubs, source.getPath()));
		jar(dir, new File("hello" + version + ".jar"));
	}

	private static void jar(File dir, File jar) throws IOException {
		// Entry names are relative to dir, so hello1/plugin.yml becomes plugin.yml at the jar's
		// root, where loadPlugin looks for it; only regular files are added.
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(dir.toPath())){
			// Casting to Iterable through the stream's iterator lets Files.copy throw IOException
			// out of a plain for loop.
			for(Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator){
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString()));
				Files.copy(file, out);
			}
		}
	}

	@Before
	public void startServer() throws IOException {
		File plugins = new File("plugins");
		plugins.mkdirs();
		// Empties plugins/ so that files installed or deleted by the last test do not carry over.
		for(File file : plugins.listFiles()){
			file.delete();
		}
		Files.copy(new File("PluginLoader.jar").toPath(), new File(plugins, "PluginLoader.jar").toPath());
		// Version 1 is stored as Hello.jar, the name that the reload and uninstall tests overwrite
		// or expect to be removed.
		Files.copy(new File("hello1.jar").toPath(), new File(plugins, "Hello.jar").toPath());
		// Resets the property to empty, so after the server starts it reads " on1".
		System.setProperty("hello", "");
		// The constructor loads and enables every jar in plugins/ before returning.
		server = new Server();
	}

	/** Types the line as the server's console would and waits up to ten seconds for the expected answer. */
	private void assertAnswers(String line, String expected) throws InterruptedException {
		said.clear();
		server.commandMap.dispatch(sender, line);
		for(int i = 0; i < 100 && !String.join("\n", said).contains(expected); i++){
			Thread.sleep(100);
		}
		assertThat(String.join("\n", said), containsString(expected));
	}

	@Test
	public void startLoadsPluginLoaderFromItsJarAndCommandsReachIt() throws Exception {
		assertEquals(" on1", System.getProperty("hello"));
		assertAnswers("disable-plugin PluginLoader", "This plugin cannot disable itself!");
	}

	@Test
	public void disableThenEnableRunsTheOtherPlugin() throws Exception {
		assertAnswers("disable-plugin Hello", "Plugin [Hello] disabled");
		assertFalse(server.getPluginManager().getPlugin("Hello").isEnabled());
		assertAnswers("enable-plugin Hello", "Plugin [Hello] enabled");
		assertTrue(server.getPluginManager().getPlugin("Hello").isEnabled());
		// The start, the disable and the second enable all ran version 1.
		assertEquals(" on1 off1 on1", System.getProperty("hello"));
	}

	@Test
	public void completionsFollowEachCommandAndWhatIsTyped() throws Exception {
		// An empty last word matches every loaded plug-in; the results are compared as sets
		// because their order is not fixed.
		assertEquals(Set.of("PluginLoader", "Hello"), Set.copyOf(server.commandMap.tabComplete(sender, "uninstall-plugin ")));
		// Matching ignores case, so p matches PluginLoader but not Hello.
		assertEquals(List.of("PluginLoader"), server.commandMap.tabComplete(sender, "reload-plugin p"));
		assertAnswers("disable-plugin Hello", "disabled");
		// With Hello disabled, disable-plugin is expected to offer only enabled names and
		// enable-plugin only disabled ones, so plu matches nothing.
		assertEquals(List.of("PluginLoader"), server.commandMap.tabComplete(sender, "disable-plugin "));
		assertEquals(List.of("Hello"), server.commandMap.tabComplete(sender, "enable-plugin "));
		assertEquals(List.of(), server.commandMap.tabComplete(sender, "enable-plugin plu"));
	}

	@Test
	public void disableAndEnableAnswerUnknownOwnOrMissingName() throws Exception {
		assertAnswers("disable-plugin Nope", "Plugin not found.");
		assertAnswers("enable-plugin Nope", "Plugin not found.");
		assertAnswers("enable-plugin PluginLoader", "This plugin cannot enable itself!");
		assertAnswers("disable-plugin", "/disable-plugin <plugin>");
		assertAnswers("enable-plugin", "/enable-plugin <plugin>");
	}

	@Test
	public void reloadRunsTheJarReplacedOnDisk() throws Exception {
		// Overwrites the Hello.jar that startServer copied, so the reload must read the jar anew
		// to run version 2.
		Files.copy(new File("hello2.jar").toPath(), new File("plugins/Hello.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertAnswers("reload-plugin Hello", "Plugin [Hello] reloaded");
		// Version 1 was disabled and version 2 enabled.
		assertEquals(" on1 off1 on2", System.getProperty("hello"));
		assertAnswers("hello", "hello 2");
	}

	@Test
	public void uninstallRemovesThePluginItsJarAndItsCommand() throws Exception {
		assertAnswers("uninstall-plugin Hello", "Successfully removed 'Hello'!");
		assertFalse(new File("plugins/Hello.jar").exists());
		assertNull(server.getPluginManager().getPlugin("Hello"));
		assertAnswers("hello", "Unknown command");
	}

	@Test
	public void reloadAndUninstallAnswerUnknownOrOwnName() throws Exception {
		assertAnswers("reload-plugin Nope", "Plugin not found.");
		assertAnswers("uninstall-plugin Nope", "Plugin not found.");
		assertAnswers("uninstall-plugin PluginLoader", "Error: this plugin cannot unintall itself!");
		assertNull(((PluginLoader) server.getPluginManager().getPlugin("PluginLoader")).findJarfileForPlugin("Nope"));
	}

	@Test
	public void installOverALoadedPluginRunsTheDownloadedJar() throws Exception {
		// A file: URI serves as the download link for version 2.
		assertAnswers("install-plugin Hello " + new File("hello2.jar").toURI(), "New plugin Installed & Enabled successfully!");
		assertEquals(" on1 off1 on2", System.getProperty("hello"));
		assertAnswers("hello", "hello 2");
	}

	@Test
	public void installAnswersBadNameAndBadLinks() throws Exception {
		assertAnswers("install-plugin ../evil " + new File("hello2.jar").toURI(), "Invalid plugin name: ../evil");
		assertFalse(new File("evil.jar").exists());
		// nota-link has no scheme, while file:missing.jar below is a well-formed link to a file
		// that does not exist.
		assertAnswers("install-plugin Bad nota-link", "URL Exception: Invalid link");
		assertAnswers("install-plugin Bad file:missing.jar", "Some unknown error occured..");
	}
}
