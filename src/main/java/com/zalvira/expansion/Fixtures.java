package com.zalvira.expansion;

import com.mojang.logging.LogUtils;
import com.zalvira.compat.MagicMods;
import com.zalvira.compat.TomsStorage;
import com.zalvira.gen.BS;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.ProcGenerator;
import com.zalvira.gen.proc.Refit;
import com.zalvira.network.FixtureInfoPacket;
import com.zalvira.network.FixturePlanPacket;
import com.zalvira.network.ModNetwork;
import com.zalvira.network.PlacementResultPacket;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementJob;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.PlacementService;
import com.zalvira.registry.ModItems;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

// The house's mod fixtures: the spell wall, the forge and the vault.
//
// A round is Status, Plan, then Confirm: the client sends only what the
// player meant, and the server rebuilds the change from the house's own
// generation and takes it only if its hash is unchanged. A fixture that is
// not there yet is installed; one that is can be moved. A change needs a
// Builder's Hammer; installing costs the materials, moving costs nothing.
// The change is whole or it did not happen: the new structure is placed,
// the old one's data goes into the new blocks, the items are counted, and
// any failure puts back the house and all it held.
public final class Fixtures {
    private static final Logger LOGGER = LogUtils.getLogger();

    // The actions a round can ask for.
    public static final int STATUS = 0;
    public static final int PLAN_INSTALL = 1;
    public static final int INSTALL = 2;
    public static final int PLAN_MOVE = 3;
    public static final int MOVE = 4;

    // Separate throttles for rounds that only plan and rounds that change the
    // house; each allows one round every four ticks per player.
    private static final Map<UUID, Long> PLANS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> CHANGES = new ConcurrentHashMap<>();

    // One round at a time per player.
    private static final Set<UUID> BUSY = ConcurrentHashMap.newKeySet();


    private Fixtures() {}

    public static void onServerStopped() {
        BUSY.clear();
        PLANS.clear();
        CHANGES.clear();
    }

    private static boolean throttled(Map<UUID, Long> last, ServerPlayer player) {
        long tick = player.server.getTickCount();
        Long before = last.put(player.getUUID(), tick);
        // The tick is recorded even when the round is refused, so a player who keeps asking stays
        // throttled. A tick count lower than the stored one, as after a server restart, never
        // throttles.
        return before != null && tick >= before && tick - before < 4;
    }

    private static String key(String suffix) {
        return "fixture.zalvira." + suffix;
    }

    public enum State {
        /** The structure is in the house. */
        INSTALLED,
        /** Nothing there, and room for one: it can be installed. */
        AVAILABLE,
        /** The mod the structure is made of is not installed. */
        MOD_MISSING,
        /** The mod is here, but the design has no room for the structure. */
        NO_ROOM,
        /** The house has no design that can be read. */
        UNSUPPORTED,
        /** The house or the structure could not be recognised. */
        UNRECOGNISED,
        /** There is nowhere to put the structure. */
        NO_SPACE,
        /** The player lacks the materials to install it. */
        MATERIALS
    }

    // --------------------------------------------------------------------
    // Entry
    // --------------------------------------------------------------------

    /** A round from the menu: a status, a plan or a change for one fixture kind. */
    public static void handle(ServerPlayer player, UUID houseId, int action,
                              String kind, int spot, int hash) {
        // Only a status may name no known kind.
        if (action != STATUS && !Refit.KINDS.contains(kind)) return;
        boolean change = action == INSTALL || action == MOVE;
        if (throttled(change ? CHANGES : PLANS, player)) {
            reply(player, houseId, kind, action, Component.translatable("expand.zalvira.busy"));
            return;
        }
        if (player.isSpectator()) {
            reply(player, houseId, kind, action, Component.translatable("placement.zalvira.problem.spectator"));
            return;
        }
        ServerLevel level = player.serverLevel();
        HouseRegistry.House house = HouseRegistry.get(level).byId(houseId);
        if (house == null) {
            reply(player, houseId, kind, action, Component.translatable("expand.zalvira.not_a_house"));
            return;
        }
        if (!ExpansionService.mayEdit(player, house)) {
            reply(player, houseId, kind, action, Component.translatable("expand.zalvira.not_yours"));
            return;
        }

        HouseConfig cfg = design(house);
        if (cfg == null) {
            if (action == STATUS) ModNetwork.sendTo(player, new FixtureInfoPacket(houseId, unsupported()));
            else reply(player, houseId, kind, action, Component.translatable(key("unsupported")));
            return;
        }
        // A change needs a Builder's Hammer unless the player is exempt.
        if (change && !PlacementCost.exempt(player)
                && PlacementCost.find(player, ModItems.BUILDERS_HAMMER.get()).isEmpty()) {
            reply(player, houseId, kind, action, Component.translatable("expand.zalvira.no_hammer"));
            return;
        }

        // Taken only after every quick refusal, so each path below must clear it; a STATUS clears
        // it in status().
        if (!BUSY.add(player.getUUID())) {
            reply(player, houseId, kind, action, Component.translatable("expand.zalvira.busy"));
            return;
        }
        UUID uuid = player.getUUID();

        GeneratedHouses.request(cfg).whenComplete((g, e) -> player.server.execute(() -> {
            // The player is looked up again after the async generation; a player who left or
            // changed level gets no answer and the busy mark is cleared.
            ServerPlayer p = player.server.getPlayerList().getPlayer(uuid);
            if (p == null || p.serverLevel() != level) {
                BUSY.remove(uuid);
                return;
            }
            if (e != null || g == null || !g.ok()) {
                BUSY.remove(uuid);
                if (action == STATUS) ModNetwork.sendTo(p, new FixtureInfoPacket(houseId, unrecognised()));
                else reply(p, houseId, kind, action, Component.translatable(key("unrecognised")));
                return;
            }

            if (action == STATUS) {
                status(p, level, house, cfg, g);
                return;
            }

            boolean move = action == MOVE || action == PLAN_MOVE;
            // The plan's last step, and the busy mark's removal, runs on the server thread.
            plan(level, house, cfg, g, kind, move, spot).whenCompleteAsync((plan, ex) -> {
                BUSY.remove(uuid);
                if (ex != null) LOGGER.error("Planning a house's Mods structure failed", ex);
                ServerPlayer q = p.server.getPlayerList().getPlayer(uuid);
                if (q == null || q.serverLevel() != level) return;
                if (ex != null) {
                    reply(q, houseId, kind, action, Component.translatable(key("unrecognised")));
                    return;
                }

                if (!change) {
                    sendPlan(q, houseId, kind, move, plan);
                    return;
                }
                if (plan.problem() != null) {
                    fail(q, houseId, plan.problem());
                } else if (plan.hash() != hash) {
                    fail(q, houseId, Component.translatable("expand.zalvira.changed"));
                } else {
                    apply(q, level, house, g.structure(), kind, move, plan);
                }
            }, p.server);
        }));
    }

