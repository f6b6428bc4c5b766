// Stand-in for Create's ITrackBlock: marks a block as track.
package com.simibubi.create.content.trains.track;

public interface ITrackBlock {
}
