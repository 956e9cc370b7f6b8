package com.obtatec.lol.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 帳號與播放記錄. The statics hold the current account, password and playback record. An instance
 * is a snapshot of them: it is written to filesDir/info.ser, and after readObject
 * saveToShared() copies it back into the statics.
 */
public class SharedState implements Serializable {
	private static final long serialVersionUID = 1L;

	private static String sharedString = "";
	private static String sharedSecondString = "";
	private static int sharedInt = 0;
	private static Map<String, Object> recordData = new HashMap<>();
	private static int recordPosition = 0;
	private static boolean recording = false;

	private final String account;
	private final String password;
	private final int flag;
	private final HashMap<String, Object> record;
	private final int position;
	private final boolean isRecording;

	/**
	 * Takes a snapshot of the current statics.
	 */
	public SharedState() {
		account = sharedString;
		password = sharedSecondString;
		flag = sharedInt;
		record = new HashMap<>(recordData);
		position = recordPosition;
		isRecording = recording;
	}

	/**
	 * Copies this snapshot into the statics. A missing value keeps its default.
	 */
	public void saveToShared() {
		sharedString = account == null ? "" : account;
		sharedSecondString = password == null ? "" : password;
		sharedInt = flag;
		recordData = record == null ? new HashMap<String, Object>() : record;
		recordPosition = position;
		recording = isRecording;
	}

	public static String getSharedString() {
		return sharedString;
	}

	public static void setSharedString(String value) {
		sharedString = value;
	}

	public static String getSharedSecondString() {
		return sharedSecondString;
	}

	public static void setSharedSecondString(String value) {
		sharedSecondString = value;
	}

	public static int getSharedInt() {
		return sharedInt;
	}

	public static void setSharedInt(int value) {
		sharedInt = value;
	}

	public static Map<String, Object> getRecordData() {
		return recordData;
	}

	public static void setRecordData(Map<String, Object> data) {
		recordData = data == null ? new HashMap<String, Object>() : data;
	}

	public static int getRecordPosition() {
		return recordPosition;
	}

	public static void setRecordPosition(int position) {
		recordPosition = position;
	}

	public static void setRecording(boolean value) {
		recording = value;
	}
}
