// Stand-in for Minecraft's DeltaTracker: the frame's partial tick and tick delta; a Timer holds values the launcher sets.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer(0f, 0f);
    DeltaTracker ONE = new Timer(1f, 1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public Timer(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        /** Sets the frame's tick delta and partial tick. */
        public void set(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally) return partialTick;
            return paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            // Real time and game time give the same delta here; in Minecraft, a changed or frozen
            // tick rate makes them differ.
            return deltaTicks;
        }
    }
}
