/*
 * Holds shared static final constants that callers read without an instance: string keys for
 * settings and stored fields, fixed text values, request and result codes, a click enum, and
 * integer codes for drawing and measuring modes. String keys are matched on their exact text, so
 * the value matters, not the identifier. Most entries in the nested key class pair a base key with
 * a _last twin. The int codes form separate groups whose numbers overlap from one group to
 * another, so a number is only meaningful inside its own group.
 */
package com.teltario.medical.ultrasound.leltekultrasound.constants;

public class AppConstant {

    /**
     * Each settings value repeats its constant name exactly; renaming a constant leaves lookups
     * unchanged, while editing a string makes them miss anything written under the old text.
     */
    public static final String SETTINGS_LANGUAGE = "SETTINGS_LANGUAGE";
    public static final String SETTINGS_FREEZE_SHARE = "SETTINGS_FREEZE_SHARE";
    public static final String SETTINGS_FREEZE_TIME = "SETTINGS_FREEZE_TIME";
    public static final String SETTINGS_NEEDLE_ENHANCEMENT = "SETTINGS_NEEDLE_ENHANCEMENT";
    public static final String SETTINGS_DEFAULT_PRESET = "SETTINGS_DEFAULT_PRESET";
    public static final String SETTINGS_EXPORT = "SETTINGS_EXPORT";
    public static final String SETTINGS_EXPORT_CUSTOM_PATH = "SETTINGS_EXPORT_CUSTOM_PATH";

    /**
     * The string matches the identifier letter for letter, including the ending TIMR, and any
     * lookup must use this exact text.
     */
    public static final String CREATE_EXAM_START_DATE_TIMR = "CREATE_EXAM_START_DATE_TIMR";


    /**
     * These are capitalised words rather than codes, and String.equals is case-sensitive, so
     * "male" would not match MALE.
     */
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";
    public static final String OTHER = "Other";
    public static final String EMPTY_STRING = "";


    /**
     * 1000 lies outside every other int group in this class, which run from 1 to 38 and 100 to
     * 101.
     */
    public static final int RESULT_CALLBACK = 1000;
    /**
     * 1024 * 1024 * 1024 is 1,073,741,824, which is 2^30; it still fits in an int, whose maximum
     * is 2,147,483,647, whereas one more factor of 2 would wrap to -2,147,483,648.
     */
    public static final int MAX_LENGTH = 1024 * 1024 * 1024;


    /**
     * Shares the value 1 with CHECK_STORAGE, CLEAR_ALL and HP_Tutorial, so an int alone cannot
     * tell these apart; compare it only against codes of its own kind.
     */
    public static final int PERMISSION_SAVE_IMAGE = 1;
    /**
     * Unlike the settings keys above, this string, "permission", does not repeat its constant
     * name.
     */
    public static final String IS_PERMISSION_GRANTED = "permission";

    public static final int CHECK_STORAGE = 1;

    /**
     * 100 and 101 sit above every drawing and measuring code (1 to 38), so a tab id never equals
     * one of those.
     */
    public static final int Tab_General = 100;
    public static final int Tab_PresetName = 101;
    public static final String LAST_SW_VERSION = "LAST_SW_VERSION";

    public static final String FAST_DICOM = "FAST_DICOM";
    public static final String FAST_DICOM_DOWNLOAD = "FAST_DICOM_DOWNLOAD";

    /**
     * Enum values compare by identity, and their ordinals follow declaration order:
     * End_Exam_User_Click is 0 and Eng_C_MODE_Click is 4, so inserting a constant mid-list shifts
     * the ordinal of every value after it.
     */
    public enum ClickId {
        End_Exam_User_Click, Back_Press_User_Click, Back_Press_Prog_Click, Eng_B_MODE_Click, Eng_C_MODE_Click
    }

    /**
     * Each value here is its constant name in lower case, with the two send_dicom status keys
     * below as the only exceptions.
     */
    public static final class PrefrenceKey {


