/*
 * Shows the coupon list for the member index in MainActivity.msMemberIdx, opens a detail dialog
 * for a tapped coupon, and reports a coupon as used to the server. When the view is created,
 * GetProductTask fetches the coupons in the background and hands them to updateView. updateView
 * copies them into the fragment's Content and into the shared MainActivity.ContentCoupon, then
 * attaches a couponListAdapter. A tap opens the dialog built by onCreateDialog, which is chosen
 * from the coupon's used flag, its start day and its event_pid value. Pressing a use button runs
 * chkCouponTask, and a non-empty reply makes updateViewCChk fetch the list again so the rows are
 * redrawn.
 */
package com.lorsavan.martmanSunmart01.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.lorsavan.martmanSunmart01.Intro;
import com.lorsavan.martmanSunmart01.MainActivity;
import com.lorsavan.martmanSunmart01.R;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.ParseException;

/**
 * Every toast, dialog, task and adapter here is built from mContext, so it must be set before any
 * of them runs.
 */
public class CouponFragment extends Fragment {
	/* Activity Field */
    private Context mContext = null;
	
	/* Instance Field */
	private RecyclerView listV;
	/**
	 * Dialogs look up the tapped coupon here by position; the adapter may instead be showing
	 * MainActivity.ContentCoupon, and after a successful load both lists hold the same items in
	 * the same order.
	 */
	private ArrayList<SyncData> Content = new ArrayList<>();
	
