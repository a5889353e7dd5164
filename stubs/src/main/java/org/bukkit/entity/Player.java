// Stand-in for Bukkit's Player: what PluginLoader asks of a player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	boolean isOnline();

	boolean isValid();
}
