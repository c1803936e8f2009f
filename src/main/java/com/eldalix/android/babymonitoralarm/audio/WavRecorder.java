package com.eldalix.android.babymonitoralarm.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.eldalix.android.babymonitoralarm.MyApp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Keeps one AudioRecord feeding periodic reads that track the peak level (monitoring). While
 * recording, it also appends the samples to a mono 16-bit PCM WAV file. Reads run on the "updater"
 * handler thread.
 */
public class WavRecorder implements OnRecordPositionUpdateListener  {
	
	private Context context;

	/**
	 * Stores current peak amplitude (up to
	 * getMaxAmplitude())
	 */
	private int peakLevel;

	// 1 = internal storage, otherwise MyApp.dataDir
	private int storageMode = 2;
	
	private long startTime, stopTime;
	
	private final String tagName = "AudioRecMonitorWav";

	private OutputStream fileStream;
	private BufferedOutputStream bufferedStream;
	private DataOutputStream dataStream;
	
	private String filePath;
	
	private short[] sampleBuffer;
	private byte[] byteBuffer;
	private int bufferSize;		//set as four times min buffer size of AudioRecord
	private int subBufferSize; 	//2^10 = 1024 as defalut
	
    /** Whether the last created AudioRecord got initialized */
    boolean ready = false;

	Handler handler;

    /**
	 * Notified from onPeriodicNotification while the state is stopped.
	 */
	public Object lock = new Object();
	
	// sampling rates tried in this order until an AudioRecord can be created
	private static final int sampleRates[] = {8000, 11025, 16000, 22050 , 44100};

	// 1 = recording, 2 = monitoring, 3 = stopped
	private int state = 3;
	
	/**
	 * Static, so it is shared by all instances. startAudioRecord stops and releases whatever is
	 * here before creating a new one.
	 */
	private static AudioRecord audioRecord; 
	public int sampleRate = sampleRates[0];
	
	public WavRecorder(Context c) {

		context = c;
		
		HandlerThread t=new HandlerThread("updater");
		t.start(); 
		this.handler = new Handler(t.getLooper());

	}

	/**
	 * Updates the peak level. Resets automatically in calls to getPeakLevel.
	 * 
	 * @param peakLevel
	 */
	private void updatePeak(int peakLevel) {
		// Only raises the value. getPeakLevel is what sets it back to 0.
		if (this.peakLevel < peakLevel) {
			this.peakLevel = peakLevel;
		}
	}

	/**
	 * Create temporary file in which recroded raw data will stored.
	 */
	private void openFile(String pathPref) {
		
		File myFile;
		
		if(storageMode == 1) {
			myFile = new File(context.getFilesDir()+"/"+pathPref);
		} else  {
			File session = new File(MyApp.dataDir);
			
			if(!session.exists()) {
				session.mkdirs();
			}
			
			myFile = new File(session + "/" + pathPref);
		}

		// An older file of the same name is replaced, so the stream starts at offset 0 and the
		// header lands at the start of the file.
		if (myFile.exists()) {
			myFile.delete();
		}

		try {
			myFile.createNewFile();
		} catch (IOException e) {
			Log.e(tagName, "Cannot create new file.");
		}
		
		filePath = myFile.getAbsolutePath();

		try {
			fileStream = new FileOutputStream(myFile);
		} catch (FileNotFoundException e) {
			Log.e(tagName, "Cannot create OutputStream.");
		}

		bufferedStream = new BufferedOutputStream(fileStream);
		dataStream = new DataOutputStream(bufferedStream);

	}
	
