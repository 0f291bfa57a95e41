/*
 * Bukkit plugin main class that fills in its config defaults on enable, hooks up the join
 * listener, and handles the /profile and /unlock commands. /unlock looks up a forum user row whose
 * name matches the player's name. With no arguments it only reports the result; with one (an
 * email) it generates a password, and with two (email and password) it uses the given one. Both
 * creating paths derive a salt and a password hash from chained SHA-1 hex digests, then insert the
 * user row, two group memberships and a board user row in one transaction. Database settings and
 * the table number are reread from the config on every player command.
 */
package lu.TelteMex.BurningBoardBridge;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BurningBoardBridge extends JavaPlugin{

	/**
	 * Keeps the listener built in RegisterEvent referenced; the listener registers itself in its
	 * constructor.
	 */
	private PlayerJoinEvent pje;
	private BurningBoardBridge plugin;

	public void onEnable() {
		// Runs first so the config file holds every key that the join handler and onCommand later
		// read by path.
		loadConfig();
		RegisterEvent();
		System.out.println("[BurningBoard Bridge] by ExampleAuthor.");
	}

	public void onDisable() {
		System.out.println("[BurningBoard Bridge] by ExampleAuthor.");
	}
	/**
	 * Registers a default for each key, then copyDefaults(true) merges only the keys not already
	 * set into the live config, and saveConfig writes it out, so values the admin has set are
	 * kept. Every value, including numbers and yes/true flags, is stored as a string and read back
	 * with getString.
	 */
	public void loadConfig()
	{
		getConfig().options().header("Please use a Database with a passwort protection! For more Informations (Configuration, Help, ...) visit: http://plugin-help.example");
		String path1 = "Config.Database.WBB Database Host";
		this.getConfig().addDefault(path1, "localhost");
		String path2 = "Config.Database.WBB Database Name";
		this.getConfig().addDefault(path2, "example_database");
		String path3 = "Config.Database.WBB Database User";
		this.getConfig().addDefault(path3, "root");
		String path4 = "Config.Database.WBB Database Password";
		this.getConfig().addDefault(path4, "password");
		String path5 = "Config.Database.WCF Installation Number";
		// Spliced into every table name; for example "1" gives wcf1_user, wcf1_user_to_groups and
		// wbb1_1_user.
		this.getConfig().addDefault(path5, "1");
		String path6 = "Config.Messages.Join Message";
		// The &-color codes and the %player and %status placeholders in this string are
		// substituted by the join listener.
		this.getConfig().addDefault(path6, "&6%player &7(%status&7) joined the server!");
		String path7 = "Config.Server.Name";
		this.getConfig().addDefault(path7, "Your Servername");
		String path8 = "Config.Server.Board URL";
		this.getConfig().addDefault(path8, "http://example.net");
		String path9 = "Config.Register.Send Register Mail";
		this.getConfig().addDefault(path9, "no");
		String path10 = "Config.Register.Sender Mail";
		this.getConfig().addDefault(path10, "support@example.net");
		String path11 = "Config.Register.Forum User Title";
		this.getConfig().addDefault(path11, "Builder");
		String path12 = "Config.Register.Forum User Rank ID";
		// Read as a string and bound straight into the rankID column on registration.
		this.getConfig().addDefault(path12, "4");
		String path13 = "Config.Mail.SMTP Server";
		this.getConfig().addDefault(path13, "smtp.example.net");
		String path14 = "Config.Mail.Port";
		this.getConfig().addDefault(path14, "587");
		String path15 = "Config.Mail.User";
		this.getConfig().addDefault(path15, "support@example.net");
		String path16 = "Config.Mail.Password";
		this.getConfig().addDefault(path16, "abcd1234");
		String path17 = "Config.Mail.Authentication";
		this.getConfig().addDefault(path17, "true");
		String path18 = "Config.Mail.STARTTLS";
		this.getConfig().addDefault(path18, "true");
		this.getConfig().options().copyHeader(true);
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
	}
	/**
	 * Creating the listener is enough, because its constructor registers it with the plugin
	 * manager.
	 */
	private void RegisterEvent()
	{
		pje = new PlayerJoinEvent(this);
	}
	/**
	 * Handled paths return true, so Bukkit shows no usage text. Unknown commands, and /unlock
	 * without the bbbridge.unlock permission, fall through to false, and Bukkit answers those with
	 * the command's usage message.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args)
	{
		// Only players are accepted because the forum user name is taken from the player's name.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This command can only be used by a player.");
			return true;
		}
		Player player = (Player) sender;
		String dbhost = this.getConfig().getString("Config.Database.WBB Database Host");
		String dbname = this.getConfig().getString("Config.Database.WBB Database Name");
		String dbuser = this.getConfig().getString("Config.Database.WBB Database User");
		String dbpass = this.getConfig().getString("Config.Database.WBB Database Password");
		String wcfins = this.getConfig().getString("Config.Database.WCF Installation Number");
		String usrtit = this.getConfig().getString("Config.Register.Forum User Title");
		String usrrnk = this.getConfig().getString("Config.Register.Forum User Rank ID");
		if(cmd.getName().equalsIgnoreCase("profile"))
		{
			player.sendMessage(ChatColor.GRAY + "Coming soon ... ;)");
			return true;
		}
		// Without the permission the whole block is skipped and the method returns false.
		if(cmd.getName().equalsIgnoreCase("unlock") && player.hasPermission("bbbridge.unlock"))
		{
			// No arguments: a read-only lookup that only tells the player whether a forum user
			// with their exact name exists.
			if(args.length < 1)
			{
				try {
				Connection con = DriverManager.
					    getConnection("jdbc:mysql://" + dbhost + "/" + dbname, 
					                   dbuser,
					                   dbpass);
				Statement stmt = con.createStatement(); 	// Statement erzeugen
				ResultSet sql1 =							// SQL Befehl
						stmt.executeQuery("Select username from wcf"+ wcfins +"_user WHERE username = '"+ player.getName() + "'");
				if(sql1.next()){
					player.sendMessage(ChatColor.GRAY + "A database entry with your name was found. You're already registered.");
				} else {
					player.sendMessage(ChatColor.RED + "There was no database entry with your name. You're not registered yet!");
				}
				sql1.close();
				stmt.close();
				con.close();
				} catch (Exception e) {
				System.out.println(player.getName() + ": [/unlock] - " + e);
				}
				return true;
			}
			// One argument: args[0] is the email, and a random password is generated.
			if(args.length == 1)
			{
				try {
					// Loads the MySQL JDBC driver class by name so DriverManager can find it for
					// the URL below.
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					Connection con = DriverManager.
						    getConnection("jdbc:mysql://" + dbhost + "/" + dbname, 
						                   dbuser,
						                   dbpass);
					Statement stmt = con.createStatement(); 	// Statement erzeugen
					ResultSet sql1 =							// SQL Befehl
							stmt.executeQuery("Select username from wcf"+ wcfins +"_user WHERE username = '"+ player.getName() + "'");
					// An existing row with this name blocks registration, and nothing is inserted.
					if(sql1.next()){
						player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
						sql1.close();
						stmt.close();
						con.close();
					} else {
						SecureRandom random = new SecureRandom();
						// 40 random bits written in base 30 (digits 0-9 and a-t) give at most 9
						// characters, since 30^8 < 2^40 < 30^9. Smaller values give shorter
						// strings.
						String pwraw = new BigInteger(40, random).toString(30);
						// The salt input is the player name followed by the email, so the same
						// name and email always yield the same salt.
						String saltraw = player.getName()+args[0];
						String mail = args[0];
						String username = player.getName();
						// Unix seconds, written to registrationDate and to the three board time
						// columns.
						long timestamp = System.currentTimeMillis() / 1000L;
						try {
							// salt = hex(SHA1(name+email)) and stored hash = hex(SHA1(salt +
							// hex(SHA1(salt + hex(SHA1(password)))))). Each hex string is 40
							// lowercase characters, two per byte from %02x.
							MessageDigest md = MessageDigest.getInstance("SHA-1"); 
							byte[] encryptMsg = md.digest(saltraw.getBytes()); 
							// A fresh Formatter is needed for each digest because Formatter
							// appends, and toString returns everything written so far.
							Formatter formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							} 
							String salt = formatter.toString();
							System.out.println(salt);
							encryptMsg = md.digest(pwraw.getBytes()); 
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							} 
							String pw1 = formatter.toString();
							String hash1 = salt + pw1;
							encryptMsg = md.digest(hash1.getBytes()); 
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							}
							String pw2 = formatter.toString();
							String hash2 = salt + pw2;
							encryptMsg = md.digest(hash2.getBytes());
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							}
							String pw = formatter.toString();
							// With auto-commit off, the user row, both group rows and the board
							// row become visible together at con.commit(), or are undone by the
							// rollback in the SQLException handler.
							con.setAutoCommit(false);
							// languageID and both signature flags are fixed to '1'. The seven
							// placeholders take name, email, hash, salt, timestamp, rank ID and
							// title, in that order.
							PreparedStatement sql2 = con.prepareStatement("INSERT INTO wcf"+ wcfins +"_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');");
							sql2.setString(1, username);
							sql2.setString(2, mail);
							sql2.setString(3, pw);
							sql2.setString(4, salt);
							sql2.setString(5, String.valueOf(timestamp));
							sql2.setString(6, usrrnk);
							sql2.setString(7, usrtit);
							sql2.executeUpdate();
							sql2.close();
							// Rereads the inserted row on the same connection, which sees its own
							// uncommitted insert, to get the userID the database assigned.
							sql1 = stmt.executeQuery("Select * from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
							sql1.next();
							String userid = sql1.getString("userID");
							// Adds the new user to the groups with IDs 3 and 1; the board row sets
							// all three time columns to the same registration timestamp.
							String sql4 = "INSERT INTO wcf"+ wcfins +"_user_to_groups (userID, groupID) VALUES (" + "'" + userid + "', " + "'3');";
							String sql5 = "INSERT INTO wcf"+ wcfins +"_user_to_groups (userID, groupID) VALUES (" + "'" + userid + "', " + "'1');";
							String sql6 = "INSERT INTO wbb1_"+ wcfins +"_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES (" + "'" + userid + "', " + "'" + timestamp + "', " + "'" + timestamp + "', " + "'" + timestamp + "');";
							stmt.executeUpdate(sql4);
							stmt.executeUpdate(sql5);
							stmt.executeUpdate(sql6);
							con.commit();
							player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
							// In the one-argument case this is the only place the generated
							// password is shown; only its hash is stored.
							player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);
							sql1.close();
							stmt.close();
							con.close();
							return true;
						} catch (NoSuchAlgorithmException e) {
							System.out.println(ChatColor.RED + "When encrypting the password, an error has occurred. Please contact the server managment.");
						}
						catch (SQLException e) {
							player.sendMessage(ChatColor.RED + "Your forum account could not be created. Please contact the server management.");
							System.out.println(player.getName() + ": [/unlock] - " + e);
							con.rollback();
							con.close();
						}

					}
					} catch (Exception e) {
					System.out.println(player.getName() + ": [/unlock] - " + e);
					}
				return true;
			}
			// Two arguments: args[0] is the email and args[1] the player's chosen password. The
			// rest repeats the one-argument path step for step.
			if(args.length == 2)
			{
				try {
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					Connection con = DriverManager.
						    getConnection("jdbc:mysql://" + dbhost + "/" + dbname, 
						                   dbuser,
						                   dbpass);
					Statement stmt = con.createStatement(); 	// Statement erzeugen
					ResultSet sql1 =							// SQL Befehl
							stmt.executeQuery("Select username from wcf"+ wcfins +"_user WHERE username = '"+ player.getName() + "'");
					if(sql1.next()){
						player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
						sql1.close();
						stmt.close();
						con.close();
					} else {
						// Used as given. Like the generated one, it is echoed back in chat after a
						// successful registration.
						String pwraw = args[1];
						String saltraw = player.getName()+args[0];
						String mail = args[0];
						String username = player.getName();
						long timestamp = System.currentTimeMillis() / 1000L;
						try {
							MessageDigest md = MessageDigest.getInstance("SHA-1"); 
							byte[] encryptMsg = md.digest(saltraw.getBytes()); 
							Formatter formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							} 
							String salt = formatter.toString();
							System.out.println(salt);
							encryptMsg = md.digest(pwraw.getBytes()); 
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							} 
							String pw1 = formatter.toString();
							String hash1 = salt + pw1;
							encryptMsg = md.digest(hash1.getBytes()); 
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							}
							String pw2 = formatter.toString();
							String hash2 = salt + pw2;
							encryptMsg = md.digest(hash2.getBytes());
							formatter = new Formatter();
							for (byte b : encryptMsg) {
								formatter.format("%02x",b);
							}
							String pw = formatter.toString();
							con.setAutoCommit(false);
							PreparedStatement sql2 = con.prepareStatement("INSERT INTO wcf"+ wcfins +"_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');");
							sql2.setString(1, username);
							sql2.setString(2, mail);
							sql2.setString(3, pw);
							sql2.setString(4, salt);
							sql2.setString(5, String.valueOf(timestamp));
							sql2.setString(6, usrrnk);
							sql2.setString(7, usrtit);
							sql2.executeUpdate();
							sql2.close();
							sql1 = stmt.executeQuery("Select * from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
							sql1.next();
							String userid = sql1.getString("userID");
							String sql4 = "INSERT INTO wcf"+ wcfins +"_user_to_groups (userID, groupID) VALUES (" + "'" + userid + "', " + "'3');";
							String sql5 = "INSERT INTO wcf"+ wcfins +"_user_to_groups (userID, groupID) VALUES (" + "'" + userid + "', " + "'1');";
							String sql6 = "INSERT INTO wbb1_"+ wcfins +"_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES (" + "'" + userid + "', " + "'" + timestamp + "', " + "'" + timestamp + "', " + "'" + timestamp + "');";
							stmt.executeUpdate(sql4);
							stmt.executeUpdate(sql5);
							stmt.executeUpdate(sql6);
							con.commit();
							player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
							player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);
							sql1.close();
							stmt.close();
							con.close();
							return true;
						} catch (NoSuchAlgorithmException e) {
							System.out.println(ChatColor.RED + "When encrypting the password, an error has occurred. Please contact the server managment.");
						}
						catch (SQLException e) {
							player.sendMessage(ChatColor.RED + "Your forum account could not be created. Please contact the server management.");
							System.out.println(player.getName() + ": [/unlock] - " + e);
							con.rollback();
							con.close();
						}

					}
					} catch (Exception e) {
					System.out.println(player.getName() + ": [/unlock] - " + e);
					}
				return true;
			}
			// More than two arguments only prints the usage hint.
			if(args.length > 2)
			{
				player.sendMessage(ChatColor.RED + "Too much arguments. Please use: /unlock <email> <password>");
				return true;
			}
		}
		return false;
	}
}
