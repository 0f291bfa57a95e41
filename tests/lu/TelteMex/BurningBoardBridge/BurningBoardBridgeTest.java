/*
 * Tests the plug-in end to end: before each test a new Part clears the data folder, writes
 * config.yml from DATABASE plus CONFIG, truncates the forum tables and loads the plug-in, and
 * afterwards close restores standard output. Tests send console lines and compare the captured
 * output, the written config.yml and commands.yml, and forum rows read back through Part.query.
 * sha1, user and rowCounts turn that database state into strings that one assertEquals can
 * compare. Tests tagged commands check the commands.yml list.
 */
package lu.TelteMex.BurningBoardBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The jobs of the plug-in, run in each part through the Bukkit stand-in and the forum database. */
class BurningBoardBridgeTest {
	/**
	 * The join message lists every colour code from 0 to f, so the join test sees each one
	 * converted. Server and Register set only some keys, so the enable test can tell which values
	 * came from the file and which from the defaults.
	 */
	static final String CONFIG = """
			  Messages:
			    Join Message: '&0&1&2&3&4&5&6&7&8&9&a&b&c&d&e&f%player (%status) %servername'
			  Server:
			    Name: Testcraft
			  Register:
			    Forum User Title: Tester
			    Forum User Rank ID: '7'
			""";

	Part part;

	@BeforeEach
	void enable() throws Exception {
		part = new Part(CONFIG);
	}

	@AfterEach
	void close() {
		part.close();
	}

	static String sha1(String text) throws Exception {
		// Hashes the text's bytes in the platform charset and gives lowercase hex, the form in
		// which salt and password are stored.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
	}

	/** The user's row: email, title, rank, salt and password hash, and its groups and board rows. */
	static String user(String name) throws Exception {
		List<String> rows = Part.query("SELECT userID, email, userTitle, rankID, salt, password FROM wcf1_user WHERE username = ?", name);
		assertEquals(1, rows.size(), "rows of " + name);
		// query joins columns with spaces, so the id is the first word and the rest starts after
		// it; the result reads like "email Tester 7 salt hash groups [1, 3] board [1]".
		String id = rows.get(0).split(" ")[0];
		return rows.get(0).substring(id.length() + 1)
				+ " groups " + Part.query("SELECT groupID FROM wcf1_user_to_groups WHERE userID = ? ORDER BY groupID", id)
				+ " board " + Part.query("SELECT COUNT(*) FROM wbb1_1_user WHERE userID = ? AND boardLastVisitTime > 0", id);
	}

	/** The numbers of rows in the user, group and board tables, as one row. */
	static List<String> rowCounts() throws Exception {
		// Scalar subqueries give a single row of three counts, so "1 2 1" means one user, two
		// group rows and one board row.
		return Part.query("SELECT (SELECT COUNT(*) FROM wcf1_user), "
				+ "(SELECT COUNT(*) FROM wcf1_user_to_groups), (SELECT COUNT(*) FROM wbb1_1_user)");
	}

	@Test
	@SuppressWarnings("unchecked")
	void enableWritesHeaderAndEveryDefaultAndKeepsTheValuesInTheFile() throws Exception {
		// The first console call collects what enabling printed, including the banner.
		assertTrue(part.console().contains("[BurningBoard Bridge] by "));
		String text = Files.readString(new File(Part.FOLDER, "config.yml").toPath());
		// The header comes first as comment lines; the parsed values show that the keys set in
		// CONFIG are kept and every missing one gets its default, so Server holds the file's Name
		// beside the default Board URL.
		assertTrue(text.startsWith("# Please use a Database with a passwort protection! For more Informations"), text);
		Map<String, Map<String, Map<String, Object>>> config = new Yaml().load(text);
		assertEquals(Map.of("WBB Database Host", "localhost", "WBB Database Name", "wbb", "WBB Database User", "bbbridge",
				"WBB Database Password", "bbbridge", "WCF Installation Number", "1"), config.get("Config").get("Database"));
		assertEquals(Map.of("Join Message", "&0&1&2&3&4&5&6&7&8&9&a&b&c&d&e&f%player (%status) %servername"),
				config.get("Config").get("Messages"));
		assertEquals(Map.of("Name", "Testcraft", "Board URL", "http://example.net"), config.get("Config").get("Server"));
		assertEquals(Map.of("Send Register Mail", "no", "Sender Mail", "support@example.net", "Forum User Title", "Tester",
				"Forum User Rank ID", "7"), config.get("Config").get("Register"));
		assertEquals(Map.of("SMTP Server", "smtp.example.net", "Port", "587", "User", "support@example.net",
				"Password", "abcd1234", "Authentication", "true", "STARTTLS", "true"), config.get("Config").get("Mail"));
	}

