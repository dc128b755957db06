// Stand-in for pjsua2's JsonDocument (PJSIP SIP stack, not served): a JSON file of saved settings
// (accounts, buddies), read and written through ContainerNodes, held as a Gson JSON tree. Failures
// are unchecked (UncheckedIOException, Gson's JsonParseException).
package org.pjsip.pjsua2;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JsonDocument {

    private JsonObject root = new JsonObject();

    public JsonDocument() {
    }

    public void loadFile(String filename) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
            root = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveFile(String filename) {
        try {
            String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
            Files.write(Paths.get(filename), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ContainerNode getRootContainer() {
        return new ContainerNode(root);
    }

    public void delete() {
    }
}
