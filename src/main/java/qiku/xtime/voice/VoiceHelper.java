/*
 * Process-wide singleton that passes complete and abort voice requests on to a VoiceRequester.
 * init must run before either request method, because that is where the requester is created.
 */
package qiku.xtime.voice;

import android.app.Activity;
import android.content.Context;

public final class VoiceHelper {
	private static final VoiceHelper INSTANCE = new VoiceHelper();
	private Context context;
	private VoiceRequester voiceRequester;

	private VoiceHelper() {
	}

	public static VoiceHelper getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// The stored value is the application context, so passing an Activity never matches it and
		// always creates a new requester.
		if (this.context != context) {
			this.context = context.getApplicationContext();
			voiceRequester = new VoiceRequester();
		}
	}

	public void completeVoiceRequest(Activity activity, String speakWords) {
		// Throws NullPointerException if init has not been called yet.
		voiceRequester.submitCompleteRequest(activity, speakWords);
	}

	public void abortVoiceRequest(Activity activity, String voiceMsg) {
		voiceRequester.submitAbortRequest(activity, voiceMsg);
	}
}
