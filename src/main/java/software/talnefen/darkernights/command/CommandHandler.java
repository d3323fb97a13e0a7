/*
 * Routes /dn to the reload, status and test handlers, passing each the sender's permission for the
 * lowercased first argument so that the handler decides how to refuse. Any other word gets a usage
 * line, and one shared instance serves as the executor.
 */
package software.talnefen.darkernights.command;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandHandler implements CommandExecutor
{

    private static final CommandHandler instance = new CommandHandler();

    public static CommandHandler getInstance() { return instance; }

    /**
     * Runs /dn reload, status or test with the sender's "darkernights.<sub-command>" permission.
     */
    @Override
    public boolean onCommand(CommandSender user, Command command, String commandLabel, String[] args)
    {
        // With no arguments the sub-command is empty and falls to the usage line; "RELOAD" and
        // "reload" both match.
        String subCommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        boolean permission = user.hasPermission("darkernights." + subCommand);
        switch (subCommand) {
            case "reload":
                ReloadCommand.runCommand(user, permission, args);
                break;
            case "status":
                StatusCommand.runCommand(user, permission, args);
                break;
            case "test":
                TestCommand.runCommand(user, permission, args);
                break;
            default:
                user.sendMessage("§3DarkerNights §f- Please use /dn <reload|status|test>.");
        }
        // Returning true even on bad input stops Bukkit from also printing the command's usage
        // text.
        return true;
    }
}
