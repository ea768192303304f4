/*
 * TextView that, when its layout width is wrap_content, sizes itself after each draw to the text's
 * natural width, capped at the parent's width minus padding. It keeps the last text given to
 * setText and returns it from getText and length, and onLayout sets it again on each layout pass
 * so it runs again through the InputFilter each constructor installs.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextViewの拡張クラス。
 * 改行・折り返しの処理を自動にするためのクラス。
 * @brief   改行・折り返し.
 */
public class FoldControlTextView extends AppCompatTextView {


	// 元の文字列
	private CharSequence mOrgText;
	/**
	 * Buffer type from the last setText, reused by onLayout.
	 */
	private BufferType mOrgBufferType;
	/**
	 * Counts requestLayout calls from measureWidth; at most 2 in a row unless the width changes,
	 * which resets it, so the draw and layout cycle ends.
	 */
	private int requestLayoutCount = 0;
	private final int MAX_REQUEST_LAYOUT_LOOP = 2;
	/**
	 * Set once wrap_content is seen and never cleared, because the width this class writes
	 * replaces wrap_content.
	 */
	private boolean variableWidth = false;

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 */
	public FoldControlTextView(Context context) {
		super(context);
		setFilters(new InputFilter[] { new TextFoldingControlFilter(this) });
	}

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public FoldControlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilters(new InputFilter[] { new TextFoldingControlFilter(this) });
	}

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルトスタイル
	 */
	public FoldControlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFilters(new InputFilter[] { new TextFoldingControlFilter(this) });
	}

	/**
	 * Each layout pass reapplies the saved text, which runs it through the filters again.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// 元の文字列を再設定する
		setText(mOrgText, mOrgBufferType);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width is adjusted after drawing, so a change shows on the next pass started by
		// requestLayout.
		measureWidth();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/** TextViewに設定されたテキストの幅を求める.
	 * Layout.getDesiredWidth(Text, paint);　で求めた幅が、表示エリアの幅より短い場合、TextViewの幅をテキストサイズからとった値に合わせる。
	 */
	private void measureWidth() {
		
		// Read before any change; comparing it later tells whether this pass altered the width.
		final int initWidth = getLayoutParams().width;
		if (initWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			this.variableWidth = true;
		}
		
		if (this.variableWidth == true) {
			TextPaint tp = this.getPaint(); 
			ViewGroup parent = (ViewGroup)this.getParent();
			// 表示エリアの幅
			int maxWidth = parent.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
			// 実際の文字列のサイズ
			int textWidth = (int)Layout.getDesiredWidth(this.getText().toString(),0,this.getText().toString().length(),tp);
			// Example: a 1000 px parent with 20 px padding each side gives maxWidth 960; 1200 px
			// of text sets width 1000, 300 px of text sets 340.
			if (textWidth > maxWidth) {
				getLayoutParams().width = maxWidth+this.getCompoundPaddingLeft()+this.getCompoundPaddingRight();
			} else {
				getLayoutParams().width = textWidth+this.getCompoundPaddingLeft()+this.getCompoundPaddingRight();
			}
			
			// 幅が変更された場合は1行表示、変更されない場合は行数制限なしとする。
			if (initWidth  != getLayoutParams().width) {
				// A changed width switches to one line and restarts the count; an unchanged one
				// allows any number of lines.
				this.setMaxLines(1);
				this.requestLayoutCount = 0;
			} else {
				this.setMaxLines(Integer.MAX_VALUE);
			}
			
			if (this.requestLayoutCount < MAX_REQUEST_LAYOUT_LOOP) {
				// 幅が更新できれば、さらに高さを再計算するために再描画処理を行う
				this.requestLayoutCount++;
				// Another layout lets the height be recomputed for the new width and line limit.
				this.requestLayout();
			}

		}
	}
	
	
	/**
	 * 元の文字列格納.
	 * @param text テキスト
	 * @param type バッファタイプ
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Saved before the filters run, so getText and length return the text as passed in, not
		// the filtered text shown.
		mOrgText = text;
		mOrgBufferType = type;
		super.setText(text, type);
	}

	/**
	 * 文字列取得.
	 */
	@Override
	public CharSequence getText() {
		return mOrgText;
	}

	/**
	 * 文字列数取得.
	 */
	@Override
	public int length() {
		return mOrgText.length();
	}
}
