/*
 * Plays back the recordings of one History item, one at a time, and offers actions on the current
 * recording: favourite copy, share upload, public upload, Dropbox backup, merging into one file,
 * and deletion. A single database cursor, historyRecordings, is the shared state. Its position is
 * the current recording, and record holds the row read from it. next, previous, delete and merge
 * all move that cursor, then refresh record and post updateLabels. A MediaPlayer plays the file,
 * and a 500 ms handler loop mirrors playback position and cursor position into the two seek bars.
 * Network, Dropbox and merge work run in AsyncTasks, which report success through toasts.
 */
package com.selvadex.dreamtalkrecorder.history;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.chibde.visualizer.LineBarVisualizer;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.AdView;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

/**
 * The fragment is created with newInstance, which passes the History it shows.
 */
public class PlayFragment extends Fragment {

	/**
	 * Argument key under which newInstance stores the serialized History that onCreate reads back.
	 */
	public static final String EXTRA_HISTORY = "HISTORY";
	/**
	 * Broadcast action sent after saveToFavorites has copied a file and inserted its row.
	 */
	public static final String FAVORITE_COPIED = "PlayFragment.FAVORITE_COPIED";

	private static final String TAG = "PlayFragment";

	/**
	 * Makes onResume start playback only on the first resume, so coming back from another screen
	 * does not restart audio.
	 */
	private boolean playedOnLaunch = false;
	private MediaPlayer mp;
	private Button playButton;
	private ToggleButton autoPlayToggleButton;
	private SeekBar durationSeekBar;
	private SeekBar numberOfRecordingsSeekBar;
	private TextView durationLabel, playLabel, playCurrentPositionTextView;
	private History history;
	/**
	 * Row at the cursor's current position; play, share, favourites, Dropbox and delete all act on
	 * this object.
	 */
	private Record record;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that builds the
	 * fragment; both runnables below are posted to it.
	 */
	private Handler seekHandler = new Handler();
	private DataManager dataManager;
	/**
	 * Cursor over this history's recordings; its position is the current recording index and it is
	 * closed and reopened after deletes and merges.
	 */
	private DBHandler.RecordCursor historyRecordings;
	private Context context;
	private AdView mAdView;

	private Visualizer mVisualizer;
	private VisualizerView mVisualizerView;
	private LinearLayout mLinearLayout;
	private LineBarVisualizer lineBarVisualizer;
	/**
	 * Height in dip; setupVisualizerFxAndUI multiplies it by the display density, so on a density
	 * of 2.0 the view is 100 px tall.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 50f;
	

    // **** DROPBOX RELATED ****
    private DropboxAPI<AndroidAuthSession> mDBApi;
    // **** END OF DROPBOX RELATED ****

	private static final String DIALOG_TEXT = "text";
	/**
	 * Request code for the favourites name dialog; onActivityResult uses it to route the entered
	 * text.
	 */
	private static final int REQUEST_TEXT = 0;
	/**
	 * Request code for the public upload name dialog; the entered text becomes the recording's
	 * name before upload.
	 */
	private static final int REQUEST_TEXT_WORLD = 1;

	/**
	 * Re-entrant tick: seekUpdation reposts this runnable every 500 ms until onDestroy removes it.
	 */
	Runnable updateSeekBars = new Runnable() {
		@Override
		public void run() {
			seekUpdation();
		}
	};

	/**
	 * Wraps prepareLabels so that code off the main loop, such as the merge task, can post a label
	 * refresh.
	 */
	Runnable updateLabels = new Runnable() {

		@Override
		public void run() {
			prepareLabels();

		}
	};

	/**
	 * History must be Serializable because it travels in the argument Bundle, which survives
	 * fragment re-creation.
	 */
	public static PlayFragment newInstance(final History history) {

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_HISTORY, history);

		PlayFragment playFragment = new PlayFragment();
		playFragment.setArguments(args);
		return playFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initAdBanner() {
		mAdView.loadAd(Util.getAdRequest());
	}

	@Override
	public void onDestroy() {

        super.onDestroy();

		// The polling loop is stopped before the player is released, so a queued tick cannot reach
		// a released player.
		seekHandler.removeCallbacks(updateSeekBars);
		if (mp != null) {
			mp.release();
			mp = null;
		}

		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}

