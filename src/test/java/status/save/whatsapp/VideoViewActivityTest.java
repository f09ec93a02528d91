/*
 * Robolectric tests for VideoViewActivity, started with an Intent whose "bundle" extra carries a
 * post's fields. The post points at a small temporary video file and a real PNG thumbnail. The
 * tests cover display and sizing, count formatting, tap-to-play and pause, player errors, caption
 * links, back and up navigation, saving the video, and the start and stop tracker logs.
 */
package status.save.whatsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String videoPath;

    /** Starts the screen the way the host does: an Intent whose "bundle" extra holds the post. */
    ActivityController<VideoViewActivity> start() throws Exception {
        // Each call makes a new folder, so a test can call start twice without the files clashing.
        File dir = folder.newFolder();
        File video = new File(dir, "clip.mp4");
        // The video holds 3000 zero bytes. It is never really decoded, and only its length is
        // checked after it is saved.
        Files.write(video.toPath(), new byte[3000]);
        videoPath = video.getPath();
        File thumb = new File(dir, "thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            // A real encoded PNG lets the activity decode a thumbnail into screenImage.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle bundle = new Bundle();
        bundle.putString("videourl", videoPath);
        bundle.putString("thumbPath", thumb.getPath());
        bundle.putString("userId", "7");
        bundle.putString("caption", "Fun #beach with @ann at example.com");
        bundle.putString("date", "2026-12-01");
        // Counts are passed as strings, and the first test expects them shown as "1.5k likes" and
        // "25k comments".
        bundle.putString("likesCount", "1500");
        bundle.putString("commentsCount", "25000");
        bundle.putString("userName", "ann");
        bundle.putString("imgId", "9");
        // The 1280 by 720 pair sets the ratio used to size the video frame.
        bundle.putInt("height", 1280);
        bundle.putInt("width", 720);
        Intent intent = new Intent().putExtra("bundle", bundle);
        // setup takes the activity through create, start, post-create and resume, then makes it
        // visible.
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
    }

    static String text(VideoViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String snackbar(VideoViewActivity activity) {
        // Idles the main looper first so a posted snackbar is on screen before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    @Test
    public void showsThePostSizedToTheScreenWithUpArrowAndScreenOn() throws Exception {
        VideoViewActivity activity = start().get();
        assertEquals("ann", text(activity, R.id.tvUserName));
        assertEquals("1.5k likes", text(activity, R.id.tvLikes));
        assertEquals("25k comments", text(activity, R.id.tvComments));
        // The expected width is the screen width minus 12. The height keeps the 1280:720 ratio
        // using integer division: a width of 708 gives 708 * 1280 / 720 = 1258.
        int width = activity.getResources().getDisplayMetrics().widthPixels - 12;
        ViewGroup.LayoutParams params = activity.findViewById(R.id.flVideView).getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(width * 1280 / 720, params.height);
        assertEquals(videoPath, shadowOf(activity.videoView).getVideoPath());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The thumbnail arrives asynchronously, so this polls up to 100 times, 50 ms apart (about
        // five seconds), idling the looper each time so the result can land.
        for (int i = 0; i < 100 && activity.screenImage.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.screenImage.getDrawable());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void formatCountShortensCounts() throws Exception {
        VideoViewActivity activity = start().get();
        // formatCount is private, so it is looked up by reflection with its (double, int)
        // signature. The int argument is always passed as 0.
        Method formatCount = VideoViewActivity.class.getDeclaredMethod("formatCount", double.class, int.class);
        formatCount.setAccessible(true);
        // Each pair is an input and its expected text. Values are truncated, not rounded: 1549
        // gives "1.5k", 1999 gives "1.9k", 999.9 gives "999", and 999999 stays "999k" instead of
        // becoming "1m".
        String[][] cases = {{"0", "0"}, {"999.9", "999"}, {"1000", "1k"}, {"1549", "1.5k"}, {"1999", "1.9k"},
                {"25000", "25k"}, {"999999", "999k"}, {"1000000", "1m"}, {"2500000", "2.5m"}, {"3200000000", "3.2b"}};
        for (String[] c : cases)
            assertEquals(c[0], c[1], formatCount.invoke(activity, Double.parseDouble(c[0]), 0));
    }

    @Test
    public void tapPlaysThenPausesAndCompletionBringsBackTheThumbnail() throws Exception {
        VideoViewActivity activity = start().get();
        View frame = activity.findViewById(R.id.flVideView);
        ShadowVideoView video = shadowOf(activity.videoView);
        // The first tap starts playback and hides both the play button and the thumbnail. The
        // second tap pauses and shows the button again.
        frame.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, activity.playButton.getVisibility());
        assertEquals(View.GONE, activity.screenImage.getVisibility());
        frame.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        frame.performClick();
        // The third tap resumes playback, then completion is fired by hand through the listener
        // the activity registered, with a null player. Both the thumbnail and the play button
        // should come back.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, activity.screenImage.getVisibility());
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        frame.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void playerErrorIsShownAndLaterTapsAreRefused() throws Exception {
        VideoViewActivity activity = start().get();
        // onError returning true means the activity claims the error as handled.
        assertTrue(shadowOf(activity.videoView).getOnErrorListener().onError(null, 1, 0));
        assertEquals("Video Not Supported to player", snackbar(activity));
        // Advances the looper five seconds so the error snackbar can go away before the tap posts
        // the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.flVideView).performClick();
        assertEquals("Video not prepared", snackbar(activity));
        // After an error, a tap shows "Video not prepared" and does not start playback.
        assertFalse(activity.videoView.isPlaying());
    }

    @Test
    public void captionLinksGoToTheActivity() throws Exception {
        VideoViewActivity activity = start().get();
        LinearLayout scroll = activity.findViewById(R.id.llScroll);
        // The caption is expected to be the last child of llScroll.
        LinkTextView caption = (LinkTextView) scroll.getChildAt(scroll.getChildCount() - 1);
        // The activity itself is the caption's listener, read straight from the package-visible
        // field.
        assertSame(activity, caption.listener);
        assertEquals(List.of("#beach", "@ann", "example.com"), links(caption));
    }

    /** Taps every link of the view and returns the texts that reach its listener. */
    static List<String> links(LinkTextView view) {
        List<String> clicked = new ArrayList<>();
        // Keeps the current listener so each tap still reaches it after the recording wrapper
        // takes its place.
        OnTextLinkClickListener activity = view.listener;
        view.setOnTextLinkClickListener((v, s) -> {
            clicked.add(s);
            activity.onTextLinkClick(v, s);
        });
        Spanned text = (Spanned) view.getText();
        // Calls onClick directly on each ClickableSpan, without touch handling or a movement
        // method.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
            span.onClick(view);
        return clicked;
    }

    @Test
    public void linkRules() throws Exception {
        // A standalone LinkTextView with the activity as context and no attributes, outside any
        // layout.
        LinkTextView view = new LinkTextView(start().get(), null);
        // A no-op listener is needed because links() forwards every tap to the current listener,
        // which would otherwise be null.
        view.setOnTextLinkClickListener((v, s) -> { });
        // A lone "#" or "@" has no word character after it, so no span is made.
        view.setLinkText("no links here, just a # and an @ sign");
        assertEquals(List.of(), links(view));
        // Commas and periods end a hashtag or mention, and the URL match takes its "#top" fragment
        // with it, so the fragment never becomes a separate hashtag.
        view.setLinkText("#a_1,@b2. see https://x.org/p#top and www.y.com");
        assertEquals(List.of("#a_1", "@b2", "https://x.org/p#top", "www.y.com"), links(view));
    }

    @Test
    public void backAndUpPauseAndClose() throws Exception {
        VideoViewActivity activity = start().get();
        // Playback is started first so that the back press has something to pause.
        activity.findViewById(R.id.flVideView).performClick();
        activity.onBackPressed();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
        assertTrue(activity.isFinishing());
        VideoViewActivity other = start().get();
        // A RoboMenuItem with android.R.id.home acts as a tap on the action-bar up arrow.
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }

    @Test
    public void downloadSavesTheVideo() throws Exception {
        // The executor is installed before start, so the save task's background work waits until
        // runAll.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        VideoViewActivity activity = start().get();
        activity.findViewById(R.id.btn_download).performClick();
        executor.runAll();
        assertEquals("Video saved", snackbar(activity));
        // The video lands as StatusVideos/clip.mp4 under public Movies, keeping all 3000 bytes.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "StatusVideos/clip.mp4");
        assertEquals(3000, saved.length());
    }

    @Test
    public void screenIsReportedToTheTracker() throws Exception {
        // Driving start then stop should log exactly one start and one stop line, in that order,
        // under the EasyTracker tag.
        start().stop();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) logged.add(item.msg);
        String name = VideoViewActivity.class.getName();
        assertEquals(List.of("activityStart " + name, "activityStop " + name), logged);
    }
}
