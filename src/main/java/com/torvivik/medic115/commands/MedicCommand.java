/*
 * Handles the /115 command and its tab completion. With no arguments, a player's request is
 * created through MedicalRequestService. The help, reload, cancel, requests and accept subcommands
 * are matched case-insensitively, and anything else gets an "unknown" reply. Cancellation follows
 * the same order as the expiry timer: beginCancellation, deposit the refund, markRefunded, then
 * finishCancellation. Every reply text is reread from messages.yml in the data folder. onCommand
 * always returns true, so Bukkit never prints the usage line itself.
 */
package com.torvivik.medic115.commands;

import com.torvivik.medic115.Medic115;
import com.torvivik.medic115.integrations.revive.ReviveProvider;
import com.torvivik.medic115.requests.MedicalRequest;
import com.torvivik.medic115.requests.MedicalRequestService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MedicCommand implements CommandExecutor, TabCompleter {
    private final Medic115 plugin;

    public MedicCommand(Medic115 plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // With no arguments, players raise a request; any other sender, such as the console,
            // is told the command is player-only.
            if (sender instanceof Player patient) {
                new MedicalRequestService(plugin).createRequest(patient);
                return true;
            }
            sender.sendMessage(message("player-only"));
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) return showHelp(sender);

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("medic.admin")) { sender.sendMessage(message("no-permission")); return true; }
            // Reloads only config.yml. The messages are reread on every call anyway, and settings
            // such as the cooldown are read on demand, so they take effect at once.
            plugin.reloadConfig();
            sender.sendMessage(message("reload-success"));
            return true;
        }

        if (args[0].equalsIgnoreCase("cancel")) {
            if (sender instanceof Player patient) {
                // Takes the first active request belonging to this patient; if several exist, the
                // order returned by getActiveRequests decides which one.
                MedicalRequest request = plugin.getRequestManager().getActiveRequests().stream()
                        .filter(r -> r.getPatientId().equals(patient.getUniqueId()))
                        .findFirst()
                        .orElse(null);
                if (request == null) { patient.sendMessage(message("cancel-no-request")); return true; }
                ReviveProvider provider = plugin.getReviveProviderManager().getProvider();
                // Refuses once the request has flagged a revive, or when an available provider
                // reports the patient is being revived right now.
                if (request.isReviveStarted() || (provider != null && provider.isAvailable() && provider.isBeingRevived(patient))) {
                    patient.sendMessage(message("cancel-during-revive"));
                    return true;
                }
                // False means the request could not enter cancellation, for example because the
                // revive flag was set in the meantime; the reply distinguishes that case from
                // there being no request to cancel.
                if (!request.beginCancellation()) {
                    patient.sendMessage(request.isReviveStarted() ? message("cancel-during-revive") : message("cancel-no-request"));
                    return true;
                }
                double refund = request.getEscrowAmount();
                if (refund > 0) {
                    // If the deposit fails, finishCancellation(false) leaves the request active,
                    // so the patient can retry and nothing has been paid out.
                    if (!plugin.getEconomyManager().deposit(patient.getUniqueId(), refund)) {
                        request.finishCancellation(false);
                        patient.sendMessage(color("&cYour request could not be cancelled because the refund failed. Please try again."));
                        return true;
                    }
                    if (!request.markRefunded()) {
                        request.finishCancellation(false);
                        patient.sendMessage(color("&cYour refund could not be recorded. Please contact an administrator."));
                        return true;
                    }
                    // Concatenates the symbol with the double, so "$" and 25.0 give "$25.0".
                    patient.sendMessage(message("payment-refunded").replace("%amount%", plugin.getConfig().getString("economy.currency-symbol", "$") + refund));
                }
                // Completed only after any refund is both paid and recorded.
                request.finishCancellation(true);
                if (request.getMedicId() != null) {
                    Player medic = Bukkit.getPlayer(request.getMedicId());
                    // Sends empty action-bar text to the assigned medic, if online, which replaces
                    // whatever that bar was showing.
                    if (medic != null) medic.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
                }
                patient.sendMessage(message("request-cancelled"));
                return true;
            }
            sender.sendMessage(message("player-only"));
            return true;
        }

        if (args[0].equalsIgnoreCase("requests")) {
            if (!sender.hasPermission("medic.accept")) { sender.sendMessage(message("no-permission")); return true; }
            // Lists only unclaimed requests, the same filter the accept tab completion uses.
            List<MedicalRequest> requests = plugin.getRequestManager().getActiveRequests().stream()
                    .filter(request -> request.getMedicId() == null)
                    .toList();
            if (requests.isEmpty()) { sender.sendMessage(message("no-active-requests")); return true; }
            sender.sendMessage(color("&8&m--------&r &6Active Medical Requests &8&m--------"));
            for (MedicalRequest request : requests) {
                Location location = request.getLocation();
                // Each line reads like "#id | patient | world x, y, z", using block coordinates.
                sender.sendMessage(color("&e#" + request.getId() + " &8| &f" + request.getPatientName()
                        + " &8| &7" + location.getWorld().getName() + " " + location.getBlockX()
                        + ", " + location.getBlockY() + ", " + location.getBlockZ()));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("accept")) {
            if (sender instanceof Player medic) {
                if (!medic.hasPermission("medic.accept")) { medic.sendMessage(message("no-permission")); return true; }
                if (args.length < 2) { medic.sendMessage(color("&cUsage: /115 accept <id>")); return true; }
                MedicalRequest request = plugin.getRequestManager().get(args[1]);
                // An unknown id or an inactive request is reported as not found before the claim
                // is attempted.
                if (request == null || !request.isActive()) { medic.sendMessage(message("request-not-found")); return true; }
                // accept can still fail after the check above, for example when another medic
                // claims the request first, and that is reported as already taken.
                if (!plugin.getRequestManager().accept(args[1], medic)) { medic.sendMessage(message("request-taken")); return true; }
                medic.sendMessage(message("request-accepted").replace("%id%", request.getId()));
                Player patient = Bukkit.getPlayer(request.getPatientId());
                if (patient != null) patient.sendMessage(message("medic-accepted-patient").replace("%medic%", medic.getName()));
                Location location = request.getLocation();
                medic.sendMessage(color("&ePatient: &f" + request.getPatientName()));
                medic.sendMessage(color("&eLocation: &f" + location.getWorld().getName() + " " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ()));
                return true;
            }
            sender.sendMessage(message("player-only"));
            return true;
        }

        sender.sendMessage(color("&cUnknown command. Use /115 help."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // First-argument suggestions depend on permissions and are filtered by lowercase prefix;
        // "re" gives "requests" and "reload" to a sender holding both permissions.
        if (args.length == 1) {
            suggestions.add("help");
            suggestions.add("cancel");
            if (sender.hasPermission("medic.accept")) {
                suggestions.add("requests");
                suggestions.add("accept");
            }
            if (sender.hasPermission("medic.admin")) {
                suggestions.add("reload");
            }
            String input = args[0].toLowerCase(Locale.ROOT);
            return suggestions.stream().filter(value -> value.startsWith(input)).toList();
        }
        // Completes the id for accept with unclaimed request ids whose prefix matches
        // case-sensitively, sorted.
        if (args.length == 2 && args[0].equalsIgnoreCase("accept") && sender.hasPermission("medic.accept")) {
            String input = args[1];
            return plugin.getRequestManager().getActiveRequests().stream()
                    .filter(request -> request.getMedicId() == null)
                    .map(MedicalRequest::getId)
                    .filter(id -> id.startsWith(input))
                    .sorted()
                    .toList();
        }
        // Reached only for other argument positions, where the list is still empty, so no
        // suggestions are offered.
        return suggestions;
    }

    private boolean showHelp(CommandSender sender) {
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // Fixed display order. The header falls back to a default title, while any other missing
        // key falls back to an empty string and shows as a blank line.
        String[] lines = {"header", "request", "requests", "accept", "cancel", "reload", "footer"};
        for (String line : lines) {
            if (line.equals("header")) sender.sendMessage(color(messages.getString("help.header", "&6Medic115 Help")));
            else sender.sendMessage(color(messages.getString("help." + line, "")));
        }
        return true;
    }

    private String message(String key) {
        // Rereads the file on every call and joins the prefix with the keyed text, using a
        // fallback when the key is absent. Color codes are translated after joining, so codes in
        // the prefix carry into the message.
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        return color(messages.getString("prefix", "") + messages.getString("messages." + key, "&cMessage unavailable."));
    }

    private String color(String text) { return ChatColor.translateAlternateColorCodes('&', text); }
}
