package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.client.TitleLogo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The geometry of the title menu: where its widgets stand and where our buttons can go.
 *
 * <p>
 * Everything here works on plain pixels and widget keys, without Minecraft.
 */
public final class TitleButtons {

  /** A title button stands 24 below the one above it, leaving a gap of 4. */
  public static final int ROW = 24;
  /**
   * ROW is a 20-high button plus GAP.
   */
  public static final int GAP = 4;

  /** The height kept free at the bottom of the screen. */
  public static final int BRANDING = 22;
  /** The lowest top edge a moved button may have. */
  public static final int BELOW_LOGO = 85;
  /** The default top edge of the area buttons may use. */
  public static final int LOGO_BAND = 78;
  public static final int COLUMN = 200;
  /** The width of each half of a split row. */
  public static final int HALF = (COLUMN - GAP) / 2;
  /** The smallest side of a foreign button that always blocks. */
  public static final int FLAG = 16;

  // -- translation keys of the title screen's widgets --

  public static final String SINGLEPLAYER = "menu.singleplayer";
  public static final String MULTIPLAYER = "menu.multiplayer";
  public static final String REALMS = "menu.online";
  public static final String MODS = "fml.menu.mods";
  public static final String MOD_MENU = "modmenu.title";
  public static final String OPTIONS = "menu.options";
  public static final String QUIT = "menu.quit";
  public static final String CREDITS = "title.credits";
  public static final String LANGUAGE = "options.language";
  public static final String ACCESSIBILITY = "options.accessibility";

  public static final String JOIN = "createlanterns.smp.join";
  public static final String REPORT = "createlanterns.feedback.bug.button";

  /** The keys of the game's own title screen widgets. */
  public static final Set<String> GAME = Set.of(//
      SINGLEPLAYER, MULTIPLAYER, REALMS, MODS, MOD_MENU, OPTIONS, QUIT, LANGUAGE, ACCESSIBILITY,
      "menu.playdemo", "menu.resetdemo", CREDITS);

  /** The keys of our own buttons. */
  public static final Set<String> OURS = Set.of(JOIN, REPORT);

  /**
   * Right and bottom edges are exclusive: right() and bottom() are the first pixel outside the
   * box.
   */
  public record Box(int x, int y, int width, int height) {
    public int right() {
      return x + width;
    }

    public int bottom() {
      return y + height;
    }

    public int area() {
      // A negative width or height counts as 0.
      return Math.max(0, width) * Math.max(0, height);
    }

    public int overlap(Box other) {
      int across = Math.min(right(), other.right()) - Math.max(x, other.x);
      int down = Math.min(bottom(), other.bottom()) - Math.max(y, other.y);
      // Boxes that only touch at an edge do not overlap. For example, (0,0,10,10) and (5,5,10,10)
      // overlap by 5 × 5 = 25.
      return across > 0 && down > 0 ? across * down : 0;
    }

    public Box atY(int newY) {
      return new Box(x, newY, width, height);
    }
  }

  /**
   * One widget of the screen.
   *
   * @param key the widget's translation key, if it has one
   */
  public record Item(Box box, @Nullable String key, boolean button, boolean visible) {
    /**
     * A widget without a key is neither the game's nor ours.
     */
    public boolean game() {
      return key != null && GAME.contains(key);
    }

    public boolean ours() {
      return key != null && OURS.contains(key);
    }

    @Nullable
    public String key() {
      return key;
    }
  }

  /**
   * ys holds one new top edge per item, in the order of the item list given.
   */
  public record Insert(int[] ys, Box join) {
  }

  public record Split(Box beside, Box report) {
  }

  private TitleButtons() {
  }

  /**
   * The top edge of the area buttons may use: below our logo if it is ours, otherwise {@link #LOGO_BAND}.
   */
  public static int logoBand(int height, double guiScale, double bar, boolean ours) {
    return ours ? TitleLogo.buttonBand(height, guiScale, bar) : LOGO_BAND;
  }

