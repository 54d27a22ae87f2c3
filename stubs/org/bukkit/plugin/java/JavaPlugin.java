// Stand-in for Bukkit's JavaPlugin: a plug-in's name, data folder, resources, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    /** Called by the stand-in Server before the plug-in is enabled. */
    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        for (String command : commandNames) commands.put(command, new Command());
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                Throwable thrown = record.getThrown();
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage() + (thrown == null ? "" : ": " + thrown));
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() { return server; }
    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }

    /** Null for a command that plugin.yml does not declare. */
    public final Command getCommand(String name) { return commands.get(name); }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** Copies the plug-in's own resource into the data folder, unless it is there and replace is false. */
    public void saveResource(String resource, boolean replace) {
        File file = new File(dataFolder, resource);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resource + "' cannot be found");
            // An existing file is kept silently here, whereas Bukkit logs a warning that the file
            // already exists.
            if (file.exists() && !replace) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + resource, exception);
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Only the file on disk is read here, whereas Bukkit's reloadConfig also sets the embedded
     * config.yml as defaults, so missing keys fall back to the caller's defaults.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
