// Stand-in for the iFlytek speech SDK's SpeechRecognizer, with the members IflytekAsrPlugin calls. Like the
// SDK it records 16 kHz mono PCM from the microphone (AudioRecord), reports the input level, and ends the
// speech on its own after vad_eos ms of silence (or gives up after vad_bos ms without speech); where the SDK
// sends the audio to the iFlytek cloud, this recognises it through Pocketsphinx (English only, whatever the
// language parameter says).
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    /** The input level (0 to 30) from which a frame counts as speech. */
    private static final int SPEECH_LEVEL = 1;

    private final Map<String, String> parameters = new HashMap<>();
    private volatile Session session;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) listener.onInit(0);
        return recognizer;
    }

    /** Sets a session parameter; null removes it. */
    public boolean setParameter(String key, String value) {
        if (value == null) parameters.remove(key);
        else parameters.put(key, value);
        return true;
    }

    /** Starts recording and recognising; 0 when the session started. */
    public int startListening(RecognizerListener listener) {
        cancel();
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) return AudioRecord.ERROR;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 1280 * 4));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return AudioRecord.ERROR;
        }
        Session s = new Session(recorder, listener, millis("vad_bos", 5000), millis("vad_eos", 1800));
        session = s;
        recorder.startRecording();
        new Thread(s, "SpeechRecognizer").start();
        return 0;
    }

    /** Stops recording; what was recorded is still recognised. */
    public void stopListening() {
        Session s = session;
        if (s != null) s.stopped = true;
    }

    /** Ends the session with no result. */
    public void cancel() {
        Session s = session;
        session = null;
        if (s != null) s.cancelled = true;
    }

    /** Ends any session and releases the recogniser; true when released. */
    public boolean destroy() {
        cancel();
        return true;
    }

    private int millis(String key, int otherwise) {
        try {
            return Integer.parseInt(parameters.get(key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static final class Session implements Runnable {
        final AudioRecord recorder;
        final RecognizerListener listener;
        final int bos, eos;
        volatile boolean stopped, cancelled;

        Session(AudioRecord recorder, RecognizerListener listener, int bos, int eos) {
            this.recorder = recorder;
            this.listener = listener;
            this.bos = bos;
            this.eos = eos;
        }

        @Override
        public void run() {
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            byte[] buffer = new byte[1280];
            boolean heard = false;
            int silentMs = 0;
            listener.onBeginOfSpeech();
            try {
                while (!stopped && !cancelled) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        listener.onError(new SpeechError("recording failed: " + read));
                        return;
                    }
                    audio.write(buffer, 0, read);
                    int level = level(buffer, read);
                    listener.onVolumeChanged(level, Arrays.copyOf(buffer, read));
                    if (level >= SPEECH_LEVEL) {
                        heard = true;
                        silentMs = 0;
                    } else {
                        silentMs += read / BYTES_PER_MS;
                    }
                    if (heard ? silentMs >= eos : silentMs >= bos) break;
                }
            } finally {
                recorder.stop();
                recorder.release();
            }
            if (cancelled) return;
            listener.onEndOfSpeech();
            if (!heard) {
                listener.onError(new SpeechError("no speech heard"));
                return;
            }
            try {
                List<String> utterances = Pocketsphinx.recognize(audio.toByteArray());
                if (utterances.isEmpty()) utterances = List.of("");
                for (int i = 0; i < utterances.size() && !cancelled; i++) {
                    boolean last = i == utterances.size() - 1;
                    listener.onResult(new RecognizerResult(Pocketsphinx.resultJson(i + 1, last, utterances.get(i))), last);
                }
            } catch (Exception e) {
                if (!cancelled) listener.onError(new SpeechError("recognition failed: " + e.getMessage()));
            }
        }

        /** The RMS level of 16-bit little-endian PCM on the scale 0 to 30. */
        private static int level(byte[] pcm, int length) {
            double sum = 0;
            int samples = length / 2;
            for (int i = 0; i + 1 < length; i += 2) {
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                sum += (double) sample * sample;
            }
            if (samples == 0) return 0;
            return (int) Math.min(30, Math.sqrt(sum / samples) * 30 / 8192);
        }
    }
}
