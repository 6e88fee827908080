/*
 * Shows a playback screen for a bound MusicService and keeps it in step with the service.
 * getPassedExtras either takes the file paths passed in, kept only if they have an audio suffix,
 * or marks a reopen from the notification. startPlaying then starts and binds the service, asks
 * whether to append to a running one, or only binds. mConnection hands over the binder and, from
 * the notification path, the service's own song list. A background thread polls the service every
 * 100 ms and posts view updates through mHandler. The per-row tracking lists, CURRENT_PLAYED and
 * STOPPED are shared by the click handlers, the poll and onPause.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicActivity extends Activity implements OnClickListener,
		OnSeekBarChangeListener {

	/**
	 * Built in getPassedExtras and reused by startPlayingAnew, startPlaying and onResume to start
	 * and bind the same service.
	 */
	Intent serviceIntent;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is only filled while a
	 * connection is up.
	 */
	private MusicService musicServiceBinder;
	Boolean isBound = false;
	/**
	 * Last duration written to durationTime, so the text is rewritten only when the duration
	 * changes.
	 */
	int finalTotalTime;
	TextView currentTime, durationTime, listTitle, fileName,songDetails;
	RelativeLayout listView, listViewLess;
	LinearLayout listMainView;
	SeekBar timeSeekBar;
	ImageButton prev, playPause, next, stop;
	ImageView albumArt;
	/**
	 * Raw paths from the "files_to_play" extra, before checkTheFiles filters them.
	 */
	List<String> filesToPlay;
	/**
	 * Paths shown as rows: the filtered extras at first, then replaced by the service's list after
	 * an append or a reopen from the notification.
	 */
	List<String> confirmedFiles;
	Thread progressThread;
	/**
	 * Set once appendMusic has sent the list, so a later reconnect through onResume does not
	 * append the same songs again.
	 */
	boolean isAppended = false;
	/**
	 * Parallel to songPlayImageBtn and songPauseImageBtn: entry i of all three belongs to the row
	 * tagged i.
	 */
	ArrayList<View> songListRowView = new ArrayList<View>();
	ArrayList<View> songPlayImageBtn = new ArrayList<View>();
	ArrayList<View> songPauseImageBtn = new ArrayList<View>();
	Runnable updateTask;
	/**
	 * True after a stop; onPause then skips showing the notification.
	 */
	private boolean STOPPED = false;
	/**
	 * Index of the row whose play and pause icons mirror the service's current song.
	 */
	private int CURRENT_PLAYED = 0;
	boolean isFromNotification = false;
	/**
	 * Set only by the dialog's Append button, which is what lets appendMusic act.
	 */
	boolean ADDSONGLIST = false;
	Handler mHandler = new Handler();
	/**
	 * Loop flag for progressThread, cleared by stopProgress.
	 */
	boolean isRunning = false;
	/**
	 * Song id whose details are on screen; -1 makes the first poll fill them in.
	 */
	int finalSongId = -1;

	private ServiceConnection mConnection = new ServiceConnection() {

		// From the notification the rows are rebuilt from the service's list. Otherwise a pending
		// append is sent and polling starts.
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			musicServiceBinder = ((MusicService.MyBinder) service).getService();
			isBound = true;
			Log.d("BIND STAT", "bound");
			if (isFromNotification) {
				if (musicServiceBinder != null) {
					musicServiceBinder.clearNotification();
					confirmedFiles = musicServiceBinder.getSongsList();
					fillInTheSongListView((ArrayList<String>) confirmedFiles);
				} else {
					Log.d("SERVICE FILES", "Music Service Binder is null");
				}
			} else {
				// appendMusic does nothing until Append has been chosen. If the dialog is still
				// open, the button's handler performs the append later.
				if (!isAppended ) {
					appendMusic();
				}
				updateProgressBar();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			musicServiceBinder = null;
			isBound = false;
			Log.d("BIND STAT", "unbound");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before the views are set up, because initializeTheViews builds rows from
		// confirmedFiles.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_activity);
		confirmedFiles = new ArrayList<String>();
		getPassedExtras();
		// With nothing to play the screen has been finished, and nothing is started.
		if (isFinishing())
			return;
		initializeTheViews();
		startPlaying();
	}

	/**
	 * The filtered paths are sent to the service, and the service's combined list is read back.
	 * This keeps the row indexes equal to the indexes the service reports as songId.
	 */
	protected void appendMusic() {
		if (musicServiceBinder != null && ADDSONGLIST) {
			musicServiceBinder.appendSongList((ArrayList<String>) confirmedFiles);
			musicServiceBinder.clearNotification();
			confirmedFiles = musicServiceBinder.getSongsList();
			fillInTheSongListView((ArrayList<String>) confirmedFiles);
			isAppended = true;
		}
	}

	private void initializeTheViews() {
		currentTime = (TextView) findViewById(R.id.current_time);
		durationTime = (TextView) findViewById(R.id.duration_time);
		listTitle = (TextView) findViewById(R.id.list_title);
		fileName = (TextView) findViewById(R.id.file_name);
	    songDetails = (TextView) findViewById(R.id.song_details);
		albumArt = (ImageView) findViewById(R.id.album_art);
		timeSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// The bar runs from 0 to 200 rather than in milliseconds; progressToTimer converts back
		// using the same 200.
		timeSeekBar.setMax(200);
		timeSeekBar.setOnSeekBarChangeListener(this);
		prev = (ImageButton) findViewById(R.id.prev_btn);
		playPause = (ImageButton) findViewById(R.id.play_pause_btn);
		next = (ImageButton) findViewById(R.id.next_btn);
		stop = (ImageButton) findViewById(R.id.stop_btn);
		listViewLess = (RelativeLayout) findViewById(R.id.song_list_view_less);
		listView = (RelativeLayout) findViewById(R.id.song_list_view);
		listMainView = (LinearLayout) findViewById(R.id.list_main_view);
		// On the notification path confirmedFiles is still empty here, so no rows appear until the
		// connection fills them.
		fillInTheSongListView((ArrayList<String>) confirmedFiles);
		// Playback starts with the screen, so the main button shows pause first.
		playPause.setImageResource(R.drawable.ic_action_pause);
		listViewLess.setOnClickListener(this);
		listTitle.setOnClickListener(this);
		prev.setOnClickListener(this);
		playPause.setOnClickListener(this);
		next.setOnClickListener(this);
		stop.setOnClickListener(this);
	}

	/**
	 * Rebuilds every row from list. A null list stops playback and marks the screen stopped
	 * instead.
	 */
	private void fillInTheSongListView(ArrayList<String> list) {
		LayoutInflater factory = getLayoutInflater();
		// Each fill starts the tracking lists afresh, so a row's tag is its position: the song's
		// index in the service's list and in the tracking lists alike.
		songListRowView.clear();
		songPlayImageBtn.clear();
		songPauseImageBtn.clear();
		listMainView.removeAllViews();
		if(list!=null){
		for (int i = 0; i < list.size(); i++) {
			View musicListRow = factory.inflate(R.layout.music_list_row, null);
			TextView songName = (TextView) musicListRow
					.findViewById(R.id.song_name);
			ImageButton playBtn = (ImageButton) musicListRow
					.findViewById(R.id.play_btn);
			ImageButton pauseBtn = (ImageButton) musicListRow
					.findViewById(R.id.pause_btn);
			// The name after the last "/": "/music/a/b.mp3" gives "b.mp3". With no slash,
			// lastIndexOf gives -1, so the whole path is shown.
			songName.setText(list.get(i).substring(
					list.get(i).lastIndexOf("/") + 1, list.get(i).length()));
			musicListRow.setTag(i);
			musicListRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					// A tap on the current row toggles it. A true result from pausePlayMusic is
					// treated as paused: the play icon is shown and polling stops.
					if (i == CURRENT_PLAYED) {
						boolean isPlay = musicServiceBinder.pausePlayMusic();
						if (isPlay) {
							playPause
									.setImageResource(R.drawable.ic_action_play);
							stopProgress();
						} else {
							playPause
									.setImageResource(R.drawable.ic_action_pause);
						}
					} else {
						// Any other row asks the service to jump to that index.
						musicServiceBinder.jumpTo(i);
						playPause.setImageResource(R.drawable.ic_action_pause);
					}
					// Playing after a pause or stop, which ended the progress polling.
					if (progressThread == null && musicServiceBinder.getIsPlaying()) {
						updateProgressBar();
						STOPPED = false;
					}
					setThePlayPause(i);
				}
			});
			songListRowView.add(musicListRow);
			songPlayImageBtn.add(playBtn);
			songPauseImageBtn.add(pauseBtn);

			listMainView.addView(musicListRow);
		}
		}
		else{
			// The service has no list, so playback is stopped and STOPPED is set, which keeps
			// onPause from showing a notification.
			stopProgress();
			musicServiceBinder.stopMusic();
			STOPPED = true;
		}
	}

	/**
	 * Moves or refreshes the row icons. For the current row, both icons hidden (as after a stop)
	 * brings back the pause icon; otherwise the icons follow getIsPlaying. For another row, e.g.
	 * CURRENT_PLAYED 0 and i 2, row 0's icons are hidden, row 2's pause icon shows, and
	 * CURRENT_PLAYED becomes 2.
	 */
	protected void setThePlayPause(int i) {
		if (i == CURRENT_PLAYED) {
			ImageButton playImgBtn = (ImageButton) songPlayImageBtn
					.get(CURRENT_PLAYED);
			ImageButton pauseImgBtn = (ImageButton) songPauseImageBtn
					.get(CURRENT_PLAYED);
			if (pauseImgBtn.getVisibility() == View.GONE
					&& playImgBtn.getVisibility() == View.GONE) {
				pauseImgBtn.setVisibility(View.VISIBLE);
			} else {
				if (musicServiceBinder.getIsPlaying()) {
					playImgBtn.setVisibility(View.GONE);
					pauseImgBtn.setVisibility(View.VISIBLE);
					STOPPED = false;
				} else {
					playImgBtn.setVisibility(View.VISIBLE);
					pauseImgBtn.setVisibility(View.GONE);
				}
			}
		} else {
			ImageButton imgBtn = (ImageButton) songPlayImageBtn
					.get(CURRENT_PLAYED);
			ImageButton pauseImgBtn = (ImageButton) songPauseImageBtn
					.get(CURRENT_PLAYED);
			imgBtn.setVisibility(View.GONE);
			pauseImgBtn.setVisibility(View.GONE);
			ImageButton newImgBtn = (ImageButton) songPauseImageBtn
					.get(i);
			newImgBtn.setVisibility(View.VISIBLE);
			CURRENT_PLAYED = i;
		}
	}

	@Override
	public void onClick(View v) {
		// The collapsed strip expands the list and the list title collapses it again; only
		// visibility changes.
		if (v == listViewLess) {
			listView.setVisibility(View.VISIBLE);
			listViewLess.setVisibility(View.GONE);
		} else if (v == listTitle) {
			listView.setVisibility(View.GONE);
			listViewLess.setVisibility(View.VISIBLE);
		} else if (v == prev) {
			// The rows and details follow once the poll sees a new songId.
			musicServiceBinder.prevMusic();
		} else if (v == playPause) {
			boolean isPlay = musicServiceBinder.pausePlayMusic();
			if (isPlay) {
				playPause.setImageResource(R.drawable.ic_action_play);
				stopProgress();
			} else {
				playPause.setImageResource(R.drawable.ic_action_pause);
				updateProgressBar();
				STOPPED = false;
			}
			// Brings the current row's icons in line with the state just toggled.
			setThePlayPause(CURRENT_PLAYED);
		} else if (v == next) {
			musicServiceBinder.nextMusic();
		} else if (v == stop) {
			// Both icons of the current row are hidden, which setThePlayPause later reads as the
			// stopped state.
			playPause.setImageResource(R.drawable.ic_action_play);
			ImageButton imgBtn = (ImageButton) songPlayImageBtn
					.get(CURRENT_PLAYED);
			ImageButton pauseImgBtn = (ImageButton) songPauseImageBtn
					.get(CURRENT_PLAYED);
			imgBtn.setVisibility(View.GONE);
			pauseImgBtn.setVisibility(View.GONE);
			stopProgress();
			musicServiceBinder.stopMusic();
			STOPPED = true;
		}
		// Stepping to a song after a stop plays it, so the screen shows playing again.
		if ((v == prev || v == next) && progressThread == null && musicServiceBinder.getIsPlaying()) {
			playPause.setImageResource(R.drawable.ic_action_pause);
			updateProgressBar();
			STOPPED = false;
		}
	}

	// Method to check if the service is running or not
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Compares class names with every running service the system reports.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	// method to get the passed parameters from the intent
	private void getPassedExtras() {
		// The mere presence of a "notification" extra selects the reopen path; its value is not
		// read.
		serviceIntent = new Intent(this, MusicService.class);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			if(intent.getExtras().get("notification")!=null){
				isFromNotification = true;
			}else{
				isFromNotification = false;
				filesToPlay = (ArrayList<String>) intent.getExtras().get(
						"files_to_play");
				checkTheFiles();
			}
		}
		// No extras, or no music among the files passed.
		if (!isFromNotification && confirmedFiles.isEmpty()) {
			Toast.makeText(this, "Invalid state of operation", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	// method to check the list of files to ensure that they are all music files
	private void checkTheFiles() {
		// Keeps paths ending in one of the listed suffixes, case-sensitive, so ".MP3" is dropped.
		// Order is kept and repeats are added once: [a.mp3, b.txt, a.mp3] gives [a.mp3].
		for (int i = 0; i < filesToPlay.size(); i++) {
			String musicFilePath = filesToPlay.get(i);
			if (musicFilePath.endsWith(".mp3")
					|| musicFilePath.endsWith(".ogg")
					|| musicFilePath.endsWith(".wav")
					|| musicFilePath.endsWith(".aac")
					|| musicFilePath.endsWith(".m4a")
					|| musicFilePath.endsWith(".wma")
					|| musicFilePath.endsWith(".mid")) {
				if (!confirmedFiles.contains(musicFilePath)) {
					confirmedFiles.add(musicFilePath);
				}
			}
		}
	}
	// this method is called to start play the music or append to the current one
	private void startPlaying() {
		// The notification path only binds. A running service gets the Append/Afresh dialog.
		// Otherwise a new service is started with the list.
		if (isFromNotification) {
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		} else if (isMyServiceRunning(MusicService.class)) {
			showAppendDialog();
		} else {
			startPlayingAnew();
		}
		// The thread only calls the service once isBound is true, so it can start before the
		// connection exists.
		updateProgressBar();
		STOPPED = false;
	}

	// if the music service was not running before
	private void startPlayingAnew() {
		// The list travels as the "songLists" extra. startService keeps the service alive beyond
		// this binding, and bindService supplies the binder.
		serviceIntent.putExtra("songLists",
				(ArrayList<String>) confirmedFiles);
		startService(serviceIntent);
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	// append to the music service list if is running
	private void showAppendDialog() {
		// Built by hand with two buttons. setCancelable(false) means the user must pick one of
		// them.
		final Dialog buttonDialog = new Dialog(this);
		buttonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		buttonDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		buttonDialog.setContentView(R.layout.custom_dialog_view);
		TextView detailsView = (TextView) buttonDialog
				.findViewById(R.id.details_view);
		detailsView.setText(getString(R.string.append_details));
		LinearLayout buttonArea = (LinearLayout) buttonDialog
				.findViewById(R.id.buttons_area);
		Button appendBtn = new Button(this);
		Button afreshBtn = new Button(this);
		appendBtn.setBackgroundResource(R.drawable.dialog_btn_selector);
		afreshBtn.setBackgroundResource(R.drawable.dialog_btn_selector);
		appendBtn.setText(getString(R.string.append));
		afreshBtn.setText(getString(R.string.afresh));
		appendBtn.setTextColor(Color.rgb(0, 86, 18));
		afreshBtn.setTextColor(Color.rgb(0, 86, 18));
		appendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the service is already bound, the append happens now; otherwise
				// onServiceConnected performs it.
				ADDSONGLIST = true;
				buttonDialog.cancel();
				appendMusic();
			}
		});
		afreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 ADDSONGLIST = false;
				buttonDialog.cancel();
				// Sends the new list the same way as when no service was running.
				startPlayingAnew();
			}
		});
		buttonArea.addView(appendBtn);
		buttonArea.addView(afreshBtn);
		buttonDialog.show();
		buttonDialog.setCancelable(false);
	}
	// set seekbar progress
	private void updateProgressBar() {
		// Each call starts a new polling thread and stores it in progressThread, which
		// stopProgress uses to end it.
		isRunning = true;
		progressThread = new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; view work is posted to mHandler. The loop ends when
				// stopProgress clears isRunning or its interrupt hits the sleep.
				while (isRunning) {
					if (isBound) {
						updateSeekBar();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		progressThread.start();
	}

	protected void updateSeekBar() {
		// The read and the view updates run on the thread of mHandler, which was created with the
		// activity; the polling thread only posts.
		updateTask =  new Runnable() {
			public void run() {
				HashMap<String, Integer> timeMap = musicServiceBinder
						.getTimeMap();
				if(timeMap!=null){
				//get data from the music service
				int progress = timeMap.get("progress");
				int current = timeMap.get("currentTime");
				int totalTime = timeMap.get("totalTime");
				int songId = timeMap.get("songId");
				
				//set the values on the respective views
				timeSeekBar.setProgress(progress);
				currentTime.setText(changeMillisToTimeStr(current));
				// Details, duration and art are refreshed only when the song changes, not on every
				// 100 ms tick, and only once the rows show the service's list: while the
				// Append/Afresh dialog waits, they show the new list instead.
				if(finalSongId != songId && songId < songListRowView.size()){
					setThePlayPause(songId);
					if (finalTotalTime != totalTime) {
						durationTime.setText(changeMillisToTimeStr(totalTime));
						finalTotalTime = totalTime;
					}
					HashMap<String, String> songDetailsMap = musicServiceBinder
						.getSongDetails();
					Bitmap albumArtBitmap = musicServiceBinder.getMusicAlbumArt();
					fileName.setText(songDetailsMap.get("fileName"));
					songDetails.setText("Artist: "+songDetailsMap.get("songArtist")+"\nName: "+songDetailsMap.get("songName")+"\nAlbum: "+songDetailsMap.get("songAlbumName"));
					if (albumArtBitmap != null) {
						albumArt.setImageBitmap(albumArtBitmap);
					} else {
						albumArt.setImageResource(R.drawable.default_albumart);
					}
					finalSongId = songId;
				}
				}
			}
		};
		// A Handler is created if the field was nulled, so the post always has a target.
		if (mHandler != null) {
			mHandler.post(updateTask);
	} else {
		mHandler = new Handler();
		mHandler.post(updateTask);
	}

	}

	private void stopProgress() {
		// Guarded by isRunning, so a second call does nothing. The interrupt wakes the thread from
		// its sleep at once.
		if (isRunning) {
			//stop the thread
			isRunning = false;
			progressThread.interrupt();
			progressThread = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopProgress();
		if (!STOPPED) {
			if (musicServiceBinder != null) {
				musicServiceBinder.showNotification();
			}
		}
		unbindService(mConnection);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding here makes the connection callback run on each resume, including right after
		// onCreate.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Splits milliseconds into two-digit parts, adding hours only when nonzero. 3,725,000 gives
	 * 3725 s, shown as "01:02:05"; 65,000 gives "01:05". Hours are taken modulo 60.
	 */
	public String changeMillisToTimeStr(int millis) {
		int totalSeconds = millis / 1000;
		String strSec, timeStr, strMin, strHrs;
		int seconds = totalSeconds % 60;
		if (seconds < 10) {
			strSec = "0" + seconds;
		} else {
			strSec = seconds + "";
		}
		int minutes = (totalSeconds / 60) % 60;
		if (minutes < 10) {
			strMin = "0" + minutes;
		} else {
			strMin = minutes + "";
		}
		int hour = (totalSeconds / (60 * 60)) % 60;
		if (hour < 10) {
			strHrs = "0" + hour;
		} else {
			strHrs = hour + "";
		}
		if (hour > 0) {
			timeStr = strHrs + ":" + strMin + ":" + strSec;
		} else {
			timeStr = strMin + ":" + strSec;
		}
		return timeStr;
	}

	private int progressToTimer(int progress, int totalDuration) {
		// Scales the bar position to the song length: progress 50 with 240,000 ms gives 50/200 ×
		// 240,000 = 60,000 ms.
		double currentDuration = (double) progress / 200 * totalDuration;
		Log.d("SEEK", progress + "");
		return (int) currentDuration;
	}

	/**
	 * Dragging changes nothing in the service; the seek happens on release.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// stop the progress update
		stopProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the released bar position to milliseconds, seeks the service there, then
		// restarts the polling that onStartTrackingTouch stopped.
		HashMap<String, Integer> timeMap = musicServiceBinder.getTimeMap();
		// After stop nothing is loaded, so there is nothing to seek in.
		if (timeMap == null)
			return;
		int totalDuration = timeMap.get("totalTime");
		int currentPosition = progressToTimer(seekBar.getProgress(),
				totalDuration);
		musicServiceBinder.seekSongTo(currentPosition);
		updateProgressBar();
	}
}
