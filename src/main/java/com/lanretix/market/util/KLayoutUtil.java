package com.lanretix.market.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Utilities class for layout  
 */
public class KLayoutUtil {
    
    /**
     * Recycle view and set callback of drawable to null to avoid memory leak. <br>
     * @param _view_group view that need recycle.
     */
    public static void cleanUpContentView(ViewGroup _view_group) {
        for(int i = 0; i < _view_group.getChildCount(); i++) {
            if( _view_group.getChildAt(i) instanceof ViewGroup ){
                Drawable _bg = _view_group.getChildAt(i).getBackground();
                if (null != _view_group.getChildAt(i).getBackground()) _bg.setCallback(null);
                cleanUpContentView((ViewGroup)_view_group.getChildAt(i));
            }else if(_view_group.getChildAt(i) instanceof View){
                Drawable _bg = _view_group.getChildAt(i).getBackground();
                if( null != _bg) {
                    _bg.setCallback(null);
                }
            }
        }
        if( _view_group.getChildCount() > 0) {
            _view_group.removeAllViewsInLayout();
        }
    }
}
