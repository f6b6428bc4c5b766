// Stand-in for Create's DisplayTargetStats: how many rows and columns a display target shows.
package com.simibubi.create.content.redstone.displayLink.target;

public record DisplayTargetStats(int maxRows, int maxColumns) {
}
