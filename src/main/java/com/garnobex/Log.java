/*
 * Joins the error name and info into a CSV line, prints it, and passes it to Utility.outPutLogFile
 * for the item folder's error_log.csv.
 */
package com.garnobex;

import java.io.File;

import net.melvetec.Utility;

public class Log {
	public static void errorLog(File itemDir,String errName,String errInfo) {
		String errOutpath = itemDir.getAbsolutePath()+File.separator + "error_log.csv";
		String msg = errName + ","+ errInfo;
		System.out.println(msg);
		Utility.outPutLogFile(errOutpath,msg);
	}
}
