/*
 * Builds the list of setting entries usable with one probe from a flat string table, and caches
 * one decoded parameter block. Init must run first: it fills infolist and settingInfoCount, which
 * getInfoCount and getSetInfo read, and raises MAX_SID_NOW, from which getNewSettingId derives the
 * next id. DB_SettingsParas unpacks a float array in a fixed order into the single paras object
 * that getParams hands out, so each call overwrites the values earlier callers hold.
 */
package com.teltario.medical.ultrasound.viewer.model;

import android.content.SharedPreferences;

import com.teltario.medical.ultrasound.utils.Log;
import com.bradatra.leltekultrasound.LelJNI;

public class PreSettings {
    /**
     * Number of strings per entry, in this order: part id, probe id, setting id, title, icon file.
     */
    private final int COLUMN_COUMT_PART = 5;
    private SetInfo[] infolist;
    private int settingInfoCount =  0;
    /**
     * Highest setting id seen, capped at 12000 when read; Init never resets it, so it only grows
     * across calls.
     */
    private int MAX_SID_NOW =  0;

    public void Init(int probeId, String[] settingParts, SharedPreferences prefs){

        //settingParts[]每5个构成setInfo,固定规则
        int plen = settingParts.length / COLUMN_COUMT_PART;
        settingInfoCount = 0;
        // Sized for every entry, but only the first settingInfoCount slots get filled and the rest
        // stay null. Example: 12 strings give plen 2, and the last two strings are ignored.
        infolist = new SetInfo[plen];
         for (int i = 0; i < plen; i ++)
        {
            SetInfo setInfo = new SetInfo();
            // Integer.valueOf throws NumberFormatException if an id string is not a decimal
            // integer, which stops Init part way through.
            setInfo.partId = Integer.valueOf(settingParts[i*COLUMN_COUMT_PART +0]);
            setInfo.probeId = Integer.valueOf(settingParts[i*COLUMN_COUMT_PART +1]);
            setInfo.settingId = Integer.valueOf(settingParts[i*COLUMN_COUMT_PART +2]);
            setInfo.Name_title = settingParts[i*COLUMN_COUMT_PART +3];
            setInfo.Name_icon_file = settingParts[i*COLUMN_COUMT_PART +4];
            //只处理partId小于20200421的项
            if (setInfo.partId < 20200421) {
                //加入列表中
                if (setInfo.probeId == probeId)
                {
                    // Board bit 0x4 clear: every entry of this probe is kept. Bit set: parts 5020
                    // and 5120 are dropped, and so are parts between 10000 and 12000 whose stored
                    // default part for their setting id is one of those two.
                    if ((LelJNI.LelGetBoardID() & 0x4) == 0) {
                        infolist[settingInfoCount] = setInfo;
                        settingInfoCount++;
                    }else if (setInfo.partId != 5020 && setInfo.partId != 5120){//主板ID含0x4时跳过部位5020和5120
                        if(setInfo.partId > 10000 && setInfo.partId < 12000){
                            //读取该settingId对应默认部位
                            int _default_partid = prefs.getInt(""+setInfo.settingId, -1);
                            // A missing preference key yields -1, so an entry with no stored
                            // default part is kept.
                            if (_default_partid != 5020 && _default_partid != 5120){
                                infolist[settingInfoCount] = setInfo;
                                settingInfoCount++;
                            }
                        }else{
                            infolist[settingInfoCount] = setInfo;
                            settingInfoCount++;
                        }
                    }
                }

                //更新最大settingId
                if (MAX_SID_NOW < setInfo.settingId && setInfo.settingId <= 12000)
                {
                    // Entries of all probes count here, not only those matching probeId.
                    MAX_SID_NOW = setInfo.settingId;
                }
                //特殊调整condition
                if (setInfo.partId == 4213 || setInfo.partId == 4313 || setInfo.partId == 4413 || setInfo.partId == 4713)
                {
                    // Applied even when the entry was not added to the list above; for these four
                    // parts only modeAllow slot 0 stays true.
                    setInfo.modeAllow[0] = true;
                    setInfo.modeAllow[1] = false;
                    setInfo.modeAllow[2] = false;
                    setInfo.modeAllow[3] = false;
                    setInfo.modeAllow[4] = false;
                }
            }

        }
        Log.d(LelJNI.DEBUG_TAG,"probeId= 0x" + Integer.toHexString(probeId) + ", settingInfoCount= " + settingInfoCount);
        Log.d(LelJNI.DEBUG_TAG,"LelJNI.LelGetBoardID():"+Integer.toHexString(LelJNI.LelGetBoardID()));
        Log.d(LelJNI.DEBUG_TAG,"LelJNI.LelGetBoardID():"+Integer.toHexString(LelJNI.LelGetBoardID() & 0x4));

        //强制设为模板最大值1W
        if (MAX_SID_NOW < 10000)
        {
            // The floor makes getNewSettingId return at least 10001 after Init. Example: a highest
            // id of 305 gives 10001, and a highest id of 10500 gives 10501.
            MAX_SID_NOW = 10000;
        }

    }

