/*
 * Drains one process output stream on its own thread until end of stream. Each line is logged with
 * the type as a prefix and, if a builder was given, appended to it with a newline.
 * Api.runScriptAsRoot starts one thread for stdout and one for stderr, waits for the process, then
 * joins both.
 */
package com.brarelix.MobileAcceleration.thread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 在自己的线程里读完一个进程的输出流，逐行写入日志；给了StringBuilder时也追加到其中。
 */
public class StreamGobbler extends Thread {

	private InputStream is;
	private String type;
	private StringBuilder out;

	public StreamGobbler(InputStream is, String type) {
		this(is, type, null);
	}

	public StreamGobbler(InputStream is, String type, StringBuilder out) {
		this.is = is;
		this.type = type;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// Reading to the end keeps the child's pipe empty, so the child never blocks on a full
			// pipe. The loop ends when the process closes the stream.
			while ((line = br.readLine()) != null) {
				Log.d("StreamGobbler", type + ">" + line);
				if (out != null) {
					// The stdout and stderr threads can share one builder, so the lock keeps each
					// line and its newline together.
					synchronized (out) {
						out.append(line).append("\n");
					}
				}
			}
			// Closed only after a normal end; if reading throws, the stack trace is printed and
			// the thread ends.
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
