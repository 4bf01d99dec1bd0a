package com.ci123.pregnancywap.ppt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ci123.pregnancywap.lazylist.ImageLoader;

import java.util.ArrayList;

/** The gallery's pictures; with more than one it counts without end and shows position % size. */
public class QuanImageAdapter extends BaseAdapter {
	private ArrayList<String> pics;
	private Context context;
	private ImageLoader imageLoader;

	public QuanImageAdapter(ArrayList<String> pics, Context context) {
		this.pics = pics;
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	public int getCount() {
		return pics.size() > 1 ? Integer.MAX_VALUE : pics.size();
	}

	public Object getItem(int position) {
		return pics.get(position % pics.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		imageLoader.DisplayImage((String) getItem(position), view);
		return view;
	}
}