	private AudioRecord createAudioRecord() {
		AudioRecord recorder = null;
		try {
			// Sizes are in bytes. When four times the minimum is under 1024, 4096 is used instead.
			// For example, a minimum of 200 gives 800, which is raised to 4096.
			bufferSize = 4 * AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			subBufferSize = 1*1024; 
			
			if (bufferSize < subBufferSize) {
				bufferSize = 4*subBufferSize;
			}
			
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			ready = false;
			
			int state = recorder.getState(); 
			
			// An uninitialized recorder comes back as null, so startAudioRecord tries the next
			// rate.
			if ( state != AudioRecord.STATE_INITIALIZED ) {		
				
				recorder.release();
				return null;
			
			} else {
				
	            ready = true;
			}			
	        
		} catch (Exception e) {
            Log.e(tagName, "Problem during creating new AudioRecord object" + e.toString());
		}
		
		if (MyApp.isFeatureLocked()) {
			Log.i(tagName, "buffer size: " + bufferSize);
			Log.i(tagName, "subbufer size: " + subBufferSize);
		}
		
		return recorder;
	}

	
	private void updateWavHeader() throws IOException {

		// The streams are closed first so buffered samples are on disk before the length is
		// measured. After this they cannot be written until openFile runs again.
		dataStream.close();
		bufferedStream.close();
		fileStream.close();

		RandomAccessFile f = new RandomAccessFile(new File(filePath), "rw");

		long fileLength = f.length();
		// For example, a 16044-byte file gives a RIFF size of 16036 at offset 4 and a data size of
		// 16000 at offset 40, both little endian.
		long totalDataLen = fileLength - 8;

		f.seek(4); // to the 4-th position from start

		// RIFF chunk size (file length - 8), LSB first
		f.writeByte((byte) (totalDataLen & 0xff));
		f.writeByte((byte) ((totalDataLen & 0xff00) >> 8));
		f.writeByte((byte) ((totalDataLen & 0xff0000) >> 16));
		f.writeByte((byte) ((totalDataLen & 0xff000000) >> 24));

		f.seek(40); // to the 40-th position from the start

		long totalAudioLen = fileLength - 44;

		// data chunk size (file length - 44), LSB first
		f.writeByte((byte) (totalAudioLen & 0xff));
		f.writeByte((byte) ((totalAudioLen & 0xff00) >> 8));
		f.writeByte((byte) ((totalAudioLen & 0xff0000) >> 16));
		f.writeByte((byte) ((totalAudioLen & 0xff000000) >> 24));

		f.close();

	}

	/**
	 * Writes 44 bytes long WAV header (little endian).
	 */
	private void writeWavHeader() {

		try {
			// RIFF
			dataStream.writeByte('R');
			dataStream.writeByte('I');
			dataStream.writeByte('F');
			dataStream.writeByte('F');

			// Size of the file. WILL BE UPDATED LATER!
			dataStream.writeByte((byte) 0x0); // 4
			dataStream.writeByte((byte) 0x0); // 5
			dataStream.writeByte((byte) 0x0); // 6
			dataStream.writeByte((byte) 0x0); // 7

			// WAVE
			dataStream.writeByte('W');
			dataStream.writeByte('A');
			dataStream.writeByte('V');
			dataStream.writeByte('E');

			// FMT chunk
			dataStream.writeByte('f');
			dataStream.writeByte('m');
			dataStream.writeByte('t');

			// space ("fmt " ends with space)
			dataStream.writeByte((byte) 0x20);

			// Length of FMT chunk as 4 bytes
			dataStream.writeByte((byte) 0x10);
			dataStream.writeByte((byte) 0x0);
			dataStream.writeByte((byte) 0x0);
			dataStream.writeByte((byte) 0x0);

			// Audio Format - PCM
			dataStream.writeByte((byte) 0x01);
			dataStream.writeByte((byte) 0x0);

			// Num of channels
			dataStream.writeByte((byte) 0x1);
			dataStream.writeByte((byte) 0x0);

			// SAMPLE RATE
			if (sampleRate == 8000) {
				dataStream.writeByte((byte) 0x40);
				dataStream.writeByte((byte) 0x1f);
				dataStream.writeByte((byte) 0x0);
				dataStream.writeByte((byte) 0x0);
			} else if (sampleRate == 11025) {
				dataStream.writeByte((byte) 0x11);
				dataStream.writeByte((byte) 0x2b);
				dataStream.writeByte((byte) 0x0);
				dataStream.writeByte((byte) 0x0);
			} else if (sampleRate == 16000) {
				dataStream.writeByte((byte) 0x80);
				dataStream.writeByte((byte) 0x3e);
				dataStream.writeByte((byte) 0x0);
				dataStream.writeByte((byte) 0x0);
			} else if (sampleRate == 22050) {
				dataStream.writeByte((byte) 0x22);
				dataStream.writeByte((byte) 0x56);
				dataStream.writeByte((byte) 0x0);
				dataStream.writeByte((byte) 0x0);
			} else if (sampleRate == 44100) {
				dataStream.writeByte((byte) 0x44);
				dataStream.writeByte((byte) 0xac);
				dataStream.writeByte((byte) 0x0);
				dataStream.writeByte((byte) 0x0);
			}

			// Mono 16-bit means 2 bytes per sample, so 8000 Hz gives 16000 bytes per second.
			long bytePs = sampleRate * 2;

			// Byte rate ((sampleRate * bitsPerSample * channels ) / 8)
			dataStream.writeByte((byte) (bytePs & 0x00000000000000FF));
			dataStream.writeByte((byte) ((bytePs & 0x000000000000FF00) >> 8));
			dataStream.writeByte((byte) ((bytePs & 0x0000000000FF0000) >> 16));
			dataStream.writeByte((byte) ((bytePs & 0x00000000FF000000) >> 24));

			// Block align (numChannels * bitsPerSample / 8)
			dataStream.writeByte((byte) 0x2);
			dataStream.writeByte((byte) 0x0);

			// Bits per sample
			dataStream.writeByte((byte) 16); // bitsPerSample
			dataStream.writeByte((byte) 0x0);

			// Data chunk name
			dataStream.writeByte('d');
			dataStream.writeByte('a');
			dataStream.writeByte('t');
			dataStream.writeByte('a');

			// Data chunk size (filesize - 44)
			dataStream.writeByte((byte) 0x0);
			dataStream.writeByte((byte) 0x0);
			dataStream.writeByte((byte) 0x0);
			dataStream.writeByte((byte) 0x0);

		} catch (IOException e) {
			Log.e(tagName, "Error while writing header file for WAV.");
		}

	}

