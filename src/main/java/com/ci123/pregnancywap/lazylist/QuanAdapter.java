package com.ci123.pregnancywap.lazylist;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.partquan.MyListView;
import com.ci123.pregnancywap.partquan.PartQuan;

import java.util.List;

import org.json.JSONObject;

/** The brand circle's post rows; titles of viewed posts are greyed as LazyAdapter does. */
public class QuanAdapter extends BaseAdapter {
	private PartQuan activity;
	private List<JSONObject> data;
	private String selectedIds;
	private MyListView lv;

	public QuanAdapter(PartQuan act, List<JSONObject> data, String has_ids, MyListView lv, String qid) {
		this.activity = act;
		this.data = data;
		this.selectedIds = has_ids;
		this.lv = lv;
	}

	public void setSelectItem(int position, String ids) {
		selectedIds = ids;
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
		View vi = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.quan_item, parent, false);
		JSONObject item = data.get(position);
		String id = item.optString("id");
		TextView title = (TextView) vi.findViewById(R.id.item_title);
		title.setText(item.optString("title"));
		boolean viewed = selectedIds != null && (selectedIds + ",").indexOf("," + id + ",") != -1;
		title.setTextColor(viewed ? activity.getResources().getColor(R.color.wordgray2) : Color.BLACK);
		((TextView) vi.findViewById(R.id.item_id)).setText(id);
		((TextView) vi.findViewById(R.id.ItemText)).setText(item.optString("nickname"));
		((TextView) vi.findViewById(R.id.ItemNum)).setText(item.optString("re_num"));
		((TextView) vi.findViewById(R.id.ItemDated)).setText(item.optString("showdated"));
		lv.imageLoader.DisplayImage(item.optString("avatar"), (ImageView) vi.findViewById(R.id.ItemImage));
		return vi;
	}
}
