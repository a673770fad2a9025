/*
 * Shows the categories as a sectioned image grid fetched from the server and opens a product list
 * when an item is tapped. onCreateView starts GetAlwaysTask, which shows a progress dialog,
 * fetches the menu records and hands them to updateViewAlways. That method sorts the records into
 * sections and items in a GridDataset and builds a GridSectionedViewAdapter over the per-section
 * cursors, with this fragment as click listener. onGridItemClicked reads a category code from the
 * section cursor and starts GetProductTask, whose result goes to MainActivity with a design
 * banner. cursorMap is filled only after the menu load completes.
 */
package com.lorsavan.martmanSunmart01;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;
import com.lorsavan.martmanSunmart01.martutils.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class menuFragmentAlways extends Fragment implements GridSectionedViewAdapter.OnGridItemClickListener{
	private ListView listView;
	private Context mContext;
	
	private GridSectionedViewAdapter adapter = null;
    /**
     * Null until updateViewAlways runs with a non-null result. After that it maps each section key
     * to the cursor used by onGridItemClicked.
     */
    private LinkedHashMap<String, Cursor> cursorMap;
	/**
	 * Created anew in each onCreateView, so a later menu load does not append to rows from an
	 * earlier view.
	 */
	private GridDataset dataSet;
		 
	/**
	 * getContext() is null before attach, so this constructor (the one the system uses to recreate
	 * the fragment) leaves mContext null until onCreateView fills it in for the task and the Toast.
	 */
	public menuFragmentAlways() {
        mContext = getContext();
    }
	/**
	 * Keeps the given context, so onCreateView uses it instead of calling getContext().
	 */
	public menuFragmentAlways(Context context) {
        mContext = context;
    }
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState){
		// Needed after recreation through the no-argument constructor, because the tasks, the
		// Toast and the adapter use mContext.
		if (mContext == null) {
			mContext = getContext();
		}
		View myView = inflater.inflate(R.layout.fragment_menu_always, null);	
	
		dataSet = new GridDataset();
		
		listView = (ListView) myView.findViewById(R.id.listview);
		
		GetAlwaysTask alwaysTask = new GetAlwaysTask();
		alwaysTask.setContext(mContext);
		// The fourteen nulls are required: doInBackground reads urls[0] through urls[14], and a
		// shorter argument list would throw ArrayIndexOutOfBoundsException.
		alwaysTask.execute(Intro.msLocSvr + "/shoping/mobile_always.php", null,  null, null,  null, null,  null, null,  null, null, null,  null, null,  null, null);

		return myView;
	}
	class GetAlwaysTask extends AsyncTask<String, Void, ArrayList<SyncData> > {
		private Context ctx;
		private ProgressDialog Dialog;
		ArrayList<SyncData> Contents = null;
		private String Error = null;
		private String mFs="";
		
		public void setContext(Context applicationContext) {
			ctx = applicationContext;
		}
		protected void onPreExecute() {
	    	//Start Progress Dialog (Message)
			Dialog = new ProgressDialog(ctx);
			Dialog.setMessage("메뉴 내용을 불러오고 있습니다");
			Dialog.show();
		   
	   	}
		 protected ArrayList<SyncData> doInBackground(String... urls) {
		    	try {
					Contents = NetworkUtilities.goUrlReturnArrayList(urls[0], urls[1], urls[2], urls[3], urls[4],  urls[5],urls[6], urls[7], 
							urls[8], urls[9], urls[10], urls[11], urls[12], urls[13], urls[14]);
					
					// Records urls[2], which is null in the call from onCreateView, and forwards
					// it to updateViewAlways.
					mFs = urls[2];
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}    
	    
		    	return Contents;
		    }

		@Override
		protected void onPostExecute( ArrayList<SyncData> Contents) {
			// A menu that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null) return;
			//Close the progress dialog 
			if(Dialog != null && Dialog.isShowing()){
				Dialog.dismiss();
			}
         if (Error != null) {
        	 Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
         } else {
	        	updateViewAlways(Contents, mFs);
	        }
	    }
	}
	/**
	 * Same loader as in menuFragment. It shows no dialog, and a failed fetch gives null.
	 */
	class GetProductTask extends AsyncTask<String, Void, ArrayList<SyncData> > {
		private Context ctx;
		private ProgressDialog Dialog;
		ArrayList<SyncData> Contents = null;
		private String Error = null;
		public void setContext(Context applicationContext) {
			ctx = applicationContext;
		}
		protected void onPreExecute() {
	   	}
	    protected ArrayList<SyncData> doInBackground(String... urls) {
	    	try {
				Contents = NetworkUtilities.getProdList(urls[0], "utf-8", null, null, Intro.appContext); 
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}  
	    	
	    	return Contents;
	    }

	    @Override
	    protected void onPostExecute( ArrayList<SyncData> Contents) {
	    	//Close the progress dialog 
	        if(Dialog != null && Dialog.isShowing()){
	        	Dialog.dismiss();
	        }
	        if (Error != null) {
	        	Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
	        }else {
	        	updateMyViewProdTask(Contents);
	        }
	    	    	
	    }
	}
	@Override
	public void onGridItemClicked(String section, int position, View view) {
		String cateCode = "";
		
        // get the associated cursor from map
        Cursor cursor = cursorMap.get(section);

        // moveToPosition returns false for a position outside the cursor, and then the tap does
        // nothing. Column 2 of the row holds the category code sent as id.
        if (cursor.moveToPosition(position)) {
            // retrieve unique_id of item from cursor
            cateCode = cursor.getString(2);
            ((MainActivity) getActivity()).goProdAniUp();
            
            GetProductTask productTask = new GetProductTask();
            productTask.setContext(mContext);
            productTask.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_always_201807.php"+"?mode=cn&id="+ cateCode);
        }
	}
	private void updateMyViewProdTask(ArrayList<SyncData> contents){
		if (getActivity() == null) return;
		// Always-list results use the design-folder banner and a mSalePop of 0, and are passed
		// with category position 0.
		MainActivity.mSvrImg = Intro.msLocSvr + "/shoping/upload/design/" + MainActivity.msImgBannerAlways;
		MainActivity.mSalePop = 0;
		((MainActivity) getActivity()).updateViewProdTask(contents, 0, false);
	}
	private void updateViewAlways(ArrayList<SyncData> contents, String mFs){
        // A null result, which GetAlwaysTask returns when the fetch fails, shows a Toast and
        // leaves the grid untouched.
        if(contents == null) {
	        Toast.makeText(mContext, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
        }else {
        	for(SyncData record : contents ) {
        		
        		// A record flagged "section" starts a section keyed by Bg_color, and every other
        		// record adds an image item under its Bg_color. Completed must be numeric text, or
        		// Integer.valueOf throws.
        		if(record.getSync_flag().equals("section")) {
        			dataSet.addSection(record.getBg_color().toString(), Integer.valueOf(record.getCompleted().toString()), record.getText().toString());
        		}else {
        			dataSet.addImgRes(record.getBg_color().toString(), Integer.valueOf(record.getCompleted().toString()), record.getText().toString());
        		}
        	}
        	
	        cursorMap = dataSet.getSectionCursorMap();               // acquire data mapped to each section in a map
	        // Sized from listView's width and height at the moment the result arrives, together
	        // with the item width and height dimensions.
	        adapter = new GridSectionedViewAdapter(
	                mContext,
	                cursorMap,
	                listView.getWidth(),
	                listView.getHeight(),
	                getResources().getDimensionPixelSize(R.dimen.grid_item_size),
	                getResources().getDimensionPixelSize(R.dimen.grid_item_size_h)
	        );
	        
	        
	        adapter.setListener(this);          // set listener to respond to clicks
		  
	        listView.setAdapter(adapter);
	        // The divider height equals the adapter's gap between items, so rows are spaced the
	        // same as items within a row.
	        listView.setDividerHeight(adapter.gapBetweenChildrenInRow());   // custom method to set a divider between rows of list-view

	        // Grows the list to fit every row.
	        Utils.setListViewHeightBasedOnChildren(listView);
        }
    }

	public void setCont(ArrayList<SyncData> Contents, String Error, int aCataPosion, TextView mErrorMessage, String category1, int salePop) {
		
	}
}