	/* Constructors */
    public CouponFragment() {
    }
    public CouponFragment(Context context) {
        mContext = context;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-argument constructor (the one the system uses to recreate the fragment) leaves
		// mContext null; this fills it in once a context exists.
		if (mContext == null) {
			mContext = getContext();
		}
		// The root of coupon_list is cast to RecyclerView and returned as the fragment's whole
		// view, so that layout's root must be a RecyclerView; attachToRoot is false because the
		// fragment manager adds the view itself.
		listV = (RecyclerView) inflater.inflate(R.layout.coupon_list, container, false);
		
		listV.setLayoutManager(new LinearLayoutManager(listV.getContext()));
		
		// Only the short tap does anything; the long-press callback is left empty.
		listV.addOnItemTouchListener(new RecyclerItemClickListener(mContext, listV, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Content stays empty until the first load returns, while onResume may already
                // show rows from MainActivity.ContentCoupon, so a tap on such a row is ignored
                // instead of reading past the end of Content.
                boolean isValidPosition = position < Content.size();

                if (isValidPosition & (position >= 0)) {
                	onCreateDialog(position).show();
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
		
			GetProductTask GProductTask = new GetProductTask();
        	GProductTask.setContext(mContext);
        	// params[0] is the coupon list endpoint and params[1] the member index as text; the
        	// result reaches updateView on the main thread.
        	GProductTask.execute(Intro.msHttp+"shop-server.example/shoping/mobile_coupons.php", Integer.toString(MainActivity.msMemberIdx));
		
		return listV;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		listV.requestFocus();
		
		// Until the request started in onCreateView returns, the list shows whatever the static
		// MainActivity.ContentCoupon already holds; onResume runs after onCreateView, so listV is
		// already set.
		listV.setAdapter(new couponListAdapter(mContext, R.layout.coupon_list_item, MainActivity.ContentCoupon));
	}
	
	/**
	 * A null result means the request failed, since each exception the task catches leaves its
	 * result null; an empty list means no coupons; any other list replaces the previous items.
	 */
	private void updateView(ArrayList<SyncData> result){
        if(result == null){
        	Toast.makeText(mContext, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
        } else if(result.isEmpty()){
        	Toast.makeText(mContext, "검색된 상품이 없습니다.", Toast.LENGTH_SHORT).show();
        	
        	// Both lists are cleared so that no coupon from an earlier load stays on screen or can
        	// still be reached by a tap.
        	Content.clear();
        	MainActivity.ContentCoupon.clear();
 
            listV.setLayoutManager(new LinearLayoutManager(getActivity()));
            listV.setHasFixedSize(true);
            
            listV.addItemDecoration(new MaterialViewPagerHeaderDecorator());
            
            listV.requestFocus();
            listV.setAdapter(new couponListAdapter(mContext, R.layout.coupon_list_item, Content));
            
        } else {
        	//추가
        	Content.clear();
        	// Both lists are filled from the same result in the same order, so position n in the
        	// adapter (backed by ContentCoupon) and in the dialog lookup (backed by Content) refer
        	// to the same coupon.
        	Content.addAll(result);
        	
        	MainActivity.ContentCoupon.clear();
            MainActivity.ContentCoupon.addAll(result);
            
            listV.addItemDecoration(new MaterialViewPagerHeaderDecorator());
            
            listV.requestFocus();
            listV.setAdapter(new couponListAdapter(mContext, R.layout.coupon_list_item, MainActivity.ContentCoupon));
        }
    }
	
	/**
	 * Builds the detail dialog for one coupon and returns it; every branch calls the builder's
	 * show(), so the dialog is already on screen when it is returned. The branches, in order, are:
	 * already used, not yet started, code required, view only, and use without a code.
	 */
	protected Dialog onCreateDialog(int position) {
		Content.get(position).getSync_okid().toString();

		// Only the exact value "yes" counts as used here; such a coupon gets only its title, a
		// used-coupon notice and a confirm button.
		if (this.Content.get(position).getTable_name().equals("yes")) {
			return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
			.setTitle(this.Content.get(position).getTitle())
			.setMessage("이미 사용된 쿠폰입니다.")
			.setNegativeButton("확인", null)
			.show();
		}
		
		// The first ten characters of the start field, in yyyy-MM-dd form, become a yyyyMMdd
		// integer. The field must be at least ten characters long with only digits apart from the
		// dashes, or substring or parseInt throws.
		int nStrTime = Integer.parseInt( this.Content.get(position).getTodo_prod1().substring(0, 10).replace("-", "") );
		
		Calendar calendar = Calendar.getInstance();
		
		// Today is formatted the same way, so comparing the two integers orders the days as the
		// calendar does: year digits outrank month digits, which outrank day digits, even across a
		// month or year change.
		int nNowTime = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
		
		//비교연산
		if (nStrTime > nNowTime) {
			// A coupon whose start day is after today only shows its period and text, with no use
			// button; the end field is displayed but never compared.
			return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
			.setTitle(this.Content.get(position).getTitle())
			.setMessage("사용기간: " + this.Content.get(position).getTodo_prod1().replace("-", ".") + "~" + this.Content.get(position).getTodo_prod2().replace("-", ".") + "\n\n" + this.Content.get(position).getText().toString())
			.setNegativeButton("확인", null)
			.show();
		} else {
			
			
			// For a coupon that has started, event_pid picks the dialog: "yes" asks for a code,
			// "noUseBtn" only shows the barcode, and any other value offers a use button that
			// needs no code.
			if (this.Content.get(position).getEvent_pid().equals("yes")) {
				LinearLayout dialogView = (LinearLayout)View.inflate(mContext, R.layout.dialog_passwd, null);
				
				final EditText digPasswd = (EditText)dialogView.findViewById(R.id.digPasswd);
				final ImageView prodBarImage = (ImageView)dialogView.findViewById(R.id.prodBarImage);
				
				// The coupon's rec_type value is appended to the barcode image request as the text
				// to draw; Glide loads the image into the dialog asynchronously.
				String barcodeUrl =	"https://shop-server.example/barcode/test_ean13.php?text="+this.Content.get(position).getRec_type();
				
				Glide.with(mContext).load(barcodeUrl).into(prodBarImage);
				
				// An empty rec_type hides the barcode view, although the load above has already
				// been requested.
				if (this.Content.get(position).getRec_type().equals("")) {
					prodBarImage.setVisibility(View.GONE);
				}
				
				return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
				.setTitle(this.Content.get(position).getTitle())
				.setView(dialogView)
				.setMessage("사용기간: " + this.Content.get(position).getTodo_prod1().replace("-", ".") + "~" + this.Content.get(position).getTodo_prod2().replace("-", ".") + "\n\n" + this.Content.get(position).getText().toString())
				.setPositiveButton("사용하기",
			      new DialogInterface.OnClickListener() {
			    	  // Runs when the use button is pressed; the alert dialog closes after its
			    	  // button click, so the follow-up alerts appear on their own.
			    	  public void onClick(DialogInterface dialog, int which){
			    		  // An empty entry sends nothing; it only shows an alert asking for the
			    		  // code.
			    		  if (digPasswd.getText().toString().equals("")) {
							  //알림
			    			  AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
							  builder.setTitle("인증번호 요청").setMessage("인증번호를 넣어주세요.")
							    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which){
							  }
							  }
							  )
							  .show();
			    		  } else {
			    			  // The entry may hold several comma-separated codes, and each one is
			    			  // compared with each comma-separated code in the coupon's
			    			  // biz_group_id. Example: entry "12,34" against "34,56" sets
			    			  // matchedCode to "34". When several entered codes match, the last
			    			  // one in entry order is kept.
			    			  String enteredCodes[] = digPasswd.getText().toString().split(",");
			    			  // "0" marks no match, which is the same value the no-code branch
			    			  // sends as its code.
			    			  String matchedCode = "0";
							
							for (int i = 0; i < enteredCodes.length; i++) {
								String couponCodes[] = Content.get(position).getBiz_group_id().split(",");
								for (int j = 0; j < couponCodes.length; j++) {
									if (enteredCodes[i].equals(couponCodes[j])) {
										matchedCode = enteredCodes[i];
									}
								}
							}
							
							// A match sends the coupon's biz_sync_id and the matched code to the
							// use endpoint; the reply then goes through updateViewCChk.
							if (!matchedCode.equals("0")) {
			    				chkCouponTask sTask = new chkCouponTask();
			    				sTask.setContext(mContext);
			    				sTask.execute(Intro.msHttp+"shop-server.example/shoping/mobile_coupon_use.php", Content.get(position).getBiz_sync_id(), matchedCode );
							} else {
								//알림
								AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
								builder.setTitle("인증번호 불일치").setMessage("인증번호가 다릅니다.")
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which){
									}
								}
								)
								.show();
			    			  }
			    		  }
				      
				      }
				  })
				  .setNegativeButton("취소", null)
				  .show();
				
			}
			else if (this.Content.get(position).getEvent_pid().equals("noUseBtn")) {
				
				// In the view-only branch the same layout is used with the code field hidden, and
				// the only button closes the dialog, so nothing is sent.
				LinearLayout dialogView = (LinearLayout)View.inflate(mContext, R.layout.dialog_passwd, null);
			
					final EditText digPasswd = (EditText)dialogView.findViewById(R.id.digPasswd);
					ImageView prodBarImage = (ImageView)dialogView.findViewById(R.id.prodBarImage);
					
					// Unlike the code branch, this branch leaves the barcode view visible even
					// when rec_type is empty.
					String barcodeUrl =	"https://shop-server.example/barcode/test_ean13.php?text="+this.Content.get(position).getRec_type();
					
					Glide.with(mContext).load(barcodeUrl).into(prodBarImage);
					
					digPasswd.setVisibility(View.GONE);
					
					return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
					.setTitle(this.Content.get(position).getTitle())
					.setView(dialogView)
					.setMessage("사용기간: " + this.Content.get(position).getTodo_prod1().replace("-", ".") + "~" + this.Content.get(position).getTodo_prod2().replace("-", ".") + "\n\n" + this.Content.get(position).getText().toString())
					.setNegativeButton("확인", null )
					.show();
					
			} else {
				
				LinearLayout dialogView = (LinearLayout)View.inflate(mContext, R.layout.dialog_passwd, null);
				
				final EditText digPasswd = (EditText)dialogView.findViewById(R.id.digPasswd);
				ImageView prodBarImage = (ImageView)dialogView.findViewById(R.id.prodBarImage);
				
				String barcodeUrl =	"https://shop-server.example/barcode/test_ean13.php?text="+this.Content.get(position).getRec_type();
				
				Glide.with(mContext).load(barcodeUrl).into(prodBarImage);
				
				// The code field is hidden because this branch uses the coupon without asking for
				// one.
				digPasswd.setVisibility(View.GONE);
				
				return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
				.setTitle(this.Content.get(position).getTitle())
				.setView(dialogView)
				.setMessage("사용기간: " + this.Content.get(position).getTodo_prod1().replace("-", ".") + "~" + this.Content.get(position).getTodo_prod2().replace("-", ".") + "\n\n" + this.Content.get(position).getText().toString())
				.setPositiveButton("사용하기",
			      new DialogInterface.OnClickListener() {
			    	  public void onClick(DialogInterface dialog, int which){
			    		//사용여부 전송
						chkCouponTask sTask = new chkCouponTask();
						sTask.setContext(mContext);
						// "0" is sent in place of a code.
						sTask.execute(Intro.msHttp+"shop-server.example/shoping/mobile_coupon_use.php", Content.get(position).getBiz_sync_id(), "0" );
				     }
				  }
			 )
			  .setNegativeButton("취소", null)
			  .show();
			}
		}
	}
	
	/**
	 * Handles the reply to a use request. Null shows the connection toast, and an empty list shows
	 * the no-items toast and leaves the list as it is. Any other reply starts a fresh
	 * GetProductTask, so updateView redraws the coupons with their new used state.
	 */
	private void updateViewCChk(ArrayList<SyncData> result){
        if(result == null){
        	Toast.makeText(mContext, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
        } else if(result.isEmpty()){
        	Toast.makeText(mContext, "검색된 상품이 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
			GetProductTask GProductTask = new GetProductTask();
        	GProductTask.setContext(mContext);
        	GProductTask.execute(Intro.msHttp+"shop-server.example/shoping/mobile_coupons.php", Integer.toString(MainActivity.msMemberIdx));
        }
    }
	
	/**
	 * The adapter keeps the list it is given as its data source, so it shows whichever list object
	 * was passed in, either Content or MainActivity.ContentCoupon.
	 */
	public static class couponListAdapter extends RecyclerView.Adapter<couponListAdapter.ViewHolder> {
		Context maincon;
		LayoutInflater Inflater;
		private final TypedValue mTypedValue = new TypedValue();
	    private int mBackground;
		ArrayList<SyncData> mArSrc = null ;
		int layout ;

        public couponListAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
        	maincon = context;
			// Resolves the theme's selectableItemBackground attribute to a drawable resource id
			// once; every row created later uses it as its background for touch feedback.
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
			mBackground = mTypedValue.resourceId;
			mArSrc = aarSrc ;
			layout = alayout ;
        }

        public SyncData getValueAt(int position) {
            return mArSrc.get(position);
        }

        @Override public int getItemCount() {
            return mArSrc.size();
		}


        /**
         * Returns the item's text field, not the SyncData item itself.
         */
        public String getItem(int i)
        {
                return mArSrc.get(i).getText();
        }

        @Override public long getItemId(int position) {
            return position;
        }
        
	        /**
	         * Looks up each row's views once when the row is created, so binding only sets values.
	         */
	        public static class ViewHolder extends RecyclerView.ViewHolder {
	            public final View mView;
	            
	            private final TextView cpTitle;
	        	private final TextView cpProd;
	        	private final TextView cpDisp;
	        	private final TextView cpCont;
	        	
	        	private final ImageView prodImage;
	        	private final ImageView prodImageUp;
	        	
	        	private final LinearLayout couponImageFullLay;
	        	private final TextView couponImageFullTxt;
	        	private final ImageView couponImageFull;
	        	
	        	private final RelativeLayout couponStamp;
	        	private final TextView cCntTotal;
	        	private final TextView cCntNow;
	        	
	            public String mBoundString;

	            public ViewHolder(View view) {
	                super(view);
	                
	                mView = view;
	                
	                cpTitle = (TextView) view.findViewById(R.id.cpTitle);
	                cpProd = (TextView) view.findViewById(R.id.cpProd);
	                cpDisp = (TextView) view.findViewById(R.id.cpDisp);
	                cpCont = (TextView) view.findViewById(R.id.cpCont);
	                prodImage = (ImageView) view.findViewById(R.id.prodImage);
	                prodImageUp = (ImageView) view.findViewById(R.id.prodImageUp);
	                
	                couponImageFullLay = (LinearLayout) view.findViewById(R.id.couponImageFullLay);
	                couponImageFullTxt = (TextView) view.findViewById(R.id.couponImageFullTxt);
	                couponImageFull = (ImageView) view.findViewById(R.id.couponImageFull);
	                
	                //스탬프
	                couponStamp = (RelativeLayout) view.findViewById(R.id.couponStamp);
	                cCntTotal = (TextView) view.findViewById(R.id.cCntTotal);
	                cCntNow = (TextView) view.findViewById(R.id.cCntNow);
	            }

	            @Override
	            public String toString() {
	                return super.toString();
	            }
	        }
	            
	        @Override
	        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	            final View view = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.coupon_list_item, parent, false);
	            // Each new row gets the resolved selectable background before it is wrapped in a
	            // ViewHolder.
	            view.setBackgroundResource(mBackground);
	            
	            return new ViewHolder(view);
        }
	            
	        @Override
	        public void onBindViewHolder(final ViewHolder holder, final int position) {
	            holder.mBoundString = mArSrc.get(position).getTitle();
	            
	            holder.mView.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                    v.getContext();
	                }
	            });
           	
           	// Rows are recycled, so the stamp visibility is set on every path. A completed value
           	// of "beacon" shows the stamp, with getBg_color as the total count and getPriority as
           	// the current count.
           	if (mArSrc.get(position).getCompleted().equals("beacon")) {
           		
           		holder.couponStamp.setVisibility(View.VISIBLE);
           		holder.cCntTotal.setText(mArSrc.get(position).getBg_color().toString());
           		holder.cCntNow.setText(mArSrc.get(position).getPriority().toString());
           		
           		Glide.with(holder.prodImage.getContext()).load(R.drawable.coupon_up).into(holder.prodImageUp);
           	
           	} else {
           		holder.couponStamp.setVisibility(View.INVISIBLE);   		
           	}
           	
           	// Here "no" means unused, and any other value, not only "yes", draws the row as used;
           	// onCreateDialog, by contrast, treats only "yes" as used.
           	if (mArSrc.get(position).getTable_name().equals("no")) {
           		
           		// A non-empty biz_todo_category_id names an uploaded full coupon image. The
           		// coupon_up drawable is loaded into the view first, then the uploaded image is
           		// requested into the same view.
           		if (mArSrc.get(position).getBiz_todo_category_id() != null && !mArSrc.get(position).getBiz_todo_category_id().equals("")) {
           			
           			holder.couponImageFullLay.setVisibility(View.VISIBLE);
           			
           			Glide.with(holder.couponImageFull.getContext()).load(R.drawable.coupon_up).into(holder.couponImageFull);
           			
           			Glide.with(holder.couponImageFull.getContext())
           			.load(Intro.msLocSvr+"/shoping/upload/coupon/"+mArSrc.get(position).getBiz_todo_category_id())
           			.into(holder.couponImageFull).getSize(new SizeReadyCallback() {
	          			@Override
	          			public void onSizeReady(int width, int height) {
	          				// Once Glide knows the image size, the maximum height is set to keep
	          				// the image's aspect ratio at full screen width, minus 25 pixels. For
	          				// a 1080-pixel screen and a 540x270 image: 1080*270/540-25 = 515.
	          				// Multiplying before dividing keeps integer precision, and width must
	          				// be non-zero.
	          				holder.couponImageFull.setMaxHeight( MainActivity.displayMetrics.widthPixels * height / width - 25);
	          		}
      			});
           			
           			holder.couponImageFullTxt.setText("사용기간 : "+ mArSrc.get(position).getTodo_prod1().replace("-", ".") + "~" + mArSrc.get(position).getTodo_prod2().replace("-", "."));
           		
           		} else {
           			holder.couponImageFullLay.setVisibility(View.GONE);
           		}
           		
           		// Product images come from msLocSvr unless c_member_id is "yes", which switches to
           		// msImgSvr; event_id supplies the image path.
           		String imgSvr = Intro.msLocSvr;
           		
           		if (mArSrc.get(position).getC_member_id().equals("yes")) {
           			imgSvr = Intro.msImgSvr;
           		}
           		
           		Glide.with(holder.prodImage.getContext()).load(imgSvr+"/shoping/"+mArSrc.get(position).getEvent_id()).into(holder.prodImage);
           		
           		Glide.with(holder.prodImage.getContext()).load(R.drawable.coupon_up).into(holder.prodImageUp);
           		
           		// Unused rows show the place of use from sync_flag in gray.
           		holder.cpDisp.setText("사용처: "+ mArSrc.get(position).getSync_flag().toString() );
           		holder.cpDisp.setTextColor(Color.GRAY);
           	
           	} else {
           		// Used rows show ann_cal with a used label in red, swap both images for the used
           		// drawables, and hide the stamp, overriding the beacon branch above.
           		holder.cpDisp.setText(mArSrc.get(position).getAnn_cal().toString() + " 사용됨");
           		holder.cpDisp.setTextColor(Color.RED);
           		
           		Glide.with(holder.prodImage.getContext()).load(R.drawable.coupon_up_used).into(holder.prodImageUp);
           		Glide.with(holder.prodImage.getContext()).load(R.drawable.coupon_used).into(holder.prodImage);
           		
           		holder.couponStamp.setVisibility(View.INVISIBLE);
           		
           	}
            
            // Title, period and text are set on every row whatever its state; dashes in the period
            // become dots, so yyyy-MM-dd shows as yyyy.MM.dd.
            holder.cpTitle.setText(mArSrc.get(position).getTitle().toString());
            holder.cpProd.setText("사용: "+ mArSrc.get(position).getTodo_prod1().replace("-", ".")+"~"+mArSrc.get(position).getTodo_prod2().replace("-", "."));
            holder.cpCont.setText(mArSrc.get(position).getText().toString());
		}
		
	    public boolean setViewValue(View Row, Cursor Cur, int ColIdx) {
	        return false;
	    }
	}
	
	/**
	 * Sends a coupon-use request off the main thread; params are the endpoint, the coupon's
	 * biz_sync_id and the code, passed with the labels idx and pw. setContext must be called
	 * before execute, because onPreExecute builds the progress dialog from ctx. As an inner class,
	 * it passes the reply to the fragment's updateViewCChk.
	 */
	class chkCouponTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private ProgressDialog Dialog;
        private Context ctx;
        ArrayList<SyncData> Contents = null;
        private String Error = null;
  
        public void setContext(Context ctx)
        {
          this.ctx = ctx;
        }
        
        @Override protected void onPreExecute() {
            // NOTE: You can call UI Element here.
            //Start Progress Dialog (Message)
            
           Dialog = new ProgressDialog(ctx);
           Dialog.setMessage("내용을 불러오고 있습니다");
           Dialog.show();
        }
        
        // 일반 쓰레드식으로 생각하면 쉬움.
        @Override protected ArrayList<SyncData> doInBackground(String... params)
			{
                    try {
                        // Any of the three caught exceptions leaves Contents null, which
                        // updateViewCChk reports as a connection problem; other exceptions are not
                        // caught here.
                        Contents = NetworkUtilities.goUrlReturnArrayList(params[0], "idx", params[1], "pw", params[2],  null, null, null, null, null, null, null, null, null, null);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
                    return Contents;
		}

        @Override protected void onPostExecute(ArrayList<SyncData> result) {
        	Dialog.dismiss();
          
          if(Error != null){
           Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
          }else{
        	  updateViewCChk(result);
          }
        }
	}
	
	/**
	 * Fetches the coupon list off the main thread; params are the endpoint and the member index,
	 * passed with the label mIdx. As with chkCouponTask, setContext must come before execute
	 * because of the progress dialog.
	 */
	class GetProductTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private ProgressDialog Dialog;
        private Context ctx;
        ArrayList<SyncData> Contents = null;
        private String Error = null;
  
        public void setContext(Context ctx)
        {
          this.ctx = ctx;
        }
        @Override protected void onPreExecute() {
            // NOTE: You can call UI Element here.
            //Start Progress Dialog (Message)
            
           Dialog = new ProgressDialog(ctx);
           Dialog.setMessage("내용을 불러오고 있습니다");
           Dialog.show();
        }
  
  
        // 일반 쓰레드식으로 생각하면 쉬움.
        @Override protected ArrayList<SyncData> doInBackground(String... params)
			{
                    try {
                    	// A caught exception leaves Contents null, and updateView shows that as
                    	// the connection toast.
                    	Contents = NetworkUtilities.getProdList(params[0], "utf-8", "mIdx", params[1], Intro.appContext);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
                    return Contents;
		}
  		// doInBackground에서 받아온 값을 가지고 UI를 변경하는 구문이다.
  
        @Override protected void onPostExecute(ArrayList<SyncData> result) {
        	
        	// Dismissing a progress dialog whose window is no longer attached throws
        	// IllegalArgumentException; it is swallowed so the result still reaches updateView.
        	try{
				Dialog.dismiss();
				Dialog = null;
			}catch(IllegalArgumentException e){
				
			}
  
          if(Error != null){
           
           Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
           
          }else{
              
              updateView(result);
           
          }
        }
	}
}
