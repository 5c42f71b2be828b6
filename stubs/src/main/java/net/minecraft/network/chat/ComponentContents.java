// Stand-in of the game for running the mod here: what a component shows before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {}
}
