// Stand-in for Minecraft's DataVersion: a save-format version number and series.
package net.minecraft.world.level.storage;

public class DataVersion {
    public static final String MAIN_SERIES = "main";
    private final int version;
    private final String series;

    public DataVersion(int version) { this(version, MAIN_SERIES); }

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    public boolean isSideSeries() { return !series.equals(MAIN_SERIES); }

    public String getSeries() { return series; }

    public int getVersion() { return version; }

    public boolean isCompatible(DataVersion other) { return series.equals(other.series); }
}
