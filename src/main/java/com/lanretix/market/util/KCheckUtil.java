/*
 * Device checks used elsewhere in the app: whether internal storage can hold a file while keeping
 * a server-supplied reserve free, and whether the device counts as a smartphone. isSmartPhone
 * first looks for "Mobile" in the default WebView user agent and, failing that, treats a screen
 * narrower or shorter than 600 dp as a phone. When the context, window manager or user agent is
 * unavailable, the checks answer smartphone.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebSettings;

import com.lanretix.market.data.SaveData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KCheckUtil {
    private static final String TAG = "KValication";

    /**
     * テンポラリファイルをBINARYにコピー可能なのかデータ容量でチェックする。
     *
     * @param tempfileSize テンポラリファイルのファイルサイズ(KB)
     * @return true：保存可、false：フルの為、保存不可
     */
    public static boolean checkEnoughSaveBinarySpace(Context ctx, double tempfileSize) {
        StatFs fs = new StatFs(ctx.getFilesDir().getPath());
        // limitFreeSpace is multiplied by 1024 to be compared in KB; free space is bytes divided
        // by 1024. Example: limit 10 gives 10240 KB; 50000 KB free with a 30000 KB file leaves
        // 20000, which is greater, so true. Equality returns false.
        double libLimitSize = SaveData.getInstance().limitFreeSpace * 1024.0;
        // 空容量を取得
        double freeFileSize = (double)fs.getBlockSize() * (double)fs.getAvailableBlocks() / 1024.0;
        KLog.i(TAG, "サーバから取得した空き容量制限値=>(" + libLimitSize + "KB)");
        KLog.i(TAG, "端末の空き容量=>(" + freeFileSize + "KB)");
        KLog.i(TAG, "tempファイルのサイズ=>(" + tempfileSize + "KB)");
        boolean isOk = freeFileSize - tempfileSize > libLimitSize ? true : false;
        KLog.i(TAG, "結果=>(" + isOk + ")");
        return isOk;
    }

    /**
     * スマートフォンかどうかの判定を行う.
     *
     * @return true or false
     */
    public static boolean isSmartPhone(Context pContext) {
        // UAがモバイル用ならスマートフォンとみなす
        if (isMobileUa(pContext)) {
            return true;
        }
        if (checkOverSmallResolution(pContext)) {
            // 画面解像度が小さい場合はスマートフォンとみなす
            return true;
        } else {
            return false;
        }
    }

    /**
     * Non-final statics; both thresholds are in dp, not pixels.
     */
    private static int MIN_HEIGHT_DP = 600;
    private static int MIN_WIDTH_DP = 600;

    /**
     * 画面解像度がMIN_HEIGHT_DPまたはMIN_WIDTH_DPより小さいかどうかの判定を返す.
     *
     * @param pContext コンテキスト.
     * @return true：画面の高さか幅がMIN_HEIGHT_DP、MIN_WIDTH_DPよりも小さい場合、
     *         false：それ以外
     */
    private static boolean checkOverSmallResolution(Context pContext) {
        WindowManager wm = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the device is assumed small.
        if (wm == null)
            return true;
        float dpHeight = 0.0f;
        float dpWidth = 0.0f;

        //Android12以降と以前のバージョンで処理を切り分け
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            // Android12以降
            // 画面サイズとステータスバーやノッチの占有領域を含めたウインドウサイズを、dpで取得.
            WindowMetrics currentMetrics = wm.getCurrentWindowMetrics();
            // On API 31+ the window bounds include system bars and cutouts and follow the current
            // window, not necessarily the full display.
            int screenHeight = currentMetrics.getBounds().height();
            int screenWidth = currentMetrics.getBounds().width();
            // heightとwidthをdpに変換
            dpHeight = screenHeight / pContext.getResources().getDisplayMetrics().density;
            dpWidth = screenWidth / pContext.getResources().getDisplayMetrics().density;
            KLog.d(TAG, "ScreenHeight:" + screenHeight + " ScreenWidth:" + screenWidth);
        } else {
            // Android11以前
            // 画面サイズを、dpで取得.
            DisplayMetrics meg = new DisplayMetrics();
            ApiDifferencesUtil.getDefaultDisplay(pContext, wm).getRealMetrics(meg);
            // Example: 1080x2400 px at density 2.75 gives about 392.7 x 872.7 dp; width under 600
            // makes it a phone. 1600x2560 at density 2.0 gives 800 x 1280 dp, so false.
            dpHeight = meg.heightPixels / meg.density;
            dpWidth = meg.widthPixels / meg.density;
            KLog.d(TAG, "heightPixels:" + meg.heightPixels + " widthPixels:" + meg.widthPixels);
        }
        KLog.d(TAG, "dpHeight:" + dpHeight + " dpWidth:" + dpWidth);

        // MIN_HEIGHT_DPとMIN_WIDTH_DPよりも小さい場合にtrue
        return (MIN_HEIGHT_DP > dpHeight || MIN_WIDTH_DP > dpWidth);
    }

    /**
     * 端末のUAからモバイルUAかどうかの判定を行う.
     *
     * @param ctx コンテキスト
     * @return モバイルUAの場合は true、それ以外は false
     */
    private static boolean isMobileUa(Context ctx) {
        if (ctx == null)
            return true;
        // 端末のUAを取得
        String userAgent = WebSettings.getDefaultUserAgent(ctx);
        // A missing user agent falls back to true, i.e. smartphone.
        if (TextUtils.isEmpty(userAgent))
            return true;
        // UAに「Mobile」が含まれているかの判定
        Pattern regex = Pattern.compile("Mobile", Pattern.CASE_INSENSITIVE);
        Matcher regexMatcher = regex.matcher(userAgent);
        // find() matches "Mobile" anywhere in the string, in any letter case.
        return regexMatcher.find();
    }
}
