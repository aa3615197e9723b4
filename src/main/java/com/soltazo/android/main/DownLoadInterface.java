/*
 * Declares a single callback for starting a download from a URL into a named file.
 */
package com.soltazo.android.main;

public interface DownLoadInterface {

	public void doDownLoad(String Url, String fileName, String author);

}
