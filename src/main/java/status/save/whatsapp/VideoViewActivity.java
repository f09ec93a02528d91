/*
 * Shows one video whose path, thumbnail, counts, owner name and caption arrive in a "bundle" extra
 * of the launching intent, laying the player out to the video's aspect ratio beneath the owner
 * name, formatted like and comment counts, and a linkified caption. The MediaPlayer listeners and
 * the frame's click listener share the isPlayable, isPlaying and thumbnailVisible flags. Those
 * flags decide whether a tap shows an error, starts playback or pauses it. A download button
 * passes the same path to VideoSaveTask and reports the result in a Snackbar.
 */
package status.save.whatsapp;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.dorraro.callback.ResultCallback;
import com.dorraro.media.VideoSaveTask;
import com.download.DownloadItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.zoom.imageview.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(9)
public class VideoViewActivity extends AppCompatActivity implements OnTextLinkClickListener {

    VideoView videoView;
    boolean isPlaying = false;
    int position =0;
    int duration = 0;
    ImageButton playButton;
    Handler handler = new Handler();
    ImageView screenImage;
    boolean isPlayable = true;
    boolean thumbnailVisible = true;
    public String videoUrl,userName,userId,commentsText,likesText,caption,date,imageId;
    String thumbPath;
    TextView userNameView, likesView, commentsView;
    LinkTextView captionView;
    ImageView imageView;
    CircularImageView profileImageView;
    boolean isPrepared;

    // Shortens a count with a k/m/b/t suffix, e.g. 1500 -> "1.5k", 25000 -> "25k".
    private String formatCount(double count, int index) {
        if (count < 1000.0d) {
            return "" + (int) count;
        }
        char[] suffixes = {'k', 'm', 'b', 't'};
        // Dividing the truncated long by 100 and then by 10.0 keeps one decimal and truncates
        // rather than rounds, so 1999 gives 1.9 and 12345 gives 12.3.
        double value = (long) count / 100L / 10.0d;
        boolean isRound = value * 10.0d % 10.0d == 0.0d;
        if (value < 1000.0d) {
            // Below 10 a fraction keeps its decimal, while whole values and values above 9.99
            // print as integers, so 12345 becomes "12k" and not "12.3k".
            return ((value > 99.9d || isRound || (!isRound && value > 9.99d))
                    ? (int) value * 10 / 10
                    : "" + value) + "" + suffixes[index];
        }
        // Each recursion moves one suffix up, as in 1234567 -> 1234.5 -> "1.2m".
        return formatCount(value, index + 1);
    }


    @Override
    public void onTextLinkClick(View textView, final String clickedString) {

        if (clickedString.contains("#")) {

        } else if (clickedString.contains("@")) {

        } else {

        }
    }