	@Test
	void disablePrintsTheBanner() throws Exception {
		// Draining the enable output first lets the next call see only what the disable printed.
		part.console();
		part.server.stop();
		assertTrue(part.console().startsWith("[BurningBoard Bridge] by "));
	}

	@Test
	void joinShowsTheColouredMessageWithNewcomerThenUnlocked() throws Exception {
		part.console();
		// Each &x of the join message becomes the section sign and that character; the status is
		// red Newcomer before the account exists and green Unlocked after. trim drops the newline
		// of println.
		String colours = "§0§1§2§3§4§5§6§7§8§9§a§b§c§d§e§f";
		assertEquals(colours + "Steve (§cNewcomer) Testcraft", part.console("join Steve bbbridge.unlock").trim());
		part.console("Steve /unlock steve@example.net");
		assertEquals(colours + "Steve (§aUnlocked) Testcraft", part.console("join Steve").trim());
	}

	@Test
	void unlockTellsWhetherTheForumHasTheAccount() throws Exception {
		part.console("join Steve bbbridge.unlock");
		// With no arguments /unlock only reports whether the row exists: red when missing, grey
		// when found.
		assertEquals("[to Steve] §cThere was no database entry with your name. You're not registered yet!",
				part.console("Steve /unlock").trim());
		part.console("Steve /unlock steve@example.net");
		assertEquals("[to Steve] §7A database entry with your name was found. You're already registered.",
				part.console("Steve /unlock").trim());
	}

	@Test
	void unlockWithEmailCreatesTheAccountWithTheToldPassword() throws Exception {
		String said = part.console("join Steve bbbridge.unlock", "Steve /unlock steve@example.net");
		assertTrue(said.contains("[to Steve] §aThank you for registering, you can now log in with your password in the forum."), said);
		Matcher told = Pattern.compile("\\[to Steve\\] §aYour password is: §7(\\S+)").matcher(said);
		assertTrue(told.find(), said);
		// The salt is the SHA-1 of name and email joined without a separator; the stored hash is
		// three nested SHA-1 rounds over the salt and password. A registration also gives groups 1
		// and 3 and one board row with a visit time.
		String salt = sha1("Steve" + "steve@example.net");
		String hash = sha1(salt + sha1(salt + sha1(told.group(1))));
		assertEquals("steve@example.net Tester 7 " + salt + " " + hash + " groups [1, 3] board [1]", user("Steve"));
	}

	@Test
	void unlockWithEmailAndPasswordStoresTheForumsSaltedHash() throws Exception {
		String said = part.console("join Alex bbbridge.unlock", "Alex /unlock alex@example.net s3cret");
		// A password given as second argument is told back unchanged and hashed the same way.
		assertTrue(said.contains("[to Alex] §aYour password is: §7s3cret"), said);
		String salt = sha1("Alexalex@example.net");
		assertEquals("alex@example.net Tester 7 " + salt + " " + sha1(salt + sha1(salt + sha1("s3cret")))
				+ " groups [1, 3] board [1]", user("Alex"));
	}

