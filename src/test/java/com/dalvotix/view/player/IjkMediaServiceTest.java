/*
 * Drives the player service through its helper under Robolectric and asserts the exact order of
 * listener callbacks it produces. A proxy listener turns every callback into a "callback url"
 * string. Each test gets a freshly created service and its binder from setUp. It writes silent WAV
 * files of a chosen length into a temporary folder, stores WorkDownload or LocalRecord rows
 * pointing at them, and plays them through the helper. Preparation finishes off the main thread,
 * so tests poll with await until the status leaves prepare. Completion is simulated by advancing
 * the main looper clock by the item's duration.
 */
package com.dalvotix.view.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import com.dalvotix.bean.Work;
import com.dalvotix.ormlite.DatabaseHelper;
import com.dalvotix.ormlite.model.LocalRecord;
import com.dalvotix.ormlite.model.User;
import com.dalvotix.ormlite.model.WorkDownload;
import com.dalvotix.view.player.IjkMediaService.PlayItem;
import com.dalvotix.view.player.IjkMediaService.PlayerListener;
import com.dalvotix.view.player.IjkMediaService.Status;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IjkMediaServiceTest {

    /**
     * Gives each test its own directory for the WAV files, and the paths stored in the database
     * rows point into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A single shared instance, so every call here passes the binder explicitly.
     */
    private final IjkMediaServiceHelper helper = IjkMediaServiceHelper.INS;
    /**
     * Every callback the recorder receives, in order; tests clear it after setup so assertions see
     * only the steps under test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The item of the most recent callback that carried one, from any listener built by
     * listener(); completeCurrent reads its duration.
     */
    private PlayItem lastItem;
    private Application app;
    private ServiceController<IjkMediaService> controller;
    private IjkMediaService.PlayerBinder binder;
    private PlayerListener recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; the binder comes from calling onBind directly rather than
        // through a bound connection.
        controller = Robolectric.buildService(IjkMediaService.class).create();
        binder = (IjkMediaService.PlayerBinder) controller.get().onBind(new Intent());
        recorder = listener(events);
        binder.addListener(recorder);
    }

    @After
    public void tearDown() {
        binder.removeListener(recorder);
        controller.destroy();
        // The timeout is static, so without this reset the 100 ms value set by two tests would
        // carry into later tests.
        IjkMediaService.prepareTimeoutMs = 30 * 1000;
    }

    /** Records "callback url" for each call; onProgress adds the position. */
    private PlayerListener listener(final List<String> log) {
        // A dynamic proxy implements every PlayerListener method at once, so each callback is
        // logged by name without listing them here.
        return (PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PlayerListener.class}, (proxy, method, args) -> {
            // equals is answered by identity; otherwise it would fall through, be logged, and
            // return null, which cannot be unboxed to boolean.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            // Every callback is expected to take a PlayItem first or no arguments at all; any
            // other first argument would throw ClassCastException here.
            PlayItem item = args == null ? null : (PlayItem) args[0];
            if (item != null) {
                lastItem = item;
            }
            // Example: a progress callback at 1200 ms for /tmp/d.wav logs "onProgress /tmp/d.wav
            // 1200", while a callback with no arguments logs just its name, as "onPrepareTimeout".
            log.add(method.getName() + (item == null ? "" : " " + item.url) + (method.getName().equals("onProgress") ? " " + item.position : ""));
            return null;
        });
    }

    /** An 8 kHz mono 8-bit WAV of the given length. */
    private String wav(String name, int millis) throws IOException {
        File file = folder.newFile(name);
        // At 8000 one-byte samples per second a millisecond is 8 bytes, so 1000 ms gives 8000 data
        // bytes.
        int dataSize = millis * 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte little-endian RIFF/WAVE header: RIFF size is 36 plus the data size
        // (8036 for 1000 ms), then a 16-byte fmt chunk with PCM format 1, one channel, 8000 Hz,
        // 8000 bytes per second, block align 1 and 8 bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // The samples are zero bytes; only their count matters, because it sets the duration
            // the player reports.
            out.write(new byte[dataSize]);
        }
        return file.getPath();
    }

    private void idle() {
        // Runs everything already due on the paused main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the player's thread and the service's timers post, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, and returns quietly on timeout so
        // the next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void awaitPrepared() throws InterruptedException {
        await(() -> binder.getStatus() != Status.prepare);
    }

    private void completeCurrent() throws InterruptedException {
        // Advancing the clock by the track length lets the service reach the end of the item;
        // awaitPrepared then waits for any next item to finish preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastItem.duration));
        awaitPrepared();
    }

    private Work work(String workId, String resource) {
        // Builds Work from JSON with Gson so only workId, resource and musicName need to be set.
        return new Gson().fromJson("{\"workId\":\"" + workId + "\",\"resource\":\"" + resource + "\",\"musicName\":\"Song " + workId + "\"}", Work.class);
    }

    private WorkDownload download(String workId, String path) throws Exception {
        WorkDownload download = new WorkDownload();
        download.setWorkId(workId);
        download.setResourceFilePath(path);
        // Persisting the row is what lets playWork find the download for this workId.
        DatabaseHelper.getInstance().getDao(WorkDownload.class).create(download);
        return download;
    }

    private LocalRecord record(String workId, String path) throws Exception {
        LocalRecord record = new LocalRecord();
        record.setWorkId(workId);
        record.setFilePath(path);
        // The user id matches the User row created in the nickname test, which is where nickname
        // "Ann" comes from.
        record.setUserId("u1");
        DatabaseHelper.getInstance().getDao(LocalRecord.class).create(record);
        return record;
    }

    private List<WorkDownload> downloads(int count) throws Exception {
        List<WorkDownload> downloads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Work ids w0, w1, … with one-second files d0.wav, d1.wav, …
            downloads.add(download("w" + i, wav("d" + i + ".wav", 1000)));
        }
        return downloads;
    }

    private void playDownloads(List<WorkDownload> downloads, int index) throws InterruptedException {
        helper.playWorkDownloads(binder, downloads, index);
        awaitPrepared();
        // Clearing after preparation leaves only the events caused by the rest of the test.
        events.clear();
    }

    @Test
    public void helperStartsStopsBindsAndUnbindsTheService() {
        ComponentName component = new ComponentName(app, IjkMediaService.class);
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Makes bindService hand the setUp binder to the connection, so the test checks the
        // helper's intents and bindings rather than a real connection.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);

        helper.startService(app);
        helper.bindService(app, connection);
        // onServiceConnected is posted to the main looper, so bound[0] is set only after idling.
        idle();
        helper.unbindService(app, connection);
        helper.stopService(app);

        assertEquals(component, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(binder, bound[0]);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertEquals(component, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void playWorkPrefersTheDownloadOverTheRecordAndTheRemoteUrl() throws Exception {
        String recordPath = wav("record.wav", 1000);
        String downloadPath = wav("download.wav", 2500);
        record("w1", recordPath);
        // The remote URL points at port 1 on localhost; the assertion below shows the stored
        // record was played instead.
        helper.playWork(binder, work("w1", "http://localhost:1/remote.wav"));
        awaitPrepared();
        assertEquals(Arrays.asList("onPreparing " + recordPath, "onStarted " + recordPath), events);

        // Adding a download for the same work then takes precedence over the record: the 2500 ms
        // file reports duration 2500.
        download("w1", downloadPath);
        helper.playWork(binder, work("w1", "http://localhost:1/remote.wav"));
        awaitPrepared();

        assertEquals("onStarted " + downloadPath, events.get(events.size() - 1));
        assertEquals(2500, lastItem.duration);
        assertEquals(Status.play, binder.getStatus());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playback requests audio focus with AUDIOFOCUS_GAIN and logs a media_load timing line to
        // the EventLogger tag.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(log -> log.msg.startsWith("media_load time_ms=")));
    }

    @Test
    public void localRecordsPlayInOrderWithTheStoredNicknameAndStopAfterTheLast() throws Exception {
        User user = new User();
        user.setId("u1");
        user.setName("Ann");
        DatabaseHelper.getInstance().getDao(User.class).create(user);
        LocalRecord first = record("w1", wav("r1.wav", 1000));
        LocalRecord second = record("w2", wav("r2.wav", 1500));

        // The null entry between the records is skipped: when the first completes, the second
        // prepares next.
        helper.playLocalRecords(binder, Arrays.asList(first, null, second), 0);
        awaitPrepared();
        assertEquals("Ann", lastItem.nickname);
        completeCurrent();
        assertEquals(Arrays.asList("onPreparing " + first.getFilePath(), "onStarted " + first.getFilePath(), "onCompleted " + first.getFilePath(),
                "onPreparing " + second.getFilePath(), "onStarted " + second.getFilePath()), events);

        completeCurrent();
        assertEquals("onCompleted " + second.getFilePath(), events.get(events.size() - 1));
        // After the last record completes, status returns to idle instead of wrapping to the
        // first.
        assertEquals(Status.idle, binder.getStatus());
    }

    @Test
    public void singlePlayDoesNotAdvanceOnCompletion() throws Exception {
        List<WorkDownload> downloads = downloads(2);
        playDownloads(downloads, 0);
        // Playing a single work replaces the list play; the resource string is never fetched
        // because the download for w0 is found first, and completion then starts nothing.
        helper.playWork(binder, work("w0", "unused"));
        awaitPrepared();
        events.clear();

        completeCurrent();

        assertEquals(Arrays.asList("onCompleted " + downloads.get(0).getResourceFilePath()), events);
    }

    @Test
    public void downloadsPlayFromTheStartIndexAndPlayOrderGoesOnWithTheHeldList() throws Exception {
        List<WorkDownload> downloads = downloads(2);
        playDownloads(downloads, 1);
        assertEquals(IjkMediaService.PlayFrom.workDownload, binder.getCurrentItem().from);
        assertEquals(downloads.get(1).getResourceFilePath(), binder.getCurrentItem().url);

        // stop keeps the held list and index, so playOrder restarts item 1 rather than item 0.
        helper.stop(binder);
        helper.playOrder(binder);
        awaitPrepared();

        assertEquals(Arrays.asList("onStopped " + downloads.get(1).getResourceFilePath(), "onPreparing " + downloads.get(1).getResourceFilePath(),
                "onStarted " + downloads.get(1).getResourceFilePath()), events);
    }

    @Test
    public void pauseThenStartWithTheSameOrNoItemResumesWithoutPreparing() throws Exception {
        String path = download("w1", wav("d.wav", 1000)).getResourceFilePath();
        helper.playWork(binder, work("w1", "unused"));
        awaitPrepared();
        events.clear();

        helper.pause(binder);
        assertEquals(Status.pause, binder.getStatus());
        // Starting the same work while paused resumes with onResumed and no onPreparing; a null
        // work below does the same.
        helper.playWork(binder, work("w1", "unused"));
        assertEquals(Status.play, binder.getStatus());
        helper.pause(binder);
        helper.playWork(binder, null);

        assertEquals(Arrays.asList("onPaused " + path, "onResumed " + path, "onPaused " + path, "onResumed " + path), events);
        assertTrue(binder.isPlaying());
    }

    @Test
    public void stopIfNotCurrentWorkPausesOnlyForAnotherWorkAndStopStops() throws Exception {
        download("w1", wav("d.wav", 1000));
        helper.playWork(binder, work("w1", "unused"));
        awaitPrepared();

        // The current work id leaves playback running, while any other id pauses rather than
        // stops.
        helper.stopIfNotCurrentWork(binder, "w1");
        assertEquals(Status.play, binder.getStatus());
        helper.stopIfNotCurrentWork(binder, "w2");
        assertEquals(Status.pause, binder.getStatus());
        helper.stop(binder);

        assertEquals(Status.idle, binder.getStatus());
        assertFalse(binder.isPlaying());
        assertTrue(events.get(events.size() - 1).startsWith("onStopped"));
    }

    @Test
    public void nextAndPreviousWrap() throws Exception {
        List<WorkDownload> downloads = downloads(3);
        playDownloads(downloads, 2);

        // From the last of three, next wraps to index 0, and previous from index 0 wraps back to
        // index 2.
        helper.next(binder);
        awaitPrepared();
        assertEquals(downloads.get(0).getResourceFilePath(), binder.getCurrentItem().url);
        helper.previous(binder);
        awaitPrepared();
        assertEquals(downloads.get(2).getResourceFilePath(), binder.getCurrentItem().url);
    }

    @Test
    public void broadcastCommandsReachTheService() throws Exception {
        download("w1", wav("d.wav", 3000));
        helper.playWork(binder, work("w1", "unused"));
        awaitPrepared();

        // The commands travel as broadcasts, so the main looper must be idled before the status
        // changes.
        helper.sendPauseCommand(app);
        idle();
        assertEquals(Status.pause, binder.getStatus());
        // The seek is sent while paused and shows up as a progress report at exactly 1200 once
        // playback resumes.
        helper.sendSeekCommand(app, 1200);
        helper.sendStartCommand(app);
        idle();
        assertEquals(Status.play, binder.getStatus());
        await(() -> events.contains("onProgress " + binder.getCurrentItem().url + " 1200"));
        assertTrue(events.contains("onProgress " + binder.getCurrentItem().url + " 1200"));
        helper.sendStopCommand(app);
        idle();
        assertEquals(Status.idle, binder.getStatus());
    }

    @Test
    public void removingAnEarlierDownloadMovesTheIndexAndRemovingTheCurrentStops() throws Exception {
        List<WorkDownload> downloads = downloads(3);
        playDownloads(downloads, 1);

        // Removing index 0 while index 1 plays shifts the current index to 0, so next lands on
        // what was index 2.
        binder.removeDownload(downloads.get(0));
        helper.next(binder);
        awaitPrepared();
        assertEquals(downloads.get(2).getResourceFilePath(), binder.getCurrentItem().url);

        // Removing the playing download stops playback; next then moves to the only remaining
        // download.
        binder.removeDownload(downloads.get(2));
        assertEquals(Status.idle, binder.getStatus());
        helper.next(binder);
        awaitPrepared();
        assertEquals(downloads.get(1).getResourceFilePath(), binder.getCurrentItem().url);
    }

    @Test
    public void removingTheCurrentRecordStops() throws Exception {
        LocalRecord first = record("w1", wav("r1.wav", 1000));
        LocalRecord second = record("w2", wav("r2.wav", 1000));
        List<LocalRecord> records = Arrays.asList(first, second);
        helper.playLocalRecords(binder, records, 1);
        awaitPrepared();

        binder.removeRecord(second);

        assertEquals(Status.idle, binder.getStatus());
        assertTrue(events.contains("onStopped " + second.getFilePath()));
    }

    @Test
    public void progressIsReportedEvery500MsWhilePlaying() throws Exception {
        download("w1", wav("d.wav", 5000));
        helper.playWork(binder, work("w1", "unused"));
        awaitPrepared();

        // One second of clock time at a report every 500 ms yields a report at position 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> events.contains("onProgress " + binder.getCurrentItem().url + " 1000"));

        assertTrue(events.contains("onProgress " + binder.getCurrentItem().url + " 1000"));
    }

    @Test
    public void aSourceThatNeverAnswersTimesOutToTheLastListener() throws Exception {
        // Lowered so the test need not wait 30 seconds; tearDown restores it.
        IjkMediaService.prepareTimeoutMs = 100;
        List<String> lastEvents = new ArrayList<>();
        PlayerListener last = listener(lastEvents);
        binder.addListener(last);
        // A socket that listens but never answers leaves preparation hanging until the timeout
        // fires.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            helper.playWork(binder, work("w1", "http://localhost:" + silent.getLocalPort() + "/song.wav"));
            await(() -> lastEvents.contains("onPrepareTimeout"));

            assertTrue(lastEvents.contains("onPrepareTimeout"));
            // Only the listener added last receives onPrepareTimeout; the recorder added in setUp
            // does not.
            assertFalse(events.contains("onPrepareTimeout"));
            assertEquals(Status.idle, binder.getStatus());
        } finally {
            binder.removeListener(last);
        }
    }

    @Test
    public void aSourceThatIsNotAWavReportsAPlayError() throws Exception {
        File notWav = folder.newFile("song.mp3");
        // An empty .mp3 file has no WAV header, so preparing it ends in onPlayError and idle
        // status.
        new FileOutputStream(notWav).close();

        helper.playWork(binder, work("w1", notWav.getPath()));
        awaitPrepared();

        assertEquals("onPlayError " + notWav.getPath(), events.get(events.size() - 1));
        assertEquals(Status.idle, binder.getStatus());
    }

    @Test
    public void aStartOrPreviousWithNothingToPlayDoesNothing() {
        // With nothing played yet, start and previous neither change the status nor call any
        // listener.
        helper.sendStartCommand(app);
        idle();
        helper.previous(binder);

        assertEquals(Status.idle, binder.getStatus());
        assertTrue(events.isEmpty());
    }

    @Test
    public void removingTheFirstDownloadWhileItPlaysLetsOrderPlaybackGoOnWithTheNext() throws Exception {
        List<WorkDownload> downloads = downloads(2);
        playDownloads(downloads, 0);

        // Removing the playing first download lets playOrder play the one that moved into its
        // place.
        binder.removeDownload(downloads.get(0));
        helper.playOrder(binder);
        awaitPrepared();

        assertEquals(downloads.get(1).getResourceFilePath(), binder.getCurrentItem().url);
    }

    @Test
    public void aDestroyedServiceReportsNoPrepareTimeout() throws Exception {
        IjkMediaService.prepareTimeoutMs = 100;
        String path = download("w1", wav("d.wav", 1000)).getResourceFilePath();
        // A second service whose binder also reports to recorder, so any callback from it would
        // appear in events.
        ServiceController<IjkMediaService> other = Robolectric.buildService(IjkMediaService.class).create();
        IjkMediaService.PlayerBinder otherBinder = (IjkMediaService.PlayerBinder) other.get().onBind(new Intent());
        otherBinder.addListener(recorder);
        helper.playWork(otherBinder, work("w1", "unused"));

        // Destroying before the 100 ms timeout and then waiting 300 ms shows that only
        // onPreparing, sent before destroy, is ever reported.
        other.destroy();
        Thread.sleep(300);
        idle();

        assertEquals(Arrays.asList("onPreparing " + path), events);
    }
}
