// Stand-in for VortexCore's plug-in base class (the maker's library, not served here): its
// lifecycle, the database connection and the making of the components through vinject.
package net.zenvanor.vortexfilesync.core;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

import net.zenvanor.vinject.Components;
import net.zenvanor.vortexfilesync.core.command.CommandRegistry;
import net.zenvanor.vortexfilesync.core.command.annotation.Command;
import net.zenvanor.vortexfilesync.core.vinject.annotation.RegisterListener;

import org.bukkit.StandInServer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public abstract class VortexPlugin extends JavaPlugin {

    private static VortexPlugin instance;
    private Callable<Connection> connections;

    protected VortexPlugin() {
        instance = this;
    }

    public static VortexPlugin getInstance() {
        return instance;
    }

    @Override
    public final void onLoad() {
        onPluginLoad();
    }

    @Override
    public final void onEnable() {
        verifyLicense();
        onPreComponentLoad();
        for (Object component : Components.create(this, connections, RegisterListener.class, Command.class)) {
            if (component.getClass().isAnnotationPresent(RegisterListener.class)) {
                StandInServer.registerEvents((Listener) component);
            }
            if (component.getClass().isAnnotationPresent(Command.class)) {
                CommandRegistry.register(component);
            }
        }
        onPluginEnable();
    }

    @Override
    public final void onDisable() {
        onPluginDisable();
    }

    /**
     * Connects to the server that the Database section of config.yml names (the bundled copy until
     * the data folder has one) and runs schema.sql. Each repository call takes a connection of its own.
     */
    protected void initDatabase() {
        File configFile = new File(getDataFolder(), "config.yml");
        YamlConfiguration config = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8));
        ConfigurationSection database = config.getConfigurationSection("Database");
        connections = () -> DriverManager.getConnection(database.getString("Url"), database.getString("Username"), database.getString("Password"));
        try (Connection connection = connections.call(); Statement statement = connection.createStatement()) {
            for (String sql : new String(getResource("schema.sql").readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not set up the database", e);
        }
    }

    public String getPrimaryColor() {
        return "<aqua>";
    }

    public String getSecondaryColor() {
        return "<gray>";
    }

    protected abstract void verifyLicense() throws IllegalStateException;

    protected abstract void onPreComponentLoad();

    protected abstract void onPluginLoad();

    protected abstract void onPluginEnable();

    protected abstract void onPluginDisable();

    protected abstract @Nullable Integer getBstatsPluginId();
}
