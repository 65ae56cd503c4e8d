/*
 * Shows a blocking progress screen while the shared Downloader fetches an update package from the
 * "url" extra into a fixed folder on external storage, then hands the file to the system
 * installer. Downloader reports from its worker thread, so the inner Listener posts progress and
 * failures through mainHandler onto the UI thread before touching dialogs. Failures after a
 * download has started show a retry dialog that calls startDownload again. A missing or unmounted
 * external storage shows an exit dialog instead. Leaving the screen in any way dismisses the
 * dialogs and finishes the activity.
 */
package com.welralio.libupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.game.common.R;

import java.io.File;

/**
 * App下载界面
 */
public class DownloadActivity extends Activity {
    private static final String TAG = "DownloadActivity";

    /**
     * Created in onCreate on the UI thread, so runnables posted from Listener run where dialogs
     * may be touched.
     */
    Handler mainHandler;
    /**
     * A null or empty value makes Downloader.start return START_INVALID_ARGS, which shows the
     * generic failure dialog.
     */
    String url;
    ProgressDialog loadingDialog;
    AlertDialog downloadFailDialog;
    AlertDialog exitDialog;
    /**
     * Downloader deletes and recreates this whole folder on every run, so earlier downloads in it
     * are lost.
     */
    String saveDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		mainHandler = new Handler();
		url = getIntent().getStringExtra("url");
		saveDir = Environment.getExternalStorageDirectory()
				+ "/GoldenPeas/update/";

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// ERROR_FILE picks the permission message; no download is attempted and the only way
			// out is the exit button.
			exitDialog = buildExitDialog(Downloader.ERROR_FILE);
			exitDialog.show();
		} else {
			initDialogs();
			startDownload();
			LogHelper.warn(TAG, "getFilesDir:" + getFilesDir().getPath());
		}
    }

    private void startDownload() {
        LogHelper.warn(TAG, "start download:" + url + " -> " + saveDir);
        // Clearing the running flag first means a retry never gets START_TASK_RUNNING; start then
        // waits for the old thread to end.
        Downloader.getInstance().stop();
        int ret = Downloader.getInstance().start(url, saveDir, new Listener());
        LogHelper.warn(TAG, "start download:" + ret);
        if(ret != Downloader.START_SUCCESS) {
            // A retry can come while a previous failure dialog is still up, so it is dismissed
            // before being replaced.
            if(downloadFailDialog != null && downloadFailDialog.isShowing()) {
                downloadFailDialog.dismiss();
            }
            downloadFailDialog = buildFailDialog(ret);
            downloadFailDialog.show();
        }
    }

    private void initDialogs() {
        // Non-cancelable, so the user cannot dismiss it; the argument fills the percentage slot,
        // starting at 0.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.download_progress, 0), false, false);
    }
    
    /**
     * Brings the home screen to the front; the process and the download thread keep running.
     */
    private void exitApp() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

    @Override
    protected void onStop() {
        super.onStop();
        if(loadingDialog != null) loadingDialog.dismiss();
        if(downloadFailDialog != null) downloadFailDialog.dismiss();
        // Finishing here means the onFail runnable sees isFinishing() and shows no dialog once the
        // screen is gone.
        finish();
    }

    /**
     * Maps Downloader error codes to messages; start codes such as START_INVALID_ARGS or
     * START_TASK_RUNNING fall through to the generic text. Not cancelable, so retry is the only
     * action.
     */
    private AlertDialog buildFailDialog(int ret) {
        int stringRes;
        switch(ret) {
            case Downloader.ERROR_NO_SPACE:
                stringRes = R.string.download_error_space;
                break;
            case Downloader.ERROR_FILE:
                stringRes = R.string.download_error_permission;
                break;
            case Downloader.ERROR_NETWORK:
                stringRes = R.string.download_error_network;
                break;
            default:
                stringRes = R.string.download_error;
                break;
        }
        return new AlertDialog.Builder(this).setMessage(stringRes).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        }).setCancelable(false).create();
    }
    
    /**
     * Same message mapping as buildFailDialog, but its only button sends the user to the home
     * screen.
     */
    private AlertDialog buildExitDialog(int ret) {
        int stringRes;
        switch(ret) {
            case Downloader.ERROR_NO_SPACE:
                stringRes = R.string.download_error_space;
                break;
            case Downloader.ERROR_FILE:
                stringRes = R.string.download_error_permission;
                break;
            case Downloader.ERROR_NETWORK:
                stringRes = R.string.download_error_network;
                break;
            default:
                stringRes = R.string.download_error;
                break;
        }
        return new AlertDialog.Builder(this).setMessage(stringRes).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	exitApp();
            }
        }).setCancelable(false).create();
    }

    private class Listener implements Downloader.DownloadListener {
        @Override
        public void onSuccess(String filePath) {
            LogHelper.warn(TAG, "download success:" + filePath);
            // Called on the download thread, not posted through mainHandler like the other
            // callbacks.
            installApp(new File(filePath));
        }

        @Override
        public void onFail(final int errorId) {
            LogHelper.warn(TAG, "download fail:" + errorId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 界面已结束时不再弹框
                    if (isFinishing()) return;
                    if (downloadFailDialog != null && downloadFailDialog.isShowing()) {
                        downloadFailDialog.dismiss();
                    }
                    downloadFailDialog = buildFailDialog(errorId);
                    downloadFailDialog.show();
                }
            });
        }

        @Override
        public void onProgress(final long total, final long current) {
            LogHelper.warn(TAG, "download progress total:" + total + " current:" + current);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog != null) {
                        // Percentage by integer division, e.g. current 500000 of total 2000000
                        // gives 50000000 / 2000000 = 25; a total of 0 shows 0 instead of dividing
                        // by zero.
                        loadingDialog.setMessage(getString(R.string.download_progress, total != 0 ? (int)(current * 100L / total) : 0));
                    }
                }
            });
        }

        private void installApp(File file) {

            // A plain file URI pointing into external storage, typed as an Android package so the
            // system installer opens it.
            Uri uri = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the activity is launched from the worker thread's callback path,
            // outside the normal UI flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
    }
}
