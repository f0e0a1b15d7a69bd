// Stand-in for RxFFmpeg's progress item: what a running command reports to RxFFmpegSubscriber.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_CANCEL = 1;

    public final int state;
    /** Percent of the input's duration done (0 when the duration is unknown). */
    public final int progress;
    /** Output time reached, in milliseconds. */
    public final long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
