package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;
import com.zalvira.gen.HouseBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The generator's core under every style: the plot and its numbers, the seeded random streams,
 * the wings the style's massing adds, and the layout that cuts each wing into bays, corridors
 * and rooms, places the room program (or the floor plan) and links every room to the stairs.
 */
abstract class ProcBuilder extends HouseBase {

    HouseConfig cfg;
    /** This build's own copy of the style, with the config's overrides. */
    Style st;
    HouseConfig.RoomSize rs;
    Random var;
    /** Plot size and corner, lot size (plot plus grounds), floors, storey height and room-size numbers. */
    int W, D, x0, z0, LX, LZ, F, FH, baseY, raise, underExtra, cw, sw, strip, bayW, attempt;
    Wing main, stairWing, basement;
    Rect porch, courtyard;
    boolean porchOnBay;
    int porchMargin;
    boolean balconyBuilt, arrange;
    final List<Wing> wings = new ArrayList<>();
    final List<Region> regions = new ArrayList<>();
    final List<Region.Opening> openings = new ArrayList<>();
    final List<PlanRoom> planRooms = new ArrayList<>();
    final List<GenResult.Msg> errors = new ArrayList<>();
    final List<GenResult.Msg> warnings = new ArrayList<>();
    final List<GenResult.Piece> pieces = new ArrayList<>();
    /** {x, z, floorY, dir[, width]} of every ground-floor exterior door. */
    final List<int[]> exteriorDoors = new ArrayList<>();
    final Set<Long> accessCells = new HashSet<>(), stairCells = new HashSet<>();
    /** What lay under placed pieces, by xyz key. */
    final Map<Long, BS> under = new HashMap<>();
    Region mineRoom;
    MineSpec mine;
    AnnexSpec annex;
    HouseConfig.Underground theme;
    private long seed;
    private int[] lifts = new int[0];

    /** A room of the floor plan: its index in the plan, the floor asked and the floor it got. */
    static final class PlanRoom {
        final int index, floor;
        int placed = Integer.MIN_VALUE;
        PlanRoom(int index, int floor) { this.index = index; this.floor = floor; }
    }

    // ---- hooks ------------------------------------------------------------------------------
    protected abstract void massing();
    protected void cottageMassing() { massing(); }
    protected abstract void assemble();
    protected void decorate() {}
    /** Stilt height under the ground floor; 0 stands the house on the ground. */
    protected int stilts() { return 0; }
    protected void groundsExtra(Grounds g) {}
    /** Whether larger sizes add sibling wings through {@link Massing#compose}. */
    protected boolean composes() { return true; }

