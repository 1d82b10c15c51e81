package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's JavaPlugin. JavaPluginLoader sets it up before onEnable; config.yml lives in
 * plugins/&lt;name&gt;/ and takes its defaults from the jar's config.yml.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    final void init(Server server, String name, File dataFolder, ClassLoader classLoader,
                    Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String getName() { return name; }

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    /**
     * Only the commands in this plug-in's own plugin.yml are searched, while Paper asks the server
     * and also tries the name:command form.
     */
    public PluginCommand getCommand(String command) { return commands.get(command.toLowerCase()); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) return;
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        } catch (IOException e) {
            logger.warning("Cannot read the default config.yml: " + e.getMessage());
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config to " + configFile() + ": " + e.getMessage());
        }
    }

    /**
     * A jar without config.yml makes this return quietly, where Paper throws
     * IllegalArgumentException for the missing resource.
     */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
