/*
 * Stand-in for ijkplayer: its native player (a device renderer) cannot load here. It reads only
 * the WAV header of its source for the duration and plays silently on a clock.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            // An unset completion listener throws NullPointerException here, while ijkplayer
            // checks for null and skips the call.
            completionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    private Context context;
    private Uri source;
    /**
     * Bumped by reset, stop and release, so a prepare still reading reports nothing.
     */
    private volatile int generation;
    private long duration;
    private long position;
    private long startedAt;
    private boolean playing;

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * A player that already has a source rejects another until reset().
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        if (source != null) {
            throw new IllegalStateException("setDataSource called in state initialized");
        }
        this.context = context;
        source = uri;
    }

    /**
     * Reads the source on its own thread and reports onPrepared, or onError when it can't be read
     * or isn't a WAV, through the main looper.
     */
    public void prepareAsync() {
        final int prepareGeneration = generation;
        final Uri uri = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long wavDuration;
                try {
                    wavDuration = readWavDuration(uri);
                } catch (IOException e) {
                    wavDuration = -1;
                }
                final long readDuration = wavDuration;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepareGeneration != generation) {
                            return;
                        }
                        if (readDuration < 0) {
                            // The error and prepared listeners are also called without a null
                            // check, and the value onError returns is ignored; ijkplayer skips an
                            // unset listener, and when onError is unset or returns false it
                            // reports completion instead.
                            errorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
                        } else {
                            duration = readDuration;
                            preparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }).start();
    }

    private long readWavDuration(Uri uri) throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if (scheme == null) {
            in = new FileInputStream(uri.getPath());
        } else if (scheme.equals("http") || scheme.equals("https")) {
            in = new URL(uri.toString()).openStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try (DataInputStream data = new DataInputStream(in)) {
            byte[] id = new byte[4];
            data.readFully(id);
            long riffSize = readInt(data);
            byte[] wave = new byte[4];
            data.readFully(wave);
            if (!new String(id, "US-ASCII").equals("RIFF") || !new String(wave, "US-ASCII").equals("WAVE") || riffSize < 4) {
                return -1;
            }
            long byteRate = 0;
            while (true) {
                data.readFully(id);
                long size = readInt(data);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    return byteRate > 0 ? size * 1000L / byteRate : -1;
                }
                if (chunk.equals("fmt ")) {
                    data.skipBytes(8);
                    byteRate = readInt(data);
                    size -= 12;
                }
                data.skipBytes((int) (size + (size & 1)));
            }
        }
    }

    private static long readInt(DataInputStream data) throws IOException {
        return Integer.reverseBytes(data.readInt()) & 0xFFFFFFFFL;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        long current = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return Math.min(current, duration);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (!playing) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            mainHandler.postDelayed(completion, Math.max(0, duration - position));
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        mainHandler.removeCallbacks(completion);
    }

    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) {
            start();
        }
    }

    public void stop() {
        pause();
        position = 0;
        generation++;
    }

    public void reset() {
        stop();
        source = null;
        duration = 0;
    }

    /**
     * Release only resets here, so the player takes a new source afterwards; ijkplayer's release
     * frees the native player, which then can't be used again.
     */
    public void release() {
        reset();
    }
}
