/*
 * Runs one reusable projectile through a small state machine. launch resets it and calls
 * configure, which sets the sprite, animation script and motion from kind and variant. tick then
 * runs move while state is 1 or updateBounce while state is 2, and render draws nothing in state
 * 3. Each kind moves by its own rule, most of them using the scene's angle table. A fuse can call
 * deploy, which sends a separate flash toward the player; state 4 keeps the missile alive until
 * retract ends it. arm and advancePhase drive a corner marker that is white for two ticks, then
 * red.
 */
import javax.microedition.lcdui.Graphics;

public class Missile
{
  /**
   * 1 runs move each tick, 2 runs updateBounce, and 3 is idle, so render skips it. A flight that
   * ends while a deployed flash is still active goes to 4, and retract turns 4 into 3.
   */
  public int state = 3;
  public int kind;
  public Sprite sprite;
  private Sprite trail;
  private Sprite flash;
  /**
   * path drives the missile sprite's frames, bouncePath the trail's frames and deployPath the
   * flash's frames.
   */
  private ScriptInterpreter path = new ScriptInterpreter();
  private ScriptInterpreter bouncePath = new ScriptInterpreter();
  private ScriptInterpreter deployPath = new ScriptInterpreter();
  // positions and velocities are 16.16 fixed-point
  public int posX;
  public int posY;
  private int velX;
  private int velY;
  private int spawnX;
  private int spawnY;
  private int variant;
  private int delay;
  private PlayScene game;
  int targetX;
  int targetY;
  public int speed;
  /**
   * Phase 0 lets arm start the marker, 1 counts phaseTicks toward 2, and 2 draws it red. Kinds 5
   * and 10 start at 3, so arm ignores them and drawMarker draws nothing.
   */
  public int phase = 0;
  private int phaseTicks;
  private int fuse;
  public boolean spent;
  public boolean bounced;
  public boolean finished;
  public boolean armed;
  public int lifetime;
  private int childSpeed;
  private int childAccel;
  private int childAngle;
  private boolean tracking = false;
  private static int[] defaultAnim = { 32768, 1, 0, 1, 2, 3, 4, 32773, 5, 6, 7, 32769 };
  private static int[] bounceAnim = { 32768, 1, 0, 1, 2, 1, 2, 32773, 1, 0, 32769 };
  private static int[] deployAnim = { 32768, 2, 0, 1, 2, 3, 32773, 4, 32769 };
  public boolean deployed;
  public boolean exploded = false;
  public int childX;
  public int childY;
  public int range = 200;
  private static int[] flareAnim = { 32768, 2, 0, 1, 2, 3, 4, 5, 6, 7, 32769 };
  private int apexY;
  private int stage;
  private static int[] rocketAnim = { 32768, 2, 0, 1, 2, 3, 4, 5, 6, 7, 32769 };
  private static int[][] rocketAnims = { rocketAnim };
  /**
   * Each row holds an image index, a rocketAnims index, the angle index, the starting power and
   * the power added per tick. configure case 6 reads them in that order.
   */
  private static final int[][] rocketSpecs = { { 21, 0, 250, 32768, 4096 }, { 21, 0, 230, 32768, 4096 }, { 22, 0, 110, 32768, 4096 }, { 22, 0, 130, 32768, 4096 } };
  private int angleIdx;
  private int power;
  private int powerStep;
  private static int[] cannonAnim = { 32768, 4, 0, 1, 2, 3, 4, 5, 6, 7, 32769 };
  private static int[] cannonAltAnim = { 32768, 4, 0, 1, 2, 32773, 3, 4, 5, 6, 7, 32769 };
  private static int[][] cannonAnims = { cannonAnim, cannonAltAnim };
  /**
   * Each row holds an image index, the frame argument for setImage, a cannonAnims index, arcAngle,
   * arcPower, arcStep and arcEnd. In variant 2 the power falls from 262144 by 3584 per tick: after
   * 73 ticks it is 512, and on the 74th it reaches -3072 and the angle switches to 220.
   */
  private static final int[][] bombSpecs = { { 24, 8, 0, 275, 32768, 4096, 0 }, { 25, 8, 0, 85, 32768, 4096, 0 }, { 23, 8, 1, 180, 262144, -3584, 220 } };
  private int arcAngle;
  private int arcPower;
  private int arcStep;
  private int arcEnd;
  private boolean pathRestarted = false;
  private static int[] mineAnim = { 32768, 5, 0, 1, 2, 3, 4, 5, 6, 7, 32769 };
  private static int[][] mineAnims = { mineAnim };
  /**
   * These rows use the same layout as rocketSpecs, read into the drop fields.
   */
  private static final int[][] mineSpecs = { { 28, 0, 290, 32768, 4096 }, { 29, 0, 45, 32768, 4096 }, { 26, 0, 220, 32768, 4096 }, { 27, 0, 140, 32768, 4096 }, { 30, 0, 0, 32768, 4096 } };
  private int dropAngle;
  private int dropPower;
  private int dropStep;
  private static int[] sparkAnim = { 32768, 2, 0, 1, 2, 3, 4, 5, 32773, 6, 7, 8, 32770, 9, 10, 32771 };
  private static int[] sparkAltAnim = { 32768, 2, 9, 10, 9, 10, 9, 10, 32773, 32770, 9, 10, 32771 };
  private static int[][] sparkAnims = { sparkAnim, sparkAltAnim };
  private int gravity;
  /**
   * Each row holds an image index, the gravity added to velX each tick (a quarter or three eighths
   * of a pixel, signed) and a sparkAnims index.
   */
  private static final int[][] launchSpecs = { { 31, -16384, 0 }, { 32, 16384, 0 }, { 31, -24576, 1 }, { 32, 24576, 1 } };
  private static int[] tumbleAnim = { 32768, 2, 0, 1, 2, 3, 4, 3, 2, 1, 32771 };
  private int spinAngle;
  private int spinTicks;

