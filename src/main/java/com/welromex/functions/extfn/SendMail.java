package com.welromex.functions.extfn;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Class to implement the saxon:send-mail extension function
 */

public class SendMail extends SystemFunction {

    /**
     * Describes the option map passed as the first argument. Only "smtp-server" and "to" are
     * required. "cc" and "bcc" default to the empty sequence, "html" and "ssl" default to false,
     * and "port" defaults to 25.
     */
    public static OptionsParameter OPTION_DETAILS;

    static {
        OptionsParameter options = new OptionsParameter();
        options.addRequiredOption("smtp-server", SequenceType.SINGLE_STRING);
        options.addRequiredOption("to", SequenceType.STRING_SEQUENCE);
        options.addAllowedOption("cc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        options.addAllowedOption("bcc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        options.addAllowedOption("from", SequenceType.SINGLE_STRING);
        options.addAllowedOption("username", SequenceType.SINGLE_STRING);
        options.addAllowedOption("password", SequenceType.SINGLE_STRING);
        options.addAllowedOption("realname", SequenceType.SINGLE_STRING);
        options.addAllowedOption("html", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        options.addAllowedOption("ssl", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        options.addAllowedOption("port", SequenceType.SINGLE_INTEGER, new Int64Value(25));
        // A required option that is missing raises SXJM0001.
        options.setErrorCodeForAbsentValue("SXJM0001");
        // A string may be supplied for a typed option and is cast to that type, so a port given as
        // "587" is accepted as an integer.
        options.setAllowCastFromString(true);
        OPTION_DETAILS = options;
    }

    /**
     * Get the special properties of a subclass of SystemFunction. The default implementation
     * returns zero.
     *
     * <p>This method may be called at compile time to obtain properties of the function, when
     * generic properties such as "context-free", no-side-effects", etc aren't enough.</p>
     *
     * @param arguments the actual arguments of the function call (which are available for
     *                  inspection at compile time)
     * @return the value 0
     */
    @Override
    public int getSpecialProperties(Expression[] arguments) {
        return 0;
    }

	/**
	 * Function for use within SendMail. checks if the requested property stored in a string matches
     * the required type all within the EmailConfig element
	 * @param emailConfig the EmailConfig contents
	 * @param configElemName the sub element to fetch the value from
	 * @param defaultValue if not null, the message of the error thrown when the value is absent or
	 *                     invalid; if null, null is returned in that case
     * @param requiredType the type that the content of the element must match
     * @return the matching value
	 */
	private static GroundedValue<?> checkMailProperty(XPathContext context, MapItem emailConfig,
                                                      String configElemName, String defaultValue,
                                                      SequenceType requiredType) throws XPathException {
        // Every failure lands in the catch below. That includes the type mismatch thrown here and
        // the exception raised when the key is absent and seq is null. With a null defaultValue
        // the type mismatch is rethrown and any other failure gives a null result.
        try {
			Sequence<?> seq = emailConfig.get(new StringValue(configElemName));
			GroundedValue<?> val = seq.materialize();
            if (!requiredType.matches(val, context.getConfiguration().getTypeHierarchy())) {
				XPathException e =  new XPathException("saxon:send-mail error: Invalid type for email configuration option " + configElemName, "SXJM0001", context);
                throw e;
			}
			return val;

		} catch(Exception e) {
			if (defaultValue == null && e instanceof XPathException) {
				throw (XPathException) e;
			} else if (defaultValue == null) {
				return null;
			} else {
				// The SXJM0001 code from the type check is not kept. The new error carries only
				// the defaultValue text.
				throw new XPathException(defaultValue);
			}
		}

	}

    /**
     * Parse strings into an internet address
     * @param addrStr The string to be parsed
     * @return a parsed internet address
     * @throws XPathException if the input string cannot be parsed
     */
	private static InternetAddress parseInternetAddress(String addrStr, XPathContext context) throws XPathException {
		// The "Name <address>" form is split at "<". The name is trimmed (an empty name is not
		// used) and the closing ">" is dropped. Only the first two pieces are used.
		if(addrStr.contains("<")) {
			String [] splitStr = addrStr.split("<");
			String personalName = splitStr[0].trim().isEmpty() ? null : splitStr[0].trim();
			String emailAddr = splitStr[1].substring(0,splitStr[1].length()-1);
			try {
                // This constructor is declared to throw only for an unusable encoding, so no
                // syntax error is caught in this branch.
                return new InternetAddress(emailAddr,personalName);
            } catch (UnsupportedEncodingException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);

            }

		} else {
			try {
				return new InternetAddress(addrStr);
			} catch (AddressException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);
			}
		}
	}

	/**
	 * Create an array of recipient addresses
	 * @param seq the sequence to use
	 * @return an array of internet addresses representing recipients
	 */
	private static InternetAddress[] createRecipients(Sequence<?> seq, XPathContext context) throws XPathException {
		// Order is preserved, and an empty sequence gives an empty array. Any failure while
		// parsing an item, whatever its type, is reported as SXJM0002.
		SequenceIterator iter = seq.iterate();
		Item item;
		List<InternetAddress> recipient = new ArrayList<>();
		while ((item = iter.next()) != null) {
			try {
				recipient.add(parseInternetAddress(item.getStringValue(),context));
			} catch (Exception e) {
				throw new XPathException("sendMail Error:" + e.getMessage(),"SXJM0002",context);
			}
		}
		return recipient.toArray(new InternetAddress[0]);
	}

    /**
     * Create an attachment from details in the corresponding element in the mail config element
     * @param context the XPath Context
     * @param otherArg The relevant mail configuration map item
     * @return the attachment body part
     * @throws XPathException
     * @throws MessagingException
     */
	private static BodyPart createAttachment(XPathContext context, Item otherArg) throws XPathException, MessagingException {
		// Keys are checked in a fixed order. "setFilename" is applied first, then the first of
		// "contentFromFile", "contentFromURI" and "stringContent" that yields a value becomes the
		// content. "contentFromString" is consulted only when "stringContent" is absent. A map
		// with none of these raises SXJE0051.
		if (otherArg instanceof MapItem) {
            MapItem map = (MapItem) otherArg;
            BodyPart attachment = new MimeBodyPart();
            String fileName = null;
            if (map.get(new StringValue("setFilename")) != null) {
                fileName = checkMailProperty(context, map, "setFilename", null, SequenceType.SINGLE_STRING).getStringValue();
                attachment.setFileName(fileName);
            }
            if (map.get(new StringValue("contentFromFile")) != null) {
                String contentFromFileName = checkMailProperty(context, map, "contentFromFile", null, SequenceType.SINGLE_STRING).getStringValue();
                if (contentFromFileName != null) {
                    DataSource source = null;
                    source = new FileDataSource(contentFromFileName);
                    attachment.setDataHandler(new DataHandler(source));
                    // An explicit "setFilename" wins. Otherwise the name reported by the file data
                    // source is used.
                    if (fileName == null) {
                        attachment.setFileName(source.getName());
                    }
                    return attachment;
                }
            }
            if (map.get(new StringValue("contentFromURI")) != null) {
                String absoluteUrl = checkMailProperty(context, map, "contentFromURI", null, SequenceType.SINGLE_STRING).getStringValue();
                if (absoluteUrl != null) {
					URL url = null;
					try {
						url = new URL(absoluteUrl);
					} catch (MalformedURLException e) {
                        throw new XPathException("Error in attachment value cotnentFromURL: "+ e.getMessage(), "SXJE0051", context);
					}
					attachment.setDataHandler(new DataHandler(url));
					return attachment;
				}
			}
			if (map.get(new StringValue("stringContent")) != null) {
                String contentFromString = checkMailProperty(context, map, "stringContent", null, SequenceType.SINGLE_STRING).getStringValue();
                if (contentFromString != null) {
					// The string is attached as a plain-text part.
					attachment.setText(contentFromString);
					return attachment;
				}
			} else if (map.get(new StringValue("contentFromString")) != null) {
                String contentFromString = checkMailProperty(context, map, "contentFromString", null, SequenceType.SINGLE_STRING).getStringValue();
                if (contentFromString != null) {
					attachment.setText(contentFromString);
					return attachment;
				}
			}
            throw new XPathException("Invalid name/number of arguments  for attachment map","SXJE0051", context);

		} else {
            throw new XPathException("saxon:send-mail error: Invalid attachment type ","SXJE0051", context);
		}
	}

    /**
     * Convert a sequence to a string; return null if the sequence is empty
     * @param value a sequence
     * @return the string value if there is one item in the sequence; null if the sequence is empty or absent
     */

	private String toStringOrNull(Sequence<?> value) {
	    try {
            if (value == null) {
                return null;
            }
            Item head = value.head();
            return head == null ? null : head.getStringValue();
        } catch (XPathException e) {
	        return null;  // it shouldn't throw an exception here
        }
    }


    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {

        // The arguments are the option map, the subject, the message content and an optional
        // sequence of attachment maps.
        String subjectText = arguments[1].head().getStringValue();
        Item contentItem = arguments[2].head();
        MapItem emailConfig = (MapItem) arguments[0].head();
        // Option defaults are filled in here, and the unguarded reads of "to", "cc", "bcc" and
        // "ssl" below rely on that.
        Map<String, Sequence<?>> options = OPTION_DETAILS.processSuppliedOptions(emailConfig, context);

        // Mailer

        String subject = "";
        String smtpServer = toStringOrNull(options.get("smtp-server"));
        String from = toStringOrNull(options.get("from"));
        String username = toStringOrNull(options.get("username"));
        String password = toStringOrNull(options.get("password"));
        String realName = toStringOrNull(options.get("realname"));
        GroundedValue to = options.get("to").materialize();
        GroundedValue cc = options.get("cc").materialize();
        GroundedValue bcc = options.get("bcc").materialize();
        String portStr = toStringOrNull(options.get("port"));
        int port;
        try {
            // The integer option arrives as a string and is parsed back. A value outside the int
            // range fails here and is reported as SXJM0001.
            port = portStr == null ? 25 : Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new XPathException("saxon:send-mail: Invalid port number " + e.getMessage(), "SXJM0001", context);
        }
        String htmlStr = toStringOrNull(options.get("html"));
        // The boolean's string value is "true" or "false", so only true enables the flag.
        boolean html = "true".equals(htmlStr);
        boolean secure = options.get("ssl").head().effectiveBooleanValue();
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpServer);
        props.setProperty("mail.smtp.port", (port + ""));
        if (username != null) {
            props.setProperty("mail.smtp.user", username);
        }
        // Authentication is always requested. A "mail.smtp.auth" entry in the option map overrides
        // this in the loop below.
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.debug", "false");
        // With ssl on, both a direct SSL socket and STARTTLS are configured on the same port.
        // fallback=false stops a retry over a plain socket.
        if (secure) {
            MailSSLSocketFactory sf = null;
            try {
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            props.put("mail.smtp.ssl.socketFactory", sf);
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.socketFactory.port", "" + port);
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
        }
        // Any option whose name starts with "mail." is passed through as a mail property
        for (KeyValuePair pair : emailConfig.keyValuePairs()) {
            if (pair.key.getStringValue().startsWith("mail.")) {
                Sequence<?> val = pair.value;
                Item first = val.head();
                if (first != null) {
                    props.setProperty(pair.key.getStringValue(), first.getStringValue());
                }
            }
        }
        Mailer2 mailer = new Mailer2(props, password);
        try {
            mailer.setSender(from, realName);
        } catch (Exception e1) {
            // Problems in "from" or "realname" are reported as SXJM0001.
            XPathException err = new XPathException("saxon:send-mail error in sender details: " + e1.getMessage(), "SXJM0001", context);
            throw err;
        }

        // Set recipients
        mailer.addRecipients(Message.RecipientType.TO, createRecipients(to, context));
        // "to" always gets recipients. "cc" and "bcc" are added only when non-empty.
        if (cc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.CC, createRecipients(cc, context));
        }
        if (bcc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.BCC, createRecipients(bcc, context));
        }
        if (subjectText != null) {
            subject = subjectText;
        }

