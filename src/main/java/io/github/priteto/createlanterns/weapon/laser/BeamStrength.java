/*
 * Ranks beams first by how many sources they merge, then by pull within a relative tolerance, so
 * near-equal pulls count as a match.
 */
package io.github.priteto.createlanterns.weapon.laser;

public record BeamStrength(int beams, float pull) {

    public static final BeamStrength NONE = new BeamStrength(0, 0);

    public static final float SAME_PULL = 0.01f;

    public static BeamStrength of(BeamMeeting.Beam beam) {
        return new BeamStrength(beam.sources().length,
                Float.isFinite(beam.pull()) ? beam.pull() : 0);
    }

    public static BeamStrength of(BeamMeeting.CombinedBeam beam) {
        return new BeamStrength(beam.sources().length,
                Float.isFinite(beam.pull()) ? beam.pull() : 0);
    }

    public int compare(BeamStrength other) {
        if (this.beams != other.beams) return Integer.compare(this.beams, other.beams);
        // Tolerance is 1% of the larger pull, but never below 0.01. So 1.0 and 1.005 match, as do
        // 100 and 100.5, while 100 and 102 do not.
        float most = Math.max(1, Math.max(Math.abs(this.pull), Math.abs(other.pull)));
        if (Math.abs(this.pull - other.pull) <= SAME_PULL * most) return 0;
        return Float.compare(this.pull, other.pull);
    }

    public boolean beats(BeamStrength other) {
        return compare(other) > 0;
    }

    public boolean matches(BeamStrength other) {
        return compare(other) == 0;
    }
}
