package com.garmin.fit;

/**
 * The app's own extra field for the milliseconds that the whole-second FIT timestamp loses. It
 * lives in the FIT SDK's package to reach the message profiles: init() adds the field there, so
 * that Mesg.setFieldValue can create it in the messages that the exporter writes.
 */
public class GPSLoggerMsFieldExtention {
    public static final int TimestampMsFieldNum = 250;

    public static synchronized void init() {
        Mesg[] profiles = {FileIdMesg.fileIdMesg, EventMesg.eventMesg, RecordMesg.recordMesg,
                LapMesg.lapMesg, SessionMesg.sessionMesg, ActivityMesg.activityMesg};
        for (Mesg profile : profiles)
            if (profile.getField(TimestampMsFieldNum) == null)
                profile.addField(new Field("timestamp_ms", TimestampMsFieldNum, Fit.BASE_TYPE_UINT16,
                        1, 0, "ms", false, Profile.Type.UINT16));
    }
}
