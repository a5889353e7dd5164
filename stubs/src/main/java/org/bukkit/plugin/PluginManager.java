// Stand-in for Bukkit's plugin manager, also the plug-ins' loader: a URLClassLoader for each plug-in jar.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit splits this into the PluginManager interface and a PluginLoader; here one class does
 * both.
 */
public class PluginManager {
	private final Server server;
	private final List<Plugin> plugins = new ArrayList<>();
	private final Map<String, Plugin> lookupNames = new HashMap<>();
	private final SimpleCommandMap commandMap;

	public PluginManager(Server server, SimpleCommandMap commandMap){
		this.server = server;
		this.commandMap = commandMap;
	}

	public Plugin getPlugin(String name){
		return lookupNames.get(name);
	}

	public Plugin[] getPlugins(){
		return plugins.toArray(new Plugin[0]);
	}

	public void enablePlugin(Plugin plugin){
		((JavaPlugin) plugin).setEnabled(true);
	}

	/**
	 * Only flips the flag and calls onDisable; Bukkit also cancels the plug-in's tasks and
	 * unregisters its listeners.
	 */
	public void disablePlugin(Plugin plugin){
		((JavaPlugin) plugin).setEnabled(false);
	}

	public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException{
		PluginDescriptionFile description;
		JavaPlugin plugin;
		try(JarFile jar = new JarFile(file)){
			ZipEntry entry = jar.getEntry("plugin.yml");
			if(entry == null){
				throw new InvalidDescriptionException("No plugin.yml in " + file);
			}
			description = new PluginDescriptionFile(jar.getInputStream(entry));
			URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
			plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		}
		catch(IOException | ReflectiveOperationException | ClassCastException e){
			throw new InvalidPluginException(e);
		}
		plugin.init(server, this, description, file);
		plugins.add(plugin);
		lookupNames.put(plugin.getName(), plugin);
		description.getCommands().forEach((name, command) -> commandMap.register(new Command(name, command == null ? null : (String) command.get("usage"), plugin)));
		return plugin;
	}
}
