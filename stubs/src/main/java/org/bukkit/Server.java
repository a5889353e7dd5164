// Stand-in for a Bukkit server: loads and enables plugins/*.jar, then runs console lines as commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Server {
	public final SimpleCommandMap commandMap = new SimpleCommandMap();
	private final PluginManager pluginManager = new PluginManager(this, commandMap);

	public Server(){
		// Enabled in listing order with no dependency sorting, unlike Bukkit, which orders plugins
		// by depend.
		for(File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))){
			try{
				pluginManager.loadPlugin(jar);
			}
			catch(Exception e){
				System.out.println("Could not load " + jar + ": " + e);
			}
		}
		for(Plugin plugin : pluginManager.getPlugins()){
			pluginManager.enablePlugin(plugin);
		}
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public static void main(String[] args) throws IOException{
		Server server = new Server();
		CommandSender console = message -> System.out.println(message.replaceAll("§.", ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;){
			if(line.endsWith("\t")){
				console.sendMessage(String.join(" ", server.commandMap.tabComplete(console, line.substring(0, line.length() - 1))));
			}
			else{
				server.commandMap.dispatch(console, line);
			}
		}
		for(Plugin plugin : server.pluginManager.getPlugins()){
			server.pluginManager.disablePlugin(plugin);
		}
	}
}
