/*
 * Tests PlayerActivity's recordings list and its per-row popup menu. The @Before method starts
 * MainActivity first and then writes fixture files into RecorderUtils.baseDirectory and
 * rawDirectory with chosen sizes and modification times. Those values decide which rows appear, in
 * what order and with what size and duration text. Tests read the list through displayedRecords
 * and rows through AppTestBase.row, which idles the main looper before looking. A folder scan
 * counts as finished once the switchPlayer view is clickable again, so toggle and the tests wait
 * on that before asserting.
 */
package com.welletor.internalaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recorder.ui.RecorderUtils;
import app.records.RecordInfo;

import com.welletor.internalaudio.UI.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The recordings list and its popup menu. */
public class ListTest extends AppTestBase {
    /**
     * Kept so tests can delete these two files or check whether they still exist.
     */
    private File older;
    private File newer;

    @Before
    public void recordings() throws Exception {
        startMain();
        // older is 1,572,864 bytes, which is 1.5 × 1,048,576, and shows as "Size: 1.50 mb". Times
        // of 1,000,000 and 2,000,000 ms put newer first. empty.mp3 is newest but has zero bytes,
        // and notes.txt is not audio, so neither is expected in the list.
        older = file(RecorderUtils.baseDirectory, "older.mp3", 1_572_864, 1_000_000L);
        newer = file(RecorderUtils.baseDirectory, "newer.wav", 2048, 2_000_000L);
        file(RecorderUtils.baseDirectory, "empty.mp3", 0, 3_000_000L);
        file(RecorderUtils.baseDirectory, "notes.txt", 10, 3_000_000L);
        file(RecorderUtils.rawDirectory, "R-take.pcm", 4096, 1_000_000L);
        // Key 9 is MediaMetadataRetriever's duration key. 125000 ms is 2 min 5 s, which the row
        // shows as "02:05".
        ShadowMediaMetadataRetriever.addMetadata(older.getAbsolutePath(), 9, "125000");
    }

