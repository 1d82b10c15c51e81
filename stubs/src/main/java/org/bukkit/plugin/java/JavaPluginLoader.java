package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Paper's plug-in loader: reads plugin.yml, makes the plug-in's class loader and its
 * commands, and creates the main class.
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** Loads a plug-in jar with a class loader of its own, as Paper does. */
    public static JavaPlugin load(Server server, File jar, File pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                JavaPluginLoader.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("plugin.yml not found in " + jar);
        try (InputStream in = yml.openStream()) {
            return create(server, loader, in, pluginsDir);
        }
    }

    /** Creates the plug-in whose plugin.yml the given class loader holds (tests load it from the classpath). */
    @SuppressWarnings("unchecked")
    public static JavaPlugin create(Server server, ClassLoader loader, InputStream pluginYml, File pluginsDir)
            throws Exception {
        Map<String, Object> desc = new Yaml().load(pluginYml);
        String name = String.valueOf(desc.get("name"));
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) desc.get("commands");
        if (declared != null) {
            declared.forEach((cmd, props) -> {
                Map<String, Object> p = props != null ? props : Map.of();
                commands.put(cmd.toLowerCase(), new PluginCommand(
                        String.valueOf(p.getOrDefault("usage", "/" + cmd)), (String) p.get("permission")));
            });
        }
        Class<?> main = Class.forName(String.valueOf(desc.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsDir, name), loader, commands);
        return plugin;
    }
}
