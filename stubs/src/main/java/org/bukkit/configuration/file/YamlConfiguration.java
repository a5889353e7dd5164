// Stand-in for Bukkit's YamlConfiguration: top-level values of a YAML map, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
	private Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * Keys are taken whole here; Bukkit splits a path at dots into nested sections.
	 */
	public void set(String path, Object value){
		values.put(path, value);
	}

	public String getString(String path){
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public String saveToString(){
		return new Yaml().dump(values);
	}

	public void loadFromString(String contents) throws InvalidConfigurationException{
		try{
			values = Objects.requireNonNull(new Yaml().load(contents));
		}
		catch(RuntimeException e){
			throw new InvalidConfigurationException(e);
		}
	}
}
