/*
 * Holds one auOne ID with its daily access time, stored as four characters HHmm and split into
 * hour and minute on demand.
 */
package com.lanretix.market.log;

public class LogUser {

	private String mAuOneId = "";
	private String mAccessTime = "";

	public void setAuOneId(String auOneId) {

		this.mAuOneId = auOneId;
	}

	public String getAuOneId() {

		return this.mAuOneId;
	}

	public void setAccessTime(String time) {

		this.mAccessTime = time;
	}

	public String getAccessTime() {

		return this.mAccessTime;
	}

	public int getAccessHour() {

		// Only a four-character time is parsed: "0930" gives hour 9 and minute 30. Null or any
		// other length gives -1, and non-digit characters make parseInt throw
		// NumberFormatException.
		if (this.mAccessTime == null || this.mAccessTime.length() != 4) {
			return -1;
		}

		return Integer.parseInt(this.mAccessTime.substring(0, 2));
	}

	public int getAccessMinute() {

		if (this.mAccessTime == null || this.mAccessTime.length() != 4) {
			return -1;
		}

		return Integer.parseInt(this.mAccessTime.substring(2, 4));
	}
}
