/*
 * Holds device and app details in static fields, which LoginTask.buildPayload reads, and offers
 * helpers for display density, px-to-dp conversion and tablet detection. The constructor fills
 * only appVersion. deviceId, osName, osVersion, manufacturer and model stay null until
 * logDeviceInfo runs, so it must be called before a login payload is built if those values are to
 * be sent.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obtatec.lol.myactivity.MainActivity;

public class DeviceInfo {

	/**
	 * Set by logDeviceInfo from Build.ID, which is the build label rather than a per-device value.
	 */
	public static String deviceId;
	public static String osName;
	public static String osVersion;
	public static String manufacturer;
	public static String model;
	public static String appVersion;

	public static int smallScreenArea = 150400;
	public static int mediumScreenArea = 307200;
	public static int largeScreenArea = 691200;

	public static float densityLow = 1.0f;
	public static float densityMedium = 1.5f;
	public static float densityHigh = 2.0f;

	public DeviceInfo(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// If the package lookup fails, appVersion keeps its earlier value (null at first) and only
		// a message is printed.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("無法得到當前APP版本");
		}
	}

	public static float pxToDp(float px, Context context) {
		float density = getDensity(context);
		// Returns density-independent pixels, e.g. 1080 px at density 3.0 gives 360 dp.
		return px / density;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean isTablet(Context context) {
		// The mask keeps only the screen size bits, so LARGE and XLARGE sizes return true and
		// SMALL and NORMAL return false.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public void logDeviceInfo(Context context) {
		// The static fields are overwritten on every call, and all instances and callers share
		// them.
		deviceId = Build.ID;
		osName = "Android";
		osVersion = Build.VERSION.RELEASE;
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		System.out.println("-------------------------以下為設備資訊---------------------------");
		System.out.println(String.format("設備資訊 : Device ID: %s\n", DeviceInfo.deviceId));
		System.out.println(String.format("", DeviceInfo.manufacturer));
		System.out.println(String.format("", DeviceInfo.model));
		System.out.println(String.format("設備資訊 : 版本 Release: %s\n", DeviceInfo.osVersion));
		System.out.println("-----------------------------------------------------------------------");
		System.out.println("--------------------------接下來為螢幕資訊-------------------------------");
		// The cast throws ClassCastException unless the context is a MainActivity, which supplies
		// the screen width and height in pixels.
		MainActivity mainActivity = (MainActivity) context;
		int width = mainActivity.getScreenWidth();
		int height = mainActivity.getScreenHeight();
		float pwidth = pxToDp(width, context);
		float pheight = pxToDp(height, context);
		float density = getDensity(context);
		// Area in square dp, e.g. 360 by 640 dp gives 230400.
		float screenSize = pwidth * pheight;
		if (screenSize > DeviceInfo.largeScreenArea) {
			} else if (screenSize > DeviceInfo.mediumScreenArea) {
				} else if (screenSize > DeviceInfo.smallScreenArea) {
					} else {
						
						}
		if (density < DeviceInfo.densityLow) {
			} else if (density < DeviceInfo.densityMedium) {
				} else if (density < DeviceInfo.densityHigh) {
					} else {
						
						}
		System.out.println("--------------------------------------------------------------------------------");
		}
	
	}
