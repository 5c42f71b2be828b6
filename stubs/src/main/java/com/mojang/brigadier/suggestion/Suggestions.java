// Stand-in of brigadier for running the mod here: the completions offered for a partly typed argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
    public List<String> getList() { return list; }
}
