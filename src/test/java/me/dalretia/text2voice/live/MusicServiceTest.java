/*
 * Plays a generated four-second WAV through the music service under Robolectric and checks two
 * things: the position events it posts report a total of 4 seconds, and a seek event moves the
 * reported current second to at least 2. The test subscribes itself to the default EventBus, so
 * the subscriber collects events into times while the waitFor predicates read that list.
 */
package me.dalretia.text2voice.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.live.MusicService;
import me.dalretia.live.beans.EventBusBean;
import me.dalretia.live.beans.SeekBean;
import me.dalretia.live.beans.TimeBean;

/** The service plays the file at "url" and posts its position (4097); a seek (4104) moves it. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Each entry is {current seconds, total seconds} from one position event, in arrival order, so
     * the last entry is the latest position.
     */
    private final List<int[]> times = new ArrayList<>();

    @Subscribe
    public void onEvent(EventBusBean bean) {
        // Events of other types are ignored, and the TimeBean cast relies on type 4097 carrying
        // one.
        if (bean.getType() == 4097) {
            TimeBean t = (TimeBean) bean.getObject();
            times.add(new int[]{t.getCurrSecs(), t.getTotalSecs()});
        }
    }

    @Test
    public void playsAFileAndReportsItsPosition() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        // Four seconds gives 8000 * 4 = 32000 samples, or 64000 data bytes.
        writeTone(wav, 4);
        // Robolectric's MediaPlayer plays no audio: it is told the file's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Registering before the service starts means no position posted during startCommand is
        // lost, because the default bus does not replay non-sticky events to later subscribers.
        EventBus.getDefault().register(this);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicService.class).putExtra("url", wav.getPath()));
        service.create().startCommand(0, 1);
        waitFor(() -> !times.isEmpty());
        // Expects the 4000 ms duration declared above to come back as 4 whole seconds in the
        // latest event.
        assertEquals(4, times.get(times.size() - 1)[1]);

        SeekBean seek = new SeekBean();
        seek.setPosition(2);
        // The wait below compares this position against currSecs, so it is treated as a second
        // offset.
        EventBus.getDefault().post(new EventBusBean(4104, seek));
        waitFor(() -> times.get(times.size() - 1)[0] >= 2);
        // The service is destroyed before unregistering, so any events it posts while stopping
        // still land in times.
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs up to 100 rounds of 250 ms of main-looper time, so at most 25 s of virtual time. The
     * predicate is checked before each round, so a condition that already holds returns at once,
     * and one that never holds fails the assertion.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A mono 16-bit 8 kHz sine of the given seconds. */
    private static void writeTone(File file, int seconds) throws Exception {
        // For example, a seconds value of 4 gives n = 32000 samples.
        int rate = 8000, n = rate * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each field is byte-reversed to the
            // little-endian order WAV uses. The RIFF size is 36 header bytes after this field plus
            // the data: 4 for WAVE, 24 for the fmt chunk and 8 for the data header.
            out.writeInt(Integer.reverseBytes(36 + n * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format tag 1 (PCM), followed by a channel count of 1.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate is rate * 2 = 16000, because each mono 16-bit sample takes 2 bytes; the
            // block align of 2 and 16 bits per sample follow.
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n * 2));
            for (int i = 0; i < n; i++) {
                // A 440 Hz sine at amplitude 8000, well within the 16-bit range of ±32767.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
    }
}
