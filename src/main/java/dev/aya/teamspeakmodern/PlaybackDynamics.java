/*
 * Shapes 16-bit PCM in place, one sample at a time: an optional compressor pulls levels above 4096
 * down at 3:1 and adds 1.4x makeup gain, then an optional soft limiter bends peaks above 16384
 * toward 24576. Every processed sample is then clamped to the short range. Call open before
 * process: until then attack and release are 0, so the envelope simply equals each sample's level.
 * The envelope carries over between process calls.
 */
package dev.aya.teamspeakmodern;

/**
 * Stateful fast-attack/slow-release compressor and soft safety limiter. The envelope is reset when the
 * output opens.
 */
final class PlaybackDynamics {
  private boolean compress;
  private boolean limit;
  private float envelope;
  private float attack;
  private float release;

  void configure(boolean compress, boolean limit) {
    // Switching the compressor on or off drops the old envelope, so stale level history cannot
    // shape the first new samples.
    if (this.compress != compress) reset();
    this.compress = compress;
    this.limit = limit;
  }

  void reset() {
    envelope = 0;
  }

  // 3 ms attack and 180 ms release, as per-sample smoothing coefficients
  void open(int rate) {
    reset();
    // Each coefficient is e^(-1/(rate*time)). At 48000 Hz, attack = e^(-1/144) ≈ 0.9931 and
    // release = e^(-1/8640) ≈ 0.99988.
    attack = (float) Math.exp(-1 / (rate * 0.003d));
    release = (float) Math.exp(-1 / (rate * 0.18d));
  }

  void process(short[] audio, int length) {
    if (!compress && !limit) return;
    for (int i = 0; i < length; i++) {
      float sample = audio[i];
      if (compress) {
        float level = Math.abs(sample);
        // Moves the envelope toward the level by (1 - coefficient). It uses attack when the level
        // rises and release when it falls.
        envelope = level + (level > envelope ? attack : release) * (envelope - level);
        // The exponent 2/3 gives a 3:1 ratio. At envelope 8192, gain = 2^(-2/3) ≈ 0.63, so the
        // level becomes about 5161 before makeup and about 7225 after it.
        float gain = envelope > 4096
            ? (float) Math.pow(4096 / envelope, 2d / 3d)
            : 1;
        sample *= gain * 1.4F; // makeup gain after 3:1 reduction above the threshold
      }
      // soften only excursions above the 50% knee, then clamp as the final digital-clip guard
      float overKnee = Math.abs(sample) - 16384;
      if (limit && overKnee > 0) {
        // compress the overshoot above the knee so the peak asymptotically approaches +/-24576; the curve
        // starts with unit slope at the knee, so it joins the untouched region below 16384 smoothly
        float accepted = overKnee / (1 + overKnee / 8192);
        sample = Math.copySign(16384 + accepted, sample);
      }
      // The clamp runs whenever either stage is on, because makeup gain alone can push past the
      // short range.
      audio[i] = (short) Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
    }
  }
}
