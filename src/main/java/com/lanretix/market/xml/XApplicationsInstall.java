/*
 * Reuses the XApplications parsing for an install_applications element and changes only the
 * reported name.
 */
package com.lanretix.market.xml;

public class XApplicationsInstall extends XApplications {
	private final static String TAG_SELF = "install_applications";


	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
