/*
 * Receives every requested cpid mapped to its access and secret token.
 */
package com.lanretix.market.auth.ast;

import java.util.Map;

interface IGetOtherTokensCallback {

    void onResult(Map<String, String[]> tokens);
}
