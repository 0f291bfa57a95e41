/*
 * Links a Bukkit server to a forum's MySQL user tables so that players can create their forum
 * account from inside the game. On enable, config defaults are written to config.yml, and a
 * commands.yml holding two default console commands is created if it does not exist yet. The
 * /unlock command opens a new JDBC connection on every call. With no argument it only reports
 * whether a user row with the player's name exists. With an email, and optionally a password, it
 * hashes a generated or given password with SHA-1, inserts the user, group and board rows in one
 * transaction, then runs each commands.yml line as a console command with %cmdsender replaced by
 * the player's name.
 */
package lu.TelteMex.BurningBoardBridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bridge between Bukkit and WoltLab's Burning Board.
 *
 */

public class BurningBoardBridge extends JavaPlugin {
	/**
	 * Set once by RegisterEvent during onEnable to an instance built with this plugin.
	 */
	private PlayerJoinEvent       pje;
	private BurningBoardBridge   plugin;

	@Override
	public void onEnable() {
			// Config defaults are saved first so the keys read later in onCommand exist;
			// commands.yml is written only when missing, so edits a server owner made to it
			// survive restarts.
			loadConfig();
			RegisterEvent();
			System.out.println("[BurningBoard Bridge] by ExampleAuthor.");
			File checkCommandsList = new File("plugins/BurningBoardBridge/commands.yml");
			if (!checkCommandsList.exists()) {
			loadCommandsList();
			}
		  }

	@Override
	public void onDisable() {
			// Connections are opened and closed inside each command call, so nothing is held open
			// here.
			System.out.println("[BurningBoard Bridge] by ExampleAuthor.");
		  }
		
	public void loadConfig() {
			// Because copyHeader is set below, this header text is written at the top of
			// config.yml.
			getConfig().options().header("Please use a Database with a passwort protection! For more Informations (Configuration, Help, ...) visit: http://plugin-site.example");

			// Key paths are dotted and the spaces are part of the key names; onCommand reads them
			// back with identical literal strings, so renaming a key in one place breaks the
			// lookup in the other.
			String DatabaseHost = "Config.Database.WBB Database Host";
			getConfig().addDefault(DatabaseHost, "localhost");
			String DatabaseName = "Config.Database.WBB Database Name";
			getConfig().addDefault(DatabaseName, "example_database");
			String DatabaseUser = "Config.Database.WBB Database User";
			getConfig().addDefault(DatabaseUser, "root");
			String DatabasePass = "Config.Database.WBB Database Password";
			getConfig().addDefault(DatabasePass, "password");
			String DatabaseWcf = "Config.Database.WCF Installation Number";
			getConfig().addDefault(DatabaseWcf, "1");

			String MsgJoin = "Config.Messages.Join Message";
			getConfig().addDefault(MsgJoin, "&6%player &7(%status&7) joined the server!");

			String ServerName = "Config.Server.Name";
			getConfig().addDefault(ServerName, "Your Servername");
			String BoardURL = "Config.Server.Board URL";
			getConfig().addDefault(BoardURL, "http://example.net");

			String RegisterMail = "Config.Register.Send Register Mail";
			getConfig().addDefault(RegisterMail, "no");
			String MailSender = "Config.Register.Sender Mail";
			getConfig().addDefault(MailSender, "support@example.net");
			String UserTitle = "Config.Register.Forum User Title";
			getConfig().addDefault(UserTitle, "Builder");
			String UserRank = "Config.Register.Forum User Rank ID";
			getConfig().addDefault(UserRank, "4");
						
			String SmtpServer = "Config.Mail.SMTP Server";
			getConfig().addDefault(SmtpServer, "smtp.example.net");
			String SmtpPort = "Config.Mail.Port";
			getConfig().addDefault(SmtpPort, "587");
			String SmtpUser= "Config.Mail.User";
			getConfig().addDefault(SmtpUser, "support@example.net");
			String SmtpPass = "Config.Mail.Password";
			getConfig().addDefault(SmtpPass, "abcd1234");
			String SmtpAuth = "Config.Mail.Authentication";
			getConfig().addDefault(SmtpAuth, "true");
			String SmtpTLS = "Config.Mail.STARTTLS";
			getConfig().addDefault(SmtpTLS, "true");

			getConfig().options().copyHeader(true);

			// copyDefaults fills in only missing keys, so values already in config.yml are kept
			// when saveConfig rewrites the file.
			getConfig().options().copyDefaults(true);
			saveConfig();
		  }
	
