/*
 * Keeps one app-wide TextToSpeech engine in static fields guarded by the class lock and speaks
 * each TTSData given to the constructor. Until the engine reports ready, messages wait in pending,
 * and the init callback plays them in order; if init fails they are dropped. play chooses between
 * queueing and flushing by priority. speak turns a TTSData into queued utterances, silences and
 * MediaPlayer clips.
 */
package com.ixvolor.gpslogger.tts;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.ixvolor.gpslogger.DataLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the app's messages with Android's TextToSpeech. One engine serves the whole app; creating
 * a TTSPlayBack speaks its data. A message of higher priority interrupts the one playing, which is
 * spoken again afterwards when it asks to be repeated.
 */
public class TTSPlayBack {
    private static TextToSpeech tts;
    private static volatile boolean ready;
    private static final List<TTSData> pending = new ArrayList<>();
    private static TTSData current;
    private static int utteranceId;

    public static synchronized void init(Activity activity) {
        initEngine(activity.getApplicationContext());
    }

    private static synchronized void initEngine(Context context) {
        if (tts != null) return;
        // The listener takes the class lock, so it cannot drain pending while a constructor is
        // adding to it.
        tts = new TextToSpeech(context, status -> {
            synchronized (TTSPlayBack.class) {
                ready = status == TextToSpeech.SUCCESS;
                if (ready)
                    for (TTSData d : pending) play(d);
                pending.clear();
            }
        });
    }

    public static synchronized void shutdownTTS() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = null;
        ready = false;
        current = null;
        pending.clear();
    }

    public static boolean isPlaying() {
        // Reads the field once, so a concurrent shutdownTTS cannot null it between the check and
        // the call.
        TextToSpeech t = tts;
        return t != null && t.isSpeaking();
    }

    public static synchronized void stopSpeaking() {
        if (tts != null) tts.stop();
        // With current cleared, the next message never counts as interrupting anything.
        current = null;
    }

    public TTSPlayBack(DataLogger service, TTSData data) {
        synchronized (TTSPlayBack.class) {
            // Without an engine, the service's application context starts one; with neither an
            // engine nor a service the message is dropped.
            if (tts == null && service != null) initEngine(service.getApplicationContext());
            if (tts == null) return;
            if (ready) play(data);
            else pending.add(data);
        }
    }

    private static void play(TTSData data) {
        TTSData interrupted = null;
        int mode = TextToSpeech.QUEUE_ADD;
        // Flushes only while something is speaking and the new priority is strictly higher: prio 2
        // over a playing prio 1 flushes, while 2 over 2 just queues.
        if (current != null && isPlaying() && data.prio > current.prio) {
            mode = TextToSpeech.QUEUE_FLUSH;
            if (current.repeatIfInterrupted) interrupted = current;
        }
        current = data;
        speak(data, mode, false);
        // The interrupted message is queued after the new one and marked as a repeat, so its
        // skipOnRepeat parts are left out.
        if (interrupted != null) speak(interrupted, TextToSpeech.QUEUE_ADD, true);
    }

    private static void speak(TTSData data, int mode, boolean isRepeat) {
        // When plainString is set, the list is ignored.
        if (data.plainString != null) {
            tts.speak(data.plainString, mode, null, "gpsl" + (++utteranceId));
            return;
        }
        if (data.list == null) return;
        for (TTSMsg msg : data.list) {
            if (isRepeat && msg.skipOnRepeat) continue;
            if (msg.delayInMs > 0) {
                tts.playSilentUtterance(msg.delayInMs, mode, "gpsl" + (++utteranceId));
                // After the first queued item the mode drops to QUEUE_ADD, so only a message's
                // first utterance can flush the queue.
                mode = TextToSpeech.QUEUE_ADD;
            }
            if (msg.audioUrl != null) {
                // Clips start at once on their own MediaPlayer, outside the speech queue; the
                // player is released on completion or on any setup error.
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(msg.audioUrl.startsWith("/") ? msg.audioUrl : Uri.parse(msg.audioUrl).toString());
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    mp.release();
                }
            } else if (msg.msg != null && msg.msg.length() > 0) {
                tts.speak(msg.msg, mode, null, "gpsl" + (++utteranceId));
                mode = TextToSpeech.QUEUE_ADD;
            }
        }
    }
}
