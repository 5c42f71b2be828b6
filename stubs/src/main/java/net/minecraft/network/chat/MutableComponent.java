// Stand-in of the game for running the mod here: a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Only the format's colour is taken here; the game's withStyle also applies bold, italic,
     * underline and the other non-colour formats.
     */
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.withColor(f)); }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    @Override public String toString() { return getString(); }
}
