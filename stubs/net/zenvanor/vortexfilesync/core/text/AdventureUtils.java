// Stand-in for VortexCore's text helpers: messages are MiniMessage text after the plug-in's prefix.
package net.zenvanor.vortexfilesync.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.zenvanor.vortexfilesync.core.VortexPlugin;

public final class AdventureUtils {

    public static Component formatComponentWithPrefix(String text) {
        return MiniMessage.miniMessage().deserialize("<dark_gray>[" + VortexPlugin.getInstance().getName() + "]</dark_gray>" + text);
    }
}
