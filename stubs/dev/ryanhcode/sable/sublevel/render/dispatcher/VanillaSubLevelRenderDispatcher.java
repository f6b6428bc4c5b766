// Stand-in for Sable's vanilla sub-level render dispatcher; draws nothing.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

public class VanillaSubLevelRenderDispatcher extends SubLevelRenderDispatcher {
}
