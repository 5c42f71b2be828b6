package com.zalvira.prefab;

import com.zalvira.gen.proc.GenResult;

import net.minecraft.network.chat.Component;

/** Turns a {@link GenResult.Msg} into a localised {@link Component}, translating any
 *  arg that is a room, feature or interface key and leaving the other args as they are. */
public final class GenMessages {
    private GenMessages() {}

    public static Component text(GenResult.Msg m) {
        Object[] args = new Object[m.args().length];
        for (int i = 0; i < args.length; i++) {
            Object a = m.args()[i];
            // Only string args with one of these three prefixes become nested translatable
            // components, so a plain name or number passes through unchanged.
            args[i] = a instanceof String s && (s.startsWith("room.") || s.startsWith("feature.") || s.startsWith("ui."))
                    ? Component.translatable(s) : a;
        }
        // Every message key lives under the gen.zalvira. prefix, so m.key() should carry
        // only the suffix.
        return Component.translatable("gen.zalvira." + m.key(), args);
    }
}
