// Stand-in for FML's IConfigSpec: a config layout that can take in a loaded file's values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();

    /** Checks and mends the loaded values against the layout; true if anything was changed. */
    boolean correct(CommentedConfig config);

    /** Takes the (corrected) values as the live ones; null unloads. */
    void acceptConfig(CommentedConfig config);
}