    private static File file(String folder, String name, int size, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    private static List<String> names(PlayerActivity player) {
        List<String> names = new ArrayList<>();
        // Names come from the activity's data list, not from the views on screen.
        player.displayedRecords.forEach(record -> names.add(record.name));
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares the drawable's source resource id, since two drawables cannot be compared by
        // content here.
        return shadowOf(((ImageView) row.findViewById(R.id.records_icon)).getDrawable()).getCreatedFromResId();
    }

    private static PopupMenu menuOf(PlayerActivity player, int position) {
        // Tapping a row opens its popup, which the shadow records as the latest one.
        row(player, position).itemView.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void toggle(PlayerActivity player) throws InterruptedException {
        player.findViewById(R.id.switchPlayer).performClick();
        // A click starts a rescan of the other folder and makes the switch unclickable until the
        // scan is done.
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
    }

    @Test
    public void listShowsNonEmptyMediaNewestFirstAndTheSwitchShowsRawFiles() throws Exception {
        // An .mp3 in the raw folder is listed with the raw files. Its time of 500,000 ms, older
        // than R-take.pcm, puts it second.
        file(RecorderUtils.rawDirectory, "R-clip.mp3", 2048, 500_000L);
        PlayerActivity player = startPlayer();
        assertEquals(List.of("newer.wav", "older.mp3"), names(player));
        View row = row(player, 1).itemView;
        assertEquals("older.mp3", text(row, R.id.Records_names));
        assertEquals("Size: 1.50 mb", text(row, R.id.Records_size));
        assertEquals("02:05", text(row, R.id.duration));
        assertEquals(R.mipmap.records_sound_symbol, icon(row));
        // newer.wav has no registered metadata, so its duration text is empty.
        assertEquals("", text(row(player, 0).itemView, R.id.duration));

        toggle(player);
        assertEquals(List.of("R-take.pcm", "R-clip.mp3"), names(player));
        assertEquals(R.mipmap.raw_records_symbol, icon(row(player, 0).itemView));
        // The empty-folder view stays hidden while the shown folder has entries.
        assertEquals(View.GONE, player.findViewById(R.id.empty_folder_view).getVisibility());
        toggle(player);
        assertEquals(List.of("newer.wav", "older.mp3"), names(player));

        player.findViewById(R.id.records_back_btn).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void swipeRefreshRescansAndAnEmptyFolderShowsTheEmptyView() throws Exception {
        PlayerActivity player = startPlayer();
        List<Thread> writers = new ArrayList<>();
        // This subclass records the thread of each addAll call. Expecting exactly the main thread,
        // once, shows that the scan result is added to the list on the UI thread in a single call.
        player.displayedRecords = new ArrayList<RecordInfo>() {
            @Override
            public boolean addAll(Collection<? extends RecordInfo> records) {
                writers.add(Thread.currentThread());
                return super.addAll(records);
            }
        };
        older.delete();
        newer.delete();
        // Reads SwipeRefreshLayout's private listener to trigger a refresh the way a swipe would,
        // without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(player.refreshLayout)).onRefresh();
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        assertEquals(List.of(Looper.getMainLooper().getThread()), writers);
        // With both media files deleted, only empty.mp3 and notes.txt remain, and neither
        // qualifies, so the list is empty.
        assertTrue(player.displayedRecords.isEmpty());
        assertEquals(View.VISIBLE, player.findViewById(R.id.empty_folder_view).getVisibility());
    }

    @Test
    public void popupPlaysSharesDownloadsAndDeletesThroughTheFileProvider() throws Exception {
        PlayerActivity player = startPlayer();
        // Position 1 is older.mp3, and the process item is hidden for a file in the media folder.
        PopupMenu menu = menuOf(player, 1);
        assertFalse(menu.getMenu().findItem(R.id.record_menu_process).isVisible());
        // Play and share are expected to carry this content URI, built from the provider authority
        // and a recordings path, instead of a file path.
        Uri uri = Uri.parse("content://com.welletor.internalaudio.provider/recordings/older.mp3");

        menu.getMenu().performIdentifierAction(R.id.record_menu_play, 0);
        Intent play = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(uri, play.getData());

        menu.getMenu().performIdentifierAction(R.id.record_menu_share, 0);
        // Share goes through a chooser, so the send intent is found under the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        menu.getMenu().performIdentifierAction(R.id.record_menu_download, 0);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Download adds the file itself as a completed download with a generic audio type.
        assertEquals(older.getAbsolutePath(), shadowOf(downloads).getCompletedDownload(0).getPath());
        assertEquals("audio/*", shadowOf(downloads).getCompletedDownload(0).getMimeType());

        menu.getMenu().performIdentifierAction(R.id.record_menu_delete, 0);
        assertFalse(older.exists());
        assertEquals(List.of("newer.wav"), names(player));
        // The adapter count must follow the data list after a delete.
        assertEquals(1, player.recordsAdapter.getItemCount());
    }

    @Test
    public void aRowWhoseFileIsGoneResetsTheList() throws Exception {
        PlayerActivity player = startPlayer();
        // The file is deleted after the scan, so its row is still shown when tapped. The tap shows
        // a toast and starts a rescan, which drops the row.
        newer.delete();
        row(player, 0).itemView.performClick();
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        assertEquals(List.of("older.mp3"), names(player));
    }

    private EditText openRename(PlayerActivity player, int position) {
        menuOf(player, position).getMenu().performIdentifierAction(R.id.record_menu_rename, 0);
        // Idling lets the dialog appear, and the list layout is dimmed to 0.7 alpha while the
        // dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.7f, player.findViewById(R.id.player_layout).getAlpha(), 0f);
        // The rename dialog's views are found in the activity window's decor view.
        return player.getWindow().getDecorView().findViewById(R.id.input_text);
    }

    @Test
    public void renameKeepsTheExtensionAndRestoresTheList() throws Exception {
        PlayerActivity player = startPlayer();
        EditText input = openRename(player, 0);
        // The name is typed without an extension, and the renamed file keeps ".wav".
        input.setText("song");
        player.getWindow().getDecorView().findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        assertFalse(newer.exists());
        assertTrue(new File(RecorderUtils.baseDirectory, "song.wav").exists());
        assertTrue(names(player).contains("song.wav"));
        assertEquals(1f, player.findViewById(R.id.player_layout).getAlpha(), 0f);
        // Submit closes the dialog and undims the layout.
        assertNull(player.getWindow().getDecorView().findViewById(R.id.input_text));
    }

    @Test
    public void renameRefusesAnEmptyNameNumbersATakenOneAndCancelCloses() throws Exception {
        PlayerActivity player = startPlayer();
        // take.pcm is written after the raw scan, so it is not listed, and position 0 stays
        // R-take.pcm.
        toggle(player);
        File taken = file(RecorderUtils.rawDirectory, "take.pcm", 1, 0L);
        EditText input = openRename(player, 0);
        // Submitting the still-empty input is refused and leaves the file untouched.
        player.getWindow().getDecorView().findViewById(R.id.submit).performClick();
        assertEquals("File name can not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(RecorderUtils.rawDirectory, "R-take.pcm").exists());
        input.setText("take");
        player.getWindow().getDecorView().findViewById(R.id.submit).performClick();
        // take.pcm already exists, so the rename takes the next free number, "take (1).pcm". The
        // existing 1-byte file is not overwritten.
        assertTrue(new File(RecorderUtils.rawDirectory, "take (1).pcm").exists());
        assertEquals(1, taken.length());

        openRename(player, 0);
        player.getWindow().getDecorView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, player.findViewById(R.id.player_layout).getAlpha(), 0f);
    }
}
