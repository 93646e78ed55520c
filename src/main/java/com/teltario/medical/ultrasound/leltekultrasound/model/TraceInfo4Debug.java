/*
 * Keeps three fixed-size histories in static memory, of UI activity names, probe modes and click
 * events, each tagged with a timestamp to the second, and logs the whole history each time one
 * changes. addMode, printCurrentActivityAndLine and clickEvent each set a shared current string,
 * call their CombineTimeInfo method to append the time, then insert that string at index 0. The
 * older entries shift back and the last one is dropped. All state is static, so every caller in
 * the process shares the same lists.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TraceInfo4Debug {
    /**
     * Length of every history; addMode's remove(N) and the arraycopy lengths assume each array has
     * exactly this many slots.
     */
    private static final int N=10;
    private static String currentClickString = ""; // append the click time
    private static String currentModeString = ""; // append the change mode time
    private static String currentUIActivityString = ""; // append the change ui activity time

    /**
     * Filled with "None" by the static block, so slots not yet written show as "None" in the
     * logged output.
     */
    private static String[] OperationUIActivityList = new String[N];
    private static String[] OperationModeList = new String[N];
    private static String[] OperationClickList = new String[N];


    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("(MM/dd HH:mm:ss)");

    static {
        for ( int i = 0 ; i< N;i++) {
            TraceInfo4Debug.OperationUIActivityList[i]="None";
            TraceInfo4Debug.OperationModeList[i]="None";
            TraceInfo4Debug.OperationClickList[i]="None";
        }

    }

    /**
     * Restores the mode and click histories to "None"; the UI activity history is left unchanged.
     */
    public static void modeListReset(){
        for ( int i = 0 ; i< N;i++) {
            TraceInfo4Debug.OperationModeList[i]="None";
            TraceInfo4Debug.OperationClickList[i]="None";
        }
    }

    public static void addMode(Probe.EnumMode currentMode) {

        currentModeString = "";

        switch (currentMode) {
            case MODE_B:
                currentModeString = "MODE_B"; break;
            case MODE_M:
                currentModeString = "MODE_M"; break;
            case MODE_C:
                currentModeString = "MODE_C"; break;
            case MODE_PW:
                currentModeString = "MODE_PW"; break;
            case MODE_PD:
                currentModeString = "MODE_PD"; break;
            default:
                currentModeString = "MODE_Unknow"; break;
        }
        // Must run after currentModeString is set, because it appends the time to it, giving a
        // string of the form "MODE_C-(MM/dd HH:mm:ss)".
        modeCombineTimeInfo();

        // push the newest mode to the front and drop the oldest one
        ArrayList<String> aryList = new ArrayList<String>(Arrays.asList(OperationModeList));
        aryList.add(0,currentModeString);
        // After the insert the list holds N+1 items, so removing index N drops the former last
        // entry: [A..J] becomes [new, A..I].
        aryList.remove(N);
        // The list size equals the array length, so toArray fills the existing array and returns
        // it.
        OperationModeList = aryList.toArray(OperationModeList);

        Log.d("LesonoDEBUG", "TraceInfo4Debug addMode:" + Arrays.toString(OperationModeList));
    }

    public static void modeCombineTimeInfo(){
        // Dividing by 1000 discards the milliseconds, so the formatted time has whole-second
        // resolution.
        int timestamp=(int)(new Date().getTime()/1000);
        Date dt = new java.util.Date(timestamp* 1000L);
        SimpleDateFormat sdf =  new java.text.SimpleDateFormat("(MM/dd HH:mm:ss)");
        String sDate= sdf.format(dt);

        // Only the mode history puts a "-" between the name and the time; the activity and click
        // variants append the time directly.
        currentModeString = currentModeString + "-" + sDate;
    }


    public static void printCurrentActivityAndLine(String _Activity) {

        // Compares against the last stored entry, which is the name plus a timestamp. The same
        // activity reported twice in a row is recorded once, and any non-empty name contained in
        // that entry is skipped too.
        if(!_Activity.equals("") && currentUIActivityString.contains(_Activity))
            return;

        if(!_Activity.equals("")){
            currentUIActivityString = _Activity;
            ActivityCombineTimeInfo();
            // System.arraycopy copies overlapping ranges correctly, moving slots 0..8 to 1..9 and
            // discarding the old slot 9.
            System.arraycopy(OperationUIActivityList, 0, OperationUIActivityList, 1, N-1);
            OperationUIActivityList[0] = currentUIActivityString;
        }
        else{
            System.arraycopy(OperationUIActivityList, 0, OperationUIActivityList, 1, N-1);
            OperationUIActivityList[0] = "nil";
        }


        Log.d("LesonoDEBUG", "TraceInfo4Debug printCurrentActivityAndLine:" + Arrays.toString(OperationUIActivityList));
    }

    public static void ActivityCombineTimeInfo(){
        int timestamp=(int)(new Date().getTime()/1000);
        Date dt = new java.util.Date(timestamp* 1000L);
        SimpleDateFormat sdf =  new java.text.SimpleDateFormat("(MM/dd HH:mm:ss)");
        String sDate= sdf.format(dt);

        currentUIActivityString = currentUIActivityString + sDate;
    }



    public static void clickEvent(AppConstant.ClickId clickID) {

        switch (clickID) {
            case End_Exam_User_Click:
                currentClickString = "End_Exam_User_Click"; clickEventCombineTimeInfo(); break;
            case Back_Press_User_Click:
                currentClickString = "Back_Press_User_Click"; clickEventCombineTimeInfo(); break;
            case Back_Press_Prog_Click:
                currentClickString = "Back_Press_Prog_Click"; clickEventCombineTimeInfo(); break;
            case Eng_B_MODE_Click:
                currentClickString = "Eng_B_MODE_Click"; clickEventCombineTimeInfo(); break;
            case Eng_C_MODE_Click:
                currentClickString = "Eng_C_MODE_Click"; clickEventCombineTimeInfo(); break;
            // Any other ClickId is recorded as "Unknown_Click" with a time, so each call adds
            // exactly one entry.
            default:
                currentClickString = "Unknown_Click"; clickEventCombineTimeInfo(); break;
        }

        System.arraycopy(OperationClickList, 0, OperationClickList, 1, N-1);
        OperationClickList[0] = currentClickString;

        Log.d("LesonoDEBUG", "TraceInfo4Debug clickEvent:" + Arrays.toString(OperationClickList));

    }


    public static void clickEventCombineTimeInfo(){
        int timestamp=(int)(new Date().getTime()/1000);
        Date dt = new java.util.Date(timestamp* 1000L);
        SimpleDateFormat sdf =  new java.text.SimpleDateFormat("(MM/dd HH:mm:ss)");
        String sDate= sdf.format(dt);

        currentClickString = currentClickString + sDate;
    }



}
