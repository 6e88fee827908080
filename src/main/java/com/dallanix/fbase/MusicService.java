/*
 * Plays a queue of audio file paths in a bound background service and mirrors the current track in
 * a status-bar notification. onStartCommand takes the path list from the "songLists" extra and
 * builds a PlayTheMusic, which drives the shared mediaPlayer field through playMusic and advances
 * the queue from onCompletion. Bound clients reach the service through MyBinder and call its
 * public methods to pause, skip, seek, jump, append songs and poll progress or tags. stopMusic
 * releases the player and sets it to null, and the other methods read null as nothing loaded.
 */
package com.dallanix.fbase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MusicService extends Service {

	/**
	 * Shared by the service and PlayTheMusic; PlayTheMusic creates it, while stopMusic and
	 * onDestroy release it and set it to null.
	 */
	MediaPlayer mediaPlayer;
	PlayTheMusic musicPlay;
	private final IBinder binder = new MyBinder();
	
	
	MediaMetadataRetriever metaRetriver;
	byte[] art;
	String musicFile;
	Bitmap songImage;
	String songName = "[unknown]";
	String songArtist = "[unknown]";
	String songAlbumName = "[unknown]";
	
	/**
	 * Read only in onCompletion; repeat is checked before shuffle, so with both set the current
	 * song replays.
	 */
	private boolean isRepeat = false, isShuffle = false;
	
	/**
	 * The same list object that PlayTheMusic holds as fileNames, so songs appended there also show
	 * up in getSongsList.
	 */
	ArrayList<String> filesToPlay = null;
	/**
	 * Index of the song last passed to playMusic, reported by getTimeMap.
	 */
	int songId = 0;
	
	// Notification Variables
	Notification note;
	NotificationManager mgr;
	/**
	 * Set by showNotification; clearNotification cancels only when it is true, because mgr is
	 * assigned only there.
	 */
	boolean NOTESHOWN = false;
	
	@Override
	public IBinder onBind(Intent arg) {
		// Clients get the binder whose getService returns this instance, so they call its methods
		// directly.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null && intent.getExtras() != null){
			
			filesToPlay = (ArrayList<String>) intent.getExtras().get("songLists");
			Log.d("Songs", filesToPlay.toString());
			
			// A loaded player, playing or paused, is stopped and released here, before the new
			// queue creates its own MediaPlayer.
			if(mediaPlayer != null){
				stopMusic();
			}
			
			musicPlay = new PlayTheMusic(filesToPlay);
			
		}else {
			// Without extras there is no queue to play, so the service stops itself.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		//Notification Stop
		clearNotification();
	}
	
	/**
	 * Holds the queue and the current index, and listens for the end of each song to choose the
	 * next one.
	 */
	public class PlayTheMusic implements MediaPlayer.OnCompletionListener{

		List<String> fileNames;
		int currentSongIndex = 0;
		
		public PlayTheMusic(ArrayList<String> fileNames) {
			this.fileNames = fileNames;
			// Assigns the outer mediaPlayer field and starts the first song at once.
			mediaPlayer = new MediaPlayer();
			playMusic(currentSongIndex);
		}
		
		// To add the new songs
		public void appendFileNames(ArrayList<String> songLists){			
			// A path already in the queue is skipped; because each added path joins fileNames, a
			// path repeated within songLists is added only once.
			for(int k=0; k<songLists.size(); k++){
				if(!fileNames.contains(songLists.get(k)))
					fileNames.add(songLists.get(k));
			}
		}
		
		public void stopMusic(){
			clearNotification();
		}
		
		public String cleanFileName(String fileName){
			String ret;
			ret = fileName.replaceAll(":", "\\/:");			
			return ret;
		}
		
		/**
		 * n must be within 0..size-1, or get throws. songId is kept equal to the index being
		 * played so getTimeMap can report it. After stopMusic a new player is made.
		 */
		private void playMusic(int n){
			String fileName = fileNames.get(n);
			songId = n;
			currentSongIndex = n;
			musicFile = fileName;
			Log.d("FILENAME", fileName);
			try {
				if(mediaPlayer == null)
					mediaPlayer = new MediaPlayer();
				// reset returns a player that already holds a source to the idle state, which
				// setDataSource requires.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(cleanFileName(fileName));
				// prepare blocks until the file is ready; any failure here is only printed, so
				// playback doesn't start while songId and musicFile already point at n.
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				// Registered on every play, since the player may be a new one made after
				// stopMusic.
				mediaPlayer.setOnCompletionListener(this);
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Wraps around the ends: with three songs, next from index 2 goes to 0 and previous from
		 * index 0 goes to 2.
		 */
		public void prevNext(boolean isNext){
			if(isNext){
				if(currentSongIndex < fileNames.size()-1){
					currentSongIndex++;
				}else {
					currentSongIndex = 0;
				}
			}else {
				if(currentSongIndex > 0){
					currentSongIndex--;
				}else {
					currentSongIndex = fileNames.size() - 1;
				}
			}
			playMusic(currentSongIndex);
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			
			Log.d("COMPLETED", "Song done");

			// Repeat replays the same index, shuffle picks a random one, and otherwise the queue
			// advances.
			if(isRepeat){
				playMusic(currentSongIndex);
			} else if(isShuffle){
				// generate random number
				Random rand = new Random();
				// Any index from 0 to size-1, so the same song can be picked again.
				currentSongIndex = rand.nextInt(fileNames.size());
				playMusic(currentSongIndex);
				showNotification();
			} else {
				// After the last song the service stops itself and songName is set to "UNKNOWN",
				// yet the notification is still refreshed for the last file.
				if(currentSongIndex < (fileNames.size() - 1)){
					currentSongIndex++;
					playMusic(currentSongIndex);
				}else {
					stopSelf();
					songName = "UNKNOWN";
				}
				showNotification();
			}
		}
		
	}
	
	/**
	 * Returns the state before toggling: true means it was playing and is now paused, false means
	 * it was started. With no player, the whole list restarts from index 0.
	 */
	public boolean pausePlayMusic(){
		boolean isPlaying = false;
		
		if(mediaPlayer != null){
			isPlaying = mediaPlayer.isPlaying();
			if(isPlaying){
				mediaPlayer.pause();
			}else {
				mediaPlayer.start();
			}
		}else {
			// no player left, start the list again
			musicPlay = new PlayTheMusic(filesToPlay);
		}
		return isPlaying;
	}
	
	public boolean getIsPlaying(){

		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	
	/**
	 * Both need musicPlay, which exists only after onStartCommand has received a queue.
	 */
	public void prevMusic(){
		musicPlay.prevNext(false);
	}
	
	public void nextMusic(){
		musicPlay.prevNext(true);
	}

	/**
	 * After release, mediaPlayer is null, which pausePlayMusic and getTimeMap treat as
	 * nothing loaded.
	 */
	public void stopMusic(){
		
		if(mediaPlayer != null){
			// release mediaPlayer as it is not needed now
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;

			// The queue object clears the notification.
			musicPlay.stopMusic();
		}
	}
	
	
	/**
	 * Returns null when nothing is loaded; otherwise progress is scaled to 0..200, e.g. 30000 ms
	 * of 120000 ms gives 0.25 × 200 = 50.
	 */
	public HashMap<String, Integer> getTimeMap(){
		HashMap<String, Integer> infos = new HashMap<String, Integer>();
	    if(mediaPlayer != null){
	        long totalDuration = mediaPlayer.getDuration();
	        long currentDuration = mediaPlayer.getCurrentPosition();
	        
	        // Updating progress bar
	        double progress = (double)currentDuration / (double)totalDuration;
	        progress = progress * 200.0;	        
	        infos.put("progress", (int) progress);
	        // Elapsed and total time in milliseconds
	        infos.put("currentTime", (int) currentDuration);
	        infos.put("totalTime", (int) totalDuration);
	        infos.put("songId", songId);
	    } else {
	        // no player, nothing to report
	    	infos = null;
	    }

	    return infos;
	}
	
	/**
	 * Position in milliseconds, handed straight to MediaPlayer.seekTo; with no player there is
	 * nothing to seek in.
	 */
	public void seekSongTo(int progress){
		if(mediaPlayer != null)
			mediaPlayer.seekTo(progress);
	}
	
	//return information about the current song
	public HashMap<String, String> getSongDetails(){
		HashMap<String, String> listDetails = new HashMap<String, String>();
		// musicFile is set by playMusic, so a song must have been started; getMusicDetails
		// refreshes the tag fields before they are copied in.
		String fileName = new File(musicFile).getName();
		
		getMusicDetails(musicFile);
		
		listDetails.put("fileName", fileName);
		listDetails.put("songArtist", songArtist);
		listDetails.put("songName", songName);
		listDetails.put("songAlbumName", songAlbumName);
		
		return listDetails;
	}
	
	/**
	 * Builds and posts the notification, keeping the manager so clearNotification can cancel it
	 * later.
	 */
	public void showNotification(){
		mgr = customNotification();
		NOTESHOWN = true;
	}
	
	
	public NotificationManager customNotification(){
		// The text shows "title - artist", and the large icon shows the embedded art or the
		// default music drawable.
		String tickerT = getMusicName(musicFile);
		Bitmap icon = getMusicImage(musicFile);
		Intent notificationIntent = new Intent(this, MusicActivity.class);
		notificationIntent.putExtra("notification", 1000);
		
		// Request code and notification id are both 1000, the id that clearNotification cancels.
		PendingIntent pIntent = PendingIntent.getActivity(getApplication(), 1000, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.music)
		.setTicker(getString(R.string.music_playing))
		.setAutoCancel(true)
		.setOngoing(true)
		.setContentText(tickerT)
		.setContentTitle(getString(R.string.music_player))
		.setContentInfo(getString(R.string.music_playing))
		.setLargeIcon(icon)
		.setContentIntent(pIntent);
		
		NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationmanager.notify(1000, builder.build());
		
		return notificationmanager;
	}
	
	//get the album art of the music file
	private Bitmap getMusicImage(String musicFile){
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(musicFile);

		try {

			// A file with no picture returns null, and art.length then throws, so the catch falls
			// back to the default drawable.
			byte[] art = metaRetriver.getEmbeddedPicture();
			metaRetriver.release();
			return BitmapFactory.decodeByteArray(art, 0, art.length);

		} catch(Exception e){
			return BitmapFactory.decodeResource(getResources(), R.drawable.music);
		}
	}
	
	// Cancels the playback notification if it is shown
	public void clearNotification(){
		if(NOTESHOWN){
			mgr.cancel(1000);
			NOTESHOWN = false;
		}
	}
	
	public List<String> getSongsList(){
		return filesToPlay;
	}
	
	
	// To jump to the selected song
	public void jumpTo(int i){
		// i must be a valid queue index, or the get in playMusic throws.
		musicPlay.playMusic(i);
	}
	
	private String getMusicName(String fileLocation){
		// Starts as the bare file name after the last slash, but the tag pair replaces it unless
		// reading the tags throws.
		String name = fileLocation.substring(fileLocation.lastIndexOf("/") + 1, fileLocation.length());
		
		//get songName and artist information for notification..
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(fileLocation);
		try {
			name = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) + " - " + metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			
			// extractMetadata yields null for a missing tag, and string concatenation turns two
			// missing tags into "null - null".
			if(name.equals("null - null")){
				name = "Unknown Name - Unknown Artist";
			}
			metaRetriver.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return name;
	}
	
	public class MyBinder extends Binder {
		public MusicService getService(){
			return MusicService.this;
		}
	}

	/**
	 * Fills the shared tag fields; tags missing from the file come back as null rather than
	 * "[unknown]", which only the catch sets.
	 */
	private void getMusicDetails(String musicFile){
		metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(musicFile);

		try {

			art = metaRetriver.getEmbeddedPicture();
			// A file without a picture keeps its tags; the player then shows the default art.
			songImage = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
			
			songAlbumName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			songArtist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			songName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metaRetriver.release();

		} catch(Exception e){
			songImage = null;
			songAlbumName = "[unknown]";
			songArtist = "[unknown]";
			songName = "[unknown]";
		}
	}
	
	public Bitmap getMusicAlbumArt(){
		return songImage;
	}
	
	// Method to append new songList
	public void appendSongList(ArrayList<String> songList){
		// Goes through the same list as filesToPlay, so the queue and getSongsList both grow.
		musicPlay.appendFileNames(songList);
	}
}
