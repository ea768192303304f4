/*
 * ArrayAdapter that appends one extra row, a caller-supplied "load more" view, after the real
 * items whenever some items are loaded but fewer than maxCount. isVisibleLoadMore decides whether
 * that row exists, and getCount, getItem and getView all consult it so the extra position maps to
 * the load-more view. Ordinary rows are inflated from the constructor's layout and filled by the
 * subclass through setViewInfo. For example, with maxCount 50 and 20 items the list reports 21
 * rows and position 20 is the load-more view; with 0 or 50 items it reports exactly the item
 * count.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;

/**
 * 末尾にMoreVIEWがくっついたAdapter.
 *
 *
 */
public abstract class LoadMoreArrayAdapter<T>  extends ArrayAdapter<T> {
	
	/**
	 * Used to inflate resourceId for ordinary rows in getView.
	 */
	private LayoutInflater inflater = null;
    private int resourceId = 0;
	private View loadMoreView = null;
	/**
	 * Upper bound the loaded item count is compared against; while it stays 0, no count passes the
	 * check, so the extra row is never shown.
	 */
	private int maxCount = 0;
	/**
	 * When true, getCount stops adding the extra row, but getItem and getView still apply
	 * isVisibleLoadMore by itself.
	 */
	private boolean mNoMoreVisibility = false;

	public LoadMoreArrayAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.resourceId = resourceId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public LoadMoreArrayAdapter(Context context, int resourceId, int textViewResourceId) {
		super(context, resourceId, textViewResourceId);
		this.resourceId = resourceId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setLoadMoreView(View view){
		this.loadMoreView = view;
	}
	
	public View getLoadMoreView(){
		return loadMoreView;
	}

	public boolean isVisibleLoadMore(){
		
		int count = super.getCount();

		// Needs a view to show, at least one real item, and fewer items than the maximum; counts
		// use super.getCount so the extra row is never counted.
		if( this.loadMoreView != null && count > 0 && count < maxCount){
			return true;
		}else{
			return false;
		}
	}
	
	public void setMaxCount( int max){
		maxCount = max;
	}
	
	public int getMaxCount(){
		return maxCount;
	}
    
    public final int getLoadMoreViewIndex(){
        if( this.isVisibleLoadMore() ){
            return this.getArrayCount();
        }else{
            // -99 is returned when no load-more row exists.
            return -99;
        }
    }
	
	@Override
	public int getCount() {
        int count = super.getCount();

        // Adds exactly one position for the load-more view, unless setNoMoreVisibility(true)
        // suppresses it.
        return ((mNoMoreVisibility ? false : isVisibleLoadMore()) ? count + 1 : count);
	}
    
    public int getArrayCount(){
    	return super.getCount();
    }
	
	@Override
	public T getItem(int position) {
		//ロードモア表示時は末尾表示処理のときだけヌルを返す
		if( !this.isVisibleLoadMore() || position < super.getCount()){
			return super.getItem(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		
		try {
			//ロードモア表示時は末尾表示処理のときだけ確保ビューを返す
			if( this.isVisibleLoadMore() && position >= this.getArrayCount() ){
				return this.loadMoreView;
			}
			// A recycled load-more view is not reused as an item row, since binding item data into
			// it would also change the footer; a fresh row is inflated instead.
			if(convertView == null || convertView == this.loadMoreView ) {				
				//convertViewが無いときは作る
				ret = inflater.inflate(this.resourceId, parent, false);
			}else{
				ret = convertView;
			}
            
			// Position is below the real item count here, so getItem returns a real element.
			this.setViewInfo( position, ret, getItem(position) );
			
		}catch(Throwable e){
            // Any failure while inflating or binding shows an error dialog carrying the exception
            // under "KEY_EXCEPTION".
            final DialogParameter param = new DialogParameter();
            param.put("KEY_EXCEPTION", e);
            DialogManager.getInstance().showDialog(DialogType.ERROR, null, param);
            if( ret == null ){
                // If inflation itself failed, a blank View is returned so the list never receives
                // null.
                ret = new View(getContext());
            }
		}
		
		return ret;
	}
	
	public void setNoMoreVisibility(boolean visibility){
		this.mNoMoreVisibility = visibility;
	}

    /**
     * 個別のView設定処理.
     *
     * @param position
     * @param targetView
     * @param item
     */
    public abstract void setViewInfo(int position, View targetView, T item);


}
// vim: tabstop=4 shiftwidth=4 expandtab softtabstop=4
