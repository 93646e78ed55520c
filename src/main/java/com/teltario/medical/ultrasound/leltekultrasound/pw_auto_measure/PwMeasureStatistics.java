/*
 * Holds one set of PW measurement values and their volume flow figures as plain float fields.
 * Values arrive one by one through setters or in bulk: setDataArray unpacks a 16-element array in
 * a fixed index order, and setVolumeDataArray unpacks a 4-element array into the F_-prefixed
 * fields. Most getters return the stored value unchanged. PI and RI are returned as magnitudes,
 * and ACCL is returned truncated to an int.
 */
package com.teltario.medical.ultrasound.leltekultrasound.pw_auto_measure;

public class PwMeasureStatistics {

    //S/D
    private float SD;
    //EDV
    private float EDV;
    //PSV
    private float PSV;
    //Tav
    private float TAV;
    //PI
    private float PI;
    //RI
    private float RI;
    //VTI
    private float VTI;
    //HR
    private int HR;
    //S/B
    private float SB;
    //ACCL
    private float ACCL;
    //ACCT
    private float ACCT;

    /**
     * Filled from index 15, the last slot of the bulk array, not next to TAV at index 3.
     */
    private float TAVMax;

    private float VFM;//平均体积流量


    private float VFC;//峰值体积流量

    private float VFCMax;

    private float VFD;

    /**
     * The F_ fields are set only by setVolumeDataArray or their own setters, never by
     * setDataArray.
     */
    private float F_VFM;

    private float F_VFC;

    private float F_VFCMax;

    private float F_VFD;

    public float getSD() {
        return SD;
    }

    public void setSD(float SD) {
        this.SD = SD;
    }

    public float getEDV() {
        return EDV;
    }

    public void setEDV(float EDV) {
        this.EDV = EDV;
    }

    public float getPSV() {
        return PSV;
    }

    public void setPSV(float PSV) {
        this.PSV = PSV;
    }

    public float getTAV() {
        return TAV;
    }

    public void setTAV(float TAV) {
        this.TAV = TAV;
    }

    public float getTAVMax() {
        return TAVMax;
    }

    public void setTAVMax(float TAVMax) {
        this.TAVMax = TAVMax;
    }

    /**
     * Returns the magnitude only, so a stored -1.2 reads as 1.2; the field itself keeps the sign.
     */
    public float getPI() {
        return Math.abs(PI);
    }

    public void setPI(float PI) {
        this.PI = PI;
    }

    /**
     * Same handling as PI: a stored RI of -0.7 is returned as 0.7.
     */
    public float getRI() {
        return Math.abs(RI);
    }

    public void setRI(float RI) {
        this.RI = RI;
    }

    public float getVTI() {
        return VTI;
    }

    public void setVTI(float VTI) {
        this.VTI = VTI;
    }

    public int getHR() {
        return HR;
    }

    public void setHR(int HR) {
        this.HR = HR;
    }

    public float getSB() {
        return SB;
    }

    public void setSB(float SB) {
        this.SB = SB;
    }

    /**
     * The cast drops the fraction toward zero, so a stored 3.7 reads as 3 and -3.7 as -3, while
     * setACCL accepts the full float.
     */
    public int getACCL() {
        return (int) ACCL;
    }

    public float getVFC() {
        return VFC;
    }

    public void setVFC(float VFC) {
        this.VFC = VFC;
    }

    public float getVFCMax() {
        return VFCMax;
    }

    public void setVFCMax(float VFCMax) {
        this.VFCMax = VFCMax;
    }

    public float getVFD() {
        return VFD;
    }

    public void setVFD(float VFD) {
        this.VFD = VFD;
    }

    public float getVFM() {
        return VFM;
    }

    public void setVFM(float VFM) {
        this.VFM = VFM;
    }

    public void setACCL(float ACCL) {
        this.ACCL = ACCL;
    }

    public float getACCT() {
        return ACCT;
    }

    public void setACCT(float ACCT) {
        this.ACCT = ACCT;
    }

    public float getF_VFC() {
        return F_VFC;
    }

    public void setF_VFC(float F_VFC) {
        this.F_VFC = F_VFC;
    }

    public float getF_VFCMax() {
        return F_VFCMax;
    }

    public void setF_VFCMax(float F_VFCMax) {
        this.F_VFCMax = F_VFCMax;
    }

    public float getF_VFD() {
        return F_VFD;
    }

    public void setF_VFD(float F_VFD) {
        this.F_VFD = F_VFD;
    }

    public float getF_VFM() {
        return F_VFM;
    }

    public void setF_VFM(float F_VFM) {
        this.F_VFM = F_VFM;
    }

    //currentPwMeasuredData[ind]  ind =0  1  2   3   4 5  6  7  8  9    10  11  12  13 14 15
    //a/b                             SD EDV PSV TAV PI RI VTI SB HR ACCL ACCT VFM VFc VFcmax VFd TAVMax
    public void setDataArray(float [] pwMeasureData) {
        // A null array leaves every field as it was. A shorter array, say length 10, overwrites
        // indices 0..9 and then throws ArrayIndexOutOfBoundsException at index 10, leaving the
        // fields partly updated.
        if (pwMeasureData == null)  return;

        SD      = pwMeasureData[0];
        EDV     = pwMeasureData[1];
        PSV     = pwMeasureData[2];
        TAV     = pwMeasureData[3];
        PI      = pwMeasureData[4];
        RI      = pwMeasureData[5];
        VTI     = pwMeasureData[6];
        SB      = pwMeasureData[7];
        // HR arrives as a float and is truncated, so 72.9 is stored as 72.
        HR      = (int)pwMeasureData[8];
        ACCL    = pwMeasureData[9];
        ACCT = pwMeasureData[10];
        //添加容积流量值 VFM...VFD,VFM为平均流量
        VFM = pwMeasureData[11];
        VFC = pwMeasureData[12];
        VFCMax = pwMeasureData[13];
        VFD = pwMeasureData[14];

        TAVMax = pwMeasureData[15];

    }

    public void setVolumeDataArray(float [] pwVolumeMeasureData){
        // Null is ignored; otherwise at least four elements are needed, read in the order F_VFM,
        // F_VFC, F_VFCMax, F_VFD.
        if (pwVolumeMeasureData == null) return;
        F_VFM = pwVolumeMeasureData[0];
        F_VFC = pwVolumeMeasureData[1];
        F_VFCMax = pwVolumeMeasureData[2];
        F_VFD = pwVolumeMeasureData[3];
    }

}
