package io.github.priteto.createlanterns.ring;

/// The power state of a ring, with transitional states between off and on.
public enum RingPower {
   /// Off.
   INACTIVE,
   /// Powering up.
   ACTIVATING,
   /// On.
   ACTIVE,
   /// Powering down.
   DEACTIVATING;

   /// Cached values for [#byOrdinal(int)].
   private static final RingPower[] VALUES = values();

   /// Whether the ring is on or powering up.
   public boolean isOn() {
      // ACTIVATING already counts as on, so powers and potency apply while powering up.
      return this == ACTIVATING || this == ACTIVE;
   }

   /// Whether the ring is powering up or down.
   public boolean isTransition() {
      return this == ACTIVATING || this == DEACTIVATING;
   }

   /// The steady state this is heading toward.
   public RingPower settled() {
      return switch (this) {
         // Each transition settles toward the state it is heading for.
         case INACTIVE, DEACTIVATING -> INACTIVE;
         case ACTIVATING, ACTIVE -> ACTIVE;
      };
   }

   /// The state with the given ordinal, or [#INACTIVE] when the ordinal is out of range.
   public static RingPower byOrdinal(final int ordinal) {
      // VALUES avoids the array copy values() makes on each call. A bad ordinal, for example from
      // stored data, falls back to INACTIVE instead of throwing.
      return ordinal < 0 || ordinal >= VALUES.length ? INACTIVE : VALUES[ordinal];
   }
}