	public long getStartTime() {
		return startTime;
	}

	public void startRecording(String pathPref, int recMode) {
		
		// check if we already recording. If so, notify that we stop
		if (state == 1) {
			// Starting while already recording deletes the file in progress first.
			cancelRecording();
		}
		
		// Only a stopped recorder needs a new AudioRecord. In monitoring state the running one is
		// reused.
		if ( state == 3 ) {
			startAudioRecord();
		}
				
		try {
			startTime = System.currentTimeMillis();
			stopTime = 0;

			openFile(pathPref);

			// The header is written with zero sizes. saveRecording or cancelRecording fill them in
			// through updateWavHeader.
			writeWavHeader();
	
		} catch (Exception e) {
			Log.e(tagName, "Error during inicializing recording WAV file.");
		}
		
		state = 1;

	}

	public void startAudioRecord() {

		try {
			
			if(audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}

			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
			audioManager.setMode(AudioManager.MODE_NORMAL); 
			
			audioRecord = null;
			int i = 0;
			
			// Rates are tried lowest first, and the first one that initializes is kept. If all
			// fail, the exception below is caught and logged, and state stays as it was.
			while (audioRecord == null) {

				sampleRate = sampleRates[i];
				audioRecord = createAudioRecord();
				i++;
				
				if (i >= sampleRates.length) {
					break;
				}
			}
			
			if(audioRecord == null)	{
                Log.e("Audio", "Can't create AudioRecord object");
				throw new Exception("Can't create AudioRecord object");
			}
					
			sampleBuffer = new short[subBufferSize];
			
			audioRecord.setRecordPositionUpdateListener(this, handler);
			// The period counts frames, matching the 1024 shorts read each time. At 44100 Hz that
			// is about 23 ms.
			audioRecord.setPositionNotificationPeriod(subBufferSize);		//about 0.13s at 8kHz
			
			audioRecord.startRecording();
						
			// Two bytes per short, for the little endian copy written to the file.
			byteBuffer = new byte[subBufferSize*2];
			
			audioRecord.read(sampleBuffer, 0, subBufferSize);	//start immediat read, not wait at start notification
			
			// postAtTime uses the uptime clock, so time 50 is already past and the read runs at
			// once on the handler thread.
			handler.postAtTime(() -> {
                if (audioRecord != null) {

                    // monitoring
                    if (state == 2) {

                        try {
                            audioRecord.read(sampleBuffer, 0, subBufferSize);
                        } catch (Exception ex) {
                            Log.i(tagName, "Stop recording unexpectedly - it is not problem");
                        }
                    }
                }
            }, 50);
			
			

			if (MyApp.isFeatureLocked()) {
				Log.i(tagName, "frequency: " + sampleRate);
			}
	
			state = 2;
			
		} catch (Exception e) {
			Log.i(tagName, "Error while inicializing audio"	+ e.toString());
		}


	}
	
