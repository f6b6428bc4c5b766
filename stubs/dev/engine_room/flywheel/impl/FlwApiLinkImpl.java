// Stand-in for Flywheel's FlwApiLinkImpl: named as a mixin target.
package dev.engine_room.flywheel.impl;

public class FlwApiLinkImpl {
}
