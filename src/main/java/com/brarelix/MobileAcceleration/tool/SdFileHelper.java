/*
 * File helpers for storing downloaded data on external storage. A typical flow calls createFile to
 * get a fresh empty file in a directory, then one of the saveDataToFile overloads to fill it from
 * a stream or a byte array. isFileExist, getFilePath and getFileLength let callers check for and
 * locate files. Paths are formed by plain string concatenation, so directory arguments must end
 * with a separator. Failures are logged and reported as null, false or 0 rather than thrown.
 */
package com.brarelix.MobileAcceleration.tool;

import android.os.Environment;
import android.util.Log;

import com.brarelix.MobileAcceleration.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SdFileHelper {
	private static	String tag = SdFileHelper.class.getName();
	private static String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * 检测SD卡是否可用
	 * @return
	 */
	public static boolean isSDUsed(){
		// The result is true only in the mounted state, so read-only media and every other state
		// count as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 功能描述：判断文件路径的文件，是否存在，如果存在返回true
	 * @param filePath
	 * @return true或者false
	 */
	public static boolean isFileExist(String filePath){
		boolean isExist = false;
		if(filePath!=null){
			File file = new File(filePath);
			isExist = file.exists();
		}
		return isExist;
	}
	
	/**
	 * 功能描述：返回目录与文件名拼接后的绝对路径，参数为null时返回null
	 * @param dir
	 * @param fileName
	 * @return filePath
	 */
	public static String getFilePath(String dir,String fileName){
		String filePath = null;
		if(dir!=null&&fileName!=null){
			// For dir /sdcard/t/ and name a.jar this gives /sdcard/t/a.jar. Without a trailing
			// separator, the name is glued onto the last directory name.
			filePath = dir+fileName;
			File file = new File(filePath);
			filePath = file.getAbsolutePath().toString();
		}
		return filePath;
	}
	
	/**
	 * 功能描述:在指定目录创建文件，已存在的同名文件会先被删除；SD卡不可用时返回null
	 * @param dir
	 * @param fileName
	 */
	public static File createFile(String dir,String fileName){
		File file = null;
		// When storage is not mounted, this returns null before touching the file system.
		if(!isSDUsed()){
			return null;
		}
		String filePath = dir+fileName;
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
			Log.d(tag, "新建文件夹成功:"+f.getAbsolutePath());
		}
		Log.d(tag, "文件路径:"+filePath);
		file = new File(filePath);
		// Any existing file at the path is deleted first, so the caller always starts from an
		// empty file.
		if(file.exists()){
			file.delete();
			Log.d(tag, "删除文件成功"+file.getAbsolutePath());
		}
		if(!file.exists()){
			try {
				file.createNewFile();
				Log.d(tag, "新建文件成功"+file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(tag, "新建文件失败");
			}
		}
		// The file is returned even if createNewFile failed, so callers cannot rely on it
		// existing.
		return file;
	}
	
	/**
	 * 功能描述：保存io流数据到指定文件
	 * @param file
	 * @param inputstream
	 * @return boolean 把数据是否已经写入文件
	 */
	public static boolean saveDataToFile(InputStream inputstream,File file){
		FileOutputStream fileoutstream = null;
		boolean flag = true;
		try {
			// FileOutputStream truncates an existing file, so earlier content is replaced.
			fileoutstream = new FileOutputStream(file);
			int ch = 0 ;
			// Copies in 4096-byte chunks until read returns -1. The input stream is left open for
			// the caller to close.
			byte[] data = new byte[1024*4];
			while((ch=inputstream.read(data))!=-1){
				fileoutstream.write(data,0, ch);
			}
		} catch (IOException e) {
			// A failure mid-copy leaves a partial file on disk, and only the returned false tells
			// the caller.
			flag = false;
			e.printStackTrace();
			Log.d(tag, "把数据写入文件失败");
		}finally{
			if(fileoutstream!=null){
				try {
					fileoutstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		return flag;
	}
	
	/**
	 * 功能描述：保存字节数组数据到制定文件
	 * @param bytedata byte[]
	 * @param file File
	 * @return boolean 是否写入成功
	 */
	public static boolean saveDataToFile(byte[] bytedata,File file){
		FileOutputStream fileoutstream = null;
		boolean flag = true;
		try {
			fileoutstream = new FileOutputStream(file);
			fileoutstream.write(bytedata);
			fileoutstream.flush();
			Log.d(tag, "把数据写入文件成功");
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
			Log.d(tag, "把数据写入文件失败");
		}finally{
			try {
				if(fileoutstream!=null){
					fileoutstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * 查询主题目录下指定文件的大小,没有返回0
	 * @param dir
	 * @param fileName
	 * @return
	 */
	public static long getFileLength(String dir,String fileName){
		long len = 0l;
		// The path is MainActivity.THEME_PATH followed by fileName, and a missing file gives 0.
		String filePath=MainActivity.THEME_PATH+fileName;
		File file = new File(filePath);
		if(file.exists()){
			len = file.length();
		}
		return len;
	}
}
