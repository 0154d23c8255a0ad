// Stand-in for the Bukkit API's static access to the server; the stand-in server holds the state.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    public static BukkitScheduler getScheduler() {
        return StandInServer.SCHEDULER;
    }

    public static CommandSender getConsoleSender() {
        return StandInServer.CONSOLE;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.dispatchCommand(sender, commandLine);
    }
}
