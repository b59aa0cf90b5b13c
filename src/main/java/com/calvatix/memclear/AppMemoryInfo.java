/*
 * Holds one process's pid, uid, package names, process name and memory cost, so entries can be
 * ordered by cost and passed between components as a Parcelable.
 */
package com.calvatix.memclear;

import android.os.Parcel;
import android.os.Parcelable;

public class AppMemoryInfo implements Comparable<AppMemoryInfo> ,Parcelable{
	public static final Parcelable.Creator<AppMemoryInfo> CREATOR = 
		new Parcelable.Creator<AppMemoryInfo>() {

			@Override
			public AppMemoryInfo createFromParcel(Parcel source) {
				AppMemoryInfo ret = new AppMemoryInfo();
				// Fields are read in the order writeToParcel writes them: pid, package array,
				// cost, uid, process name; changing one side alone would misread the stream.
				ret.mPids = source.readInt();
				ret.mPkgs = source.createStringArray();
				ret.mMemoryCost = source.readInt();
				ret.mUid = source.readInt();
				ret.mProcessName = source.readString();
				return ret;
			}

			@Override
			public AppMemoryInfo[] newArray(int size) {
				return new AppMemoryInfo[size];
			}
		};
	public int mUid;
	public int mPids;
	public String[] mPkgs;
	public String mProcessName;	
	public int mMemoryCost;
	
	@Override
	public int compareTo(AppMemoryInfo another) {
		// Larger cost sorts first, so Collections.sort puts the heaviest process at index 0.
		if(mMemoryCost > another.mMemoryCost)
			return -1;
		else if(mMemoryCost < another.mMemoryCost)
			return 1;
		else
			return 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mPids);
		dest.writeStringArray(mPkgs);
		dest.writeInt(mMemoryCost);
		dest.writeInt(mUid);
		dest.writeString(mProcessName);
	}

}
