/*
 * Join listener that builds a custom join message from the config, expanding &-color codes and
 * placeholders. It then marks the player Unlocked or Newcomer depending on whether a forum user
 * row with their name exists. It reads the same database settings as /unlock and opens a new
 * connection for each join.
 */
package lu.TelteMex.BurningBoardBridge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerJoinEvent implements Listener{
	private BurningBoardBridge plugin;

	/**
	 * Registers itself with the server's plugin manager, so constructing an instance is all the
	 * wiring needed.
	 */
	public PlayerJoinEvent(BurningBoardBridge plugin){
		this.plugin = plugin;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}


	@EventHandler
	public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
		Player eventPlayer = event.getPlayer();
		String dbhost = plugin.getConfig().getString("Config.Database.WBB Database Host");
		String dbname = plugin.getConfig().getString("Config.Database.WBB Database Name");
		String dbuser = plugin.getConfig().getString("Config.Database.WBB Database User");
		String dbpass = plugin.getConfig().getString("Config.Database.WBB Database Password");
		String wcfins = plugin.getConfig().getString("Config.Database.WCF Installation Number");
		String servna = plugin.getConfig().getString("Config.Server.Name");
		String msgjin = plugin.getConfig().getString("Config.Messages.Join Message");
		// replaceAll treats the pattern as a regex, but &x contains no special characters, so it
		// matches literally. Only &0-&9 and &a-&f are mapped; other codes such as &l stay as plain
		// text.
		msgjin = msgjin.replaceAll("&a", ChatColor.GREEN + "");
		msgjin = msgjin.replaceAll("&b", ChatColor.AQUA + "");
		msgjin = msgjin.replaceAll("&c", ChatColor.RED + "");
		msgjin = msgjin.replaceAll("&d", ChatColor.LIGHT_PURPLE + "");
		msgjin = msgjin.replaceAll("&e", ChatColor.YELLOW + "");
		msgjin = msgjin.replaceAll("&f", ChatColor.WHITE + "");
		msgjin = msgjin.replaceAll("&0", ChatColor.BLACK + "");
		msgjin = msgjin.replaceAll("&1", ChatColor.DARK_BLUE + "");
		msgjin = msgjin.replaceAll("&2", ChatColor.DARK_GREEN + "");
		msgjin = msgjin.replaceAll("&3", ChatColor.DARK_AQUA + "");
		msgjin = msgjin.replaceAll("&4", ChatColor.DARK_RED + "");
		msgjin = msgjin.replaceAll("&5", ChatColor.DARK_PURPLE + "");
		msgjin = msgjin.replaceAll("&6", ChatColor.GOLD + "");
		msgjin = msgjin.replaceAll("&7", ChatColor.GRAY + "");
		msgjin = msgjin.replaceAll("&8", ChatColor.DARK_GRAY + "");
		msgjin = msgjin.replaceAll("&9", ChatColor.BLUE + "");
		// Shows the display name, while the database lookup below uses the account name.
		msgjin = msgjin.replace("%player", eventPlayer.getDisplayName());
		msgjin = msgjin.replaceAll("%servername", servna);
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			Connection con = DriverManager.
				    getConnection("jdbc:mysql://" + dbhost + "/" + dbname, 
				                   dbuser,
				                   dbpass);
			// A read-only hint for the driver, since this path only runs a SELECT.
			con.setReadOnly(true);
			Statement stmt = con.createStatement(); 	// Statement erzeugen
			ResultSet rs =								// SQL Befehl
					stmt.executeQuery("Select username from wcf"+ wcfins +"_user WHERE username = '"+ eventPlayer.getName() + "'");
			// %status is filled in only after the lookup. If the connection or query throws,
			// setJoinMessage is never called and the server's default join message stays in place.
			if(rs.next()){
				msgjin = msgjin.replaceAll("%status", ChatColor.GREEN + "Unlocked");
				event.setJoinMessage(msgjin);					
			}  else{
				msgjin = msgjin.replaceAll("%status", ChatColor.RED + "Newcomer");
				event.setJoinMessage(msgjin);
			}
			rs.close();
			stmt.close();
			con.close();
		} catch (Exception e) {
			System.out.println(eventPlayer.getName() + ": [Join] - " + e);
		}

	}    
}
