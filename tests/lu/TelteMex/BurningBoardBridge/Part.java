package lu.TelteMex.BurningBoardBridge;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;

/**
 * Test helper: the part as the Bukkit stand-in loads it by its plugin.yml, in the server folder target/server, with a
 * config.yml that points at the forum database of stubs/forum-db.sh, whose tables are emptied first.
 */
class Part implements AutoCloseable {
	static final File FOLDER = new File("plugins/BurningBoardBridge");
	static final String DATABASE = """
			Config:
			  Database:
			    WBB Database Name: wbb
			    WBB Database User: bbbridge
			    WBB Database Password: bbbridge
			""";

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	/** Enables the part with config.yml holding the database entries and the given further sections. */
	Part(String config) throws Exception {
		if (FOLDER.exists()) {
			try (Stream<Path> files = Files.walk(FOLDER.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		FOLDER.mkdirs();
		Files.writeString(new File(FOLDER, "config.yml").toPath(), DATABASE + config);
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			for (String table : List.of("wcf1_user", "wcf1_user_to_groups", "wbb1_1_user")) {
				stmt.executeUpdate("TRUNCATE " + table);
			}
		}
		System.setOut(new PrintStream(out, true, UTF_8));
		restart();
	}

	/** Loads and enables the part on a new server, as a server start does. */
	void restart() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new Server();
		server.load(Part.class.getResource("/plugin.yml"), Part.class.getClassLoader());
	}

	/** Runs the console lines; gives all that was printed since the last look. */
	String console(String... lines) throws Exception {
		for (String line : lines) {
			server.console(line);
		}
		String text = out.toString(UTF_8);
		out.reset();
		return text;
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost/wbb", "bbbridge", "bbbridge");
	}

	/** The rows that the query finds, each its columns joined by spaces. */
	static List<String> query(String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection con = connect(); PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getString(i));
				}
				rows.add(String.join(" ", columns));
			}
		}
		return rows;
	}

	@Override
	public void close() {
		System.setOut(stdout);
	}
}
