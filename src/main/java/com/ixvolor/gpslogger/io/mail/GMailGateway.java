/*
 * Routes outgoing mail to one of two senders, GMailSmtp or GMailOAuthViaGMailApi. The choice is
 * read once from the "eMailType" preference and cached in useSimpleSMTP until resetPreferences
 * clears it. sendMailWithAttachment can first pack the attachment into a zip beside it and, if
 * that succeeds, send the zip instead of the original. The two test methods ignore the preference
 * and call one sender directly with explicit credentials.
 */
package com.ixvolor.gpslogger.io.mail;

import android.util.Log;

import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sends outbound mails either via a simple SMTP server or via the
 * GMail API with an OAuth token, depending on the "eMailType"
 * preference. */
public class GMailGateway {
    /**
     * Recipient marker; the GMail API attachment path replaces it with the configured account user
     * before sending.
     */
    public static final String SELF = "@@@@";
    private static final String LOG_TAG = "GMailGateway";

    public static void resetPreferences() {
        useSimpleSMTP = null;
    }

    /**
     * Null means the preference has not been read yet; the field is public, so other code can also
     * set it directly.
     */
    public static Boolean useSimpleSMTP;

    /**
     * Any value starting with "smtp", including the default "smtp_gmail", selects SMTP; anything
     * else selects the GMail API.
     */
    private static boolean useSimpleSmtp() {
        if (useSimpleSMTP == null) {
            Preferences pref = Preferences.getInstance();
            String whatSmtp = pref.getString("eMailType", "smtp_gmail");
            useSimpleSMTP = (whatSmtp.startsWith("smtp"));
        }
        return useSimpleSMTP;
    }

    /**
     * Returns the SMTP result, or null on the API path, where sending happens later and its
     * outcome is not reported to the caller.
     */
    public static GMailSmtp.SmtpEMailResult sendMail(CharSequence subject, CharSequence body,
            String to) {
        if (useSimpleSmtp()) {
            return GMailSmtp.sendMail(subject, body, to);
        } else {
            GMailOAuthViaGMailApi.sendMail(subject, body, to);
            return null;
        }
    }

    public static void sendMailWithAttachment(CharSequence subject, CharSequence body, String to,
                                                       File attachment, String attachmentName, String zipAttachment,
                                                      Runnable onOk, Runnable onError) {
        File attn = attachment;
        String nameOfAttachment = attachmentName;
        // The zip goes into the attachment's folder under the name zipAttachment and holds one
        // entry named attachmentName, written at compression level 9.
        if (zipAttachment != null) {
            File zipFile = new File(attachment.getParentFile(), zipAttachment);
            boolean zipOk = false;
            FileInputStream fis = null;
            BufferedInputStream buffInput = null;
            ZipOutputStream zipOut = null;
            try {
                int BUFFER = 2048;
                FileOutputStream out = IOUtils.getFOS(zipFile);
                zipOut = new ZipOutputStream(new BufferedOutputStream(out));
                zipOut.setLevel(9);
                byte data[] = new byte[BUFFER];
                fis = IOUtils.getFIS(attachment);
                buffInput = new BufferedInputStream(fis, BUFFER);
                ZipEntry entry = new ZipEntry(attachmentName);
                zipOut.putNextEntry(entry);
                int count;
                while ((count = buffInput.read(data, 0, BUFFER)) != -1) {
                    zipOut.write(data, 0, count);
                }
                // Closing here writes the zip's central directory, so zipOk is set only after a
                // complete archive exists; the repeated flush and close in finally have their
                // errors swallowed.
                zipOut.close();
                zipOk = true;
            } catch (Exception ex) {
                // On failure the partial zip is removed and the original attachment is sent
                // unchanged under its own name.
                Log.d(LOG_TAG, "", ex);
                try {
                    IOUtils.deleteFile(zipFile);
                } catch (Exception ex2) {
                    // Swallowed!
                }
            } finally {
                if (buffInput != null) {
                    try {
                        buffInput.close();
                    } catch (Exception ex) {
                        // Swallowed!
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        // Swallowed!
                    }
                }
                if (zipOut != null) {
                    try {
                        zipOut.flush();
                    } catch (Exception ex) {
                        // Swallowed!
                    }
                    try {
                        zipOut.close();
                    } catch (Exception ex) {
                        // Swallowed!
                    }
                }
            }
            // The original file is deleted only after the zip was written completely, and the send
            // below then uses the zip file and name.
            if (zipOk) {
                IOUtils.deleteFile(attachment);
                attn = zipFile;
                nameOfAttachment = zipAttachment;
            }
        }
        if (useSimpleSmtp()) {
            GMailSmtp.sendMailWithAttachment(subject, body, to, attn, nameOfAttachment, onOk,
                    onError);
        } else {
            GMailOAuthViaGMailApi.sendMailWithAttachment(subject, body, to, attn, nameOfAttachment,
                    onOk, onError);
        }
    }

    /**
     * Sends over SMTP with the given server, port, SSL choice and credentials instead of the
     * stored preferences.
     */
    public static GMailSmtp.SmtpEMailResult sendSMTPTestMail(boolean useSSL, String server, int port,
                                                             CharSequence user, CharSequence pass,
                                                             CharSequence subject,
                                                             CharSequence body, CharSequence to) {
        return GMailSmtp.sendMail(useSSL, server, port, user, pass, subject, body, to);
    }

    /**
     * Returns true once the request has been handed off, not when delivery is confirmed.
     */
    public static boolean sendGMailApiTestMail(CharSequence user, CharSequence token,
                                               CharSequence subject,
                                               CharSequence body,
                                               CharSequence to) {
        return GMailOAuthViaGMailApi.sendMail(user, token, subject, body, to);
    }
}
