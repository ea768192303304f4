package com.lanretix.market.data;

/**
 * 決済サービス情報 (GetLinkAppList の pay_service 1件).
 */
public class PayServiceInfo {
	private String creator;
	private String serviceName;
	private String url;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
