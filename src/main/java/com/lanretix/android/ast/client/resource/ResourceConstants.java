/*
 * Shared constants for the resource download: network limits, folder names relative to the app
 * files directory, base URLs, and the names and keys of the files involved.
 */
package com.lanretix.android.ast.client.resource;

final class ResourceConstants {
    /**
     * Both timeouts are 2000 and are passed with RETRY_COUNT to ResourceUtil.downloadUrl.
     */
    static final int CONNECT_TIMEOUT = 2000;
    static final int READ_TIMEOUT = 2 * 1000;
    static final int RETRY_COUNT = 3;

    enum ResourceResult {
        ERROR,
        SUCCESS
    }

    static final class AST_DIR {
        static final String ROOT = "ast";
        static final String RESOURCE_ROOT = ROOT + "/resource";
        static final String RESOURCE_DOWNLOAD = RESOURCE_ROOT + "/download";
        static final String RESOURCE_RESOURCES = RESOURCE_ROOT + "/resources";
        /**
         * Each path builds on the one above, so RESOURCE_STRING is
         * "ast/resource/resources/string".
         */
        static final String RESOURCE_STRING = RESOURCE_RESOURCES + "/string";
    }

    static final class URL {
        static final String BASE = "https://ast.connect.auone.jp/aCore/normal/ver_10/resources";
        static final String BASE_TEST = "https://test.ast.connect.auone.jp/aCore/normal/ver_10/resources";
        /**
         * Appended after the resource path, giving <path>/zip.
         */
        static final String ZIP = "zip";
    }

    static final class RESOURCE {
        static final class STRING_FILE {
            static final String SETTINGS = "settings.json";
            static final String SMS_FORMAT = "smsformat.json";
            static final String ERROR = "error.json";
        }

        static final class VERSION_FILE {
            static final String NAME = "version.json";
            static final String KEY_VERSION = "resource_version";
            static final String KEY_RESOURCE_PATH = "resource_path";
            /**
             * KEY_VERSION and KEY_PARENTS_LIST match the literals the server version task reads;
             * ResourceManager writes KEY_VERSION and KEY_RESOURCE_PATH to the local copy.
             */
            static final String KEY_PARENTS_LIST = "packages";
        }

        static final class ZIP_FILE {
            static final String PREFIX = "resources_";
            /**
             * A download name is PREFIX + version + EXT, e.g. version 7.1.0 gives
             * "resources_7.1.0.zip".
             */
            static final String EXT = ".zip";
        }
    }
}