  /**
   * Only the trail and flash get images here. The main sprite gets its image per kind in
   * configure.
   */
  Missile(PlayScene game)
  {
    this.game = game;
    this.state = 3;
    this.sprite = new Sprite(null, 0);
    this.sprite.setAnchor(3);
    this.trail = new Sprite(game.host.images[15], 8);
    this.trail.setAnchor(3);
    this.flash = new Sprite(game.host.images[20], 5);
    this.flash.setAnchor(3);
  }

  /**
   * The target is refreshed every tick, so deploy aims at where the player is now. updateDeployed
   * runs in every state, so a flash keeps moving after its missile has ended.
   */
  public void tick()
  {
    this.targetX = this.game.playerAbsoluteX1;
    this.targetY = this.game.playerAbsoluteY1;
    switch (this.state)
    {
    case 1:
      move();
      break;
    case 2:
      updateBounce();
    }

    updateDeployed();
  }

  public void render(Graphics g)
  {
    if (this.state == 3) {
      return;
    }
    // Before a kind 5 missile reaches its apex, its sprite is disabled and a 4 px dot stands in
    // for it, blinking red and yellow on alternate frames.
    if ((this.kind == 5) && (this.stage == 0))
    {
      GameCanvas.resetClip(g);
      if ((GameCanvas.frameCount & 0x1) == 1)
        g.setColor(16711680);
      else {
        g.setColor(16776960);
      }
      g.fillArc((this.posX >> 16) - 2, (this.posY >> 16) - 2 - PlayScene.heightCamera, 4, 4, 0, 360);
    }
    this.sprite.draw(g);
    if (this.state == 2)
    {
      this.trail.draw(g);
    }
    if (this.deployed)
      this.flash.draw(g);
    GameCanvas.resetClip(g);
    drawMarker(g);
  }

  /**
   * All three sprites are disabled and every flag is reset before configure, which reads kind,
   * variant, delay and the spawn point and so must come last. finished stays true unless kind 5 or
   * 10 clears it.
   */
  public void launch(int type, int startX, int startY, int variant, int ttl)
  {
    this.sprite.disable();
    this.flash.disable();
    this.trail.disable();
    this.targetX = this.game.playerAbsoluteX1;
    this.targetY = this.game.playerAbsoluteY1;
    this.kind = type;
    this.spawnX = startX;
    this.spawnY = startY;
    this.sprite.setPosition(startX, startY);
    this.variant = variant;
    this.delay = ttl;
    this.spent = false;
    this.state = 1;
    this.phaseTicks = 0;
    this.fuse = 0;
    this.speed = 100;
    this.lifetime = 200;
    this.bounced = false;
    this.finished = true;
    this.armed = false;
    this.exploded = false;
    configure();
  }

