/*
 * Carries a call's voice over a USB serial port: microphone PCM is read every 20 ms and written to
 * the port, and incoming frames are queued and played through an AudioTrack. onCallStateChanged is
 * registered with the service in the constructor. It prepares playback and the port on alerting
 * (3), starts capture and sending on active (0), and tears everything down on ended (6). One
 * single-thread executor runs the send loop and another runs the playback loop; the volatile
 * sending and receiving flags stop them. The recorder and player are built by AudioDeviceManager
 * and copied into this class's audioRecord and audioTrack fields.
 */
package audio.usb;

import app.usb.CallStateListener;
import app.serial.SerialConnectListener;
import app.serial.SerialConnection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.cmcc.travelerdialer.manager.PcmDebugFileManager;
import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.usbtransmit.UsbId;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialDriver;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialPort;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AudioController {
	public static final String TAG = AudioController.class.getSimpleName() + ":ACME_DEVICE";
	public UsbSerialPort usbPort = null;
	public final AudioCodecHolder codecHolder = new AudioCodecHolder();
	/**
	 * When true, incoming frames are decoded and outgoing 640-byte buffers are encoded through
	 * codecHolder.codec; false by default, so raw PCM passes both ways.
	 */
	public volatile boolean codecEnabled = false;
	public UsbSerialDriver usbDriver;
	public SerialConnection audioSocket;
	public AudioRecord audioRecord;
	public AudioTrack audioTrack;
	public ExecutorService sendExecutor;
	public ExecutorService receiveExecutor;
	public final AudioSerialListener listener = new AudioSerialListener(this);

	public final PcmDebugFileManager debugFileManager;
	/**
	 * Volatile because the send thread polls it on every tick while call-state handling clears it
	 * from another thread; startSendLoop also checks it so that it does not start a second loop.
	 */
	public volatile boolean sending = false;
	/**
	 * When true, each send tick transmits 640 zero bytes instead of reading the microphone.
	 */
	public boolean muted = false;
	public final AudioDeviceManager deviceManager;
	/**
	 * Unbounded FIFO from the serial read callback to playbackLoop, holding copied 640-byte
	 * frames; it is cleared on call end and when playback fails.
	 */
	public final LinkedBlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>();
	/**
	 * Set only in synchronized startPlaybackThread and cleared only inside synchronized(this)
	 * blocks, so at most one playback loop is started at a time.
	 */
	public volatile boolean receiving = false;
	/**
	 * Last code passed to onCallStateChanged; the branches here act on 0, 3 and 6, and
	 * playbackLoop also accepts 2.
	 */
	public int callState = 7;
	/**
	 * Route code reapplied each time initAudioTrack builds a track: 1 Bluetooth SCO, 2 earpiece, 3
	 * speaker.
	 */
	public int audioRoute = 2;
	public final AudioManager audioManager;
	public final Context mContext;
	public static AudioController instance;

	/**
	 * Requires SerialUsbService.instance to be set already, because its listener list is used
	 * without a null check.
	 */
	public AudioController(Context context) {
		this.mContext = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.deviceManager = new AudioDeviceManager(context); 
		this.debugFileManager = new PcmDebugFileManager(context); 
		CallStateListener callStateListener = this::onCallStateChanged;
		SerialUsbService service = SerialUsbService.instance;
		if (!service.callStateListeners.contains(callStateListener)) {
			service.callStateListeners.add(callStateListener);
		}
	}

	/**
	 * A repeat of the current state is ignored; codes other than 6, 3 and 0 only update callState.
	 */
	public void onCallStateChanged(int newState) {
		if (callState != newState) {
			Log.d(TAG, "Audio Controller,Call state change:" + newState);
			callState = newState;
			switch (newState) {
			case 6: // call ended
				Log.d(TAG,
						"Voice Controller Stop!!. Call Ended.the thread id: " + Thread.currentThread().getName());
				// 1. 停止发送和接收线程 (Stop send and receive threads)
				sending = false;
				// sending is cleared before shutdownNow, so the loop's while test fails even if
				// the interrupt arrives outside its sleep.
				if (sendExecutor != null) {
					sendExecutor.shutdownNow();
					sendExecutor = null;
				}

				// Same lock as startPlaybackThread, so a start cannot interleave with this
				// teardown; clearing the queue drops frames not yet played.
				synchronized (this) {
					if (receiving) {
						receiving = false;
						if (receiveExecutor != null) {
							receiveExecutor.shutdownNow();
							receiveExecutor = null;
						}
						receiveQueue.clear();
					}
				}

				// 2. 断开语音Socket连接 (Disconnect voice socket connection)
				if (audioSocket != null) {
					try {
						audioSocket.ioManager.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "Error disconnecting socket_audio", e);
					}
					// The field is nulled even when disconnect fails, so a later
					// reconnectAudioSocket opens the port again.
					audioSocket = null;
				}

				// 3. 停止和释放音频设备 (Stop and release audio devices)
				if (audioRecord != null) {
					try {
						// stop() throws IllegalStateException on a recorder that never started;
						// catching it still lets release run.
						audioRecord.stop();
					} catch (IllegalStateException e) {
						Log.e(TAG, "AudioRecord stop failed: already stopped or not initialized", e);
					}
					audioRecord.release();
					audioRecord = null;
				}

				// 停止并释放 AudioTrack (Stop and release AudioTrack)
				if (audioTrack != null) {
					try {
						audioTrack.stop(); // 停止播放
					} catch (IllegalStateException e) {
						Log.e(TAG, "AudioTrack stop failed: already stopped or not initialized", e);
					}
					audioTrack.release(); // 释放资源
					audioTrack = null;
				}

				// 4. 清理调试文件 (Clean up debug files)
				if (debugFileManager != null) {
					debugFileManager.cleanup();
				}

				// Ends any SCO link that setAudioRoute(1) started, so Bluetooth routing does not
				// outlive the call.
				audioManager.stopBluetoothSco();
				break;

			case 3: // alerting
				try {
					// Prepares playback and the port only; the microphone and the send loop start
					// on the active state.
					initAudioTrack();
					reconnectAudioSocket();
					if (!receiving) {
						startPlaybackThread();
					}
				} catch (Exception e) {
					Log.e(TAG, "ALERTING audio prepare failed", e);
				}
				break;
			case 0: // call active
				try {
					// startVoice leaves an already open port alone; playback is also started here
					// in case no alerting state came first.
					startVoice();
					if (!receiving) {
						startPlaybackThread();
					}
				} catch (Exception e) {
					Log.e(TAG, "ACTIVE audio start failed", e);
				}
				break;
			}
		}
	}

	/**
	 * Probes a driver for the device and takes its last port, except for one vendor/product pair
	 * that needs logical port 3. The port is opened at 921600 baud 8N1, and a SerialConnection is
	 * connected whose reads reach onAudioFrame through listener. Any exception clears audioSocket
	 * and closes the port.
	 */
	public void openAudioPort(UsbDevice device, UsbDeviceConnection deviceConnection) {
		// Open the audio interface
		usbDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
		if (usbDriver == null) {
			Log.d(TAG, "device driver is null, device is invalid.");
			return;
		}
		List<UsbSerialPort> listPort = usbDriver.getPorts();
		// With four ports this is index 3; with an empty list it is -1, and get(-1) throws
		// IndexOutOfBoundsException to the caller, since that call is outside the try.
		int maxSafePort = listPort.size() - 1;
		Log.d(TAG, "listPort:" + listPort.toString());
		if (UsbId.isFiboMc661(device.getVendorId(), device.getProductId())) {
			// Index 3 needs at least four ports; with fewer the method returns and usbPort keeps
			// its old value.
			if (listPort.size() <= 3) {
				Log.w(TAG, "Zifeng MC661: 语音口需索引 3，端口数 " + listPort.size());
				return;
			}
			maxSafePort = 3;
			Log.d(TAG, "Zifeng MC661: 语音使用逻辑端口索引 " + maxSafePort);
		}
		usbPort = listPort.get(maxSafePort);
		try {
			// An already open port returns early without building a SerialConnection, so
			// audioSocket keeps its previous value.
			if (usbPort.isOpen()) {
				Log.d(TAG, "Audio port is already opened.");
				return;
			} else {
				usbPort.open(deviceConnection);
				usbPort.setParameters(921600, 8, 1, 0); // 921600 baud, 8 data bits, 1 stop bit, no parity
				audioSocket = new SerialConnection(mContext, deviceConnection, usbPort);
				if (listener == null) {
					throw new IllegalArgumentException("listener is null");
				}
				// Reads are delivered to AudioSerialListener.onSerialRead, which calls
				// onAudioFrame.
				audioSocket.ioManager.connect(new SerialConnectListener(audioSocket, listener));
				Log.d(TAG, "usb audio:" + audioSocket.toString());
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
			audioSocket = null;
			try {
				if (usbPort.isOpen()) {
					usbPort.close();
				}
			} catch (IOException closeEx) {
				Log.d(TAG, "Close audio port failed:" + closeEx.toString());
			}
		}
	}

	/**
	 * Only frames that are exactly 640 bytes after optional decoding are played: 16000 samples/s ×
	 * 2 bytes × 0.02 s = 640, one 20 ms mono frame. Other lengths are dropped silently. A null
	 * decode result falls back to the raw bytes.
	 */
	public void onAudioFrame(byte[] data, int length) {
		if (data != null && length > 0) {
			// 可选：通过编解码器解码
			// Optional: decode through codec
			if (codecEnabled) {
				// The copy trims the array to length, so the codec sees only the valid bytes.
				byte[] decoded = codecHolder.codec.decode(Arrays.copyOf(data, length));
				if (decoded != null) {
					data = decoded;
					length = decoded.length;
				}
			}
			
			if (length == 640) {
				if (audioTrack == null) {
					initAudioTrack();
				}
				// The consumer is started only while alerting or active; in other states frames
				// still queue up and wait for a later start.
				if (!receiving && (callState == 0 || callState == 3)) {
					startPlaybackThread(); // 启动播放线程 (Start playback thread)
				}
				// Copied so the queued frame stays fixed if the caller reuses its array. The queue
				// has no bound.
				byte[] frame = Arrays.copyOf(data, length);
				receiveQueue.offer(frame);
				debugFileManager.writeReceiveAudioData(frame);
			}
		}
	}

	/**
	 * Acts only during an active call with a recorder: it forces communication mode and restarts a
	 * stopped recorder. If the restart throws, a new recorder is built in the background, and
	 * sendAudioPacket picks it up from deviceManager.
	 */
	public void ensureRecording() {
		if (callState != 0 || audioRecord == null) {
			return;
		}
		if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			try {
				Log.w(TAG, "AudioRecord not recording during active call, restarting");
				audioRecord.startRecording();
			} catch (IllegalStateException ex) {
				Log.w(TAG, "AudioRecord restart failed, reinitializing", ex);
				initDeviceAsync();
			}
		}
	}

	/**
	 * The route is stored even without a track, so initAudioTrack applies it later. Route 1 hands
	 * off to routeToBluetooth only when SCO is already on; otherwise it just starts SCO. Unknown
	 * codes skip the switch but still call restartPlayback.
	 */
	public void setAudioRoute(int audioRoute) {
		this.audioRoute = audioRoute;
		if (audioTrack == null) {
			Log.d(TAG, "mAudioTrack为空");
			return;
		}
		if (audioRoute == 1 && audioRecord == null) {
			Log.w(TAG, "AudioRecord is null, reinitializing for Bluetooth...");
			initDeviceAsync();
		}
		switch (audioRoute) {
		case 1: // Bluetooth headset
			audioManager.setSpeakerphoneOn(false);
			if (!audioManager.isBluetoothScoOn()) {
				Log.d(TAG, "Starting Bluetooth SCO connection");
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			} else {
				routeToBluetooth();
			}
			break;
		case 2: // earpiece
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setSpeakerphoneOn(false);
			// findDeviceByType returns null when no earpiece is listed; setPreferredDevice(null)
			// clears any earlier preference.
			audioTrack.setPreferredDevice(deviceManager.findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE));
			try {
				// Earpiece routing also raises the voice-call stream to its maximum; a failure is
				// only logged.
				int maxVol = deviceManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				deviceManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0);
			} catch (Exception e) {
				Log.w("AudioDeviceManager", "setStreamVolume failed: " + e.getMessage());
			}
			// After initAudioTrack this is the same object as audioTrack, because that method
			// copies it from deviceManager.
			if (deviceManager.audioTrack != null
					&& deviceManager.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				try {
					deviceManager.audioTrack.setVolume(1.0f);
				} catch (IllegalStateException e) {
					Log.w("AudioDeviceManager", "AudioTrack.setVolume failed: " + e.getMessage());
				}
			}
			break;
		case 3: // speaker
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setSpeakerphoneOn(true);
			audioTrack.setPreferredDevice(deviceManager.findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
			break;
		}
		restartPlayback();
	}

	public void initDeviceAsync() {
		// Each call makes its own executor. shutdown() right after execute lets the queued task
		// finish and then lets the thread end.
		ExecutorService initExecutor = Executors.newSingleThreadExecutor();
		initExecutor.execute(() -> {
			try {
				// Only the encoding is used; initAudioRecord fixes 16 kHz mono itself.
				AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
				deviceManager.initAudioRecord(format);
				// The result is handed to the main thread, so onRecordReady assigns audioRecord
				// there.
				new Handler(Looper.getMainLooper()).post(this::onRecordReady);
			} catch (Exception e) {
				Log.e(TAG, "Failed to initialize audio device", e);
				new Handler(Looper.getMainLooper())
						.post(() -> Log.e(TAG, "Audio device initialization failed, using fallback"));
			}
		});
		initExecutor.shutdown();
	}

	public void initAudioTrack() {
		try {
			// deviceManager releases its previous track before building the new one.
			deviceManager.initAudioTrack();
			audioTrack = deviceManager.audioTrack;
			Log.d(TAG, "AudioTrack初始化成功");
			try {
				// Reapplies the stored route to the new track; this also ends in restartPlayback,
				// which plays the fresh, initialized track.
				this.setAudioRoute(audioRoute);
			} catch (Exception speakerEx) {
				Log.w(TAG, "setSpeakerType after AudioTrack init failed", speakerEx);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to initialize AudioTrack", e);
			// The field may still hold the previous track; releasing and clearing it makes
			// playbackLoop see null and retry initialization on the next frame.
			if (audioTrack != null) {
				try {
					audioTrack.release();
				} catch (Exception ex) {
					Log.e(TAG, "Error releasing failed AudioTrack", ex);
				}
				audioTrack = null;
			}
		}
	}

	/**
	 * 当音频设备初始化完成时调用（Callback when audio device initialization is
	 * complete）
	 */
	public void onRecordReady() {
		// Runs on the main thread after initDeviceAsync; it also builds a track if none exists
		// yet.
		audioRecord = deviceManager.audioRecord;
		if (audioTrack == null) {
			initAudioTrack();
		}
	}

	/**
	 * Resumes an initialized track; without one, a new track is built only during an active call.
	 * Any failure releases the track and tries one rebuild.
	 */
	public void restartPlayback() {
		try {
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.play();
			} else if (callState == 0) {
				initAudioTrack();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to restart AudioTrack playback", e);
			try {
				if (audioTrack != null) {
					audioTrack.release();
				}
				initAudioTrack();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to recreate AudioTrack", ex);
			}
		}
	}

	/**
	 * 接收音频播放循环（Receive audio playback loop）
	 */
	public void playbackLoop() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		// take() blocks until a frame arrives; shutdownNow interrupts it, and the catch below ends
		// the loop.
		while (receiving && !Thread.currentThread().isInterrupted()) {
			byte[] buffer;
			try {
				buffer = receiveQueue.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			if (buffer == null) {
				Log.d(TAG, "receive buffer is null.");
				continue;
			}
			try {
				// Restarts a paused track, then writes the whole frame in blocking stream mode.
				// Without a usable track the frame is dropped; in states 0, 2 and 3 the track is
				// also rebuilt.
				if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						audioTrack.play();
					}
					int written = audioTrack.write(buffer, 0, buffer.length);
					if (written <= 0) {
						Log.w(TAG, "AudioTrack write returned " + written);
					}
				} else if (callState == 0 || callState == 2 || callState == 3) {
					Log.w(TAG, "AudioTrack未初始化，重新初始化");
					initAudioTrack();
				}
			} catch (IllegalStateException ex) {
				// If receiving is already false, teardown has released the track under this loop,
				// so it exits quietly; otherwise it rebuilds and continues.
				if (!receiving) {
					break;
				}
				Log.e(TAG, "AudioTrack write failed, reinitializing", ex);
				try {
					if (audioTrack != null) {
						audioTrack.release();
					}
				} catch (Exception e) {
					Log.e(TAG, "释放AudioTrack失败", e);
				}
				try {
					initAudioTrack();
				} catch (Exception e) {
					Log.e(TAG, "Failed to recreate AudioTrack in playback loop", e);
				}
			} catch (Exception e) {
				Log.e(TAG, "接收音频播放异常", e);
				synchronized (this) {
					if (receiving) {
						receiving = false;
						if (receiveExecutor != null) {
							receiveExecutor.shutdownNow();
							receiveExecutor = null;
						}
						receiveQueue.clear();
					}
				}
				break;
			}
		}
		Log.d(TAG, "接收播放任务已停止");
	}

	/**
	 * One 20 ms tick. It fills 640 bytes, with zeros when muted or when the read fails, records a
	 * debug copy and sends only while the call is active and a socket exists. Exceptions are
	 * logged so the loop keeps running.
	 */
	public void sendAudioPacket() {
		if (!sending) {
			Log.d(TAG, "STOP send packet!!!");
			return;
		}
		try {
			byte[] buffer = new byte[640];
			if (muted) {
				Arrays.fill(buffer, (byte) 0);
			} else {
				// Refreshed every tick, so a recorder built by initDeviceAsync is used even before
				// onRecordReady has run.
				audioRecord = deviceManager.audioRecord;
				ensureRecording();
				// A missing recorder gives -1, so this tick sends silence.
				int bytesRead = audioRecord != null ? audioRecord.read(buffer, 0, 640) : -1;
				if (bytesRead <= 0) {
					Log.d(TAG, "read AudioRecord is null. continue. bytesRead: " + bytesRead);
					Arrays.fill(buffer, (byte) 0);
				}
			}
			debugFileManager.writeSendAudioData(buffer);
			if (audioSocket != null && callState == 0) {
				// The debug file above holds the PCM before encoding.
				byte[] toSend = codecEnabled ? codecHolder.codec.encode(buffer) : buffer;
				try {
					audioSocket.ioManager.write(toSend, false);
				} catch (IOException e) {
					Log.e(TAG, "Failed to send audio to USB", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in sendThreadLoop", e);
		}
	}

	/**
	 * Gives the first SCO input to the recorder and the SCO output to the track. If the recorder
	 * is null, a new one is built asynchronously and the input step is skipped on this call.
	 */
	public void routeToBluetooth() {
		if (audioTrack == null) {
			Log.d(TAG, "mAudioTrack为空");
			return;
		}
		if (audioRecord == null) {
			Log.w(TAG, "AudioRecord is null, reinitializing...");
			initDeviceAsync();
		}
		AudioDeviceInfo bluetoothInputDevice = null;
		for (AudioDeviceInfo device : deviceManager.audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
			if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
				bluetoothInputDevice = device;
				break;
			}
		}
		if (bluetoothInputDevice != null && audioRecord != null) {
			try {
				audioRecord.setPreferredDevice(bluetoothInputDevice);
			} catch (Exception e) {
				Log.w(TAG, "Failed to set Bluetooth input device, will retry later: " + e.getMessage());
			}
		}
		AudioDeviceInfo bluetoothOutputDevice = deviceManager.findDeviceByType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
		if (bluetoothOutputDevice != null && audioTrack != null) {
			try {
				audioTrack.setPreferredDevice(bluetoothOutputDevice);
			} catch (Exception e) {
				Log.e(TAG, "Error setting Bluetooth output device", e);
			}
		}
		restartPlayback();
	}

	/**
	 * Does nothing while a socket exists. It calls openAudioPort on service.audioController rather
	 * than on this object, and it logs the attempt even when nothing was opened.
	 */
	public void reconnectAudioSocket() {
		if (audioSocket != null) {
			Log.d(TAG, "socket_audio is already connected in DIALING state");
			return;
		}
		SerialUsbService service = SerialUsbService.instance;
		if (service != null) {
			if (service.usbController.isUsbReady() && service.audioController != null) {
				// 尝试重新获取声音接口 (try to obtain the audio interface)
				UsbDevice device = service.usbController.getDevice();
				if (device != null) {
					service.audioController.openAudioPort(device, service.usbController.getDeviceConnection(device));
				}
			}
			Log.d(TAG, "Attempting to reconnect audio socket through SerialUsbService");
		} else {
			Log.w(TAG, "Cannot reconnect socket_audio - SerialUsbService not available or device not connected");
		}
	}

	public void startVoice() {
		Log.d(TAG, "Voice Controller start, isSending: " + sending + ". Thread name:" + Thread.currentThread().getName());
		reconnectAudioSocket();
		// The recorder is created in the background, so the first send ticks read through a null
		// or stale recorder and send silence.
		initDeviceAsync();
		startSendLoop();
		if (debugFileManager != null) {
			debugFileManager.initialize();
		}
	}

	/**
	 * Any executor still running is shut down before it is replaced, so only the new loop consumes
	 * the queue.
	 */
	public synchronized void startPlaybackThread() {
		if (receiving) {
			Log.d(TAG, "接收播放任务已在运行，跳过启动");
			return;
		}

		receiving = true;
		if (receiveExecutor != null && !receiveExecutor.isShutdown()) {
			receiveExecutor.shutdownNow();
		}
		receiveExecutor = Executors.newSingleThreadExecutor();
		receiveExecutor.execute(this::playbackLoop);
	}

	/**
	 * Keeps a fixed schedule: nextRunTime advances 20 ms from the start, so work time does not
	 * build up. A 5 ms tick sleeps 15 ms. A lag within one interval runs the next tick at once; a
	 * lag over one interval, for example 45 ms, resets the schedule to now instead of sending a
	 * burst.
	 */
	public void startSendLoop() {
		if (sending) {
			return;
		}
		sendExecutor = Executors.newSingleThreadExecutor();
		// Set before execute, so the new thread sees true on its first check.
		sending = true;
		final long intervalNanos = TimeUnit.MILLISECONDS.toNanos(20L);
		sendExecutor.execute(() -> {
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
			long nextRunTime = System.nanoTime();
			while (sending && !Thread.currentThread().isInterrupted()) {
				try {
					this.sendAudioPacket();
					nextRunTime += intervalNanos;
					long currentTime = System.nanoTime();
					long sleepTime = nextRunTime - currentTime;
					if (sleepTime > 0) {
						TimeUnit.NANOSECONDS.sleep(sleepTime);
					} else {
						long lag = -sleepTime;
						if (lag > intervalNanos) {
							Log.w(TAG, "send task is falling behind by " + lag + " ns");
							nextRunTime = System.nanoTime();
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					Log.e(TAG, "Exception in send task loop", e);
				}
			}
		});
	}
}
