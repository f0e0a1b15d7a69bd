/*
 * Streams 16 kHz mono 16-bit PCM chunks to the speaker. setAudioData queues chunks from any
 * thread. play builds an AudioTrack and starts a writer thread that drains the queue while the
 * volatile flags allow. pause only halts writing. stop clears the queue, interrupts the thread and
 * releases the track.
 */
package me.dalretia.text2voice.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays 16 kHz mono 16-bit PCM as it arrives (setAudioData) through an AudioTrack on its own
 * thread; tells the callback when playing starts and when stop() ends it.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 16000;

    private final AudioPlayerCallback callback;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private AudioTrack track;
    private Thread thread;
    private volatile boolean playing;
    private volatile boolean paused;

    public AudioPlayer(AudioPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Null and empty chunks are dropped, so the writer only ever receives real data.
     */
    public void setAudioData(byte[] data) {
        if (data != null && data.length > 0) {
            queue.offer(data);
        }
    }

    public void play() {
        paused = false;
        // A second play while playing only resumes from pause; no new track or thread is made.
        if (playing) {
            return;
        }
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200), AudioTrack.MODE_STREAM);
        playing = true;
        track.play();
        callback.playStart();
        // The thread writes through this local copy, so stop setting track to null doesn't reach
        // the loop.
        final AudioTrack out = track;
        thread = new Thread(() -> {
            while (playing) {
                if (paused) {
                    sleep();
                    continue;
                }
                byte[] data = queue.poll();
                if (data == null) {
                    sleep();
                    continue;
                }
                out.write(data, 0, data.length);
            }
        });
        thread.start();
    }

    /**
     * Waits 20 ms between checks of an empty queue or a pause; an interrupt from stop clears
     * playing and ends the loop.
     */
    private void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            playing = false;
        }
    }

    public void pause() {
        paused = true;
    }

    /** Drops what is queued and ends playing. */
    public void stop() {
        boolean was = playing;
        playing = false;
        paused = false;
        queue.clear();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
            }
            track.release();
            track = null;
        }
        // playOver fires only if playing was on, so stop on an idle player, or a second stop,
        // calls nothing.
        if (was) {
            callback.playOver();
        }
    }
}
