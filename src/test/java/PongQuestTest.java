/*
 * Drives the PongQuest sketch without a window and checks its behaviour: the title, story and
 * level flow, the ball's gravity, steering and bounces, which axes each paddle follows, which side
 * collide() reports, how velocities are capped and snapped, and how MapMaker reads level files.
 * Each test reads the game's public fields and compares sampled canvas pixels with pixels from the
 * sketch's images.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;

/**
 * Runs the sketch off-screen: the objects are joined as setup() joins them, frames are
 * game.update() calls and keys go through keyPressed()/keyReleased().
 */
class PongQuestTest {

  PongQuest pq;
  PongQuest.Main game;

  @BeforeEach
  void setUp() {
    // The size is set before the canvas is built so that setSize matches width and height.
    pq = new PongQuest();
    pq.width = 800;
    pq.height = 600;
    pq.sketchPath();
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(pq);
    g.setPrimary(false);
    g.setSize(800, 600);
    pq.g = g;
    // beginDraw() opens the off-screen canvas so that draw calls made inside game.update() have a
    // surface, and shown() can read pixels back from it.
    g.beginDraw();
    // Main is an inner class, so it is created through the sketch instance and stored both in the
    // sketch and in the test.
    pq.game = game = pq.new Main();
  }

  /**
   * Both key and keyCode are set before the handler runs; arrow and shift keys use key CODED with
   * the real code in keyCode, and letters pass keyCode 0.
   */
  void key(int key, int keyCode, boolean down) {
    pq.key = (char) key;
    pq.keyCode = keyCode;
    if (down) pq.keyPressed();
    else pq.keyReleased();
  }