	/**
	 * Writes two lines with no trailing newline, so the line count taken in onCommand is 1 and the
	 * command loop runs exactly two passes.
	 */
	public void loadCommandsList() {
			try {
					BufferedWriter out = new BufferedWriter( new FileWriter("plugins/BurningBoardBridge/commands.yml"));
					
					// %cmdsender is the placeholder that onCommand replaces with the registering
					// player's name before dispatching.
					out.write("pex user %cmdsender group set Builder");
					out.newLine();
					out.write("give %cmdsender 1 32");

					out.close();
					}
			catch (IOException e) {
				// On failure, commands.yml is simply left absent; the error is only printed to the
				// console.
				System.out.println(e);
				}
		  }
	
	private void RegisterEvent() {
			pje = new PlayerJoinEvent(this);
		  }
	
	/**
	 * Static, so it is shared by every onCommand call; it holds the index of the next commands.yml
	 * line to run and is set back to 0 after a full pass.
	 */
	public static int currentLine = 0;

	@Override
	public boolean onCommand (CommandSender sender, Command cmd, String cmdLabel, String[] args) {
				// Every branch below needs the player's name, so other senders such as the console
				// are turned away before any config is read.
				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED + "This command can only be used by a player.");
					return true;
				}
				Player player = (Player) sender;
				// Settings are read from the loaded config on each command call rather than cached
				// in fields.
				String dbhost = getConfig().getString("Config.Database.WBB Database Host");
				String dbname = getConfig().getString("Config.Database.WBB Database Name");
				String dbuser = getConfig().getString("Config.Database.WBB Database User");
				String dbpass = getConfig().getString("Config.Database.WBB Database Password");
				String wcfins = getConfig().getString("Config.Database.WCF Installation Number");
				String usrtit = getConfig().getString("Config.Register.Forum User Title");
				String usrrnk = getConfig().getString("Config.Register.Forum User Rank ID");

				if (cmd.getName().equalsIgnoreCase("profile")){
					player.sendMessage(ChatColor.GRAY + "Coming soon ... ;)");
					return true;
				}

				// Without the permission, this whole block is skipped and the method returns
				// false, which makes Bukkit show the command's usage text.
				if (cmd.getName().equalsIgnoreCase("unlock") && (player.hasPermission("bbbridge.unlock"))) {
				   if (args.length < 1) {
					try{
					Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
					// The table name is built from the install number, so "1" gives wcf1_user;
					// only the username is bound as a parameter.
					PreparedStatement selectUser = con.prepareStatement("Select username from wcf" + wcfins + "_user WHERE username = ?");
					selectUser.setString(1, player.getName());
					ResultSet sql1 = selectUser.executeQuery();
					if(sql1.next()){
					player.sendMessage(ChatColor.GRAY + "A database entry with your name was found. You're already registered.");
					}else{
						player.sendMessage(ChatColor.RED + "There was no database entry with your name. You're not registered yet!");
					}
					sql1.close();
					con.close();
					}
					catch (Exception e) {
						System.out.println(player.getName() + ": [/unlock] - " + e);
						}
				return true;
				}else if(args.length == 1){
					try {
					// Loads the MySQL driver class by name so DriverManager can find it for the
					// connection URL below.
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
					Statement stmt = con.createStatement();
					PreparedStatement selectUser = con.prepareStatement("Select username from wcf" + wcfins + "_user WHERE username = ?");
					selectUser.setString(1, player.getName());
					ResultSet sql1 = selectUser.executeQuery();
					if(sql1.next()){
						player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
						sql1.close();
						stmt.close();
						con.close();
					}else{
							SecureRandom random = new SecureRandom();
							// A random non-negative integer below 2^40 (about 1.1 trillion)
							// printed in base 30 gives at most 9 characters from 0-9 and a-t, and
							// fewer when the value is small.
							final String pwraw = new BigInteger(40, random).toString(30);
							final String selectUserRowSql = "Select * from wcf" + wcfins + "_user WHERE username = ?";
							// The salt source is the player name followed by the email argument,
							// so player "p1" with argument "m" hashes "p1m".
							final String saltraw = player.getName() + args[0];
							final String mail = args[0];
							final String username = player.getName();
							final long timestamp = System.currentTimeMillis() / 1000L;
							String pw;
							String pw1;
							String pw2;
							String salt;
							String sql2;
							String sql4;
							String sql5;
							String sql6;
							String userid;
							ResultSet sql3;
							try {
								// WCF password hash: sha1(salt + sha1(salt + sha1(password)))
								MessageDigest md = MessageDigest.getInstance("SHA-1");
								// Each digest call also resets md, so the same instance can be
								// reused for every hashing step below; %02x turns each of the 20
								// bytes into two hex digits, giving a 40-character string.
								byte[] encryptMsg = md.digest(saltraw.getBytes());
								Formatter formatter = new Formatter();
								for (byte b : encryptMsg) {
								formatter.format("%02x", b);
								}
								salt = formatter.toString();
								System.out.println(salt);
														
								byte[] encryptMsg1 = md.digest(pwraw.getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg1) {
								formatter.format("%02x", b);
								}
								pw1 = formatter.toString();
								
								// Hex strings are chained rather than raw bytes, so this input is
								// the 40-character salt followed by the 40-character inner hash,
								// 80 characters in all.
								byte[] encryptMsg2 = md.digest((salt + pw1).getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg2) {
								formatter.format("%02x", b);
								}
								pw2 = formatter.toString();

								byte[] encryptMsg3 = md.digest((salt + pw2).getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg3) {
								formatter.format("%02x", b);
								}
								pw = formatter.toString();
								
								// The seven placeholders are bound in order below: username,
								// email, hash, salt, registration time, rank and title; the other
								// columns are fixed literals.
								sql2 = "INSERT INTO wcf" + wcfins + "_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');";
								// Autocommit is turned off before the first insert so that the
								// user row, both group rows and the board row are committed
								// together or rolled back together.
								con.setAutoCommit(false);
								PreparedStatement insertUser = con.prepareStatement(sql2);
								insertUser.setString(1, username);
								insertUser.setString(2, mail);
								insertUser.setString(3, pw);
								insertUser.setString(4, salt);
								// The registration time is whole seconds since the epoch, bound as
								// a string; 12,345 ms, for example, becomes 12.
								insertUser.setString(5, String.valueOf(timestamp));
								insertUser.setString(6, usrrnk);
								insertUser.setString(7, usrtit);
								insertUser.executeUpdate();
								insertUser.close();
								
								PreparedStatement selectUserRow = con.prepareStatement(selectUserRowSql);
								selectUserRow.setString(1, username);
								sql3 = selectUserRow.executeQuery();
								// The row is visible here because this select runs on the same
								// connection and inside the same uncommitted transaction as the
								// insert; its generated userID links the rows below.
								sql3.next();
								userid = sql3.getString("userID");
								
								sql4 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '3');";
								sql5 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '1');";
								// Board tables use a different prefix than the user tables:
								// install number "1" gives wcf1_user_to_groups here but
								// wbb1_1_user for this insert.
								sql6 = "INSERT INTO wbb1_" + wcfins + "_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES ('" + userid + "', '" + timestamp + "', '" + timestamp + "', '" + timestamp + "');";
								stmt.executeUpdate(sql4);
								stmt.executeUpdate(sql5);
								stmt.executeUpdate(sql6);
								con.commit();

								player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
								// Only the salted hash is stored, so this chat line is the only
								// place the player ever sees the generated password.
								player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);

								sql1.close();
								sql3.close();
								stmt.close();
								con.close();
								// Run every line of commands.yml as a console command for the new user
								try {
									String path = "plugins/BurningBoardBridge/commands.yml";
									LineNumberReader lnr = new LineNumberReader(new FileReader(new File(path)));
									// Skipping to the end makes the reader count every line
									// terminator; a file with two lines and no trailing newline
									// reports 1.
									lnr.skip(Long.MAX_VALUE);
									int lastLine = lnr.getLineNumber();
									lnr.close();

									// The loop runs lastLine + 1 passes, one for every line
									// including a final line without a newline.
									while (currentLine != lastLine + 1) {
										FileInputStream stream = new FileInputStream(path);
										BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
										// Every pass reopens the file from its start and discards
										// the lines already run, so n lines cost about n²/2 reads.
										for (int i = 0; i < currentLine; i++) {
											reader.readLine();
										}
										String line = reader.readLine();
										reader.close();
										// readLine gives null when the file ends with a newline,
										// since the count then includes an empty last line, and
										// that pass then dispatches nothing.
										if (line != null) {
											line = line.replaceAll("%cmdsender", player.getName());
											// Commands are sent as the console sender, so they run
											// with console rights whatever permissions the player
											// holds.
											Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), line);
										}
										currentLine++;
									}
									// Reset so the next registration starts from the first line of
									// commands.yml.
									currentLine = 0;
									return true;
								}
								catch (IOException e) {
									System.err.println(e);
									return true;
								}
								
							} catch (NoSuchAlgorithmException e) {
								// This goes to the server console only; the player gets no message
								// for this case.
								System.out.println(ChatColor.RED + "When encrypting the password, an error has occurred. " +
																   "Please contact the server managment.");
							}
							catch (SQLException e) {
								player.sendMessage(ChatColor.RED + "Your forum account could not be created. Please contact the server management.");
								System.out.println(player.getName() + ": [/unlock] - " + e);
								// Autocommit is off at this point, so the rollback discards any
								// inserts already made for this player.
								con.rollback();
								con.close();
							}
				
						}
					}catch (Exception e) {
					// Catches anything thrown outside the inner handlers, such as a missing driver
					// class, a failed connection or an error thrown while rolling back.
					System.out.println(player.getName() + ": [/unlock] - " + e);
					}
				return true;
				}else if(args.length == 2){
					try {
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
					Statement stmt = con.createStatement();
					PreparedStatement selectUser = con.prepareStatement("Select username from wcf" + wcfins + "_user WHERE username = ?");
					selectUser.setString(1, player.getName());
					ResultSet sql1 = selectUser.executeQuery();
					if(sql1.next()){
						player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
						sql1.close();
						stmt.close();
						con.close();
					}else{
							// The password the player typed is used as given; nothing checks its
							// length or content before it is hashed.
							final String pwraw = args[1];
							final String selectUserRowSql = "Select * from wcf" + wcfins + "_user WHERE username = ?";
							// The salt still comes from the player name and the email only, so it
							// does not depend on the chosen password.
							final String saltraw = player.getName() + args[0];
							final String mail = args[0];
							final String username = player.getName();
							final long timestamp = System.currentTimeMillis() / 1000L;
							String pw;
							String pw1;
							String pw2;
							String salt;
							String sql2;
							String sql4;
							String sql5;
							String sql6;
							String userid;
							ResultSet sql3;
							try {
								// WCF password hash: sha1(salt + sha1(salt + sha1(password)))
								MessageDigest md = MessageDigest.getInstance("SHA-1");
								byte[] encryptMsg = md.digest(saltraw.getBytes());
								Formatter formatter = new Formatter();
								for (byte b : encryptMsg) {
								formatter.format("%02x", b);
								}
								salt = formatter.toString();
								System.out.println(salt);
														
								byte[] encryptMsg1 = md.digest(pwraw.getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg1) {
								formatter.format("%02x", b);
								}
								pw1 = formatter.toString();
								
								byte[] encryptMsg2 = md.digest((salt + pw1).getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg2) {
								formatter.format("%02x", b);
								}
								pw2 = formatter.toString();

								byte[] encryptMsg3 = md.digest((salt + pw2).getBytes());
								formatter = new Formatter();
								for (byte b : encryptMsg3) {
								formatter.format("%02x", b);
								}
								pw = formatter.toString();
								
								sql2 = "INSERT INTO wcf" + wcfins + "_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');";
								// As in the other branch, autocommit must be off before this
								// insert, or the rollback in the SQLException handler would not
								// undo it.
								con.setAutoCommit(false);
								PreparedStatement insertUser = con.prepareStatement(sql2);
								insertUser.setString(1, username);
								insertUser.setString(2, mail);
								insertUser.setString(3, pw);
								insertUser.setString(4, salt);
								insertUser.setString(5, String.valueOf(timestamp));
								insertUser.setString(6, usrrnk);
								insertUser.setString(7, usrtit);
								insertUser.executeUpdate();
								insertUser.close();
								
								PreparedStatement selectUserRow = con.prepareStatement(selectUserRowSql);
								selectUserRow.setString(1, username);
								sql3 = selectUserRow.executeQuery();
								sql3.next();
								userid = sql3.getString("userID");
								
								sql4 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '3');";
								sql5 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '1');";
								sql6 = "INSERT INTO wbb1_" + wcfins + "_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES ('" + userid + "', '" + timestamp + "', '" + timestamp + "', '" + timestamp + "');";
								stmt.executeUpdate(sql4);
								stmt.executeUpdate(sql5);
								stmt.executeUpdate(sql6);
								con.commit();

								player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
								// The password is echoed back in chat exactly as the player typed
								// it in the command.
								player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);

								sql1.close();
								sql3.close();
								stmt.close();
								con.close();
								// Run every line of commands.yml as a console command for the new user
								try {
									String path = "plugins/BurningBoardBridge/commands.yml";
									LineNumberReader lnr = new LineNumberReader(new FileReader(new File(path)));
									lnr.skip(Long.MAX_VALUE);
									int lastLine = lnr.getLineNumber();
									lnr.close();

									// Shares the static currentLine with the other branch, so both
									// branches rely on it being 0 when the loop starts.
									while (currentLine != lastLine + 1) {
										FileInputStream stream = new FileInputStream(path);
										BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
										for (int i = 0; i < currentLine; i++) {
											reader.readLine();
										}
										String line = reader.readLine();
										reader.close();
										if (line != null) {
											line = line.replaceAll("%cmdsender", player.getName());
											Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), line);
										}
										currentLine++;
									}
									currentLine = 0;
									return true;
								}
								catch (IOException e) {
									System.err.println(e);
									return true;
								}
								
							} catch (NoSuchAlgorithmException e) {
								System.out.println(ChatColor.RED + "When encrypting the password, an error has occurred. " +
																   "Please contact the server managment.");
							}
							catch (SQLException e) {
								player.sendMessage(ChatColor.RED + "Your forum account could not be created. Please contact the server management.");
								System.out.println(player.getName() + ": [/unlock] - " + e);
								con.rollback();
								con.close();
							}
				
						}
					}catch (Exception e) {
					System.out.println(player.getName() + ": [/unlock] - " + e);
					}
				return true;
				} else if( args.length > 2){
					player.sendMessage(ChatColor.RED + "Too much arguments. Please use: /unlock <email> <password>");
					return true;
					}
			}
		// Reached for any command other than profile, or for unlock without the permission;
		// returning false tells Bukkit to show the usage text.
		return false;
		}
}
