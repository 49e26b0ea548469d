import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class PongQuest extends PApplet {

  Main game;
  boolean upArrowKeyDown, downArrowKeyDown, spaceKeyDown, leftArrowKeyDown, rightArrowKeyDown, shiftKeyDown, aKeyDown, sKeyDown, dKeyDown, wKeyDown, pKeyDown, jKeyDown, kKeyDown, lKeyDown, iKeyDown;
  PFont font;

  PImage storyScreen;
  PImage goodEnding;
  PImage badEnding;

  // Poster Graphics (loaded by Main.loadImages())
  PImage poster_a, poster_s, poster_w, poster_d;
  PImage poster_j, poster_k, poster_i, poster_l;
  PImage poster_shift_left, poster_shift_right;
  PImage poster_space_left, poster_space_right;
  PImage poster_reset;
  PImage arrow_down, arrow_left, arrow_up, arrow_right;
  PImage poster_ball, poster_paddle_left, poster_paddle_right;
  PImage poster_or;
  PImage poster_up_arrow_key, poster_down_arrow_key, poster_left_arrow_key, poster_right_arrow_key;

  static final int SOUTH = 0, WEST = 1, NORTH = 2, EAST = 3;

  static final int EMPTY = 0, BALL = 1;

  // Objects that can be in the MAP.
  static final int PADDLE = 10, HPADDLE = 11, VPADDLE = 12, DOOR = 20;
  static final int FLOOR_PANEL_H = 30, FLOOR_PANEL_V = 31;

  // Posters
  static final int POSTER_A = 100; // Poster with "A" on it.
  static final int POSTER_S = 101; // Poster with "S" on it.
  static final int POSTER_W = 102; // Poster with "W" on it.
  static final int POSTER_D = 103; // Poster with "D" on it.
  static final int POSTER_J = 104; // Poster with "J" on it.
  static final int POSTER_K = 105; // Poster with "K" on it.
  static final int POSTER_I = 106; // Poster with "I" on it.
  static final int POSTER_L = 107; // Poster with "L" on it.
  static final int POSTER_SHIFT_LEFT = 108; // Poster with the left part of the "Shift" key on it.
  static final int POSTER_SHIFT_RIGHT = 109; // Poster with the right part of the "Shift" key on it.
  static final int POSTER_SPACE_LEFT = 110; // Poster with the left part of the "Spacebar" key on it.
  static final int POSTER_SPACE_RIGHT = 111; // Poster with the right part of the "Spacebar" key on it.
  static final int POSTER_RESET = 112; // Reset poster.
  static final int ARROW_DOWN = 113; // Arrow on poster pointing down.
  static final int ARROW_LEFT = 114; // Arrow on poster pointing left.
  static final int ARROW_UP = 115; // Arrow on poster pointing up.
  static final int ARROW_RIGHT = 116; // Arrow on poster pointing right.
  static final int POSTER_BALL = 117; // Poster with ball graphic on it.
  static final int POSTER_PADDLE_LEFT = 118; // Poster with left paddle graphic on it.
  static final int POSTER_PADDLE_RIGHT = 119; // Poster with right paddle graphic on it.
  static final int POSTER_OR = 120; // Poster with the word "Or" on it.
  static final int POSTER_UP_ARROW_KEY = 121; // Poster with the up arrow key on it.
  static final int POSTER_DOWN_ARROW_KEY = 122; // Poster with the down arrow key on it.
  static final int POSTER_LEFT_ARROW_KEY = 123; // Poster with the left arrow key on it.
  static final int POSTER_RIGHT_ARROW_KEY = 124; // Poster with the right arrow key on it.

  public void settings() {
    // size() must run before new Main(), which reads width and height for the death box.
    size(800, 600, "processing.opengl.PGraphicsOpenGL");
    noSmooth();
  }

  public void setup() {
    frameRate(60);
    noStroke();

    // Initialize the game
    game = new Main();

    // Key States
    downArrowKeyDown = false;
    // jKeyDown, kKeyDown, iKeyDown and lKeyDown are not set here; they start false as Java field
    // defaults.
    upArrowKeyDown = false;
    shiftKeyDown = false;
    rightArrowKeyDown = false;
    leftArrowKeyDown = false;
    spaceKeyDown = false;
    pKeyDown = false;
    wKeyDown = false;
    dKeyDown = false;
    sKeyDown = false;
    aKeyDown = false;
  }

  public void draw() {
    game.update();
  }

  /**
   * Letters match both cases. Space is the only key that also calls game.handleKeys.
   */
  public void keyPressed() {
    switch (key) {
    case CODED:
      switch (keyCode) {
      case UP:
        upArrowKeyDown = true;
        break;
      case DOWN:
        downArrowKeyDown = true;
        break;
      case RIGHT:
        rightArrowKeyDown = true;
        break;
      case LEFT:
        leftArrowKeyDown = true;
        break;
      case SHIFT:
        shiftKeyDown = true;
        break;
      default:
        break;
      }
      break;
    case ' ':
      spaceKeyDown = true;
      game.handleKeys(key);
      break;
    case 'w':
    case 'W':
      wKeyDown = true;
      break;
    case 's':
    case 'S':
      sKeyDown = true;
      break;
    case 'a':
    case 'A':
      aKeyDown = true;
      break;
    case 'd':
    case 'D':
      dKeyDown = true;
      break;
    case 'j':
    case 'J':
      jKeyDown = true;
      break;
    case 'k':
    case 'K':
      kKeyDown = true;
      break;
    case 'i':
    case 'I':
      iKeyDown = true;
      break;
    case 'l':
    case 'L':
      lKeyDown = true;
      break;
    case 'p':
    case 'P':
      pKeyDown = true;
      break;
    default:
      break;
    }
  }

  public void keyReleased() {
    switch (key) {
    case CODED:
      switch (keyCode) {
      case UP:
        upArrowKeyDown = false;
        break;
      case DOWN:
        downArrowKeyDown = false;
        break;
      case RIGHT:
        rightArrowKeyDown = false;
        break;
      case LEFT:
        leftArrowKeyDown = false;
        break;
      case SHIFT:
        shiftKeyDown = false;
        break;
      default:
        break;
      }
      break;
    case ' ':
      spaceKeyDown = false;
      break;
    case 'w':
    case 'W':
      wKeyDown = false;
      break;
    case 's':
    case 'S':
      sKeyDown = false;
      break;
    case 'a':
    case 'A':
      aKeyDown = false;
      break;
    case 'd':
    case 'D':
      dKeyDown = false;
      break;
    case 'j':
    case 'J':
      jKeyDown = false;
      break;
    case 'k':
    case 'K':
      kKeyDown = false;
      break;
    case 'i':
    case 'I':
      iKeyDown = false;
      break;
    case 'l':
    case 'L':
      lKeyDown = false;
      break;
    case 'p':
    case 'P':
      pKeyDown = false;
      break;
    default:
      break;
    }
  }

  public class Ball extends BaseObject {

    int bounceMultiplier;
    float bounciness;

    /**
     * bounciness scales every bounce; 1 keeps the speed unchanged.
     */
    public Ball(int x, int y, int w, int h, int orientation, Main game, float bounciness) {
      super(x, y, w, h, orientation, game);

      name = "ball";
      objectID = BALL;
      isMovingObject = true;

      maxXVel = 5.0f;
      maxYVel = 5.0f;
      xAccel = 0.3f;
      yAccel = 0.3f;
      xDecel = 0.1f;
      yDecel = 0.1f;

      this.bounciness = bounciness;
    }

    /**
     * Velocity changes (keys, gravity) come before the clamp, then the move, then collisions. A
     * bounce velocity set during collisions is therefore only clamped next frame. In the 800x600
     * window the ball dies below y = 620, right of x = 1200, left of x = -400 or above y = -1200.
     */
    public void update(double frameCount) {
      if (isDead) return;

      // Do stuff with the keyboard
      handleKeys();
      // Change the vertical velocity based on the level of the gravity.
      updateGravity();
      // Make sure the maximum velocity isn't being exceeded.
      capMaxVel();
      // Moves the ball
      moveMe();
      // Checks to see if the ball has collided with any other objects.
      checkCollision();

      // Death scenario:
      // These are to make sure that the ball does not fly off into 
      // oblivion when there is a rendering error. These are also a failsafe for
      // possible levels where the creator doesn't pay attention to where they're
      // placing floor panels and walls.
      if (y > (height + 20) || x > width * 1.5f || x < -0.5f * width || y < -2 * height) {
        println("X = " + x + ", Y = " + y);
        die();
      }
    }

    /**
     * collisionDirection is the side of the ball that touched. The door only sets the win flag;
     * the level changes on the next Main.update.
     */
    public void handleCollision(BaseObject otherObject, int collisionDirection) {
      switch (otherObject.getObjectID()) {
      case PADDLE:
      case HPADDLE:
      case FLOOR_PANEL_H:
        hBounce(otherObject, collisionDirection);
        break;
      case VPADDLE:
      case FLOOR_PANEL_V:
        vBounce(otherObject, collisionDirection);
        break;

      case DOOR:
        game.aWinnerIsYou();
        break;

      default:
        break;
      }
    }

    /**
     * A and D accelerate by 0.3 per frame; released, the speed drops by 0.1 toward 0. An overshoot
     * is snapped by moveMe: -0.05 + 0.1 = 0.05, and that is below 0.2 so it becomes 0.
     */
    private void handleKeys() {
      if (aKeyDown) {
        xVel += -xAccel;
      } 
      else // Nothing on A key was pressed, so stop horizontal movement
      if (xVel < 0) xVel += xDecel;

      if (dKeyDown) {
        xVel += xAccel;
      } 
      else // Nothing on D key was pressed, so stop horizontal movement
      if (xVel > 0) xVel += -xDecel;

      // if w or shift is down, make ball fast and bouncy!
      if (wKeyDown || shiftKeyDown) {
        bounceMultiplier = 100;
        maxYVel = 6.5f;
        maxXVel = 6.5f;
      }
      else {
        bounceMultiplier = 1;
        maxYVel = 5f;
        maxXVel = 5f;
      }
    }

    /**
     * On SOUTH and NORTH, yVel is reversed and scaled by bounceMultiplier × bounciness. With W or
     * Shift held the multiplier is 100. A fall at 5 becomes -500; next frame gravity makes it
     * -499.8 and capMaxVel clamps it to -6.5. Without those keys, 5 becomes -5 and then -4.8.
     */
    private void hBounce(BaseObject otherPaddle, int collisionDirection) {
      switch (collisionDirection) { // which part of the ball collided with the obstacle
      case SOUTH:
        // Placed flush against the other object. Because collide's tests are strict, it does not
        // register again next frame.
        y = otherPaddle.getY() - h;
        yVel = -1f * yVel * bounceMultiplier * bounciness;
        break;
        //  objects are rectangles so there goes the sides
      case WEST:
        x = otherPaddle.getX() + otherPaddle.getW();
        xVel = -1.0f * xVel * bounceMultiplier * bounciness;
        break;
      case NORTH:
        y = otherPaddle.getY() + otherPaddle.getH();
        yVel = -1f * yVel * bounceMultiplier * bounciness;
        break;
      case EAST:
        x = otherPaddle.getX() - w;
        xVel = -1.0f * bounceMultiplier * bounciness;
        break;
      default:
        break;
      }
    }

    /**
     * abs() makes the new yVel point upward whatever its incoming sign.
     */
    private void vBounce(BaseObject otherObject, int collisionDirection) {

      switch (collisionDirection) {
      case SOUTH:
        // Resolve position so ball can be seen
        y = otherObject.getY() - h;
        // Bounce
        yVel = -1f * abs(yVel * bounceMultiplier * bounciness);
        break;

      case WEST:
        // Move the ball out of the other object.
        x = otherObject.getX() + otherObject.getW();

        // Change directions.
        xVel = xVel * -1f * bounceMultiplier * bounciness;

        // Vertical paddles also bounce the ball upwards.
        if (otherObject.getObjectID() == VPADDLE)
          yVel = -1f * abs(yVel * bounceMultiplier * bounciness);
        break;

      case NORTH:
        y = otherObject.getY() + otherObject.getH();
        if (otherObject.getObjectID() == VPADDLE)
          yVel = -1f * yVel * bounceMultiplier * bounciness;
        break;

      case EAST:
        x = otherObject.getX() - w;
        xVel = xVel * -1f * bounceMultiplier * bounciness;

        if (otherObject.getObjectID() == VPADDLE)
          yVel = -1f * abs(yVel * bounceMultiplier * bounciness);
        break;

      default:
        break;
      }
    }

    public void die() {
      super.die();
      game.playerHasDied();
    }

    public void draw() {
      if (isDead) return;
      setColor();
      rect(x, y, w, h);
    }
  }

  // Base Class
  public class BaseObject {

    int objectID, w, h, orientation, myColor;
    float x, y, lastX, lastY, xVel, yVel;
    float xAccel, yAccel, xDecel, yDecel, maxXVel, maxYVel, minSpeed;
    boolean isMovingObject, isDead;
    String name;
    Main game;
    PImage img;

    public BaseObject(float x, float y, int w, int h, int orientation, Main game) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      minSpeed = 0.2f;
      this.orientation = orientation;
      this.game = game;

      objectID = 0;
      isDead = false;
      isMovingObject = false;
      name = "baseobject";
      img = null;
      myColor = 255;

      lastX = x;
      lastY = 1;

      maxYVel = 0;
      maxXVel = 0;
      yDecel = 0;
      xDecel = 0;
      yAccel = 0;
      xAccel = 0;
      yVel = 0;
      xVel = 0;
    }

    // This is to be overridden in the children classes.
    public void update(double frameCount) {
    }

    /**
     * Draws only when an image is set, at the image's own size rather than w × h.
     */
    public void draw() {
      if (img != null) {
        setColor();
        image(img, x, y);
      }
    }

    public void setColor() {
      // Sets color.
      fill(myColor);
    }

    public void die() {
      isDead = true;
      yVel = 0;
      xVel = 0;
    }

    public void checkCollision() {
      BaseObject[] world = game.getWorld();
      int objectsInGame = game.getObjectsInGame();

      for (int index = 0; index < objectsInGame; index++) {
        // Checked on every pass, so once the object has died it handles no further collisions this
        // frame.
        if (isDead) return;
        int direction = collide(world[index]);

        // if direction is a -1, there has been no collision.
        if (direction > -1) 
          handleCollision(world[index], direction);
      }
    }

    /**
     * Returns the side of this object that touched the other: SOUTH its bottom, NORTH its top,
     * EAST its right, WEST its left, or -1. Comparisons are strict, so edges that merely touch are
     * not a hit. Top and bottom tests run first, so an overlap on both axes reports SOUTH or
     * NORTH. The lastX/lastY tests catch passing the other's top or left edge within one frame.
     * They depend on moveMe having stored the previous position just before.
     */
    public int collide(BaseObject otherBaseObject) {
      // Objects with isMovingObject false (floor panels, doors, posters) never report a hit. The
      // world array contains the caller too, hence the self check.
      if (!isMovingObject || otherBaseObject == this) return -1;

      // Top/bottom collisions. The ball never hits vertical paddles or
      // vertical floor panels from the top or bottom.
      // The ball overlaps horizontally with the other object if its left
      // or right edge lies within the x coordinates of the other object.
      if (((getObjectID() != BALL)                                   || 
        !((otherBaseObject.getObjectID() == VPADDLE || 
        otherBaseObject.getObjectID() == FLOOR_PANEL_V))) &&

        // 1. Check if top left corner of ball is within the x coordinates of the other object
        ((otherBaseObject.getX() < x && x < otherBaseObject.getX() + otherBaseObject.getW())  || 

          // 2. Check if top right corner of ball is within the x coordinates of the other object
          (otherBaseObject.getX() < (x + w) && (x + w) < otherBaseObject.getX() + otherBaseObject.getW()))) {

        // Check Y - coordinates to see if collision has taken place.

        // 1. Check if the bottom of the ball is inside the object, or if the ball moved from North to South past its top.
        if ((otherBaseObject.getY() < (y + h) && (y + h) < otherBaseObject.getY() + otherBaseObject.getH()) || 
          (lastY < otherBaseObject.getY() && otherBaseObject.getY() < y))
          return SOUTH;

        // 2. Check if the top of the ball is inside the object, or if the ball moved from South to North past its top.
        if ((otherBaseObject.getY() < y && y < otherBaseObject.getY() + otherBaseObject.getH()) || 
          (y         < otherBaseObject.getY() && otherBaseObject.getY() < lastY))
          return NORTH;
      }

      // Side collisions.
      // 1. Check if top left corner of ball is inside y - coordinates of other object
      // 2. Check of bottom left corner is inside y-coordiantes of other object
      if ((otherBaseObject.getY() < y && y < otherBaseObject.getY() + otherBaseObject.getH())  || 
        otherBaseObject.getY() < (y + h) && (y + h) < otherBaseObject.getY() + otherBaseObject.getH()) {

        //  1. Check if top right corner of ball is within wall x coordinates
        // OR
        //  2. Check if ball moved from left of the object's left edge to right of it
        if ((otherBaseObject.getX()   < (x + w) && (x + w) < otherBaseObject.getX() + otherBaseObject.getW())   || 
          (lastX < otherBaseObject.getX() && otherBaseObject.getX() < x)) 
          return EAST;

        // 3. Check if the top left corner of the ball is within the 
        // x - coordinates of the other object.
        // OR
        // 4. Check if the ball moved from right of the object's left edge to left of it.
        if ((otherBaseObject.getX() < x && x < otherBaseObject.getX() + otherBaseObject.getW())         ||
          (x < otherBaseObject.getX()         && otherBaseObject.getX() < lastX)) 
          return WEST;
      }

      // No collision happened.
      return -1;
    }

    public void handleCollision(BaseObject object, int direction) {
    }

    public void updateGravity() {
      yVel += game.getGravityForce();
    }

    /**
     * lastX/lastY must be saved before moving, because collide compares them with the new
     * position.
     */
    public void moveMe() {

      lastX = x;
      lastY = y;
      x += xVel;
      y += yVel;

      // Snapping happens after the move, so a small velocity still moves the object this frame.
      // The bounds are strict: with minSpeed 0.2, a velocity of exactly 0.2 (one frame of gravity)
      // is kept.
      if (-minSpeed < xVel && xVel < minSpeed) 
        xVel = 0;

      if (-minSpeed < yVel && yVel < minSpeed) 
        yVel = 0;
    }

    public int getOrientation() {
      return orientation;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }

    public float getLastX() {
      return lastX;
    }

    public float getLastY() {
      return lastY;
    }

    public float getW() {
      return w;
    }

    public float getH() {
      return h;
    }

    public int getObjectID() {
      return objectID;
    }

    public boolean isDead() {
      return isDead;
    }

    /**
     * Clamps each axis to ±max and keeps the sign; for example yVel -500 with maxYVel 6.5 becomes
     * -6.5. With a max of 0 every velocity becomes 0.
     */
    public void capMaxVel() {
      if (abs(xVel) >= maxXVel) {
        if (xVel > 0) 
          xVel = maxXVel;
        else
          xVel = -maxXVel;
      }
      if (abs(yVel) >= maxYVel) {
        if (yVel > 0) 
          yVel = maxYVel;
        else
          yVel = -maxYVel;
      }
    }

    public String name() {
      return name;
    }
  }

  // The Door. Reaching it finishes the level.
  public class Door extends BaseObject {

    Door(float x, float y, int w, int h, int orientation, Main game) {
      super(x, y, w, h, orientation, game);
      name = "door";
      objectID = DOOR;
      // The image file is loaded again for each Door constructed.
      img = loadImage("data/graphics/door/CastleDoor.png");
    }
  }

  /**
   * Extends Paddle only for its rectangle drawing. The objectID passed in (FLOOR_PANEL_H or
   * FLOOR_PANEL_V) also goes in as orientation. With an empty update and isMovingObject false it
   * never moves and never reports collisions.
   */
  public class FloorPanel extends Paddle {

    public FloorPanel(int x, int y, int w, int h, int FLOOR_PANEL_ID, Main game) {
      super(x, y, w, h, FLOOR_PANEL_ID, game);
      name           = "floorpanel";
      objectID       = FLOOR_PANEL_ID;

      isMovingObject = false;

      maxXVel        = 0;
      maxYVel        = 0;
      xAccel         = 0;
      yAccel         = 0;
      xDecel         = 0;
      yDecel         = 0;
      minSpeed       = 0;
      myColor = 0xFF767676;
    }

    public void update(double frameCount) {
    }
    // Floor panels can't move
    // They can't react to keyboard input
  }

  public class HPaddle extends Paddle {

    public HPaddle(int x, int y, int w, int h, int orientation, Main game) {
      super(x, y, w, h, orientation, game);

      name = "hpaddle";
      objectID = HPADDLE;

      isMovingObject = true;

      maxXVel = 5.0f;
      maxYVel = 5.0f;
      xAccel  = 0.3f;
      yAccel  = 0.3f;
      xDecel  = 0.1f;
      yDecel  = 0.1f;

      minSpeed = 0.3f;
    }

    /**
     * Left and right only (arrows or J/L).
     */
    protected void handleKeys() {
      handleLeftArrowKey();
      handleRightArrowKey();
    }
  }

  public class Main {
    // Variables
    int currentLevel, finalLevel, objectsInGame, backgroundObjectsInGame, timeOnStoryScreen, backgroundColor;
    // These are the location values for the box that displays the message when ball dies. 
    float dBox_W1, dBox_W2, dBox_W3, dBox_W4, dBox_B1, dBox_B2, dBox_B3, dBox_B4;
    float gravityForce;
    boolean gameOver, gameHasStarted, aWinnerIsYou, playerIsDead, cutScene;
    MapMaker levelLoader;
    BaseObject[] world, backgroundObjects; // The world is the foreground object array. It contains things that matter. The backgroundObjects array is used for displaying images of the controls. They have no collision.  
    /**
     * MAX_NUM_OF_LEVEL_OBJECTS is 750 = 30 rows × 25 columns. Each cell adds at most one object to
     * one array, so a full map fits.
     */
    static final int MAX_NUM_OF_LEVEL_OBJECTS = 750, X_BLOCK_SIZE = 32, Y_BLOCK_SIZE = 20, BLOCKS_PER_ROW = 30, BLOCKS_PER_COL = 25, HPADDLE_WIDTH = X_BLOCK_SIZE, HPADDLE_HEIGHT = 10, VPADDLE_WIDTH = 10, VPADDLE_HEIGHT = X_BLOCK_SIZE, CUTSCENE_TIME = 2000, LAST_LEVEL = 0;
    static final String LEVELFILES = "data/levels/level_", FILEEXTENSION = ".txt";

    // This class handles the "main" functionality of the game.
    public Main() {
      font = loadFont("data/text/ArcadeN-48.vlw");

      // Level Loader
      levelLoader = new MapMaker();

      // Game State Variables
      gameHasStarted = false;
      cutScene = true;
      currentLevel = 0;
      gravityForce = 0.2f;
      gameOver = false;
      timeOnStoryScreen = 0;
      backgroundColor = 0;
      // Size and position of the white outer box.
      dBox_W1 = 20;                  // Width 1
      // For 800x600: the outer box is at (20, 200) with size 760x200 (2×200 − 200). The inner box
      // is at (30, 210) with size 740x180, leaving a 10 px white frame.
      dBox_W2 = height / 3;          // width 2
      dBox_W3 = (width - 40);        // Width 3
      dBox_W4 = ((2*(height / 3)) - (height / 3));  

      // Size and position of the black inner box.
      dBox_B1 = 30;
      dBox_B2 = (height / 3) + 10;
      dBox_B3 = (width - 60);
      dBox_B4 = (((2*(height / 3)) - (height / 3)) - 20);

      // Load Images
      loadImages();
    }

    // Main Update Function of the Main Class
    public void update() {
      // States in order: title until space, story screen while cutScene, play, then ending once
      // gameOver.
      if (gameHasStarted) {
        // do gameplay stuff here
        if (!cutScene) {
          if (!gameOver) {
            // Set when a ball touched a door last frame. The level number advances before the
            // reload so the next file is read.
            if (aWinnerIsYou) {
              // Load the next level
              currentLevel += 1;
              resetWorld();
            } else {
              // Simple as it sounds
              updateAndDrawGameObjects();
            }
          } else {
            // Stage is over: Display end of stage stuff.
            showEndingScreen();
          }
        } else {
          showStoryScreen();
        }
      } else {
        showTitleScreen();
      }
    }

    /**
     * Every object updates before any is drawn, in map order (row by row). Posters are drawn
     * before the world so they sit behind it.
     */
    private void updateAndDrawGameObjects() {

      // Update the objects
      for (int index = 0; index < objectsInGame; index++) {
        world[index].update(frameCount);
      }

      // Draw AKA Render the Objects.
      background(backgroundColor);

      // Draw the posters first.
      for (int index = 0; index < backgroundObjectsInGame; index++) {
        backgroundObjects[index].draw();
      }

      // Draw all of the close-by objects in the game.
      for (int index = 0; index < objectsInGame; index++) {
        world[index].draw();
      }

      // If the player has died, display the death message
      if (playerIsDead) {
        fill(255);
        rect(dBox_W1, dBox_W2, dBox_W3, dBox_W4);

        // This is the inner black box
        fill(0);
        rect(dBox_B1, dBox_B2, dBox_B3, dBox_B4);

        fill(0xFFD60202);

        textFont(font, 24);
        textAlign(CENTER, CENTER);

        text("Doh'!\nBrave Sir Ball has fallen.\n\nPress SPACE to return\nto the battlefield.", 0, 0, width, height);
      }
    }

    /**
     * Builds fresh arrays so nothing from the previous level survives. aWinnerIsYou ends true only
     * when loadMap fails because there is no file for currentLevel. Together with the gameOver set
     * there, that selects the good ending.
     */
    private void resetWorld() {

      world = null;
      world = new BaseObject[MAX_NUM_OF_LEVEL_OBJECTS];
      backgroundObjects = new BaseObject[MAX_NUM_OF_LEVEL_OBJECTS];
      objectsInGame = 0;   // Resetting the Globals
      backgroundObjectsInGame = 0;
      aWinnerIsYou = false;
      playerIsDead = false;
      aWinnerIsYou = !loadMap(); // Load the next level
    }

    private void showEndingScreen() {

      if (aWinnerIsYou) { // Good Ending
        image(goodEnding, 0, 0);
      } else { // Bad Ending, lol.
        image(badEnding, 0, 0);
      }
    }

    private void showStoryScreen() {
      background(backgroundColor);
      image(storyScreen, 0, 0);
      // Story Screen should display for 2 seconds minimum
      if (timeOnStoryScreen == 0)
        timeOnStoryScreen = millis();
      else if (millis() > (timeOnStoryScreen + CUTSCENE_TIME)) {
        // display the "Press Space To Continue" message
        fill(255, 255, 255);
        textFont(font, 24);
        textAlign(CENTER, BOTTOM);
        text("Press 'SPACE' to Continue", 0, 0, width, height - 5);
      }
    }

    private void showTitleScreen() {

      // Draw title menu
      background(backgroundColor);

      // Title
      fill(255, 255, 255);
      textFont(font, 48);
      textAlign(CENTER, CENTER);
      text("PONG\nQuest", 0, 0, width, height);

      // Press Space To Start
      textFont(font, 24);
      textAlign(CENTER, BOTTOM);
      text("Press 'SPACE' to Start", 0, 0, width, height - 5);
    }

    /**
     * Only the space bar reaches this, and only on press. On the title it just starts the game. On
     * the story screen it starts level play once CUTSCENE_TIME (2000 ms) has passed since the
     * screen was first drawn. During play it reloads the current level, which is how a dead ball
     * comes back.
     */
    public void handleKeys(int eventKey) {
      if (gameHasStarted) {
        if (!cutScene) 
          resetWorld();   // Clear the map

        // Load the next level
        if (millis() > (timeOnStoryScreen + CUTSCENE_TIME)) {
          cutScene = false;
          gameOver = false;
          resetWorld();
        }

        // Game over: go back to the title screen.
        if (gameOver) {
          gameOver = false;
          gameHasStarted = false;
          aWinnerIsYou = false;
          cutScene = true;
          timeOnStoryScreen = 0;
          currentLevel = 0;
        }
      } 
      else 
        gameHasStarted = true; // only one key needed to start the game.
    }     

    // Pull the numbers from the Level Files and create the World!
    // If the level file cannot be loaded, this was the last level:
    // gameOver is set and false is returned.
    private boolean loadMap() {
      // Global y variable
      int y = 0 - Y_BLOCK_SIZE, x, row, col;

      // Create the map to be loaded
      String mapFile = LEVELFILES + currentLevel + FILEEXTENSION;
      // Level files are numbered from 0 with no gaps; the first missing file ends the game.
      if (!levelLoader.makeMap(mapFile, BLOCKS_PER_ROW, BLOCKS_PER_COL)) {
        gameOver = true; // You win! No more levels to play!
        return false;
      }

      // Load map into game world
      int [][] map = levelLoader.getMap();

      // For each object type in the map
      for (row = 0; row < map.length; row++) {
        x = 0;
        // y starts one block above 0 so the first row lands at y = 0. Row r sits at y = 20r and
        // column c at x = 32c. 30 rows of 20 px give 600 and 25 columns of 32 px give 800, filling
        // the window.
        y += Y_BLOCK_SIZE;

        // MapMaker always allocates a rectangle, so the first row's length (25) holds for every
        // row.
        for (col = 0; col < map[0].length; col++) {
          switch(map[row][col]) {
          case BALL:
            world[objectsInGame] = new Ball(x, y, 10, 10, SOUTH, this, 1f);
            objectsInGame++;
            break;
          case PADDLE:
            world[objectsInGame] = new Paddle(x, y, X_BLOCK_SIZE, Y_BLOCK_SIZE, SOUTH, this);
            objectsInGame++;
            break;
          case HPADDLE:
            world[objectsInGame] = new HPaddle(x, y, HPADDLE_WIDTH, HPADDLE_HEIGHT, SOUTH, this);
            objectsInGame++;
            break;
          case VPADDLE:
            world[objectsInGame] = new VPaddle(x, y, VPADDLE_WIDTH, VPADDLE_HEIGHT, SOUTH, this);
            objectsInGame++;
            break;
          case DOOR:
            world[objectsInGame] = new Door(x, y, X_BLOCK_SIZE, Y_BLOCK_SIZE, SOUTH, this);
            objectsInGame++;
            break;
          case FLOOR_PANEL_H:
            // Horizontal panels are 42 px wide on a 32 px spacing, so neighbours overlap by 10 px.
            // Y_BLOCK_SIZE / 2 is 10.
            world[objectsInGame] = new FloorPanel(x, y, X_BLOCK_SIZE + 10, Y_BLOCK_SIZE / 2, FLOOR_PANEL_H, this);
            objectsInGame++;
            break;
          case FLOOR_PANEL_V:
            // X_BLOCK_SIZE / 3 is integer division, giving 10 px. The 42 px height on a 20 px row
            // spacing makes stacked panels overlap by 22 px.
            world[objectsInGame] = new FloorPanel(x, y, X_BLOCK_SIZE / 3, Y_BLOCK_SIZE + 22, FLOOR_PANEL_V, this);
            objectsInGame++;
            break;
          case EMPTY:
            // Ignore empties. Riot?
            break;
          case POSTER_A: 
          case POSTER_S: 
          case POSTER_W: 
          case POSTER_D: 
          case POSTER_J:
          case POSTER_K:
          case POSTER_I:
          case POSTER_L:
          case POSTER_SHIFT_LEFT: 
          case POSTER_SHIFT_RIGHT: 
          case POSTER_SPACE_LEFT: 
          case POSTER_SPACE_RIGHT: 
          case POSTER_RESET: 
          case ARROW_DOWN: 
          case ARROW_LEFT: 
          case ARROW_UP: 
          case ARROW_RIGHT:
          case POSTER_BALL: 
          case POSTER_PADDLE_LEFT: 
          case POSTER_PADDLE_RIGHT:
          case POSTER_OR: 
          case POSTER_UP_ARROW_KEY: 
          case POSTER_DOWN_ARROW_KEY:
          case POSTER_LEFT_ARROW_KEY:
          case POSTER_RIGHT_ARROW_KEY:
            // The cell value itself is passed as posterID and selects the image.
            backgroundObjects[backgroundObjectsInGame] = new Poster(x, y, X_BLOCK_SIZE, Y_BLOCK_SIZE, map[row][col], this);
            backgroundObjectsInGame++;
            break;
          default:
            break;
          }
          // increase x, no matter what.
          x += X_BLOCK_SIZE;
        }
      }
      return true;
    }

    public int getObjectsInGame() { 
      return objectsInGame;
    }

    public int getBackgroundObjectsInGame() {
      return backgroundObjectsInGame;
    }

    public BaseObject[] getWorld() {
      return world;
    }

    public float getGravityForce() { 
      return gravityForce;
    }

    public void aWinnerIsYou() {
      aWinnerIsYou = true;
    }

    public void playerHasDied() {
      playerIsDead = true;
    }

    // Load all of the global graphics here
    private void loadImages() {
      storyScreen = loadImage  ("./data/graphics/cutscenes/StoryScreen.png");
      goodEnding = loadImage   ("./data/graphics/cutscenes/GoodEnding.png");
      badEnding = loadImage    ("./data/graphics/cutscenes/BadEnding.png");
      
      poster_a = loadImage               ("data/graphics/posters/keyboard/aKey.png");
      poster_s = loadImage               ("data/graphics/posters/keyboard/sKey.png");
      poster_w = loadImage               ("data/graphics/posters/keyboard/wKey.png");
      poster_d = loadImage               ("data/graphics/posters/keyboard/dKey.png");
      poster_j = loadImage               ("data/graphics/posters/keyboard/jKey.png");
      poster_k = loadImage               ("data/graphics/posters/keyboard/kKey.png");
      poster_i = loadImage               ("data/graphics/posters/keyboard/iKey.png");
      poster_l = loadImage               ("data/graphics/posters/keyboard/lKey.png");
      poster_shift_left = loadImage      ("data/graphics/posters/keyboard/shiftKey_left.png");
      poster_shift_right = loadImage     ("data/graphics/posters/keyboard/shiftKey_right.png");
      poster_space_left = loadImage      ("data/graphics/posters/keyboard/spaceKey_left.png");
      poster_space_right = loadImage     ("data/graphics/posters/keyboard/spaceKey_right.png");
      poster_reset = loadImage           ("data/graphics/posters/keyboard/reset.png");
      arrow_down = loadImage             ("data/graphics/posters/arrows/downArrow_01.png");
      arrow_left = loadImage             ("data/graphics/posters/arrows/leftArrow_01.png");
      arrow_up = loadImage               ("data/graphics/posters/arrows/upArrow_01.png");
      arrow_right = loadImage            ("data/graphics/posters/arrows/rightArrow_01.png");
      
      
      poster_ball = loadImage            ("data/graphics/posters/keyboard/ball.png");
      poster_paddle_left = loadImage     ("data/graphics/posters/keyboard/paddle_left.png");
      poster_paddle_right = loadImage    ("data/graphics/posters/keyboard/paddle_right.png");
      poster_or = loadImage              ("data/graphics/posters/keyboard/or.png");
      
      
      poster_up_arrow_key = loadImage    ("data/graphics/posters/keyboard/upArrowKey.png");
      poster_down_arrow_key = loadImage  ("data/graphics/posters/keyboard/downArrowKey.png");
      poster_left_arrow_key = loadImage  ("data/graphics/posters/keyboard/leftArrowKey.png");
      poster_right_arrow_key = loadImage ("data/graphics/posters/keyboard/rightArrowKey.png");
    }
  }




  // Map Maker
  public class MapMaker {
    int [][] map = null;

    MapMaker() {
    }

    /**
     * Needs at least x_block_size lines, each with at least y_block_size integers separated by
     * single spaces. The first size is the row count and the second the column count (called with
     * 30 and 25). Extra lines or numbers are ignored. A missing file returns false; a short line
     * or a non-number throws.
     */
    public boolean makeMap(String mapName, int x_block_size, int y_block_size) {
      // Cleared first, so after a failed load getMap() returns null instead of the previous level.
      map = null;

      String[] mapFile = null;
      mapFile = loadStrings(mapName);

      if (mapFile == null) 
        return false;

      // make a new 2D map
      map = new int[x_block_size][y_block_size];

      for (int index = 0; index < x_block_size; index++) {
        String[] temp = split(mapFile[index], ' ');
        for (int col = 0; col < y_block_size; col++) {
          map[index][col] = Integer.parseInt(temp[col]);
        }
      }

      return true;
    }

    public int[][] getMap() {
      return map;
    }
  }




  public class Paddle extends BaseObject {

    public Paddle(int x, int y, int w, int h, int orientation, Main game) {
      super(x, y, w, h, orientation, game);

      name = "paddle";
      objectID = PADDLE;

      isMovingObject = true;

      maxXVel = 8.0f;
      maxYVel = 8.0f;
      xAccel  = 0.5f;
      yAccel  = 0.5f;
      xDecel  = 0.3f;
      yDecel  = 0.3f;

      minSpeed = 0.3f;
    }

    /**
     * Paddles still run checkCollision but ignore the result, so they move through everything.
     */
    public void handleCollision(BaseObject otherobject, int d) {
      // Paddles don't react to collisions; the ball handles them.
    }

    public void update(double frameCount) {
      if (isDead) return;
      handleKeys();
      // This makes sure that our movement is capped
      capMaxVel();
      // Actually moves the paddle
      moveMe();
      // Checks if our paddle has collided with any other objects in the level.
      checkCollision();
    }

    /**
     * All four directions. The key flags are shared, so every paddle of a type moves together.
     */
    protected void handleKeys() {
      handleLeftArrowKey();
      handleRightArrowKey();
      handleUpArrowKey();
      handleDownArrowKey();
    }

    protected void handleLeftArrowKey() {
      if (leftArrowKeyDown || jKeyDown) {
        // Left arrow key is pressed to increase speed
        xVel += -xAccel;
      } 
      else { // Left arrow key was not pressed
        // decelerate
        if (xVel < 0) xVel += xDecel;
      }
    }

    protected void handleRightArrowKey() {
      if (rightArrowKeyDown || lKeyDown) {
        // right arrow key is pressed to increase speed
        xVel += xAccel;
      } 
      else { // right arrow key was not pressed
        // decelerate
        if (xVel > 0) xVel += -xDecel;
      }
    }

    protected void handleUpArrowKey() {
      if (upArrowKeyDown || iKeyDown) {
        // up arrow key is pressed to increase speed
        yVel += -yAccel;
      } 
      else { // Up arrow key was not pressed
        // Decelerate
        if (yVel < 0) yVel += yDecel;
      }
    }

    protected void handleDownArrowKey() {
      if (downArrowKeyDown || kKeyDown) {
        // Down arrow key is pressed to increase speed
        yVel += yAccel;
      } 
      else { // down arrow key was not pressed
        // decelerate
        if (yVel > 0) yVel += -yDecel;
      }
    }

    public void draw() {
      if (isDead) return;
      setColor();
      rect(x, y, w, h);
    }
  }

  public class Poster extends BaseObject {

    // This class handles clues and instructions for the player.
    // For instance, this class could be used to teach a potential player about the controls by showing a photo of the keyboard with some of the keys highlighted.  
    // There is no collision on these items, or any logic. They are just meant to be a visual helper for the player.
    // GOTCHA - Make sure that any posters ending with "_left" or "_right" on it are placed side by side and that the artist of the poster has handled the alignment of the two pieces.

    Poster(float x, float y, int w, int h, int posterID, Main game) {
      // posterID is stored as orientation. The poster images must already be loaded;
      // Main.loadImages runs in the Main constructor, before any map is read.
      super(x, y, w, h, posterID, game);

      switch (posterID) {
      case POSTER_A:
        img = poster_a;
        name = "poster_a";
        break;
      case POSTER_S:
        img = poster_s;
        name = "poster_s";
        break;
      case POSTER_W:
        img = poster_w;
        name = "poster_w";
        break;
      case POSTER_D:
        img = poster_d;
        name = "poster_d";
        break;
      case POSTER_J:
        img = poster_j;
        name = "poster_j";
        break;
      case POSTER_K:
        img = poster_k;
        name = "poster_k";
        break;
      case POSTER_I:
        img = poster_i;
        name = "poster_i";
        break;
      case POSTER_L:
        img = poster_l;
        name = "poster_l";
        break;
      case POSTER_SHIFT_LEFT:
        img = poster_shift_left;
        name = "poster_shift_left";
        break;
      case POSTER_SHIFT_RIGHT:
        img = poster_shift_right;
        name = "poster_shift_right";
        break;
      case POSTER_SPACE_LEFT:
        img = poster_space_left;
        name = "poster_space_left";
        break;
      case POSTER_SPACE_RIGHT:
        img = poster_space_right;
        name = "poster_space_right";
        break;
      case POSTER_RESET:
        img = poster_reset;
        name = "poster_reset";
        break;
      case ARROW_DOWN:
        img = arrow_down;
        name = "arrow_down";
        break;
      case ARROW_LEFT:
        img = arrow_left;
        name = "arrow_left";
        break;
      case ARROW_UP:
        img = arrow_up;
        name = "arrow_up";
        break;
      case ARROW_RIGHT:
        img = arrow_right;
        name = "arrow_right";
        break;
      case POSTER_BALL:
        img = poster_ball;
        name = "poster_ball";
        break;
      case POSTER_PADDLE_LEFT:
        img = poster_paddle_left;
        name = "poster_paddle_left";
        break;
      case POSTER_PADDLE_RIGHT:
        img = poster_paddle_right;
        name = "poster_paddle_right";
        break;
      case POSTER_OR:
        img = poster_or;
        name = "poster_or";
        break;
      case POSTER_UP_ARROW_KEY:
        img = poster_up_arrow_key;
        name = "poster_up_arrow_key";
        break;
      case POSTER_DOWN_ARROW_KEY:
        img = poster_down_arrow_key;
        name = "poster_down_arrow_key";
        break;
      case POSTER_LEFT_ARROW_KEY:
        img = poster_left_arrow_key;
        name = "poster_left_arrow_key";
        break;
      case POSTER_RIGHT_ARROW_KEY:
        img = poster_right_arrow_key;
        name = "poster_right_arrow_key";
        break;
      // img stays null, so BaseObject.draw draws nothing.
      default:
        // Unknown posterID: no image.
        break;
      }
    }
  }

  public class VPaddle extends Paddle {
    private float roundedOffset;

    public VPaddle(int x, int y, int w, int h, int orientation, Main game) {
      super(x, y, w, h, orientation, game);

      name = "vpaddle";
      objectID = VPADDLE;

      isMovingObject = true;

      maxXVel = 5.0f;
      maxYVel = 5.0f;
      xAccel  = 0.5f;
      yAccel  = 0.5f;
      xDecel  = 0.2f;
      yDecel  = 0.2f;

      minSpeed = 0.5f;

      // Integer division; with w = 10 this is 5, the centre of the width.
      roundedOffset = w / 2;
    }

    protected void handleKeys() {
      handleUpArrowKey();
      handleDownArrowKey();
    }

    public void draw() {
      super.draw();
      // Draw rounded corners
      smooth();
      // End caps of diameter w at the top and bottom edges stick out w/2 beyond the rectangle.
      // collide does not include them.
      ellipse(x + roundedOffset, y, w, w);
      ellipse(x + roundedOffset, y + h, w, w);
      noSmooth();
    }
  }

  // Main
  static public void main(String[] args) {
    PApplet.main(new String[] {
      "--bgcolor=#DFDFDF", "PongQuest"
    }
    );
  }
}
