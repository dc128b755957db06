// Stand-in for pjsua2's ContainerNode (PJSIP SIP stack, not served): a node of a JsonDocument, held as
// a Gson JSON tree. An object node reads and writes members by name; an array node reads its
// elements in order (names are ignored) and appends on write, as pjsua2's JSON documents do.
package org.pjsip.pjsua2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class ContainerNode {

    private final JsonElement element;
    private int readCount;

    ContainerNode(JsonElement element) {
        this.element = element;
    }

    public ContainerNode readContainer(String name) {
        JsonElement child = next(name);
        if (!child.isJsonObject()) {
            // Lookup failures throw an unchecked IllegalStateException here, while pjsua2's Java
            // methods declare and throw a checked Exception.
            throw new IllegalStateException("'" + name + "' is not a container");
        }
        return new ContainerNode(child);
    }

    public ContainerNode readArray(String name) {
        JsonElement child = next(name);
        if (!child.isJsonArray()) {
            throw new IllegalStateException("'" + name + "' is not an array");
        }
        return new ContainerNode(child);
    }

    public boolean hasUnread() {
        int size = element.isJsonArray() ? element.getAsJsonArray().size() : element.getAsJsonObject().size();
        return readCount < size;
    }

    public ContainerNode writeNewContainer(String name) {
        JsonObject child = new JsonObject();
        put(name, child);
        return new ContainerNode(child);
    }

    public ContainerNode writeNewArray(String name) {
        JsonArray child = new JsonArray();
        put(name, child);
        return new ContainerNode(child);
    }

    String readString(String name) {
        return next(name).getAsString();
    }

    /**
     * This returns long, while pjsua2's readInt returns int. The value readers and writers are
     * package-private here but public in pjsua2.
     */
    long readInt(String name) {
        return next(name).getAsLong();
    }

    boolean readBool(String name) {
        return next(name).getAsBoolean();
    }

    void writeString(String name, String value) {
        put(name, new JsonPrimitive(value == null ? "" : value));
    }

    void writeInt(String name, long value) {
        put(name, new JsonPrimitive(value));
    }

    void writeBool(String name, boolean value) {
        put(name, new JsonPrimitive(value));
    }

    private JsonElement next(String name) {
        JsonElement child;
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (readCount >= array.size()) {
                throw new IllegalStateException("no unread element left for '" + name + "'");
            }
            child = array.get(readCount);
        } else {
            child = element.getAsJsonObject().get(name);
            if (child == null) {
                throw new IllegalStateException("'" + name + "' not found");
            }
        }
        readCount++;
        return child;
    }

    private void put(String name, JsonElement child) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().add(child);
        } else {
            element.getAsJsonObject().add(name, child);
        }
    }
}
