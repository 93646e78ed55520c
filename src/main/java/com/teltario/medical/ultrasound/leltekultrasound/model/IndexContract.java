/*
 * Holds the SQLite table and column names for a patient-id table, plus the CREATE statement built
 * from them, so both share one spelling.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import android.provider.BaseColumns;

public final class IndexContract {
    public static final String TABLE_NAME = "patientIndex";

    public static abstract class IndexEntry implements BaseColumns {
        public static final String COL_PATIENT_ID = "patientId";
    }

    /**
     * Uses IF NOT EXISTS, so running it against an existing table does nothing.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    IndexEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    IndexEntry.COL_PATIENT_ID + " INTEGER" + ");";
}
