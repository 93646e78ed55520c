/*
 * Stand-in for the probe's native library "native-lib" (LelJNI's native methods), for Robolectric,
 * the app's host here. It skips System.loadLibrary and answers each native that a job calls by
 * handing it to ProbeStandIn, which behaves like the device. Registered in robolectric.properties.
 */
package com.bradatra.leltekultrasound;

import org.robolectric.annotation.Implementation;

import com.teltario.medical.ultrasound.utils.CommonId;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implements;

@Implements(LelJNI.class)
public class ShadowLelJNI {

    /**
     * Robolectric runs this empty method in place of LelJNI's own static initializer, so nothing
     * in that block runs under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    // ---- handshake and start ----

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
        // the only string set is the work folder (STR_WORK_DIR), which LelSetWorkDir already gave
    }

    // ---- connect, initialise, errors, release ----

    @Implementation
    protected void LelInitializeJNI(String filepath) {
        ProbeStandIn.get().initialize(filepath);
    }

    /** Called as Probe.ConnectProbe calls it: (fd, usage, productTest, probeType, ch24, ch5, ssid, gateway). */
    @Implementation
    protected void LelConnectJNI(int fd, byte usage, boolean productTest, int probeType, int ch24, int ch5,
                                 String ssid, int gateway) {
        ProbeStandIn.get().connect(usage, ch24, ch5, ssid);
    }

    @Implementation
    protected void LelDetachSysThread2() {
        // the kernel's system thread runs on without the start screen
    }

    @Implementation
    protected void LelResetTableLoad() {
        // the parameter tables are loaded again at the next connect
    }

    @Implementation
    protected void LelCloseFileIO() {
        // the stand-in keeps no files open
    }

    @Implementation
    protected void LelTerminationJNI() {
        ProbeStandIn.get().terminate();
    }

    @Implementation
    protected void LelSetDoNotFPGAUpgrade(boolean donotFPGAupgrade) {
        ProbeStandIn.get().doNotFPGAUpgrade = donotFPGAupgrade;
    }

    @Implementation
    protected static byte[] getPasswordByeArray(String ssid) {
        return ProbeStandIn.password(ssid).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static short LelGetVendorID() {
        return ProbeStandIn.get().vendorId;
    }

    @Implementation
    protected static short LelGetProductID() {
        return ProbeStandIn.get().productId;
    }

    @Implementation
    protected static short LelGetSpeciesID() {
        return ProbeStandIn.get().speciesId;
    }

    @Implementation
    protected static int LelGetBoardID() {
        return ProbeStandIn.get().boardId;
    }

    @Implementation
    protected static int LelGetFpgaRev() {
        return ProbeStandIn.get().fpgaRev;
    }

    @Implementation
    protected static String LelGetFPGAID() {
        return ProbeStandIn.get().fpgaId;
    }

    @Implementation
    protected static String LelGetSHA256ID() {
        return ProbeStandIn.get().sha256Id();
    }

    @Implementation
    protected static int LelGetWiFiVersion() {
        return ProbeStandIn.get().wifiVersion;
    }

    @Implementation
    protected static int LelGetWiFiGeneration() {
        return ProbeStandIn.get().wifiGeneration;
    }

    @Implementation
    protected static boolean LelGetMissingGoldenImage() {
        return ProbeStandIn.get().missingGoldenImage;
    }

    @Implementation
    protected static float LelGetTimerGlobalCalInfo(int idx, int item) {
        return ProbeStandIn.get().timerCal[idx][item];
    }

    @Implementation
    protected void LelSetFanLowerTemperature(int value) {
        // the stand-in has no fan to drive
    }

    @Implementation
    protected void LelSetFanUpperTemperature(int value) {
        // the stand-in has no fan to drive
    }


    // ---- FPGA update ----

    @Implementation
    protected boolean LelFpgaSpiCheckGoldenLoaded() {
        return ProbeStandIn.get().fpga.goldenLoaded;
    }

    @Implementation
    protected int LelCheckBatteryCurrentLevel() {
        return ProbeStandIn.get().scan.battery;
    }

    @Implementation
    protected static String LelGetBurninigVbat() {
        return ProbeStandIn.get().fpga.batteryRaw();
    }

    @Implementation
    protected int LelCheckCurrentTemperature() {
        return ProbeStandIn.get().scan.temperature;
    }

    @Implementation
    protected int LelFpgaSpiCurrentFPGARev() {
        return ProbeStandIn.get().fpgaRev;
    }

    @Implementation
    protected int LelFpgaSpiUpdateFPGARev() {
        return ProbeStandIn.get().fpga.imageRev;
    }

    @Implementation
    protected int LelFpgaSpiTrigger() {
        return ProbeStandIn.get().fpga.trigger();
    }

    @Implementation
    protected int LelFpgaSpiProgress() {
        return ProbeStandIn.get().fpga.progress();
    }

    @Implementation
    protected int LelGetWiFiFWUpgradeResult() {
        return 0; // the probe's Wi-Fi firmware was not upgraded
    }

    @Implementation
    protected static int LelGetWiFiFWUpgradeVersion() {
        return ProbeStandIn.get().wifiVersion;
    }


    // ---- scanning, parameters, presets ----

    /** The probe's type; uncached, a variant (0x1nn, 0x80nn) as its base type, as applyLelDefaultSetting reads it. */
    @Implementation
    protected int LelGetProbeTypeJNI(boolean bUseCahce) {
        int type = ProbeStandIn.get().scan.type();
        return bUseCahce || (type >> 8 != 1 && type >> 8 != 0x80) ? type : type & 0xFF;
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
    protected void LelSetTxRxFreq(float txfs, float rxfs) {
        ProbeStandIn.get().scan.setParam(ProbeScan.MODE_B, CommonId.ParamId.PARAM_FREQ.getValue(), txfs);
        ProbeStandIn.get().scan.setParam(ProbeScan.MODE_B, CommonId.ParamId.PARAM_FREQ_RX.getValue(), rxfs);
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
    protected float LelGetDepthPercentagePWmode() {
        return ProbeStandIn.get().scan.depthPW;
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

    /** The frozen strip reviewed: icintpos columns back from the last one drawn. */
    @Implementation
    protected boolean LelGetPWEnvImage(int icintpos, int icinepos, int cinetotalNum, android.graphics.Bitmap imagebuffer, boolean isZoomOut) {
        return ProbeStandIn.get().scan.stripImageBack(imagebuffer, icintpos);
    }


    // ---- measuring ----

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

    @Implementation
    protected int LelGetBaselinePWmode() {
        return ProbeMeasure.BASELINE_PERCENT;
    }

    @Implementation
    protected int LelGetPWFPS() {
        return ProbeMeasure.pwFps();
    }

    @Implementation
    protected boolean LelSetParamArray(int type, int size, float[] data) {
        return ProbeMeasure.vti(ProbeStandIn.get().scan, size, data);
    }


    // ---- DICOM association, shared by the worklist and the store (DicomScu, through dcmtk) ----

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

    // ---- DICOM worklist ----

    @Implementation
    protected int LelSendFINDRequest(String[] dcmTagValues) {
        return DicomWorklist.find(dcmTagValues);
    }

    @Implementation
    protected String LelGetWorkList(int iStartPt, int iQueryNum) {
        return DicomWorklist.get(iStartPt, iQueryNum);
    }


    // ---- DICOM export and store ----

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

    // ---- PW audio ----

    @Implementation
    protected void setDirectBuffer(ByteBuffer res) {
        ProbePwAudio.start(ProbeStandIn.get(), res);
    }


}