		// The cursor is closed here, and only here, for the fragment's lifetime; delete and merge
		// close and replace it themselves.
		if (historyRecordings != null) {
			historyRecordings.close();
		}

    }

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

        // Completes a pending Dropbox browser login when the user returns to the app; it needs
        // mDBApi, which onCreate builds.
        saveDropboxToken();

		// Auto-starts the current recording once; later resumes leave playback as the user left
		// it.
		if (!playedOnLaunch) {
			play();
			playedOnLaunch = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		dataManager = DataManager.getInstance(context);
		// With no History in the arguments, setup is skipped and neither the cursor nor Dropbox is
		// initialized.
		history = (History) getArguments().getSerializable(EXTRA_HISTORY);

		if (history == null) {
			Log.d(TAG, "history: " + history);
			return;
		}

		Log.d(TAG, "history: " + history);
		initDataAndVisuals();
        initDropbox();
    }

	private void initDataAndVisuals() {

		// Must run before onCreateView, which reads the cursor's count to size the recordings seek
		// bar.
		historyRecordings = dataManager.getHistoryRecordings(history.getId());

		// Walks every row only to log it; getRecord reads the row at the cursor's current
		// position.
		for (int i = 0; i < historyRecordings.getCount(); i++) {
			Record record = historyRecordings.getRecord();
			Log.d(TAG, "record: " + record);

			historyRecordings.moveToNext();

		}
		// Rewinds after the logging walk, because later code treats the cursor position as the
		// current recording and expects the first one.
		historyRecordings.moveToFirst();

		Log.d(TAG, "recordings count: " + historyRecordings.getCount());

		// Starts the 500 ms polling loop; it is safe before the views exist because seekUpdation
		// checks its views and player for null.
		seekUpdation();

	}

	private void initMediaPlayer() {
		// Releases any earlier player, so calling this twice does not leak a native player.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setVolume(1, 1);

		// The bar visualizer is bound to this player's audio session, so this must follow the
		// findViewById in onCreateView.
		lineBarVisualizer.setPlayer(mp.getAudioSessionId());

		lineBarVisualizer.setColor(
				ContextCompat.getColor(getContext(),R.color.colorAccent));

		lineBarVisualizer.setDensity(120);

	}


    public void seekUpdation() {
		// The playback position is copied only while audio plays; when paused, the bar keeps its
		// value, and user drags on it still work.
		if (mp != null && mp.isPlaying()) {
			durationSeekBar.setProgress(mp.getCurrentPosition());
			String durationString = Util.getTimeFromMillis(mp
					.getCurrentPosition());
			playCurrentPositionTextView.setText(durationString);

		}
		// Keeps the recordings bar in step with next, previous and delete, which move the cursor
		// without touching the bar.
		if (numberOfRecordingsSeekBar != null && historyRecordings != null) {
			numberOfRecordingsSeekBar.setProgress(historyRecordings
					.getPosition());
		}

		// Reschedules itself, so one call keeps the loop running until callbacks are removed.
		seekHandler.postDelayed(updateSeekBars, 500);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_play_view, container,
				false);
		lineBarVisualizer = view.findViewById(R.id.visualizer);
		playLabel = view.findViewById(R.id.idOfRecording);

		durationLabel = view.findViewById(R.id.playDurationValue);
		playCurrentPositionTextView = view.findViewById(R.id.playCurrentPositionTextView);
		durationSeekBar = view.findViewById(R.id.playRecorderDuration);

		// Initial maximum of one hour in milliseconds, 60 × 60000 = 3,600,000; onPrepared replaces
		// it with the real duration.
		durationSeekBar.setMax(60 * 60000);
		durationSeekBar.setProgress(0);
		durationSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (mp != null) {
							// Seeks only when the drag ends; seeking on every progress change
							// would stutter playback.
							mp.seekTo(seekBar.getProgress());
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

		numberOfRecordingsSeekBar = view
				.findViewById(R.id.playNumberOfRecording);
		// Progress runs from 0 to count − 1, matching cursor positions; with 5 recordings the
		// maximum is 4.
		numberOfRecordingsSeekBar.setMax(historyRecordings.getCount() - 1);
		numberOfRecordingsSeekBar.setProgress(0);
		numberOfRecordingsSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						Log.i("onCreateView", "progress=" + progress
								+ ", fromUser=" + fromUser + ", position="
								+ historyRecordings.getPosition());
						if (fromUser) {

							// Moves to one short of the target, then next steps one more. For
							// example, at position 1 with progress 4, jump = 2, so the cursor
							// moves to 3, and next moves it to 4 and plays that recording.
							if (historyRecordings.getPosition() < progress) {
								int jump = progress
										- historyRecordings.getPosition() - 1;
								Log.i("onCreateView", "progress=" + progress
										+ ", offset=" + jump);
								historyRecordings.move(jump);
								next(false);
							} else {

								// Mirror case: it overshoots by one, then previous steps back. At
								// position 4 with progress 1, jump = −2, so the cursor moves to 2,
								// and previous moves it to 1.
								int jump = progress
										- historyRecordings.getPosition() + 1;
								Log.i("onCreateView", "progress=" + progress
										+ ", offset=" + jump);
								historyRecordings.move(jump);
								previous();
							}
						}

					}
				});
		playButton = view.findViewById(R.id.playButton);
		Button next = view.findViewById(R.id.playNext);
		Button previous = view.findViewById(R.id.playPrevious);

		// auto play enhancements
		autoPlayToggleButton = view
				.findViewById(R.id.playAutoPlayToggleButton);
		// The toggle reflects the stored auto-play flag, which the completion listener reads to
		// decide whether to call next(false).
		autoPlayToggleButton.setChecked(dataManager.isAutoPlay());
		autoPlayToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            dataManager.setAutoPlay(true);
                        } else {
                            dataManager.setAutoPlay(false);
                        }
                    }
                });

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next(true);
			}
		});

		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				previous();
			}

		});

		Button actionsDialogButton = view
				.findViewById(R.id.showActionButton);
		actionsDialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback is stopped so that actions such as share or merge do not act while the
				// file is being played.
				stop();
				Dialog dialog = createActionsDialog(savedInstanceState);
				dialog.show();
			}
		});
		
		ImageButton deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteRecording();
			}
		});

		// The player is created after the views are found, since initMediaPlayer needs
		// lineBarVisualizer.
		initMediaPlayer();

		// Loads the recording at the cursor's current position, normally the first, as the one
		// that play and the actions use.
		record = historyRecordings.getRecord();
		seekHandler.post(updateLabels);

		mAdView = view.findViewById(R.id.adView);
		// The banner is requested only when ads have not been removed; otherwise the AdView stays
		// unloaded.
		if (!dataManager.getRemoveAds()) {
			initAdBanner();
		}

		return view;
	}

    private void play() {
		Log.d(TAG, "play ");
		playAudio(record);
	}

	private void prepareLabels() {

		// record is null when the cursor sits before the first row or after the last; then only a
		// log line is written.
		if (record != null) {
			File file = new File(record.getFileName());
			// The 1-based index comes from the cursor, so at position 1 of 5 the label reads
			// "(2/5) <date> (<size>)".
			String label = "("
					+ (historyRecordings.getPosition() + 1)
					+ "/"
					+ historyRecordings.getCount()
					+ ") "
					+ Util.dateToString(record.getDate())
					+ " ("
					+ Util.size(file.length()) + ")";
			playLabel.setText(label);

			durationSeekBar.setProgress(0);
			playCurrentPositionTextView.setText("00:00:00");
			durationLabel.setText(Util
					.getAudioLengthDurationString(record.getFileName()));

			// With a single recording there is nothing to seek between, so the bar is hidden; it
			// is not shown again in this method.
			if (historyRecordings.getCount() == 1) {
				numberOfRecordingsSeekBar.setVisibility(View.INVISIBLE);
			}
		} else {
			Log.i(TAG, "record: " + record);
		}
	}

    /**
     * Tells the hosting screen that auto-play has reached the end of the list.
     */
    private void playingFinished() {
        this.context.sendBroadcast(new Intent("PlayActivity.PLAY_FINISHED_EVENT"));
    }
    
	/**
	 * toMoveMax is true for the Next button; auto-play and the seek bar pass false. At the end of
	 * the list the button replays the last recording, while the false callers broadcast the finish
	 * event and return without playing.
	 */
	private void next(boolean toMoveMax) {
		Log.d(TAG, "next ");

        // A single-recording history never reaches the isLast branch below through a move, so the
        // ad event is sent here instead.
        if (historyRecordings.getCount() == 1) {
            context.sendBroadcast(new Intent("PlayActivity.LOAD_AD_EVENT"));
        }

		// A cursor left past the end, for example by the seek bar's move, is pulled back to the
		// last row first.
		if (historyRecordings.isAfterLast()) {
			historyRecordings.moveToLast();
			if (!toMoveMax) {
                playingFinished();
                return;
            }
		} else {
			// moveToNext returns false when it runs off the end; the cursor is then after the last
			// row and is repositioned below.
			boolean next = historyRecordings.moveToNext();
            if (historyRecordings.isLast()) {
                context.sendBroadcast(new Intent("PlayActivity.LOAD_AD_EVENT"));
            }

			// When the move fails, the cursor is put back on the last row, so record never comes
			// from an invalid position.
			if (!next) {
				historyRecordings.moveToLast();
				if (!toMoveMax) {
                    playingFinished();
                    return;
				}

			}
		}
        // Stopping first matters because play toggles: if audio were still playing, playAudio
        // would stop it instead of starting the new file.
        stop();
        record = historyRecordings.getRecord();
        seekHandler.post(updateLabels);
        play();

	}

	/**
	 * previous never ends playback: at the first recording it stays there and replays it.
	 */
	private void previous() {
		Log.d(TAG, "previous");
		if (historyRecordings.isBeforeFirst()) {
			historyRecordings.moveToFirst();

		} else {
			boolean previous = historyRecordings.moveToPrevious();
			if (!previous) {
				historyRecordings.moveToFirst();

			}
		}
		stop();
		record = historyRecordings.getRecord();
		seekHandler.post(updateLabels);
		play();
	}

	/**
	 * Acts only while playing, so calling it on a paused or idle player changes nothing.
	 */
	private void stop() {
		if (mp.isPlaying()) {

			playButton.setBackgroundResource(R.drawable.play_icon);
			mp.stop();
			mp.reset();
		}
	}

	/**
	 * Acts as a toggle: when playing, it stops and resets; otherwise it loads this record's file
	 * and starts it asynchronously.
	 */
	private void playAudio(Record record) {
		Log.d(TAG, "playAudio " + record);
        if (record == null) {
            return;
        }
        String fileName = record.getFileName();

        Log.d(TAG, "Recording URL: " + fileName);
		if (mp.isPlaying()) {
			mp.stop();
			mp.reset();
			playButton.setBackgroundResource(R.drawable.play_icon);

		} else {
			// Reset is needed before setDataSource, since a player that has been prepared or
			// completed rejects a new source.
			mp.reset();
			playButton.setBackgroundResource(R.drawable.pause_icon);

			try {

				mp.setDataSource(fileName);
				// start runs in onPrepared because prepareAsync returns before the file is ready;
				// calling start right away would fail.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
                        durationSeekBar.setProgress(0);
                        // The seek bar's maximum becomes the file's duration in milliseconds, so
                        // the progress values set by seekUpdation map directly onto it.
                        durationSeekBar.setMax(mp.getDuration());

					}

				});

				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						playButton
								.setBackgroundResource(R.drawable.play_icon);
                    	// With auto-play on, the next recording starts; at the last one,
                    	// next(false) sends the finish broadcast instead.
                    	if (dataManager.isAutoPlay()) {
                            next(false);
                        }

					}
				});

				// Preparation runs off the calling thread; any failure to open the file surfaces
				// in the catches below, before this call.
				mp.prepareAsync();

			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage(), e);
				Toast.makeText(context, "Failed to load. Please try later", Toast.LENGTH_SHORT)
						.show();

			} catch (FileNotFoundException e ) {

                Log.e(TAG, e.getMessage(), e);

                String displayFilePath = "DreamTalkRecorder";
                try {
                    // Keeps the part of the path from the app folder name onward, so
                    // "/storage/emulated/0/DreamTalkRecorder/a.m4a" becomes
                    // "DreamTalkRecorder/a.m4a". If the name is absent, index 1 throws and the
                    // default text remains.
                    displayFilePath = fileName != null ? fileName.split("DreamTalkRecorder", 2)[1] : "";
                    displayFilePath = "DreamTalkRecorder" + displayFilePath;
                } catch (Exception fp) {
                }


                Toast.makeText(context, "Unfortunately, this app no longer has permissions to access this file" +
                                                    " due to change in Android file permissions. However, you can" +
                                                    " still find this file using any File Manager app on Android. " +
                                                    " Look for DreamTalkRecorder folder. " + displayFilePath,
                                                    Toast.LENGTH_LONG).show();
                playButton.setBackgroundResource(R.drawable.play_icon);
            } catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				Toast.makeText(context, "Failed to load. Please try later", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Builds a waveform view and a Visualizer on the player's session; the view is added to
	 * mLinearLayout.
	 */
	private void setupVisualizerFxAndUI() {

		// Create a VisualizerView to display the audio waveform for the current settings
		mVisualizerView = new VisualizerView(context);
		mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int)(VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density)));
		mLinearLayout.addView(mVisualizerView);

		// Create the Visualizer object and attach it to our media player.
		mVisualizer = new Visualizer(mp.getAudioSessionId());
		// Index 1 of the range is the largest capture size allowed, which gives the most samples
		// per waveform frame.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		// Captures at half the maximum rate, with waveform data on and FFT data off, which is why
		// onFftDataCapture is empty.
		mVisualizer.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					@Override
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
													  int samplingRate) {
                        mVisualizerView.updateVisualizer(bytes);
                    }

					@Override
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        // FFT data is not used
					}
				}, Visualizer.getMaxCaptureRate() / 2, true, false);

    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult: " + resultCode);
        // A cancelled dialog returns without touching the record; data is read only on RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The request code tells which dialog answered: REQUEST_TEXT names a favourite copy, and
        // REQUEST_TEXT_WORLD names a public upload.
        if (requestCode == REQUEST_TEXT) {
            String text = data.getStringExtra(EnterTextFragment.EXTRA_TEXT);
            if (text == null || text.length() == 0) {
                Toast.makeText( getActivity(), "Please enter a favorites name", Toast.LENGTH_LONG).show();
                return;
            }
            saveToFavorites(this.record, text);

        } else if (requestCode == REQUEST_TEXT_WORLD) {

            String text = data.getStringExtra(EnterTextFragment.EXTRA_TEXT);
            if (text == null || text.length() == 0) {
                Toast.makeText( getActivity(), "Please enter a name", Toast.LENGTH_LONG).show();
                return;
            }
            // The name is set on the in-memory record only, before the upload task reads it in
            // processUpload.
            record.setNameOfRecording(text);
            new AsyncHttpReq().execute("WORLD");
        }
    }


    // **** BEGIN DROPBOX RELATED *****

    private void initDropbox() {

        // A token stored from an earlier login is restored into the session, so isLinked can be
        // true without a new browser login.
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        if (dataManager.getDropBoxOAuthKey() != null) {
            session.setOAuth2AccessToken(dataManager.getDropBoxOAuthKey());
        }
        mDBApi = new DropboxAPI<>(session);

    }

    /**
     * Only after a browser login finishes does authenticationSuccessful return true; the new token
     * is then saved for initDropbox to restore next time.
     */
    private void saveDropboxToken() {
        // This is what gets executed upon app resume after BROWSER
        // authenticates
        // the app with Dropbox
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                mDBApi.getSession().finishAuthentication();

                String accessToken = mDBApi.getSession().getOAuth2AccessToken();
                dataManager.setDropBoxOAuthKey(accessToken);

            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            } catch (Exception e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }

        }
    }

    /**
     * Runs on the AsyncHttpReq worker thread. When the session is not linked, it starts the
     * browser login and returns without uploading; the file is uploaded only by a later call made
     * once the session is linked.
     */
    private void saveToDropbox() throws Exception {

        if (mDBApi.getSession().isLinked()) {

            File file = new File(record.getFileName());
            FileInputStream inputStream = null;

            try {
                inputStream = new FileInputStream(file);

                String folderName = Util.getFormattedDateForDirectoryName(record.getDate());

                // The remote path is a date-based folder plus the file name. The two null
                // arguments mean no parent revision and no progress listener.
                DropboxAPI.Entry response = mDBApi.putFile(folderName + "/"
                        + file.getName(), inputStream, file.length(), null,
                        null);
                Log.i("saveToDropbox", "The uploaded file's rev is: "
                        + response.rev);

            } catch (Exception e) {
                throw e;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }

        } else {
            // Opens the Dropbox login; its result is collected in saveDropboxToken on the next
            // onResume.
            mDBApi.getSession().startOAuth2Authentication(context);
        }
    }
    // **** END DROPBOX RELATED *****


    private void saveToFavorites(Record record, String name) {

		// Copies the file under a new name and inserts a new row of type 2, leaving the source
		// recording and its row unchanged.
		Log.i(TAG, "saveToFavorites. id: " + record.getId() + ", name:" + name);
		File fileToCopy = new File(record.getFileName());
		// The 5-character random prefix keeps repeated favourites of the same recording from
		// reusing one file name.
		String nameOfFile = Util.randomString(5) + "_" + fileToCopy.getName();

		String fileName = Util.getRecordingFileNameWithGivenName(context,
				2, nameOfFile);

		Record favRecord = new Record();
		favRecord.setDate(record.getDate());
		favRecord.setNameOfRecording(name);
		favRecord.setDuration(record.getDuration());
		favRecord.setDurationString(record.getDurationString());
		favRecord.setFileName(fileName);
		favRecord.setCreationDate(new Date());
		// Type 2 matches the type passed to getRecordingFileNameWithGivenName above, so the row
		// and its file location agree.
		favRecord.setType(2);

		File source = new File(record.getFileName());
		File destination = new File(favRecord.getFileName());

		try {
			// Creates an empty file first; copyFile then overwrites it, and the true argument
			// keeps the source's modification date.
			if (!destination.exists()) {
				destination.createNewFile();

			}
			// The row is inserted only after the copy succeeds; a copy failure jumps to the catch
			// and no row is written.
			FileUtils.copyFile(source, destination, true);
			int id = dataManager.insertRecording(favRecord);
			if (id > 0) {
				Log.i(TAG, "Favorites.created. id: " + id);
			}
	
			context.sendBroadcast(new Intent(FAVORITE_COPIED));
			Log.i(TAG,
					"favorite file exists?" + destination.exists() + ", size:"
							+ Util.size(destination.length()));
			Util.getAudioLength(favRecord.getFileName());

			Toast.makeText(context, "Saved to favorites", Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			Toast.makeText(context, "Failed to copy" , Toast.LENGTH_LONG)
					.show();
			Log.e(TAG, "Failed to save to favorites", e);
		}

	}

	/**
	 * Runs on a worker thread, because getCountryCode, getShortURL and the POST all block. The
	 * response handler decides success, and a non-200 status is thrown as an IOException to the
	 * caller.
	 */
	private void processUpload(boolean toWorld) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"https://www.audio-share.example/upload.php");
		File file = new File(record.getFileName());

		try {
			String countryCode = getCountryCode();
			record.setCountryCode(countryCode);
			String shortURL = getShortURL();
			record.setShortURL(shortURL);
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// Public uploads carry name, file name, country, short URL, date and duration as text
			// fields; the plain share upload sends only the file.
			if (toWorld) {
				entityBuilder.addPart("nameOfRecording", new StringBody(record.getNameOfRecording(), ContentType.DEFAULT_TEXT));
				entityBuilder.addPart("fileName", new StringBody(file.getName(), ContentType.DEFAULT_TEXT));
				entityBuilder.addPart("countryCode", new StringBody(record.getCountryCode(), ContentType.DEFAULT_TEXT));
				entityBuilder.addPart("shortURL", new StringBody(record.getShortURL(), ContentType.DEFAULT_TEXT));
				entityBuilder.addPart("date", new StringBody(Util.dateToString(record.getDate()), ContentType.DEFAULT_TEXT));
				entityBuilder.addPart("duration", new StringBody(record.getDurationString(), ContentType.DEFAULT_TEXT));
			}

			// The file part is named "afile" and typed audio/mp4, whatever the recording's
			// extension.
			entityBuilder.addPart("afile", new FileBody(file, ContentType.create("audio/mp4"), file.getName()));
			httppost.setEntity(entityBuilder.build());

			// Each handler decides what follows a 200 status: the plain upload opens a share
			// chooser, while the public upload only logs.
			if (toWorld) {
				httpclient.execute(httppost, new RecordingWorldUploadResponseHandler());
			} else {
				httpclient.execute(httppost, new RecordingUploadResponseHandler());
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to upload file " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Returns an empty string when there is no telephony service or the lookup throws, so callers
	 * never get null from this method.
	 */
	private String getCountryCode() {
		String countryCode = "";
		try {

			TelephonyManager telMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr != null) {
				// getSimCountryIso gives the SIM's ISO country code, normally two letters; the
				// share handler adds it as a hashtag only when its length is 2.
				countryCode = telMgr.getSimCountryIso();
				Log.i(TAG, "countryCode: " + countryCode);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get country code " + e.getMessage(), e);
		}

		return countryCode;

	}

	/**
	 * Returns the shortened link on HTTP 200 and the long media link on any other status or error;
	 * it returns null only when URL encoding fails.
	 */
	private String getShortURL() {
        File file = new File(record.getFileName());
        String originalURL = "http://media.audio-share.example/" + file.getName();
        String originalEncodedURL = null;
        String URL = null;

        try {
            // The long URL must be percent-encoded because it is passed as one query parameter
            // inside the shortener's URL.
            originalEncodedURL = URLEncoder.encode(originalURL, "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to get short URL ", e);
            return null;
        }

        try {
            URL = "https://api.bitly.com/v3/shorten?format=txt&login="
                    + "YOUR_BITLY_LOGIN" + "&apiKey="
                    + "YOUR_BITLY_API_KEY" + "&longUrl="
                    + originalEncodedURL;

            HttpGet request = new HttpGet(URL);

            HttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(request);
            String responseString = EntityUtils.toString(response.getEntity());

            Log.i(TAG, "responseString " + responseString);

            int status = response.getStatusLine().getStatusCode();
            // With format=txt the response body is the short link itself, so the whole body is
            // returned.
            if (status == HttpStatus.SC_OK) {
                return responseString;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get short URL ", e);
        }
        // Fall back to the long URL when shortening fails
        return originalURL;
    }

	/**
	 * Opens the system chooser with the text; the user picks the app that sends it.
	 */
	private void share(String content) {

		String shareIt = context.getResources().getString(R.string.share) + "...";
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(sendIntent, shareIt));

	}
	
	/**
	 * After a 200 status it builds the share text "<name> <link> #dreamtalkrecorder #dreamtalk
	 * #sleeptalk #recording #<cc>". For name "Night" and country "us", that is "Night <link>
	 * #dreamtalkrecorder #dreamtalk #sleeptalk #recording #us".
	 */
	private class RecordingUploadResponseHandler implements
			ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			Log.i("UPLOAD", EntityUtils.toString(response.getEntity()));

			// Any other status becomes an IOException, which AsyncHttpReq catches and reports as a
			// failure toast.
			if (response.getStatusLine().getStatusCode() == 200) {

				String messageToSend = "";

				String nameOfRecording = "";
				if (record.getNameOfRecording() != null) {
					nameOfRecording = record.getNameOfRecording() + " ";
					messageToSend = nameOfRecording;
				}
				String shortURL = null;
				if (record.getShortURL() != null) {
					shortURL = record.getShortURL();
					messageToSend = messageToSend + shortURL;
				} else {
					shortURL = "http://media.audio-share.example/"
							+ new File(record.getFileName()).getName();
					messageToSend = messageToSend + shortURL;
				}

				// The fixed hashtags always follow the link; the country tag is added only for a
				// two-letter code.
				messageToSend = messageToSend
						+ " #dreamtalkrecorder #dreamtalk #sleeptalk #recording";

				if (record.getCountryCode() != null) {
					if (record.getCountryCode().length() == 2) {
						messageToSend = messageToSend + " #"
								+ record.getCountryCode();
					}
				}
				share(messageToSend);
			} else {
				Log.e(TAG, "Failed to upload file");
				throw new IOException("Failed to upload file");
			}

			return null;
		}

	}

	/**
	 * Only checks the status: a 200 counts as success, and anything else throws, so AsyncHttpReq
	 * shows the failure toast.
	 */
	private class RecordingWorldUploadResponseHandler implements
			ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			if (response.getStatusLine().getStatusCode() == 200) {

				Log.i(TAG, "File uploaded");
			} else {
				Log.e(TAG, "Failed to upload file");
				throw new IOException("Failed to upload file");
			}

			return null;
		}

	}

	/**
	 * Opens the name dialog; the chosen name returns through onActivityResult with REQUEST_TEXT
	 * and is passed to the two-argument saveToFavorites.
	 */
	private void saveToFavorites() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		EnterTextFragment dialog = new EnterTextFragment();
		dialog.setTargetFragment(PlayFragment.this, REQUEST_TEXT);
		dialog.show(fm, DIALOG_TEXT);
	}

	/**
	 * Opens the same dialog with REQUEST_TEXT_WORLD, so the entered name leads to a public upload.
	 */
	private void uploadToWorld() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		EnterTextFragment dialog = new EnterTextFragment();
		dialog.setTargetFragment(PlayFragment.this, REQUEST_TEXT_WORLD);
		dialog.show(fm, DIALOG_TEXT);
	}

	/**
	 * Deletes the current recording, rebuilds the cursor, and keeps the same index when possible.
	 * With an empty history it closes the screen.
	 */
	private void deleteRecording() {

		stop();
		int historySize = history.getNumOfRecordings();
		int currentPosition = historyRecordings.getPosition();

		Log.i("deleteRecording()", "historySize=" + historySize
				+ ", currentPosition=" + currentPosition);
		if (dataManager.deleteRecording(record)) {

			// The history is saved again after the delete, then the cursor is reopened because the
			// old one still holds the deleted row.
			dataManager.insertOrUpdateRecordingHistory(history);
			historyRecordings.close();
			historyRecordings = dataManager
					.getHistoryRecordings(history.getId());

			int newHistorySize = dataManager.getHistoryRecordingCount(history.getId());

			// Zero recordings left means nothing to play, so the host activity is finished.
			if (newHistorySize == 0) {
				Log.i("deleteRecording()", "historySize=" + newHistorySize
						+ ", finishing this activity");
				getActivity().finish();
				return;
			}

			int newCurrentPosition = currentPosition;

			// Deleting the last row shifts the index back one: 3 recordings at position 2 leave 2,
			// and 2 + 1 > 2 gives position 1. Deleting position 0 of 3 keeps 0, which now holds
			// the former second recording.
			if (currentPosition + 1 > newHistorySize) { // deleted last. move
														// current position to
														// one less
				newCurrentPosition = currentPosition - 1;
				if (newCurrentPosition < 0) {
					newCurrentPosition = 0;
				}

			}
			Log.i("deleteRecording()", "historySize=" + newHistorySize
					+ ", newPosition=" + newCurrentPosition);

			durationSeekBar.setProgress(0);
			historyRecordings.moveToPosition(newCurrentPosition);
			record = historyRecordings.getRecord();

			Log.i("deleteRecording()", "newRecord=" + record + ", newPosition="
					+ newCurrentPosition);

			seekUpdation();
			seekHandler.post(updateLabels);
			Toast.makeText(getActivity(), "Recording deleted!", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getActivity(), "Failed to delete recording!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The order of these labels fixes the indices 0 to 4 handled by the switch in
	 * createActionsDialog.
	 */
	final CharSequence[] items = { "Save to Favourites", "Share...",
			"Save to Dropbox", "Combine recording files into one", "Delete" };

	private Dialog createActionsDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedItem) {

				switch (selectedItem) {
				case 0: // save to favorites
					saveToFavorites();

					break;
				case 1: // share
                    new AsyncHttpReq().execute("UPLOAD");
					break;

                case 2: // save to dropbox
					new AsyncHttpReq().execute("DROPBOX");
					break;

				case 3: // Merge
                    // A history with a single recording has nothing to merge.
                    if (historyRecordings.getCount() == 1) {
                        Toast.makeText(getActivity(),
                                "Already single file", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Only the current record's extension is checked; the merge reads MP4
                    // containers, which a 3GP recording is not taken to be here.
                    if (record.getFileName().endsWith(".3gp")) {
                        Toast.makeText(getActivity(),
                                "Sorry, merging of recording file type (3GP) is not supported.", Toast.LENGTH_LONG).show();
                    } else {
                        new AsyncCombineFiles().execute();
                    }
                    break;
				case 4: // Delete
					deleteRecording();
                    break;
				}

			}
		});

		return builder.create();
	}

	/**
	 * params[0] selects the action: "WORLD" is a public upload, "DROPBOX" is a Dropbox backup, and
	 * any other value, such as "UPLOAD", is the plain share upload.
	 */
	public class AsyncHttpReq extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog;
		boolean fileUploaded = false;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setTitle("Processing ...");
			dialog.show();
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		}

		@Override
		protected Void doInBackground(String... params) {
            // Every caller in this class passes exactly one string, which is read as params[0].
            String type = params[0];
			try {
                if ("WORLD".equals(type)) {
                    processUpload(true);
                } else if ("DROPBOX".equals(type)) {
                    saveToDropbox();
                } else {
                    processUpload(false);
                }
                // The flag is set only when no exception escapes the chosen action. processUpload
                // logs its own exceptions and passes them on.
                fileUploaded = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			dialog.dismiss();

			// Runs on the main thread after doInBackground, so the dialog and toasts are touched
			// from the UI thread.
			if (fileUploaded) {
				Toast.makeText(context, "File uploaded successfully.", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(context,
						"Failed to process file. Please try later", Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Runs on the AsyncCombineFiles worker thread. It concatenates the audio tracks of all
     * recordings into a new file, keeps only the first row and points it at that file, then
     * deletes the first recording's original file.
     */
    private void combineRecordings() throws IOException, Exception {

        Log.i(TAG, "combineRecordings...");

        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel = null;
        try {
            historyRecordings.moveToFirst();
            int recordingCount = historyRecordings.getCount();
            String[] fileNames = new String[recordingCount];

            String firstFileName = null;
            // Collects every file name in cursor order, which becomes the playback order of the
            // merged file.
            for (int i = 0; i < historyRecordings.getCount(); i++) {

                Record historyRecord = historyRecordings.getRecord();

                if (historyRecord != null) {
                    Log.d(TAG, "record: " + historyRecord.getFileName());
                    fileNames[i] = historyRecord.getFileName();
                    if (firstFileName == null) {
                        firstFileName = historyRecord.getFileName();
                    }

                    historyRecordings.moveToNext();
                }
            }
            Log.d(TAG, "record: " + firstFileName);
            // Splits at dots to insert a random suffix before the extension: "/rec/night_1.m4a"
            // becomes "/rec/night_1xyz.m4a" for the random string "xyz".
            String[] substrings = firstFileName.split("\\.");
            Log.i(TAG, "record: " + firstFileName + ", " + substrings.toString());
            String newName = substrings[0] + Util.randomString(3) + "."
                    + substrings[1];
            Log.i(TAG, "record: " + firstFileName + ", " + substrings + ","
                    + newName);

            randomAccessFile = new RandomAccessFile(newName, "rw");
            fileChannel = randomAccessFile.getChannel();

            historyRecordings.moveToFirst();
            List<Movie> movies = new ArrayList<Movie>();
            for (int i = 0; i < recordingCount; i++) {
                Movie m = MovieCreator.build(fileNames[i]);
                movies.add(m);
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            // Only tracks whose handler is "soun", the MP4 sound handler type, are kept; other
            // track types in the files are dropped.
            for (Movie m : movies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            if (audioTracks.size() > 0) {
                // AppendTrack joins the tracks one after another in list order, giving one
                // continuous audio track.
                result.addTrack(new AppendTrack(
                        audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks
                        .toArray(new Track[videoTracks.size()])));
            }

            // Writes the complete MP4 container through the channel of the new file.
            new DefaultMp4Builder().build(result).writeContainer(fileChannel);

            if (fileChannel != null) {
                fileChannel.close();
            }

            Log.i(TAG, "Combining files into  " + newName);

            // Delete all recordings except the first one
            for (int i = 0; i < historyRecordings.getCount(); i++) {
                // The cursor was rewound at 1156, so index 0 is the first recording, whose row is
                // kept and updated below.
                Record historyRecord = historyRecordings.getRecord();

                if (historyRecord != null && i != 0) {
                    dataManager.deleteRecording(historyRecord);
                }

                historyRecordings.moveToNext();
            }

            // Update the history with the new file
            int newHistorySize = dataManager.getHistoryRecordingCount(history.getId());
            // The count is read back from the database, so it reflects the rows deleted above.
            history.setNumOfRecordings(newHistorySize);
            dataManager.insertOrUpdateRecordingHistory(history);
            historyRecordings.moveToFirst();

            Record firstRecord = historyRecordings.getRecord();
            // The kept row now points at the merged file; its original file is still on disk until
            // the delete below.
            firstRecord.setFileName(newName);
            dataManager.updateRecording(firstRecord);

            if (historyRecordings != null) {
                historyRecordings.close();
            }
            // The cursor is reopened because rows were deleted under the old one.
            historyRecordings = dataManager.getHistoryRecordings(history.getId());
            historyRecordings.moveToFirst();

            Log.i(TAG, "record after combination 1:  " + firstRecord);
            // Recomputes the merged file's duration and stores it on the first row.
            updateCombinedRecordingFile();

            historyRecordings.moveToFirst();
            this.record = historyRecordings.getRecord();
            // The first recording's original file is deleted only after the database row already
            // refers to the combined file.
            Log.i(TAG, "First file deleted:  " + firstFileName + ": "
                    + Util.deleteFile(firstFileName));

        } catch (Exception e) {
            Log.e(TAG, "Error combining files ", e);
            throw e;
        } finally {
            if (fileChannel != null) {
                fileChannel.close();
            }

            // update the UI with the first recording
            historyRecordings.moveToFirst();
            this.record = historyRecordings.getRecord();

            Log.i(TAG, "record after combination finally:  " + this.record);
            // This method runs on a worker thread, so the label refresh is posted to the UI
            // thread; it runs on failure too, because it is in the finally block.
            getActivity().runOnUiThread(updateLabels);

        }

    }

    /**
     * Measures the file of the first row, stores its duration in seconds and as "hh:mm:ss", then
     * reopens the cursor and refreshes the history count.
     */
    private void updateCombinedRecordingFile() {
        historyRecordings.moveToFirst();

        final Record record = historyRecordings.getRecord();


        if (record == null) {
            return;
        }

        long duration = Util.getAudioLength(record.getFileName());
        // Util.getAudioLength returns milliseconds here; dividing by 1000 gives whole seconds,
        // truncated.
        duration = duration / 1000;
        int second = (int) (duration % 60);
        int minute = (int) (duration / 60 % 60);
        int hour = (int) (duration / 3600);

        // Pads each part to two digits: 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, or
        // "01:02:05".
        String hourString = hour < 10 ? "0" + hour : "" + hour;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;
        String secondString = second < 10 ? "0" + second : "" + second;

        String durationString = hourString + ":" + minuteString + ":"
                + secondString;
        record.setDurationString(durationString);
        record.setDuration((int) duration);
        dataManager.updateRecording(record);

        // The caller's cursor is closed and replaced, so combineRecordings must use the
        // historyRecordings field afterwards, not a saved reference.
        if (historyRecordings != null) {
            historyRecordings.close();
        }

        int newHistorySize = dataManager.getHistoryRecordingCount(history.getId());
        history.setNumOfRecordings(newHistorySize);
        dataManager.insertOrUpdateRecordingHistory(history);
        historyRecordings = dataManager.getHistoryRecordings(history.getId());
        historyRecordings.moveToFirst();

    }

    /**
     * Runs combineRecordings on a worker thread with a progress dialog, then reports the result by
     * toast.
     */
    public class AsyncCombineFiles extends AsyncTask<String, Void, Void> {

        ProgressDialog dialog;
        boolean fileCombined = false;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setTitle("Combining files ...");
            dialog.show();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                combineRecordings();
                // Set only when combineRecordings returns normally; any exception leaves it false
                // and shows the failure toast.
                fileCombined = true;
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage(), ioe);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            dialog.dismiss();

            if (fileCombined) {
                Toast.makeText(context, "Files combined successfully.", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(context,
                        "Failed to combine files. Please try later", Toast.LENGTH_LONG).show();
            }
        }
    }
}
