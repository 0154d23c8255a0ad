/*
 * Plugin main class: it builds the ConfigManager in the pre-component phase and calls initDatabase
 * on load. Other classes reach the plugin through the static getInstance, which casts the shared
 * VortexPlugin instance to this type.
 */
package net.zenvanor.filesync;

import lombok.Getter;

import net.zenvanor.filesync.config.ConfigManager;
import net.zenvanor.vinject.annotation.component.Root;
import net.zenvanor.vinject.annotation.template.TemplateDependency;
import net.zenvanor.vortexfilesync.core.VortexPlugin;

import org.jetbrains.annotations.Nullable;

@Root(packageName = "net.zenvanor.filesync", createInstance = false,
templateDependencies = @TemplateDependency(groupId = "net.zenvanor", artifactId = "VortexCore", version = "3.0.0"))
public final class VortexFileSync extends VortexPlugin {

    @Getter private ConfigManager configManager;

    @Override
    protected void verifyLicense() throws IllegalStateException {
        //Do nothing
    }

    @Override
    public void onPreComponentLoad() {
        // FileManager's constructor and FolderEntry.setHash reach this through
        // getInstance().getConfigManager(), so it has to be set before either of them runs.
        configManager = new ConfigManager(this);
    }

    @Override
    public void onPluginLoad() {
        initDatabase();
    }

    @Override
    protected void onPluginEnable() {

    }

    @Override
    protected void onPluginDisable() {

    }

    @Override
    protected @Nullable Integer getBstatsPluginId() {
        return 29103;
    }

    public static VortexFileSync getInstance() {
        // The cast throws ClassCastException if the shared instance is not this class.
        return (VortexFileSync) VortexPlugin.getInstance();
    }
}
