/*
 * Joins several ListAdapters into one list in the order they were added. A list position is
 * resolved by walking adapterList and subtracting each child's count until the position falls
 * inside one child, which then answers for getItem, getView, isEnabled and getItemId. Label
 * children made by addLabel hold one view each, and SearchApplicationListAdapter children hold
 * application rows that can be found by LogicType. getCount includes the labels only when there is
 * at least one application row, so a search with no results shows nothing. View types are offset
 * per child so that types from different children do not collide.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.logic.LogicType;

import java.util.ArrayList;

public class SearchMargeAdapter extends ApplicationListAdapter  {
	private Context mContext = null;
	/**
	 * Child adapters in display order; every position lookup walks this list from the start.
	 */
	protected ArrayList<ListAdapter> 		adapterList = new ArrayList<ListAdapter>();

	public SearchMargeAdapter(Context context) {
		super(context);
		mContext = context;
	}

    @Override
    public void setViewInfo(int adapterPosition,View v, ApplicationInfo appInfo ){
    	int adptCount=0;
		ApplicationListAdapter adapter = null;

		for(ListAdapter adpt : adapterList) {
    		// Only application children take part, so here the position counts application rows
    		// and excludes labels: with children of 3 and 4 rows, position 5 becomes 5 - 3 = 2 in
    		// the second.
    		if( adpt instanceof SearchApplicationListAdapter ){
				adapter = (ApplicationListAdapter)adpt;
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

    /**
     * Wraps one view in a one-item SearchHeaderAdapter and adds it as the next child.
     */
    public void addLabel(View v) {
		ArrayList<View> viewArray = new ArrayList<View>(1);
		viewArray.add(v);

		ListAdapter  list_adapter = new SearchHeaderAdapter(viewArray,mContext);
    	addAdapter(list_adapter);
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
    		// With a 1-row label then 3 application rows, position 2 becomes 2 - 1 = 1, the second
    		// application row. Past the end it returns null.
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
			if( adpt instanceof SearchApplicationListAdapter ) {
				// Returns the first application child whose type matches; later ones with the same
				// type are never returned.
				if( type == ((SearchApplicationListAdapter) adpt).getAdapterType( ) ){
					item = adpt;
					return item;
				}
			}
		}
		return null;
	}

	public void refresh() {
		SearchApplicationListAdapter adapter = null;
		for(ListAdapter adpt : adapterList) {
			if(adpt instanceof SearchApplicationListAdapter) {
				adapter = (SearchApplicationListAdapter) adpt;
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
		SearchApplicationListAdapter adapter = null;
    	for(ListAdapter adpt : adapterList) {
    		if( adpt instanceof SearchApplicationListAdapter ){
				adapter = (SearchApplicationListAdapter) adpt;
				// Sums getArrayCount of the application children; labels are not counted.
				maxitem += adapter.getArrayCount();
    		}
    	}
        return maxitem;
    }
    @Override
    public int getCount() {
    	int adptCount=0;
    	int headerCount=0;
    	for(ListAdapter adpt : adapterList) {
    		if( adpt instanceof SearchHeaderAdapter ){
    			headerCount += adpt.getCount();
    		} else if( adpt instanceof SearchApplicationListAdapter ){
    			adptCount += adpt.getCount();
    		}
    	}
    	// アプリが1件もない場合はラベルも表示しない
    	if( 0 == adptCount ){
    		adptCount = 0;
    	}else{
    		adptCount = adptCount+headerCount;
    	}
        return adptCount;
    }
    @Override
	public View getView(int adapterPosition, View v, ViewGroup parent) {
    	int adptCount=0;
		ApplicationListAdapter adapter = null;

    	for(ListAdapter adpt : adapterList) {
    		adptCount = adpt.getCount();
				adapter = (ApplicationListAdapter)adpt;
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
        // Some positions may be disabled, for example label rows, so isEnabled is asked for each
        // position.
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
