/*
 * Builds room plans keyed by floor index in a sorted map, either from a fixed preset or from the
 * rooms of a generated house. Each floor holds a mutable ArrayList, which the WIZARD preset relies
 * on when it appends to floor 0 after creating it.
 */
package com.zalvira.gen.proc;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class PlanPresets {
  private PlanPresets() {}

  public enum Preset { ADVENTURER, WIZARD, HOMESTEAD, OPEN, COMPACT }

  /**
   * Floor 0 is the ground floor; only WIZARD with basement set adds floor -1.
   */
  public static TreeMap<Integer, List<HouseConfig.PlanRoom>> plan(Preset p, boolean basement) {
    TreeMap<Integer, List<HouseConfig.PlanRoom>> out = new TreeMap<>();
    switch (p) {
      case ADVENTURER -> {
        floor(out, 0, HouseConfig.PlanRoom.of(RoomType.STORAGE, RoomType.MAGIC),
            HouseConfig.PlanRoom.of(RoomType.WORKSHOP),
            HouseConfig.PlanRoom.of(RoomType.LIVING_ROOM),
            HouseConfig.PlanRoom.of(RoomType.KITCHEN));
        floor(out, 1, HouseConfig.PlanRoom.of(RoomType.BEDROOM), HouseConfig.PlanRoom.of(RoomType.BEDROOM),
            HouseConfig.PlanRoom.of(RoomType.LIBRARY));
      }
      case WIZARD -> {
        if (basement) floor(out, -1, HouseConfig.PlanRoom.of(RoomType.STORAGE));
        floor(out, 0, HouseConfig.PlanRoom.of(RoomType.LIVING_ROOM), HouseConfig.PlanRoom.of(RoomType.KITCHEN));
        // Without a basement, storage moves onto the ground floor; this works because floor()
        // stored a mutable copy.
        if (!basement) out.get(0).add(HouseConfig.PlanRoom.of(RoomType.STORAGE));
        floor(out, 1, HouseConfig.PlanRoom.of(RoomType.LIBRARY), HouseConfig.PlanRoom.of(RoomType.STUDY),
            HouseConfig.PlanRoom.of(RoomType.BEDROOM));
        floor(out, 2, HouseConfig.PlanRoom.of(RoomType.MAGIC));
      }
      case HOMESTEAD -> {
        floor(out, 0, HouseConfig.PlanRoom.of(RoomType.LIVING_ROOM), HouseConfig.PlanRoom.of(RoomType.KITCHEN),
            HouseConfig.PlanRoom.of(RoomType.DINING_ROOM), HouseConfig.PlanRoom.of(RoomType.PANTRY),
            HouseConfig.PlanRoom.of(RoomType.STORAGE));
        floor(out, 1, HouseConfig.PlanRoom.of(RoomType.BEDROOM), HouseConfig.PlanRoom.of(RoomType.BEDROOM),
            HouseConfig.PlanRoom.of(RoomType.MAGIC));
      }
      case OPEN -> {
        floor(out, 0, HouseConfig.PlanRoom.of(RoomType.LIVING_ROOM, RoomType.KITCHEN, RoomType.DINING_ROOM),
            HouseConfig.PlanRoom.of(RoomType.STORAGE), HouseConfig.PlanRoom.of(RoomType.MAGIC));
        // Floors 1 and 2 each hold one room with no roles and size WHOLE.
        floor(out, 1, new HouseConfig.PlanRoom(List.of(), HouseConfig.PlanSize.WHOLE, true));
        floor(out, 2, new HouseConfig.PlanRoom(List.of(), HouseConfig.PlanSize.WHOLE, true));
      }
      case COMPACT -> floor(out, 0, HouseConfig.PlanRoom.of(RoomType.STORAGE, RoomType.MAGIC,
          RoomType.WORKSHOP), HouseConfig.PlanRoom.of(RoomType.LIVING_ROOM, RoomType.KITCHEN),
          HouseConfig.PlanRoom.of(RoomType.BEDROOM));
    }
    return out;
  }

  /**
   * Replaces any list already at index f; the copy into ArrayList makes the floor editable, since
   * List.of is immutable.
   */
  private static void floor(TreeMap<Integer, List<HouseConfig.PlanRoom>> plan, int f, HouseConfig.PlanRoom... rooms) {
    plan.put(f, new ArrayList<>(List.of(rooms)));
  }

  /** Builds an editable plan from the rooms of a generated house. */
  public static TreeMap<Integer, List<HouseConfig.PlanRoom>> fromHouse(GenResult r) {
    TreeMap<Integer, List<HouseConfig.PlanRoom>> out = new TreeMap<>();
    // Stops at the shorter of the two lists, pairing each room with the type at the same index.
    for (int i = 0; i < r.rooms.size() && i < r.roomTypes.size(); i++) {
      GenResult.RoomInfo ri = r.rooms.get(i);
      RoomType t = r.roomTypes.get(i);
      // Circulation rooms, types without a plan role and mines are left out of the plan.
      if (ri.circulation() || !t.planRole() || t == RoomType.MINE) continue;
      // A room with no roles is rebuilt from its type; otherwise its roles are kept with NORMAL
      // size.
      HouseConfig.PlanRoom room = ri.roles().isEmpty()
          ? HouseConfig.PlanRoom.of(t)
          : new HouseConfig.PlanRoom(ri.roles(), HouseConfig.PlanSize.NORMAL, false);
      // The floor list is created before the duplicate check, so a floor can end up empty. Rooms
      // with a negative plan index are always added; otherwise rooms 2 and 5 sharing plan index 1
      // yield only room 2.
      List<HouseConfig.PlanRoom> floor =
          out.computeIfAbsent(ri.floor(), f -> new ArrayList<>());
      // Rooms sharing a plan index are added only once.
      if (ri.plan() < 0 || !seenPlan(r, i)) floor.add(room);
    }
    return out;
  }

  /**
   * Checks every earlier room, including skipped ones, so a later room whose plan index matches a
   * skipped room is also dropped.
   */
  private static boolean seenPlan(GenResult r, int i) {
    for (int k = 0; k < i; k++)
      if (r.rooms.get(k).plan() == r.rooms.get(i).plan()) return true;
    return false;
  }
}