  public boolean isFlying() {
    return this.state == 1;
  }
  public boolean isDone() {
    return this.state == 3;
  }

  /**
   * Kinds 11 and 12 set nothing, so they keep the position and motion left from an earlier launch.
   */
  private void configure()
  {
    this.bounced = false;
    switch (this.kind)
    {
    case 5:
      this.sprite.setImage(this.game.host.images[16], 8);
      this.sprite.disable();
      this.path.load(flareAnim);
      this.phase = 3;
      // The shift binds after the additions, so the flare starts 50 to 79 px below the bottom of
      // the screen.
      this.posY = (GameCanvas.screenHeight + 50 + randomInt(30) << 16);
      if (this.variant == 0) {
        // x is (screenWidth/2 + a value in (-screenWidth, screenWidth)) halved. For a width of 176
        // that is about -44 to 131 px.
        this.posX = ((GameCanvas.screenWidth >> 1) + this.game.host.random.nextInt() % GameCanvas.screenWidth >> 1 << 16);
        // apexY is kept in pixels, not fixed point, because it is compared with posY >> 16.
        this.apexY = (randomInt(GameCanvas.screenHeight - 40) + 40);
      } else {
        this.posX = (this.targetX + this.game.host.random.nextInt() % 10 << 16);
        // With a nonzero variant the apex lies 11 to 29 px below the player.
        this.apexY = (this.targetY + 20 + this.game.host.random.nextInt() % 10);
      }

      // velX stays within half a pixel per tick either way. velY runs from about -6 to -2 px per
      // tick, so the flare climbs.
      this.velX = (this.game.host.random.nextInt() % 32768);
      this.velY = (-262144 + this.game.host.random.nextInt() % 131072);
      this.stage = 0;
      this.finished = false;
      this.lifetime = 400;
      break;
    case 6:
      this.armed = true;
      this.posX = (this.spawnX << 16);
      this.posY = (this.spawnY << 16);
      this.phase = 0;
      int[] p = rocketSpecs[this.variant];
      int idx = 0;
      this.sprite.setImage(this.game.host.images[p[(idx++)]], 8);
      this.path.load(rocketAnims[p[(idx++)]]);
      this.angleIdx = p[(idx++)];
      this.power = p[(idx++)];
      this.powerStep = p[(idx++)];
      if (this.delay > 0) {
        this.fuse = (randomInt(20) + 15);
      }

      this.speed = 200;
      break;
    case 7:
      this.armed = true;
      this.posX = (this.spawnX << 16);
      this.posY = (this.spawnY << 16);
      this.phase = 0;
      p = bombSpecs[this.variant];
      idx = 0;
      this.sprite.setImage(this.game.host.images[p[(idx++)]], p[(idx++)]);
      this.path.load(cannonAnims[p[(idx++)]]);
      this.arcAngle = p[(idx++)];
      this.arcPower = p[(idx++)];
      this.arcStep = p[(idx++)];
      this.arcEnd = p[(idx++)];
      this.pathRestarted = false;
      this.speed = 1000;
      if (this.delay > 0) {
        this.fuse = (randomInt(20) + 15);
      }

      break;
    case 8:
      this.armed = true;
      this.posX = (this.spawnX << 16);
      this.posY = (this.spawnY << 16);
      this.phase = 0;
      p = mineSpecs[this.variant];
      idx = 0;
      this.sprite.setImage(this.game.host.images[p[(idx++)]], 8);
      this.path.load(mineAnims[p[(idx++)]]);
      this.dropAngle = p[(idx++)];
      this.dropPower = p[(idx++)];
      this.dropStep = p[(idx++)];
      this.speed = 100;
      if (this.delay > 0) {
        this.fuse = (randomInt(20) + 15);
      }

      break;
    case 9:
      this.armed = true;
      this.posX = (this.spawnX << 16);
      this.posY = (this.spawnY << 16);
      this.phase = 0;
      this.velX = 0;
      this.velY = 0;
      this.sprite.enable();
      idx = 0;
      int animId = 0;
      p = launchSpecs[this.variant];
      animId = p[0];
      this.gravity = p[1];
      this.path.load(sparkAnims[p[2]]);
      this.sprite.setImage(this.game.host.images[animId], 11);
      this.speed = 100;
      if (this.delay > 0) {
        this.fuse = (randomInt(20) + 15);
      }

      break;
    case 10:
      this.sprite.setImage(this.game.host.images[17], 5);
      this.path.load(tumbleAnim);
      this.phase = 3;
      this.posX = (this.spawnX << 16);
      this.posY = (this.spawnY << 16);
      this.velX = 0;
      this.velY = (65536 + this.game.host.random.nextInt() % 32768);
      this.finished = false;
      this.speed = 250;
      this.spinAngle = 0;
      this.spinTicks = 0;
      break;
    case 11:
    case 12:
    }
  }

