// Stand-in for Bukkit's Player: an online player of the stand-in Server, whose messages and action bar it prints.
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final Set<String> permissions;
    private Location location;

    public Player(Server server, String name, Set<String> permissions, Location location) {
        super(Server.idOf(name), name);
        this.server = server;
        this.permissions = permissions;
        this.location = location;
    }

    public Location getLocation() { return location.clone(); }
    public void teleport(Location location) { this.location = location; }

    @Override
    public void sendMessage(String message) { server.print("[" + getName() + "] " + message); }

    /** The permission op grants every permission. */
    @Override
    public boolean hasPermission(String permission) {
        // A sender holding the node op gets every permission here, whereas Bukkit gives operators
        // only the permissions whose default allows ops.
        return permissions.contains("op") || permissions.contains(permission);
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String where = type == ChatMessageType.ACTION_BAR ? " action bar] " : "] ";
            server.print("[" + getName() + where + BaseComponent.toPlainText(components));
        }
    }
}