        public static final String INSTITUTION_NAME = "institution_name";
        public static final String INSTITUTION_NAME_STATUS = "institution_name_status";
        public static final String STATION_NAME = "station_name";
        public static final String STATION_NAME_STATUS = "station_name_status";
        public static final String CURR_SERVER_NAME = "curr_server_name";
        public static final String LOCAL_AE_TITLE = "local_ae_title";
        public static final String SERVER_NAME = "server_name";
        public static final String IP = "ip";
        public static final String PORT = "port";
        public static final String REMOTE_AE_TITLE = "remote_ae_title";
        public static final String STUDY_INSTANCE_UID = "study_instance_uid";
        public static final String ACCESSION_NUMBER = "accession_number";
        public static final String PATIENT_NAME = "patient_name";
        public static final String PATIENT_ID = "patient_id";
        public static final String INSTITUTION_NAME_LAST = "institution_name_last";
        public static final String REFERRING_PHYSICIAN_NAME = "referring_physician_name";
        public static final String REFERRING_RECORD = "referring_record";
        public static final String PATIENT_BIRTH_DATE = "patient_birth_date";
        public static final String PATIENT_SEX = "patient_sex";
        public static final String STUDY_ID = "study_id";
        public static final String STATION_NAME_LAST = "station_name_last";
        public static final String SCHEDULED_STATION_NAME = "scheduled_station_name";
        public static final String STUDY_DESCRIPTION = "study_description";
        public static final String SCHEDULED_PERFORMING_PHYSICIAN_NAME = "scheduled_performing_physician_name";
        public static final String SERIES = "series";
        public static final String INDICATION = "indication";
        public static final String DICOM_EXPORT_FILE_PATH = "dicom_export_file_path";
        public static final String DICOM_EXPORT_FILE_TOTAL_NUM = "dicom_export_file_total_num";

        /**
         * A _last key is a different string from its base key, so any key-value lookup treats them
         * as separate entries and writing one leaves the other unchanged.
         */
        public static final String IP_LAST = "ip_last";
        public static final String PORT_LAST = "port_last";
        public static final String REMOTE_AE_TITLE_LAST = "remote_ae_title_last";
        public static final String STUDY_INSTANCE_UID_LAST = "study_instance_uid_last";
        public static final String INSTITUTION_NAME_STATUS_LAST = "institution_name_status_last";
        public static final String ACCESSION_NUMBER_LAST = "accession_number_last";
        public static final String PATIENT_NAME_LAST = "patient_name_last";
        public static final String PATIENT_ID_LAST = "patient_id_last";
        public static final String REFERRING_PHYSICIAN_NAME_LAST = "referring_physician_name_last";
        public static final String REFERRING_RECORD_LAST = "referring_record_last";
        public static final String PATIENT_BIRTH_DATE_LAST = "patient_birth_date_last";
        public static final String PATIENT_SEX_LAST = "patient_sex_last";
        public static final String STUDY_ID_LAST = "study_id_last";
        public static final String STATION_NAME_STATUS_LAST = "station_name_status_last";
        public static final String SCHEDULED_PERFORMING_PHYSICIAN_NAME_LAST = "scheduled_performing_physician_name_last";
        public static final String SCHEDULED_STATION_NAME_LAST = "scheduled_station_name_last";
        public static final String SCHEDULED_PROCEDURE_STEP_START_DATE_LAST = "scheduled_procedure_step_start_date_last";
        public static final String SCHEDULED_PROCEDURE_STEP_END_DATE_LAST = "scheduled_procedure_step_end_date_last";
        public static final String SCHEDULED_PROCEDURE_STEP_START_TIME_LAST = "scheduled_procedure_step_start_time_last";
        public static final String SCHEDULED_PROCEDURE_STEP_END_TIME_LAST = "scheduled_procedure_step_end_time_last";
        public static final String STUDY_DESCRIPTION_LAST = "study_description_last";
        public static final String INDICATION_LAST = "indication_last";
        public static final String SPECIFIC_CHARACTER_SET = "specific_character_set";
        public static final String SPECIFIC_CHARACTER_SET_LAST = "specific_character_set_last";

