/*
 * Singleton error-message table built on the shared loader: it registers two bundled asset names
 * and points the downloaded override at the error file, and callers run init with a Context to
 * load them.
 */
package com.lanretix.android.ast.client.resource;

import android.content.Context;

public class ErrorStrings extends BaseStrings {
    private static final String DEFAULT_FILE_PATH = "com.lanretix.android.ast.error.json";
    private static final String DEFAULT_ALML_FILE_PATH = "com.lanretix.android.ast.alml.error.json";
    private static ErrorStrings ownInstance = new ErrorStrings();

    static {
        mJsonDefaultFilePath.add(DEFAULT_FILE_PATH);
        mJsonDefaultFilePath.add(DEFAULT_ALML_FILE_PATH);
    }

    private ErrorStrings() {
    }

    public void init(Context context) {
        updateParameters(context);
    }

    public static synchronized ErrorStrings getInstance() {
        return ownInstance;
    }

    @Override
    void setJsonResourceFilePath(String filesDir) {
        // E.g. filesDir "/data/files" gives
        // "/data/files/ast/resource/resources/string/error.json".
        mJsonResourceFilePath = filesDir + "/" + ResourceConstants.AST_DIR.RESOURCE_STRING + "/" + ResourceConstants.RESOURCE.STRING_FILE.ERROR;
    }
}
