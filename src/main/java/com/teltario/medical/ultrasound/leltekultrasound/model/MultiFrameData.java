/*
 * Collects per-recording metadata for a multi-frame capture into ten string slots. Repeated values
 * in one slot are joined with semicolons, and the class counts how many frame paths were added.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import java.util.ArrayList;

public class MultiFrameData {
    /**
     * Slot indexes 0 to 9, matching the ten empty entries the constructor and Clear create.
     */
    public final int MULTI_FRAME_IMAGES_PATH = 0;
    public final int MULTI_DATE = 1;
    public final int MULTI_TIME = 2;
    public final int MULTI_PIXEL_SPACING = 3;
    public final int MULTI_ROW_NUM = 4;
    public final int MULTI_COL_NUM = 5;
    public final int MULTI_SSID = 6;
    public final int MULTI_FRAME_TIME = 7;
    public final int MULTI_SERIES = 8;
    public final int MULTI_PW_Info = 9;

    private ArrayList<String> mMultiFrameDataItem;
    private int mTotal_frames = 0;

    public MultiFrameData(){
        if(mMultiFrameDataItem == null) mMultiFrameDataItem = new ArrayList<String>();
        for(int i = 0; i < 10; i++) mMultiFrameDataItem.add("");
    }

    /**
     * Refills the ten empty slots after clearing; without them, getItem and addItem would throw on
     * any index.
     */
    public void Clear(){
        mTotal_frames = 0;
        mMultiFrameDataItem.clear();
        for(int i = 0; i < 10; i++) mMultiFrameDataItem.add("");
    }

    /**
     * Adding "a" and then "b" to slot 0 stores "a;b" and raises the frame count to 2. An ID
     * outside 0 to 9 throws IndexOutOfBoundsException.
     */
    public void addItem(int ID, String item){
        if(ID == MULTI_FRAME_IMAGES_PATH) mTotal_frames++;
        if(mMultiFrameDataItem.get(ID).length() == 0) {
            mMultiFrameDataItem.set(ID, item);
        }
        else{
            mMultiFrameDataItem.set(ID, mMultiFrameDataItem.get(ID).concat(";").concat(item));
        }
    }

    public String getItem(int ID){
        return mMultiFrameDataItem.get(ID);
    }

    public int getTotalFrames(){
        return mTotal_frames;
    }

}