  /**
   * Velocity is halved and the missile moves to state 2 with the trail at its current pixel
   * position. Phase 0 clears the marker and lets arm run again. Kind 10 also calls resetAmmo and
   * damagePlayer(-25).
   */
  public void bounce()
  {
    switch (this.kind)
    {
    case 10:
      this.velX /= 2;
      this.velY /= 2;
      this.state = 2;
      this.trail.setPosition(this.posX >> 16, this.posY >> 16);
      this.bouncePath.load(bounceAnim);
      this.trail.setFrame(this.bouncePath.getValue());
      this.trail.enable();
      this.phase = 0;
      this.game.resetAmmo();
      this.game.damagePlayer(-25);
      break;
    default:
      this.velX /= 2;
      this.velY /= 2;
      this.state = 2;
      this.trail.setPosition(this.posX >> 16, this.posY >> 16);
      this.bouncePath.load(defaultAnim);
      this.trail.setFrame(this.bouncePath.getValue());
      this.trail.enable();
      this.phase = 0;
    }
  }

  /**
   * |x % mod| is always below mod, so the result is 0 to mod-1. A mod of 0 throws
   * ArithmeticException.
   */
  private int randomInt(int mod)
  {
    return Math.abs(this.game.host.random.nextInt() % mod);
  }

