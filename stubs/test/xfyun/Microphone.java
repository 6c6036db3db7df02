// Stand-in for the device's microphone under Robolectric: every AudioRecord made after say() hears the text as
// espeak-ng speaks it (16 kHz mono 16-bit PCM, through ShadowAudioRecord's audio source), then silence, at
// the pace of real time.
package xfyun;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Microphone {

    private Microphone() {
    }

    /** The speech the microphone hears, and its length in milliseconds. */
    public static long say(String text) throws Exception {
        byte[] speech = Synthesis.speak(text, "en-us+m1", 150, 100, 50, 16000);
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                int n = Math.max(0, Math.min(size, speech.length - at));
                System.arraycopy(speech, at, buffer, offset, n);
                Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
                at += n;
                return size;
            }
        }));
        return speech.length / 32;
    }
}
