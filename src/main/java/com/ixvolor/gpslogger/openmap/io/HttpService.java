/*
 * Runs a foreground Android service that bulk-downloads map tiles for either a coordinate area or
 * a saved track. onStartCommand reads the pending job from Preferences, shows the foreground
 * notification and starts a worker thread. downloadACompletePackage collects tile coordinates from
 * zoom 5 up to the provider's maximum, capped at 19. checkFileSystemAndDownloadX then queues a
 * TileDownloader for each tile the tile database lacks, and a watcher thread waits for the pool to
 * drain before stopping the service. Notification actions broadcast cancel and skip-max-zoom
 * intents, which the receiver turns into calls that set shared flags the queued tasks check before
 * downloading.
 */
package com.ixvolor.gpslogger.openmap.io;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.BoundingBox;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.openmap.MapUtil.TileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpService extends Service {
	
	private static final String LOG_TAG = "HttpService";
	/**
	 * Set when a bulk job starts and cleared by waitForDownloadCompleted. It is read from the
	 * receiver, the worker threads and onDestroy. While it is true, new start commands are refused
	 * and onDestroy skips its teardown.
	 */
	private volatile boolean bulkDownloadIsRunning = false;
	private HttpEngine httpEng;   //download
	/**
	 * Created anew for each job in checkFileSystemAndDownloadX and null before that, so the
	 * cancel, skip and 404 paths check it before use.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Set from the "receiver" extra of a start intent and kept across later starts that lack that
	 * extra.
	 */
	private ResultReceiver callback;
	private Context context;
	private MapUtil mapUtil = MapUtil.getInstance();

	private MapTileProviderFactory factoryX = null;
	/**
	 * Fetches the factory singleton on the first call and reuses it afterwards.
	 */
	private MapTileProviderFactory getFactory() {
	  if(null == factoryX){
		  factoryX = MapTileProviderFactory.getInstance();
	  }
	  return factoryX;
	}
	
	private IOUtils iouX = null;
	private IOUtils getIOUtils() {
	  if(null == iouX) {
		  iouX = IOUtils.getInstance();
	  }
	  return iouX;
	}
	
	/**
	 * Returned from onBind so that clients in the same process can reach this instance through
	 * LocalBinder.getServerInstance.
	 */
	IBinder mBinder = new LocalBinder();
	/**
	 * Once true for the current job, tiles at the provider's maximum zoom are no longer queued or
	 * downloaded. It is reset at the start of each job.
	 */
	private boolean doNotDLMaxZoom=false;
	/**
	 * Time in milliseconds of the last progress notification. All worker threads use it to
	 * throttle updates to one per 2.5 seconds.
	 */
	private long lastNotifyUpdate=0;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNM = null;
	/**
	 * Cancel flag for the whole job. It stops the queueing loop and turns tasks still waiting in
	 * the queue into no-ops.
	 */
	private boolean cancled = false;
	/**
	 * True while queued tasks are being removed. This keeps the completion watcher from seeing an
	 * empty pool halfway through a removal and finishing early.
	 */
	private volatile boolean clearMaxInProgress = false;
	/**
	 * Status suffix appended to the progress text after max-zoom skipping was requested.
	 */
	private String addon;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
 
		// Both actions only act while a job runs, and the skip action is also ignored while a
		// removal is already under way. Any exception, such as one from a null action, is
		// swallowed.
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	try {
				     if (intent.getAction().equals("com.ixvolor.gpslogger.BULK_DOWNLOAD_CANCEL")) {
				        if(bulkDownloadIsRunning) {
				        	clearBulkDownloadList();
				        }
				     }else if(intent.getAction().equals("com.ixvolor.gpslogger.BULK_DOWNLOAD_SKIPMAXZOOM")) {
				        if(bulkDownloadIsRunning && !clearMaxInProgress) {
				        	clearMaxLevel();
				        }
				     }
		    	}catch(Throwable t) {}
		 	}
		};
		IntentFilter filterCancel = new IntentFilter("com.ixvolor.gpslogger.BULK_DOWNLOAD_CANCEL");
		IntentFilter filterSkipMaxZoom = new IntentFilter("com.ixvolor.gpslogger.BULK_DOWNLOAD_SKIPMAXZOOM");
		Context appCtx = this.getApplicationContext();
		// Registered on the application context. On API 26 and later the receiver is marked not
		// exported, and the broadcasts sent by the notification actions name this package.
		if(android.os.Build.VERSION.SDK_INT >= 26) { //O
			appCtx.registerReceiver(receiver, filterCancel, Context.RECEIVER_NOT_EXPORTED);
			appCtx.registerReceiver(receiver, filterSkipMaxZoom, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appCtx.registerReceiver(receiver, filterCancel);
			appCtx.registerReceiver(receiver, filterSkipMaxZoom);
		}
		
		Log.w(LOG_TAG,"onCreate");
	}
	
	@Override  
	public void onDestroy() {  
		// While a job runs the teardown is skipped, so the receiver stays registered and the
		// foreground notification remains. The watcher thread later calls stopSelf once the pool
		// has drained.
		if(!bulkDownloadIsRunning) {
			try { this.getApplicationContext().unregisterReceiver(receiver); }catch (Exception e) { Log.d(LOG_TAG,"",e); }
			try { stopForeground(true); }catch (Exception e) { Log.d(LOG_TAG,"",e); }
			try { stopSelf(); }catch (Exception e1) { Log.d(LOG_TAG,"",e1); }
	        super.onDestroy();
			Log.w(LOG_TAG,"onDestroy");		
		}else {
			Log.w(LOG_TAG,"IGNORE - onDestroy!!!");		
		}
    } 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(LOG_TAG, "Service Started!");
		// Must be set before showNotification runs, because its intent helper and the later
		// download steps read it.
		context = this.getApplicationContext();
		
		
		if(intent != null && intent.hasExtra("receiver"))
			this.callback=(ResultReceiver)intent.getParcelableExtra("receiver");
		
		// Only one job runs at a time; a second start just tells the caller that one is in
		// progress.
		if( bulkDownloadIsRunning ) {
			showMsg(R.string.omdBulkDownloadInProgress);
			return START_NOT_STICKY;
		}
		// The stored job is either four coordinates joined by the separator tested below, or the
		// file path of a saved track. With no stored job nothing is started.
		String data = Preferences.getInstance().getOMDBulkDownloadData();
		if(data==null) {
			return START_NOT_STICKY;
		}else {
			if(data.indexOf("@\u00b5@")>-1) {
				String[] coord = data.split("@\u00b5@");
				if(coord.length==4) {
					// Parsed in stored order and later passed to downloadAll as lon1, lat1, lon2,
					// lat2. A string that has the separator but not exactly four parts falls
					// through and is treated as a file path.
					final double[] data1 = { Double.parseDouble(coord[0]), Double.parseDouble(coord[1]), Double.parseDouble(coord[2]), Double.parseDouble(coord[3])};
					// The notification is shown before the thread starts because
					// downloadACompletePackage adds actions to the builder that showNotification
					// creates.
					showNotification();
					new Thread() {
				    	@Override
				    	public void run() {
				    		downloadACompleteArea(data1);
				    	}
				    }.start();
				    
				    return START_STICKY;
				}
			}
			// If the file does not exist no work starts, yet START_STICKY is still returned.
			final File xml = new File(data );
			if(xml.exists()) {
				showNotification();
				new Thread() {
			    	@Override
			    	public void run() {		    		  
				    	Path p = Path.loadFromFs(xml);
				    	if(p!=null){
				    		downloadACompletePath(p);
				    		return;
				    	}
				    	// A track that cannot be loaded ends the service after a short pause.
				    	try {
							Thread.currentThread().sleep(500);
						} catch (InterruptedException e) {
							Log.d(LOG_TAG, "", e);
						}
				    	stopSelf();
				    	return;
			    	}
			    }.start();
			}
			return START_STICKY;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "onBind called");
		return mBinder;
	}
	 
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "onUnbind called " + intent);
		return super.onUnbind(intent);
	}
	 
	@Override
	public void onRebind(Intent intent) {
		Log.i(LOG_TAG, "onRebind called " + intent);
		super.onRebind(intent);
	}
	
	public class LocalBinder extends Binder {
		public HttpService getServerInstance() {
	        return HttpService.this;
	    }
	}
	
	/**
	 * The string resource id travels as the result code with no bundle. Without a registered
	 * receiver the message is dropped.
	 */
	private void showMsg(int msg) {
		if(callback!=null) {
			callback.send(msg, null);  
		}
	}
	
	/**
	 * Creates mBuilder, which the download steps and TileDownloader reuse for progress updates,
	 * and puts the service into the foreground under the notify_omddownload id. On Android 10 and
	 * later the data sync foreground type is declared.
	 */
	private void showNotification() {
		CharSequence title = getText(R.string.omdBulkDownloadNotify);
		CharSequence text = getText(R.string.omdBulkDownloadNotifyInit);
		final String channelId = BaseApp.getWorkerNotificationChannelId(this);

		mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId(channelId);
        }
        if(android.os.Build.VERSION.SDK_INT >= 21) { //LOLLIPOP
        	mBuilder.setSmallIcon(R.drawable.ic_app_notify72);
        }else {
			mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			this.genNotificationIntentApi16(mBuilder);
		}else {
			Intent updateNotifyIntent = new Intent(this, GPSLoggerActivity.class).setPackage(context.getPackageName());
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, updateNotifyIntent, PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(pIntent);
		}
		mBuilder.setColor (ContextCompat.getColor(this, R.color.notification_action));
		mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		if (Build.VERSION.SDK_INT >= 29) { //Android 10
			this.startForeground(R.id.notify_omddownload, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			this.startForeground(R.id.notify_omddownload, mBuilder.build());
		}
	}
	
	/**
	 * Builds a back stack that includes GPSLoggerActivity's parents, so tapping the notification
	 * opens the activity with normal up navigation.
	 */
	private void genNotificationIntentApi16(NotificationCompat.Builder builder) {
		Intent resultIntent = new Intent(context, GPSLoggerActivity.class).setPackage(context.getPackageName());

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(GPSLoggerActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent updateNotifyIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(updateNotifyIntent);
	}
	
	/**
	 * Polls once a second until no removal is running, the queue is empty and no task is active.
	 * It then shuts the pool down, drops the stored job so it is not resumed, and clears the
	 * running flag. Finally it reports either cancellation or completion, both to the caller and
	 * in the notification. It blocks the calling thread, which is why it runs on the watcher
	 * thread.
	 */
	public void waitForDownloadCompleted(){
		//wait if clearMaxLevel() is running ;-)
		while(	( clearMaxInProgress ) ||
				( executor.getQueue().size()!=0 || executor.getActiveCount()!=0 ) ) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.d(LOG_TAG, "", e);
			}
		}
		executor.shutdownNow();
		
		Preferences.getInstance().removeOMDBulkDownloadData();
		bulkDownloadIsRunning = false;

		if(cancled) {
			this.showMsg(R.string.omdBulkDownloadCancled);
			mBuilder.setContentText(context.getText(R.string.omdBulkDownloadNotifyCancled));
			if(mNM!=null)mNM.notify(R.id.notify_omddownload, mBuilder.build());
		}else {
			this.showMsg(R.string.omdBulkDownloadCompleted);
			mBuilder.setContentText(context.getText(R.string.omdBulkDownloadNotifyComplete));
			if(mNM!=null)mNM.notify(R.id.notify_omddownload, mBuilder.build());
		}
		
	}
	
	public void downloadACompleteArea(double[] data) {
		downloadACompletePackage(data,null);
	}
	
	public void downloadACompletePath(Path path) {
		downloadACompletePackage(null,path);
	}
	
	/**
	 * Exactly one of data or path is expected to be non-null. Returns silently if a job already
	 * runs. A missing map root, or fewer than 500000 usable bytes under it, aborts the job and
	 * clears it from Preferences.
	 */
	public void downloadACompletePackage(double[] data, Path path) {
		if(bulkDownloadIsRunning) return;

		File maproot = getIOUtils().getMapRootDir();
		if(maproot==null || maproot.getUsableSpace() <  500000l) {
			this.showMsg(R.string.omdBulkDownloadOutOfDiskspace);
			Preferences.getInstance().removeOMDBulkDownloadData();
			this.stopSelf();
			return;
		}
		bulkDownloadIsRunning = true;
		//Creating downloader engine.
		httpEng = new HttpEngine( null, context );
		this.showMsg(R.string.omdBulkDownloadStarted);
		
		//Notification Button - Binding Stop Event
		if(mNM==null) {
			try {
				mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			} catch (Exception e1) {
				Log.d(LOG_TAG, "", e1);
			}
		}

		// Both actions use request code 0 but differ in their action strings, so they yield two
		// distinct PendingIntents.
		PendingIntent pI = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				new Intent("com.ixvolor.gpslogger.BULK_DOWNLOAD_CANCEL").setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,context.getString(android.R.string.cancel),pI);
		PendingIntent pI2 = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				new Intent("com.ixvolor.gpslogger.BULK_DOWNLOAD_SKIPMAXZOOM").setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.addAction(android.R.drawable.ic_menu_mapmode,context.getString(R.string.omdBulkDownloadNotifyActionSkip),pI2);
		cancled = false; //this is assumed to be global for the whole OMD Bulk DL
		doNotDLMaxZoom = false; //this is assumed to be global for the whole OMD Bulk DL
		//Collecting the tiles of all zoom levels.
		Set<int[]> newTiles = new LinkedHashSet<int[]>(20000,(float) 10000);
		Set<String> newTileKeys = new LinkedHashSet<String>(20000,(float) 10000);
		try {
			int maxZoom = MapTileProviderFactory.getInstance().getMapTileProvider().getMaxZoom();
			// Zoom runs from 5 up to the provider's maximum but never past 19; with a provider
			// maximum of 17, levels 5 through 17 are collected.
			int max = Math.min(19, maxZoom);
			if(path!=null) {
				for (int zoom = 5; zoom <= max; zoom++) {
					// Below zoom 16 a track is covered by its full bounding box; from zoom 16 on,
					// only tiles along the track are taken.
					if(zoom<16) {
						TileSet ts = downloadACompletePath(path, zoom, true);
						addAllContent(ts, newTiles, newTileKeys);
					}else {
						TileSet ts = downloadACompletePath(path, zoom, false);
						addAllContent(ts, newTiles, newTileKeys);
					}
				}
			}else {
				for (int zoom = 5; zoom <= max; zoom++) {
					TileSet ts = downloadAll(data[0], data[1], data[2], data[3], zoom);
					addAllContent(ts, newTiles, newTileKeys);
				}
			}
			
			// Progress stays indeterminate until the first TileDownloader reports.
			mBuilder.setProgress(newTiles.size(),0, true);
			//Start the actual download.
			checkFileSystemAndDownloadX(new TileSet(newTiles, newTileKeys));
			
		}catch(OutOfMemoryError e) {
			this.stopSelf();
			Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
		}
	}
	
	/**
	 * A null TileSet adds nothing.
	 */
	private void addAllContent(TileSet ts, Set<int[]>target1, Set<String>target2) {
		if(ts!=null) {
			Set<int[]> t1 = ts.newTiles;
			Set<String> t2 = ts.newKeys;
			target1.addAll(t1);
			target2.addAll(t2);			
		}
	}
	
	/**
	 * With useSquare, the whole bounding box of the track is requested. Otherwise the track is
	 * walked: a point is taken only if it lies at least one tile width from the last taken point,
	 * its tile and neighbours are added, and the tiles between the two points are filled in.
	 */
	private TileSet downloadACompletePath(Path p, int zoom, boolean useSquare) {
		if(useSquare) {
			double lat1 = p.getMinLatitude();
			double lon1 = p.getMinLongitude();
			double lat2 = p.getMaxLatitude();
			double lon2 = p.getMaxLongitude();
			return download(lon1, lat1, lon2, lat2, zoom);
		}else {
			TileSet ts = null;
			if(p!=null) {
				Record last = null;
				Record currentPoi = p.getLastRecord();
				int[] centerTile = mapUtil.getTile(currentPoi.getLongitude(), currentPoi.getLatitude(), zoom);
				BoundingBox bboxCenterTile = BoundingBox.tile2boundingBox(centerTile);
				// East-west extent, as Dist.distanceV2 measures it, along the south edge of the
				// tile holding the track's last point. It is measured once and used as the minimum
				// spacing for the whole track at this zoom.
				double distCenterTileOneSide = Dist.distanceV2(bboxCenterTile.south, bboxCenterTile.west, bboxCenterTile.south, bboxCenterTile.east);
				Set<int[]> tmpTiles = new LinkedHashSet<int[]>(5000,(float) 5000);
				Set<String> tmpKeys = new LinkedHashSet<String>(5000,(float) 5000);
				Iterator<Record> iter = p.getRecords();
				while(iter.hasNext()) {
					currentPoi = (Record)iter.next();
					boolean isNewTile = true;
					if(last!=null) {
						double dist = last.getDistance(currentPoi, false);
						// Points closer than one tile width to the last taken point are skipped,
						// since its neighbour tiles already cover them. The first point is always
						// taken.
						if(distCenterTileOneSide > dist) isNewTile = false;
					}
					if(isNewTile) {
						int[] tile = mapUtil.getTile(currentPoi.getLongitude(), currentPoi.getLatitude(), zoom);
						mapUtil.addTileToDownloadWithNeigbours(tmpTiles, tmpKeys, tile);

						if(last!=null) {
							//also add the tiles between the last and the current point
							double west = (last.getLongitude()+currentPoi.getLongitude())/2;
							double north= (last.getLatitude()+currentPoi.getLatitude())/2;

							mapUtil.addAllPointsBetween(zoom, west, north, last.getLongitude(), last.getLatitude(), tmpTiles, tmpKeys, tile);
							mapUtil.addAllPointsBetween(zoom, west, north, currentPoi.getLongitude(), currentPoi.getLatitude(), tmpTiles, tmpKeys, tile);
						}
						
						last = currentPoi;
					}
				}
				ts = new TileSet(tmpTiles, tmpKeys);
			}
			return ts;
		}
	}
	
	/**
	 * Returns the tiles of a given region at a certain zoom level.
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @param zoomLevel
	 */
	public TileSet download(double lon1, double lat1, double lon2, double lat2, int zoomLevel) {
		return this.mapUtil.getTileList(lon1, lat1, lon2, lat2, zoomLevel, false, true);
	}
	
	/**
	 * Returns ALL the tiles of a given region at a certain zoom level.
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @param zoomLevel
	 */
	public TileSet downloadAll(double lon1, double lat1, double lon2, double lat2, int zoomLevel) {
		return this.mapUtil.getTileList(lon1, lat1, lon2, lat2, zoomLevel, true, false);
	}
	
	/**
	 * Returns the tiles of a given region at a certain zoom level.
	 * @param tile
	 * @param zoomLevel
	 */
	public TileSet download(org.mapsforge.core.model.BoundingBox tile, int zoomLevel) {
		return this.mapUtil.getTileList(tile, zoomLevel, false, true);
	}
	
	/**
	 * Returns ALL the tiles of a given region at a certain zoom level.
	 * @param tile
	 * @param zoomLevel
	 */
	public TileSet downloadAll(org.mapsforge.core.model.BoundingBox tile, int zoomLevel) {
		return this.mapUtil.getTileList(tile, zoomLevel, true, false);
	}
	
	/**
	 * Only the first call acts. purge only drops cancelled Future tasks, so queued TileDownloaders
	 * stay in the queue but return at once because they check the flag.
	 */
	public void clearBulkDownloadList() {
		if(!cancled) {
			cancled = true;
			if(this.executor!=null)this.executor.purge();
		}
	}
	
	/**
	 * Only the first call per job acts. Queued tasks at the maximum zoom are collected first and
	 * removed afterwards, so the queue is not changed while it is being iterated. Tasks already
	 * running, or not yet queued, check doNotDLMaxZoom themselves.
	 */
	public void clearMaxLevel() {
		if(!doNotDLMaxZoom) {
			doNotDLMaxZoom = true;
			clearMaxInProgress = true;
			if(this.executor!=null) {
				
				addon = "removing L19\u2026";
				
	            LinkedBlockingQueue<Runnable> lbq = (LinkedBlockingQueue<Runnable>) executor.getQueue();
	            ArrayList<Runnable> maxTilesDownloader = new ArrayList(lbq.size());
	            for(Runnable r : lbq) {
	            	if(r instanceof  TileDownloader) {
	            		if( ((TileDownloader)r).isMaxLevel) {
	            			maxTilesDownloader.add(r);
	            		}
	            	}
	            }
	            //Remove them one by one
	            for(Runnable r : maxTilesDownloader) {
	            	this.executor.remove(r);
	            }
				
				addon = "Max. skipped";
			}
			clearMaxInProgress = false;
		}
	}

	/**
	 * Drops queued downloads for every descendant of a tile that got a 404, while
	 * clearMaxInProgress makes the completion watcher wait. The tile itself is not placed in the
	 * key map.
	 */
	public void removeSubtilesCauseOf404(int[] tile404remove) {
		clearMaxInProgress = true;
		if(this.executor!=null) {
			HashMap<String,int[]> tileKeysToRemove = new HashMap<String,int[]>();
			removeSubtilesCauseOf404Int(tile404remove, tileKeysToRemove);
			
            ArrayList<Runnable> maxTilesDownloader = new ArrayList(tileKeysToRemove.size());
            LinkedBlockingQueue<Runnable> lbq = (LinkedBlockingQueue<Runnable>) executor.getQueue();
            for(Runnable r : lbq) {
            	if(r instanceof  TileDownloader) {
            		String tK = ((TileDownloader)r).tKey;
            		if(tileKeysToRemove.containsKey(tK)) {
            			maxTilesDownloader.add(r);
            		}
            	}
            }
            //Remove them one by one
            for(Runnable r : maxTilesDownloader) {
            	this.executor.remove(r);
            }
		}
		clearMaxInProgress = false;
	}

	/**
	 * Adds the four child tiles one zoom deeper and recurses while the child zoom is below the
	 * provider maximum, so all descendants down to the maximum zoom are collected. Example: 3_5_10
	 * yields 6_10_11, 6_11_11, 7_10_11 and 7_11_11. Keys use the same x_y_zoom form as
	 * TileDownloader.tKey, since they are matched against it.
	 */
	public void removeSubtilesCauseOf404Int(int[] tile404remove, HashMap<String,int[]> tileKeysToRemove) {
		int[] sub1 = new int[3];
		int[] sub2 = new int[3];
		int[] sub3 = new int[3];
		int[] sub4 = new int[3];

		int[] tmp1 = new int[] { tile404remove[0]*2, tile404remove[1]*2, tile404remove[2]+1};
		
		String sub1Key = tmp1[0]+"_"+tmp1[1]+"_"+tmp1[2];
		sub1[0] = tmp1[0]; sub1[1] = tmp1[1]; sub1[2] = tmp1[2]; 
		tileKeysToRemove.put(sub1Key, sub1);
		
		String sub2Key = tmp1[0]+"_"+(tmp1[1]+1)+"_"+tmp1[2];
		sub2[0] = tmp1[0]; sub2[1] = tmp1[1]+1; sub2[2] = tmp1[2]; 
		tileKeysToRemove.put(sub2Key, sub2);

		String sub3Key = (tmp1[0]+1)+"_"+tmp1[1]+"_"+tmp1[2];
		sub3[0] = tmp1[0]+1; sub3[1] = tmp1[1]; sub3[2] = tmp1[2]; 
		tileKeysToRemove.put(sub3Key, sub3);

		String sub4Key = (tmp1[0]+1)+"_"+(tmp1[1]+1)+"_"+tmp1[2];
		sub4[0] = tmp1[0]+1; sub4[1] = tmp1[1]+1; sub4[2] = tmp1[2]; 
		tileKeysToRemove.put(sub4Key, sub4);
		
		int max = MapTileProviderFactory.getInstance().getMapTileProvider().getMaxZoom();
		if(tile404remove[2]+1 < max) {
			removeSubtilesCauseOf404Int(sub1, tileKeysToRemove);
			removeSubtilesCauseOf404Int(sub2, tileKeysToRemove);
			removeSubtilesCauseOf404Int(sub3, tileKeysToRemove);
			removeSubtilesCauseOf404Int(sub4, tileKeysToRemove);
		}
	}
	
	private void checkFileSystemAndDownloadX(TileSet newTilesX) {
		// Pool sizes follow the processor count. With 4 processors the first argument is 2 (4/1.5)
		// and the second is 3 (4/1.2), and both are at least 1. Idle threads beyond the first size
		// end after 60 seconds.
		int maxPoolSize = Math.max(1,(int)( Runtime.getRuntime().availableProcessors() /1.5f));
		int queueSize = Math.max(1,(int)( Runtime.getRuntime().availableProcessors() /1.2f));
		long keepAliveTime = 60;
		executor = new ThreadPoolExecutor(
									maxPoolSize, queueSize, 
									keepAliveTime, TimeUnit.SECONDS, 
									new LinkedBlockingQueue<Runnable>(),
									new PriorityThreadFactory(3, "BulkOMDPool"));
		

		// Records the bounds of the requested tiles per zoom level as {maxX, minX, maxY, minY},
		// starting a new entry whenever the zoom rises. Example: zoom 5 tiles 16_10 and 17_11 give
		// {17, 16, 11, 10}. An empty tile set stores a single entry under -1.
		int level = -1;
		int maxX=-1;
		int minX=Integer.MAX_VALUE;
		int maxY=-1;
		int minY=Integer.MAX_VALUE;
		HashMap<Integer,int[]> minMaxXYLevel = new HashMap<Integer,int[]>();
		for (int[] coord : newTilesX.newTiles) {
			if(level<coord[2]) {
				if(level>-1){
					minMaxXYLevel.put(level, new int[]{maxX, minX, maxY, minY});
				}
				level = coord[2];
				maxX=-1; minX=Integer.MAX_VALUE;
				maxY=-1; minY=Integer.MAX_VALUE;
			}
			maxX = Math.max(maxX,coord[0]);
			minX = Math.min(minX,coord[0]);
			maxY = Math.max(maxY,coord[1]);
			minY = Math.min(minY,coord[1]);
		}
		minMaxXYLevel.put(level, new int[]{maxX, minX, maxY, minY});
		
		MapTileProvider mapTileProvider = getFactory().getMapTileProvider();
		MapTileDatabase provider = MapTileDatabase.getInstance(this.getApplicationContext(), mapTileProvider.getKey());
		// Without a tile database, nothing is queued and no watcher starts.
		if(provider!=null) {
			int lastLevelX = -1;
			int skipped = 0;
			int maxZoom = MapTileProviderFactory.getInstance().getMapTileProvider().getMaxZoom();
			HashMap<Integer, ArrayList<Integer>> allTilesForLevel = null;
			for (int[] xy : newTilesX.newTiles) {
				if(cancled) break;
				int zoomLevel = xy[2];
				if(lastLevelX<zoomLevel) {
					// Loads, once per zoom level, the stored tiles within that level's bounds as a
					// map from x to the stored y values.
					allTilesForLevel = provider.getAllTileKeysForLevel(zoomLevel, minMaxXYLevel.get(zoomLevel));
					lastLevelX = zoomLevel; //allow skipping of levels, just "execute" the current level as different from the last one
				}
				if(allTilesForLevel!=null) {
					ArrayList<Integer> allTilesForLevelAndX = allTilesForLevel.get(xy[0]);
					// Tiles already in the database are counted as skipped. Missing ones are
					// queued unless they are at the maximum zoom after skipping was requested.
					if(allTilesForLevelAndX==null || !allTilesForLevelAndX.contains(xy[1])) {
						//missing in DB - need DL
						if(xy[2] < maxZoom || !doNotDLMaxZoom) { //skip the max zoom level once skipping was requested
							executor.execute(new TileDownloader(xy, provider, mapTileProvider));
						}
					}else {
						skipped += 1;
					}
				}
			}
			Log.d(LOG_TAG,"skipped DL ("+skipped+"/"+newTilesX.newTiles.size()+")");
			
			//Wait for completion
			new Thread("IsOMDBulkDownloadCompletedWatcher") {
		    	@Override
		    	public void run() {
		    			waitForDownloadCompleted();
		    		 	stopSelf();
		    	}
			}.start();
		}
	}
	
	/**
	 * Runnable for one tile. tKey lets removeSubtilesCauseOf404 find queued instances by tile, and
	 * isMaxLevel lets clearMaxLevel find those at the provider's maximum zoom.
	 */
	private class TileDownloader implements Runnable {
		private int[] tile;
		private boolean isMaxLevel = false;
		private MapTileDatabase tileDb;
		private MapTileProvider provider;
		private String tKey = null;
	    public TileDownloader(int[] xy, MapTileDatabase tileDb, MapTileProvider mapTileProvider) {
	        this.tile = xy;
	        this.tileDb = tileDb;
	        this.provider = mapTileProvider;
	        this.tKey = xy[0]+"_"+xy[1]+"_"+xy[2];
	        isMaxLevel = (xy[2] >= mapTileProvider.getMaxZoom());
	    }
	 
	    @Override
	    public void run() {
	        // Cancellation and max-zoom skipping are checked again here, because tasks already
	        // queued are not all removed.
	        if( !cancled ) {
	        	if(!bulkDownloadIsRunning) bulkDownloadIsRunning = true;
		        if( !doNotDLMaxZoom || !isMaxLevel ) {
		        	// Read before the download, so the text shows this tile as number completed
		        	// plus one.
		        	Long completed = executor.getCompletedTaskCount();
		        	httpEng.downloadPng(provider.getDownloadUrl(this.tile), this.tile, this.tKey, this.tileDb, false, HttpService.this);
			        Log.v(LOG_TAG, "Tile: "+tKey+" processed");
			        //UPDATE Notification bar
			        long now = System.currentTimeMillis();
			        // Throttled to one update per 2.5 seconds, shared by all workers. Updates stop
			        // once the queue is empty, which leaves the final text to
			        // waitForDownloadCompleted.
			        if(lastNotifyUpdate+2500 < now) {
			        	lastNotifyUpdate = now;
			        	
						Long total = executor.getTaskCount();
						mBuilder.setProgress(total.intValue(),completed.intValue(), false);
						if(doNotDLMaxZoom) {
							mBuilder.setContentText((1+completed)+"/"+total+" [Level: "+tile[2]+" ("+addon+")]");
						}else {
							mBuilder.setContentText((1+completed)+"/"+total+" [Level: "+tile[2]+"]");
						}
						if(mNM!=null) if(executor.getQueue().size()>0) mNM.notify(R.id.notify_omddownload, mBuilder.build());
			        }
		        }
	        }
	    }
	}
	
}
