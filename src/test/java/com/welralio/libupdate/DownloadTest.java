/*
 * Drives the update download end to end against a local HTTP server. DownloadActivity, started
 * with a url extra, shows a progress dialog, then opens the package installer on success, or shows
 * an alert offering Retry or Exit on failure. Downloader, a process-wide singleton, is also called
 * directly through its listener. Each test starts the server with serve, launches the screen, and
 * polls the main looper with await until an intent or dialog appears. Downloader threads outlive a
 * test, so the after step stops the download and joins those threads.
 */
package com.welralio.libupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.game.common.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Ten copies of a 10-character string give a 100-byte chunk, so a response is chunks × 100
     * bytes.
     */
    private static final byte[] APK = "0123456789".repeat(10).getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;
    private final File saved = new File(Environment.getExternalStorageDirectory(), "GoldenPeas/update/apk/game.apk");

    // 本地服务器：第 1 个请求回 failFirst，其后每隔 pause 毫秒发一次 APK，共 chunks 次
    private void serve(int failFirst, int chunks, long pause) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when building url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // requests counts every request in the test, so only the very first one gets the
            // failFirst status, and a retry gets the body; failFirst 0 never fails.
            if (requests.incrementAndGet() == 1 && failFirst != 0) {
                // A length of -1 sends no body, e.g. serve(500, 1, 0) answers the first download
                // with HTTP 500.
                exchange.sendResponseHeaders(failFirst, -1);
                exchange.close();
                return;
            }
            // The full length is declared up front, e.g. 2 chunks give 200 bytes, so the client
            // can compute percentages: 100 of 200 is 50%.
            exchange.sendResponseHeaders(200, APK.length * chunks);
            try (OutputStream os = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    // The sleep before each write spaces the chunks apart, which the throttling
                    // and timeout cases rely on.
                    Thread.sleep(pause);
                    os.write(APK);
                    os.flush();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the handler thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/game.apk";
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 外部存储可用约 400MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    // Downloader 全进程只有一个实例：下一个测试开始前等它的线程结束
    @After
    public void awaitDownloads() throws Exception {
        // stop asks the current download to end; the join below then waits until its thread has
        // actually gone.
        Downloader.getInstance().stop();
        joinDownloads();
    }

    private void joinDownloads() throws Exception {
        // Download threads are found by any stack frame inside Downloader, and each gets up to 10
        // s to finish; a thread already ended returns from join at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(Downloader.class.getName())) thread.join(10000);
            }
        }
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve.
        if (server != null) server.stop(0);
    }

    private ActivityController<DownloadActivity> launch(String url) {
        // setup runs the lifecycle up to resume, so the download has begun when this returns;
        // launch(null) puts a null url extra.
        return Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class).putExtra("url", url)).setup();
    }

    private <T> T await(Callable<T> poll) throws Exception {
        // Polls up to 200 × 50 ms, about 10 s, and drains main-looper tasks first, so callbacks
        // posted from the download thread run before each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = poll.call();
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private AlertDialog awaitAlert(int message, int button) throws Exception {
        // The progress dialog is also an AlertDialog, so it is skipped; only a message alert ends
        // the wait.
        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsShowsProgressAndOpensInstaller() throws Exception {
        // Two chunks 1.1 s apart make the download last over 2 s, long enough for a throttled
        // update at 50%.
        serve(0, 2, 1100);
        ActivityController<DownloadActivity> controller = launch(url);
        // The progress dialog is already shown at 0% during setup.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_progress, 0), shadowOf(progress).getMessage().toString());

        // getNextStartedActivity is null until the installer intent is started, which keeps await
        // polling.
        Intent install = await(shadowOf(app)::getNextStartedActivity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length * 2, Files.readAllBytes(saved.toPath()).length);

        // 两次发送间隔超过 1 秒：进度至少更新一次
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(progress).getMessage().toString();
        assertTrue(message, message.equals(app.getString(R.string.download_progress, 50))
                || message.equals(app.getString(R.string.download_progress, 100)));

        // Leaving the screen must dismiss the dialog and finish the activity.
        controller.pause().stop();
        assertFalse(progress.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failuresShowTheirMessageAndRetryDownloadsAgain() throws Exception {
        serve(500, 1, 0);
        launch(url);
        AlertDialog dialog = awaitAlert(R.string.download_error_network, R.string.retry);
        // Lets the failed thread end, so the retry click does not meet a task still running.
        awaitDownloads();
        click(dialog);
        assertEquals(Uri.fromFile(saved), await(shadowOf(app)::getNextStartedActivity).getData());
        // Two requests: the one that failed with 500, and the retry.
        assertEquals(2, requests.get());
        awaitDownloads();

        // A null url fails without any request, with the general error message.
        launch(null);
        awaitAlert(R.string.download_error, R.string.retry);

        // 离开界面后网络停滞、读超时而失败：已结束的界面不弹框
        stopServer();
        serve(0, 1, 4000);
        ActivityController<DownloadActivity> left = launch(url);
        left.pause().stop();
        // Waits for the stalled download to fail, then runs posted callbacks, so a wrongly shown
        // alert would appear.
        joinDownloads();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is then the left screen's progress dialog, closed on stop; a failure
        // alert would be the latest and showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // 可用空间正好 10MB：容不下任何文件
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 2560, 2560);
        // 2560 blocks of 4096 bytes are exactly 10,485,760 bytes.
        launch(url);
        awaitAlert(R.string.download_error_space, R.string.retry);
    }

    @Test
    public void noExternalStorageOffersExitToHome() throws Exception {
        // With no mounted storage, the alert offers Exit instead of Retry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch("http://127.0.0.1:1/game.apk");
        click(awaitAlert(R.string.download_error_permission, R.string.exit));
        // Exit starts the home screen.
        Intent home = await(shadowOf(app)::getNextStartedActivity);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void downloaderStartsOnceStopsAndThrottlesProgress() throws Exception {
        // 30 chunks 100 ms apart give about 3 s and 3000 bytes.
        serve(0, 30, 100);
        String dir = Files.createTempDirectory("update").toString();
        List<String> results = new CopyOnWriteArrayList<>();
        List<Long> progress = new CopyOnWriteArrayList<>();
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            public void onSuccess(String filePath) { results.add("success " + new File(filePath).length()); }
            public void onFail(int errorId) { results.add("fail " + errorId); }
            public void onProgress(long total, long current) { progress.add(System.currentTimeMillis()); }
        };
        Downloader downloader = Downloader.getInstance();
        // An empty url or directory is rejected before any thread starts.
        assertEquals(Downloader.START_INVALID_ARGS, downloader.start("", dir, listener));
        assertEquals(Downloader.START_INVALID_ARGS, downloader.start(url, "", listener));
        assertEquals(Downloader.START_SUCCESS, downloader.start(url, dir, listener));
        // At 2.5 s into the roughly 3 s download, a second start must find the task still running.
        Thread.sleep(2500);
        assertEquals(Downloader.START_TASK_RUNNING, downloader.start(url, dir, listener));

        // A download stopped midway reports neither success nor failure, so results stays empty.
        awaitDownloads();
        assertEquals("[]", results.toString());
        // Over more than 2.5 s, with updates at most about once a second, at least two must
        // arrive.
        assertTrue(progress.toString(), progress.size() >= 2);
        for (int i = 1; i < progress.size(); i++) {
            // 监听器记下的时刻比下载器的晚一点，允许几十毫秒的抖动
            assertTrue(progress.toString(), progress.get(i) - progress.get(i - 1) > 950);
        }

        // 重试（先 stop 再 start）：旧线程结束后才下载，只成功一次且文件完整
        int updates = progress.size();
        assertEquals(Downloader.START_SUCCESS, downloader.start(url, dir, listener));
        await(() -> progress.size() > updates ? progress : null);
        downloader.stop();
        // Starting right after stop is accepted; the stopped download reports nothing, so only
        // this one may succeed.
        assertEquals(Downloader.START_SUCCESS, downloader.start(url, dir, listener));
        await(() -> results.isEmpty() ? null : results);
        joinDownloads();
        // 3000 bytes: one success, and the file holds the whole body.
        assertEquals("[success " + APK.length * 30 + "]", results.toString());
    }
}