    //申请空间缓存参数
    public SettingParas paras = new SettingParas();

    /**
     * Expects at least 66 floats in this fixed order; a shorter array throws
     * ArrayIndexOutOfBoundsException after earlier fields were already overwritten. Integer fields
     * truncate toward zero, so 3.9 becomes 3. Fields not read here, such as gainM or THIBMode,
     * keep their earlier values.
     */
    public void DB_SettingsParas(float[] results){

        paras.comment = "";
        int idx = 0;

        paras.depth = results[idx++];
        paras.freq = results[idx++];
        paras.freq_Harmonic = results[idx++];
        paras.gainBC = (int)results[idx++];
        paras.gainPW = (int)results[idx++];
        paras.enhancement = (int)results[idx++];
        paras.dr = (int)results[idx++];
        paras.grayMap = (int)results[idx++];
        paras.compound = (int)results[idx++];
        paras.frameRateB = results[idx++];
        paras.cycleNumB = results[idx++];
        paras.cycleNumB_THI = results[idx++];
        paras.tgcB = (int)results[idx++];

        int i = 0;
        // Twelve TGC values follow tgcB, at indexes 13 to 24.
        for (; i < 12; i++) {
            paras.tgcArray[i] = (int)results[idx++];
        }
        Log.i("xxcc", "paras.tgcArray= , " + paras.tgcArray[0] + ", " + paras.tgcArray[1] + ", " + paras.tgcArray[2] );
        Log.i("xxcc", "paras.tgcArray= , " + paras.tgcArray[3] + ", " + paras.tgcArray[4] + ", " + paras.tgcArray[5]);
        Log.i("xxcc", "paras.tgcArray= , " + paras.tgcArray[6] + ", " + paras.tgcArray[7] + ", " + paras.tgcArray[8]);
        Log.i("xxcc", "paras.tgcArray= , " + paras.tgcArray[9] + ", " + paras.tgcArray[10] + ", " + paras.tgcArray[11]);
        // Values from index 25 onward.
        paras.scanline = (int)results[idx++];
        paras.beamformMethod = (int)results[idx++];
        paras.voltage = (int)results[idx++];
        paras.rx = results[idx++];
        paras.frameRateC = results[idx++];
        paras.cycleNumC = results[idx++];
        paras.noiseC = (int)results[idx++];
        paras.prf = results[idx++];
        paras.sensitivity = (int)results[idx++];
        paras.angleC = results[idx++];
        paras.persistence = (int)results[idx++];
        paras.tgcC = (int)results[idx++];
        paras.gainCtrl = (int)results[idx++];
        paras.ByPwr = (int)results[idx++];
        paras.VelocityRejH = (int)results[idx++];
        paras.colorWall = (int)results[idx++];
        paras.TXFreqC = results[idx++];
        paras.TXFreqPW = results[idx++];
        paras.logdPW = (int)results[idx++];
        paras.loggPW = (int)results[idx++];
        paras.prfPW = results[idx++];
        paras.cyclePW = results[idx++];
        paras.deciPW = (int)results[idx++];
        paras.gatePW = (int)results[idx++];
        paras.anglePW = (int)results[idx++];
        paras.ensemblePW = (int)results[idx++];
        paras.LogGama = results[idx++];
        paras.LogMin = results[idx++];
        paras.LogMax = results[idx++];
        paras.pseudoColorB = (int)results[idx++];
        paras.gainMMode = results[idx++];
        paras.logdMMode = results[idx++];
        paras.logdOffset = results[idx++];
        paras.prfMMode = results[idx++];
        paras.pseudoColorM = (int)results[idx++];
        paras.pseudoColorPW = (int)results[idx++];

        // The last five values, at indexes 61 to 65.
        paras.lelEnableSpatialCompd = (int)results[idx++];
        paras.lelPersistenceSpatialCompd = (int)results[idx++];
        paras.lelEnableMultiFocus = (int)results[idx++];
        paras.lelPersistenceMultiFocus = (int)results[idx++];
        paras.lelMultiFocusDepthRatio = (int)results[idx++];
    }

    /**
     * Before Init has run, this returns 1.
     */
    public int getNewSettingId(){
        //返回新序号,最大id号+1
        return MAX_SID_NOW+1;
    }

    public int getInfoCount(){
        return settingInfoCount;
    }

    /**
     * idx must be below getInfoCount(); a higher idx inside the array returns null, one past the
     * array throws, and a call before Init fails because infolist is still null.
     */
    public SetInfo getSetInfo(int idx){
        return infolist[idx];
    }

    public SettingParas getParams(){
        return paras;
    }
}
