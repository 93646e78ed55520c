package com.teltario.medical.ultrasound.leltekultrasound;

import android.os.Looper;

import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;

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

    /** Makes it the app's current DICOM store server, as connecting to it in the app saves it. */
    void useAsStoreServer() {
        PrefrenceData prefs = PrefrenceData.getInstance();
        prefs.saveServerNameSendDICOMLast("PACS");
        prefs.saveLocalAETitleSendDICOMLast("US1");
        prefs.saveRemoteAETitleSendDICOMLast("SRV");
        prefs.saveIPSendDICOMLast("127.0.0.1");
        prefs.savePortSendDICOMLast(String.valueOf(port));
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