	@Test
	void unlockByARegisteredPlayerIsRefusedAndWritesNothing() throws Exception {
		part.console("join Steve bbbridge.unlock", "Steve /unlock steve@example.net");
		String before = user("Steve");
		for (String command : List.of("Steve /unlock other@example.net", "Steve /unlock other@example.net pw")) {
			// Either form of a repeated /unlock is refused in red.
			assertEquals("[to Steve] §cA database entry with your name was found. You're already registered.",
					part.console(command).trim());
		}
		assertEquals(before, user("Steve"));
		// No second user, group or board rows were added.
		assertEquals(List.of("1 2 1"), rowCounts());
	}

	@Test
	void unlockThatFailsPartwayTellsThePlayerAndWritesNothing() throws Exception {
		try (Connection con = Part.connect(); Statement stmt = con.createStatement()) {
			// the first group rows of the users 1 and 2 are taken, so both registrations fail at their group insert
			stmt.executeUpdate("INSERT INTO wcf1_user_to_groups VALUES (1, 3), (2, 3)");
		}
		for (String command : List.of("Steve /unlock steve@example.net", "Alex /unlock alex@example.net pw")) {
			String player = command.substring(0, command.indexOf(' '));
			String said = part.console("join " + player + " bbbridge.unlock", command);
			assertTrue(said.contains("[to " + player + "] §cYour forum account could not be created. Please contact the server management."), said);
		}
		// The only rows left are the two inserted above, so the user row written before the
		// failing group insert was not kept.
		assertEquals(List.of("0 2 0"), rowCounts());
	}

	@Test
	void unlockWithThreeArgumentsTellsTheUsage() throws Exception {
		part.console("join Steve bbbridge.unlock");
		// Three arguments get the plug-in's own usage message.
		assertEquals("[to Steve] §cToo much arguments. Please use: /unlock <email> <password>",
				part.console("Steve /unlock a b c").trim());
	}

	@Test
	void unlockWithoutThePermissionIsNotRunAndTheServerShowsTheUsage() throws Exception {
		part.console("join Bob");
		// Without bbbridge.unlock the command is not run; the server prints the plugin.yml usage
		// because the command returned false, and no user is written.
		assertEquals("/unlock [<email> [<password>]]", part.console("Bob /unlock bob@example.net").trim());
		assertEquals(List.of(), Part.query("SELECT username FROM wcf1_user"));
	}

	@Test
	void profileAnswersComingSoon() throws Exception {
		part.console("join Steve");
		// The player joined without permissions, so /profile needs none.
		assertEquals("[to Steve] §7Coming soon ... ;)", part.console("Steve /profile").trim());
	}

	@Test
	@Tag("commands")
	void enableWritesCommandsListWhenMissingAndKeepsIt() throws Exception {
		File commands = new File(Part.FOLDER, "commands.yml");
		// On first enable the list holds two lines with no final newline.
		assertEquals("pex user %cmdsender group set Builder\ngive %cmdsender 1 32", Files.readString(commands.toPath()));
		Files.writeString(commands.toPath(), "say hello %cmdsender\n");
		// restart disables the plug-in and loads it on a new server, which must leave the edited
		// file as written.
		part.restart();
		assertEquals("say hello %cmdsender\n", Files.readString(commands.toPath()));
	}

	@Test
	@Tag("commands")
	void registrationRunsEachLineOfTheCommandsListForThePlayer() throws Exception {
		for (String command : List.of("Steve /unlock steve@example.net", "Alex /unlock alex@example.net pw")) {
			String player = command.substring(0, command.indexOf(' '));
			part.console("join " + player + " bbbridge.unlock");
			String said = part.console(command);
			// Each line is dispatched with %cmdsender replaced by the player's name; the server
			// prints it after "[dispatch] ".
			assertTrue(said.contains("[dispatch] pex user " + player + " group set Builder\n"), said);
			assertTrue(said.contains("[dispatch] give " + player + " 1 32\n"), said);
		}
	}
}
