package io.github.priteto.createlanterns.weapon;

import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;

import net.minecraft.world.level.Level;

/**
 * Client-side hooks for a head's firing effects. The default does nothing; the client installs
 * its own implementation in {@link #CLIENT}.
 */
public final class WeaponFx {

  /**
   * Every method but tick has a default, so a lambda supplying only tick is a valid
   * implementation.
   */
  public interface Client {
    /** Runs once a tick for the head. */
    void tick(WeaponHeadBlockEntity head);

    /** How far the beam reaches; by default the range it is given. */
    default double reach(WeaponHeadBlockEntity head, double reach) {
      return reach;
    }

    /** Whether the given chunk is present in the head's level. */
    default boolean loaded(WeaponHeadBlockEntity head, int x, int z) {
      Level reality = head.getLevel();
      // Without a level, no chunk counts as present.
      return reality != null && reality.hasChunk(x, z);
    }

    /** Called when the head stops firing. */
    default void stopped(WeaponHeadBlockEntity head) {}

    /** Where the beam is cut; infinite by default. */
    default double cut(WeaponHeadBlockEntity head) {
      // Infinity means the beam is not cut anywhere.
      return Double.POSITIVE_INFINITY;
    }

    /** How this head's beam meets others; none by default. */
    default BeamMeetings.Status combining(WeaponHeadBlockEntity head) {
      return BeamMeetings.Status.NONE;
    }
  }

  /** Does nothing by default, as on a dedicated server. */
  public static Client CLIENT = head -> {};

  /**
   * Holds only the static hook, so it is never instantiated.
   */
  private WeaponFx() {}
}
