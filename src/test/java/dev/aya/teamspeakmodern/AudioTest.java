/*
 * Tests of the module's audio processing on the client's played and captured audio: a 440 Hz sine,
 * built frame by frame, goes through the client's AudioTrack and AudioRecord via
 * XposedHelpers.callMethod. One test switches the playback compressor and limiter on in the dialog
 * behind entry 2, checks that the peaks drop, then switches both off and expects the exact samples
 * back. The other makes Robolectric's ShadowAudioRecord return the played tone as its capture, so
 * the microphone hears a perfect echo. It then compares the energy left in the last ten frames
 * with echo cancellation off and on.
 */
package dev.aya.teamspeakmodern;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Switch;

import de.robv.android.xposed.XposedHelpers;


import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: the audio processing dialog and profile on the client's played and captured audio. */
public class AudioTest extends HostedTest {
    private static final int RATE = 48000;
    /**
     * 480 samples at 48000 Hz make each frame 10 ms, so 100 frames span one second.
     */
    private static final int FRAME = 480;

    private static short[] tone(int frame, double level) {
        short[] out = new short[FRAME];
        // The phase uses the running sample index frame * FRAME + i, so frame 1 starts at sample
        // 480 and consecutive frames join without a jump. That lets played and captured frames of
        // the same index match exactly.
        for (int i = 0; i < FRAME; i++) out[i] = (short) (level * Math.sin((frame * FRAME + i) * 2 * Math.PI * 440 / RATE));
        return out;
    }

    private static double energy(short[] samples) {
        double sum = 0;
        for (short sample : samples) sum += (double) sample * sample;
        return sum;
    }

    private AudioTrack track() {
        // The buffer of FRAME * 4 bytes holds 960 16-bit mono samples, two frames.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, FRAME * 4, AudioTrack.MODE_STREAM);
        XposedHelpers.callMethod(track, "play");
        return track;
    }

    /** Writes a loud tone through the client's track and returns what the track was given. */
    private short[] played(AudioTrack track) {
        short[] audio = tone(0, 30000);
        XposedHelpers.callMethod(track, "write", audio, 0, audio.length);
        return audio;
    }

    @Test
    public void dialogSwitchesTheCompressorAndLimiterOnPlayback() {
        AudioTrack track = track();
        assertArrayEquals(tone(0, 30000), played(track));
        View dialog = openEntry(2);
        withText(dialog, Switch.class, "Playback compressor").performClick();
        withText(dialog, Switch.class, "Playback limiter").performClick();
        assertTrue(preferences.getBoolean("audio.limiter", false));
        short[] shaped = played(track);
        int peak = 0;
        for (short sample : shaped) peak = Math.max(peak, Math.abs(sample));
        // A 30000 tone must come out below 29000 once the limiter is on.
        assertTrue("peak " + peak, peak < 29000);
        withText(dialog, Switch.class, "Playback limiter").performClick();
        withText(dialog, Switch.class, "Playback compressor").performClick();
        // With both switches off again the playback must be bit-identical, so the processing
        // leaves no state behind.
        assertArrayEquals(tone(0, 30000), played(track));
    }

    /** Plays a tone and captures its echo for a second; returns the energy of the last captured tenth. */
    private double echoLeft(boolean cancel) {
        preferences.edit().putBoolean("audio.echo", cancel).commit();
        int[] frame = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Each read returns the tone of the frame being played, so the capture equals what
                // the track was given.
                System.arraycopy(tone(frame[0], 8000), 0, audio, offset, FRAME);
                return FRAME;
            }
        });
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 4);
        XposedHelpers.callMethod(record, "startRecording");
        AudioTrack track = track();
        double left = 0;
        for (frame[0] = 0; frame[0] < 100; frame[0]++) {
            short[] played = tone(frame[0], 8000);
            XposedHelpers.callMethod(track, "write", played, 0, FRAME);
            short[] captured = new short[FRAME];
            assertEquals(FRAME, (int) (Integer) XposedHelpers.callMethod(record, "read", captured, 0, FRAME));
            // Without cancellation the capture must pass through untouched, sample for sample.
            if (!cancel) assertArrayEquals(tone(frame[0], 8000), captured);
            // Only frames 90 to 99, the last 100 ms, count, so the canceller has had 90 frames to
            // adapt.
            if (frame[0] >= 90) left += energy(captured);
        }
        return left;
    }

    @Test
    public void echoCancellationLowersThePlayedToneInTheCapture() throws Throwable {
        assertTrue(SoftwareEcho.isAvailable());
        double original = 0;
        for (int frame = 90; frame < 100; frame++) original += energy(tone(frame, 8000));
        // The delta is zero because the uncancelled capture is the same tone, so its energy
        // matches exactly.
        assertEquals(original, echoLeft(false), 0);
        startClient();
        double cancelled = echoLeft(true);
        // Cancellation must remove more than three quarters of the echo energy.
        assertTrue("left " + cancelled / original, cancelled < original / 4);
    }
}
