// Stand-in for Bukkit's SimpleCommandMap: the known commands by name; runs and completes typed lines.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCommandMap {
	final Map<String, Command> knownCommands = new HashMap<>();

	public void register(Command command){
		knownCommands.put(command.getName(), command);
	}

	/**
	 * Bukkit's dispatch returns a boolean and sends nothing for an unknown command; this one
	 * answers it.
	 */
	public void dispatch(CommandSender sender, String line){
		String[] parts = line.split(" ");
		Command command = knownCommands.get(parts[0]);
		if(command == null){
			sender.sendMessage("Unknown command");
		}
		else{
			command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
	}

	public List<String> tabComplete(CommandSender sender, String line){
		String[] parts = line.split(" ", -1);
		Command command = knownCommands.get(parts[0]);
		List<String> completions = null;
		if(command != null && parts.length > 1){
			completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
		return completions == null ? new ArrayList<>() : completions;
	}
}
