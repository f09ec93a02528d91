/*
 * Robolectric tests for ImageSaveTask and VideoSaveTask. Each task copies the listed files into a
 * public Pictures or Movies subfolder, opens viewers, and reports through ResultCallback.
 * Background work is held on a paused executor, so a test can inspect the progress dialog after
 * execute and then release the work with runAll. Idling the main looper afterwards delivers
 * progress updates and the final callback. The tests also pin down how each task handles a failed
 * copy: the image task stops, while the video task carries on.
 */
package com.dorraro.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dorraro.callback.ResultCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import status.save.whatsapp.R;

@RunWith(RobolectricTestRunner.class)
public class SaveTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Activity activity;
    /**
     * Queues each task's doInBackground until runAll is called, which lets a test look at state
     * between execute and completion.
     */
    PausedExecutorService executor = new PausedExecutorService();
    /**
     * Holds the name of whichever ResultCallback method fired. It stays null if neither fires.
     */
    String result;

    ResultCallback callback = new ResultCallback() {
        public void onSuccess() { result = "success"; }
        public void onFailure(String message) { result = "failure"; }
    };

    @Before
    public void setUp() {
        // This must run before any task is executed, so that background work goes to the paused
        // executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    ArrayList<String> files(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(folder.getRoot(), name);
            // A name starting with "missing" gets a path but no file on disk, so the copy of that
            // entry fails.
            if (!name.startsWith("missing"))
                Files.write(file.toPath(), new byte[5000 + name.length()]);
            paths.add(file.getPath());
        }
        return paths;
    }

    /**
     * Runs a task to the end: execute does the pre-execute step on the main thread, runAll does
     * the background copying, and idling the main looper delivers progress and onPostExecute.
     */
    void run(AsyncTask<Void, Integer, Boolean> task) {
        task.execute();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File saved(String type, String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), folder + "/" + name);
    }

    @Test
    public void imageSaveTaskCopiesShowsProgressOpensEachAndSucceeds() throws Exception {
        ImageSaveTask task = new ImageSaveTask(activity, files("a.jpg", "bb.png"), callback);
        task.execute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog reads "1/2" before any background work runs, which shows the count is set up
        // front for the first of the two files.
        assertEquals("1/2", ((TextView) dialog.findViewById(R.id.tvCount)).getText().toString());
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the work and the main looper have run, progress reads "100%" and the dialog has
        // been dismissed.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tvProgress)).getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals(5005, saved(Environment.DIRECTORY_PICTURES, "StatusPictures", "a.jpg").length());
        assertEquals(5006, saved(Environment.DIRECTORY_PICTURES, "StatusPictures", "bb.png").length());
        // Started activities come back newest first.
        for (String name : Arrays.asList("bb.png", "a.jpg")) {
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("image/*", viewer.getType());
            assertEquals(Uri.fromFile(saved(Environment.DIRECTORY_PICTURES, "StatusPictures", name)), viewer.getData());
        }
        assertEquals("success", result);
    }

    @Test
    public void imageSaveTaskStopsAtTheFirstFailedCopy() throws Exception {
        run(new ImageSaveTask(activity, files("missing.jpg", "c.jpg"), callback));
        // The first file is missing, so its copy fails. c.jpg is never written, which shows the
        // image task stops instead of skipping ahead.
        assertEquals("Error.. ", ShadowToast.getTextOfLatestToast());
        assertFalse(saved(Environment.DIRECTORY_PICTURES, "StatusPictures", "c.jpg").exists());
        assertEquals("failure", result);
    }

    @Test
    public void videoSaveTaskCopiesEachAndSucceeds() throws Exception {
        run(new VideoSaveTask(activity, files("a.mp4", "bb.mp4"), callback));
        assertEquals(5005, saved(Environment.DIRECTORY_MOVIES, "StatusVideos", "a.mp4").length());
        assertEquals(5006, saved(Environment.DIRECTORY_MOVIES, "StatusVideos", "bb.mp4").length());
        // Only the newest started activity is checked, and only for its video MIME type.
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
        assertEquals("success", result);
    }

    @Test
    public void videoSaveTaskGoesOnAfterAFailedCopyAndFails() throws Exception {
        run(new VideoSaveTask(activity, files("missing.mp4", "c.mp4"), callback));
        assertEquals("Error.. ", ShadowToast.getTextOfLatestToast());
        // Unlike the image task, the video task still copies c.mp4 after the failure, yet it
        // reports failure overall.
        assertEquals(5005, saved(Environment.DIRECTORY_MOVIES, "StatusVideos", "c.mp4").length());
        assertEquals("failure", result);
    }
}