    /** The house's design, or null when it has none or it cannot be read. */
    @Nullable
    private static HouseConfig design(HouseRegistry.House house) {
        // An empty design means no design; a design that does not decode is treated the same.
        if (house.design().isEmpty()) return null;
        try {
            return HouseConfig.decode(house.design());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void reply(ServerPlayer player, UUID houseId, String kind,
                              int action, Component why) {
        if (action == STATUS) {
            ModNetwork.sendTo(player, new FixtureInfoPacket(houseId, List.of()));
        } else if (action == INSTALL || action == MOVE) {
            fail(player, houseId, why);
        } else {
            ModNetwork.sendTo(player, new FixturePlanPacket(houseId, kind, action == PLAN_MOVE, 0, 0, false,
                    List.of(), List.of(), List.of(why), 0));
        }
    }

    private static void fail(ServerPlayer player, UUID houseId, Component reason) {
        ModNetwork.sendTo(player, new PlacementResultPacket(false, houseId.toString(), List.of(reason), false));
    }

    private static List<FixtureInfoPacket.Entry> unsupported() {
        List<FixtureInfoPacket.Entry> out = new ArrayList<>();
        for (String k : Refit.KINDS)
            out.add(new FixtureInfoPacket.Entry(k, State.UNSUPPORTED.ordinal(),
                    Component.translatable(key("unsupported")), false));
        return out;
    }

    private static List<FixtureInfoPacket.Entry> unrecognised() {
        List<FixtureInfoPacket.Entry> out = new ArrayList<>();
        for (String k : Refit.KINDS)
            out.add(new FixtureInfoPacket.Entry(k, State.UNRECOGNISED.ordinal(),
                    Component.translatable(key("unrecognised")), false));
        return out;
    }

    static boolean available(String kind) {
        return switch (kind) {
            case "vault" -> TomsStorage.available();
            case "forge" -> MagicMods.ARCANUS.available();
            default -> MagicMods.IRONS.available();
        };
    }

    private static Component modName(String kind) {
        return Component.translatable("ui.zalvira.mods."
                + (kind.equals("vault") ? "tss" : kind.equals("forge") ? "arcanus" : "irons"));
    }

    // --------------------------------------------------------------------
    // Status
    // --------------------------------------------------------------------

    private static void status(ServerPlayer player, ServerLevel level, HouseRegistry.House house,
                               HouseConfig cfg, GeneratedHouses.Generated g) {
        List<CompletableFuture<FixtureInfoPacket.Entry>> entries = new ArrayList<>();
        for (String kind : Refit.KINDS) {
            if (!available(kind)) {
                entries.add(CompletableFuture.completedFuture(new FixtureInfoPacket.Entry(kind,
                        State.MOD_MISSING.ordinal(),
                        Component.translatable(key("mod_missing"), modName(kind)), false)));
                continue;
            }
            if (!cfg.rooms.contains(Refit.room(kind))) {
                entries.add(CompletableFuture.completedFuture(new FixtureInfoPacket.Entry(kind,
                        State.NO_ROOM.ordinal(),
                        Component.translatable(key("no_room." + (kind.equals("vault") ? "storage" : "magic"))), false)));
                continue;
            }
            entries.add(plan(level, house, cfg, g, kind, false, 0).thenComposeAsync(plan -> {
                // Installed: is there anywhere left to move it to?
                if (plan.refit() != null && "installed".equals(plan.refit().problem())) {
                    return plan(level, house, cfg, g, kind, true, 0).thenApply(move -> {
                        boolean ok = move.problem() == null
                                || move.refit() != null && "same_place".equals(move.refit().problem());
                        return new FixtureInfoPacket.Entry(kind, State.INSTALLED.ordinal(),
                                ok ? Component.translatable(key("installed"))
                                   : Component.translatable(key("installed.fixed"), move.problem()), ok);
                    });
                }
                if (plan.problem() != null) {
                    // With no refit the failure came from reading the fixture, which is reported
                    // as unrecognised; any other refit problem means no space.
                    String p = plan.refit() == null ? "unrecognised" : plan.refit().problem();
                    State s = p.equals("unrecognised") ? State.UNRECOGNISED : State.NO_SPACE;
                    return CompletableFuture.completedFuture(new FixtureInfoPacket.Entry(kind, s.ordinal(),
                            plan.problem(), false));
                }
                boolean pays = !PlacementCost.exempt(player);
                List<ItemStack> missing = pays ? PlacementCost.missing(player, plan.price()) : List.of();
                Component price = pays ? PlacementCost.describe(plan.price())
                        : Component.translatable(key("free"));
                return CompletableFuture.completedFuture(missing.isEmpty()
                        ? new FixtureInfoPacket.Entry(kind, State.AVAILABLE.ordinal(),
                                Component.translatable(key("available"), price), false)
                        : new FixtureInfoPacket.Entry(kind, State.MATERIALS.ordinal(),
                                Component.translatable(key("materials"), PlacementCost.describe(missing)), false));
            }, player.server));
        }

        UUID uuid = player.getUUID();
        CompletableFuture.allOf(entries.toArray(CompletableFuture[]::new)).whenCompleteAsync((v, e) -> {
            BUSY.remove(uuid);
            ServerPlayer p = player.server.getPlayerList().getPlayer(uuid);
            if (p == null) return;
            List<FixtureInfoPacket.Entry> out = new ArrayList<>();
            for (CompletableFuture<FixtureInfoPacket.Entry> f : entries) {
                // One failing entry is logged and left out so the rest are still sent.
                try { out.add(f.join()); }
                catch (RuntimeException ex) {
                    LOGGER.error("Checking a house's Mods structures failed", ex);
                }
            }
            ModNetwork.sendTo(p, new FixtureInfoPacket(house.id(), out));
        }, player.server);
    }

    // --------------------------------------------------------------------
    // Planning
    // --------------------------------------------------------------------

    /** A structure's refit taken to world coordinates: where the pieces go,
     *  what the blocks were, what they become, the new cells, where the old
     *  ones are, and what placing them costs. A non-null {@code problem}
     *  means there is nothing to do. */
    record Plan(
            @Nullable Refit refit,
            List<BlockPos> at,
            List<String> was,
            List<BlockState> to,
            // The new place, in the piece-local cells and order Refit placed
            // them, with what each held before and holds after.
            List<int[]> newCells,
            List<String> newBefore,
            List<String> newAfter,
            List<BlockPos> oldAt,
            List<ItemStack> price,
            @Nullable Component problem,
            int hash) {

        static Plan no(@Nullable Refit refit, Component why) {
            return new Plan(refit, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), why, 0);
        }
    }

    /** What is there now: the fixture's cells, what each was before the
     *  fixture was planted, and the block ids expected there. */
    record Current(List<int[]> cells, List<String> become, List<String> ids, @Nullable Component problem) {}

    private static BlockPos world(HouseRegistry.House house, PrefabStructure h, int x, int y, int z) {
        return PlacementMath.toWorld(house.origin(), house.rotation(),
                x, y + house.lift(h, x, z), z);
    }

    /** The block id at a world position. */
    private static String id(ServerLevel level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return id.toString();
    }

    private static boolean own(String kind, String id) {
        return switch (kind) {
            case "vault" -> id.startsWith("toms_storage:") || id.equals("minecraft:chest");
            case "forge" -> id.startsWith("forbidden_arcanus:");
            default -> id.startsWith("irons_spellbooks:");
        };
    }

    /** Read the house's fixture: from its record, or else from the generated
     *  structure. Fails when it is not installed or its blocks have changed. */
    static Current current(ServerLevel level, HouseRegistry.House house, HouseConfig cfg,
                           PrefabStructure h, String kind) {
        List<int[]> cells = new ArrayList<>();
        List<String> become = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        HouseRegistry.Fixture fx = null;
        for (HouseRegistry.Fixture f : HouseRegistry.get(level).fixtures(house.id()))
            if (f.kind().equals(kind)) fx = f;

        if (fx != null) {
            // The record holds what each cell was and became, as block-state specs.
            for (int i = 0; i < fx.before().size(); i++) {
                // The record stores cells flat, three ints per cell, and one before and after spec
                // per cell.
                cells.add(new int[] {fx.cells()[3 * i], fx.cells()[3 * i + 1], fx.cells()[3 * i + 2]});
                become.add(fx.before().get(i));
                ids.add(BS.of(fx.after().get(i)).name);
            }
        } else {
            boolean built = switch (kind) {
                case "vault" -> cfg.tssVault;
                case "forge" -> cfg.hephaestusForge;
                default -> cfg.ironsSpells;
            };
            int[] v = kind.equals("vault") ? h.vault : h.magicMods;
            if (!built || v == null) {
                return new Current(cells, become, ids, Component.translatable(key("not_installed")));
            }
            // A trailing partial triple is ignored.
            for (int i = 0; i + 2 < v.length; i += 3) {
                BlockState s = h.get(v[i], v[i + 1], v[i + 2]);
                String sid = s == null ? "minecraft:air"
                        : BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
                if (own(kind, sid)) {
                    cells.add(new int[] {v[i], v[i + 1], v[i + 2]});
                    become.add(null);
                    ids.add(sid);
                }
            }
        }
        if (cells.isEmpty()) {
            return new Current(cells, become, ids, Component.translatable(key("not_installed")));
        }
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            BlockPos p = world(house, h, c[0], c[1], c[2]);
            // Every cell must still hold the block id expected there, or the fixture counts as
            // changed.
            if (!id(level, p).equals(ids.get(i))) {
                return new Current(cells, become, ids, Component.translatable(key("changed"),
                        p.getX(), p.getY(), p.getZ()));
            }
        }
        return new Current(cells, become, ids, null);
    }

