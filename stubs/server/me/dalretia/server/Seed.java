// Stand-in for the app server (part of stubs/server): the catalogue file seed.json.
package me.dalretia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** seed.json beside this class: from the class path if it was copied there, else from stubs/server in the project. */
final class Seed {

    private static JsonObject root;

    private Seed() {
    }

    static synchronized JsonObject get() {
        if (root == null) {
            try {
                byte[] b;
                try (InputStream in = Seed.class.getResourceAsStream("seed.json")) {
                    b = in != null ? Req.readAll(in) : Files.readAllBytes(new File("stubs/server/me/dalretia/server/seed.json").toPath());
                }
                root = JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("seed.json not found", e);
            }
        }
        return root;
    }

    static JsonArray array(String name) {
        return get().getAsJsonArray(name).deepCopy();
    }

    static JsonElement element(String name) {
        return get().get(name).deepCopy();
    }
}