        // Set attachment if present
        if (arguments.length == 4) {
            Sequence<?> attachments = arguments[3];
            SequenceIterator<?> iter = attachments.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                // There is an attachment
                try {
                    mailer.addBodyPart(createAttachment(context, item));
                } catch (MessagingException e) {
                    throw new XPathException("Error in send-mail attachment(s): " + e.getMessage(), "SXJM0002", context);
                }
            }
        }

        // Set content
        String content = "";
        // An atomic item is sent as its string value. A node is serialized. Any other item is an error.
        if (contentItem instanceof AtomicValue) {
            // if atomic send the string value as content
            content = contentItem.getStringValue();
        } else if (contentItem instanceof NodeInfo) {
            // If it is a node we just serialise it.
            AxisIterator axisItr = ((NodeInfo) contentItem).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
            NodeInfo nodei;
            // check if the content item has an HTML child element
            while ((nodei = axisItr.next()) != null) {
                if (nodei.getLocalPart().equals("html")) {
                    html = true;
                }
            }
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            Properties localProps = new Properties();
            // Node content is always serialized with the html method and indentation.
            localProps.setProperty("method", "html");
            localProps.setProperty("indent", "yes");
            try {
                QueryResult.serialize(((NodeInfo) contentItem), sr, localProps);
            } catch (XPathException err) {
                err = new XPathException("Serialization failed: " + err.getMessage(), "SXJM0001", context);
                throw err;
            }
            content = sw.toString();
        } else {
            throw new XPathException("saxon:send-mail error: Invalid message content", "SXJM0001", context);
        }
        // Send mail
        try {
            mailer.sendMail(subject, content, html);

        } catch (Exception err) {
            // Any failure during sending, not only authentication, is reported as SXJM0002.
            throw new XPathException("Send-mail authentication failure: " + err.getMessage(), "SXJM0002", context);
        }

        // True is returned only when sending completes; every failure raises an error instead.
        return BooleanValue.TRUE;
    }

}
