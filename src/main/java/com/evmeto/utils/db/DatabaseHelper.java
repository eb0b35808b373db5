/*
 * Opens the database file, creating the reply table on first open and dropping then re-creating it
 * when the version rises; getCachedApiDao looks the table's DAO up once and reuses it afterwards.
 */
package com.evmeto.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database that holds the cached API replies.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "evmeto.db";
    /**
     * Raising this number makes onUpgrade drop and re-create the table, discarding every cached
     * reply.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<CachedApi, Integer> cachedApiDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // onCreate cannot throw SQLException, so a failure is rethrown unchecked and opening
            // the database fails.
            TableUtils.createTable(connectionSource, CachedApi.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a missing table does not stop the re-create that
            // follows.
            TableUtils.dropTable(connectionSource, CachedApi.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(db, connectionSource);
    }

    public Dao<CachedApi, Integer> getCachedApiDao() throws SQLException {
        if (cachedApiDao == null) {
            cachedApiDao = getDao(CachedApi.class);
        }
        return cachedApiDao;
    }
}
