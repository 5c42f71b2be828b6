// Stand-in of the game for running the mod here: players named in a command (a name, @s, @p or @a).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed, resolved against the online players when the command runs. */
    public record Selector(String text) {}

    private EntityArgument() {}

    public static EntityArgument players() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            String kind = r.readUnquotedString();
            // Only @s, @p and @a are read, while the game also takes @e, @r, bracketed filters and
            // UUIDs.
            if (!kind.equals("s") && !kind.equals("p") && !kind.equals("a")) {
                r.setCursor(start);
                throw r.error("Unknown selector type '@" + kind + "'");
            }
            return new Selector("@" + kind);
        }
        String name = r.readUnquotedString();
        if (name.isEmpty()) throw r.error("Invalid name or UUID");
        return new Selector(name);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        String s = ctx.getArgument(name, Selector.class).text();
        List<ServerPlayer> online = src.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = switch (s) {
            case "@s" -> List.of(src.getPlayerOrException());
            case "@a" -> List.copyOf(online);
            // @p takes the first online player, not the one nearest the source as in the game.
            case "@p" -> online.isEmpty() ? List.of() : List.of(online.get(0));
            default -> online.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(s)).toList();
        };
        if (found.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        return found;
    }
}
