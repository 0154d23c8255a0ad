/*
 * Admin command /vfs, with aliases vortexfilesync and vortexfs, that prints usage when run with no
 * arguments. For the upload subcommand it starts FileManager.uploadFiles and reports the outcome
 * to the sender when the returned future completes.
 */
package net.zenvanor.filesync.command;

import net.zenvanor.filesync.file.FileManager;
import net.zenvanor.vortexfilesync.core.VortexPlugin;
import net.zenvanor.vortexfilesync.core.command.annotation.BaseCommand;
import net.zenvanor.vortexfilesync.core.command.annotation.Command;
import net.zenvanor.vortexfilesync.core.command.annotation.Permission;
import net.zenvanor.vortexfilesync.core.command.annotation.Sender;
import net.zenvanor.vortexfilesync.core.command.annotation.SubCommand;
import net.zenvanor.vortexfilesync.core.text.AdventureUtils;

import org.bukkit.command.CommandSender;

@Command(value = "vfs", aliases = {"vortexfilesync", "vortexfs"})
@Permission("vortexfilesync.admin")
public class FileSyncCommand {

    private final FileManager fileManager;

    public FileSyncCommand(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    @BaseCommand
    public void baseCommand(@Sender CommandSender sender) {
        sender.sendMessage(AdventureUtils.formatComponentWithPrefix(VortexPlugin.getInstance().getPrimaryColor() + " Usage: " + VortexPlugin.getInstance().getSecondaryColor() + " /vfs upload"));
    }

    @SubCommand("upload")
    public void upload(@Sender CommandSender sender) {
        sender.sendMessage(AdventureUtils.formatComponentWithPrefix(VortexPlugin.getInstance().getPrimaryColor() + " Uploading files..."));
        // The reply comes from a completion callback, which may run off the server thread. Because
        // exceptionally is chained after thenAccept, it also catches a failure while sending the
        // completion message. Here e is normally a CompletionException, whose message is the
        // wrapped cause's class name followed by the cause's message.
        fileManager.uploadFiles()
                .thenAccept(v -> sender.sendMessage(AdventureUtils.formatComponentWithPrefix(VortexPlugin.getInstance().getPrimaryColor() + " Upload complete!")))
                .exceptionally(e -> {
                    sender.sendMessage(AdventureUtils.formatComponentWithPrefix(VortexPlugin.getInstance().getPrimaryColor() + " Upload failed: " + e.getMessage()));
                    e.printStackTrace();
                    return null;
                });
    }

}
