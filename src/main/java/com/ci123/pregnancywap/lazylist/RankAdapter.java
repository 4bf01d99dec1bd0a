package com.ci123.pregnancywap.lazylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.Rank;

import java.util.ArrayList;

import org.json.JSONObject;

/** One row a ranked user: the nickname, and the user_id that Rank reads on a tap. */
public class RankAdapter extends BaseAdapter {
	private Rank activity;
	private ArrayList<JSONObject> data;

	public RankAdapter(Rank act, ArrayList<JSONObject> data) {
		this.activity = act;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.rank_item, parent, false);
		JSONObject item = data.get(position);
		((TextView) vi.findViewById(R.id.nickname)).setText((position + 1) + ". " + item.optString("nickname"));
		((TextView) vi.findViewById(R.id.user_id)).setText(item.optString("user_id"));
		return vi;
	}
}
