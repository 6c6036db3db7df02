/*
 * Builds and owns the call's recorder and player: a 16 kHz mono 16-bit stream AudioTrack for voice
 * communication, and a VOICE_COMMUNICATION AudioRecord. Each init method first releases the object
 * it replaces, checks that the new one reached the initialized state and starts it, and releases
 * it before throwing when a step fails. initAudioRecord also creates the track when none exists.
 * Callers read the public fields directly after init, and findDeviceByType supplies outputs for
 * routing.
 */
package audio.usb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 统一管理音频录制和播放设备（Unified management of audio recording and playback
 * devices）
 */
public final class AudioDeviceManager {
	public final Context context;
	public final AudioManager audioManager;
	public AudioTrack audioTrack;
	public AudioRecord audioRecord;

	public AudioDeviceManager(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 查找指定类型的音频输出设备（Find the specified type of audio output device）
	 * 
	 * @param type 设备类型 AudioDeviceInfo.TYPE_*
	 * @return 找到的音频设备信息，未找到则返回null（Audio device information found, or null
	 *         if not found）
	 */
	public AudioDeviceInfo findDeviceByType(int type) {
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == type) {
				return device;
			}
		}
		return null;
	}

	/**
	 * 初始化 16kHz 单声道 AudioTrack（Initialize a 16 kHz mono AudioTrack）
	 */
	public void initAudioTrack() {
		releaseAudioTrack();

		int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			throw new IllegalStateException("Invalid AudioTrack min buffer: " + minBufferSize);
		}

		// Twice the platform minimum, but at least 2560 bytes, which is four 640-byte frames (80
		// ms); a 1280-byte minimum gives 2560.
		int bufferSize = Math.max(minBufferSize * 2, 2560); // 适当扩展缓冲区
															// (Expand buffer
															// appropriately)

		audioTrack = new AudioTrack.Builder()
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
				.setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
				.setBufferSizeInBytes(bufferSize).setTransferMode(AudioTrack.MODE_STREAM).build();

		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			// The state is read before releasing, because release clears the field.
			int state = audioTrack.getState();
			releaseAudioTrack();
			throw new IllegalStateException("AudioTrack 初始化失败, state=" + state);
		}

		try {
			audioTrack.play(); // 启动播放 (Start playing)
		} catch (IllegalStateException e) {
			Log.e("AudioDeviceManager", "AudioTrack.play() failed after init", e);
			releaseAudioTrack();
			throw e;
		}
	}

	/**
	 * Rate and channel are fixed here; only the encoding comes from format. Without RECORD_AUDIO
	 * permission no recorder is built and audioRecord stays null, with no exception.
	 */
	public void initAudioRecord(AudioFormat format) {
		int encoding = format.getEncoding();
		AudioRecord oldRecord = audioRecord;
		if (oldRecord != null) {
			try {
				if (oldRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					oldRecord.stop();
				}
			} catch (Exception e) {

			}
			try {
				oldRecord.release();
			} catch (Exception e) {

			}
			audioRecord = null;
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			int recordMinBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, encoding);
			// At least 1280 bytes, room for two 640-byte frames.
			int recordBufferSize = Math.max(recordMinBuffer, 1280);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
					AudioFormat.CHANNEL_IN_MONO, encoding, recordBufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				throw new RuntimeException("AudioRecord初始化失败");
			}
			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				Log.e("AudioDeviceManager", "Failed to startrecording:" + e.getMessage());
				audioRecord.release();
				throw new RuntimeException("AudioRecord启动失败:" + e.getMessage());
			}
		}
		// The track is created only when absent, so an existing track keeps playing across
		// recorder rebuilds.
		if (audioTrack == null) {
			initAudioTrack();
		}
	}

	/**
	 * Stops only an initialized track; errors are ignored because the object is being discarded
	 * anyway.
	 */
	public void releaseAudioTrack() {
		if (audioTrack != null) {
			try {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.stop();
				}
			} catch (Exception e) {

			}
			try {
				audioTrack.release();
			} catch (Exception e) {

			}
			audioTrack = null;
		}
	}
}
