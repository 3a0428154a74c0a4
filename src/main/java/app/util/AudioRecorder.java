/*
 * startRecording reserves a blank 44-byte header, starts the microphone and hands the stream to a
 * background thread. That thread appends PCM bytes while the AudioRecord reports that it is
 * recording. stopRecording stops the AudioRecord, which ends the loop; the thread then writes the
 * header from the file length and closes the file. stopRecording waits up to two seconds for that
 * before it releases the recorder. Each start must be paired with a stop; a second start without a
 * stop throws.
 */
package app.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the greeting from the microphone into one WAV file (16-bit mono PCM, 8 kHz) in the app's
 * files, which the greeting upload sends and the greeting screen plays back.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 8000;
    private static final int HEADER_SIZE = 44;

    /**
     * One fixed file in the app's files directory, so each recording replaces the last.
     */
    private final String path;
    private AudioRecord record;
    private Thread writer;

    public AudioRecorder(Context context) {
        path = new File(context.getFilesDir(), "greeting.wav").getAbsolutePath();
    }

    public String getGreetingFilePath() {
        return path;
    }

    /** Starts recording over any earlier greeting. */
    public synchronized void startRecording() throws IOException, IllegalStateException {
        // Non-null record means a recording is running; it is cleared only by stopRecording.
        if (record != null) {
            throw new IllegalStateException("Already recording");
        }
        // Never smaller than 2048 bytes. getMinBufferSize returns a negative error code for an
        // unsupported format, and the max turns that into 2048 too.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
        final AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Truncating drops any earlier greeting, and the 44 zero bytes hold the header's place
        // until writeHeader fills it.
        file.setLength(0);
        file.write(new byte[HEADER_SIZE]);
        audio.startRecording();
        record = audio;
        final byte[] buffer = new byte[bufferSize];
        writer = new Thread(() -> {
            try {
                // The loop ends once record.stop() changes the state, so the thread needs no other
                // signal.
                while (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int read = audio.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        file.write(buffer, 0, read);
                    }
                }
                // The header is written only after the loop ends, when the final file length is
                // known.
                writeHeader(file);
                file.close();
            } catch (IOException e) {
                AppLog.errorFormatted(TAG, "Greeting not written", e);
            }
        }, "greeting-recorder");
        writer.start();
    }

    /** Stops recording and completes the file. */
    public synchronized void stopRecording() {
        if (record == null) {
            return;
        }
        record.stop();
        try {
            // Gives the writer thread up to 2 s to leave its loop, write the header and close the
            // file before the AudioRecord is released.
            writer.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.release();
        record = null;
        writer = null;
    }

    /** The RIFF/WAVE header for the PCM data that follows it. */
    private static void writeHeader(RandomAccessFile file) throws IOException {
        // The PCM byte count is the file length minus the header. At 2 bytes per sample, a 5 s
        // recording gives 5 × 8000 × 2 = 80000 bytes.
        int dataSize = (int) file.length() - HEADER_SIZE;
        file.seek(0);
        file.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data. WAV
        // wants little-endian values while RandomAccessFile writes big-endian, hence reverseBytes.
        file.writeInt(Integer.reverseBytes(dataSize + 36));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Audio format 1 (PCM), then 1 channel.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // Byte rate 16000 is 8000 samples/s × 2 bytes; the block align after it is 2 bytes for one
        // mono 16-bit frame.
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataSize));
    }
}
