/*
 * Builds Path objects from JSON in one of two shapes. If the root has "gpslogger2path", the app's
 * own export is rebuilt record by record, saved and post-processed. Otherwise the JSON is read as
 * a routing response. First a pass over its "segments"/"steps" fills a map from coordinate index
 * to a turn tag. Then a pass over "geometry" consumes that map while it turns each coordinate into
 * a Record of a single track. The public entry points read a file or a Uri and return null when
 * anything goes wrong, while the native import swaps the global gear ratio only while its records
 * are built.
 */
package com.ixvolor.gpslogger.parser;

import android.net.Uri;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.data.RecordCAD;
import com.ixvolor.gpslogger.data.RecordGEAR;
import com.ixvolor.gpslogger.data.RecordHR;
import com.ixvolor.gpslogger.data.RecordLAPMARKER;
import com.ixvolor.gpslogger.data.RecordPAUSE;
import com.ixvolor.gpslogger.data.RecordPOW;
import com.ixvolor.gpslogger.data.RecordPSI;
import com.ixvolor.gpslogger.data.RecordRecordingStoppedMarker;
import com.ixvolor.gpslogger.data.RecordTemperature;
import com.ixvolor.gpslogger.data.RecordValueVAM;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class JSONPathConverter extends AbstractPathConverter{

    /**
     * Reads the whole file at totalPath into one string and parses it as a JSON object. Any
     * Throwable is caught, whether from I/O, bad JSON or conversion, so the caller gets null
     * instead of an exception.
     */
    public static Path getPath(String totalPath, String pathFileName){
        try {
            return getPath(
                    new JSONObject(
                            IOUtils.readFileAsStringUSE_ONLY_FOR_SMALL_FILES(totalPath)),
                    pathFileName);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Same as the file-based entry point, but the content comes from a Uri and no file name is
     * passed on. Any Throwable again yields null.
     */
    public static Path importFromUnknownUri(Uri uri){
        try {
            return getPath(
                    new JSONObject(
                            IOUtils.readUriContentUSE_ONLY_FOR_SMALL_FILES(uri)), null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Chooses the parser from the root keys alone. A "gpslogger2path" object goes to the native
     * reader, and everything else goes to the route converter with file-based mode, short-segment
     * correction and elevation decoding all switched on.
     */
    private static Path getPath(JSONObject jsonObj, String pathFileName) throws Exception{
        if(jsonObj.has("gpslogger2path")) {
            return readPathFromGPSLJSON(jsonObj.getJSONObject("gpslogger2path"));
        }else{
            return getPath(jsonObj, true, true, true);
        }
    }

    /**
     * Converts a routing response into a Path, or returns null when no coordinates could be read.
     * Turn tags are collected first because the geometry loop needs them, keyed by coordinate
     * index, while it creates each record.
     */
    public static Path getPath(JSONObject jsonObj, boolean isFileBased,
                               boolean correctShortSegments,
                               boolean extractElevationFromGeometry) throws Exception
    {
        JSONArray segmentsArray = null;

        // Maps a coordinate index (a step's first "way_points" entry) to {tag string, verifyTurn
        // flag}. If two steps start at the same index, the later step replaces the earlier one.
        HashMap<Integer, Object[]> wayPointImages = new HashMap<>();

        //Handle ORS turn by turn info
        String segmentName = null;
        // Steps are looked for at the root or under "properties". When neither holds "segments",
        // no turn tags are made and only the geometry is converted.
        if(jsonObj.has("segments")) {
            segmentsArray = jsonObj.getJSONArray("segments");
        }else if(jsonObj.has("properties")) {
            JSONObject properties = jsonObj.getJSONObject("properties");
            segmentsArray = properties.getJSONArray("segments");
        }

        if(segmentsArray != null){
            int segmentsCnt = segmentsArray.length();

            JSONArray stepsARR;
            JSONObject segment, step;
            // Declared outside the segment loop, so a skip that is requested on the last step of
            // one segment consumes the first step of the next segment.
            boolean segmentSkipForward = false;

            for (int x = 0; x < segmentsCnt; x++) {
                segment = segmentsArray.getJSONObject(x);
                if(segment.has("steps")){
                    stepsARR = segment.getJSONArray("steps");
                    int stepsCnts = stepsARR.length();
                    for (int z = 0; z < stepsCnts; z++) {
                        String ti_type = null, ti_name = null;
                        boolean skipTurnOnlyKeepName = false, tiIsUturn = false;
                        // The step was already handled together with the previous one as a
                        // mirrored pair, so it is dropped whole, without even reading it.
                        if(segmentSkipForward){
                            segmentSkipForward = false;
                            continue;
                        }
                        step = stepsARR.getJSONObject(z);
                        int stepType = step.getInt("type");
                        // Steps of type 10 and 11 create no tag. They only update the running
                        // street name, so a later step on the same street can be marked as a
                        // repeat.
                        if(stepType == 10 || stepType == 11)
                        {
                            ti_name = step.getString("name");
                            // An empty or "-" name clears the running name, so the next named step
                            // always counts as a new street.
                            if(ti_name == null || ti_name.length() <= 0 || ti_name.trim().equals("-")){
                                segmentName = null;
                            }else if(segmentName != null && segmentName.equals(ti_name)){
                                //same street name -> keep the current one
                                ti_type = null;
                            }else{
                                ti_type = null;
                                segmentName = ti_name;
                            }
                        }else{
                            //check the next step for a mirrored turn sign
                            if(correctShortSegments){
                                // Steps shorter than 15 m are compared with the step that follows.
                                // For example, a 9 m step followed by a step whose type TurnInfo
                                // reports as its opposite can suppress this tag and drop the next
                                // step.
                                if(step.getDouble("distance") < 15) {
                                    //The step is shorter than 15 m -> check the next step
                                    JSONObject nextSegment;
                                    JSONObject nextStepObj = null;
                                    // The following step is the next one in this segment, or else
                                    // the first step of the next segment. When there is neither,
                                    // no correction is made.
                                    if ((z + 1) < stepsCnts) {
                                        nextStepObj = stepsARR.getJSONObject(z + 1);
                                    } else if ((x + 1) < segmentsCnt) {
                                        nextSegment = segmentsArray.getJSONObject(x + 1);
                                        if (nextSegment.has("steps")) {
                                            JSONArray nextSegmentStepsARR = nextSegment.getJSONArray("steps");
                                            if (nextSegmentStepsARR.length() > 0) {
                                                nextStepObj = nextSegmentStepsARR.getJSONObject(0);
                                            }
                                        }
                                    }
                                    if(nextStepObj != null){
                                        // ret[0] says the pair conflicts, ret[1] suppresses this
                                        // step's tag, and ret[2] makes the loop skip the following
                                        // step.
                                        boolean[] ret = TurnInfo.isOppositeOpenRouteServiceInfo(stepType, nextStepObj.getInt("type"));
                                        if(ret[0]){
                                            //-> remove mirrored conflict
                                            tiIsUturn = ret[1];
                                            segmentSkipForward = ret[2];
                                        }
                                    }
                                }
                            }
                            JSONArray wayPointsArray = step.getJSONArray("way_points");
                            // Only the first waypoint index matters, because the tag is attached
                            // to the coordinate where the step begins.
                            int wayPointsIndex = wayPointsArray.getInt(0);

                            // When the type maps to "???", nothing is stored, although the name
                            // handling inside this branch is skipped as well.
                            ti_type = TurnInfo.parseOpenRouteService(stepType);
                            if(!"???".equals(ti_type)) {
                                // For type 7 the step's "exit_number" is appended, giving a tag
                                // such as "X:2" before any street name.
                                if (stepType == 7) {
                                    ti_type += ":"+step.getInt("exit_number");
                                }
                                ti_name = step.getString("name");
                                if (ti_name == null || ti_name.length() <= 0 || ti_name.trim().equals("-")) {
                                    segmentName = null;
                                }else{
                                    // The name suffix depends on the running name. If the running
                                    // name is "Main St" and this step is also "Main St", the tag
                                    // becomes "X@µMain St". A different name gives "X@Other" and
                                    // becomes the new running name.
                                    if (segmentName != null) {
                                        if (segmentName.equals(ti_name)) {
                                            ti_type += "@\u00b5" + ti_name;
                                            // A type-6 step that stays on the same street only
                                            // keeps the name. Its tag is not stored.
                                            if(stepType == 6){
                                                skipTurnOnlyKeepName = true;
                                            }
                                        } else {
                                            ti_type += "@" + ti_name;
                                            segmentName = ti_name;
                                        }
                                    } else {
                                        ti_type += "@" + ti_name;
                                        segmentName = ti_name;
                                    }
                                }
                                // A tag is stored unless the step is a same-street type-6 step or
                                // it was flagged by the mirrored-pair check.
                                if(!skipTurnOnlyKeepName && !tiIsUturn) {
                                    // Types 4 and 5 are marked so that the geometry loop can
                                    // compare their courses and maybe change their tags.
                                    boolean verifyTurn = (stepType == 4 || stepType == 5);
                                    wayPointImages.put(wayPointsIndex, new Object[]{
                                            "@TI_" + ti_type, verifyTurn});
                                }
                            }
                        }
                    }
                }
            }
        }

        PathDataCollector pdc = null;
        boolean hasElevation = false;
        if (jsonObj.has("geometry")) {

            if (jsonObj.has("summary")) {
                JSONObject summary = jsonObj.getJSONObject("summary");
                if (summary.has("duration")) {
                    double duration = Double.parseDouble(summary.getString("duration"));
                }
                if (summary.has("distance")) {
                    double distance = Double.parseDouble(summary.getString("distance"));
                }
            }

            JSONArray coordinates = null;
            Object geometryRawObj;
            boolean flipLatLon = false;

            // The geometry can be a bare array of points, a GeoJSON LineString object, or an
            // encoded polyline string. Any other shape leaves coordinates null, and the method
            // then returns null.
            if (jsonObj.has("geometry")) {
                geometryRawObj = jsonObj.get("geometry");
                if (geometryRawObj instanceof JSONArray) {
                    coordinates = (JSONArray) geometryRawObj;
                } else if (geometryRawObj instanceof JSONObject) {
                    JSONObject geometryObj = (JSONObject) geometryRawObj;
                    if (geometryObj.has("type")) {
                        String type = geometryObj.getString("type");
                        if (type.equalsIgnoreCase("LineString")) {
                            coordinates = geometryObj.getJSONArray("coordinates");
                            // GeoJSON LineString positions are [lon, lat(, ele)], so the read
                            // indices are swapped.
                            flipLatLon = true;
                        }
                    }
                } else if (geometryRawObj instanceof String) {
                    // A malformed polyline string is only logged here. With coordinates still
                    // null, the method ends up returning null.
                    try {
                        coordinates = decodeGeometry((String) geometryRawObj, extractElevationFromGeometry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(coordinates != null){

                // All points go into one track of a fresh collector.
                pdc = new PathDataCollector(null, false);
                pdc.addTrack();

                JSONArray ppnt;
                double ppnt_lat, ppnt_lon;
                float ppnt_ele;
                String turnImage = null;

                int cntCNTS = coordinates.length();
                int latIdx, lonIdx;
                if(flipLatLon){
                    latIdx = 1;
                    lonIdx = 0;
                }else{
                    latIdx = 0;
                    lonIdx = 1;
                }
                double coursePrevToActual, courseActNext, courseDiff;
                // Each coordinate becomes one Record. It gets a tag only when its index is a key
                // in wayPointImages.
                for (int i = 0; i < cntCNTS; i++) {
                    ppnt = coordinates.getJSONArray(i);

                    ppnt_lat = ppnt.getDouble(latIdx);
                    ppnt_lon = ppnt.getDouble(lonIdx);

                    if(wayPointImages.containsKey(i)){
                        Object[] tmp = wayPointImages.get(i);
                        turnImage = (String) (tmp[0]);
                        boolean verifyTurn = (boolean) tmp[1];
                        // Needs a point before (i > 0) and after (i + 1 in range) to compare
                        // courses.
                        if(verifyTurn && i > 0 && coordinates.length() > i + 1){
                            // The neighbours on both sides are read with the same lat/lon order as
                            // the current point.
                            JSONArray ppnt_m1 = coordinates.getJSONArray(i - 1);
                            double ppnt_m1_lat = ppnt_m1.getDouble(latIdx);
                            double ppnt_m1_lon = ppnt_m1.getDouble(lonIdx);
                            JSONArray ppnt_p1 = coordinates.getJSONArray(i + 1);
                            double ppnt_p1_lat = ppnt_p1.getDouble(latIdx);
                            double ppnt_p1_lon = ppnt_p1.getDouble(lonIdx);
                            coursePrevToActual = Dist.courseFromP1toP2(ppnt_m1_lat, ppnt_m1_lon, ppnt_lat, ppnt_lon);
                            courseActNext = Dist.courseFromP1toP2(ppnt_lat, ppnt_lon, ppnt_p1_lat, ppnt_p1_lon);
                            // Courses 90 and 95 give a difference of 5, and 355 and 2 give 353.
                            // Both fall inside the ≤10 or ≥350 window, so the turn is treated as
                            // straight.
                            courseDiff = Math.abs(coursePrevToActual - courseActNext);
                            if(courseDiff <= 10 || courseDiff >= 350){
                                System.out.println("SlightRight/LeftTURN correction -> "+i+" "+(int)coursePrevToActual+" "+(int)courseActNext+" "+turnImage);
                                // A tag containing "@TI_TSLR" has that part replaced by "@TI_C".
                                // Otherwise "@TI_TSLL" is replaced, and the tag stays the same
                                // when neither is present.
                                turnImage = (turnImage.indexOf("@TI_TSLR") > -1) ?
                                        turnImage.replace("@TI_TSLR", "@TI_C") :
                                        turnImage.replace("@TI_TSLL", "@TI_C");
                            }
                        }
                    }else{
                        // Clearing the tag here keeps a tag from the previous point from carrying
                        // over to points that have no entry.
                        turnImage = null;
                    }

                    // Only a point with exactly three entries has an elevation, parsed from its
                    // third value. A single such point is enough to mark the whole path as having
                    // elevation.
                    if (ppnt.length() == 3) {
                        ppnt_ele = Float.parseFloat(ppnt.getString(2));
                        if(!hasElevation){
                            hasElevation = true;
                        }
                    } else {
                        ppnt_ele = Float.NaN;
                    }

                    // The record is built from position, tag and elevation. The time is set to
                    // Long.MIN_VALUE, the other float fields to NaN and the int field to 0.
                    pdc.addRecord(
                            new Record(turnImage,
                                    Long.MIN_VALUE,
                                    ppnt_lat, ppnt_lon,
                                    ppnt_ele,
                                    Float.NaN, Float.NaN,
                                    0, Float.NaN));
                }
            }
        }

        if(pdc != null && pdc.hasAnyData()) {
            // The third argument is true only when elevations were found and the object has
            // segments, summary and way_points. Elevation smoothing, on the other hand, runs
            // whenever elevations were found.
            Path result = createPathObj(pdc, isFileBased, (hasElevation && veryifyForORS(jsonObj)));
            if(hasElevation) {
                result.smoothGPSBasedWgs84Elevation(null);
            }
            return result;
        }else {
            return null;
        }
    }

    /**
     * Returns true only when "segments", "summary" and "way_points" are all present, under
     * "properties" if that key exists and at the root otherwise. A JSONException gives false.
     */
    private static boolean veryifyForORS(JSONObject jsonPathObj){
        try {
            boolean check;
            if (jsonPathObj.has("properties")) {
                JSONObject props = jsonPathObj.getJSONObject("properties");
                check = (props.has("segments") && props.has("summary") && props.has("way_points"));
            } else {
                check = (jsonPathObj.has("segments") && jsonPathObj.has("summary") && jsonPathObj.has("way_points"));
            }
            return check;
        }catch (JSONException e){
            //IGNORE
        }
        return false;
    }

    /**
     * Decodes an encoded polyline into [lat, lon(, ele)] arrays. Each value is a delta that is
     * added to a running total.
     */
    private static JSONArray decodeGeometry(String str, boolean extractElevationFromGeometry) {
        //decodes an encoded polyline (lat, lon and optional elevation)
        JSONArray coordinates = new JSONArray();
        int index = 0, len = str.length();
        int lat = 0, lng = 0, ele = 0;

        // Each pass reads two or three values. A string that ends partway through a value makes
        // charAt throw, and the caller catches that.
        while (index < len) {
            // The running result starts at 1 and each char minus 64 is added, shifted 5 bits per
            // char, while the char value stays at least 0x1f. For example, "A" gives b=1 and
            // result 2, "@" gives result 1, and "?" gives b=-1 and result 0.
            int b, shift = 0, result = 1;
            do {
                b = str.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // The low bit gives the sign. Result 2 is an even number, so the delta is +1. Result 1
            // is odd, so the delta is ~0 = -1. Result 0 gives a delta of 0.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0x1;
            do {
                b = str.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // The third value is read only when the flag is set. If the flag does not match how
            // the string was encoded, every later value is read out of alignment.
            if(extractElevationFromGeometry) {
                shift = 0;
                result = 0x1;
                do {
                    b = str.charAt(index++) - 64;
                    result += b << shift;
                    shift += 5;
                } while (b >= 0x1f);
                ele += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }

            JSONArray ppnt = new JSONArray();
            try {
                // Latitude and longitude are scaled by 1e5 and elevation by 1e2. A running lat of
                // 4812345 gives 48.12345, and a running ele of 51230 gives 512.3.
                ppnt.put((double) lat / 1E5d);
                ppnt.put((double) lng / 1E5d);
                if(extractElevationFromGeometry) {
                    ppnt.put((float) ele / 1E2f);
                }
                coordinates.put(ppnt);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        return coordinates;
    }

    /**
     * Copies a JSON array into an int[] of the same length. An empty array gives an empty int[],
     * and a non-integer entry throws JSONException.
     */
    private static int[] toIntArray(JSONArray jsonSource) throws JSONException {
        int[] rawDataInt = new int[jsonSource.length()];
        for(int x = 0; x < jsonSource.length(); x++){
            rawDataInt[x] = jsonSource.getInt(x);
        }
        return rawDataInt;
    }

    /**
     * Rebuilds a recorded path from the native export. "meta" must have "name" and "ts", and every
     * record's time is read relative to that "ts".
     */
    private static Path readPathFromGPSLJSON(JSONObject jsonPathObj) throws Exception{
        JSONObject metaData = jsonPathObj.getJSONObject("meta");

        String pathName = metaData.getString("name");
        Path path = new Path(pathName);

        long pathDate = metaData.getLong("ts");
        path.setDate(pathDate);

        // An exported UUID is kept as it is. Without one, getUUID() is called only to make sure
        // the path has one.
        if(metaData.has("uuid")) path.setUUIDJsonImportOnly(metaData.getString("uuid"));
        else path.getUUID(); //creates a UUID if is not already existing !

        int[] rawDataInt;

        // The global gear ratio is saved first so that the finally block can put it back after the
        // records are built.
        GearRatioHandler.GearRatio currentGR = GearRatioHandler.getGearRatio();
        if(metaData.has("gearbox")) {
            JSONObject gearboxDefSnapShotObj = metaData.getJSONObject("gearbox");

            rawDataInt = toIntArray(gearboxDefSnapShotObj.getJSONArray("front"));
            // Front [34, 50] is named "50,34"; a single entry [34] is named "34,34".
            GearRatioHandler.GearsPack front = new GearRatioHandler.GearsPack(rawDataInt[rawDataInt.length > 1 ? 1 : 0] + ","+rawDataInt[0], rawDataInt);
            rawDataInt = toIntArray(gearboxDefSnapShotObj.getJSONArray("rear"));
            // The rear name is the last entry, a dash, then the first entry, so [11, 13, 32] gives
            // "32-11". An empty front or rear array throws at the index lookup, and the exception
            // leaves the method.
            GearRatioHandler.GearsPack rear = new GearRatioHandler.GearsPack(rawDataInt[rawDataInt.length -1] + "-" +rawDataInt[0], rawDataInt);

            GearRatioHandler.GearRatio imventerORS = new GearRatioHandler.GearRatio(front, rear);
            path.setGearboxInfo(imventerORS);
            // The snapshot also becomes the global ratio, but only until the finally block runs.
            GearRatioHandler.setGearRatio(imventerORS);
        }

        // Everything from here to the record loop runs inside the try, so the saved ratio is put
        // back even when parsing a record throws.
        try {
        boolean hasBaseALt = metaData.has("basealt");
        boolean hasBasePsi = metaData.has("basepsi");
        boolean hasBaseMslAlt = metaData.has("basemslalt");

        // All three base values are used when present. With only alt and psi, the MSL altitude is
        // NaN, and with fewer keys nothing is set.
        if (hasBaseALt && hasBasePsi && hasBaseMslAlt) {
            path.setBaseAltAndPsiFromJson(
                    (float) metaData.getDouble("basealt"),
                    (float) metaData.getDouble("basepsi"),
                    (float) metaData.getDouble("basemslalt"));
        } else if (hasBaseALt && hasBasePsi) {
            path.setBaseAltAndPsiFromJson(
                    (float) metaData.getDouble("basealt"),
                    (float) metaData.getDouble("basepsi"),
                    Float.NaN);
        }

        if (metaData.has("psirate")) {
            path.setSetPsiSampleRateInMsFromJson(metaData.getInt("psirate"));
        }

        if(metaData.has("commute") && metaData.getBoolean("commute")) {
            path.setIsCommute("A_COMMUTE_KEY");
        }

        if(metaData.has("profile")) {
            path.mProfile = metaData.getString("profile");
        }

        // A missing "imported" key counts as false.
        path.setIsImported(metaData.has("imported") && metaData.getBoolean("imported"));

        JSONArray jsonData = jsonPathObj.getJSONArray("data");
        JSONObject jsonOBJ;
        // Each data entry is checked against the keys in this fixed order, and only the first key
        // found is used. An entry with none of these keys is ignored.
        for(int x = 0; x < jsonData.length(); x++){
            jsonOBJ = jsonData.getJSONObject(x);
            if(jsonOBJ.has("gps")) {
                Record r = new Record(
                        jsonOBJ.getJSONObject("gps"),
                        pathDate);
                path.addNewRecordGPS(r, false);
                JSONObject jsonGPS = jsonOBJ.getJSONObject("gps");
                // A GPS entry can also carry "vam". That value becomes a separate record at the
                // GPS "ts" plus pathDate.
                if(jsonGPS.has("vam")){
                    path.addNewRecordValueVAM(
                            new RecordValueVAM(jsonGPS.getLong("ts") + pathDate, (float)jsonGPS.getDouble("vam"))
                    );
                }
            }else if(jsonOBJ.has("hr")){
                path.addNewRecordHR(new RecordHR(jsonOBJ.getJSONObject("hr"), pathDate));
            }else if(jsonOBJ.has("cad")){
                path.addNewRecordCAD(new RecordCAD(jsonOBJ.getJSONObject("cad"), pathDate));
            }else if(jsonOBJ.has("pow")){
                path.addNewRecordPOW(new RecordPOW(jsonOBJ.getJSONObject("pow"), pathDate));
            }else if(jsonOBJ.has("psi")){
                path.addNewRecordPSI(new RecordPSI(jsonOBJ.getJSONObject("psi"), pathDate));
            }else if(jsonOBJ.has("temperature")){
                path.addNewRecordTemperature(new RecordTemperature(jsonOBJ.getJSONObject("temperature"), pathDate));
            }else if(jsonOBJ.has("row")){
                path.addNewRecordROW(RecordBaseROW.RecordROWFactory.fromJson(jsonOBJ.getJSONObject("row"), pathDate));
            }else if(jsonOBJ.has("gear")){
                path.addNewRecordGEAR(new RecordGEAR(jsonOBJ.getJSONObject("gear"), pathDate));
            }else if(jsonOBJ.has("beacon")){
                path.addNewRecordBtLeUUID(new RecordBtLeUUID(jsonOBJ.getJSONObject("beacon"), pathDate));
            }else if(jsonOBJ.has("pause")){
                path.addNewRecordPAUSE(new RecordPAUSE(true, jsonOBJ.getJSONObject("pause"), pathDate));
            }else if(jsonOBJ.has("continue")){
                path.addNewRecordPAUSE(new RecordPAUSE(false, jsonOBJ.getJSONObject("continue"), pathDate));
            }else if(jsonOBJ.has("lap")){
                // The lap "ts" is relative to pathDate, as the export writes it. It yields two
                // markers one unit apart, the first flagged true.
                long ts = jsonOBJ.getJSONObject("lap").getLong("ts") + pathDate;
                path.addNewRecordPAUSE(new RecordLAPMARKER(ts - 1, true));
                path.addNewRecordPAUSE(new RecordLAPMARKER(ts, false));
            }else if(jsonOBJ.has("end")){
                new RecordRecordingStoppedMarker(jsonOBJ.getJSONObject(
                        "end"), pathDate);
            }
        }
        } finally {
            // Runs on success and on any exception, so a failed import does not leave the imported
            // gearbox as the global setting.
            GearRatioHandler.setGearRatio(currentGR);
        }

        //save the imported path
        GPSLoggerCore.getInstance().savePathAfterImport(path, false);

        // The two post-processing steps run after the path has been saved and in this order: first
        // the after-recording step, then the after-loading step.
        path.postProcessAfterStopRecording();
        path.postProcessPathAfterLoading();

        return path;
    }

}
