// Stand-in for Sable's sub-level removal reasons.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED,
    UNLOADED
}
