/*
 * Holds one result code, 521, and its user message as constants; instances carry no state.
 */
package com.lanretix.market.xml;

public class XResultDownloadServer
{

	// const
	public static final int RESULT_CODE_EXPIRED_URL = 521;
	public static final String MESSAGE_EXPIRED_URL = "ダウンロードURLの有効期限が切れました。ダウンロードをはじめからやり直してください。";

	public XResultDownloadServer()
	{
	}
}
