/*
 * Registers a player's forum account from inside the game by writing straight into the forum's
 * MySQL tables. On enable it fills config.yml with defaults and, if the file is absent, writes a
 * starter commands.yml. The unlock command checks for a user row matching the player's name; given
 * a mail address, and optionally a password, it hashes a password and inserts the user, group and
 * board rows in one transaction. It then runs each commands.yml line as the console and, if
 * configured, mails the login details. The static currentLine counter carries the read position
 * through that command loop and is reset to 0 after it.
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
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin main class; all command handling happens in onCommand, which reads its settings
 * from the config written by loadConfig.
 */
public class BurningBoardBridge extends JavaPlugin {
	/**
	 * Set once in RegisterEvent during onEnable, built with this plugin passed to the
	 * PlayerJoinEvent constructor.
	 */
	private PlayerJoinEvent pje;
	private BurningBoardBridge plugin;

	@Override
	public void onEnable() {
		// Runs first so config.yml exists with every default before any command reads a setting
		// from it.
		loadConfig();
		
		RegisterEvent();

		System.out.println("[BurningBoard Bridge] by ExampleDev.");
		
		// Relative to the server's working directory; it is the same path onCommand reads after a
		// registration. It is only written when missing, so a server owner's edits survive
		// restarts.
		File checkCommandsList = new File("plugins/BurningBoardBridge/commands.yml");
		 if(!checkCommandsList.exists())
		 {
			 loadCommandsList();
		 }
	}
	
	/**
	 * Only logs a line; nothing is held open between commands, so there is nothing to release
	 * here.
	 */
	public void onDisable() {
		System.out.println("[BurningBoard Bridge] by ExampleDev.");
	}
	
	/**
	 * addDefault only fills keys the file lacks, so values an owner already set are kept. Every
	 * value is stored as a string, including the port and the flags, which later code parses or
	 * compares as text.
	 */
	public void loadConfig() {
		//Headline and Default Values of the Config File
		this.getConfig().options().header("Please use a Database with a passwort protection! For more Informations (Configuration, Help, ...) visit: http://plugin-site.example");
		String path1 = "Config.Database.WBB Database Host";
		this.getConfig().addDefault(path1, "localhost");
		String path2 = "Config.Database.WBB Database Name";
		this.getConfig().addDefault(path2, "example_database");
		String path3 = "Config.Database.WBB Database User";
		this.getConfig().addDefault(path3, "root");
		String path4 = "Config.Database.WBB Database Password";
		this.getConfig().addDefault(path4, "password");
		String path5 = "Config.Database.WCF Installation Number";
		this.getConfig().addDefault(path5, "1");
		String path6 = "Config.Messages.Join Message";
		this.getConfig().addDefault(path6, "&6%player &7(%status&7) joined the server!");
		String path7 = "Config.Server.Name";
		this.getConfig().addDefault(path7, "Your Servername");
		String path8 = "Config.Server.Board URL";
		this.getConfig().addDefault(path8, "http://example.net");
		String path9 = "Config.Register.Send Register Mail";
		// Mail is sent only when this value is exactly "yes"; the check uses compareTo, so "Yes"
		// or "true" skip mailing.
		this.getConfig().addDefault(path9, "no");
		String path10 = "Config.Register.Sender Mail";
		this.getConfig().addDefault(path10, "support@example.net");
		String path11 = "Config.Register.Forum User Title";
		this.getConfig().addDefault(path11, "Builder");
		String path12 = "Config.Register.Forum User Rank ID";
		this.getConfig().addDefault(path12, "4");
		String path14 = "Config.Mail.SMTP Server";
		this.getConfig().addDefault(path14, "smtp.example.net");
		String path15 = "Config.Mail.Port";
		// Parsed with Integer.parseInt only at send time; a non-numeric value throws after the
		// account is already committed, and the outer catch in onCommand just logs it.
		this.getConfig().addDefault(path15, "587");
		String path16 = "Config.Mail.User";
		this.getConfig().addDefault(path16, "support@example.net");
		String path17 = "Config.Mail.Password";
		this.getConfig().addDefault(path17, "abcd1234");
		String path18 = "Config.Mail.Authentication";
		this.getConfig().addDefault(path18, "true");
		String path19 = "Config.Mail.STARTTLS";
		this.getConfig().addDefault(path19, "true");

		// Both options must be set before saveConfig, or the header and the defaults would stay in
		// memory and not reach the file.
		this.getConfig().options().copyHeader(true);
		this.getConfig().options().copyDefaults(true);

		saveConfig();

	}
	
