/*
 * Turns text into speech through a remote voice-preview API, one text chunk at a time, and can
 * save the audio, play it, or both. speak splits the text into chunks of up to 250 characters and
 * requests only the first one. Each successful response is decoded from base64 and handed to
 * handleChunk, which saves and queues it and then requests the next chunk, so requests run
 * strictly in order. Playback drains a FIFO queue through one MediaPlayer that plays temporary
 * files. A generation counter and a cancelled flag shared by every callback make stop or a new
 * speak discard late responses from an earlier run.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.entity.PreviewRequest;
import me.dalretia.text2voice.entity.PreviewResult;
import me.dalretia.text2voice.entity.Voicer;

public class OnlineTts {

    /**
     * Upper bound, in characters, for each chunk built by splitChunks; each chunk becomes one API
     * request.
     */
    private static final int CHUNK_SIZE = 250;

    private final Context context;
    private final Listener listener;
    private final String engine;
    private final String voicerId;
    private final int pitch;
    private final int speed;
    private final int volume;

    /**
     * Chunks of the current run, replaced by each speak; a chunk's index, as a decimal string, is
     * its utterance id in every listener callback.
     */
    private List<String> chunks = new ArrayList<>();
    /**
     * Holds audio waiting to play; it stays in chunk order because handleChunk adds chunks in the
     * order they are requested.
     */
    private final LinkedList<PlayItem> playQueue = new LinkedList<>();
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment playNext takes an item until the queue runs dry or the run is stopped;
     * handleChunk checks it to decide whether to start playback.
     */
    private boolean playing;
    private boolean cancelled;
    /**
     * Incremented by every stopInternal; requestChunk callbacks compare it with the value they
     * captured and drop responses from an older run.
     */
    private int generation;
    /**
     * Set once the last chunk has been handled, so the completion listener can report
     * onSynthesizeFinish for the final chunk after it plays.
     */
    private boolean allSynthesized;
    private boolean save;
    private boolean say;
    /**
     * Path given by the caller; openOutput replaces it with the absolute path it actually opened,
     * with a ".wav" ending changed to ".mp3".
     */
    private String outputPath;
    /**
     * Null when not saving, when the file could not be opened, or after a write failure;
     * handleChunk detects a failed write by seeing it turn null.
     */
    private BufferedOutputStream outputStream;
    /**
     * Temporary file behind the current MediaPlayer; releasePlayer deletes it.
     */
    private File playingFile;

    public OnlineTts(Context context, Listener listener, Voicer voicer, int pitch, int speed, int volume) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.pitch = pitch;
        this.speed = speed;
        this.volume = volume;
        // Without a voicer, the engine and voice come from the static BaseVoiceInfo settings, and
        // "xiaoqi" is used when fayinren is empty.
        if (voicer != null) {
            this.engine = TextMarkUtils.engineOf(voicer.getCompany());
            this.voicerId = voicer.getVoicer();
        } else {
            this.engine = TextMarkUtils.engineOf(BaseVoiceInfo.type);
            this.voicerId = TextUtils.isEmpty(BaseVoiceInfo.fayinren)
                    ? "xiaoqi"
                    : BaseVoiceInfo.fayinren;
        }
    }

    public void speak(String text, boolean save, boolean say) {
        speak(text, save, say, null);
    }

    public void speak(String text, boolean save, boolean say, String outputPath) {
        // Stops any earlier run first, which advances generation so its late responses are dropped.
        // cancelled must be reset only after this call.
        stopInternal();
        this.save = save;
        this.say = say;
        this.outputPath = outputPath;
        this.cancelled = false;
        this.allSynthesized = false;
        // Empty or whitespace-only text yields no chunks, so an error is reported for id "0" and
        // nothing is requested.
        this.chunks = splitChunks(text, CHUNK_SIZE);
        if (chunks.isEmpty()) {
            dispatchError(0, "合成文本为空");
            return;
        }
        // The file is opened before the first request so that each chunk appends in order; if
        // opening fails, the stream stays null and chunks are not written.
        if (save) {
            openOutput();
        }
        // Start is reported once for the whole run, with id "0", not once per chunk.
        listener.onSynthesizeStart("0");
        // Only the first chunk is requested here; handleChunk chains each following request.
        requestChunk(0);
    }

    public void stop() {
        stopInternal();
    }

    public void release() {
        stopInternal();
    }

    /**
     * Returns the utterance id of the final chunk, so callers can tell when the last one finishes;
     * both an empty and a one-chunk run give 0.
     */
    public int getUID() {
        return chunks.isEmpty() ? 0 : chunks.size() - 1;
    }

    public int getSpeakSize() {
        return chunks.size();
    }

    /**
     * Scales a character count within the chunk to a percentage, using integer division and
     * clamping at 100; for example, 50 of a 200-character chunk gives 50 * 100 / 200 = 25. An
     * unknown or non-numeric id gives 0.
     */
    public int getProgress(String id, int percent) {
        try {
            int index = Integer.parseInt(id);
            if (index < 0 || index >= chunks.size()) {
                return 0;
            }
            int length = chunks.get(index).length();
            if (length == 0) {
                return 100;
            }
            return Math.min(100, percent * 100 / length);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reflects playback only, so it can be false while later chunks are still being synthesized.
     */
    public boolean isSpeaking() {
        return playing;
    }

    public String getOutputPath() {
        return outputPath;
    }

    private void requestChunk(final int index) {
        if (cancelled) {
            return;
        }
        // Captured so that this request's callbacks can tell whether they still belong to the
        // current run.
        final int gen = generation;
        PreviewRequest request = new PreviewRequest(engine, voicerId, chunks.get(index), pitch, speed, volume);
        ResultObserver<PreviewResult> observer = new ResultObserver<>(new ResultListener<PreviewResult>() {
            @Override
            public void complete(PreviewResult result) {
                if (cancelled || gen != generation) {
                    return;
                }
                // A null result is treated the same as a response without audio.
                String base64 = result == null ? null : result.getAudioBase64();
                if (TextUtils.isEmpty(base64)) {
                    dispatchError(index, "合成失败");
                    // Any failed chunk stops the whole run; later chunks are never requested.
                    stopInternal();
                    return;
                }
                byte[] audio;
                try {
                    // Android's Base64.decode throws IllegalArgumentException on malformed input,
                    // which is reported as a parse error.
                    audio = Base64.decode(base64, Base64.DEFAULT);
                } catch (IllegalArgumentException ignored) {
                    dispatchError(index, "音频解析失败");
                    stopInternal();
                    return;
                }
                handleChunk(index, audio);
            }

            @Override
            public void onError(Throwable error) {
                if (cancelled || gen != generation) {
                    return;
                }
                String msg = error == null ? null : error.getLocalizedMessage();
                dispatchError(index, TextUtils.isEmpty(msg) ? "合成失败" : msg);
                stopInternal();
            }
        });
        ApiServerClient.getInstance(context).voicePreview(request, observer);
    }

    private void handleChunk(int index, byte[] audio) {
        // Steps run in this order: report the data, save it, queue it for playback, then request
        // the next chunk.
        String id = String.valueOf(index);
        boolean last = index == chunks.size() - 1;
        listener.onSynthesizeDataArrived(id, audio, chunks.get(index).length());
        if (save) {
            // writeOutput closes and nulls the stream on IOException, so a change from open to
            // null means this write failed; if the stream was never open, nothing is reported.
            boolean wasOpen = outputStream != null;
            writeOutput(audio);
            if (wasOpen && outputStream == null) {
                dispatchError(index, "音频保存失败");
                stopInternal();
                return;
            }
            // The file is closed after the last chunk, so it is complete once onSynthesizeFinish
            // arrives for that chunk.
            if (last) {
                closeOutput();
            }
            listener.onSynthesizeFinish(id);
        }
        if (say) {
            playQueue.add(new PlayItem(index, audio));
            // Playback starts only when idle; otherwise the completion listener picks up this
            // item.
            if (!playing) {
                playNext();
            }
        }
        // The next chunk is requested at once without waiting for playback, so synthesis can run
        // ahead of speech.
        if (last) {
            allSynthesized = true;
        } else {
            requestChunk(index + 1);
        }
    }

    /**
     * Plays the head of the queue; when the queue is empty or the run is cancelled, it clears
     * playing and ends the chain.
     */
    private void playNext() {
        if (cancelled || playQueue.isEmpty()) {
            playing = false;
            return;
        }
        final PlayItem item = playQueue.removeFirst();
        playing = true;
        File file = writeTempAudio(item.audio);
        if (file == null) {
            dispatchError(item.index, "音频缓存写入失败");
            // A chunk whose temporary file cannot be written is skipped, and playback moves on to
            // the next item.
            playNext();
            return;
        }
        playingFile = file;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(mp -> {
                listener.onSpeechStart(String.valueOf(item.index));
                mp.start();
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                listener.onSpeechFinish(String.valueOf(item.index));
                // When only playing, this is the only onSynthesizeFinish the listener gets for the
                // final chunk.
                if (allSynthesized && item.index == chunks.size() - 1) {
                    listener.onSynthesizeFinish(String.valueOf(item.index));
                }
                // Releasing first ensures that mediaPlayer and playingFile are free for the next
                // item.
                releasePlayer();
                playNext();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                dispatchError(item.index, "播放失败(" + what + "," + extra + ")");
                releasePlayer();
                playNext();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for this item.
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            dispatchError(item.index, "播放失败");
            releasePlayer();
            playNext();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // reset can throw in some player states; release still runs afterwards.
                mediaPlayer.reset();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playingFile != null) {
            if (playingFile.exists()) {
                playingFile.delete();
            }
            playingFile = null;
        }
    }

    /**
     * Shared by stop, release and every new speak. Pending callbacks return early once generation
     * has advanced, and requestChunk once cancelled is set.
     */
    private void stopInternal() {
        cancelled = true;
        generation++;
        playing = false;
        // Queued audio is dropped, and releasePlayer stops the current sound without calling
        // onSpeechFinish.
        playQueue.clear();
        allSynthesized = false;
        releasePlayer();
        // A partly written output file is closed and left on disk.
        closeOutput();
    }

    private void openOutput() {
        closeOutput();
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        String path = outputPath;
        // The ending check ignores case; for example, "/x/a.WAV" becomes "/x/a.mp3", because the
        // saved bytes are the compressed audio returned by the server.
        if (path.toLowerCase().endsWith(".wav")) {
            path = path.substring(0, path.length() - 4) + ".mp3";
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Any existing file is removed so the run starts with an empty file rather than appending
        // to old data.
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            outputPath = file.getAbsolutePath();
        } catch (IOException e) {
            outputStream = null;
        }
    }

    private void writeOutput(byte[] audio) {
        if (outputStream == null) {
            return;
        }
        try {
            // Tags are removed from each chunk so the concatenated file has no tag blocks between
            // chunks.
            outputStream.write(stripId3(audio));
            outputStream.flush();
        } catch (IOException e) {
            closeOutput();
        }
    }

    private void closeOutput() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
    }

    private File writeTempAudio(byte[] audio) {
        Context app = BaseApplication.getInstance();
        // Prefers the application instance's external files directory and falls back to this
        // object's context; a null directory (for example, when storage is unavailable) means the
        // audio cannot be cached.
        File rootDir = (app == null ? context : app).getExternalFilesDir(null);
        if (rootDir == null) {
            return null;
        }
        File voiceDir = new File(rootDir, "voice");
        if (!voiceDir.exists() && !voiceDir.mkdirs()) {
            return null;
        }
        // Named by the current time in milliseconds; releasePlayer deletes the file after
        // playback.
        File file = new File(voiceDir, "tts_" + System.currentTimeMillis() + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
            out.flush();
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return file;
    }

    private void dispatchError(int index, String message) {
        if (listener != null) {
            listener.onError(String.valueOf(index), message);
        }
    }

    /**
     * Removes a leading ID3v2 tag and a trailing 128-byte ID3v1 tag. The v2 size uses 7 bits from
     * each of bytes 6 to 9; for example, bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the audio
     * starts at 267, or 277 if flag 0x10 (a footer) is set in byte 5. If nothing would remain, the
     * input is returned unchanged.
     */
    private static byte[] stripId3(byte[] audio) {
        if (audio == null || audio.length == 0) {
            return audio;
        }
        int start = 0;
        if (audio.length > 10 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3') {
            int size = ((audio[6] & 0x7F) << 21)
                    | ((audio[7] & 0x7F) << 14)
                    | ((audio[8] & 0x7F) << 7)
                    | (audio[9] & 0x7F);
            start = 10 + size;
            if ((audio[5] & 0x10) != 0) {
                start += 10;
            }
            if (start > audio.length) {
                start = audio.length;
            }
        }
        int end = audio.length;
        if (end >= 128 && audio[end - 128] == 'T' && audio[end - 127] == 'A' && audio[end - 126] == 'G') {
            end -= 128;
        }
        if (start >= end) {
            return audio;
        }
        return Arrays.copyOfRange(audio, start, end);
    }

    /**
     * Splits after each Chinese or ASCII punctuation mark, CR or LF, keeping the mark, and then
     * packs the pieces greedily up to maxLength. For example, with 250, pieces of 200 and 100 give
     * the chunks [200, 100], while a 600-character piece cuts into 250 + 250 and carries 100
     * forward. Every chunk is trimmed, and empty ones are dropped.
     */
    private static List<String> splitChunks(String text, int maxLength) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        String normalized = text.trim();
        String[] segments = normalized.split("(?<=[、，。；？！,!?\\r\\n])");
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (segment.length() == 0) {
                continue;
            }
            if (sb.length() + segment.length() > maxLength) {
                if (sb.length() > 0) {
                    list.add(sb.toString().trim());
                    sb.setLength(0);
                }
                while (segment.length() > maxLength) {
                    list.add(segment.substring(0, maxLength).trim());
                    segment = segment.substring(maxLength);
                }
                sb.append(segment);
            } else {
                sb.append(segment);
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString().trim());
        }
        List<String> filtered = new ArrayList<>();
        for (String item : list) {
            if (!TextUtils.isEmpty(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Pairs decoded audio with the index of its chunk, so that playback callbacks report the right
     * id.
     */
    private static class PlayItem {
        final int index;
        final byte[] audio;

        PlayItem(int index, byte[] audio) {
            this.index = index;
            this.audio = audio;
        }
    }

    public interface Listener {
        void onSynthesizeStart(String utteranceId);

        void onSynthesizeDataArrived(String utteranceId, byte[] audio, int textLength);

        void onSynthesizeFinish(String utteranceId);

        void onSpeechStart(String utteranceId);

        void onSpeechProgressChanged(String utteranceId, int progress);

        void onSpeechFinish(String utteranceId);

        void onError(String utteranceId, String message);
    }
}