    // ---- random -----------------------------------------------------------------------------
    int rnd(int lo, int hi) { return rnd(var, lo, hi); }
    static int rnd(Random r, int lo, int hi) { return hi <= lo ? lo : lo + r.nextInt(hi - lo + 1); }
    boolean chance(double p) { return var.nextDouble() < p; }
    /** A generator of its own for one decision, so other draws do not shift it. */
    Random stream(int k) { return new Random(mix(seed, 1000 + k)); }
    static long mix(long s, int k) {
        long z = s + 0x9E3779B97F4A7C15L * (k + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    boolean edition2() { return cfg.edition >= 2; }
    boolean offset() { return cfg.form == HouseConfig.Form.OFFSET; }
    boolean magicMods() { return edition2(); }
    boolean switchedOff(RoomType t) { return !cfg.rooms.contains(t); }

    // ---- geometry ---------------------------------------------------------------------------
    int frontZ() { return z0 + D - 1; }
    /** The basement's ceiling is G - 1, the layer the wings' foundations reach down to. */
    int floorY(int f) { return f < 0 ? G - 1 - FH - underExtra : baseY + f * FH; }
    int floorY(Wing w, int f) { return floorY(f) + (f < 0 ? 0 : w.lift); }
    int topY(Wing w) { return floorY(w, w.firstFloor + w.floors) + w.knee; }
    int ceilY(Region r) {
        Wing w = r.wing;
        if (w == null) return r.floorY + FH;
        if (w.underground) return G - 1;
        int top = r.floor + r.storeys - 1;
        return w.kind == Wing.Kind.HALL || top >= w.lastFloor() ? topY(w) : floorY(w, top + 1);
    }
    int[] bayRange(Wing w) {
        if (w == basement && stairWing != null) return bayRange(stairWing);
        int bw = w.bayWidth > 0 ? w.bayWidth : bayW;
        Rect in = w.r.inner();
        int u1 = w.axisX ? in.x1() : in.z1(), u2 = w.axisX ? in.x2() : in.z2();
        int b0 = switch (w.bay) {
            case NEAR -> u1;
            case FAR -> u2 - bw + 1;
            default -> u1 + (u2 - u1 + 1 - bw) / 2;
        };
        return new int[]{b0, b0 + bw - 1};
    }
    int u(Wing w, int x, int z) { return w.axisX ? x : z; }
    int v(Wing w, int x, int z) { return w.axisX ? z : x; }
    static Dir dirU(Wing w, int sign) { return w.axisX ? (sign > 0 ? Dir.EAST : Dir.WEST) : (sign > 0 ? Dir.SOUTH : Dir.NORTH); }
    static Dir dirV(Wing w, int sign) { return w.axisX ? (sign > 0 ? Dir.SOUTH : Dir.NORTH) : (sign > 0 ? Dir.EAST : Dir.WEST); }
    /** Across the ridge. */
    static Dir eaveDir(Wing w, int sign) {
        boolean x = w.axisX != w.ridgeAcross;
        return x ? (sign > 0 ? Dir.SOUTH : Dir.NORTH) : (sign > 0 ? Dir.EAST : Dir.WEST);
    }
    /** Along the ridge. */
    static Dir gableDir(Wing w, int sign) {
        boolean x = w.axisX != w.ridgeAcross;
        return x ? (sign > 0 ? Dir.EAST : Dir.WEST) : (sign > 0 ? Dir.SOUTH : Dir.NORTH);
    }
    private Rect uv(Wing w, int u1, int v1, int u2, int v2) {
        return w.axisX ? new Rect(u1, v1, u2, v2) : new Rect(v1, u1, v2, u2);
    }

    // ---- plan building ----------------------------------------------------------------------
    Wing addBlock(String name, Rect r, boolean axisX, int floors) {
        return add(new Wing(name, Wing.Kind.BLOCK, r, axisX, floors));
    }
    Wing addHall(String name, Rect r, boolean axisX, int floors, RoomType fixedRoom) {
        Wing w = add(new Wing(name, Wing.Kind.HALL, r, axisX, floors));
        w.fixedRoom = fixedRoom;
        return w;
    }
    Wing addTower(String name, int cx, int cz, int r, boolean round, int floors, int firstFloor) {
        Wing w = add(Wing.tower(name, cx, cz, r, round, floors));
        w.firstFloor = firstFloor;
        w.towerRooms = new RoomType[floors];
        return w;
    }
    private Wing add(Wing w) {
        w.roof = st.roof;
        w.pitch = st.roofPitch;
        w.overhang = st.overhang;
        wings.add(w);
        return w;
    }
    /** The doorway from wing {@code w} sits in the parent's wall cell (x, z), facing {@code d} into the parent. */
    void attach(Wing w, int x, int z, Dir d) { w.doorX = x; w.doorZ = z; w.doorDir = d; }
    List<Wing> allWings() {
        List<Wing> all = new ArrayList<>(wings);
        if (basement != null) all.add(basement);
        return all;
    }
    /** Ground blocks that may rise or sink with the site: no stairs, nothing under them. */
    List<Wing> liftable() {
        List<Wing> out = new ArrayList<>();
        for (Wing w : wings)
            if (w.kind == Wing.Kind.BLOCK && w != main && w != stairWing && w.bay == Wing.BayPos.NONE
                    && w.firstFloor == 0 && !w.underground && (basement == null || !basement.r.intersects(w.r.inner())))
                out.add(w);
        return out;
    }
    int minLift() { return raise > 0 ? 0 : -1; }
    int maxLift() { return 2; }
    Region.Door doorKind(Region.Door k) {
        return switch (cfg.doors) {
            case SINGLE -> k == Region.Door.DOUBLE ? Region.Door.DOOR : k;
            case DOUBLE -> k == Region.Door.DOOR ? Region.Door.DOUBLE : k;
            default -> k;
        };
    }
    /** True when an opening on the same wall line and floor overlaps or touches pos..pos+width-1. */
    boolean besideOpening(Dir d, int line, int pos, int width, int floorY) {
        boolean ns = d == Dir.NORTH || d == Dir.SOUTH;
        for (Region.Opening o : openings) {
            if (o.floorY() != floorY || (o.dir() == Dir.NORTH || o.dir() == Dir.SOUTH) != ns) continue;
            if ((ns ? o.z() : o.x()) != line) continue;
            int p = ns ? o.x() : o.z();
            if (p <= pos + width && pos <= p + o.width()) return true;
        }
        return false;
    }
    void addOpening(Region.Opening o) {
        openings.add(o);
        if (o.a() != null) o.a().openings.add(o);
        if (o.b() != null) o.b().openings.add(o);
    }
    static boolean isHall(Region r) { return r.wing != null && r.wing.kind == Wing.Kind.HALL; }
    static boolean isTower(Region r) { return r.wing != null && r.wing.kind == Wing.Kind.TOWER; }

    // ---- set-up and massing -----------------------------------------------------------------
    /** Numbers, random streams and the empty blueprint for one attempt. */
    void setup(HouseConfig c, int attempt, AnnexSpec annex) {
        cfg = c;
        this.annex = annex;
        this.attempt = attempt;
        if (c.site != null && !c.site.isEmpty()) {
            this.attempt = Math.max(0, Character.digit(c.site.charAt(0), 36));
            lifts = new int[c.site.length() - 1];
            for (int i = 0; i < lifts.length; i++) lifts[i] = Character.digit(c.site.charAt(i + 1), 36) - 5;
        }
        st = Materials.customise(Styles.get(c.style), c);
        rs = c.roomSize;
        F = c.floors;
        FH = rs.floorHeight + st.floorBonus;
        cw = rs.corridor;
        sw = rs.stairWidth;
        bayW = rs.bay;
        strip = rs.strip;
        W = c.width;
        D = c.depth;
        x0 = c.grounds.side;
        z0 = c.grounds.back;
        LX = W + 2 * x0;
        LZ = D + z0 + c.grounds.front;
        seed = mix(c.seed, this.attempt);
        var = new Random(mix(seed, 1));
        theme = c.underground.resolve(c.style);
        underExtra = c.basement == HouseConfig.Basement.MASSIVE ? 1 : 0;
        raise = annex != null ? 0 : Math.max(0, stilts());
        int g = cellar() ? FH + underExtra + 5 : 3;
        init("zalvira_" + c.style.key, LX, g + 1 + raise + FH * (F + 4) + 30, LZ, g, mix(seed, 2));
        baseY = G + 1 + raise;
    }

    private boolean cellar() {
        return cfg.basement != HouseConfig.Basement.NONE && !cfg.aboveGround && annex == null;
    }

    /** Massing, basement, lifts and layout; everything before the blocks go in. */
    void plan() {
        if (annex != null) annexMassing();
        else if (cfg.form.cottage()) cottageMassing();
        else massing();
        if (stairWing == null) stairWing = main;
        if (annex == null && composes()) Massing.compose(this);
        if (annex == null && stairWing.kind == Wing.Kind.BLOCK && stairWing.bay == Wing.BayPos.NONE)
            stairWing.bay = Wing.BayPos.CENTER;
        if (cellar() && stairWing.kind == Wing.Kind.BLOCK) basement = basementWing();
        List<Wing> lw = liftable();
        for (int i = 0; i < lw.size() && i < lifts.length; i++)
            lw.get(i).lift = ProcHouse.clamp(lifts[i], minLift(), maxLift());
        // Corridors give way before any rescue: double-loaded, single, none; then the rescues.
        int best = 0, fewest = Integer.MAX_VALUE;
        for (int level = 0; level < 4; level++) {
            corridors = level < 3 ? level : best;
            List<GenResult.Msg> before = new ArrayList<>(warnings);
            for (int i = 0; i < 4 && !layout(i == 3, level == 3); i++) warnings.retainAll(before);
            if (left == 0) break;
            // The rescues shrink rooms but never the mine, so a level that leaves the mine out ranks last.
            if (left + (mineLeft ? 1000 : 0) < fewest) { fewest = left + (mineLeft ? 1000 : 0); best = level; }
        }
        placeMine();
    }

    /** The annex alone: a round or square tower, or a one-room hall, filling the plot. */
    private void annexMassing() {
        if (annex.kind() == AnnexSpec.Kind.TOWER) {
            int r = annex.radius();
            main = addTower("annex", x0 + r, z0 + r, r, annex.round(), annex.storeys(), 0);
            main.roof = main.round ? Style.RoofKind.CONE : Style.RoofKind.PYRAMID;
            main.pitch = 2;
            main.towerRooms = new RoomType[main.floors];
            main.towerRooms[0] = annex.room();
            attach(main, main.cx, main.r.z2(), Dir.SOUTH);
        } else {
            main = addHall("annex", Rect.sized(x0, z0, W, D), true, annex.storeys(), annex.room());
        }
    }

    /** Under the stair wing, growing with the tier to the main block, every ground block, or past them. */
    private Wing basementWing() {
        Rect r = stairWing.r;
        HouseConfig.Basement b = cfg.basement;
        if (b.ordinal() >= HouseConfig.Basement.LARGE.ordinal() && main.kind != Wing.Kind.TOWER) r = r.union(main.r);
        if (b.ordinal() >= HouseConfig.Basement.HUGE.ordinal())
            for (Wing w : wings) if (w.kind != Wing.Kind.TOWER && w.firstFloor == 0) r = r.union(w.r);
        if (b == HouseConfig.Basement.MASSIVE) r = r.grow(HouseConfig.MASSIVE_BASEMENT_GROW);
        r = new Rect(Math.max(1, r.x1()), Math.max(1, r.z1()), Math.min(LX - 2, r.x2()), Math.min(LZ - 2, r.z2()));
        Wing w = new Wing("basement", Wing.Kind.BLOCK, r, stairWing.axisX, 1);
        w.firstFloor = -1;
        w.underground = true;
        w.bay = Wing.BayPos.CENTER;
        return w;
    }

    // ---- layout -----------------------------------------------------------------------------
    /** A run of rooms side by side along u, each as deep as the run. */
    private static final class Strip {
        final Wing w; final int floor, u1, u2, v1, v2;
        final List<Want> rooms = new ArrayList<>();
        int used = -1;
        Strip(Wing w, int floor, int u1, int u2, int v1, int v2) {
            this.w = w; this.floor = floor; this.u1 = u1; this.u2 = u2; this.v1 = v1; this.v2 = v2;
        }
        int len() { return u2 - u1 + 1; }
        int depth() { return v2 - v1 + 1; }
    }

    /** One room of the program. */
    private static final class Want {
        final RoomType t; final List<RoomType> roles; final int plan, asked;
        final boolean clear, tall;
        final HouseConfig.PlanSize size;
        int len;
        Want(RoomType t, List<RoomType> roles, int plan, int asked, boolean clear, boolean tall, HouseConfig.PlanSize size) {
            this.t = t; this.roles = roles; this.plan = plan; this.asked = asked;
            this.clear = clear; this.tall = tall; this.size = size;
        }
    }

    /** Flight cells of the bays, as xz keys; doors keep off them. */
    private final Set<Long> flights = new HashSet<>();
    /** Corridor level of the layout (0 as the wings ask, 1 single-loaded, 2 none) and rooms it left out. */
    private int corridors, left;
    private boolean mineLeft;

    /** Cuts every wing into regions, places the program and links all rooms; false when a wing needs a bay. */
    private boolean layout(boolean last, boolean rescue) {
        regions.clear();
        openings.clear();
        accessCells.clear();
        for (Wing w : wings) w.detached = false;
        planRooms.clear();
        flights.clear();
        List<Strip> strips = new ArrayList<>();
        List<Region> open = new ArrayList<>();     // tower storeys with no room yet
        for (Wing w : allWings()) {
            if (w.kind == Wing.Kind.TOWER) {
                for (int s = 0; s < w.floors; s++) {
                    RoomType t = w.towerRooms != null ? w.towerRooms[s] : null;
                    Region r = region(t != null ? t : RoomType.SPARE_ROOM, w, w.firstFloor + s, w.r.inner());
                    if (t == null) open.add(r);
                    if (w.doubleStorey == s && s + 1 < w.floors) { r.storeys = 2; s++; }
                }
            } else if (w.kind == Wing.Kind.HALL) {
                if (usable(w).valid())
                    region(w.fixedRoom == null ? RoomType.LIVING_ROOM : w.fixedRoom, w, w.firstFloor, usable(w)).storeys = w.floors;
            } else {
                for (int s = 0; s < w.floors; s++) cut(w, w.firstFloor + s, strips);
            }
        }
        List<Want> prog = program();
        // Halls and typed tower storeys take their own type out of the program.
        for (Region r : new ArrayList<>(regions)) {
            if (r.circulation || open.contains(r)) continue;
            for (Want x : prog) if (x.t == r.type && (x.plan < 0 || x.asked == r.floor)) { prog.remove(x); bind(r, x); break; }
        }
        assign(prog, strips, open, rescue);
        for (Strip s : strips) rooms(s);
        return connect(last);
    }

    private Region region(RoomType t, Wing w, int f, Rect r) {
        Region g = new Region(t, w, f, r);
        g.floorY = w == null ? floorY(f) : floorY(w, f);
        g.label = st.label(t);
        regions.add(g);
        return g;
    }

    /** A wing's inner rect, cut back where a tower stands over one of its ends. */
    private Rect usable(Wing w) {
        Rect in = w.r.inner();
        for (Wing t : wings) {
            if (t == w || t.kind != Wing.Kind.TOWER || !t.r.intersects(in)) continue;
            if (w.axisX) {
                if (t.r.x1() <= in.x1()) in = new Rect(t.r.x2() + 1, in.z1(), in.x2(), in.z2());
                else if (t.r.x2() >= in.x2()) in = new Rect(in.x1(), in.z1(), t.r.x1() - 1, in.z2());
            } else {
                if (t.r.z1() <= in.z1()) in = new Rect(in.x1(), t.r.z2() + 1, in.x2(), in.z2());
                else if (t.r.z2() >= in.z2()) in = new Rect(in.x1(), in.z1(), in.x2(), t.r.z1() - 1);
            }
        }
        return in;
    }

    /** One storey of a block: the bay, then on each side of it a corridor and the room strips. */
    private void cut(Wing w, int f, List<Strip> strips) {
        Rect in = usable(w);
        if (!in.valid()) return;
        int U1 = u(w, in.x1(), in.z1()), U2 = u(w, in.x2(), in.z2());
        int V1 = v(w, in.x1(), in.z1()), V2 = v(w, in.x2(), in.z2());
        List<int[]> segs = new ArrayList<>();
        if (w.bay != Wing.BayPos.NONE) {
            int[] b = bayRange(w);
            int b0 = Math.max(U1, b[0]), b1 = Math.min(U2, b[1]);
            // Under ground only the basement flight's side of the bay is needed.
            if (w.underground) b0 = Math.max(b0, b1 - sw);
            if (b0 - U1 <= 3) b0 = U1;
            if (U2 - b1 <= 3) b1 = U2;
            Region bay = region(f == 0 && w == stairWing ? RoomType.ENTRANCE_HALL : RoomType.LANDING, w, f, uv(w, b0, V1, b1, V2));
            bay.circulation = true;
            bay.tag = "bay";
            if (f == w.firstFloor && !w.underground) markFlights(w, b0, b1, V1, V2);
            if (b0 > U1) segs.add(new int[]{U1, b0 - 2});
            if (b1 < U2) segs.add(new int[]{b1 + 2, U2});
        } else segs.add(new int[]{U1, U2});
        int dv = V2 - V1 + 1;
        for (int[] s : segs) {
            Wing.CorridorMode m = w.corridor;
            if (m == Wing.CorridorMode.AUTO) m = dv >= 2 * strip + cw + 2 ? Wing.CorridorMode.CENTER
                    : dv >= strip + cw + 1 && s[1] - s[0] >= 2 * strip ? Wing.CorridorMode.NEAR : Wing.CorridorMode.NONE;
            if (m == Wing.CorridorMode.CENTER && (corridors >= 1 || dv < 2 * 4 + cw + 2)) m = Wing.CorridorMode.NEAR;
            if (corridors >= 2 || dv < cw + 5 || w.underground) m = Wing.CorridorMode.NONE;
            int c1 = switch (m) {
                case NEAR -> V1;
                case FAR -> V2 - cw + 1;
                case CENTER -> V1 + (dv - cw) / 2;
                default -> Integer.MIN_VALUE;
            };
            if (c1 == Integer.MIN_VALUE) { strips.add(new Strip(w, f, s[0], s[1], V1, V2)); continue; }
            Region c = region(RoomType.CORRIDOR, w, f, uv(w, s[0], c1, s[1], c1 + cw - 1));
            c.circulation = true;
            c.tag = "corridor";
            if (c1 - 2 >= V1) strips.add(new Strip(w, f, s[0], s[1], V1, c1 - 2));
            if (c1 + cw + 1 <= V2) strips.add(new Strip(w, f, s[0], s[1], c1 + cw + 1, V2));
        }
    }

    /**
     * The columns the flights of a bay take, from the stair cells back to one short of the
     * landing; doors keep off them. The middle column between the flights stays walkable on
     * every floor, so no railing cuts the back of the bay off from its front.
     */
    private void markFlights(Wing w, int b0, int b1, int V1, int V2) {
        int steps = w == stairWing && cellar() ? FH + raise + underExtra + 1 : FH - 1;
        for (int v = V1; v <= V2; v++)
            for (int u = b0; u <= b1; u++) {
                int x = w.axisX ? u : v, z = w.axisX ? v : u;
                if (u >= b0 + sw && u <= b1 - sw)
                    for (int f = w.firstFloor; f <= w.lastFloor(); f++) accessCells.add(ProcHouse.xyz(x, floorY(w, f), z));
                else if (v >= V2 - 3 - steps && v <= V2 - 2) flights.add(ProcHouse.xz(x, z));
            }
    }

    /** The rooms to place: the plan's, or the selected room types. */
    private List<Want> program() {
        List<Want> out = new ArrayList<>();
        if (cfg.plan != null) {
            int i = 0;
            for (var e : cfg.plan.entrySet())
                for (HouseConfig.PlanRoom p : e.getValue()) {
                    planRooms.add(new PlanRoom(i++, e.getKey()));
                    List<RoomType> roles = p.roles().isEmpty() ? List.of(RoomType.SPARE_ROOM) : p.roles();
                    out.add(new Want(roles.get(0), roles, planRooms.size() - 1, e.getKey(), p.clear(), p.tall(), p.size()));
                }
        } else {
            for (RoomType t : cfg.rooms)
                if (t.planRole() && t != RoomType.MINE) out.add(new Want(t, List.of(t), -1, Integer.MIN_VALUE, false, false, HouseConfig.PlanSize.NORMAL));
        }
        if (cfg.rooms.contains(RoomType.MINE) && annex == null)
            out.add(new Want(RoomType.MINE, List.of(RoomType.MINE), -1, Integer.MIN_VALUE, false, false, HouseConfig.PlanSize.NORMAL));
        // The mine first: it can neither shrink nor leave the ground floor and cellar. Then the biggest rooms.
        out.sort(Comparator.comparing((Want x) -> x.t != RoomType.MINE).thenComparingInt(x -> -need(x, rs, false)[0] * need(x, rs, false)[1]));
        return out;
    }

    private void bind(Region r, Want x) {
        r.type = x.t;
        r.label = st.label(x.t);
        r.plan = x.plan;
        r.roles.clear();
        r.roles.addAll(x.roles);
        r.clear = x.clear;
        r.tall = x.tall;
        if (x.plan >= 0) planRooms.get(x.plan).placed = r.floor;
    }

    /** Smallest short and long side of a room, by the room size; a mine also holds its shaft. */
    private int[] need(Want x, HouseConfig.RoomSize size, boolean squeeze) {
        int s = Math.max(3, x.t.minShort + size.shortDelta), l = Math.max(3, x.t.minLong + size.longDelta);
        // Squeezed to two thirds, no smaller than a 5x5 enchanting circle needs.
        if (squeeze) {
            s = Math.max(Math.min(s, x.t == RoomType.MAGIC ? 7 : 5), s * 2 / 3);
            l = Math.max(x.t == RoomType.MAGIC ? 9 : s, l * 2 / 3);
        }
        if (x.t == RoomType.MINE && cfg.mine != null) {
            MineSpec m = new MineSpec(cfg.style, st.mineType, cfg.mine, 0, 0, 0, 0);
            s = Math.max(s, Math.min(m.templateW(), m.templateL()) + 4);
            l = Math.max(l, Math.max(m.templateW(), m.templateL()) + 4);
        }
        if (x.size == HouseConfig.PlanSize.SMALL) { s = Math.max(3, s - 1); l = Math.max(s, l - 2); }
        if (x.size == HouseConfig.PlanSize.LARGE) l += 3;
        return new int[]{s, l};
    }

    /**
     * Places the program in rising rescue steps: as asked; with rooms allowed into the cellar;
     * with smaller rooms; and last leaving out what still does not fit. Each step taken is a warning.
     */
    private void assign(List<Want> prog, List<Strip> strips, List<Region> open, boolean rescue) {
        boolean cellarOk = cfg.cellarRooms || st.roomsBelow || basement == null;
        HouseConfig.RoomSize small = rs.smaller().length > 0 && rescue ? rs.smaller()[0] : rs;
        List<Want> left = place(prog, strips, open, cellarOk, rs, Set.of());
        this.left = left.size();
        mineLeft = left.stream().anyMatch(x -> x.t == RoomType.MINE);
        if (!rescue) return;
        if (!left.isEmpty() && !cellarOk && basement != null && (left = place(prog, strips, open, true, rs, Set.of())).isEmpty())
            warnings.add(new GenResult.Msg("rooms_in_cellar"));
        if (!left.isEmpty() && ((left = place(prog, strips, open, true, small, Set.of())).isEmpty()
                || (left = place(prog, strips, open, true, small, Set.copyOf(left))).isEmpty()))
            warnings.add(new GenResult.Msg("room_size_reduced"));
        if (!left.isEmpty()) warnings.add(new GenResult.Msg("room_left_out", left.size()));
        this.left = left.size();
        for (Want x : left) if (x.plan >= 0) planRooms.get(x.plan).placed = -2;
        if (ProcGenerator.DEBUG) for (Want x : left) System.out.println("   [layout] left out " + x.t);
    }

    /** One greedy pass, biggest rooms first; returns the rooms that found no place. */
    private List<Want> place(List<Want> prog, List<Strip> strips, List<Region> open, boolean cellarOk, HouseConfig.RoomSize size, Set<Want> squeeze) {
        List<Want> left = new ArrayList<>();
        Set<Region> taken = new HashSet<>();
        for (Strip s : strips) { s.rooms.clear(); s.used = -1; }
        for (Want x : prog) if (x.plan >= 0) planRooms.get(x.plan).placed = Integer.MIN_VALUE;
        for (Region r : open) {
            r.plan = -1;
            r.clear = r.tall = false;
            r.type = RoomType.SPARE_ROOM;
            r.label = "tower_room";
            r.roles.clear();
            r.roles.add(r.type);
        }
        for (Want x : prog) {
            int[] n = need(x, size, squeeze.contains(x));
            Strip best = null;
            Region bestR = null;
            int bestScore = Integer.MAX_VALUE, bestLen = 0;
            for (Strip s : strips) {
                if (s.floor < 0 && !(cellarOk || x.t == RoomType.MINE || x.asked == -1)) continue;
                if (x.t == RoomType.MINE && s.floor > 0) continue;
                int d = s.depth();
                if (d < n[0]) continue;
                int len = d >= n[1] ? n[0] : n[1];
                if (x.size == HouseConfig.PlanSize.WHOLE) { if (s.used >= 0) continue; len = s.len(); }
                if (s.used + 1 + len > s.len()) continue;
                int score = score(x, s.floor, s.w) * 1000 - (s.len() - s.used);
                if (score < bestScore) { bestScore = score; best = s; bestLen = len; bestR = null; }
            }
            for (Region r : open) {
                if (taken.contains(r) || (r.floor < 0 && !cellarOk) || (x.t == RoomType.MINE && r.floor > 0)) continue;
                // In a small tower the storeys between its first and its top hold the climb and stay bare.
                if (r.wing.radius < 4 && r.floor + r.storeys - 1 < r.wing.lastFloor() && r.floor > r.wing.firstFloor) continue;
                if (Math.min(r.r.w(), r.r.d()) < n[0] || Math.max(r.r.w(), r.r.d()) < n[1]) continue;
                int score = score(x, r.floor, r.wing) * 1000 - 500;
                if (score < bestScore) { bestScore = score; bestR = r; best = null; }
            }
            if (bestR != null) {
                taken.add(bestR);
                bind(bestR, x);
            } else if (best != null) {
                x.len = bestLen;
                best.rooms.add(x);
                best.used += 1 + bestLen;
            } else left.add(x);
        }
        return left;
    }

    /** How well a floor suits a room: the asked floor for plan rooms, else the room's preference letters. */
    private int score(Want x, int f, Wing w) {
        if (x.plan >= 0) return Math.abs(f - x.asked) * 2 + (f < 0 && x.asked >= 0 ? 1 : 0);
        String p = x.t.prefs;
        for (int i = 0; i < p.length(); i++) {
            boolean ok = switch (p.charAt(i)) {
                case 'G' -> f == 0;
                case 'U' -> f >= 1;
                case 'T' -> w != null && f == w.lastFloor() && f >= 1;
                case 'B' -> f < 0;
                case 'W' -> w != null && w.kind == Wing.Kind.TOWER;
                default -> false;
            };
            if (ok) return i;
        }
        return f < 0 ? 9 : 6;
    }

    /** Regions for one strip: its rooms grown to fill the run, and spare rooms in what is left. */
    private void rooms(Strip s) {
        int n = s.rooms.size(), free = n == 0 ? 0 : s.len() - s.used;
        int[] len = new int[n];
        for (int i = 0; i < n; i++) len[i] = s.rooms.get(i).len;
        // Rooms grow in turn while they stay within their largest area; the rest becomes spare rooms.
        boolean grew = true;
        while (free > 0 && grew) {
            grew = false;
            for (int i = 0; i < n && free > 0; i++) {
                Want x = s.rooms.get(i);
                if (free >= 6 && (len[i] + 1) * s.depth() > x.t.maxArea * rs.areaFactor && x.size != HouseConfig.PlanSize.WHOLE) continue;
                len[i]++;
                free--;
                grew = true;
            }
        }
        int u = s.u1;
        for (int i = 0; i < n; i++) {
            Want x = s.rooms.get(i);
            Region r = region(x.t, s.w, s.floor, uv(s.w, u, s.v1, u + len[i] - 1, s.v2));
            bind(r, x);
            u += len[i] + 1;
        }
        // Spare rooms fill what is left: while over 13 cells remain, one of up to ten is cut off;
        // the last 13 or fewer make one room.
        while (u <= s.u2) {
            int rest = s.u2 - u + 1;
            int l = rest > 13 ? Math.min(10, rest / 2) : rest;
            Region r = region(RoomType.SPARE_ROOM, s.w, s.floor, uv(s.w, u, s.v1, u + l - 1, s.v2));
            if (s.w.underground) r.label = "cellar_room";
            else if (s.floor >= 1 && l >= 4 && s.depth() >= 4) r.label = "spare_bedroom";
            u += l + 1;
        }
    }

    // ---- links ------------------------------------------------------------------------------
    /**
     * Joins every region to the stairs: attached towers through their doorway, then each
     * unlinked room through a wall it shares with a linked one, circulation first. Ground rooms
     * that still have no way in make their wing detached, so they get doors of their own.
     */
    private boolean connect(boolean last) {
        for (Wing t : wings) {
            if (t.doorX == Integer.MIN_VALUE) continue;
            Region a = at(t, t.firstFloor), b = null;
            int px = t.doorX + t.doorDir.dx, pz = t.doorZ + t.doorDir.dz;
            for (Region r : regions) if (r.wing != t && r.floor == t.firstFloor && r.contains(px, pz) && !flights.contains(ProcHouse.xz(px, pz))) b = r;
            if (a != null && b != null && a.contains(t.doorX - t.doorDir.dx, t.doorZ - t.doorDir.dz))
                addOpening(new Region.Opening(t.doorX, t.doorZ, Math.max(a.floorY, b.floorY), t.doorDir, 1, Region.Door.DOOR, a, b));
        }
        Set<Region> linked = new HashSet<>();
        for (Region r : regions) {
            boolean root = annex != null ? r.wing == main && r.floor == main.firstFloor
                    : r.wing == stairWing && "bay".equals(r.tag) && r.floor == 0;
            if (root) reach(r, linked);
        }
        for (int round = 0; round < 2; round++) {
            boolean more = true;
            while (more) {
                more = false;
                for (Region r : regions) {
                    if (linked.contains(r)) continue;
                    Region.Opening o = null;
                    for (Region.Opening k : r.openings) if (linked.contains(k.a()) || linked.contains(k.b())) o = k;
                    if (o == null) o = link(r, linked);
                    if (o != null) { reach(r, linked); more = true; }
                }
                // Hub towers join each wing they meet on its own floor; storeys above those climb.
                for (Region r : regions)
                    if (!more && !linked.contains(r) && r.wing != null && r.wing.hub && climbs(r.wing)
                            && linked.stream().anyMatch(q -> q.wing == r.wing)) { reach(r, linked); more = true; }
            }
            // Ground rooms with no way in: halls and towers get doors anyway, other blocks turn detached.
            for (Region r : regions) {
                if (linked.contains(r) || r.floor != 0 || r.wing == null) continue;
                if (r.wing.kind == Wing.Kind.BLOCK && !r.circulation) r.wing.detached = true;
                reach(r, linked);
                for (Region q : regions) if (q.wing == r.wing && q.floor == 0 && !q.circulation) reach(q, linked);
            }
        }
        // Upper rooms of a wing without stairs: give the wing a bay and lay out again.
        for (Region r : regions) {
            if (linked.contains(r)) continue;
            Wing w = r.wing;
            if (!last && w != null && w.kind == Wing.Kind.BLOCK && w.bay == Wing.BayPos.NONE && w.longLen() >= bayW + 4 && w.lift == 0) {
                w.bay = Wing.BayPos.CENTER;
                return false;
            }
        }
        return true;
    }

    private Region at(Wing w, int f) {
        for (Region r : regions) if (r.wing == w && r.floor == f) return r;
        return null;
    }

    /** Marks a region linked, with every region the stairs join it to. */
    private void reach(Region r, Set<Region> linked) {
        if (!linked.add(r)) return;
        Wing w = r.wing;
        if (w == null) return;
        for (Region q : regions) {
            boolean up = q.wing == w && (climbs(w) && !w.hub
                    || "bay".equals(r.tag) && "bay".equals(q.tag));
            if (w == stairWing && "bay".equals(r.tag) && r.floor == 0 && q.wing == basement && "bay".equals(q.tag)) up = true;
            if (w == basement && "bay".equals(r.tag) && q.wing == stairWing && "bay".equals(q.tag)) up = true;
            if (up) reach(q, linked);
        }
    }

    private static boolean climbs(Wing w) { return w.kind == Wing.Kind.TOWER && w.floors > 1 && w.radius >= 3; }

    /** A door from {@code r} through a wall it shares with a linked region; null when none does. */
    private Region.Opening link(Region r, Set<Region> linked) {
        Region.Opening best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Region q : regions) {
            if (!linked.contains(q) || q == r || Math.abs(q.floorY - r.floorY) > 2 || q.floor != r.floor && q.floorY != r.floorY) continue;
            List<List<int[]>> byDir = new ArrayList<>();
            for (int i = 0; i < 8; i++) byDir.add(new ArrayList<>());
            for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                if (!r.contains(x, z) || flights.contains(ProcHouse.xz(x, z))) continue;
                for (Dir d : Dir.values()) {
                    int wx = x + d.dx, wz = z + d.dz, bx = wx + d.dx, bz = wz + d.dz;
                    if (r.contains(wx, wz) || !q.contains(bx, bz) || q.contains(wx, wz) || flights.contains(ProcHouse.xz(bx, bz))) continue;
                    // Cells away from the room's corners come first.
                    boolean side = r.contains(x + d.cw().dx, z + d.cw().dz) && r.contains(x + d.ccw().dx, z + d.ccw().dz);
                    byDir.get(d.ordinal() * 2 + (side ? 0 : 1)).add(new int[]{wx, wz, d.ordinal()});
                }
            }
            List<int[]> cand = List.of();
            for (int i = 0; i < 8; i += 2) if (byDir.get(i).size() > cand.size()) cand = byDir.get(i);
            if (cand.isEmpty()) for (int i = 1; i < 8; i += 2) if (byDir.get(i).size() > cand.size()) cand = byDir.get(i);
            if (cand.isEmpty()) continue;
            // A magic room's door goes near a corner, leaving its middle to the enchanting circle.
            int[] mid = cand.get(r.has(RoomType.MAGIC) || q.has(RoomType.MAGIC) ? Math.min(1, cand.size() - 1) : cand.size() / 2);
            int score = (q.circulation ? 0 : 100) + (q.wing == r.wing ? 0 : 50) + Math.abs(q.floorY - r.floorY) * 10 - Math.min(cand.size(), 9);
            if (score < bestScore) {
                bestScore = score;
                boolean wide = r.circulation && q.circulation;
                best = new Region.Opening(mid[0], mid[1], Math.max(r.floorY, q.floorY), Dir.values()[mid[2]], 1,
                        wide ? Region.Door.OPENING : Region.Door.DOOR, r, q);
            }
        }
        if (best != null) addOpening(best);
        return best;
    }

