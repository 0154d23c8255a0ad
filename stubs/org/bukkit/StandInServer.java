// Stand-in for the game server that hosts the plug-in (not the real server): run in the server
// folder, it loads the plug-in that plugin.yml names and runs the lines typed on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in that plugin.yml names, then on one main thread runs onLoad and onEnable, each
 * standard-input line as an event plus a command, and finally onDisable.
 */
public final class StandInServer {

    static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    static final CommandSender CONSOLE = new CommandSender("", true);
    private static final CommandSender PLAYER = new CommandSender("[to Player] ", false);
    private static final Map<String, BiConsumer<CommandSender, String[]>> COMMANDS = new HashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    public static String pluginName;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Map<String, Object> description = new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        pluginName = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        SCHEDULER.runOnMainThread(() -> {
            plugin.onLoad();
            plugin.onEnable();
        });
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.equals("stop"); ) {
            String typed = line;
            SCHEDULER.runOnMainThread(() -> {
                if (typed.startsWith("/")) {
                    callEvent(new PlayerCommandPreprocessEvent(typed));
                    dispatchCommand(PLAYER, typed.substring(1));
                } else {
                    callEvent(new ServerCommandEvent(typed));
                    dispatchCommand(CONSOLE, typed);
                }
            });
        }
        SCHEDULER.runOnMainThread(plugin::onDisable);
        System.exit(0);
    }

    public static void registerCommand(String name, BiConsumer<CommandSender, String[]> executor) {
        COMMANDS.put(name, executor);
    }

    public static void registerEvents(Listener listener) {
        LISTENERS.add(listener);
    }

    static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        BiConsumer<CommandSender, String[]> executor = COMMANDS.get(words[0].toLowerCase());
        if (executor == null) {
            System.out.println("Unknown command: " + words[0]);
            return false;
        }
        executor.accept(sender, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private static void callEvent(Object event) {
        for (Listener listener : LISTENERS) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers are looked up by reflection for each event and run in getMethods order,
                // without the priorities or cancellation that Bukkit applies.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