	public void saveRecording() {
				
		// Leaving recording state before the streams close keeps onPeriodicNotification from
		// writing to the file, as in cancelRecording.
		state = 2;

		try {
						
			updateWavHeader();

			stopTime = System.currentTimeMillis();
			
		} catch (Exception e) {
			Log.i(tagName, "Cannot save recording." + e.toString());
		}
	}

	public boolean cancelRecording() {

		// Leaving recording state before the streams close keeps onPeriodicNotification from
		// writing to the file.
		state = 2;
		
		try {
			
			updateWavHeader();
						
			File myFile = new File(filePath);
			
			// if cancel recording, we want delete recorded file
			if(myFile.exists()) {
				myFile.delete();
			}

		} catch (Exception e) {
			Log.i(tagName, "Cannot cancel recording." + e.toString());
			return false;
		}

		return true;
	}
    
	public void stopMonitoring() {
		
		state = 3;
		
		try {		
			if(audioRecord != null){
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			Log.e(tagName, "Problem while stopping monitoring.");
		}
	}

	/**
	 * Peak level in range 0 - MAX_AMPLITUDE. Automatically resets the peak
	 * level.
	 */
	public int getPeakLevel() {
		// Reading resets the peak, so each value covers the time since the previous call.
		int ret = peakLevel;
		peakLevel = 0;
		return ret;
	}

	public int getMaxAmplitude() {
		return Short.MAX_VALUE; // 32767
	}

    public String getFilePath() {
        return filePath;
    }
	
	public void release() {
				
		// After the looper quits, no more notifications or posted reads run for this instance.
		state = 3;
		
		// close handler thread
		handler.getLooper().quit();
	}


	public boolean isInitialized() {
		return ready;
	}

	public int getRecordState() {
		
		if(audioRecord != null) {
			return audioRecord.getState();
		}
		
		// A missing recorder reads as uninitialized.
		return AudioRecord.STATE_UNINITIALIZED;
	}
	
	
	@Override
	public void onMarkerReached(AudioRecord recorder) {
        // NOT USED
    }

	
	/**
	 * Called periodically when data is available from input line.
	 * @param device the recorder that sent the notification
	 */
	@Override
	public void onPeriodicNotification(AudioRecord device) {

		try {	
			
			// Rebuilding here also sets state to monitoring, even if it was recording. A stopped
			// recorder is not rebuilt, so a late notification does not undo stopMonitoring.
			if (state != 3 && (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)) {
				startAudioRecord();
			}

			// read next buffer from input line
			int samplesRead = audioRecord.read(sampleBuffer, 0, subBufferSize);
			
			// update peak level
			short maxPeak = 0;
			for (int i = 0; i < samplesRead; i++) {
				
				if (sampleBuffer[i] > maxPeak) {
					maxPeak = sampleBuffer[i];
				}
			}

			updatePeak(maxPeak);
			
			// while recording, write the samples to the file
			if(state == 1) {
				
				// Each sample is written low byte first, as WAV requires.
				for(int m = 0; m < samplesRead; ++m) {	//jeden short tu sa vlozi ako 2 byte do jedneho	
					
					byteBuffer[2*m] = (byte)(sampleBuffer[m] & 0x00FF);
					byteBuffer[2*m+1] = (byte)((sampleBuffer[m] & 0xFF00) >> 8);
				}
				
				dataStream.write(byteBuffer, 0, samplesRead*2);
			}
			
			// wake up threads waiting on lock once stopped
			if (state == 3) {
				// Wakes at most one waiter on lock, and only while notifications still arrive in
				// stopped state.
				synchronized (lock) {
					lock.notify();
				}
			}
		} catch (Exception e) {
            Log.e("AudioRecMonitor:onPeriodicNotification", e.toString());
		}
	}

}
