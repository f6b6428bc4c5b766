// Stand-in for Simulated's server rope strand: an id and its two attachments.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class ServerRopeStrand {
    private final UUID id;
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);

    public ServerRopeStrand(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void setAttachment(RopeAttachmentPoint point, @Nullable RopeAttachment attachment) {
        if (attachment == null) attachments.remove(point);
        else attachments.put(point, attachment);
    }

    @Nullable
    public RopeAttachment getAttachment(RopeAttachmentPoint point) {
        return attachments.get(point);
    }

    public Collection<RopeAttachment> getAttachments() {
        return List.copyOf(attachments.values());
    }
}
