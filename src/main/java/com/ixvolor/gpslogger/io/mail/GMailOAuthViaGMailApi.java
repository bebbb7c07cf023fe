/*
 * Sends mail through the GMail REST API with an OAuth bearer token. The entry points wrap sending
 * in a task that reads the account user and token from preferences, and they run that task through
 * GPSLoggerCore's token check. Sending builds a javax.mail MimeMessage, serializes it,
 * Base64-encodes it in URL-safe form into a JSON "raw" field, and posts it asynchronously with
 * OkHttp. Results come back as the onOk or onError runnables posted through BaseApp's handler, and
 * a 401 response invalidates the stored token.
 */
package com.ixvolor.gpslogger.io.mail;

import android.util.Base64;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class GMailOAuthViaGMailApi {
    private static final String LOG_TAG = "GMailViaApi";

    /**
     * User and token are read inside the task, so they hold the preference values at the moment
     * the task runs, not when it was built; onError is also passed to the token check.
     */
    protected static void sendMailWithAttachment(final CharSequence subject,
                                                 final CharSequence body,
                                                 final String to,
                                                 final File attachment,
                                                 final String attachmentName,
                                                 final Runnable onOk,
                                                 final Runnable onError) {
        final Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                Preferences pref = Preferences.getInstance();
                String user = pref.getString(R.string.PKEY_GMAILUSER, "");
                String token = pref.getString(R.string.PKEY_GMAILTOKEN, "");
                String _to = to;
                // Replaces the SELF marker with the account address, so the mail goes to the
                // account's own mailbox.
                if (_to.equals(GMailGateway.SELF)) {
                    _to = user;
                }
                sendMail(user, token, subject, body, _to, attachment, attachmentName, onOk, onError);
            }
        };
        GPSLoggerCore.getInstance().checkGMailTokenAndRun(null, sendTask, onError);
    }

    /**
     * Sends without an attachment and without callbacks, so neither success nor failure is
     * reported back to the caller.
     */
    protected static void sendMail(final CharSequence subject,
                                   final CharSequence body,
                                   final String to) {
        final Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                Preferences pref = Preferences.getInstance();
                String user = pref.getString(R.string.PKEY_GMAILUSER, "");
                String token = pref.getString(R.string.PKEY_GMAILTOKEN, "");
                sendMail(user, token, subject, body, to, null, null);
            }
        };
        GPSLoggerCore.getInstance().checkGMailTokenAndRun(null, sendTask, null);
    }

    /**
     * Builds and enqueues the request, then returns at once; every outcome is reported only
     * through the callbacks, and either callback may be null.
     */
    private static void send(CharSequence user,
                             CharSequence token,
                             MimeMessage msg,
                             final Runnable onOk,
                             final Runnable onError) {
        try {
            // The user goes into the URL path with "@" escaped, so "a@b" becomes "a%40b".
            String url = "https://www.googleapis.com/gmail/v1/users/"
                         + user.toString().replaceAll("@", "%40")
                         + "/messages/send?api_key=YOUR_API_KEY";
            JSONObject jo = new JSONObject();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            msg.writeTo(buffer);
            // The API takes the whole serialized message as base64url with no line breaks and no
            // padding, which is what these three flags produce.
            String text = new String(Base64.encode(buffer.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            jo.put("raw", text);
            Request request = new Request.Builder()
                    .url(url)
                    .post(OkHttpClientFactory.generatePostBody(jo.toString()))
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("content-type", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("Cache-Control", "no-cache")
                    .build();
            // Shared by transport failures and non-2xx responses. A 401 means the token was
            // rejected, so the token is invalidated; onError is posted in every case where it is
            // set.
            OkHttpClientFactory.ErrorHandler onErrorHandler = error -> {
                try {
                    Log.d(LOG_TAG, "", error.exception);
                    if (error.networkResponse != null) {
                        if (error.networkResponse_statusCode == 401) {
                            GPSLoggerCore.getInstance().invalidateGMailToken();
                        }
                    }
                    // The response body is logged only when the response, its raw data and its
                    // decoded text are all present.
                    if (error.networkResponse != null &&
                        error.networkResponse_data != null &&
                        error.networkResponse_text != null) {
                        Log.d(LOG_TAG, error.networkResponse_text);
                    }
                    if (onError != null) {
                        BaseApp.getHandler().post(onError);
                    }
                } catch (Throwable ex2) {
                    // Swallow
                }
            };
            // enqueue runs the call on OkHttp's own threads, so the callbacks are posted through
            // BaseApp's handler rather than run directly.
            OkHttpClientFactory.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onErrorHandler.onError(new OkHttpClientFactory.RequestError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // Closed before the callback is posted so the connection is released; the
                        // body of a successful response is never read.
                        response.close();
                        try {
                            if (onOk != null) {
                                BaseApp.getHandler().post(onOk);
                            }
                        } catch (Throwable ex) {
                            // Swallow
                        }
                    } else {
                        onErrorHandler.onError(new OkHttpClientFactory.RequestError(response));
                    }
                }
            });
        } catch (Throwable ex) {
            // Failures before enqueue, such as writing the message or building the request, end
            // here and are reported only through onError.
            if(onError != null) {
                try {
                    BaseApp.getHandler().post(onError);
                } catch (Throwable ex2) {
                    // Swallow
                }
            }
        }
    }

    /**
     * Any exception while building the message, for example an unparsable address or an unreadable
     * attachment, is logged and reported through onError instead of being thrown.
     */
    protected static void sendMail(CharSequence user,
                                   CharSequence token,
                                   CharSequence subject,
                                   CharSequence body,
                                   CharSequence to,
                                   final File attachment,
                                   final String attachmentName,
                                   final Runnable onOk,
                                   final Runnable onError) {
        try {
            MimeMessage msg = getMimeMessage(user, subject, body, to, attachment, attachmentName);
            send(user, token, msg, onOk, onError);
        } catch (Exception ex) {
            try {
                Log.d(LOG_TAG, "", ex);
                if (onError != null) {
                    BaseApp.getHandler().post(onError);
                }
            } catch (Throwable ignore) {
                // Swallow
            }
        }
    }

    protected static void sendMail(CharSequence user,
                                   CharSequence token,
                                   CharSequence subject,
                                   CharSequence body,
                                   CharSequence to,
                                   final Runnable onOk,
                                   final Runnable onError) {
        try {
            MimeMessage msg = getMimeMessage(user, subject, body, to);
            send(user, token, msg, onOk, onError);
        } catch (Exception ex) {
            try {
                Log.d(LOG_TAG, "", ex);
                if (onError != null) {
                    BaseApp.getHandler().post(onError);
                }
            } catch (Throwable ignore) {
                // Swallow
            }
        }
    }

    /**
     * Builds a plain-text message whose body is the UTF-8 bytes of body; the address is set as the
     * Sender header through setSender, not as From.
     */
    private static MimeMessage getMimeMessage(CharSequence from, CharSequence subject, CharSequence body, CharSequence to) throws Exception {
        Properties props = new Properties();
        Session session = Session.getInstance(props, null);
        MimeMessage email = new MimeMessage(session);

        InternetAddress fromAddress = new InternetAddress(from.toString());
        email.setSender(fromAddress);
        email.setSubject(subject.toString());

        String toStr = to.toString();
        // A comma after the first character switches to list parsing, so "a@b,c@d" gives two TO
        // recipients. A string with no comma, or one that starts with a comma, is parsed as one
        // address.
        if (toStr.indexOf(',') > 0) {
            email.setRecipients(javax.mail.Message.RecipientType.TO,
                                InternetAddress.parse(toStr));
        } else {
            InternetAddress toAddress = new InternetAddress(toStr);
            email.setRecipient(javax.mail.Message.RecipientType.TO, toAddress);
        }

        ByteArrayDataSource dataSourceTxt = new ByteArrayDataSource(body.toString()
                                                                            .getBytes("UTF-8"),
                                                                    "text/plain");
        DataHandler dataHandlerBody = new DataHandler(dataSourceTxt);
        email.setDataHandler(dataHandlerBody);

        return email;
    }

    /**
     * Builds a two-part multipart message: the text body first, then the attachment file under the
     * name attachmentName. Here the address is set as From.
     */
    private static MimeMessage getMimeMessage(CharSequence from, CharSequence subject, CharSequence body, CharSequence to, File attachment, String attachmentName) throws Exception {
        Properties props = new Properties();
        Session session = Session.getInstance(props, null);
        MimeMessage email = new MimeMessage(session);

        InternetAddress fromAddress = new InternetAddress(from.toString());
        email.setFrom(fromAddress);
        email.setSubject(subject.toString());

        String toStr = to.toString();
        if (toStr.indexOf(',') > 0) {
            email.setRecipients(javax.mail.Message.RecipientType.TO,
                                InternetAddress.parse(toStr));
        } else {
            InternetAddress toAddress = new InternetAddress(toStr);
            email.setRecipient(javax.mail.Message.RecipientType.TO, toAddress);
        }

        Multipart emailContent = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setContent(body.toString(), "text/plain");
        emailContent.addBodyPart(textPart);
        MimeBodyPart filePart = new MimeBodyPart();
        // FileDataSource reads the file only when send writes the message out, so the file must
        // still exist at that point.
        filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
        filePart.setFileName(attachmentName);
        emailContent.addBodyPart(filePart);
        email.setContent(emailContent);

        return email;
    }

    /**
     * Returns true as soon as the seven-argument sendMail returns. That method catches its own
     * exceptions and only enqueues the request, so the value does not reflect delivery.
     */
    protected static boolean sendMail(CharSequence user,
                                      CharSequence token,
                                      CharSequence subject,
                                      CharSequence body,
                                      CharSequence to) {
        boolean success = false;
        try {
            sendMail(user, token, subject, body, to, null, null);
            success = true;
        } catch (Throwable ex) {
            // Swallow
        }

        return success;
    }
}
