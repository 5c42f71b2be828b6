// Stand-in of brigadier for running the mod here: a long number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min, max;

    private LongArgumentType(long min, long max) { this.min = min; this.max = max; }

    /**
     * Only the two-bound factory is here; brigadier also offers longArg() and longArg(min).
     */
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Long.class); }

    @Override
    public Long parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        long v = r.readLong();
        if (v < min || v > max) {
            r.setCursor(start);
            throw r.error("Long must not be " + (v < min ? "less than " + min : "more than " + max) + ", found " + v);
        }
        return v;
    }
}
