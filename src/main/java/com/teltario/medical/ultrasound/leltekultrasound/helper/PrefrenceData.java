/*
 * Keeps ultrasound session values and DICOM network settings, some in fields of one shared
 * instance and some in the app's default SharedPreferences. Most capture setters, such as saveTime
 * or savePWInfo, only fill a field that the matching getNew* getter returns, while saveImage also
 * extends a stored list. The getSaved* getters and the clean* methods work on stored keys. Server,
 * AE title, IP, port, station and institution values are kept as comma-joined lists that each save
 * extends, *Last and *SendDICOMLast keys hold one value that each save replaces, and worklist
 * fields are lists joined by two commas.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.medical.ultrasound.leltekultrasound.ApplicationInitializer;
import com.teltario.medical.ultrasound.utils.Log;

public class PrefrenceData
{
    /**
     * The one shared instance, created lazily by getInstance, so the fields below hold one value
     * each for the whole app for as long as the process lives.
     */
    private static PrefrenceData prefrenceData;
    /**
     * These package-private fields are set by the save* setters and returned by the getNew*
     * getters. No method loads them from SharedPreferences, so each starts as null and is null
     * again after the process restarts.
     */
    String newImage;
    String newMeasureData;
    String newEllipseData, newPolygonData;
    String newTime;
    String newDate;
    /**
     * Pixel spacing and the row and column counts are kept as text, and no method here parses or
     * checks them.
     */
    String newPixelSpacing;
    String newRowsNum, newColumnsNum;
    String newSSID;
    String newFrameTime;
    String newSeries;
    String newAccessionNumber;
    /**
     * Left, right and volume bladder values are three independent fields; setting one does not
     * clear or recompute the others.
     */
    String newBladderLeftData, newBladderRightData, newBladderVolumeData;
    String newMVerticalMeasureData;
    String newPWInfo;
    String newReviewReEditImage, newReviewReEditInfo;
    /**
     * Private, so instances come only from getInstance.
     */
    private PrefrenceData()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PrefrenceData getInstance()
    {
        if (prefrenceData == null)
        {
            prefrenceData = new PrefrenceData();
        }
        return prefrenceData;
    }

    /**
     * Each call builds a new Editor, so every putString in this class is applied on its own and no
     * two keys are ever written in one batch.
     */
    private SharedPreferences.Editor getSharePrefrenceEditor() {
        return getSharedPrefrence().edit();
    }

    /**
     * Looks up the default SharedPreferences through the context that ApplicationInitializer
     * holds, on each call, so every method here reads and writes the same preferences store.
     */
    private SharedPreferences getSharedPrefrence(){
        return PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext());
    }

    /**
     * Returns only the most recent value passed to saveImage, not the comma-joined list from
     * getSavedImage. It is null until saveImage has run in this process.
     */
    public String getNewImage()
    {
        return this.newImage;
    }

    /**
     * Returns what saveTime last set. This is separate from the stored key "time" that
     * getSavedImageTime reads.
     */
    public String getNewTime()
    {
        return this.newTime;
    }

    public String getNewDate()
    {
        return this.newDate;
    }

    public String getNewMeasureData()
    {
        return this.newMeasureData;
    }

    public String getNewEllipseData()
    {
        return this.newEllipseData;
    }

    public String getNewPolygonData()
    {
        return this.newPolygonData;
    }

    /**
     * Like the getters above, each getNew* getter from here down returns the field its save*
     * setter last set, or null if that setter has not run in this process.
     */
    public String getNewPixelSpacing(){ return this.newPixelSpacing;}

    public String getNewRowsNum(){ return this.newRowsNum;}

    public String getNewColumnsNum(){ return this.newColumnsNum;}

    public String getNewSSID(){ return this.newSSID;}

    public String getNewFrameTime(){ return this.newFrameTime;}

    public String getNewSeries(){ return this.newSeries;}

    public String getNewAccessionNumber(){ return this.newAccessionNumber;}

    public String getNewBladderLeftData(){ return this.newBladderLeftData;}

    public String getNewBladderRightData(){ return this.newBladderRightData;}

    public String getNewBladderVolumeData(){ return this.newBladderVolumeData;}

    public String getNewMVerticalMeasureData() { return this.newMVerticalMeasureData;}

    public String getNewPWInfo() { return this.newPWInfo;}

    public String getNewReviewReEditImage() { return this.newReviewReEditImage;}

    public String getNewReviewReEditInfo() { return this.newReviewReEditInfo;}

    /**
     * Sets the in-memory latest image, then appends it to the stored "image" list. Example: with
     * "a.png" stored, saveImage("b.png") stores "a.png,b.png". With nothing stored, or after
     * cleanSavedImage, the value is stored alone. Unlike the server lists, commas inside the value
     * are kept as written.
     */
    public void saveImage(String image)
    {
        this.newImage=image;

        String savedImage = getSharedPrefrence().getString("image", "");
        // The length test, not a comparison with the default, decides first entry versus later
        // entry, so a stored empty string counts as no list.
        if (savedImage.length() > 0) {
            image = savedImage.concat(",").concat(image);
        }
        // apply() updates the in-memory preferences at once, so a getSavedImage or saveImage call
        // right after this one already sees the longer list.
        getSharePrefrenceEditor().putString("image", image).apply();
    }

    /**
     * Only sets the field and writes nothing to SharedPreferences. The same holds for every setter
     * from here through saveReviewReEditInfo.
     */
    public void saveTime(String time)
    {
        this.newTime=time;
    }

    public void saveDate(String date)
    {
        this.newDate=date;
    }

    public void saveMeasureData(String measureData)
    {
        this.newMeasureData=measureData;
    }

    public void savePolygonData(String polygonData) {
        this.newPolygonData = polygonData;
    }

    public void saveEllipseData(String ellipseData) {
        this.newEllipseData = ellipseData;
    }

    public void savePixelSpacing(String pixelSpacing) {
        this.newPixelSpacing = pixelSpacing;
    }

    /**
     * Row and column counts are stored as passed, with no check, so an empty or non-numeric string
     * is kept as is.
     */
    public void saveRowsNum(String rowsnum) {
        this.newRowsNum = rowsnum;
    }

    public void saveColumnsNum(String columnsnum) {
        this.newColumnsNum = columnsnum;
    }

    public void saveSSID(String ssid) {
        this.newSSID = ssid;
    }

    public void saveFrameTime(String frametime) {
        this.newFrameTime = frametime;
    }

    public void saveSeries(String series) {
        this.newSeries = series;
    }

    public void saveAccessionNumber(String accessionnumber) {
        this.newAccessionNumber = accessionnumber;
    }

    public void saveBladderLeftData(String bladderleftdata) {
        this.newBladderLeftData = bladderleftdata;
    }

    public void saveBladderRightData(String bladderrightdata) {
        this.newBladderRightData = bladderrightdata;
    }

    /**
     * The setter name has no Data suffix, but it writes the field that getNewBladderVolumeData
     * returns.
     */
    public void saveBladderVolume(String bladdervolumedata) {
        this.newBladderVolumeData = bladdervolumedata;
    }

    public void saveMVerticalMeasure(String mverticalmeasuredata) { this.newMVerticalMeasureData = mverticalmeasuredata; }

    public void savePWInfo(String pwinfo) { this.newPWInfo = pwinfo; }

    /**
     * Re-edit image and re-edit info are separate fields; saving one leaves the other unchanged.
     */
    public void saveReviewReEditImage(String image) { this.newReviewReEditImage = image; }

    public void saveReviewReEditInfo(String info) { this.newReviewReEditInfo = info; }

    public void saveServerName(String servername)
    {
        // This follows the same running-list rule as saveImage: the first value is stored alone,
        // and later ones are appended after a comma. Each of these lists (server name, AE titles,
        // IP, port, station and institution name and status) is appended independently. Nothing
        // here keeps them the same length, so callers that pair entries by position must append to
        // every list once per record. A comma typed into a value is dropped, or the value would
        // split into two entries and the lists would no longer line up.
        servername = servername.replace(",", "");
        // Reading the current list before writing is what makes this an append. Example: with
        // "PACS1" stored, the input "PAC,S2" is first reduced to "PACS2", and the stored value
        // becomes "PACS1,PACS2".
        String savedServerName = getSharedPrefrence().getString("server_name", "");
        if (savedServerName.length() > 0) {
            servername = savedServerName.concat(",").concat(servername);
        }
        getSharePrefrenceEditor().putString("server_name", servername).apply();
    }

    /**
     * Same append rule under local_ae_title. Example: with nothing stored, "US,01" is stored as
     * "US01", and a later "US02" gives "US01,US02".
     */
    public void saveLocalAETitle(String localAETitle)
    {
        localAETitle = localAETitle.replace(",", "");
        String savedLocalAETitle = getSharedPrefrence().getString("local_ae_title", "");
        if (savedLocalAETitle.length() > 0) {
            localAETitle = savedLocalAETitle.concat(",").concat(localAETitle);
        }
        getSharePrefrenceEditor().putString("local_ae_title", localAETitle).apply();
    }

    /**
     * Appends to remote_ae_title by the same rules, with commas stripped first.
     */
    public void saveRemoteAETitle(String remoteAETitle)
    {
        remoteAETitle = remoteAETitle.replace(",", "");
        String savedRemoteAETitle = getSharedPrefrence().getString("remote_ae_title", "");
        if (savedRemoteAETitle.length() > 0) {
            remoteAETitle = savedRemoteAETitle.concat(",").concat(remoteAETitle);
        }
        getSharePrefrenceEditor().putString("remote_ae_title", remoteAETitle).apply();
    }

    /**
     * Dotted addresses contain no commas, so the stripping leaves a normal value unchanged before
     * it is appended to the ip list.
     */
    public void saveIP(String ip)
    {
        ip = ip.replace(",", "");
        String savedIP = getSharedPrefrence().getString("ip", "");
        if (savedIP.length() > 0) {
            ip = savedIP.concat(",").concat(ip);
        }
        getSharePrefrenceEditor().putString("ip", ip).apply();
    }

    /**
     * Ports are kept as text in the same list format. Example: stored "4000" plus input "4001"
     * gives "4000,4001".
     */
    public void savePort(String port)
    {
        port = port.replace(",", "");
        String savedPort = getSharedPrefrence().getString("port", "");
        if (savedPort.length() > 0) {
            port = savedPort.concat(",").concat(port);
        }
        // Logs the full joined list, not just the new entry, before the list is stored.
        Log.d("LesonoDEBUG", "SharedPrefrence savePort:" + port);
        getSharePrefrenceEditor().putString("port", port).apply();
    }

    public void saveStationName(String stationname)
    {
        stationname = stationname.replace(",", "");
        String savedStationName = getSharedPrefrence().getString("station_name", "");
        if (savedStationName.length() > 0) {
            stationname = savedStationName.concat(",").concat(stationname);
        }
        // As in savePort, the logged text is the whole list after the append.
        Log.d("LesonoDEBUG", "SharedPrefrence saveStationName:" + stationname);
        getSharePrefrenceEditor().putString("station_name", stationname).apply();
    }

    /**
     * Uses the same comma-append rule but strips no commas first, so the status is appended
     * exactly as passed. Example: stored "1" and input "0" give "1,0".
     */
    public void saveStationNameStatus(String stationnamestatus)
    {
        String savedStationNameStatus = getSharedPrefrence().getString("station_name_status", "");
        if (savedStationNameStatus.length() > 0) {
            stationnamestatus = savedStationNameStatus.concat(",").concat(stationnamestatus);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveStationNameStatus:" + stationnamestatus);
        getSharePrefrenceEditor().putString("station_name_status", stationnamestatus).apply();
    }

    /**
     * Institution names follow the station name rule: commas are removed, then the value is
     * appended to the institution_name list.
     */
    public void saveInstitutionName(String institutionname)
    {
        institutionname = institutionname.replace(",", "");
        String savedInstitutionName = getSharedPrefrence().getString("institution_name", "");
        if (savedInstitutionName.length() > 0) {
            institutionname = savedInstitutionName.concat(",").concat(institutionname);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveInstitutionName:" + institutionname);
        getSharePrefrenceEditor().putString("institution_name", institutionname).apply();
    }

    /**
     * Like saveStationNameStatus, this appends without stripping commas.
     */
    public void saveInstitutionNameStatus(String institutionnamestatus)
    {
        String savedInstitutionNameStatus = getSharedPrefrence().getString("institution_name_status", "");
        if (savedInstitutionNameStatus.length() > 0) {
            institutionnamestatus = savedInstitutionNameStatus.concat(",").concat(institutionnamestatus);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveInstitutionNameStatus:" + institutionnamestatus);
        getSharePrefrenceEditor().putString("institution_name_status", institutionnamestatus).apply();
    }

    /**
     * Overwrites a single value instead of appending; cleanCurrUsedWorklistServer is the method
     * that blanks this key.
     */
    public void saveCurrServerName(String servername) {
        getSharePrefrenceEditor().putString("curr_server_name", servername).apply();
    }
    /**
     * Each *Last setter from here down replaces one stored value with the argument as passed. It
     * strips no commas and does not read the old value, so the key holds only the latest call's
     * input.
     */
    public void saveServerNameLast(String servername)
    {
        getSharePrefrenceEditor().putString("server_name_last", servername).apply();
    }

    public void saveLocalAETitleLast(String localAETitle){
        getSharePrefrenceEditor().putString("local_ae_title_last", localAETitle).apply();
    }

    public void saveRemoteAETitleLast(String remoteAETitle){
        getSharePrefrenceEditor().putString("remote_ae_title_last", remoteAETitle).apply();
    }

    public void saveIPLast(String ip){
        getSharePrefrenceEditor().putString("ip_last", ip).apply();
    }

    public void savePortLast(String port){
        getSharePrefrenceEditor().putString("port_last", port).apply();
    }

    public void saveStationNameLast(String stationname){
        getSharePrefrenceEditor().putString("station_name_last", stationname).apply();
    }

    public void saveStationNameStatusLast(String stationnamestatus){
        getSharePrefrenceEditor().putString("station_name_status_last", stationnamestatus).apply();
    }

    public void saveInstitutionNameLast(String institutionname){
        getSharePrefrenceEditor().putString("institution_name_last", institutionname).apply();
    }

    public void saveInstitutionNameStatusLast(String institutionnamestatus){
        getSharePrefrenceEditor().putString("institution_name_status_last", institutionnamestatus).apply();
    }

    /**
     * The *SendDICOMLast keys are a second set of last-used values kept apart from the *Last set;
     * writing to one set never touches the other.
     */
    public void saveServerNameSendDICOMLast(String servername)
    {
        getSharePrefrenceEditor().putString("server_name_send_dicom_last", servername).apply();
    }

    public void saveLocalAETitleSendDICOMLast(String localAETitle){
        getSharePrefrenceEditor().putString("local_ae_title_send_dicom_last", localAETitle).apply();
    }

    public void saveRemoteAETitleSendDICOMLast(String remoteAETitle){
        getSharePrefrenceEditor().putString("remote_ae_title_send_dicom_last", remoteAETitle).apply();
    }

    public void saveIPSendDICOMLast(String ip){
        getSharePrefrenceEditor().putString("ip_send_dicom_last", ip).apply();
    }

    public void savePortSendDICOMLast(String port){
        getSharePrefrenceEditor().putString("port_send_dicom_last", port).apply();
    }

    public void saveStationNameSendDICOMLast(String stationname){
        getSharePrefrenceEditor().putString("station_name_send_dicom_last", stationname).apply();
    }

    public void saveStationNameStatusSendDICOMLast(String stationnamestatus){
        getSharePrefrenceEditor().putString("station_name_status_send_dicom_last", stationnamestatus).apply();
    }

    public void saveInstitutionNameSendDICOMLast(String institutionname){
        getSharePrefrenceEditor().putString("institution_name_send_dicom_last", institutionname).apply();
    }

    public void saveInstitutionNameStatusSendDICOMLast(String institutionnamestatus){
        getSharePrefrenceEditor().putString("institution_name_status_send_dicom_last", institutionnamestatus).apply();
    }

    /**
     * Last search criteria: each key holds one value that each call overwrites, and the matching
     * getSearch*Last getter reads it back.
     */
    public void saveSearchPatientIDLast(String patientid)
    {
        getSharePrefrenceEditor().putString("search_patient_id_last", patientid).apply();
    }

    public void saveSearchPatientNameLast(String patientname)
    {
        getSharePrefrenceEditor().putString("search_patient_name_last", patientname).apply();
    }

    public void saveSearchPatientBirthDateLast(String patientbirthdate)
    {
        getSharePrefrenceEditor().putString("search_patient_birth_date_last", patientbirthdate).apply();
    }

    public void saveSearchAccessionNumberLast(String accessionnumber)
    {
        getSharePrefrenceEditor().putString("search_accession_number_last", accessionnumber).apply();
    }

    public void saveSearchStartDateLast(String startdate)
    {
        getSharePrefrenceEditor().putString("search_start_date_last", startdate).apply();
    }

    public void saveSearchEndDateLast(String enddate)
    {
        getSharePrefrenceEditor().putString("search_end_date_last", enddate).apply();
    }

    public void saveSearchModalityLast(String modality)
    {
        getSharePrefrenceEditor().putString("search_modality_last", modality).apply();
    }

    /**
     * Returns the full comma-joined list built by saveImage, or an empty string when nothing is
     * stored or after cleanSavedImage.
     */
    public String getSavedImage()
    {
        return getSharedPrefrence().getString("image", "");
    }

    /**
     * Reads the stored key "time", which is separate from the in-memory value behind getNewTime.
     */
    public String getSavedImageTime(){
        return getSharedPrefrence().getString("time","");
    }

    public String getSavedImageDate()
    {
        return getSharedPrefrence().getString("date","");
    }

    public String getSavedMeasureData()
    {
        return getSharedPrefrence().getString("measuredata","");
    }

    public String getSavedEllipseData()
    {
        return getSharedPrefrence().getString("ellipsedata","");
    }

    public String getSavedPolygonData() {
        return getSharedPrefrence().getString("polygondata", "");
    }

    public String getSavedPixelSpacing() {
        return getSharedPrefrence().getString("pixelspacing", "");
    }

    public String getSavedRowsNum() {
        return getSharedPrefrence().getString("rowsnum", "");
    }

    public String getSavedColumnsNum() {
        return getSharedPrefrence().getString("columnsnum", "");
    }

    public String getSavedSSID() {
        return getSharedPrefrence().getString("ssid", "");
    }

    /**
     * Reads the key frametime, the same key that cleanSavedFrameTime blanks.
     */
    public String getSavedFrameRate() {
        return getSharedPrefrence().getString("frametime", "");
    }

    public String getSavedSeries() {
        return getSharedPrefrence().getString("series", "");
    }

    /**
     * Reads accessionnumber, a different key from the accession_number list that the worklist
     * methods below keep.
     */
    public String getAccessionNumber() {
        return getSharedPrefrence().getString("accessionnumber", "");
    }

    public String getSavedBladderLeftData() {
        return getSharedPrefrence().getString("bladderleftdata", "");
    }

    public String getSavedBladderRightData() {
        return getSharedPrefrence().getString("bladderrightdata", "");
    }

    public String getSavedBladderVolumeData() {
        return getSharedPrefrence().getString("bladdervolumedata", "");
    }

    public String getSavedMVerticalMeasureData() {
        return getSharedPrefrence().getString("mverticalmeasuredata", "");
    }
    /**
     * Reads pwinfo, the key that cleanSavedPWInfo blanks; savePWInfo sets only the in-memory
     * field.
     */
    public String getSavedPWInfo() {
        return getSharedPrefrence().getString("pwinfo", "");
    }

    public String getSavedReviewReEditImage() {
        return getSharedPrefrence().getString("review_re_edit_image", "");
    }

    public String getSavedReviewReEditInfo() {
        return getSharedPrefrence().getString("review_re_edit_info", "");
    }

    /**
     * Each *Last getter returns the single value last saved under its key, or an empty string if
     * none was saved or the key was cleaned.
     */
    public String getServerNameLast(){
        return getSharedPrefrence().getString("server_name_last","");
    }

    public String getLocalAETitleLast(){
        return getSharedPrefrence().getString("local_ae_title_last","");
    }

    public String getRemoteAETitleLast(){
        return getSharedPrefrence().getString("remote_ae_title_last","");
    }

    public String getIPLast(){
        return getSharedPrefrence().getString("ip_last","");
    }

    public String getPortLast(){
        return getSharedPrefrence().getString("port_last","");
    }

    public String getStationNameLast(){
        return getSharedPrefrence().getString("station_name_last","");
    }

    public String getStationNameStatusLast(){
        return getSharedPrefrence().getString("station_name_status_last","");
    }

    public String getInstitutionNameLast(){
        return getSharedPrefrence().getString("institution_name_last","");
    }

    public String getInstitutionNameStatusLast(){
        return getSharedPrefrence().getString("institution_name_status_last","");
    }

    /**
     * The *SendDICOMLast getters read the second set of last-used keys, with the same empty-string
     * default.
     */
    public String getServerNameSendDICOMLast(){
        return getSharedPrefrence().getString("server_name_send_dicom_last","");
    }

    public String getLocalAETitleSendDICOMLast(){
        return getSharedPrefrence().getString("local_ae_title_send_dicom_last","");
    }

    public String getRemoteAETitleSendDICOMLast(){
        return getSharedPrefrence().getString("remote_ae_title_send_dicom_last","");
    }

    public String getIPSendDICOMLast(){
        return getSharedPrefrence().getString("ip_send_dicom_last","");
    }

    public String getPortSendDICOMLast(){
        return getSharedPrefrence().getString("port_send_dicom_last","");
    }

    public String getStationNameSendDICOMLast(){
        return getSharedPrefrence().getString("station_name_send_dicom_last","");
    }

    public String getStationNameStatusSendDICOMLast(){
        return getSharedPrefrence().getString("station_name_status_send_dicom_last","");
    }

    public String getInstitutionNameSendDICOMLast(){
        return getSharedPrefrence().getString("institution_name_send_dicom_last","");
    }

    public String getInstitutionNameStatusSendDICOMLast(){
        return getSharedPrefrence().getString("institution_name_status_send_dicom_last","");
    }

    /**
     * Returns the value from saveCurrServerName, which is empty after cleanCurrUsedWorklistServer.
     */
    public String getCurrServerName() { return getSharedPrefrence().getString("curr_server_name", "");
    }

    /**
     * Returns the whole list as one string, for example "PACS1,PACS2" after two saves, not a
     * single entry.
     */
    public String getServerName()
    {
        return getSharedPrefrence().getString("server_name", "");
    }

    public String getLocalAETitle()
    {
        return getSharedPrefrence().getString("local_ae_title", "");
    }

    public String getRemoteAETitle()
    {
        return getSharedPrefrence().getString("remote_ae_title", "");
    }

    public String getIP()
    {
        return getSharedPrefrence().getString("ip", "");
    }

    public String getPort()
    {
        return getSharedPrefrence().getString("port", "");
    }

    public String getStationName()
    {
        // Reads the stored list once for the log message and again for the return value.
        Log.d("LesonoDEBUG", "SharedPrefrence getStationName:" + getSharedPrefrence().getString("station_name", ""));
        return getSharedPrefrence().getString("station_name", "");
    }

    public String getStationNameStatus()
    {
        Log.d("LesonoDEBUG", "SharedPrefrence getStationNameStatus:" + getSharedPrefrence().getString("station_name_status", ""));
        return getSharedPrefrence().getString("station_name_status", "");
    }

    public String getInstitutionName()
    {
        Log.d("LesonoDEBUG", "SharedPrefrence getInstitutionName:" + getSharedPrefrence().getString("institution_name", ""));
        return getSharedPrefrence().getString("institution_name", "");
    }

    /**
     * As with the other status getters, the result is the comma-joined list with each status
     * exactly as appended.
     */
    public String getInstitutionNameStatus()
    {
        Log.d("LesonoDEBUG", "SharedPrefrence getInstitutionNameStatus:" + getSharedPrefrence().getString("institution_name_status", ""));
        return getSharedPrefrence().getString("institution_name_status", "");
    }

    /**
     * The search getters return the last saved criterion, or an empty string when none is stored.
     */
    public String getSearchPatientIDLast()
    {
        return getSharedPrefrence().getString("search_patient_id_last", "");
    }

    public String getSearchPatientNameLast()
    {
        return getSharedPrefrence().getString("search_patient_name_last", "");
    }

    public String getSearchPatientBirthDateLast()
    {
        return getSharedPrefrence().getString("search_patient_birth_date_last", "");
    }

    public String getSearchAccessionNumberLast()
    {
        return getSharedPrefrence().getString("search_accession_number_last", "");
    }

    public String getSearchStartDateLast()
    {
        return getSharedPrefrence().getString("search_start_date_last", "");
    }

    public String getSearchEndDateLast()
    {
        return getSharedPrefrence().getString("search_end_date_last", "");
    }

    public String getSearchModalityLast()
    {
        return getSharedPrefrence().getString("search_modality_last", "");
    }

    /**
     * Writes an empty string instead of removing the key, so getSavedImage returns "" afterwards
     * and the next saveImage starts a new list.
     */
    public void cleanSavedImage()
    {
        getSharePrefrenceEditor().putString("image", "").apply();
    }

    public void cleanSavedImageTime()
    {
        // Blanks the stored time key only; the in-memory value from saveTime is not touched.
        getSharePrefrenceEditor().putString("time", "").apply();
    }

    public void cleanSavedImageDate()
    {
        getSharePrefrenceEditor().putString("date", "").apply();
    }

    public void cleanSavedMeasureData()
    {
        getSharePrefrenceEditor().putString("measuredata", "").apply();
    }

    public void cleanSavedEllipseData()
    {
        getSharePrefrenceEditor().putString("ellipsedata", "").apply();
    }

    public void cleanSavedPolygonData()
    {
        getSharePrefrenceEditor().putString("polygondata", "").apply();
    }

    public void cleanSavedPixelSpacing()
    {
        getSharePrefrenceEditor().putString("pixelspacing", "").apply();
    }

    public void cleanSavedRowsNum()
    {
        getSharePrefrenceEditor().putString("rowsnum", "").apply();
    }

    public void cleanSavedColumnsNum()
    {
        getSharePrefrenceEditor().putString("columnsnum", "").apply();
    }

    public void cleanSavedSSID()
    {
        getSharePrefrenceEditor().putString("ssid", "").apply();
    }

    public void cleanSavedFrameTime()
    {
        getSharePrefrenceEditor().putString("frametime", "").apply();
    }

    public void cleanSavedSeries()
    {
        getSharePrefrenceEditor().putString("series", "").apply();
    }

    public void cleanSavedAccessionNumber()
    {
        getSharePrefrenceEditor().putString("accessionnumber", "").apply();
    }

    public void cleanSavedBladderLeftData()
    {
        getSharePrefrenceEditor().putString("bladderleftdata", "").apply();
    }

    public void cleanSavedBladderRightData()
    {
        getSharePrefrenceEditor().putString("bladderrightdata", "").apply();
    }

    public void cleanSavedBladderVolumeData()
    {
        getSharePrefrenceEditor().putString("bladdervolumedata", "").apply();
    }

    /**
     * These one-line clean methods follow the same rule and write an empty string to their key.
     */
    public void cleanSavedMVerticalMeasureData() { getSharePrefrenceEditor().putString("mverticalmeasuredata", "").apply(); }

    public void cleanSavedPWInfo() { getSharePrefrenceEditor().putString("pwinfo", "").apply(); }

    public void cleanSavedReviewReEditImage() { getSharePrefrenceEditor().putString("review_re_edit_image", "").apply(); }

    public void cleanSavedReviewReEditInfo() { getSharePrefrenceEditor().putString("review_re_edit_info", "").apply(); }

    /**
     * Only server_name is blanked; the other server lists keep their entries until their own clean
     * methods run.
     */
    public void cleanServerName()
    {
        getSharePrefrenceEditor().putString("server_name", "").apply();
    }

    public void cleanLocalAETitle()
    {
        getSharePrefrenceEditor().putString("local_ae_title", "").apply();
    }

    public void cleanRemoteAETitle()
    {
        getSharePrefrenceEditor().putString("remote_ae_title", "").apply();
    }

    public void cleanIP()
    {
        getSharePrefrenceEditor().putString("ip", "").apply();
    }

    public void cleanPORT()
    {
        getSharePrefrenceEditor().putString("port", "").apply();
    }

    public void cleanStationName()
    {
        getSharePrefrenceEditor().putString("station_name", "").apply();
    }

    /**
     * Status lists are blanked independently of the name lists they go with.
     */
    public void cleanStationNameStatus()
    {
        getSharePrefrenceEditor().putString("station_name_status", "").apply();
    }

    public void cleanInstitutionName()
    {
        getSharePrefrenceEditor().putString("institution_name", "").apply();
    }

    public void cleanInstitutionNameStatus()
    {
        getSharePrefrenceEditor().putString("institution_name_status", "").apply();
    }

    /**
     * Blanks the key that saveCurrServerName writes.
     */
    public void cleanCurrUsedWorklistServer()
    {
        getSharePrefrenceEditor().putString("curr_server_name", "").apply();
    }

    /**
     * Blanking a *Last key makes its getter return "" until the next save.
     */
    public void cleanServerNameLast()
    {
        getSharePrefrenceEditor().putString("server_name_last", "").apply();
    }

    public void cleanLocalAETitleLast()
    {
        getSharePrefrenceEditor().putString("local_ae_title_last", "").apply();
    }

    public void cleanRemoteAETitleLast()
    {
        getSharePrefrenceEditor().putString("remote_ae_title_last", "").apply();
    }

    public void cleanIPLast()
    {
        getSharePrefrenceEditor().putString("ip_last", "").apply();
    }

    public void cleanPORTLast()
    {
        getSharePrefrenceEditor().putString("port_last", "").apply();
    }

    public void cleanStationNameLast()
    {
        getSharePrefrenceEditor().putString("station_name_last", "").apply();
    }

    public void cleanStationNameStatusLast()
    {
        getSharePrefrenceEditor().putString("station_name_status_last", "").apply();
    }

    public void cleanInstitutionNameLast()
    {
        getSharePrefrenceEditor().putString("institution_name_last", "").apply();
    }

    public void cleanInstitutionNameStatusLast()
    {
        getSharePrefrenceEditor().putString("institution_name_status_last", "").apply();
    }

    /**
     * These clean methods blank the *SendDICOMLast keys and leave the *Last set unchanged.
     */
    public void cleanServerNameSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("server_name_send_dicom_last", "").apply();
    }

    public void cleanLocalAETitleSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("local_ae_title_send_dicom_last", "").apply();
    }

    public void cleanRemoteAETitleSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("remote_ae_title_send_dicom_last", "").apply();
    }

    public void cleanIPSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("ip_send_dicom_last", "").apply();
    }

    public void cleanPORTSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("port_send_dicom_last", "").apply();
    }

    public void cleanStationNameSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("station_name_send_dicom_last", "").apply();
    }

    public void cleanStationNameStatusSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("station_name_status_send_dicom_last", "").apply();
    }

    public void cleanInstitutionNameSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("institution_name_send_dicom_last", "").apply();
    }

    public void cleanInstitutionNameStatusSendDICOMLast()
    {
        getSharePrefrenceEditor().putString("institution_name_status_send_dicom_last", "").apply();
    }

    /**
     * These clean methods blank the saved search criteria one key at a time.
     */
    public void cleanSearchPatientIDLast()
    {
        getSharePrefrenceEditor().putString("search_patient_id_last", "").apply();
    }

    public void cleanSearchPatientNameLast()
    {
        getSharePrefrenceEditor().putString("search_patient_name_last", "").apply();
    }

    public void cleanSearchPatientBirthDateLast()
    {
        getSharePrefrenceEditor().putString("search_patient_birth_date_last", "").apply();
    }

    public void cleanSearchAccessionNumberLast()
    {
        getSharePrefrenceEditor().putString("search_accession_number_last", "").apply();
    }

    public void cleanSearchStartDateLast()
    {
        getSharePrefrenceEditor().putString("search_start_date_last", "").apply();
    }

    public void cleanSearchEndDateLast()
    {
        getSharePrefrenceEditor().putString("search_end_date_last", "").apply();
    }

    public void cleanSearchModalityLast()
    {
        getSharePrefrenceEditor().putString("search_modality_last", "").apply();
    }

    // Appends the value to the worklist entry list stored under the given key, separated by ",,".
    public void saveWorklistdownloadedMemberFeature(String newFeature, String Key)
    {
        // An empty value becomes one space so that it still takes a slot. The length test below
        // treats a stored empty string as no list, so saving "" and then "Smith" would store only
        // "Smith" and shift every later entry. With the space, the result is " ,,Smith".
        if(newFeature.isEmpty())
            newFeature=" ";

        String oldFeature = "";
        String objectKey="";

        // Each case maps Key to the preference key with the same name and reads its current list.
        // For a Key outside these cases, objectKey and oldFeature both stay empty strings.
        switch (Key)
        {
            case "scheduled_procedure_step_start_date":
                objectKey="scheduled_procedure_step_start_date";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "scheduled_procedure_step_start_time":
                objectKey="scheduled_procedure_step_start_time";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "scheduled_station_name":
                objectKey="scheduled_station_name";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "accession_number":
                objectKey="accession_number";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "patient_id":
                objectKey="patient_id";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "patient_name":
                objectKey="patient_name";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "scheduled_procedure_step_end_date":
                objectKey="scheduled_procedure_step_end_date";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "scheduled_procedure_step_end_time":
                objectKey="scheduled_procedure_step_end_time";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "referring_record":
                objectKey="referring_record";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "indication":
                objectKey="indication";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "study_description":
                objectKey="study_description";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "id":
                objectKey="id";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "patient_sex":
                objectKey="patient_sex";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "study_instance_uid":
                objectKey="study_instance_uid";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "patient_birth_date":
                objectKey="patient_birth_date";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "specific_character_set":
                objectKey="specific_character_set";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "scheduled_performing_physician_name":
                objectKey="scheduled_performing_physician_name";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "referring_physician_name":
                objectKey="referring_physician_name";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "study_id":
                objectKey="study_id";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
        }

        // Example of the two-comma join: stored "A,,B" and the new value "C" give "A,,B,,C".
        if (oldFeature.length() > 0)
        {
            newFeature = oldFeature.concat(",,").concat(newFeature);
        }
        // Each field is its own list, so one downloaded record lines up across fields only if this
        // method runs once per field for every record, in the same order.
        getSharePrefrenceEditor().putString(objectKey, newFeature).apply();
    }

    public String getWorklistdownloadedMemberFeature(String Key)
    {
        String key="";
        // Only the listed field names are passed through. For those, key equals Key, and the
        // stored list, or "" if nothing is stored, is returned.
        switch (Key)
        {
            case "scheduled_procedure_step_start_date":
                key=Key;
                break;
            case "scheduled_procedure_step_start_time":
                key=Key;
                break;
            case "scheduled_station_name":
                key=Key;
                break;
            case "accession_number":
                key=Key;
                break;
            case "patient_id":
                key=Key;
                break;
            case "patient_name":
                key=Key;
                break;
            case "scheduled_procedure_step_end_date":
                key=Key;
                break;
            case "scheduled_procedure_step_end_time":
                key=Key;
                break;
            case "referring_record":
                key=Key;
                break;
            case "indication":
                key=Key;
                break;
            case "study_description":
                key=Key;
                break;
            case "id":
                key=Key;
                break;
            case "patient_sex":
                key=Key;
                break;
            case "study_instance_uid":
                key=Key;
                break;
            case "patient_birth_date":
                key=Key;
                break;
            case "specific_character_set":
                key=Key;
                break;
            case "scheduled_performing_physician_name":
                key=Key;
                break;
            case "referring_physician_name":
                key=Key;
                break;
            case "study_id":
                key=Key;
                break;
        }
        return getSharedPrefrence().getString(key, "");
    }

    public void cleanWorklistdownloadedMemberFeature(String Key)
    {
        String key="";
        // Uses the same field names as the save method. The list is set to an empty string, so the
        // next save for that field starts a fresh list.
        switch (Key)
        {
            case "scheduled_procedure_step_start_date":
                key="scheduled_procedure_step_start_date";
                break;
            case "scheduled_procedure_step_start_time":
                key="scheduled_procedure_step_start_time";
                break;
            case "scheduled_station_name":
                key="scheduled_station_name";
                break;
            case "accession_number":
                key="accession_number";
                break;
            case "patient_id":
                key="patient_id";
                break;
            case "patient_name":
                key="patient_name";
                break;
            case "scheduled_procedure_step_end_date":
                key="scheduled_procedure_step_end_date";
                break;
            case "scheduled_procedure_step_end_time":
                key="scheduled_procedure_step_end_time";
                break;
            case "referring_record":
                key="referring_record";
                break;
            case "indication":
                key="indication";
                break;
            case "study_description":
                key="study_description";
                break;
            case "id":
                key="id";
                break;
            case "patient_sex":
                key="patient_sex";
                break;
            case "study_instance_uid":
                key="study_instance_uid";
                break;
            case "patient_birth_date":
                key="patient_birth_date";
                break;
            case "specific_character_set":
                key="specific_character_set";
                break;
            case "scheduled_performing_physician_name":
                key="scheduled_performing_physician_name";
                break;
            case "referring_physician_name":
                key="referring_physician_name";
                break;
            case "study_id":
                key="study_id";
                break;
        }
        getSharePrefrenceEditor().putString(key, "").apply();
    }

    /**
     * Unlike the per-field lists, Key is used as given and the value replaces what was there. An
     * empty value becomes one space, so a stored "" means nothing was saved or it was cleaned,
     * while " " means an empty value was saved.
     */
    public void saveLastWorklistdownloadedMember(String newFeature, String Key)
    {
        if(newFeature.isEmpty())
            newFeature=" ";

        getSharePrefrenceEditor().putString(Key, newFeature).apply();
    }

    /**
     * Returns the single stored value: " " for a saved empty value, and "" if nothing was saved or
     * after cleanLastWorklistdownloadedMember.
     */
    public String getLastWorklistdownloadedMember(String Key)
    {
        return getSharedPrefrence().getString(Key, "");
    }

    /**
     * Writes an empty string instead of removing the key, for any Key.
     */
    public void cleanLastWorklistdownloadedMember(String Key)
    {
        getSharePrefrenceEditor().putString(Key, "").apply();
    }

    // File paths are appended as a comma-separated list; the total count is overwritten.
    public void saveDICOMExportFeature(String newFeature, String Key)
    {
        String oldFeature = "";
        String objectKey="";

        switch (Key)
        {
            case "dicom_export_file_path":
                objectKey="dicom_export_file_path";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "dicom_export_file_total_num":
                objectKey="dicom_export_file_total_num";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
        }

        // The test is on objectKey, so the path list takes the append branch and the count does
        // not. Example: paths "a.dcm" then "b.dcm" store "a.dcm,b.dcm", while counts "3" then "5"
        // leave "5".
        if (objectKey.equals("dicom_export_file_total_num") == false)
        {
            if (oldFeature.length() > 0)
            {
                newFeature = oldFeature.concat(",").concat(newFeature);
            }
        }
        getSharePrefrenceEditor().putString(objectKey, newFeature).apply();
    }

    /**
     * Returns the comma-joined path list or the last count as text, or "" once the key has been
     * cleaned.
     */
    public String getDICOMExportFeature(String Key)
    {
        String key="";
        switch (Key)
        {
            case "dicom_export_file_path":
                key="dicom_export_file_path";
                break;
            case "dicom_export_file_total_num":
                key="dicom_export_file_total_num";
                break;
        }
        return getSharedPrefrence().getString(key, "");
    }

    /**
     * Blanking dicom_export_file_path leaves the count unchanged; each key is cleaned by its own
     * call.
     */
    public void cleanDICOMExportFeature(String Key)
    {
        String key="";
        switch (Key)
        {
            case "dicom_export_file_path":
                key="dicom_export_file_path";
                break;
            case "dicom_export_file_total_num":
                key="dicom_export_file_total_num";
                break;
        }
        getSharePrefrenceEditor().putString(key, "").apply();
    }

    /**
     * Stores the value in place of any previous one, so each setting key holds only the latest
     * call's value.
     */
    public void saveMultiFrameSettingFeature(String newFeature, String Key)
    {
        if(newFeature.isEmpty())
            newFeature="";

        String oldFeature = "";
        String objectKey="";

        switch (Key)
        {
            case "multiframe_record_sec":
                objectKey="multiframe_record_sec";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
            case "multiframe_record_size":
                objectKey="multiframe_record_size";
                oldFeature = getSharedPrefrence().getString(objectKey, "");
                break;
        }
        getSharePrefrenceEditor().putString(objectKey, newFeature).apply();
    }

    /**
     * Returns the setting as text, exactly as saveMultiFrameSettingFeature stored it, or "" if
     * nothing was saved under that key.
     */
    public String getMultiFrameSettingFeature(String Key)
    {
        String key="";
        switch (Key)
        {
            case "multiframe_record_sec":
                key="multiframe_record_sec";
                break;
            case "multiframe_record_size":
                key="multiframe_record_size";
                break;
        }
        return getSharedPrefrence().getString(key, "");
    }
}
