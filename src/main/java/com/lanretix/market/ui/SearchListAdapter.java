/*
 * Adapter for search suggestion rows: ArrayAdapter builds each row from search_list_item, then
 * getView chooses an icon by the item's kind and shows the item's name.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.SearchItemData;

import java.util.List;

/**
 * 候補ワード表示Adapter
 */
public class SearchListAdapter extends ArrayAdapter<SearchItemData>
{
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param objects
	 */
	public SearchListAdapter(Context context, List<SearchItemData> objects)
	{
		// Passing the text view id makes ArrayAdapter fill search_list_text with the item's
		// toString; getView then replaces that text with getName.
		super(context, R.layout.search_list_item, R.id.search_list_text, objects);
	} // SearchListAdapter()
	
	/**
	 * 各アイテムの表示を作成する
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		
		SearchItemData data = getItem(position);
		// A null item leaves the row as ArrayAdapter built it.
		if (data != null)
		{
			ImageView imageView = (ImageView) view.findViewById(R.id.search_list_image);
			TextView textView = (TextView) view.findViewById(R.id.search_list_text);
			
			// Incremental items get the incremental icon; all others get the history icon.
			if (data.getIncremental() == true)
			{
				imageView.setImageResource(R.drawable.search_incremental);
			}
			else
			{
				imageView.setImageResource(R.drawable.search_history);
			}
			if (imageView.getDrawable() != null)
			{
				imageView.getDrawable().setCallback(null);
			}
			textView.setText(data.getName());
		}
		
		return view;
	} // getView()
	
} // class SearchListAdapter
