// Stand-in for Bukkit's Plugin: what PluginLoader asks of a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
	String getName();

	boolean isEnabled();

	File getDataFolder();

	/**
	 * Returns the manager here. Bukkit returns a PluginLoader.
	 */
	PluginManager getPluginLoader();
}
