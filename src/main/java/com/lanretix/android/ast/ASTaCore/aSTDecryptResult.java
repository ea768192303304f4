package com.lanretix.android.ast.ASTaCore;

/**
 * A class to wrap a decryption result.
 *
 */
public class aSTDecryptResult {
    private final aSTCoreResult result;
    private final String decrypted;

    /**
     * Leaves the decrypted text null, so check getResult() before reading getDecrypted().
     */
    public aSTDecryptResult(aSTCoreResult result) {
        this(result, null);
    }

    public aSTDecryptResult(aSTCoreResult result, String decrypted) {
        this.result = result;
        this.decrypted = decrypted;
    }

    /**
     * @return an execution result.
     */
    public aSTCoreResult getResult() {
        return result;
    }
    /**
     * @return a decrypted string.
     */
    public String getDecrypted() {
        return decrypted;
    }
}
