// Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class, set up by PluginManager.loadPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginManager loader;
	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private boolean enabled;

	public final void init(Server server, PluginManager loader, PluginDescriptionFile description, File file){
		this.server = server;
		this.loader = loader;
		this.description = description;
		this.file = file;
		this.dataFolder = new File("plugins", description.getName());
	}

	public Server getServer(){
		return server;
	}

	public String getName(){
		return description.getName();
	}

	public boolean isEnabled(){
		return enabled;
	}

	public File getDataFolder(){
		return dataFolder;
	}

	public PluginManager getPluginLoader(){
		return loader;
	}

	/**
	 * Bukkit gives a PluginLogger that prefixes the plug-in's name; here it is a plain Logger
	 * named after the plug-in.
	 */
	public Logger getLogger(){
		return Logger.getLogger(getName());
	}

	/**
	 * Public here; in Bukkit, setEnabled is protected.
	 */
	public final void setEnabled(boolean enabled){
		if(this.enabled != enabled){
			this.enabled = enabled;
			if(enabled){
				onEnable();
			}
			else{
				onDisable();
			}
		}
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){
		return null;
	}
}