  /**
   * Whether the button column still stands where the game puts it.
   *
   * @return {@code false} if singleplayer or multiplayer is missing or anything found stands elsewhere
   */
  public static boolean vanillaShaped(int fallWidth, int fallHeight, List<Item> items) {
    int left = fallWidth / 2 - COLUMN / 2;
    // This is the column's top. For a screen 240 high it is 240 / 4 + 32 = 92.
    int y = fallHeight / 4 + 48 - 16;
    // Singleplayer and multiplayer must be present. Realms, mods and options may be missing, but
    // if present they must stand exactly in place.
    if (!at(items, SINGLEPLAYER, new Box(left, y, COLUMN, 20), true))
      return false;
    if (!at(items, MULTIPLAYER, new Box(left, y + ROW, COLUMN, 20), true))
      return false;
    if (!at(items, REALMS, new Box(left, y + 2 * ROW, COLUMN, 20), false))
      return false;
    var mods = mods(items);
    if (mods != null && !mods.box().equals(new Box(left, y + 3 * ROW, COLUMN, 20)))
      return false;
    // The options row sits 106 below singleplayer's top when there is a mods row, and 84 below
    // without one.
    int pairY = y + (mods != null ? 106 : 84);
    return at(items, OPTIONS, new Box(left, pairY, HALF, 20), false);
  }

  /**
   * Whether the title screen is exactly the game's layout: every widget present once and where the game puts it.
   *
   * @param fallWidth the width of the screen
   */
  public static boolean vanillaExact(int fallWidth, int fallHeight, List<Item> items) {
    // Unlike vanillaShaped, every widget here is required, mods included, and a duplicated key
    // fails.
    int x = fallWidth / 2 - COLUMN / 2;
    int y = fallHeight / 4 + 48 - 16;
    int pairY = y + 106;

    if (!once(items, SINGLEPLAYER, new Box(x, y, COLUMN, 20)))
      return false;
    if (!once(items, MULTIPLAYER, new Box(x, y + ROW, COLUMN, 20)))
      return false;
    if (!once(items, REALMS, new Box(x, y + 2 * ROW, COLUMN, 20)))
      return false;
    if (!once(items, MODS, new Box(x, y + 3 * ROW, COLUMN, 20)))
      return false;
    if (!once(items, OPTIONS, new Box(x, pairY, HALF, 20)))
      return false;
    if (!once(items, QUIT, new Box(fallWidth / 2 + GAP / 2, pairY, HALF, 20)))
      return false;
    if (!once(items, LANGUAGE, new Box(fallWidth / 2 - COLUMN / 2 - 24, pairY, 20, 20)))
      return false;
    if (!once(items, ACCESSIBILITY, new Box(fallWidth / 2 + COLUMN / 2 + 4, pairY, 20, 20)))
      return false;

    var credits = only(items, CREDITS);
    // Credits must be a button 10 high, placed 10 above the bottom, that ends 2 short of the right
    // edge.
    return credits != null && credits.button() && credits.box().right() == fallWidth - 2
        && credits.box().y() == fallHeight - 10 && credits.box().height() == 10 && credits.box().width() > 0;
  }

