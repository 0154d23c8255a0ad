// Stand-in for VortexCore's command framework: registers a @Command component under its name and
// aliases, checks the class's @Permission, and runs the @SubCommand that the first argument names,
// or else the @BaseCommand, with the sender as its @Sender parameter.
package net.zenvanor.vortexfilesync.core.command;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BiConsumer;

import net.zenvanor.vortexfilesync.core.command.annotation.BaseCommand;
import net.zenvanor.vortexfilesync.core.command.annotation.Command;
import net.zenvanor.vortexfilesync.core.command.annotation.Permission;
import net.zenvanor.vortexfilesync.core.command.annotation.Sender;
import net.zenvanor.vortexfilesync.core.command.annotation.SubCommand;
import net.zenvanor.vortexfilesync.core.text.AdventureUtils;

import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;

public final class CommandRegistry {

    public static void register(Object command) {
        Command names = command.getClass().getAnnotation(Command.class);
        Permission permission = command.getClass().getAnnotation(Permission.class);
        BiConsumer<CommandSender, String[]> executor = (sender, args) -> {
            if (permission != null && !sender.hasPermission(permission.value())) {
                sender.sendMessage(AdventureUtils.formatComponentWithPrefix("<red> You do not have permission to do this."));
                return;
            }
            Method base = null;
            Method chosen = null;
            for (Method method : command.getClass().getMethods()) {
                SubCommand subCommand = method.getAnnotation(SubCommand.class);
                if (subCommand != null && args.length > 0 && subCommand.value().equalsIgnoreCase(args[0])) {
                    chosen = method;
                } else if (method.isAnnotationPresent(BaseCommand.class)) {
                    base = method;
                }
            }
            Method method = chosen != null ? chosen : base;
            Object[] parameters = Arrays.stream(method.getParameters()).map(parameter -> parameter.isAnnotationPresent(Sender.class) ? sender : null).toArray();
            try {
                method.invoke(command, parameters);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        };
        StandInServer.registerCommand(names.value(), executor);
        for (String alias : names.aliases()) {
            StandInServer.registerCommand(alias, executor);
        }
    }
}
