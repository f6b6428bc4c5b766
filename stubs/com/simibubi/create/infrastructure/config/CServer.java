// Stand-in for Create's CServer: the server config groups the mod reads.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CServer extends ConfigBase {
	public final CKinetics kinetics = new CKinetics();
}
