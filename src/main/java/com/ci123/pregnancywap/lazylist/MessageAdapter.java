/*
 * A list adapter that shows reply notices from JSON objects as rows of the mymessage_item layout.
 * getView inflates a new row on every call, sets the title, a red count of new replies, the date,
 * post id and message id, and grays the title and count when post_id appears in the
 * comma-separated selectedIds. Because each row starts fresh from the layout, the unselected case
 * needs no reset.
 */
package com.ci123.pregnancywap.lazylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancywap.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter { 
	
    private Activity activity;
    private List<JSONObject> data;  
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
	private int		 mItemIndex[] = new int[150];
	private String selectedIds;	
	

    public MessageAdapter(Activity act, List<JSONObject> dataObject, String has_ids) {
        activity = act;
        data = dataObject; 
        selectedIds = has_ids; 
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
    
    /**
     * Slot 0 is reset to -1 before any write, and an index of 150 or more only updates the id
     * string.
     */
    public void setSelectItem(int index, String id_list) {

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
    	return position;
    }

    public long getItemId(int position) {
    	return position;
    }

    @SuppressLint("ResourceAsColor") public View getView(int position, View convertView, ViewGroup parent) {
        // 每次都重新加载布局
        View vi = inflater.inflate(R.layout.mymessage_item, null);
        
        LinearLayout layout = (LinearLayout)vi.findViewById(R.id.message_box); 
        
        TextView title=(TextView)vi.findViewById(R.id.ItemTitle);
        TextView num=(TextView)vi.findViewById(R.id.ItemNum);
        TextView dated=(TextView)vi.findViewById(R.id.ItemDated);
        TextView postid=(TextView)vi.findViewById(R.id.ItemPostId);
        TextView msgid=(TextView)vi.findViewById(R.id.ItemMsgId);
        
        String postSeletedId = "";
        JSONObject jsonObject2 = data.get(position);
        
        // If a key is missing before post_id, postSeletedId stays "" and the row is not selected.
        try { 
			 String ptitle = jsonObject2.getString("title");
			 // news_num is wrapped in a font tag that Html.fromHtml turns into a red span, so a
			 // value of 3 shows a red 3 followed by the plain suffix.
			 String re_num = "<font color='#F72836'>" + jsonObject2.getString("news_num") + "</font>";
			 String all_title = re_num + " 条新回复";
			 Spanned num_text = Html.fromHtml(all_title);  
			 
			 title.setText(ptitle);
			 num.setText(num_text);                        
			 dated.setText(jsonObject2.getString("next_dated"));
			 postid.setText(jsonObject2.getString("post_id"));  
	         msgid.setText(jsonObject2.getString("msg_id"));  
	         postSeletedId = jsonObject2.getString("post_id");  
	    } catch (JSONException e) {
					e.printStackTrace();
		}
         
		try { 
			
			// selectedIds holds each id after a comma, so only the whole id matches. A null
			// selectedIds is caught and the row keeps the layout colors.
			if(postSeletedId.length() > 0 && (selectedIds+",").indexOf(","+postSeletedId+",") != -1) {
				// For example, selectedIds ",7,105" is searched as ",7,105,": post 105 finds
				// ",105," and is grayed, while post 5 finds no ",5,".
				vi.setSelected(true);
				vi.setPressed(true);
				// Only the title and count are recolored; the date and ids keep their layout
				// colors.
				title.setTextColor(activity.getResources().getColor(R.color.wordgray));
				num.setTextColor(activity.getResources().getColor(R.color.wordgray));
			}
			
		} catch (Exception e) {
			
		}
         
	
        return vi;
    }
}
