// Stand-in for the parts of the phone that Robolectric leaves out: mounted shared storage, and a
// microphone (through Robolectric's AudioRecord shadow) that records a steady tone no faster than a
// real one, so that reads wait as they do on a phone.
package dartside;

import android.os.Environment;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

public final class Phone {
  private Phone() {}

  /** Mounts the shared storage, and every AudioRecord from now on records at sampleRate. */
  public static void setUp(int sampleRate) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.addExternalDir("sdcard");
    ShadowAudioRecord.setSource(new Microphone(sampleRate));
  }

  private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private long samples;
    private long nextDueNanos;

    Microphone(int sampleRate) {
      this.sampleRate = sampleRate;
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
      long now = System.nanoTime();
      nextDueNanos = Math.max(nextDueNanos, now) + sizeInShorts * 1_000_000_000L / sampleRate;
      try {
        Thread.sleep((nextDueNanos - now) / 1_000_000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      for (int i = 0; i < sizeInShorts; i++, samples++) {
        audioData[offsetInShorts + i] = (short) (9000 * Math.sin(2 * Math.PI * 440 * samples / sampleRate));
      }
      return sizeInShorts;
    }
  }
}
