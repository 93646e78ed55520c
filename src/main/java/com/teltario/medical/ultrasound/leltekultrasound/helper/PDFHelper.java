/*
 * Renders the full content of a NestedScrollView into a paged PDF and writes it to one of two
 * places: under a storage-access tree the user picked, or under a fixed folder in app storage.
 * setExportCustomPermission stores the picked tree in pickedDirPDF and turns on
 * toggleExportCustomPathPDF, and savePdfFile reads that flag to choose the branch.
 * writeFileToCustomPath builds the nested folders inside the tree. initCallback has to run before
 * savePdfFile, because every save reports through pdfCallback without a null check. All state is
 * static, so every caller shares one callback, one tree and one flag.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PDFHelper {
    /**
     * Listener set by initCallback and called at the end of each save, in both branches, whether
     * the write succeeded or failed.
     */
    private static PDFCallback pdfCallback;
    /**
     * Root of the user-picked tree; the custom-path branch reads it to build folders and the
     * callback message.
     */
    public static DocumentFile pickedDirPDF;
    /**
     * When true, saves go to pickedDirPDF. Only setExportCustomPermission sets it here, and
     * nothing here sets it back to false.
     */
    public static boolean toggleExportCustomPathPDF = false;
    /**
     * Resizes the view to a fixed width with wrapped height, then posts the rendering so it runs
     * after the layout pass has applied that size. new Handler() binds to the calling thread's
     * looper, so the work runs there.
     */
    public static void savePdfFile(Context mContext, final NestedScrollView saveView, final String folder) {
        // Initialize page height to wrap content
        saveView.getLayoutParams().height = NestedScrollView.LayoutParams.WRAP_CONTENT;

        // Set page width to the report image width
        saveView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.imageview_width);
        saveView.requestLayout();
        new Handler().post(() -> {
            final SimpleDateFormat sdf = new SimpleDateFormat("YYMMdd_HHmm", Locale.ENGLISH);
            PdfDocument pdfDocument = new PdfDocument();
            //{297 * 210} represents the standard A4 paper height width
            int measuredHeight = saveView.getChildAt(0).getHeight();
            int measuredWidth = saveView.getWidth();
            // Keeps the A4 ratio of 297 to 210; for a width of 1050 the page height is 1485.
            final int pageHeight = measuredWidth * 297 / 210;
            PdfDocument.PageInfo pageInfo;
            // Ceiling division: content 3000 high over 1485 gives 2 full pages with 30 left over,
            // so 3 pages, and the last page is blank below the content.
            int remain = measuredHeight % pageHeight;
            int pages = measuredHeight / pageHeight;
            if (remain != 0) {
                pages++;
            }

            for (int i = 0; i < pages; i++) {
                pageInfo = new PdfDocument.PageInfo.Builder(saveView.getWidth(), pageHeight + 0, 1).setContentRect(new Rect(0, 0, saveView.getWidth(), pageHeight + 0)).create();

                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                // Shifting the canvas up one page height per index makes draw paint only this
                // page's slice; in the example, page index 2 shows content from 2970 onward.
                canvas.translate(0, -pageHeight * i);
                saveView.draw(canvas);

                pdfDocument.finishPage(page);
            }

            // Spaces become underscores so the folder and file names match, e.g. "Liver Scan"
            // gives "Liver_Scan".
            String saveFolder = folder.replace(" ", "_");
            Date date = Calendar.getInstance().getTime();
            // The file name is saveFolder, an underscore, this timestamp (date, underscore, hours,
            // minutes, seconds) and ".pdf".
            String time_stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(date);

            if(toggleExportCustomPathPDF) {
                String fileName = saveFolder +"_" + time_stamp +".pdf";

                DocumentFile pdfFile = writeFileToCustomPath(fileName, saveFolder, pickedDirPDF, mContext);
                ParcelFileDescriptor pfd = null;
                FileOutputStream fos = null;
                try {
                    // A null result is turned into an IOException carrying the file name, so the
                    // shared catch shows that name in a toast.
                    if (pdfFile == null) throw new IOException(fileName);
                    pfd = mContext.getContentResolver().
                            openFileDescriptor(pdfFile.getUri(), "w");
                    fos = new FileOutputStream(pfd.getFileDescriptor());

                    pdfDocument.writeTo(fos);
                    fos.flush();
                    FileChannel outChan = fos.getChannel();
                    // force(true) pushes data and metadata to the storage device before the
                    // descriptor is closed.
                    outChan.force(true);
                    outChan.close();
                    fos.close();
                    pfd.close();
                    CommonUtils.showDialogOnly(saveView.getContext(), mContext.getString(R.string.report_save) + "\n"+ "/" + pdfFile.getUri().getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    CommonUtils.showToast(saveView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                } finally {
                    // Closes again so an exception before the explicit closes still releases both;
                    // each close has its own catch so one failing does not skip the other.
                    try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                    try { if (pfd != null) pfd.close(); } catch (IOException ignored) { }
                }

                pdfDocument.close();
                // The message is built from the tree name, folder_name, saveFolder and fileName,
                // and is sent even when the write above failed.
                pdfCallback.onPDFDoneCallback(mContext.getString(R.string.report_save) + "\n"+ "/" + pickedDirPDF.getName() + "/" + mContext.getString(R.string.folder_name) +
                        "/" + saveFolder + "/" + fileName);
            }
            else {
                // Two single-level mkdir calls, base folder first and then the subfolder, each
                // only when missing; the order matters because mkdir does not create parents.
                // Their results are not checked, so a failed mkdir surfaces as an IOException from
                // the stream below.
                File stranssPath = new File(CommonUtils.getLelStoragePath(), mContext.getString(R.string.folder_name));
                if(!stranssPath.exists()){
                    stranssPath.mkdir();
                }
                File directory = new File(stranssPath, saveFolder);
                if(!directory.exists()){
                    directory.mkdir();
                }
                File pdfFile = new File(directory, saveFolder +"_" + time_stamp +".pdf");

                FileOutputStream fos = null;
                try {
                    // Creating the stream creates or overwrites the file; a missing directory
                    // makes it throw, and the catch shows the message as a toast.
                    fos = new FileOutputStream(pdfFile);
                    pdfDocument.writeTo(fos);
                    fos.flush();
                    fos.close();
                    CommonUtils.showDialogOnly(saveView.getContext(), mContext.getString(R.string.report_save) + directory + "/" +pdfFile.getName());

                } catch (IOException e) {
                    e.printStackTrace();
                    CommonUtils.showToast(saveView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                } finally {
                    try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                }
                pdfDocument.close();
                // The callback runs after the document is closed, in success and failure alike.
                pdfCallback.onPDFDoneCallback(mContext.getString(R.string.report_save) + directory + "/" +pdfFile.getName());
            }
        });
    }

    /**
     * Converts with the horizontal physical dpi, not the logical density: with xdpi 320 the factor
     * is 320/160 = 2, so 20 px gives 10 dp, rounded to the nearest int.
     */
    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * Inverse of pxToDp with the same xdpi factor: with xdpi 320, 10 dp gives 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Replaces the single shared listener, so a later call overrides an earlier one.
     */
    public static void initCallback(PDFCallback initpdfCallback) {
        pdfCallback = initpdfCallback;
    }

    /**
     * Takes a tree URI from the document-tree picker, wraps it, switches saves to the custom path
     * and takes persistable read and write access so the app can keep writing there after a
     * restart.
     */
    public static void setExportCustomPermission(Uri pUri, Context context){
        Log.d("Export_tree", pUri.toString()+"");
        pickedDirPDF = DocumentFile.fromTreeUri(context, pUri);
        PDFHelper.toggleExportCustomPathPDF = true;
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        context.grantUriPermission(context.getPackageName(), pUri, takeFlags);
        context.getContentResolver().takePersistableUriPermission(pUri, takeFlags);
    }

    /**
     * Finds or creates folder_name under pickedDir, then folderName inside it, then creates a PDF
     * document named fileName there. Each level is listed again after a create because
     * createDirectory's result is not kept. If several matching subfolders exist, the last match
     * wins; if none is found, null is returned and savePdfFile turns it into an IOException.
     */
    public static DocumentFile writeFileToCustomPath(String fileName, String folderName, DocumentFile pickedDir, Context mContext){
        DocumentFile[] allFiles = pickedDir.listFiles();
        boolean folderExists = false;
        for (DocumentFile file : allFiles) {
            if (file.isDirectory() && file.getName().equals(mContext.getString(R.string.folder_name))) {
                folderExists = true;
            }
        }
        if(!folderExists) pickedDir.createDirectory(mContext.getString(R.string.folder_name));

        DocumentFile pdfFile = null;
        allFiles = pickedDir.listFiles();
        for (DocumentFile folder : allFiles){
            if (folder.isDirectory() && folder.getName().equals(mContext.getString(R.string.folder_name))) {
                DocumentFile[] subDirFiles = folder.listFiles();
                boolean subDirExists = false;
                for(DocumentFile subDir: subDirFiles){
                    if (subDir.isDirectory() && subDir.getName().equals(folderName)){
                        subDirExists = true;
                    }
                }
                if(!subDirExists) folder.createDirectory(folderName);
                subDirFiles = folder.listFiles();
                for (DocumentFile folder2 : subDirFiles){
                    if (folder2.isDirectory() && folder2.getName().equals(folderName)) {
                        pdfFile = folder2.createFile("application/pdf", fileName);
                    }
                }
            }
        }
        return pdfFile;
    }
    /**
     * Receives the status message with the saved path once savePdfFile finishes a save attempt.
     */
    public interface PDFCallback {
        public void onPDFDoneCallback(String msg);
    }
}
