/*
 * Feeds a list of BleDevice entries to a list widget, one row per entry showing its name and key.
 * The list is kept by reference, so the count and rows follow whatever the caller puts in it.
 */
package com.melbelio.jinxingda.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbelio.jinxingda.b.BleDevice;
import com.melbelio.jjrc.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter{

	private final Context mContext;
	private final List<BleDevice> devices;

	public DeviceAdapter(Context context, List<BleDevice> list){
		mContext = context;
		devices = list;
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when the widget offers no recycled view; the two text views are
		// looked up again on every call.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.blue_tooth_item,
					null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.blue_item_name);
		TextView address = (TextView) convertView.findViewById(R.id.blue_item_address);
		
		BleDevice device = devices.get(position);
		name.setText(device.name);
		address.setText(device.key);
		return convertView;
	}

}
