/*
 * Lets a command sender disable, enable, reload, install and uninstall other server plugins at
 * runtime, with tab completion for plugin names. Reload and uninstall both locate the plugin's jar
 * through findJarfileForPlugin before calling unloadPlugin, so the lookup by name happens while
 * the plugin is still registered. unloadPlugin reaches into the plugin manager's private plugin
 * list, name lookup map and command map by reflection, strips the plugin from all of them and
 * closes its class loader. Installation downloads a jar on a separate thread, then loads and
 * enables it; uninstall deletes the jar or, when deletion fails, overwrites it with a stub
 * description.
 */
package net.cymevel.PluginLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLoader extends JavaPlugin implements Listener{

	/**
	 * Each branch needs at least one argument, and install needs two; a command that matches no
	 * branch or has too few arguments returns false so the server shows its usage text. Every
	 * handled branch returns true even on failure, reporting the error as a message instead.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		if(cmd.getName().equalsIgnoreCase("disable-plugin") && args.length > 0){
			Plugin pl = this.getServer().getPluginManager().getPlugin(args[0]);
			if(pl == null){
				sender.sendMessage("§cPlugin not found.");
			}
			else{
				//Prevent self-disable
				if(pl.getName().equalsIgnoreCase(this.getName())){
					sender.sendMessage("§cThis plugin cannot disable itself!");
				}
				else{
					this.getServer().getPluginManager().disablePlugin(pl);
					sender.sendMessage("§7Plugin ["+"§6"+pl.getName()+"§7] disabled");
				}
			}
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("enable-plugin") && args.length > 0){
			Plugin pl = this.getServer().getPluginManager().getPlugin(args[0]);
			if(pl == null){
				sender.sendMessage("§cPlugin not found.");
			}
			else{
				//Prevent self-enable
				if(pl.getName().equalsIgnoreCase(this.getName())){
					sender.sendMessage("§cThis plugin cannot enable itself!");
				}
				else{
					this.getServer().getPluginManager().enablePlugin(pl);
					sender.sendMessage("§7Plugin ["+"§6"+pl.getName()+"§7] enabled");
				}
			}
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("reload-plugin") && args.length > 0){
			Plugin pl = this.getServer().getPluginManager().getPlugin(args[0]);
			if(pl == null){
				sender.sendMessage("§cPlugin not found.");
			}
			else{
				// The name is kept because pl is later set to null and replaced by the newly
				// loaded instance.
				String pluginName = pl.getName();
				// The jar must be found before unloading, since findJarfileForPlugin first looks
				// the plugin up by name and unloadPlugin removes that name.
				File pluginJar = findJarfileForPlugin(pluginName);
				if(pluginJar == null){
					sender.sendMessage("§cError: Unable to find the .jar file for this plugin!");
					return true;
				}

				getLogger().info("Jar: " + pluginJar.getName());

				// An empty string means success; any other result is shown to the sender and the
				// reload stops there.
				String result = this.unloadPlugin(pl);
				if(result.isEmpty()==false){
					sender.sendMessage(result);
					return true;
				}

				// Cleared so that a failed loadPlugin, whose exceptions are only printed, leaves
				// pl null and reaches the error branch below.
				pl = null;
				try {
					pl = this.getServer().getPluginManager().loadPlugin(pluginJar);
				} catch (UnknownDependencyException e) {
					e.printStackTrace();
				} catch (InvalidPluginException e) {
					e.printStackTrace();
				} catch (InvalidDescriptionException e) {
					e.printStackTrace();
				}

				if(pl == null){
					sender.sendMessage("§cError: Unable to load plugin!");
				}
				else{
					// loadPlugin only loads the jar; enabling goes through the new plugin's own
					// loader.
					pl.getPluginLoader().enablePlugin(pl);
					sender.sendMessage("§7Plugin ["+"§6"+pluginName+"§7] reloaded");
				}
			}
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("install-plugin") && args.length > 1){
			sender.sendMessage("§7Installing plugin...");
			this.installPlugin(args[0], args[1], sender);
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("uninstall-plugin") && args.length > 0){
			sender.sendMessage("§7Uninstalling plugin...");
			// deleteData is false here, so the plugin's data folder is kept.
			sender.sendMessage(this.uninstallPlugin(args[0], false));
			return true;
		}

		return false;
	}

	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args){

		// Only commands ending in -plugin with zero or one argument are completed; returning null
		// lets the server fall back to its default completion.
		if(cmd.getName().endsWith("-plugin") == false || args.length != 0 && args.length != 1){
			return null;
		}

		List<String> completions;

		//disable-plugin
		if(cmd.getName().startsWith("disable")){
			completions = new ArrayList<String>();
			for(Plugin pl : this.getServer().getPluginManager().getPlugins()){
				if(pl.isEnabled()){
					completions.add(pl.getName());
				}
			}
		}

		//enable-plugin
		else if(cmd.getName().startsWith("enable")){
			completions = new ArrayList<String>();
			for(Plugin pl : this.getServer().getPluginManager().getPlugins()){
				if(pl.isEnabled() == false){
					completions.add(pl.getName());
				}
			}
		}

		//reload-plugin
		else{
			// Any other -plugin command lists every loaded plugin, enabled or not.
			completions = new ArrayList<String>();
			for(Plugin pl : this.getServer().getPluginManager().getPlugins()){
				completions.add(pl.getName());
			}
		}

		List<String> possibleCompletions = TabCompletionHelper.getPossibleCompletionsForGivenArgs(args, completions);
		// Once three or more characters are typed, only the first match is offered, e.g. typing
		// "Ess" with several matching plugins returns a one-element list.
		if(args[0].length() >= 3 && possibleCompletions.isEmpty() == false){
			return possibleCompletions.subList(0, 1);
		}
		return possibleCompletions;
	}


	/**
	 * Returns at once; the download, load and reply all run on a new thread, so the sender hears
	 * the outcome only later.
	 */
	public void installPlugin(final String pluginName, final String url, final CommandSender sender){
		Thread dl = new Thread(){
			public void run(){
				BufferedInputStream in = null;
				FileOutputStream out = null;
				// The name comes straight from the command, so the resolved path is checked to
				// stay inside ./plugins, e.g. a name containing ../ that resolves outside the
				// folder is refused.
				File pluginFile = new File("./plugins/" + pluginName + ".jar");
				if(!isWithinFolder(new File("./plugins/"), pluginFile)){
					sender.sendMessage("§cInvalid plugin name: " + pluginName);
					return;
				}
				// result starts as a generic error and becomes empty only after the whole stream
				// is copied; an IOException during download leaves the generic message.
				String result = "§cSome unknown error occured..";
				int count;

				try{
					in = new BufferedInputStream(new URL(url).openStream());
					out = new FileOutputStream(pluginFile);

					byte data[] = new byte[1024];
					// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
					while((count = in.read(data, 0, data.length)) != -1){
						out.write(data, 0, count);
					}
					out.flush();
					result = "";
				} catch(MalformedURLException e) {
					result = "§cURL Exception: Invalid link";
				} catch(IOException e) { 
				} finally{
					try{
						if(in != null){
							in.close();
						}
						if(out != null){
							out.close();
						}
					} catch(IOException e){
						// A failure while closing overrides any earlier result, including success.
						result = "§cEncountered Unknown Error: IO Exception";
					}
				}

				// An empty result means the jar was written; a plugin already loaded under that
				// name is disabled before the new file is loaded, unless it is this plugin.
				if(result.equals("")){
					Plugin pl = PluginLoader.this.getServer().getPluginManager().getPlugin(pluginName);
					//Prevent self-disable (in case updating itself)
					if(pl != null && pl.getName().equalsIgnoreCase(PluginLoader.this.getName()) == false){
						PluginLoader.this.getServer().getPluginManager().disablePlugin(pl);
					}
					// Preset to the load error so an exception or a null plugin from loadPlugin
					// reports failure.
					result = " §cPlugin Load error!\n§cCould not load new plugin: " + pluginName;
					try{
						Plugin plugin = PluginLoader.this.getServer().getPluginManager().loadPlugin(pluginFile);
						if(plugin != null){
							plugin.getPluginLoader().enablePlugin(plugin);
							result = "§aNew plugin Installed & Enabled successfully!\n§7(Some plugins may require a restart to activate)";
						}
					}
					catch (UnknownDependencyException e) {
						e.printStackTrace();
					} catch (InvalidPluginException e) {
						e.printStackTrace();
					} catch (InvalidDescriptionException e) {
						e.printStackTrace();
					}
				}
				// A player may have logged off during the download, so the reply goes out only if
				// they are still online and valid; other senders always get it.
				if(sender instanceof Player){
					Player p = (Player) sender;
					if(p != null && p.isOnline() && p.isValid()){
						p.sendMessage(result);
					}
				} else{
					sender.sendMessage(result);
				}
			}
		};
		dl.start();
	}

	/**
	 * Compares canonical paths, which resolve .. segments, and appends the separator so a sibling
	 * such as ./plugins2 does not count as inside ./plugins. Any IOException counts as outside.
	 */
	private static boolean isWithinFolder(File folder, File file){
		try{
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e){
			return false;
		}
	}

	/** Unload and sort of disable the plugin
	 * @param plugin - The plugin to unload
	 * @return The error message (if there is one)
	 */
	@SuppressWarnings("unchecked")
	public String unloadPlugin(Plugin plugin){
		// All four collections are read by reflection from private fields of the manager's and
		// command map's concrete classes; if any field is missing or has another type, the
		// exception text is returned before anything is changed.
		final PluginManager pluginManager = this.getServer().getPluginManager();

		final List<Plugin> plugins;
		final Map<String, String> lookupNames;
		final SimpleCommandMap commandMap;
		final Map<String, Command> knownCommands;

		try{
			Field pluginsField = pluginManager.getClass().getDeclaredField("plugins");
			pluginsField.setAccessible(true);
			plugins = (List<Plugin>) pluginsField.get(pluginManager);

			Field lookupNamesField = pluginManager.getClass().getDeclaredField("lookupNames");
			lookupNamesField.setAccessible(true);
			lookupNames = (Map<String, String>) lookupNamesField.get(pluginManager);

			Field commandMapField = pluginManager.getClass().getDeclaredField("commandMap");
			commandMapField.setAccessible(true);
			commandMap = (SimpleCommandMap) commandMapField.get(pluginManager);

			Field knownCommandsField = commandMap.getClass().getDeclaredField("knownCommands");
			knownCommandsField.setAccessible(true);
			knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
		}
		catch(Exception ex){
			return "§cError: §7"+ex;
		}

		// Disabling first lets the plugin run its own shutdown before its registrations are
		// removed.
		if(plugin.isEnabled()){
			pluginManager.disablePlugin(plugin);
		}

		if(plugins.contains(plugin)){
			plugins.remove(plugin);
		}
		if(lookupNames.containsKey(plugin.getName())){
			lookupNames.remove(plugin.getName());
		}
		if(commandMap != null){
			// Keys are gathered first and removed in a second pass so the map is not changed while
			// it is being iterated.
			HashSet<String> rem = new HashSet<String>();
			Iterator<Map.Entry<String, Command>> iterator = knownCommands.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, Command> e = iterator.next();
				if(e.getValue() instanceof PluginIdentifiableCommand && ((PluginIdentifiableCommand) e.getValue()).getPlugin() == plugin){
					rem.add(e.getKey());
				}
			}

			for(String s:rem){
				// Each key in rem pointed to this plugin's command when collected; the removed
				// value is checked again, this plugin's command is unregistered from the map, and
				// any other command found is put back.
				Command c = knownCommands.remove(s);
				if(c != null && c instanceof PluginIdentifiableCommand && ((PluginIdentifiableCommand) c).getPlugin() == plugin){
					c.unregister(commandMap);
				}
				else if(c != null){
					knownCommands.put(s, c);
				}
			}
		}

		// Closing the plugin's URLClassLoader releases the jar files it opened, so the jar can
		// afterwards be reloaded, replaced or deleted; close is looked up on the loader's runtime
		// class by reflection.
		ClassLoader c = plugin.getClass().getClassLoader();
		if(c instanceof URLClassLoader){
			Method m;
			try{
				m = c.getClass().getMethod("close");
			} catch (NoSuchMethodException ex){
				return "§cError: §7"+ex;
			} catch (SecurityException ex){
				return "§cError: §7"+ex;
			}
			m.setAccessible(true);

			try{
				m.invoke(c);
			} catch (IllegalAccessException ex){
				return "§cError: §7"+ex;
			} catch (IllegalArgumentException ex){
				return "§cError: §7"+ex;
			} catch (InvocationTargetException ex){
				return "§cError: §7"+ex;
			}
		}
		// The empty string signals success to both callers.
		return "";
	}

	/**
	 * Unloads the named plugin, removes its jar and, when deleteData is set, its data folder,
	 * returning a colored message for the sender.
	 */
	public String uninstallPlugin(String pluginName, boolean deleteData){
		Plugin pl = this.getServer().getPluginManager().getPlugin(pluginName);
		String result = "§cPlugin not found.";
		if(pl != null){
			//Prevent self-uninstall
			if(pl.getName().equalsIgnoreCase(this.getName())){
				result = "§cError: this plugin cannot unintall itself!";
			}
			else{
				File data = new File("./"+pl.getDataFolder());
				// Found before unloading, while the plugin is still registered by name.
				File jar = findJarfileForPlugin(pl.getName());
				if(jar == null){
					return "§cError: Unable to find the .jar file for this plugin!";
				}
				getLogger().info("Jar Name: " + jar.getName());

				String error = this.unloadPlugin(pl);
				if(error.isEmpty() == false){
					return "§cUnable to unload the plugin";
				}

				if(data.exists() && deleteData){
					data.delete();
				}
				// If the jar is missing or cannot be deleted, its contents are replaced instead of
				// removed.
				if(!jar.exists() || !jar.delete()){
					result = "§cFailed to delete plugin:\n§cFile is in use and could not be unlocked";
					// The stub is a zip holding only a plugin.yml with the same name, DELETED as
					// version and main class, and a dependency on its own name.
					PluginDescriptionFile descFile = Utils.getDescriptionFile(jar);
					if(descFile != null){
						YamlConfiguration c = new YamlConfiguration();
						c.set("name", descFile.getName());
						c.set("version", "DELETED");
						c.set("main", "DELETED");
						c.set("depend", new String[]{descFile.getName()});
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						ZipOutputStream zos = new ZipOutputStream(os);
						try{
							zos.putNextEntry(new ZipEntry("plugin.yml"));
							zos.write(c.saveToString().getBytes());
							zos.closeEntry();
							zos.close();
							Utils.writeToFile(jar, os.toByteArray());
							// If writing the stub throws, the earlier failure message stays.
							result = "§7Unable to delete .jar file, but plugin has been uninstalled";
						}
						catch (IOException e) {
						}
					}
				}
				else{
					result = "§3Successfully removed '" + pluginName + "'!";
				}
			}
		}
		return result;
	}

	/** Determines which .jar file belongs to the plugin, first via reflection,
	 * then by scanning the plugin folder.
	 * @param name - Name of the plugin to look for
	 * @return The found .jar file corresponding to the plugin
	 */

	public File findJarfileForPlugin(String name){
		// Tries three lookups in order: the loaded plugin's own file field, then any jar in
		// ./plugins whose plugin.yml name matches exactly and case-sensitively, then
		// ./plugins/<name>.jar. Returns null if none finds a file.
		File file = null;
		Plugin plugin = this.getServer().getPluginManager().getPlugin(name);
		if(plugin != null){
			file = Utils.getPluginFileDirectly(plugin);
			if(file != null){
				return file;
			}
		}

		//All .jar files inside plugin directory
		ArrayList<File> jars = new ArrayList<File>();
		// Each regular file in the plugins folder ending in .jar, in any letter case, is a
		// candidate.
		for(File f : new File("./plugins/").listFiles()){
			if(f.exists() && f.isFile() && f.getName().toLowerCase().endsWith(".jar")){
				jars.add(f);
			}
		}

		for(File jar : jars){
			YamlConfiguration yml = Utils.getPluginDescription(jar);
			if(yml != null && name.equals(yml.getString("name"))){
				return jar;
			}
		}

		file = new File("./plugins/" + name + ".jar");
		if(file.exists()){
			return file;
		}

		return null;
	}
}
