// Stand-in for Simulated's rope ends.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public enum RopeAttachmentPoint {
    START,
    END
}
