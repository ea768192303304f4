/*
 * Downloads an image from the "url" parameter and returns it under "drawable", or under "bitmap"
 * when "bmp_option" is Boolean true.
 */
package com.lanretix.market.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetImage;
import com.lanretix.market.logic.telegram.TelegramService;

public class LogicGetImage extends LogicBase {

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_BITMAP = "bitmap";
	public static final String KEY_DRAWABLE = "drawable";
	public static final String KEY_BMP_OPTION = "bmp_option";

	private String url;
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		param.isSilentMode = true;
		TelegramService.ConnectionSet cs = null;
		Object tmp = param.get(KEY_BMP_OPTION);
		boolean bmp_option = false;
		// Any value that is not a Boolean, including a missing one, keeps the Drawable path.
		if (tmp instanceof Boolean) {
			bmp_option = (Boolean) tmp;
		}
		try {
			url = (String) param.get(KEY_URL);
			TelegramGetImage telegram = new TelegramGetImage(context, url);
			cs = telegramService.getInputStream(context, telegram);

			// With no stream, or when decoding returns null, neither image key is set, so callers
			// must handle an absent key.
			if(cs.getInputStream()!=null){
				if(!bmp_option){
					Drawable drawble = Drawable.createFromStream(cs.getInputStream(), url);
					if(drawble != null){
						param.put(KEY_DRAWABLE,drawble);
					}
				}else{
					Bitmap bmp = BitmapFactory.decodeStream(cs.getInputStream());
					if(bmp!=null){
						param.put(KEY_BITMAP,bmp);
					}
				}
			}
			cs.disconnect();
		} finally {
			// The finally block disconnects even when decoding throws.
			if (cs != null) {
				cs.disconnect();
			}
		}
		return param;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onPreExecuteLogic() {
	}
}
