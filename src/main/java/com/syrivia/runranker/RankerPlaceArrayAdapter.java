/*
 * Renders RankerPlace rows for the location list, each showing the place name and, when the place
 * has a flag drawable, the flag. A recycled row keeps its child views in a PlaceHolder tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.syrivia.runranker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RankerPlaceArrayAdapter extends ArrayAdapter<RankerPlace> {
	int layoutResourceId;
	Context context;
	List<RankerPlace> places = null;

	public RankerPlaceArrayAdapter(Context context, int layoutResourceId, List<RankerPlace> places) {
		super(context, layoutResourceId, places);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.places = places;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaceHolder holder = null;
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PlaceHolder();
			holder.imgFlag = (ImageView)convertView.findViewById(R.id.ImageView_place_flag);
			holder.txtName = (TextView)convertView.findViewById(R.id.TextView_place_name);

			convertView.setTag(holder);
		} else {
			// A recycled view is assumed to have been inflated here, so its tag is always a
			// PlaceHolder.
			holder = (PlaceHolder)convertView.getTag();
		}
		RankerPlace place = places.get(position);
		holder.txtName.setText(place.name);
		
		// Recycled rows may still show a previous flag, so both branches set visibility and
		// drawable, and a flag of 0 hides the image.
		if(place.flag == 0) {
			holder.imgFlag.setVisibility(View.GONE);
			holder.imgFlag.setImageDrawable(null);
		} else {
			holder.imgFlag.setVisibility(View.VISIBLE);
			holder.imgFlag.setImageDrawable(context.getResources().getDrawable(place.flag));
		}
		
		return convertView;
	}

	static class PlaceHolder
	{
		ImageView imgFlag;
		TextView txtName;
	}
}
