/*
 * Sends route requests to the openrouteservice directions and matrix endpoints with OkHttp and
 * passes the parsed JSON to callbacks. The requestNavigationPath overloads narrow step by step
 * into the widest one. The two-coordinate versions build a point list and wrap a PathHandler so
 * the returned route is turned into a Path. The widest overload builds the JSON body, posts it
 * asynchronously and hands over the first route or feature of the reply. requestDetour asks the
 * matrix endpoint for distances only. Results and errors arrive in OkHttp callbacks on its
 * background thread, not on the caller's thread.
 */
package com.ixvolor.gpslogger.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.parser.JSONPathConverter;
import com.mapbox.geojson.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ORSGateway {
    private static String LOG_TAG = "ORSGateway";
    /**
     * Sent as the Authorization header on every request in this class.
     */
    private static String APIKEY = "YOUR_ORS_API_KEY";

    /**
     * Application context, fetched lazily from BaseApp on first use and used to resolve toast
     * strings.
     */
    private static Context context;
    private static Context getContext(){
        if(context == null)
            context = BaseApp.getAppContext();
        return context;
    }

    public interface PathHandler{
        void handlePath (Path path);
    }

    /**
     * Receives either a GeoJSON feature or an entry from "routes", depending on which endpoint was
     * used.
     */
    public interface JsonRouteHandler{
        void handleRouteJson (JSONObject json);// may be geoJson or routeFeature
        void handleNoRouteFound(String message);
    }

    /**
     * Overload with a built-in error handler: it logs the error and any response text, then shows
     * a toast. onFinished is run only from this error handler, never after a successful route.
     */
    public static void requestNavigationPath(final String profile, final PathHandler pathHandler, final Runnable onFinished, double aLatitude, double aLongitude, double bLatitude, double bLongitude){
        requestNavigationPath(profile, pathHandler, aLatitude, aLongitude, bLatitude, bLongitude, error -> {
            Log.d(LOG_TAG, error.toString());
            if(error.networkResponse != null
                    && error.networkResponse_data != null
                    && error.networkResponse_text != null) {
                Log.d(LOG_TAG, error.networkResponse_text);
            }

            // Example: status 503 gives the file-not-found text plus "Code: 503"; a 404 or a
            // failure with no response gives the no-navigation toast.
            if(error.networkResponse != null
                    && error.networkResponse_statusCode > 499)
                GPSLoggerCore.getInstance().showToast(getContext().getString(R.string.importPathFailedFILENOTFOUND) + "\nCode: " + error.networkResponse_statusCode, Toast.LENGTH_LONG);
            else
                GPSLoggerCore.getInstance().showToast(R.string.map_no_navi_found, Toast.LENGTH_LONG);

            if(onFinished != null)
                onFinished.run();
        });
    }

    /**
     * Point.fromLngLat takes longitude first, so each pair is passed in reverse of this method's
     * latitude-first parameters.
     */
    public static void requestNavigationPath(final String profile, final PathHandler pathHandler, double aLatitude, double aLongitude, double bLatitude, double bLongitude, OkHttpClientFactory.ErrorHandler errorHandler){
        ArrayList<Point> points = new ArrayList<>(2);
        points.add(Point.fromLngLat(aLongitude, aLatitude));
        points.add(Point.fromLngLat(bLongitude, bLatitude));
        // The wrapper converts the route JSON to a Path before pathHandler sees it.
        requestNavigationPath(profile, new PathHandlerToJsonRouteHandlerWrapper(profile, pathHandler), points, errorHandler);
    }

    public static void requestNavigationPath(final String profile, final JsonRouteHandler responseHandler, List<Point> points, OkHttpClientFactory.ErrorHandler errorHandler) {
        // Defaults: fastest route, request to the /json endpoint, whose reply carries "routes".
        requestNavigationPath(true, false, profile, responseHandler, points, errorHandler);
    }

    /**
     * Builds the request body from points and posts it asynchronously. isPointToPoint selects the
     * geojson endpoint and its "features" reply. Results go to responseHandler, and transport,
     * HTTP or parse failures go to errorHandler.
     */
    public static void requestNavigationPath(boolean asFastAsPossible, boolean isPointToPoint, final String profile, final JsonRouteHandler responseHandler, List<Point> points, OkHttpClientFactory.ErrorHandler errorHandler) {
        ArrayList<List<Double>> locations = new ArrayList<>();
        for (Point point : points) {
            // coordinates() yields [longitude, latitude], the order the service expects.
            locations.add(point.coordinates());
        }
        String url = "";
        if (isPointToPoint) {
            url = "https://api.openrouteservice.org/v2/directions/" + profile + "/geojson";
        } else {
            url = "https://api.openrouteservice.org/v2/directions/" + profile + "/json";
        }

        JSONObject json = new JSONObject();

        try {
            json.put("units", "m");
            json.put("coordinates", new JSONArray(locations));
            // Asks for the detour factor and the percentage each segment covers.
            List<String> extras = Arrays.asList("detourfactor","percentage");
            json.put("attributes", new JSONArray(extras));
            json.put("elevation", "true");
            json.put("instructions", "true");
            json.put("instructions_format", "text");
            json.put("language", "en-us");
            // Specifies the preference of the route to be returned.
            if(asFastAsPossible) {
                json.put("preference", "fastest");
            }
            else {
                json.put("preference", "shortest");
            }

            if (!isPointToPoint) {
                // for short routes request a non-optimized route so the waypoint order is kept

                // estimate the route length as beeline (the real route path would be longer)
                double distance = 0;
                // points must hold at least one entry: points.get(0) throws on an empty list, and
                // only JSONException is caught here.
                int n = points.size();
                Point last = points.get(0);
                for (int i = 1; i < n; i++) {
                    Point current = points.get(i);
                    double d = Dist.distanceV2(last.latitude(), last.longitude(), current.latitude(), current.longitude());
                    distance += d;
                    last = current;
                }

                // Example: legs of 100000 and 250000 sum to 350000, not below 300 * 1000, so
                // "optimized" is left out and the service's default applies.
                if (distance < 300 * 1000) {
                    json.put("optimized", "false");
                }

                json.put("suppress_warnings", "true");
            }

            json.put("geometry", "true");
        } catch (JSONException e) {
            // A failed put is only printed; the request is still sent with whatever was added
            // before it.
            e.printStackTrace();
        }

        String jsonStr = json.toString();
        if (! TextUtils.isEmpty(jsonStr)) {

            // unquote nested arrays that were serialized as strings:
            // [\"[1.0,2.0]\"] -> [[1.0,2.0]]

            String fixedJsonStr = jsonStr.replaceAll("\\]\"", "]");
            // The same replacement of quote-bracket pairs is done for the opening side.
            fixedJsonStr = fixedJsonStr.replaceAll("\"\\[", "[");

            // The body is sent as UTF-8 JSON with the key as Authorization.
            Request request = new Request.Builder().url(url)
                .post(OkHttpClientFactory.generatePostBody(fixedJsonStr))
                .addHeader("Authorization", APIKEY)
                .addHeader("Accept", "application/json, application/geo+json, application/gpx+xml, img/png; charset=utf-8")
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

            Call call = OkHttpClientFactory.getClient().newCall(request);
            // enqueue returns at once; exactly one of onFailure or onResponse runs later.
            call.enqueue(new Callback() {
                public void onFailure(Call c, IOException e) {
                    errorHandler.onError(new OkHttpClientFactory.RequestError(e));
                }

                public void onResponse(Call c, Response r) throws IOException {
                    if (r.isSuccessful()) {
                        // An empty body calls neither handler, so the caller hears nothing for
                        // that case.
                        String s = r.body().string();

                        if (s != null && s.length() > 0) {
                            JSONObject rootJson;
                            try {
                                rootJson = new JSONObject(s);

                                // "features" is read only for point-to-point requests; otherwise
                                // "routes" is used. In both cases only the first element is passed
                                // on.
                                if (isPointToPoint && rootJson.has("features")) {
                                    try {
                                        JSONObject geoJsonRoute = rootJson.getJSONArray("features").getJSONObject(0);
                                        responseHandler.handleRouteJson(geoJsonRoute);
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        // A missing or empty array is reported as "no route found"
                                        // rather than as a request error.
                                        responseHandler.handleNoRouteFound(e.getMessage());
                                    }
                                }
                                else if (rootJson.has("routes")) {
                                    try {
                                        JSONObject routeJson = rootJson.getJSONArray("routes").getJSONObject(0);
                                        responseHandler.handleRouteJson(routeJson);
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        responseHandler.handleNoRouteFound(e.getMessage());
                                    }
                                } else {
                                    responseHandler.handleNoRouteFound("JSON response has no 'routes' entry");
                                }

                            } catch (JSONException e) {
                                // A body that is not a JSON object goes to errorHandler together
                                // with the response.
                                OkHttpClientFactory.RequestError errorInCase = new OkHttpClientFactory.RequestError(e, r);
                                errorHandler.onError(errorInCase);
                            }
                        }
                    } else {
                        // Non-2xx responses go to errorHandler with the response, so status and
                        // body text are available there.
                        errorHandler.onError(new OkHttpClientFactory.RequestError(r));
                    }
                }
            });
        }
        else {
            // Reported at once on the calling thread, with no network request made.
            Exception e = new Exception("REQUEST DATA json.toString() is empty");
            OkHttpClientFactory.RequestError errorInCase = new OkHttpClientFactory.RequestError(e);
            errorHandler.onError(errorInCase);
        }
    }

    /**
     * Requests a distance matrix: sources and destinations are indices into locations, and the
     * whole parsed reply goes to responseListener. As above, an empty body calls neither listener.
     */
    public static void requestDetour(final String profile, ArrayList<JSONArray> locations
            , ArrayList<Integer> sources , ArrayList<Integer> destinations
            , OkHttpClientFactory.Listener<JSONObject> responseListener, OkHttpClientFactory.ErrorHandler errorHandler){
        String url = "https://api.openrouteservice.org/v2/matrix/" + profile;
        JSONObject json = new JSONObject();
        try {
            json.put("units", "m");
            // Only distances are requested, not durations.
            List<String> metrics = Arrays.asList("distance");// this call only return matrix-info's
            json.put("metrics", new JSONArray(metrics));

            json.put("sources", new JSONArray(sources));
            json.put("destinations", new JSONArray(destinations));

            json.put("locations", new JSONArray(locations));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = new Request.Builder().url(url).post(OkHttpClientFactory.generatePostBody(json.toString()))
                .addHeader("Authorization", APIKEY)
                .addHeader("Accept","application/json, application/geo+json, application/gpx+xml, img/png; charset=utf-8")
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        Call call = OkHttpClientFactory.getClient().newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call c, IOException e) {
                errorHandler.onError(new OkHttpClientFactory.RequestError(e));
            }
            public void onResponse(Call c, Response r) throws IOException {
                if (r.isSuccessful()) {
                    String s = r.body().string();
                    if (s != null && s.length() > 0) {
                        JSONObject result;
                        try {
                            result = new JSONObject(s);
                            responseListener.onResponse(result);
                        } catch (JSONException e) {
                            OkHttpClientFactory.RequestError errorInCase = new OkHttpClientFactory.RequestError(e, r);
                            errorHandler.onError(errorInCase);
                        }
                    }
                } else {
                    errorHandler.onError(new OkHttpClientFactory.RequestError(r));
                }
            }
        });
    }

    /**
     * Adapts a PathHandler to JsonRouteHandler by converting the route JSON to a Path and tagging
     * it with the request's profile.
     */
    private static class PathHandlerToJsonRouteHandlerWrapper implements JsonRouteHandler {
        private PathHandler pathHandler;
        private String profile;

        public PathHandlerToJsonRouteHandlerWrapper(String withProfile, PathHandler withHandler) {
            profile = withProfile;
            pathHandler = withHandler;
        }

        @Override
        public void handleRouteJson(JSONObject geoJsonRoute) {
            try {
                // A null Path or any exception from conversion is reported through
                // handleNoRouteFound, so pathHandler is called only with a non-null Path.
                Path path = JSONPathConverter.getPath(geoJsonRoute, false, false, true);
                if (path != null) {
                    path.navProfileType = profile;

                    pathHandler.handlePath(path);
                } else {
                    Log.d(LOG_TAG, "could not generate path from :\n" + geoJsonRoute);
                    handleNoRouteFound("created Path from JSON is null");
                }
            } catch (Exception ex) {
                Log.d(LOG_TAG, "onResponse", ex);
                handleNoRouteFound(ex.getMessage());
            }
        }

        /**
         * Failures are only shown as a long toast with the message appended; pathHandler gets no
         * call.
         */
        public void handleNoRouteFound(String message) {
            GPSLoggerCore.getInstance().showToast(getContext().getString(R.string.map_no_navi_found) + '\n' + message, Toast.LENGTH_LONG);
        }
    }
}
