/*
 * Sends an activity's voice-interaction result, either completion or abort, with a spoken prompt.
 * Both methods return without effect below API 23 or when the activity has no voice interactor, so
 * callers need no checks of their own.
 */
package qiku.xtime.voice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.VoiceInteractor;

import qiku.xtime.logic.utils.XtimeUtils;

@TargetApi(23)
class VoiceRequester {

	void submitCompleteRequest(Activity activity, String speakWords) {
		if (!XtimeUtils.isAtLeastMarshmallow()) {
			return;
		}
		// Null unless the activity was started as part of a voice interaction.
		VoiceInteractor voiceInteractor = activity.getVoiceInteractor();
		if (voiceInteractor != null) {
			VoiceInteractor.Prompt voicePrompt = new VoiceInteractor.Prompt(speakWords);
			// The extras bundle is null, so the prompt text is the only payload.
			voiceInteractor.submitRequest(new VoiceInteractor.CompleteVoiceRequest(voicePrompt, null));
		}
	}

	void submitAbortRequest(Activity activity, String voiceMsg) {
		if (!XtimeUtils.isAtLeastMarshmallow()) {
			return;
		}
		VoiceInteractor voiceInteractor = activity.getVoiceInteractor();
		if (voiceInteractor != null) {
			VoiceInteractor.Prompt voicePrompt = new VoiceInteractor.Prompt(voiceMsg);
			voiceInteractor.submitRequest(new VoiceInteractor.AbortVoiceRequest(voicePrompt, null));
		}
	}
}
