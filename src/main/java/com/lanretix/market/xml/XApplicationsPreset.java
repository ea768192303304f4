/*
 * Reuses the XApplications parsing for a preset_applications element and changes only the reported
 * name.
 */
package com.lanretix.market.xml;

public class XApplicationsPreset extends XApplications {
	private final static String TAG_SELF = "preset_applications";


	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
