// Stand-in of the game for running the mod here: components on the wire (text or key with arguments, style, siblings).
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * The game sends a component as an NBT tag built by its codec; this layout of flags, strings
     * and varints is read only by the read method below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(RegistryFriendlyByteBuf buf, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeBoolean(true);
            buf.writeUtf(t.getKey());
            buf.writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) {
                if (a instanceof Component ac) { buf.writeByte(0); write(buf, ac); }
                else if (a instanceof Integer i) { buf.writeByte(1); buf.writeInt(i); }
                else if (a instanceof Long l) { buf.writeByte(2); buf.writeLong(l); }
                else { buf.writeByte(3); buf.writeUtf(String.valueOf(a)); }
            }
        } else {
            buf.writeBoolean(false);
            buf.writeUtf(c.getContents().text());
        }
        Style s = c.getStyle();
        buf.writeBoolean(s.color() != null);
        if (s.color() != null) buf.writeInt(s.color());
        buf.writeBoolean(s.underlined());
        buf.writeBoolean(s.clickEvent() != null);
        if (s.clickEvent() != null) {
            buf.writeEnum(s.clickEvent().action());
            buf.writeUtf(s.clickEvent().value());
        }
        List<Component> sib = c.getSiblings();
        buf.writeVarInt(sib.size());
        for (Component x : sib) write(buf, x);
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        MutableComponent c;
        if (buf.readBoolean()) {
            String key = buf.readUtf();
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = switch (buf.readByte()) {
                    case 0 -> read(buf);
                    case 1 -> buf.readInt();
                    case 2 -> buf.readLong();
                    default -> buf.readUtf();
                };
            }
            c = Component.translatable(key, args);
        } else {
            c = Component.literal(buf.readUtf());
        }
        Integer color = buf.readBoolean() ? buf.readInt() : null;
        boolean underlined = buf.readBoolean();
        ClickEvent click = buf.readBoolean()
                ? new ClickEvent(buf.readEnum(ClickEvent.Action.class), buf.readUtf()) : null;
        c.setStyle(new Style(color, underlined, click));
        for (int i = buf.readVarInt(); i > 0; i--) c.append(read(buf));
        return c;
    }
}
