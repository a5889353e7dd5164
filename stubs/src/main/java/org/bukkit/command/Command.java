// Stand-in for Bukkit's Command: a command of a plug-in's plugin.yml, run by its owner.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's Command is abstract and owns no plugin; this one acts like PluginCommand.
 */
public class Command implements PluginIdentifiableCommand {
	private final String name;
	private final String usage;
	private final JavaPlugin plugin;

	public Command(String name, String usage, JavaPlugin plugin){
		this.name = name;
		this.usage = usage;
		this.plugin = plugin;
	}

	public String getName(){
		return name;
	}

	public JavaPlugin getPlugin(){
		return plugin;
	}

	public void execute(CommandSender sender, String label, String[] args){
		if(!plugin.onCommand(sender, this, label, args) && usage != null){
			sender.sendMessage(usage);
		}
	}

	public List<String> tabComplete(CommandSender sender, String alias, String[] args){
		return plugin.onTabComplete(sender, this, alias, args);
	}

	public boolean unregister(SimpleCommandMap commandMap){
		return commandMap.knownCommands.remove(name, this);
	}
}
