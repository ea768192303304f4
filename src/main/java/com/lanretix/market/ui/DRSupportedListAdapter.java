/*
 * Builds list rows for download-recommended app data: each row shows the item's icon, name and
 * provider and hides the description. Recycled row views are reused as they come.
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

public class DRSupportedListAdapter extends
		ArrayAdapter<DownloadRecommaandedData> {
	// フィールド begin
	private LayoutInflater inflater = null;
	// フィールド end

	// コンストラクタ begin
	/** コンストラクタ */
	public DRSupportedListAdapter(final Context context) {
		// getView below inflates its own row layout, not the resource given here.
		super(context, R.layout.unsubscribe_list_item);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	// コンストラクタ end

	// オーバーライドメソッド begin
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View v;

		if (convertView == null) {
			// Inflated without a parent when no view is offered for reuse; reused views skip
			// inflation.
			v = inflater.inflate(R.layout.download_recommaanded_list_item, null);
		} else {
			v = convertView;
		}

		final DownloadRecommaandedData data = getItem(position);
		// A null item leaves the row as inflated or as last bound.
		if (null != data) {
			final ImageView icon = (ImageView) v.findViewById(R.id.download_recommaanded_apps_imageView);
			icon.setImageDrawable(data.getIcon());
			if (null != data.getIcon()) {
				// setImageDrawable makes the ImageView the drawable's callback; clearing it leaves
				// the item's drawable with no reference to this row view.
				data.getIcon().setCallback(null);
			}

			final TextView name = (TextView) v.findViewById(R.id.download_recommaanded_apps_name);
			name.setText(data.getName());

			final TextView provider = (TextView) v.findViewById(R.id.download_recommaanded_apps_provider);
			provider.setText(data.getProvider());

			final TextView description = (TextView) v.findViewById(R.id.download_recommaanded_apps_description);
			description.setVisibility(View.GONE);
		}

		return v;
	}

	// オーバーライドメソッド end
}
