// Stand-in of brigadier for running the mod here: a text that can be shown.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