  /**
   * Where the join button goes when it is inserted into the column below singleplayer, and where the
   * other widgets move to make room.
   *
   * <p>
   * {@code null} if the column is not in the game's shape or the result would not fit.
   */
  @Nullable
  public static Insert insertJoin(int fallWidth, int fallHeight, List<Item> items) {
    if (!vanillaShaped(fallWidth, fallHeight, items))
      return null;

    Box single = find(items, SINGLEPLAYER).box();
    Box multi = find(items, MULTIPLAYER).box();
    var options = find(items, OPTIONS);
    // Without an options button, the row 24 above the bottom edge stands in for it.
    int optionsY = options != null ? options.box().y() : fallHeight - 48 + 24;

    // The rows from multiplayer down to the options row, read off the buttons' own positions.
    TreeMap<Integer, Integer> lower = new TreeMap<>();
    for (Item item : items) {
      if (item.game() && item.box().y() >= multi.y() && item.box().y() < optionsY) {
        // Only row tops matter as keys. The value 0 is replaced below by the row's shift.
        lower.put(item.box().y(), 0);
      }
    }

    // One spacing for all rows, between 22 and 24; the column moves up only as far as needed.
    int lastTop = options != null ? Math.min(optionsY + ROW, fallHeight - BRANDING - options.box().height()) : optionsY + ROW;
    // lastTop moves the options row down one ROW, but keeps its button's bottom at least BRANDING
    // above the screen's bottom.
    int rows = lower.size() + 2; // the rows below, plus singleplayer and the join button
    // Example at height 240: singleplayer 92, rows 116, 140, 164, options 198. Then lastTop =
    // min(222, 198) = 198, rows = 5, and spacing = (198 - 4 - 20 - 85) / 4 = 22. rows is at least
    // 2, so the divisor is never 0.
    int spacing = Math.clamp((lastTop - GAP - single.height() - BELOW_LOGO) / (rows - 1), BRANDING, ROW);
    // This is the new singleplayer top, and it is never lower than the old one. In the example it
    // is min(92, 198 - 24 - 88) = 86.
    int joinAt = Math.min(single.y(), lastTop - GAP - single.height() - (rows - 1) * spacing);

    // Each row's shift, measured from its original position.
    int slot = 2;
    // Slot 0 is singleplayer and slot 1 is the join button, so the first lower row takes slot 2.
    for (Map.Entry<Integer, Integer> band : lower.entrySet()) {
      // In the example, multiplayer goes to 86 + 2 × 22 = 130, a shift of 14. Realms shifts 12 and
      // mods 10.
      band.setValue(joinAt + slot++ * spacing - band.getKey());
    }
    lower.put(single.y(), joinAt - single.y());
    // The options row's shift is 0 in the example. Through floorEntry it also applies to every
    // widget on or below that row.
    lower.put(optionsY, lastTop - optionsY);

    int[] destinations = new int[items.size()];
    boolean[] moved = new boolean[items.size()];
    for (int index = 0; index < items.size(); index++) {
      Item item = items.get(index);
      destinations[index] = item.box().y();
      // Each game widget takes the shift of the nearest row at or above its top. A zero shift
      // leaves the widget unmoved.
      if (item.game() && item.box().y() >= single.y() && item.box().y() < fallHeight - 48 + 24) {
        var band = lower.floorEntry(item.box().y());
        if (band != null && band.getValue() != 0) {
          destinations[index] += band.getValue();
          moved[index] = true;
        }
      }
    }

    // A widget worn on a moved button moves along with it.
    for (int index = 0; index < items.size(); index++) {
      Item mark = wornOn(items.get(index), items);
      if (mark == null)
        continue;
      // The marker shifts by exactly as much as its host moved.
      int host = items.indexOf(mark);
      if (moved[host]) {
        destinations[index] += destinations[host] - mark.box().y();
        moved[index] = true;
      }
    }

    // The join button sits one spacing below the new singleplayer top, at 108 in the example.
    Box join = new Box(single.x(), joinAt + spacing, single.width(), single.height());

    List<Box> newBoxes = new ArrayList<>();
    newBoxes.add(join);
    for (int index = 0; index < items.size(); index++) {
      if (moved[index] && items.get(index).button()) {
        newBoxes.add(items.get(index).box().atY(destinations[index]));
      }
    }
    for (Box box : newBoxes) {
      // Only the join button and the moved buttons are checked. Each must start at or below
      // BELOW_LOGO and end at least BRANDING above the bottom.
      if (box.y() < BELOW_LOGO || box.bottom() > fallHeight - BRANDING)
        return null;
      for (int index = 0; index < items.size(); index++) {
        // Widgets that stay where they are must not be covered.
        if (!moved[index] && wornOn(items.get(index), items) == null && blocks(box, items.get(index)))
          return null;
      }
    }
    // Items that did not move keep their current top edge in ys.
    return new Insert(destinations, join);
  }

