/*
 * Binds the rows of the bulk-download dialog. Each row shows the app name, the creator, and
 * optionally the data size. Its icon is hidden, reserved or shown depending on whether an image
 * URL and a loaded drawable exist. Every row is display-only.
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
import com.lanretix.market.data.DownloadAppData;

import java.util.List;

public class DownloadAppsListAdapter extends ArrayAdapter<DownloadAppData> {

	private LayoutInflater mInflater = null;
	/**
	 * This is fixed per list at construction. True shows the size text; false hides it with GONE,
	 * so the row closes the gap.
	 */
	private boolean mVisibleSize = true;

	public DownloadAppsListAdapter(Context context, List<DownloadAppData> applist, boolean visibleSize) {
		super(context, R.layout.download_app_item, applist);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVisibleSize = visibleSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.download_app_item, null);
		}

		DownloadAppData info = getItem(position);
		if (null != info) {
			//アプリアイコン
			ImageView apps_icon = (ImageView) convertView.findViewById(R.id.download_app_item_icon);
			//アプリ名
			TextView apps_item_appname = (TextView) convertView.findViewById(R.id.download_app_item_appname);
			//アプリ開発者名
			TextView apps_item_creater = (TextView) convertView.findViewById(R.id.download_app_item_creator);
			//アプリデータサイズ
			TextView apps_item_datasize = (TextView) convertView.findViewById(R.id.download_app_item_datasize);

			apps_item_appname.setText(info.getName());
			apps_item_creater.setText(info.getCreator());

			if(mVisibleSize){
				apps_item_datasize.setVisibility(View.VISIBLE);
				apps_item_datasize.setText(info.getDataSize());
			}else{
				apps_item_datasize.setVisibility(View.GONE);
			}

			// There are three icon states. With no URL the icon is GONE. With a URL but no
			// drawable yet, a placeholder is set and kept INVISIBLE, holding the space until the
			// icon task fills the drawable. With a loaded drawable the icon is shown.
			if( info.getImageUrl() == null || "".equals(info.getImageUrl()) ){
        		apps_icon.setVisibility(View.GONE);
        	}else{
            	if (info.getIcon() != null) {
    				apps_icon.setImageDrawable(info.getIcon());
    				if (info.getIcon() != null) {
    					// As with the placeholder below, the callback the ImageView installed is
    					// cleared, so the drawable kept in the data object holds no link to this
    					// recyclable row.
    					info.getIcon().setCallback(null);
    				}
    				apps_icon.setVisibility(View.VISIBLE);
            	}else{
            		apps_icon.setImageResource(android.R.drawable.ic_menu_agenda);
        			if (apps_icon.getDrawable() != null) {
        				apps_icon.getDrawable().setCallback(null);
        			}
            		apps_icon.setVisibility(View.INVISIBLE);
            	}
        	}
		}

		return convertView;
	}

	/**
	 * リストアイテムの選択可否設定
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every position is disabled, so rows can't be clicked or selected and the list only
		// informs.
		return false;
	}
}
