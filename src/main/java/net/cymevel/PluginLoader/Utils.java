/*
 * Static helpers for reading plugin jars: they fetch a loaded plugin's jar file by reflection on
 * JavaPlugin's private file field, read plugin.yml from a jar as raw bytes, a
 * PluginDescriptionFile or a YamlConfiguration, and write or copy byte data. The readers report a
 * missing entry or a read failure as null rather than throwing, and close any zip they opened.
 */
package net.cymevel.PluginLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Utils {
	/**
	 * Reads the field in which JavaPlugin keeps the jar it was loaded from; any reflection failure
	 * yields null, including the IllegalArgumentException that get throws for a plugin that is not
	 * a JavaPlugin.
	 */
	public static File getPluginFileDirectly(Plugin plugin) {
		Field f;
		try {
			f = JavaPlugin.class.getDeclaredField("file");
		} catch(NoSuchFieldException e) {
			return null;
		} catch(SecurityException e) {
			return null;
		}
		f.setAccessible(true);
		try {
			return (File)f.get(plugin);
		} catch(IllegalArgumentException e) {
			return null;
		} catch(IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Returns null when the jar has no plugin.yml entry or when opening or reading it fails.
	 */
	public static byte[] getDescriptionBytes(File jar){
		ZipFile zip = null;
		try{
			zip = new ZipFile(jar);
			ZipEntry e = zip.getEntry("plugin.yml");
			if(e == null){
				zip.close();
				return null;
			}
			byte[] bytes = readFully(zip.getInputStream(e));
			zip.close();
			return bytes;
		}
		catch (Exception ex) {
			try{
				if(zip!=null)zip.close();
			}
			catch(IOException ex2){
				ex2.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Parses the same bytes into Bukkit's description type; an invalid description gives null.
	 */
	public static PluginDescriptionFile getDescriptionFile(File jar){
		byte[] desc = getDescriptionBytes(jar);
		if(desc == null) return null;
		try{
			return new PluginDescriptionFile(new ByteArrayInputStream(desc));
		}
		catch (InvalidDescriptionException e) {
			return null;
		}
	}

	/**
	 * Unlike getDescriptionBytes, decodes the entry as text with the platform default charset and
	 * loads it as YAML; a read or parse error still closes the zip before returning null.
	 */
	public static YamlConfiguration getPluginDescription(File jarfile){
		ZipFile zip = null;
		try{
			zip = new ZipFile(jarfile);
		}
		catch(ZipException ex){
			return null;
		}
		catch(IOException ex){
			return null;
		}
		ZipEntry e = zip.getEntry("plugin.yml");
		if (e == null){
			try{
				zip.close();
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			return null;
		}
		YamlConfiguration pluginyml = new YamlConfiguration();
		try{
			pluginyml.loadFromString(new String(readFully(zip.getInputStream(e))));
		}
		catch(IOException ex){
			pluginyml = null;
		}
		catch(InvalidConfigurationException ex){
			pluginyml = null;
		}
		try{
			zip.close();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		return pluginyml;
	}

	/**
	 * Truncates and overwrites the file; the stream is closed even if the write fails.
	 */
	public static void writeToFile(File file, byte[] data) throws IOException{
		FileOutputStream os = new FileOutputStream(file, false);
		try{
			os.write(data);
		}
		finally{
			os.close();
		}
	}
	/**
	 * Copies until read returns -1; neither stream is closed here.
	 */
	public static void transferFully(InputStream in, OutputStream out) throws IOException{
		byte buff[] = new byte[1024];
		int count;
		while((count = in.read(buff, 0, buff.length)) != -1){
			out.write(buff, 0, count);
		}
	}
	public static byte[] readFully(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transferFully(in, out);
		return out.toByteArray();
	}
}
