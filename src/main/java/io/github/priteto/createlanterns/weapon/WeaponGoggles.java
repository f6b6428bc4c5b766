package io.github.priteto.createlanterns.weapon;

import io.github.priteto.createlanterns.GLConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The tooltip the goggles read off a head: whether it is formed, how it is turning, what it holds,
 * and what it is doing.
 */
public final class WeaponGoggles {

  /** Marks for met and unmet requirements. */
  private static final String TICK_MARK = "\u2714";
  private static final String CROSS_MARK = "\u2718";
  private static final String GOGGLES = "goggles.createlanterns.weapon.";

  private WeaponGoggles() {}

  /** One requirement line: ticked in green when met, crossed in red when not. */
  private static Component item(boolean ok, String key, Object... args) {
    // Five spaces indent requirement lines under the four-space heading. The colour covers both
    // the mark and the text.
    return Component.literal("     " + (ok ? TICK_MARK : CROSS_MARK) + " ").append(Component.translatable(GOGGLES + key, args)).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED);
  }

  /** An indented note line in the given style. */
  public static MutableComponent note(String key, ChatFormatting formatting, Object... args) {
    return Component.literal("     ").append(Component.translatable(GOGGLES + key, args)).withStyle(formatting);
  }

  /** What the head holds: shots for a per-shot cost, otherwise seconds of running. */
  private static Component store(WeaponHeadBlockEntity head) {
    float shot = head.shotCost();
    float cost = head.cost();
    if (shot > 0f) {
      int held = head.shotsHeld();
      if (held > 0) return held == 1 ? item(true, "store.shot") : item(true, "store.shots", held);
      // Something held but less than one shot reads as short; nothing held reads as empty.
      return item(false, head.held() > 0f ? "store.shot_short" : "store.ammo_empty");
    }
    if (cost <= 0f) return item(true, "store.free");
    // held / cost gives ticks, and dividing by 20 gives whole seconds, rounded down. For example,
    // held 600 at cost 1.5 gives 400 ticks, which is 20 seconds.
    int seconds = (int) Math.floor(head.held() / cost / 20f);
    // The seconds count is shown only when stocked.
    return head.stocked() ? item(true, "store", seconds) : item(false, head.held() > 0f ? "store.short" : "store.empty");
  }

  /** The firing line: the power when overcharged, and the seconds left when known. */
  private static Component firing(WeaponHeadBlockEntity head) {
    // 1.005 is where the rounded percentage first exceeds 100, so "overcharged" never shows next
    // to 100%.
    boolean overcharged = head.power() > 1.005f;
    int power = Math.round(100f * head.power());
    // Rounded up so a partial second still shows as 1; zero or less means no count is shown.
    int left = (int) Math.ceil(head.firingTicksLeft() / 20f);
    if (left <= 0) return overcharged ? note("firing.power", ChatFormatting.GRAY, power) : note(head.gogglesKey("firing"), ChatFormatting.GRAY);
    return overcharged ? note("firing.power.left", ChatFormatting.GRAY, power, left) : note("firing.left", ChatFormatting.GRAY, left);
  }

  /** Which blocks the head needs to be formed. */
  private static Component needs(WeaponHeadBlockEntity head) {
    WeaponHeadBlock type = head.block();
    // Empty names keep the argument count at two when the block is unknown.
    if (type == null) return item(false, "formed.needs", Component.empty(), Component.empty());
    return item(false, "formed.needs", type.cogBlock().getName(), type.mountBlock().getName());
  }

  /** The lines the goggles show, with the head's own name topping the list. */
  public static List<Component> lines(WeaponHeadBlockEntity head) {
    List<Component> lines = new ArrayList<>();
    lines.add(Component.literal("    ").append(head.getBlockState().getBlock().getName()).withStyle(ChatFormatting.GOLD));
    WeaponStatus status = head.status();

    // With weapons disabled in the config, an unformed head only says it is off.
    if (!head.formed()) {
      lines.add(GLConfig.SERVER.weapons().enabled() ? needs(head) : item(false, "off"));
      return lines;
    }
    lines.add(item(true, "formed"));

    int speed = Math.round(head.speed());
    int min = Math.round(head.minimumSpeed());
    if (status == WeaponStatus.OVERSTRESSED) {
     lines.add(item(false, "turning.overstressed"));
    } else if (status == WeaponStatus.NO_ROTATION) {
      lines.add(item(false, "turning.none", min));
    } else if (status == WeaponStatus.TOO_SLOW) {
      lines.add(item(false, "turning.slow", speed, min));
    } else if (head.rate() > 1.005f) {
      lines.add(item(true, "turning.over", speed, Math.round(100f * head.rate())));
    } else {
      lines.add(item(true, "turning", speed));
    }

    lines.add(store(head));

    // Armed when there is nothing to pay, or enough is held.
    boolean armed = head.cost() <= 0f && head.shotCost() <= 0f || head.stocked();
    // A switched-off head shows that instead of its signal state.
    lines.add(head.switchedOff() ? item(false, "signal.beaten") : item(head.signalled(), head.signalled() ? "signal" : "signal.none"));
    switch (head.phase()) {
      case CHARGING -> {
        float charged = head.charged();
        lines.add(note(head.gogglesKey(charged > 1f ? "overcharging" : "charging"), ChatFormatting.GRAY, Math.round(100f * charged)));
      }
      case FIRING -> {
        lines.add(firing(head));
        head.firingNotes(lines);
      }
      case COOLING -> lines.add(note(head.gogglesKey("cooling"), ChatFormatting.GRAY));
      default -> {
        // Ready only when armed and waiting for nothing but the signal.
        boolean ready = status == WeaponStatus.NO_SIGNAL && armed;
        lines.add(note(ready ? "ready" : "idle", ChatFormatting.GRAY));
      }
    }

    head.gogglesNotes(lines);
    return lines;
  }
}
