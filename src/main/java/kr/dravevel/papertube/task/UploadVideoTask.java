/*
 * Uploads a local video file to YouTube on a background thread, using the YouTube Data API client
 * with the given Google account credential. The constructor stores the metadata and falls back to
 * a ddMMyyyy date when the title is empty. doInBackground builds the Video status and snippet,
 * streams the file as resumable media, and reports progress through the supplied listener.
 * Failures take three routes: an auth error starts the consent screen on the host, a JSON error
 * response reports error() and shows a dialog with a support link, and any other exception only
 * reports error().
 */
package kr.dravevel.papertube.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.dialog.UploadSettingDialogFragment;
import kr.dravevel.sdk.util.NLog;

public class UploadVideoTask extends AsyncTask<Void, Void, Void> {
    /**
     * Transport and JSON parser for the YouTube client, created once per task instance.
     */
    private final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * MIME type sent with the upload stream.
     */
    private String VIDEO_FILE_FORMAT = "video/*";

    private GoogleAccountCredential credential;
    private YouTube youtube;
    private String title;
    private File videoFile;
    private String desc;
    private String tag;
    private String privacy;
    /**
     * Receives upload progress from MediaHttpUploader and error() on failures; it must be
     * non-null, because the error paths call it without a check.
     */
    private UploadSettingDialogFragment.ExMediaHttpUploaderProgressListener progressListener;


    /**
     * An Activity, a framework Fragment or an androidx Fragment, used to start the auth intent and
     * to find an Activity for the dialog.
     */
    private Object host;

    /**
     * title and tag must be non-null, since length() and split are called on them. An empty title
     * becomes the current date in ddMMyyyy form.
     */
    public UploadVideoTask(Object host, GoogleAccountCredential credential, File video, String title, String desc, String tag, String privacy, UploadSettingDialogFragment.ExMediaHttpUploaderProgressListener listener) {
        this.credential = credential;
        this.videoFile = video;
        this.title = title;
        this.host = host;
        if(title.length() == 0){
            SimpleDateFormat sd = new SimpleDateFormat("ddMMyyyy");
            String date = sd.format(new Date(System.currentTimeMillis()));
            this.title = date;
        }
        this.desc = desc;
        this.tag = tag;
        this.privacy = privacy;
        this.progressListener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        BufferedInputStream videoStream = null;
        try {
            // A new YouTube client is built on each run from the credential, and the application
            // name is sent with its requests.
            youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                    .setApplicationName("papertube").build();

            //set status
            Video videoObjectDefiningMetadata = new Video();
            VideoStatus status = new VideoStatus();
            // privacy is passed to the API as the privacy status string without any check.
            status.setPrivacyStatus(privacy);
            videoObjectDefiningMetadata.setStatus(status);


            //set snippet
            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(title);
            snippet.setDescription(desc);
            //Tag
            List<String> tags = new ArrayList<>();
            tags.add("PaperTube");
            // Tags are PaperTube first, then up to 10 comma-separated pieces, so 11 at most.
            // Pieces are not trimmed, and an empty tag string adds one empty tag; e.g. "math,
            // exam" adds "math" and " exam".
            String[] tagArr = tag.split(",");
            for(int i = 0 ; i < tagArr.length ; i++){
                if(i < 10){
                    tags.add(tagArr[i]);
                }
            }
            snippet.setTags(tags);
            videoObjectDefiningMetadata.setSnippet(snippet);


            videoStream = new BufferedInputStream(new FileInputStream(videoFile));
            InputStreamContent mediaContent =
                    new InputStreamContent(VIDEO_FILE_FORMAT, videoStream);
            // Setting the exact byte length tells the uploader the total size it reports progress
            // against.
            mediaContent.setLength(videoFile.length());


            YouTube.Videos.Insert videoInsert =
                    youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

            // Set the upload type and add an event listener.
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Indicate whether direct media upload is enabled. A value of
            // "True" indicates that direct media upload is enabled and that
            // the entire media content will be uploaded in a single request.
            // A value of "False," which is the default, indicates that the
            // request will use the resumable media upload protocol, which
            // supports the ability to resume an upload operation after a
            // network interruption or other transmission failure, saving
            // time and bandwidth in the event of network failures.
            uploader.setDirectUploadEnabled(false);


            // Progress callbacks come from inside execute on this background thread, not on the UI
            // thread.
            uploader.setProgressListener(progressListener);

            // Call the API and upload the video.
            Video returnedVideo = videoInsert.execute();

            // Print information from the API response.
            NLog.d("\n================== Returned Video ==================\n");
            NLog.d("  - Id: " + returnedVideo.getId());
            NLog.d("  - Title: " + returnedVideo.getSnippet().getTitle());
            NLog.d("  - Tags: " + returnedVideo.getSnippet().getTags());
            NLog.d("  - Privacy Status: " + returnedVideo.getStatus().getPrivacyStatus());
            NLog.d("  - Video Count: " + returnedVideo.getStatistics().getViewCount());

        } catch (UserRecoverableAuthIOException e) {
            // The consent intent is started from whichever Activity or Fragment was passed, and
            // the result comes back to it with request code 4103. Any other object type, or a
            // dialog fragment already closed, gets no prompt and no error callback.
            if(host instanceof Activity){
                ((Activity) host).startActivityForResult(e.getIntent(), MainViewActivity.REQUEST_AUTHORIZATION);
            }else if(host instanceof Fragment){
                ((Fragment)host).startActivityForResult(e.getIntent(), MainViewActivity.REQUEST_AUTHORIZATION);
            }else if(host instanceof androidx.fragment.app.Fragment && ((androidx.fragment.app.Fragment)host).isAdded()){
                ((androidx.fragment.app.Fragment)host).startActivityForResult(e.getIntent(), MainViewActivity.REQUEST_AUTHORIZATION);
            }
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();

            // Reported before any dialog work, so the listener learns of the failure even when no
            // Activity is left.
            progressListener.error();

            // The dialog is built on the Activity behind whichever Activity or Fragment was passed.
            final Activity activity = host instanceof Activity ? (Activity) host
                    : host instanceof Fragment ? ((Fragment) host).getActivity()
                    : ((androidx.fragment.app.Fragment) host).getActivity();
            // A dialog closed before the answer came has no Activity left to show it on.
            if (activity == null) {
                return null;
            }
            // The dialog is built on the UI thread because doInBackground runs on a worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.view_create_channel, null);
                    TextView linkView = view.findViewById(R.id.link_text);
                    SpannableString content = new SpannableString(activity.getString(R.string.create_channel_support_link));
                    // Underlines the whole link text.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    linkView.setText(content);
                    linkView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // Tapping the link opens the support URL string resource in a viewing
                            // app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.create_channel_support_url)));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                    builder.setView(view);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK opens YouTube's mobile site in a viewing app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // Only the button or Back dismisses it; a tap outside does not.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures, such as a missing video file, only report error(), with no dialog.
            progressListener.error();
        } finally {
            // Closed on every path; the stream is still null when the failure came before the file
            // was opened.
            if (videoStream != null) {
                try {
                    videoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
