package com.lanretix.market.backupapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public class SigPerm {
	/**
	 * 省略されているものを展開して厳密にチェックします。
	 * (boolean ok = test("hogehoge.sigperm", "5510 C6E6A 0315C1E 98A6 CF926 43DEF E212DD 25475 9D65 6C46 1FEC6 1AEF9 7C886");
	 * @param correctHash ":"の代わりに" "を使ってください。
	 */
	static public boolean test(Context ctx, String sigPermName, String correctHash) {
		// Spaces in the expected hash are removed before comparing. A null from hash(), as for an
		// unknown permission, never matches.
		if (correctHash == null) return false;
		
		return correctHash.replaceAll(" ", "").equals(hash(ctx, sigPermName));
	}

	/**
	 * 権限を定義しているパッケージの証明書ハッシュ
	 * hexバイナリ大文字
	 * @return 8AB5E86 7FB32CEA D6C3067B BAFFE48F 98... 
	 */
	static public String hash(Context ctx, String sigPermName) {
		if (sigPermName == null) {
			return null;
		}
		try {
			// Looks up the package that declares the permission, so the certificate checked
			// belongs to the definer, not to this caller.
			PermissionInfo pi = ctx.getPackageManager().getPermissionInfo(sigPermName, PackageManager.GET_META_DATA);
			return PkgCert.hash(ctx, pi.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

}
