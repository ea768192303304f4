/*
 * Activity that finishes itself as soon as it is created and shows nothing.
 */
package com.lanretix.android.ast.client.login;

import android.app.Activity;
import android.os.Bundle;

public class BackToChildActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 起動されたら直ちに終了する
		finish();
	}
}
