/*
 * OrmLite helper for the app's database file, opened on the running MainApplication. getInstance
 * hands out one shared helper and builds a new one when the application object differs from the
 * one it was opened on. onCreate creates the four model tables the first time the file is opened.
 * The DAO classes go through queryFirst to look up single rows by one column.
 */
package com.dalvotix.ormlite;

import android.database.sqlite.SQLiteDatabase;

import com.dalvotix.MainApplication;
import com.dalvotix.ormlite.model.Accompaniment;
import com.dalvotix.ormlite.model.LocalRecord;
import com.dalvotix.ormlite.model.User;
import com.dalvotix.ormlite.model.WorkDownload;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database, opened on the running MainApplication.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "singplus.db";

    /**
     * onUpgrade does nothing, so raising this number alone changes no table.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    /**
     * Kept only so getInstance can compare it with the current application.
     */
    private final MainApplication application;

    private DatabaseHelper(MainApplication application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        this.application = application;
    }

    /**
     * A new application (a restart) gets a new helper, never one opened on an earlier one.
     */
    public static synchronized DatabaseHelper getInstance() {
        // The method is synchronized, so two threads calling at once share one helper instead of
        // building two.
        if (instance == null || instance.application != MainApplication.getInstance()) {
            instance = new DatabaseHelper(MainApplication.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Accompaniment.class);
            TableUtils.createTable(connectionSource, LocalRecord.class);
            TableUtils.createTable(connectionSource, WorkDownload.class);
            TableUtils.createTable(connectionSource, User.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so a failed create is rethrown
            // unchecked and the open fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The first row whose column equals value (bound as a parameter), or null.
     */
    public <T> T queryFirst(Class<T> clazz, String column, String value) {
        try {
            // With no ordering, "first" is whichever matching row the database returns first.
            // Example: queryFirst(User.class, "id", "u9") gives that user, or null when none is
            // stored.
            return getDao(clazz).queryBuilder().where().eq(column, new SelectArg(value)).queryForFirst();
        } catch (SQLException e) {
            // An error is printed and reported as null, the same result as no match, so callers
            // cannot tell the two apart.
            e.printStackTrace();
            return null;
        }
    }
}
