// Stand-in for the Bukkit API's command sender: messages are printed as plain text after the
// sender's mark; an operator has every permission, anyone else none.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender {

    private final String mark;
    private final boolean operator;

    public CommandSender(String mark, boolean operator) {
        this.mark = mark;
        this.operator = operator;
    }

    public void sendMessage(Component message) {
        System.out.println(mark + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public boolean hasPermission(String permission) {
        return operator;
    }
}