        /**
         * The search_ keys form a third family beside the base and _last keys and follow the same
         * lower-case rule.
         */
        public static final String SEARCH_ACCESSION_NUMBER_LAST = "search_accession_number_last";
        public static final String SEARCH_PATIENT_NAME_LAST = "search_patient_name_last";
        public static final String SEARCH_PATIENT_ID_LAST = "search_patient_id_last";
        public static final String SEARCH_PATIENT_BIRTH_DATE_LAST = "search_patient_birth_date_last";
        public static final String SEARCH_START_DATE_LAST = "search_start_date_last";
        public static final String SEARCH_END_DATE_LAST = "search_end_date_last";
        public static final String SEARCH_MODALITY_LAST = "search_modality_last";
        public static final String TOTAL_WORKLIST_DOWNLOADED_MEMBER_NUMBER = "total_worklist_downloaded_member_number";
        public static final String SCHEDULED_PROCEDURE_STEP_START_DATE = "scheduled_procedure_step_start_date";
        public static final String SCHEDULED_PROCEDURE_STEP_END_DATE = "scheduled_procedure_step_end_date";
        public static final String SCHEDULED_PROCEDURE_STEP_START_TIME = "scheduled_procedure_step_start_time";
        public static final String SCHEDULED_PROCEDURE_STEP_END_TIME = "scheduled_procedure_step_end_time";

        public static final String LOCAL_AE_TITLE_LAST = "local_ae_title_last";

        /**
         * The send_dicom keys make a fourth family, kept apart from the plain _last keys with the
         * same stem, such as ip_last and ip_send_dicom_last.
         */
        public static final String LOCAL_AE_TITLE_SEND_DICOM_LAST = "local_ae_title_send_dicom_last";
        public static final String MULTIFRAME_RECORD_SIZE = "multiframe_record_size";
        public static final String MULTIFRAME_RECORD_SEC = "multiframe_record_sec";
        /**
         * The string's word order differs from the identifier: it reads
         * institution_name_status_send_dicom_last, and the station key below does the same, so the
         * text cannot be rebuilt from the constant name.
         */
        public static final String INSTITUTION_NAME_SEND_DICOM_STATUS_LAST = "institution_name_status_send_dicom_last";
        public static final String STATION_NAME_SEND_DICOM_STATUS_LAST = "station_name_status_send_dicom_last";
        public static final String INSTITUTION_NAME_SEND_DICOM_LAST = "institution_name_send_dicom_last";
        public static final String STATION_NAME_SEND_DICOM_LAST = "station_name_send_dicom_last";
        public static final String SERVER_NAME_LAST = "server_name_last";
        public static final String SERVER_NAME_SEND_DICOM_LAST = "server_name_send_dicom_last";
        public static final String PORT_SEND_DICOM_LAST = "port_send_dicom_last";
        public static final String REMOTE_AE_TITLE_SEND_DICOM_LAST = "remote_ae_title_send_dicom_last";
        public static final String IP_SEND_DICOM_LAST = "ip_send_dicom_last";

        /**
         * ID and ID_LAST are the shortest keys, "id" and "id_last"; they follow the same
         * base-and-twin pattern as the longer ones.
         */
        public static final String ID_LAST = "id_last";
        public static final String ID = "id";

