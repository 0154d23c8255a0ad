// Stand-in for the Bukkit API's event of a command typed at the console, fired before it runs.
package org.bukkit.event.server;

public class ServerCommandEvent {

    private final String command;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
