/*
 * Holds at most one record of each kind, plus a separate youngest reference. clearData resets
 * every slot, youngest included, to null so the collection can be filled again. Power records are
 * kept as an array rather than as a single record.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeForceCurve;

public class RecordCollection {
    public Record aRecGPS = null;
    public RecordHR aRecHR = null;
    public RecordCAD aRecCAD = null;
    public RecordPOW[] aRecPOWs = null;
    public RecordGEAR aRecGEAR = null;
    public RecordPAUSE aRecPAUSE = null;
    public RecordPSI aRecPSI = null;
    public RecordTemperature aRecTEMPERATURE = null;


    public RecordROWFTMS aRecROWFTMS = null;
    public RecordROWStatus aRecROWStatus = null;

    public RecordROWStroke aRecROWStroke = null;
    public RecordROWStrokeForceCurve aRecROWForceC = null;

    public RecordBtLeUUID aRecBTLEUUID = null;

    public BaseRec youngest = null;

    public void clearData(){
        aRecGPS = null;
        aRecHR = null;
        aRecCAD = null;
        aRecPOWs = null;
        aRecGEAR = null;
        aRecPAUSE = null;
        aRecPSI = null;
        aRecTEMPERATURE = null;

        aRecROWFTMS = null;
        aRecROWStatus = null;

        aRecROWStroke = null;
        aRecROWForceC = null;

        aRecBTLEUUID = null;

        youngest = null;
    }
}
