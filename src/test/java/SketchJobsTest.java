/*
 * Starts the real sketch once for the whole class and drives it end to end by posting key events
 * and reading its state. A Probe registered for draw runs queued tasks on the sketch's animation
 * thread after each frame. onFrame queues a task and blocks on its result, so state is read or
 * changed between frames rather than in the middle of a draw. Every test shares that one running
 * sketch, so each goes back to the title screen through toTitle before changing state, and play
 * builds on that. Tracks are WAV files written to a temp directory, with noise bursts at chosen
 * 1024-frame chunks so that beat positions are known in advance.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;

/**
 * Runs the real sketch once (under stubs/headless) and drives it with key events, the way its
 * window does. Never calls the sketch's exit(): it would end the test JVM.
 */
class SketchJobsTest {

  /**
   * A single sketch serves every test, so its fields carry over between tests, including
   * particleIntensity, hiscore and the loaded track.
   */
  static final AnalyzeSoundTest sketch = new AnalyzeSoundTest();
  static final Probe probe = new Probe();
  /**
   * Temp directory that holds the generated WAV tracks; start() creates it.
   */
  static File dir;

  /** Runs tasks on the sketch's own thread, after each draw(). */
  public static class Probe {
    /**
     * Filled from the test thread and drained on the sketch thread, hence a concurrent queue.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void draw() {
      // Only the tasks already queued, so that each call of frames() waits for a frame of its own.
      for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("tracks").toFile();
    // Registered before runSketch so the probe runs from the very first frame.
    sketch.registerMethod("draw", probe);
    PApplet.runSketch(new String[] {"AnalyzeSoundTest"}, sketch);
    // Returns once a few frames have been drawn, and fails if that takes more than 30 s.
    await(() -> sketch.frameCount > 2, 30000);
  }

  static <T> T onFrame(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    probe.tasks.add(task);
    // Blocks until the task has run after a later draw(). An exception thrown by the call comes
    // back wrapped in an ExecutionException, and a stalled sketch fails after 30 s.
    return task.get(30, TimeUnit.SECONDS);
  }

  static void frames(int n) throws Exception {
    // Each empty task needs a frame of its own, so n calls wait through at least n frames.
    for (int i = 0; i < n; i++) onFrame(() -> null);
  }

  static void await(BooleanSupplier done, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean()) {
      // The condition is polled every 20 ms, and the test fails once the deadline passes rather
      // than waiting forever.
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  static void post(int action, char key, int keyCode) {
    // Modifiers are 0, so no Shift or Control state reaches the key handlers.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  static void type(char key) throws Exception {
    // The key code is the upper-case character, as it is for letter and digit keys. Two frames
    // then pass so the events have been handled before the caller checks state.
    post(KeyEvent.PRESS, key, Character.toUpperCase(key));
    post(KeyEvent.RELEASE, key, Character.toUpperCase(key));
    frames(2);
  }

  static void arrow(int action, int keyCode) {
    // Arrow keys arrive as key CODED with the arrow itself in keyCode.
    post(action, (char) PConstants.CODED, keyCode);
  }

  /** Escape, posted only while a game runs, so it never reaches Processing's exit(). */
  static void toTitle() throws Exception {
    onFrame(() -> {
      // running is checked on the sketch thread between frames, not from the test thread.
      if (sketch.running) post(KeyEvent.PRESS, PConstants.ESC, PConstants.ESC);
      return null;
    });
    frames(2);
    assertFalse(sketch.running);
  }

  static void play(File track) throws Exception {
    toTitle();
    // Set while on the title screen; pressing 's' then starts a game with this file.
    sketch.filename = track.getAbsolutePath();
    type('s');
    assertTrue(sketch.running);
  }

  static File track(String name, float seconds, float volume, int... chunks) throws Exception {
    return track(name, 44100, 2, seconds, volume, chunks);
  }

