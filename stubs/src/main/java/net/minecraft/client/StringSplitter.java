// Stand-in of the game for running the mod here: splits text into lines by a fixed width per character.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) { this.charWidth = charWidth; }

    /** Word-wrapped lines no wider than maxWidth; a word longer than a line is broken. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        int max = Math.max(1, maxWidth / charWidth);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    out.add(FormattedText.of(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) line.append(' ');
                while (word.length() > max) {
                    out.add(FormattedText.of(word.substring(0, max)));
                    word = word.substring(max);
                }
                line.append(word);
            }
            out.add(FormattedText.of(line.toString()));
        }
        return out;
    }
}
