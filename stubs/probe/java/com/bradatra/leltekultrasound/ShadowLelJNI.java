/*
 * Stand-in for the probe's native library "native-lib" (LelJNI's native methods), for Robolectric,
 * the app's host here. It skips System.loadLibrary and answers each native that a job calls by
 * handing it to ProbeStandIn, which behaves like the device. Registered in robolectric.properties.
 */
package com.bradatra.leltekultrasound;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LelJNI.class)
public class ShadowLelJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    // ---- handshake and start (issue 2) ----

    @Implementation
    protected static void setJniRef(Object jniRef) {
        ProbeStandIn.get().setJniRef(jniRef);
    }

    @Implementation
    protected static String LelGetCVersion() {
        return ProbeStandIn.get().kernelVersion();
    }

    @Implementation
    protected static int LelGetEventSum() {
        return ProbeStandIn.EVENT_SUM;
    }

    @Implementation
    protected static int LelGetParamIdMAX() {
        return ProbeStandIn.PARAM_ID_SUM;
    }

    @Implementation
    protected void LelSetWorkDir(String path) {
        ProbeStandIn.get().workDir = path;
    }

    @Implementation
    protected boolean LelIsDBNeedUpdate() {
        return ProbeStandIn.get().isDBNeedUpdate();
    }

    @Implementation
    protected boolean LelIsDBNeedLogInfo() {
        return false;
    }

    @Implementation
    protected void LelSetStr(int type, String data, int num) {
        ProbeStandIn.get().strings.put(type, data);
    }

    // ---- connect, initialise, errors, release (issue 3) ----


    // ---- FPGA update (issue 4) ----


    // ---- scanning, parameters, presets (issue 5) ----

    @Implementation
    protected int LelGetProbeTypeJNI(boolean bUseCahce) {
        return ProbeScan.PROBE_TYPE;
    }

    @Implementation
    protected float LelGetPropertiesJNI(int prop) {
        return ProbeStandIn.get().scan.property(prop);
    }

    @Implementation
    protected int LelGetElement() {
        return (int) ProbeStandIn.get().scan.property(1);
    }

    @Implementation
    protected float LelGetParam(int type, int index) {
        return ProbeStandIn.get().scan.getParam(type, index);
    }

    @Implementation
    protected float[] LelGetParamArray(int type, int index) {
        return ProbeStandIn.get().scan.getParamArray(type, index);
    }

    @Implementation
    protected void LelSetParam(int type, int index, float data) {
        ProbeStandIn.get().scan.setParam(type, index, data);
    }

    @Implementation
    protected void LelSetTgcArray(float[] tgcArray, int selMode, boolean byPwr) {
        ProbeStandIn.get().scan.setTgc(tgcArray, selMode);
    }

    @Implementation
    protected void LelSetScanlineMmode(int scanlineM) {
        ProbeStandIn.get().scan.setScanlineM(scanlineM);
    }

    @Implementation
    protected void LelSetScanlinePWmode(float numCenterBeam) {
        ProbeStandIn.get().scan.setScanlinePW(numCenterBeam);
    }

    @Implementation
    protected float LelGetScanlinePWmode() {
        return ProbeStandIn.get().scan.scanLinePW;
    }

    @Implementation
    protected void LelSetDepthPWmode(float depthSamples) {
        ProbeStandIn.get().scan.depthPW = depthSamples;
    }

    @Implementation
    protected int LelGetSampleNum() {
        return ProbeStandIn.get().scan.sampleNum();
    }

    @Implementation
    protected String[] LelGetPresetOptions() {
        return ProbeStandIn.get().scan.presetOptions();
    }

    @Implementation
    protected float[] LelGetSettingParams(int rIdx) {
        return ProbeStandIn.get().scan.settingParams(rIdx);
    }

    @Implementation
    protected int getGrayMapCount() {
        return 7;
    }

    @Implementation
    protected int getDstWidthPx(int preDstWidthPx) {
        return ProbeStandIn.get().scan.width();
    }

    @Implementation
    protected float getRPx() {
        return ProbeStandIn.get().scan.rPx();
    }

    @Implementation
    protected float getOriginXPx() {
        return ProbeStandIn.get().scan.originX();
    }

    @Implementation
    protected float getOriginYPx() {
        return ProbeStandIn.get().scan.originY();
    }

    @Implementation
    protected void LelStartJNI() {
        ProbeStandIn.get().scan.start();
    }

    @Implementation
    protected void LelStopJNI() {
        ProbeStandIn.get().scan.stop();
    }

    @Implementation
    protected boolean LelIsModeLiveJNI() {
        return ProbeStandIn.get().scan.live;
    }

    @Implementation
    protected int LelGetMode() {
        return ProbeStandIn.get().scan.mode;
    }

    @Implementation
    protected void LelSwitchToBModeJNI() {
        ProbeStandIn.get().scan.switchMode(ProbeScan.MODE_B);
    }

    @Implementation
    protected void LelSwitchToMModeJNI() {
        ProbeStandIn.get().scan.switchMode(ProbeScan.MODE_M);
    }

    @Implementation
    protected void LelSwitchToCModeJNI() {
        ProbeStandIn.get().scan.switchMode(ProbeScan.MODE_C);
    }

    @Implementation
    protected void LelSwitchToPwModeJNI(boolean useSpeaker) {
        ProbeStandIn.get().scan.switchMode(ProbeScan.MODE_PW);
    }

    @Implementation
    protected void LelSwitchToPdModeJNI() {
        ProbeStandIn.get().scan.switchMode(ProbeScan.MODE_PD);
    }

    @Implementation
    protected int LelGetDisplayBufferWidthWithZoomJNI() {
        return ProbeStandIn.get().scan.width();
    }

    @Implementation
    protected int LelGetDisplayBufferHeightWithZoomJNI() {
        return ProbeScan.HEIGHT;
    }

    @Implementation
    protected int LelGetDisplayBufferWithZoomJNI(android.graphics.Bitmap pBitmap) {
        return ProbeStandIn.get().scan.displayImage(pBitmap);
    }

    @Implementation
    protected int LelGetMaxCinebuffer() {
        return ProbeStandIn.get().scan.cineCount();
    }

    @Implementation
    protected int LelGetCineWidth(int icinePos) {
        return ProbeStandIn.get().scan.cineWidth(icinePos);
    }

    @Implementation
    protected boolean LelGetCinebufferImage(int cineposition, android.graphics.Bitmap buffer, boolean isZoomOut) {
        return ProbeStandIn.get().scan.cineImage(cineposition, buffer);
    }

    @Implementation
    protected int LelGetPWBufferMax() {
        return ProbeScan.STRIP_W;
    }

    @Implementation
    protected int LelGetMBufferMax() {
        return ProbeScan.STRIP_W;
    }

    @Implementation
    protected int getPWbufferSize() {
        return ProbeScan.STRIP_H;
    }

    @Implementation
    protected int LelGetPWbufferImage(android.graphics.Bitmap pBitmap) {
        return ProbeStandIn.get().scan.stripImage(pBitmap);
    }


    // ---- measuring (issue 6) ----

    @Implementation
    protected float LelGetColorMaxFlowSpeed() {
        return ProbeMeasure.maxFlowSpeed(ProbeStandIn.get().scan);
    }

    @Implementation
    protected void openPWRealTimeEnvelopeLine(boolean enable, boolean bisLand) {
        ProbeMeasure.envelopeOf = enable ? ProbeStandIn.get().scan : null;
    }

    @Implementation
    protected float[] LelGetPWMeasureValuesRealTime() {
        return ProbeMeasure.pwValues(ProbeStandIn.get().scan);
    }


    // ---- DICOM association, shared by issues 8 and 9 (DicomScu, through dcmtk) ----

    @Implementation
    protected int LelResetDICOMSCU(String storeSCPIP, int port, String calledAET, String callingAET) {
        return DicomScu.reset(storeSCPIP, port, calledAET, callingAET);
    }

    @Implementation
    protected int LelSendECHORequest() {
        return DicomScu.echo();
    }

    @Implementation
    protected void LelCloseDICOMSCU() {
        DicomScu.close();
    }

    @Implementation
    protected String LelGetDicomSCULastError() {
        return DicomScu.lastError();
    }

    // ---- DICOM worklist (issue 8) ----

    @Implementation
    protected int LelSendFINDRequest(String[] dcmTagValues) {
        return DicomWorklist.find(dcmTagValues);
    }

    @Implementation
    protected String LelGetWorkList(int iStartPt, int iQueryNum) {
        return DicomWorklist.get(iStartPt, iQueryNum);
    }


    // ---- DICOM export and store (issue 9) ----

    @Implementation
    protected void LelResetDICOM(String path) {
        DicomStore.reset();
    }

    @Implementation
    protected int LelSetDICOM(android.graphics.Bitmap bitmap, String[] dcmTagValues, int idx, int count, String path) {
        return DicomStore.setDicom(bitmap, dcmTagValues, idx, count, path);
    }

    @Implementation
    protected int LelSendSTORERequest(String fileName) {
        return DicomStore.store(fileName);
    }

    @Implementation
    protected boolean LelGetDICOMFeatureType(String pixelSpacing) {
        return DicomStore.featureType(pixelSpacing);
    }

    @Implementation
    protected String LelGetDicomPixelSpacing(float depth, int pxWidth, int pxHeight, int scrPxWidth, int scrPxHeight) {
        return DicomStore.pixelSpacing(depth, pxWidth, pxHeight, scrPxWidth, scrPxHeight);
    }

    // ---- PW audio (issue 12) ----

    @Implementation
    protected void setDirectBuffer(java.nio.ByteBuffer res) {
        ProbePwAudio.start(ProbeStandIn.get(), res);
    }


}
