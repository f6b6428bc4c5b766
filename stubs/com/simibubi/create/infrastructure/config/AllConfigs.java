// Stand-in for Create's AllConfigs: gives the server config.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
	private static final CServer SERVER = new CServer();

	public static CServer server() {
		return SERVER;
	}
}
