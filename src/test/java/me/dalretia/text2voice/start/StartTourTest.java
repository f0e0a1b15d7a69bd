/*
 * Runs a new user's first start under Robolectric with native graphics, with an ApiServer started
 * on port 18080 before each test and stopped after it. One test agrees in the welcome screen's
 * privacy dialog, checks that the agreement is stored and that Home is started, then builds Home
 * from that same intent and taps its four tabs in turn. The other test refuses and checks that
 * Home still follows, and that a second start shows no dialog. Each capture goes through show,
 * which draws a root view into a PNG and gathers its on-screen texts through the recursive
 * collect.
 */
package me.dalretia.text2voice.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.HomeActivity;
import me.dalretia.text2voice.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, as a new user goes: the launcher screen's privacy dialog, agreement, then Home and its
 * four pages. Each screen is saved as a PNG under target/start/ and what it shows is printed. The
 * README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTourTest {

    @Before
    public void startServer() throws Exception {
        ApiServer.start(18080);
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    @Test
    public void newUserAgreesThenReachesHomeAndEachPage() throws Exception {
        // setup() runs the activity through create, start and resume, so a dialog shown in those
        // steps is already recorded when getLatestAlertDialog is read.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the privacy dialog shows on first run", privacy);
        // Captured before any button is pressed, so the PNG shows the dialog as a new user first
        // sees it.
        show("1-privacy", privacy.getWindow().getDecorView());

        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's main looper is paused, so posted and delayed work runs only when the clock
        // is advanced; three seconds lets a delayed start of the next screen happen before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The default of false means the check fails if the key was never written, not only if it
        // was written as false.
        assertTrue(welcome.getSharedPreferences("text2voice", Context.MODE_PRIVATE).getBoolean("agree", false));

        // Home is built from the very intent Welcome started, so any extras Welcome put on it
        // reach Home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // pages and tabs are parallel arrays: index i pairs a PNG name with the tab clicked, so
        // both must keep the same length and order.
        String[] pages = {"2-home", "3-templates", "4-tools", "5-my"};
        int[] tabs = {R.id.one, R.id.two, R.id.three, R.id.four};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // Two seconds of looper time lets the page switch and any posted loading finish before
            // the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            List<String> texts = show(pages[i], home.getWindow().getDecorView());
            // A page that renders no visible text fails with its own name in the message.
            assertTrue(pages[i] + " shows text", !texts.isEmpty());
        }
    }

    @Test
    public void refusalIsRememberedAndStillLeadsHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // BUTTON_NEGATIVE is the refusal; the test expects it to lead Home just as agreeing does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The next start replays the stored refusal without asking again.
        ShadowAlertDialog.reset();
        // ShadowAlertDialog.reset() clears the recorded dialogs first, so a null afterwards means
        // this second start showed no dialog at all.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Saves the view as target/start/NAME.png and prints the texts it shows. */
    private static List<String> show(String name, View root) throws Exception {
        // A root that has not been laid out reports 0 for width or height; the 1080 by 1920
        // fallback is used then, since Bitmap.createBitmap rejects a zero size.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The path is relative, so target/start resolves against the working directory; mkdirs
        // returns false when the folder already exists, which is fine here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("[start] " + name + ".png shows: " + texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so children of a
        // gone container are never read.
        if (v.getVisibility() != View.VISIBLE) return;
        // only what is on screen: the pager's other pages lie outside the window
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            // Newlines become spaces so each text prints as one item on the single output line.
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so texts appear in the list in the order the hierarchy
            // holds them.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
