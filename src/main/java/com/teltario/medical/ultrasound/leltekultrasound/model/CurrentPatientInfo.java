package com.teltario.medical.ultrasound.leltekultrasound.model;

/**
 * The patientInfo _id of the exam in progress, kept in memory for the whole process. Its stored
 * counterpart is the patientIndex table; only PatientInfo moves it, together with that table, so
 * the two stay in step. A new process starts at NO_PATIENT until PatientInfo reads the index.
 */
public class CurrentPatientInfo {

    /**
     * No exam in progress. patientInfo ids start at 1, so 0 never names a row.
     */
    static final long NO_PATIENT = 0;

    // volatile: read on worker threads too (screen recording, export)
    private static volatile long sPatientId = NO_PATIENT;

    public static long getPatientId() {
        return sPatientId;
    }

    static void setPatientId(long patientId) {
        sPatientId = patientId;
    }
}
