/*
 * Records 16-bit PCM samples into files under /sdcard/PCM, each named by the time of day in
 * HH_mm_ss form. The constructor creates the directory and the first file and opens the streams on
 * it; problems at this stage surface as IllegalArgumentException. savePcm is then called with each
 * sample buffer and appends it to the current file. Once a file reaches 28000 samples, the rest of
 * the buffer goes into a newly named file.
 */
package com.teltario.medical.ultrasound.leltekultrasound.pwaudio;

import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PCMFileManager {
    /**
     * Counts samples, not bytes; each sample is written as two bytes by writeShort, so a full file
     * holds 56000 bytes.
     */
    private final int NUMBER_TO_SAVE = 28000;
    private String mDatePattern = "HH_mm_ss";
    private File mFileDirSave, mFilePCM;
    private BufferedInputStream mInputStream;
    private DataOutputStream mOutputStream;
    private int mNumberTotal;

    public PCMFileManager() {
        File file = new File("/sdcard/PCM");
        mFileDirSave = file;
        if (!mFileDirSave.exists()) {
            if (!mFileDirSave.mkdirs()){
                throw new IllegalArgumentException("创建PCM文件夹失败");
            }
        }

        String dateNow = CommonUtils.getDateNow(mDatePattern);
        mFilePCM = new File(mFileDirSave, dateNow);
        if (!mFilePCM.exists()) {
            try {
                if (!mFilePCM.createNewFile()) {
                    throw new IllegalArgumentException("创建PCM文件失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("创建PCM文件失败");
            }
        }

        try {
            mInputStream = new BufferedInputStream(new FileInputStream(mFilePCM));
            // This stream is opened without append, so a file of the same name that already exists
            // from the same second is truncated.
            mOutputStream = new DataOutputStream(new FileOutputStream(mFilePCM));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("PCM文件未找到");
        }
    }

    public void savePcm(short[] pcmBuffer) throws IOException {
        // The running count includes the new buffer before anything is written, which is what lets
        // the split below be computed.
        mNumberTotal += pcmBuffer.length;
        if (mNumberTotal > NUMBER_TO_SAVE) {
            //当前文件容量过多，先存入当前文件
            int slice = pcmBuffer.length - (mNumberTotal - NUMBER_TO_SAVE);
            for (int i = 0; i < slice; i++) {
                mOutputStream.writeShort(pcmBuffer[i]);
            }
            mOutputStream.flush();

            //创建新文件
            mFilePCM = new File(mFileDirSave, CommonUtils.getDateNow(mDatePattern));
            // Within the same second the name is that of the file just filled, which is then
            // appended to rather than created again.
            if (!mFilePCM.exists() && !mFilePCM.createNewFile()) {
                throw new IllegalArgumentException("文件创建失败,savePcm");
            }

            mOutputStream.close();
            mInputStream.close();
            // The new file is opened in append mode, unlike in the constructor, so the
            // carried-over samples go after any existing content.
            mOutputStream = new DataOutputStream(new FileOutputStream(mFilePCM, true));
            mInputStream = new BufferedInputStream(new FileInputStream(mFilePCM));
            for (int i = slice; i < pcmBuffer.length; i++) {
                mOutputStream.writeShort(pcmBuffer[i]);
            }
            mOutputStream.flush();


            // The count restarts at the carried-over samples, 1000 in the example above.
            mNumberTotal = pcmBuffer.length - slice;
        } else {//当前文件还放的下
            // A total of exactly 28000 stays in this branch, so the switch to a new file happens
            // on the following call.
            for (int i = 0; i < pcmBuffer.length; i++) {
                mOutputStream.writeShort(pcmBuffer[i]);
            }
            mOutputStream.flush();
        }
    }
}
