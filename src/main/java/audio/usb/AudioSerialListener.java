/*
 * Passes each serial read to the owning AudioController as one audio frame, using the full array
 * length; connection and I/O errors are only logged.
 */
package audio.usb;

import app.serial.SerialEventListener;

import android.util.Log;

public final class AudioSerialListener implements SerialEventListener {
	public final AudioController owner;

	public AudioSerialListener(AudioController owner) {
		this.owner = owner;
	}

	@Override
	public void onConnected(int fd) {
		Log.d(AudioController.TAG, "audio, Serial Connected.");
	}

	@Override
	public void onSerialRead(byte[] data) {
		owner.onAudioFrame(data, data.length);
	}

	@Override
	public void onIoError(Exception e) {
		Log.e(AudioController.TAG, "audio, onSerialIOError" + e.toString());
	}
}
