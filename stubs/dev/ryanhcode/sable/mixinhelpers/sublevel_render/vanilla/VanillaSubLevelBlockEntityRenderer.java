// Stand-in for Sable's sub-level block entity renderer; draws nothing.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

public class VanillaSubLevelBlockEntityRenderer {
}
