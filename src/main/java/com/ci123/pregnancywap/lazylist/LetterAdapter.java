/*
 * A list adapter that shows JSON message objects as rows of the myletter_item layout. getView
 * inflates a fresh row on every call and ignores convertView, fills content, next_dated and
 * msg_id, and draws each row selected with a dark gray title regardless of selectedIds.
 */
package com.ci123.pregnancywap.lazylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancywap.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterAdapter extends BaseAdapter { 
	
    private Activity activity;
    private List<JSONObject> data; 
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
	private int		 mItemIndex[] = new int[150];
	private String selectedIds;	

    public LetterAdapter(Activity act, List<JSONObject> dataObject, String has_ids) {
        activity = act;
        data = dataObject;
        selectedIds = has_ids;
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
    
    public void setSelectItem(int index, String id_list) {

		// Slot 0 becomes -1 first, and an index of 150 or more only updates the id string.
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
    	// Returns the position, not the JSON object.
    	return position;
    }

    public long getItemId(int position) {
    	return position;
    }

    @SuppressLint("ResourceAsColor") public View getView(int position, View convertView, ViewGroup parent) {
        // 每次都重新加载布局
        View vi = inflater.inflate(R.layout.myletter_item, null);
        
        TextView title=(TextView)vi.findViewById(R.id.ItemTitle);
        TextView dated=(TextView)vi.findViewById(R.id.ItemDated);
        TextView msgid=(TextView)vi.findViewById(R.id.ItemMsgId);

        JSONObject jsonObject2 = data.get(position);
        
        // A missing key throws and leaves the later fields with their layout text; the row is
        // still returned.
        try {
			title.setText(jsonObject2.getString("content"));
			dated.setText(jsonObject2.getString("next_dated"));
			msgid.setText(jsonObject2.getString("msg_id"));
        } catch (JSONException e) {
					e.printStackTrace();
		}
		vi.setSelected(true);
		vi.setPressed(true);
		// 0xFF333333 is opaque dark gray in ARGB.
		title.setTextColor(0xFF333333);

	
        return vi;
      }
      
}
