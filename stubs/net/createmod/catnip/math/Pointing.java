// Stand-in for Catnip's Pointing: the four screen directions an arrow can point.
package net.createmod.catnip.math;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Pointing implements StringRepresentable {
	UP(0), LEFT(270), DOWN(180), RIGHT(90);

	private final int xRotation;

	Pointing(int xRotation) {
		this.xRotation = xRotation;
	}

	public int getXRotation() {
		return xRotation;
	}

	@Override
	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
