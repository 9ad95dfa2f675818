/*
 * Describes one available version: the server fields (package, size text, URL, description,
 * version name and code, update mode) plus local download and confirmation state. Identity rests
 * only on package, version code, version name and URL, so equals and hashCode ignore progress, and
 * copy moves just the local state between two descriptions. Two layouts persist it: a stream form
 * through the mirrored readFrom and writeTo, and an Android Parcel form read by readFromParcel,
 * which CREATOR uses.
 */
package com.ralsadex.update.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.framework.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class NewVersionInfo implements Serializable {

	/**
	 * 更新方式（ask:询问, force:强制更新, auto:自动更新）
	 */
	public static final int UPDATE_MODE_ASK = 0;
	public static final int UPDATE_MODE_FORCE = 1;
	public static final int UPDATE_MODE_AUTO = 2;
	
	public String packageName;
	public String sizeInByte;
	public String downloadUrl;
	public String description;
	public String versionName;
	public int versionCode;
	public int updateMode;
	
	
	/**
	 * apkPath through lastConfirmTimestamp are local state: copy carries them over and equals
	 * ignores them.
	 */
	public String apkPath;
	public long totalSize;
	public long currentSize;
	public int progress;
	
	public int lastConfirmStatus;
	public long lastConfirmTimestamp;
	
	/**
	 * Copies only the local download and confirmation fields and leaves this object's server
	 * fields as they are; a null argument changes nothing.
	 */
	public void copy(NewVersionInfo other) {
		if (other == null) {
			return ;
		}
		this.apkPath = other.apkPath;
		this.totalSize = other.totalSize;
		this.currentSize = other.currentSize;
		this.progress = other.progress;
		this.lastConfirmStatus = other.lastConfirmStatus;
		this.lastConfirmTimestamp = other.lastConfirmTimestamp;
	}

	/**
	 * Hashes the same four fields that equals compares, counting null as 0, so equal objects
	 * always get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((downloadUrl == null) ? 0 : downloadUrl.hashCode());
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + versionCode;
		result = prime * result
				+ ((versionName == null) ? 0 : versionName.hashCode());
		return result;
	}

	/**
	 * Compares package, version code, version name and URL only, so two descriptions at progress
	 * 40 and 100 are still equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewVersionInfo other = (NewVersionInfo) obj;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		if (versionCode != other.versionCode)
			return false;
		if (versionName == null) {
			if (other.versionName != null)
				return false;
		} else if (!versionName.equals(other.versionName))
			return false;
		if (downloadUrl == null) {
			if (other.downloadUrl != null)
				return false;
		} else if (!downloadUrl.equals(other.downloadUrl))
			return false;
		return true;
	}
	
	/**
	 * Reads fields in exactly the order writeTo writes them, with the same calls and the same true
	 * flag; changing one method alone corrupts every field after the change.
	 */
	void readFrom(InputStream is) throws IOException {
		packageName = IOUtils.readCString(is, "utf-8");
		sizeInByte = IOUtils.readCString(is, "utf-8");
		downloadUrl = IOUtils.readCString(is, "utf-8");
		description  = IOUtils.readCString(is, "utf-8");
		versionName = IOUtils.readCString(is, "utf-8");
		versionCode = (int) IOUtils.readInt(is, true);
		updateMode = (int) IOUtils.readInt(is, true);
		apkPath = IOUtils.readCString(is, "utf-8");
		totalSize = IOUtils.readInt(is, true);
		currentSize = IOUtils.readInt(is, true);
		// progress and lastConfirmStatus go through the short calls rather than the int ones, so
		// writeTo must use writeShort for them too.
		progress = (int)IOUtils.readShort(is, true);
		lastConfirmStatus = (int)IOUtils.readShort(is, true);
		// The width 8 must match the 8 that writeTo passes to writeNumber.
		lastConfirmTimestamp = IOUtils.readNumber(is, 8, true);
	}
	
	/**
	 * Writes in the order readFrom expects; both are package-private, so only code in this package
	 * uses the stream form.
	 */
	void writeTo(OutputStream os) throws IOException {
		IOUtils.writeCString(os, packageName, "utf-8");
		IOUtils.writeCString(os, sizeInByte, "utf-8");
		IOUtils.writeCString(os, downloadUrl, "utf-8");
		IOUtils.writeCString(os, description, "utf-8");
		IOUtils.writeCString(os, versionName, "utf-8");
		IOUtils.writeInt(os, versionCode, true);
		IOUtils.writeInt(os, updateMode, true);
		IOUtils.writeCString(os, apkPath, "utf-8");
		IOUtils.writeInt(os, totalSize, true);
		IOUtils.writeInt(os, currentSize, true);
		IOUtils.writeShort(os, progress, true);
		IOUtils.writeShort(os, lastConfirmStatus, true);
		IOUtils.writeNumber(os, lastConfirmTimestamp, 8, true);
	}

	/**
	 * Reads a fixed sequence of strings, ints and longs; a parcel written in any other sequence
	 * gives later fields wrong values. Here progress and lastConfirmStatus are plain ints, unlike
	 * in the stream form.
	 */
	public static NewVersionInfo readFromParcel(Parcel in) {
		NewVersionInfo info = new NewVersionInfo();
		info.packageName = in.readString();
		info.sizeInByte = in.readString();
		info.downloadUrl = in.readString();
		info.description = in.readString();
		info.versionName = in.readString();
		info.versionCode = in.readInt();
		info.updateMode = in.readInt();
		info.apkPath = in.readString();
		info.totalSize = in.readLong();
		info.currentSize = in.readLong();
		info.progress = in.readInt();
		info.lastConfirmStatus = in.readInt();
		info.lastConfirmTimestamp = in.readLong();
		return info;
	}
	
	/**
	 * Rebuilds an instance from a Parcel by delegating to readFromParcel; newArray only allocates
	 * an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<NewVersionInfo> CREATOR = new Parcelable.Creator<NewVersionInfo>() {
		@Override
		public NewVersionInfo createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public NewVersionInfo[] newArray(int size) {
			return new NewVersionInfo[size];
		}

	};

}
