/*
 * Holds the numeric identifiers the app shares. Each enum's getValue returns its ordinal, except
 * in ParamId. ParamId packs four groups into one enum: parameters, system options, RD logs and
 * string commands. Each group is closed by a _MAX marker, and getValue maps the group to its own
 * range starting at 0, 200, 400 or 600. IdSum combines the four markers' mapped values into one
 * weighted total.
 */
package com.teltario.medical.ultrasound.utils;

public class CommonId {

    /**
     * These are the base numbers of the four ParamId groups; getValue adds each entry's position
     * within its group to one of them.
     */
    private final static int StartId_Param = 0;
    private final static int StartId_Sys = 200;
    private final static int StartId_RD = 400;
    private final static int StartId_STR = 600;

    /**
     * This is a weighted sum of the mapped marker values: 44*3 + 213*4 + 402*5 + 612*6 = 6666. It
     * changes whenever an entry is added to any group.
     */
    public static final int IdSum() {
        return ParamId.ParamId_MAX.getValue() * 3  + ParamId.SysOptId_MAX.getValue() * 4 + ParamId.RDId_MAX.getValue() * 5 + ParamId.STR_ID_MAX.getValue() * 6;
    }

    //id for callback of ui when params listener run...
    public enum UIEventCallbackId {
        NONE,
        UI_EVENT_SPATIAL_COMPOUND,
        UI_EVENT_FOCUS_BMODE,
        UI_EVENT_NEEDLE_ENHANCEMENT,
        UI_EVENT_MULTI_FOCUS;

        public int getValue() {
            return this.ordinal();
        }
    }

    public enum SoftwareLicenceID {
        FatMeasure,
        TestingLicence,;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Values are ordinals, so the NONE_ fillers hold the five modes at 0..4 and Feature_DICOM at
     * 31; inserting or removing any entry shifts them.
     */
    public enum FeatureId{
        Feature_MODE_B,
        Feature_MODE_M,
        Feature_MODE_C,
        Feature_MODE_PW,
        Feature_MODE_PD,
        NONE_5,
        NONE_6,
        NONE_7,
        NONE_8,
        NONE_9,
        NONE_10,
        NONE_11,
        NONE_12,
        NONE_13,
        NONE_14,
        NONE_15,
        NONE_16,
        NONE_17,
        NONE_18,
        NONE_19,
        NONE_20,
        NONE_21,
        NONE_22,
        NONE_23,
        NONE_24,
        NONE_25,
        NONE_26,
        NONE_27,
        NONE_28,
        NONE_29,
        NONE_30,
        Feature_DICOM;

        public int getValue() {
            return this.ordinal();
        }
    };

    /**
     * The values are ordinals 0, 1 and 2, so the order of these three entries fixes their numbers.
     */
    public enum ChargeModeId{
        NO_CHAREG_AT_ALL,
        NO_CHARGE_IN_SCAN,
        CHARGE_IN_SCAN;

        public int getValue() {
            return this.ordinal();
        }
    };

    /**
     * getValue uses the _MAX markers as group boundaries, so a new entry must go before the marker
     * of its own group. Placing it after a marker moves it into the next group and shifts every
     * later value.
     */
    public enum ParamId {
        PARAM_FREQ,                             //0
        PARAM_FREQ_THI,
        PARAM_FREQ_RX,
        PARAM_DEPTH,
        PARAM_ENHANCEMENT,
        PARAM_DR,
        PARAM_GRAY_MAP,
        PARAM_GAIN,
        PARAM_TGC_ARRAY,
        PARAM_PRF,
        PARAM_CYCLE_NUM,
        PARAM_COMPOUND_NUM,
        PARAM_FRAME_RATE,
        PARAM_PERSISTENCE,
        PARAM_COLOR_ANGLE,
        PARAM_COLOR_SENSITIVITY,
        PARAM_COLOR_NOISE,
        PARAM_COLOR_VELOCITY_THRESHOLD,
        PARAM_COLOR_VARIANCE_THRESHOLD,
        PARAM_SCAN_LINES,
        PARAM_FOCUS_BMODE,
        PARAM_VOLTAGE,
        PARAM_OHM,
        PARAM_WALL_FILTER,
        PARAM_GATE_NUM_PW,
        PARAM_GATE_MM_PW,
        PARAM_GATE_ANGLE_PW,
        PARAM_DECIMATION,
        PARAM_ENSEMBLE_PW,
        PARAM_QUERY_SYS_FOCUS,
        PARAM_PW_MEASURE_VTI_ENV,
        PARAM_PW_MEASURE_VTI_POINT,
        PARAM_SPATIAL_COMPOUNDING,
        PARAM_ENABLE_RECONNECT,
        PARAM_NEEDLE_ENHANCE,

