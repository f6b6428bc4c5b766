// Stand-in for Minecraft's JukeboxSongPlayer: whether a jukebox is playing (no sound is made).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;

public class JukeboxSongPlayer {
    private final Runnable onSongChanged;
    private final BlockPos pos;
    private JukeboxPlayable song;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos pos) {
        this.onSongChanged = onSongChanged;
        this.pos = pos;
    }

    public boolean isPlaying() { return song != null; }

    public JukeboxPlayable getSong() { return song; }

    public long getTicksSinceSongStarted() { return ticksSinceSongStarted; }

    public void play(JukeboxPlayable song) {
        this.song = song;
        this.ticksSinceSongStarted = 0;
        onSongChanged.run();
    }

    public void stop() {
        if (song != null) {
            song = null;
            ticksSinceSongStarted = 0;
            onSongChanged.run();
        }
    }

    /**
     * Counts up with no end; the game's player stops itself once the song's length has passed.
     */
    public void tick() { if (song != null) ticksSinceSongStarted++; }
}
