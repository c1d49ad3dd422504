/*
 * Turns an audio file into a dodging game drawn with Processing: startGame loads the file twice,
 * runs the whole analysis up front, then starts playback and the clock. doAnalysis fills spectras,
 * spectralFlux, threshold, prunedFlux, peaks and amps, which draw later reads through one index
 * derived from elapsed playback time. Each flux peak passed spawns a Ball moving left, and doGame
 * moves the balls, tests them against the Ship and updates the score. Key events write keysDown,
 * which the movement methods read each frame, and running switches draw between the title screen
 * and play.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JFileChooser;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class AnalyzeSoundTest extends PApplet {

  Minim minim;
  AudioPlayer jingle;
  AudioSample jingle2;
  String filename = "ww.mp3";
  FFT fft;

  /**
   * Hold the current and previous chunk's FFT bands during calcSpectras, so calcFluxes can compare
   * consecutive chunks; only the first 512 slots receive bands.
   */
  float[] spectrum = new float[513];
  float[] lastSpectrum = new float[513];
  float[][] spectras;
  float[] amps;
  float flux;
  ArrayList<Float> spectralFlux = new ArrayList<Float>();
  /**
   * The threshold at index i is the mean flux over up to 15 neighbours on each side (31 entries),
   * multiplied by 1.5.
   */
  int threshold_window = 15;
  float multiplier = 1.5f;
  ArrayList<Float> threshold = new ArrayList<Float>();
  ArrayList<Float> prunedFlux = new ArrayList<Float>();
  ArrayList<Float> peaks = new ArrayList<Float>();

  /**
   * spectraidx is the analysis index for the current playback moment; lastidx is its value on the
   * previous frame, so the indexes between two frames are each handled once.
   */
  int spectraidx = 0;
  int lastidx = 0;
  /**
   * Largest flux seen in the analysis, used to scale flux to 0..1 for the graph, the red line,
   * ball sizes and the blue tint.
   */
  float maxFlux = 0;

  int time = 0;
  int starttime = 0;

  ParticleSystem ps;
  ParticleSystem ps2;
  ParticleSystem ps3;

  int particleIntensity = 4;
  PImage sprite;

  int mybg;

  Ball myBall;
  ArrayList<Ball> myBalls = new ArrayList<Ball>();

  Ship myShip = new Ship();

  /**
   * Blue channel of the background and particles, raised at peaks and decayed between them; see
   * draw.
   */
  int lastblue = 0;
  int score = 0;
  int hiscore = 0;
  boolean running = false;

  /**
   * Arrow key state by name, set true on press and false on release; a key never pressed has no
   * entry.
   */
  HashMap<String, Boolean> keysDown = new HashMap<String, Boolean>();

  public void settings() {
    // The 1280x400 size sets the ranges used for ball spawning, ship clamping and graph scaling.
    size(1280, 400, P3D);
  }

  public void setup() {
    frameRate(120);

    minim = new Minim(this);
    sprite = loadImage("sprite.png");
    // Depth writes are turned off so overlapping translucent particle sprites blend instead of
    // hiding those drawn after them.
    hint(DISABLE_DEPTH_MASK);
  }

  public void selectFile() {

    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(fc.getAcceptAllFileFilter());
    // The dialog blocks until closed; filename changes only when a file is approved, and that file
    // is loaded at the next startGame.
    int returnVal = fc.showOpenDialog(null);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      filename = fc.getSelectedFile().getAbsolutePath();
    }
  }

  public void startGame() {
    // The player streams the track for playback, and the sample gives the whole file at once for
    // the analysis. The last game's pair is closed first.
    if (jingle != null) jingle.close();
    if (jingle2 != null) jingle2.close();
    // 1024 is the player's buffer size, which shipSineJets walks each frame.
    jingle = minim.loadFile(filename, 1024);
    jingle2 = minim.loadSample(filename, 1024);
    mybg = color(0, 0, 0);
    background(mybg);

    //Clean up from the last game
    spectralFlux.clear();
    threshold.clear();
    prunedFlux.clear();
    peaks.clear();
    myBalls.clear();
    // maxFlux must be reset here because calcFluxes only ever raises it.
    maxFlux = 0;
    score = 0;

    //Setup particle system
    ps = new ParticleSystem(particleIntensity * 250);
    ps2 = new ParticleSystem(particleIntensity * 250);
    ps3 = new ParticleSystem(particleIntensity * 250);

    //Analyze the music
    doAnalysis();
    running = true;
    time = millis();
    starttime = time;
    jingle.play();
  }

  public void draw() {
    background(mybg);

    // Title screen; the high score is updated here, once the game has stopped.
    if (!running) {

      if (score > hiscore) {
        hiscore = score;
      }

      mybg = color(0, 0, 0);
      fill(255);
      textSize(16);
      text("Press S to start", 8, 22);
      text("Press O to open an audio file to play", 8, 42);
      text("Use the arrow keys to avoid the obstacles.", 8, 62);
      text("High Score: " + hiscore, 8, 82);
      text("Current Particle Intensity Level: " + particleIntensity + " (press keys 1-8 to change)", 8, 102);

      return;
    }

    time = millis() - starttime;
    // At 2330 ms into a 44.1 kHz track this gives spectrum 100; the index also selects the flux,
    // peak and amplitude entries for that moment.
    spectraidx = parseInt(time / (1024000f / jingle.sampleRate()));
    /*
    Each spectrum covers 1024 samples: 23.2 ms at 44.1 kHz, 21.3 ms at 48 kHz.
     */

    if (spectraidx < spectras.length) {

      drawGraph(spectralFlux, color(0, 255, 255));
      ps.setEmitter(width*1/4, -10);
      ps2.setEmitter(width*2/4, -10);
      ps3.setEmitter(width*3/4, -10);
      ps.update();
      ps.display();
      ps2.update();
      ps2.display();
      ps3.update();
      ps3.display();
      drawFFT(spectraidx);

      stroke(color(255, 0, 0));
      // With height 400 this maps flux 0 to y 320 and maxFlux to y 80, the same mapping drawGraph
      // uses, so the red line crosses the cyan curve at the current point.
      float fluxY = (height * 4/5-spectralFlux.get(spectraidx)/maxFlux *  (height * 3/5));
      line(0, fluxY, width, fluxY);

      stroke(color(255, 255, 0));
      // The yellow marker shows progress through the track as a fraction of the screen width.
      float markerX = spectraidx / (float)spectras.length * width;
      line(markerX, 0, markerX, height);  

      stroke(255);
      // Spawn a ball for each peak reached since the last frame
      for (int i = lastidx + 1; i <= spectraidx; i++) {
        // Peak values are zero except at local maxima; with height 400 a peak at half of maxFlux
        // passes 0.5 * 40 + 5 = 25, a ball of diameter 75, and raises lastblue by 150. Each index
        // without a peak lowers it by 10.
        if (peaks.get(i) > 0) {
          makeABall(peaks.get(i)/maxFlux * (height/10) + 5);
          lastblue = parseInt(min(255, lastblue + (peaks.get(i)/maxFlux * 200) + 50));
        } else {
          lastblue = max(0, lastblue - 10);
        }
      }

      // amps runs 0..128, so red falls from 64 to 0 and green rises from 0 to 128 as the chunk
      // gets louder.
      mybg = color(64 - amps[spectraidx] / 2, amps[spectraidx], lastblue);
      // New colours reach only particles reborn after this call; live particles keep theirs.
      ps.setRGB(parseInt(amps[spectraidx]) * 2, parseInt(amps[spectraidx]) * 2, lastblue);
      ps2.setRGB(parseInt(amps[spectraidx]) * 2, parseInt(amps[spectraidx]) * 2, lastblue);
      ps3.setRGB(parseInt(amps[spectraidx]) * 2, parseInt(amps[spectraidx]) * 2, lastblue);
    } else if (millis() > jingle.length() + starttime + 5000) {
      running = false;
    }

    lastidx = spectraidx;

    myShip.draw();

    textSize(20);
    fill(255, 255, 255);
    text("Score: " + score, 8, 22);

    // doGame runs after the analysis visuals, so the balls draw on top of them.
    doGame();
  }

  public void makeABall(float peak) {
    // With height 400 draw passes values from 5 to 45, so this drops peaks below 1/40 of maxFlux.
    if (peak < 6) return; // Don't care about small peaks

    // Size is the diameter, three times the argument: 18 to 135 pixels for arguments from 6 to 45.
    myBall = new Ball(peak * 3);
    // Balls enter at the right edge at a random height; at 5 pixels per frame one crosses 1280
    // pixels in 256 frames.
    myBall.setX(width);
    myBall.setY(random(0, height));
    myBalls.add(myBall);
  }

  public void doGame() {
    /**
     *  Main Game Loop Goes Here
     *  1) Move balls left
     *  2) If balls are offscreen, get rid of them
     *  3) Get ship x and y
     *  4) Collision Detection
     */

    int shipX = (int) myShip.getX();
    int shipY = (int) myShip.getY();
    int shipSize = (int) myShip.getSize();

    // Iterating from the end lets remove(index) drop a ball without skipping the next one.
    for (int index = myBalls.size() - 1; index >= 0; index--) {

      //Move balls
      myBalls.get(index).left();

      //Get rid of extraneous balls (references to balls per draw() can be limited)
      if (myBalls.get(index).offscreen()) {
        myBalls.remove(index);
      } else {

        myBalls.get(index).draw();

        //A hit costs points and makes the ship briefly invulnerable
        if (myShip.getRecoveryTime() == 0
          &&
          ( myBalls.get(index).isat(shipX, shipY)
          || myBalls.get(index).isat(shipX + shipSize, shipY + shipSize / 2)
          || myBalls.get(index).isat(shipX, shipY + shipSize)
          ))
        {
          // The three tested points are the corners of the ship's triangle as Ship.draw places
          // them; a hit is a corner closer to a ball's centre than its radius. 50 frames of
          // recovery is about 0.4 s at the 120 fps target, and no hit counts until it runs out.
          score -= 500;
          myShip.setRecoveryTime(50);
        }

        if (myShip.getRecoveryTime() > 0) {
          // Flashes the background red, starting at 250 after a hit and fading; it is set only
          // while some ball is on screen.
          mybg = color(myShip.getRecoveryTime() * 5, 0, 0);
        }
      }
    }

    myShip.move(xMovement(), yMovement());

    shipSineJets();

    //Count down the invulnerability and award a point for every frame survived
    myShip.decrementRecoveryTime();
    score++;
  }

  public float xMovement() {
    // LEFT wins when both horizontal keys are held; containsKey keeps get from returning null,
    // which the comparison with true would unbox. The result is a direction that Ship.move scales
    // by the ship's speed.
    if ((keysDown.containsKey("LEFT") && keysDown.get("LEFT") == true))
      return -1;
    if ((keysDown.containsKey("RIGHT") && keysDown.get("RIGHT") == true))
      return 1;
    return 0;
  }

  public float yMovement() {
    // As in xMovement, UP wins when both vertical keys are held.
    if ((keysDown.containsKey("UP") && keysDown.get("UP") == true))
      return -1;
    if ((keysDown.containsKey("DOWN") && keysDown.get("DOWN") == true))
      return 1;
    return 0;
  }

  public void backToTitle() {
    running = false;
    // Pausing leaves jingle open; startGame closes it before loading again.
    jingle.pause();
  }

  public void keyPressed() {
    if (key == CODED) {
      if (keyCode == LEFT)
        keysDown.put("LEFT", true);
      if (keyCode == RIGHT)
        keysDown.put("RIGHT", true);
      if (keyCode == UP)
        keysDown.put("UP", true);
      if (keyCode == DOWN)
        keysDown.put("DOWN", true);
    }

    // Clearing key keeps Escape from closing the sketch, and returns to the title screen instead.
    if (key == ESC && running) {
      key = 0;
      backToTitle();
    }

    // Title-screen keys only; the letter tests are case-sensitive, so only lowercase s and o act.
    if (!running) {
      if (key == 's') {
        startGame();
      }
      if (key == 'o') {
        selectFile();
      }
      if (key == '1') {
        particleIntensity = 1;
      }
      if (key == '2') {
        particleIntensity = 2;
      }
      if (key == '3') {
        particleIntensity = 3;
      }
      if (key == '4') {
        particleIntensity = 4;
      }
      if (key == '5') {
        particleIntensity = 5;
      }
      if (key == '6') {
        particleIntensity = 6;
      }
      if (key == '7') {
        particleIntensity = 7;
      }
      if (key == '8') {
        particleIntensity = 8;
      }
    }
  }

  public void keyReleased() {
    if (key == CODED) {
      if (keyCode == LEFT)
        keysDown.put("LEFT", false);
      if (keyCode == RIGHT)
        keysDown.put("RIGHT", false);
      if (keyCode == UP)
        keysDown.put("UP", false);
      if (keyCode == DOWN)
        keysDown.put("DOWN", false);
    }
  }

  public void doAnalysis() {

    calcSpectras();
    // This call appends one more flux entry from the last chunk pair, so the flux-derived lists
    // hold one entry more than spectras; draw reads only indexes below spectras.length.
    calcFluxes();
    // Order matters: each step reads the list the previous one filled, and calcAmps reads
    // spectras.
    calcThresholds();
    calcPrunes();
    calcPeaks();
    calcAmps();
  }

  public void calcSpectras() {

    // A mono track has only the left channel, which then counts twice.
    float[] channel = jingle2.getChannel(jingle2.type() == Minim.MONO ? AudioSample.LEFT : AudioSample.RIGHT);
    float[] channel2 = jingle2.getChannel(AudioSample.LEFT);

    // Mix both channels into one
    for (int i = 0; i < channel.length; i++) {
      // channel2 becomes the mixed signal, summed rather than averaged, so values can exceed the
      // range of one channel.
      channel2[i] = channel2[i] + channel[i];
    }

    int fftSize = 1024;
    float[] fftSamples = new float[fftSize];
    fft = new FFT(fftSize, jingle2.sampleRate());
    // The extra chunk takes the remainder: 2500 samples give chunks of 1024, 1024 and 452, the
    // last zero-padded to 1024. With an exact multiple, such as 2048 samples, the last chunk has
    // no samples and is all zeros.
    int totalChunks = (channel2.length / fftSize) + 1;
    spectras = new float[totalChunks][fftSize/2];

    for (int chunkIndx = 0; chunkIndx < totalChunks; ++chunkIndx) {
      int chunkSize = min( channel2.length - chunkIndx * fftSize, fftSize );

      // copy the current chunk into our analysis array
      arraycopy(channel2, chunkIndx * fftSize, fftSamples, 0, chunkSize);
      if ( chunkSize < fftSamples.length) {
        Arrays.fill(fftSamples, chunkSize, fftSamples.length, 0.0f);
      }
      fft.forward( fftSamples ); //perform a forward fft on the samples in fftSamples

      // Saving the previous bands before spectrum is overwritten is what lets calcFluxes compare
      // consecutive chunks.
      arraycopy( spectrum, 0, lastSpectrum, 0, spectrum.length );

      for (int i = 0; i < 512; i++) {

        spectras[chunkIndx][i] = fft.getBand(i);
        spectrum[i] = fft.getBand(i);
      }

      // One flux value per chunk, appended in chunk order.
      calcFluxes();
    }
  }

  public void calcFluxes() {

    flux = 0;
    // Only rises count: a bin going from 2 to 5 adds 3, one going from 5 to 1 adds 0, so onsets
    // raise flux and decays don't.
    for (int i = 0; i < spectrum.length; i++) {
      float difference = spectrum[i] - lastSpectrum[i];
      flux += (difference < 0) ? 0 : difference;
    }

    if (flux > maxFlux) {
      maxFlux = flux;
    }

    spectralFlux.add(flux);
  }

  public void calcThresholds() {

    for (int i = 0; i < spectralFlux.size(); i++) {
      // Near the ends the window is cut: at i = 3 it spans 0..18, 19 entries, and the mean divides
      // by that count.
      int leftidx = max(0, i - threshold_window); 
      int rightidx = min(spectralFlux.size() - 1, i + threshold_window);
      float mean = 0;

      for (int j = leftidx; j <= rightidx; j++) {
        mean += spectralFlux.get(j);
      }

      mean /= (rightidx - leftidx + 1);
      threshold.add(mean * multiplier);
    }
  }

  public void calcPrunes() {

    for (int i = 0; i < threshold.size(); i++) {
      // Keeps only the excess over the threshold: flux 9 against threshold 6 gives 3, and flux at
      // or below the threshold gives 0.
      if (threshold.get(i) <= spectralFlux.get(i)) {
        prunedFlux.add(spectralFlux.get(i) - threshold.get(i));
      } else {
        prunedFlux.add(0.0f);
      }
    }
  }

  public void calcPeaks() {

    // The ends can't be compared with both neighbours, so they are always 0, and peaks ends up as
    // long as prunedFlux.
    peaks.add(0.0f);
    for (int i = 1; i<prunedFlux.size() - 1; i++) {
      // A peak must be strictly greater than both neighbours, so two equal adjacent maxima give no
      // peak.
      if ((prunedFlux.get(i) > prunedFlux.get(i + 1)) && (prunedFlux.get(i) > prunedFlux.get(i - 1))) {
        peaks.add(prunedFlux.get(i));
      } else {
        peaks.add(0.0f);
      }
    }
    peaks.add(0.0f);
  }

  public void calcAmps() {

    amps = new float[spectras.length];
    float max = 0;
    for (int i = 0; i < spectras.length; i++) {
      float sum = 0;
      for (int j = 0; j < spectras[i].length; j++) {
        sum += spectras[i][j];
      }

      // A chunk's loudness is the sum of its band magnitudes.
      amps[i] = sum;
      if (sum > max) {
        max = sum;
      }
    }

    for (int i = 0; i < amps.length; i++) {

      // Scales so the loudest chunk gets 128 and others proportionally; half the loudest sum gives
      // 64.
      amps[i] = amps[i] / max * 128;
    }
  }

  public void drawGraph( ArrayList<Float> graph, int myColor ) {
    stroke(myColor);
    float count = graph.size();
    // The first segment starts at (0, 300) with height 400, not at the first data point.
    float prevY = height * 3/4;
    float prevX = 0;

    for (int i = 0; i < count; i++) {

      // Spreads every entry across the full width, so the whole track's flux shows at once.
      float x = i / count * width;
      float y = height * 4/5 - graph.get(i)/maxFlux *  (height * 3/5);
      line(prevX, prevY, x, y);
      prevX = x;
      prevY = y;
    }
  }

  public void drawFFT( int inSpectraIndx ) {


    int count = spectras[inSpectraIndx].length;

    stroke(color(170, 200, 0));

    for (int i = 0; i < count; i++) {

      // Bin 0 sits at the right edge and higher bins go left; each bar hangs from the top, ten
      // pixels per unit of band magnitude.
      line(width - i / (float)count * width, 0, width - i / (float)count * width, spectras[inSpectraIndx][i] * 10);
    }
  }

  public void shipSineJets() {
    // Draws the player's current buffer as two waveforms from the left edge to the ship: left
    // channel 5 pixels below its top, right channel 5 pixels above its bottom, 30 pixels per unit
    // of sample.
    for (int i = 0; i < jingle.bufferSize() - 1; i++)
    {
      float x1 = map( i, 0, jingle.bufferSize(), 0, myShip.getX() );
      float x2 = map( i+1, 0, jingle.bufferSize(), 0, myShip.getX() );
      float baseY = myShip.getY() + 5;
      float baseY2 = baseY - 10 + myShip.getSize();

      line( x1, baseY + jingle.left.get(i)*30, x2, baseY + jingle.left.get(i+1)*30 );
      line( x1, baseY2 + jingle.right.get(i)*30, x2, baseY2 + jingle.right.get(i+1)*30 );
    }
  }

  // A simple Particle class

  class Particle {
    PVector velocity;
    float lifespan = 255;
    PShape part;
    float partSize;
    PVector gravity = new PVector(0, 0.1f);
    int red, grn, blu;

    Particle(int red, int grn, int blu) {
      partSize = random(10, 60);
      // A PShape can be built from individual vertices using the beginShape() and endShape() functions.
      part = createShape();
      part.beginShape(QUAD);
      part.noStroke();
      part.texture(sprite);
      part.normal(0, 0, 1);
      part.vertex(-partSize/2, -partSize/2, 0, 0);
      part.vertex(+partSize/2, -partSize/2, sprite.width, 0);
      part.vertex(+partSize/2, +partSize/2, sprite.width, sprite.height);
      part.vertex(-partSize/2, +partSize/2, 0, sprite.height);
      part.endShape();

      this.red = red;
      this.grn = grn;
      this.blu = blu;
      // Particles start below the screen at (width/2, height*2) with a random lifespan, so the
      // first ones die and are reborn at the emitters at staggered times instead of all together.
      rebirth( width/2, height*2, this.red, this.grn, this.blu);

      // Lifespan
      lifespan = random(255);
    }

    public PShape getShape() {
      return part;
    }

    public void rebirth(float x, float y, int red, int grn, int blu) {
      // Start position is dependent on just one emitter now.
      // Initial velocity is random and relatively small.
      float angle = random(TWO_PI);
      float speed = random(0.5f, 4);
      velocity = new PVector(cos(angle), sin(angle));
      velocity.mult(speed);
      lifespan = 255.0f;
      // Resetting the matrix before translating makes the position absolute; update's translations
      // accumulate from here.
      part.resetMatrix();
      part.translate(x, y);
      this.red = red;
      this.grn = grn;
      this.blu = blu;
    }

    // Whether the particle has faded out
    public boolean isDead() {
      // lifespan drops by 1 per update from 255, so a reborn particle lives 256 updates.
      if (lifespan < 0) {
        return true;
      } else {
        return false;
      }
    }

    public void update() {

      lifespan -= 1;
      // Velocity changes according to gravity
      velocity.add(gravity);
      // Fading!
      part.setTint(color(red, grn, blu, lifespan));
      // Moving the PShape
      part.translate(velocity.x, velocity.y);
    }
  }

  class ParticleSystem {

    ArrayList<Particle> particles;
    PShape particleShape;
    int red = 255;
    int grn = 255;
    int blu = 255;

    ParticleSystem(int particleCount) {
      particles = new ArrayList<Particle>();
      // The GROUP shape holds every particle's shape as a child, so display draws them all with a
      // single shape() call.
      particleShape = createShape(GROUP);
      for (int i = 0; i < particleCount; i++) {
        // Created with the default white; the colour is set at rebirth from the system's current
        // RGB.
        Particle particle = new Particle( this.red, this.grn, this.blu);
        particles.add(particle);
        particleShape.addChild(particle.getShape());
      }
    }

    public void update() {
      for (Particle particle : particles) {
        particle.update();
      }
    }


    public void setEmitter(float x, float y) {
      // We go through each particle to find which one's ready to be rebirthed.
      for (Particle particle : particles) {
        // With the emitter at y = -10, reborn particles start just above the top edge and gravity
        // pulls them down.
        if (particle.isDead()) {
          particle.rebirth(x, y, red, grn, blu);
        }
      }
    }

    public void setRGB(int red, int grn, int blu) {
      this.red = red;
      this.grn = grn;
      this.blu = blu;
    }

    public void display() {
      shape(particleShape);
    }
  }



  class Ball {

    private float size;
    private float x;
    private float y;

    Ball(float mySize) {
      size = mySize;
    }

    public void setX(float myx) {
      x = myx;
    }

    public void setY(float myy) {
      y = myy;
    }

    public void draw() {
      stroke(255);
      fill(180);
      // Ellipses are drawn from the centre by default, so x, y is the centre and size the
      // diameter, matching isat's radius test.
      ellipse(x, y, size, size);
    }

    public void left() {
      x-=5;
    }

    public void right() {
      x+=5;
    }

    public boolean offscreen() {
      // A ball counts as offscreen once its centre passes the left edge, while half of it may
      // still show.
      if (x < 0) return true;
      return false;
    }

    public boolean isat(int myx, int myy) {
      if (sqrt(pow(myx - x, 2) + pow(myy - y, 2)) < size / 2) return true;
      return false;
    }
  }

  class Ship {

    private float x;
    private float y;
    private float size;
    private float speed;
    private int recoveryTime;

    Ship() {
      size = 30;
      speed = 5;
      x = 40;
      y = 160;
    }

    public void setX(float myx) {
      x = myx;
    }

    public void setY(float myy) {
      y = myy;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }

    public void setRecoveryTime(int myRecoveryTime) {
      // Negative values are stored as 0.
      recoveryTime = max(myRecoveryTime, 0);
    }

    public void decrementRecoveryTime() {
      if (recoveryTime > 0) {
        recoveryTime--;
      }
    }

    public int getRecoveryTime() {
      return recoveryTime;
    }

    public float getSize() {
      return size;
    }

    public void move(float deltaX, float deltaY)
    {
      x = x + deltaX * speed;
      y = y + deltaY * speed;

      if (x < 0) {
        x = 0;
      }
      // Clamping uses size on both axes so the whole triangle stays on screen.
      if (x > width - size) {
        x = width - size;
      }
      if (y < 0) {
        y = 0;
      }
      if (y > height - size) {
        y = height - size;
      }
    }

    public void draw() {
      stroke(255);
      fill(225);
      // The three corners drawn here are the points doGame tests for hits.
      triangle(x, y, x + size, y + size / 2, x, y + size);
    }
  }

  static public void main(String[] passedArgs) {
    String[] appletArgs = {"AnalyzeSoundTest"};
    if (passedArgs != null) {
      // Extra command-line arguments are passed after the sketch's class name.
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
