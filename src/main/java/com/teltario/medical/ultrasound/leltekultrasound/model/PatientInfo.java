package com.teltario.medical.ultrasound.leltekultrasound.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;
import com.teltario.medical.ultrasound.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes exams (patientInfo rows, as PatientModel) through SqliteHelper, and keeps the
 * exam in progress: its id is the one row of patientIndex and, in memory, CurrentPatientInfo.
 *
 * An exam starts the first time its record is asked for: getPatientInfo with the current id,
 * when no exam is in progress, creates a blank record stamped with the start date and time and
 * indexes it. End Exam (deletePatientIndex) clears the index, so the next request starts a new
 * exam.
 */
public class PatientInfo {

    private static final String TAG = "PatientInfo";

    /**
     * Serialises starting an exam, so that two callers cannot both find none in progress and
     * create two records.
     */
    private static final Object sExamLock = new Object();

    /**
     * One counter per mode code 1, 2, 3, 4, 5 and 100; the same value the upgrade gives the
     * instance column.
     */
    private static final String NEW_EXAM_INSTANCE = "0,0,0,0,0,0";

    private final SqliteHelper mSqliteHelper;

    public PatientInfo(Context context) {
        mSqliteHelper = SqliteHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Returns the exam with this id, or null if there is none. Asking for the current exam
     * (CurrentPatientInfo.getPatientId()) never gives null: with no record behind it, the exam in
     * progress is taken from patientIndex, or a new one is started, and that record is returned.
     * CurrentPatientInfo then holds its id.
     */
    public PatientModel getPatientInfo(long id) {
        PatientModel model = readPatientInfo(id);
        if (model == null && id == CurrentPatientInfo.getPatientId()) {
            model = readPatientInfo(openCurrentExam());
        }
        return model;
    }

    /**
     * Writes every column of the model to the row with this id; the model's own id is not used.
     * False when no row has this id.
     */
    public boolean updatePatientInfo(long id, PatientModel model) {
        return mSqliteHelper.updateData(toContentValues(model), id);
    }

    /**
     * Ends the exam in progress: removes its patientIndex row(s) and resets CurrentPatientInfo.
     * The patientInfo record stays. False when there was no row to remove.
     */
    public boolean deletePatientIndex() {
        List<Long> indexIds = new ArrayList<>();
        Cursor cursor = mSqliteHelper.selectAllIndex();
        try {
            while (cursor.moveToNext()) {
                indexIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(IndexContract.IndexEntry._ID)));
            }
        } finally {
            cursor.close();
        }