  private void move()
  {
    tickFuse();
    advancePhase();
    // edgePush is taken off every kind's x. Kind 5 adds it back on the next lines, so flares
    // ignore it.
    this.posX -= this.game.edgePush;
    switch (this.kind)
    {
    case 5:
      this.posX += this.game.edgePush;
      switch (this.stage)
      {
      case 0:
        this.posX += this.velX;
        this.posY += this.velY;
        if (this.posY >> 16 < this.apexY)
        {
          // Above the apex, velY gains 0.375 px per tick. When it turns positive it is clamped to
          // 0 and stage 1 begins: the animation plays once, then the missile goes idle.
          this.velY += 24576;
          if (this.velY > 0)
          {
            this.velY = 0;
            this.stage += 1;
            this.sprite.enable();
            this.bounced = true;
          }
        }
        this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
        break;
      case 1:
        int value = this.path.next();
        this.sprite.setFrame(value);
        if (this.path.isFinished()) {
          this.state = 3;
        }

      }

      break;
    case 6:
      this.power += this.powerStep;
      // Power is shifted down by 8 before multiplying so the product stays inside 32 bits. With
      // power 32768 the step is table[a] * 128 >> 8, half the table value. Index a + 90 reads
      // the cosine, and the minus makes angle 0 point up the screen. The table must reach past
      // 360, since bombSpecs variant 0 reads index 365.
      this.velX = (this.game.table[this.angleIdx] * (this.power >> 8) >> 8);
      this.velY = (-(this.game.table[(this.angleIdx + 90)] * (this.power >> 8)) >> 8);
      this.posX += this.velX;
      this.posY += this.velY;
      this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
      this.sprite.setFrame(this.path.next());
      // The flight ends only when the sprite is off screen and its script has also finished.
      if ((!this.sprite.onScreen) && (this.path.isFinished())) {
        this.state = (this.deployed ? 4 : 3);
      }
      break;
    case 7:
      // The angle switches to arcEnd on the first tick the power is negative. signBefore also
      // catches a power that was already negative while the angle still differed.
      boolean signBefore = this.arcPower < 0;
      this.arcPower += this.arcStep;
      if ((this.arcPower < 0) || (
        signBefore && (this.arcAngle != this.arcEnd)))
      {
        this.arcAngle = this.arcEnd;
      }
      this.velX = (this.game.table[this.arcAngle] * (this.arcPower >> 8) >> 8);
      this.velY = (-(this.game.table[(this.arcAngle + 90)] * (this.arcPower >> 8)) >> 8);
      this.posX += this.velX;
      this.posY += this.velY;
      this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
      this.sprite.setFrame(this.path.next());
      if ((!this.sprite.onScreen) && (this.path.isFinished())) {
        this.state = (this.deployed ? 4 : 3);
      }
      // The first tick the sprite is on screen restarts the animation script, and pathRestarted
      // keeps it to one restart per launch.
      if ((!this.pathRestarted) && (this.sprite.onScreen)) {
        this.pathRestarted = true;
        this.path.reset();
      }

      break;
    case 8:
      // This follows the rocket rule, driven by the drop fields.
      this.dropPower += this.dropStep;
      this.velX = (this.game.table[this.dropAngle] * (this.dropPower >> 8) >> 8);
      this.velY = (-(this.game.table[(this.dropAngle + 90)] * (this.dropPower >> 8)) >> 8);
      this.posX += this.velX;
      this.posY += this.velY;
      this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
      this.sprite.setFrame(this.path.next());
      if ((!this.sprite.onScreen) && (this.path.isFinished())) {
        this.state = (this.deployed ? 4 : 3);
      }
      break;
    case 9:
      this.posX += this.velX;
      this.posY += this.velY;
      // Variants 0 and 1 coast at constant speed until the script raises pendingEvent. Variants 2
      // and 3 accelerate from the first tick, gaining 1/16 px upward per tick plus the sideways
      // gravity.
      boolean act = true;
      if ((this.variant < 2) && (!this.path.pendingEvent)) {
        act = false;
      }
      if (act)
      {
        this.velX += this.gravity;
        this.velY -= 4096;
      }
      this.sprite.setFrame(this.path.next());
      // Unlike the other kinds, this ends on pendingEvent rather than isFinished.
      if ((!this.sprite.onScreen) && (this.path.pendingEvent)) {
        this.state = (this.deployed ? 4 : 3);
      }
      this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
      break;
    case 10:
      // finished becomes true after 17 ticks. spinAngle steps 10 degrees and wraps below 360.
      this.spinTicks += 1; if (this.spinTicks > 16) this.finished = true;
      this.spinAngle += 10;
      if (this.spinAngle > 359) {
        this.spinAngle -= 360;
      }
      this.posX += this.velX;
      this.posY += this.velY;
      this.sprite.setFrame(this.path.next());
      if (!this.sprite.onScreen) {
        this.state = 3;
      }
      // The sway is added only to the drawn x, so posX keeps falling straight.
      int xx = this.posX + (this.game.table[this.spinAngle] << 1);
      this.sprite.setPosition(xx >> 16, this.posY >> 16);
      break;
    case 11:
    case 12:
    }
  }

  /**
   * A fuse of 0 means none. It counts down only on ticks when the sprite is on screen, so a fuse
   * of 15 deploys on the 15th such tick, once.
   */
  private void tickFuse()
  {
    if ((this.fuse > 0) && (this.sprite.onScreen) && 
      (--this.fuse <= 0))
      deploy();
  }

  /**
   * Only kinds 6 to 10 move here; a missile of any other kind in state 2 is left where it is.
   */
  private void updateBounce()
  {
    switch (this.kind)
    {
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      this.posX += this.velX;
      this.posY += this.velY;
      this.posX -= this.game.edgePush;
      this.sprite.setPosition(this.posX >> 16, this.posY >> 16);
      this.trail.setPosition(this.posX >> 16, this.posY >> 16);
      int value = this.bouncePath.next();
      this.trail.setFrame(value);
      if (this.bouncePath.isFinished())
        this.state = (this.deployed ? 4 : 3);
      // On the script's event the missile sprite is hidden while the trail keeps animating.
      if (this.bouncePath.pendingEvent) this.sprite.disable();
      break;
    }
  }

