// Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final String name;
	private final String main;
	private final Map<String, Map<String, Object>> commands;

	public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException{
		Map<String, Object> yml;
		try{
			yml = new Yaml().load(stream);
			name = (String) yml.get("name");
			main = (String) yml.get("main");
		}
		catch(RuntimeException e){
			throw new InvalidDescriptionException("Invalid plugin.yml: " + e);
		}
		// Bukkit also rejects a plugin.yml without a version; here only a name and a main are
		// required.
		if(name == null || main == null){
			throw new InvalidDescriptionException("plugin.yml needs a name and a main");
		}
		commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", new HashMap<>());
	}

	public String getName(){
		return name;
	}

	public String getMain(){
		return main;
	}

	public Map<String, Map<String, Object>> getCommands(){
		return commands;
	}
}
