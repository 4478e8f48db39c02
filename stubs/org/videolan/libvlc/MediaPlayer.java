/*
 * Stand-in for LibVLC's MediaPlayer, whose native renderer can't run on the JVM. It decodes and
 * draws nothing; it reports on the main thread the events that a real player reports to its
 * listener: play gives Buffering up to 100, then Playing, unless the stream's host refuses the
 * connection (rtsp, mms and mmsh are checked with a TCP connect to their host and port; udp, rtp
 * and igmp are taken as reachable), which gives EncounteredError; stop gives Stopped.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int Vout = 7;

        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private int session;
    private long time;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is not initialized");
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        if (media == null) return;
        final int current = ++session;
        final Uri uri = media.getUri();
        new Thread(() -> {
            boolean reachable = isReachable(uri);
            mainHandler.post(() -> {
                if (current != session) return;
                if (!reachable) {
                    playing = false;
                    report(new Event(Event.EncounteredError, 0f, 0));
                    return;
                }
                for (float percent = 0f; percent <= 100f; percent += 50f) {
                    report(new Event(Event.Buffering, percent, 0));
                }
                playing = true;
                report(new Event(Event.Playing, 100f, 0));
                if (vout.areViewsAttached()) report(new Event(Event.Vout, 0f, 1));
            });
        }, "vlc-stand-in").start();
    }

    public void stop() {
        session++;
        playing = false;
        time = 0;
        if (media != null) post(new Event(Event.Stopped, 0f, 0));
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(new Event(Event.Paused, 0f, 0));
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The value only changes through setTime and stop, never with playback, whereas LibVLC's
     * getTime follows the playing position.
     */
    public long getTime() {
        return time;
    }

    /**
     * Only stores the value; nothing seeks, unlike LibVLC, which moves playback to that time.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /** Live streams have no length. */
    public long getLength() {
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Any value is stored unchecked and 0 is always returned, whereas LibVLC passes it to the
     * audio output and can report failure.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /**
     * The ratio is ignored here, whereas LibVLC applies it to the video output.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * The scale is ignored here, whereas LibVLC scales the drawn video by it.
     */
    public void setScale(float scale) {
    }

    /** Nothing is decoded, so no stream offers tracks. */
    public int getAudioTracksCount() {
        return 0;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public int getSpuTracksCount() {
        return 0;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public void release() {
        session++;
        listener = null;
        media = null;
        playing = false;
    }

    private void post(Event event) {
        mainHandler.post(() -> report(event));
    }

    private void report(Event event) {
        EventListener l = listener;
        if (l != null) l.onEvent(event);
    }

    private static boolean isReachable(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        int port;
        switch (scheme) {
            case "rtsp": port = 554; break;
            case "mms": port = 1755; break;
            case "mmsh": port = 80; break;
            default: return true;
        }
        if (uri.getPort() > 0) port = uri.getPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
            view = videoView;
        }

        @Override
        public void attachViews() {
            if (view == null || attached) return;
            attached = true;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
