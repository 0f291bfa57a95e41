// Stand-in for the Bukkit API: a player on the stand-in server, with the permissions given at the join.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final Set<String> permissions;

	public Player(String name, Collection<String> permissions) {
		this.name = name;
		this.permissions = Set.copyOf(permissions);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[to " + name + "] " + message);
	}
}
