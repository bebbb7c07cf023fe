/*
 * Sends email over SMTP with JavaMail, either as plain text or with one attachment taken from a
 * byte array or a file. The entry points read the account user, decrypted password, host and port
 * from preferences, then pass them to a sendMail overload. Each overload gets a Session and a
 * connected SMTPTransport from connectToSmtp. The attachment variants report the outcome by
 * posting a success or error Runnable to the app handler. The plain-text variant returns an
 * SmtpEMailResult instead.
 */
package com.ixvolor.gpslogger.io.mail;

import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.io.IOUtils;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class GMailSmtp extends Authenticator{

	private static final String LOG_TAG = "GMailSmtp";


	/**
	 * Outcome of the plain-text send. Both flags start false; success is set only after
	 * sendMessage returns, and authException only when the failure is an
	 * AuthenticationFailedException.
	 */
	public static class SmtpEMailResult{
		
		public boolean success;
		public boolean authException;
		
		public SmtpEMailResult(){
			success = false;
			authException = false;
		}	
		
	}
	
	
	static {
		// Runs once when the class loads, so the provider is registered with
		// java.security.Security before any send in this class.
		Security.addProvider(new JSSEProvider());
	}


	/**
	 * Attachment from bytes. The host and port default to string resources, with the port parsed
	 * to an int. Both are overridden from preferences only in "smtp" mode.
	 */
	protected static void sendMailWithAttachment(
			CharSequence subject, CharSequence body,
			String recipTo, byte[] bytes, String filename, String mimetype,
			Runnable successRunnable,
			Runnable errorRunnable
	) {
		Preferences prefs = Preferences.getInstance();

		String user = prefs.getString(R.string.PKEY_GMAILUSER_BB, "");
		String password = prefs.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
		String smtpHost = BaseApp.getAppContext().getString(R.string.DVAL_GMAILHOST_BB);
		String smtpPort = BaseApp.getAppContext().getString(R.string.DVAL_GMAILPORT_BB);
		int port = Integer.parseInt(smtpPort);


		String emailtype = prefs.getString(R.string.PKEY_EMAILTYPE, "");

		// Only the exact value "smtp" selects the user-configured host and port; any other value,
		// including the empty default, keeps the resource defaults.
		if (emailtype.equals("smtp")) {
			smtpHost = prefs.getString(R.string.PKEY_GMAILHOST_BB, R.string.DVAL_GMAILHOST_BB);
			port = prefs.getInt(R.string.PKEY_GMAILPORT_BB, R.string.DVAL_GMAILPORT_BB);
		}

		// "@@@@" means: send to the configured account itself
		if (recipTo.equals("@@@@")) {
			recipTo = user;
		}

		// Sending email
		sendMail(prefs.getBoolean(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS, R.string.DVAL_MAIL_SMPTS_OR_STARTTLS),
				smtpHost, port, user, password,
				subject,
				body,
				recipTo,
				bytes,
				filename,
				mimetype,
				successRunnable,
				errorRunnable);

	}//sendMailWithAttachment


	/**
	 * Same resolution as the byte-array entry, but the attachment is a file, which the delegate
	 * deletes once sending ends, whether it succeeded or not.
	 */
	protected static void sendMailWithAttachment(
			CharSequence subject, CharSequence body,
			String recipTo, File fileToSend, String filename,
			Runnable successRunnable,
			Runnable errorRunnable
	) {

		Preferences prefs = Preferences.getInstance();

		String user = prefs.getString(R.string.PKEY_GMAILUSER_BB, "");
		String password = prefs.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
		String smtpHost = BaseApp.getAppContext().getString(R.string.DVAL_GMAILHOST_BB);
		String smtpPort = BaseApp.getAppContext().getString(R.string.DVAL_GMAILPORT_BB);
		int port = Integer.parseInt(smtpPort);


		String emailtype = prefs.getString(R.string.PKEY_EMAILTYPE, "");

		if (emailtype.equals("smtp")) {
			smtpHost = prefs.getString(R.string.PKEY_GMAILHOST_BB, R.string.DVAL_GMAILHOST_BB);
			port = prefs.getInt(R.string.PKEY_GMAILPORT_BB, R.string.DVAL_GMAILPORT_BB);
		}

		// "@@@@" means: send to the configured account itself
		if (recipTo.equals("@@@@")) {
			recipTo = user;
		}

		// Sending email
		sendMail(prefs.getBoolean(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS, R.string.DVAL_MAIL_SMPTS_OR_STARTTLS),
				smtpHost, port, user, password,
				subject,
				body,
				recipTo,
				fileToSend,
				filename,
				successRunnable,
				errorRunnable);

	}


	/**
	 * Plain-text send without the "@@@@" substitution. It connects and sends on the calling thread
	 * and returns the result directly.
	 */
	protected static SmtpEMailResult sendMail(
			CharSequence subject, CharSequence body,
			String recipTo
	) {

		Preferences prefs = Preferences.getInstance();

		String user = prefs.getString(R.string.PKEY_GMAILUSER_BB, "");
		String password = prefs.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
		String smtpHost = GPSLoggerApp.getAppContext().getString(R.string.DVAL_GMAILHOST_BB);
		String smtpPort = GPSLoggerApp.getAppContext().getString(R.string.DVAL_GMAILPORT_BB);
		int port = Integer.parseInt(smtpPort);


		String emailtype = prefs.getString(R.string.PKEY_EMAILTYPE, "");

		if (emailtype.equals("smtp")) {
			smtpHost = prefs.getString(R.string.PKEY_GMAILHOST_BB, R.string.DVAL_GMAILHOST_BB);
			port = prefs.getInt(R.string.PKEY_GMAILPORT_BB, R.string.DVAL_GMAILPORT_BB);
		}

		// Sending email
		return sendMail(prefs.getBoolean(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS, R.string.DVAL_MAIL_SMPTS_OR_STARTTLS),
				smtpHost, port, user, password,
				subject,
				body,
				recipTo);
	}


	/**
	 * Builds a two-part multipart message: the text body first, then the attachment with the given
	 * mime type and filename.
	 */
	private static void sendMail(boolean smtps_starttls,
								 final String smtp_host, final int smtp_port,
								 final CharSequence smtp_username, final CharSequence smtp_password,
								 final CharSequence subject, final CharSequence body, final CharSequence recipient,
								 final byte[] content, final String filename, final String mimetype,
								 Runnable successRunnable,
								 Runnable errorRunnable
	) {
		try {
			Object[] data = connectToSmtp(smtps_starttls,
					smtp_host, smtp_port,
					smtp_username.toString(), smtp_password.toString(), false);

			// connectToSmtp reports failures by throwing, which leads to the catch below; a null
			// result would return without running either callback.
			if (data == null) return;

			// Index 0 holds the transport and index 1 the session, in the order connectToSmtp
			// builds the array.
			SMTPTransport transport = (SMTPTransport) data[0];
			Session session = (Session) data[1];

			// -- Create a new message --
			MimeMessage msg = new MimeMessage(session);

			// -- Set the sender and subject --
			msg.setSender(new InternetAddress(smtp_username.toString()));
			msg.setSubject(subject.toString());

			Multipart multipart = new MimeMultipart();

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body.toString());
			multipart.addBodyPart(messageBodyPart);

			messageBodyPart = new MimeBodyPart();

			DataSource source = new ByteArrayDataSource(content, mimetype);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(filename);

			multipart.addBodyPart(messageBodyPart);

			msg.setContent(multipart);


			String recipient_ = recipient.toString();

			if (recipient_.indexOf(',') > 0)
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient_));
			else
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient_));

			// -- Send the message --
			transport.sendMessage(msg, msg.getAllRecipients());

			// Callbacks are posted to the handler so they run on its thread, not the sending
			// thread; null runnables are skipped.
			if (successRunnable != null) {
				BaseApp.getHandler().post(successRunnable);
			}
			return;
		} catch (Exception e) {
			// Any failure (connecting, authenticating, parsing an address, sending) is logged at
			// debug level and reported through errorRunnable.
			Log.d(LOG_TAG, "", e);

			if (errorRunnable != null) {
				BaseApp.getHandler().post(errorRunnable);
			}
			return;
		}

	}


	/**
	 * FileDataSource reads the file only when the message is written out, so the file must stay in
	 * place until sendMessage is done.
	 */
	private static void sendMail(boolean smtps_starttls,
								 final String smtp_host, final int smtp_port,
								 final CharSequence smtp_username, final CharSequence smtp_password,
								 final CharSequence subject, final CharSequence body, final CharSequence recipient,
								 final File toFilename, final String filename,
								 Runnable successRunnable,
								 Runnable errorRunnable
	) {

		try {
			Object[] data = connectToSmtp(smtps_starttls,
					smtp_host, smtp_port,
					smtp_username.toString(), smtp_password.toString(), false);

			if (data == null) return;

			SMTPTransport transport = (SMTPTransport) data[0];
			Session session = (Session) data[1];

			// -- Create a new message --
			MimeMessage msg = new MimeMessage(session);

			// -- Set the sender and subject --

			msg.setSender(new InternetAddress(smtp_username.toString()));
			msg.setSubject(subject.toString());
			Multipart multipart = new MimeMultipart();

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body.toString());
			multipart.addBodyPart(messageBodyPart);


			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(toFilename);
			messageBodyPart.setDataHandler(new DataHandler(source));

			messageBodyPart.setFileName(filename);

			multipart.addBodyPart(messageBodyPart);

			msg.setContent(multipart);

			String recipient_ = recipient.toString();

			if (recipient_.indexOf(',') > 0)
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient_));
			else
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient_));

			// -- Send the message --
			transport.sendMessage(msg, msg.getAllRecipients());

			if (successRunnable != null) {
				BaseApp.getHandler().post(successRunnable);
			}
			return;
		} catch (Exception e) {
			Log.d(LOG_TAG, "", e);

			if (errorRunnable != null) {
				BaseApp.getHandler().post(errorRunnable);
			}
			return;
		} finally {
			// The finally block deletes the attachment file after success, after failure, and
			// after the early return on null data.
			IOUtils.deleteFile(toFilename);
		}

	}

	/**
	 * Sends one text/plain part built from the body's UTF-8 bytes and reports through the returned
	 * result instead of callbacks.
	 */
	protected static SmtpEMailResult sendMail(boolean smtps_starttls,
											  final String smtp_host, final int smtp_port,
											  final CharSequence smtp_username, final CharSequence smtp_password,
											  final CharSequence subject, final CharSequence body, final CharSequence recipient) {

		SmtpEMailResult result = new SmtpEMailResult();

		try {
			Object[] data = connectToSmtp(smtps_starttls,
					smtp_host, smtp_port,
					smtp_username.toString(), smtp_password.toString(), false);

			if (data == null) return result;

			SMTPTransport transport = (SMTPTransport) data[0];
			Session session = (Session) data[1];

			MimeMessage msg = new MimeMessage(session);

			DataSource source = new ByteArrayDataSource(body.toString().getBytes("UTF-8"), "text/plain");
			msg.setSender(new InternetAddress(smtp_username.toString()));
			msg.setSubject(subject.toString());
			msg.setDataHandler(new DataHandler(source));

			String recipient_ = recipient.toString();

			if (recipient_.indexOf(',') > 0)
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient_));
			else
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient_));

			transport.sendMessage(msg, msg.getAllRecipients());

			result.success = true;

			return result;
		} catch (Exception e) {
			// Authentication failures are flagged but not logged. Other exceptions are logged and
			// leave both flags false.
			if (e instanceof AuthenticationFailedException) {
				result.authException = true;
			} else {
				Log.d(LOG_TAG, "", e);
			}
		}

		return result;
	}


	/**
	 * Builds session properties with authentication on and the port written as a string, then
	 * connects with explicit host, port and credentials. Any failure is thrown to the caller.
	 */
	private static Object[] connectToSmtp(boolean smtps_starttls,
										  final String smtp_host, final int smtp_port,
										  final String smtp_username, final String smtp_password, boolean debug) throws Exception {
		Properties props = new Properties();

		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", smtp_host);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", "" + smtp_port);


		// true selects STARTTLS with the upgrade made mandatory. false selects SMTPS, where the
		// SSL socket factory opens TLS directly on the port with no fallback to plain sockets.
		if (smtps_starttls) {
			props.put("mail.smtp.starttls.enable","true");
			props.put("mail.smtp.starttls.required","true");
		} else{
			// SMTPS
			props.put("mail.smtp.socketFactory.port", "" + smtp_port);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}

		// quitwait false closes the connection without waiting for the QUIT reply.
		// checkserveridentity true makes the TLS handshake check the server's hostname.
		props.setProperty("mail.smtp.quitwait", "false");
		props.setProperty("mail.smtp.ssl.checkserveridentity", "true");

		Session session = Session.getInstance(props);
		session.setDebug(debug);

		final URLName unusedUrlName = null;
		// The transport is built directly with a null URLName; connect supplies every endpoint
		// detail.
		SMTPTransport transport = new SMTPTransport(session, unusedUrlName);
		transport.connect(smtp_host, smtp_port, smtp_username, smtp_password);

		return new Object[]{transport, session};
	}///
}///
