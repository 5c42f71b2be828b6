/*
 * Registers the /prefabhouse command tree with Brigadier and sends each subcommand to a static
 * handler. Spawn, generate and design each obtain a PrefabStructure, either loaded from the server
 * repository or generated from a HouseConfig. They then compute a Spot in front of the player and
 * pass both to build, which checks mod requirements, validates terrain unless forced, places the
 * blocks and records the placement with PlacementService. withFacing expands one argument node
 * into four executors for the optional facing and force suffixes, handing each handler an Opts
 * record. verify runs StructureVerifier over every loaded template and every style's default
 * design, and reports how many passed.
 */
package com.zalvira.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementJob;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.PlacementRules;
import com.zalvira.placement.PlacementService;
import com.zalvira.placement.PlacementValidator;
import com.zalvira.placement.PrefabPlacer;
import com.zalvira.placement.ValidationResult;
import com.zalvira.prefab.GenMessages;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.registry.ModItems;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;
import com.zalvira.structure.StructureVerifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * {@code /prefabhouse}.
 *
 * <ul>
 *   <li>{@code list} — la biblioteca.</li>
 *   <li>{@code give [targets]} — manda el Catálogo.</li>
 *   <li>{@code spawn <id> [facing] [force]} — una plantilla.</li>
 *   <li>{@code generate <style> [seed [w d [floors]]] [facing] [force]} — un diseño generado.</li>
 *   <li>{@code design <code> [facing] [force]} — un diseño a partir de su código.</li>
 *   <li>{@code undo} / {@code finish [all]} — gestión de la cola de construcción.</li>
 *   <li>{@code verify} — comprueba las estructuras.</li>
 * </ul>
 *
 * <p>Spawn / generate / design colocan delante del jugador y validan el terreno.
 *   {@code facing} (north/south/east/west, por defecto hacia el jugador)
 *   es dónde cae la FACHADA. {@code force} salta la validación (los errores
 *   del colocador salen igual).</p>
 */
public final class PrefabHouseCommand {
  private PrefabHouseCommand() {}

  /**
   * Used both for an id that PrefabHouses does not know and for a known id whose structure the
   * repository cannot supply.
   */
  private static final DynamicCommandExceptionType UNKNOWN_HOUSE =
      new DynamicCommandExceptionType(
          id -> Component.translatable("command.zalvira.unknown_house", id));

  private static final DynamicCommandExceptionType UNKNOWN_STYLE =
      new DynamicCommandExceptionType(
          id -> Component.translatable("command.zalvira.unknown_style", id));
  /**
   * Thrown by spot for names that Direction.byName cannot parse and for up or down.
   */
  private static final DynamicCommandExceptionType BAD_FACING =
      new DynamicCommandExceptionType(
          f -> Component.translatable("command.zalvira.bad_facing", f));
  /**
   * Raised only when HouseConfig.decode throws IllegalArgumentException; any other exception from
   * decode propagates unchanged.
   */
  private static final DynamicCommandExceptionType BAD_DESIGN =
      new DynamicCommandExceptionType(
          f -> Component.translatable("command.zalvira.bad_design", f));
  /**
   * Suggestions are hints only: the word argument accepts any text, and spawn rejects unknown ids
   * itself.
   */
  private static final SuggestionProvider<CommandSourceStack> HOUSES =
      (ctx, b) -> SharedSuggestionProvider.suggest(PrefabHouses.ALL.stream().map(PrefabHouse::id), b);
  private static final SuggestionProvider<CommandSourceStack> STYLES =
      (ctx, b) -> SharedSuggestionProvider.suggest(
          Arrays.stream(StyleId.values()).map(s -> s.key), b);
  /**
   * Only the four horizontal names are offered, but spot lowercases its input, so "North" is
   * accepted too.
   */
  private static final SuggestionProvider<CommandSourceStack> FACINGS =
      (ctx, b) -> SharedSuggestionProvider.suggest(
          Arrays.asList("north", "south", "east", "west"), b);

