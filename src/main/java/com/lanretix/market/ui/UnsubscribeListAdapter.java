/*
 * Binds a list of UnsubscribeData entries to rows that show an icon, a product name and a provider
 * name, reusing recycled row views when given. getView chooses how the icon slot looks from what
 * each entry holds. Every row reports itself as disabled, so the list does not treat items as
 * selectable.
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
import com.lanretix.market.data.UnsubscribeData;

import java.util.List;

/**
 * カスタムリスト
 * 解約リスト用のアダプタ
 */
public class UnsubscribeListAdapter extends ArrayAdapter<UnsubscribeData>{

    /**
     * LayoutInflater
     */
    private LayoutInflater inflater = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param unsubscribeData UnsubscribeDataクラスのリスト
     */
    public UnsubscribeListAdapter(Context context, List<UnsubscribeData> unsubscribeData) {
        // The row layout is also passed to ArrayAdapter, although getView inflates rows itself.
        super(context, R.layout.unsubscribe_list_item, unsubscribeData);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;

        if (listItemView == null) {
            // Inflated without a parent, and only when no recycled view is supplied.
            listItemView = inflater.inflate(R.layout.unsubscribe_list_item, null);
        }

        UnsubscribeData data = getItem(position);
        
        // For a null entry the row is returned unchanged, so a recycled row keeps its previous
        // content.
        if(data != null){
            //ImageView
            ImageView image = (ImageView) listItemView.findViewById(R.id.unsubscribelist_ImageView);
            //TextView 商品名
            TextView textView = (TextView) listItemView.findViewById(R.id.unsubscribelist_TextView);
            //TextView プロバイダ名
            TextView providerTextView = (TextView) listItemView.findViewById(R.id.unsubscribe_provider_TV);

            // Three cases: a present icon is shown; an image URL alone gives a hidden placeholder
            // that still takes up space (INVISIBLE); neither collapses the slot (GONE).
            if(data.getIcon() != null){
                image.setImageDrawable( data.getIcon() );
                if (data.getIcon() != null) {
                    // Clears the callback the ImageView set on the drawable, so the drawable no
                    // longer points back to this view.
                    data.getIcon().setCallback(null);
                }
                image.setVisibility(View.VISIBLE);
            }
            else if(data.getImageUrl() != null && !"".equals(data.getImageUrl())){
                // 画像URLのみの場合は仮の画像を設定して非表示にする
                image.setImageResource(android.R.drawable.ic_menu_agenda);
                if (image.getDrawable() != null) {
                    image.getDrawable().setCallback(null);
                }
                image.setVisibility(View.INVISIBLE);
            }
            else {
                image.setVisibility(View.GONE);
            }

            textView.setText( data.getName() );
            providerTextView.setText( data.getProvider() );

        }
        return listItemView;
    }

    /**
     * リストアイテムを選択できるかどうかを設定します。
     */
    @Override
    public boolean isEnabled(int position) {
        // Returns false for every position, so no row can be clicked or selected.
        return false;
    }

}
