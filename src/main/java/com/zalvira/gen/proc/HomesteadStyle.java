/*
 * Lays out a farmhouse block across the front, a barn hall beside it when the leftover width
 * allows, and a one-floor brick kitchen wing behind when the rear depth allows. The barn and
 * kitchen positions depend on the farmhouse rectangle, so it is placed first.
 */
package com.zalvira.gen.proc;

/** Farmhouse with a gambrel-roofed barn beside it and a brick kitchen wing behind. */
final class HomesteadStyle extends ProcHouse {

    private Wing barn;

    @Override protected void massing() {
        final int pd = porchDepth(), front = frontZ();
        int mw = clamp(W * 31 / 50 + rnd(-1, 1), 17, 36);
        if (W - mw + 1 > 17) mw = W - 16;                   // barn at most 17 wide
        // Barn and farmhouse share one wall column, hence the +1; e.g. W=50 gives mw=31, bw=20,
        // capped to mw=34, bw=17.
        int bw = W - mw + 1;
        boolean hasBarn = bw >= 11;
        if (!hasBarn) mw = W;
        boolean barnWest = chance(0.5);
        int md = clamp(D - pd - 11, minDepth(), 20);
        md = Math.min(md, D - pd);
        int mz2 = front - pd, mz1 = mz2 - md + 1;
        int mx1 = hasBarn && barnWest ? x0 + W - mw : x0, mx2 = mx1 + mw - 1;
        main = addBlock("farmhouse", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        if (hasBarn) {
            int bd = clamp(D - rnd(0, 3), 15, 26);
            int bz2 = mz2 - rnd(0, 2), bz1 = Math.max(z0, bz2 - bd + 1);
            int bx1 = barnWest ? x0 : mx2, bx2 = barnWest ? mx1 : x0 + W - 1;
            barn = addHall("barn", new Rect(bx1, bz1, bx2, bz2), false, 2, RoomType.STORAGE);
            barn.roof = Style.RoofKind.GAMBREL; barn.pitch = 2;
            barn.wallGround = "spruce_planks"; barn.wallUpper = "spruce_planks"; barn.gable = "spruce_planks";
        }
        // The +1 counts the farmhouse's back wall row, which the kitchen shares.
        int kd = Math.min(12, mz1 - z0 + 1);
        if (kd >= 9) {
            int kw = clamp(mw / 3 + 2, 9, 12);
            // The kitchen sits at the farmhouse end away from the barn.
            int kx1 = hasBarn && barnWest ? mx2 - kw + 1 : mx1, kx2 = kx1 + kw - 1;
            Wing k = addBlock("kitchen_wing", new Rect(kx1, mz1 - kd + 1, kx2, mz1), false, 1);
            k.wallGround = "bricks"; k.corridor = hasBarn && barnWest ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR;
        }
        if (pd > 0) porch = new Rect(mx1, mz2 + 1, mx2, mz2 + pd);
    }
}
