/*
 * Runs a monitoring session as a state machine driven by a 200 ms Handler tick. Each tick reads
 * the recorder's peak level, advances the state, and updates statusText and remaining for display.
 * A loud sound in LISTEN starts a recording; sustained noise carries it into SAVE, where
 * accumulated noise time can trigger playback of the mum's-voice file or a call to the parent.
 * Reaching COOLDOWN, either directly or through requestStop, tears down the recorder and event log
 * and starts a telephony listener chain. That chain waits for service, places the call and, after
 * hang-up, rebuilds the recorder and resumes ticking from IDLE. Construction overrides volume and
 * ringer, stop restores them, and start must run before any tick.
 */
package com.eldalix.android.babymonitoralarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.eldalix.android.babymonitoralarm.activity.MainActivity;
import com.eldalix.android.babymonitoralarm.audio.WavRecorder;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.db.EventLog;
import com.eldalix.android.babymonitoralarm.receiver.BatteryListener;
import com.eldalix.android.babymonitoralarm.receiver.BatteryReceiver;
import com.eldalix.android.babymonitoralarm.service.BabyMonitorService;
import com.eldalix.android.babymonitoralarm.util.CallIntents;
import com.eldalix.android.babymonitoralarm.util.SmsSendCallback;
import com.eldalix.android.babymonitoralarm.util.SmsSender;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorController {
	Handler handler = new Handler();
	/**
	 * Leaves RESET only once the recorder reports it is initialized.
	 */
	int state = STATE_RESET;
	MyApp app;

	/**
	 * State codes are only compared for equality, so only their distinctness matters.
	 */
	public final static int STATE_LISTEN = 1;
	public final static int STATE_RECORD = 2;
	public final static int STATE_SAVE = 3;
	public final static int STATE_COOLDOWN = 4;
	public final static int STATE_IDLE = 111;
	public final static int STATE_RESET = 112;
	public final static int STATE_STARTUP = 116;
	public final static int STATE_WAITING = 16;
	public final static int STATE_SWEET_DREAMS = 17;
	public final static int STATE_MUMS_VOICE = 30;
	public final static int STATE_FINISHING_RECORDING = 400;
	public final static int STATE_STOPPED = 115;

	/**
	 * Added to the call threshold in SAVE during the 30 s after a call ends, so 10 s more noise is
	 * needed before calling again.
	 */
	private final static long CALL_TIME_OFFSET = 10000;
	/**
	 * Start of the current LISTEN or RECORD period; in those states remaining shows the time
	 * elapsed since it.
	 */
	public long stateStart;
	public long recordStart;
	/**
	 * Set before most transitions. requestStop stores the interrupted state here so
	 * FINISHING_RECORDING can close that state's capture.
	 */
	int previousState;
	private MediaPlayer player;
	private EventLog eventLog;
	WavRecorder recorder;
	Context context;

	/**
	 * Only resolves services and strings and applies the volume and ringer overrides; recording
	 * begins in start.
	 */
	public MonitorController(Context context) {
		app = (MyApp) context.getApplicationContext();
		this.context = context;

		serviceListener = new ServiceStateListener();
		callListener = new CallStateListener();
		pauseListener = new CallPauseListener();
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		waitingText = context.getString(R.string.statusWaiting);
		sleepingText = context.getString(R.string.statusSleeping);
		awakeFirstText = context.getString(R.string.statusAwakeFirst);
		awakeMumsVoiceText = context.getString(R.string.statusAwakeMumsVoice);
		awakeMonitorText = context.getString(R.string.statusAwakeMonitor);
		disturbText = context.getString(R.string.statusDisturbFromSleeping);
		mumsVoicePlayingText = context.getString(R.string.statusMumsVoicePlaying);
		fairyTalePlayingText = context.getString(R.string.statusFairyTailPlaying);
		callInProgressText = context.getString(R.string.statusCallInProgress);
		callNoSignalText = context.getString(R.string.statusCallNoSignal);

		// The saved values come back only in stop, so a controller that is never stopped leaves
		// the device at the monitor's volume and ringer.
		app.deviceSettings.saveAndApplyVolume();
		app.deviceSettings.muteRinger();
	}

	public long lastStatusTime;
	private String waitingText;
	private String sleepingText;
	private String awakeFirstText;
	private String awakeMumsVoiceText;
	private String awakeMonitorText;
	private String disturbText;
	private String fairyTalePlayingText;
	private String mumsVoicePlayingText;
	private String callInProgressText;
	private String callNoSignalText;

	/**
	 * Names the file after the local start time, to the second.
	 */
	private void startRecording() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date now = new Date();
		String strDate = sdf.format(now);
		recorder.startRecording("record_" + strDate + ".wav", 2);
	}

	private void stopRecording() {
		this.recorder.saveRecording();
	}

	/**
	 * Used when a recording turns out to be mostly quiet, or when a stop interrupts RECORD.
	 */
	private void pauseRecording() {
		recorder.cancelRecording();
	}

	/**
	 * Closes whatever capture the current state holds. RECORD discards its audio; LISTEN, whose
	 * file is the last saved one, keeps it. Both log only the interval. SAVE keeps the file. Other
	 * states do nothing.
	 */
	private void recordEvent() {
		switch (state) {
		case STATE_RECORD:
			pauseRecording();
		// RECORD falls through here so its interval is logged after its audio is discarded.
		case STATE_LISTEN:
			eventLog.logInterval(stateStart, lastTick);
			break;
		case STATE_SAVE:
			stopRecording();
			String path = recorder.getFilePath();
			eventLog.logRecording(recordStart, lastTick, path);
			// prepare for next event
			stateStart = lastTick;
			break;
		}
	}

	/**
	 * Level 3 or more on the 0 to 8 scale from loudnessLevel counts as loud.
	 */
	private boolean isLoud() {
		return loudnessLevel() >= 3;
	}

	PhoneStateListener serviceListener;
	PhoneStateListener callListener;
	PhoneStateListener pauseListener;

	TelephonyManager telephony;
	private int soundLevel;
	// call flow: 1 idle, 2 waiting for service, 3 waiting for a free line,
	// 5 dialing, 6 in call
	private int phoneState = 1;
	/**
	 * Its meaning depends on the state. It is time left in WAITING, SWEET_DREAMS, MUMS_VOICE and
	 * before an alert in SAVE, but elapsed time in LISTEN and RECORD, and the accumulated noise
	 * itself in plain monitoring.
	 */
	public long remaining;
	/**
	 * Milliseconds of noise counted toward the alert thresholds. RECORD adds its whole window on
	 * moving to SAVE and SAVE adds every tick. LISTEN subtracts elapsed time while the value is
	 * positive, so it can go below zero by at most one tick. IDLE clears it, and so does a quiet
	 * end with no alert enabled.
	 */
	long accumulated;
	long pauseTotal;
	long monitorStart;
	long cooldownStart;
	long fairyStart;
	long lastTick;
	/**
	 * Quiet and loud time within the current RECORD window or SAVE run.
	 */
	long quietMillis;
	long activeMillis;
	/**
	 * Set when mum's voice finishes, so SAVE uses the call threshold instead of replaying the
	 * voice. Cleared on IDLE, after 3 s of LISTEN when only mum's voice is enabled, and in RECORD
	 * once 30 minutes have passed since the last alert.
	 */
	boolean alertSilenced = false;
	long lastAlertTime;
	long previousTick;
	/**
	 * Actual time between ticks, about 200 ms, or longer if the handler runs late; every duration
	 * is summed from it.
	 */
	long tickDelta;
	boolean started = false;
	boolean pendingFlag = false;
	long fairyDuration;
	long mumsVoiceDuration;
	public String statusText;
	BatteryReceiver batteryReceiver;

	/**
	 * Returns true to keep the tick loop running. It returns false only after the shared teardown
	 * at the end, which only FINISHING_RECORDING and COOLDOWN reach. soundLevel is read first
	 * because isLoud uses it.
	 */
	private boolean tick() {
		soundLevel = recorder.getPeakLevel();

		previousTick = lastTick;
		lastTick = System.currentTimeMillis();
		tickDelta = lastTick - previousTick;

		if (MyApp.getVariantCode() == 135) {
			if (lastTick - monitorStart >= 20 * 60 * 1000) {
				// this variant stops the foreground service 20 minutes
				// after start
				MyApp.smsCommandActive = true;
				Intent i = new Intent(MainActivity.ACTION_FOREGROUND);
				i.setClass(context, BabyMonitorService.class);
				context.stopService(i);
			}
		}

		switch (state) {
		// With no player yet, this logs and starts the fairy tale. Later ticks poll isPlaying, and
		// when playback ends they release the player and go to IDLE, which starts listening.
		case STATE_SWEET_DREAMS:
			if (player != null) {
				if (!player.isPlaying()) {
					player.stop();
					player.release();
					player = null;
					previousState = state;
					state = STATE_IDLE;
				}
			} else {
				eventLog.logFairyTale(lastTick);

				player = new MediaPlayer();
				try {
					player.setDataSource(MyApp.pathToSweetDreams);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					fairyDuration = player.getDuration();
				} catch (IllegalArgumentException e) {
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				player.start();
			}
			// Example: a 60000 ms tale started 15000 ms ago shows 45000 ms remaining.
			remaining = fairyDuration - (lastTick - fairyStart);
			return true;
		case STATE_MUMS_VOICE:
			// On entry the recording begun in SAVE is saved and logged, then the file plays. When
			// it ends, the state returns straight to LISTEN with the counters cleared, and
			// alertSilenced switches the next alert to a call using
			// timeCallToParentAfterMumsVoice.
			if (player != null) {
				if (!player.isPlaying()) {
					player.stop();
					player.release();
					player = null;

					alertSilenced = true;
					previousState = state;
					state = STATE_LISTEN;
					accumulated = 0;
					activeMillis = 0;
					quietMillis = 0;
					stateStart = lastTick;
					statusText = sleepingText;
				}
			} else {
				stopRecording();
				String sPath = recorder.getFilePath();
				eventLog.logRecording(recordStart, lastTick, sPath);
				eventLog.logPlayback(System.currentTimeMillis());
				player = new MediaPlayer();
				try {
					player.setDataSource(MyApp.pathToMumsVoice);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					mumsVoiceDuration = player.getDuration();
				} catch (IllegalArgumentException e) {
				} catch (IllegalStateException e) {
				} catch (IOException e) {
					Log.i("R", e.getMessage());
				}
				player.start();
			}
			// Counts from lastAlertTime, which SAVE set when it chose this state.
			remaining = mumsVoiceDuration - (lastTick - lastAlertTime);
			return true;
		// A positive timeLeaveRoom first waits that long in WAITING; otherwise the state goes
		// straight to the fairy tale or to IDLE.
		case STATE_STARTUP:
			previousState = state;
			if (MyApp.timeLeaveRoom > 0) {
				cooldownStart = lastTick;
				state = STATE_WAITING;
				statusText = waitingText;
			} else {
				if (MyApp.sweetDreams) {
					fairyStart = lastTick;
					state = STATE_SWEET_DREAMS;
					statusText = fairyTalePlayingText;
				} else {
					state = STATE_IDLE;
				}
			}
			return true;
		case STATE_WAITING:
			// Example: timeLeaveRoom 60000 with cooldownStart 20000 ms ago leaves 40000; at 0 or
			// below the state moves on.
			remaining = MyApp.timeLeaveRoom - (lastTick - cooldownStart);
			if (remaining <= 0) {
				if (MyApp.sweetDreams) {
					fairyStart = lastTick;
					previousState = state;
					state = STATE_SWEET_DREAMS;
					statusText = fairyTalePlayingText;
				} else {
					previousState = state;
					state = STATE_IDLE;
				}
			}
			return true;
		case STATE_IDLE:
			accumulated = 0;
			pauseTotal = 0;
			quietMillis = 0;
			activeMillis = 0;
			recordStart = 0;
			previousState = state;
			state = STATE_LISTEN; // switch to noise monitor mode
			stateStart = lastTick;
			statusText = sleepingText;
			alertSilenced = false;
			return true;
		// Keeps ticking here until the recorder is ready; previousState is not updated.
		case STATE_RESET:
			if (recorder.isInitialized()) {
				state = STATE_STARTUP;
			}
			return true;
		case STATE_LISTEN:
			remaining = lastTick - stateStart;

			if (isLoud()) {
				previousState = state;
				state = STATE_RECORD;
				statusText = disturbText;
				recordStart = lastTick;
				activeMillis = 0;
				quietMillis = 0;
				startRecording();
			} else {
				if (accumulated > 0) { // decay only while positive
					accumulated -= tickDelta;
				}
			}

			// With only mum's voice enabled, alerts re-arm after 3 s of listening, so the voice
			// can play again on the next noise. With calls enabled, re-arming waits for IDLE or
			// for the 30-minute rule in RECORD.
			if (!MyApp.callToParent && MyApp.mumsVoice && remaining > 3000) {
				alertSilenced = false;
			}
			return true;
		// Judges a window just over 3 s long. If loud time is more than half the quiet time, the
		// noise counts and recording continues in SAVE; otherwise the audio is discarded and
		// listening resumes. Example: 1200 ms loud and 1900 ms quiet gives 2400 > 1900, so the
		// state goes to SAVE with 3100 added to accumulated.
		case STATE_RECORD:
			remaining = lastTick - stateStart;

			if (isLoud()) {
				activeMillis += tickDelta;
			} else {
				quietMillis += tickDelta;
			}
			if ((quietMillis + activeMillis) > 3000) {
				if (2 * activeMillis > quietMillis) {
					accumulated += (quietMillis + activeMillis);

					activeMillis = 0;
					quietMillis = 0;
					previousState = state;
					state = STATE_SAVE;
					if (lastTick - lastAlertTime > 30 * 60 * 1000) {
						// Mom's voice or phone call can be triggered again
						// in 30 minutes.
						alertSilenced = false;
					}
					// Only the RECORD interval is logged here; the file is logged when SAVE ends.
					eventLog.logInterval(stateStart, lastTick);
					lastStatusTime = lastTick;
				} else {
					pauseRecording();
					previousState = state;
					state = STATE_LISTEN;
					statusText = sleepingText;
				}
			}
			return true;
		case STATE_SAVE:
			// Every tick adds to accumulated, loud or quiet, but a loud tick resets quietMillis,
			// so only 3.5 s of unbroken quiet ends the event.
			accumulated += tickDelta;
			if (MyApp.isFeatureLocked()) {
				Log.i("Monitor", accumulated + "/" + MyApp.timeCallToParent);
			}
			if (isLoud()) {
				activeMillis += tickDelta;
				quietMillis = 0;
			} else {
				quietMillis += tickDelta;
			}
			if (quietMillis > 3500) {
				// end monitor recording
				activeMillis = 0;
				quietMillis = 0;

				// accumulated carries into later events only when an alert is enabled; otherwise
				// each event starts from zero.
				if (MyApp.callToParent || MyApp.mumsVoice) {
				} else {
					accumulated = 0;
				}
				previousState = state;
				state = STATE_LISTEN;
				statusText = sleepingText;
				stopRecording();
				String path = recorder.getFilePath();
				eventLog.logRecording(recordStart, lastTick, path);
				// prepare for next event
				stateStart = lastTick;
			} else {
				// Mum's voice is tried first unless it has already played; the call takes over
				// once alertSilenced is set.
				if (!alertSilenced && MyApp.mumsVoice) {
					statusText = awakeMumsVoiceText;
					int timeMumsVoice = MyApp.timeMumsVoice;
					// Example: timeMumsVoice 10000 with accumulated 7000 shows 3000 remaining; the
					// voice starts on the first tick with accumulated above 10000.
					remaining = timeMumsVoice - accumulated;
					if (accumulated > timeMumsVoice) {
						// alert! start playing mum's voice.
						previousState = state;
						state = STATE_MUMS_VOICE;
						statusText = mumsVoicePlayingText;
						lastAlertTime = lastTick;
					}
				} else {
					if (MyApp.callToParent) {
						// Example: timeCallToParent 20000 within 30 s of the last call's end
						// becomes 30000.
						long callTimeThreshold = MyApp.timeCallToParent;
						if (alertSilenced) {
							callTimeThreshold = MyApp.timeCallToParentAfterMumsVoice;
						}
						if (lastTick - lastVoiceTime < 30 * 1000) {
							callTimeThreshold += CALL_TIME_OFFSET; // offset after a finished call.
						}
						statusText = awakeFirstText;
						remaining = callTimeThreshold - accumulated;
						if (accumulated > callTimeThreshold) {
							// alert! stop monitor and launch phone calling
							// screen
							previousState = state;
							// The next tick runs COOLDOWN, which saves the recording, tears down
							// and starts the call flow.
							state = STATE_COOLDOWN;
							statusText = callInProgressText;
						}
					} else {
						statusText = awakeMonitorText;
						remaining = accumulated;
					}
				}
			}
			return true;
		// A stop request closes the capture of the state it interrupted, then ends in the shared
		// teardown below, which starts the call flow too.
		case STATE_FINISHING_RECORDING:
			// recordEvent switches on state, so the interrupted state is restored for it before
			// the move to COOLDOWN.
			state = previousState;
			handler.removeCallbacks(tickTask);
			recordEvent();
			// The break skips COOLDOWN's own case, so a recording that recordEvent already saved
			// is not saved a second time.
			state = STATE_COOLDOWN;
			break;
		case STATE_COOLDOWN:
			handler.removeCallbacks(tickTask);
			// Saves and logs the recording that SAVE began.
			stopRecording();
			eventLog.logRecording(recordStart, lastTick, recorder.getFilePath());
			break;
		default:
			return true;
		}
		// The log is closed and nulled, so openMainActivity, stop and the post-call restart each
		// open a fresh one.
		recorder.stopMonitoring();
		recorder.release();
		eventLog.close();
		eventLog = null; // reset monitor

		// Returning false ends the tick loop; CallStateListener posts tickTask again after the
		// call.
		startCallListening();
		return false;
	}

	public int getState() {
		return this.state;
	}

	public long getMonitorStart() {
		return monitorStart;
	}

	/**
	 * Only marks the request, and the next tick carries it out. It is ignored in COOLDOWN, where
	 * the call flow is already starting.
	 */
	public void requestStop() {
		if (this.state != STATE_COOLDOWN) {
			if (player != null && !player.isPlaying()) {
				player.stop();
				player.release();
				player = null;
			}
			previousState = this.state;
			this.state = STATE_FINISHING_RECORDING;
		}
	}

	/**
	 * threshold is the recorder's maximum scaled by microphoneSensitivity, so a higher setting
	 * needs louder sound. Levels above it give 8, and those below fall into eight bands. Example:
	 * with a maximum of 32767 and sensitivity 50 the threshold is 16383, each band is about 2049
	 * wide, and a peak of 6147 reaches level 3. A threshold of 0 gives 8 for any sound and 0 for
	 * silence.
	 */
	public int loudnessLevel() {
		int threshold = (int) (recorder.getMaxAmplitude() * (MyApp.microphoneSensitivity / 100f));
		if (soundLevel > threshold) {
			return 8;
		}
		return (int) (soundLevel / ((threshold / 8f) + 1));
	}

	/**
	 * Set once a low-battery SMS is sent and never cleared, so this controller attempts at most
	 * one.
	 */
	boolean lowBatterySmsSent = false;

	/**
	 * Must run once before ticking. It creates the recorder that tick, stop and loudnessLevel use,
	 * opens the event log, runs the first tick at once and listens for calls to pause playback.
	 */
	public void start() {
		recorder = new WavRecorder(context);
		recorder.startAudioRecord();
		monitorStart = System.currentTimeMillis();

		lastTick = monitorStart;

		state = STATE_RESET;
		// Registered only when SMS alerts are on and the number has more than two characters.
		if (MyApp.smsEnabled && MyApp.smsOnLowBattery && MyApp.phoneNumber != null && MyApp.phoneNumber.length() > 2) {
			batteryReceiver = new BatteryReceiver(context, new BatteryListener() {

				@Override
				public void onBatteryChanged(int level, boolean plugged) {
					if (!lowBatterySmsSent) {
						// plugged means connected to power source. Fires only below 10 % and when
						// not on power.
						if (!plugged && level < 10) {
							try {
								SmsSender sender = new SmsSender(context.getApplicationContext());
								sender.sendSms(MyApp.phoneNumber, context.getString(R.string.sms_warning_low_battery_sms_text),
										new SmsSendCallback() {

											@Override
											public void onSendSuccess() {
												Toast.makeText(context, context.getString(R.string.sms_warning_low_battery_toast_message), Toast.LENGTH_LONG)
														.show();
											}

											@Override
											public void onSendFailure() {
												// ignore;
											}
										});
								// Marked as sent and unregistered as soon as the send is issued,
								// whatever the callbacks later report. If sending throws, the flag
								// stays clear and a later battery update retries.
								lowBatterySmsSent = true;
								batteryReceiver.unregister();
							} catch (Exception ex) {
								// ignore
							}
						}
					}
				}
			});
			batteryReceiver.register();
		}

		eventLog = new EventLog(context);
		eventLog.open();
		tickTask.run();
		telephony.listen(pauseListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Ends the session from any state: detaches the call listeners, stops playback, closes the
	 * current capture, releases the recorder, logs the stop and restores volume and ringer.
	 */
	public void stop() {
		telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);

		telephony.listen(serviceListener, PhoneStateListener.LISTEN_NONE);
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		// eventLog is null after a teardown, so it is reopened to record the stop.
		if (eventLog == null) {
			eventLog = new EventLog(context);
			eventLog.open();
		}
		// Runs before the recorder is released because it saves recordings through it.
		recordEvent();
		recorder.stopMonitoring();
		recorder.release();
		state = STATE_STOPPED; // request to stop
		handler.removeCallbacks(tickTask);
		eventLog.logStop(System.currentTimeMillis());
		eventLog.close();
		eventLog = null; // reset monitor
		app.deviceSettings.restoreVolume();
		app.deviceSettings.restoreRinger();
		if (batteryReceiver != null) {
			batteryReceiver.unregister();
			batteryReceiver = null;
		}
		telephony.listen(pauseListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Each run posts the next only when tick returns true, so the loop ends only through that
	 * false or through removeCallbacks.
	 */
	Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if (tick()) {
				handler.postDelayed(tickTask, 200);
			}
		}
	};

	/**
	 * First step of the call flow. Out of service it only shows the no-signal status. In service
	 * it swaps itself for callListener and sets phoneState 3, and because registering reports the
	 * current call state at once, an idle line places the call straight away.
	 */
	class ServiceStateListener extends PhoneStateListener {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
				statusText = callNoSignalText;
			} else {
				telephony.listen(serviceListener, PhoneStateListener.LISTEN_NONE);
				phoneState = 3;
				telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			super.onServiceStateChanged(serviceState);
		}
	}

	/**
	 * Time the last call ended; SAVE adds CALL_TIME_OFFSET for 30 s after it.
	 */
	long lastVoiceTime = 0;

	/**
	 * Logs the call and closes the log, then starts the call intent and moves to phoneState 5 to
	 * wait for off-hook.
	 */
	private void openMainActivity() {
		if (eventLog == null) {
			eventLog = new EventLog(context);
			eventLog.open();
		}
		eventLog.logCall(lastTick + 1);
		eventLog.close();
		eventLog = null; // reset monitor
		try {
			phoneState = 5;
			Intent callIntent = CallIntents.createCallIntent(context, MyApp.phoneNumber);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} catch (Exception ex) {
			// No call was placed: monitoring resumes as after a finished call.
			phoneState = 6;
			callListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
		}
	}

	/**
	 * Moves phoneState from 3 to 5 to 6 and back to 1. An idle line places the call, off-hook
	 * marks it connected and may turn on the speaker, and the next idle ends it and schedules the
	 * restart.
	 */
	class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (phoneState == 3) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					openMainActivity();
				}
			}
			if (phoneState == 5) {
				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					phoneState = 6;
					if (MyApp.loudspeakerDuringCall) {
						AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
						am.setMode(AudioManager.MODE_NORMAL);
						am.setMode(AudioManager.MODE_IN_CALL);
						am.setMode(AudioManager.MODE_NORMAL);
						am.setMode(AudioManager.MODE_IN_CALL);
						am.setSpeakerphoneOn(true);
						Log.i("AS", am.isSpeakerphoneOn() ? "Load speaker is on."
								: "Load speaker could not be turned on.");
					}
				}
			}
			if (phoneState == 6) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					phoneState = 1;
					telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
					// IDLE makes the next tick clear the counters and resume listening.
					MonitorController.this.state = STATE_IDLE;
					if (MyApp.loudspeakerDuringCall) {
						try {
							AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
							am.setSpeakerphoneOn(false);
							am.setMode(AudioManager.MODE_NORMAL);
							am.setSpeakerphoneOn(false);
						} catch (Exception ex) {
							// ignore
						}
					}

					// avoid looping call to mom
					lastVoiceTime = System.currentTimeMillis();
					// Timed restart: the recorder is rebuilt at 2 s, ticking resumes at 2.5 s so
					// tick finds a recorder, and the main screen opens at 3 s.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							recorder = new WavRecorder(context);
							recorder.startAudioRecord();
							if (eventLog == null) {
								eventLog = new EventLog(context);
								eventLog.open();
							}
						}
					}, 2000);

					handler.postDelayed(tickTask, 2500);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent i = new Intent(context, MainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							// With mumsVoiceActive the session ends instead: the service is
							// stopped and the state set to STOPPED, where tick only reposts
							// itself.
							if (MyApp.mumsVoiceActive) {
								Intent in = new Intent(MainActivity.ACTION_FOREGROUND);
								in.setClass(context.getApplicationContext(), BabyMonitorService.class);
								context.getApplicationContext().stopService(in);
								MonitorController.this.state = STATE_STOPPED;
							}

						}
					}, 3000);
				}
			}
		}
	}

	/**
	 * Active from start until stop. It pauses playback when the phone rings and resumes on idle
	 * only if it did the pausing; from API 21 it also restarts audio capture 1 s after the call
	 * state returns to idle.
	 */
	class CallPauseListener extends PhoneStateListener {
		private boolean pausedByCall = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (player != null) {
						player.pause();
						pausedByCall = true;
				}
			}
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (pausedByCall) {
					if (player != null) {
						player.start();
					}
					pausedByCall = false;
				}
				if (Build.VERSION.SDK_INT >= 21) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							recorder.startAudioRecord();
						}
					}, 1000);
				}
			}
		}
	}

	/**
	 * phoneState 2 means waiting for service; if registering throws, the flow goes back to 1 and
	 * no call is placed.
	 */
	public void startCallListening() {
		try {
			phoneState = 2;
			telephony.listen(serviceListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		} catch (Exception ex) {
			phoneState = 1;
		}

	}

}
