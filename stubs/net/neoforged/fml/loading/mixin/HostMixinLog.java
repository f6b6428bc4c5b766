// Stand-in for FML's Mixin logging: the library's messages go to logs/mixin.log under the game dir (errors also to stderr); failed mixins are noted for the start report.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.fml.loading.FMLPaths;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.throwables.MixinException;
import org.spongepowered.asm.mixin.transformer.throwables.InvalidMixinException;

final class HostMixinLog extends LoggerAdapterAbstract {
    /** mixin class name -> why the library did not (fully) apply it */
    static final Map<String, String> failed = new ConcurrentHashMap<>();
    /** mixin (as the library describes it) -> its target, absent from this host (an optional mod's class named by string) */
    static final Map<String, String> absent = new ConcurrentHashMap<>();
    private static PrintWriter out;

    HostMixinLog(String name) {
        super(name);
    }

    static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("logs").resolve("mixin.log");
    }

    static synchronized void line(String text) {
        if (out == null) {
            try {
                Files.createDirectories(file().getParent());
                out = new PrintWriter(Files.newBufferedWriter(file(), StandardCharsets.UTF_8), true);
            } catch (IOException e) {
                out = new PrintWriter(System.err, true);
            }
        }
        out.println(text);
    }

    @Override
    public String getType() {
        return "Host (logs/mixin.log)";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (message.startsWith("Skipping virtual target") && params != null && params.length == 2) absent.put(String.valueOf(params[1]), String.valueOf(params[0]));
        Throwable t = params != null && params.length > 0 && params[params.length - 1] instanceof Throwable last ? last : null;
        StringBuilder text = new StringBuilder();
        int arg = 0;
        for (int i = 0; i < message.length(); i++) {
            if (message.startsWith("{}", i) && params != null && arg < params.length) {
                text.append(params[arg++]);
                i++;
            } else {
                text.append(message.charAt(i));
            }
        }
        log(level, text.toString(), t);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (level == Level.TRACE) return;
        line("[" + level + "] [" + getId() + "] " + message);
        if (t instanceof InvalidMixinException invalid && invalid.getMixin() != null) {
            IMixinInfo mixin = invalid.getMixin();
            failed.putIfAbsent(mixin.getClassName(), t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        if (t != null && !(t instanceof MixinException) && level.ordinal() <= Level.WARN.ordinal()) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line(trace.toString().strip());
        }
        if (level == Level.FATAL) System.err.println("[mixin] " + message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }
}
