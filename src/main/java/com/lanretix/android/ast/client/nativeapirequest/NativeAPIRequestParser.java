package com.lanretix.android.ast.client.nativeapirequest;

import java.util.HashMap;
import java.util.Map;

public class NativeAPIRequestParser {
    private static final String SCHEME = "native://";
    private static final String SEPARATOR = "&";
    private static final int KEY = 0;
    private static final int VALUE = 1;

    public static Map<String, String> parse(String url) {
        if (!url.startsWith(SCHEME)) {
            return null;
        }

        Map<String, String> ret = new HashMap<>();

        String api = parseRequest(url);
        if (api != null) {
            ret.put("api", api);
        }

        String line = getParamsLine(url);
        if (!line.isEmpty()) {
            String[] params = line.split(SEPARATOR);

            if (params.length > 0) {
                for (String param : params) {
                    // The limit of 2 keeps any further '=' inside the value, so "u=a=b" maps u to
                    // "a=b".
                    String[] keyValue = param.split("=", 2);
                    if (keyValue.length == 2) {
                        ret.put(keyValue[KEY], keyValue[VALUE]);
                    } else if (keyValue.length == 1) {
                        ret.put(keyValue[KEY], "");
                    }
                }
            }
        }

        return ret;
    }

    private static String getParamsLine(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        int separatorIndex = url.indexOf("?");
        if (separatorIndex != -1) {
            return url.substring(separatorIndex + 1);
        } else {
            return "";
        }
    }

    private static String parseRequest(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        int separatorIndex = url.indexOf("?");
        if (separatorIndex != -1) {
            return url.substring(SCHEME.length(), separatorIndex);
        } else {
            return url.substring(SCHEME.length());
        }
    }
}
