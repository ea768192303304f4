/*
 * ListView that shows a caller-supplied "load more" view as a footer only while the adapter holds
 * some items but fewer than max, and switches both that footer and an optional empty view between
 * a normal child and a loading child. Item counts always subtract the footer count so the footer
 * itself is never counted. setAdapter attaches a DataSetObserver that, whenever the item count
 * changes, re-evaluates whether the footer should be present and reapplies the current mode.
 * setMax and setLoadMoreView also trigger that re-evaluation, so set the adapter before them for
 * the footer to appear immediately.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanretix.market.util.KLog;

/**
 * 登録されていないときにMaxなら表示し、スクロールが最下端に達したときには表示しないリスト.
 *
 *
 */
public class LoadMoreListView extends ListView {

	private int max = 0;
	/**
	 * Item count seen at the previous data change; the observer acts only when the count differs
	 * from it.
	 */
	private int lastCount = 0;
	private View loadMoreView = null;
	private View defaultView = null;
	private View loadingView = null;
	private View emptyView = null;
	private View defaultEmptyView = null;
	private View loadingEmptyView = null;
	/**
	 * True while the normal children are shown, false while the loading children are shown; kept
	 * so later updates reapply the same mode.
	 */
	private boolean isDefaultMode = true;
	/**
	 * Tracks whether this class added the footer, so only a footer it added is removed.
	 */
	private boolean addedView = false;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// フッター分を除いたアイテム数が0より多くmax未満ならロードモアを表示する
	public boolean isVisibleLoadMore(){
		ListAdapter adapter = this.getAdapter();
		int count = 0;
		if (adapter != null) {
			// Footers are subtracted so the load-more footer does not keep itself visible; for
			// example, max 30 with 11 adapter rows and one footer gives 10, which shows the
			// footer.
			count = adapter.getCount() - this.getFooterViewsCount();
		}

		if(count > 0 && count < max){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Load more viewを設定.
	 *
	 * ロードモアビューはリスト内にフッター登録して利用する&フッター個数としてカウントするため、
	 * 異なるLoadMoreViewを設定する場合は一度前のビューを削除する
	 *
	 * @param view
	 * @param defalutViewId
	 * @param loadingViewId
	 */
	public void setLoadMoreView(View view, int defalutViewId, int loadingViewId){

		// The previous footer must be removed first because the footer count is subtracted from
		// every item count.
		if( loadMoreView != null ){
			//すでに異なるビューが登録されている場合は削除
			removeFooterView( loadMoreView);
			this.addedView = false;
			loadMoreView = null;
			defaultView = null;
			loadingView = null;
		}

		this.loadMoreView = view;
		// view must be non-null since its children are looked up immediately.
		this.defaultView = this.loadMoreView.findViewById(defalutViewId);
		this.loadingView = this.loadMoreView.findViewById(loadingViewId);


		// Applies the current visibility rule and mode to the new view right away.
		updateLoadMoreView();
		setMode( isDefaultMode);
	}

	/**
	 * EmptyView登録.
	 *
	 * 以前の登録は考慮しない点に注意
	 *
	 * @param view
	 * @param defaultViewId
	 * @param loadingViewId
	 */
	public void setEmptyView(View view, int defaultViewId, int loadingViewId){

		this.emptyView = view;
		// view must be non-null; the previous empty view is simply replaced without being
		// detached.
		this.defaultEmptyView = this.emptyView.findViewById(defaultViewId);
		this.loadingEmptyView = this.emptyView.findViewById(loadingViewId);

		this.setEmptyView(this.emptyView);

		setMode( isDefaultMode);
	}

    /**
     * 対象アイテムが表示されているかを判定.
     * @param idx
     */
    public boolean isVisibleItem(int idx){
        boolean ret = false;

        int firstIdx = getFirstVisiblePosition();
        int lastIdx = getLastVisiblePosition();

        //indexが範囲内か
        ret = (idx >= firstIdx && idx <= lastIdx);

        return ret;
    }
	
	private void updateLoadMoreView() {
		if( this.isVisibleLoadMore() ){

            // Does nothing if the footer was already added by this class.
            if( !addedView ){
                final ListAdapter adapter = this.getAdapter();

                // The footer is added only when the list has no footers at all.
                if( this.loadMoreView != null  && this.getFooterViewsCount() == 0 ){
                    this.addFooterView(loadMoreView);
                    addedView = true;
                }

                if (adapter != null) {
                    // MEMO:当クラスの観察者がLoadMoreListView#setAdapter()でセツトされてる時
                    //      addFooterView()あとでアダプタにListView#setAdapter()の再セットが必須
                    this.setAdapter(adapter);
                }
            }

		}else if(addedView){
            removeFooterView(loadMoreView);
            addedView = false;
		}
	}

    public void setMax( int max ){
        // Unchanged values skip the update, so repeated calls with the same max are cheap.
        if( this.max != max ){
            this.max = max;
            updateLoadMoreView();
        }
    }

    /**
     * フッターにローディング表示の表示を優先させる.
     * 実際に見えるかどうかは別途判断して
     */
	public void setLoadingMode(){
		setMode(false);
	}

    /**
     * フッターに通常のフッタービュー表示を優先させる.
     * 実際に見えるかどうかは別途判断して
     */
	public void setNormalMode(){
		setMode(true);
	}
	
	//
	//モード変更
	//
	private void setMode( boolean normal ){
		
		isDefaultMode = normal;
		
		// Defaults describe loading mode: normal child hidden, loading child shown; normal mode
		// swaps them.
		int normalVisible = View.GONE;
		int loadingVisible = View.VISIBLE;
		
		if( isDefaultMode ){
			KLog.d("LoadMoreListView", "######## Default");
			normalVisible = View.VISIBLE;
			loadingVisible = View.GONE;
		}else{
			KLog.d("LoadMoreListView", "######## Loading");
		}
		
		if( loadMoreView != null ){
			if( defaultView != null){
				defaultView.setVisibility(normalVisible);
			}
			if( loadingView != null){
				loadingView.setVisibility(loadingVisible);
			}
		}
		
		if( emptyView != null){
			final ListAdapter adapter = this.getAdapter();
			int count = 0;
			if (adapter != null) {
				count = adapter.getCount() - this.getFooterViewsCount();
			}	
			// The empty view appears only when no real items remain, and only then are its own
			// children switched to the current mode.
			if( count != 0 ){
				emptyView.setVisibility(View.GONE);	
			}else{
				emptyView.setVisibility(View.VISIBLE);
				
				if( defaultEmptyView != null){
					defaultEmptyView.setVisibility(normalVisible);
				}
				if( loadingEmptyView != null){
					loadingEmptyView.setVisibility(loadingVisible);
				}
			}
		}
	}
	
	/**
	 * アイテム数が変わったときにロードモア表示とモードを更新する
	 */
	private DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // getAdapter is non-null here because the observer is registered only on a non-null
            // adapter.
            final int count = getAdapter().getCount() - getFooterViewsCount();
            if (count != lastCount) {
                updateLoadMoreView();
                setMode(isDefaultMode);
            }

            // Updated on every notification, even when nothing changed, so the next comparison
            // uses the latest count.
            lastCount = count;
        }
    };
    
    @Override
    public void setAdapter(ListAdapter adapter) {
    	// The observer is moved from the previous adapter so an old adapter can no longer trigger
    	// updates.
    	ListAdapter ad = this.getAdapter();
    	if( ad != null ){
    		ad.unregisterDataSetObserver(observer);
    	}
        super.setAdapter(adapter);
        if( adapter != null ){
            adapter.registerDataSetObserver(observer);
        }
    }
}
// vim: tabstop=4 shiftwidth=4 expandtab softtabstop=4