  /**
   * list, undo and finish need no permission level, while finish all, give, spawn, generate,
   * design and verify need level 2. Under generate, width and depth are only reachable together
   * after a seed, and floors only after both of them. Each generate executor passes flags that
   * tell generate which of those arguments exist in the context. Every terminal node gets the
   * facing and force suffixes through withFacing.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(
        Commands.literal("prefabhouse")
            .then(Commands.literal("list").executes(PrefabHouseCommand::list))
            .then(Commands.literal("undo").executes(ctx -> {
              // The reply text comes entirely from PlacementService.undo, and the command reports
              // 1 whatever that outcome was.
              ctx.getSource().sendSystemMessage(
                  PlacementService.undo(ctx.getSource().getPlayerOrException()));
              return 1;
            }))
            .then(Commands.literal("finish")
                .executes(ctx -> finish(ctx, false))
                .then(Commands.literal("all")
                    .requires(s -> s.hasPermission(2))
                    .executes(ctx -> finish(ctx, true))))
            .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                .executes(ctx -> give(ctx, List.of(ctx.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets")))))
            .then(Commands.literal("spawn").requires(s -> s.hasPermission(2))
                .then(withFacing(
                    Commands.argument("house", StringArgumentType.word()).suggests(HOUSES),
                    f -> ctx -> spawn(ctx, f.facing(ctx), f.force()))))
            .then(Commands.literal("generate").requires(s -> s.hasPermission(2))
                .then(withFacing(
                    Commands.argument("style", StringArgumentType.word()).suggests(STYLES)
                    .then(withFacing(
                        Commands.argument("seed", LongArgumentType.longArg(0, 999_999_999_999L)),
                        f -> ctx -> generate(ctx, f, true, false, false))
                        .then(Commands.argument("width", IntegerArgumentType.integer(16, 64))
                            .then(withFacing(
                                Commands.argument("depth", IntegerArgumentType.integer(16, 64))
                                .then(withFacing(
                                    Commands.argument("floors", IntegerArgumentType.integer(1, 5)),
                                    f -> ctx -> generate(ctx, f, true, true, true))),
                                f -> ctx -> generate(ctx, f, true, true, false))))),
                    f -> ctx -> generate(ctx, f, false, false, false))))
            .then(Commands.literal("design").requires(s -> s.hasPermission(2))
                .then(withFacing(
                    Commands.argument("code", StringArgumentType.word()),
                    f -> ctx -> design(ctx, f))))
            .then(Commands.literal("verify").requires(s -> s.hasPermission(2))
                .executes(PrefabHouseCommand::verify)));
  }

  /** Acelera las colocaciones pendientes: las tuyas, o con {@code all} las de todos. */
  private static int finish(CommandContext<CommandSourceStack> ctx, boolean all)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    // A null UUID asks hurry for every player's jobs, and the returned count n is also the command
    // result.
    int n = PlacementJob.hurry(all ? null : src.getPlayerOrException().getUUID());
    // Con all se anuncia también a los operadores; si no, sólo al que lo pide.
    if (all) {
      // The broadcast flag true also shows the message to other operators.
      src.sendSuccess(() -> Component.translatable("placement.zalvira.finish.all", n), true);
    } else {
      src.sendSystemMessage(Component.translatable(n == 0
          ? "placement.zalvira.finish.none"
          : "placement.zalvira.finish.done"));
    }
    return n;
  }

  /** El resto de argumentos opcionales tras el nombre: la FACHADA y {@code force}. */
  private record Opts(boolean hasFacing, boolean force) {
    /**
     * Returns null when the facing argument was not part of the matched path, and spot reads null
     * as "face the player".
     */
    String facing(CommandContext<CommandSourceStack> ctx) {
      return hasFacing ? StringArgumentType.getString(ctx, "facing") : null;
    }
  }

  /**
   * Same shape as a Brigadier command, so plain::run and the others can be passed straight to
   * executes.
   */
  private interface Exec {
    int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
  }

  /**
   * Cuelga tras {@code node} los opcionales {@code [facing] [force]}: las
   * cuatro combinaciones, cada una con el ejecutor que da {@code exec}.
   */
  private static <T extends ArgumentBuilder<CommandSourceStack, T>> T withFacing(
      T node, Function<Opts, Exec> exec) {
    // All four executors are built once, at registration time. For example, "... east force"
    // reaches facedForced, whose Opts(true, true) makes the handler read the facing argument and
    // skip validation.
    Exec plain = exec.apply(new Opts(false, false));
    Exec forced = exec.apply(new Opts(false, true));
    Exec faced = exec.apply(new Opts(true, false));
    Exec facedForced = exec.apply(new Opts(true, true));
    // node is changed in place and then returned, so callers can keep chaining .then on it, as the
    // seed node in register does.
    node.executes(plain::run)
        .then(Commands.literal("force").executes(forced::run))
        .then(Commands.argument("facing", StringArgumentType.word())
            .suggests(FACINGS)
            .executes(faced::run)
            .then(Commands.literal("force").executes(facedForced::run)));
    return node;
  }

  private static int list(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    src.sendSuccess(() -> Component.translatable("command.zalvira.list.header")
        .withStyle(ChatFormatting.GOLD), false);
    for (PrefabHouse h : PrefabHouses.ALL) {
      // Each template is looked up in the repository again on every list call, and a missing one
      // shows "?" for its size.
      PrefabStructure s = StructureRepository.server(src.getServer(), h).orElse(null);
      String dims = s == null ? "?" : (s.sizeX + " x " + s.sizeZ);
      src.sendSuccess(() -> Component.literal(" - ")
          .append(Component.literal(h.id()).withStyle(ChatFormatting.YELLOW))
          .append(Component.literal("  "))
          .append(h.name())
          .append(Component.literal("  (~" + dims + ")").withStyle(ChatFormatting.GRAY)), false);
    }
    // Los diseños generados van por clave de estilo, no por las entradas fijas.
    src.sendSuccess(() -> Component.translatable("command.zalvira.list.styles")
        .withStyle(ChatFormatting.GOLD), false);
    // Styles have no stored template, so only their key and translated name are shown.
    for (StyleId id : StyleId.values()) {
      src.sendSuccess(() -> Component.literal(" - ")
          .append(Component.literal(id.key).withStyle(ChatFormatting.AQUA))
          .append(Component.literal("  "))
          .append(Component.translatable("prefab.zalvira." + id.key + ".name")), false);
    }
    // The result counts templates only, not styles.
    return PrefabHouses.ALL.size();
  }

  private static int give(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
    for (ServerPlayer p : targets) {
      // Each player gets a new stack, so no stack is shared between inventories.
      ItemStack stack = new ItemStack(ModItems.PREFAB_CATALOGUE.get());
      // When add returns false, the catalogue is dropped in the world instead of being lost.
      if (!p.getInventory().add(stack)) {
        p.drop(stack, false);
      }
    }
    ctx.getSource().sendSuccess(() -> Component.translatable(
        "command.zalvira.give", targets.size()), true);
    // The result equals the number of targets, even when some copies were dropped rather than
    // stored.
    return targets.size();
  }

  /** Rotación, dirección en que mira el jugador y objetivo en el suelo. */
  private record Spot(Rotation rotation, Direction away, BlockPos target) {}

  /**
   * Throws if the source is not a player, so spawn, generate and design can only be run by
   * players.
   */
  private static Spot spot(CommandSourceStack src, String facingName)
      throws CommandSyntaxException {
    ServerPlayer player = src.getPlayerOrException();
    ServerLevel level = src.getLevel();

    // Fachada: la indicada, o por defecto hacia el jugador.
    Direction away = player.getDirection();
    Rotation rotation;
    if (facingName != null) {
      Direction f = Direction.byName(facingName.toLowerCase(Locale.ROOT));
      // byName returns null for unknown names; up and down parse, but are rejected here because
      // they are vertical.
      if (f == null || f.getAxis().isVertical()) {
        throw BAD_FACING.create(facingName);
      }
      rotation = PlacementMath.rotationForFacing(f);
    } else {
      rotation = PlacementMath.rotationForFacing(away.getOpposite());
    }

    // Tres bloques por delante del jugador, sobre la superficie del terreno.
    BlockPos ahead = player.blockPosition().relative(away, 3);
    // The heightmap gives the first free Y above the highest motion-blocking block, ignoring
    // leaves. Subtracting 1 lands on that block: grass at y=63 gives 64, so the target is 63.
    int surface = level.getHeight(
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ahead.getX(), ahead.getZ()) - 1;
    return new Spot(rotation, away, new BlockPos(ahead.getX(), surface, ahead.getZ()));
  }

  private static int spawn(CommandContext<CommandSourceStack> ctx,
      String facingName, boolean force) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    String id = StringArgumentType.getString(ctx, "house");
    PrefabHouse house = PrefabHouses.byId(id).orElseThrow(() -> UNKNOWN_HOUSE.create(id));
    // A template id can be valid and still missing from the server repository; that case reuses
    // UNKNOWN_HOUSE.
    PrefabStructure data = StructureRepository.server(src.getServer(), house)
        .orElseThrow(() -> UNKNOWN_HOUSE.create(id));
    // The PrefabHouse itself is passed as the PlacementRules argument of build.
    return build(src, house.name(), house, data, spot(src, facingName),
        force, "/prefabhouse spawn " + id);
  }

  /**
   * Diseño por estilo. Acepta opciones por defecto y opcionales:
   * style [seed [width depth [floors]]] [facing] [force].
   * Los números fuera de rango los rechaza el parser antes de ejecutar.
   */
  private static int generate(
      CommandContext<CommandSourceStack> ctx, Opts opts,
      boolean seed, boolean size, boolean floors) throws CommandSyntaxException {
    String key = StringArgumentType.getString(ctx, "style");
    StyleId style = StyleId.byKey(key);
    if (style == null) {
      throw UNKNOWN_STYLE.create(key);
    }
    // Starts from the style's defaults and overwrites only the arguments the matched path
    // supplied, so a seed alone keeps the default size and floors.
    HouseConfig cfg = HouseConfig.defaults(style);
    if (seed) {
      cfg.seed = LongArgumentType.getLong(ctx, "seed");
    }
    if (size) {
      cfg.width = IntegerArgumentType.getInteger(ctx, "width");
      cfg.depth = IntegerArgumentType.getInteger(ctx, "depth");
    }
    if (floors) {
      cfg.floors = IntegerArgumentType.getInteger(ctx, "floors");
    }
    // Range checks were already done by the argument parsers; the config is normalized before
    // generation.
    return buildDesign(ctx, cfg.normalized(), opts);
  }

  /** Replica un diseño a partir de su código. */
  private static int design(CommandContext<CommandSourceStack> ctx, Opts opts)
      throws CommandSyntaxException {
    String code = StringArgumentType.getString(ctx, "code");
    HouseConfig cfg;
    try {
      // The whole configuration, style included, comes from the code string.
      cfg = HouseConfig.decode(code);
    } catch (IllegalArgumentException e) {
      throw BAD_DESIGN.create(code);
    }
    return buildDesign(ctx, cfg, opts);
  }

  /** Genera y, si cabe, coloca un diseño delante del jugador. */
  private static int buildDesign(
      CommandContext<CommandSourceStack> ctx, HouseConfig cfg, Opts opts) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();

    // Generation runs before spot, so a bad facing is only reported once the design has generated
    // successfully.
    GeneratedHouses.Generated gen = GeneratedHouses.generate(cfg);
    if (!gen.ok()) {
      // Prints the encoded code so the failing configuration can be reproduced with design.
      src.sendFailure(Component.translatable("command.zalvira.generate.failed", cfg.encode()));
      for (GenResult.Msg m : gen.result().errors) {
        src.sendFailure(Component.literal(" - ").append(GenMessages.text(m)));
      }
      // Nothing is placed and the command result is 0.
      return 0;
    }
    Component name = Component.translatable("prefab.zalvira." + cfg.style.key + ".name");
    // El código por chat (copiable) en gris.
    src.sendSuccess(() -> Component.translatable(
        "command.zalvira.generate.code", cfg.encode()).withStyle(ChatFormatting.GRAY), false);
    // The retry hint uses the design code rather than the generate arguments, so retrying rebuilds
    // exactly this configuration.
    return build(src, name, PlacementService.rulesFor(cfg.style),
        gen.structure(), spot(src, opts.facing(ctx)),
        opts.force(), "/prefabhouse design " + cfg.encode());
  }

  /**
   * Deja una estructura en {@code spot}: comprueba los mods que requieren las
   * piezas y, salvo con {@code force}, el terreno; luego coloca y registra.
   */
  private static int build(CommandSourceStack src, Component name, PlacementRules rules,
      PrefabStructure data, Spot spot, boolean force, String retry) {
    ServerLevel level = src.getLevel();

    // If vaultBuildable passes, the failure must be the magic check; otherwise the tss message is
    // shown. When both checks fail, only the tss message appears.
    if (!PlacementCost.vaultBuildable(data) || !PlacementCost.magicBuildable(data)) {
      // Indica cuál de las dos comprobaciones falla.
      src.sendFailure(Component.translatable(PlacementCost.vaultBuildable(data)
          ? "placement.zalvira.problem.magic_mods_missing"
          : "placement.zalvira.problem.tss_missing"));
      return 0;
    }

    // The origin is derived from the target, so validation and placement both work on this same
    // corner and rotation.
    BlockPos origin = PlacementMath.originFor(data, spot.rotation(), spot.target(), spot.away(), 0);
    // force skips the validator completely, including its confirmations.
    if (!force) {
      ValidationResult result = PlacementValidator.validate(level, rules, data, origin, spot.rotation());
      // A result that only needs confirmation is also refused, because the command has no confirm
      // step; the only way past it is force.
      if (!result.valid() || result.needsConfirmation()) {
        src.sendFailure(Component.translatable("command.zalvira.spawn.invalid", name));
        for (Component c : result.problems()) {
          src.sendFailure(Component.literal(" - ").append(c));
        }
        for (Component c : result.confirmations()) {
          src.sendFailure(Component.literal(" - ").append(c));
        }
        // Indica el comando con el que reintentar forzando.
        src.sendFailure(Component.translatable(
            "command.zalvira.spawn.force_hint", retry));
        // Every problem and confirmation is listed before the hint so the player can decide
        // whether forcing is acceptable.
        return 0;
      }
    }

    // Los errores del colocador salen aunque se haya forzado la validación.
    PrefabPlacer.Placed placed = PrefabPlacer.place(level, name.getString(), data, origin, spot.rotation());
    if (!placed.ok()) {
      src.sendFailure(Component.translatable("placement.zalvira.problem.failed"));
      return 0;
    }
    // The owner UUID is null when the source entity is not a player.
    PlacementService.register(level, src.getEntity() instanceof ServerPlayer p ? p.getUUID() : null,
        data, origin, spot.rotation(), placed.drape(), placed.besides());
    // The reported facing is derived back from the rotation, so the message matches what was
    // actually placed, including the default facing.
    Direction facing = PlacementMath.facing(spot.rotation());
    src.sendSuccess(() -> Component.translatable("command.zalvira.spawn.done",
        name, origin.getX(), origin.getY(), origin.getZ(), facing.getName()), true);
    // Los yacimientos que bordean la casa.
    for (Component c : PlacementService.mineMessages(placed.mine())) {
      src.sendSuccess(() -> c, false);
    }
    return 1;
  }

  /** Verifica todas las plantillas cargadas y el diseño por defecto de cada estilo. */
  private static int verify(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    int failures = 0;
    int total = 0;
    // total counts every template plus every style. A missing template counts as a failure without
    // running the verifier.
    for (PrefabHouse h : PrefabHouses.ALL) {
      total++;
      PrefabStructure s = StructureRepository.server(src.getServer(), h).orElse(null);
      if (s == null) {
        src.sendFailure(Component.literal(h.id() + ": structure missing"));
        failures++;
        continue;
      }
      if (!report(src, h.id(), StructureVerifier.verify(s))) {
        failures++;
      }
    }
    for (StyleId id : StyleId.values()) {
      total++;
      GeneratedHouses.Generated gen =
          GeneratedHouses.generate(HouseConfig.defaults(id));
      if (!gen.ok()) {
        failures++;
        // Generation errors are printed through the list's string form, not through GenMessages.
        src.sendFailure(Component.literal("[FAIL] generated " + id.key + ": " + gen.result().errors));
      } else if (!report(src, "generated " + id.key, StructureVerifier.verify(gen.structure()))) {
        failures++;
      }
    }
    // Copies into final locals because the message lambda cannot capture the changing counters.
    final int f = failures;
    final int t = total;
    // With 8 entries and one failure, the summary receives 7 and 8, and the command returns 0.
    src.sendSuccess(() -> Component.translatable("command.zalvira.verify.done",
        t - f, t), false);
    return failures == 0 ? 1 : 0;
  }

  /**
   * Passing structures show the verifier's summary in green. Failing ones join every problem with
   * "; " on a single failure line. The returned flag lets verify count failures.
   */
  private static boolean report(CommandSourceStack src, String label, StructureVerifier.Report r) {
    if (r.ok()) {
      src.sendSuccess(() -> Component.literal("[OK] ").withStyle(ChatFormatting.GREEN)
          .append(Component.literal(label + ": " + r.summary())), false);
    } else {
      src.sendFailure(Component.literal("[FAIL] " + label + ": " + String.join("; ", r.problems())));
    }
    return r.ok();
  }
}
