package com.quasatro.sparklogin.dialog;

import com.quasatro.sparklogin.SparkLoginPlugin;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml in the data folder, written as MiniMessage. Every caller passes
 * a fallback, used when the file lacks the key.
 */
public class Messages {

    private final SparkLoginPlugin plugin;
    /**
     * Each loadLanguageFile call replaces this, so a reload takes effect for later lookups.
     */
    private FileConfiguration language;

    public Messages(SparkLoginPlugin plugin) {
        this.plugin = plugin;
        loadLanguageFile();
    }

    /** Saves the shipped messages.yml on first start, then (re)reads the file. */
    public void loadLanguageFile() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // With replace set to false, an edited file is never overwritten.
            plugin.saveResource("messages.yml", false);
        }
        // If the file cannot be read, Bukkit returns an empty configuration, so every lookup falls
        // back.
        language = YamlConfiguration.loadConfiguration(file);
    }

    public Component getComponent(String key, String fallback) {
        return getComponent(key, fallback, Map.of());
    }

    /** Each {name} in the text is replaced by its placeholder before the text is parsed. */
    public Component getComponent(String key, String fallback, Map<String, String> placeholders) {
        String text = language.getString(key, fallback);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Substitution happens before parsing, so tags inside a value are parsed too. A {key}
            // with no entry in the map stays literal, so {count} becomes "3" only when it is
            // passed.
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return MiniMessage.miniMessage().deserialize(text);
    }
}
