/*
 * Binds DownloadRecommaandedData items to list rows, filling each row's icon, provider, name and
 * description. Rows are inflated in getView from the download-recommended item layout, and
 * recycled views are reused when the list supplies one.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.DownloadRecommaandedData;

public class DRUnsupportedListAdapter extends ArrayAdapter<DownloadRecommaandedData> {

	private LayoutInflater inflater = null;

	public DRUnsupportedListAdapter(Context context) {
		super(context, R.layout.unsubscribe_list_item);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation happens only when the list has no view to reuse. A null item skips all the
		// binding, so the returned row keeps whatever it showed before.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.download_recommaanded_list_item, null);
		}

		DownloadRecommaandedData data = getItem(position);
		if (data != null) {

			ImageView apps_icon = (ImageView) convertView.findViewById(R.id.download_recommaanded_apps_imageView);
			apps_icon.setImageDrawable(data.getIcon());
			// setImageDrawable makes this ImageView the drawable's callback. Clearing it right
			// away means the drawable kept in the data object holds no reference to this row,
			// which may later be recycled for another item.
			if (data.getIcon() != null) {
				data.getIcon().setCallback(null);
			}

			TextView apps_provider = (TextView) convertView.findViewById(R.id.download_recommaanded_apps_provider);
			apps_provider.setText(data.getProvider());

			TextView apps_name = (TextView) convertView.findViewById(R.id.download_recommaanded_apps_name);
			apps_name.setText(data.getName());

			TextView apps_description = (TextView) convertView.findViewById(R.id.download_recommaanded_apps_description);
			apps_description.setText(data.getDescription());
		}

		return convertView;
	}
}
