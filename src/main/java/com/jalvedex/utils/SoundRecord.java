/*
 * Records microphone audio as AMR into a fixed file on external storage and plays AMR files
 * through MediaPlayer. The static recorder and the isStopRecord flag allow one recording at a time
 * across all callers, and a recording started by startRecord is ended and released by stopRecord.
 * Instances also act as a download delegate that writes the received bytes to a web cache file and
 * then plays it.
 */
package com.jalvedex.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoundRecord implements UrlConnection.Delegate {

	/**
	 * Shared by every caller; null whenever no recording is active.
	 */
	private static MediaRecorder mMediaRecorder;
	/**
	 * Guards stopRecord, so stop runs at most once for each successful start.
	 */
	private static boolean isStopRecord = true;

	/**
	 * Requires mounted external storage; without it a toast is shown and false is returned.
	 */
	public static boolean startRecord() {
		boolean tokenrecord = false;
		boolean sdCardMounted = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		try {
			 if (!sdCardMounted) {
				 Toast.makeText(Papaya.getApplicationContext(), "请插入SD Card",Toast.LENGTH_LONG).show();
			} else {
				 
				File recordDir = new File(Environment
                     		.getExternalStorageDirectory(), "Demo");
				if (!recordDir.exists()) {
					recordDir.mkdirs();
				}
				// Releases a recorder that is still running before it is replaced.
				stopRecord();
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.reset();
				// Every recording overwrites the same Demo/new.amr file.
				File file = new File(Environment.getExternalStorageDirectory()
	                         + "/Demo/new.amr");

				// MediaRecorder requires this order of source, format, encoder and output file
				// before prepare and start, and throws IllegalStateException otherwise.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);


				mMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				mMediaRecorder.setOutputFile(file.getAbsolutePath());

				mMediaRecorder.prepare();

				mMediaRecorder.start();


				// Set only after start succeeds, so stopRecord leaves a recorder that never
				// started alone.
				isStopRecord = false;
				tokenrecord = true;
			}
		} catch (Exception e) {
			LogUtils.e(e,"error in startRecord! %s",e.getMessage());
			// After a partial setup the recorder is released and cleared, so the next call begins
			// from null.
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			tokenrecord = true;
		}
		return tokenrecord;

	}


	public static void stopRecord() {
		// The flag is set before stop so a throwing stop is not retried; the exception still
		// reaches the caller, but only after release.
		if (mMediaRecorder != null && !isStopRecord) {
			isStopRecord = true;
			try {
				mMediaRecorder.stop();
			} finally {
				// stop throws when no audio was captured yet; the recorder is released anyway.
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
	}


	/**
	 * A null file is only logged; the player releases itself on completion, or at once if setup
	 * throws.
	 */
	public static void PlayMusic(File file) {
		if (file == null) {
			LogUtils.w("amr file is null!");
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file.getAbsolutePath());
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					return;
				}
			});
			mp.prepare();
			mp.setLooping(false);
			mp.start();
		} catch (Exception e) {
			LogUtils.e(e,"illegalArgument exception in playmusic %s",e.getMessage());
			mp.release();
		}
	}

	/**
	 * A cached file is played at once; otherwise a request using the del delegate is queued on the
	 * web cache.
	 */
	public static void downloadRecord() {
		
		WebCache cache = CacheManager.getWebCache();
		String strurl = String.valueOf(System.currentTimeMillis());
		File localFile = cache.getCacheFile(strurl);
		if (!localFile.exists()) {
			UrlRequest r = new UrlRequest();
	        r.setDelegate(del);
	        cache.appendRequest(r);
		}else {
			SoundRecord.PlayMusic(localFile);
		}
	}

    static UrlConnection.Delegate del = new UrlConnection.Delegate(){
        @Override
        public void connectionFinished(UrlConnection connection) {
        }
        @Override
        public void connectionFailed(UrlConnection connection, int statusCode) {
        }

    };
    
    /**
     * Reads the whole file into memory in 1 KB chunks; after a read error the bytes read so far
     * are returned, and both streams are closed.
     */
    public byte[] fileRead(File amrfile){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		byte[] byteData = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(amrfile);
			while ((n = is.read(b)) != -1) {
				bos.write(b, 0, n);
			}
		} catch (IOException e) {
			LogUtils.e(e,"read amr file error'");
		}
		if(bos != null){
			byteData = bos.toByteArray();
		}
		try {
			bos.close();
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteData;
	}

	@Override
	public void connectionFinished(UrlConnection connection) {
		connection.getRequest().getUrl();
		File localFile = null;
		FileOutputStream fileOutputStream = null;
		try {
			WebCache cache = CacheManager.getWebCache();
			String strurl = "";
			localFile = cache.getCacheFile(strurl);
			fileOutputStream = new FileOutputStream(localFile);
			fileOutputStream.write(connection.getData());
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if(localFile != null){
					SoundRecord.PlayMusic(localFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void connectionFailed(UrlConnection connection, int statusCode) {
		LogUtils.w("downloadconnection Faild! statuscode = %s",statusCode);
	}

}
