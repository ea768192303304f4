/*
 * Joins several ListAdapters into one tablet list in the order they were added, with no label
 * rows. A list position is resolved by walking adapterList and subtracting each child's count
 * until the position falls inside one child, which then answers for getItem, getView, isEnabled
 * and getItemId. SearchApplicationListAdapterTablet children can be found by their LogicType and
 * refreshed together. getCount sums only those application children, and view types are offset per
 * child so types from different children stay distinct.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.logic.LogicType;

import java.util.ArrayList;

public class SearchMargeAdapterTablet extends ApplicationListAdapterTablet {
	/**
	 * Child adapters in display order; every position lookup walks this list from the start.
	 */
	protected ArrayList<ListAdapter> 		adapterList = new ArrayList<ListAdapter>();

	public SearchMargeAdapterTablet(Context context) {
		super(context,false);
	}

    @Override
    public void setViewInfo(int adapterPosition,View v, ApplicationInfo appInfo ){
    	int adptCount=0;
		ApplicationListAdapterTablet adapter = null;

		for(ListAdapter adpt : adapterList) {
    		// Children of other types are skipped and not subtracted: with application children of
    		// 3 and 4 rows, position 5 becomes 5 - 3 = 2 in the second.
    		if( adpt instanceof SearchApplicationListAdapterTablet ){
				adapter = (ApplicationListAdapterTablet)adpt;
    			adptCount = adpt.getCount();
 				if (adapterPosition < adptCount) {
 					adapter.setViewInfo(adapterPosition,v, appInfo);
 					return;
 				}
    	    	adapterPosition -= adptCount;
    		}
    	}
    }

	public void removeAdapter(int index) {
		adapterList.remove(index);
	}

	public void removeAdapter(ListAdapter adapter) {
		adapterList.remove(adapter);
	}

    public void addAdapter(ListAdapter adapter) {
        adapterList.add(adapter);
    }

	//一度設定された adapter を探してみる
	public boolean hasAdapter(ListAdapter adapter_i)
	{
		boolean result = false;

		for(ListAdapter adapter : adapterList) {
			// Uses the child's equals, so another adapter that compares equal also counts as
			// present.
			if(adapter.equals(adapter_i)) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
    public ApplicationInfo getItem(int adapterPosition) {
    	int adptCount=0;
    	for(ListAdapter adpt : adapterList) {
    		adptCount = adpt.getCount();
    		// With children of 2 and 3 rows, position 4 becomes 4 - 2 = 2, the last row of the
    		// second child. Past the end it returns null.
    		if (adapterPosition < adptCount) {
    			return (ApplicationInfo) adpt.getItem(adapterPosition);
    		}
    		adapterPosition -= adptCount;
    	}
    	return null;
    }
	//adapterListが持っている先頭から、アイテム数を計算して、viewが表すアダプタを返す
	public ListAdapter getAdapter(int viewPosition) {
    	int adptCount=0;
    	for(ListAdapter adpt : adapterList) {
    		adptCount = adpt.getCount();
    		if (viewPosition < adptCount) {
    			return adpt;
    		}
    		viewPosition -= adptCount;
    	}
    	return null;
    }

	//引数のAdapterTypeのアダプターを取得する
	public ListAdapter getWhichAdapter(LogicType type) {
		ListAdapter item = null;
		for(ListAdapter adpt : adapterList) {
			if( adpt instanceof SearchApplicationListAdapterTablet ) {
				// Returns the first application child whose type matches; later ones with the same
				// type are never returned.
				if( type == ((SearchApplicationListAdapterTablet) adpt).getAdapterType( ) ){
					item = adpt;
					return item;
				}
			}
		}
		return null;
	}

	public void refresh() {
		SearchApplicationListAdapterTablet adapter = null;
		for(ListAdapter adpt : adapterList) {
			if(adpt instanceof SearchApplicationListAdapterTablet) {
				adapter = (SearchApplicationListAdapterTablet) adpt;
				// Children with no type are skipped; notifyDataSetChanged then redraws the merged
				// list.
				if (adapter.getAdapterType()!= null)
				{
					adapter.updateLocalVersion();
				}
			}
		}
		notifyDataSetChanged();
	}

	public int getItemCount() {
		int maxitem=0;
		SearchApplicationListAdapterTablet adapter = null;
    	for(ListAdapter adpt : adapterList) {
    		if( adpt instanceof SearchApplicationListAdapterTablet ){
				adapter = (SearchApplicationListAdapterTablet) adpt;
				// Sums getArrayCount of the application children only.
				maxitem += adapter.getArrayCount();
    		}
    	}
        return maxitem;
    }
    @Override
    public int getCount() {
    	int adptCount=0;
    	for(ListAdapter adpt : adapterList) {
    		// Children that are not SearchApplicationListAdapterTablet add nothing to the count.
    		if( adpt instanceof SearchApplicationListAdapterTablet ){
    			adptCount += adpt.getCount();
    		}
    	}
    	if( 0 == adptCount ){
    		adptCount = 0;
    	}else{
    		adptCount = adptCount+0;
    	}
        return adptCount;
    }
    @Override
	public View getView(int adapterPosition, View v, ViewGroup parent) {
    	int adptCount=0;
		ApplicationListAdapterTablet adapter = null;

    	for(ListAdapter adpt : adapterList) {
    		adptCount = adpt.getCount();
				adapter = (ApplicationListAdapterTablet)adpt;
 				if (adapterPosition < adptCount) {
 					return adapter.getView(adapterPosition,v, parent);
 				}
    			adapterPosition -= adptCount;
    	}
    	return null;
    }
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for(ListAdapter adapter : adapterList) {
            count += adapter.getViewTypeCount();
        }
       // Never below 1, since ListView expects at least one view type.
       return Math.max(count,1);
    }
    @Override
    public int getItemViewType(int adapterPosition) {
        int type = 0;
        for (ListAdapter adapter : adapterList) {
        int count = adapter.getCount();
        if (adapterPosition < count) {
            // Each child's types are shifted by the type counts of the children before it: if the
            // first child has 2 types, type 0 of the second child becomes 2.
            return type+adapter.getItemViewType(adapterPosition);
        }
        adapterPosition -= count;
        type += adapter.getViewTypeCount();
    	}
		return -1;
	}
    @Override
    public boolean areAllItemsEnabled() {
        // Each position is asked through isEnabled instead of treating every row as enabled.
        return false;
    }
    @Override
	public boolean isEnabled(int adapterPosition) {
        for (ListAdapter adapter : adapterList) {
            int count = adapter.getCount();
            if (adapterPosition < count) {
                return adapter.isEnabled(adapterPosition);
            }
            adapterPosition -= count;
        }
       return false;
    }
	@Override
	public long getItemId(int adapterPosition) {
        for (ListAdapter adapter : adapterList) {
            int count = adapter.getCount();
            if (adapterPosition < count) {
                return adapter.getItemId(adapterPosition);
            }
            adapterPosition -= count;
        }
       // Positions past the last child return -1.
       return -1;
	}
}
