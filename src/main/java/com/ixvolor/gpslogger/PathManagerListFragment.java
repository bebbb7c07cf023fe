/*
 * Shows a list of either saved paths, loaded through a SqlDataProvider, or location files, loaded
 * through a FileSystemDataProvider and sorted newest first. A "locationManagerMode" argument
 * selects the location mode. Each load runs as loader 0: reloadAllData restarts it, mLoadCompled
 * blocks overlapping loads, and forceReloadAllData queues one more load that onLoadFinished
 * starts. The inner adapter picks a row layout for each item kind (hidden, header or normal) and
 * stores item data as view tags, which clicks and the PathManagerActivity host read. setArguments
 * must run before onActivityCreated for the mode to take effect.
 */
package com.ixvolor.gpslogger;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.io.FileSystemDataProvider;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.SqlDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathManagerListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<ListItemWithImgAndSubline>> {	
	private static final String 		LOG_TAG = "PathManagerListFragment";
	private PathManagerActivity 		_callback = null;
	private boolean 					locManMode = false;
	public  MySimpleArrayAdapter		mAdapter;
	private SqlDataProvider  			mSqlDataProvider=null;
	/**
	 * Set when a reload is requested while a load is running; several such requests collapse into
	 * one rerun.
	 */
	private boolean						mReRunOnFinish = false;
	protected boolean					mLoadCompled = true;
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Only the presence of the key counts; its value is ignored.
		if (args.containsKey("locationManagerMode")) {this.locManMode = true;};
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The host activity must be a PathManagerActivity, or this cast throws.
        _callback = (PathManagerActivity) getActivity();
        if (locManMode) { // Location
        	setEmptyText(getText(R.string.locManagerEmptyList));
            mAdapter = new MySimpleArrayAdapter(_callback, true);
        } else {
        	setEmptyText(getText(R.string.pathManagerEmptyList));
            mAdapter = new MySimpleArrayAdapter(_callback);
        }
        setListAdapter(mAdapter);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
	}

	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	
	public void forceReloadAllData() {
		if (!mLoadCompled) mReRunOnFinish=true;
		else reloadAllData(null);
	}
	
	public void reloadAllData(Boolean onlyImported) {
		// Does nothing while a load is running, so the request is lost; forceReloadAllData queues
		// it instead.
		if (mLoadCompled) {
			mLoadCompled=false;
			try {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();   
				Bundle b=null;
				// A non-null flag reaches onCreateLoader as args under ONLY-IMPORTED and is passed
				// on to SqlDataProvider; null passes no bundle at all.
				if (onlyImported!=null) {
					b = new Bundle();
					b.putBoolean("ONLY-IMPORTED", onlyImported);
				}
				Loader<ArrayList<ListItemWithImgAndSubline>> l = getLoaderManager().restartLoader(0, b, this);
				l.forceLoad();
			}catch (IllegalStateException e) {
				// Resets the flag so that a failed start does not block every later reload.
				mLoadCompled=true;
				Log.d(LOG_TAG, "", e);
			}
		}
	}
	
	public void refreshIfVisible(Activity a) {
		// Posts a reload to the activity's UI thread whether or not the list is visible;
		// reloadAllData still skips it if a load is running.
		a.runOnUiThread(new Runnable() {
			@Override
		        public void run() {
		    		reloadAllData(null);
		        }
		});
	}
		
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are recognized by the header_tag, which getView sets only on headers.
		if ( v.getTag(R.id.header_tag) != null ) 
			_callback.expandOrCollapse(v);
		else {
			if (locManMode) _callback.loadLocation(v);
			else _callback.loadPath(v);
		}
	  }
	
	/**
	 * Returns null until onCreateLoader has run in path mode.
	 */
	public SqlDataProvider getSqlDataProvider() {return mSqlDataProvider;}
	
	/* loader: background load of data items. Start loader with 'reloadAllData()'	*/
	@Override
	public Loader<ArrayList<ListItemWithImgAndSubline>> onCreateLoader(int id, Bundle args) {
		Loader<ArrayList<ListItemWithImgAndSubline>> l;
		if (locManMode) {
			l = new FileSystemDataProvider(_callback, new FileSystemDataProvider.FileLoaderDataProvider() {
				@Override
				public File[] loadData (IOUtils ioUtils)  {
					File[] locA = ioUtils.list(false);
					sortByDate(locA);
					return locA;
				}
			}, locManMode);
			return l;
		} else {
			mSqlDataProvider=new SqlDataProvider(_callback, args);
			return mSqlDataProvider;
		}
	}

	// sort by last modification, newest first
	private void sortByDate(File[] locA) {
		// Compares the values instead of subtracting them, so the long difference cannot overflow
		// the int result. With times 200 and 100 it returns -1, so the file at 200 comes first.
		Arrays.sort(locA, (f,g)-> {
			long aft = f.lastModified();
			long bft = g.lastModified();
			if (aft == bft) return 0;
			else if(aft > bft) return -1;
			return 1;
		});
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<ListItemWithImgAndSubline>> loader, ArrayList<ListItemWithImgAndSubline> data) {
		mAdapter.setData(data);
	    // Notifies the activity only in path mode and only when at least one item arrived.
	    if (!locManMode && data.size() > 0 ) {
	    	_callback.afterDataLoadedCompleted();
	    }	
	    // Must be set before the queued reload runs, because reloadAllData skips while the flag is
	    // false.
	    mLoadCompled=true;
	    if (mReRunOnFinish) {
	    	mReRunOnFinish=false;
	    	reloadAllData(null);
	    }
	}


	@Override
	public void onLoaderReset(Loader<ArrayList<ListItemWithImgAndSubline>> loader) {
	    mAdapter.setData(null);		
	}


	public class MySimpleArrayAdapter extends ArrayAdapter<ListItemWithImgAndSubline> {
		private LayoutInflater inflater;

		/**
		 * Giving the options cell its own empty listener consumes its clicks, so they never reach
		 * onListItemClick.
		 */
		private View.OnClickListener ignoreL = new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		};


		public MySimpleArrayAdapter(Context context) {
			super(context, R.layout.pathmanager_listrow );
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * The boolean only selects this constructor; getView inflates rows according to the
		 * fragment's locManMode.
		 */
		public MySimpleArrayAdapter(Context context, boolean locationMode ) {
			super(context, R.layout.locmanager_listrow );
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setData(List<ListItemWithImgAndSubline> data) {
			// Null input leaves the adapter empty.
			clear();
			if (data != null)
				addAll(data);
		}

	 	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			try {
				ListItemWithImgAndSubline item = (ListItemWithImgAndSubline)getItem(position);
				if (convertView != null) {
					vi = convertView;
					// In location mode any recycled row is reused as it is.
					if (!locManMode) {
						int visibility2 = vi.getVisibility();

						// reuse the recycled row only if it has the matching kind
						if (		( item.isVisible && !item.isHeader && visibility2 == View.VISIBLE && vi.getTag(R.id.header_tag) == null) ||
								( !item.isVisible && visibility2 == View.GONE) || 
								( item.isHeader && vi.getTag(R.id.header_tag) != null) 
						) {/* will be overwritten */}
						else vi = null;
					}
				}
				if (vi == null) {
					try {
						if (locManMode) {
							vi = inflater.inflate(R.layout.locmanager_listrow, parent, false);
						} else {
							// Invisible items get a GONE placeholder row, which is returned at
							// once without tags or texts.
							if (!item.isVisible) {
								vi = inflater.inflate(R.layout.pathmanager_emptyrow, parent, false);
								vi.setVisibility(View.GONE);
								return vi;
							}
							else if (!item.isHeader) vi = inflater.inflate(R.layout.pathmanager_listrow, parent, false);
							else vi = inflater.inflate(R.layout.pathmanager_listheaderrow, parent, false);
						}
						//Ignore clicks on the options-element/cell
						View v = vi.findViewById(R.id.options);
						if (v != null) v.setOnClickListener(ignoreL);
					}catch (InflateException e) {
						Log.d(LOG_TAG, "", e);						
					}
				}
				if (vi != null) {
					// These tags let callbacks such as loadPath or loadLocation, which get only
					// the row view, find the item.
					vi.setTag(R.id.pathman_list_rownumber, Integer.valueOf(position));
					if (item.name != null) vi.setTag(R.id.pathman_name, item.name);
					if (item.isHeader ) {
						// A non-null tag marks the row as a header and holds its subitem count.
						// The else branch clears it, so a recycled header row is not taken for a
						// header.
						vi.setTag(R.id.header_tag, item.subitemcount );
						// The icon shows whether the row after the header is visible. A missing
						// next item counts as not visible.
						boolean isNextVisible=position+1 < getCount() && getItem(position+1).isVisible;/* no next item if the header is last */
						if (isNextVisible) ((ImageView) vi.findViewById(R.id.list_image3)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_menu_more_r));
						else ((ImageView) vi.findViewById(R.id.list_image3)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), android.R.drawable.ic_menu_more));
					}
					else vi.setTag(R.id.header_tag, null );
					if (item.fPath != null ) vi.setTag(R.id.pathman_file, item.fPath );
					if (item.stub != null ) vi.setTag(R.id.pathman_stub, item.stub );
					final TextView text = (TextView) vi.findViewById(R.id.rowMain);
					final TextView subtext = (TextView) vi.findViewById(R.id.rowDetails);
					final ImageView imageMain = (ImageView) vi.findViewById(R.id.list_image);
					if( text != null && item.name != null) text.setText(item.name);
					if( subtext != null && item.subLine != null) subtext.setText(item.subLine);
					// Takes the image from bmp first, then from img. Headers without either keep
					// whatever image the row already had.
					if(  imageMain != null ) {
						if (item.bmp != null) imageMain.setImageBitmap(item.bmp);
						else if (item.img != null) imageMain.setImageDrawable(item.img);
						else if (!item.isHeader) imageMain.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), R.mipmap.ic_launcher));
					}
					if (locManMode && _callback != null) {
						// Shows list_image1 only while the network is available and a record is
						// current.
						if (((GPSLoggerApp)_callback.getApplication()).isNetworkAvailable && (GPSLoggerCore.getInstance()._currentRecord) != null) 
							vi.findViewById(R.id.list_image1).setVisibility(View.VISIBLE);
						else vi.findViewById(R.id.list_image1).setVisibility(View.GONE);
					}
				}
		        return vi;
			} catch (Throwable t) {
				return convertView;
			}
		}
	 	
	 	
		// removes the row and decrements the item count of its header
 		public void deleteRow(int position) {
 			// Walks back from the row to the nearest header at or above it. For example, a header
 			// at 2 showing 5 items drops to 4 when row 4 is deleted, and its subLine is rebuilt
 			// from pm_items. A position of -1 only refreshes the list.
 			if (position > -1) {
	 			for (int i = position; i > -1; i--) {
	 				try {
	 					ListItemWithImgAndSubline h = getItem(i);
	 					if ( h.isHeader ) {
	 						h.subitemcount--;
	 						h.subLine=String.format(_callback.getString(R.string.pm_items), String.valueOf(h.subitemcount));
	 						break;
	 					} else continue;
	 				}catch (Throwable t) {
	 					continue;
	 				}
	 			}
	 			// An out-of-range position ends the method without a refresh.
	 			try {remove(getItem(position));}catch (IndexOutOfBoundsException x) {return;}
 			}
	 		try { this.notifyDataSetChanged(); } catch (IndexOutOfBoundsException x) {return;}
 		}


 		/**
 		 * Each updateRow overload changes one field of the item in place and then refreshes; an
 		 * out-of-range position is ignored.
 		 */
 		public void updateRow(int position, String name  ) {
 			try {
	 			ListItemWithImgAndSubline t = getItem(position); 
	 			t.name = name;
	 	 		this.notifyDataSetChanged();
 			} catch (IndexOutOfBoundsException x) {return;}
 		}
 		
 		
		public void updateRow(int position, PathStub pStub  ) {
 			try {
	 			ListItemWithImgAndSubline t = (ListItemWithImgAndSubline)getItem(position); 
	 			t.subLine = pStub.genSubline(getContext());
	 			// Decodes the stub's image bytes into a new bitmap; without bytes the old bitmap
	 			// stays.
	 			if (pStub.image != null) t.bmp = BitmapFactory.decodeByteArray(pStub.image, 0, pStub.image.length);
	 	 		this.notifyDataSetChanged();
 			} catch (IndexOutOfBoundsException x) {return;}
 		}
 		public void updateRow(int position, Bitmap bmp  ) {
 			try {
	 			((ListItemWithImgAndSubline)getItem(position)).bmp = bmp;
		 		this.notifyDataSetChanged();
 			} catch (IndexOutOfBoundsException x) {return;}
 		}
	}
}
