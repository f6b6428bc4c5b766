// Stand-in for Sable's physics system of a level: holds the pipeline and ticket manager and runs the pre-physics bookkeeping of a step; no solver.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();
    private final PhysicsChunkTicketManager ticketManager = new PhysicsChunkTicketManager();
    private double partialPhysicsTick = 1.0;

    public SubLevelPhysicsSystem(ServerLevel level, ServerSubLevelContainer container) {
        this.level = level;
        this.container = container;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerSubLevelContainer getContainer() {
        return container;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public PhysicsChunkTicketManager getTicketManager() {
        return ticketManager;
    }

    /** Where in the game tick the current physics step lies (one step per tick, at its end). */
    public double getPartialPhysicsTick() {
        return partialPhysicsTick;
    }

    /**
     * One physics step of bookkeeping, run by the server tick: the last poses are kept, queued forces
     * cleared, the pre-physics event posted on the game bus, block entity actors called, tickets updated,
     * and each rotation point moved onto its centre of mass without moving the body. Nothing is integrated.
     */
    public void tick(double timeStep) {
        partialPhysicsTick = 1.0;
        List<ServerSubLevel> bodies = container.getAllSubLevels();
        for (ServerSubLevel body : bodies) {
            body.updateLastPose();
            body.getQueuedForceGroups().clear();
        }
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, timeStep));
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) continue;
            RigidBodyHandle handle = new RigidBodyHandle(body);
            for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) continue;
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                    if (be instanceof BlockEntitySubLevelActor actor) actor.sable$physicsTick(body, handle, timeStep);
                }
            }
        }
        ticketManager.update(level, container, this, pipeline, timeStep);
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (!body.isRemoved()) settleRotationPoint(body);
        }
    }

    /** Moves the rotation point onto the centre of mass, shifting the position so every block stays where it is. */
    private static void settleRotationPoint(ServerSubLevel body) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) return;
        Vector3d centre = new Vector3d(mass.getCenterOfMass());
        if (centre.equals(body.logicalPose().rotationPoint(), 1.0e-12)) return;
        Vector3d world = body.logicalPose().transformPosition(new Vector3d(centre));
        body.logicalPose().rotationPoint().set(centre);
        body.logicalPose().position().set(world);
    }
}
