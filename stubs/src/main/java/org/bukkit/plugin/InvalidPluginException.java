// Stand-in for Bukkit's InvalidPluginException: a jar whose plug-in cannot be created.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
	public InvalidPluginException(Throwable cause){
		super(cause);
	}
}
