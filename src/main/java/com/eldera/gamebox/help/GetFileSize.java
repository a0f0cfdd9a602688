package com.eldera.gamebox.help;

import java.io.File;
import java.text.DecimalFormat;

/** Sizes of files and folders, and their display as B/KB/MB/GB (AppInfoProvider). */
public class GetFileSize {

	/** The length of a file, or the summed lengths of everything under a folder. */
	public long getFileSizes(File f) {
		// listFiles is null for a plain or missing file; then length() gives its size, which is 0
		// when the file is missing.
		File[] children = f.listFiles();
		if (children == null) {
			return f.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFileSizes(child);
		}
		return size;
	}

	/** For example 0 → "0B", 12636 → "12.34KB", 1572864 → "1.50MB". */
	public String FormentFileSize(long size) {
		// The thresholds are 1024, 1024² and 1024³; "#.00" always prints two decimals.
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		}
		return df.format((double) size / 1073741824) + "GB";
	}
}
