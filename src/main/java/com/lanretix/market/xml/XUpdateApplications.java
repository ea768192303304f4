/*
 * Keeps all of XApplications' parsing unchanged and only reports update_applications as its own
 * tag name.
 */
package com.lanretix.market.xml;

public class XUpdateApplications extends XApplications {
    private static final String TAG_SELF                    = "update_applications";

    @Override
    public String getSelfName() {
        return TAG_SELF;
    }
}
