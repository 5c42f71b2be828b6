// Stand-in of brigadier for running the mod here: the command tree, its parser and runner.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Unlike brigadier's dispatcher, there are no redirects, forks or result callbacks, and execute
 * takes the first reading that reaches a command instead of ranking every reading.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the command (without its slash) and runs the command at the end of the first reading that takes all of it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, args);
        return command.run(new CommandContext<>(source, args));
    }

    private Command<S> parse(CommandNode<S> node, StringReader r, S src, Map<String, Object> args) throws CommandSyntaxException {
        if (!r.canRead()) {
            if (node.getCommand() == null) throw r.error(node == root ? "Unknown command" : "Unknown or incomplete command");
            return node.getCommand();
        }
        if (node != root) r.skip();
        int start = r.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> c : candidates(node, r, src)) {
            r.setCursor(start);
            Map<String, Object> a = new HashMap<>(args);
            try {
                read(c, r, a);
                Command<S> command = parse(c, r, src, a);
                args.putAll(a);
                return command;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        r.setCursor(start);
        throw best != null ? best : r.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    private void read(CommandNode<S> c, StringReader r, Map<String, Object> args) throws CommandSyntaxException {
        if (c.getType() == null) r.setCursor(r.getCursor() + c.getName().length());
        else args.put(c.getName(), c.getType().parse(r));
        if (r.canRead() && r.peek() != ' ') throw r.error("Expected whitespace to end one argument, but found trailing data");
    }

    /** The usable literal children matching the next word, or else the usable argument children. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader r, S src) {
        String word = r.getRemaining().split(" ", -1)[0];
        List<CommandNode<S>> literals = new ArrayList<>(), arguments = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) {
            if (!c.canUse(src)) continue;
            if (c.getType() != null) arguments.add(c);
            else if (c.getName().equals(word)) literals.add(c);
        }
        return literals.isEmpty() ? arguments : literals;
    }

    /** Completions for the last word of a partly typed command (without its slash). */
    public List<String> suggest(String input, S src) {
        // Brigadier has no such method; it offers completions through getCompletionSuggestions on
        // parse results, as a CompletableFuture, while this joins each provider's future and
        // returns plain strings.
        int cut = input.lastIndexOf(' ');
        String partial = input.substring(cut + 1);
        Set<String> out = new LinkedHashSet<>();
        walk(root, new StringReader(input), Math.max(cut, 0), src, new HashMap<>(), (node, args) -> {
            for (CommandNode<S> c : node.getChildren()) {
                if (!c.canUse(src)) continue;
                if (c.getType() == null) {
                    if (c.getName().startsWith(partial)) out.add(c.getName());
                } else if (c.getSuggestions() != null) {
                    try {
                        out.addAll(c.getSuggestions().getSuggestions(new CommandContext<>(src, args),
                                new SuggestionsBuilder(input, cut + 1)).join().getList());
                    } catch (CommandSyntaxException ignored) {
                    }
                }
            }
        });
        return List.copyOf(out);
    }

    private void walk(CommandNode<S> node, StringReader r, int end, S src, Map<String, Object> args,
            BiConsumer<CommandNode<S>, Map<String, Object>> found) {
        if (r.getCursor() == end) { found.accept(node, args); return; }
        if (r.getCursor() > end || !r.canRead()) return;
        if (node != root) r.skip();
        int start = r.getCursor();
        for (CommandNode<S> c : candidates(node, r, src)) {
            r.setCursor(start);
            Map<String, Object> a = new HashMap<>(args);
            try {
                read(c, r, a);
                walk(c, r, end, src, a, found);
            } catch (CommandSyntaxException ignored) {
            }
        }
    }
}
