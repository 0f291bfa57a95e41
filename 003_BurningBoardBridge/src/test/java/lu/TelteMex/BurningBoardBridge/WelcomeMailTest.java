/*
 * Tests that registering through /unlock sends a welcome mail only when Send Register Mail is yes.
 * Each test starts a GreenMail SMTP server on the ServerSetupTest SMTP port, 3025, which matches
 * the config's Port, and stops it afterwards. Part enables the plug-in with the filled config, and
 * console lines make players join with the unlock permission and register.
 */
package lu.TelteMex.BurningBoardBridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** The welcome mail of part 003, sent to a GreenMail SMTP server on localhost. */
class WelcomeMailTest {
	/**
	 * The %s is filled with yes or no by formatted; it stays quoted so YAML keeps it a string
	 * rather than a boolean.
	 */
	static final String CONFIG = """
			  Server:
			    Name: Testcraft
			    Board URL: http://forum.example.net
			  Register:
			    Send Register Mail: '%s'
			    Sender Mail: team@example.net
			  Mail:
			    SMTP Server: localhost
			    Port: '3025'
			    User: mailer@example.net
			    Password: mailpass
			""";

	GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);

	@BeforeEach
	void start() {
		// The login and password equal the config's Mail User and Password, so the plug-in can
		// authenticate against this server.
		smtp.setUser("mailer@example.net", "mailer@example.net", "mailpass");
		smtp.start();
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	@Test
	void registrationWithSendRegisterMailYesSendsTheWelcomeMail() throws Exception {
		try (Part part = new Part(CONFIG.formatted("yes"))) {
			List<String> commands = List.of("Steve /unlock steve@example.net", "Alex /unlock alex@example.net s3cret");
			// sent is the number of mails expected so far: the second command waits for two
			// messages and reads index 1, the newest.
			for (int sent = 1; sent <= commands.size(); sent++) {
				String command = commands.get(sent - 1);
				String player = command.substring(0, command.indexOf(' '));
				// Splitting the second command gives the player, /unlock, the address and the
				// password, so index 2 is the address.
				String email = command.split(" ")[2];
				part.console("join " + player + " bbbridge.unlock");
				// The password the player is told is generated for the first command and taken as
				// given for the second; the mail body must contain the same one.
				Matcher told = Pattern.compile("Your password is: §7(\\S+)").matcher(part.console(command));
				assertTrue(told.find());
				assertTrue(smtp.waitForIncomingEmail(5000, sent));
				MimeMessage mail = smtp.getReceivedMessages()[sent - 1];
				assertArrayEquals(new Address[] {new InternetAddress(email)}, mail.getAllRecipients());
				// From carries the SMTP user with the server Name as display name, while replies
				// go to the Sender Mail.
				assertArrayEquals(new Address[] {new InternetAddress("mailer@example.net", "Testcraft")}, mail.getFrom());
				assertArrayEquals(new Address[] {new InternetAddress("team@example.net")}, mail.getReplyTo());
				assertEquals("[Testcraft] Welcome to Testcraft, " + player + "!", mail.getSubject());
				assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
				String body = (String) mail.getContent();
				for (String line : List.of("Username: " + player, "eMail Address: " + email, "Password: " + told.group(1),
						"URL: http://forum.example.net")) {
					assertTrue(body.contains(line), body);
				}
			}
			// After both registrations exactly two mails have arrived, so none was sent twice.
			assertEquals(2, smtp.getReceivedMessages().length);
		}
	}

	@Test
	void registrationWithSendRegisterMailNoSendsNone() throws Exception {
		try (Part part = new Part(CONFIG.formatted("no"))) {
			part.console("join Steve bbbridge.unlock", "Steve /unlock steve@example.net", "join Alex bbbridge.unlock",
					"Alex /unlock alex@example.net s3cret");
			// Both accounts are still created without a mail; query returns the count as the
			// string "2".
			assertEquals(List.of("2"), Part.query("SELECT COUNT(*) FROM wcf1_user"));
			assertEquals(0, smtp.getReceivedMessages().length);
		}
	}
}
