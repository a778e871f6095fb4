/*
 * Room database over sample.db, with one process-wide instance built on the first getInstance
 * call. The instance and its DAO both use double-checked locking on volatile fields: the instance
 * locks the class and the DAO locks the database object. Each is therefore built only once, even
 * when several first calls run concurrently.
 */
package com.oplus.datamap.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.sample2.SampleInfo;
import db.sampleinfo.SampleInfoDao;
import db.sampleinfo.SampleInfoDaoImpl;

/**
 * The sampled data. Its DAO is the hand-kept SampleInfoDaoImpl, made once per database.
 */
@Database(entities = {SampleInfo.class}, version = 1, exportSchema = false)
public abstract class SampleDatabase extends RoomDatabase {
    private static volatile SampleDatabase instance;

    private volatile SampleInfoDao sampleDao;

    public static SampleDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SampleDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton doesn't keep the caller's
                    // activity or service alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(), SampleDatabase.class, "sample.db")
                            .build();
                }
            }
        }
        return instance;
    }

    public SampleInfoDao getSampleDao() {
        if (sampleDao == null) {
            synchronized (this) {
                if (sampleDao == null) {
                    sampleDao = new SampleInfoDaoImpl(this);
                }
            }
        }
        return sampleDao;
    }
}
