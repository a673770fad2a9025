/*
 * A two-pane category menu: listVCateMax lists the top-level groups from
 * MainActivity.ContentMaxCata, and listVCate lists the categories of the selected group. Both
 * lists are sized together by Utils.setListViewHeightBasedOnChildren. The two panes share state
 * through MainActivity's static fields. CataPosion holds the selected group, and when it is 1
 * cateListClick reads ContentCataRes[0]. A category tap copies its group into ContentCata, sets
 * the banner, display and image fields, and starts GetProductTask. The result goes to
 * updateMyViewProdTask, which passes it to MainActivity.
 */
package com.lorsavan.martmanSunmart01;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;
import com.lorsavan.martmanSunmart01.martutils.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class menuFragment extends Fragment {
	private ListView listVCate; 
	private ListView listVCateMax;
	
	/**
	 * Set by cateListClick from the tapped category's public flag and read by updateMyViewProdTask
	 * to decide whether list2View runs; a tap in the CataPosion 1 branch leaves it as the previous
	 * tap set it.
	 */
	private boolean qryCate = false;
	private String category1 = "특가세일";	
	
	private Context	mContext;
	private Animation animationFadeIn;
	
	
	/**
	 * getContext() returns null until the fragment is attached, so this constructor (the one the
	 * system uses to recreate the fragment) leaves mContext null until onCreateView fills it in.
	 */
	public menuFragment() {
        mContext = getContext();
    }
	/**
	 * Keeps the given context, so onCreateView uses it instead of calling getContext().
	 */
	public menuFragment(Context context) {
        mContext = context;
    }
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState){
		// Needed after recreation through the no-argument constructor; both adapters and the
		// product task are built from mContext.
		if (mContext == null) {
			mContext = getContext();
		}
		// Inflated with a null root, so the fragment's own container adds the returned view.
		View myView = inflater.inflate(R.layout.fragment_menu, null);	
	
		this.listVCate 		= (ListView) myView.findViewById(R.id.list_cate);
		// The row index refers to the adapter currently on listVCate, whose data is
		// ContentCataRes[CataPosion-1].
		this.listVCate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	        	cateListClick(position);
	        }
	    });
		
		this.listVCateMax 		= (ListView) myView.findViewById(R.id.list_cate_max);
		this.listVCateMax.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	        	// Cleared on a group tap as well as a category tap (cateListClick clears it too).
	        	MainActivity.mFristFlag = false;
	            int nNum=1;
	            // top-level categories map to CataPosion starting at 2
	           	MainActivity.CataPosion = position+nNum+1;
	           	// Group row position lists its categories in ContentCataRes[position+1] (slot 0 is
	           	// the sale group).
	           	if(!MainActivity.ContentCataRes[position+1].isEmpty()) {
		            // When the group is empty, listVCate keeps the previous group's rows although
		            // CataPosion already names the new group. cateListClick then copies an empty
		            // list into ContentCata, and its size check skips the product load.
		            myCateConfigAdapter arrayAdapter = 
		            		new myCateConfigAdapter(mContext, R.layout.category_item, MainActivity.ContentCataRes[position+1]);
		     		listVCate.requestFocus();
		     		listVCate.setAdapter(arrayAdapter);
		     		
		     		// The sub-list row count changed, so both heights are recomputed.
		     		Utils.setListViewHeightBasedOnChildren(listVCate, listVCateMax);
	        	}
	     		
	     		category1 = "농산물";	
	        }
	    });
	
		// Default selection: CataPosion 2 highlights row 0 of listVCateMax and shows
		// ContentCataRes[1] in listVCate.
		MainActivity.CataPosion = 2;
        myCateConfigAdapter arrayAdapter = 
        		new myCateConfigAdapter(mContext, R.layout.category_item, MainActivity.ContentCataRes[MainActivity.CataPosion-1]);
 		listVCate.requestFocus();
 		listVCate.setAdapter(arrayAdapter);
 		

		// The group adapter reads CataPosion while binding rows, so CataPosion must already be
		// set, as it is above.
		myMaxCateConfigAdapter arrayMaxAdapter = 
        		new myMaxCateConfigAdapter(mContext, R.layout.category_max_cate_item, MainActivity.ContentMaxCata);
 		listVCateMax.requestFocus();
 		listVCateMax.setAdapter(arrayMaxAdapter);
 		
 		// Runs after both adapters are set, because the heights come from their rows.
 		Utils.setListViewHeightBasedOnChildren(listVCate, listVCateMax);
 		
		return myView;
	}
	

	/**
	 * Adapter for the category rows. getItem returns the row's text, and the item id is simply the
	 * position.
	 */
	class myCateConfigAdapter extends BaseAdapter{

	    Context maincon;
	    LayoutInflater Inflater;
	    ArrayList<SyncData> arSrc = null;
	    int layout;
	    
	    public myCateConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
	        maincon = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	        
	    }

	    public int getCount() {
	        return arSrc.size();
	    }

	    public String getItem(int pos) {
	        return arSrc.get(pos).getText();
	    }

	    public long getItemId(int pos) {
	        return pos;
	    }

	    
	    public View getView(int pos, 
				View convertView, 
				ViewGroup parent) {
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
				
	        TextView cateName = (TextView) convertView.findViewById(R.id.cateName);
	        ImageView cateImage = (ImageView) convertView.findViewById(R.id.cateImage);

	        // A Sync_flag of "big" marks a header row, shown in black with its icon. Other rows
	        // are indented two spaces, drawn in grey, and their icon is hidden with INVISIBLE so
	        // it still takes space and the text stays aligned. Both branches set colour and
	        // visibility because convertView may be a recycled row of the other kind.
	        if(arSrc.get(pos).getSync_flag().equals("big")) {
	        	cateName.setText(arSrc.get(pos).getText());
	        	cateName.setTextColor(Color.rgb(0x00,0x00,0x00));
	        	cateImage.setVisibility(View.VISIBLE);
	        }else {
	        	cateName.setText("  " + arSrc.get(pos).getText());
	        	cateName.setTextColor(Color.rgb(0x6a,0x6a,0x6a));
	        	cateImage.setVisibility(View.INVISIBLE);
	        }
	        
			return convertView;
	    }

	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	        return false;
	    }
	}

	/**
	 * Adapter for the group rows: each row gets a category image and a highlight if it is the
	 * selected group.
	 */
	class myMaxCateConfigAdapter extends BaseAdapter{

	    Context maincon;
	    LayoutInflater Inflater;
	    ArrayList<SyncData> arSrc = null;
	    int layout;
	    
		int backColor;
		int backColor2;
	    
	    public myMaxCateConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
	        maincon = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	        
	        // Resolved once, through the fragment's resources; the adapter is built inside
	        // onCreateView, when the fragment is attached.
	        backColor 	= getResources().getColor(R.color.ItemSelectedColor);
			backColor2 	= getResources().getColor(R.color.ItemSelectedColor2);
	        
	    }

	    public int getCount() {
	        return arSrc.size();
	    }

	    public String getItem(int pos) {
	        return arSrc.get(pos).getText();
	    }

	    public long getItemId(int pos) {
	        return pos;
	    }

	   
	    public View getView(int pos, 
				View convertView, 
				ViewGroup parent) {
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			// A null Ann_cal becomes an empty string, so the length test below picks the fallback
			// URL instead of failing.
			String sAnnCal = "";
			if(arSrc.get(pos).getAnn_cal() != null){
				sAnnCal = arSrc.get(pos).getAnn_cal();
			}
			
	        ImageView saleImage = (ImageView) convertView.findViewById(R.id.saleImage);
	                
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.RelativeLayoutHeaderCMCI);
			// Row pos is highlighted when pos equals CataPosion-2: CataPosion 2 highlights row 0
			// and CataPosion 4 highlights row 2. The other branch resets the colour on recycled
			// rows.
			if(pos == MainActivity.CataPosion-2) {
				layout.setBackgroundColor(backColor);
			}else {
				layout.setBackgroundColor(backColor2);
			}

	        // An Ann_cal longer than one character is a file on the image server. For example,
	        // "a.png" loads msImgSvr + "/shoping/upload/category/a.png". Otherwise the row text
	        // names the file on the local server.
	        if(sAnnCal.length()>1) {
	        	Glide.with(mContext).load( Intro.msImgSvr + "/shoping/upload/category/" + arSrc.get(pos).getAnn_cal()).into(saleImage);
	        }else {
	        	Glide.with(mContext).load( Intro.msLocSvr + "/shoping/upload/category/" + arSrc.get(pos).getText() ).into(saleImage);
	        }
	        
	        
			return convertView;
	    }

	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	        return false;
	    }
	}

	/**
	 * Same image rule as the group adapter, but it reads the sale upload folder and has no
	 * highlight.
	 */
	class mySaleCateConfigAdapter extends BaseAdapter{

	    Context maincon;
	    LayoutInflater Inflater;
	    ArrayList<SyncData> arSrc = null;
	    int layout;
	    
	    public mySaleCateConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
	        maincon = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	    }

	    public int getCount() {
	        return arSrc.size();
	    }

	    public String getItem(int pos) {
	        return arSrc.get(pos).getText();
	    }

	    public long getItemId(int pos) {
	        return pos;
	    }

	    public View getView(int pos, 
				View convertView, 
				ViewGroup parent) {
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			String sAnnCal = "";
			if(arSrc.get(pos).getAnn_cal() != null){
				sAnnCal = arSrc.get(pos).getAnn_cal();
			}
			
	        ImageView saleImage = (ImageView) convertView.findViewById(R.id.saleImage);

	        if(sAnnCal.length()>1) {
	        	Glide.with(mContext).load( Intro.msImgSvr + "/shoping/upload/sale/" + arSrc.get(pos).getAnn_cal()).into(saleImage);
	        }else {
	        	Glide.with(mContext).load( Intro.msLocSvr + "/shoping/upload/sale/" + arSrc.get(pos).getText() ).into(saleImage);
	        }
	        
			return convertView;
	    }

	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	        return false;
	    }
	}
	
	/**
	 * Loads a product list off the main thread. An IOException or URISyntaxException is printed
	 * and Contents stays null, and that null is passed on to updateMyViewProdTask.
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
				// Only urls[0] is used; the response is read as UTF-8 with the application context
				// from Intro.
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
	        // Error starts null, so the result goes to updateMyViewProdTask unless Error holds a
	        // message, in which case it is shown as a Toast.
	        if (Error != null) {
	        	Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
	        }else {
	        	updateMyViewProdTask(Contents);
	        }
	    	    	
	    }
	}
	
	public void setCont(ArrayList<SyncData> Contents, String Error, int aCataPosion, TextView mErrorMessage, String category1, int salePop) {
		
	}
	/**
	 * position indexes the rows of listVCate, which show ContentCataRes[CataPosion-1]. When
	 * CataPosion is 1 that is ContentCataRes[0], the sale group.
	 */
	private void cateListClick(int position) {
		MainActivity.mFristFlag = false;
		
		// Reset first, so a category without Ann_cal leaves mSvrImg empty instead of keeping the
		// previous category's image.
		MainActivity.mSvrImg = "";
		
		if(MainActivity.CataPosion == 1) {
			MainActivity.ContentCata.clear();
			MainActivity.ContentCata.addAll(MainActivity.ContentCataRes[0]);
			
			if(MainActivity.ContentCataRes[0].get(position).getAnn_cal() != null){
				MainActivity.mSvrImg = MainActivity.ContentCataRes[0].get(position).getAnn_cal();
				
				// Same rule as the adapters: an Ann_cal longer than one character names a file on
				// the image server, otherwise the row text names one on the local server, here
				// under the sale folder.
				if(MainActivity.mSvrImg.length() > 1) {
					MainActivity.mSvrImg = Intro.msImgSvr + "/shoping/upload/sale/" +  MainActivity.ContentCataRes[0].get(position).getAnn_cal();
				}else {
					MainActivity.mSvrImg = Intro.msLocSvr + "/shoping/upload/sale/" +  MainActivity.ContentCataRes[0].get(position).getText();
				}
			}
			
		}else {
			// Other groups copy their own list: CataPosion 3 copies ContentCataRes[2].
			MainActivity.ContentCata.clear();
			MainActivity.ContentCata.addAll(MainActivity.ContentCataRes[MainActivity.CataPosion-1]);
		}
			
		
		if(MainActivity.CataPosion == 1) {
			// Completed holds the banner number as text, and Integer.valueOf throws
			// NumberFormatException if it is not numeric. This branch has no size check, so
			// position must lie within ContentCataRes[0].
			MainActivity.mBannerNo = Integer.valueOf(MainActivity.ContentCata.get(position).getCompleted());
			
			GetProductTask productTask = new GetProductTask();
			productTask.setContext(mContext);
			productTask.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_sale_v3_202003.php" + "?position=6&sub=" + (MainActivity.mBannerNo));
			// Set right after execute; the result is delivered later, on the main thread, through
			// onPostExecute.
			MainActivity.mSalePop = 0;
			
		}else {
			// A position beyond ContentCata skips the load, but goProdAniUp below still runs.
			if ( MainActivity.ContentCata.size() > position ) {
				MainActivity.mBannerNo = Integer.valueOf(MainActivity.ContentCata.get(position).getCompleted());
				String category2 =MainActivity.ContentCata.get(position).getBg_color();
				String category3 =MainActivity.ContentCata.get(position).getText();
				// Title and Sync_okid must be numeric text, or Integer.valueOf throws.
				MainActivity.mDisplay = Integer.valueOf(MainActivity.ContentCata.get(position).getTitle());
				MainActivity.mSalePop = Integer.valueOf(MainActivity.ContentCata.get(position).getSync_okid());
				MainActivity.mSaleImg = MainActivity.ContentCata.get(position).getTable_name().toString();
				
				if(MainActivity.ContentCata.get(position).getAnn_cal() != null){
					MainActivity.mSvrImg = MainActivity.ContentCata.get(position).getAnn_cal();
					
					if(MainActivity.mSvrImg.length() > 1) {
						MainActivity.mSvrImg = Intro.msImgSvr + "/shoping/upload/category/" +  MainActivity.ContentCata.get(position).getAnn_cal();
					}else {
						MainActivity.mSvrImg = Intro.msLocSvr + "/shoping/upload/category/" + MainActivity.ContentCata.get(position).getText();
					}
				}
			
				// qryCate becomes true whenever Public_flag is not the empty string, and that
				// includes null, because "".equals(null) is false.
				if (!"".equals(MainActivity.ContentCata.get(position).getPublic_flag())) {
					if (!"".equals(MainActivity.ContentCata.get(position).getPublic_flag())) {
						qryCate = true;
					}else {
						qryCate = false;
					}
				}else {
					qryCate = false;
				}
				if(!category2.equals("no")) {
					String categoryPath = " > " + category2;
				}
				
				GetProductTask productTask = new GetProductTask();
				productTask.setContext(mContext);
				// A Biz_todo_category_id of 1 selects the first list script and any other value
				// the second; both send mode=cn and the banner number as id.
				if(Integer.valueOf(MainActivity.ContentCata.get(position).getBiz_todo_category_id()) == 1) {
					productTask.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_tmp1807m.php"+"?mode=cn&id="+MainActivity.mBannerNo);
				}else {
					productTask.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_tmp_201807_v2.php"+"?mode=cn&id="+MainActivity.mBannerNo);
				}
			}
		}
		
		((MainActivity) getActivity()).goProdAniUp();
	
	}
	
	/**
	 * The product view is updated first, and list2View runs only when the tapped sub-category set
	 * qryCate. A result that arrives after the fragment has left its activity is dropped.
	 */
	private void updateMyViewProdTask(ArrayList<SyncData> contents){
		if (getActivity() == null) return;
		((MainActivity) getActivity()).updateViewProdTask(contents, MainActivity.CataPosion, false);
		
		if(qryCate) {
			((MainActivity) getActivity()).list2View(1, 1, contents);
		}
	}
	
}
