package com.lanretix.market.alml.service;

import java.io.Serializable;

/**
 * レシート情報モデル
 * 保持するステータスコード200の場合のレシートの中身を保持する
 */
public class ItemReceipt implements Serializable {

	/**
	 * レシート情報が有効かどうか
	 */
	private boolean
	mHasReceiptInfo = false;

	/**
	 * レシート情報が有効かどうかを設定する
	 */
	public void setReceiptInfo(boolean hasInfo){
		mHasReceiptInfo = hasInfo;
	}

	/**
	 * レシート情報が有効かどうかを返す
	 */
	public boolean hasReceiptInfo(){
		return mHasReceiptInfo;
	}

	/**
	 * アイテムフラグ Instanceは「1」を表した文字列
	 */
	public static final String TYPE_INSTANCE = "1";

	/**
	 * アイテムフラグ Instanceは「1」を表した数値
	 */
	public static final int TYPE_INT_INSTANCE = 1;

	/**
	 * アイテムフラグ Permanentは「2」を表した文字列
	 */
	public static final String TYPE_PERMANENT = "2";

	/**
	 * アイテムフラグ Permanentは「2」を表した数値
	 */
	public static final int TYPE_INT_PERMANENT = 2;

	/**
	 * アイテムフラグ Subscriptionは「3」を表した文字列
	 */
	public static final String TYPE_SUBSCRIPTION = "3";

	/**
	 * アイテムフラグ Subscriptionは「3」を表した数値
	 */
	public static final int TYPE_INT_SUBSCRIPTION = 3;

	/** serialVersionUID */
	private static final long serialVersionUID = -6696015746797324495L;

	/** アイテムID */
	private String itemId;

	/** アイテム名 */
	private String itemName;

	/** アイテムフラグ（1 Instance, 2 Permanent, 3 Subscription） */
	private String itemFlg;

	/** 価格 */
	private String price;

	/** 消費税 */
	private String amount;

	/** 累計個数 */
	private String validityCount;

	/** 累計日数 */
	private String validityTerm;

	/** 失効日 */
	private String expireDate;

	/** 購入順序 */
	private String payInfoNo;

	/** 使用数 */
	private String usedCount;

	/** 購入日 */
	private String payDate;

	/** 発行日 */
	private String issueDate;

	/** 購入処理識別ID */
	private String issueId;

	/** 商品識別ID */
	private String commodityId;

	/** 購入サマリー */
	private String summary;

	/**
	 * 文字列empty判定
	 * @param value
	 * @return null or value
	 */
	public String checkBlank(String value){
		// Only null and "" become null. " " is kept as is. So getters never return an empty
		// string.
		if(value == null || value.length() == 0) return null;
		return value;
	}

	/**
	 * @return itemId
	 */
	public String getItemId() {
		return itemId;
	}
	/**
	 * @param itemId セットする itemId
	 */
	public void setItemId(String itemId) {
		this.itemId = checkBlank(itemId);
	}
	/**
	 * @return itemName
	 */
	public String getItemName() {
		return itemName;
	}
	/**
	 * @param itemName セットする itemName
	 */
	public void setItemName(String itemName) {
		this.itemName = checkBlank(itemName);
	}
	/**
	 * @return itemFlg
	 */
	public String getItemFlg() {
		return itemFlg;
	}
	/**
	 * @param itemFlg セットする itemFlg
	 */
	public void setItemFlg(String itemFlg) {
		this.itemFlg = checkBlank(itemFlg);
	}
	/**
	 * @return price
	 */
	public String getPrice() {
		return price;
	}
	/**
	 * @param price セットする price
	 */
	public void setPrice(String price) {
		this.price = checkBlank(price);
	}
	/**
	 * @return amount
	 */
	public String getAmount() {
		return amount;
	}
	/**
	 * @param amount セットする amount
	 */
	public void setAmount(String amount) {
		this.amount = checkBlank(amount);
	}
	/**
	 * @return validityCount
	 */
	public int getValidityCountInt() {
		int ret = 0;
		try{
			// Integer.parseInt(null) throws NumberFormatException, so a missing value returns 0,
			// the same as a real zero. A non-numeric value such as "1.5" or an out-of-int-range
			// value also returns 0, while "12" returns 12.
			ret = Integer.parseInt(validityCount);
		}catch(NumberFormatException e){}
		return ret;
	}
	/**
	 * @param validityCount セットする validityCount
	 */
	public void setValidityCount(String validityCount) {
		this.validityCount = checkBlank(validityCount);
	}
	/**
	 * @return validityTerm
	 */
	public int getValidityTermInt() {
		int ret = 0;
		try{
			ret = Integer.parseInt(validityTerm);
		}catch(NumberFormatException e){}
		return ret;
	}
	/**
	 * @param validityTerm セットする validityTerm
	 */
	public void setValidityTerm(String validityTerm) {
		this.validityTerm = checkBlank(validityTerm);
	}
	/**
	 * @return expireDate
	 */
	public int getExpireDateInt() {
		int ret = 0;
		try{
			// Only an all-digit value within int range parses. Any other form returns 0.
			ret = Integer.parseInt(expireDate);
		}catch(NumberFormatException e){}
		return ret;
	}
	/**
	 * @param expireDate セットする expireDate
	 */
	public void setExpireDate(String expireDate) {
		this.expireDate = checkBlank(expireDate);
	}
	/**
	 * @return payInfoNo
	 */
	public String getPayInfoNo() {
		return payInfoNo;
	}
	/**
	 * @param payInfoNo セットする payInfoNo
	 */
	public void setPayInfoNo(String payInfoNo) {
		this.payInfoNo = checkBlank(payInfoNo);
	}
	/**
	 * @return usedCount
	 */
	public int getUsedCountInt() {
		int ret = 0;
		try{
			ret = Integer.parseInt(usedCount);
		}catch(NumberFormatException e){}
		return ret;
	}
	/**
	 * @param usedCount セットする usedCount
	 */
	public void setUsedCount(String usedCount) {
		this.usedCount = checkBlank(usedCount);
	}
	/**
	 * @return payDate
	 */
	public String getPayDate() {
		return payDate;
	}
	/**
	 * @param payDate セットする payDate
	 */
	public void setPayDate(String payDate) {
		this.payDate = checkBlank(payDate);
	}
	/**
	 * @return issueDate
	 */
	public String getIssueDate() {
		return issueDate;
	}
	/**
	 * @param issueDate セットする issueDate
	 */
	public void setIssueDate(String issueDate) {
		this.issueDate = checkBlank(issueDate);
	}
	/**
	 * @return issueId
	 */
	public String getIssueId() {
		return issueId;
	}
	/**
	 * @param issueId セットする issueId
	 */
	public void setIssueId(String issueId) {
		this.issueId = checkBlank(issueId);
	}

	/**
	 * 商品IDの取得
	 */
	public String getCommodityId() {
		return commodityId;
	}

	/**
	 * 商品IDの設定
	 * @param commodityId 商品ID
	 */
	public void setCommodityId(String commodityId) {
		this.commodityId = checkBlank(commodityId);
	}

	/**
	 * 購入時サマリの取得
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * 購入時サマリの設定
	 * @param summary 購入時サマリ
	 */
	public void setSummary(String summary) {
		this.summary = checkBlank(summary);
	}
}
