/*
 * Serializes a path as one JSON object keyed gpslogger2path, holding a meta object and a data
 * array, built by appending string fragments to an ExportWriter. Metadata comes from Path
 * accessors, and each record supplies its own JSON body through asJson, relative to the path start
 * time. For rowing simulations the gearbox and pressure metadata are left out and only record
 * types 100 and 700 are kept.
 */
package com.ixvolor.gpslogger.exporter;

import android.content.Context;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Class to export paths as gpslogger2path
 */
public class JsonExporter {

    private Context mContext = null;

    public JsonExporter() {
        mContext = BaseApp.getAppContext();
    }

    public ExportWriter export(Path p, PathManagerActivity.AbstractExportWorker exportWorker, OutputStream out) {
        Collection<BaseRec> coll = p.getAllEventsInclBeacons();
        //rowing simulation: no gearbox/psi meta data and only records of type 100 and 700
        boolean rowingSimulation = p.isRowingSimulation();
        // The progress maximum counts every event, including those later filtered out or skipped
        // for a null body, so progress still reaches size-1.
        if (exportWorker != null) {
            exportWorker.setMax(coll.size());
        }
        int cpCount = 0;

        long startTs = p.getDate().getTime();
        ExportWriter w = new ExportWriter(out);
        w.append("{\"gpslogger2path\":{");

        w.append("\"meta\":{");
        // Every optional meta entry ends with its own comma and ts is written last without one, so
        // the object stays valid whichever optional entries appear.
        if (!rowingSimulation && p.getGearboxInfo() != null) {
            w.append("\"gearbox\":{" + p.getGearboxInfo().asJson() + "},");
        }

        if (!rowingSimulation && p.hasPSICount()) {
            w.append("\"basealt\":" + p.getBaseElevationWgs84OnlyUsedByJsonExport() + ",");
            w.append("\"basepsi\":" + p.getBasePsi() + ",");
            int psiRate = p.getPsiSampleRateInMs();
            if (psiRate != -1) {
                w.append("\"psirate\":" + psiRate + ",");
            }
            float baseMSLAlt = p.getBaseElevationMSLOnlyUsedByJsonExport();
            if (!Float.isNaN(baseMSLAlt)) {
                w.append("\"basemslalt\":" + baseMSLAlt + ",");
            }
        }

        w.append("\"roundtrip\":" + p.mIsRoundTrip + ",");
        w.append("\"imported\":" + p.isImported() + ",");
        w.append("\"commute\":" + p.isCommute() + ",");
        w.append("\"uuid\":\"" + p.getUUID() + "\",");
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so names containing them still give valid JSON.
        w.append("\"name\":" + JSONObject.quote(p.getName()) + ",");//e.g. ⌚\Dateiname mit "Anführungszeichen bzw. 2⃣ etc. ist möglich.
        if (p.mProfile != null) {
            w.append("\"profile\":" + JSONObject.quote(p.mProfile) + ",");
        }
        // The start time is stored both as UTC and as device-local text, plus the zone offset and
        // the raw epoch milliseconds in ts.
        w.append("\"utctime\":\"" + Exporter.timestampDateInUTC(startTs) + "\",");//UTC time
        w.append("\"localtime\":\"" + Exporter.timestampDate(p.getDate()) + "\",");//Local/device time
        w.append("\"timezoneoffset\":" + Exporter.getTimeZoneOffset(p.getDate()) + ",");
        w.append("\"ts\":" + startTs);
        w.append("},");

        w.append("\"data\":[");

        Iterator<BaseRec> ite = coll.iterator();
        BaseRec aRec;
        boolean first = true;

        while (ite.hasNext()) {
            aRec = ite.next();
            int type = aRec.getType();
            // Example for a rowing simulation whose records have types 100, 300 and 700: only the
            // first and the last are serialized, yet cpCount still advances for all three.
            if (!rowingSimulation || type == 100 || type == 700) {
                String json = aRec.asJson(startTs);
                if (json != null) {
                    // The separator depends on first rather than on the loop position, because
                    // filtered records and null asJson results write nothing; this keeps commas
                    // only between written objects.
                    if (!first) {
                        w.append(",");
                    }
                    w.append("{" + json + "}");
                    first = false;
                }
            }
            cpCount++;
            if (exportWorker != null) {
                exportWorker.setProgress(cpCount - 1);
            }
        }

        // Closes the data array and the gpslogger2path object, then the outer object.
        w.append("]}");
        w.append("}");

        w.close();
        return w;
    }

}
