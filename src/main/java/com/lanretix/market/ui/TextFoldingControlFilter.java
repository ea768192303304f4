package com.lanretix.market.ui;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * テキストフィルタ
 * EditTextにこのフィルタを追加すれば、該当EditTextで入力している文字が一画面に収まるように
 * 自動に折り返しを入れる。
 * 注意：左右マージンとか、アイコンがEditTextに表示される場合、うまく機能できないかもしれない。
 */
public class TextFoldingControlFilter implements InputFilter {
    private final TextView view;

    public TextFoldingControlFilter(TextView view) {
        this.view = view;
    }

    /**
     * Rebuilds the inserted text, putting a line break before any character that would push the
     * current line past the view's inner width. Text already in the field before the insertion
     * point on the same line is counted toward the current line's width.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        TextPaint paint = view.getPaint();
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int lineStart = dstart;
        while(lineStart > 0 && dest.charAt(lineStart - 1) != '\n') {
            lineStart--;
        }
        float lineOffset = Layout.getDesiredWidth(dest, lineStart, dstart, paint);
        int newLineSequence = start;
        for(int i = start; i < end; i++) {
            if(lineOffset + Layout.getDesiredWidth(source, newLineSequence, i + 1, paint) > width) {
                builder.append(source.subSequence(newLineSequence, i));
                builder.append("\n");
                newLineSequence = i;
                lineOffset = 0;
            } else {
                // An existing line break starts a new line, so measuring restarts from it.
                if(source.charAt(i) == '\n') {
                    builder.append(source.subSequence(newLineSequence, i));
                    newLineSequence = i;
                    lineOffset = 0;
                }
            }
        }
        // Example: with room for three characters, "abcd" becomes "abc\nd".
        if(newLineSequence < end) {
            builder.append(source.subSequence(newLineSequence, end));
        }
        return builder;
    }
}
