/*
 * Shows an end-of-service notice whose message holds a tappable link to a fixed URL, plus an OK
 * button that closes the dialog and reports a finish event. The message is assembled from three
 * string resources, and only the middle part is clickable.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;

/**
 * DialogServiceEnd.java<br>
 * out-of-service時に表示させるダイアログ
 */
public class DialogServiceEnd extends DialogBase implements DialogInterface.OnClickListener {
	
	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(final Activity activity, DialogParameter param,
			AlertDialog.Builder ad) {
		
		this.param = param;

		ad.setTitle(activity.getString(R.string.dig_title_service_end));

		// サービス終了メッセージを作成する（リンク部分はブラウザで開く）
		View layout = LayoutInflater.from(activity).inflate(R.layout.dlg_service_end, null);
		TextView serviceEndTextView = (TextView)layout.findViewById(R.id.service_end_text_view);
		String msgPre = activity.getString(R.string.dig_message_service_end_pre);
		String msgLink = activity.getString(R.string.dig_message_service_end_link);
		String msgSuf = activity.getString(R.string.dig_message_service_end_suf);
		// Declared final so the ClickableSpan below can capture it.
		final String url = activity.getString(R.string.service_end_url);
		
		// The span range comes from the lengths of the first two parts, so a 10-character prefix
		// and a 5-character link give offsets 10 to 15. The suffix is appended afterwards, and
		// because the span is EXCLUSIVE_EXCLUSIVE it does not grow to cover the suffix.
		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(msgPre);
		span.append(msgLink);
		span.setSpan(
				new ClickableSpan() {
					
					@Override
					public void onClick(View view) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// NO_HISTORY keeps the opened viewer out of the activity history once the
						// user leaves it, and NEW_TASK starts it in a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}	// onClick
				},
				msgPre.length(), msgPre.length() + msgLink.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append(msgSuf);
		serviceEndTextView.setText(span);
		// The link is given the normal text color, so it does not stand out by color.
		serviceEndTextView.setLinkTextColor(serviceEndTextView.getCurrentTextColor());
		// LinkMovementMethod routes taps to the ClickableSpan; without it the link does not react.
		serviceEndTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		ad.setView(layout);

		// OKボタン
		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);
	}	// showingDialog
	
	/*
	 * (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialogInf, int which) {
		dialogInf.dismiss();
		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
	}	// onClick
}
