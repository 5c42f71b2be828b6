package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.DesignAudit;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProcGeneratorTest {

    /** Every style and a floor plan build a clean house: Checks pass, the design audit (stairs included) finds nothing. */
    @Test
    void everyStyleAndAPlanBuildAHouse() {
        for (StyleId id : StyleId.values()) {
            HouseConfig c = HouseConfig.defaults(id);
            GenResult r = ProcGenerator.generate(c, true);
            assertTrue(r.ok(), id + " " + r.errors);
            assertTrue(r.rooms.stream().anyMatch(i -> !i.circulation()), id + " has no rooms");
            assertEquals(0, DesignAudit.count(DesignAudit.audit(r.blueprint, r.volumes, r.openArches, Styles.get(id).canopy)), id.key);
        }
        HouseConfig c = HouseConfig.defaults(StyleId.MEDIEVAL_MANOR);
        c.plan = PlanPresets.plan(PlanPresets.Preset.ADVENTURER, true);
        GenResult r = ProcGenerator.generate(c.normalized(), true);
        assertTrue(r.ok(), r.errors.toString());
        assertTrue(r.rooms.stream().anyMatch(i -> i.plan() >= 0));
    }

    /** The treehouse is its own build: its rooms stand raised on stilts, none on the ground under a mound. */
    @Test
    void treehouseStandsRaised() {
        GenResult r = ProcGenerator.generate(HouseConfig.defaults(StyleId.TREEHOUSE), true);
        assertTrue(r.ok(), r.errors.toString());
        assertTrue(r.rooms.stream().noneMatch(i -> i.floorY() == r.blueprint.groundY + 1), r.rooms.toString());
    }

    /** A plot below what the style's massing needs is refused at once, keeping the draft. */
    @Test
    void tooSmallPlotIsRefusedWithADraft() {
        HouseConfig c = HouseConfig.defaults(StyleId.DESERT_OASIS);
        c.width = 20;
        c.depth = 20;
        GenResult r = ProcGenerator.generate(c, true);
        assertFalse(r.ok());
        assertEquals("too_small_style", r.errors.get(0).key());
        assertEquals(1, r.attempts);
        assertNotNull(r.draft);
    }

    /** An overfull tiny cottage still builds: the extras are left out with a warning, magic and storage stay. */
    @Test
    void overfullHouseLeavesRoomsOut() {
        HouseConfig c = HouseConfig.cottageDefaults(StyleId.GOTHIC_MANOR);
        c.setSize(HouseConfig.Size.SMALL);
        c.rooms.addAll(Styles.get(c.style).optionalRooms);
        GenResult r = ProcGenerator.generate(c, true);
        assertTrue(r.ok(), r.errors.toString());
        assertTrue(r.warnings.stream().anyMatch(m -> m.key().equals("room_left_out")));
        assertTrue(r.roomTypes.containsAll(List.of(RoomType.MAGIC, RoomType.STORAGE)));
    }

    /** The seed alone fixes the house: the same seed twice gives the same blocks, another seed other ones. */
    @Test
    void seedDecidesTheHouse() {
        HouseConfig c = HouseConfig.defaults(StyleId.RUSTIC_TOWNHOUSE);
        Blueprint a = ProcGenerator.generate(c, true).blueprint, b = ProcGenerator.generate(c.copy(), true).blueprint;
        assertTrue(same(a, b));
        c.seed++;
        assertFalse(same(a, ProcGenerator.generate(c, true).blueprint));
    }

    /** A site code rebuilds its own attempt and lifts the first liftable wing by its digit. */
    @Test
    void siteCodeFixesAttemptAndLifts() {
        HouseConfig c = HouseConfig.defaults(StyleId.VILLAGE_HOMESTEAD);
        c.site = "2";
        GenResult r = ProcGenerator.generate(c, true);
        assertEquals(3, r.attempts);
        int[] lifts = r.blueprint.lifts;
        assertEquals(2, lifts[0]);
        c.site = "2" + "7".repeat((lifts.length - 3) / 4);
        GenResult l = ProcGenerator.generate(c, true);
        assertTrue(l.ok(), l.errors.toString());
        Rect w = new Rect(lifts[3], lifts[4], lifts[5], lifts[6]);
        int base = l.rooms.get(0).floorY();
        assertTrue(l.rooms.stream().anyMatch(i -> w.contains(i.x1(), i.z1()) && i.floorY() == base + 2), l.rooms.toString());
    }

    private static boolean same(Blueprint a, Blueprint b) {
        if (a.sx != b.sx || a.sy != b.sy || a.sz != b.sz) return false;
        for (int y = 0; y < a.sy; y++) for (int z = 0; z < a.sz; z++) for (int x = 0; x < a.sx; x++) {
            BS p = a.get(x, y, z), q = b.get(x, y, z);
            if (p == null ? q != null : q == null || !p.name.equals(q.name)) return false;
        }
        return true;
    }

    /** The house as built is recognised and takes the vault; a world that differs is refused. */
    @Test
    void refitRecognisesTheBuiltHouse() {
        HouseConfig c = HouseConfig.defaults(StyleId.MEDIEVAL_MANOR);
        Blueprint bp = ProcGenerator.generate(c, true).blueprint;
        Refit ok = ProcGenerator.refit(c, "vault", (x, y, z) -> {
            BS b = bp.get(x, y, z);
            return b == null || b.isAir() ? "minecraft:air" : b.name;
        }, 0, List.of(), List.of(), Set.of());
        assertTrue(ok.ok(), ok.problem());
        assertFalse(ok.cells().isEmpty());
        Refit no = ProcGenerator.refit(c, "vault", (x, y, z) -> "minecraft:stone", 0, List.of(), List.of(), Set.of());
        assertEquals("unrecognised", no.problem());
        assertNull(c.vaultAt);
    }

    /** An annex records a south door in its footprint's front wall, for wings and towers alike. */
    @Test
    void annexDoorSitsInTheFrontWall() {
        for (AnnexSpec.Kind k : AnnexSpec.Kind.values()) {
            AnnexSpec s = AnnexSpec.forStyle(StyleId.SWAMP_MANOR, k, RoomType.BEDROOM, AnnexSpec.Size.values()[1], 3, 7);
            GenResult r = ProcGenerator.generateAnnex(s);
            assertTrue(r.ok(), k + " " + r.errors);
            int[] d = r.blueprint.annexDoor, f = r.blueprint.footprint;
            assertEquals(f[3], d[2], k.name());
            assertTrue(d[0] >= f[0] && d[0] + d[3] - 1 <= f[2], k.name());
            assertEquals(r.blueprint.groundY + 1, d[1], k + ": annexes stand on the ground");
        }
    }

    /** Fitting a plan finds a footprint where every planned room is on its own floor. */
    @Test
    void fitPlanPutsEveryRoomOnItsFloor() {
        HouseConfig c = HouseConfig.defaults(StyleId.VILLAGE_HOMESTEAD);
        c.plan = PlanPresets.plan(PlanPresets.Preset.WIZARD, true);
        c = c.normalized();
        c.width = HouseConfig.minWidth(Styles.get(c.style), c.form);
        c.depth = HouseConfig.minDepth(Styles.get(c.style), c.form);
        GenResult small = ProcGenerator.generate(c, true);
        HouseConfig fit = ProcGenerator.fitPlan(c);
        GenResult r = ProcGenerator.generate(fit, true);
        assertFalse(small.ok() && small.planNotes.isEmpty(), "the smallest plot already fits");
        assertTrue(r.ok() && r.planNotes.isEmpty(), r.errors + " " + r.planNotes);
        assertTrue(fit.width >= c.width && fit.depth >= c.depth);
    }
}
