package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Paper's FileConfiguration: nested sections addressed by dotted paths, with a
 * defaults configuration behind it. As in Paper, a default given in the call wins over the
 * defaults configuration.
 */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    public FileConfigurationOptions options() { return options; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The values to write: with copyDefaults, the defaults fill what this one lacks. */
    protected Map<String, Object> values() {
        if (!options.copyDefaults() || defaults == null) return root;
        Map<String, Object> merged = deepCopy(defaults.root);
        merge(merged, root);
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((k, v) -> {
            if (v instanceof Map && into.get(k) instanceof Map) {
                merge((Map<String, Object>) into.get(k), (Map<String, Object>) v);
            } else {
                into.put(k, v);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, v instanceof Map ? deepCopy((Map<String, Object>) v) : v));
        return copy;
    }

    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    /**
     * A section comes back as a raw Map, and an empty path finds no value, where Paper returns the
     * ConfigurationSection itself in both cases.
     */
    public Object get(String path) {
        Object v = find(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    public Object get(String path, Object def) {
        Object v = find(path);
        return v != null ? v : def;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }

    /**
     * Deep listing throws here, where Paper lists every nested path; with copyDefaults set, the
     * defaults' keys are also left out, unlike Paper.
     */
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("getKeys(true)");
        return new LinkedHashSet<>(root.keySet());
    }

    public String getString(String path) {
        Object v = get(path);
        return v != null ? v.toString() : null;
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /**
     * Every element is turned into text, including null and nested lists or maps, where Paper
     * keeps only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}
