/*
 * Persists a single MarketAuthData record as two string entries, the auth value and its
 * next-update time, through KSLUtil. A new KSLUtil is built from the stored context on every call,
 * so initDatabase must set the context before any read, write or delete. save, insert and update
 * write the same two keys in the same order. selectMarketAuth rebuilds the record only when both
 * keys are present.
 */
package com.lanretix.market.database;

import android.content.Context;

import com.lanretix.market.data.MarketAuthData;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.util.KSLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MarketAuthDao {

    /**
     * Set only by initDatabase; it stays null until that is called.
     */
    private Context context;
    
    public MarketAuthDao() {
    }

    public void initDatabase(Context context) {
        this.context = context;
    }

    public void destroy() {
    }

    /**
     * Returns null if either key is absent, so a half-written record is treated as no record.
     */
    public MarketAuthData selectMarketAuth() throws FileNotFoundException, OutOfMemoryError, InsufficientStorageException, IOException{
        
        MarketAuthData marketAuthData = new MarketAuthData();
        KSLUtil kslUtil = new KSLUtil(context);
        String objectStr = null;
        
        objectStr = kslUtil.readToKsfHashMapSimple("KEY_MARKET_AUTH");
        if(objectStr == null) return null;
        marketAuthData.setMarketAuth(objectStr);
        
        objectStr = kslUtil.readToKsfHashMapSimple("KEY_MARKET_AUTH_UPDATE_INTERVAL");
        if(objectStr == null) return null;
        // The stored text is parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException here; for example, "1700000000000" becomes that long.
        marketAuthData.setNextUpdate(Long.valueOf(objectStr));

        return marketAuthData;
    }

    /**
     * The auth value is written before the interval; a null marketAuthData throws
     * NullPointerException before anything is written.
     */
    public void save(MarketAuthData marketAuthData) throws OutOfMemoryError, InsufficientStorageException, NullPointerException, IOException{
        KSLUtil kslUtil = new KSLUtil(context);
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH", marketAuthData.getMarketAuth());
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH_UPDATE_INTERVAL", String.valueOf(marketAuthData.getNextUpdate()));
    }

    /**
     * Same writes as save; inserting and updating are not distinguished in the key-value store.
     */
    public void insert(MarketAuthData marketAuthData) throws OutOfMemoryError, InsufficientStorageException, NullPointerException, IOException{
        KSLUtil kslUtil = new KSLUtil(context);
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH", marketAuthData.getMarketAuth());
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH_UPDATE_INTERVAL", String.valueOf(marketAuthData.getNextUpdate()));
    }

    /**
     * Identical to save and insert; it overwrites both keys.
     */
    public void update(MarketAuthData marketAuthData) throws OutOfMemoryError, InsufficientStorageException, NullPointerException, IOException{
        KSLUtil kslUtil = new KSLUtil(context);
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH", marketAuthData.getMarketAuth());
        
        kslUtil.writeToKsfHashMapSimple("KEY_MARKET_AUTH_UPDATE_INTERVAL", String.valueOf(marketAuthData.getNextUpdate()));
    }

    /**
     * Removes both keys, auth value first, so selectMarketAuth returns null afterwards.
     */
    public void deleteMarketAuth() throws FileNotFoundException, OutOfMemoryError, InsufficientStorageException, IOException {
        KSLUtil kslUtil = new KSLUtil(context);
        
        kslUtil.delete("KEY_MARKET_AUTH");
        
        kslUtil.delete("KEY_MARKET_AUTH_UPDATE_INTERVAL");
    }

}
