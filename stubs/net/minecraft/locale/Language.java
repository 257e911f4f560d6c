// Stand-in for the game's Language: English entries read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Reads one namespace's English file, as the game does for each loaded mod; a missing file adds nothing. */
    public synchronized void loadNamespace(String namespace) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (input != null) {
                JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** An unknown key is shown as the key itself. */
    public synchronized String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
