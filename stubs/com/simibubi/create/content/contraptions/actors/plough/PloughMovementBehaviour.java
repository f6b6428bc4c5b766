// Stand-in for Create's PloughMovementBehaviour: named as a mixin target.
package com.simibubi.create.content.contraptions.actors.plough;

public class PloughMovementBehaviour {
}
