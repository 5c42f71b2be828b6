// Stand-in of the game for running the mod here: chat and screen text.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    ComponentContents getContents();

    List<Component> getSiblings();

    Style getStyle();

    /** Its own text followed by its siblings' text, translated. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents()).setStyle(getStyle());
        m.getSiblings().addAll(getSiblings());
        return m;
    }

    default FormattedCharSequence getVisualOrderText() { return new FormattedCharSequence(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    /** Components as JSON text: text or translate+with, color, underlined, clickEvent, extra. */
    final class Serializer {
        private Serializer() {}

        public static String toJson(Component c, HolderLookup.Provider registries) { return write(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : read(e);
        }

        private static JsonObject write(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs())
                    with.add(a instanceof Component ac ? write(ac) : a instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(a)));
                if (!with.isEmpty()) o.add("with", with);
            } else {
                o.addProperty("text", c.getContents().text());
            }
            Style s = c.getStyle();
            // Always "#RRGGBB"; the game writes a name such as "red" for the named formatting
            // colors.
            if (s.color() != null) o.addProperty("color", String.format("#%06X", s.color() & 0xFFFFFF));
            if (s.underlined()) o.addProperty("underlined", true);
            if (s.clickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.clickEvent().action().name().toLowerCase(java.util.Locale.ROOT));
                click.addProperty("value", s.clickEvent().value());
                o.add("clickEvent", click);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component x : c.getSiblings()) extra.add(write(x));
                o.add("extra", extra);
            }
            return o;
        }

        private static Object number(double d) {
            if (d == (int) d) return (int) d;
            if (d == (long) d) return (long) d;
            return d;
        }

        /**
         * A JSON array is not accepted; the game reads its first element as the root and appends
         * the rest as siblings.
         */
        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a.isJsonObject() ? read(a) : a.getAsJsonPrimitive().isNumber() ? number(a.getAsDouble()) : a.getAsString();
                }
                c = Component.translatable(o.get("translate").getAsString(), args);
            } else {
                c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            // Only the "#RRGGBB" form is read; the game also accepts color names such as "red".
            Integer color = o.has("color") ? Integer.parseInt(o.get("color").getAsString().substring(1), 16) : null;
            JsonObject click = o.has("clickEvent") ? o.getAsJsonObject("clickEvent") : null;
            c.setStyle(new Style(color, o.has("underlined") && o.get("underlined").getAsBoolean(), click == null ? null
                    : new ClickEvent(ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), click.get("value").getAsString())));
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(read(x));
            return c;
        }
    }
}