	/**
	 * Writes two console commands, one per line; %cmdsender is replaced with the registering
	 * player's name when they run. FileWriter overwrites, and the second line has no trailing line
	 * break. Called after loadConfig in onEnable, whose saveConfig writes into the same plugin
	 * folder.
	 */
	public void loadCommandsList() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter("plugins/BurningBoardBridge/commands.yml"));
            out.write("pex user %cmdsender group set Builder");
            out.newLine();
            out.write("give %cmdsender 1 32");
            out.close();
        } catch (IOException e) {
        	// A write failure is only printed; the plugin keeps running, and a later registration
        	// then hits an IOException when reading the file.
        	System.out.println(e);
        }
	}

	private void RegisterEvent() {
		this.pje = new PlayerJoinEvent(this);
	}

	/**
	 * Index of the next commands.yml line to run. It is static, so every call shares it; the loop
	 * in onCommand advances it and sets it back to 0 when done.
	 */
	public static int currentLine = 0;
	
	/**
	 * Returns false only when the command is neither profile nor unlock run by a holder of
	 * bbbridge.unlock; every branch under unlock returns true, since the argument counts below
	 * cover every length.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
		// The player's name is used as the forum username, so console senders cannot register.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This command can only be used by a player.");
			return true;
		}
		Player player = (Player) sender;
		
		// Read on every call, so changes to config.yml apply after a config reload without
		// restarting; the values are fetched before the command name is even checked.
		String dbhost = this.getConfig().getString("Config.Database.WBB Database Host");
		String dbname = this.getConfig().getString("Config.Database.WBB Database Name");
		String dbuser = this.getConfig().getString("Config.Database.WBB Database User");
		String dbpass = this.getConfig().getString("Config.Database.WBB Database Password");
		String wcfins = this.getConfig().getString("Config.Database.WCF Installation Number");
		String servna = this.getConfig().getString("Config.Server.Name");
		String mailre = this.getConfig().getString("Config.Register.Send Register Mail");
	    String mailad = this.getConfig().getString("Config.Register.Sender Mail");
    	String usrtit = this.getConfig().getString("Config.Register.Forum User Title");
    	String usrrnk = this.getConfig().getString("Config.Register.Forum User Rank ID");
	    	
	    //Command: /profile
		if (cmd.getName().equalsIgnoreCase("profile")) {
			// Placeholder reply only; no database access happens for this command.
			player.sendMessage(ChatColor.GRAY + "Coming soon ... ;)");
			return true;
		}
		
		//Command: /unlock
		else if ((cmd.getName().equalsIgnoreCase("unlock")) && (player.hasPermission("bbbridge.unlock"))) {
			// No arguments: only reports whether the player is already registered. Unlike the
			// registering branches it does not call Class.forName first, so it depends on
			// DriverManager already knowing the MySQL driver.
			if (args.length < 1) {
				try {
					Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
					Statement stmt = con.createStatement();
					// Table name is built from the installation number; with the default "1" it is
					// wcf1_user.
					ResultSet sql1 = stmt.executeQuery("Select username from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");

					// Any matching row counts as registered; the row's contents are not inspected.
					if (sql1.next()) {
						player.sendMessage(ChatColor.GRAY + "A database entry with your name was found. You're already registered.");
					} 
					else {
						player.sendMessage(ChatColor.RED + "There was no database entry with your name. You're not registered yet!");
					}

					sql1.close();
					stmt.close();
					con.close();

				} catch (Exception e) {
					// Connection or query failures are only logged; the player gets no message.
					System.out.println(player.getName() + ": [/unlock] - " + e);
				}

				return true;
		}
		
		else if (args.length == 1) {
			// One argument: the mail address, with a password generated here.
			try {
				// Loads the MySQL driver class so DriverManager can resolve the jdbc:mysql URL.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
				Statement stmt = con.createStatement();
				ResultSet sql1 = stmt.executeQuery("Select username from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
				
				// A name that already has a row is refused, so each player can register once.
				if(sql1.next()){
					player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
					sql1.close();
					stmt.close();
					con.close();
				}
				else{
						SecureRandom random = new SecureRandom();
						// A random 40-bit value, 0 to 2^40-1, written in base 30 with digits 0-9
						// and a-t. Since 30^8 is about 6.56e11 and 2^40 about 1.10e12, the result
						// is at most 9 characters, and fewer when the value is small.
						String pwraw = new BigInteger(40, random).toString(30);
						String saltraw = player.getName() + args[0];
						String mail = args[0];
						String username = player.getName();
						// Unix time in seconds, used for registrationDate and all three board
						// timestamps.
						long timestamp = System.currentTimeMillis() / 1000L;
						MessageDigest md = null;
						try {
							// digest() resets the MessageDigest after each call, so one instance
							// serves all four hashes in turn.
							md = MessageDigest.getInstance("SHA-1");
							byte byteData[] = md.digest(saltraw.getBytes());
							Formatter formatter = new Formatter();
							for (byte b: byteData)
							{
								// %02x writes two lowercase hex digits per byte, and a negative
								// byte prints unsigned (byte -1 gives "ff"), so the 20-byte SHA-1
								// result becomes 40 characters.
								formatter.format("%02x", b);
							}
							String salt = formatter.toString();
							System.out.println(salt);
							// The stored password is SHA-1(salt + SHA-1(salt + SHA-1(password))),
							// each step in hex; this line is the innermost hash of the plain
							// password.
							byte byteData1[] = md.digest(pwraw.getBytes());
							Formatter formatter1 = new Formatter();
							for (byte b: byteData1)
							{
								formatter1.format("%02x", b);
							}
							String pw1 = formatter1.toString();
					        // 40-character salt plus 40-character hash gives an 80-character input
					        // for the next round.
					        String hash1 = (salt + pw1);
							byte byteData2[] = md.digest(hash1.getBytes());
							Formatter formatter2 = new Formatter();
							for (byte b: byteData2)
							{
								formatter2.format("%02x", b);
							}
							String pw2 = formatter2.toString();
					        String hash2 = (salt + pw2);
							byte byteData3[] = md.digest(hash2.getBytes());
							Formatter formatter3 = new Formatter();
							for (byte b: byteData3)
							{
								formatter3.format("%02x", b);
							}
							String pw = formatter3.toString();
								
							// User fields go through placeholders; languageID and the two
							// signature flags are fixed at '1'.
							String sql2 = "INSERT INTO wcf" + wcfins + "_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');";
							// With auto-commit off, the user row, both group rows and the board
							// row commit together, and the SQLException handler can roll all of
							// them back.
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
								
	        			    // Reads back the userID the database assigned to the new row; the
	        			    // uncommitted insert is visible because the same connection is used.
	        			    ResultSet sql3 = stmt.executeQuery("Select * from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
	        			    // The result of next() is not checked; the row was inserted just above
	        			    // on this connection.
	        			    sql3.next();
	        			    String userid = sql3.getString("userID");
	    				    // Group IDs 3 and 1 are fixed values for every new user.
	    				    String sql4 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '3');";
	        			    String sql5 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '1');";
	    				    // Board table name, e.g. wbb1_1_user for installation number "1".
	    				    String sql6 = "INSERT INTO wbb1_" + wcfins + "_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES ('" + userid + "', '" + timestamp + "', '" + timestamp + "', '" + timestamp + "');";
	    				    stmt.executeUpdate(sql4);
	    				    stmt.executeUpdate(sql5);
	    				    stmt.executeUpdate(sql6);
	    				    // Only after this commit are the new rows visible to the forum.
	    				    con.commit();
	    				    
							player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
							// Unless the mail is sent below, this chat line is the only place the
							// plain password appears; only the hash is stored.
							player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);
							
							sql1.close();
	    					sql3.close();
							stmt.close();
							con.close();
							
					        // Runs after the commit, so the commands run even if mailing later
					        // fails.
					        try {
					            String path = "plugins/BurningBoardBridge/commands.yml";
								LineNumberReader lnr = new LineNumberReader(new FileReader(new File(path)));
					            // Skipping to the end makes getLineNumber count the line breaks:
					            // the default two-line file has one break, so lastLine is 1 and
					            // the loop runs twice, for currentLine 0 and 1.
					            lnr.skip(Long.MAX_VALUE);
					            int lastLine = lnr.getLineNumber();
					            lnr.close();
					            while (currentLine!=lastLine+1) {
					                // Reopens the file each pass and skips currentLine lines to
					                // reach the next one.
					                FileInputStream fs= new FileInputStream(path);
					                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
					                for(int i = 0; i < currentLine; i++){
					                    br.readLine();
					                }
					                String line = br.readLine();
					                br.close();
					                // A trailing line break leaves no further line to run
					                if (line == null) {
					                    break;
					                }
					                // Replaces every %cmdsender in the line with the player's
					                // name.
					                line = line.replaceAll("%cmdsender", player.getName());
					                // Runs as the console sender, so the command is not limited by
					                // the player's own permissions.
					                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), line);
					                currentLine++;
					            }
					            // Reset so the next registration starts again from the first line.
					            currentLine = 0;
					        } catch (IOException e) {
					             System.err.println(e);
					        }
					        
						    if (mailre.compareTo("yes") == 0) {
								String mailserv = this.getConfig().getString("Config.Mail.SMTP Server");
		        			    // A non-numeric port throws NumberFormatException, which only the
		        			    // outermost catch handles.
		        			    int mailport = Integer.parseInt(this.getConfig().getString("Config.Mail.Port"));
		        			    String mailuser = this.getConfig().getString("Config.Mail.User");
		        			    String mailpass = this.getConfig().getString("Config.Mail.Password");
		        			    String mailauth = this.getConfig().getString("Config.Mail.Authentication");
		        			    String mailstls = this.getConfig().getString("Config.Mail.STARTTLS");
		        			    String boardurl = this.getConfig().getString("Config.Server.Board URL");
							    Properties props = new Properties();
							    // Both values are passed as the config strings, e.g. "true".
							    props.put("mail.smtp.auth", mailauth);
							    props.put("mail.smtp.starttls.enable",mailstls);
							    Session session = Session.getInstance(props);
							    try { 
						            Transport transport = session.getTransport("smtp");
						            // Server and port go to connect rather than into the session
						            // properties.
						            transport.connect(mailserv, mailport, mailuser, mailpass);
						
						            // A malformed address throws an AddressException, which is a
						            // MessagingException and is caught below.
						            Address[] addresses = InternetAddress.parse(mail);
						            Address[] replyadr = InternetAddress.parse(mailad);
						            Message message = new MimeMessage(session);
						            // Sender is the SMTP user, shown with the server name; replies
						            // go to the configured sender mail.
						            message.setFrom(new InternetAddress(mailuser, servna));
						            message.setReplyTo(replyadr);
						            message.setRecipients(Message.RecipientType.TO, addresses);
						            message.setSubject("[" + servna +"] Welcome to " + servna +", " + username + "!");
						            // The HTML body repeats the plain password along with the
						            // username, mail and board URL.
						            message.setContent("<h1>Welcome to " + servna +", '" + username + "'</h1></br>&nbsp;" +
						            		"Thank you for registering on " + servna +"!</br>&nbsp;Based on, you find your login information for the board:" +
						            		"</br></br>&nbsp;&nbsp;Username: " + username + "</br></br>&nbsp;&nbsp;eMail Address: " + mail + "" +
						            		"</br></br>&nbsp;&nbsp;Password: " + pwraw + "</br></br>&nbsp;&nbsp;URL: " + boardurl + "</br></br>&nbsp;&nbsp;Our eMail Address: " + mailad +
						            		"</br></br>&nbsp;The server management wishes you much fun ;)</br></br>&nbsp;" +
						            		"With friendly greetings,</br>&nbsp;Your Server Team." +
						            		"</br></br></br>BurningBoard Bridge by ExampleDev.", "text/html");
						            transport.sendMessage(message, addresses);
						            System.out.println("[BurningBoard Bridge] Unlock - Sended [" + username + " (" + mail + ") registered] eMail!");
						            transport.close();
						            // Every mail outcome, sent or failed, ends the command with
						            // true.
						            return true;
							    } catch (NoSuchProviderException e) {
							        e.printStackTrace();
							        return true;
							    } catch (MessagingException e) {
							        e.printStackTrace();
							        return true;
							    }
						    }
						    else {
						    	return true;
						    }
	        			}
						catch (NoSuchAlgorithmException e) {
							// Goes only to the console, with a chat color code in the text; the
							// player sees nothing, and control falls through to the return at the
							// end of this branch.
							System.out.println(ChatColor.RED + "When encrypting the password, an error has occurred. Please contact the server managment.");
						}
						catch (SQLException e) {
							// Rolls back any rows this attempt inserted, since auto-commit was
							// turned off before the first insert.
							player.sendMessage(ChatColor.RED + "Your forum account could not be created. Please contact the server management.");
							System.out.println(player.getName() + ": [/unlock] - " + e);
							con.rollback();
							con.close();
						}
				}					
			} catch (Exception e) {
				// Catches anything not handled above, including driver loading, the port parse and
				// failures inside the rollback handler.
				System.out.println(player.getName() + ": [/unlock] - " + e);
			}

			return true;
		}
		
		else if (args.length == 2) {
			// Two arguments: the mail and a password chosen by the player; otherwise the same
			// steps as the one-argument branch.
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				Connection con = DriverManager.getConnection("jdbc:mysql://" + dbhost + "/" + dbname, dbuser, dbpass);
				Statement stmt = con.createStatement();
				ResultSet sql1 = stmt.executeQuery("Select username from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
				
				if(sql1.next()){
					player.sendMessage(ChatColor.RED + "A database entry with your name was found. You're already registered.");
					sql1.close();
					stmt.close();
					con.close();
				}
				else{
						// Taken as typed; Bukkit splits arguments on spaces, so the password
						// cannot contain one.
						String pwraw = args[1];
						String saltraw = player.getName() + args[0];
						String mail = args[0];
						String username = player.getName();
						long timestamp = System.currentTimeMillis() / 1000L;
						MessageDigest md = null;
						try {
							md = MessageDigest.getInstance("SHA-1");
							// Same salt and triple SHA-1 scheme as the one-argument branch, so
							// both paths store hashes the forum checks the same way.
							byte byteData[] = md.digest(saltraw.getBytes());
							Formatter formatter = new Formatter();
							for (byte b: byteData)
							{
								formatter.format("%02x", b);
							}
							String salt = formatter.toString();
							System.out.println(salt);
							byte byteData1[] = md.digest(pwraw.getBytes());
							Formatter formatter1 = new Formatter();
							for (byte b: byteData1)
							{
								formatter1.format("%02x", b);
							}
							String pw1 = formatter1.toString();
					        String hash1 = (salt + pw1);
							byte byteData2[] = md.digest(hash1.getBytes());
							Formatter formatter2 = new Formatter();
							for (byte b: byteData2)
							{
								formatter2.format("%02x", b);
							}
							String pw2 = formatter2.toString();
					        String hash2 = (salt + pw2);
							byte byteData3[] = md.digest(hash2.getBytes());
							Formatter formatter3 = new Formatter();
							for (byte b: byteData3)
							{
								formatter3.format("%02x", b);
							}
							String pw = formatter3.toString();
								
							String sql2 = "INSERT INTO wcf" + wcfins + "_user (username, email, password, salt, languageID, registrationDate, rankID, userTitle, enableSignatureSmilies, enableSignatureBBCodes) VALUES (?, ?, ?, ?,  '1', ?, ?, ?, '1', '1');";
							// Same single transaction as above, covering the user, group and board
							// inserts.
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
								
	        			    ResultSet sql3 = stmt.executeQuery("Select * from wcf" + wcfins + "_user WHERE username = '" + player.getName() + "'");
	        			    sql3.next();
	        			    String userid = sql3.getString("userID");
	    				    String sql4 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '3');";
	        			    String sql5 = "INSERT INTO wcf" + wcfins + "_user_to_groups (userID, groupID) VALUES ('" + userid + "', '1');";
	    				    String sql6 = "INSERT INTO wbb1_" + wcfins + "_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime) VALUES ('" + userid + "', '" + timestamp + "', '" + timestamp + "', '" + timestamp + "');";
	    				    stmt.executeUpdate(sql4);
	    				    stmt.executeUpdate(sql5);
	    				    stmt.executeUpdate(sql6);	    					
	    				    con.commit();
							
	    				    player.sendMessage(ChatColor.GREEN + "Thank you for registering, you can now log in with your password in the forum.");
							player.sendMessage(ChatColor.GREEN + "Your password is: " + ChatColor.GRAY + pwraw);
							
							sql1.close();
	    					sql3.close();
							stmt.close();
							con.close();
							
					        try {
					            String path = "plugins/BurningBoardBridge/commands.yml";
								LineNumberReader lnr = new LineNumberReader(new FileReader(new File(path)));
					            lnr.skip(Long.MAX_VALUE);
					            int lastLine = lnr.getLineNumber();
					            lnr.close();
					            // Same line-by-line console command loop, sharing the static
					            // currentLine.
					            while (currentLine!=lastLine+1) {
					                FileInputStream fs= new FileInputStream(path);
					                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
					                for(int i = 0; i < currentLine; i++){
					                    br.readLine();
					                }
					                String line = br.readLine();
					                br.close();
					                // A trailing line break leaves no further line to run
					                if (line == null) {
					                    break;
					                }
					                line = line.replaceAll("%cmdsender", player.getName());
					                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), line);
					                currentLine++;
					            }
					            currentLine = 0;
					        } catch (IOException e) {
					             System.err.println(e);
					        }
					        
						    if (mailre.compareTo("yes") == 0) {
								String mailserv = this.getConfig().getString("Config.Mail.SMTP Server");
		        			    int mailport = Integer.parseInt(this.getConfig().getString("Config.Mail.Port"));
		        			    String mailuser = this.getConfig().getString("Config.Mail.User");
		        			    String mailpass = this.getConfig().getString("Config.Mail.Password");
		        			    String mailauth = this.getConfig().getString("Config.Mail.Authentication");
		        			    String mailstls = this.getConfig().getString("Config.Mail.STARTTLS");
		        			    String boardurl = this.getConfig().getString("Config.Server.Board URL");
							    Properties props = new Properties();
							    props.put("mail.smtp.auth", mailauth);
							    props.put("mail.smtp.starttls.enable",mailstls);
							    Session session = Session.getInstance(props);
							    try { 
						            Transport transport = session.getTransport("smtp");
						            transport.connect(mailserv, mailport, mailuser, mailpass);
						
						            Address[] addresses = InternetAddress.parse(mail);
						            Address[] replyadr = InternetAddress.parse(mailad);
						            Message message = new MimeMessage(session);
						            message.setFrom(new InternetAddress(mailuser, servna));
						            message.setReplyTo(replyadr);
						            message.setRecipients(Message.RecipientType.TO, addresses);
						            message.setSubject("[" + servna +"] Welcome to " + servna +", " + username + "!");
						            message.setContent("<h1>Welcome to " + servna +", '" + username + "'</h1></br>&nbsp;" +
						            		"Thank you for registering on " + servna +"!</br>&nbsp;Based on, you find your login information for the board:" +
						            		"</br></br>&nbsp;&nbsp;Username: " + username + "</br></br>&nbsp;&nbsp;eMail Address: " + mail + "" +
						            		"</br></br>&nbsp;&nbsp;Password: " + pwraw + "</br></br>&nbsp;&nbsp;URL: " + boardurl + "</br></br>&nbsp;&nbsp;Our eMail Address: " + mailad +
						            		"</br></br>&nbsp;The server management wishes you much fun ;)</br></br>&nbsp;" +
						            		"With friendly greetings,</br>&nbsp;Your Server Team." +
						            		"</br></br></br>BurningBoard Bridge by ExampleDev.", "text/html");
						            transport.sendMessage(message, addresses);
						            System.out.println("[BurningBoard Bridge] Unlock - Sended [" + username + " (" + mail + ") registered] eMail!");
						            transport.close();
						            return true;
							    } catch (NoSuchProviderException e) {
							        // Here mail errors are printed as messages, not stack traces;
							        // the account is already committed either way.
							        System.out.println(e);
							        return true;
							    } catch (MessagingException e) {
							        System.out.println(e);
							        return true;
							    }
						    }
						    else {
						    	return true;
						    }
	        			}
						catch (NoSuchAlgorithmException e) {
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
		
		else if (args.length > 2) {
			// More than two arguments is rejected before any database access.
			player.sendMessage(ChatColor.RED + "Too much arguments. Please use: /unlock <email> <password>");
			return true;
		}
		
		}
		
		// Tells Bukkit the command was not handled, e.g. unlock without the bbbridge.unlock
		// permission.
		return false;
	}
}
