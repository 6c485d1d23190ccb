/*
 * Builds the end-of-round results screen: the answers passed to newInstance are listed one row at
 * a time, each in a colour for its outcome, while the recorded game video loops in a SurfaceView.
 * Three buttons act on that screen: a general share, a share aimed at an app whose package name
 * contains "youtube", and Home, which releases the player and returns to the lobby. Each share
 * first runs the media scanner on the video path and sends the content URI it reports. The
 * isVideoOk flag, set once the surface exists and the data source is accepted, gates both share
 * buttons.
 */
package com.brinoto.headsup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameResultsFragment extends Fragment {
    /**
     * Static, so every instance reads the list last filled by newInstance, and a second
     * newInstance call replaces the rows any earlier instance would still build.
     */
    private static ArrayList<Answer> answers = new ArrayList<>();
    /**
     * Stays false until surfaceCreated accepts the video path; an IOException in prepare sets it
     * back to false, so the share buttons only show a toast.
     */
    private boolean isVideoOk = false;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    /**
     * The loader appends result rows here in answer order.
     */
    LinearLayout containerll;
    /**
     * Set once the last row has been added; the loader checks it, so any run already posted does
     * nothing.
     */
    private boolean runKiller;
    private ScrollView scrollView;

    /**
     * Copies the answers into the shared static list before the fragment is shown and logs how
     * many were played, e.g. "12" for twelve answers.
     */
    public static GameResultsFragment newInstance(ArrayList<Answer> answersPar) {
        GameResultsFragment fragment = new GameResultsFragment();
        answers.clear();
        answers.addAll(answersPar);
        MainActivity.sendAnalyticsEvent("Finished. Answers Played", answersPar.size() + "");

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait while the results are built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final View view = inflater.inflate(R.layout.game_results_fragment, null);
        containerll = (LinearLayout) view.findViewById(R.id.container);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        MainActivity.showFullScreenBanner();

        // Only registers a pre-draw listener; the video sizing and player setup happen later, once
        // the SurfaceView has been measured.
        setVideo();

        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Uni Sans Heavy.otf");
        // Kept final because the row loader below applies it to every row it inflates.
        final Typeface rowFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface buttonFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        ((TextView) view.findViewById(R.id.tvShare)).setTypeface(buttonFace);
        ((TextView) view.findViewById(R.id.tvHome)).setTypeface(buttonFace);
        ((TextView) view.findViewById(R.id.tvYouTube)).setTypeface(buttonFace);
        ((TextView) view.findViewById(R.id.tvResult)).setTypeface(face);

        View.OnClickListener shareAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVideoOk) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show();
                    return;
                }

                MediaScannerConnection.scanFile(MainActivity.activity, new String[] { AppConstants.getRawGameVideoPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent sendIntent = new Intent();
                        sendIntent.addFlags(1 << 19);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("video/*");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_party));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        getActivity().startActivityForResult(sendIntent, 99);
                    }
                });
            }
        };


        view.findViewById(R.id.llShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a playable video there is nothing to share, so the tap is logged as a
                // failure and only a toast is shown.
                if (!isVideoOk) {
                    MainActivity.sendAnalyticsEvent("Share fail", "Share fail");
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show();
                    return;
                }

                // Exceptions thrown while starting the scan are swallowed, so a failed start
                // leaves the tap with no visible effect.
                try {
                    // The scan registers the file with the media store, and its callback supplies
                    // the content URI that goes into EXTRA_STREAM, so the share intent is only
                    // built after the scan completes.
                    MediaScannerConnection.scanFile(MainActivity.activity, new String[] { AppConstants.getRawGameVideoPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            MainActivity.sendAnalyticsEvent("Share", "Common Share");

                            Intent commonShare = new Intent();
                            commonShare.addFlags(1 << 19);
                            commonShare.setAction(Intent.ACTION_SEND);
                            commonShare.setType("video/*");
                            commonShare.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                            commonShare.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_party));
                            commonShare.putExtra(Intent.EXTRA_STREAM, uri);

                            getActivity().startActivityForResult(commonShare, 99);
                        }
                    });

                } catch (Exception ignore) {
                }
            }
        });
        view.findViewById(R.id.llYouTube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVideoOk) {
                    MainActivity.sendAnalyticsEvent("Share fail", "Share fail");
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_video_sorry), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    MediaScannerConnection.scanFile(MainActivity.activity, new String[] { AppConstants.getRawGameVideoPath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    MainActivity.sendAnalyticsEvent("Share", "Youtube");

                                    PackageManager pm = MainActivity.activity.getPackageManager();

                                    Intent sendIntent = new Intent();
                                    sendIntent.addFlags(1 << 19);
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("video/*");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_party));
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                    // Lists only activities that accept the default category for
                                    // this send intent. If none of their package names contains
                                    // "youtube", no package is set and the intent stays open to
                                    // any matching app.
                                    List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

                                    // the last matching YouTube package wins
                                    for (ResolveInfo info : pkgAppsList) {
                                        String packageName = info.activityInfo.packageName;
                                        if (packageName != null && packageName.contains("youtube")) {
                                            sendIntent.setPackage(packageName);
                                        }
                                    }
                                    getActivity().startActivityForResult(sendIntent, 99);
                                }
                            });
                } catch (Exception ignore) {
                }
            }
        });

        view.findViewById(R.id.llHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home goes through the same teardown as back: the player is released before
                // openLobbyFragment is called.
                onBackPressed();

            }
        });

       // Created during onCreateView on the main thread, so the loader and its delayed reposts all
       // run on the UI thread and may touch views directly.
       final Handler handler = new Handler();
        final Runnable loader = new Runnable() {
            // Position of the next answer to show; it lives in the anonymous runnable, so it
            // survives between posts.
            int index = 0;
            @Override
            public void run() {
                // Stops once the fragment is detached, the list is exhausted or runKiller is set,
                // so an empty answers list adds no rows.
                if (!runKiller && getActivity() != null && answers.size() > index) {
                    Answer answer = answers.get(index);
                    TextView tv = (TextView) inflater.inflate(R.layout.result_row, null);
                    tv.setTypeface(rowFace);
                    tv.setText(answer.question);
                    // Any answer code other than 0, 1 or 2 falls through the switch and keeps this
                    // white.
                    int color = Color.WHITE;
                    switch (answer.answer) {
                        case 0:
                            color = getActivity().getResources().getColor(R.color.red);
                            break;
                        case 1:
                            color = getActivity().getResources().getColor(R.color.green);
                            break;
                        case 2:
                            color = getActivity().getResources().getColor(R.color.yellow);
                            break;
                    }
                    tv.setTextColor(color);

                    containerll.addView(tv);

                    index = index + 1;

                    // Posting the scroll lets the new row be laid out first; scrolling straight
                    // after addView would stop short of it.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    // With three answers, rows appear at 0, 500 and 1000 ms. After the third,
                    // index is 3, so runKiller is set here, and the postDelayed below still queues
                    // one more run, which exits at the guard.
                    if (index >= answers.size()) {
                        handler.removeCallbacks(this);
                        runKiller = true;
                        addFreeSpaceBelow(view, inflater);
                    }

                    handler.postDelayed(this, 500);
                }
            }
        };
        // The first row is added synchronously, before the view is even returned; later rows
        // follow every 500 ms.
        loader.run();

        return view;
    }


    private void addFreeSpaceBelow(View view, LayoutInflater inflater) {
    }

    private void setVideo() {
        // Waits for the first pre-draw pass, so getMeasuredWidth returns the laid-out width rather
        // than zero.
        surfaceView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once, so the resize and the callback registration happen only once.
                surfaceView.getViewTreeObserver().removeOnPreDrawListener(this);

                final int MyVideoWidth = surfaceView.getMeasuredWidth();

                Display dsp = getActivity().getWindowManager().getDefaultDisplay();
                // The height is the surface width times the display's width-to-height ratio. For a
                // 1080x1920 display and a 1000 px wide surface, khs is 0.5625 and the height
                // becomes 562.
                float khs = (float) dsp.getWidth() / dsp.getHeight();
                RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                parms.height = (int) (MyVideoWidth * khs);
                surfaceView.setLayoutParams(parms);

                final SurfaceHolder videoHolder = surfaceView.getHolder();
                // A new MediaPlayer is created each time the surface is created and released when
                // it is destroyed, also when the fragment's view goes.
                videoHolder.addCallback(new SurfaceHolder.Callback() {

                    public void surfaceDestroyed(SurfaceHolder holder) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }

                    public void surfaceCreated(final SurfaceHolder holder) {
                        mediaPlayer = new MediaPlayer();
                        try {
                            String videoPath = AppConstants.getRawGameVideoPath();
                            mediaPlayer.setDataSource(videoPath);
                            // The flag turns true as soon as the path is accepted, before prepare
                            // has run.
                            isVideoOk = true;
                        } catch (Exception e) {
                            Log.e("MyLog", e.toString());
                            isVideoOk = false;
                        }

                        // If setDataSource failed, prepare throws IllegalStateException, which is
                        // only printed. An IOException here clears isVideoOk.
                        try {
                            mediaPlayer.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            isVideoOk = false;
                            e.printStackTrace();
                            Log.e("MyLog", e.toString());
                        }

                        // Attaches the display and starts looping playback; any exception while
                        // starting is swallowed.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer arg0) {
                                try {
                                    mediaPlayer.setDisplay(videoHolder);
                                    mediaPlayer.setLooping(true);
                                    mediaPlayer.start();
                                } catch (Exception ignore) {
                                }
                            }
                        });

                    }

                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Log.d("MyLog", "Changed!!!!");
                    }

                });

                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });
    }

    private Intent getShareIntent() {
        Intent commonShare = new Intent();
        commonShare.addFlags(1 << 19);
        commonShare.setAction(Intent.ACTION_SEND);
        commonShare.setType("video/*");
        commonShare.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
        commonShare.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_party));
        commonShare.putExtra(Intent.EXTRA_STREAM, Uri.parse(AppConstants.getRawGameVideoPath()));
        return commonShare;
    }

    /**
     * Called by the Home button: it resets and releases any player, then asks MainActivity to open
     * the lobby fragment.
     */
    public void onBackPressed() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        MainActivity.openLobbyFragment();
    }

}
