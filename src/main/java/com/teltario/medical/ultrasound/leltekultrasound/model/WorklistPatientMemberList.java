/*
 * Holds one scheduled worklist record as plain values: a numeric ID plus eighteen text fields.
 * These cover the patient, the physicians, the accession and study identifiers, the scheduled
 * station, and the start and end of the procedure step. The constructor takes every value at once,
 * in the same order as the fields are declared, and each value has its own getter and setter.
 * Nothing is parsed or checked, so dates, times and the character set stay exactly as the caller's
 * strings, null included. Any code holding the object can change any value later.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

public class WorklistPatientMemberList {


    /**
     * The only numeric field; it is reached through getId and setId rather than a getID spelling.
     */
    private int ID;
    private String PatientID;
    private String PatientSex;
    private String PatientName;
    /**
     * Kept as a string in whatever format the caller supplies; no date conversion happens here.
     */
    private String PatientBirthDate;
    private String ScheduledPerformingPhysicianName;
    private String ReferringPhysicianName;
    private String ReferringRecord;
    private String AccessionNumber;
    private String Indication;
    private String StudyDescription;
    private String ScheduledStationName;
    /**
     * Date and time are held in separate strings, so a caller needing the full start or end moment
     * must pair each date field with its matching time field.
     */
    private String ScheduledProcedureStepStartDate;
    private String ScheduledProcedureStepEndDate;
    private String ScheduledProcedureStepStartTime;
    private String ScheduledProcedureStepEndTime;
    private String StudyInstanceUID;
    private String StudyID;
    /**
     * Only stored; nothing in this class uses it to interpret the other strings.
     */
    private String SpecificCharacterSet;



    /**
     * Eighteen String parameters follow the int, so swapping two of them still compiles but
     * silently puts values into the wrong fields. Keep every call site in exactly this order. Any
     * string argument may be null.
     */
    public WorklistPatientMemberList(int Id,
                                     String PatientID,
                                     String PatientSex,
                                     String PatientName,
                                     String PatientBirthDate,
                                     String ScheduledPerformingPhysicianName,
                                     String ReferringPhysicianName,
                                     String ReferringRecord,
                                     String AccessionNumber,
                                     String Indication,
                                     String StudyDescription,
                                     String ScheduledStationName,
                                     String ScheduledProcedureStepStartDate,
                                     String ScheduledProcedureStepEndDate,
                                     String ScheduledProcedureStepStartTime,
                                     String ScheduledProcedureStepEndTime,
                                     String StudyInstanceUID,
                                     String StudyID,
                                     String SpecificCharacterSet) {
        // Each field takes the parameter of the same name, one to one, with no trimming or
        // validation.
        this.ID = Id;
        this.PatientID =PatientID;
        this.PatientSex =PatientSex;
        this.PatientName =PatientName;
        this.PatientBirthDate =PatientBirthDate;
        this.ScheduledPerformingPhysicianName =ScheduledPerformingPhysicianName;
        this.ReferringPhysicianName =ReferringPhysicianName;
        this.ReferringRecord =ReferringRecord;
        this.AccessionNumber =AccessionNumber;
        this.Indication =Indication;
        this.StudyDescription =StudyDescription;
        this.ScheduledStationName =ScheduledStationName;
        this.ScheduledProcedureStepStartDate =ScheduledProcedureStepStartDate;
        this.ScheduledProcedureStepEndDate =ScheduledProcedureStepEndDate;
        this.ScheduledProcedureStepStartTime =ScheduledProcedureStepStartTime;
        this.ScheduledProcedureStepEndTime =ScheduledProcedureStepEndTime;
        this.StudyInstanceUID =StudyInstanceUID;
        this.StudyID =StudyID;
        this.SpecificCharacterSet =SpecificCharacterSet;

    }


    /**
     * Returns the value given to the constructor or to the most recent setId call.
     */
    public int getId() {
        return ID;
    }

    /**
     * Replaces the ID with no range or uniqueness check, so two records can end up sharing one ID.
     */
    public void setId(int Id) {
        this.ID = Id;
    }


    /**
     * Returns the stored reference as is, which is null if null was passed in.
     */
    public String getPatientID() {
        return PatientID;
    }

    public void setPatientID(String PatientID) {
        this.PatientID = PatientID;
    }


    public String getPatientSex() {
        return PatientSex;
    }

    public void setPatientSex(String PatientSex) {
        this.PatientSex = PatientSex;
    }


    public String getPatientName() {
        return PatientName;
    }

    /**
     * Overwrites the name with no format check; callers reading it see only the latest value.
     */
    public void setPatientName(String PatientName) {
        this.PatientName = PatientName;
    }


    public String getPatientBirthDate() {
        return PatientBirthDate;
    }

    public void setPatientBirthDate(String PatientBirthDate) {
        this.PatientBirthDate = PatientBirthDate;
    }



    public String getScheduledPerformingPhysicianName() {
        return ScheduledPerformingPhysicianName;
    }

    public void setScheduledPerformingPhysicianName(String ScheduledPerformingPhysicianName) {
        this.ScheduledPerformingPhysicianName = ScheduledPerformingPhysicianName;
    }


    public String getReferringPhysicianName() {
        return ReferringPhysicianName;
    }

    public void setReferringPhysicianName(String ReferringPhysicianName) {
        this.ReferringPhysicianName = ReferringPhysicianName;
    }

    public String getReferringRecord() {
        return ReferringRecord;
    }

    public void setReferringRecord(String ReferringRecord) {
        this.ReferringRecord = ReferringRecord;
    }

    public String getAccessionNumber() {
        return AccessionNumber;
    }

    public void setAccessionNumber(String AccessionNumber) {
        this.AccessionNumber = AccessionNumber;
    }

    public String getIndication() {
        return Indication;
    }

    public void setIndication(String Indication) {
        this.Indication = Indication;
    }

    public String getStudyDescription() {
        return StudyDescription;
    }

    public void setStudyDescription(String StudyDescription) {
        this.StudyDescription = StudyDescription;
    }

    public String getScheduledStationName() {
        return ScheduledStationName;
    }

    public void setScheduledStationName(String ScheduledStationName) {
        this.ScheduledStationName = ScheduledStationName;
    }


    public String getScheduledProcedureStepStartDate() {
        return ScheduledProcedureStepStartDate;
    }

    public void setScheduledProcedureStepStartDate(String ScheduledProcedureStepStartDate) {
        this.ScheduledProcedureStepStartDate = ScheduledProcedureStepStartDate;
    }

    public String getScheduledProcedureStepEndDate() {
        return ScheduledProcedureStepEndDate;
    }

    public void setScheduledProcedureStepEndDate(String ScheduledProcedureStepEndDate) {
        this.ScheduledProcedureStepEndDate = ScheduledProcedureStepEndDate;
    }

    public String getScheduledProcedureStepStartTime() {
        return ScheduledProcedureStepStartTime;
    }

    public void setScheduledProcedureStepStartTime(String ScheduledProcedureStepStartTime) {
        this.ScheduledProcedureStepStartTime = ScheduledProcedureStepStartTime;
    }

    public String getScheduledProcedureStepEndTime() {
        return ScheduledProcedureStepEndTime;
    }

    public void setScheduledProcedureStepEndTime(String ScheduledProcedureStepEndTime) {
        this.ScheduledProcedureStepEndTime = ScheduledProcedureStepEndTime;
    }


    /**
     * Returned exactly as stored, with no check that it is a well-formed identifier.
     */
    public String getStudyInstanceUID() {
        return StudyInstanceUID;
    }

    public void setStudyInstanceUID(String StudyInstanceUID) {
        this.StudyInstanceUID = StudyInstanceUID;
    }

    public String getStudyID() {
        return StudyID;
    }

    public void setStudyID(String StudyID) {
        this.StudyID = StudyID;
    }


    public String getSpecificCharacterSet() {
        return SpecificCharacterSet;
    }

    /**
     * Accepts any string, including null; the value is only stored and returned by the getter
     * above.
     */
    public void setSpecificCharacterSet(String SpecificCharacterSet) {
        this.SpecificCharacterSet = SpecificCharacterSet;
    }


}
