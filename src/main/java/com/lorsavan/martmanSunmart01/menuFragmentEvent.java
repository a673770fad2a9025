/*
 * Builds the sale screen: onCreateView inflates a list, fills it with a mySaleCateConfigAdapter
 * over the shared MainActivity.ContentCataRes[0] list, and shows a toast instead when that list is
 * empty. Each sale row is an image loaded by Glide. Its address comes from the entry's ann_cal
 * field or, failing that, from its text. A tap on row i goes through cateListClick to the hosting
 * MainActivity's moveSale(i), so row positions must match that list's order. myCateConfigAdapter
 * draws category rows in one of two styles, chosen by whether sync_flag is "big".
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;
import com.lorsavan.martmanSunmart01.martutils.Utils;

import java.util.ArrayList;

public class menuFragmentEvent extends Fragment {
    private Context mContext;
    private String category1 ="특가세일";  //세일카테고리
    private Animation animationFadeIn;
    private ListView listVCate;

    /**
     * Fragment.getContext() returns null until the fragment is attached, so mContext stays null
     * here and onCreateView fills it in.
     */
    public menuFragmentEvent(){
        mContext=getContext();
    }
    public menuFragmentEvent(Context con){
        mContext=con;
    }

    public void setCont(ArrayList<SyncData> catagory,String user,int selR,TextView mtoday,String deDay,int today_time) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Covers the no-argument constructor, whose mContext is null; the adapter and the Glide
        // calls below need a non-null context.
        if (mContext == null) {
            mContext = getContext();
        }
        View rootView = inflater.inflate(R.layout.fragment_menu_event, null);

        listVCate = (ListView) rootView.findViewById(R.id.list_cate);

        listVCate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                cateListClick(position);
            }
        });
        // Index 0 of MainActivity.ContentCataRes holds the sale entries this screen shows; it must
        // be non-null, since isEmpty is called on it directly.
        if (!MainActivity.ContentCataRes[0].isEmpty()) { //-----세일 메뉴

            mySaleCateConfigAdapter ad = new mySaleCateConfigAdapter(mContext,R.layout.category_sale_item, MainActivity.ContentCataRes[0]);
            listVCate.requestFocus();
            listVCate.setAdapter(ad);
            Utils.setListViewHeightBasedOnChildren(listVCate);

        }else{
            Toast.makeText(mContext,"세일정보가 없습니다", Toast.LENGTH_LONG).show();
        }

        return rootView;
    }




    /**
     * Casts the host activity, so this only works while the fragment is attached to a
     * MainActivity; i is the list row position, passed on unchanged.
     */
    public void cateListClick(int i){
        //세일리스트로 이동
         ((MainActivity)getActivity()).moveSale(i);
    }



    /**
     * Shows SyncData text as category rows; getItem returns that same text rather than the
     * SyncData object.
     */
    class myCateConfigAdapter extends BaseAdapter {
        ArrayList<SyncData> arSrc=null;
        LayoutInflater Inflater;
        int layout;
        Context maincon;
        public myCateConfigAdapter(Context context, int alayout,ArrayList<SyncData> aArra) {
            maincon=context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aArra;
            layout = alayout;
        }
        @Override
        public int getCount() {
            return arSrc.size();
        }



        @Override
        public long getItemId(int position) {
            return position ;
        }
        @Override
        public String getItem(int position) {
            return arSrc.get(position).getText();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null)
                view = Inflater.inflate(layout,parent,false);

            TextView cateName = (TextView)view.findViewById(R.id.cateName);
            ImageView cateImage = (ImageView)view.findViewById(R.id.cateImage);

            // A "big" entry is a top-level row in black with its image shown. Any other entry is a
            // sub-row, indented by two spaces and drawn in gray, with the image INVISIBLE, so it
            // is hidden but still takes up space.
            if (arSrc.get(position).getSync_flag().equals("big")) {
                cateName.setText(arSrc.get(position).getText());
                cateName.setTextColor(Color.rgb(0, 0, 0));
                cateImage.setVisibility(View.VISIBLE);
            }else{
                cateName.setText("  "+arSrc.get(position).getText());
                cateName.setTextColor(Color.rgb(106, 106, 106));
                cateImage.setVisibility(View.INVISIBLE);
            }


            return view;
        }
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }



    }
    // Adapter 클래스
    class mySaleCateConfigAdapter extends BaseAdapter{
        ArrayList<SyncData> arSrc=null;
        LayoutInflater Inflater;
        int layout;
        Context maincon;
        public mySaleCateConfigAdapter(Context context, int alayout,ArrayList<SyncData> aArra) {
            maincon=context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aArra;
            layout = alayout;
        }
        @Override
        public int getCount() {
            return arSrc.size();
        }
        @Override
        public long getItemId(int position) {
            return position ;
        }
        @Override
        public String getItem(int position) {
            return arSrc.get(position).getText();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null)
                view = Inflater.inflate(layout,parent,false);

            String annImg;
            // A null ann_cal is turned into an empty string so the length test below never
            // dereferences null.
            annImg = arSrc.get(position).getAnn_cal()!=null ? arSrc.get(position).getAnn_cal():"";

            ImageView saleImage = (ImageView)view.findViewById(R.id.saleImage);
            // Zeroes the bounds of the possibly recycled ImageView before Glide loads the new
            // image into it.
            saleImage.layout(0, 0, 0, 0);
            // An ann_cal of two or more characters names the image file under Intro.msImgSvr's
            // sale upload folder. An empty or one-character value falls back to a path built from
            // Intro.msHttpLow and the entry's text.
            if (annImg.length()  > 1) {
                Glide.with(menuFragmentEvent.this.mContext).load(Intro.msImgSvr+"/shoping/upload/sale/"+arSrc.get(position).getAnn_cal()).into(saleImage);
            }else{
                Glide.with(menuFragmentEvent.this.mContext).load(Intro.msHttpLow+"shop-images.example/shoping/upload/sale/"+arSrc.get(position).getText()).into(saleImage);
            }
            return view;
        }
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }



    }

}
