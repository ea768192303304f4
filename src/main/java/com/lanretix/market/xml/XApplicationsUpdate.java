/*
 * Reuses the XApplications parsing for an update_applications element and changes only the
 * reported name.
 */
package com.lanretix.market.xml;

public class XApplicationsUpdate extends XApplications {
	private final static String TAG_SELF = "update_applications";


	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
