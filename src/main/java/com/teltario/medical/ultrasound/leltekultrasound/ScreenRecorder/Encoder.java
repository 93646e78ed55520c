/*
 * Declares an encoder's lifecycle operations (prepare, stop, release) and a callback that reports
 * an exception together with the encoder it came from.
 */
package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import java.io.IOException;

interface Encoder {
    void setCallback(Callback callback);

    void prepare() throws IOException;

    void stop();

    void release();

    interface Callback {
        void onError(Encoder encoder, Exception exception);
    }
}
