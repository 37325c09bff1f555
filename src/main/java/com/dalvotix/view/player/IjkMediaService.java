/*
 * Runs an IjkMediaPlayer inside an Android service and drives it through a four-state machine:
 * idle, prepare, play and pause. Commands arrive either through the bound PlayerBinder or as
 * broadcast actions caught by CommandReceiver. Start, pause and stop from both routes go through
 * dispatchCommand, while seek goes straight to the player. startPlayback resets the player and
 * prepares asynchronously under a timeout. The player's prepared, completion and error callbacks
 * then move the status on and notify the registered PlayerListeners. The listeners, the current
 * item, the playlist and its index are shared by all these paths, and in order mode a finished
 * item advances to the next playlist entry.
 */
package com.dalvotix.view.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dalvotix.common.MediaLoadTracker;
import com.dalvotix.ormlite.model.LocalRecord;
import com.dalvotix.ormlite.model.WorkDownload;
import com.singplus.songengine.utils.EmptyUtils;
import com.singplus.songengine.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkMediaService extends Service {
    private static final String TAG = IjkMediaService.class.getSimpleName();

    /**
     * Created once in onCreate and returned from every onBind, so every bound client drives the
     * same player and shares the same state.
     */
    private PlayerBinder binder;

    /**
     * dispatchCommand picks its action from this value; startPlayback, stopPlayback, initPlayer
     * and the player callbacks are what change it.
     */
    private Status status;

    private CommandReceiver commandReceiver;
    /**
     * initPlayer replaces this with a new instance after an IllegalStateException, so code must
     * always read the field rather than keep its own reference.
     */
    private IjkMediaPlayer mediaPlayer;
    /**
     * Created in onCreate, so it posts to the thread that created the service; both Timer tasks
     * post through it so that state changes happen there and not on Timer threads.
     */
    private Handler handler;

    /**
     * 播放开关，默认是单首
     */
    private PlayType playType = PlayType.single;

    /**
     * 播放列表
     */
    private List<PlayItem> playlist = new ArrayList<>();
    /**
     * 点击的第几首，默认为第一首
     */
    private int playIndex = 0;

    /**
     * Notified in the order they were added; only the last one added receives onPrepareTimeout.
     */
    private List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Exists only while at least one listener is registered: addListener creates it, and
     * removeListener or onDestroy cancels it.
     */
    private Timer progressTimer;

    /**
     * 准备超时时间
     */
    public static int prepareTimeoutMs = 30 * 1000;
    /**
     * Only one prepare timer is pending at a time. It fires after prepareTimeoutMs (30 s by
     * default). That value is static, so changing it affects every instance from the next prepare
     * on.
     */
    private Timer prepareTimer;

    /**
     * Null until the first successful startPlayback; it is kept after stop, completion or error so
     * that a start with a null item can replay it.
     */
    private PlayItem currentItem;


    @Override
    public void onCreate() {
        super.onCreate();

        binder = new PlayerBinder();

        handler = new Handler();

        initPlayer();
        registerCommandReceiver();
    }

    private void registerCommandReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Start, pause and stop are routed through dispatchCommand with a null item; seek bypasses
        // the state machine.
        intentFilter.addAction("com.karaoke.singplusmedia_command_start");
        intentFilter.addAction("com.karaoke.singplusmedia_command_pause");
        intentFilter.addAction("com.karaoke.singplusmedia_command_stop");
        intentFilter.addAction("com.karaoke.singplusmedia_command_seek");

        commandReceiver = new CommandReceiver();
        registerReceiver(commandReceiver, intentFilter);
    }

    /**
     * Builds a fresh player with one listener object for the prepared, completion and error
     * callbacks, and resets status to idle; also used to recover after an IllegalStateException.
     */
    private void initPlayer() {
        mediaPlayer = new IjkMediaPlayer();
        PlayerEventListener eventListener = new PlayerEventListener();
        mediaPlayer.setOnPreparedListener(eventListener);
        mediaPlayer.setOnCompletionListener(eventListener);
        mediaPlayer.setOnErrorListener(eventListener);

        status = Status.idle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Plays the playlist entry at playIndex; when the index is at or past the end, for example
     * index 0 on an empty playlist, nothing happens.
     */
    private void playCurrentItem() {
        PlayItem item = getPlaylistItem();
        if (item != null) {
            dispatchCommand("com.karaoke.singplusmedia_command_start", item);
        }
    }

    /**
     * Returns null instead of throwing when playIndex is not below the playlist size.
     */
    private PlayItem getPlaylistItem() {
        PlayItem item = null;

        if (playIndex < playlist.size()) {
            item = playlist.get(playIndex);
        }

        return item;
    }

    /**
     * Command table by status. Pause is ignored in idle and prepare. Start while preparing
     * restarts the prepare. Start while playing or paused switches only for a different item. A
     * null item means "the current item", so in idle it replays currentItem. Seek is not routed
     * here. IOException from setDataSource is reported to listeners as a play error, and status
     * stays unchanged.
     */
    private void dispatchCommand(String command, PlayItem anotherItem) {

        try {
            switch (status) {
                // In idle only start does anything; pause and stop just log.
                case idle: {
                    if (command.equals("com.karaoke.singplusmedia_command_start")) {
                        startPlayback(anotherItem);
                        LogUtils.debug(TAG, "command: start, status: idle");
                    } else if (command.equals("com.karaoke.singplusmedia_command_pause")) {
                        LogUtils.debug(TAG, "command: pause, status: idle");
                    } else if (command.equals("com.karaoke.singplusmedia_command_stop")) {
                        LogUtils.debug(TAG, "command: stop, status: idle");
                    }
                }
                break;
                case prepare: {
                    if (command.equals("com.karaoke.singplusmedia_command_start")) {
                        LogUtils.debug(TAG, "command: start, status: prepare");
                        stopPlayback();
                        startPlayback(anotherItem);
                    } else if (command.equals("com.karaoke.singplusmedia_command_pause")) {
                        LogUtils.debug(TAG, "command: pause, status: prepare");
                    } else if (command.equals("com.karaoke.singplusmedia_command_stop")) {
                        stopPlayback();
                        LogUtils.debug(TAG, "command: stop, status: prepare");
                    }
                }
                break;
                case play: {
                    if (command.equals("com.karaoke.singplusmedia_command_start")) {
                        LogUtils.debug(TAG, "command: start, status: play");
                        // A start for the same url and source while playing does not restart it;
                        // listeners get onAlreadyPlaying instead.
                        if (isDifferentItem(anotherItem)) {
                            stopPlayback();
                            startPlayback(anotherItem);
                        } else {
                            for (PlayerListener listener : listeners) {
                                listener.onAlreadyPlaying(currentItem);
                            }
                        }

                    } else if (command.equals("com.karaoke.singplusmedia_command_pause")) {
                        LogUtils.debug(TAG, "command: pause, status: play");

                        // Status becomes pause only after the player call returns; if it throws,
                        // status stays play.
                        mediaPlayer.pause();

                        status = Status.pause;
                        for (PlayerListener listener : listeners) {
                            listener.onPaused(currentItem);
                        }
                    } else if (command.equals("com.karaoke.singplusmedia_command_stop")) {
                        LogUtils.debug(TAG, "command: stop, status: play");

                        stopPlayback();
                    }
                }
                break;
                case pause: {
                    if (command.equals("com.karaoke.singplusmedia_command_start")) {
                        LogUtils.debug(TAG, "command: start, status: pause");
                        if (isDifferentItem(anotherItem)) {
                            stopPlayback();
                            startPlayback(anotherItem);
                        } else {
                            // Resuming the same item continues from the paused position instead of
                            // preparing again.
                            mediaPlayer.start();

                            status = Status.play;
                            for (PlayerListener listener : listeners) {
                                listener.onResumed(currentItem);
                            }
                        }
                    } else if (command.equals("com.karaoke.singplusmedia_command_pause")) {
                        LogUtils.debug(TAG, "command: pause, status: pause");
                    } else if (command.equals("com.karaoke.singplusmedia_command_stop")) {
                        LogUtils.debug(TAG, "command: stop, status: pause");

                        stopPlayback();
                    }
                }
                break;

                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            for (PlayerListener listener : listeners) {
                listener.onPlayError(currentItem);
            }
        }

    }

    /**
     * True only for a non-null item whose url or source differs; for example, the same url as work
     * and as workDownload counts as different. A null item means "the current one", so it is never
     * different.
     */
    private boolean isDifferentItem(PlayItem anotherItem) {
        return anotherItem != null && (!currentItem.url.equals(anotherItem.url) || currentItem.from != anotherItem.from);
    }

    /**
     * If stop throws IllegalStateException, the player is rebuilt and initPlayer sets idle, so
     * status ends idle either way, and listeners still get onStopped.
     */
    private void stopPlayback() {
        try {
            mediaPlayer.stop();
            status = Status.idle;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            initPlayer();
        }

        // Clearing the pending timeout here keeps an earlier prepare's timer from stopping the
        // next item.
        cancelPrepareTimeout();

        for (PlayerListener listener : listeners) {
            listener.onStopped(currentItem);
        }
    }

    /**
     * A null item keeps and replays currentItem, or does nothing when none has been played yet.
     * reset must come before setDataSource, because a player that already had a source rejects a
     * new one until it is reset. Status becomes prepare only after prepareAsync succeeds. On
     * IllegalStateException the player is rebuilt and status is idle.
     */
    private void startPlayback(PlayItem anotherItem) throws IOException {
        if (anotherItem != null) {
            currentItem = anotherItem;
        }
        if (currentItem == null) {
            return;
        }

        // Paired with onLoadFinish in onPrepared; an error or stop before prepare completes never
        // reports a finish.
        MediaLoadTracker.getInstance().onLoadStart(currentItem.url);

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse(currentItem.url));
            mediaPlayer.prepareAsync();

            // Cleared again by onPrepared, onCompletion, onError or stopPlayback, whichever comes
            // first.
            startPrepareTimeout();

            status = Status.prepare;

            for (PlayerListener listener : listeners) {
                listener.onPreparing(currentItem);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            initPlayer();
        }
    }

    /**
     * If a timer is already pending it is left running, not rescheduled; the
     * restart-while-preparing path calls stopPlayback first, so there a new timer is armed.
     */
    private void startPrepareTimeout() {
        if (prepareTimer == null) {
            prepareTimer = new Timer();
            prepareTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The Timer thread hands off to the handler, so the stop and the callback run
                    // on the service's thread like every other command.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A null item stops whatever is current; in prepare, play or pause
                            // this calls stopPlayback, and in idle it only logs.
                            dispatchCommand("com.karaoke.singplusmedia_command_stop", null);

                            // Guarded because the timeout can fire while no listener is
                            // registered.
                            if (listeners.size() > 0) {
                                listeners.get(listeners.size() - 1).onPrepareTimeout();
                            }
                        }
                    });
                }
            }, prepareTimeoutMs);
        }
    }

    /**
     * Nulling the field is what lets startPlayback arm a new timer next time.
     */
    private void cancelPrepareTimeout() {
        if (prepareTimer != null) {
            prepareTimer.cancel();
            prepareTimer = null;
        }
    }

    /**
     * Timers are cancelled and pending handler posts dropped before the player is released, so no
     * queued task touches a released player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPrepareTimeout();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        unregisterReceiver(commandReceiver);
    }

    /**
     * One instance serves all three callbacks; initPlayer registers it on each new player.
     */
    private class PlayerEventListener implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            cancelPrepareTimeout();

            // Uses the service field rather than the callback argument; the duration is read here
            // because it is known only after prepare.
            currentItem.duration = IjkMediaService.this.mediaPlayer.getDuration();
            IjkMediaService.this.mediaPlayer.start();

            status = Status.play;

            for (PlayerListener listener : listeners) {
                listener.onStarted(currentItem);
            }

            MediaLoadTracker.getInstance().onLoadFinish(currentItem.url);
        }

        @Override
        public void onCompletion(IMediaPlayer mediaPlayer) {
            cancelPrepareTimeout();

            // Status is set before listeners run, so a listener that calls getStatus already sees
            // idle.
            status = Status.idle;
            for (PlayerListener listener : listeners) {
                listener.onCompleted(currentItem);
            }

            // In order mode only, advance without wrapping: with 3 items, index 1 goes to 2 and
            // plays, and at index 2 playback just ends.
            if (playType == PlayType.order && EmptyUtils.hasItems(playlist) && playIndex < playlist.size() - 1) {
                playIndex++;
                playCurrentItem();
            }
        }

        @Override
        public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
            cancelPrepareTimeout();

            status = Status.idle;

            for (PlayerListener listener : listeners) {
                listener.onPlayError(currentItem);
            }

            // Returning true marks the error as handled by this listener.
            return true;
        }
    }

    /**
     * single plays one item; order lets onCompletion advance through the playlist.
     */
    private enum PlayType {
        single, order,
    }

    public enum Status {
        idle, prepare, play, pause,
    }

    /**
     * Each callback receives currentItem as it is at that moment; onPrepareTimeout has no item and
     * goes only to the last-added listener.
     */
    public interface PlayerListener {
        void onPrepareTimeout();

        void onPreparing(PlayItem item);

        void onStarted(PlayItem item);

        void onProgress(PlayItem item);

        void onPaused(PlayItem item);

        void onResumed(PlayItem item);

        void onStopped(PlayItem item);

        void onCompleted(PlayItem item);

        void onPlayError(PlayItem item);

        void onAlreadyPlaying(PlayItem item);
    }

    /**
     * url is what gets played, and url together with from is what isDifferentItem compares;
     * duration and position are written by the service during playback.
     */
    public static class PlayItem {
        public String url;

        public String title;
        public String cover;

        public String nickname;

        public String workId;

        public long duration;

        public long position;

        public PlayFrom from;

        public LocalRecord localRecord;
        public WorkDownload download;
    }

    /**
     * removeDownload and removeRecord check this on currentItem before looking for a matching
     * playlist entry.
     */
    public enum PlayFrom {
        work,
        workDownload,
        localRecord,
    }

    /**
     * Broadcast route to the same state machine; start here carries no item, so it resumes a
     * paused item or replays currentItem.
     */
    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or empty action is ignored.
            if (!EmptyUtils.isNotEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.karaoke.singplusmedia_command_start":
                case "com.karaoke.singplusmedia_command_pause":
                case "com.karaoke.singplusmedia_command_stop":
                    dispatchCommand(action, null);
                    break;
                case "com.karaoke.singplusmedia_command_seek":
                    // A missing extra seeks to 0; the seek is applied in any state and does not
                    // change status.
                    long timeMs = intent.getLongExtra("timeMs", 0);
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(timeMs);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The API handed to bound clients; every call acts directly on the enclosing service's state.
     */
    public class PlayerBinder extends Binder {
        /**
         * Adding the same listener twice makes it notified twice. The progress timer starts with
         * the first listener, first ticks after 500 ms, then every 500 ms. Each tick posts to the
         * service's thread, which reports only while the player is playing.
         */
        public void addListener(PlayerListener listener) {
            listeners.add(listener);

            if (progressTimer == null) {
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    for (PlayerListener listener : listeners) {
                                        // Position is refreshed before each listener is told, so
                                        // every listener sees the latest value.
                                        currentItem.position = mediaPlayer.getCurrentPosition();

                                        listener.onProgress(currentItem);
                                    }
                                }
                            }
                        });
                    }
                }, 500, 500);
            }
        }

        /**
         * The progress timer is cancelled when the last listener leaves, so ticks never run with
         * no listener.
         */
        public void removeListener(PlayerListener listener) {
            listeners.remove(listener);

            if (listeners.size() == 0) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }

        /**
         * Switching to single mode means completion of this item will not advance the playlist; a
         * null item resumes or replays the current one.
         */
        public void play(PlayItem item) {
            playType = PlayType.single;

            dispatchCommand("com.karaoke.singplusmedia_command_start", item);
        }

        /**
         * Plays the entry at the current playIndex of the playlist last set by playList.
         */
        public void startOrderPlayback() {
            playType = PlayType.order;

            playCurrentItem();
        }

        public void pause() {
            dispatchCommand("com.karaoke.singplusmedia_command_pause", null);
        }

        public void stop() {
            dispatchCommand("com.karaoke.singplusmedia_command_stop", null);
        }

        public PlayItem getCurrentItem() {
            return currentItem;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Pauses unless workId is non-empty and equals the current item's workId; pause only has
         * an effect in play state.
         */
        public void stopIfNotCurrentWork(String workId) {
            if (currentItem == null) {
                pause();
            } else {
                if (EmptyUtils.isNotEmpty(workId)) {
                    if (!workId.equals(currentItem.workId)) {
                        pause();
                    }
                } else {
                    pause();
                }
            }
        }


        /**
         * The caller's list object is stored, not copied, and removeDownload and removeRecord
         * later change it in place.
         */
        public void playList(List<PlayItem> playlist, int playIndex) {
            playType = PlayType.order;

            IjkMediaService.this.playlist = playlist;
            IjkMediaService.this.playIndex = playIndex;

            playCurrentItem();
        }

        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        /**
         * Acts only when the current item came from a download. It drops the first playlist entry
         * with the same download id, stops playback if that entry is the current one, and moves
         * playIndex back when the entry sits at or before it. For example, at index 3, removing
         * entry 1 gives index 2, so the same song stays selected. The break ends iteration right
         * after the removal.
         */
        public void removeDownload(WorkDownload download) {
            if (EmptyUtils.hasItems(playlist)) {
                //如果当前有此歌曲则停止
                for (PlayItem item : playlist) {
                    if (currentItem.from == PlayFrom.workDownload && currentItem.download != null) {
                        if (download.getId().equals(item.download.getId())) {
                            //删除的是当前播放
                            if (download.getId().equals(currentItem.download.getId())) {
                                dispatchCommand("com.karaoke.singplusmedia_command_stop", currentItem);
                            }
                            //删除的歌曲在播放的之前
                            if (playlist.indexOf(item) <= playIndex && playIndex > 0) {
                                playIndex--;
                            }
                            playlist.remove(item);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Same steps as removeDownload, keyed on the local record id and only when the current
         * item came from a local record.
         */
        public void removeRecord(LocalRecord record) {
            if (EmptyUtils.hasItems(playlist)) {
                //如果当前有此歌曲则停止
                for (PlayItem item : playlist) {
                    if (currentItem.from == PlayFrom.localRecord && currentItem.localRecord != null) {
                        if (record.getId().equals(item.localRecord.getId())) {
                            //删除的是当前播放
                            if (record.getId().equals(currentItem.localRecord.getId())) {
                                dispatchCommand("com.karaoke.singplusmedia_command_stop", currentItem);
                            }
                            //删除的歌曲在播放的之前
                            if (playlist.indexOf(item) <= playIndex && playIndex > 0) {
                                playIndex--;
                            }
                            playlist.remove(item);
                            break;
                        }
                    }
                }
            }
        }


        /**
         * Wraps to the start after the last entry: with 3 items, index 2 becomes 0. On an empty
         * list the index stays 0 and nothing plays.
         */
        public void next() {
            if (playIndex < playlist.size() - 1) {
                ++playIndex;
            } else {
                playIndex = 0;
            }
            playCurrentItem();
        }

        /**
         * Wraps from the first entry to the last; on an empty list the index is left unchanged and
         * nothing plays.
         */
        public void previous() {
            if (playIndex > 0) {
                --playIndex;
            } else if (EmptyUtils.hasItems(playlist)) {
                playIndex = playlist.size() - 1;
            }
            playCurrentItem();
        }
    }

}
