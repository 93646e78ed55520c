/*
 * One Robolectric test sends DICOM files from the export folder to a local StoreScp, through the
 * server screen and then the send screen. The server screen is pointed at the SCP, and its home
 * button opens SendDicomActivity with the connectivity flag set. The test writes three DICOM files
 * with the probe library, then browses, searches and sends one file by tapping and one by picking
 * in the multi-choice list. The SCP's received files are dumped to tell which patients arrived. A
 * send from a screen built without that intent must then fail with a toast while the screen stays
 * open.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static com.teltario.medical.ultrasound.leltekultrasound.StoreScp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real pixel-backed Bitmaps, which the DICOM writer needs as its image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendDicomActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exportFolderIsBrowsedSearchedAndFilesSentOneOrPicked() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartApp.launch();
        // try-with-resources closes the SCP before the offline part, so that part runs with no
        // server listening.
        try (StoreScp scp = new StoreScp(true)) {
            Intent open = new Intent(app, SendDicomServerActivity.class).putExtra("Re_SSID", "PROBE-1");
            SendDicomServerActivity server = Robolectric.buildActivity(SendDicomServerActivity.class, open).setup().get();
            // Selects the SCP as the server, and the wait below holds until the screen's title
            // shows "PACS" as the chosen server.
            scp.pick(server);
            waitFor(() -> "PACS".equals(((TextView) server.findViewById(R.id.txvSendServerTableTitleContent)).getText().toString()));
            while (shadowOf(server).getNextStartedActivity() != null) ; // the start screen's own
            // The home button starts the browsing screen; the intent must carry
            // DICOMServerConnectivity true for sending to be allowed.
            server.findViewById(R.id.DicomHome).performClick();
            Intent browse = shadowOf(server).getNextStartedActivity();
            assertTrue(browse.getBooleanExtra("DICOMServerConnectivity", false));

            // The files of a DICOM export, written by the probe library's writer: the app's export names
            // its files without the ".dcm" this screen sends (that literal is blanked in the code)
            File folder = new File(CommonUtils.getLelStoragePath() + "/" + app.getString(R.string.folder_name), "MRN1_Doe");
            // Three files in one patient folder, each written with its own letter as patient ID,
            // so the dumps can later tell which files arrived.
            folder.mkdirs();
            for (String id : new String[]{"A", "B", "C"}) {
                writeDicom(id, new File(folder, id + ".dcm"));
            }
            SendDicomActivity a = Robolectric.buildActivity(SendDicomActivity.class, browse).setup().get();
            ListView list = a.findViewById(R.id.lvSendDicomList);
            // At the top level only the patient folder is listed, and tapping it shows its three
            // files.
            assertEquals(Collections.singletonList("MRN1_Doe"), a.theNamesOfFiles);
            list.performItemClick(null, 0, 0);
            assertEquals(3, list.getAdapter().getCount());

            a.findViewById(R.id.SendDicomSearch).performClick();
            ((EditText) a.findViewById(R.id.EdtxtSearchByMRN)).setText("B");
            a.findViewById(R.id.SearchDicomConfirm).performClick();
            // A search for "B" leaves only B.dcm; the last page button and a tap on position 0
            // then bring back the full folder.
            assertEquals(Collections.singletonList("B.dcm"), a.theNamesOfFiles);
            a.findViewById(R.id.imageLastPage).performClick();
            list.performItemClick(null, 0, 0);

            // A single tap on a file picks it for sending, and the confirm dialog's positive
            // button starts the send.
            list.performItemClick(null, a.theNamesOfFiles.indexOf("A.dcm"), 0);
            confirm();
            waitFor(() -> scp.received().length == 1);

            // Pick B and C, then drop C again: only B is sent
            list.setItemChecked(a.theNamesOfFiles.indexOf("B.dcm"), true);
            list.setItemChecked(a.theNamesOfFiles.indexOf("C.dcm"), true);
            list.setItemChecked(a.theNamesOfFiles.indexOf("C.dcm"), false);
            // Robolectric gives no public access to the list's multi-choice action mode, so it is
            // read from the ListView's field to trigger the confirm menu item.
            ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
            mode.getMenu().performIdentifierAction(R.id.menu_confirm, 0);
            confirm();
            waitFor(() -> scp.received().length == 2);
            // Waits a further 1.5 s so that a stray send of C would have time to arrive before the
            // count is checked again.
            Thread.sleep(1500);
            assertEquals(2, scp.received().length);
            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                String dump = StoreScp.dump(scp.received()[i]);
                // Each received file is identified by its patient ID as the dump prints it in
                // brackets; sorting then removes any dependence on arrival order.
                ids[i] = dump.contains("[A]") ? "A" : dump.contains("[B]") ? "B" : "C";
            }
            Arrays.sort(ids);
            assertEquals("[A, B]", Arrays.toString(ids));
        }

        // Without a connection the failure shows and the screen stays
        SendDicomActivity offline = Robolectric.buildActivity(SendDicomActivity.class).setup().get();
        ((ListView) offline.findViewById(R.id.lvSendDicomList)).performItemClick(null, 0, 0);
        ((ListView) offline.findViewById(R.id.lvSendDicomList)).performItemClick(null, 0, 0);
        confirm();
        waitFor(() -> "Bad connection. Please check the internet connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void writeDicom(String patientId, File file) {
        // A 32 x 24 gray bitmap is enough pixel data for the writer.
        Bitmap image = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        // The writer takes 27 tag strings; all start empty so that only the patient ID and tags[8]
        // carry values.
        String[] tags = new String[27];
        Arrays.fill(tags, "");
        tags[0] = patientId;
        tags[8] = "0.1\\0.1";
        // The test requires the library's writer to return 1; any other result fails it right
        // here, before the file is used.
        assertEquals(1, DeviceConnActivity.uniqueProbe.LelSetDICOM(image, tags, 0, 1, file.getPath()));
    }

    private static void confirm() {
        // Presses the latest dialog's positive button, then idles the main looper so the click's
        // handlers run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
