/*
 * Builds one list entry from a File: its path, name, size in megabytes and, for some audio names,
 * a duration string read through MediaMetadataRetriever.
 */
package app.records;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class RecordInfo {
    public float sizeMb;
    public String duration;
    public String name;
    public String path;

    public RecordInfo(File file) {

        // For Getting the Duration of the audio
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Names without one of these extensions, such as raw .pcm files, leave duration null.
            if (file.getName().contains(".mp3") || file.getName().contains(
                    ".m4a") || file.getName().contains(".wav") || file.getName().contains(".3gp")) {
                try {
                    mmr.setDataSource(file.getAbsolutePath());
                    this.duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                } catch (RuntimeException e) {
                    // An unreadable file gets a single space, which later fails to parse as a
                    // number and shows as an empty duration.
                    this.duration = " ";
                }
            }

            this.path = file.getAbsolutePath();
            this.name = file.getName();
            long sizeBytes = file.length();
            // Divides to whole kilobytes first: 1,572,864 bytes becomes 1536 KB and then 1.5 MB.
            this.sizeMb = (float) (sizeBytes / 1024) / 1024.0f;
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
