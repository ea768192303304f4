/*
 * Creates and versions the local cache database appCache.db through SQLiteOpenHelper. onCreate
 * builds four app-list tables with identical columns, for free and paid ranking and recommended
 * lists, plus a noOfApps table keyed by appType. Any version change handled by onUpgrade drops all
 * five tables and rebuilds them, so cached rows do not survive an upgrade.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * DB Name and Ver
     */
    private static final String DATABASE_NAME = "appCache.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs the next time the
     * database is opened. Lowering it makes the default onDowngrade throw, since this class does
     * not override it.
     */
    private static final int SCHEMA_VERSION = 2;

    /**
    *   Constructor
    */
    public SQLiteHelper(Context context) {
        // Passing null as the factory uses the default cursor factory.
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Runs when the database file does not exist yet, and again from onUpgrade. AUTOINCREMENT
     * keeps rowNo from reusing numbers. Because appId is UNIQUE, a plain insert of an existing
     * appId fails with a constraint error unless a conflict strategy such as replace is chosen.
     * Every column except iconImage is TEXT, so values such as price or feedbackTotal compare as
     * strings; for example, '10' sorts before '9'. noOfApps holds at most one row per appType.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ランキングアプリDBスキーマ
        db.execSQL("CREATE TABLE appInfoRankingFree ("
                + "rowNo INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appId TEXT UNIQUE, "
                + "appName TEXT, "
                + "pkgName TEXT, "
                + "appVersionCode TEXT, "
                + "appVersion TEXT, "
                + "downloadFlg TEXT, "
                + "priceType TEXT, "
                + "price TEXT, "
                + "pacAccountFlg TEXT, "
                + "delivery_type TEXT, "
                + "feedbackAverage TEXT, "
                + "feedbackTotal TEXT, "
                + "shoulder TEXT, "
                + "creator TEXT, "
                + "provide_form TEXT, "
                + "toolOption TEXT, "
                + "iconUrl TEXT, "
                + "iconImage BLOB, "
                + "kddiCertified TEXT);");

        // レコメンドアプリDBスキーマ
        db.execSQL("CREATE TABLE appInfoRecomendedFree ("
                + "rowNo INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appId TEXT UNIQUE, "
                + "appName TEXT, "
                + "pkgName TEXT, "
                + "appVersionCode TEXT, "
                + "appVersion TEXT, "
                + "downloadFlg TEXT, "
                + "priceType TEXT, "
                + "price TEXT, "
                + "pacAccountFlg TEXT, "
                + "delivery_type TEXT, "
                + "feedbackAverage TEXT, "
                + "feedbackTotal TEXT, "
                + "shoulder TEXT, "
                + "creator TEXT, "
                + "provide_form TEXT, "
                + "toolOption TEXT, "
                + "iconUrl TEXT, "
                + "iconImage BLOB, "
                + "kddiCertified TEXT);");

        // 有料ランキングアプリDBスキーマ
        db.execSQL("CREATE TABLE appInfoRankingPaid ("
                + "rowNo INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appId TEXT UNIQUE, "
                + "appName TEXT, "
                + "pkgName TEXT, "
                + "appVersionCode TEXT, "
                + "appVersion TEXT, "
                + "downloadFlg TEXT, "
                + "priceType TEXT, "
                + "price TEXT, "
                + "pacAccountFlg TEXT, "
                + "delivery_type TEXT, "
                + "feedbackAverage TEXT, "
                + "feedbackTotal TEXT, "
                + "shoulder TEXT, "
                + "creator TEXT, "
                + "provide_form TEXT, "
                + "toolOption TEXT, "
                + "iconUrl TEXT, "
                + "iconImage BLOB, "
                + "kddiCertified TEXT);");

        // 有料レコメンドアプリDBスキーマ
        db.execSQL("CREATE TABLE appInfoRecomendedPaid ("
                + "rowNo INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appId TEXT UNIQUE, "
                + "appName TEXT, "
                + "pkgName TEXT, "
                + "appVersionCode TEXT, "
                + "appVersion TEXT, "
                + "downloadFlg TEXT, "
                + "priceType TEXT, "
                + "price TEXT, "
                + "pacAccountFlg TEXT, "
                + "delivery_type TEXT, "
                + "feedbackAverage TEXT, "
                + "feedbackTotal TEXT, "
                + "shoulder TEXT, "
                + "creator TEXT, "
                + "provide_form TEXT, "
                + "toolOption TEXT, "
                + "iconUrl TEXT, "
                + "iconImage BLOB, "
                + "kddiCertified TEXT);");

        // アプリ件数DBスキーマ
        db.execSQL("CREATE TABLE noOfApps (appType TEXT PRIMARY KEY, page TEXT, total TEXT);");
    }

    /**
     * oldVersion and newVersion are not consulted, so every upgrade takes the same path. DROP
     * TABLE IF EXISTS keeps a missing table from failing the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS appInfoRankingFree");
        db.execSQL("DROP TABLE IF EXISTS appInfoRecomendedFree");
        db.execSQL("DROP TABLE IF EXISTS appInfoRankingPaid");
        db.execSQL("DROP TABLE IF EXISTS appInfoRecomendedPaid");
        db.execSQL("DROP TABLE IF EXISTS noOfApps");
        // The tables must be dropped first, because onCreate's CREATE TABLE statements have no IF
        // NOT EXISTS and would fail on existing tables.
        onCreate(db);
    }

}
