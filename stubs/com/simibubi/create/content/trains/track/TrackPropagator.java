// Stand-in for Create's TrackPropagator: named as a mixin target; track graphs are not modelled.
package com.simibubi.create.content.trains.track;

public class TrackPropagator {
}
