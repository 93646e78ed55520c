package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.teltario.medical.ultrasound.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * dcmtk storescp on 127.0.0.1 (AE title SRV, a free port, its own folder), for the send tests;
 * serve() starts the worklist test's wlmscpfs the same way.
 */
class StoreScp implements AutoCloseable {
    final int port;
    final File dir;
    private final Process process;

    /** acceptJpeg false: the server's default, uncompressed only, so it refuses the app's files. */
    StoreScp(boolean acceptJpeg) throws Exception {
        port = freePort();
        dir = Files.createTempDirectory("storescp").toFile();
        process = serve(port, "storescp", "-aet", "SRV", "-od", dir.getPath(), acceptJpeg ? "+xa" : "+x=", String.valueOf(port));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a dcmtk server and returns once it accepts connections on 127.0.0.1:port. */
    static Process serve(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Adds it in the DICOM screen's server list and picks it, as a user makes it the store server (it connects). */
    void pick(Activity dicomScreen) {
        addAndPick(dicomScreen, R.id.DicomSendServerSetting, "PACS", "US1", "SRV", port);
    }

    /** Adds a server with the screen's settings button (DICOM or worklist), then picks it from the list. */
    static void addAndPick(Activity screen, int settings, String name, String localAe, String remoteAe, int port) {
        screen.findViewById(settings).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog edit = latest();
        int[] fields = {R.id.edtServerName, R.id.edtLocalAETitle, R.id.edtRemoteAETitle, R.id.edtIP, R.id.edtPort};
        String[] values = {name, localAe, remoteAe, "127.0.0.1", String.valueOf(port)};
        for (int i = 0; i < fields.length; i++) ((EditText) edit.findViewById(fields[i])).setText(values[i]);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView servers = latest().getListView();
        servers.performItemClick(null, servers.getCount() - 1, 0);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The newest dialog showing. */
    static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) last = (AlertDialog) d;
        }
        return last;
    }

    File[] received() {
        return dir.listFiles();
    }

    @Override
    public void close() {
        process.destroy();
    }

    static String dump(File dcm) throws Exception {
        Process p = new ProcessBuilder("dcmdump", dcm.getPath()).redirectErrorStream(true).start();
        try (Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Runs the main looper (and the app's worker threads) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 300) fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
