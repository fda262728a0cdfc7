/*
 * Callback for upload progress that also holds a cancel flag, which the uploader polls between
 * chunks.
 */
package com.testin.itestin.api.util;

public interface FileUploadObserver {
	void transferred(long dataTotal, long dataUploaded);

	boolean isCanceled();

	void cancel();
}
