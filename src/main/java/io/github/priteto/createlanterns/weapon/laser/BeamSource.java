/*
 * Contract for a server-side beam emitter: its id, firing and aim state, current beam, tracking
 * data, owned block positions, damage rules and defeat handling.
 */
package io.github.priteto.createlanterns.weapon.laser;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface BeamSource {

    long id();

    boolean firing(ServerLevel level);

    boolean aim(ServerLevel level);

    BeamMeeting.Beam beam();

    BeamTrack track();

    BeamTrack.Numbers numbers();

    Set<BlockPos> own();

    BeamRules rules();

    boolean beaten(ServerLevel level, Overpowering.Winner winner);
}
