/*
 * Downloads one URL at a time on its own thread into a directory, reporting progress, success or a
 * failure code through a DownloadListener. A single shared instance holds the current task's
 * fields, and a volatile running flag ties the threads together: run sets it, stop clears it,
 * start refuses while it is set. Callers should call start, then stop to abort; callbacks arrive
 * on the worker thread.
 */
package com.welralio.libupdate;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 下载器
 */
public class Downloader implements Runnable {
	private static final String TAG = "Downloader";
	/**
	 * Milliseconds for both connect and read; a longer stall raises an IOException reported as
	 * ERROR_NETWORK.
	 */
	private static final int TIMEOUT = 3000;
	private static final int BUFFER_LEN = 1024;
	/**
	 * Free space kept beyond the file size before a download is allowed.
	 */
	private static final int TEN_MB = 10 * 1024 * 1024;
	private static final long NOTIFY_INTERVAL = 1000L;


	/**
	 * Returned synchronously by start, negative and separate from the asynchronous ERROR_ codes
	 * below.
	 */
	public static final int START_SUCCESS = 0;
	public static final int START_INVALID_ARGS = -1;
	public static final int START_TASK_RUNNING = -2;

	// 和res/values/strings.xml对应
	public static final int ERROR_NETWORK = -1001;
	public static final int ERROR_NO_SPACE = -1002;
	public static final int ERROR_FILE = -1003;

	private Context context;
	private DownloadListener listener;
	private String remoteUrl;
	private String saveDir;
	private long totalLength;
	private long currentLength;
	private boolean installAfterDownload;
	/**
	 * Read by the copy loop without locking and written from other threads, so volatile makes stop
	 * visible promptly.
	 */
	private volatile boolean isRunning;
	/**
	 * Kept across downloads on the shared instance, so throttling carries over from the previous
	 * task.
	 */
	private long lastNotifyTime;
	private Thread thread;

	private static Downloader mInstance;
	private Object mutex = new Object();
	/**
	 * Lazily creates the single instance; synchronized so two threads cannot create two.
	 */
	public static synchronized Downloader getInstance() {
		if (mInstance == null) {
			mInstance = new Downloader();
		}
		return mInstance;
	}

	private Downloader() {}

	public void setContext(Context context) {
		this.context = context;
	}


	public static interface DownloadListener {
		void onSuccess(String filePath);
		void onFail(int errorId);
		void onProgress(long totalLength, long currentLength);
	}

	public int start(String url, String saveDir, DownloadListener listener) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(saveDir)) {
			return START_INVALID_ARGS;
		} else if (isRunning) {
			return START_TASK_RUNNING;
		} else {
			// 等上一个下载线程结束，免得两个线程同时写同一目录
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Written before thread.start, which makes these values visible to the new thread.
			this.remoteUrl = url;
			this.saveDir = saveDir;
			this.listener = listener;
			thread = new Thread(this);
			thread.start();
			return START_SUCCESS;
		}
	}

	private void setRunning(boolean isRunning) {
		synchronized (mutex) {
			this.isRunning = isRunning;
		}
	}
	
	@Override
	public void run() {
		LogHelper.warn(TAG, "downloading:" + remoteUrl + " saving to:" + saveDir);
		setRunning(true);

		File dir = new File(saveDir);
		// Removes the whole directory and anything in it, then recreates it empty.
		FileUtils.deleteQuietly(dir);
		if(!dir.exists()) dir.mkdirs();

		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		
		try {
			int size = 0;
			URL url = new URL(remoteUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.connect();

			is = conn.getInputStream();
			// Returns -1 when the server sends no length.
			size = conn.getContentLength();
			LogHelper.warn(TAG, "size:" + size + " getRomAvailableSize:" + StorageUtil.getRomAvailableSize()
					+ " getSDAvailableSize:" + StorageUtil.getSDAvailableSize() + " length:" + conn.getHeaderField("Content-Length"));

			// Example: 50 MB free leaves 40 MB usable, so a 45 MB file fails with ERROR_NO_SPACE;
			// the finally block still closes streams and clears the flag.
			if(size > (StorageUtil.getSDAvailableSize() - TEN_MB)) {
				if(this.listener != null) {
					listener.onFail(ERROR_NO_SPACE);
				}
				return;
			}

			// 远程文件名
			String remoteFileName = url.getFile();
			// getFile keeps the URL's path and query, so "/a/b.apk" becomes saveDir/a/b.apk, hence
			// the parent directories below.
			File saveFile = new File(saveDir, remoteFileName);
			if(saveFile.getParentFile() != null && !saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			saveFile.createNewFile();
			os = new FileOutputStream(saveFile);

			byte[] buff = new byte[BUFFER_LEN];
			currentLength = 0;
			totalLength = size;
			int readLen;
			// Checked after each read, so stop takes effect only once a read returns, up to the
			// read timeout.
			while ((readLen = is.read(buff)) != -1 && isRunning) {
				os.write(buff, 0, readLen);
				currentLength += readLen;
				notifyListener(totalLength, currentLength);
			}
			// After stop, neither success nor failure is reported; the caller hears nothing.
			if(listener != null && isRunning) {
				listener.onSuccess(saveFile.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Cleared before the callback so a listener retrying from onFail is not refused as
			// already running.
			setRunning(false);
			if(listener != null) listener.onFail(ERROR_NETWORK);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			// Disconnects the HTTP connection as well as closing it.
			IOUtils.close(conn);
			setRunning(false);
		}
	}

    /**
     * Runs a shell chmod 644 and reports true only when the process exits with code 0.
     */
    private boolean chmodFile(String filepath) {
        try {
            Process process = Runtime.getRuntime().exec("chmod 644 " + filepath);
            int ret = process.waitFor();
            if(ret == 0) return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void notifyListener(long totalLength, long currentLength) {
        long now = System.currentTimeMillis();
        // Sends at most one progress update per second; updates in between are dropped, including
        // the final one.
        if(now - lastNotifyTime > NOTIFY_INTERVAL) {
            LogHelper.warn(TAG, "totalLength:" + totalLength + " currentLength:" + currentLength);
            if(listener != null) listener.onProgress(totalLength, currentLength);
            lastNotifyTime = now;
        }
    }

	/**
	 * Only clears the flag; the worker thread is not interrupted and ends itself on its next loop
	 * check.
	 */
	public void stop() {
		setRunning(false);
	}
}
