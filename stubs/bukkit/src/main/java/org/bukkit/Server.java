// Stand-in for the Bukkit server, a host program that is not rebuilt. Run from a server folder, it loads each
// jar in plugins/ by its plugin.yml (data folder plugins/<name>/), enables it, then reads console lines:
//   join <player> [permission ...]    the player joins with those permissions
//   <player> /<command> [args]        the player runs a command
//   stop                              the plug-ins are disabled and the server ends
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final Map<String, String> usages = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();

	public Server() {
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
			server.load(loader.findResource("plugin.yml"), loader);
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
			server.console(line.trim());
		}
		server.stop();
	}

	/** Loads the plug-in that the plugin.yml describes from the class loader, and enables it. */
	@SuppressWarnings("unchecked")
	public void load(URL pluginYml, ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = pluginYml.openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File("plugins", (String) description.get("name")));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			declared.forEach((name, command) -> {
				commands.put(name.toLowerCase(), plugin);
				usages.put(name.toLowerCase(), command == null ? null : (String) command.get("usage"));
			});
		}
		plugins.add(plugin);
		plugin.onEnable();
	}

	/** Runs one console line: a join, or a player's command. */
	public void console(String line) throws Exception {
		String[] words = line.split("\\s+");
		if (words[0].equals("join") && words.length > 1) {
			Player player = new Player(words[1], Arrays.asList(words).subList(2, words.length));
			players.put(player.getName(), player);
			PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
			pluginManager.callEvent(event);
			System.out.println(event.getJoinMessage());
		} else if (words.length > 1 && words[1].startsWith("/")) {
			Player player = players.get(words[0]);
			if (player == null) {
				System.out.println(words[0] + " is not online");
			} else {
				run(player, line.substring(line.indexOf('/') + 1));
			}
		} else {
			System.out.println("Type: join <player> [permission ...] | <player> /<command> [args] | stop");
		}
	}

	public void stop() {
		plugins.forEach(JavaPlugin::onDisable);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		System.out.println("[dispatch] " + commandLine);
		return run(sender, commandLine);
	}

	private boolean run(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String label = words[0];
		String name = label.toLowerCase();
		JavaPlugin plugin = commands.get(name);
		if (plugin == null) {
			System.out.println("Unknown command: " + label);
			return false;
		}
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (!plugin.onCommand(sender, new Command(name), label, args)) {
			System.out.println(usages.get(name));
			return false;
		}
		return true;
	}
}