  /**
   * This only starts from phase 0, so repeated calls do not restart the countdown.
   */
  public void arm()
  {
    if (this.phase != 0) return;
    this.phase = 1;
    this.phaseTicks = 0;
  }

  /**
   * This is called only from move, so the marker advances only while the missile is flying.
   */
  public void advancePhase()
  {
    if (this.phase == 1)
    {
      this.phaseTicks += 1; if (this.phaseTicks >= 2) {
        this.phase = 2;
      }
    }
  }

  /**
   * Draws four L-shaped corner brackets around a box half the sprite's frame size.
   */
  private void drawMarker(Graphics g)
  {
    int thick = 10;
    int color;
    int expand;
    switch (this.phase)
    {
    case 1:
      color = 16777215;
      // (2 - phaseTicks) << 1 gives 4 px on tick 0 and 2 px on tick 1, so the white brackets close
      // in before turning red.
      expand = 2 - this.phaseTicks << 1;
      break;
    case 2:
      color = 16711680;
      expand = 0;
      break;
    case 0: default:
      return;
    }

    int halfW = this.sprite.frameWidth >> 2;
    int halfH = this.sprite.frameHeight >> 2;
    // For sprites shorter than 16 px the bracket arms shrink to halfH - 1.
    if (halfH < 4) thick = halfH - 1;
    int cx = this.sprite.getPosX();
    int cy = this.sprite.getPosY() - PlayScene.heightCamera;

    g.setColor(color);

    g.fillRect(cx - halfW - expand, cy - halfH - expand, thick, 1);
    g.fillRect(cx - halfW - expand, cy - halfH - expand, 1, thick);

    g.fillRect(cx + halfW + expand, cy - halfH - expand, thick, 1);
    g.fillRect(cx + halfW + thick + expand, cy - halfH - expand, 1, thick);

    g.fillRect(cx - halfW - expand, cy + halfH + expand, thick, 1);
    g.fillRect(cx - halfW - expand, cy + halfH + expand - thick, 1, thick);

    g.fillRect(cx + halfW + expand, cy + halfH + expand, thick, 1);
    g.fillRect(cx + halfW + thick + expand, cy + halfH + expand - thick, 1, thick);
  }

  private void deploy()
  {
    this.deployed = true;
    this.childX = this.posX;
    this.childY = this.posY;
    this.deployPath.load(deployAnim);
    this.childSpeed = 262144;
    this.childAccel = 0;
    // The child starts at the missile's position at 4 px/tick (262144) toward the player.
    // calculateAngle takes pixel coordinates, hence the shifts.
    this.childAngle = PlayScene.calculateAngle(this.posX >> 16, this.posY >> 16, this.targetX, this.targetY);
    this.flash.enable();
  }

  /**
   * childAccel and tracking are never changed from 0 and false in this class, so the flash keeps
   * one speed and heading. When tracking is on, the angle is measured from the missile, not from
   * the flash.
   */
  private void updateDeployed()
  {
    if (!this.deployed) return;

    this.childSpeed += this.childAccel;

    if (this.tracking) {
      this.childAngle = PlayScene.calculateAngle(this.posX >> 16, this.posY >> 16, this.targetX, this.targetY);
    }
    this.childX += this.game.table[this.childAngle] * (this.childSpeed >> 8) >> 8;
    this.childY += -(this.game.table[(this.childAngle + 90)] * (this.childSpeed >> 8)) >> 8;

    this.flash.setPosition(this.childX >> 16, this.childY >> 16);
    int value = this.deployPath.next();
    this.flash.setFrame(value);
    // exploded is set on the flash script's event. The flash is retracted only once that event
    // coincides with it being off screen.
    if (this.deployPath.pendingEvent) this.exploded = true;
    if ((this.deployPath.pendingEvent) && (!this.flash.onScreen))
      retract();
  }

  /**
   * Only state 4 becomes 3. A missile still flying or bouncing carries on, with its flash gone.
   */
  public void retract()
  {
    this.deployed = false;
    if (this.state == 4) this.state = 3;
  }
}
