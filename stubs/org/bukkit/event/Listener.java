// Stand-in for the Bukkit API's marker of an event listener.
package org.bukkit.event;

public interface Listener {
}
