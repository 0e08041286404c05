/*
 * Applies the audio choices stored under "audio.echo", "audio.compressor" and "audio.limiter" to
 * the client's audio, which it records through AudioRecord and plays through AudioTrack. Starting
 * either side opens the processors at that side's sample rate. Played 16-bit buffers go through
 * PlaybackDynamics and are then handed to SoftwareEcho as the far end; captured buffers have that
 * echo removed in place before the client reads them. applyProfile rereads the choices.
 */
package dev.aya.teamspeakmodern;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.Arrays;

final class AudioProcessing {
    private final SharedPreferences preferences;
    private final SoftwareEcho echo = new SoftwareEcho();
    private final PlaybackDynamics dynamics = new PlaybackDynamics();
    private int captureRate;
    private int renderRate;
    /** Playback latency in milliseconds, passed to the echo canceller with each capture. */
    private int renderDelay;

    AudioProcessing(SharedPreferences preferences) {
        this.preferences = preferences;
        applyProfile();
    }

    void applyProfile() {
        echo.setEnabled(preferences.getBoolean("audio.echo", false));
        dynamics.configure(preferences.getBoolean("audio.compressor", false),
                preferences.getBoolean("audio.limiter", false));
    }

    /** The hooks sit on the framework's audio classes, so the client's loader is not needed. */
    void install(ClassLoader loader) {
        XposedHelpers.findAndHookMethod(AudioRecord.class, "startRecording", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                captureRate = ((AudioRecord) param.thisObject).getSampleRate();
                openEcho();
            }
        });
        XposedHelpers.findAndHookMethod(AudioTrack.class, "play", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                AudioTrack track = (AudioTrack) param.thisObject;
                renderRate = track.getSampleRate();
                renderDelay = track.getBufferSizeInFrames() * 1000 / renderRate;
                dynamics.open(renderRate);
                openEcho();
            }
        });
        // Before the write, so the track plays the shaped samples.
        XposedHelpers.findAndHookMethod(AudioTrack.class, "write", short[].class, int.class,
                int.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        short[] audio = (short[]) param.args[0];
                        int offset = (int) param.args[1];
                        short[] played = Arrays.copyOfRange(audio, offset, offset + (int) param.args[2]);
                        dynamics.process(played, played.length);
                        System.arraycopy(played, 0, audio, offset, played.length);
                        echo.render(played);
                    }
                });
        // After the read, on the samples it returned: a negative result is an error code.
        XposedHelpers.findAndHookMethod(AudioRecord.class, "read", short[].class, int.class,
                int.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        int count = param.getResult() instanceof Integer ? (int) param.getResult() : 0;
                        if (count <= 0) return;
                        short[] audio = (short[]) param.args[0];
                        int offset = (int) param.args[1];
                        short[] captured = Arrays.copyOfRange(audio, offset, offset + count);
                        echo.capture(captured, renderDelay);
                        System.arraycopy(captured, 0, audio, offset, count);
                    }
                });
    }

    /** The canceller needs both rates, so it opens once both sides have started. */
    private void openEcho() {
        if (captureRate > 0 && renderRate > 0) {
            echo.open(captureRate, renderRate, preferences.getBoolean("audio.echo", false));
        }
    }
}
