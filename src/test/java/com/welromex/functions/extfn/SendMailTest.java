/*
 * Tests the saxon:send-mail extension function against a GreenMail SMTP server started on a free
 * loopback port. One authenticated send with a cc and an attachment is checked field by field in
 * the messages the server received. Three calls that must fail are then checked for their error
 * codes, and must deliver nothing. Two more sends cover a bracketed address with numeric content
 * and the html option, and the server is stopped in the finally block whatever the outcome.
 */
package com.welromex.functions.extfn;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.sf.saxon.trans.XPathException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * saxon:send-mail, sending to an SMTP server started on this machine.
 */
public class SendMailTest {

    /**
     * Port 0 makes the system choose a free port; the socket is closed before returning so
     * GreenMail can bind to it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void sendMail() throws Exception {
        int port = freePort();
        // Listens only on the loopback address and speaks SMTP only.
        GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Registers the account used for login, so the right password is accepted and a wrong one
        // fails.
        server.setUser("alice@example.com", "alice", "secret");
        server.start();
        try {
            String options = "map{'smtp-server': '127.0.0.1', 'port': " + port + ", 'to': ('bob@example.com', 'Carol Doe <carol@example.com>'),"
                    + " 'cc': 'dan@example.com', 'from': 'alice@example.com', 'realname': 'Alice',"
                    + " 'username': 'alice', 'password': 'secret'}";
            // The fourth argument describes one attachment by file name and string content; the
            // call returns true when the mail is sent.
            assertEquals("true", VendorFunctionsTest.eval("saxon:send-mail(" + options + ", 'Greetings', 'Hello Bob',"
                    + " map{'setFilename': 'note.txt', 'stringContent': 'attached text'})"));
            MimeMessage[] received = server.getReceivedMessages();
            // The server keeps one copy per delivered address: two To recipients plus one Cc make
            // 3.
            assertEquals(3, received.length);
            // All copies carry the same content, so the first is enough for the checks.
            MimeMessage m = received[0];
            assertEquals("Greetings", m.getSubject());
            // The realname option is joined with the from address into a display-name address.
            assertEquals("Alice <alice@example.com>", m.getFrom()[0].toString());
            assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
            assertEquals("Carol Doe <carol@example.com>", m.getRecipients(Message.RecipientType.TO)[1].toString());
            assertEquals("dan@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
            // The content is multipart: part 0 holds the body text and part 1 the attachment.
            Multipart parts = (Multipart) m.getContent();
            assertEquals("Hello Bob", parts.getBodyPart(0).getContent().toString().trim());
            assertEquals("note.txt", parts.getBodyPart(1).getFileName());
            assertEquals("attached text", parts.getBodyPart(1).getContent().toString().trim());

            // Each call fails in one way: no to or from, a wrong password, and an option map
            // holding an unknown key.
            String[][] errors = {
                {"saxon:send-mail(map{'smtp-server': '127.0.0.1', 'port': " + port + "}, 's', 'b')", "SXJM0001"},
                {"saxon:send-mail(map{'smtp-server': '127.0.0.1', 'port': " + port + ", 'to': 'bob@example.com',"
                        + " 'from': 'alice@example.com', 'username': 'alice', 'password': 'wrong'}, 's', 'b')", "SXJM0002"},
                {"saxon:send-mail(map{'smtp-server': '127.0.0.1', 'port': " + port + ", 'to': 'bob@example.com',"
                        + " 'from': 'alice@example.com', 'username': 'alice', 'password': 'secret'}, 's', 'b', map{'x': 1})", "SXJE0051"},
            };
            for (String[] e : errors) {
                try {
                    // If the call returns, its result becomes the failure message.
                    fail(VendorFunctionsTest.eval(e[0]));
                } catch (XPathException err) {
                    assertEquals(e[0], e[1], err.getErrorCodeLocalPart());
                }
            }
            // The count is still 3, so none of the failing calls delivered a message.
            assertEquals(3, server.getReceivedMessages().length);

            // an address in angle brackets alone, and a number as the content
            assertEquals("true", VendorFunctionsTest.eval("saxon:send-mail(map{'smtp-server': '127.0.0.1', 'port': " + port
                    + ", 'to': '<bob@example.com>', 'from': 'alice@example.com', 'username': 'alice', 'password': 'secret'}, 's', 42)"));
            // Picks the message with subject s by scanning, without relying on the order of
            // received messages.
            for (MimeMessage r : server.getReceivedMessages()) {
                m = "s".equals(r.getSubject()) ? r : m;
            }
            // The angle brackets are stripped, leaving the bare address.
            assertEquals("bob@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
            // The number 42 given as content arrives as the text 42.
            assertEquals("42", ((Multipart) m.getContent()).getBodyPart(0).getContent().toString().trim());

            // the html option sends text content as HTML
            assertEquals("true", VendorFunctionsTest.eval("saxon:send-mail(map{'smtp-server': '127.0.0.1', 'port': " + port
                    + ", 'to': 'bob@example.com', 'from': 'alice@example.com', 'username': 'alice', 'password': 'secret',"
                    + " 'html': true()}, 'h', 'Hello <b>Bob</b>')"));
            // Same scan, now for the message with subject h.
            for (MimeMessage r : server.getReceivedMessages()) {
                m = "h".equals(r.getSubject()) ? r : m;
            }
            // With html set to true, the body part is sent as text/html rather than plain text.
            assertTrue(((Multipart) m.getContent()).getBodyPart(0).isMimeType("text/html"));
        } finally {
            server.stop();
        }
    }
}