    @Override
    public void onBackPressed() {
        // Pausing first stops the video before the activity finishes, both for the back key and
        // for the up arrow, which routes here.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on flag stays set for the activity's whole life and is cleared in
        // onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        videoUrl = bundle.getString("videourl");
        thumbPath = bundle.getString("thumbPath");
        userId = bundle.getString("userId");
        caption = bundle.getString("caption");
        date = bundle.getString("date");
        int height = bundle.getInt("height");
        int width = bundle.getInt("width");
        // The counts must arrive as numeric strings; a missing or non-numeric value makes
        // Double.parseDouble throw, and onCreate fails.
        likesText = formatCount(Double.parseDouble(bundle.getString("likesCount")), 0);
        commentsText = formatCount(Double.parseDouble(bundle.getString("commentsCount")), 0);
        userName = bundle.getString("userName");
        imageId = bundle.getString("imgId");

        setContentView(R.layout.lay_video_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userNameView = findViewById(R.id.tvUserName);
        likesView = findViewById(R.id.tvLikes);
        commentsView = findViewById(R.id.tvComments);
        imageView = findViewById(R.id.ivImage);
        profileImageView = findViewById(R.id.ivDp);

        userNameView.setText(userName);
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        likesView.setText(likesText +" likes");
        commentsView.setText(commentsText+" comments");

        videoView = findViewById(R.id.vvScreen);
        screenImage = findViewById(R.id.ivScreen);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The frame is 12 pixels narrower than the screen, and its height keeps the video's aspect
        // ratio, multiplying before the integer divide. On a 1080-pixel screen a 720x1280 video
        // gets 1068 x 1898. A zero width from the bundle throws here.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(metrics.widthPixels-12, (metrics.widthPixels-12)*height/width);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = 10;
        findViewById(R.id.flVideView).setLayoutParams(layoutParams);

        videoView.setVideoPath(videoUrl);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Clearing isPlayable makes later taps on the frame show the "not prepared"
                // message instead of calling start.
                isPlayable = false;
                Snackbar.make(imageView, "Video Not Supported to player", Snackbar.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isPlayable = true;
                duration = mediaPlayer.getDuration();
                isPrepared = true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Swapping the thumbnail and play button back and rewinding to 0 makes the next
                // tap start from the beginning through the !isPlaying branch.
                videoView.setVisibility(View.GONE);
                screenImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                videoView.seekTo(0);
                isPlaying = false;
                isPrepared = false;

            }
        });

        Glide.with(this).load(thumbPath).into(screenImage);
        // playButton is assigned after the listeners that use it, which is fine because those
        // listeners only run after onCreate has returned.
        playButton = findViewById(R.id.btnPlayVideo);
        findViewById(R.id.flVideView).setOnClickListener(videoClickListener);

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<DownloadItem> fileList = new ArrayList<>();
                // The file name is the last path segment of videoUrl; the list is then reduced to
                // its URLs, because VideoSaveTask takes plain path strings.
                fileList.add(new DownloadItem(videoUrl, "", new File(videoUrl).getName(), 1));
                ArrayList<String> paths = new ArrayList<>();
                for (DownloadItem item : fileList) paths.add(item.url);
                new VideoSaveTask(VideoViewActivity.this, paths, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Snackbar.make(imageView, "Video saved", Snackbar.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(String message) {
                        Snackbar.make(imageView, "Video not saved", Snackbar.LENGTH_SHORT).show();
                    }
                }).execute();

            }
        });

        captionView = new LinkTextView(this, null);
        // LinkMovementMethod is what makes the link spans in the caption respond to taps, which
        // then reach onTextLinkClick through the listener set below.
        captionView.setMovementMethod(LinkMovementMethod.getInstance());
        captionView.setLinkText(caption);
        captionView.setTextColor(getResources().getColor(R.color.text_black));
        captionView.setLinkTextColor(getResources().getColor(R.color.linkColor));
        LinearLayout llCaption = findViewById(R.id.llScroll);
        llCaption.addView(captionView);
        captionView.setOnTextLinkClickListener(this);

    }

    /**
     * This is a field initializer, so the listener exists before onCreate attaches it to the
     * frame.
     */
    View.OnClickListener videoClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isPlayable) {
                        Snackbar.make(imageView, "Video not prepared", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first tap needs this swap; the branches below set the video and
                    // thumbnail visibility on every tap anyway.
                    if(thumbnailVisible) {
                        screenImage.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        thumbnailVisible = false;
                    }
                    if (!isPlaying) {
                        videoView.start();
                        videoView.setVisibility(View.VISIBLE);
                        screenImage.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                    } else {
                        videoView.pause();
                        // On pause the thumbnail and play button are drawn again over the paused
                        // frame, so they look the same as before the first play.
                        screenImage.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                    // The flag flips after the branch has acted on its old value, so the next tap
                    // does the opposite.
                    isPlaying = !isPlaying;

                }
            };
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handle arrow click here
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow takes the same path as the back key, so playback is paused here too;
            // the item still reaches super afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        // The tracker calls are paired with onStop so each visible session is counted once.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }
}
