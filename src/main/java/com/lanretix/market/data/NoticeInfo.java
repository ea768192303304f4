package com.lanretix.market.data;

/**
 * お知らせ情報 (GetNoticeInfo の notice 1件). Two notices are equal when their IDs are equal.
 */
public class NoticeInfo {
	private String noticeId;
	private String noticeTitle;
	private String noticeContents;

	public String getNoticeid() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public String getNoticeContents() {
		return noticeContents;
	}

	public void setNoticeContents(String noticeContents) {
		this.noticeContents = noticeContents;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NoticeInfo)) {
			return false;
		}
		String id = ((NoticeInfo) o).noticeId;
		return noticeId == null ? id == null : noticeId.equals(id);
	}

	@Override
	public int hashCode() {
		return noticeId == null ? 0 : noticeId.hashCode();
	}
}
