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


    // ---- measuring (issue 6) ----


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


}