        /**
         * These values drop underscores only where the names do: MVERTICALMEASUREDATA becomes
         * mverticalmeasuredata, while REVIEW_RE_EDIT_IMAGE keeps its underscores.
         */
        public static final String MEASUREDATA = "measuredata";
        public static final String MVERTICALMEASUREDATA = "mverticalmeasuredata";
        public static final String ELLIPSEDATA = "ellipsedata";
        public static final String POLYGONDATA = "polygondata";
        public static final String BLADDERLEFTDATA = "bladderleftdata";
        public static final String BLADDERRIGHTDATA = "bladderrightdata";
        public static final String BLADDERVOLUMEDATA = "bladdervolumedata";
        /**
         * Date and Time are mixed-case names for fields; written as PrefrenceKey.Date from outside
         * this class, they stay distinct from the java.util.Date type.
         */
        public static final String Date = "date";
        public static final String Time = "time";
        public static final String PWINFO = "pwinfo";
        public static final String PIXELSPACING = "pixelspacing";
        public static final String ROWSNUM = "rowsnum";
        public static final String COLUMNSNUM = "columnsnum";
        public static final String FRAMETIME = "frametime";
        public static final String ACCESSIONNUMBER = "accessionnumber";
        public static final String IMAGE = "image";
        public static final String REVIEW_RE_EDIT_IMAGE = "review_re_edit_image";
        public static final String REVIEW_RE_EDIT_INFO = "review_re_edit_info";


        public static final String SSID = "ssid";
    }

    /**
     * Together with the mode codes that follow, this runs from 1 to 38 with no gaps and no
     * repeats, so a switch over the group can list each value once.
     */
    public static final int CLEAR_ALL = 1;

    // Measure Mode
    public static final int ARROW = 5;

    /**
     * Declared after ARROW (5) but numbered 2 to 4; declaration order has no effect, only the
     * numbers count, and the next free number in this run is 39.
     */
    public static final int ELLIPSE = 2;
    public static final int DISTANCE = 3;
    public static final int MARK = 4;


    public static final int ANNOTATE_UP = 6;
    public static final int ANNOTATE_DOWN = 7;
    /**
     * MMeasure is 12 although it is declared ahead of the PW codes 8 to 11.
     */
    public static final int MMeasure = 12;
    public static final int PWMeasureSTHR = 8;
    public static final int PWMeasureRPE = 9;
    public static final int PWMeasurePI = 10;
    public static final int PWMeasureVTI = 11;

    public static final int AngleMeasure = 13;
    public static final int IMT = 14;
    public static final int Polygon = 15;
    public static final int VolumeL = 16;
    public static final int VolumeR = 17;

    public static final int ANNOTATE_LEFT = 18;
    public static final int ANNOTATE_RIGHT = 19;

    // Measure Mode
    public static final int OB_AC = 20;
    /**
     * OB_AC to OB_GS take 20 to 25 in declaration order, right after ANNOTATE_RIGHT (19).
     */
    public static final int OB_HC = 21;
    public static final int OB_FL = 22;
    public static final int OB_BPD = 23;
    public static final int OB_CRL = 24;
    public static final int OB_GS = 25;

    public static final int MVentricleMeasure = 26;
    public static final int HipJoint = 27;
    public static final int EDArea = 28;
    public static final int EDLength = 29;
    public static final int ESArea = 30;
    public static final int ESLength = 31;

    public static final int PWDiam = 32;
    public static final int PWMeasureEARatio = 33;

    /**
     * OB_Q1 to OB_Q4 are consecutive (34 to 37), so OB_Q1 + n gives the nth quadrant code only
     * while this spacing holds.
     */
    public static final int OB_Q1 = 34;
    public static final int OB_Q2 = 35;
    public static final int OB_Q3 = 36;
    public static final int OB_Q4 = 37;


    /**
     * 38 is the highest code in this run.
     */
    public static final int CCAStenosis = 38;


    /**
     * This group starts again at 1 and 2, the same numbers as CLEAR_ALL and ELLIPSE, so these
     * values are only meaningful where codes from that group cannot appear.
     */
    public static final int HP_Tutorial = 1;
    public static final int HP_Settings = 2;
}