  /**
   * Splits the mods row (or the realms row, without a mods button) in two: the button keeps the left
   * half and the bug button takes the right.
   *
   * <p>
   * {@code null} if that row is not a full-width column button or the right half is taken.
   */
  @Nullable
  public static Split besideMods(int fallWidth, List<Item> items) {
    var mods = mods(items);
    if (mods == null)
      mods = find(items, REALMS);
    if (mods == null)
      return null;
    Box whole = mods.box();
    if (whole.x() != fallWidth / 2 - COLUMN / 2 || whole.width() != COLUMN)
      return null;
    // For the full column, the left half is 98 wide and the report button starts at x + 102 with
    // width 98.
    int left = (whole.width() - GAP) / 2;
    Box beside = new Box(whole.x(), whole.y(), left, whole.height());
    Box report = new Box(whole.x() + left + GAP, whole.y(), whole.width() - left - GAP, whole.height());
    for (Item item : items) {
      // The split row itself is skipped by identity, and worn markers are ignored.
      if (item != mods && wornOn(item, items) == null && blocks(report, item))
        return null;
    }
    return new Split(beside, report);
  }

  /**
   * A free place for a box: the first free one of {@code preferred}, otherwise the first free one
   * searched down the middle, the left and the right edge; {@code null} if there is none.
   */
  @Nullable
  public static Box freeSlot(int fallWidth, int fallHeight, List<Item> items, int width, int height,
      List<Box> preferred) {
    // LOGO_BAND serves as the top of the usable area here.
    return freeSlot(fallWidth, fallHeight, LOGO_BAND, items, width, height, preferred);
  }

  /**
   * {@link #freeSlot(int, int, List, int, int, List)}, but with the top edge of the usable area given.
   *
   * @param logoHeight the top edge of the area boxes may use
   */
  @Nullable
  public static Box freeSlot(int fallWidth, int fallHeight, int logoHeight, List<Item> items, int width, int height,
      List<Box> preferred) {
    for (Box spot : preferred) {
      if (free(fallWidth, fallHeight, logoHeight, items, spot))
        return spot;
    }
    // Columns are tried in the order middle, left, right. Each is scanned top-down in steps of 2.
    int[] columns = {fallWidth / 2 - width / 2, GAP, fallWidth - GAP - width};
    for (int x : columns) {
      for (int y = logoHeight; y + height <= fallHeight - BRANDING; y += 2) {
        Box spot = new Box(x, y, width, height);
        if (free(fallWidth, fallHeight, logoHeight, items, spot))
          return spot;
      }
    }
    return null;
  }

  /** Whether a box fits on the screen without being blocked by any widget. */
  public static boolean free(int fallWidth, int fallHeight, List<Item> items, Box spot) {
    return free(fallWidth, fallHeight, LOGO_BAND, items, spot);
  }

  /** {@link #free(int, int, List, Box)}, with the top edge of the usable area given as {@code logoHeight}. */
  public static boolean free(int fallWidth, int fallHeight, int logoHeight, List<Item> items, Box spot) {
    // Keep a margin at the sides, below the logo and above the bottom edge.
    if (spot.x() < GAP / 2 || spot.right() > fallWidth - GAP / 2 || spot.y() < logoHeight
        || spot.bottom() > fallHeight - BRANDING)
      return false;
    for (Item item : items) {
      // Worn markers never block. The game button they sit on blocks instead.
      if (wornOn(item, items) == null && blocks(spot, item))
        return false;
    }
    return true;
  }

  /**
   * The game button a foreign, non-button widget sits on, judged by its top-left corner; {@code null}
   * if there is none.
   */
  @Nullable
  public static Item wornOn(Item marker, List<Item> items) {
    // Buttons, the game's widgets and ours are never treated as worn.
    if (marker.button() || marker.game() || marker.ours())
      return null;
    for (Item host : items) {
      Box hull = host.box();
      // Only the top-left corner counts. The first game button holding it wins, even if the marker
      // reaches past that button's edges.
      if (host.game() && host.button() && marker.box().x() >= hull.x() && marker.box().x() < hull.right()
          && marker.box().y() >= hull.y() && marker.box().y() < hull.bottom()) {
        return host;
      }
    }
    return null;
  }

  /**
   * Whether a widget keeps a box from being used.
   *
   * <p>
   * Invisible widgets never block. A foreign widget that is not a big enough button blocks only when
   * much of it, or much of the box, is covered.
   */
  public static boolean blocks(Box spot, Item item) {
    if (!item.visible())
      return false;
    int hit = spot.overlap(item.box());
    if (hit == 0)
      return false;
    // The game's widgets and ours always block.
    if (item.game() || item.ours())
      return true;
    // So does a foreign button at least FLAG wide and high.
    if (item.button() && Math.min(item.box().width(), item.box().height()) >= FLAG)
      return true;
    // A small foreign widget blocks when at least half of it is covered, or when the overlap is at
    // least a quarter of the box. For a 98 by 20 box that quarter is 490.
    return hit * 2 >= item.box().area() || hit * 4 >= spot.area();
  }

