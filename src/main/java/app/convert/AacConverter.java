/*
 * Converts a raw PCM file into an AAC track inside an MPEG-4 file, using a MediaCodec encoder and
 * a MediaMuxer on a background-priority thread. Each pass of run() does two things in order. First
 * it fills every free encoder input buffer from the file. Then it drains ready encoded output into
 * the muxer until the codec has nothing more. The muxer track is added and started only when the
 * encoder reports its output format. After each pass run() sends a progress broadcast and checks
 * both the end-of-stream flag and the shared EncoderConfig.cancelled flag.
 */
package app.convert;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Process;
import android.util.Log;

import app.recorder.config.EncoderConfig;

import com.welletor.internalaudio.Services.ProcessingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes the raw input file with the audio/mp4a-latm encoder into outputPath and broadcasts
 * progress. On success the input is deleted; on cancel or failure, the output is deleted.
 */
public class AacConverter implements Runnable {
    /**
     * Set once in the constructor. The service is used for broadcasts and stopSelf(), and neither
     * path is opened until run() starts.
     */
    public final String inputPath;
    public final String outputPath;
    public final ProcessingService service;

    public AacConverter(ProcessingService service, String inputPath, String outputPath) {
        this.service = service;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    /**
     * Blocks its thread until the file is fully encoded, cancelled or fails. Each handled ending
     * calls service.stopSelf(). Any other Throwable removes the output and is rethrown without
     * stopping the service.
     */
    @Override
    public void run() {
        File inputFile = new File(this.inputPath);
        File outputFile = new File(this.outputPath);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        MediaMuxer mMuxer = null;
        MediaCodec codec = null;
        // try-with-resources closes the input stream on every exit, including exceptions thrown
        // before the explicit close at end of stream.
        try (FileInputStream is = new FileInputStream(inputFile)) {
            mMuxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            String MIME_TYPE = "audio/mp4a-latm";
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, EncoderConfig.SAMPLE_RATE, EncoderConfig.CHANNEL_COUNT);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, EncoderConfig.BITRATE);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // These use array-based buffer access: the indices returned by the dequeue calls
            // select entries in these arrays. The output array is fetched again when the codec
            // reports that it changed.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
            byte[] tempBuffer = new byte[88200];
            boolean hasMoreData = true;
            double presentationTimeUs = 0.0d;
            // Stays -1 until the output format arrives and the muxer is started.
            int trackId = -1;
            int totalBytesRead = 0;
            // Cleared before the loop, so a cancel left over from an earlier conversion does not
            // end this one on its first pass.
            EncoderConfig.cancelled = false;
            int inputBufIndex = 0;
            while (true) {
                // Feeds input until the codec has no free buffer within 5 ms or the file is
                // exhausted. Once end of stream is queued, hasMoreData stops this loop from
                // running again.
                while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreData) {
                    inputBufIndex = codec.dequeueInputBuffer(5000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        ((Buffer) dstBuf).clear();
                        int bytesRead = is.read(tempBuffer, 0, dstBuf.limit());
                        if (bytesRead == -1) {
                            // An empty buffer flagged END_OF_STREAM tells the encoder that no more
                            // input follows, so it flushes its remaining output.
                            codec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            hasMoreData = false;
                        } else {
                            totalBytesRead += bytesRead;
                            dstBuf.put(tempBuffer, 0, bytesRead);
                            codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);
                            // Sets the timestamp for the next buffer, counting two bytes per
                            // sample and channel. For example, 88200 bytes at 44100 Hz mono gives
                            // 1,000,000 us. The first buffer goes out at 0.
                            presentationTimeUs = totalBytesRead / (2 * EncoderConfig.CHANNEL_COUNT) * 1000000L / EncoderConfig.SAMPLE_RATE;
                        }
                    }
                }
                int outputBufIndex = 0;
                // Drains every ready output until the codec has none within 5 ms. Resetting
                // outputBufIndex at the bottom keeps the loop going after status codes.
                while (true) {
                    if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    }
                    outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, 5000);
                    if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e(EncoderConfig.TAG, "Output buffers changed during encode!");
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        Log.v(EncoderConfig.TAG, "Output format changed - " + newFormat);
                        // A track must be added before the muxer starts, and samples can only be
                        // written after start, so both happen here.
                        trackId = mMuxer.addTrack(newFormat);
                        mMuxer.start();
                    } else if (outputBufIndex < 0) {
                        Log.e(EncoderConfig.TAG, "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                    } else {
                        ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
                        ((Buffer) encodedData).position(outBuffInfo.offset);
                        ((Buffer) encodedData).limit(outBuffInfo.offset + outBuffInfo.size);
                        // Codec-config data is already carried by the format passed to addTrack,
                        // so it is released without being written.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        } else {
                            mMuxer.writeSampleData(trackId, codecOutputBuffers[outputBufIndex], outBuffInfo);
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        }
                    }
                    outputBufIndex = 0;
                }
                // Progress is bytes read divided by file size: 44100 of 88200 bytes gives 50.0,
                // which rounds to 50. It counts input queued, not output written. An empty file
                // gives NaN, which Math.round turns into 0.
                double percentTotal = (float) totalBytesRead / inputFile.length() * 100.0;
                float percentComplete = Math.round(percentTotal);
                Intent statusIntent = new Intent();
                statusIntent.setAction("Processing Status");
                statusIntent.putExtra("status", percentComplete);
                service.sendBroadcast(statusIntent);
                Log.v(EncoderConfig.TAG, "Conversion % - " + percentComplete);
                // Stops once the last output carries the end-of-stream flag 4, or on cancel.
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || EncoderConfig.cancelled) {
                    is.close();
                    // A cancel before the output format arrived has no started muxer to stop.
                    if (trackId >= 0) {
                        mMuxer.stop();
                    }
                    mMuxer.release();
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(EncoderConfig.cancelled ? "Processing Canceled" : "Processing Complete");
                    service.sendBroadcast(doneIntent);
                    Log.v(EncoderConfig.TAG, "Compression done ...");
                    break;
                } else {
                    // Resets the index so that the next pass feeds input again, after the inner
                    // loop stopped on INFO_TRY_AGAIN_LATER.
                    inputBufIndex = 0;
                }
            }
            if (EncoderConfig.cancelled) {
                outputFile.delete();
            } else {
                inputFile.delete();
            }
            service.stopSelf();
        } catch (FileNotFoundException e) {
            Log.e(EncoderConfig.TAG, "File not found!", e);
            // A failed conversion keeps the input and drops the unfinished output.
            outputFile.delete();
            service.stopSelf();
        } catch (IOException e) {
          Log.e(EncoderConfig.TAG, "IO exception!", e);
          outputFile.delete();
          service.stopSelf();
        } catch (Throwable th) {
          // Runtime failures, such as codec errors, still remove the output before they propagate.
          outputFile.delete();
          throw th;
        } finally {
          // The encoder and muxer are released however the conversion ends.
          if (codec != null) {
            codec.release();
          }
          if (mMuxer != null) {
            mMuxer.release();
          }
        }
    }
}
