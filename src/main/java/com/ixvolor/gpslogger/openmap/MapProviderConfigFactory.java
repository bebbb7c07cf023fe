/*
 * Stores the map tile provider list in a versioned binary file in the map data directory and
 * downloads that file from a configuration server. readFromFs parses the file through the factory;
 * when the file is missing, it starts one asynchronous fetch and returns null. checkServer posts
 * token data with OkHttp. On a successful response it moves the current file to a backup and
 * writes the body, restoring the backup if the write fails. It then reinitializes the provider
 * factory and notifies the callback.
 */
package com.ixvolor.gpslogger.openmap;

import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MapProviderConfigFactory {


	private static final int VERSION = 4;
	private static String LOG_TAG = "MapConfigFactory";
	
	private static final String DATAFILE2 = "mapdataprovider.bak";
	private static final String DATAFILE = "mapdataprovider.dat";
	/**
	 * Set when readFromFs starts a fetch and cleared by either callback, so repeated reads don't
	 * start another request while one is running.
	 */
	private volatile boolean mOmdfetcherTriggered = false;


	protected void deletePreviousProviderFiles() {
		IOUtils iUtils = IOUtils.getInstance();
		File f = iUtils.getFileInMapDataRootDir(DATAFILE);
		IOUtils.deleteFile(f);

		f = iUtils.getFileInMapDataRootDir(DATAFILE2);
		IOUtils.deleteFile(f);

	}


	/**
	 * Returns null if the file is missing or can't be parsed, and an empty list if the version
	 * doesn't match. File layout: int file version, int provider count, int per-provider version,
	 * then one entry per provider.
	 */
	protected List<MapTileProvider> readFromFs(final MapTileProviderFactory factory) {
		DataInputStream dis = null;
		ArrayList<MapTileProvider> providerArrayList = new ArrayList<>();
		File f = IOUtils.getInstance().getFileInMapDataRootDir(DATAFILE);

		if (!f.exists()) {

			// On success the factory reloads its providers and the core reinitializes its bitmap
			// layers.
			if (!mOmdfetcherTriggered) {
				mOmdfetcherTriggered = true;
				BaseApp.Token token = BaseApp.generateToken(null);
				checkServer(token, new MapTileProviderFactory.OnServerRequestFinishCallback() {
					@Override
					public void onRequestOk() {
						mOmdfetcherTriggered = false;
						factory.reInitProviderAfterCallingHome();
						GPSLoggerCore.getInstance().requestVtmMapReInitBmpLayers();
					}

					@Override
					public void onRequestError() {
						mOmdfetcherTriggered = false;
					}
				});
			}
			return null;
		}

		try {

			dis = new DataInputStream(IOUtils.getFIS(f));
			// version is written as an int => 4 bytes
			final int version = dis.readInt();
			// The stale file is deleted, so the next read finds no file and triggers a fetch.
			if (version != VERSION) {
				IOUtils.deleteFile(f);
				return providerArrayList;
			}

			final int sizeMapProvider = dis.readInt();
			final int versionForEachProvider = dis.readInt();

			for (int i = 0; i < sizeMapProvider; i++) {
				MapTileProvider layerTileProvider = factory.readFromInputStream(dis, versionForEachProvider);
				providerArrayList.add(layerTileProvider);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "", e);
			return null;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		return providerArrayList;

	}


	/**
	 * Without network the callback fails at once; otherwise the request goes out over HTTPS.
	 */
	public synchronized void checkServer(BaseApp.Token token, MapTileProviderFactory.OnServerRequestFinishCallback callback) {
		if (GPSLoggerApp.isNetworkAvailable) {
			checkServer2022(token, callback, false);
		} else if (callback != null) {
			callback.onRequestError();
		}
	}///


	
	private void checkServer2022(BaseApp.Token token, MapTileProviderFactory.OnServerRequestFinishCallback callback, boolean forceHTTP) {

		final MapTileProviderFactory.OnServerRequestFinishCallback fallbackCallback = callback;
		final BaseApp.Token fallbackToken = token;

		boolean httpsObsolete = BaseApp.isBlackBerry;
		String url= "https://www.provider-config" +
				".example/appsrv/map/getprovider_droid2022.php";

		// BlackBerry devices, or forceHTTP, downgrade the URL to plain http; the only caller here
		// passes false.
		if(httpsObsolete || forceHTTP)
			url = url.replaceFirst("https:", "http:");

		MultipartBody.Builder newDFook = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("RANDOM-KEY", token.random);


		// Test tokens add a random CHECKSUM value from 0 to 9999 and omit the header. Other tokens
		// send a URL-encoded access token generated from token.val.
		if(token.test){
			newDFook = newDFook.addFormDataPart("CHECKSUM", "VALUE_"+(int)(Math.random()*10000d));
		}
			
		RequestBody requestBody = newDFook.build();
		Request.Builder bu = new Request.Builder().url(url).post(requestBody);
		
		if(!token.test){
			String tokenStr = TokenFactory.generate(token.val);
			bu.addHeader("GpslAccessToken", URLEncoder.encode(tokenStr));
		}
		
		final Request re = bu.build();
		
		final String requestUrl = url;
		OkHttpClient client = OkHttpClientFactory.getClient();
		client.newCall(re).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

				Log.d(LOG_TAG, "ERROR: calling '" + requestUrl + "' caused:");


				// A network failure with a non-test token sets the location request flag.
				if (!fallbackToken.test) {
					Preferences prefs = Preferences.getInstance();
					if (prefs != null) prefs.setLocationReq(true);
				}


				Log.d(LOG_TAG, "" + e.getMessage(), e);

				if (fallbackCallback != null) {
					fallbackCallback.onRequestError();
				}
			}

			@Override
			public void onResponse(final Call call, final Response response) throws IOException {
				try {

				if (response.isSuccessful()) {

					IOUtils ioUtils = IOUtils.getInstance();
					File f = ioUtils.getFileInMapDataRootDir(DATAFILE);

					if (f != null) {
						try {

							// The existing file is renamed to the backup, after deleting any older
							// backup, so a failed write can restore it.
							if (f.exists()) {

								File f2 = null;

								try {
									f2 = ioUtils.getFileInMapDataRootDir(DATAFILE2);
									if (f2.exists()) {
										IOUtils.deleteFile(f2);
									}
								} catch (Exception e2) {
								}

								f.renameTo(f2);


								// f is resolved again to the primary path, which receives the new
								// body.
								f = ioUtils.getFileInMapDataRootDir(DATAFILE);
							}
						} catch (Exception e2) {
						}
					}


					if (f != null) {
						boolean written = false;
						try {
							IOUtils.copy(response.body().byteStream(), IOUtils.getFOS(f));
							written = true;
						} catch (IOException e1) {
						} catch (SecurityException SE1) {

						}

						// A failed write removes the partial file, restores the backup and reports
						// an error.
						if (!written) {
							IOUtils.deleteFile(f);
							File bak = ioUtils.getFileInMapDataRootDir(DATAFILE2);
							if (bak != null && bak.exists()) {
								bak.renameTo(f);
							}
							if (fallbackCallback != null) {
								fallbackCallback.onRequestError();
							}
							return;
						}

						Preferences prefs = Preferences.getInstance();
						if (prefs != null) {
							// Reset tokens clear the location request flag; all other tokens set
							// it.
							if (fallbackToken.reset) {
								prefs.setLocationReq(false);
							} else {
								prefs.setLocationReq(true);
							}
						}

						MapTileProviderFactory mpf = MapTileProviderFactory.getInstance();
						if (mpf != null) {
							mpf.reInitProviderAfterCallingHome();
						}

						if (fallbackCallback != null) {
							fallbackCallback.onRequestOk();
						}
					}
				} else if (fallbackCallback != null) {
					fallbackCallback.onRequestError();
				}
				} finally {
					// Closes the response in every branch, including the early return after a
					// failed write.
					response.close();
				}

			}
		});

	}////

}///class