    /** Plan an install or a move of one fixture. */
    static CompletableFuture<Plan> plan(ServerLevel level, HouseRegistry.House house, HouseConfig cfg,
                                        GeneratedHouses.Generated g, String kind, boolean move, int spot) {
        Prep p = prepare(level, house, cfg, g, kind, move, spot);
        // A problem found while reading the current fixture needs no refit.
        if (p.done() != null) return CompletableFuture.completedFuture(p.done());
        // The refit runs on a worker; turning it into world blocks reads the
        // level, so that part is back on the server thread.
        return CompletableFuture.supplyAsync(p.refit())
                .thenApplyAsync(refit -> toWorld(level, house, g.structure(), refit, p.cur()), level.getServer());
    }

    static Plan planNow(ServerLevel level, HouseRegistry.House house, HouseConfig cfg,
                        GeneratedHouses.Generated g, String kind, boolean move, int spot) {
        Prep p = prepare(level, house, cfg, g, kind, move, spot);
        return p.done() != null ? p.done()
                : toWorld(level, house, g.structure(), p.refit().get(), p.cur());
    }

    private record Prep(Current cur, Supplier<Refit> refit, @Nullable Plan done) {}

    private static Prep prepare(ServerLevel level, HouseRegistry.House house, HouseConfig cfg,
                                GeneratedHouses.Generated g, String kind, boolean move, int spot) {
        PrefabStructure h = g.structure();
        Current cur = move ? current(level, house, cfg, h, kind)
                : new Current(List.of(), List.of(), List.of(), null);
        // The refit supplier is null here; plan and planNow return done before using it.
        if (cur.problem() != null) return new Prep(cur, null, Plan.no(null, cur.problem()));

        // The block ids of each matching room's floor, wall ring and ceiling,
        // read now on the server thread so the refit can run elsewhere.
        Map<Long, String> ids = new HashMap<>();
        GenResult r = g.result();
        for (int i = 0; i < r.rooms.size(); i++) {
            GenResult.RoomInfo ri = r.rooms.get(i);
            if (ri.circulation() || i >= r.roomTypes.size()
                    || r.roomTypes.get(i) != Refit.room(kind)) continue;
            // The whole wall ring, one block out from the room.
            for (int y = ri.floorY(); y <= ri.floorY() + 3; y++)
                for (int x = ri.x1() - 1; x <= ri.x2() + 1; x++)
                    for (int z = ri.z1() - 1; z <= ri.z2() + 1; z++)
                        ids.put(cell(x, y, z), id(level, world(house, h, x, y, z)));
        }
        // Plain data from here on: a copy of the config and the cells the
        // house's fixtures already hold.
        HouseConfig built = cfg.copy();
        Set<Long> known = new HashSet<>();
        for (HouseRegistry.Fixture f : HouseRegistry.get(level).fixtures(house.id()))
            for (int i = 0; i + 2 < f.cells().length; i += 3)
                known.add(Refit.cell(f.cells()[i], f.cells()[i + 1], f.cells()[i + 2]));
        // The refit sees only the ids read above; any cell outside the matching rooms' shells
        // reads as a barrier, so it cannot be chosen.
        return new Prep(cur, () -> ProcGenerator.refit(built, kind,
                (x, y, z) -> ids.getOrDefault(cell(x, y, z), "minecraft:barrier"),
                spot, cur.cells(), cur.become(), known), null);
    }

