package com.teltario.medical.ultrasound.leltekultrasound.model;

import java.io.Serializable;

/**
 * One exam, i.e. one row of the patientInfo table. PatientInfo reads and writes it; screens pass
 * it on as a Serializable extra.
 *
 * Every String is "" when not set and never null, since callers split and compare the values
 * directly. The per-image columns are comma lists with one entry per image, kept aligned by
 * position; a multi-frame capture is one entry whose parts are joined by ';'. date and time carry
 * one extra leading entry, the exam start (written when PatientInfo starts the exam), so image k
 * uses entry k + 1 there.
 */
public class PatientModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row _id. 0 until the model has been read from the table; the table never hands out 0.
     */
    private long mPatientId = 0;

    private String mMRN = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mMiddleName = "";
    /**
     * Kept as MMDDYYYY; PatientActivity and ReportActivity show it as YYYYMMDD.
     */
    private String mBirthday = "";
    /**
     * "Male", "Female" or "Other" (AppConstant). DICOM export uses its first letter.
     */
    private String mSex = "";
    private String mPerformedBy = "";

    /**
     * "MM/dd/yyyy" and "HH:mm:ss" comma lists: the exam start first, then one entry per image.
     */
    private String mDate = "";
    private String mTime = "";
    /**
     * Milliseconds from startTime to End Exam; 0 while the exam is in progress.
     */
    private long mDuration = 0;
    /**
     * Exam start, epoch milliseconds.
     */
    private long mStartTime = 0;

    // Per-image comma lists
    private String mImagePath = "";
    private String mMeasureData = "";
    private String mEllipseData = "";
    private String mPolygonData = "";
    private String mBladderLeftData = "";
    private String mBladderRightData = "";
    private String mBladderVolumeData = "";
    private String mMVerticalMeasureData = "";
    private String mPixelSpacing = "";
    private String mRowsNum = "";
    private String mColumnsNum = "";
    private String mSsid = "";
    private String mFrameTime = "";
    private String mSeries = "";
    private String mPwInfoPath = "";
    private String mReviewReEditImagePath = "";
    private String mReviewReEditInfoPath = "";

    /**
     * Six image counters, one per mode code 1, 2, 3, 4, 5 and 100, e.g. "0,0,0,0,0,0".
     */
    private String mInstance = "";
    /**
     * A comma list; DICOM export takes its last entry.
     */
    private String mAccessionNumber = "";

    // DICOM detail
    private String mStationName = "";
    private String mInstitutionName = "";
    private String mScheduledStationName = "";
    private String mReferringPhysician = "";
    private String mReferringRecord = "";
    private String mIndication = "";
    private String mStudyDescription = "";
    private String mFullName = "";
    private String mStudyInstanceUID = "";
    private String mStudyID = "";
    private String mSpecificCharacterSet = "";

    /**
     * Turns null into "", so that no field ever holds null.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Appends one entry to a comma list. An empty list gets the entry alone, without a leading
     * comma, so that after any append split(",").length - 1 is the index of the new entry. For
     * "" and "a" the result is "a"; for "a" and "b" it is "a,b".
     */
    private static String appendEntry(String list, String entry) {
        if (list.length() == 0) {
            return nonNull(entry);
        }
        return list.concat(",").concat(nonNull(entry));
    }

    public long get_patientId() {
        return mPatientId;
    }

    void set_patientId(long patientId) {
        mPatientId = patientId;
    }

    public String get_MRN() {
        return mMRN;
    }

    public void set_MRN(String MRN) {
        mMRN = nonNull(MRN);
    }

    public String get_firstName() {
        return mFirstName;
    }

    public void set_firstName(String firstName) {
        mFirstName = nonNull(firstName);
    }

    public String get_lastName() {
        return mLastName;
    }

    public void set_lastName(String lastName) {
        mLastName = nonNull(lastName);
    }

    public String get_middleName() {
        return mMiddleName;
    }

    public void set_middleName(String middleName) {
        mMiddleName = nonNull(middleName);
    }

    public String get_birthday() {
        return mBirthday;
    }

    public void set_birthday(String birthday) {
        mBirthday = nonNull(birthday);
    }

    public String get_sex() {
        return mSex;
    }

    public void set_sex(String sex) {
        mSex = nonNull(sex);
    }

    public String get_performedBy() {
        return mPerformedBy;
    }

    public void set_performedBy(String performedBy) {
        mPerformedBy = nonNull(performedBy);
    }

    public String get_date() {
        return mDate;
    }

    void set_date(String date) {
        mDate = nonNull(date);
    }

    public void addImageDate(String date) {
        mDate = appendEntry(mDate, date);
    }

    public String get_time() {
        return mTime;
    }

    void set_time(String time) {
        mTime = nonNull(time);
    }

    public void addImageTime(String time) {
        mTime = appendEntry(mTime, time);
    }

    public long get_duration() {
        return mDuration;
    }

    public void set_duration(long duration) {
        mDuration = duration;
    }

    public long get_startTime() {
        return mStartTime;
    }

    void set_startTime(long startTime) {
        mStartTime = startTime;
    }

    public String get_imagePath() {
        return mImagePath;
    }

    public void set_imagePath(String imagePath) {
        mImagePath = nonNull(imagePath);
    }

    public void addImage(String imagePath) {
        mImagePath = appendEntry(mImagePath, imagePath);
    }

    public String get_measureData() {
        return mMeasureData;
    }

    public void set_measureData(String measureData) {
        mMeasureData = nonNull(measureData);
    }

    public void addMeasureData(String measureData) {
        mMeasureData = appendEntry(mMeasureData, measureData);
    }

    public String get_ellipseData() {
        return mEllipseData;
    }

    public void set_ellipseData(String ellipseData) {
        mEllipseData = nonNull(ellipseData);
    }

    public void addEllipseData(String ellipseData) {
        mEllipseData = appendEntry(mEllipseData, ellipseData);
    }

    public String get_polygonData() {
        return mPolygonData;
    }

    public void set_polygonData(String polygonData) {
        mPolygonData = nonNull(polygonData);
    }

    public void addPolygonData(String polygonData) {
        mPolygonData = appendEntry(mPolygonData, polygonData);
    }

    public String get_bladderLeftData() {
        return mBladderLeftData;
    }

    public void set_bladderLeftData(String bladderLeftData) {
        mBladderLeftData = nonNull(bladderLeftData);
    }

    public void addBladderLeftData(String bladderLeftData) {
        mBladderLeftData = appendEntry(mBladderLeftData, bladderLeftData);
    }

    public String get_bladderRightData() {
        return mBladderRightData;
    }

    public void set_bladderRightData(String bladderRightData) {
        mBladderRightData = nonNull(bladderRightData);
    }

    public void addBladderRightData(String bladderRightData) {
        mBladderRightData = appendEntry(mBladderRightData, bladderRightData);
    }

    public String get_bladderVolumeData() {
        return mBladderVolumeData;
    }

    public void set_bladderVolumeData(String bladderVolumeData) {
        mBladderVolumeData = nonNull(bladderVolumeData);
    }

    public void addBladderVolumeData(String bladderVolumeData) {
        mBladderVolumeData = appendEntry(mBladderVolumeData, bladderVolumeData);
    }

    public String get_MVerticalMeasureData() {
        return mMVerticalMeasureData;
    }

    public void set_MVerticalMeasureData(String MVerticalMeasureData) {
        mMVerticalMeasureData = nonNull(MVerticalMeasureData);
    }

    public void addMVerticalMeasureData(String MVerticalMeasureData) {
        mMVerticalMeasureData = appendEntry(mMVerticalMeasureData, MVerticalMeasureData);
    }

    public String get_pixelSpacing() {
        return mPixelSpacing;
    }

    void set_pixelSpacing(String pixelSpacing) {
        mPixelSpacing = nonNull(pixelSpacing);
    }

    public void addPixelSpacing(String pixelSpacing) {
        mPixelSpacing = appendEntry(mPixelSpacing, pixelSpacing);
    }

    public String get_rowsNum() {
        return mRowsNum;
    }

    void set_rowsNum(String rowsNum) {
        mRowsNum = nonNull(rowsNum);
    }

    public void addRowsNum(String rowsNum) {
        mRowsNum = appendEntry(mRowsNum, rowsNum);
    }

    public String get_columnsNum() {
        return mColumnsNum;
    }

    void set_columnsNum(String columnsNum) {
        mColumnsNum = nonNull(columnsNum);
    }

    public void addColumnsNum(String columnsNum) {
        mColumnsNum = appendEntry(mColumnsNum, columnsNum);
    }

    public String get_ssid() {
        return mSsid;
    }

    void set_ssid(String ssid) {
        mSsid = nonNull(ssid);
    }

    /**
     * With no Wi-Fi link (the USB probe) the SSID is empty. split(",") and split(";") drop empty
     * entries, and DICOM export reads one per image and per frame, so an empty SSID, or frame of
     * one, is kept as " ": "" gives " ", ";" gives " ; ".
     */
    public void addSSID(String ssid) {
        mSsid = appendEntry(mSsid, nonNull(ssid).replaceAll("(?<![^;])(?![^;])", " "));
    }

    public String get_frameTime() {
        return mFrameTime;
    }

    void set_frameTime(String frameTime) {
        mFrameTime = nonNull(frameTime);
    }

    public void addFrameTime(String frameTime) {
        mFrameTime = appendEntry(mFrameTime, frameTime);
    }

    public String get_series() {
        return mSeries;
    }

    void set_series(String series) {
        mSeries = nonNull(series);
    }

    public void addSeries(String series) {
        mSeries = appendEntry(mSeries, series);
    }

    public String get_pwInfoPath() {
        return mPwInfoPath;
    }

    public void set_pwInfoPath(String pwInfoPath) {
        mPwInfoPath = nonNull(pwInfoPath);
    }

    public void addPWInfo(String pwInfoPath) {
        mPwInfoPath = appendEntry(mPwInfoPath, pwInfoPath);
    }

    public String get_reviewReEditImagePath() {
        return mReviewReEditImagePath;
    }

    public void set_reviewReEditImagePath(String reviewReEditImagePath) {
        mReviewReEditImagePath = nonNull(reviewReEditImagePath);
    }

    public void addReviewReEditImage(String reviewReEditImagePath) {
        mReviewReEditImagePath = appendEntry(mReviewReEditImagePath, reviewReEditImagePath);
    }

    public String get_reviewReEditInfoPath() {
        return mReviewReEditInfoPath;
    }

    public void set_reviewReEditInfoPath(String reviewReEditInfoPath) {
        mReviewReEditInfoPath = nonNull(reviewReEditInfoPath);
    }

    public void addReviewReEditInfo(String reviewReEditInfoPath) {
        mReviewReEditInfoPath = appendEntry(mReviewReEditInfoPath, reviewReEditInfoPath);
    }

    public String get_instance() {
        return mInstance;
    }

    void set_instance(String instance) {
        mInstance = nonNull(instance);
    }

    public String get_accessionNumber() {
        return mAccessionNumber;
    }

    public void set_accessionNumber(String accessionNumber) {
        mAccessionNumber = nonNull(accessionNumber);
    }

    public String get_stationName() {
        return mStationName;
    }

    public void set_stationName(String stationName) {
        mStationName = nonNull(stationName);
    }

    public String get_institutionName() {
        return mInstitutionName;
    }

    public void set_institutionName(String institutionName) {
        mInstitutionName = nonNull(institutionName);
    }

    public String get_scheduledStationName() {
        return mScheduledStationName;
    }

    public void set_scheduledStationName(String scheduledStationName) {
        mScheduledStationName = nonNull(scheduledStationName);
    }

    public String get_referring_physician_name() {
        return mReferringPhysician;
    }

    public void set_referring_physician_name(String referringPhysician) {
        mReferringPhysician = nonNull(referringPhysician);
    }

    public String get_referring_record() {
        return mReferringRecord;
    }

    public void set_referring_record(String referringRecord) {
        mReferringRecord = nonNull(referringRecord);
    }

    public String get_indication() {
        return mIndication;
    }

    public void set_indication(String indication) {
        mIndication = nonNull(indication);
    }

    public String get_study_description() {
        return mStudyDescription;
    }

    public void set_study_description(String studyDescription) {
        mStudyDescription = nonNull(studyDescription);
    }

    public String get_full_name() {
        return mFullName;
    }

    public void set_full_name(String fullName) {
        mFullName = nonNull(fullName);
    }

    public String get_study_instance_uid() {
        return mStudyInstanceUID;
    }

    public void set_study_instance_uid(String studyInstanceUID) {
        mStudyInstanceUID = nonNull(studyInstanceUID);
    }

    public String get_study_id() {
        return mStudyID;
    }

    public void set_study_id(String studyID) {
        mStudyID = nonNull(studyID);
    }

    public String get_specific_character_set() {
        return mSpecificCharacterSet;
    }

    public void set_specific_character_set(String specificCharacterSet) {
        mSpecificCharacterSet = nonNull(specificCharacterSet);
    }
}
