/*
 * Keeps the completions that start, ignoring case, with the last typed argument; an empty last
 * argument keeps them all.
 */
package net.cymevel.PluginLoader;

import java.util.ArrayList;
import java.util.List;

public class TabCompletionHelper {
	public static List<String> getPossibleCompletionsForGivenArgs(String[] args, List<String> completions){
		String typed = args[args.length - 1].toLowerCase();
		List<String> possibleCompletions = new ArrayList<String>();
		for(String completion : completions){
			if(completion.toLowerCase().startsWith(typed)){
				possibleCompletions.add(completion);
			}
		}
		return possibleCompletions;
	}
}
