/*
 * Compares two snapshots of grip entries and works out the events that lead from one to the other.
 * The comparison makes two passes: first over the new entries to find takings, mountings and
 * set-downs, then over the old in-hand entries to find pins and releases. Entries with a negative
 * bearer are skipped in both passes, and same decides whether two entries concern one subject.
 */
package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.network.GripsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The grip changes between two snapshots of the grips payload. */
public final class GripChanges {

    public enum Kind {
        /** Something was taken into a bearer's hand. */
        TAKEN,

        /** Something held in hand is now pinned by the same bearer. */
        PINNED,

        /** Something held in hand was let go. */
        LET_GO,

        /** A body was mounted on its bearer. */
        MOUNTED,

        /** A mounted body was set down. */
        SET_DOWN
    }

    public record Change(int bearer, Kind kind, GripsPayload.Entry entry) {}

    private GripChanges() {}

    /**
     * The changes between two snapshot payloads. A first payload says what already is rather than what
     * just happened, so it reports no changes.
     */
    public static List<Change> told(List<GripsPayload.Entry> before, List<GripsPayload.Entry> after, boolean first) {
        // Even when after is not empty, a first payload yields an empty list.
        return first ? List.of() : between(before, after);
    }

    public static List<Change> between(List<GripsPayload.Entry> before, List<GripsPayload.Entry> after) {
        List<Change> changes = new ArrayList<>();

        for (GripsPayload.Entry now : after) {
            if (now.bearer() < 0) continue;
            // Kinds 0 and 4 are both checked against the bearer's in-hand entry in before.
            // Example: if before held entity 5 and after holds entity 7, that is TAKEN for 7, and
            // the second pass then finds a held entry, so it reports no LET_GO for 5.
            switch (now.kind()) {
                case 0:
                case 4: {
                    GripsPayload.Entry was = inHand(before, now.bearer());
                    if (was == null || !same(was, now)) changes.add(new Change(now.bearer(), Kind.TAKEN, now));
                    break;
                }
                case 2: {
                    GripsPayload.Entry was = findBody(before, now.bearer(), now);
                    // MOUNTED is reported when before had no kind 2 or 3 entry for this bearer and
                    // subject, or had it as kind 3. A kind 2 entry that was already there reports
                    // nothing.
                    if (was == null || was.kind() == 3) {
                        changes.add(new Change(now.bearer(), Kind.MOUNTED, now));
                    }
                    break;
                }
                case 3: {
                    GripsPayload.Entry was = findBody(before, now.bearer(), now);
                    if (was != null && was.kind() == 2) {
                        changes.add(new Change(now.bearer(), Kind.SET_DOWN, now));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // An old in-hand entry still held unchanged is skipped. One now found as kind 1 under the
        // same bearer is PINNED. Otherwise it is LET_GO, but only when the bearer's hand is now
        // empty.
        for (GripsPayload.Entry was : before) {
            if (was.bearer() < 0 || !was.inHand()) continue;
            GripsPayload.Entry held = inHand(after, was.bearer());
            if (held != null && same(held, was)) continue;
            if (isPinnedBy(after, was)) changes.add(new Change(was.bearer(), Kind.PINNED, was));
            else if (held == null) changes.add(new Change(was.bearer(), Kind.LET_GO, was));
        }
        return changes;
    }

    /**
     * Gives the first in-hand entry for the bearer, or null when there is none.
     */
    private static GripsPayload.Entry inHand(List<GripsPayload.Entry> entries, int bearer) {
        for (GripsPayload.Entry entry : entries) {
            if (entry.bearer() == bearer && entry.inHand()) return entry;
        }
        return null;
    }

    private static GripsPayload.Entry findBody(List<GripsPayload.Entry> entries, int bearer,
            GripsPayload.Entry of) {
        for (GripsPayload.Entry entry : entries) {
            if (entry.bearer() == bearer
                    && (entry.kind() == 2
                    || entry.kind() == 3)
                    && same(entry, of)) return entry;
        }
        return null;
    }

    private static boolean isPinnedBy(List<GripsPayload.Entry> entries, GripsPayload.Entry held) {
        for (GripsPayload.Entry entry : entries) {
            if (entry.kind() == 1 && entry.bearer() == held.bearer()
                    && same(entry, held)) return true;
        }
        return false;
    }

    static boolean same(GripsPayload.Entry a, GripsPayload.Entry b) {
        // Entity entries match by entity id alone, and other entries match by body through
        // Objects.equals, so two null bodies match. An entity entry never matches a body entry.
        return a.isEntity() ? (b.isEntity() && a.entity() == b.entity())
                : (!b.isEntity() && Objects.equals(a.body(), b.body()));
    }
}
