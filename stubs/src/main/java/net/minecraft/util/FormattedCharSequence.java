// Stand-in of the game for running the mod here: one laid-out line of text with its style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("", Style.EMPTY);

    /** Hands each code point to the sink in order; stops and returns false when the sink does. */
    public boolean accept(FormattedCharSink sink) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.accept(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
