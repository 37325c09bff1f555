/*
 * Gathers, as a single enum instance, the calls UI code uses to reach IjkMediaService. It starts,
 * stops and binds the service, turns Work, LocalRecord and WorkDownload data into PlayItems for a
 * bound PlayerBinder, and sends the broadcast commands that the service's CommandReceiver handles.
 * Methods that begin playback first request audio focus through SSAudioManager, and binder-based
 * methods do nothing when the binder is null.
 */
package com.dalvotix.view.player;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dalvotix.MainApplication;
import com.dalvotix.bean.Work;
import com.dalvotix.ormlite.dao.LocalRecordDao;
import com.dalvotix.ormlite.dao.UserDao;
import com.dalvotix.ormlite.dao.WorkDownloadDao;
import com.dalvotix.ormlite.model.LocalRecord;
import com.dalvotix.ormlite.model.WorkDownload;
import com.dalvotix.utils.SSAudioManager;
import com.singplus.songengine.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public enum IjkMediaServiceHelper {
    INS;

    /**
     * A started service keeps running after clients unbind, until stopService is called.
     */
    public void startService(Context context) {
        context.startService(new Intent(context, IjkMediaService.class));
    }

    public void stopService(Context context) {
        context.stopService(new Intent(context, IjkMediaService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the connection then receives the
     * PlayerBinder returned by onBind.
     */
    public void bindService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, IjkMediaService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * Audio focus is requested even when the binder is null. A null work calls play(null), which
     * resumes a paused item or replays the current one.
     */
    public void playWork(IjkMediaService.PlayerBinder binder, Work work) {
        SSAudioManager.INS.requestAudioFocus(MainApplication.getInstance());

        if (binder != null) {
            if (work != null) {
                IjkMediaService.PlayItem item = new IjkMediaService.PlayItem();
                item.from = IjkMediaService.PlayFrom.work;
                item.url = work.getResource();
                attachLocalSources(item, work.getWorkId());
                item.cover = work.getCover();
                item.title = work.getMusicName();
                item.workId = work.getWorkId();
                item.nickname = work.getNickname();
                binder.play(item);
            } else {
                binder.play(null);
            }
        }
    }

    /**
     * Later lookups override earlier ones: a download's file beats a local record's file, which
     * beats the remote resource; for example, when both exist the download file plays. Only the
     * download is attached to the item, and from stays work.
     */
    private void attachLocalSources(IjkMediaService.PlayItem item, String workId) {
        LocalRecord localRecord = LocalRecordDao.getInstance().queryForWorkId(workId);
        if (localRecord != null) {
            item.url = localRecord.getFilePath();
        }

        WorkDownload workDownload = WorkDownloadDao.getInstance().queryForWorkId(workId);
        if (workDownload != null) {
            item.url = workDownload.getResourceFilePath();
            item.download = workDownload;
        }
    }

    /**
     * Null records are skipped, so the playlist can be shorter than the input list. startIndex is
     * passed through unchanged.
     */
    public void playLocalRecords(IjkMediaService.PlayerBinder binder, List<LocalRecord> localRecords, int startIndex) {
        SSAudioManager.INS.requestAudioFocus(MainApplication.getInstance());

        if (binder != null) {
            if (EmptyUtils.hasItems(localRecords)) {
                List<IjkMediaService.PlayItem> playlist = new ArrayList<>();

                for (LocalRecord item : localRecords) {
                    if (item != null) {
                        IjkMediaService.PlayItem playItem = new IjkMediaService.PlayItem();
                        playItem.from = IjkMediaService.PlayFrom.localRecord;
                        playItem.url = item.getFilePath();
                        playItem.title = item.getRecordName();
                        if (item.getAccompaniment() != null) {
                            playItem.cover = item.getAccompaniment().getCoverPath();
                        }
                        // The nickname is looked up per record from the record's user id.
                        playItem.nickname = UserDao.getInstance().getUserName(item.getUserId());
                        playItem.localRecord = item;
                        playlist.add(playItem);
                    }
                }

                binder.playList(playlist, startIndex);
            }
        }
    }

    /**
     * Each download becomes one playlist item that plays its local resource file and keeps the
     * download, so removeDownload can find it later.
     */
    public void playWorkDownloads(IjkMediaService.PlayerBinder binder, List<WorkDownload> workDownloads, int startIndex) {
        SSAudioManager.INS.requestAudioFocus(MainApplication.getInstance());

        if (binder != null) {
            if (EmptyUtils.hasItems(workDownloads)) {
                List<IjkMediaService.PlayItem> playlist = new ArrayList<>();

                for (WorkDownload item : workDownloads) {
                    IjkMediaService.PlayItem playItem = new IjkMediaService.PlayItem();
                    playItem.from = IjkMediaService.PlayFrom.workDownload;
                    playItem.url = item.getResourceFilePath();
                    playItem.title = item.getMusicName();
                    playItem.cover = item.getCover();
                    playItem.nickname = item.getNickname();
                    playItem.workId = item.getWorkId();
                    playItem.download = item;
                    playlist.add(playItem);
                }

                binder.playList(playlist, startIndex);
            }
        }
    }

    /**
     * Replays the service's existing playlist from its current index in order mode.
     */
    public void playOrder(IjkMediaService.PlayerBinder binder) {
        SSAudioManager.INS.requestAudioFocus(MainApplication.getInstance());

        if (binder != null) {
            binder.startOrderPlayback();
        }
    }

    public void pause(IjkMediaService.PlayerBinder binder) {
        if (binder != null) {
            binder.pause();
        }
    }

    /**
     * Forwards to the binder, which pauses unless the given workId matches the current item.
     */
    public void stopIfNotCurrentWork(IjkMediaService.PlayerBinder binder, String workId) {
        if (binder != null) {
            binder.stopIfNotCurrentWork(workId);
        }
    }

    public void stop(IjkMediaService.PlayerBinder binder) {
        if (binder != null) {
            binder.stop();
        }
    }

    public void next(IjkMediaService.PlayerBinder binder) {
        if (binder != null) {
            binder.next();
        }
    }

    public void previous(IjkMediaService.PlayerBinder binder) {
        if (binder != null) {
            binder.previous();
        }
    }

    /**
     * Goes through the broadcast route, so the service treats it as a start with no item. Only
     * start requests audio focus among the send methods.
     */
    public void sendStartCommand(Context context) {
        SSAudioManager.INS.requestAudioFocus(MainApplication.getInstance());

        context.sendBroadcast(new Intent("com.karaoke.singplusmedia_command_start"));
    }

    public void sendPauseCommand(Context context) {
        context.sendBroadcast(new Intent("com.karaoke.singplusmedia_command_pause"));
    }

    public void sendStopCommand(Context context) {
        context.sendBroadcast(new Intent("com.karaoke.singplusmedia_command_stop"));
    }

    /**
     * The receiver reads timeMs as a long and falls back to 0 when the extra is missing.
     */
    public void sendSeekCommand(Context context, long timeMs) {
        Intent intent = new Intent("com.karaoke.singplusmedia_command_seek");
        intent.putExtra("timeMs", timeMs);
        context.sendBroadcast(intent);
    }
}
