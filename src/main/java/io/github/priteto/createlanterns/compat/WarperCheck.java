package io.github.priteto.createlanterns.compat;

import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks a warper class's bytecode for direct calls to the crossing handlers in its warp method.
 */
public final class WarperCheck {
    /** The name of the warper method that moves sublevels. */
    public static final String MOVE = "WarpSubLevels";

    /** The handlers the warp method must call, matched as method-name suffixes. */
    public static final List<String> HANDLERS = List.of(
            "createlanterns$crossing",
            "createlanterns$crossed");

    private WarperCheck() {}

    /** Whether the first {@link #MOVE} method of the warper calls every handler; false when it has none. */
    public static boolean carries(ClassNode warper) {
        // Only the first method named WarpSubLevels is checked. It decides the answer, and any
        // later overload is ignored.
        for (MethodNode method : warper.methods) {
            if (!method.name.equals(MOVE)) {
                continue;
            }
            int found = 0;
            for (String handler : HANDLERS) {
                for (AbstractInsnNode insn : method.instructions) {
                    // A call matches when its name ends with the handler name. The break counts
                    // each handler at most once, however often it is called.
                    if (insn instanceof MethodInsnNode call && call.name.endsWith(handler)) {
                        found++;
                        break;
                    }
                }
            }
            // Every handler must turn up at least once. The order of the calls isn't checked.
            return found == HANDLERS.size();
        }
        // A warper without the method doesn't carry the handlers.
        return false;
    }
}
