package com.download;

/**
 * A file to download: where it comes from, where it goes, its name and its type.
 */
public class DownloadItem {
	public final String url, path, name;
	public final int type;

	public DownloadItem(String url, String path, String name, int type) {
		this.url = url;
		this.path = path;
		this.name = name;
		this.type = type;
	}
}
