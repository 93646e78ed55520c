/*
 * Keeps up to 100 worklist server entries as nine parallel string arrays, where one server's
 * fields all sit at the same slot index in every array. The constructor fills every slot with
 * empty strings, so a getter returns "" rather than null for a slot that was never set. Getters
 * and setters index the arrays directly, so any index outside 0..99 throws
 * ArrayIndexOutOfBoundsException. The total server count is a separate static value that callers
 * set themselves. It is not checked against how many slots hold data.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

public class WorklistServer {

    /**
     * Sizes all nine arrays, so changing it changes the capacity of every field at once; it is per
     * instance, not static.
     */
    public final int MAX_SERVER_NUM = 100;

    /**
     * Index i here pairs with index i in the title, IP, port, station and institution arrays below
     * to describe one server.
     */
    private String [] mServer_Name = new String[MAX_SERVER_NUM];
    public  String getServer_Name(int index)
    {
        return mServer_Name[index];
    }
    private String [] mLocal_AE_Title = new String[MAX_SERVER_NUM];
    public  String getLocal_AE_Title(int index)
    {
        return mLocal_AE_Title[index];
    }
    private String [] mRemote_AE_Title = new String[MAX_SERVER_NUM];
    public  String getRemote_AE_Title(int index)
    {
        return mRemote_AE_Title[index];
    }
    private String [] mIP = new String[MAX_SERVER_NUM];
    public  String getIP(int index)
    {
        return mIP[index];
    }
    /**
     * The port is kept as text like the other fields, so no numeric range is enforced here.
     */
    private String [] mPort = new String[MAX_SERVER_NUM];
    public  String getPORT(int index)
    {
        return mPort[index];
    }
    private String [] mStation_Name_Input = new String[MAX_SERVER_NUM];
    public  String getStation_Name_Input(int index)
    {
        return mStation_Name_Input[index];
    }
    private String [] mStation_Name_Input_Status = new String[MAX_SERVER_NUM];
    public  String getStation_Name_Input_Status(int index)
    {
        return mStation_Name_Input_Status[index];
    }
    private String [] mInstitution_Name_Input = new String[MAX_SERVER_NUM];
    public  String getInstitution_Name_Input(int index)
    {
        return mInstitution_Name_Input[index];
    }
    private String [] mInstitution_Name_Input_Status = new String[MAX_SERVER_NUM];
    public  String getInstitution_Name_Input_Status(int index)
    {
        return mInstitution_Name_Input_Status[index];
    }

    /**
     * Static, so the count is shared by every WorklistServer instance: setting it through one
     * object changes what all others return.
     */
    private static int mTotal_server_num;
    public int getTotalServerNumber()
    {
        return mTotal_server_num;
    }

    /**
     * Loops over MAX_SERVER_NUM so that every slot of every array starts as "" before any setter
     * runs.
     */
    public WorklistServer()
    {
        for (int index=0; index < MAX_SERVER_NUM; index++) {
            mServer_Name[index] = "";
            mLocal_AE_Title[index] = "";
            mRemote_AE_Title[index] = "";
            mIP[index] = "";
            mPort[index] = "";
            mStation_Name_Input[index] = "";
            mStation_Name_Input_Status[index] = "";
            mInstitution_Name_Input[index] = "";
            mInstitution_Name_Input_Status[index] = "";
        }
    }

    /**
     * No range or null check: a null argument replaces the "" default, and a bad index throws
     * before anything is stored.
     */
    public void setServer_Name(int index, String Server_Name)
    {
        mServer_Name[index] = Server_Name;
    }

    public void setLocal_AE_Title(int index, String Local_AE_Title)
    {
        mLocal_AE_Title[index] = Local_AE_Title;
    }

    public void setRemote_AE_Title(int index, String Remote_AE_Title)
    {
        mRemote_AE_Title[index] = Remote_AE_Title;
    }

    public void setIP(int index, String IP)
    {
        mIP[index] = IP;
    }

    public void setPort(int index, String Port)
    {
        mPort[index] = Port;
    }

    public void setStation_Name_Input(int index, String Station_Name_Input)
    {
        mStation_Name_Input[index] = Station_Name_Input;
    }

    public void setStation_Name_Input_Status(int index, String Station_Name_Input_Status)
    {
        mStation_Name_Input_Status[index] = Station_Name_Input_Status;
    }

    public void setInstitution_Name_Input(int index, String Institution_Name_Input)
    {
        mInstitution_Name_Input[index] = Institution_Name_Input;
    }

    public void setInstitution_Name_Input_Status(int index, String Institution_Name_Input_Status)
    {
        mInstitution_Name_Input_Status[index] = Institution_Name_Input_Status;
    }

    /**
     * Stores any int, including negatives or values above MAX_SERVER_NUM, without touching the
     * arrays.
     */
    public void setTotalServerNumber(int TotalServerNumber)
    {
        mTotal_server_num = TotalServerNumber;
    }
}