    // ---- mine -------------------------------------------------------------------------------
    /** The mine head in the mine room, clear of its doorways, with its landing near the way in. */
    private void placeMine() {
        mineRoom = null;
        mine = null;
        for (Region r : regions) if (r.type == RoomType.MINE && r.plan < 0) mineRoom = r;
        if (mineRoom == null) return;
        Region r = mineRoom;
        Set<Long> doorway = new HashSet<>();
        for (Region.Opening o : r.openings) for (int[] c : o.cells())
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= 2) doorway.add(ProcHouse.xz(c[0] + dx, c[1] + dz));
        int bestScore = Integer.MAX_VALUE;
        for (int rot = 0; rot < 4; rot++) {
            MineSpec p = new MineSpec(cfg.style, st.mineType, cfg.mine, 0, r.floorY, 0, rot);
            int tw = p.templateW(), tl = p.templateL();
            for (int fx = r.r.x1() + 1; fx + tw <= r.r.x2(); fx++)
                for (int fz = r.r.z1() + 1; fz + tl <= r.r.z2(); fz++) {
                    boolean ok = true;
                    for (int x = fx - 1; x <= fx + tw && ok; x++)
                        for (int z = fz - 1; z <= fz + tl && ok; z++) if (doorway.contains(ProcHouse.xz(x, z))) ok = false;
                    if (!ok) continue;
                    MineSpec m = new MineSpec(cfg.style, st.mineType, cfg.mine, fx, r.floorY, fz, rot);
                    int score = Integer.MAX_VALUE;
                    for (int[] c : MineBuilder.landingCells(m))
                        for (Region.Opening o : r.openings) for (int[] d : o.cells())
                            score = Math.min(score, Math.abs(c[0] - d[0]) + Math.abs(c[1] - d[1]));
                    if (score < bestScore || mine == null) { bestScore = score; mine = m; }
                }
        }
        if (mine == null) { warnings.add(new GenResult.Msg("mine_skipped")); mineRoom = null; }
    }
}
