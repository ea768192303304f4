package com.lanretix.android.ast.ASTaCore;

/**
 * A class to wrap an encryption result.
 *
 */
public class aSTEncryptResult {
    private final aSTCoreResult result;
    private final byte[] encrypted;
    /**
     * Leaves the encrypted bytes null, so check getResult() before reading getEncrypted().
     */
    public aSTEncryptResult(aSTCoreResult result) {
        this(result, null);
    }
    public aSTEncryptResult(aSTCoreResult result, byte[] encrypted){
        this.result = result;
        this.encrypted = encrypted;
    }

    /**
     * @return an execution result.
     */
    public aSTCoreResult getResult() {
        return result;
    }
    /**
     * @return an encrypted string as a byte array.
     */
    public byte[] getEncrypted() {
        // Returns the stored array itself, so changes made by the caller alter this result.
        return encrypted;
    }
}
