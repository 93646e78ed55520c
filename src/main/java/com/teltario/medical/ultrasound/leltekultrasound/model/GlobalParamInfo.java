package com.teltario.medical.ultrasound.leltekultrasound.model;

public class GlobalParamInfo {

    public static boolean isUpdatedWorklistfromWroklistActivity;
    public static boolean isBreakProbeWiFiConnectforSendDICOM;
    public static boolean isCompleteSendDICOMQue;
    /**
     * Creating an instance resets the shared static flags; before that, all three are false.
     */
    GlobalParamInfo(){
        isUpdatedWorklistfromWroklistActivity = false;
        isBreakProbeWiFiConnectforSendDICOM = false;
        isCompleteSendDICOMQue = true;
    }
}