    // A cell packed into three twenty-bit fields.
    private static long cell(int x, int y, int z) {
        // Each coordinate keeps its low twenty bits, so values from -524288 to 524287 stay
        // distinct; -1 and 1048575 share a key. Used only for lookups within this class, not for
        // Refit's own cells.
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    /** Turn a refit's piece-local cells to world blocks: where each one goes,
     *  what it was, its placed state, the new place, and the price. */
    private static Plan toWorld(ServerLevel level, HouseRegistry.House house, PrefabStructure h,
                                Refit refit, Current cur) {
        // The problem key comes from the refit, as "problem." plus its code.
        if (!refit.ok()) return Plan.no(refit, Component.translatable(key("problem." + refit.problem())));
        List<BlockPos> at = new ArrayList<>();
        List<String> was = new ArrayList<>();
        List<String> newBefore = new ArrayList<>();
        List<String> newAfter = new ArrayList<>();
        List<BlockState> to = new ArrayList<>();
        List<BlockState> priced = new ArrayList<>();
        List<int[]> newCells = new ArrayList<>();
        Set<Long> old = new HashSet<>();
        for (int[] c : cur.cells()) old.add(cell(c[0], c[1], c[2]));
        int hash = 1;
        for (int i = 0; i < refit.cells().size(); i++) {
            int[] c = refit.cells().get(i);
            BlockPos p = world(house, h, c[0], c[1], c[2]);
            BlockState s = state(refit.after().get(i));
            // A spec naming an unknown block fails the whole plan.
            if (s == null) return Plan.no(refit, Component.translatable(key("problem.unknown_block"),
                    refit.after().get(i)));
            // The state turns with the house.
            s = s.rotate(level, p, house.rotation());
            at.add(p);
            was.add(refit.before().get(i));
            to.add(s);
            // The hash covers every target position and its new spec, in refit order; Confirm is
            // taken only if a rebuilt plan gives the same number, so any change to the house or
            // the design since the Plan is refused.
            hash = 31 * hash + p.hashCode() * 17 + refit.after().get(i).hashCode();
        }
        Map<Long, Integer> index = new HashMap<>();
        for (int i = 0; i < refit.cells().size(); i++)
            index.put(cell(refit.cells().get(i)[0], refit.cells().get(i)[1], refit.cells().get(i)[2]), i);
        // Only cells the fixture did not already hold are priced, and only an
        // install pays.
        for (int[] c : refit.placed()) {
            Integer i = index.get(cell(c[0], c[1], c[2]));
            // A placed cell absent from the refit cells keeps air as both its before and after
            // spec.
            String held = i == null ? null : refit.before().get(i);
            String now = i == null ? null : refit.after().get(i);
            newCells.add(c);
            newBefore.add(held == null ? "minecraft:air" : held);
            newAfter.add(now == null ? "minecraft:air" : now);
            // An install has no old cells, so every placed cell is priced; on a move a cell the
            // fixture already held is not priced, and the price is emptied below anyway.
            if (i != null && (cur.cells().isEmpty() || !old.contains(cell(c[0], c[1], c[2]))))
                priced.add(to.get(i));
        }
        List<BlockPos> oldAt = new ArrayList<>();
        for (int[] c : cur.cells()) oldAt.add(world(house, h, c[0], c[1], c[2]));
        // Only an install has a price; a move always costs nothing.
        List<ItemStack> price = cur.cells().isEmpty() ? PlacementCost.priceOf(priced) : List.of();
        return new Plan(refit, at, was, to, newCells, newBefore, newAfter, oldAt, price, null, hash);
    }

    private static boolean ownBlock(String id) {
        return id.startsWith("toms_storage:") || id.equals("minecraft:chest")
                || id.startsWith("forbidden_arcanus:") || id.startsWith("irons_spellbooks:");
    }

    @Nullable
    static BlockState state(String spec) {
        BS b = BS.of(spec);
        ResourceLocation id = ResourceLocation.tryParse(b.name);
        // Null when the name does not parse or names no registered block.
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        CompoundTag t = new CompoundTag();
        t.putString("Name", b.name);
        if (!b.props.isEmpty()) {
            CompoundTag props = new CompoundTag();
            b.props.forEach(props::putString);
            t.put("Properties", props);
        }
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), t);
    }

    private static void sendPlan(ServerPlayer player, UUID houseId, String kind, boolean move, Plan plan) {
        List<Component> messages = new ArrayList<>();
        if (plan.problem() != null) messages.add(plan.problem());
        else if (!plan.price().isEmpty() && !PlacementCost.exempt(player)) {
            List<ItemStack> missing = PlacementCost.missing(player, plan.price());
            messages.add(missing.isEmpty()
                    ? Component.translatable(key("price"), PlacementCost.describe(plan.price()))
                    : Component.translatable(key("materials"), PlacementCost.describe(missing)));
        }
        List<BlockPos> place = new ArrayList<>();
        for (int[] c : plan.newCells()) {
            // Each new cell is looked up in the refit's cells to find its world position.
            place.add(plan.at().get(indexOf(plan, c)));
        }
        Refit r = plan.refit();
        ModNetwork.sendTo(player, new FixturePlanPacket(houseId, kind, move,
                r == null ? 0 : r.spot(), r == null ? 0 : r.spots(),
                plan.problem() == null, place, plan.oldAt(), messages, plan.hash()));
    }

    private static int indexOf(Plan plan, int[] c) {
        List<int[]> cells = plan.refit().cells();
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i)[0] == c[0] && cells.get(i)[1] == c[1] && cells.get(i)[2] == c[2]) return i;
        // -1 when the cell is not among the refit's cells; callers then fail with an index error.
        return -1;
    }

    // --------------------------------------------------------------------
    // Apply
    // --------------------------------------------------------------------

    private record Was(BlockPos pos, BlockState state, @Nullable CompoundTag data) {}

    /** The whole change, or none of it. What is touched is read first, with
     *  its data; then the change is made and checked, and the items held are
     *  counted again. A failure puts back the house and all it held and
     *  refunds the price; only a success rewrites the fixture's record. */
    static void apply(ServerPlayer player, ServerLevel level, HouseRegistry.House house,
                      PrefabStructure h, String kind, boolean move, Plan plan) {
        UUID houseId = house.id();
        for (int i = 0; i < plan.at().size(); i++) {
            BlockPos p = plan.at().get(i);
            // On a move, a cell the old structure stands on may differ.
            if (!id(level, p).equals(plan.was().get(i))
                    && !(move && plan.oldAt().contains(p))) {
                fail(player, houseId, Component.translatable("expand.zalvira.changed"));
                return;
            }
            if (!PlacementService.mayBuild(player, level, p)) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.protected",
                        p.getX(), p.getY(), p.getZ()));
                return;
            }
        }
        // A placement job working over the same area would race this change.
        BoundingBox box = BoundingBox.encapsulatingPositions(plan.at())
                .orElse(house.box());
        if (PlacementJob.busy(box)) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.building"));
            return;
        }
        // A move takes nothing, but it rewrites the old structure's blocks.
        if (move) {
            Component unsafe = unsafe(level, player, kind, plan);
            if (unsafe != null) { fail(player, houseId, unsafe); return; }
        }
        boolean pays = !move && !PlacementCost.exempt(player);
        if (pays && !PlacementCost.affords(player, plan.price())) {
            fail(player, houseId, Component.translatable(key("materials"),
                    PlacementCost.describe(PlacementCost.missing(player, plan.price()))));
            return;
        }
        // Everything touched, with its block entity data, so a failure can
        // put it all back.
        Set<BlockPos> touched = new LinkedHashSet<>(plan.at());
        touched.addAll(plan.oldAt());
        List<Was> before = new ArrayList<>();
        for (BlockPos p : touched) {
            BlockEntity be = level.getBlockEntity(p);
            before.add(new Was(p, level.getBlockState(p),
                    be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
        }
        // Counted before any block is touched, so the count after the change can be compared to
        // it.
        Map<String, Integer> itemsBefore = items(before.stream().map(Was::data).toList());

        // The price is taken before the change and refunded on any failure below.
        if (pays) PlacementCost.take(player, plan.price());
        String failure;
        try {
            failure = change(level, kind, move, plan, before);
        } catch (RuntimeException e) {
            LOGGER.error("The Builder's Hammer could not change a house's {}", kind, e);
            failure = String.valueOf(e);
        }
        if (failure == null) {
            // No item may be lost or duplicated by the change.
            List<CompoundTag> after = new ArrayList<>();
            for (BlockPos p : touched) {
                BlockEntity be = level.getBlockEntity(p);
                after.add(be == null ? null : be.saveWithoutMetadata(level.registryAccess()));
            }
            // TreeMap counts compare equal only when every item id has the same total, in any
            // order of blocks.
            if (!items(after).equals(itemsBefore))
                failure = "the structure's items do not add up: "
                        + itemsBefore + " -> " + items(after);
        }

        if (failure != null) {
            // Restore runs before the refund so the house is back before the player is paid.
            restore(level, before);
            if (pays) PlacementCost.refund(player, plan.price());
            LOGGER.warn("Builder's Hammer {} of {} in house {} put back: {}",
                    move ? "move" : "install", kind, houseId, failure);
            fail(player, houseId, Component.translatable(key("rolled_back")));
            return;
        }

        // The record describes what stands: the new cells, held and placed.
        int[] cells = new int[plan.newCells().size() * 3];
        for (int i = 0; i < plan.newCells().size(); i++)
            System.arraycopy(plan.newCells().get(i), 0, cells, 3 * i, 3);
        HouseRegistry.get(level).setFixture(houseId, new HouseRegistry.Fixture(
                kind, cells, List.copyOf(plan.newBefore()), List.copyOf(plan.newAfter())));
        LOGGER.info("Builder's Hammer {} {} in house {} ({} blocks)",
                move ? "moved" : "installed", kind, houseId, plan.newCells().size());
        // The first planned position; a successful plan has at least one, since an empty one would
        // have failed the box and record steps.
        level.playSound(null, plan.at().get(0), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.2f);
        ModNetwork.sendTo(player, new PlacementResultPacket(true, house.houseId(), List.of(
                Component.translatable(key(move ? "done.moved" : "done.installed"),
                        Component.translatable(key("name." + kind))).withStyle(ChatFormatting.GREEN)), false));
    }

    /** Why a move is unsafe now, or null: a player with a menu open near the
     *  old structure, or, for the vault, a storage block or container
     *  attached from outside. */
    @Nullable
    private static Component unsafe(ServerLevel level, ServerPlayer actor, String kind, Plan plan) {
        // The actor is added in case they are not in this level's player list.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        if (!players.contains(actor)) players.add(actor);
        for (ServerPlayer p : players) {
            // A player whose only open menu is their own inventory does not block a move.
            if (p.containerMenu == p.inventoryMenu) continue;
            for (BlockPos q : plan.oldAt())
                if (p.blockPosition().distSqr(q) < 144) // twelve blocks
                    return Component.translatable(key("menu_open"), p.getDisplayName());
        }
        // The vault's old and new blocks must touch nothing that stores items.
        if (!kind.equals("vault")) return null;
        Set<BlockPos> own = new HashSet<>(plan.oldAt());
        Set<BlockPos> next = new HashSet<>();
        for (int[] c : plan.newCells()) next.add(plan.at().get(indexOf(plan, c)));
        for (Set<BlockPos> cells : List.of(own, next))
            for (BlockPos q : cells)
                for (Direction d : Direction.values()) {
                    BlockPos n = q.relative(d);
                    // Cells of the old or new structure do not count as attachments.
                    if (own.contains(n) || next.contains(n)) continue;
                    BlockState s = level.getBlockState(n);
                    BlockEntity be = level.getBlockEntity(n);
                    if (TomsStorage.is(s) || be instanceof Container || be != null
                            && level.getCapability(Capabilities.ItemHandler.BLOCK, n, d.getOpposite()) != null)
                        return Component.translatable(key("attached"), n.getX(), n.getY(), n.getZ());
                }
        return null;
    }

    /** Place the new structure and, on a move, carry the old blocks' data
     *  into it. A string names the failure; the caller undoes. */
    @Nullable
    private static String change(ServerLevel level, String kind, boolean move,
                                 Plan plan, List<Was> before) {
        Map<BlockPos, Was> was = new HashMap<>();
        for (Was w : before) was.put(w.pos(), w);

        // Take the old blocks' data first and empty them, so nothing drops
        // when they are replaced.
        List<CompoundTag> carried = new ArrayList<>();
        // Each old cell's data is taken, in oldAt order, before the blocks are replaced; the order
        // pairs it with new blocks of the same kind later.
        if (move) for (BlockPos p : plan.oldAt()) {
            Was w = was.get(p);
            // A connector's data is not carried over.
            boolean connector = TomsStorage.isConnector(w.state());
            carried.add(w.data() != null && !connector ? w.data() : null);
            // Emptied so the replaced blocks drop nothing; the items live on in the saved data.
            Clearable.tryClear(level.getBlockEntity(p));
        }

        // Other blocks first, then the structure's own.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < plan.at().size(); i++) {
                BlockState s = plan.to().get(i);
                boolean structure = ownBlock(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
                if (structure == (pass == 1)) set(level, plan.at().get(i), s);
            }
        // Neighbours are updated only after every block is set, so none reacts to a half-built
        // structure.
        for (BlockPos p : plan.at())
            level.blockUpdated(p, level.getBlockState(p).getBlock());

        // A test may fail the change here, after everything is placed.
        if (failAfterPlacing != null && failAfterPlacing.getAsBoolean())
            return "a failure made by a test";

        // Every block must actually stand.
        for (int i = 0; i < plan.at().size(); i++)
            if (level.getBlockState(plan.at().get(i)).getBlock() != plan.to().get(i).getBlock())
                return "not placed at " + plan.at().get(i) + ": "
                        + level.getBlockState(plan.at().get(i));

        if (move) {
            // A move must carry exactly one old block per new cell.
            if (carried.size() != plan.newCells().size())
                return "the structure has " + carried.size() + " blocks, its new place " + plan.newCells().size();
            Map<String, List<Integer>> newOf = new HashMap<>();
            for (int i = 0; i < plan.newCells().size(); i++)
                newOf.computeIfAbsent(BS.of(plan.newAfter().get(i)).name, k -> new ArrayList<>()).add(i);
            Map<String, Integer> taken = new HashMap<>();
            for (int i = 0; i < carried.size(); i++) {
                // Old blocks are matched to new blocks of the same kind, in order.
                String kindOf = BuiltInRegistries.BLOCK.getKey(was.get(plan.oldAt().get(i)).state().getBlock()).toString();
                List<Integer> same = newOf.getOrDefault(kindOf, List.of());
                // k counts how many old blocks of this kind came before, so the n-th old chest
                // goes to the n-th new chest. Example: three old chests take new chest indexes 0,
                // 1 and 2 of that kind.
                int k = taken.merge(kindOf, 1, Integer::sum) - 1;
                if (k >= same.size())
                    return "the new place has no " + kindOf + " for the one at " + plan.oldAt().get(i);
                CompoundTag data = carried.get(i);
                // A block without carried data still uses up its new match.
                if (data == null) continue;
                BlockPos p = plan.at().get(indexOf(plan, plan.newCells().get(same.get(k))));
                BlockEntity be = level.getBlockEntity(p);
                // Carried data must land in a block entity at its new place, or the change fails.
                if (be == null) return "no block entity at " + p + " for the data of " + plan.oldAt().get(i);
                be.loadWithComponents(data, level.registryAccess());
                be.setChanged();
            }
        }

        // The structure must also work as a whole.
        return switch (kind) {
            case "forge" -> forgeWhole(level, plan);
            case "vault" -> vaultWhole(level, plan);
            default -> null;
        };
    }

    /** The forge block is placed, the sixty-one darkstone blocks under its
     *  floor are there, and the floor around it is empty. */
    @Nullable
    private static String forgeWhole(ServerLevel level, Plan plan) {
        BlockPos forge = null;
        for (int[] c : plan.newCells()) {
            BlockPos p = plan.at().get(indexOf(plan, c));
            if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).toString()
                    .equals("forbidden_arcanus:hephaestus_forge_tier_1")) forge = p;
        }
        if (forge == null) return "no forge";
        int darkstone = 0;
        // A 9 by 9 square one block under the forge is counted; only darkstone in it counts toward
        // the sixty-one.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(forge.offset(dx, -1, dz)).getBlock()).toString();
            if (id.equals("forbidden_arcanus:polished_darkstone")
                    || id.equals("forbidden_arcanus:gilded_chiseled_polished_darkstone")
                    || id.equals("forbidden_arcanus:chiseled_arcane_polished_darkstone")) darkstone++;
            // The forge's own cell and cells more than six steps away by taxicab distance are not
            // checked for clutter.
            if (dx == 0 && dz == 0 || Math.abs(dx) + Math.abs(dz) > 6) continue;
            if (!level.getBlockState(forge.offset(dx, 0, dz)).isAir() && isFloorCell(dx, dz))
                return "something on the forge's floor at " + forge.offset(dx, 0, dz);
        }
        // The floor must have exactly sixty-one darkstone blocks.
        return darkstone == 61 ? null : "the forge's floor has " + darkstone + " darkstone";
    }

    /** The forge's floor pattern; '*' cells are outside it. */
    private static boolean isFloorCell(int dx, int dz) {
        final String[] p = {
            "***PPP***",
            "*PPPAPPP*",
            "*PAPPPAP*",
            "PPPPCPPPP",
            "PAPCACPAP",
            "PPPPCPPPP",
            "*PAPPPAP*",
            "*PPPAPPP*",
            "***PPP***"
        };
        // dx and dz run from -4 to 4, giving rows and columns 0 to 8 of the pattern.
        return p[dz + 4].charAt(dx + 4) != '*';
    }

    @Nullable
    private static String vaultWhole(ServerLevel level, Plan plan) {
        BlockPos con = null;
        Set<BlockPos> chests = new HashSet<>();
        for (int[] c : plan.newCells()) {
            BlockPos p = plan.at().get(indexOf(plan, c));
            BlockState s = level.getBlockState(p);
            if (TomsStorage.isConnector(s)) con = p;
            else if (s.getBlock() instanceof ChestBlock) chests.add(p);
        }
        // A vault is exactly one connector and twenty chests among its new cells.
        if (con == null || chests.size() != 20)
            return "vault parts: connector " + (con != null) + ", chests " + chests.size();
        // All twenty chests must be reachable from the connector through
        // touching chests within sixteen blocks of it.
        Set<BlockPos> seen = new HashSet<>(List.of(con));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(con));
        int reached = 0;
        while (!queue.isEmpty()) {
            BlockPos q = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = q.relative(d);
                // Squared distance 256 is sixteen blocks; chests that far or farther from the
                // connector are not followed.
                if (!seen.add(n) || n.distSqr(con) >= 256) continue;
                // The search goes only through chests, but any chest counts as a path, including
                // chests outside the vault.
                if (!(level.getBlockState(n).getBlock() instanceof ChestBlock)) continue;
                if (chests.contains(n)) reached++;
                queue.add(n);
            }
        }
        return reached == 20 ? null : "the connector reaches " + reached + " of the 20 chests";
    }

    private static void set(ServerLevel level, BlockPos p, BlockState s) {
        // Same state instance means nothing to do, which keeps block entities that are already
        // right.
        if (level.getBlockState(p) == s) return;
        if (level.getBlockEntity(p) != null) level.removeBlockEntity(p);
        // Drops are suppressed so replacing a block never scatters its items.
        level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
    }

    /** Empty every touched block entity before any block comes back, then put
     *  back each block and give its data to the block entity that returns. */
    private static void restore(ServerLevel level, List<Was> before) {
        // Every block entity is emptied before any block comes back, so no replaced block drops
        // items that are also in the saved data.
        for (Was w : before) Clearable.tryClear(level.getBlockEntity(w.pos()));
        // Blocks are all set before any neighbour update and before data is loaded.
        for (Was w : before) set(level, w.pos(), w.state());
        for (Was w : before) level.blockUpdated(w.pos(), w.state().getBlock());
        for (Was w : before) {
            if (w.data() == null) continue;
            BlockEntity be = level.getBlockEntity(w.pos());
            if (be != null) {
                be.loadWithComponents(w.data(), level.registryAccess());
                be.setChanged();
            }
        }
    }

    /** Every item stack in the block entities' data, as a count per item id,
     *  wherever it sits in the tag. */
    static Map<String, Integer> items(List<CompoundTag> data) {
        Map<String, Integer> out = new TreeMap<>();
        // Null entries, for blocks without a block entity, add nothing.
        for (CompoundTag t : data) if (t != null) count(t, out);
        return out;
    }

    /** When set and it answers yes, the change fails after everything is
     *  placed, so the rollback can be tested. Null in a built game. */
    static BooleanSupplier failAfterPlacing;

    private static void count(Tag t, Map<String, Integer> out) {
        if (t instanceof CompoundTag c) {
            // An item stack: "count" in newer data, "Count" in older.
            if (c.contains("id", Tag.TAG_STRING)
                    && (c.contains("count", Tag.TAG_ANY_NUMERIC)
                    || c.contains("Count", Tag.TAG_ANY_NUMERIC))) {
                out.merge(c.getString("id"),
                        c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : c.getByte("Count"),
                        Integer::sum);
                // An item stack's own tags are not searched, so items nested inside it are not
                // counted separately.
                return;
            }
            // Any other tag is searched all the way down, so items in nested containers are
            // counted.
            for (String k : c.getAllKeys()) count(c.get(k), out);
        } else if (t instanceof ListTag l) {
            for (Tag e : l) count(e, out);
        }
    }
}