  void tap(char key) {
    key(key, 0, true);
    key(key, 0, false);
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) game.update();
  }

  /** Title, story screen past CUTSCENE_TIME, then level 0. */
  void playLevel() {
    tap(' ');
    frames(1);
    // Backdating the story-screen start by CUTSCENE_TIME plus 1 ms makes the elapsed time just
    // exceed the wait, so the next space press is accepted.
    game.timeOnStoryScreen = pq.millis() - PongQuest.Main.CUTSCENE_TIME - 1;
    tap(' ');
  }

  PongQuest.BaseObject find(int objectID) {
    for (int i = 0; i < game.objectsInGame; i++)
      if (game.world[i].objectID == objectID) return game.world[i];
    return null;
  }

  int shown() {
    // Reads the ARGB pixel at (400, 100), which the tests compare with the same pixel of the image
    // expected on screen.
    return pq.g.get(400, 100);
  }

  /** Hold D to the wall beside the paddles, ride them up with the up arrow, on to the door. */
  void winLevel() {
    playLevel();
    key('d', 0, true);
    frames(150);
    key(PApplet.CODED, PApplet.UP, true);
    frames(40);
    key(PApplet.CODED, PApplet.UP, false);
    // Stops after at most 300 frames, or as soon as the game ends.
    for (int i = 0; i < 300 && !game.gameOver; i++) game.update();
    key('d', 0, false);
  }

  @Test
  void spaceOnTheTitleShowsTheStoryScreen() {
    frames(1);
    // Opaque black at the sample point means the title is showing.
    assertEquals(0xFF000000, shown());
    tap(' ');
    frames(1);
    assertTrue(game.gameHasStarted);
    assertEquals(pq.storyScreen.get(400, 100), shown());
  }

  @Test
  void storyScreenWaitsForCutsceneTimeThenLoadsLevelZero() throws Exception {
    tap(' ');
    frames(1);
    // No time has passed on the story screen yet, so this space press is ignored: the cutscene
    // stays on and no objects load.
    game.timeOnStoryScreen = pq.millis();
    tap(' ');
    assertTrue(game.cutScene);
    assertEquals(0, game.objectsInGame);

    game.timeOnStoryScreen = pq.millis() - PongQuest.Main.CUTSCENE_TIME - 1;
    tap(' ');
    assertFalse(game.cutScene);
    // The level file holds space-separated integers; cells from 1 to 99 become objects in world,
    // cells of 100 and above become background objects, and 0 is empty.
    int[] cells = Files.readAllLines(Path.of("data/levels/level_0.txt")).stream()
        .flatMap(line -> Arrays.stream(line.split(" "))).mapToInt(Integer::parseInt).toArray();
    assertEquals(Arrays.stream(cells).filter(c -> c > 0 && c < 100).count(), game.objectsInGame);
    assertEquals(Arrays.stream(cells).filter(c -> c >= 100).count(), game.backgroundObjectsInGame);
  }

  @Test
  void ballRunsOnKeysFallsAndBouncesOffTheFloor() {
    playLevel();
    PongQuest.BaseObject ball = find(PongQuest.BALL);
    float startY = ball.y;
    frames(1);
    // One frame from rest adds 0.2 of gravity.
    assertEquals(0.2f, ball.yVel, 1e-6);
    assertTrue(ball.y > startY);

    key('a', 0, true);
    frames(3);
    // Three frames of A give -0.9, so holding a key adds 0.3 per frame.
    assertEquals(-0.9f, ball.xVel, 1e-5);
    key('a', 0, false);
    frames(10);
    assertEquals(0, ball.xVel);
    key('D', 0, true);
    frames(20);
    // Twenty frames at 0.3 would give 6, but the speed is capped at 5.
    assertEquals(5f, ball.xVel);
    key('D', 0, false);
    frames(60);
    assertEquals(0, ball.xVel);

    float fall = untilBounce(ball);
    // The bounce reverses the previous fall speed plus one more gravity step, capped at the
    // maximum; for example, a fall of 4.9 bounces at -5.
    assertEquals(-Math.min(fall + 0.2f, 5f), ball.yVel, 1e-4);
    assertEquals(550, ball.y);

    key('w', 0, true);
    frames(1);
    // W raises the speed cap from 5 to 6.5.
    assertEquals(6.5f, ball.maxXVel);
    key('w', 0, false);
    key(PApplet.CODED, PApplet.SHIFT, true);
    fall = untilBounce(ball);
    // With shift held, the bounce speed is 100 times the capped value, and the next frame's cap
    // brings it back to -6.5.
    assertEquals(-100 * Math.min(fall + 0.2f, 6.5f), ball.yVel, 1e-2);
    frames(1);
    assertEquals(-6.5f, ball.yVel);
  }

  /** Runs frames until the ball next bounces up; returns its fall speed the frame before. */
  float untilBounce(PongQuest.BaseObject ball) {
    float fall = 0;
    while (ball.yVel <= 0) frames(1);
    while (ball.yVel >= 0) {
      fall = ball.yVel;
      frames(1);
    }
    return fall;
  }

  @Test
  void paddlesMoveOnArrowsAndIjklEachInItsOwnDirections() {
    playLevel();
    // key, keyCode, x and y direction
    int[][] moves = {
      {PApplet.CODED, PApplet.LEFT, -1, 0}, {'j', 0, -1, 0},
      {PApplet.CODED, PApplet.RIGHT, 1, 0}, {'L', 0, 1, 0},
      {PApplet.CODED, PApplet.UP, 0, -1}, {'i', 0, 0, -1},
      {PApplet.CODED, PApplet.DOWN, 0, 1}, {'K', 0, 0, 1}};
    // Which axes a Paddle, an HPaddle, a VPaddle and the two floor panels follow.
    boolean[][] follows = {{true, true}, {true, false}, {false, true}, {false, false}, {false, false}};
    for (int[] move : moves) {
      tap(' ');
      PongQuest.BaseObject[] objects = {find(PongQuest.PADDLE), find(PongQuest.HPADDLE),
        find(PongQuest.VPADDLE), find(PongQuest.FLOOR_PANEL_H), find(PongQuest.FLOOR_PANEL_V)};
      float[][] before = new float[objects.length][];
      for (int i = 0; i < objects.length; i++) before[i] = new float[] {objects[i].x, objects[i].y};
      key(move[0], move[1], true);
      frames(1);
      key(move[0], move[1], false);
      for (int i = 0; i < objects.length; i++) {
        String what = objects[i].name + " on " + Arrays.toString(move);
        // Only the sign of each displacement is compared: the move's direction on a followed axis,
        // 0 otherwise.
        assertEquals(follows[i][0] ? move[2] : 0, (int) Math.signum(objects[i].x - before[i][0]), what);
        assertEquals(follows[i][1] ? move[3] : 0, (int) Math.signum(objects[i].y - before[i][1]), what);
      }
    }
  }

  @Test
  void theDoorEndsTheLastLevelWithTheGoodEnding() {
    winLevel();
    // Reaching the door moved currentLevel to 1 and ended the game with the winning flag set.
    assertEquals(1, game.currentLevel);
    assertTrue(game.gameOver);
    assertTrue(game.aWinnerIsYou);
    frames(1);
    assertEquals(pq.goodEnding.get(400, 100), shown());
  }

  @Test
  void aFallenBallShowsTheDeathMessageAndSpaceBringsTheLevelBack() {
    playLevel();
    PongQuest.BaseObject ball = find(PongQuest.BALL);
    float startX = ball.x, startY = ball.y;
    key('a', 0, true);
    for (int i = 0; i < 300 && !game.playerIsDead; i++) game.update();
    key('a', 0, false);
    assertTrue(ball.isDead);
    // A white pixel at (25, 300) is where the death message shows.
    assertEquals(0xFFFFFFFF, pq.g.get(25, 300));

    tap(' ');
    // Space rebuilds the level, so the ball has to be looked up again; it is back at its start
    // position.
    ball = find(PongQuest.BALL);
    assertFalse(game.playerIsDead);
    assertFalse(ball.isDead);
    assertEquals(startX, ball.x);
    assertEquals(startY, ball.y);
  }

  @Test
  void spaceOnTheEndingReturnsToTheTitleAtLevelZero() {
    winLevel();
    tap(' ');
    // Space on the ending resets the game to the title state: not started, cutscene on, level 0.
    assertFalse(game.gameHasStarted);
    assertTrue(game.cutScene);
    assertEquals(0, game.currentLevel);
    frames(1);
    assertEquals(0xFF000000, shown());
  }

  @Test
  void collideReportsTheTouchedSide() {
    PongQuest.Ball ball = pq.new Ball(0, 0, 10, 10, PongQuest.SOUTH, game, 1f);
    // The floor spans x 0 to 42 and y 100 to 110; the wall spans x 100 to 110 and y 0 to 42; the
    // ball is 10 by 10.
    PongQuest.FloorPanel floor = pq.new FloorPanel(0, 100, 42, 10, PongQuest.FLOOR_PANEL_H, game);
    PongQuest.FloorPanel wall = pq.new FloorPanel(100, 0, 10, 42, PongQuest.FLOOR_PANEL_V, game);

    // Overlapping on both axes: SOUTH or NORTH before EAST or WEST.
    place(ball, 35, 95, 35, 95);
    // The ball's bottom edge at 105 sinks 5 into the floor's top, and its x range 35 to 45
    // overlaps the floor.
    assertEquals(PongQuest.SOUTH, ball.collide(floor));
    place(ball, 35, 105, 35, 105);
    assertEquals(PongQuest.NORTH, ball.collide(floor));
    // Edges that only touch are no hit.
    place(ball, 20, 90, 20, 90);
    // The ball's bottom at 100 only meets the floor's top at 100, so collide() returns -1.
    assertEquals(-1, ball.collide(floor));
    // Passing the top within one frame.
    place(ball, 20, 105, 20, 85);
    // lastY 85 is above the floor and y 105 is inside it, so the ball crossed the top in one
    // frame.
    assertEquals(PongQuest.SOUTH, ball.collide(floor));
    place(ball, 20, 90, 20, 110);
    assertEquals(PongQuest.NORTH, ball.collide(floor));

    // A vertical panel is only hit on the sides.
    place(ball, 95, 10, 95, 10);
    // The ball spans x 95 to 105 and enters the wall's left face at 100.
    assertEquals(PongQuest.EAST, ball.collide(wall));
    place(ball, 105, 10, 105, 10);
    assertEquals(PongQuest.WEST, ball.collide(wall));
    place(ball, 115, 10, 85, 10);
    assertEquals(PongQuest.EAST, ball.collide(wall));
    place(ball, 85, 10, 115, 10);
    assertEquals(PongQuest.WEST, ball.collide(wall));

    // An object that doesn't move reports nothing, nor does the ball against itself.
    place(ball, 35, 95, 35, 95);
    assertEquals(-1, floor.collide(ball));
    assertEquals(-1, ball.collide(ball));
  }

  void place(PongQuest.BaseObject object, float x, float y, float lastX, float lastY) {
    object.x = x;
    object.y = y;
    object.lastX = lastX;
    object.lastY = lastY;
  }

  @Test
  void bouncesPlaceTheBallOutsideAndTurnIt() {
    PongQuest.Ball ball = pq.new Ball(0, 0, 10, 10, PongQuest.SOUTH, game, 0.5f);
    ball.bounceMultiplier = 1;
    PongQuest.FloorPanel floor = pq.new FloorPanel(0, 100, 42, 10, PongQuest.FLOOR_PANEL_H, game);
    PongQuest.FloorPanel wall = pq.new FloorPanel(100, 0, 10, 42, PongQuest.FLOOR_PANEL_V, game);
    PongQuest.VPaddle vPaddle = pq.new VPaddle(100, 0, 10, 32, PongQuest.SOUTH, game);

    // hBounce
    ball.y = 95;
    ball.yVel = 4;
    ball.handleCollision(floor, PongQuest.SOUTH);
    // SOUTH puts the ball on top, at 100 - 10 = 90, and a yVel of 4 becomes -2.
    assertEquals(90, ball.y);
    assertEquals(-2, ball.yVel);
    ball.xVel = 3;
    ball.handleCollision(floor, PongQuest.EAST);
    // EAST places the ball at the panel's x minus its width (0 - 10), and WEST places it at the
    // panel's right edge, 42.
    assertEquals(-10, ball.x);
    assertEquals(-0.5f, ball.xVel);
    ball.xVel = -3;
    ball.handleCollision(floor, PongQuest.WEST);
    assertEquals(42, ball.x);
    assertEquals(1.5f, ball.xVel);

    // vBounce: the side of a vertical panel turns x only, a vertical paddle also sends it up.
    ball.x = 105;
    ball.xVel = -4;
    ball.yVel = 2;
    ball.handleCollision(wall, PongQuest.WEST);
    // The wall's right edge is at 110; xVel -4 turns to 2 and yVel stays 2.
    assertEquals(110, ball.x);
    assertEquals(2, ball.xVel);
    assertEquals(2, ball.yVel);
    ball.x = 95;
    ball.handleCollision(vPaddle, PongQuest.EAST);
    // Against the paddle, x goes to 100 - 10 = 90, and both velocities flip to -1.
    assertEquals(90, ball.x);
    assertEquals(-1, ball.xVel);
    assertEquals(-1, ball.yVel);
    ball.yVel = 4;
    ball.handleCollision(wall, PongQuest.SOUTH);
    // SOUTH on the wall places the ball above its top, at 0 - 10 = -10.
    assertEquals(-10, ball.y);
    assertEquals(-2, ball.yVel);
  }

  @Test
  void capMaxVelKeepsTheSignAndMoveMeSnapsSlowSpeeds() {
    PongQuest.Ball ball = pq.new Ball(0, 0, 10, 10, PongQuest.SOUTH, game, 1f);
    ball.xVel = -500;
    ball.yVel = 500;
    ball.capMaxVel();
    // Each component is clamped to a magnitude of 5 and keeps its sign.
    assertEquals(-5f, ball.xVel);
    assertEquals(5f, ball.yVel);

    ball.x = 3;
    ball.xVel = 0.1f;
    ball.yVel = 0.2f;
    ball.moveMe();
    // moveMe adds the velocity, keeps the old position in lastX, then zeroes the xVel of 0.1 while
    // the yVel of 0.2 stays.
    assertEquals(3.1f, ball.x);
    assertEquals(3, ball.lastX);
    assertEquals(0, ball.xVel);
    assertEquals(0.2f, ball.yVel);
  }

  @Test
  void mapMakerReadsRowsAndFailsOnMissingOrShortFiles(@TempDir Path dir) throws Exception {
    PongQuest.MapMaker maker = pq.new MapMaker();
    // The level file's grid is read with the sizes 30 and 25, and the cell at [22][4] holds the
    // ball.
    assertTrue(maker.makeMap("data/levels/level_0.txt", 30, 25));
    assertEquals(PongQuest.BALL, maker.getMap()[22][4]);
    assertFalse(maker.makeMap(dir.resolve("none.txt").toString(), 30, 25));
    // A missing file makes makeMap return false and leaves getMap() null.
    assertNull(maker.getMap());

    Path shortLine = dir.resolve("short.txt");
    Files.write(shortLine, List.of("0 0 0", "0 0"));
    // The rows hold 3 and then 2 values, so reading the second row with the asked size runs past
    // its end and throws.
    assertThrows(ArrayIndexOutOfBoundsException.class,
        () -> maker.makeMap(shortLine.toString(), 2, 3));
  }
}
