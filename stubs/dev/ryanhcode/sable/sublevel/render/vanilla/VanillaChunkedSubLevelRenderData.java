// Stand-in for Sable's chunked render data: keeps dirty section marks and its render sections (none are built here).
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

public class VanillaChunkedSubLevelRenderData implements SubLevelRenderData {
    private final List<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>();
    private final Set<Long> dirty = new LinkedHashSet<>();

    @Override
    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
        dirty.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    public Set<Long> getDirtySections() {
        return dirty;
    }

    public List<SectionRenderDispatcher.RenderSection> allRenderSections() {
        return sections;
    }
}