  /**
   * The preferred places for the join button, in order: between singleplayer and multiplayer, below
   * the column, and above singleplayer.
   */
  public static List<Box> joinSpots(int fallWidth, List<Item> items, int width, int height) {
    List<Box> places = new ArrayList<>();
    Item single = find(items, SINGLEPLAYER);
    Item multi = find(items, MULTIPLAYER);
    int left = single != null ? single.box().x() : fallWidth / 2 - width / 2;

    // Centred between the two top buttons, if they stand at least 28 apart.
    if (single != null && multi != null && multi.box().y() - single.box().bottom() >= 28) {
      // The spot is centred in the gap. With a 48 gap and a height of 20, it starts 14 below
      // singleplayer.
      places.add(new Box(left,
          single.box().bottom() + (multi.box().y() - single.box().bottom() - height) / 2, width, height));
    }

    // lowestOfColumn returns -1 when it finds nothing, hence this check.
    int below = lowestOfColumn(fallWidth, items);
    if (below > 0)
      places.add(new Box(left, below + GAP, width, height));

    if (single != null) {
      places.add(new Box(left, single.box().y() - GAP - height, width, height));
    }
    return places;
  }

  /**
   * The preferred places for the bug button, in order: right of the mods button, left of it, and
   * below the column.
   */
  public static List<Box> reportSpots(int fallWidth, List<Item> items, int width, int height) {
    List<Box> places = new ArrayList<>();
    var mods = mods(items);
    if (mods == null)
      mods = find(items, REALMS);
    if (mods != null) {
      // Beside the mods button, on either side.
      places.add(new Box(mods.box().right() + GAP, mods.box().y(), width, height));
      places.add(new Box(mods.box().x() - GAP - width, mods.box().y(), width, height));
    }
    int below = lowestOfColumn(fallWidth, items);
    if (below > 0)
      places.add(new Box(fallWidth / 2 - COLUMN / 2, below + GAP, width, height));
    return places;
  }

  /**
   * Returns the lowest bottom edge among visible game widgets that overlap the column
   * horizontally, credits excluded, or -1 if there are none.
   */
  static int lowestOfColumn(int fallWidth, List<Item> items) {
    int lowest = -1;
    for (Item item : items) {
      if (!item.game() || !item.visible() || CREDITS.equals(item.key()))
        continue;
      if (item.box().right() > fallWidth / 2 - COLUMN / 2 && item.box().x() < fallWidth / 2 + COLUMN / 2) {
        lowest = Math.max(lowest, item.box().bottom());
      }
    }
    return lowest;
  }

  /** The mods button, whichever mod loader's title it has. */
  @Nullable
  public static Item mods(List<Item> items) {
    Item real = find(items, MODS);
    return real != null ? real : find(items, MOD_MENU);
  }

  @Nullable
  public static Item find(List<Item> items, String key) {
    for (Item item : items) {
      // Only buttons match. A non-button with the key is passed over, and the first matching
      // button wins.
      if (key.equals(item.key()) && item.button())
        return item;
    }
    return null;
  }

  private static boolean at(List<Item> items, String key, Box expected, boolean required) {
    Item item = find(items, key);
    // A missing optional widget passes.
    if (item == null)
      return !required;
    return item.box().equals(expected);
  }

  /** Whether the widget with this key is present exactly once, is a button and stands exactly here. */
  private static boolean once(List<Item> items, String key, Box expected) {
    Item item = only(items, key);
    return item != null && item.button() && item.box().equals(expected);
  }

  /** The only widget with this key; {@code null} if there is none or more than one. */
  @Nullable
  private static Item only(List<Item> items, String key) {
    // This counts every widget with the key, button or not.
    Item found = null;
    for (Item item : items) {
      if (!key.equals(item.key()))
        continue;
      if (found != null)
        return null;
      found = item;
    }
    return found;
  }
}
