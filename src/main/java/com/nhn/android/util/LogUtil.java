/*
 * Static helpers for formatting timestamps, reading a whole stream into text, sleeping without a
 * checked exception, and appending lines to a daily file on external storage.
 */
package com.nhn.android.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {
	public LogUtil() {
	}

	public static String formatDate(long timeInMillis, String simpleDateFormat) {
		return new SimpleDateFormat(simpleDateFormat).format(new Date(timeInMillis));
	}
	
	/**
	 * Line terminators are dropped, so "a\nb" comes back as "ab"; on IOException the text read so
	 * far is returned, and the stream is left open for the caller.
	 */
	public static String readStream(InputStream is) {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		String s = "";
		StringBuilder sb = new StringBuilder();
		try {
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends the message as a line to a per-model, per-day log file on external storage.
	 * Does nothing if external storage is not mounted.
	 */
	public static void appendLog(String tag, String msg) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		
		String dateString = new SimpleDateFormat("MM-dd").format(Calendar.getInstance().getTime());
		String logString = String.format("%s\n", msg);
		
		try {
			// The true argument opens the file in append mode; with model X and a date string of
			// 03-05 the path ends in log_location_X_03-05.txt, so each day starts a new file.
			final FileWriter fileWriter = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + "/log_location_" + Build.MODEL + "_" + dateString + ".txt", true);
			final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			try {
				bufferedWriter.write(logString);
				bufferedWriter.flush();
			}
			finally {
				bufferedWriter.close();
				fileWriter.close();
			}
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
