// Stand-in for the iFlytek offline TTS engine (com.iflytek.tts.TtsService.Tts), which no
// registry serves: the engine is created and accepts text, but speaks nothing. It keeps the texts
// it was asked to speak in SPOKEN.
package com.iflytek.tts.TtsService;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tts {

    /** The texts asked to be spoken, oldest first. */
    public static final List<String> SPOKEN = Collections.synchronizedList(new ArrayList<String>());

    /** Creates the engine bound to the caller's handler. */
    public static Tts a(Handler handler, Context context) {
        return new Tts();
    }

    /** Speaks the text. */
    public void a(String text) {
        SPOKEN.add(text);
    }

    /** Stops speaking. */
    public void a() {
    }
}
