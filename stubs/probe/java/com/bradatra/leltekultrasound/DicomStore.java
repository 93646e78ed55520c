/*
 * Stand-in for the probe library's DICOM exporter and C-STORE SCU: LelSetDICOM writes a real DICOM
 * file (dcmtk img2dcm, JPEG baseline, the 27 tag values set by -k, frames gathered until the
 * caller's frame index 0), LelSendSTORERequest hands the file to dcmtk storescu on the association
 * DicomScu keeps, and the pixel spacing answers are computed from the values given.
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class DicomStore {

    /** Frames written so far for the file that the call with frame index 0 completes. */
    private static final List<File> frames = new ArrayList<>();

    /** Forgets frames of an unfinished file. */
    static synchronized void reset() {
        for (File f : frames) {
            f.delete();
        }
        frames.clear();
    }

    /**
     * Adds the bitmap as a frame; frame index 0 is the last (or only) frame and writes the file at
     * path with every frame gathered. 1 on success, else -1 (last error kept by DicomScu).
     */
    static synchronized int setDicom(Bitmap bitmap, String[] tags, int idx, int count, String path) {
        if (bitmap == null) {
            return -1;
        }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            File frame = File.createTempFile("frame", ".jpg");
            ImageIO.write(image, "jpg", frame);
            frames.add(frame);
        } catch (Exception e) {
            reset();
            return -1;
        }
        if (idx != 0) {
            return 1;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("img2dcm", frames.size() > 1 ? "-nsc" : "-sc"));
        String name = (tags[2] + "^" + tags[1] + "^" + tags[21]).replaceAll("\\^+$", "");
        key(cmd, "Modality", "US");
        key(cmd, "PatientID", tags[0]);
        key(cmd, "PatientName", name);
        key(cmd, "PatientBirthDate", tags[3].length() == 8 ? tags[3].substring(4) + tags[3].substring(0, 4) : tags[3]);
        key(cmd, "ContentTime", tags[4].replace(":", ""));
        key(cmd, "ContentDate", date(tags[5]));
        key(cmd, "StudyDate", date(tags[5]));
        key(cmd, "PatientSex", tags[6]);
        key(cmd, "DeviceSerialNumber", tags[7]);
        key(cmd, "PixelSpacing", tags[8]);
        if (frames.size() > 1) {
            key(cmd, "FrameTime", tags[9]);
        }
        key(cmd, "SeriesNumber", tags[10]);
        key(cmd, "InstanceNumber", tags[11]);
        key(cmd, "AccessionNumber", tags[12]);
        key(cmd, "StationName", tags[13]);
        key(cmd, "StudyTime", tags[14].replace(":", ""));
        key(cmd, "ReferringPhysicianName", tags[15]);
        key(cmd, "0010,1000", tags[16]); // Other Patient IDs
        key(cmd, "0032,1030", tags[17]); // Reason for Study
        key(cmd, "ScheduledStationName", tags[18]);
        key(cmd, "StudyDescription", tags[19]);
        key(cmd, "PerformingPhysicianName", tags[20]);
        key(cmd, "OtherPatientNames", tags[22]);
        key(cmd, "StudyInstanceUID", tags[23]);
        key(cmd, "StudyID", tags[24]);
        key(cmd, "SpecificCharacterSet", tags[25]);
        key(cmd, "InstitutionName", tags[26]);
        for (File f : frames) {
            cmd.add(f.getPath());
        }
        cmd.add(path);
        int rc = DicomScu.exec(cmd);
        reset();
        return rc == 0 ? 1 : -1;
    }

    /** C-STORE of one file to the server of the current association: 1 when stored. */
    static int store(String path) {
        int rc = DicomScu.run("storescu", "-xy", path);
        return rc == 0 ? 1 : -Math.abs(rc);
    }

    /** True when the image's "row_column" pixel spacing is known, so it can be a DICOM image. */
    static boolean featureType(String pixelSpacing) {
        String[] rc = pixelSpacing.split("_");
        try {
            return rc.length == 2 && Float.parseFloat(rc[0]) > 0 && Float.parseFloat(rc[1]) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "row_column" spacing in mm of the shown image: the depth (cm) spans the image height of
     * px_height samples less the fan's arc (ProbeScan.pxPerCm), drawn scr_px_width x
     * scr_px_height on screen.
     */
    static String pixelSpacing(float depth, int pxWidth, int pxHeight, int scrPxWidth, int scrPxHeight) {
        ProbeScan scan = ProbeStandIn.get().scan;
        float mmPerSample = 10 * (depth + scan.radiusCm() * (1 - (float) Math.cos(scan.halfAngle()))) / pxHeight;
        return String.format(Locale.US, "%.4f_%.4f",
                mmPerSample * pxHeight / scrPxHeight, mmPerSample * pxWidth / scrPxWidth);
    }

    private static void key(List<String> cmd, String name, String value) {
        if (value != null && !value.isEmpty()) {
            cmd.add("-k");
            cmd.add(name + "=" + value);
        }
    }

    /** MM/dd/yyyy as yyyyMMdd. */
    private static String date(String d) {
        String[] p = d.split("/");
        return p.length == 3 ? p[2] + p[0] + p[1] : d;
    }
}
