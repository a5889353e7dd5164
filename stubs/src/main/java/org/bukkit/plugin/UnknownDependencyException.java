// Stand-in for Bukkit's UnknownDependencyException: a plug-in that depends on one that is not there.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
}
