/*
 * A DexClassLoader subclass that, when a lookup reaches findClass, defines the class from the raw
 * bytes of one file given at construction. The dex path, output directory, library path and parent
 * go straight to DexClassLoader, and classFile is the only extra state. findClass reads the whole
 * file through loadClassData and hands the bytes to defineClass. Without classFile, every lookup
 * reaching findClass fails with ClassNotFoundException.
 */
package com.brarelix.MobileAcceleration.tool;

import dalvik.system.DexClassLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Dex class loader that defines classes from the bytes of a given class file.
 */
public class MyClassLoader extends DexClassLoader {

	/**
	 * This stays null when the four-argument constructor is used.
	 */
	File classFile;

	public MyClassLoader(String dexPath, String dexOutputDir,
			String libraryPath, ClassLoader parent) {
		super(dexPath, dexOutputDir, libraryPath, parent);
	}

	public MyClassLoader(String dexPath, String dexOutputDir,
			String libraryPath, ClassLoader parent, File classFile) {
		super(dexPath, dexOutputDir, libraryPath, parent);
		this.classFile = classFile;
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] classByte = null;
		if (classFile == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			// The same file's bytes are used whatever class name is requested.
			classByte = loadClassData(classFile);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}

		return defineClass(name, classByte, 0,
				classByte.length);
	}

	private byte[] loadClassData(File file) throws IOException {

		// The buffer is sized from file.length(), and readFully either fills it completely or
		// throws. An EOFException is an IOException, so findClass turns it into
		// ClassNotFoundException.
		byte[] buff = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		try {
			dis.readFully(buff);
		} finally {
			dis.close();
		}
		return buff;
	}
}
