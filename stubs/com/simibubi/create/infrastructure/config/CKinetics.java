// Stand-in for Create's CKinetics: the kinetic server config values the mod reads, with their defaults.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CKinetics extends ConfigBase {
	public final ConfigInt maxRotationSpeed = new ConfigInt("maxRotationSpeed", 256);
	public final ConfigInt maxBeltLength = new ConfigInt("maxBeltLength", 20);
}