        boolean deleted = false;
        for (long indexId : indexIds) {
            if (mSqliteHelper.deleteIndex(indexId)) {
                deleted = true;
            }
        }
        CurrentPatientInfo.setPatientId(CurrentPatientInfo.NO_PATIENT);
        return deleted;
    }

    /**
     * Points CurrentPatientInfo at the exam in progress recorded in patientIndex and returns true.
     * Returns false when no exam is in progress; an index whose record no longer exists is removed
     * then. Starts no exam.
     */
    public boolean updateCurrentPatientIndex() {
        long patientId = CurrentPatientInfo.NO_PATIENT;
        Cursor cursor = mSqliteHelper.selectAllIndex();
        try {
            // Only one row is written per exam; should there be more, the newest one wins.
            if (cursor.moveToLast()) {
                patientId = cursor.getLong(cursor.getColumnIndexOrThrow(IndexContract.IndexEntry.COL_PATIENT_ID));
            }
        } finally {
            cursor.close();
        }

        if (patientId == CurrentPatientInfo.NO_PATIENT) {
            CurrentPatientInfo.setPatientId(CurrentPatientInfo.NO_PATIENT);
            return false;
        }
        if (readPatientInfo(patientId) == null) {
            Log.d(TAG, "patientIndex points to missing exam " + patientId);
            deletePatientIndex();
            return false;
        }
        CurrentPatientInfo.setPatientId(patientId);
        return true;
    }

    /**
     * Returns the id of the exam in progress, starting one if there is none: a blank record with
     * the start date, time and epoch milliseconds, plus its patientIndex row.
     */
    private long openCurrentExam() {
        synchronized (sExamLock) {
            if (updateCurrentPatientIndex()) {
                return CurrentPatientInfo.getPatientId();
            }

            long patientId = mSqliteHelper.insertInto(newExamValues(System.currentTimeMillis()));
            ContentValues index = new ContentValues();
            index.put(IndexContract.IndexEntry.COL_PATIENT_ID, patientId);
            mSqliteHelper.insertIntoIndex(index);
            CurrentPatientInfo.setPatientId(patientId);
            return patientId;
        }
    }

    /**
     * The record of a new exam: date and time hold just the exam-start entry (the formats the
     * image entries use), duration 0 marks it in progress. sex starts as "Male", the column's
     * default and the sex spinner's first item, so DICOM export always has a letter to take.
     */
    private static ContentValues newExamValues(long startTime) {
        Date start = new Date(startTime);
        PatientModel model = new PatientModel();
        model.set_date(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(start));
        model.set_time(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(start));
        model.set_startTime(startTime);
        model.set_duration(0);
        model.set_sex(AppConstant.MALE);
        model.set_instance(NEW_EXAM_INSTANCE);
        return toContentValues(model);
    }

    /**
     * Reads the row with this id, or null if there is none.
     */
    private PatientModel readPatientInfo(long id) {
        if (id == CurrentPatientInfo.NO_PATIENT) {
            return null;
        }
        Cursor cursor = mSqliteHelper.selectData(id);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /** A NULL value reads as null, which the model's setters keep as "". */
    private static String getText(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long getNumber(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static PatientModel fromCursor(Cursor cursor) {
        PatientModel model = new PatientModel();
        model.set_patientId(getNumber(cursor, "_id"));
        model.set_MRN(getText(cursor, "MRN"));
        model.set_firstName(getText(cursor, "firstName"));
        model.set_lastName(getText(cursor, "lastName"));
        model.set_middleName(getText(cursor, "middleName"));
        model.set_birthday(getText(cursor, "birthday"));
        model.set_sex(getText(cursor, "sex"));
        model.set_performedBy(getText(cursor, "performedBy"));
        model.set_date(getText(cursor, "date"));
        model.set_time(getText(cursor, "time"));
        model.set_duration(getNumber(cursor, "duration"));
        model.set_startTime(getNumber(cursor, "startTime"));
        model.set_imagePath(getText(cursor, "imagePath"));
        model.set_measureData(getText(cursor, "measureData"));
        model.set_ellipseData(getText(cursor, "ellipseData"));
        model.set_polygonData(getText(cursor, "polygonData"));
        model.set_bladderLeftData(getText(cursor, "bladderLeftData"));
        model.set_bladderRightData(getText(cursor, "bladderRightData"));
        model.set_bladderVolumeData(getText(cursor, "bladderVolumeData"));
        model.set_MVerticalMeasureData(getText(cursor, "MVerticalMeasureData"));
        model.set_pixelSpacing(getText(cursor, "pixelSpacing"));
        model.set_rowsNum(getText(cursor, "rowsNum"));
        model.set_columnsNum(getText(cursor, "columnsNum"));
        model.set_ssid(getText(cursor, "ssid"));
        model.set_frameTime(getText(cursor, "frameTime"));
        model.set_series(getText(cursor, "series"));
        model.set_pwInfoPath(getText(cursor, "pwInfoPath"));
        model.set_reviewReEditImagePath(getText(cursor, "reviewReEditImagePath"));
        model.set_reviewReEditInfoPath(getText(cursor, "reviewReEditInfoPath"));
        model.set_instance(getText(cursor, "instance"));
        model.set_accessionNumber(getText(cursor, "accessionNumber"));
        model.set_stationName(getText(cursor, "stationName"));
        model.set_institutionName(getText(cursor, "institutionName"));
        model.set_scheduledStationName(getText(cursor, "scheduledStationName"));
        model.set_referring_physician_name(getText(cursor, "referringPhysician"));
        model.set_referring_record(getText(cursor, "referringRecord"));
        model.set_indication(getText(cursor, "indication"));
        model.set_study_description(getText(cursor, "studyDescription"));
        model.set_full_name(getText(cursor, "fullName"));
        model.set_study_instance_uid(getText(cursor, "studyInstanceUID"));
        model.set_study_id(getText(cursor, "studyID"));
        model.set_specific_character_set(getText(cursor, "specificCharacterSet"));
        return model;
    }

    /**
     * Every patientInfo column but _id, so an insert leaves no column NULL (the upgrade code reads
     * them as strings).
     */
    private static ContentValues toContentValues(PatientModel model) {
        ContentValues cv = new ContentValues();
        cv.put("MRN", model.get_MRN());
        cv.put("firstName", model.get_firstName());
        cv.put("lastName", model.get_lastName());
        cv.put("middleName", model.get_middleName());
        cv.put("birthday", model.get_birthday());
        cv.put("sex", model.get_sex());
        cv.put("performedBy", model.get_performedBy());
        cv.put("date", model.get_date());
        cv.put("time", model.get_time());
        cv.put("duration", model.get_duration());
        cv.put("startTime", model.get_startTime());
        cv.put("imagePath", model.get_imagePath());
        cv.put("measureData", model.get_measureData());
        cv.put("ellipseData", model.get_ellipseData());
        cv.put("polygonData", model.get_polygonData());
        cv.put("bladderLeftData", model.get_bladderLeftData());
        cv.put("bladderRightData", model.get_bladderRightData());
        cv.put("bladderVolumeData", model.get_bladderVolumeData());
        cv.put("MVerticalMeasureData", model.get_MVerticalMeasureData());
        cv.put("pixelSpacing", model.get_pixelSpacing());
        cv.put("rowsNum", model.get_rowsNum());
        cv.put("columnsNum", model.get_columnsNum());
        cv.put("ssid", model.get_ssid());
        cv.put("frameTime", model.get_frameTime());
        cv.put("series", model.get_series());
        cv.put("pwInfoPath", model.get_pwInfoPath());
        cv.put("reviewReEditImagePath", model.get_reviewReEditImagePath());
        cv.put("reviewReEditInfoPath", model.get_reviewReEditInfoPath());
        cv.put("instance", model.get_instance());
        cv.put("accessionNumber", model.get_accessionNumber());
        cv.put("stationName", model.get_stationName());
        cv.put("institutionName", model.get_institutionName());
        cv.put("scheduledStationName", model.get_scheduledStationName());
        cv.put("referringPhysician", model.get_referring_physician_name());
        cv.put("referringRecord", model.get_referring_record());
        cv.put("indication", model.get_indication());
        cv.put("studyDescription", model.get_study_description());
        cv.put("fullName", model.get_full_name());
        cv.put("studyInstanceUID", model.get_study_instance_uid());
        cv.put("studyID", model.get_study_id());
        cv.put("specificCharacterSet", model.get_specific_character_set());
        return cv;
    }
}
