/*
 * Drives the notes feature end to end under Robolectric against ApiServer: setUp starts the server
 * and signs in with QQ before the test, and tearDown stops it afterwards. The test opens the notes
 * list, waits for its empty view, adds a note through AddActivity, edits it through DetailActivity
 * and deletes it from the long-press sheet. It then opens a second list screen to check that the
 * deletion holds. Screens started by clicks are taken from the application's started-activity
 * queue and built by hand. listed and item read the RecyclerView's rows, and waitFor polls for
 * conditions that depend on server replies.
 */
package me.dalretia.text2voice.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.AddActivity;
import me.dalretia.text2voice.activity.DetailActivity;
import me.dalretia.text2voice.activity.JishiActivity;
import me.dalretia.text2voice.base.BaseApplication;

/** 记事本: a note saved, listed, edited and deleted through the app server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class NotesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
        Steps.signInWithQq();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so a server left running does not carry into the next
        // test.
        ApiServer.stop();
    }

    @Test
    public void noteIsSavedListedEditedAndDeleted() throws Exception {
        JishiActivity jishi = Robolectric.buildActivity(JishiActivity.class, new Intent(app, JishiActivity.class)).setup().get();
        // The empty view is awaited first so the list starts with no notes; the later whole-list
        // comparisons rely on that.
        waitFor(() -> jishi.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        shadowOf(jishi).clickMenuItem(R.id.action_add);
        // clickMenuItem only records the start request, so the intent is taken off the queue here
        // and setup() takes AddActivity through create, start and resume.
        AddActivity add = Robolectric.buildActivity(AddActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_title)).setText("买菜");
        ((EditText) add.findViewById(R.id.et_content)).setText("西红柿两个");
        shadowOf(add).clickMenuItem(R.id.action_save);
        waitFor(add::isFinishing);
        // The list is compared as a whole, so a duplicate or leftover row also fails the check.
        waitFor(() -> listed(jishi).equals(Arrays.asList("西红柿两个")));

        // item returns the first row that has a tv_content, which at this point is the only note.
        item(jishi).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        EditText content = detail.findViewById(R.id.et_content);
        // The content is polled rather than read once, so the check still passes if the field is
        // filled after setup returns.
        waitFor(() -> content.getText().toString().equals("西红柿两个"));
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        content.setText("西红柿三个");
        // Only the list on the still-running jishi screen is checked after saving; the detail
        // screen is not asserted to finish.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        waitFor(() -> listed(jishi).equals(Arrays.asList("西红柿三个")));

        item(jishi).performLongClick();
        // getLatestDialog returns the most recent dialog Robolectric saw, which the long press is
        // expected to have opened; its ll_del row performs the delete.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ll_del).performClick();
        // Unlike the earlier checks this one is not polled, so the row must already be gone when
        // the click returns.
        assertEquals(Collections.emptyList(), listed(jishi));

        // A freshly built list screen must also come up empty, so the deletion is not just a row
        // dropped from the first screen.
        JishiActivity reopened = Robolectric.buildActivity(JishiActivity.class, new Intent(app, JishiActivity.class)).setup().get();
        waitFor(() -> reopened.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(Collections.emptyList(), listed(reopened));
    }

    /** Note contents as the list shows them. */
    private static List<String> listed(Activity jishi) {
        ViewGroup list = jishi.findViewById(R.id.rv_list);
        // With no real window the list is measured and laid out at exactly 1080x1920 by hand, so
        // that its rows are bound into child views before they are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.tv_content);
            // Children without a tv_content view are skipped instead of failing on a null.
            if (content != null) {
                contents.add(content.getText().toString());
            }
        }
        return contents;
    }

    /**
     * Unlike listed, this does not lay the list out, so it relies on a preceding listed call; both
     * uses in the test follow one.
     */
    private static View item(Activity jishi) {
        ViewGroup list = jishi.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_content) != null) {
                return list.getChildAt(i);
            }
        }
        // An AssertionError makes a missing row count as a test failure instead of a null error
        // further on.
        throw new AssertionError("no note listed");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Steps.waitFor(10, done);
    }
}
