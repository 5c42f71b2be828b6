package com.zalvira.gen.proc;

import java.util.List;
import java.util.Set;

/** Entry points of the procedural generator: houses, annexes, plan fitting and refits. */
public final class ProcGenerator {
    /** Trace output of the layout and checks. */
    static final boolean DEBUG = Boolean.getBoolean("zalvira.debug");
    /** Run the design audit as part of validation. */
    static final boolean AUDIT = Boolean.getBoolean("zalvira.audit");
    /** Attempts per house before giving up. */
    static final int ATTEMPTS = 6;

    private ProcGenerator() {}

    /** The builder for a style. */
    static ProcHouse builder(StyleId id) {
        return switch (id) {
            case MEDIEVAL_MANOR -> new MedievalStyle();
            case RANGER_LODGE -> new LodgeStyle();
            case MOUNTAIN_KEEP -> new KeepStyle();
            case VILLAGE_HOMESTEAD -> new HomesteadStyle();
            case ALCHEMIST_HOUSE -> new AlchemistStyle();
            case COASTAL_ESTATE -> new CoastalStyle();
            case DESERT_OASIS -> new DesertStyle();
            case SWAMP_MANOR -> new SwampStyle();
            case NORDIC_LONGHOUSE -> new LonghouseStyle();
            case WIZARD_TOWER -> new WizardStyle();
            case STORYBOOK_MANOR -> new StorybookStyle();
            case RUSTIC_TOWNHOUSE -> new TownhouseStyle();
            case FAIRY_HUT -> new FairyStyle();
            case HILLSIDE_BURROW -> new BurrowStyle();
            case TREEHOUSE -> new TreehouseStyle();
            case GOTHIC_MANOR -> new GothicStyle();
            case DWARVEN_HALL -> new DwarvenStyle();
            case EASTERN_HOUSE -> new EasternStyle();
            case GREEK_VILLA -> new GreekStyle();
            case ALPINE_CHALET -> new AlpineStyle();
        };
    }

    /** One attempt, massing to the finished blueprint. */
    static ProcHouse build(HouseConfig cfg, int attempt, AnnexSpec annex) {
        ProcHouse h = builder(cfg.style);
        h.setup(cfg, attempt, annex);
        h.plan();
        h.assemble();
        return h;
    }

    /**
     * Builds the house, trying new attempts while one has errors, unless {@code retry} is false.
     * A site code fixes the attempt, so only that one is built. Returns the last attempt built.
     */
    private static ProcHouse settle(HouseConfig cfg, boolean retry) {
        int tries = retry && (cfg.site == null || cfg.site.isEmpty()) ? ATTEMPTS : 1;
        ProcHouse h = null;
        for (int a = 0; a < tries; a++) {
            h = build(cfg, a, null);
            if (h.errors.isEmpty() || h.errors.stream().anyMatch(m -> m.key().equals("too_small_style"))) break;
        }
        return h;
    }

    /** The house as {@link #settle} builds it. A failed result carries its blueprint as the draft. */
    public static GenResult generate(HouseConfig cfg, boolean retry) {
        GenResult r = settle(cfg, retry).result();
        if (!r.errors.isEmpty()) r.draft = r.debugBlueprint;
        return r;
    }

    /** The annex on its own, with its door and footprint recorded for joining it to the house. */
    public static GenResult generateAnnex(AnnexSpec spec) {
        HouseConfig cfg = spec.houseConfig();
        GenResult r = null;
        for (int a = 0; a < ATTEMPTS; a++) {
            ProcHouse h = build(cfg, a, spec);
            r = h.result();
            if (r.debugBlueprint != null) {
                for (int[] d : h.exteriorDoors)
                    r.debugBlueprint.annexDoor = new int[]{d[0], d[2], d[1], d.length > 4 ? d[4] : 1};
                Rect f = h.main.r;
                r.debugBlueprint.footprint = new int[]{f.x1(), f.z1(), f.x2(), f.z2()};
            }
            if (r.errors.isEmpty()) return r;
        }
        r.draft = r.debugBlueprint;
        return r;
    }

    /**
     * A copy at the smallest footprint, growing from the style's smallest, at which every plan
     * room lands on its own floor; the config as it is when none does.
     */
    public static HouseConfig fitPlan(HouseConfig cfg) {
        if (cfg.plan == null) return cfg.copy();
        Style s = Styles.get(cfg.style);
        int w0 = HouseConfig.minWidth(s, cfg.form), d0 = HouseConfig.minDepth(s, cfg.form);
        int w1 = HouseConfig.maxWidth(cfg.form), d1 = HouseConfig.maxDepth(cfg.form);
        for (int k = 0; k <= 16; k++) {
            HouseConfig c = cfg.copy();
            c.width = w0 + (w1 - w0) * k / 16;
            c.depth = d0 + (d1 - d0) * k / 16;
            c = c.normalized();
            ProcHouse h = builder(c.style);
            h.setup(c, 0, null);
            h.plan();
            // The layout alone screens a size; the full build confirms it.
            if (!h.errors.isEmpty() || !h.planRooms.stream().allMatch(p -> p.placed == p.floor)) continue;
            GenResult r = generate(c, true);
            if (r.ok() && r.planNotes.isEmpty()) return c;
        }
        return cfg.copy();
    }

    /** Rebuilds the house and works out how one piece fits into it as it stands in the world. */
    public static Refit refit(HouseConfig cfg, String kind, Refit.Probe probe, int spot, List<int[]> remove,
                              List<String> become, Set<Long> known) {
        return Fitout.refit(settle(cfg.copy(), true), kind, probe, spot, remove, become, known);
    }
}
