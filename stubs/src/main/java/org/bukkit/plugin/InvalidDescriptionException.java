// Stand-in for Bukkit's InvalidDescriptionException: a plugin.yml that is missing or incomplete.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
	public InvalidDescriptionException(String message){
		super(message);
	}
}
