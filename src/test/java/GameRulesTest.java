/*
 * Checks the beat-detection steps and game rules of AnalyzeSoundTest one at a time, with no window
 * or audio. Each test fills the sketch's lists and arrays by hand, calls one calc method or game
 * helper, and compares the result with numbers worked out beforehand. JUnit builds a fresh sketch
 * for each test, so every list starts empty.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, on a sketch that is not started. */
class GameRulesTest {

  final AnalyzeSoundTest sketch = new AnalyzeSoundTest();

  @Test
  void fluxCountsOnlyRisingEnergy() {
    sketch.lastSpectrum[0] = 1;
    sketch.spectrum[0] = 3;
    sketch.lastSpectrum[1] = 5;
    // Bin 0 rises from 1 to 3 and adds 2. Bin 1 falls from 5 to 0 and adds nothing. That leaves a
    // single flux entry of 2, which is also the max.
    sketch.calcFluxes();
    assertEquals(List.of(2f), sketch.spectralFlux);
    assertEquals(2f, sketch.maxFlux);
  }

  @Test
  void thresholdWindowIsClippedAtTheEnds() {
    // Spikes sit at index 0 and index 39 with zeros between them. Entries 16 to 23 lie more than
    // 15 from index 0 and below 39 − 15 = 24, so they must stay 0.
    for (int i = 0; i < 40; i++) sketch.spectralFlux.add(i == 0 || i == 39 ? 30f : 0f);
    sketch.calcThresholds();
    assertEquals(40, sketch.threshold.size());
    // Each spike reaches 15 entries each way and no further.
    for (int i = 0; i < 40; i++) assertEquals(i <= 15 || i >= 24, sketch.threshold.get(i) > 0, "at " + i);
  }

  @Test
  void pruningKeepsOnlyFluxAboveTheThreshold() {
    sketch.spectralFlux.addAll(List.of(1f, 5f, 2f));
    sketch.threshold.addAll(List.of(2f, 2f, 2f));
    // 1 − 2 and 2 − 2 both give 0, so a flux equal to its threshold is dropped. 5 − 2 keeps 3.
    sketch.calcPrunes();
    assertEquals(List.of(0f, 3f, 0f), sketch.prunedFlux);
  }

  @Test
  void peaksAreStrictlyAboveBothNeighboursAndPaddedAtTheEnds() {
    sketch.prunedFlux.addAll(List.of(5f, 1f, 3f, 3f, 0f, 2f, 1f, 4f));
    // Index 0 (5) and index 7 (4) are padded to 0 even though each beats its one neighbour. The
    // pair of 3s are not strictly above each other. Only the 2 at index 5, between 0 and 1,
    // survives.
    sketch.calcPeaks();
    assertEquals(List.of(0f, 0f, 0f, 0f, 0f, 2f, 0f, 0f), sketch.peaks);
  }

  @Test
  void ampsAreScaledSoTheLoudestChunkIs128() {
    sketch.spectras = new float[][] {{1, 1}, {2, 2}, {0, 4}, {0, 0}};
    // The chunk levels run 1:2:2:0 (their sums are 2, 4, 4, 0), so every level is scaled by 128 /
    // 4 and the two loudest chunks give 128.
    sketch.calcAmps();
    assertEquals("[64.0, 128.0, 128.0, 0.0]", Arrays.toString(sketch.amps));
  }

  @Test
  void shipStaysInsideTheWindowAndLeftBeatsRight() {
    sketch.width = 1280;
    sketch.height = 400;
    AnalyzeSoundTest.Ship ship = sketch.myShip;
    ship.setX(3);
    ship.setY(398);
    // x would pass below 0 and is held at 0. y is held at 370, 30 short of the 400 height. The
    // right edge likewise stops at 1280 − 30 = 1250.
    ship.move(-1, 1);
    assertEquals(0, ship.getX());
    assertEquals(370, ship.getY());
    ship.setX(1248);
    ship.setY(2);
    ship.move(1, -1);
    assertEquals(1250, ship.getX());
    assertEquals(0, ship.getY());

    // When both keys of a pair are held, LEFT wins over RIGHT and UP wins over DOWN.
    assertEquals(0, sketch.xMovement());
    sketch.keysDown.put("RIGHT", true);
    assertEquals(1, sketch.xMovement());
    sketch.keysDown.put("LEFT", true);
    sketch.keysDown.put("UP", true);
    sketch.keysDown.put("DOWN", true);
    assertEquals(-1, sketch.xMovement());
    assertEquals(-1, sketch.yMovement());
  }

  @Test
  void aBallHitsPointsStrictlyInsideItsRadius() {
    // A size of 60 gives a hit radius of 30: a point 29 px away hits, 30 px away does not, and
    // (22, 22) away is about 31.1 px.
    AnalyzeSoundTest.Ball ball = sketch.new Ball(60);
    ball.setX(100);
    ball.setY(100);
    assertTrue(ball.isat(129, 100));
    assertFalse(ball.isat(130, 100));
    assertFalse(ball.isat(122, 122));
  }
}
