// Stand-in for the iFlytek offline TTS engine (com.iflytek.tts.TtsService.Tts), which no
// registry serves: the engine is created and accepts text, but speaks nothing.
package com.iflytek.tts.TtsService;

import android.content.Context;
import android.os.Handler;

public class Tts {

    /** Creates the engine bound to the caller's handler. */
    public static Tts a(Handler handler, Context context) {
        return new Tts();
    }

    /** Speaks the text. */
    public void a(String text) {
    }

    /** Stops speaking. */
    public void a() {
    }
}
