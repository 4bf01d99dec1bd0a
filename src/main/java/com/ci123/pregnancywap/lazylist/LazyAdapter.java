/*
 * A list adapter that turns JSON post objects into rows of the postlist_item2 layout. getView
 * reuses rows through a ViewHolder, fills text fields from keys of the object, hands the avatar
 * URL to ImageLoader, and sets badge, divider and selection state on every call so a recycled row
 * never keeps another post's look. Titles come from getString, which colors keywords, and rows
 * whose id is in the comma-separated selectedIds are grayed; setSelectItem swaps that string.
 */
package com.ci123.pregnancywap.lazylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancywap.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapter extends BaseAdapter {
	
    private Activity activity;
    private List<JSONObject> data;
    /**
     * Static and reassigned by each constructor, so all instances use the inflater of the latest
     * Activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
	private int		 mItemIndex[] = new int[150];
	private String selectedIds;	
	private class ViewHolder {
		public TextView post_top;
		public TextView post_rec;
		public TextView post_gold;
		public ImageView image;
		public TextView nickname;
		public TextView totalnum;
		public TextView age_str;
		public TextView dated;
		public TextView postid; 
		public TextView title;
		public TextView line1;
		public TextView line2;
	}

	/**
	 * Picture marker for titles, built once on the first getView and shared by all rows.
	 */
	BitmapDrawable bd;
	
    public LazyAdapter(Activity act, List<JSONObject> dataObject, String has_ids) {
        activity = act;
        data = dataObject;
        selectedIds = has_ids;
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
    
    public void setSelectItem(int index, String id_list) {

		// Slot 0 is reset to -1 first; an index of 150 or more only updates the id string.
		mItemIndex[0]=-1;
		int len = mItemIndex.length;
		if(index < len)
		{
			mItemIndex[index] = index;
		}
		
        selectedIds = id_list;
	}

    public int getCount() {
    	return data.size();
    }

    public Object getItem(int position) {
    	// Returns the position itself, not the JSON object.
    	return position;
    }

    public long getItemId(int position) {
    	return position;
    }

    @SuppressLint("ResourceAsColor") public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        if(bd == null) {
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.has_pic);
     
            int width = bmp.getWidth(); 
            int height = bmp.getHeight(); 
             Matrix matrix = new Matrix(); 
             matrix.postScale(1, 1); 
             Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true); 
             bd = new BitmapDrawable(activity.getResources(),resizedBitmap);  

        }
        JSONObject jsonObject = data.get(position);
        ViewHolder holder;
        // A row is inflated only when there is no view to recycle; its child views are cached in
        // the tag so reuse skips findViewById.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.postlist_item2, null);
            holder=new ViewHolder();
            holder.post_gold = (TextView)vi.findViewById(R.id.post_gold);
            holder.post_rec = (TextView)vi.findViewById(R.id.post_rec);
            holder.post_top = (TextView)vi.findViewById(R.id.post_top);
            holder.image=(ImageView)vi.findViewById(R.id.ItemImage);
            holder.title=(TextView)vi.findViewById(R.id.ItemTitle);
            holder.totalnum=(TextView)vi.findViewById(R.id.ItemNum);
            holder.nickname=(TextView)vi.findViewById(R.id.ItemText);
            holder.age_str=(TextView)vi.findViewById(R.id.ItemSign);
            holder.dated=(TextView)vi.findViewById(R.id.ItemDated);
            holder.postid=(TextView)vi.findViewById(R.id.ItemPostId);
            holder.line1=(TextView)vi.findViewById(R.id.line1);
            holder.line2=(TextView)vi.findViewById(R.id.line2);
            vi.setTag(holder);
        } else {
            holder=(ViewHolder)vi.getTag();
        }
        
        String postSeletedId = "";
		try {
			// A missing key throws and skips the rest of this block; postSeletedId is set last, so
			// it stays empty if any of these keys, avatar included, is absent.
			holder.title.setText(getString(jsonObject));    
			holder.nickname.setText(jsonObject.getString("nickname"));
			holder.totalnum.setText(jsonObject.getString("re_num"));
			holder.age_str.setText(jsonObject.getString("age_str"));
			holder.dated.setText(jsonObject.getString("showdated"));
			holder.postid.setText(jsonObject.getString("id"));
	        // 从JSON取出图片放到ImageView中一个url
			imageLoader.DisplayImage(jsonObject.getString("avatar"), holder.image);
			postSeletedId = jsonObject.getString("id");
			
			// Any pic value other than "0" puts the picture marker to the right of the title.
			if(!jsonObject.getString("pic").equals("0")) {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, bd, null);
			} else {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String post_type = "";
		int gold_added = 0;
		try {
			post_type = jsonObject.getString("post_type");
			gold_added = jsonObject.getInt("gold_added");
		} catch (JSONException e) {
			
		}
		
		// Badges are exclusive and checked in order: post_type "1" shows top, "2" shows rec,
		// otherwise a gold_added of 1 shows gold. If post_type is missing the exception skips
		// reading gold_added, so all three stay hidden.
		if(post_type.equals("1")) {        
			holder.post_top.setVisibility(View.VISIBLE);             
			holder.post_rec.setVisibility(View.GONE);
			holder.post_gold.setVisibility(View.GONE);
		} else if(post_type.equals("2")) {
			holder.post_top.setVisibility(View.GONE);
			holder.post_rec.setVisibility(View.VISIBLE);
			holder.post_gold.setVisibility(View.GONE);
		} else if(gold_added==1) {
			holder.post_gold.setVisibility(View.VISIBLE);
			holder.post_top.setVisibility(View.GONE);
			holder.post_rec.setVisibility(View.GONE); 
		} else {
			holder.post_top.setVisibility(View.GONE);
			holder.post_rec.setVisibility(View.GONE);
			holder.post_gold.setVisibility(View.GONE);
		} 
		
		// Defaults to "0", so a missing key hides both lines.
		String should_line = "0";
		try {
			should_line = jsonObject.getString("should_line");
		} catch (JSONException e) {
			
		}
		
		if(should_line.equals("1")) {        
			holder.line1.setVisibility(View.VISIBLE);          
			holder.line2.setVisibility(View.VISIBLE);
		} else {
			holder.line1.setVisibility(View.GONE);      
			holder.line2.setVisibility(View.GONE);  
		} 
		
		try {		
			// The list holds each viewed id after a comma, so only the whole id matches, and an
			// empty id matches none. A null list is caught, and the row keeps its earlier state.
			if(postSeletedId.length() > 0 && (selectedIds+",").indexOf(","+postSeletedId+",") != -1) {
				// For example, selectedIds ",12,34" is searched as ",12,34,": post 34 finds ",34,"
				// and is grayed, while post 3 finds no ",3," and stays black.
				vi.setSelected(true);
				vi.setPressed(true);
				holder.title.setTextColor(activity.getResources().getColor(R.color.wordgray));
			} else {
				vi.setSelected(false);
				vi.setPressed(false);	
				holder.title.setTextColor(Color.BLACK);
			}
			
		} catch (Exception e) {
			
		}

        return vi;
    }  
    
    // 增加一些关键词的文字变化..
	@SuppressWarnings("deprecation")
	private SpannableStringBuilder getString(JSONObject obj) {
		// Builds the title plus a trailing space and colors every keyword occurrence from
		// key_word. If title is missing, tmp stays "" and no nonempty keyword fits, so the span
		// loop never touches the null builder and an empty builder is returned.
		SpannableStringBuilder style = null;

		String tmp = "";

		try {
			tmp = obj.getString("title");
			style = new SpannableStringBuilder(tmp + " ");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONArray arr = obj.getJSONArray("key_word");

			for (int i = 0; i < arr.length(); i++) {
    			// Matches do not overlap, since the next search starts at the end of the last one:
    			// with title "aaaa" and keyword "aa", spans cover 0-2 and 2-4, then m reaches 4,
    			// past 4 - 2, and the loop ends.
    			for (int m = 0; m <= tmp.length()-arr.getString(i).length(); m=m+arr.getString(i).length()) {
					m = tmp.indexOf(arr.getString(i),m);
					if (m == -1 || arr.getString(i).length() == 0) {
						break;
					}
					style.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.key_word2)),
							m, m + arr.getString(i).length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}

		} catch (JSONException e) {

		}
		if(style == null) {
			style = new SpannableStringBuilder("");
		}

		return style;
	}
}
