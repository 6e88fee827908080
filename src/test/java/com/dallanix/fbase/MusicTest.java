/*
 * Drives the music player screen and the MusicService it binds, end to end under Robolectric. The
 * @Before step registers three songs' lengths and tags with the shadow media player and metadata
 * retriever. It also creates the service directly and installs its binder as the answer to the
 * player's bind, so the test holds the same instance the screen talks to. Each test reaches the
 * player from the file list, either through Play all or by tapping one song, and calls
 * deliverStart to hand the service its start intent. It then checks the service's fields against
 * the screen's rows, labels and icons. poll or Host.idle runs between a tap and any assertion
 * about progress or row icons, because those updates arrive as posted work.
 */
package com.dallanix.fbase;

import static com.dallanix.fbase.ListFilesTest.file;
import static com.dallanix.fbase.ListFilesTest.longPress;
import static com.dallanix.fbase.ListFilesTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends ScreenTest {
	/**
	 * Shared by every shadowOf(app) call below. The service field is set in songs() and read by
	 * playing() and the assertions.
	 */
	Application app = RuntimeEnvironment.getApplication();
	MusicService service;

	/** The device's decoder: each song's length and tags. */
	void song(String name, int millis, String title, String artist, String album) throws Exception {
		// The file itself stays empty; only its path matters, and the same path string keys both
		// shadows below.
		String path = file(docs, name, "").getPath();
		// MediaInfo takes the duration in milliseconds and a preparation delay of 0, so the player
		// is prepared at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
	}

	@Before
	public void songs() throws Exception {
		// The lengths are 60 s, 90 s and 30 s; aFinishedSongGivesWayToTheNextAndTimesShowAsClock
		// expects them as "01:00", "01:30" and "00:30".
		song("a.mp3", 60000, "Alpha", "Ann", "One");
		song("b.mp3", 90000, "Beta", "Bob", "Two");
		song("c.mp3", 30000, "Gamma", "Cy", "Three");
		// notes.txt is a file without music in the same folder; Play all on docs must leave it
		// out, since only three rows are expected.
		file(docs, "notes.txt", "");
		// Android creates the service that the player binds.
		service = Robolectric.buildService(MusicService.class).create().get();
		// Any bind to this intent now returns the test's own service binder, so the screen and the
		// assertions see one instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
				new ComponentName(app, MusicService.class), service.onBind(null));
	}

	/**
	 * Android hands the service what the player started it with, and lists it as running. The
	 * shadow records binds beside starts, with the player's one service intent in both.
	 */
	void deliverStart() {
		// Only the last recorded intent is delivered, which is the player's latest start.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The flags are 0 and the startId is 1.
		service.onStartCommand(started.get(started.size() - 1), 0, 1);
		// This reports MusicService as running to any code that asks ActivityManager for running
		// services.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MusicService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		poll();
	}

	/**
	 * Lets the player's progress thread post its updates, and runs them. Between taps, it keeps
	 * them as far apart as a user's.
	 */
	static void poll() {
		// This is a real 500 ms sleep so the progress thread can post, not an advance of the
		// looper clock.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
		Host.idle();
	}

	/**
	 * Rows are read in child order of list_main_view, so index i here matches songRow(player, i).
	 */
	static List<String> songRows(Activity player) {
		List<String> names = new ArrayList<String>();
		ViewGroup list = (ViewGroup) player.findViewById(R.id.list_main_view);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.song_name)).getText().toString());
		return names;
	}

	static View songRow(Activity player, int index) {
		return ((ViewGroup) player.findViewById(R.id.list_main_view)).getChildAt(index);
	}

	static String text(Activity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/**
	 * This returns the resource id the drawable was built from, so icons such as play and pause
	 * compare as R.drawable ids.
	 */
	static int image(Activity player, int id) {
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Notification text is "title - artist", built from the tags given in songs().
	 */
	static final java.util.Map<String, String> TAGS = java.util.Map.of("a.mp3", "Alpha - Ann", "b.mp3", "Beta - Bob", "c.mp3", "Gamma - Cy");

	/** Play all on the docs folder, from the launcher. */
	Activity playAllDocs() {
		ListFiles main = (ListFiles) Host.launch();
		Host.tap(Host.row(main, "Internal storage"));
		// The long press selects the docs folder itself, so Play all applies to its contents.
		longPress(Host.row(main, "docs"));
		menu(main, "Play all");
		return Host.next(main);
	}

	String playing() {
		return new File(service.musicFile).getName();
	}


	@Test
	public void playAllPlaysStepsPausesSeeksStopsNotifiesAndEnds() {
		// Row order is not fixed by this test, so every later check goes through the songs list
		// instead of literal names.
		Activity player = playAllDocs();
		deliverStart();

		List<String> songs = songRows(player);
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), ListFilesTest.sorted(songs));
		assertTrue(service.getIsPlaying());
		assertEquals(songs.get(0), playing());
		assertEquals(songs.get(0), text(player, R.id.file_name));
		// None of the songs carries embedded art, so the default picture is shown.
		assertEquals(R.drawable.default_albumart, image(player, R.id.album_art));
		assertEquals(View.VISIBLE, songRow(player, 0).findViewById(R.id.pause_btn).getVisibility());

		Host.tap(player.findViewById(R.id.next_btn));
		poll();
		assertEquals(songs.get(1), playing());
		assertEquals(songs.get(1), text(player, R.id.file_name));
		assertEquals(View.VISIBLE, songRow(player, 1).findViewById(R.id.pause_btn).getVisibility());
		assertEquals(View.GONE, songRow(player, 0).findViewById(R.id.pause_btn).getVisibility());
		// Two taps on prev from index 1 go to 0 and then wrap to the last row, index 2.
		Host.tap(player.findViewById(R.id.prev_btn));
		Host.tap(player.findViewById(R.id.prev_btn));
		poll();
		assertEquals(songs.get(2), playing());
		// Next from the last row wraps back to the first.
		Host.tap(player.findViewById(R.id.next_btn));
		assertEquals(songs.get(0), playing());

		Host.tap(player.findViewById(R.id.play_pause_btn));
		assertFalse(service.getIsPlaying());
		assertEquals(R.drawable.ic_action_play, image(player, R.id.play_pause_btn));
		Host.tap(player.findViewById(R.id.play_pause_btn));
		assertTrue(service.getIsPlaying());
		assertEquals(R.drawable.ic_action_pause, image(player, R.id.play_pause_btn));

		SeekBar seek = (SeekBar) player.findViewById(R.id.seek_bar);
		((MusicActivity) player).onStartTrackingTouch(seek);
		poll();
		seek.setProgress(100);
		((MusicActivity) player).onStopTrackingTouch(seek);
		Host.idle();
		// The assertion expects progress 100 to land at half of the song's length, within 500 ms.
		int half = service.mediaPlayer.getDuration() / 2;
		assertEquals(half, service.mediaPlayer.getCurrentPosition(), 500);

		poll();
		// Tapping a row plays that song, and a second tap on the playing row pauses it.
		Host.tap(songRow(player, 2));
		assertEquals(songs.get(2), playing());
		poll();
		assertEquals(View.VISIBLE, songRow(player, 2).findViewById(R.id.pause_btn).getVisibility());
		Host.tap(songRow(player, 2));
		assertFalse(service.getIsPlaying());
		poll();
		Host.tap(songRow(player, 2));
		// This advances the main looper clock by 5 s, which moves the shadow player's position;
		// the label shows it as mm:ss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		poll();
		assertEquals("00:05", text(player, R.id.current_time));

		// Stop releases the player to null, and play afterwards starts again from the first row.
		Host.tap(player.findViewById(R.id.stop_btn));
		assertNull(service.mediaPlayer);
		Host.tap(player.findViewById(R.id.play_pause_btn));
		assertEquals(songs.get(0), playing());
		assertTrue(service.getIsPlaying());
		Host.tap(player.findViewById(R.id.stop_btn));
		poll();
		((MusicActivity) player).onStartTrackingTouch(seek);
		((MusicActivity) player).onStopTrackingTouch(seek);
		Host.tap(player.findViewById(R.id.next_btn));
		assertEquals(songs.get(1), playing());
		assertTrue(service.getIsPlaying());
		assertEquals(R.drawable.ic_action_pause, image(player, R.id.play_pause_btn));

		Host.leave(player);
		assertTrue(player.isFinishing());
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1000 carries the current song's tags.
		Notification note = shadowOf(notes).getNotification(1000);
		assertEquals(TAGS.get(playing()), shadowOf(note).getContentText());
		// Reopening through the notification's content intent shows the same rows in the same
		// order and removes the notification.
		Activity back = Host.start(shadowOf(note.contentIntent).getSavedIntent());
		poll();
		assertEquals(songs, songRows(back));
		assertNull(shadowOf(notes).getNotification(1000));

		Host.tap(songRow(back, 2));
		// 91 s is longer than the longest song (90 s), so the last row's song ends with nothing
		// after it and the service stops itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		assertTrue(shadowOf(service).isStoppedBySelf());
		Host.leave(back);
	}

	@Test
	public void playAllOfFilesWithoutMusicStartsNothing() throws Exception {
		// Both selected files are text, so the list to play is empty.
		file(docs, "more.txt", "");
		ListFiles main = openDocs();
		longPress(Host.row(main, "notes.txt"));
		Host.tap(Host.row(main, "more.txt"));
		menu(main, "Play all");
		Activity player = Host.next(main);
		assertTrue(player.isFinishing());
		assertEquals("Invalid state of operation", ShadowToast.getTextOfLatestToast());
		// No start intent may carry a song list.
		for (Intent asked : shadowOf(app).getAllStartedServices())
			assertFalse(asked.hasExtra("songLists"));
	}

	/**
	 * This assumes every child of buttons_area is a Button, and it fails when no label matches.
	 */
	static void answer(String label) {
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttons_area);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
				Host.tap(buttons.getChildAt(i));
				return;
			}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void aNewListWhilePlayingIsAppendedOrPlayedAfresh() {
		ListFiles main = openDocs();
		Host.tap(Host.row(main, "a.mp3"));
		Activity first = Host.next(main);
		deliverStart();
		// Details come from the retriever tags in the order artist, name, album.
		assertEquals("Artist: Ann\nName: Alpha\nAlbum: One", text(first, R.id.song_details));
		Host.leave(first);

		// Picking a song while a.mp3 plays brings up the append dialog instead of replacing the
		// list.
		Host.tap(Host.row(main, "b.mp3"));
		Activity second = Host.next(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.append_details), ((TextView) dialog.findViewById(R.id.details_view)).getText().toString());
		// Append adds the new path after the current one, and a.mp3 keeps playing.
		answer("Append");
		assertEquals(Arrays.asList(new File(docs, "a.mp3").getPath(), new File(docs, "b.mp3").getPath()), service.getSongsList());
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), songRows(second));
		assertEquals("a.mp3", playing());
		Host.tap(songRow(second, 1));
		assertEquals("b.mp3", playing());
		poll();
		assertEquals(View.VISIBLE, songRow(second, 1).findViewById(R.id.pause_btn).getVisibility());
		Host.leave(second);

		Host.tap(Host.row(main, "c.mp3"));
		Activity third = Host.next(main);
		// With Afresh the new list is checked only after deliverStart hands the service the latest
		// start intent; the list then holds c.mp3 alone.
		answer("Afresh");
		deliverStart();
		assertEquals(Arrays.asList(new File(docs, "c.mp3").getPath()), service.getSongsList());
		assertEquals("c.mp3", playing());
		assertEquals(Arrays.asList("c.mp3"), songRows(third));
		Host.leave(third);
	}

	@Test
	public void aFinishedSongGivesWayToTheNextAndTimesShowAsClock() {
		MusicActivity player = (MusicActivity) playAllDocs();
		deliverStart();
		List<String> songs = songRows(player);
		java.util.Map<String, String> lengths = java.util.Map.of("a.mp3", "01:00", "b.mp3", "01:30", "c.mp3", "00:30");
		assertEquals(lengths.get(songs.get(0)), text(player, R.id.duration_time));

		// Running the clock 100 ms past the length lets completion fire, and the next song plays
		// without the service stopping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.mediaPlayer.getDuration() + 100));
		assertEquals(songs.get(1), playing());
		assertFalse(shadowOf(service).isStoppedBySelf());
		poll();
		assertEquals(lengths.get(songs.get(1)), text(player, R.id.duration_time));
		assertEquals(songs.get(1), text(player, R.id.file_name));
		// 3725000 ms is 3600000 + 120000 + 5000, so 1 h 2 min 5 s, which shows as "01:02:05";
		// shorter times show as mm:ss.
		assertEquals("01:02:05", player.changeMillisToTimeStr(3725000));
		Host.leave(player);
	}
}
