// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.command;

public abstract class Command {
}
