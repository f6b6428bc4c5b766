// Stand-in for Sable's sub-level render data: what a sub-level's drawing keeps (dirty sections); draws nothing.
package dev.ryanhcode.sable.sublevel.render;

public interface SubLevelRenderData {
    void setDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged);
}
