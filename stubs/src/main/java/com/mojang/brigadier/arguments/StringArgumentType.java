// Stand-in of brigadier for running the mod here: a single word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> ctx, String name) { return ctx.getArgument(name, String.class); }

    @Override
    public String parse(StringReader r) throws CommandSyntaxException {
        String s = r.readUnquotedString();
        // Brigadier's word() gives back an empty string here and does not throw; this stub rejects
        // an empty word.
        if (s.isEmpty()) throw r.error("Expected a word");
        return s;
    }
}