        PARAM_NEEDLE_ANGLE,
        PARAM_NEEDLE_GAIN,
        PARAM_NEEDLE_ENHANCEMENT_ADJUST_PARAM_INDEX,
        PARAM_NEEDLE_ENHANCEMENT_PARAM_ADJUST_RATIO,
        PARAM_NEEDLE_ENHANCEMENT_PARAM_VALUE,

        PARAM_NEEDLE_ENHANCEMENT_FREQUENCY,
        PARAM_MULTI_FOCUS,
        PARAM_MULTI_FOCUS_POINT,
        PARAM_AUTO_ADJUST_IQ,
        /**
         * This marker maps to 44, which is also the number of parameter entries before it.
         */
        ParamId_MAX,

        SYS_MENU_ADV_ON,               //0            //200     //Separate into Two Type (Params and Options)
        SYS_PROBE_ANGLE,
        SYS_COLOR_MAP_ARRAY,
        SYS_FREEZE_TIMER,
        SYS_JPEG_ENCODE_BMODE,
        SYS_JPEG_ENCODE_QUALITY,       //5
        SYS_CHARGE_CONTROL,
        SYS_FEATURE_TYPE_ARRAY,                 //Authorize the configuration each time you power on
        SYS_THROTTLE_HALF_TEMPERATURE,          //Threshold of throttling Temperature when scanning
        SYS_APP_STATUS_RECONNECT,               //Flag for the reconnect process for storing states

        SYS_UPSIDE_DOWN,         //10
        SYS_COLOR_NEG_INV,
        SYS_COLOR_POLARITY,
        /**
         * This marker maps to 213, that is 200 plus the 13 options before it, not to the count
         * alone.
         */
        SysOptId_MAX,

        RD_REGISTERS_LOG,              //0        //400
        RD_TABLE_LOG,
        RDId_MAX,

        STR_WORK_DIR,                  //0        //600
        STR_PATIENT_INDEX_QUERY,
        STR_PATIENT_INDEX_UPDATE,
        STR_PATIENT_INDEX_INSERT,
        STR_PATIENT_INDEX_DELETE,

        STR_PATIENT_INFO_MAX_ID,       //5
        STR_PATIENT_INFO_QUERY,
        STR_PATIENT_INFO_UPDATE,
        STR_PATIENT_INFO_INSERT,
        STR_PATIENT_INFO_DELETE,

        STR_PATIENT_INFO_TOTAL,
        STR_PATIENT_INFO_LIMIT_OFFSET,
        STR_ID_MAX;

        /**
         * getValue finds the first marker at or after this entry. It subtracts the previous
         * marker's ordinal plus one and adds the group's base. For example, SYS_PROBE_ANGLE
         * (ordinal 46) gives 46 + 200 - 44 - 1 = 201, and STR_WORK_DIR (ordinal 62) gives 62 + 600
         * - 61 - 1 = 600.
         */
        public int getValue() {
            if (this.ordinal() <= ParamId_MAX.ordinal()) {
                return this.ordinal() + StartId_Param;
            } else if (this.ordinal() <= SysOptId_MAX.ordinal()) {
                return this.ordinal() + StartId_Sys - ParamId_MAX.ordinal() - 1;
            } else if (this.ordinal() <= RDId_MAX.ordinal()) {
                return this.ordinal() + StartId_RD - SysOptId_MAX.ordinal() - 1;
            } else if (this.ordinal() <= STR_ID_MAX.ordinal()) {
                return this.ordinal() + StartId_STR - RDId_MAX.ordinal() - 1;
            }
            // No current entry reaches this line, because every ordinal is at most STR_ID_MAX's.
            return -1;
        }
    }
}
