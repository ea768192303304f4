package com.lanretix.android.ast.ASTaCore;

import android.content.Context;

/**
 * A class to wrap aSTLibrary.Info.
 */
public class aSTCoreInfo {
    private aSTLibrary library;
    private aSTLibrary.Info info;

    /**
     * Fails fast. A library that did not load throws CANT_LOAD_LIBRARY, and one that loaded but
     * did not initialize throws SECURITY_EXCEPTION2.
     */
    public aSTCoreInfo(Context context) throws aSTCoreException{
        library = aSTLibrary.getInstance(context);
        // Load is checked before initialization so that the two failures report distinct codes.
        if(!library.isLoaded()) throw new aSTCoreException(aSTCoreResult.CANT_LOAD_LIBRARY.getCode(), aSTCoreResult.CANT_LOAD_LIBRARY.getDescription());
        if(!library.isInitializeSuccess()) throw new aSTCoreException(aSTCoreResult.SECURITY_EXCEPTION2.getCode(), aSTCoreResult.SECURITY_EXCEPTION2.getDescription());
        // Info is fetched once, after both checks pass. The getters below read fields of this
        // object and never query the library again.
        this.info = library.getInfo();
    }

    /**
     * Returns the version of aSTaCore.
     * @return version of aSTaCore.
     */
    public int getVersion() {
        return info.version;
    }

    /**
     * Returns the KSL version of aSTaCore.
     * @return KSL version of aSTaCore.
     */
    public int getKslVersion() {
        return info.kslVersion;
    }

    /**
     * Returns a build information of aSTaCore.
     * @return build information of aSTaCore.
     */
    public String getBuildInfo() {
        return info.libraryInfo;
    }

    /**
     * Returns a build mode of aSTaCore.
     * @return build mode of aSTaCore.
     */
    public String getBuildMode() {
        return info.buildMode;
    }

    /**
     * Returns a bind information of aSTaCore.
     * @return bind information of aSTaCore.
     */
    public String getBindInfo() {
        return info.bindInfo;
    }

    /**
     * Returns a binding architecture list of aSTaCore.
     * @return binding architecture list of aSTaCore.
     */
    public String getArchitectures() {
        return info.architectures;
    }

    /**
     * Returns a current binding architecture of aSTaCore.
     * @return current binding architecture of aSTaCore.
     */
    public String getCurrentArchitecture() {
        return info.currentArchitecture;
    }

    /**
     * Return the library information indicated by <code>key</code>.
     * @param key the key to be determine which information is returned.
     * @return the library information, or null if the key is invalid.
     */
    public String getLibInfo(String key){
        // IllegalArgumentException from getCPKey becomes a null return. Any other exception
        // reaches the caller.
        try {
            return library.getCPKey(key);
        }catch (IllegalArgumentException ex){
            return null;
        }
    }
}