  /** 16-bit WAV of silence with a short noise burst at the start of each given chunk. */
  static File track(String name, float rate, int channels, float seconds, float volume, int... chunks) throws Exception {
    // For example, 3 s at 44100 Hz is 132300 frames, or 529200 bytes in stereo.
    int frames = (int) (seconds * rate);
    byte[] bytes = new byte[frames * channels * 2];
    // Seeded, so every call writes the same noise and tracks differ only in volume, rate, channels
    // and burst timing.
    Random random = new Random(1);
    for (int chunk : chunks) {
      for (int j = 0; j < 200; j++) {
        // A linear fade over 200 samples, starting from at most volume × 30000; at 0.8 the peak is
        // 24000.
        int v = (int) (volume * 30000 * (random.nextFloat() * 2 - 1) * (1 - j / 200f));
        // Each burst starts 100 frames into its chunk, and every channel gets the same value. For
        // chunk 20 in stereo it starts at byte (20 × 1024 + 100) × 4 = 82320. A burst that runs
        // past the end of the track throws ArrayIndexOutOfBoundsException.
        for (int at = (chunk * 1024 + 100 + j) * channels * 2, c = 0; c < channels; c++, at += 2) {
          // Little-endian order, low byte first, to match bigEndian false below.
          bytes[at] = (byte) v;
          bytes[at + 1] = (byte) (v >> 8);
        }
      }
    }
    File file = new File(dir, name + ".wav");
    // Signed 16-bit PCM.
    AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames),
      AudioFileFormat.Type.WAVE, file);
    return file;
  }

  /**
   * Posted from the test thread, then waits up to 30 s for any showing window to contain a
   * JFileChooser.
   */
  static JFileChooser openChooser() throws Exception {
    post(KeyEvent.PRESS, 'o', 'O');
    JFileChooser[] found = new JFileChooser[1];
    await(() -> {
      for (Window w : Window.getWindows()) if (w.isShowing() && found[0] == null) found[0] = find(w);
      return found[0] != null;
    }, 30000);
    return found[0];
  }

  static JFileChooser find(Container c) {
    if (c instanceof JFileChooser) return (JFileChooser) c;
    for (Component child : c.getComponents()) {
      // Depth-first search; only Containers can hold the chooser.
      JFileChooser found = child instanceof Container ? find((Container) child) : null;
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void titleScreen() throws Exception {
    toTitle();
    assertEquals(PConstants.P3D, sketch.sketchRenderer());
    assertEquals(1280, sketch.width);
    assertEquals(400, sketch.height);
    assertTrue(sketch.sprite.width > 0);
    // The copy is taken on the sketch thread after a frame has finished.
    int[] pixels = onFrame(() -> {
      sketch.loadPixels();
      return sketch.pixels.clone();
    });
    // Five lines of light text on black, with baselines 20 px apart from y = 22.
    for (int line = 0; line < 5; line++) {
      boolean lit = false;
      for (int y = 10 + 20 * line; y <= 22 + 20 * line; y++) {
        for (int x = 8; x < 400; x++) lit |= sketch.brightness(pixels[y * 1280 + x]) > 150;
      }
      assertTrue(lit, "line " + line);
    }
    // From row 120 down, below the fifth line, every pixel must be fully black.
    for (int y = 120; y < 400; y++) {
      for (int x = 0; x < 1280; x++) assertEquals(0, sketch.brightness(pixels[y * 1280 + x]));
    }
  }

  @Test
  void particleIntensity() throws Exception {
    toTitle();
    // On the title screen, a digit sets the intensity.
    type('7');
    assertEquals(7, sketch.particleIntensity);
    play(track("intensity", 3, 0.8f, 20));
    for (AnalyzeSoundTest.ParticleSystem ps : new AnalyzeSoundTest.ParticleSystem[] {sketch.ps, sketch.ps2, sketch.ps3}) {
      // An intensity of 7 gives 1750 particles in each of the three systems, which is 250 per
      // step.
      assertEquals(1750, ps.particles.size());
    }
    // A digit pressed during a game leaves the intensity unchanged.
    type('2');
    assertEquals(7, sketch.particleIntensity);
    toTitle();
    // Leaves the shared sketch at intensity 4 for the tests that follow.
    type('4');
  }

  @Test
  void openTrack() throws Exception {
    toTitle();
    File chosen = track("chosen", 1, 0.8f, 10);
    JFileChooser chooser = openChooser();
    // Swing components are changed on the event dispatch thread.
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(chosen);
      chooser.approveSelection();
    });
    frames(2);
    assertEquals(chosen.getAbsolutePath(), sketch.filename);
    JFileChooser again = openChooser();
    // Cancelling must leave the earlier chosen file in place.
    SwingUtilities.invokeAndWait(again::cancelSelection);
    frames(2);
    assertEquals(chosen.getAbsolutePath(), sketch.filename);
  }

  @Test
  void startGame() throws Exception {
    int[] beats = {20, 45, 70, 95, 120};
    play(track("beats", 3, 0.8f, beats));
    // 132300 / 1024 is about 129.2, and the partial chunk at the end makes the count 130.
    assertEquals(3 * 44100 / 1024 + 1, sketch.spectras.length);
    assertEquals(sketch.spectras.length, sketch.amps.length);
    // b walks the beat list in step with i. Each burst chunk must hold a peak, and every other
    // chunk must hold none.
    for (int i = 0, b = 0; i < sketch.peaks.size(); i++) {
      boolean beat = b < beats.length && beats[b] == i;
      assertEquals(beat, sketch.peaks.get(i) > 0, "peak at " + i);
      if (beat) b++;
    }
    assertTrue(sketch.jingle.isPlaying());
    // Balls must appear within 10 s of the start.
    await(() -> !sketch.myBalls.isEmpty(), 10000);

    // At 48 kHz a chunk lasts 1024 / 48 ms, and the level keeps pace with the music.
    play(track("fast", 48000, 2, 3, 0.8f, 20));
    await(() -> sketch.time > 2000, 10000);
    float[] at = onFrame(() -> new float[] {sketch.time, sketch.spectraidx});
    // time is in ms, so the chunk index is time × 48000 / 1000 / 1024. At 2000 ms that is 93.75,
    // and the check allows one chunk either way.
    assertEquals(at[0] * 48 / 1024, at[1], 1);
    // A mono track is a level too.
    play(track("mono", 44100, 1, 3, 0.8f, beats));
    // The first burst chunk still peaks when the track has one channel.
    assertTrue(sketch.peaks.get(beats[0]) > 0);
    toTitle();
  }

  @Test
  void flyTheShip() throws Exception {
    play(track("fly", 3, 0.8f, 100));
    arrow(KeyEvent.PRESS, PConstants.RIGHT);
    frames(2);
    float[] moved = shipMove();
    // moved[1] frames passed between the two reads, at 5 px per frame to the right.
    assertEquals(5 * moved[1], moved[0]);
    arrow(KeyEvent.PRESS, PConstants.LEFT);
    frames(2);
    moved = shipMove();
    // With both keys held, LEFT wins and the ship moves 5 px per frame to the left.
    assertEquals(-5 * moved[1], moved[0]);
    arrow(KeyEvent.RELEASE, PConstants.LEFT);
    arrow(KeyEvent.RELEASE, PConstants.RIGHT);

    // Waits out any earlier recovery so the hit below starts a fresh one.
    await(() -> sketch.myShip.getRecoveryTime() == 0, 10000);
    int before = onFrame(() -> {
      // Clearing the balls leaves the new one as the only ball that can hit.
      sketch.myBalls.clear();
      sketch.makeABall(20);
      // Placed 10 px to the right of the ship's x, at the same y.
      sketch.myBall.setX(sketch.myShip.getX() + 10);
      sketch.myBall.setY(sketch.myShip.getY());
      return sketch.score;
    });
    int after = onFrame(() -> sketch.score);
    // The next frame costs 500 for the hit and adds 1.
    assertEquals(before - 500 + 1, after);
    // After that frame, recovery reads 49 and the background is opaque red in ARGB.
    assertEquals(49, sketch.myShip.getRecoveryTime());
    assertEquals(0xFFFA0000, sketch.mybg);
    toTitle();
  }

  @Test
  void backToTitle() throws Exception {
    File track = track("short", 1, 0.8f, 10);
    int best = sketch.hiscore;
    long started = System.currentTimeMillis();
    play(track);
    await(() -> !sketch.running, 20000);
    // A 1 s track still keeps the game running for at least 6 s.
    assertTrue(System.currentTimeMillis() - started >= 6000);
    frames(2);
    // hiscore must be the larger of its old value and this game's score.
    best = Math.max(best, sketch.score);
    assertEquals(best, sketch.hiscore);

    // Baseline count of open lines, taken at the title screen after a finished game.
    int lines = openLines();
    play(track);
    // The last game's player and sample are closed when the next one loads; their lines shut soon after.
    await(() -> openLines() == lines, 5000);
    toTitle();
    // Going back to the title stops the jingle.
    assertFalse(sketch.jingle.isPlaying());
    frames(2);
    assertEquals(Math.max(best, sketch.score), sketch.hiscore);
  }

  @Test
  void quietTrackAfterLoudKeepsItsOwnScale() throws Exception {
    // Both tracks have the same seeded bursts at chunks 20 and 50; 0.016 is 2% of 0.8.
    File loud = track("loud", 2, 0.8f, 20, 50);
    File quiet = track("quiet", 2, 0.016f, 20, 50);
    // The quiet copy, at 2% of the volume, gives the same sizes as the loud track when played first.
    play(loud);
    float first = biggestPeak();
    play(quiet);
    // Peaks are divided by maxFlux, so a track's overall volume cancels out; the check allows 1%.
    assertEquals(first, biggestPeak(), first * 0.01f);
    toTitle();
  }

  /** How far the ship moves in x between two frames, and over how many frames. */
  static float[] shipMove() throws Exception {
    // Each read waits for a later frame, so the two frame counts differ by at least 1.
    float[] a = onFrame(() -> new float[] {sketch.myShip.getX(), sketch.frameCount});
    float[] b = onFrame(() -> new float[] {sketch.myShip.getX(), sketch.frameCount});
    return new float[] {b[0] - a[0], b[1] - a[1]};
  }

  static int openLines() {
    int n = 0;
    // Sums the open source lines across every mixer the audio system reports.
    for (Mixer.Info info : AudioSystem.getMixerInfo()) n += AudioSystem.getMixer(info).getSourceLines().length;
    return n;
  }

  static float biggestPeak() {
    float max = 0;
    // A height of 400 gives 400 / 10 = 40 in integer division, so a peak equal to maxFlux yields
    // 45.
    for (float peak : sketch.peaks) max = Math.max(max, peak / sketch.maxFlux * (sketch.height / 10) + 5);
    return max;
  }
}
