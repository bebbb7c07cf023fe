/*
 * Sends a recorded walk as e-mail to a GreenMail SMTPS server running in the test JVM. The
 * server's TLS key comes from beside the JVM trust store, and the app's SMTP settings are pointed
 * at localhost on the same test port. The walk is mailed from its row in the path manager. The
 * first message the server receives must be addressed to the user, and its second part must be the
 * walk's name plus ".zip". The server is stopped in a finally block, so a failed assert does not
 * leave its port bound.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Security;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SmtpMailJobTest {

    /**
     * Settings › e-mail › SMTP with the user's own server over SMTPS, here GreenMail with the
     * stand-in's certificate: path manager › a walk › e-mail as GPX sends it zipped to the user.
     */
    @Test
    public void emailAWalkOverSmtps() throws Exception {
        // The keystore.p12 is looked up in the same directory as the trust store the JVM was
        // given. This needs the javax.net.ssl.trustStore property to be set, or new File(null)
        // throws.
        String certificates = new File(System.getProperty("javax.net.ssl.trustStore")).getParent();
        System.setProperty("greenmail.tls.keystore.file", certificates + "/keystore.p12");
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        GreenMail server = new GreenMail(ServerSetupTest.SMTPS);
        // The login and the password here must match the user and the password stored in the
        // preferences below, or the server refuses the login.
        server.setUser("walker@example.org", "walker@example.org", "secret");
        Security.removeProvider("Conscrypt");                           // the host's TLS provider; GreenMail's server needs the JDK's
        server.start();
        try {
            GPSLoggerActivity main = AppHost.start().get();
            Preferences prefs = Preferences.getInstance();
            prefs.setString(R.string.PKEY_EMAILTYPE, "smtp");
            prefs.setString(R.string.PKEY_GMAILUSER_BB, "walker@example.org");
            // The password goes through the encrypting setter, so the app reads it back through
            // its decrypting path as it would on a device.
            prefs.setEncryptString(R.string.PKEY_GMAILPWD_BB_CRYPT, "secret");
            prefs.setString(R.string.PKEY_GMAILHOST_BB, "localhost");
            // The same ServerSetupTest.SMTPS port the server listens on, written as a string
            // because the preference holds text.
            prefs.setString(R.string.PKEY_GMAILPORT_BB, "" + ServerSetupTest.SMTPS.getPort());
            // This flag is false here to go with the server's implicit-TLS SMTPS setup.
            prefs.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS), false);
            Path walk = new Fixes().record(GPSLoggerCore.getInstance());

            assertTrue(shadowOf(main).clickMenuItem(25));
            PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
            AppHost.rowMenu(manager, AppHost.row(manager, walk.getName()), R.id.pm_menu_emailGPX);
            // Sending runs apart from the click, so the test polls until the server holds at least
            // one message before it reads index 0.
            RecordTrackJobTest.waitFor(() -> server.getReceivedMessages().length > 0);
            MimeMessage mail = server.getReceivedMessages()[0];
            assertEquals("walker@example.org", mail.getAllRecipients()[0].toString());
            // Body part index 1 is the message's second part. Its file name must be the walk's
            // name with ".zip", which shows the GPX went out zipped.
            assertEquals(walk.getName() + ".zip", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
        } finally {
            server.stop();
        }
    }
}
