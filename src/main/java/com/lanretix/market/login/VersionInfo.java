/*
 * Response holding version-update flags, update details and consumer settings, filled by convert
 * from the parsed XML root.
 */
package com.lanretix.market.login;

import com.lanretix.market.api.Response;
import com.lanretix.market.xml.XRoot;

public class VersionInfo extends Response {
	public boolean must;
    public boolean need;
    public boolean license;
    public String version;
    public String updateUrl;
    public String market_consumer_key;
    public String market_consumer_secret;

    @Override
    protected void convert(final XRoot xml) {
        // Without a versionup element every field keeps its default value; a missing must or need
        // flag becomes false.
        if (xml.versionup == null) {
            return;
        }

        must = (xml.versionup.must != null ? xml.versionup.must : false);
        need = (xml.versionup.need != null ? xml.versionup.need : false);
        license = xml.versionup.license;
        version = xml.versionup.version;
        updateUrl = xml.versionup.url;
        market_consumer_key = xml.setting.market_consumer_key;
        market_consumer_secret = xml.setting.market_consumer_secret;
    }
}
