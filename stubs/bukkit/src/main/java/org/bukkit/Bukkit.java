// Stand-in for the Bukkit API (the host program is not rebuilt): the static access to the running server.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
	private static Server server;
	private static final CommandSender console = message -> System.out.println("[console] " + message);

	private Bukkit() {
	}

	static void setServer(Server running) {
		server = running;
	}

	public static Server getServer() {
		return server;
	}

	public static CommandSender getConsoleSender() {
		return console;
	}
}
