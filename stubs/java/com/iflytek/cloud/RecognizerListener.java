// Stand-in for the iFlytek speech SDK's RecognizerListener: the callbacks of one recognition session.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    /** The input level, 0 to 30, and the audio it was measured on. */
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle data);
}
