// Stand-in for the Bukkit API's event of a command a player typed, fired before it runs.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(String message) {
        this.message = message;
    }

    /**
     * The whole typed line, its leading '/' included.
     */
    public String getMessage() {
        return message;
    }
}
