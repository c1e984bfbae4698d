package com.welromex.functions.extfn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Composes and sends one mail message over SMTP through javax.mail, on behalf of saxon:send-mail.
 * The SMTP host, port, user and other settings are the "mail.*" session properties given to the
 * constructor; when a password is given too, the session authenticates as "mail.smtp.user" with
 * it. The sender and recipients are set first, then any attachments are added, and
 * {@link #sendMail(String, String, boolean)} sends the message with the body as its first part.
 */
public class Mailer2 {

    private final Session session;
    private final MimeMessage message;
    private final Map<Message.RecipientType, List<InternetAddress>> recipients = new LinkedHashMap<>();
    private final List<BodyPart> attachments = new ArrayList<>();

    /**
     * Create a mailer
     *
     * @param props    the javax.mail session properties (mail.smtp.host, mail.smtp.port,
     *                 mail.smtp.user, mail.smtp.auth, ...)
     * @param password the password for mail.smtp.user, or null for no authentication
     */
    public Mailer2(Properties props, String password) {
        Authenticator authenticator = null;
        if (password != null) {
            String user = props.getProperty("mail.smtp.user");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        session = Session.getInstance(props, authenticator);
        message = new MimeMessage(session);
    }

    /**
     * Set the sender of the message
     *
     * @param from     the sender's address; if null, the session's default address (from the
     *                 mail.from or mail.user properties) is used
     * @param realName the sender's personal name, or null
     * @throws MessagingException           if the address is not valid
     * @throws UnsupportedEncodingException if the personal name cannot be encoded
     */
    public void setSender(String from, String realName) throws MessagingException, UnsupportedEncodingException {
        if (from == null) {
            message.setFrom();
        } else {
            InternetAddress address = new InternetAddress(from, true);
            if (realName != null) {
                address.setPersonal(realName, "UTF-8");
            }
            message.setFrom(address);
        }
    }

    /**
     * Add recipients of one kind; they are put on the message when it is sent
     *
     * @param type      TO, CC or BCC
     * @param addresses the addresses to add
     */
    public void addRecipients(Message.RecipientType type, InternetAddress[] addresses) {
        recipients.computeIfAbsent(type, t -> new ArrayList<>()).addAll(Arrays.asList(addresses));
    }

    /**
     * Add an attachment; attachments follow the body in the order they are added
     *
     * @param part the attachment
     */
    public void addBodyPart(BodyPart part) {
        attachments.add(part);
    }

    /**
     * Send the message. The content is sent as HTML if it is asked for, or if it starts (after
     * leading whitespace) with markup, as serialized nodes do, and as plain text otherwise; both in
     * UTF-8.
     *
     * @param subject the subject line
     * @param content the body of the message
     * @param html    true if the content is to be sent as HTML
     * @throws MessagingException if the message cannot be built or the SMTP server refuses it
     */
    public void sendMail(String subject, String content, boolean html) throws MessagingException {
        for (Map.Entry<Message.RecipientType, List<InternetAddress>> entry : recipients.entrySet()) {
            message.addRecipients(entry.getKey(), entry.getValue().toArray(new InternetAddress[0]));
        }
        message.setSubject(subject, "UTF-8");
        MimeBodyPart body = new MimeBodyPart();
        if (html || content.trim().startsWith("<")) {
            body.setText(content, "UTF-8", "html");
        } else {
            body.setText(content, "UTF-8");
        }
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(body);
        for (BodyPart part : attachments) {
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        message.setSentDate(new Date());
        Transport.send(message);
    }

}
