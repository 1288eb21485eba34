/*
 * Estimates memory pressure by comparing the process's total PSS, in KB, against the VM's maximum
 * heap. Each check first requests a garbage collection.
 */
package com.ralrerix.android.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

public class MemoryUtils {

	public static final float maxHeapSize() {
		System.gc();
		Runtime info = Runtime.getRuntime();
		long maxMemory = info.maxMemory();
		// Converts bytes to KB: a 256 MB limit gives 262144.
		return (maxMemory / 1024.0f);
	}
	
	public static boolean hasEnoughMemory(Context context) {
		System.gc();
		ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		int pid = android.os.Process.myPid();
		int[] ids = new int[1];
		ids[0] = pid;
		Debug.MemoryInfo[] dmis = mgr.getProcessMemoryInfo(ids);

		float freeHeapInKB = dmis[0].getTotalPss();
		
		Log.d("CacheManager", "PSS: " + freeHeapInKB + ", max heap:" + maxHeapSize());
		// The process passes when its PSS is below 80% of the heap limit. With a 262144 KB limit,
		// the cut-off is 209715.2 KB.
		if (freeHeapInKB < maxHeapSize() * 0.8f) {
			Log.d("CacheManager", "enough memory");
			return true;
		}
		else {
			Log.d("CacheManager", "not enough memory");
			return false;
		}
	}

	public static boolean hasMemoryHeadroom(Context context, float newMemoryRequiredInKB) {
		System.gc();
		ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		int pid = android.os.Process.myPid();
		int[] ids = new int[1];
		ids[0] = pid;
		Debug.MemoryInfo[] dmis = mgr.getProcessMemoryInfo(ids);

		float usedMemoryInKB = dmis[0].getTotalPss();
		float maxHeapInKB = maxHeapSize(); 
		float headroom = maxHeapInKB - usedMemoryInKB;
		Log.d("MemoryGovernor", "Used memory: " + usedMemoryInKB +"KB; Max heap:" + maxHeapInKB +"KB");
		// The process fails unless 80% of the remaining room exceeds the request. A 262144 KB
		// limit with 162144 KB used leaves 100000 KB, which allows requests up to just under 80000
		// KB.
		if (headroom * 0.8f <= newMemoryRequiredInKB) {
			return false;
		}

		return true;
	}
}
