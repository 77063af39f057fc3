/*
 * Simulates one fighter in a side-on brawler with depth: either the key-driven hero (kind 0) or
 * one of several enemy kinds, each tuned in the constructor. Positions are fixed point with 8
 * fraction bits, and a byte state machine drives stand, walk, jump, fall, hit, grab and attack
 * behavior. The hero's update turns key times into requests and sets a shared flag. The next
 * grounded enemy to update then runs one AI pass for every enemy in Game.actors. setState starts
 * each state's animation and physics, followSlope keeps fighters on their segment's track lines,
 * and draw, save and load read the same fields.
 */
package unnamed;

import app.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fighter {

    /**
     * Horizontal position in fixed point: posX >> 8 gives pixels, so 3840 is 15 px. posY uses the
     * same scale, grows downward and marks the feet: the hurt box rises detectHeight above it, and
     * dropped items appear 15 px above it.
     */
    public int posX;
    public int posY;
    /**
     * Last safe spot, copied from posX and posY while the fighter walks, stands, climbs, runs or
     * rotates on the ground; respawn moves the hero back here after applying its stage overrides.
     */
    private int respawnX;
    private int respawnY;
    /**
     * Index into level.types, leftLines and rightLines for the floor piece under the fighter;
     * followSlope changes it whenever the fighter crosses a link to another piece.
     */
    public int segment;
    private int respawnSegment;
    /**
     * Set to level.waveIndex when a zone exit code in followSlope fires; both values are written
     * by save and read back by load.
     */
    public int zone;
    public int lastZone;
    /**
     * Visibility flag read by draw, where false hides the fighter. The boss blink cycle in update,
     * death blinking in state 8, the fade states, the level exit codes and respawn all change it.
     */
    private boolean blinkOn;
    /**
     * True only during the boss's short flash sequence, which sits between its long visible and
     * long hidden phases.
     */
    private boolean blinkOff;
    /**
     * Boss blink timing in ms: each long phase lasts blinkPeriod, the flashes start at blinkMax -
     * blinkStep (500) and shrink by blinkStep each time, with blinkStep-long gaps between them.
     * blinkAccum carries leftover time from one update to the next.
     */
    private int blinkPeriod;
    private int blinkStep;
    private int blinkMax;
    private int blinkTimer;
    private int blinkAccum;
    /**
     * Set when an enemy has rolled its reaction to a jumping hero. setState clears it on every
     * state change, so the roll happens once per enemy state and not every AI pass.
     */
    private boolean guarded;
    public byte state;
    public short kind;
    public byte facing;
    public SpriteSet sprites;
    public Sprite animator;
    private LevelData level;
    /**
     * Ground speed factors: each step moves the position by dx * factor >> 10 fixed-point units.
     * With 16896 and dx 30 that is 506880 >> 10 = 495 units, just under 2 px. The hero uses
     * walkSpeed and enemies use runSpeed.
     */
    private int walkSpeed;
    private int runSpeed;
    /**
     * Segment to switch to when a fall in state 4 lands. -1 means the fall has no target, and
     * landing then removes an enemy or costs the hero a life.
     */
    public int nextSegment;
    /**
     * Incremented on each unarmored punch; its low bit alternates the punch between states 46 and
     * 45.
     */
    private byte punchCounter;
    /**
     * Latched attack requests. They are set from hitCounts in the stand, walk, grab and punch
     * states and are only acted on in the update where actionTimer wraps to 0.
     */
    private boolean punchPending;
    private boolean kickPending;
    private byte pendingCombo;
    /**
     * Milliseconds since the last action slot. It is reset to 0 on reaching actionInterval, and
     * that reset is the only moment a latched punch or kick starts.
     */
    private int actionTimer;
    /**
     * Time since the flinch window opened. After stateLimit ms it wraps and clears flinchCount,
     * and the first flinch of a series sets it back to 0.
     */
    private long stateTime;
    /**
     * Fixed-point Y to land on while airborne. Jumps set it to the takeoff posY and falls set it
     * lower. findTarget compares it with other fighters' centerY, so depth is matched by ground
     * line, not by current height.
     */
    int groundY;
    /**
     * Horizontal sign (-1, 0 or 1) of airborne motion, set by setState for jumps, falls, throws
     * and knockbacks and zeroed by followSlope when a wall stops the drift.
     */
    int moveDir;
    /**
     * Vertical speed while airborne. Each update moves posY by velocityY * deltaMs >> 10 and adds
     * deltaMs * 140800 >> 10, which is 5500 at 40 ms, as gravity.
     */
    private int velocityY;
    /**
     * Horizontal factor for a fall (state 4): 4224 when the fall starts on the ground, which gives
     * a slow slide off the edge, and jumpSpeedX when it starts in the air.
     */
    private int airSpeed;
    /**
     * Jump tuning. With -57024 at 40 ms, the first step moves posY by -2280960 >> 10 = -2228 units
     * (about 8.7 px), and gravity removes 5500 per update, so the rise lasts about ten updates.
     */
    private int jumpSpeedX;
    private int jumpVelocity;
    /**
     * Id passed to Game.removeActor, and written by save for the target and grab links; load reads
     * it back as an index into Game.actors.
     */
    public int actorId;
    /**
     * Horizontal factor while flying in states 14 and 16. setState sets it from jumpSpeedX, and
     * strong blows then raise it to 34496 for a longer flight.
     */
    public int attackSpeed;
    /**
     * False only for kind 0. It selects key input or AI, walkSpeed or runSpeed, which actors are
     * searched for targets, and which image draw uses.
     */
    private boolean isEnemy;
    /**
     * This frame's movement request. For the hero these are key-time differences; for enemies the
     * AI writes plus or minus speed. Case 5 multiplies them by the speed factor.
     */
    private int dx;
    private int dy;
    /**
     * Jump requests: a nonzero pushed jumps in the dx direction, and a nonzero pushedBack jumps
     * away from the way the fighter faces.
     */
    private int pushed;
    private int pushedBack;
    /**
     * Selects the alternate jump: start speed -51040 and horizontal factor 17600 instead of
     * jumpVelocity and jumpSpeedX. The ninja sets it when it leaps away from the hero.
     */
    private boolean heavyJump;
    /**
     * Attack input per side. Slot [facing] asks for a punch and the other slot for a kick, so one
     * button punches or kicks depending on which way the fighter faces.
     */
    private int[] hitCounts;
    /**
     * Hit points. The hero starts with 89 and respawns with 80, and enemies start with 8. At 0 or
     * below, a landing or a finished hit leads to the death state 8.
     */
    public short health;
    public byte lives;
    /**
     * aiState is the enemy's plan (approach, wait, attack, recover and so on), chosen in the AI
     * pass. aiMode tells the movement pass what to do with it: 0 stay, 1 walk to targetPoint, 2
     * run, 3 circle, 4 attack on a timer, 6 charge horizontally.
     */
    private byte aiMode;
    private byte aiState;
    private byte dropChance;
    private byte shotCount;
    /**
     * Milliseconds the attack timer must pass before the next attack. After each attack it becomes
     * attackCooldown plus 0, 25, 50 or 75.
     */
    private short nextAttackTime;
    /**
     * Base gap between enemy attacks for this kind: 300 by default and 0 for the boss.
     */
    private short attackCooldown;
    /**
     * First attack delay for a lone enemy that has just come into attack range; it is copied into
     * nextAttackTime.
     */
    private short idleDelay;
    private int attackTimer;
    private int cooldownStep;
    private int hitStun;
    private byte weaponType;
    private byte hitStreak;
    private boolean grounded;
    /**
     * Up to five attack states per enemy kind, with -1 for an empty slot. attackWeights holds
     * their chances in percent, and every enemy kind set in the constructor sums its weights to
     * 100. Slot 0 is the basic punch 45 for all kinds except 68.
     */
    private byte[] attackAnims;
    private byte[] attackWeights;
    /**
     * Index into damageTable for the damage of the current attack, set by nextAttack.
     */
    private byte damageIndex;
    /**
     * Pixel point the enemy moves to in aiModes 1, 2, 3 and 6. It may be the same object as a
     * shared entry of leftSlots or rightSlots, so it moves whenever the AI pass recomputes that
     * slot.
     */
    private Point targetPoint;
    /**
     * Pixel copy of posX and posY, rebuilt at the start of each AI pass and used for slot, range
     * and distance checks.
     */
    private Point position;
    /**
     * Per-kind behavior flags. canLeap runs when far, canClimb may rotate or run while circling,
     * canDodge lets the hero grab this fighter when stunned, canTeleport jumps while circling,
     * armored always punches with 45, randomPunch alternates 45 and 46, and canRetreat makes kicks
     * stun only every second time.
     */
    private boolean canLeap;
    private boolean canClimb;
    private boolean canDodge;
    private boolean canTeleport;
    private boolean armored;
    private boolean randomPunch;
    private boolean canRetreat;
    /**
     * True from the start of the rotating jump kick (48) until stand-up (7); while set, an attack
     * press in the air does not switch to the jump kick 43.
     */
    private boolean rotating;
    private boolean fallen;
    /**
     * Vertical distance in pixels an enemy moves away from the hero's depth while circling (aiMode
     * 3); it starts at the default 15.
     */
    private byte attackRange;
    public Item heldItem;
    /**
     * Marks the enemy that holds the attack slot beside the hero. With two enemies, a free slot is
     * taken only when neither of them has this set.
     */
    private boolean isBlocking;
    /**
     * Set by the hero's update and cleared after the enemy AI pass, so the shared pass runs at
     * most once for each hero update.
     */
    private static boolean updatePending = false;
    /**
     * Light hits counted inside the flinch window: the first and second make the target flinch
     * (6), the third stuns it (25). Falls and knockbacks (14, 16) reset it.
     */
    private byte flinchCount;
    /**
     * Counter shared by several sequences: the boss's grab hits, the hero's knee combo and
     * alternating kick reactions. Each sequence resets it when it ends.
     */
    private byte comboStep;
    private long stateLimit;
    /**
     * The enemy's distance score to the hero: the horizontal pixel gap plus the square of the
     * vertical gap, so offsets of 30 and 4 give 30 + 16 = 46. Vertical offsets weigh more, and a
     * lower score means closer.
     */
    private int targetDistance;
    /**
     * Reach in pixels given to findNearby for punch and kick hits.
     */
    private byte punchReach;
    private byte kickReach;
    /**
     * Vertical tolerance in pixels for findNearby. It is widened four times (20 px) upward for a
     * climbing target, and findTarget's depth check uses three times it.
     */
    private static byte searchRange = 5;
    /**
     * Last fighter hit or aimed at, saved and restored by actorId.
     */
    Fighter target;
    /**
     * Fighter the hero holds in states 12, 32 and 35; each update pins its posX in front of the
     * hero.
     */
    private Fighter grabbedActor;
    /**
     * Pixel offsets for drawing a held item, in x,y pairs: pair 0 for carrying, and pairs 1 to 4
     * for swing frames 0 to 3 of the type 6 item.
     */
    private byte[] drawOffsets;
    /**
     * Attack inputs buffered during stand-up (7). When the animation ends, kickedLeft starts a
     * knee kick (28) and kickedRight an uppercut (49).
     */
    private boolean kickedLeft;
    private boolean kickedRight;
    /**
     * Attack reach in fixed point; 4608 is 18 px. The attack window runs from half of it to all of
     * it in front of the fighter.
     */
    private int reach;
    /**
     * Side a blow came from (-1, 0 or 1). It orients knockbacks, and when the fighter stands up it
     * turns to face that side.
     */
    private byte direction;
    private boolean attached;
    private boolean jumpedOnce;
    private boolean usedSpecial;
    /**
     * Pixel distances from the hero: posX is the horizontal offset and posY the vertical
     * tolerance. sightBox places the waiting slots; attackBox places the attack slots and is used
     * for range checks.
     */
    private Point sightBox;
    private Point attackBox;
    /**
     * Pixel point to return to after circling (aiMode 3) or after the shadow attack (state 42).
     */
    private Point returnPoint;
    /**
     * Current attack pick. prevAttack is the pick before it, so rerolls can avoid repeating an
     * attack. needNewAttack counts requests from advanceCombo, and a value of 1 makes nextAttack
     * pick again.
     */
    private byte lastAttack;
    private byte prevAttack;
    private byte needNewAttack;
    /**
     * Makes a rising jump (3) turn into a jump kick (43) as soon as the enemy starts to fall.
     */
    private boolean throwReady;
    /**
     * Hurt box size in fixed point: 2048 is 8 px to each side of posX, and 11264 is 44 px up from
     * the feet. 2304 widens it to 9 px.
     */
    private int detectWidth;
    private int detectHeight;
    /**
     * Basic punches left before a new pick; its low bit also alternates the punch between 45 and
     * 46.
     */
    private byte comboWindow;
    public int score;
    /**
     * Hurt box in pixels (minX to maxX, minY to centerY), rebuilt every update; findTarget tests
     * other fighters' attack windows against it.
     */
    private int minX;
    private int maxX;
    private int centerY;
    private int minY;
    /**
     * Attack window in pixels, rebuilt every update from facing, reach and state: leftX to rightX
     * horizontally, with footY and headY as the two heights tested.
     */
    private int leftX;
    private int rightX;
    private int footY;
    private int headY;
    /**
     * Per-hit damage for enemy attacks, indexed by damageIndex; the enemy throw uses entry 2 and
     * the boss's grab hits use entry 1.
     */
    public byte[] damageTable;
    private byte attackCount;
    /**
     * Milliseconds of invulnerability left. While it is nonzero, findNearby and findTarget skip
     * the fighter and draw makes it flicker.
     */
    public short invulnTimer;
    /**
     * Minimum gap in ms between started punches or kicks.
     */
    private int actionInterval;
    /**
     * Resource path of an enemy's tile sheet: the kind's sheet name followed by .tiles.png.
     */
    public String imagePath;
    public int spriteId;
    /**
     * Set by the special fall on stage 5; on landing it plays animation 7 at the fighter and is
     * cleared.
     */
    private boolean bossTriggered;

    /**
     * Builds a fighter at pixel (posX, posY) on the given segment. Kind 0 loads the hero's
     * sprites; any other kind gets enemy tuning, and an unknown kind uses kind 1's sheet with only
     * the basic punch. Any exception is swallowed, so a failed image load leaves the fields set up
     * to that point.
     */
    public Fighter(int posX, int posY, int segment, LevelData levelData, int kind, int id) {
        this.blinkOn = true;
        this.blinkOff = false;
        this.blinkPeriod = 5000;
        this.blinkStep = 100;
        this.blinkMax = 600;
        this.blinkAccum = 0;
        this.guarded = false;
        this.walkSpeed = 16896;
        this.runSpeed = 16896;
        this.punchCounter = 0;
        this.punchPending = false;
        this.kickPending = false;
        this.pendingCombo = 0;
        this.actionTimer = 0;
        this.stateTime = 0L;
        this.jumpSpeedX = 12672;
        this.jumpVelocity = -57024;
        this.heavyJump = false;
        this.hitCounts = new int[2];
        this.attackCooldown = 300;
        this.idleDelay = 200;
        this.attackTimer = 0;
        this.cooldownStep = 200;
        this.hitStun = 0;
        this.grounded = false;
        this.attackAnims = new byte[5];
        this.attackWeights = new byte[5];
        this.position = new Point();
        this.canLeap = false;
        this.canClimb = false;
        this.canDodge = true;
        this.canTeleport = false;
        this.armored = false;
        this.randomPunch = true;
        this.canRetreat = true;
        this.rotating = false;
        this.attackRange = 15;
        this.isBlocking = false;
        this.flinchCount = 0;
        this.comboStep = 0;
        this.stateLimit = 3000;
        this.kickedLeft = false;
        this.kickedRight = false;
        this.reach = 4608;
        this.attached = false;
        this.jumpedOnce = false;
        this.usedSpecial = false;
        this.needNewAttack = 1;
        this.throwReady = false;
        this.detectWidth = 2048;
        this.detectHeight = 11264;
        this.score = 0;
        this.actionInterval = 200;
        this.bossTriggered = false;
        this.score = 0;
        this.invulnTimer = 0;
        // Pixel coordinates become fixed point with 8 fraction bits, for example 100 px becomes
        // 25600.
        this.posX = posX << 8;
        this.posY = posY << 8;
        this.segment = segment;
        this.zone = 0;
        this.lastZone = 0;
        this.actorId = id;
        this.blinkOn = true;
        this.damageTable = new byte[5];
        this.bossTriggered = false;
        this.level = levelData;
        try {
            // Only kind 0 creates a sprite set and animator here. Its drawOffsets place carried
            // and swung items for the hero's frames.
            if (kind == 0) {
                this.sprites = new SpriteSet(4, 1, 5, 1, null);
                this.sprites.image = Image.createImage("/billy.tiles.png");
                this.animator = new Sprite(this.sprites, 65536);
                this.isEnemy = false;
                this.health = 89;
                this.lives = 3;
                this.aiMode = 0;
                this.punchReach = 28;
                this.kickReach = 33;
                this.drawOffsets = new byte[]{3, -27, -8, -41, -8, -51, 24, -36, 33, -17};
            } else {
                // Enemy defaults before the per-kind switch: 8 health, 30 px punch and 40 px kick
                // reach, and a first attack delay of 200 ms.
                short dmg = 8;
                this.health = dmg;
                this.punchReach = 30;
                this.kickReach = 40;
                this.nextAttackTime = 200;
                String sheetName;
                // Each case sets the kind's attack list with percent weights, its sight and attack
                // distances and its abilities. Some cases also change reach, jump strength, attack
                // gaps and hurt-box width.
                switch (kind) {
                    case 1: {
                        this.kind = 1;
                        sheetName = "/bob";
                        this.spriteId = 6;
                        this.drawOffsets = new byte[]{0, -19, -11, -35, -11, -45, 13, -17, 22, -17};
                        this.canLeap = true;
                        this.canClimb = true;
                        this.canRetreat = false;
                        // Outside stage 4 this kind has three attacks weighted 60/30/10; on stage
                        // 4 it has two weighted 55/45.
                        if (Game.stageId != 4) {
                            this.attackAnims[0] = 45;
                            this.attackAnims[1] = 44;
                            this.attackAnims[2] = 43;
                            this.attackAnims[3] = -1;
                            this.attackAnims[4] = -1;
                            this.attackWeights[0] = 60;
                            this.attackWeights[1] = 30;
                            this.attackWeights[2] = 10;
                            this.attackWeights[3] = 0;
                            this.attackWeights[4] = 0;
                            this.attackCount = 3;
                        } else {
                            this.attackAnims[0] = 45;
                            this.attackAnims[1] = 44;
                            this.attackAnims[2] = -1;
                            this.attackAnims[3] = -1;
                            this.attackAnims[4] = -1;
                            this.attackWeights[0] = 55;
                            this.attackWeights[1] = 45;
                            this.attackWeights[2] = 0;
                            this.attackWeights[3] = 0;
                            this.attackWeights[4] = 0;
                            this.attackCount = 2;
                        }
                        this.sightBox = new Point(46, 10);
                        this.attackBox = new Point(21, 4);
                        this.attackCount = 3;
                        break;
                    }
                    case 2: {
                        this.kind = 2;
                        sheetName = "/zielony";
                        this.spriteId = 46;
                        this.drawOffsets = new byte[]{4, -20, -11, -45, -11, -55, 13, -17, 22, -17};
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 43;
                        this.attackAnims[2] = -1;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 80;
                        this.attackWeights[1] = 20;
                        this.attackWeights[2] = 0;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.sightBox = new Point(46, 10);
                        this.attackBox = new Point(20, 4);
                        this.attackCount = 2;
                        this.canRetreat = false;
                        break;
                    }
                    case 4: {
                        this.kind = 4;
                        sheetName = "/babka";
                        this.spriteId = 0;
                        this.drawOffsets = new byte[]{-1, -20, -11, -35, -11, -45, 22, -33, 31, -17};
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 44;
                        this.attackAnims[2] = 29;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 50;
                        this.attackWeights[1] = 20;
                        this.attackWeights[2] = 30;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.sightBox = new Point(50, 10);
                        this.attackBox = new Point(20, 4);
                        this.attackCount = 3;
                        this.canRetreat = false;
                        break;
                    }
                    // Slot 1 is the grab (18). Being armored and without randomPunch, its basic
                    // attack is always 45, and nextAttack gives it a longer punch series of 2 to
                    // 5.
                    case 8: {
                        this.kind = 8;
                        this.punchReach = 40;
                        sheetName = "/iron";
                        this.spriteId = 16;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 18;
                        this.attackAnims[2] = -1;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 90;
                        this.attackWeights[1] = 10;
                        this.attackWeights[2] = 0;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.canDodge = false;
                        this.randomPunch = false;
                        this.armored = true;
                        this.punchReach = 35;
                        this.sightBox = new Point(40, 10);
                        this.attackBox = new Point(35, 4);
                        this.attackCount = 2;
                        this.attackCooldown = 350;
                        this.idleDelay = 100;
                        this.detectWidth = 2304;
                        break;
                    }
                    case 16: {
                        this.kind = 16;
                        sheetName = "/frank";
                        this.spriteId = 14;
                        // Outside stage 4 this kind has four attacks including the jump kick 43;
                        // on stage 4 it drops the jump kick and reweights the other three.
                        if (Game.stageId != 4) {
                            this.attackAnims[0] = 45;
                            this.attackAnims[1] = 38;
                            this.attackAnims[2] = 29;
                            this.attackAnims[3] = 43;
                            this.attackAnims[4] = -1;
                            this.attackWeights[0] = 15;
                            this.attackWeights[1] = 40;
                            this.attackWeights[2] = 30;
                            this.attackWeights[3] = 15;
                            this.attackWeights[4] = 0;
                            this.attackCount = 4;
                        } else {
                            this.attackAnims[0] = 45;
                            this.attackAnims[1] = 38;
                            this.attackAnims[2] = 29;
                            this.attackAnims[3] = -1;
                            this.attackAnims[4] = -1;
                            this.attackWeights[0] = 35;
                            this.attackWeights[1] = 30;
                            this.attackWeights[2] = 35;
                            this.attackWeights[3] = 0;
                            this.attackWeights[4] = 0;
                            this.attackCount = 3;
                        }
                        this.sightBox = new Point(40, 10);
                        this.attackBox = new Point(28, 4);
                        this.punchReach = 29;
                        this.kickReach = 29;
                        break;
                    }
                    // The ninja: it can teleport-jump, jumps farther and higher (25344 and
                    // -70400), and alone uses the charge and backward moves in the AI.
                    // attackCooldown 200 and idleDelay 100 make it attack more often.
                    case 32: {
                        this.kind = 32;
                        sheetName = "/ninja";
                        this.spriteId = 42;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 29;
                        this.attackAnims[2] = 31;
                        this.attackAnims[3] = 37;
                        this.attackAnims[4] = 30;
                        this.attackWeights[0] = 40;
                        this.attackWeights[1] = 40;
                        this.attackWeights[2] = 10;
                        this.attackWeights[3] = 10;
                        this.attackWeights[4] = 0;
                        this.canDodge = false;
                        this.sightBox = new Point(55, 10);
                        this.punchReach = 35;
                        this.attackBox = new Point(30, 4);
                        this.canTeleport = true;
                        this.armored = false;
                        this.randomPunch = false;
                        this.jumpSpeedX = 25344;
                        this.jumpVelocity = -70400;
                        this.attackCooldown = 200;
                        this.idleDelay = 100;
                        this.attackCount = 5;
                        this.detectWidth = 2304;
                        break;
                    }
                    // Kinds 64 and 65 share sight and attack distances and reach, and have slower
                    // attacks (cooldown 400). Kind 65 has the throw 15 in its list.
                    case 64: {
                        this.kind = 64;
                        sheetName = "/yeti";
                        this.spriteId = 44;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 29;
                        this.attackAnims[2] = 44;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 10;
                        this.attackWeights[1] = 45;
                        this.attackWeights[2] = 45;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.sightBox = new Point(50, 10);
                        this.attackBox = new Point(33, 4);
                        this.punchReach = 34;
                        this.kickReach = 40;
                        this.canDodge = false;
                        this.randomPunch = false;
                        this.attackCount = 3;
                        this.attackCooldown = 400;
                        this.idleDelay = 100;
                        this.detectWidth = 2304;
                        break;
                    }
                    case 65: {
                        this.kind = 65;
                        sheetName = "/bambo";
                        this.spriteId = 2;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 29;
                        this.attackAnims[2] = 15;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 45;
                        this.attackWeights[1] = 45;
                        this.attackWeights[2] = 10;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.sightBox = new Point(50, 10);
                        this.attackBox = new Point(33, 4);
                        this.punchReach = 34;
                        this.kickReach = 40;
                        this.canDodge = false;
                        this.attackCount = 3;
                        this.attackCooldown = 400;
                        this.idleDelay = 100;
                        this.detectWidth = 2304;
                        break;
                    }
                    // Kind 66 jumps higher (-70400) and has the shortest gap between attacks (125
                    // ms) apart from the boss.
                    case 66: {
                        this.kind = 66;
                        sheetName = "/chine";
                        this.spriteId = 10;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 43;
                        this.attackAnims[2] = 41;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 40;
                        this.attackWeights[1] = 30;
                        this.attackWeights[2] = 30;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.jumpVelocity = -70400;
                        this.sightBox = new Point(60, 10);
                        this.punchReach = 33;
                        this.attackBox = new Point(32, 4);
                        this.canDodge = false;
                        this.attackCount = 3;
                        this.attackCooldown = 125;
                        break;
                    }
                    // The boss: reach 9216 is 36 px, and with attackCooldown 0 the next attack
                    // comes after only 0 to 75 ms of jitter.
                    case 67: {
                        this.kind = 67;
                        sheetName = "/boss";
                        this.spriteId = 8;
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = 40;
                        this.attackAnims[2] = 39;
                        this.attackAnims[3] = 29;
                        this.attackAnims[4] = 27;
                        this.attackWeights[0] = 20;
                        this.attackWeights[1] = 20;
                        this.attackWeights[2] = 15;
                        this.attackWeights[3] = 15;
                        this.attackWeights[4] = 30;
                        this.sightBox = new Point(60, 10);
                        this.attackBox = new Point(35, 4);
                        this.punchReach = 35;
                        this.kickReach = 40;
                        this.reach = 9216;
                        this.randomPunch = false;
                        this.canDodge = false;
                        this.armored = true;
                        this.attackCount = 5;
                        this.attackCooldown = 0;
                        this.idleDelay = 200;
                        break;
                    }
                    // Kind 68 has no basic punch in slot 0; its first slot is the front kick 29.
                    case 68: {
                        this.kind = 68;
                        sheetName = "/fantom";
                        this.spriteId = 12;
                        this.attackAnims[0] = 29;
                        this.attackAnims[1] = 44;
                        this.attackAnims[2] = 38;
                        this.attackAnims[3] = 31;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 30;
                        this.attackWeights[1] = 30;
                        this.attackWeights[2] = 20;
                        this.attackWeights[3] = 20;
                        this.attackWeights[4] = 0;
                        this.sightBox = new Point(50, 10);
                        this.attackBox = new Point(32, 4);
                        this.kickReach = 36;
                        this.punchReach = 33;
                        this.reach = 6144;
                        this.canDodge = false;
                        this.attackCount = 3;
                        this.attackCooldown = 150;
                        this.idleDelay = 100;
                        break;
                    }
                    // Unknown kinds fall back to kind 1's sheet with only the basic punch,
                    // weighted 100.
                    default: {
                        this.kind = 1;
                        sheetName = "/bob";
                        this.spriteId = 6;
                        this.drawOffsets = new byte[]{-1, -20, -11, -35, -11, -55, 13, -17, 22, -17};
                        this.attackAnims[0] = 45;
                        this.attackAnims[1] = -1;
                        this.attackAnims[2] = -1;
                        this.attackAnims[3] = -1;
                        this.attackAnims[4] = -1;
                        this.attackWeights[0] = 100;
                        this.attackWeights[1] = 0;
                        this.attackWeights[2] = 0;
                        this.attackWeights[3] = 0;
                        this.attackWeights[4] = 0;
                        this.attackCount = 1;
                        break;
                    }
                }
                this.imagePath = sheetName + ".tiles.png";
                this.isEnemy = true;
                this.aiMode = 0;
                this.aiState = 1;
            }
        } catch (Exception ex) {
        }
        // Only the hero has an animator at this point, so only it starts its stand animation here.
        if (this.animator != null) {
            this.animator.setAnimation("stand", 0);
        }
        // The initial state is set directly, without setState, so no combo step is counted.
        this.state = 1;
        this.facing = 0;
        this.nextSegment = -1;
    }

    /**
     * Picks the enemy's next attack as an animation/state id. Kinds 68, 67 and 32 keep one pick
     * until advanceCombo asks for a new one. Other kinds reroll until the pick differs from the
     * previous one, when they have a second attack to pick.
     */
    private byte nextAttack() {
        // These kinds keep lastAttack until advanceCombo raises needNewAttack to 1 again; they do
        // not reroll against the previous pick and do not change damageIndex.
        if (this.kind == 68 || this.kind == 67 || this.kind == 32) {
            if (this.needNewAttack == 1) {
                byte newOne = this.rollAttack(0);
                this.lastAttack = newOne;
                this.needNewAttack = 0;
            }
            return this.lastAttack;
        }
        // Other kinds reroll until the pick differs from the previous one. When attackAnims[1] is
        // -1 there is only one attack, so the first roll is kept.
        if (this.needNewAttack == 1) {
            this.prevAttack = this.lastAttack;
            byte newOne;
            while ((newOne = this.rollAttack(0)) == this.prevAttack && this.attackAnims[1] != -1) {
            }
            // A basic-punch pick opens a series of 1 to 3 punches (2 to 5 for kind 8), which
            // advanceCombo counts down.
            if (newOne == this.attackAnims[0]) {
                if (this.kind == 8) {
                    this.comboWindow = (byte) (randomInt(4) + 2);
                } else {
                    this.comboWindow = (byte) (randomInt(3) + 1);
                }
            }
            this.lastAttack = newOne;
            this.needNewAttack = 0;
        }
        // Holding a type 4 or type 6 item forces the basic action 45, which the attack timer then
        // turns into the swing 33 or 34.
        if (this.heldItem != null && (this.heldItem.type == 4 || this.heldItem.type == 6)) {
            this.damageIndex = 0;
            return 45;
        }
        // randomPunch kinds alternate by the series' low bit: a count of 3 gives 46, then 2 gives
        // 45, then 1 gives 46.
        if (this.lastAttack == this.attackAnims[0]) {
            this.damageIndex = 0;
            if (this.randomPunch) {
                return (byte) (45 + (this.comboWindow & 1));
            }
            return 45;
        }
        // damageIndex takes needNewAttack's current value, which is 0 right after a pick.
        this.damageIndex = this.needNewAttack;
        return this.lastAttack;
    }

    /**
     * Draws 0 to 99 and subtracts each weight in turn until the roll goes negative. With weights
     * 60, 30, 10, a roll of 75 becomes 15 and then -15, so attackAnims[1] is returned. If the
     * weights never push the roll below 0, as with the hero's all-zero weights, it returns -1.
     */
    private byte rollAttack(int offset) {
        byte roll = (byte) randomInt(100);
        for (byte i = 0; i < this.attackWeights.length; i++) {
            roll = (byte) (roll - this.attackWeights[i]);
            if (roll < 0) {
                return this.attackAnims[i];
            }
        }
        return -1;
    }

    /**
     * Counts one attack against the current pick. A non-basic pick, or any pick of kind 68, asks
     * for a new pick at once; a basic pick counts comboWindow down and asks only when it reaches
     * 0. setState calls this for every state above 26.
     */
    private void advanceCombo() {
        if (this.lastAttack != this.attackAnims[0]) {
            this.needNewAttack++;
            return;
        }
        if (this.kind == 68) {
            this.needNewAttack++;
            return;
        }
        this.comboWindow--;
        if (this.comboWindow <= 0) {
            this.needNewAttack++;
        }
    }

    /**
     * Puts an item in the fighter's hands and sets attached; the item is not removed from Game's
     * item list here.
     */
    public final void holdItem(Item item) {
        this.heldItem = item;
        this.attached = true;
    }

    // AI and update logic
    public final void update(int deltaMs) {
        // The whole frame runs inside one try. An exception ends the update quietly, so later
        // steps such as the clamp and animator.advance are skipped for that frame.
        try {
            Item nearbyItem = null;
            // Invulnerability counts down by frame time and is set to exactly 0 once it runs out,
            // because findNearby, findTarget and the AI test for 0.
            if (this.invulnTimer > 0) {
                this.invulnTimer -= deltaMs;
            } else {
                this.invulnTimer = 0;
            }
            // Looks for a loose item (state 2) near the fighter's feet, only while its hands are
            // empty; with several near, the last one wins. A punch in case 1 picks it up.
            for (int itemIdx = 0; itemIdx < Game.itemCount; itemIdx++) {
                if (this.heldItem == null
                        && Game.items[itemIdx].state == 2
                        && Game.items[itemIdx].isNear(this.posX, this.posY)) {
                    nearbyItem = Game.items[itemIdx];
                }
            }
            // Hero input: each key's held time becomes a movement, jump or attack request for this
            // frame.
            if (!this.isEnemy) {
                this.dx = 0;
                this.dy = 0;
                this.pushed = 0;
                this.pushedBack = 0;
                this.hitCounts[0] = 0;
                this.hitCounts[1] = 0;
                // dx is key 0's held time minus key 1's, so holding both cancels out, and a
                // positive dx moves toward +x and turns the hero to facing 0. dy is key 3's time
                // minus key 2's.
                this.dx = Game.keyDuration[0] - Game.keyDuration[1];
                this.dy = Game.keyDuration[3] - Game.keyDuration[2];
                this.pushed = Game.keyDuration[6];
                this.pushedBack = Game.keyDuration[7];
                this.hitCounts[0] = Game.keyDuration[4];
                this.hitCounts[1] = Game.keyDuration[5];
                // Key 8 is written into the slot that matches facing, so it always punches.
                if (Game.keyDuration[8] != 0) {
                    if (this.facing == 0) {
                        this.hitCounts[0] = Game.keyDuration[8];
                    } else {
                        this.hitCounts[1] = Game.keyDuration[8];
                    }
                }
                // Resets the pressed flags of keys 4 to 6 once their held times have been read.
                for (int i = 4; i < 7; i++) {
                    if (Game.keyDuration[i] != 0) {
                        Game.keyPressed[i] = 0;
                    }
                }
                // Hands the AI pass to the next grounded enemy that updates.
                updatePending = true;
            } else {
                // Enemies found at these stage, wave and segment combinations are removed at once.
                if (Game.stageId == 2 && this.level.waveIndex == 3 && this.segment == 11) {
                    Game.removeActor(this.actorId);
                }
                if (Game.stageId == 5) {
                    if (this.level.waveIndex == 0 && this.segment == 1) {
                        Game.removeActor(this.actorId);
                    }
                    if (this.level.waveIndex == 4 && this.segment == 16) {
                        Game.removeActor(this.actorId);
                    }
                }
                // Shared AI pass for all enemies, run by the first grounded enemy to update after
                // the hero. That enemy's deltaMs becomes frameTime for every enemy's attack timer.
                if (updatePending && !this.isAirborne()) {
                    frameTime = deltaMs;
                    // speed is about three quarters of the frame time: 40 ms gives 10 + 20 = 30.
                    int speed = (deltaMs >> 2) + (deltaMs >> 1);
                    // Needs the hero in slot 0 and an enemy in slot 1; otherwise the pass is
                    // skipped, but the flag is still cleared below.
                    if ((player = Game.actors[0]) != null
                            && Game.actors[1] != null) {
                        short playerX = (short) (player.posX >> 8);
                        short playerY;
                        // For a jumping hero, its ground line stands in for its Y, so the slots
                        // stay on the floor. The waiting slots are only recomputed while the hero
                        // is on the ground.
                        if (player.isAirborne()) {
                            playerY = (short) (player.groundY >> 8);
                        } else {
                            playerY = (short) (player.posY >> 8);
                            // Slots around the hero, indexed by the enemy's facing: [0] on the
                            // left and [1] on the right. leftSlots are at sightBox distance for
                            // waiting, rightSlots at attackBox distance for attacking. Both use
                            // actor 1's boxes and are snapped to a floor through findStop.
                            leftSlots[1].posX = (short) (playerX + Game.actors[1].sightBox.posX);
                            leftSlots[1].posY = (short) playerY;
                            Point tgt = Game.level.findStop(leftSlots[1].posX, leftSlots[1].posY, player.segment);
                            if (tgt != null) {
                                leftSlots[1].posX = tgt.posX;
                            }

                            leftSlots[0].posX = (short) (playerX - Game.actors[1].sightBox.posX);
                            leftSlots[0].posY = (short) playerY;
                            tgt = Game.level.findStop(leftSlots[0].posX, leftSlots[0].posY, player.segment);
                            if (tgt != null) {
                                leftSlots[0].posX = tgt.posX;
                            }
                        }
                        // Attack slots, attackBox distance to the left and right of the hero,
                        // snapped to a floor through findStop like the waiting slots.
                        rightSlots[0].posX = (short) (playerX - Game.actors[1].attackBox.posX);
                        rightSlots[0].posY = (short) playerY;
                        Point tgt = Game.level.findStop(rightSlots[0].posX, rightSlots[0].posY, player.segment);
                        if (tgt != null) {
                            rightSlots[0].posX = tgt.posX;
                        }

                        rightSlots[1].posX = (short) (playerX + Game.actors[1].attackBox.posX);
                        rightSlots[1].posY = (short) playerY;
                        tgt = Game.level.findStop(rightSlots[1].posX, rightSlots[1].posY, Game.actors[0].segment);
                        if (tgt != null) {
                            rightSlots[1].posX = tgt.posX;
                        }

                        player.position.posX = (short) playerX;
                        player.position.posY = (short) playerY;
                        // Distances are reset to -1 before each enemy's score is recomputed below.
                        Game.actors[1].targetDistance = -1;
                        if (Game.actorCount > 1) {
                            Game.actors[2].targetDistance = -1;
                        }

                        // First loop: enemies that stand or walk turn toward the hero, movement
                        // requests are cleared, and each enemy gets its pixel position and
                        // distance score.
                        for (byte i = 1; i <= Game.actorCount; i++) {
                            scratchActor = Game.actors[i];
                            if (scratchActor.state == 1 || scratchActor.state == 2) {
                                if (scratchActor.posX < player.posX) {
                                    scratchActor.facing = 0;
                                } else {
                                    scratchActor.facing = 1;
                                }
                            }
                            scratchActor.dx = 0;
                            scratchActor.dy = 0;
                            scratchActor.pushed = 0;
                            scratchActor.hitCounts[0] = 0;
                            scratchActor.hitCounts[1] = 0;
                            scratchActor.position.posX = (short) (scratchActor.posX >> 8);
                            scratchActor.position.posY = (short) (scratchActor.posY >> 8);
                            // Horizontal gap plus squared vertical gap; for example a gap of 20 px
                            // across and 3 px in depth scores 29.
                            scratchActor.targetDistance = Math.abs(scratchActor.position.posX - player.position.posX)
                                    + (scratchActor.position.posY - player.position.posY) * (scratchActor.position.posY - player.position.posY);
                        }

                        // Second loop: enemies that are being hurt, lying, grabbed or fading are
                        // parked in aiState 21. The rest react to a segment change or to a jumping
                        // hero before the plan loop runs.
                        for (byte i = 1; i <= Game.actorCount; i++) {
                            scratchActor = Game.actors[i];
                            if (scratchActor.state != 4 && scratchActor.state != 6
                                    && scratchActor.state != 17 && scratchActor.state != 7
                                    && scratchActor.state != 13 && scratchActor.state != 8
                                    && scratchActor.state != 20 && scratchActor.state != 22
                                    && scratchActor.state != 21 && scratchActor.state != 23
                                    && scratchActor.state != 42 && scratchActor.state != 39
                                    && scratchActor.state != 40 && scratchActor.state != 23) {
                                // Airborne or throwing enemies wait in aiState 10 until they stand
                                // again.
                                if (scratchActor.state == 3 || scratchActor.state == 43
                                        || scratchActor.state == 16 || scratchActor.state == 14
                                        || scratchActor.state == 27 || scratchActor.state == 37) {
                                    scratchActor.aiMode = 0;
                                    scratchActor.aiState = 10;
                                } else {
                                    // Hero on another segment: walk toward the waypoint from
                                    // level.findTarget. At a waypoint with side set, jump to the
                                    // left for side 1 and to the right otherwise.
                                    if (player.segment != scratchActor.segment) {
                                        scratchActor.aiState = 8;
                                        scratchActor.aiMode = 0;
                                        scratchActor.setState((byte) 2, 0);
                                        Point nextWp = scratchActor.level.findTarget(scratchActor.segment, player.segment);
                                        if (nextWp != null) {
                                            if (nextWp.posY < scratchActor.position.posY) {
                                                scratchActor.dy = -speed;
                                            } else if (nextWp.posY > scratchActor.position.posY) {
                                                scratchActor.dy = speed;
                                            }
                                            if (nextWp.posX > scratchActor.position.posX) {
                                                scratchActor.dx = speed;
                                            } else if (nextWp.posX < scratchActor.position.posX) {
                                                scratchActor.dx = -speed;
                                            }
                                            if (nextWp.side != 0 && scratchActor.dy == 0 && scratchActor.dx == 0) {
                                                if (nextWp.side == 1) {
                                                    scratchActor.setState((byte) 3, -1);
                                                    scratchActor.aiState = 10;
                                                    scratchActor.aiMode = 0;
                                                } else {
                                                    scratchActor.setState((byte) 3, 1);
                                                    scratchActor.aiState = 10;
                                                    scratchActor.aiMode = 0;
                                                }
                                            }
                                        }
                                    } else if ((player.state == 3 || player.state == 43 || player.state == 48)
                                            && Math.abs(scratchActor.position.posX - player.position.posX) <= attackDistance
                                            && scratchActor.aiState != 16 && scratchActor.aiState != -1 && !scratchActor.guarded) {
                                        // Hero jumping within attackDistance (40 px): the ninja
                                        // kicks up (29), the boss spins (39), kind 8 grabs or
                                        // drops to state 9, kind 68 drops 85% of the time and
                                        // other kinds 15%. State 9 shrinks the hurt box to zero
                                        // height, so the jump attack cannot reach it.
                                        if (scratchActor.kind == 32) {
                                            scratchActor.setState((byte) 29, 0);
                                            scratchActor.aiState = 16;
                                            scratchActor.aiMode = 0;
                                        } else if (scratchActor.kind == 67) {
                                            scratchActor.setState((byte) 39, 0);
                                            scratchActor.aiState = 16;
                                            scratchActor.aiMode = 0;
                                        } else if (scratchActor.kind == 8) {
                                            // The grab needs the grab to be the current pick and a
                                            // hero without invulnerability. The hero goes to state
                                            // 0, which draw skips, and is placed 2 * detectWidth
                                            // in front, 16 px with the default 2048.
                                            if (scratchActor.nextAttack() == 18
                                                    && player.invulnTimer == 0) {
                                                scratchActor.setState((byte) 18, 0);
                                                if (scratchActor.facing == 1) {
                                                    player.direction = -1;
                                                } else {
                                                    player.direction = 1;
                                                }
                                                player.posY = scratchActor.posY;
                                                player.posX = scratchActor.posX + player.direction * (player.detectWidth << 1);
                                                player.setState((byte) 0, player.direction);
                                                scratchActor.comboStep = 0;
                                                scratchActor.aiMode = 4;
                                                scratchActor.aiState = -1;
                                            } else {
                                                scratchActor.setState((byte) 9, 0);
                                                scratchActor.aiState = 16;
                                                scratchActor.aiMode = 0;
                                            }
                                        } else if (scratchActor.kind == 68) {
                                            scratchActor.guarded = true;
                                            if (randomInt(100) < 85) {
                                                scratchActor.setState((byte) 9, 0);
                                                scratchActor.aiState = 16;
                                                scratchActor.aiMode = 0;
                                            }
                                        } else {
                                            scratchActor.guarded = true;
                                            if (randomInt(100) < 15) {
                                                scratchActor.setState((byte) 9, 0);
                                                scratchActor.aiState = 16;
                                                scratchActor.aiMode = 0;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Hurt, lying, grabbed or fading enemies wait in aiState 21 and do
                                // not move.
                                scratchActor.aiMode = 0;
                                scratchActor.aiState = 21;
                            }
                        }

                        // With two enemies, otherActor is the other one. With one, otherActor
                        // keeps its last value and is only read after actorCount > 1 checks.
                        for (byte i = 1; i <= Game.actorCount; i++) {
                            scratchActor = Game.actors[i];
                            if (Game.actorCount > 1) {
                                if (i == 1) {
                                    otherActor = Game.actors[2];
                                } else {
                                    otherActor = Game.actors[1];
                                }
                            }
                            // Third loop: advances each enemy's plan and chooses its movement
                            // mode.
                            switch (scratchActor.aiState) {
                                // -1: set by the grab; wait until back to standing, then plan
                                // afresh.
                                case -1: {
                                    if (scratchActor.state == 1) {
                                        scratchActor.aiMode = 0;
                                        scratchActor.aiState = 1;
                                        scratchActor.setState((byte) 1, 0);
                                    }
                                    break;
                                }
                                // 0: choose a role. A lone enemy heads to the attack slot. With
                                // two, the closer one already in range attacks and sends the other
                                // to its waiting slot, unless that one is busy in aiState 7 to 11
                                // or 13.
                                case 0: {
                                    scratchActor.aiMode = 0;
                                    scratchActor.targetPoint = leftSlots[scratchActor.facing];
                                    if (Game.actorCount == 1) {
                                        scratchActor.isBlocking = true;
                                        scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                        scratchActor.aiState = 5;
                                        scratchActor.aiMode = 1;
                                    } else if (scratchActor.targetDistance < otherActor.targetDistance
                                            && player.position.getOverlap(scratchActor.position,
                                                    scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                        scratchActor.aiState = 6;
                                        scratchActor.aiMode = 4;
                                        scratchActor.isBlocking = true;
                                        randomRoll = (byte) randomInt(6);
                                        otherActor.isBlocking = false;
                                        otherActor.targetPoint = leftSlots[otherActor.facing];
                                        if (otherActor.aiState != 7 && otherActor.aiState != 10 && otherActor.aiState != 11
                                                && otherActor.aiState != 13 && otherActor.aiState != 9 && otherActor.aiState != 8) {
                                            otherActor.setState((byte) 2, 0);
                                            otherActor.aiState = 2;
                                            otherActor.aiMode = 1;
                                        }
                                    } else if (scratchActor.targetPoint.getOverlap(scratchActor.position, 2, 4) == 1) {
                                        scratchActor.aiMode = 1;
                                        scratchActor.aiState = 2;
                                    } else if (!Game.actors[1].isBlocking && !Game.actors[2].isBlocking) {
                                        scratchActor.isBlocking = true;
                                        scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                        scratchActor.aiState = 5;
                                        scratchActor.aiMode = 1;
                                    }
                                    break;
                                }
                                // 1: head for whichever slot, attack or waiting, is nearer by
                                // squared distance. On arrival either claim the attack slot, start
                                // a jump kick, or circle the hero.
                                case 1: {
                                    scratchActor.aiMode = 0;
                                    if ((scratchActor.position.posX - rightSlots[scratchActor.facing].posX) * (scratchActor.position.posX - rightSlots[scratchActor.facing].posX)
                                            + (scratchActor.position.posY - rightSlots[scratchActor.facing].posY) * (scratchActor.position.posY - rightSlots[scratchActor.facing].posY)
                                            <= (scratchActor.position.posX - leftSlots[scratchActor.facing].posX) * (scratchActor.position.posX - leftSlots[scratchActor.facing].posX)
                                            + (scratchActor.position.posY - leftSlots[scratchActor.facing].posY) * (scratchActor.position.posY - leftSlots[scratchActor.facing].posY)) {
                                        scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                    } else {
                                        scratchActor.targetPoint = leftSlots[scratchActor.facing];
                                    }
                                    moveResult = scratchActor.targetPoint.getOverlap(scratchActor.position, 2, 4);
                                    if (moveResult == 1) {
                                        // Leapers run when the target distance is over 120.
                                        if (scratchActor.targetDistance > 120 && scratchActor.canLeap) {
                                            scratchActor.setState((byte) 10, 0);
                                            scratchActor.aiState = 3;
                                            scratchActor.aiMode = 2;
                                        } else {
                                            randomRoll = (byte) randomInt(6);
                                            scratchActor.setState((byte) 2, 0);
                                            scratchActor.aiState = 2;
                                            scratchActor.aiMode = 1;
                                        }
                                    } else if (moveResult == 0) {
                                        // Arrived and alone: a jump-kick pick (43) jumps toward
                                        // the hero with throwReady set, and the boss does its
                                        // round punch (27) instead; any other pick goes on to
                                        // aiState 5.
                                        if (Game.actorCount == 1) {
                                            scratchActor.isBlocking = true;
                                            scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                            if (scratchActor.nextAttack() == 43) {
                                                if (scratchActor.kind != 67) {
                                                    scratchActor.throwReady = true;
                                                    scratchActor.aiMode = 0;
                                                    if (scratchActor.facing == 1) {
                                                        scratchActor.setState((byte) 3, -1);
                                                    } else {
                                                        scratchActor.setState((byte) 3, 1);
                                                    }
                                                } else {
                                                    scratchActor.aiMode = 0;
                                                    if (scratchActor.facing == 1) {
                                                        scratchActor.setState((byte) 27, -1);
                                                    } else {
                                                        scratchActor.setState((byte) 27, 1);
                                                    }
                                                }
                                            } else {
                                                scratchActor.aiState = 5;
                                                scratchActor.aiMode = 1;
                                            }
                                        } else if (!Game.actors[1].isBlocking && !Game.actors[2].isBlocking) {
                                            scratchActor.isBlocking = true;
                                            if (scratchActor.nextAttack() == 43) {
                                                scratchActor.throwReady = true;
                                                scratchActor.aiMode = 0;
                                                if (scratchActor.facing == 1) {
                                                    scratchActor.setState((byte) 3, -1);
                                                } else {
                                                    scratchActor.setState((byte) 3, 1);
                                                }
                                            } else {
                                                scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                                scratchActor.aiState = 5;
                                                scratchActor.aiMode = 1;
                                            }
                                        } else {
                                            // The other enemy holds the slot: half the time, on an
                                            // open floor segment (type 0), start circling to the
                                            // waiting slot on the far side. attackRange becomes
                                            // the vertical gap to the last floor findStop finds 15
                                            // px above or below the hero.
                                            scratchActor.isBlocking = false;
                                            randomRoll = (byte) randomInt(2);
                                            if (randomRoll == 0 && Game.level.types[scratchActor.segment] == 0) {
                                                scratchActor.targetPoint = new Point(leftSlots[scratchActor.facing + 1 & 1]);
                                                scratchActor.returnPoint = new Point(player.position);
                                                Point wpt = Game.level.findStop(player.position.posX, player.position.posY + 15, scratchActor.segment);
                                                if (wpt != null) {
                                                    scratchActor.attackRange = (byte) Math.abs(player.position.posY - wpt.posY);
                                                }
                                                wpt = Game.level.findStop(player.position.posX, player.position.posY - 15, scratchActor.segment);
                                                if (wpt != null) {
                                                    scratchActor.attackRange = (byte) Math.abs(player.position.posY - wpt.posY);
                                                }
                                                scratchActor.aiState = 4;
                                                scratchActor.setState((byte) 2, 0);
                                                scratchActor.aiMode = 1;
                                                // While circling, climbers rotate (26) or run (10),
                                                // each on one roll in three; teleporters instead
                                                // jump toward the hero and wait in aiState 10.
                                                if (scratchActor.canClimb) {
                                                    randomRoll = (byte) randomInt(3);
                                                    if (randomRoll == 0) {
                                                        scratchActor.setState((byte) 26, 0);
                                                    } else if (randomRoll == 1) {
                                                        scratchActor.setState((byte) 10, 0);
                                                    }
                                                } else if (scratchActor.canTeleport) {
                                                    scratchActor.aiState = 10;
                                                    if (scratchActor.facing == 1) {
                                                        scratchActor.setState((byte) 3, -1);
                                                    } else {
                                                        scratchActor.setState((byte) 3, 1);
                                                    }
                                                    scratchActor.aiMode = 0;
                                                }
                                            } else {
                                                scratchActor.aiState = 0;
                                                scratchActor.aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // 2: walk to the waiting slot, then plan again in aiState 1, or
                                // run when far for leapers. The closer enemy in range still takes
                                // over as the attacker.
                                case 2: {
                                    scratchActor.aiMode = 1;
                                    scratchActor.targetPoint = leftSlots[scratchActor.facing];
                                    moveResult = scratchActor.targetPoint.getOverlap(scratchActor.position, 2, 4);
                                    if (Game.actorCount <= 1 || scratchActor.targetDistance >= otherActor.targetDistance
                                            || player.position.getOverlap(scratchActor.position,
                                                    scratchActor.attackBox.posX, scratchActor.attackBox.posY) != 0) {
                                        if (moveResult == 0) {
                                            scratchActor.aiState = 1;
                                            scratchActor.aiMode = 0;
                                        } else if (moveResult == 1) {
                                            // Leapers switch to running when the distance score is
                                            // over 120.
                                            if (scratchActor.targetDistance > 120 && scratchActor.canLeap) {
                                                scratchActor.aiState = 3;
                                                scratchActor.aiMode = 2;
                                                scratchActor.setState((byte) 10, 0);
                                            } else {
                                                scratchActor.aiState = 2;
                                                scratchActor.aiMode = 1;
                                            }
                                        }
                                    } else {
                                        scratchActor.aiState = 6;
                                        scratchActor.aiMode = 4;
                                        scratchActor.isBlocking = true;
                                        otherActor.isBlocking = false;
                                        otherActor.targetPoint = leftSlots[otherActor.facing];
                                        if (otherActor.aiState != 7 && otherActor.aiState != 10 && otherActor.aiState != 11
                                                && otherActor.aiState != 13 && otherActor.aiState != 9 && otherActor.aiState != 8) {
                                            otherActor.setState((byte) 2, 0);
                                            otherActor.aiState = 2;
                                            otherActor.aiMode = 1;
                                        }
                                    }
                                    break;
                                }
                                // 3: running. The closer enemy in range may take over as the
                                // attacker; on reaching the target, plan again.
                                case 3: {
                                    scratchActor.aiMode = 2;
                                    moveResult = scratchActor.targetPoint.getOverlap(scratchActor.position, 2, 4);
                                    if (Game.actorCount > 1 && scratchActor.targetDistance < otherActor.targetDistance
                                            && player.position.getOverlap(scratchActor.position,
                                                    scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                        scratchActor.aiState = 6;
                                        scratchActor.aiMode = 4;
                                        scratchActor.isBlocking = true;
                                        randomRoll = (byte) randomInt(6);
                                        otherActor.isBlocking = false;
                                        otherActor.targetPoint = leftSlots[otherActor.facing];
                                        if (otherActor.aiState != 7 && otherActor.aiState != 10 && otherActor.aiState != 11
                                                && otherActor.aiState != 13 && otherActor.aiState != 9 && otherActor.aiState != 8) {
                                            otherActor.setState((byte) 2, 0);
                                            otherActor.aiState = 2;
                                            otherActor.aiMode = 1;
                                        }
                                    }
                                    if (moveResult == 0) {
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                // 4: circling. Alone, go straight to attacking. With two, return
                                // to aiState 0 once the current animation has ended at the target,
                                // and become the attacker when closer and in range.
                                case 4: {
                                    scratchActor.aiMode = 3;
                                    moveResult = scratchActor.targetPoint.getOverlap(scratchActor.position, 2, 4);
                                    if (Game.actorCount == 1) {
                                        scratchActor.isBlocking = true;
                                        scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                        scratchActor.aiState = 5;
                                        scratchActor.aiMode = 1;
                                    } else {
                                        if (scratchActor.animator.position > scratchActor.animator.animation.frameTime * scratchActor.animator.animation.frameCount
                                                && moveResult == 0) {
                                            scratchActor.aiState = 0;
                                            scratchActor.aiMode = 0;
                                        }
                                        if (scratchActor.targetDistance < otherActor.targetDistance
                                                && player.position.getOverlap(scratchActor.position,
                                                        scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                            scratchActor.aiState = 6;
                                            scratchActor.aiMode = 4;
                                            scratchActor.isBlocking = true;
                                            if (otherActor.aiState == 6 || otherActor.aiState == 5) {
                                                randomRoll = (byte) randomInt(6);
                                                otherActor.targetPoint = leftSlots[otherActor.facing];
                                                otherActor.setState((byte) 2, 0);
                                                otherActor.aiState = 2;
                                                otherActor.aiMode = 1;
                                                otherActor.isBlocking = false;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // 5: move to the attack slot, with rare specials: a ninja charge
                                // with a 1 in 20 chance per pass, or a kind 68 move with 1 in 100.
                                // Only one special happens until an enemy reaches aiState 6.
                                case 5: {
                                    scratchActor.aiMode = 1;
                                    scratchActor.targetPoint = rightSlots[scratchActor.facing];
                                    if (scratchActor.kind == 32 && randomInt(20) == 0 && !specialUsed) {
                                        specialUsed = true;
                                        scratchActor.isBlocking = true;
                                        scratchActor.setState((byte) 30, 0);
                                        // The charge aims at the attack slot on the far side of
                                        // the hero, so the ninja runs through the hero's position.
                                        scratchActor.targetPoint = new Point(rightSlots[scratchActor.facing + 1 & 1]);
                                        scratchActor.aiState = 15;
                                        scratchActor.aiMode = 6;
                                    } else if (scratchActor.kind == 68 && randomInt(100) == 0 && !specialUsed) {
                                        specialUsed = true;
                                        // Kind 68's special is an even split between a throw (31)
                                        // and fading out (22), which leads to the shadow attack.
                                        if (randomInt(2) == 0) {
                                            scratchActor.setState((byte) 31, 0);
                                            scratchActor.aiMode = 0;
                                            scratchActor.aiState = 18;
                                        } else {
                                            scratchActor.setState((byte) 22, 0);
                                        }
                                    } else if (scratchActor.nextAttack() == 43 && ((Game.actorCount > 1 && otherActor.isBlocking != true) || Game.actorCount == 1)) {
                                        if (scratchActor.kind != 67) {
                                            scratchActor.throwReady = true;
                                            scratchActor.aiMode = 0;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 3, -1);
                                            } else {
                                                scratchActor.setState((byte) 3, 1);
                                            }
                                        } else {
                                            scratchActor.aiMode = 0;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 27, -1);
                                            } else {
                                                scratchActor.setState((byte) 27, 1);
                                            }
                                        }
                                    } else if (scratchActor.nextAttack() == 31 && scratchActor.heldItem != null) {
                                        if ((Game.actorCount > 1 && otherActor.isBlocking != true) || Game.actorCount == 1) {
                                            scratchActor.setState((byte) 31, 0);
                                            scratchActor.aiMode = 0;
                                            scratchActor.aiState = 18;
                                        }
                                    } else if (Game.actorCount == 1) {
                                        if (player.position.getOverlap(scratchActor.position,
                                                scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                            scratchActor.aiState = 6;
                                            scratchActor.aiMode = 4;
                                            scratchActor.nextAttackTime = scratchActor.idleDelay;
                                        }
                                    } else if (scratchActor.targetDistance < otherActor.targetDistance
                                            && player.position.getOverlap(scratchActor.position,
                                                    scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                        scratchActor.aiState = 6;
                                        scratchActor.aiMode = 4;
                                        if (otherActor.aiState == 6 || otherActor.aiState == 5) {
                                            otherActor.targetPoint = leftSlots[otherActor.facing];
                                            otherActor.setState((byte) 2, 0);
                                            otherActor.aiState = 2;
                                            otherActor.aiMode = 1;
                                            otherActor.isBlocking = false;
                                        }
                                    }
                                    break;
                                }
                                // 6: attacking. Pauses (aiMode 0) while the hero lies down, stands
                                // up or dies. When in horizontal range but off in depth, it walks
                                // to the hero's depth; when out of range, it gives up the slot.
                                case 6: {
                                    specialUsed = false;
                                    if (player.state != 17 && player.state != 7 && player.state != 8) {
                                        scratchActor.aiMode = 4;
                                    } else {
                                        scratchActor.aiMode = 0;
                                    }
                                    if (Game.actorCount == 1) {
                                        if (player.position.getOverlap(scratchActor.position,
                                                scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                            scratchActor.isBlocking = true;
                                            scratchActor.aiState = 6;
                                            scratchActor.aiMode = 4;
                                        } else if (scratchActor.position.posX <= player.position.posX + scratchActor.attackBox.posX
                                                && scratchActor.position.posX >= player.position.posX - scratchActor.attackBox.posX) {
                                            scratchActor.aiMode = 1;
                                            scratchActor.targetPoint = new Point(scratchActor.position.posX, player.position.posY);
                                        } else {
                                            scratchActor.isBlocking = false;
                                            scratchActor.aiState = 1;
                                            scratchActor.aiMode = 0;
                                        }
                                    } else if (Game.actorCount == 2) {
                                        if (player.position.getOverlap(scratchActor.position,
                                                scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 0) {
                                            if (scratchActor.targetDistance < otherActor.targetDistance) {
                                                scratchActor.aiState = 6;
                                                scratchActor.aiMode = 4;
                                                scratchActor.isBlocking = true;
                                            } else {
                                                scratchActor.isBlocking = false;
                                                scratchActor.aiState = 1;
                                                scratchActor.aiMode = 0;
                                            }
                                        } else if (player.position.getOverlap(scratchActor.position,
                                                scratchActor.attackBox.posX, scratchActor.attackBox.posY) == 1) {
                                            if (scratchActor.position.posX <= player.position.posX + scratchActor.attackBox.posX
                                                    && scratchActor.position.posX >= player.position.posX - scratchActor.attackBox.posX) {
                                                scratchActor.aiMode = 1;
                                                scratchActor.targetPoint = new Point(scratchActor.position.posX, player.position.posY);
                                            } else if (scratchActor.isBlocking) {
                                                scratchActor.aiState = 5;
                                                scratchActor.aiMode = 0;
                                            } else {
                                                scratchActor.isBlocking = false;
                                                scratchActor.aiState = 1;
                                                scratchActor.aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // 8: wait for the hero's segment, then stand and plan again.
                                case 8: {
                                    if (player.segment == scratchActor.segment) {
                                        scratchActor.setState((byte) 1, 0);
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                // 10: wait until standing or standing up, then plan again.
                                case 10: {
                                    if (scratchActor.state == 7 || scratchActor.state == 1) {
                                        scratchActor.aiMode = 0;
                                        scratchActor.aiState = 1;
                                    }
                                    break;
                                }
                                // 14: walk to the jump spot beside the hero, then jump-kick; the
                                // boss does its round punch instead.
                                case 14: {
                                    scratchActor.aiMode = 1;
                                    if (scratchActor.targetPoint.getOverlap(scratchActor.position, 5, 5) == 0) {
                                        if (scratchActor.kind != 67) {
                                            scratchActor.throwReady = true;
                                            scratchActor.aiMode = 0;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 3, -1);
                                            } else {
                                                scratchActor.setState((byte) 3, 1);
                                            }
                                        } else {
                                            scratchActor.aiMode = 0;
                                            scratchActor.aiState = 10;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 27, -1);
                                            } else {
                                                scratchActor.setState((byte) 27, 1);
                                            }
                                        }
                                    }
                                    break;
                                }
                                // 15: charge until within a 5 by 5 box of the target point, then
                                // plan again.
                                case 15: {
                                    scratchActor.aiMode = 1;
                                    if (scratchActor.kind == 32) {
                                        speed <<= 1;
                                    }
                                    if (scratchActor.targetPoint.getOverlap(scratchActor.position, 5, 5) == 0) {
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                // 16: the anti-air reaction ends once the hero is no longer
                                // jumping.
                                case 16: {
                                    if (player.state != 3 && player.state != 43 && player.state != 48) {
                                        scratchActor.setState((byte) 1, 0);
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                // 17: walk to the throw spot pushRange (70 px) from the hero, then
                                // throw (31).
                                case 17: {
                                    scratchActor.aiMode = 1;
                                    if (scratchActor.targetPoint.getOverlap(scratchActor.position, 4, 5) == 0) {
                                        scratchActor.setState((byte) 31, 0);
                                        scratchActor.aiMode = 0;
                                        scratchActor.aiState = 18;
                                    }
                                    break;
                                }
                                // 18: after a throw, plan again once standing.
                                case 18: {
                                    if (scratchActor.state == 1) {
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                // 21: leave the hurt wait once out of all the listed hurt, lying,
                                // grabbed and fading states.
                                case 21: {
                                    if (scratchActor.state != 4 && scratchActor.state != 6
                                            && scratchActor.state != 17 && scratchActor.state != 7
                                            && scratchActor.state != 13 && scratchActor.state != 8
                                            && scratchActor.state != 20 && scratchActor.state != 22
                                            && scratchActor.state != 21 && scratchActor.state != 23
                                            && scratchActor.state != 42) {
                                        scratchActor.aiState = 1;
                                        scratchActor.aiMode = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        // Turns each enemy's movement mode into dx/dy or attack states.
                        // Each enemy starts from this frame's speed; the ninja's and the boss's
                        // own speeds below are theirs alone.
                        int frameSpeed = speed;
                        for (byte i = 1; i <= Game.actorCount; i++) {
                            scratchActor = Game.actors[i];
                            speed = frameSpeed;
                            // Walk: one step toward targetPoint on each axis, with a 4 px dead
                            // zone vertically so the enemy does not jitter around the point.
                            if (scratchActor.aiMode == 1) {
                                if (scratchActor.kind == 32) {
                                    speed <<= 1;
                                }
                                // The boss walks at the full frame time, 40 at 40 ms, instead of
                                // three quarters of it.
                                if (scratchActor.kind == 67) {
                                    speed = frameTime;
                                }
                                if (scratchActor.targetPoint.posX > scratchActor.position.posX) {
                                    scratchActor.dx = speed;
                                } else if (scratchActor.targetPoint.posX < scratchActor.position.posX) {
                                    scratchActor.dx = -speed;
                                }
                                if (scratchActor.targetPoint.posY + 4 < scratchActor.position.posY) {
                                    scratchActor.dy = -speed;
                                } else if (scratchActor.targetPoint.posY - 4 > scratchActor.position.posY) {
                                    scratchActor.dy = speed;
                                }
                                // A ninja walking away from the hero (dx below 0 while facing 0,
                                // or above 0 while facing 1) instead leaps back half the time,
                                // jump-attacks (37) a quarter of the time, and throws (31) the
                                // remaining quarter.
                                if (scratchActor.kind == 32) {
                                    if ((scratchActor.dx < 0 && scratchActor.facing == 0)
                                            || (scratchActor.dx > 0 && scratchActor.facing == 1)) {
                                        randomRoll = (byte) randomInt(100);
                                        if (randomRoll < 50) {
                                            scratchActor.isBlocking = false;
                                            scratchActor.aiState = 10;
                                            scratchActor.heavyJump = true;
                                            scratchActor.setState((byte) 3, scratchActor.dx);
                                            scratchActor.aiMode = 0;
                                        } else if (randomRoll >= 50 && randomRoll < 75) {
                                            scratchActor.isBlocking = true;
                                            scratchActor.heavyJump = false;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 37, -1);
                                            } else {
                                                scratchActor.setState((byte) 37, 1);
                                            }
                                        } else {
                                            scratchActor.isBlocking = true;
                                            scratchActor.setState((byte) 31, 0);
                                            scratchActor.aiMode = 0;
                                            scratchActor.aiState = 18;
                                        }
                                    }
                                } else if (scratchActor.kind == 67 && scratchActor.aiState != 14) {
                                    if ((scratchActor.dx < 0 && scratchActor.facing == 0)
                                            || (scratchActor.dx > 0 && scratchActor.facing == 1)) {
                                        scratchActor.setState((byte) 24, scratchActor.dx);
                                        scratchActor.aiMode = 0;
                                    }
                                }
                            } else if (scratchActor.aiMode == 2) {
                                if (scratchActor.targetPoint.posX > scratchActor.position.posX) {
                                    scratchActor.dx = speed << 1;
                                } else if (scratchActor.targetPoint.posX < scratchActor.position.posX) {
                                    scratchActor.dx = -speed << 1;
                                }
                                if (scratchActor.targetPoint.posY + 3 < scratchActor.position.posY) {
                                    scratchActor.dy = -speed << 1;
                                } else if (scratchActor.targetPoint.posY - 3 > scratchActor.position.posY) {
                                    scratchActor.dy = speed << 1;
                                }
                            } else if (scratchActor.aiMode == 6) {
                                if (scratchActor.targetPoint.posX > scratchActor.position.posX) {
                                    scratchActor.dx = speed;
                                } else if (scratchActor.targetPoint.posX < scratchActor.position.posX) {
                                    scratchActor.dx = -speed;
                                }
                            } else if (scratchActor.aiMode == 4) {
                                if (player.state != 17 && player.state != 7
                                        && (scratchActor.state == 1 || scratchActor.state == 18)) {
                                    scratchActor.attackTimer += frameTime;
                                    if (scratchActor.attackTimer > scratchActor.nextAttackTime) {
                                        lastAction = scratchActor.nextAttack();
                                        scratchActor.attackTimer -= scratchActor.nextAttackTime;
                                        scratchActor.nextAttackTime = (short) (scratchActor.attackCooldown + randomInt(4) * 25);
                                        // During a grab (18) the timer drives the hits: 19 against
                                        // a hero without invulnerability, 45 otherwise.
                                        if (scratchActor.state == 18) {
                                            if (player.invulnTimer == 0) {
                                                scratchActor.setState((byte) 19, 0);
                                            } else {
                                                scratchActor.setState((byte) 45, 0);
                                            }
                                        } else if (lastAction == 45 && scratchActor.heldItem != null) {
                                            if (scratchActor.heldItem.type == 4) {
                                                scratchActor.setState((byte) 33, 0);
                                            } else if (scratchActor.heldItem.type == 6) {
                                                scratchActor.setState((byte) 34, 0);
                                            } else {
                                                scratchActor.aiState = 17;
                                                scratchActor.aiMode = 1;
                                                scratchActor.targetPoint = new Point(player.position);
                                                if (scratchActor.facing == 1) {
                                                    scratchActor.targetPoint.posX += pushRange;
                                                } else {
                                                    scratchActor.targetPoint.posX -= pushRange;
                                                }
                                                if (Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment) != null) {
                                                    scratchActor.targetPoint = Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment);
                                                }
                                            }
                                        } else if (lastAction == 45) {
                                            scratchActor.setState((byte) 45, 0);
                                        } else if (lastAction == 46) {
                                            scratchActor.setState((byte) 46, 0);
                                        } else if (lastAction == 44) {
                                            scratchActor.setState((byte) 44, 0);
                                        } else if (lastAction == 38) {
                                            scratchActor.setState((byte) 38, 0);
                                        } else if (lastAction == 39) {
                                            scratchActor.setState((byte) 39, 0);
                                        } else if (lastAction == 27) {
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 27, -1);
                                            } else {
                                                scratchActor.setState((byte) 27, 1);
                                            }
                                        } else if (lastAction == 40) {
                                            scratchActor.setState((byte) 40, 0);
                                        } else if (lastAction == 29) {
                                            scratchActor.setState((byte) 29, 0);
                                        } else if (lastAction == 41) {
                                            scratchActor.setState((byte) 41, 0);
                                        } else if (lastAction == 15) {
                                            player.setState((byte) 0, 0);
                                            player.posX = scratchActor.posX;
                                            player.posY = scratchActor.posY - scratchActor.detectHeight;
                                            scratchActor.setState((byte) 15, 0);
                                        } else if (lastAction == 37) {
                                            scratchActor.heavyJump = false;
                                            if (scratchActor.facing == 1) {
                                                scratchActor.setState((byte) 37, -1);
                                            } else {
                                                scratchActor.setState((byte) 37, 1);
                                            }
                                        } else if (lastAction == 31 && scratchActor.heldItem != null && scratchActor.heldItem.state == 3) {
                                            scratchActor.aiState = 17;
                                            scratchActor.aiMode = 1;
                                            scratchActor.targetPoint = new Point(player.position);
                                            if (scratchActor.facing == 1) {
                                                scratchActor.targetPoint.posX += pushRange;
                                            } else {
                                                scratchActor.targetPoint.posX -= pushRange;
                                            }
                                            if (Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment) != null) {
                                                scratchActor.targetPoint = Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment);
                                            }
                                        } else if (lastAction == 18) {
                                            scratchActor.setState((byte) 18, 0);
                                            if (scratchActor.facing == 1) {
                                                Game.actors[0].direction = -1;
                                            } else {
                                                Game.actors[0].direction = 1;
                                            }
                                            Game.actors[0].posY = scratchActor.posY;
                                            Game.actors[0].posX = scratchActor.posX + Game.actors[0].direction * (Game.actors[0].detectWidth << 1);
                                            Game.actors[0].setState((byte) 0, Game.actors[0].direction);
                                            scratchActor.comboStep = 0;
                                        } else if (lastAction == 43) {
                                            Point holeCheck;
                                            if (scratchActor.facing == 1) {
                                                holeCheck = Game.level.findStop(scratchActor.position.posX - 50, scratchActor.position.posY, scratchActor.segment);
                                            } else {
                                                holeCheck = Game.level.findStop(scratchActor.position.posX + 50, scratchActor.position.posY, scratchActor.segment);
                                            }
                                            if (holeCheck == null) {
                                                scratchActor.aiState = 14;
                                                scratchActor.aiMode = 1;
                                                scratchActor.targetPoint = new Point(player.position);
                                                if (scratchActor.facing == 1) {
                                                    scratchActor.targetPoint.posX += grabRange;
                                                } else {
                                                    scratchActor.targetPoint.posX -= grabRange;
                                                }
                                                if (Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment) != null) {
                                                    scratchActor.targetPoint = Game.level.findStop(scratchActor.targetPoint.posX, scratchActor.targetPoint.posY, scratchActor.segment);
                                                }
                                            } else {
                                                scratchActor.advanceCombo();
                                            }
                                        }
                                    }
                                }
                            } else if (scratchActor.aiMode == 3) {
                                if (scratchActor.targetPoint.posX <= scratchActor.position.posX + 1
                                        && scratchActor.targetPoint.posX >= scratchActor.position.posX - 1) {
                                    if (player.posY < scratchActor.posY) {
                                        scratchActor.dy = -speed;
                                    } else {
                                        scratchActor.dy = speed;
                                    }
                                    scratchActor.setState((byte) 2, 0);
                                    if (scratchActor.posX >> 8 < player.posX >> 8) {
                                        scratchActor.facing = 0;
                                    } else {
                                        scratchActor.facing = 1;
                                    }
                                } else {
                                    if (scratchActor.respawnY - scratchActor.posY == 0) {
                                        scratchActor.attackRange = (byte) (scratchActor.returnPoint.posY - scratchActor.position.posY);
                                    }
                                    if (scratchActor.returnPoint.posY - scratchActor.position.posY < 0
                                            && scratchActor.returnPoint.posY - scratchActor.position.posY >= -scratchActor.attackRange) {
                                        scratchActor.dy = speed << 1;
                                    } else if (scratchActor.returnPoint.posY - scratchActor.position.posY > 0
                                            && scratchActor.returnPoint.posY - scratchActor.position.posY < scratchActor.attackRange) {
                                        scratchActor.dy = -speed << 1;
                                    } else {
                                        if (scratchActor.respawnX - scratchActor.posX == 0) {
                                            scratchActor.targetPoint.posX = (short) (scratchActor.posX >> 8);
                                        }
                                        if (scratchActor.targetPoint.posX >= scratchActor.position.posX) {
                                            scratchActor.dx = speed << 1;
                                        }
                                        if (scratchActor.targetPoint.posX <= scratchActor.position.posX) {
                                            scratchActor.dx = -speed << 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Cleared even when the pass was skipped.
                    updatePending = false;
                }
                // Boss blink cycle: visible for blinkPeriod (5 s), then flashes of 500, 400, 300
                // and 200 ms with 100 ms gaps, then hidden for 5 s, and then again. Only draw
                // reads blinkOn, so the boss can still be hit while hidden.
                if (this.kind == 67) {
                    if (this.blinkOn && !this.blinkOff) {
                        this.blinkAccum += deltaMs;
                        if (this.blinkAccum > this.blinkPeriod) {
                            this.blinkAccum -= this.blinkPeriod;
                            this.blinkOff = true;
                            this.blinkOn = false;
                            this.blinkTimer = this.blinkMax - this.blinkStep;
                        }
                    } else if (!this.blinkOn && !this.blinkOff) {
                        this.blinkAccum += deltaMs;
                        if (this.blinkAccum > this.blinkPeriod) {
                            this.blinkAccum -= this.blinkPeriod;
                            this.blinkOn = true;
                        }
                    } else {
                        this.blinkAccum += deltaMs;
                        if (this.blinkOn && this.blinkAccum > this.blinkTimer) {
                            this.blinkAccum -= this.blinkTimer;
                            this.blinkTimer -= this.blinkStep;
                            // When the flash length drops to 100, both flags go false and the long
                            // hidden phase starts.
                            if (this.blinkTimer <= 100) {
                                this.blinkOff = false;
                                this.blinkOn = false;
                            }
                            this.blinkOn = false;
                        }
                        if (!this.blinkOn && this.blinkAccum > this.blinkStep) {
                            this.blinkAccum -= this.blinkStep;
                            this.blinkOn = true;
                        }
                    }
                }
            }
            // Stage 3 with the door open: each fighter is pulled 1 px per update toward x 191 px
            // and up to y 174 px. Inside the doorway box (x 175 to 208 px, y up to 175 px) enemies
            // vanish and the hero plays state 8 in a cutscene.
            if (Game.doorOpen && Game.stageId == 3) {
                int dxToWall = this.posX - 48896;
                if (dxToWall > 0) {
                    this.posX -= 256;
                }
                if (dxToWall < 0) {
                    this.posX += 256;
                }
                if (this.posY > 44544) {
                    this.posY -= 256;
                }
                if (this.posX > 44800 && this.posX < 53248 && this.posY <= 44800) {
                    if (this.isEnemy) {
                        Game.removeActor(this.actorId);
                    } else {
                        if (!this.isAirborne() && this.state != 0) {
                            this.setState((byte) 8, 0);
                            Game.inCutscene = true;
                            if (this.lives == 0) {
                                this.respawn();
                            }
                        }
                    }
                }
            }
            // Stage 10: past x 130 px the next level is requested; pendingLevel stays set, so this
            // happens once.
            if (Game.stageId == 10 && (this.posX >> 8) > 130 && Game.pendingLevel == -1) {
                Game.pendingLevel = (byte) (Game.stageId + 1);
                Game.requestTransition();
            }
            // Hurt box: detectWidth on each side of posX, trimmed by 2 px on the side the ninja
            // faces.
            if (this.kind == 32) {
                if (this.facing == 1) {
                    this.minX = (this.posX - this.detectWidth >> 8) + 2;
                    this.maxX = this.posX + this.detectWidth >> 8;
                } else {
                    this.minX = this.posX - this.detectWidth >> 8;
                    this.maxX = (this.posX + this.detectWidth >> 8) - 2;
                }
            } else {
                this.minX = this.posX - this.detectWidth >> 8;
                this.maxX = this.posX + this.detectWidth >> 8;
            }
            this.centerY = this.posY >> 8;
            // State 9 collapses the box to zero height, so findTarget's strict bounds cannot hit
            // it.
            if (this.state != 9) {
                this.minY = this.posY - this.detectHeight >> 8;
            } else {
                this.minY = this.posY >> 8;
            }
            // Attack window from half to full reach in front. With reach 4608 (18 px), facing 0 at
            // x 100 px, the window runs from 109 to 118 px.
            if (this.facing == 1) {
                this.leftX = this.posX - this.reach >> 8;
                this.rightX = this.posX - (this.reach >> 1) >> 8;
            } else {
                this.leftX = this.posX + (this.reach >> 1) >> 8;
                this.rightX = this.posX + this.reach >> 8;
            }
            // The rotating kick hits both sides, wider against a ninja in slot 1; round punches
            // (39, 27) hit within full reach on both sides and 15 px lower; the stand-up uppercut
            // (49) reaches 4 px further against the heavy kinds.
            if (this.state == 48) {
                if (Game.actors[1] != null && Game.actors[1].kind == 32) {
                    this.leftX = (this.posX - this.reach >> 8) - 12;
                    this.rightX = (this.posX + this.reach >> 8) + 12;
                } else {
                    this.leftX = (this.posX - this.reach >> 8) - 5;
                    this.rightX = (this.posX + this.reach >> 8) + 5;
                }
                this.footY = (this.posY >> 8) + 12;
                this.headY = this.posY - this.detectHeight / 2 >> 8;
            } else {
                if (this.state == 39 || this.state == 27) {
                    this.leftX = this.posX - this.reach >> 8;
                    this.rightX = this.posX + this.reach >> 8;
                    this.footY = (this.posY >> 8) + 15;
                    this.headY = this.posY - this.detectHeight / 2 >> 8;
                } else if (this.state == 49) {
                    if (Game.actors[1] != null && (Game.actors[1].kind == 8 || Game.actors[1].kind == 67 || Game.actors[1].kind == 64 || Game.actors[1].kind == 65)) {
                        if (this.facing == 1) {
                            this.leftX = (this.posX - this.reach >> 8) - 4;
                            this.rightX = this.posX - (this.reach >> 1) >> 8;
                        } else {
                            this.leftX = this.posX + (this.reach >> 1) >> 8;
                            this.rightX = (this.posX + this.reach >> 8) + 4;
                        }
                    }
                    this.footY = this.posY >> 8;
                    this.headY = this.posY - this.detectHeight / 2 >> 8;
                } else {
                    this.footY = this.posY >> 8;
                    this.headY = this.posY - this.detectHeight / 2 >> 8;
                }
            }
            // The first flinch sets stateTime to 0 and flinchCount clears after stateLimit ms, so
            // three light hits must land within 3 s to stun.
            this.stateTime += deltaMs;
            if (this.stateTime > this.stateLimit) {
                this.stateTime -= this.stateLimit;
                this.flinchCount = 0;
            }
            // Per-state behavior. Several cases fall through into the next, so their order
            // matters.
            switch (this.state) {
                // Stand, walk, run and rotate: conveyor segments push, attack inputs are latched,
                // and a pending action starts on the action slot before any movement.
                case 1:
                case 2:
                case 10:
                case 26: {
                    this.actionTimer += deltaMs;
                    // Segment types 3 and 4 push 2 px per update left or right; types 6 and 7 push
                    // 1 px unless the matching stage 7 prop animation is in state 2.
                    if (this.level.types[this.segment] == 3) {
                        this.posX -= 512;
                    }
                    if (this.level.types[this.segment] == 4) {
                        this.posX += 512;
                    }
                    if (this.level.types[this.segment] == 6
                            && (Game.stageId != 7 || this.segment != 9 || Game.animations[1].state != 2)
                            && (Game.stageId != 7 || this.segment != 10 || Game.animations[2].state != 2)
                            && (Game.stageId != 7 || this.segment != 14 || Game.animations[3].state != 2)) {
                        this.posX -= 256;
                    }
                    if (this.level.types[this.segment] == 7
                            && (Game.stageId != 7 || this.segment != 7 || Game.animations[0].state != 2)
                            && (Game.stageId != 7 || this.segment != 17 || Game.animations[4].state != 2)) {
                        this.posX += 256;
                    }
                    if (this.hitCounts[this.facing] != 0) {
                        this.punchPending = true;
                        this.kickPending = false;
                    }
                    if (this.hitCounts[this.facing + 1 & 1] != 0) {
                        this.punchPending = false;
                        this.kickPending = true;
                    }
                    // actionTimer wraps at actionInterval. With 40 ms updates, a latched punch
                    // waits for the fifth update (200 ms) after the last wrap.
                    if (this.actionTimer >= this.actionInterval) {
                        this.actionTimer = 0;
                    }
                    if (this.punchPending && this.actionTimer == 0) {
                        this.punchPending = false;
                        // Hero punch priority: pick up a nearby item, else use the held item, else
                        // punch.
                        if (nearbyItem != null && !this.isEnemy) {
                            nearbyItem.state = 3;
                            this.heldItem = nearbyItem;
                            Game.removeItem(nearbyItem.slot);
                            this.setState((byte) 11, 0);
                            break;
                        }
                        if (this.heldItem != null && !this.isEnemy) {
                            if (this.heldItem.type == 4) {
                                this.setState((byte) 33, 0);
                                break;
                            }
                            if (this.heldItem.type == 6) {
                                this.setState((byte) 34, 0);
                                break;
                            }
                            this.setState((byte) 31, 0);
                            break;
                        }
                        if (this.heldItem != null && this.isEnemy && (this.heldItem.type == 4 || this.heldItem.type == 6)) {
                            if (this.heldItem.type == 4) {
                                this.setState((byte) 33, 0);
                                break;
                            }
                            if (this.heldItem.type == 6) {
                                this.setState((byte) 34, 0);
                            }
                            break;
                        }
                        if (this.armored) {
                            this.setState((byte) 45, 0);
                            break;
                        }
                        // Alternates 46 and 45: the first punch makes the counter 1, which gives
                        // 46.
                        this.setState((byte) (45 + (++this.punchCounter & 1)), 0);
                        break;
                    }
                    // Kick: with an item, only a type 4 item does anything (31); otherwise the
                    // kick 47, which hits behind the fighter.
                    if (this.kickPending && this.actionTimer == 0) {
                        this.kickPending = false;
                        if (this.heldItem != null && !this.isEnemy) {
                            if (this.heldItem.type == 4) {
                                this.setState((byte) 31, 0);
                            }
                            break;
                        }
                        this.setState((byte) 47, 0);
                        break;
                    }
                    if (this.pushed != 0) {
                        this.setState((byte) 3, this.dx);
                        break;
                    }
                    if (this.pushedBack != 0) {
                        if (this.facing == 0) {
                            this.setState((byte) 3, 1);
                            break;
                        }
                        this.setState((byte) 3, -1);
                        break;
                    }
                    // A hero walking into a stunned enemy (25) that allows it grabs it: the hero
                    // goes to 12 and the enemy to 13, facing the hero.
                    Fighter target1;
                    if (!this.isEnemy && this.dx != 0
                            && this.findNearby(this.punchReach, false) != null
                            && (target1 = this.findNearby(this.punchReach, false)).state == 25 && target1.canDodge) {
                        this.setState((byte) 12, 0);
                        if (this.facing == 1) {
                            target1.facing = 0;
                        } else {
                            target1.facing = 1;
                        }
                        target1.setState((byte) 13, 0);
                        this.grabbedActor = target1;
                    }
                }
                // falls through to the movement step
                case 5: {
                    // Movement: with no request the fighter stands; otherwise standing becomes
                    // walking, and the position moves by dx * factor >> 10 on each axis.
                    if (this.dx == 0 && this.dy == 0) {
                        this.setState((byte) 1, this.dx);
                    } else {
                        if (this.state == 1 && this.state != 10 && this.state != 26) {
                            this.setState((byte) 2, this.dx);
                        }
                        // Only the hero turns with its movement; enemies are turned by the AI.
                        if (!this.isEnemy) {
                            if (this.dx > 0) {
                                this.facing = 0;
                            }
                            if (this.dx < 0) {
                                this.facing = 1;
                            }
                        }
                        if (!this.isEnemy) {
                            this.posX += this.dx * this.walkSpeed >> 10;
                            this.posY += this.dy * this.walkSpeed >> 10;
                        } else {
                            this.posX += this.dx * this.runSpeed >> 10;
                            this.posY += this.dy * this.runSpeed >> 10;
                        }
                        // Type 5 segments are diagonal: the hero's y changes with x by the same
                        // amount.
                        if (this.level.types[this.segment] == 5 && this.dx != 0 && !this.isEnemy) {
                            this.posY += this.dx * this.walkSpeed >> 10;
                        }
                    }
                    // The position is fitted to the segment after every step.
                    this.followSlope();
                    // Records a respawn spot, replaced by fixed spots on some stages and waves.
                    if (this.state == 2 || this.state == 5 || this.state == 1 || this.state == 10 || this.state == 26) {
                        this.respawnX = this.posX;
                        this.respawnY = this.posY;
                        this.respawnSegment = this.segment;
                        if (Game.stageId == 1 && this.segment == 2) {
                            this.respawnX = 164352;
                            this.respawnY = 104960;
                            this.respawnSegment = 2;
                        }
                        if (Game.stageId == 3) {
                            this.respawnX = 32000;
                            this.respawnY = 50176;
                            this.respawnSegment = 0;
                        }
                        if (Game.stageId == 4 && this.level.waveIndex == 3) {
                            this.respawnX = 315392;
                            this.respawnY = 141312;
                            this.respawnSegment = 2;
                        }
                        if (Game.stageId == 6) {
                            if (this.segment >= Game.platformFirstSlot && this.segment <= Game.platformLastSlot) {
                                this.respawnX = 47360;
                                this.respawnY = 30720;
                                this.respawnSegment = 12;
                            }
                            if (this.segment >= 0 && this.segment <= Game.platformSmallLast) {
                                this.respawnX = 157440;
                                this.respawnY = 26624;
                                this.respawnSegment = 19;
                            }
                        }
                    }
                    break;
                }
                // Jump attack 37: an enemy past its peak throws an item (type 7) aimed by twice
                // its offset to the hero, then continues as a plain jump; state is set directly so
                // the animation keeps running.
                case 37: {
                    if (this.isEnemy && this.velocityY > 0) {
                        int dx1 = Game.actors[0].posX - this.posX << 1;
                        int dy1 = Game.actors[0].posY - this.posY << 1;
                        Game.spawnItem(this.posX, this.posY, dx1, dy1, this.groundY, 7);
                        this.state = 3;
                    }
                }
                // A throw-ready enemy turns its jump into a jump kick as it starts to fall.
                case 3: {
                    if (this.isEnemy && this.velocityY > 0 && this.throwReady) {
                        this.throwReady = false;
                        this.setState((byte) 43, this.moveDir);
                    }
                }
                // Jump physics for 3 and 43 (and 37 above). The jump kick hits the first target
                // findTarget finds, for 2 from the hero or damageTable from an enemy, and knocks
                // it away from the kicker.
                case 43: {
                    if (!this.heavyJump) {
                        this.posX += this.moveDir * deltaMs * this.jumpSpeedX >> 10;
                        this.posY += this.velocityY * deltaMs >> 10;
                        this.velocityY += deltaMs * 140800 >> 10;
                    } else {
                        this.posX += this.moveDir * deltaMs * 17600 >> 10;
                        this.posY += this.velocityY * deltaMs >> 10;
                        this.velocityY += deltaMs * 140800 >> 10;
                    }
                    if (this.state == 43) {
                        this.target = this.findTarget();
                        if (this.target != null) {
                            if (!this.isEnemy) {
                                this.target.health -= 2;
                            } else {
                                this.target.health -= this.damageTable[this.damageIndex];
                            }
                            if (!this.isEnemy) {
                                this.score += 100;
                            }
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                                this.target.setState((byte) 16, -1);
                            } else {
                                this.target.direction = 1;
                                this.target.setState((byte) 16, 1);
                            }
                        }
                    }
                    // Landing: snap to groundY and stand up (7).
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        this.posY = this.groundY;
                        this.setState((byte) 7, 0);
                        this.heavyJump = false;
                    }
                    // Attacking in a plain jump: near the peak (speed between -8448 and 4224)
                    // starts the rotating kick 48; otherwise the jump kick 43, unless already
                    // rotating.
                    if (this.state == 3 && (this.hitCounts[0] != 0 || this.hitCounts[1] != 0)) {
                        if (this.velocityY > -8448 && this.velocityY < 4224) {
                            this.setState((byte) 48, 0);
                        } else if (!this.rotating) {
                            this.setState((byte) 43, 0);
                        }
                    }
                    // If followSlope turned the jump into a fall (4), the jump's vertical speed is
                    // kept.
                    int prevVy = this.velocityY;
                    this.followSlope();
                    if (this.state == 4) {
                        this.velocityY = prevVy;
                    }
                    break;
                }
                // Fall: land on groundY, switching to nextSegment if one is set.
                case 4: {
                    this.posY += this.velocityY * deltaMs >> 10;
                    this.posX += this.moveDir * deltaMs * this.airSpeed >> 10;
                    this.velocityY += deltaMs * 140800 >> 10;
                    // Stage 5, segments 3 to 10: the first such fall raises groundY by 75 px (300
                    // << 6) and sets bossTriggered.
                    if (this.nextSegment == -1 && !this.bossTriggered && Game.stageId == 5) {
                        int seg = this.segment;
                        if (seg == 3 || seg == 4 || seg == 5 || seg == 6 || seg == 7 || seg == 8 || seg == 9 || seg == 10) {
                            this.groundY -= 300 << 6;
                            this.bossTriggered = true;
                        }
                    }
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        if (this.nextSegment != -1) {
                            this.segment = this.nextSegment;
                            this.posY = this.groundY;
                            this.nextSegment = -1;
                        } else {
                            // bossTriggered plays animation 7 20 px above the landing point and
                            // sends the hero to death state 8 in a cutscene.
                            if (this.bossTriggered) {
                                Game.animations[7].rewind();
                                Game.animations[7].setState((byte) 3);
                                Game.animations[7].visible = true;
                                Game.animX[7] = this.posX >> 8;
                                Game.animY[7] = (this.posY >> 8) - 20;
                                this.bossTriggered = false;
                                if (!this.isEnemy) {
                                    this.setState((byte) 8, 0);
                                    Game.inCutscene = true;
                                }
                            }
                            // A fall with no target segment removes an enemy or costs the hero a
                            // life.
                            if (this.isEnemy) {
                                Game.removeActor(this.actorId);
                            } else {
                                if (this.state == 4 && !this.isEnemy) {
                                    this.respawn();
                                }
                            }
                        }
                        if (this.state == 4) {
                            if (this.health <= 0) {
                                this.setState((byte) 8, this.direction);
                                break;
                            }
                            this.setState((byte) 1, 0);
                        }
                    }
                    break;
                }
                // Hit reaction: once the animation ends, a fighter out of health is knocked back
                // (16) to die on landing; others stand.
                case 6: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        if (this.health <= 0) {
                            this.setState((byte) 16, this.direction);
                            break;
                        }
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Stand-up: the hero can buffer an attack for its end. The facing button gives the
                // uppercut 49; the other gives a knee kick 28 in the facing direction.
                case 7: {
                    if (this.hitCounts[this.facing] != 0 && !this.isEnemy) {
                        this.kickedRight = true;
                    } else if (this.hitCounts[this.facing + 1 & 1] != 0 && !this.isEnemy) {
                        this.kickedLeft = true;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        if (this.kickedLeft) {
                            this.kickedLeft = false;
                            if (this.facing == 0) {
                                this.setState((byte) 28, 1);
                            } else {
                                this.setState((byte) 28, -1);
                            }
                        } else if (this.kickedRight) {
                            this.kickedRight = false;
                            this.setState((byte) 49, 0);
                        } else {
                            // Turn toward where the blow came from: direction -1 means the
                            // attacker was at higher x, so the fighter faces +x.
                            if (this.direction == -1) {
                                this.facing = 0;
                            } else if (this.direction == 1) {
                                this.facing = 1;
                            }
                            if (this.kind == 8) {
                                // An iron enemy below half of the health given by mark 8
                                // uses its special (state 20) once.
                                if (this.health < Game.level.getMark(8).health >> 1 && !this.usedSpecial) {
                                    this.setState((byte) 20, 0);
                                    this.usedSpecial = true;
                                } else {
                                    this.setState((byte) 1, 0);
                                }
                            } else {
                                this.setState((byte) 1, 0);
                            }
                        }
                    }
                    break;
                }
                // Death: the fighter blinks every 200 ms, hidden in the second half of each
                // period, until the animation ends. Then an enemy is removed and the update stops,
                // while the hero respawns.
                case 8: {
                    if (this.animator.position % 200 > 100 && this.blinkOn) {
                        this.blinkOn = false;
                    }
                    if (this.animator.position % 200 <= 100 && !this.blinkOn) {
                        this.blinkOn = true;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        if (this.isEnemy) {
                            Game.removeActor(this.actorId);
                            return;
                        }
                        this.respawn();
                    }
                    break;
                }
                case 11: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Holding a grabbed enemy 30 px in front. Punch knees (32), kick throws it over
                // the shoulder (14), down elbows (35) and up kicks it away (36); each costs the
                // enemy 1 health.
                case 12: {
                    if (this.facing == 0) {
                        this.grabbedActor.posX = this.posX + 7680;
                    } else {
                        this.grabbedActor.posX = this.posX - 7680;
                    }
                    this.actionTimer += deltaMs;
                    if (this.hitCounts[this.facing] != 0) {
                        this.punchPending = true;
                        this.kickPending = false;
                    }
                    if (this.hitCounts[this.facing + 1 & 1] != 0) {
                        this.punchPending = false;
                        this.kickPending = true;
                    }
                    if (this.actionTimer >= this.actionInterval) {
                        this.actionTimer = 0;
                    }
                    if (this.punchPending && this.actionTimer == 0) {
                        this.punchPending = false;
                        this.setState((byte) 32, 0);
                        this.grabbedActor.health--;
                    } else if (this.kickPending && this.actionTimer == 0) {
                        this.grabbedActor.health--;
                        this.kickPending = false;
                        this.setState((byte) 15, 0);
                        // The thrown fighter moves opposite the hero's facing, over the hero, and
                        // lands on the hero's ground line.
                        if (this.facing == 1) {
                            this.grabbedActor.direction = 1;
                            this.grabbedActor.setState((byte) 14, -1);
                            this.grabbedActor.velocityY = -52800;
                            this.grabbedActor.groundY = this.posY;
                        } else {
                            this.grabbedActor.direction = -1;
                            this.grabbedActor.setState((byte) 14, 1);
                            this.grabbedActor.velocityY = -52800;
                            this.grabbedActor.groundY = this.posY;
                        }
                    } else if (this.dy > 0) {
                        this.grabbedActor.health--;
                        this.punchPending = false;
                        this.setState((byte) 35, 0);
                    } else if (this.dy < 0) {
                        this.punchPending = false;
                        this.grabbedActor.health--;
                        this.setState((byte) 36, 0);
                        if (this.facing == 1) {
                            this.grabbedActor.direction--;
                            this.grabbedActor.setState((byte) 16, -1);
                            this.grabbedActor.velocityY = -57024;
                        } else {
                            this.grabbedActor.direction = 1;
                            this.grabbedActor.setState((byte) 16, 1);
                            this.grabbedActor.velocityY = -57024;
                        }
                    }
                    this.followSlope();
                    break;
                }
                // Grabbed: stay until the hero is knocked back or falls.
                case 13: {
                    if (Game.player.state == 16 || Game.player.state == 4) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Flying after a blow or throw: drop any item, move by attackSpeed, and on landing
                // lie down (17) or die (8). The boss on stage 11 walks off (23) instead of dying.
                case 14:
                case 16: {
                    if (this.heldItem != null) {
                        this.dropHeldItem();
                    }
                    this.posX += this.moveDir * deltaMs * this.attackSpeed >> 10;
                    this.posY += this.velocityY * deltaMs >> 10;
                    this.velocityY += deltaMs * 140800 >> 10;
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        this.posY = this.groundY;
                        if (this.health <= 0) {
                            if (this.isEnemy && this.kind == 67 && Game.stageId == 11) {
                                this.setState((byte) 23, this.direction);
                            } else {
                                this.setState((byte) 8, this.direction);
                            }
                        } else {
                            this.setState((byte) 17, this.direction);
                        }
                    }
                    // A fall started by followSlope keeps the speed and the flying animation.
                    int prevVy = this.velocityY;
                    this.followSlope();
                    if (this.state == 4) {
                        this.velocityY = prevVy;
                        this.animator.setAnimation("power_fly", 0);
                    }
                    break;
                }
                // Throw and kick-away: an enemy's move damages and launches the hero during its
                // last frame, with half the usual knockback rise (-22528).
                case 15:
                case 36: {
                    if (this.animator.position > this.animator.animation.frameTime * (this.animator.animation.frameCount - 1)
                            && this.animator.position < this.animator.animation.frameTime * this.animator.animation.frameCount
                            && this.isEnemy) {
                        Game.actors[0].health -= this.damageTable[2];
                        if (this.facing == 1) {
                            Game.actors[0].direction = 1;
                            Game.actors[0].setState((byte) 16, 1);
                            Game.actors[0].groundY = this.posY;
                            Game.actors[0].velocityY >>= 1;
                            Game.actors[0].attackSpeed = 34496;
                        } else {
                            Game.actors[0].direction = -1;
                            Game.actors[0].setState((byte) 16, -1);
                            Game.actors[0].groundY = this.posY;
                            Game.actors[0].velocityY >>= 1;
                            Game.actors[0].attackSpeed = 34496;
                        }
                    }
                    // At the end an enemy counts off its pick, and the action latches and timer
                    // reset.
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        if (this.isEnemy) {
                            this.advanceCombo();
                        }
                        this.setState((byte) 1, 0);
                        this.actionTimer = 0;
                        this.kickPending = false;
                        this.punchPending = false;
                    }
                    break;
                }
                // Lying: after the animation, face the side of the blow and stand up.
                case 17: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        if (this.direction == -1) {
                            this.facing = 0;
                        } else if (this.direction == 1) {
                            this.facing = 1;
                        }
                        this.setState((byte) 7, 0);
                    }
                    break;
                }
                // Boss grab hits: each finished hit deals damageTable[1]. comboStep values 1 to 3
                // return to the grab (18), and the fourth releases the hero into a long knockback.
                case 19: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        Game.actors[0].health -= this.damageTable[1];
                        this.comboStep++;
                        if (this.comboStep <= 3) {
                            this.setState((byte) 18, 0);
                        } else {
                            this.advanceCombo();
                            this.setState((byte) 1, 0);
                            this.comboStep = 0;
                            Game.actors[0].setState((byte) 16, Game.actors[0].direction);
                            Game.actors[0].attackSpeed = 34496;
                        }
                    }
                    break;
                }
                // Special (20), fade-in (21) and stun (25) all return to standing when their
                // animations end.
                case 20: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                case 21: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Fade-out: hidden after one animation length. After six, the enemy hides the
                // hero, remembers its own spot, appears on the hero and starts the shadow attack
                // (42).
                case 22: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.blinkOn = false;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount * 6) {
                        Game.actors[0].setState((byte) 0, 0);
                        this.returnPoint = new Point(this.posX >> 8, this.posY >> 8);
                        this.posX = Game.actors[0].posX;
                        this.posY = Game.actors[0].posY;
                        this.setState((byte) 42, 0);
                        this.facing = Game.actors[0].facing;
                        this.blinkOn = true;
                    }
                    break;
                }
                // Exit walk: move right with the factor shifted by 9 instead of 10, twice as fast,
                // and remove the enemy once past the layer width.
                case 23: {
                    this.blinkOn = true;
                    this.facing = 0;
                    this.posX += deltaMs * this.runSpeed >> 9;
                    if (this.posX >> 8 > Game.toLogicalWidth(this.level.stage.layerWidth)) {
                        Game.removeActor(this.actorId);
                    }
                    break;
                }
                // Boss jump: 2 px per update away from the way it faces.
                case 24: {
                    if (this.facing == 1) {
                        this.posX += 512;
                    } else {
                        this.posX -= 512;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                case 25: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Airborne round punch: like the jump kick but with horizontal factor 25344, and
                // it lands straight into standing.
                case 27: {
                    this.posX += this.moveDir * deltaMs * 25344 >> 10;
                    this.posY += this.velocityY * deltaMs >> 10;
                    this.velocityY += deltaMs * 140800 >> 10;
                    this.target = this.findTarget();
                    if (this.target != null) {
                        if (!this.isEnemy) {
                            this.target.health -= 2;
                        } else {
                            this.target.health -= this.damageTable[this.damageIndex];
                        }
                        if (!this.isEnemy) {
                            this.score += 100;
                        }
                        if (this.posX > this.target.posX) {
                            this.target.direction = -1;
                            this.target.setState((byte) 16, -1);
                        } else {
                            this.target.direction = 1;
                            this.target.setState((byte) 16, 1);
                        }
                    }
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        this.setState((byte) 1, 0);
                        this.posY = this.groundY;
                    }
                    break;
                }
                // Knee kick: hits for 4 and sends the target farther (34496).
                case 28: {
                    this.posX += this.moveDir * deltaMs * 25344 >> 10;
                    this.posY += this.velocityY * deltaMs >> 10;
                    this.velocityY += deltaMs * 140800 >> 10;
                    this.target = this.findTarget();
                    if (this.target != null) {
                        this.target.health -= 4;
                        if (!this.isEnemy) {
                            this.score += 100;
                        }
                        if (this.facing == 0) {
                            this.target.setState((byte) 16, 1);
                            this.target.attackSpeed = 34496;
                        }
                        if (this.facing == 1) {
                            this.target.setState((byte) 16, -1);
                            this.target.attackSpeed = 34496;
                        }
                    }
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        this.posY = this.groundY;
                        this.setState((byte) 7, 0);
                    }
                    int prevVy = this.velocityY;
                    this.followSlope();
                    if (this.state == 4) {
                        this.velocityY = prevVy;
                    }
                    break;
                }
                // Front and round kicks hit once, at the end, within kickReach.
                case 29:
                case 38: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.target = this.findNearby(this.kickReach, false);
                        if (this.target != null) {
                            this.target.health -= this.damageTable[this.damageIndex];
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                            } else {
                                this.target.direction = 1;
                            }
                            this.target.setState((byte) 16, this.target.direction);
                        }
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Charge: moves with dx and dy and hits anything in punchReach that is not already
                // flying.
                case 30: {
                    this.posX += this.dx * this.runSpeed >> 10;
                    this.posY += this.dy * this.runSpeed >> 10;
                    this.followSlope();
                    this.target = this.findNearby(this.punchReach, false);
                    if (this.target != null && this.target.state != 16) {
                        this.target.health -= this.damageTable[this.damageIndex];
                        if (this.posX > this.target.posX) {
                            this.target.direction = -1;
                            this.target.setState((byte) 16, -1);
                        } else {
                            this.target.direction = 1;
                            this.target.setState((byte) 16, 1);
                        }
                    }
                    break;
                }
                // Throwing: on the last frame the item is launched 15 px in front and 25 px up at
                // the thrower's segment; items of type 10 and 11 stay in hand.
                case 31: {
                    if (this.heldItem != null && this.animator.position > this.animator.animation.frameTime * (this.animator.animation.frameCount - 1)) {
                        if (this.heldItem != null) {
                            this.heldItem.spawned = !this.isEnemy;
                            if (this.facing == 1) {
                                this.heldItem.launch(this.facing, this.posX - 3840, this.posY - 6400, this.posY);
                            } else {
                                this.heldItem.launch(this.facing, this.posX + 3840, this.posY - 6400, this.posY);
                            }
                            this.heldItem.layer = this.segment;
                            if (this.heldItem.type != 10 && this.heldItem.type != 11) {
                                this.heldItem = null;
                            }
                        }
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Knee and elbow combo: the target is held 20 px in front. comboStep goes 1, 3, 5,
                // then 7 after the fourth finished hit, which passes 5 and releases the target.
                case 32:
                case 35: {
                    if (this.facing == 0) {
                        this.grabbedActor.posX = this.posX + 5120;
                    } else {
                        this.grabbedActor.posX = this.posX - 5120;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.comboStep++;
                        this.grabbedActor.health--;
                        if (!this.isEnemy) {
                            this.score += 10;
                        }
                        if (this.comboStep <= 5) {
                            this.setState((byte) 12, 0);
                            this.comboStep++;
                        } else {
                            this.setState((byte) 1, 0);
                            this.comboStep = 0;
                            if (this.grabbedActor.heldItem != null) {
                                this.grabbedActor.dropHeldItem();
                            }
                            if (this.grabbedActor.facing == 1) {
                                this.grabbedActor.direction = 1;
                                this.grabbedActor.setState((byte) 16, 1);
                            } else {
                                this.grabbedActor.direction = -1;
                                this.grabbedActor.setState((byte) 16, -1);
                            }
                        }
                    }
                    break;
                }
                // Weapon swings: the type 4 item reaches 40 px and the type 6 item 60 px, with
                // damage from the item.
                case 33: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.target = this.findNearby(40, false);
                        if (this.target != null) {
                            if (!this.isEnemy) {
                                this.score += 100;
                            }
                            this.target.health -= this.heldItem.damage;
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                                this.target.setState((byte) 16, -1);
                            } else {
                                this.target.direction = 1;
                                this.target.setState((byte) 16, 1);
                            }
                        }
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                case 34: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.target = this.findNearby(60, false);
                        if (this.target != null) {
                            if (!this.isEnemy) {
                                this.score += 100;
                            }
                            this.target.health -= this.heldItem.damage;
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                                this.target.setState((byte) 16, -1);
                            } else {
                                this.target.direction = 1;
                                this.target.setState((byte) 16, 1);
                            }
                        }
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Round punch: can hit on any update for three animation lengths while a target is
                // hittable.
                case 39: {
                    this.target = this.findTarget();
                    if (this.target != null) {
                        this.target.health -= this.damageTable[this.damageIndex];
                        if (this.posX > this.target.posX) {
                            this.target.direction = -1;
                        } else {
                            this.target.direction = 1;
                        }
                        this.target.setState((byte) 16, this.target.direction);
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount * 3) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Boss kick: from three frames before the end it can hit and launch the target
                // with -70400, while the boss slides 0.5 px per update forward.
                case 40: {
                    if (this.animator.position > this.animator.animation.frameTime * (this.animator.animation.frameCount - 3)) {
                        this.target = this.findNearby(this.kickReach, false);
                        if (this.target != null) {
                            this.target.health -= this.damageTable[this.damageIndex];
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                            } else {
                                this.target.direction = 1;
                            }
                            this.target.setState((byte) 16, this.target.direction);
                            this.target.velocityY = -70400;
                        }
                    }
                    if (this.facing == 1) {
                        this.posX -= 128;
                    } else {
                        this.posX += 128;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Low kick: hits within kickReach during the last two frames.
                case 41: {
                    if (this.animator.position > this.animator.animation.frameTime * (this.animator.animation.frameCount - 2)
                            && this.animator.position < this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.target = this.findNearby(this.kickReach, false);
                        if (this.target != null) {
                            this.target.health -= this.damageTable[this.damageIndex];
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                            } else {
                                this.target.direction = 1;
                            }
                            this.target.setState((byte) 16, this.target.direction);
                        }
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                    }
                    break;
                }
                // Shadow attack end: fade in back at returnPoint, and the hero takes 2 damage and
                // a knockback.
                case 42: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 21, 0);
                        this.posX = this.returnPoint.posX << 8;
                        this.posY = this.returnPoint.posY << 8;
                        if (Game.actors[0].facing == 1) {
                            Game.actors[0].direction = 1;
                        } else {
                            Game.actors[0].direction = -1;
                        }
                        Game.actors[0].health -= 2;
                        Game.actors[0].setState((byte) 16, Game.actors[0].direction);
                    }
                    break;
                }
                // Uppercut: the hero aims with findTarget on the last frame and an enemy with
                // findNearby at the end; 49 also sends the target farther.
                case 44:
                case 49: {
                    if (this.hitCounts[this.facing] != 0) {
                        this.punchPending = true;
                        this.kickPending = false;
                    }
                    if (this.hitCounts[this.facing + 1 & 1] != 0) {
                        this.punchPending = false;
                        this.kickPending = true;
                    }
                    if (!this.isEnemy && this.animator.position > this.animator.animation.frameTime * (this.animator.animation.frameCount - 1)) {
                        this.target = this.findTarget();
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                        if (this.isEnemy) {
                            this.target = this.findNearby(this.punchReach, false);
                        }
                        if (this.target != null) {
                            if (!this.isEnemy) {
                                this.score += 100;
                                this.target.health--;
                            } else {
                                this.target.health -= this.damageTable[this.damageIndex];
                            }
                            if (this.state == 49) {
                                if (this.posX > this.target.posX) {
                                    this.target.direction = -1;
                                    this.target.setState((byte) 16, -1);
                                    this.target.attackSpeed = 34496;
                                } else if (this.posX <= this.target.posX) {
                                    this.target.direction = 1;
                                    this.target.setState((byte) 16, 1);
                                    this.target.attackSpeed = 34496;
                                }
                            } else if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                                this.target.setState((byte) 16, -1);
                            } else if (this.posX <= this.target.posX) {
                                this.target.direction = 1;
                                this.target.setState((byte) 16, 1);
                            }
                        }
                    }
                    break;
                }
                // Punches deal damage at the end, then apply the flinch rule: flinches 1 and 2
                // cause a hit reaction (6), the third stuns (25), later ones only hurt until the
                // window clears. A hero punch that kills shows the uppercut.
                case 45:
                case 46: {
                    if (this.hitCounts[this.facing] != 0) {
                        this.punchPending = true;
                        this.kickPending = false;
                    }
                    if (this.hitCounts[this.facing + 1 & 1] != 0) {
                        this.punchPending = false;
                        this.kickPending = true;
                    }
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                        this.target = this.findNearby(this.punchReach, false);
                        if (this.target != null) {
                            this.target.flinchCount++;
                            if (this.target.flinchCount == 1) {
                                this.target.stateTime = 0L;
                            }
                            if (!this.isEnemy) {
                                this.score += 10;
                                this.target.health--;
                            } else {
                                this.target.health -= this.damageTable[this.damageIndex];
                            }
                            if (this.target.health <= 0) {
                                if (this.posX < this.target.posX) {
                                    this.target.direction = 1;
                                } else {
                                    this.target.direction = -1;
                                }
                                if (!this.isEnemy) {
                                    this.setState((byte) 44, 0);
                                }
                                this.target.setState((byte) 16, this.target.direction);
                            } else if (this.target.flinchCount <= 3) {
                                if (this.target.flinchCount == 3) {
                                    this.target.setState((byte) 25, 0);
                                } else {
                                    this.target.setState((byte) 6, 0);
                                }
                            }
                        }
                    }
                    break;
                }
                // Kick: hits behind (flip). Stunned or dying targets fly. canRetreat targets
                // alternate flinch and stun; the rest are stunned every time.
                case 47: {
                    if (this.animator.position > this.animator.animation.frameTime * this.animator.animation.frameCount) {
                        this.setState((byte) 1, 0);
                        this.target = this.findNearby(this.kickReach, true);
                        if (this.target != null) {
                            this.target.flinchCount++;
                            if (!this.isEnemy) {
                                this.score += 10;
                            }
                            this.target.health--;
                            if (this.target.state == 25) {
                                if (this.posX < this.target.posX) {
                                    this.target.direction = 1;
                                } else {
                                    this.target.direction = -1;
                                }
                                this.target.setState((byte) 16, this.target.direction);
                            } else if (this.target.health <= 0) {
                                if (this.posX < this.target.posX) {
                                    this.target.direction = 1;
                                } else {
                                    this.target.direction = -1;
                                }
                                this.target.setState((byte) 16, this.target.direction);
                            } else {
                                if (this.posX < this.target.posX) {
                                    this.target.direction = 1;
                                } else {
                                    this.target.direction = -1;
                                }
                                if (!this.target.canRetreat) {
                                    this.target.setState((byte) 25, 0);
                                } else {
                                    this.target.comboStep++;
                                    if (this.target.comboStep == 1) {
                                        this.target.setState((byte) 6, 0);
                                    } else if (this.target.comboStep >= 2) {
                                        this.target.setState((byte) 25, 0);
                                        this.target.comboStep = 0;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Rotating kick: hits for 4 and pulls the target half the vertical gap toward the
                // kicker. After 900 ms it becomes a falling plain jump.
                case 48: {
                    this.target = this.findTarget();
                    if (this.target != null) {
                        this.score += 100;
                        this.target.health -= 4;
                        if (this.posX > this.target.posX) {
                            this.target.direction = -1;
                        } else {
                            this.target.direction = 1;
                        }
                        this.target.setState((byte) 16, this.target.direction);
                        this.target.posY = this.target.posY - (Math.abs(this.target.posY - this.posY) >> 1);
                    }
                    if (this.animator.position > 900) {
                        this.state = 3;
                        this.animator.setAnimation("jump", 1000);
                        this.velocityY = 4224;
                    }
                    break;
                }
                // Elevator ride: descend to groundY. The cutscene flag is off between y 289 and
                // 434 px, prop animation 1 goes to state 5 within 20 px of the floor, and the
                // overlays clear on landing.
                case 100: {
                    if ((this.posY >> 8) > 289 && (this.posY >> 8) < 434) {
                        Game.inCutscene = false;
                    } else {
                        Game.inCutscene = true;
                    }
                    this.posY += this.velocityY * deltaMs >> 10;
                    if (this.posY > this.groundY - 5120) {
                        Game.animations[1].setState((byte) 5);
                    }
                    if (this.posY > this.groundY && this.velocityY > 0) {
                        this.posY = this.groundY;
                        this.setState((byte) 1, 0);
                        Game.inCutscene = false;
                        Game.overlayImage = null;
                        Game.shadowImage = null;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Keeps fighters 15 px inside the layer's left and right edges and 4 px above its
            // bottom, except while falling (4) or walking off (23).
            if (this.state != 4 && this.state != 23) {
                if (this.posX < 3840) {
                    this.posX = 3840;
                }
                if (this.posX + 3840 > Game.toLogicalWidth(this.level.stage.layerWidth) << 8) {
                    this.posX = (Game.toLogicalWidth(this.level.stage.layerWidth) << 8) - 3840;
                }
                if (this.posY > Game.toLogicalWidth(this.level.stage.layerHeight) - 4 << 8) {
                    this.posY = Game.toLogicalWidth(this.level.stage.layerHeight) - 4 << 8;
                }
            }
            // One frame per 15 px: 40 px above the ladder's bottom gives |-40 / 15| = 2. The
            // animation clock is not advanced while climbing.
            if (this.state == 5) {
                // while climbing the frame follows the height on the ladder
                int frame = Math.abs(((this.posY >> 8) - this.level.rightLines[this.segment].ys[0]) / 15 % this.animator.animation.frameCount);
                this.animator.frameNumber = frame;
                return;
            }
            // The animation clock advances by frame time; the end checks above compare position
            // with frameTime * frameCount.
            this.animator.advance(deltaMs);
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps the fighter on its segment's track lines and moves it between segments. Airborne
     * fighters are fitted by groundY instead of posY. Ladders (type 2) hold the fighter centered.
     * Depth areas (types 0, 3, 4, 5) keep y between the left line above and the right line below.
     * Platforms (1, 6, 7) use the left line as floor. In kinds, -1 is a wall, -100 a drop, other
     * negatives special, and 0 or more a segment.
     */
    private void followSlope() {
        try {
            int px;
            int py;
            if (!this.isAirborne()) {
                px = this.posX >> 8;
                py = this.posY >> 8;
            } else {
                px = this.posX >> 8;
                py = this.groundY >> 8;
            }
            PointTrack leftTrack = this.level.leftLines[this.segment];
            PointTrack rightTrack = this.level.rightLines[this.segment];
            if (this.level.types[this.segment] == 2) {
                if (!this.isAirborne()) {
                    if (this.state != 5) {
                        this.setState((byte) 5, 0);
                    }
                    // Ladder: x is the middle of the top line's two x values. Going above the top
                    // or below the bottom leaves through that line's link, and the method recurses
                    // on the new segment.
                    this.posX = leftTrack.xs[0] + leftTrack.xs[1] << 7;
                    if (py < leftTrack.ys[0]) {
                        this.segment = leftTrack.kinds[0];
                        this.followSlope();
                        this.setState((byte) 1, 0);
                    }
                    if (py > rightTrack.ys[0]) {
                        this.segment = rightTrack.kinds[0];
                        this.followSlope();
                        this.setState((byte) 1, 0);
                        return;
                    }
                }
                return;
            }
            if (this.level.types[this.segment] != 1
                    && this.level.types[this.segment] != 6
                    && this.level.types[this.segment] != 7) {
                if (this.level.types[this.segment] != 0 && this.level.types[this.segment] != 3
                        && this.level.types[this.segment] != 4 && this.level.types[this.segment] != 5) {
                    return;
                }
                int li = 0;
                int ri = 0;
                // Finds the track piece under px: the first i with px <= xs[i], minus one.
                for (int i = 1; i < leftTrack.count; i++) {
                    li = i - 1;
                    if (px <= leftTrack.xs[i]) {
                        break;
                    }
                }
                for (int i = 1; i < rightTrack.count; i++) {
                    ri = i - 1;
                    if (px <= rightTrack.xs[i]) {
                        break;
                    }
                }
                // The allowed depth band uses the stricter end of each line piece: the lower point
                // of the top line and the higher point of the bottom line.
                int topY = Math.max(leftTrack.ys[li], leftTrack.ys[li + 1]);
                int bottomY = Math.min(rightTrack.ys[ri], rightTrack.ys[ri + 1]);
                // Left of the bottom line's start: a wall, a drop, or a link to a neighboring
                // depth area.
                if (px < rightTrack.xs[ri]) {
                    byte link;
                    if ((link = rightTrack.kinds[ri]) == -1) {
                        px = rightTrack.xs[ri];
                        this.posX = px << 8;
                        ri++;
                    } else if (link == -100) {
                        this.setState((byte) 4, -1);
                        this.groundY = this.posY + 16896;
                    } else {
                        byte linkType;
                        // A flat link (length 0) to another depth area: with no offset, simply
                        // switch. With an offset, a grounded fighter drops and an airborne one
                        // switches once within the offset.
                        if (rightTrack.lengths[ri] == 0 && ((linkType = this.level.types[link]) == 0 || linkType == 3 || linkType == 4 || linkType == 5)) {
                            if (rightTrack.offsets[ri] == 0) {
                                this.segment = link;
                                this.followSlope();
                                return;
                            }
                            if (!this.isAirborne()) {
                                this.setState((byte) 4, -1);
                                this.groundY = this.posY + 16896;
                            } else if (px <= rightTrack.xs[ri] + rightTrack.offsets[ri]) {
                                this.segment = link;
                                this.followSlope();
                                return;
                            }
                        }
                    }
                }
                // The same rules at the right end of the top line.
                if (px > leftTrack.xs[li + 1]) {
                    byte link;
                    if ((link = leftTrack.kinds[li]) == -1) {
                        px = leftTrack.xs[li + 1];
                        this.posX = px << 8;
                        li--;
                    } else if (link == -100) {
                        this.setState((byte) 4, 1);
                        this.groundY = this.posY + 16896;
                    } else {
                        byte linkType;
                        if (leftTrack.lengths[li] == 0 && ((linkType = this.level.types[link]) == 0 || linkType == 3 || linkType == 4 || linkType == 5)) {
                            if (leftTrack.offsets[li] == 0) {
                                this.segment = link;
                                this.followSlope();
                                return;
                            }
                            if (!this.isAirborne()) {
                                this.setState((byte) 4, 1);
                                this.groundY = this.posY + 16896;
                            } else if (px >= leftTrack.xs[li] + leftTrack.offsets[li]) {
                                this.segment = link;
                                this.followSlope();
                                return;
                            }
                        }
                    }
                }
                if (py < topY) {
                    if (leftTrack.xs[li] != leftTrack.xs[li + 1]) {
                        byte link;
                        if ((link = leftTrack.kinds[li]) != -1 && link != -100) {
                            // -10: the elevator starts once no enemies remain, riding down in
                            // state 100 to y 617 px on segment 1. Until then the line holds the
                            // fighter.
                            if (link == -10) {
                                if (!this.isAirborne()) {
                                    if (Game.actorCount == 0) {
                                        this.setState((byte) 100, 617);
                                        Game.animations[0].setState((byte) 4);
                                        this.segment = 1;
                                        this.posX = leftTrack.xs[li] + leftTrack.xs[li + 1] << 7;
                                        return;
                                    }
                                    this.posY = leftTrack.ys[li] << 8;
                                    return;
                                }
                                return;
                            }
                            // Code -25 ends the level. The pendingLevel == -1 check makes sure
                            // requestTransition runs only once even if this is reached later.
                            if (link == -25) {
                                this.posY = leftTrack.ys[li] << 8;
                                if (Game.pendingLevel == -1) {
                                    this.blinkOn = false;
                                    Game.pendingLevel = (byte) (Game.stageId + 1);
                                    Game.requestTransition();
                                    return;
                                }
                                return;
                            }
                            byte linkType;
                            // Ladders linked from the top line, except for kinds 66, 32, 64 and
                            // 65.
                            if ((linkType = this.level.types[link]) == 2 && this.kind != 66 && this.kind != 32 && this.kind != 64 && this.kind != 65) {
                                this.segment = link;
                                this.followSlope();
                                this.setState((byte) 5, 0);
                                return;
                            }
                            // Linked to a non-depth segment: clamp to the line at this x and
                            // stand.
                            if (linkType != 0 && linkType != 3 && linkType != 4 && linkType != 5) {
                                // Height of the line at px by linear interpolation: ys from 100 to
                                // 120 over xs 0 to 40 gives 105 at px 10.
                                int edgeY = leftTrack.ys[li]
                                        + (px - leftTrack.xs[li]) * (leftTrack.ys[li + 1] - leftTrack.ys[li]) / (leftTrack.xs[li + 1] - leftTrack.xs[li]);
                                if (this.posY < edgeY << 8) {
                                    this.posY = edgeY << 8;
                                    this.setState((byte) 1, 0);
                                    return;
                                }
                                return;
                            }
                            int edgeY = leftTrack.ys[li]
                                    + (px - leftTrack.xs[li]) * (leftTrack.ys[li + 1] - leftTrack.ys[li]) / (leftTrack.xs[li + 1] - leftTrack.xs[li]);
                            if (this.posY < edgeY << 8) {
                                // Crossing to a lower area (length above 0): grounded fighters
                                // fall by the length onto the link, and airborne ones switch and
                                // lower groundY. A higher area (length below 0) blocks grounded
                                // fighters at the line.
                                if (leftTrack.lengths[li] > 0) {
                                    if (this.isAirborne()) {
                                        this.segment = link;
                                        this.groundY += leftTrack.lengths[li] << 8;
                                        return;
                                    }
                                    if (this.facing == 1) {
                                        this.setState((byte) 4, -1);
                                    } else {
                                        this.setState((byte) 4, 1);
                                    }
                                    this.groundY = this.posY + (leftTrack.lengths[li] << 8);
                                    this.nextSegment = link;
                                    return;
                                }
                                if (leftTrack.lengths[li] < 0) {
                                    if (this.isAirborne()) {
                                        this.segment = link;
                                        this.groundY += leftTrack.lengths[li] << 8;
                                        return;
                                    }
                                    int clampY = leftTrack.ys[li] + (px - leftTrack.xs[li]) * (leftTrack.ys[li + 1] - leftTrack.ys[li])
                                            / (leftTrack.xs[li + 1] - leftTrack.xs[li]);
                                    if (this.isAirborne()) {
                                        this.velocityY = 0;
                                        this.moveDir = 0;
                                    }
                                    this.posY = clampY << 8;
                                    return;
                                }
                                this.segment = link;
                                return;
                            }
                            return;
                        }
                        // Top line with a wall or drop: grounded fighters are held below it,
                        // except that the hero falls at a -100 edge. Airborne fighters lose their
                        // drift, or fall at -100.
                        int edgeY = leftTrack.ys[li]
                                + (px - leftTrack.xs[li]) * (leftTrack.ys[li + 1] - leftTrack.ys[li]) / (leftTrack.xs[li + 1] - leftTrack.xs[li]);
                        if (!this.isAirborne()) {
                            if (this.posY < edgeY << 8) {
                                if (link == -100 && !this.isEnemy) {
                                    if (this.facing == 1) {
                                        this.setState((byte) 4, -1);
                                    } else {
                                        this.setState((byte) 4, 1);
                                    }
                                    this.groundY = this.posY + 16896;
                                    return;
                                }
                                this.posY = edgeY << 8;
                                return;
                            }
                            return;
                        }
                        if (this.groundY < edgeY << 8) {
                            if (link == -100) {
                                this.setState((byte) 4, -100);
                                this.groundY += 16896;
                                return;
                            }
                            this.moveDir = 0;
                            return;
                        }
                    }
                    return;
                }
                // Within the band: nothing to do.
                if (py <= bottomY) {
                    return;
                }
                // Below the bottom line: mirrors the top-line rules.
                if (rightTrack.xs[ri] != rightTrack.xs[ri + 1]) {
                    byte link;
                    if ((link = rightTrack.kinds[ri]) != -1 && link != -100) {
                        byte linkType;
                        if ((linkType = this.level.types[link]) == 2) {
                            this.segment = link;
                            this.followSlope();
                            this.setState((byte) 5, 0);
                            return;
                        }
                        if (linkType != 0 && linkType != 3 && linkType != 4 && linkType != 5) {
                            int edgeY = rightTrack.ys[ri]
                                    + (px - rightTrack.xs[ri]) * (rightTrack.ys[ri + 1] - rightTrack.ys[ri]) / (rightTrack.xs[ri + 1] - rightTrack.xs[ri]);
                            if (this.posY > edgeY << 8) {
                                this.posY = edgeY << 8;
                                this.setState((byte) 1, 0);
                            }
                            return;
                        }
                        int edgeY = rightTrack.ys[ri]
                                + (px - rightTrack.xs[ri]) * (rightTrack.ys[ri + 1] - rightTrack.ys[ri]) / (rightTrack.xs[ri + 1] - rightTrack.xs[ri]);
                        if (this.posY > edgeY << 8) {
                            if (rightTrack.lengths[ri] > 0) {
                                if (this.isAirborne()) {
                                    this.segment = link;
                                    this.groundY += rightTrack.lengths[ri] << 8;
                                    return;
                                }
                                if (this.facing == 1) {
                                    this.setState((byte) 4, -1);
                                } else {
                                    this.setState((byte) 4, 1);
                                }
                                this.groundY = this.posY + (rightTrack.lengths[ri] << 8);
                                this.nextSegment = link;
                                return;
                            }
                            if (rightTrack.lengths[ri] < 0) {
                                if (this.isAirborne() && this.posY < this.groundY + (rightTrack.lengths[ri] << 8)) {
                                    this.segment = link;
                                    this.groundY += rightTrack.lengths[ri] << 8;
                                    return;
                                }
                                int clampY = rightTrack.ys[ri]
                                        + (px - rightTrack.xs[ri]) * (rightTrack.ys[ri + 1] - rightTrack.ys[ri]) / (rightTrack.xs[ri + 1] - rightTrack.xs[ri]);
                                if (this.isAirborne()) {
                                    this.velocityY = 0;
                                    this.moveDir = 0;
                                }
                                this.posY = clampY << 8;
                                return;
                            }
                            this.segment = link;
                            return;
                        }
                        return;
                    }
                    int edgeY = rightTrack.ys[ri] + (px - rightTrack.xs[ri]) * (rightTrack.ys[ri + 1] - rightTrack.ys[ri]) / (rightTrack.xs[ri + 1] - rightTrack.xs[ri]);
                    if (!this.isAirborne()) {
                        if (this.posY > edgeY << 8) {
                            if (link == -100 && !this.isEnemy) {
                                if (this.facing == 1) {
                                    this.setState((byte) 4, -1);
                                } else {
                                    this.setState((byte) 4, 1);
                                }
                                this.groundY = this.posY + 16896;
                                return;
                            }
                            this.posY = edgeY << 8;
                            return;
                        }
                        return;
                    }
                    if (this.groundY > edgeY << 8) {
                        if (link == -100) {
                            this.setState((byte) 4, -100);
                            this.groundY += 16896;
                            return;
                        }
                        this.moveDir = 0;
                        return;
                    }
                }
                return;
            }
            // Platforms (types 1, 6, 7): the left line is the floor, and the right line's links
            // decide what happens below it.
            int li = 0;
            int ri = 0;
            // Stage 4, segment 1: rising above y 580 px outside x 879 to 924 px hurts, 2 to
            // enemies and 8 to the hero, and knocks the fighter down with motion stopped.
            if (Game.stageId == 4 && this.segment == 1 && this.isAirborne()
                    && (this.posY >> 8) < 580 && this.velocityY < 0
                    && ((this.posX >> 8) > 924 || (this.posX >> 8) < 879)) {
                if (this.isEnemy) {
                    this.health -= 2;
                } else {
                    this.health -= 8;
                }
                this.setState((byte) 16, this.facing);
                this.velocityY = 0;
                this.moveDir = 0;
            }
            // Stage 6 moving platforms: standing on a platform slot that is not the current
            // frame's makes the fighter fall to the linked segment, or 132 px when there is no
            // link.
            if (Game.stageId == 6
                    && (Game.platformFrameA != this.segment && this.segment >= Game.platformFirstSlot && this.segment <= Game.platformLastSlot
                    || Game.platformFrameB != this.segment && this.segment >= Game.platformSmallFirst && this.segment <= Game.platformSmallLast)
                    && !this.isAirborne()) {
                if (this.facing == 1) {
                    this.setState((byte) 4, -1);
                } else {
                    this.setState((byte) 4, 1);
                }
                this.nextSegment = this.level.rightLines[this.segment].kinds[0];
                if (this.nextSegment == -1) {
                    this.groundY = this.posY + 33792;
                    return;
                }
                this.groundY = this.posY + (this.level.rightLines[this.segment].lengths[0] << 8);
                return;
            }
            // Left of the floor: a drop (a walking enemy just stops at the edge), a wall, or a
            // link to another platform.
            if (px < leftTrack.xs[0]) {
                byte link = leftTrack.kinds[0];
                if (link == -100) {
                    if (!this.isAirborne()) {
                        if (this.isEnemy && this.state == 2) {
                            this.posX = leftTrack.xs[0] << 8;
                            if (!this.isAirborne()) {
                                this.posY = leftTrack.ys[0] << 8;
                                return;
                            }
                            return;
                        }
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.groundY = this.posY + 16896;
                        return;
                    }
                    return;
                }
                if (link == -1) {
                    this.posX = leftTrack.xs[0] << 8;
                    if (!this.isAirborne()) {
                        this.posY = leftTrack.ys[0] << 8;
                        return;
                    }
                    return;
                }
                byte linkType;
                if ((linkType = this.level.types[link]) != 1 && linkType != 6 && linkType != 7) {
                    return;
                }
                // Flush link with no offset or height: switch and fit again.
                if (leftTrack.offsets[0] == 0 && leftTrack.lengths[0] == 0) {
                    this.segment = link;
                    this.followSlope();
                    return;
                }
                // Grounded at a gap: with a height step and no offset, fall onto the link; with an
                // offset, fall 66 px; type 6 floors drop as well; otherwise stop at the edge.
                if (!this.isAirborne()) {
                    if (leftTrack.lengths[0] > 0 && leftTrack.offsets[0] == 0) {
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.nextSegment = link;
                        this.groundY = this.posY + (leftTrack.lengths[0] << 8);
                        return;
                    }
                    if (leftTrack.offsets[0] != 0) {
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.groundY = this.posY + 16896;
                        return;
                    }
                    if (this.level.types[this.segment] == 6) {
                        this.setState((byte) 4, -1);
                        this.groundY = this.posY + 16896;
                        return;
                    }
                    this.posX = leftTrack.xs[0] << 8;
                    this.posY = leftTrack.ys[0] << 8;
                    return;
                }
                // Airborne: move onto the link only within the offset and above its lip; otherwise
                // stop drifting.
                if (px <= leftTrack.xs[0] + leftTrack.offsets[0]) {
                    if (this.posY >> 8 <= leftTrack.ys[0] + leftTrack.lengths[0]) {
                        this.segment = link;
                        this.groundY += leftTrack.lengths[0] << 8;
                        return;
                    }
                    this.moveDir = 0;
                }
                return;
            }
            // The right end is tested at xs[count - 2] with the same rules as the left end.
            int last = leftTrack.count - 2;
            if (px > leftTrack.xs[last]) {
                byte link;
                if ((link = leftTrack.kinds[last]) == -100) {
                    if (this.isEnemy && this.state == 2) {
                        this.posX = leftTrack.xs[last] << 8;
                        if (!this.isAirborne()) {
                            this.posY = leftTrack.ys[last] << 8;
                            return;
                        }
                        return;
                    }
                    if (this.facing == 1) {
                        this.setState((byte) 4, -1);
                    } else {
                        this.setState((byte) 4, 1);
                    }
                    this.groundY = this.posY + 16896;
                    return;
                }
                if (link == -1) {
                    this.posX = leftTrack.xs[last] << 8;
                    if (!this.isAirborne()) {
                        this.posY = leftTrack.ys[last] << 8;
                        return;
                    }
                    return;
                }
                byte linkType;
                if ((linkType = this.level.types[link]) != 1 && linkType != 6 && linkType != 7) {
                    return;
                }
                if (leftTrack.offsets[last] == 0 && leftTrack.lengths[last] == 0) {
                    this.segment = link;
                    this.followSlope();
                    return;
                }
                if (!this.isAirborne()) {
                    if (leftTrack.lengths[last] > 0 && leftTrack.offsets[last] == 0) {
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.nextSegment = link;
                        this.groundY = this.posY + (leftTrack.lengths[last] << 8);
                        return;
                    }
                    if (leftTrack.offsets[last] != 0) {
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.groundY = this.posY + 16896;
                        return;
                    }
                    this.posX = leftTrack.xs[last] << 8;
                    this.posY = leftTrack.ys[last] << 8;
                    return;
                }
                if (px >= leftTrack.xs[last] + leftTrack.offsets[last]) {
                    if (this.posY >> 8 <= leftTrack.ys[last] + leftTrack.lengths[last]) {
                        this.segment = link;
                        this.groundY += leftTrack.lengths[last] << 8;
                        return;
                    }
                    this.moveDir = 0;
                }
                return;
            }
            // Piece under px, strict this time: the first i with px < xs[i], minus one. floorY is
            // the height at that piece's start.
            for (int i = 1; i < leftTrack.count; i++) {
                li = i - 1;
                if (px < leftTrack.xs[i]) {
                    break;
                }
            }
            for (int i = 1; i < rightTrack.count; i++) {
                ri = i - 1;
                if (px < rightTrack.xs[i]) {
                    break;
                }
            }
            short floorY = leftTrack.ys[li];
            // A drop in the lower line makes grounded fighters fall 66 px.
            if (rightTrack.kinds[ri] == -100 && !this.isAirborne()) {
                if (this.facing == 1) {
                    this.setState((byte) 4, -1);
                } else {
                    this.setState((byte) 4, 1);
                }
                this.groundY = this.posY + 16896;
            }
            // Level 4 trap floors: -11 hurts while Game.crusherClosed is set and -12 hurts while it
            // is clear. Each hit does 8 damage and knocks the fighter back. The state != 16 test
            // keeps the hit from repeating every frame while already knocked back.
            if (Game.stageId == 4) {
                byte hazard;
                if ((hazard = leftTrack.kinds[li]) == -11 && Game.crusherClosed && this.state != 16) {
                    this.health -= 8;
                    if (this.facing == 1) {
                        this.setState((byte) 16, 1);
                    } else {
                        this.setState((byte) 16, -1);
                    }
                }
                if (hazard == -12 && !Game.crusherClosed && this.state != 16) {
                    this.health -= 8;
                    if (this.facing == 1) {
                        this.setState((byte) 16, 1);
                    } else {
                        this.setState((byte) 16, -1);
                    }
                }
            }
            // At or below the floor: below it, the right line's link decides. A wall snaps the
            // fighter up, a ladder starts climbing (not for kind 65), and a platform makes it fall
            // to 1 px above that platform's first point.
            if (py >= floorY && (!this.isAirborne() || this.posY >> 8 >= floorY)) {
                if (py > floorY) {
                    byte link;
                    if ((link = rightTrack.kinds[ri]) == -1) {
                        this.posY = floorY << 8;
                        return;
                    }
                    if (link >= 0) {
                        byte linkType;
                        if ((linkType = this.level.types[link]) == 2 && this.kind != 65) {
                            this.segment = link;
                            this.followSlope();
                            this.setState((byte) 5, 0);
                            return;
                        }
                        if (linkType != 1 && linkType != 6 && linkType != 7) {
                            return;
                        }
                        if (this.facing == 1) {
                            this.setState((byte) 4, -1);
                        } else {
                            this.setState((byte) 4, 1);
                        }
                        this.groundY = this.level.leftLines[link].ys[0] - 1 << 8;
                        this.nextSegment = link;
                        return;
                    }
                }
                return;
            }
            byte link = leftTrack.kinds[li];
            // On the ground above the floor line: special codes, ladders, or else snap down.
            if (!this.isAirborne()) {
                // Codes -20 to -26 are zone exits. Each moves the hero to a fixed spot, advances
                // waveIndex, reloads the zone and switches props. Codes -20, -22 and -24 wait for
                // actorCount 0 and otherwise act as floor.
                if (link != -1 && link != -12 && link != -11) {
                    if (link == -20) {
                        if (Game.actorCount == 0) {
                            this.posX = 315392;
                            this.posY = 141312;
                            this.level.waveIndex++;
                            this.zone = this.level.waveIndex;
                            this.lastZone = this.level.waveIndex;
                            Game.updateCamera();
                            Game.animations[4].rewind();
                            Game.animations[4].setState((byte) 3);
                            Game.animations[3].seekEnd();
                            Game.animations[3].setState((byte) 4);
                            Game.markerTimer = 0;
                            this.segment = 2;
                            return;
                        }
                        this.posY = floorY << 8;
                        return;
                    }
                    if (link == -21) {
                        this.posX = 79616;
                        this.posY = 32000;
                        this.level.waveIndex++;
                        this.zone = this.level.waveIndex;
                        this.lastZone = this.level.waveIndex;
                        Game.updateCamera();
                        Game.animations[5].setState((byte) 4);
                        this.segment = 5;
                        return;
                    }
                    if (link == -22) {
                        if (Game.actorCount == 0) {
                            this.posX = 143616;
                            this.posY = 40704;
                            this.level.waveIndex++;
                            this.zone = this.level.waveIndex;
                            this.lastZone = this.level.waveIndex;
                            Game.updateCamera();
                            Game.animations[6].setState((byte) 4);
                            this.segment = 6;
                            return;
                        }
                        this.posY = floorY << 8;
                        return;
                    }
                    if (link == -23) {
                        this.posX = 216064;
                        this.posY = 32000;
                        this.level.waveIndex++;
                        this.zone = this.level.waveIndex;
                        this.lastZone = this.level.waveIndex;
                        Game.updateCamera();
                        Game.animations[7].setState((byte) 4);
                        this.segment = 19;
                        return;
                    }
                    if (link == -24) {
                        if (Game.actorCount == 0) {
                            this.posX = 277760;
                            this.posY = 39168;
                            this.level.waveIndex++;
                            this.zone = this.level.waveIndex;
                            this.lastZone = this.level.waveIndex;
                            Game.updateCamera();
                            Game.animations[8].setState((byte) 4);
                            this.segment = 20;
                            return;
                        }
                        this.posY = floorY << 8;
                        return;
                    }
                    if (link == -26) {
                        if (Game.pendingLevel == -1) {
                            this.blinkOn = false;
                            Game.pendingLevel = (byte) (Game.stageId + 1);
                            Game.requestTransition();
                            return;
                        }
                        return;
                    }
                    if (this.level.types[link] == 2) {
                        this.segment = link;
                        this.followSlope();
                        this.setState((byte) 5, 0);
                        return;
                    }
                    this.posY = floorY << 8;
                    return;
                }
                // Wall-side links (-1, -11, -12): a gap of more than 10 px down to the floor
                // becomes a short fall on the same segment; smaller gaps snap down.
                if (floorY - py > 10) {
                    this.setState((byte) 4, 1);
                    this.groundY = floorY << 8;
                    this.nextSegment = this.segment;
                    return;
                }
                this.posY = floorY << 8;
                return;
            }
            // Airborne over a platform link: land there if above its height and, on stage 6, if
            // that platform is the current frame's.
            byte linkType;
            if (link >= 0 && ((linkType = this.level.types[link]) == 1 || linkType == 6 || linkType == 7)) {
                int landY = floorY + leftTrack.lengths[li] << 8;
                if (this.posY <= landY
                        && (Game.stageId != 6
                        || (Game.platformFrameA == link || link < Game.platformFirstSlot || link > Game.platformLastSlot)
                        && (Game.platformFrameB == link || link < Game.platformSmallFirst || link > Game.platformSmallLast))) {
                    this.segment = link;
                    this.groundY = landY;
                }
                return;
            }
            return;
        } catch (Exception ex) {
            // Errors are printed and the fit is abandoned for this step.
            ex.printStackTrace();
        }
    }

    /**
     * Switches state and starts its animation and physics. The call does nothing when already in
     * targetState, and a dead fighter (8) only accepts 1 or 4. direction is a sign for most
     * states, but the elevator state 100 reads it as a height in pixels.
     */
    public final void setState(byte targetState, int direction) {
        try {
            if (this.state != targetState && (this.state != 8 || targetState == 1 || targetState == 4)) {
                // Anti-air decisions last one state.
                this.guarded = false;
                // Every state above 26, the attack states and 100, counts toward the combo.
                if (targetState > 26) {
                    this.advanceCombo();
                }
                switch (targetState) {
                    case 1: {
                        this.direction = 0;
                        this.animator.setAnimation("stand", 0);
                        break;
                    }
                    case 2:
                    case 23: {
                        this.animator.setAnimation("move", 0);
                        break;
                    }
                    case 3:
                    case 37: {
                        // Jump from the current feet line: landing returns to this groundY.
                        this.groundY = this.posY;
                        if (!this.heavyJump) {
                            this.velocityY = this.jumpVelocity;
                        } else {
                            this.velocityY = -51040;
                        }
                        if (direction > 0) {
                            this.facing = 0;
                            this.moveDir = 1;
                        } else if (direction < 0) {
                            this.facing = 1;
                            this.moveDir = -1;
                        } else {
                            this.moveDir = 0;
                        }
                        this.animator.setAnimation("jump", 0);
                        break;
                    }
                    // Fall: from the ground, a small hop (jumpVelocity >> 3, -7128 by default)
                    // with a slow 4224 drift; direction -100 keeps the current vertical speed.
                    // From the air the speed is kept, with jumpSpeedX drift.
                    case 4: {
                        if (!this.isAirborne()) {
                            this.airSpeed = 4224;
                            if (direction != -100) {
                                this.velocityY = this.jumpVelocity >> 3;
                            }
                            if (direction == 1) {
                                this.facing = 0;
                                this.moveDir = 1;
                            } else if (direction == -1) {
                                this.facing = 1;
                                this.moveDir = -1;
                            } else if (direction == 0) {
                                this.moveDir = 0;
                            }
                            this.animator.setAnimation("jump", 1000);
                        } else {
                            this.airSpeed = this.jumpSpeedX;
                        }
                        break;
                    }
                    case 5: {
                        this.animator.setAnimation("climb", 0);
                        break;
                    }
                    // Hit reaction: a climbing fighter is knocked off instead, and an airborne one
                    // is knocked back but keeps its jump's ground line.
                    case 6: {
                        if (this.state == 5) {
                            this.setState((byte) 16, this.posX - Game.player.posX);
                            return;
                        }
                        if (this.state == 3 || this.state == 43) {
                            int savedGround = this.groundY;
                            this.setState((byte) 16, direction);
                            this.groundY = savedGround;
                        } else {
                            this.animator.setAnimation("hit", 0);
                        }
                        break;
                    }
                    case 7: {
                        this.rotating = false;
                        this.animator.setAnimation("stand_up", 0);
                        break;
                    }
                    case 8: {
                        this.animator.setAnimation("dead", 0);
                        break;
                    }
                    case 9: {
                        this.animator.setAnimation("stay_down", 0);
                        break;
                    }
                    case 10: {
                        this.animator.setAnimation("run", 0);
                        break;
                    }
                    case 11: {
                        this.animator.setAnimation("pick_up", 0);
                        break;
                    }
                    case 12: {
                        this.animator.setAnimation("kolanko", 0);
                        break;
                    }
                    case 13: {
                        this.animator.setAnimation("kolanko_grab", 0);
                        break;
                    }
                    // Thrown: a strong rise (-90112) and twice jumpSpeedX. Off a ladder it lands 3
                    // px below the ladder's bottom on the linked segment. Unlike 16, a negative
                    // direction moves it toward +x.
                    case 14: {
                        this.flinchCount = 0;
                        this.groundY = this.posY;
                        this.velocityY = -90112;
                        this.attackSpeed = this.jumpSpeedX << 1;
                        if (this.level.types[this.segment] == 2) {
                            this.groundY = this.level.rightLines[this.segment].ys[0] + 3 << 8;
                            this.segment = this.level.rightLines[this.segment].kinds[0];
                        }
                        if (direction < 0) {
                            this.facing = 0;
                            this.moveDir = 1;
                        } else if (direction > 0) {
                            this.facing = 1;
                            this.moveDir = -1;
                        }
                        this.animator.setAnimation("enemy_fly", 0);
                        break;
                    }
                    case 15: {
                        this.animator.setAnimation("enemy_throw", 0);
                        break;
                    }
                    // Knockback: rise -45056; a fighter already in the air keeps its earlier
                    // ground line.
                    case 16: {
                        this.flinchCount = 0;
                        if (this.state != 3 && this.state != 43 && this.state != 48) {
                            this.groundY = this.posY;
                        }
                        this.velocityY = -45056;
                        this.attackSpeed = this.jumpSpeedX;
                        if (this.level.types[this.segment] == 2 && this.isEnemy) {
                            this.groundY = this.level.rightLines[this.segment].ys[0] + 3 << 8;
                            this.segment = this.level.rightLines[this.segment].kinds[0];
                        }
                        if (direction > 0) {
                            this.facing = 0;
                            this.moveDir = 1;
                        } else if (direction < 0) {
                            this.facing = 1;
                            this.moveDir = -1;
                        }
                        this.animator.setAnimation("power_fly", 0);
                        break;
                    }
                    case 17: {
                        this.animator.setAnimation("leze", 0);
                        break;
                    }
                    case 18: {
                        this.animator.setAnimation("boss_grab", 0);
                        break;
                    }
                    case 19: {
                        this.animator.setAnimation("boss_hit", 0);
                        break;
                    }
                    case 20: {
                        this.animator.setAnimation("disappeart", 0);
                        break;
                    }
                    case 21: {
                        this.animator.setAnimation("fade_in", 0);
                        break;
                    }
                    case 22: {
                        this.animator.setAnimation("fade_out", 0);
                        break;
                    }
                    case 24: {
                        this.animator.setAnimation("boss_jump", 0);
                        break;
                    }
                    // Stun: the same ladder and airborne handling as the hit reaction 6.
                    case 25: {
                        if (this.state == 5) {
                            this.setState((byte) 16, direction);
                            return;
                        }
                        if (this.state == 3 || this.state == 43) {
                            int savedGround = this.groundY;
                            this.setState((byte) 16, direction);
                            this.groundY = savedGround;
                        } else {
                            this.animator.setAnimation("stunt", 0);
                        }
                        break;
                    }
                    case 26: {
                        this.animator.setAnimation("rotate", 0);
                        break;
                    }
                    // Airborne round punch: groundY becomes the takeoff line and the rise is
                    // -51040.
                    case 27: {
                        this.groundY = this.posY;
                        this.velocityY = -51040;
                        if (direction == 1) {
                            this.facing = 0;
                            this.moveDir = 1;
                        } else if (direction == -1) {
                            this.facing = 1;
                            this.moveDir = -1;
                        }
                        this.animator.setAnimation("round_punch", 0);
                        break;
                    }
                    // Knee kick: a short hop (-35200) in the direction's sign.
                    case 28: {
                        this.groundY = this.posY;
                        this.velocityY = -35200;
                        if (direction > 0) {
                            this.facing = 0;
                            this.moveDir = 1;
                        } else if (direction < 0) {
                            this.facing = 1;
                            this.moveDir = -1;
                        } else {
                            this.moveDir = 0;
                        }
                        this.animator.setAnimation("knee_kick", 0);
                        break;
                    }
                    case 29: {
                        this.animator.setAnimation("kick_front", 0);
                        break;
                    }
                    case 30: {
                        this.animator.setAnimation("charge", 0);
                        break;
                    }
                    // Reads heldItem.type, so a held item must be present.
                    case 31: {
                        if (this.heldItem.type == 4) {
                            this.animator.setAnimation("pala_hit", 0);
                        } else {
                            this.animator.setAnimation("item_throw", 0);
                        }
                        break;
                    }
                    case 32: {
                        this.animator.setAnimation("kolanko_hit", 0);
                        break;
                    }
                    case 33: {
                        this.animator.setAnimation("pala_hit", 0);
                        break;
                    }
                    case 34: {
                        this.animator.setAnimation("mace_hit", 0);
                        break;
                    }
                    case 35: {
                        this.animator.setAnimation("elbow_punch", 0);
                        break;
                    }
                    case 36: {
                        this.animator.setAnimation("wykop", 0);
                        break;
                    }
                    case 38: {
                        this.animator.setAnimation("round_kick", 0);
                        break;
                    }
                    case 39: {
                        this.animator.setAnimation("round_punch", 0);
                        break;
                    }
                    case 40: {
                        this.animator.setAnimation("boss_kick", 0);
                        break;
                    }
                    case 41: {
                        this.animator.setAnimation("low_kick", 0);
                        break;
                    }
                    case 42: {
                        this.animator.setAnimation("shadow_attack", 0);
                        break;
                    }
                    case 43: {
                        this.animator.setAnimation("jump_kick", 0);
                        break;
                    }
                    case 44:
                    case 49: {
                        this.animator.setAnimation("uppercate", 0);
                        this.punchPending = false;
                        break;
                    }
                    // A hero punch on a stunned target, or one below 2 health, plays the uppercut
                    // and deals 1 damage with an immediate knockback.
                    case 45: {
                        this.target = this.findNearby(this.punchReach, false);
                        if (this.target != null && !this.isEnemy && (this.target.state == 25 || this.target.health < 2)) {
                            this.target.health--;
                            this.animator.setAnimation("uppercate", 0);
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                            } else {
                                this.target.direction = 1;
                            }
                            this.target.setState((byte) 16, this.target.direction);
                        } else {
                            this.animator.setAnimation("punch_1", 0);
                            this.punchPending = false;
                        }
                        break;
                    }
                    // Same as 45, but only for a stunned target and without the extra damage.
                    case 46: {
                        this.target = this.findNearby(this.punchReach, false);
                        if (this.target != null && this.target.state == 25 && !this.isEnemy) {
                            this.animator.setAnimation("uppercate", 0);
                            if (this.posX > this.target.posX) {
                                this.target.direction = -1;
                            } else {
                                this.target.direction = 1;
                            }
                            this.target.setState((byte) 16, this.target.direction);
                        } else {
                            this.animator.setAnimation("punch_2", 0);
                            this.punchPending = false;
                        }
                        break;
                    }
                    case 47: {
                        this.animator.setAnimation("kick", 0);
                        break;
                    }
                    case 48: {
                        this.rotating = true;
                        this.animator.setAnimation("rotate_jump_kick", 0);
                        break;
                    }
                    // Elevator: loads the overlay images and lands at y = direction px; 617 from
                    // followSlope gives groundY 157952.
                    case 100: {
                        try {
                            Game.overlayImage = Image.createImage("/winda.png");
                            Game.shadowImage = Image.createImage("/platforma.png");
                            Game.inCutscene = true;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        this.groundY = direction << 8;
                        this.velocityY = 10240;
                        this.animator.setAnimation("stand", 0);
                        break;
                    }
                    default:
                        break;
                }
                // state is set last, so the cases above can read the previous state.
                this.state = targetState;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the fighter at its camera-relative screen position, mirrored through flag 2 when
     * facing disagrees with the animation's mirrored flag. It is hidden while blinkOn is false,
     * and flickers with a 200 ms period during invulnerability. Enemies draw with Game.enemyImage.
     */
    public final void draw(Graphics graphics) {
        try {
            if (this.state == 0) {
            } else {
                if (this.blinkOn) {
                    // Flicker: while invulnTimer runs, the fighter shows only when invulnTimer %
                    // 200 is over 100.
                    if ((this.invulnTimer == 0 || this.invulnTimer % 200 > 100) && this.animator != null) {
                        boolean flipped = this.animator.animation.mirrored;
                        // Transform 0 when facing matches the frames, and 2 (mirror) otherwise.
                        if (!flipped && this.facing == 0 || flipped && this.facing == 1) {
                            if (this.isEnemy) {
                                this.animator.paintWithImage(graphics,
                                        Game.toDeviceX((this.posX >> 8) - Game.cameraX),
                                        Game.toDeviceX((this.posY >> 8) - Game.cameraY), 0, Game.enemyImage);
                            } else {
                                this.animator.paint(graphics,
                                        Game.toDeviceX((this.posX >> 8) - Game.cameraX),
                                        Game.toDeviceX((this.posY >> 8) - Game.cameraY), 0);
                            }
                        } else if (this.isEnemy) {
                            this.animator.paintWithImage(graphics,
                                    Game.toDeviceX((this.posX >> 8) - Game.cameraX),
                                    Game.toDeviceX((this.posY >> 8) - Game.cameraY), 2, Game.enemyImage);
                        } else {
                            this.animator.paint(graphics,
                                    Game.toDeviceX((this.posX >> 8) - Game.cameraX),
                                    Game.toDeviceX((this.posY >> 8) - Game.cameraY), 2);
                        }
                        // Held item: not drawn during pick-up, climbing, being grabbed or the
                        // rotating kick.
                        if (this.heldItem != null
                                && this.drawOffsets != null
                                && this.state != 11
                                && this.state != 5
                                && this.state != 13
                                && this.state != 48) {
                            // Type 6 swing: frames 0 to 3 use offset pairs 1 to 4, and frames 2
                            // and 3 use the item's second frame.
                            if (this.heldItem.type == 6 && this.state == 34) {
                                if (this.facing == 0) {
                                    if (this.animator.frameNumber == 0) {
                                        this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[2], this.drawOffsets[3], 0, this.facing);
                                    } else if (this.animator.frameNumber == 1) {
                                        this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[4], this.drawOffsets[5], 0, this.facing);
                                    } else if (this.animator.frameNumber == 2) {
                                        this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[6], this.drawOffsets[7], 1, this.facing);
                                    } else if (this.animator.frameNumber == 3) {
                                        this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[8], this.drawOffsets[9], 1, this.facing);
                                    }
                                } else if (this.animator.frameNumber == 0) {
                                    this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[2], this.drawOffsets[3], 0, this.facing);
                                } else if (this.animator.frameNumber == 1) {
                                    this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[4], this.drawOffsets[5], 0, this.facing);
                                } else if (this.animator.frameNumber == 2) {
                                    this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[6], this.drawOffsets[7], 1, this.facing);
                                } else if (this.animator.frameNumber == 3) {
                                    this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[8], this.drawOffsets[9], 1, this.facing);
                                }
                            } else if (this.state == 31) {
                                if (this.heldItem.type != 4 && this.animator.frameNumber == 0) {
                                    this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[2], this.drawOffsets[3], 0, this.facing);
                                }
                            } else if (this.state != 33 && (!this.isEnemy || this.heldItem.type != 3 && this.heldItem.type != 1 && this.heldItem.type != 2)) {
                                this.heldItem.drawFrame(graphics, this.posX, this.posY, this.drawOffsets[0], this.drawOffsets[1], 0, this.facing);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True for the jump, jump attack, knockback, thrown, knee kick and rotating kick states (37,
     * 3, 43, 16, 14, 28, 48). Falls (4) and round punches (27) are not included.
     */
    public final boolean isAirborne() {
        if (this.state != 37 && this.state != 3 && this.state != 43 && this.state != 16
                && this.state != 14 && this.state != 28 && this.state != 48) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first opponent within reach pixels in front, or behind when flip is set. The
     * window reaches searchRange (5 px) below, and 5 px above or 20 px above for a climbing
     * target. Fighters that are down, fading, knocked back, or invulnerable are skipped. The hero
     * scans actors 1..actorCount, an enemy only the hero at index 0.
     */
    private Fighter findNearby(int reach, boolean flip) {
        // flip searches behind the fighter, as kicks do.
        int dir = this.facing;
        if (flip) {
            dir = this.facing + 1 & 1;
        }
        byte startIdx;
        byte endIdx;
        // The hero scans every enemy slot; an enemy scans only slot 0.
        if (!this.isEnemy) {
            startIdx = 1;
            endIdx = Game.actorCount;
        } else {
            startIdx = 0;
            endIdx = 0;
        }

        byte i = startIdx;
        while (i <= endIdx) {
            int localSearch = searchRange;
            if (Game.actors[i].state == 5) {
                localSearch = searchRange << 2;
            }
            // The front window includes the fighter's own x; the back window excludes it.
            if (dir == 0) {
                if (Game.actors[i].posX >> 8 <= (this.posX >> 8) + reach
                        && Game.actors[i].posX >> 8 >= this.posX >> 8
                        && Game.actors[i].posY >> 8 >= (this.posY >> 8) - localSearch
                        && Game.actors[i].posY >> 8 <= (this.posY >> 8) + searchRange
                        && Game.actors[i].state != 8
                        && Game.actors[i].state != 21
                        && Game.actors[i].state != 22
                        && Game.actors[i].state != 6
                        && Game.actors[i].state != 16
                        && Game.actors[i].state != 7
                        && Game.actors[i].state != 17
                        && Game.actors[i].state != 20
                        && Game.actors[i].invulnTimer == 0) {
                    return Game.actors[i];
                }
            } else if (dir == 1
                    && Game.actors[i].posX >> 8 >= (this.posX >> 8) - reach
                    && Game.actors[i].posX >> 8 < this.posX >> 8
                    && Game.actors[i].posY >> 8 >= (this.posY >> 8) - localSearch
                    && Game.actors[i].posY >> 8 <= (this.posY >> 8) + searchRange
                    && Game.actors[i].state != 8
                    && Game.actors[i].state != 21
                    && Game.actors[i].state != 22
                    && Game.actors[i].state != 6
                    && Game.actors[i].state != 16
                    && Game.actors[i].state != 7
                    && Game.actors[i].state != 17
                    && Game.actors[i].state != 20
                    && Game.actors[i].invulnTimer == 0) {
                return Game.actors[i];
            }
            i++;
        }
        return null;
    }

    /**
     * Returns the first opponent whose hurt box overlaps this fighter's attack window. footY or
     * headY must lie strictly between its minY and centerY. In depth, this fighter's groundY must
     * be within 15 px of its centerY, unless it climbs (5) or jumps (3, 43). Hurt, lying, fading
     * and invulnerable fighters are skipped.
     */
    private Fighter findTarget() {
        byte startIdx;
        byte endIdx;
        if (!this.isEnemy) {
            startIdx = 1;
            endIdx = Game.actorCount;
        } else {
            startIdx = 0;
            endIdx = 0;
        }

        byte i = startIdx;
        while (i <= endIdx) {
            Fighter other = Game.actors[i];
            if (other.state != 6
                    && other.state != 25
                    && other.state != 16
                    && other.state != 14
                    && other.state != 7
                    && other.state != 20
                    && other.state != 17
                    && other.state != 8
                    && other.state != 9
                    && other.state != 21
                    && other.state != 22
                    && other.state != 20
                    && other.state != 42
                    && other.invulnTimer == 0
                    && (this.leftX >= other.minX || this.rightX >= other.minX)
                    && (this.leftX <= other.maxX || this.rightX <= other.maxX)
                    && (this.footY > other.minY && this.footY < other.centerY
                    || this.headY > other.minY && this.headY < other.centerY)) {
                if (other.state != 5
                        && (this.groundY >> 8) - searchRange * 3 < other.centerY
                        && (this.groundY >> 8) + searchRange * 3 > other.centerY) {
                    return other;
                }
                if (other.state == 5) {
                    return other;
                }
                if (other.state == 3 || other.state == 43) {
                    return other;
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Tests a fixed-point point against the hurt box: within detectWidth to either side and within
     * detectHeight above the feet, with the bounds excluded.
     */
    public final boolean isInside(int px, int py) {
        if (px > this.posX - this.detectWidth
                && px < this.posX + this.detectWidth
                && py < this.posY
                && py > this.posY - this.detectHeight) {
            return true;
        }
        return false;
    }

    /**
     * Puts the held item back in the world at rest, 15 px above the feet, unless it is type 10, 11
     * or 5, which stay in hand. Types 1 and 2 also get a 2500 ms timer and the launched flag.
     * Assumes heldItem is set.
     */
    private void dropHeldItem() {
        if (this.heldItem.type != 10
                && this.heldItem.type != 11
                && this.heldItem.type != 5) {
            this.heldItem.state = 1;
            this.heldItem.posX = this.posX;
            this.heldItem.posY = this.posY - 3840;
            this.heldItem.velX = 0;
            this.heldItem.velY = 0;
            this.heldItem.bounceCount = 0;
            this.heldItem.groundY = this.groundY;
            if (this.heldItem.type == 2 || this.heldItem.type == 1) {
                this.heldItem.bounceCount = 0;
                this.heldItem.timer = 2500;
                this.heldItem.launched = true;
            }
            Game.addItem(this.heldItem);
            this.heldItem = null;
        }
    }

    /**
     * True while knocked back (16), falling (4) or dead (8).
     */
    public final boolean isHurt() {
        if (this.state != 16 && this.state != 4 && this.state != 8) {
            return false;
        }
        return true;
    }

    /**
     * Costs a life. Below 0 lives, the fighter hides and the game-over menu (104) is requested.
     * Otherwise it returns to its respawn spot, with stage 7 overrides, 80 health and 2000 ms of
     * invulnerability, which is ten flicker periods.
     */
    private void respawn() {
        --this.lives;
        if (this.lives < 0) {
            this.blinkOn = false;
            Game.hideActors = true;
            Game.pendingMenu = 104;
            Game.requestTransition();
            return;
        }
        this.blinkOn = true;
        Game.inCutscene = false;
        if (Game.stageId == 7) {
            if (this.segment == 1 || this.segment == 2 || this.segment == 3) {
                this.respawnX = 7680;
                this.respawnY = 15616;
                this.respawnSegment = 0;
            }
            if (this.level.waveIndex == 2) {
                this.respawnX = 143360;
                this.respawnY = 40704;
                this.respawnSegment = 6;
            }
            if (this.level.waveIndex == 1) {
                this.respawnX = this.level.leftLines[5].xs[0] + 16 << 8;
                this.respawnY = 32000;
                this.respawnSegment = 5;
            }
            if (this.level.waveIndex == 3) {
                this.respawnX = this.level.leftLines[19].xs[0] + 16 << 8;
                this.respawnY = 32000;
                this.respawnSegment = 19;
            }
        }
        this.posY = this.respawnY;
        this.posX = this.respawnX;
        this.segment = this.respawnSegment;
        this.health = 80;
        this.setState((byte) 1, 0);
        this.invulnTimer = 2000;
    }

    /**
     * Writes the fighter's state in a fixed order that load reads back field by field, so both
     * must change together. Links to other fighters are written by actorId, or -1 when empty.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeByte(this.state);
            stream.writeUTF(this.animator.animation.name);
            stream.writeInt(this.animator.position);
            stream.writeInt(this.animator.frameNumber);
            stream.writeByte(this.facing);
            stream.writeInt(this.posX);
            stream.writeInt(this.posY);
            stream.writeByte(this.segment);
            stream.writeInt(this.respawnX);
            stream.writeInt(this.respawnY);
            stream.writeByte(this.respawnSegment);
            stream.writeByte(this.zone);
            stream.writeByte(this.lastZone);
            stream.writeShort(this.health);
            stream.writeByte(this.lives);
            stream.writeInt(this.score);
            stream.writeInt(this.dy);
            stream.writeInt(this.dx);
            stream.writeInt(this.groundY);
            stream.writeInt(this.moveDir);
            stream.writeInt(this.velocityY);
            stream.writeInt(this.pushed);
            stream.writeBoolean(this.throwReady);
            stream.writeInt(this.nextSegment);
            stream.writeLong(this.stateTime);
            stream.writeByte(this.aiMode);
            stream.writeByte(this.aiState);
            stream.writeByte(this.dropChance);
            stream.writeByte(this.shotCount);
            stream.writeShort(this.nextAttackTime);
            stream.writeInt(this.attackTimer);
            stream.writeInt(this.cooldownStep);
            stream.writeInt(this.hitStun);
            stream.writeByte(this.weaponType);
            stream.writeByte(this.hitStreak);
            stream.writeBoolean(this.grounded);
            stream.writeBoolean(this.fallen);
            stream.writeByte(this.attackRange);
            stream.writeBoolean(this.isBlocking);
            stream.writeByte(this.pendingCombo);
            stream.writeBoolean(this.kickPending);
            stream.writeBoolean(this.punchPending);
            stream.writeByte(this.flinchCount);
            stream.writeByte(this.comboStep);
            if (this.target == null) {
                stream.writeByte(-1);
            } else {
                stream.writeByte(this.target.actorId);
            }
            if (this.grabbedActor == null) {
                stream.writeByte(-1);
            } else {
                stream.writeByte(this.grabbedActor.actorId);
            }
            stream.writeBoolean(this.kickedLeft);
            stream.writeBoolean(this.kickedRight);
            stream.writeByte(this.direction);
            stream.writeBoolean(this.attached);
            stream.writeBoolean(this.jumpedOnce);
            stream.writeBoolean(this.usedSpecial);
            writePoint(this.sightBox, stream);
            writePoint(this.attackBox, stream);
            writePoint(this.returnPoint, stream);
            writePoint(this.targetPoint, stream);
            writePoint(this.position, stream);
            stream.writeByte(this.lastAttack);
            stream.writeByte(this.prevAttack);
            stream.writeByte(this.needNewAttack);
            stream.writeBoolean(this.throwReady);
            stream.writeByte(this.comboWindow);
            stream.writeBoolean(this.blinkOn);
            stream.writeBoolean(this.blinkOff);
            stream.writeInt(this.blinkTimer);
            stream.writeInt(this.blinkAccum);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Writes x, y and side, or a single short -1 for a null point.
     */
    private static void writePoint(Point point, DataOutputStream stream) {
        try {
            if (point != null) {
                stream.writeShort(point.posX);
                stream.writeShort(point.posY);
                stream.writeByte(point.side);
            } else {
                stream.writeShort(-1);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Reads the writePoint layout: an x of -1 means null. On an error it prints and returns null.
     */
    private static Point readPoint(DataInputStream stream) {
        try {
            short x = stream.readShort();
            if (x == -1) {
                return null;
            } else {
                Point p = new Point();
                p.posX = x;
                p.posY = stream.readShort();
                p.side = stream.readByte();
                return p;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the save layout in the same order. state is assigned directly without setState, so
     * only the elevator images are loaded again here.
     */
    public final void load(DataInputStream stream) {
        try {
            this.state = stream.readByte();
            if (this.state == 100) {
                try {
                    Game.overlayImage = Image.createImage("/winda.png");
                    Game.shadowImage = Image.createImage("/platforma.png");
                    Game.inCutscene = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // The animation name and clock position come back together.
            this.animator.setAnimation(stream.readUTF(), stream.readInt());
            this.animator.frameNumber = stream.readInt();
            this.facing = stream.readByte();
            this.posX = stream.readInt();
            this.posY = stream.readInt();
            this.segment = stream.readByte();
            this.respawnX = stream.readInt();
            this.respawnY = stream.readInt();
            this.respawnSegment = stream.readByte();
            this.zone = stream.readByte();
            this.lastZone = stream.readByte();
            this.health = stream.readShort();
            this.lives = stream.readByte();
            this.score = stream.readInt();
            this.dy = stream.readInt();
            this.dx = stream.readInt();
            this.groundY = stream.readInt();
            this.moveDir = stream.readInt();
            this.velocityY = stream.readInt();
            this.pushed = stream.readInt();
            this.throwReady = stream.readBoolean();
            this.nextSegment = stream.readInt();
            this.stateTime = stream.readLong();
            this.aiMode = stream.readByte();
            this.aiState = stream.readByte();
            this.dropChance = stream.readByte();
            this.shotCount = stream.readByte();
            this.nextAttackTime = stream.readShort();
            this.attackTimer = stream.readInt();
            this.cooldownStep = stream.readInt();
            this.hitStun = stream.readInt();
            this.weaponType = stream.readByte();
            this.hitStreak = stream.readByte();
            this.grounded = stream.readBoolean();
            this.fallen = stream.readBoolean();
            this.attackRange = stream.readByte();
            this.isBlocking = stream.readBoolean();
            this.pendingCombo = stream.readByte();
            this.kickPending = stream.readBoolean();
            this.punchPending = stream.readBoolean();
            this.flinchCount = stream.readByte();
            this.comboStep = stream.readByte();
            // Links are restored by using the saved id as an index into Game.actors.
            byte targetId = stream.readByte();
            if (targetId != -1) {
                this.target = Game.actors[targetId];
            }
            byte grabbedId = stream.readByte();
            if (grabbedId != -1) {
                this.grabbedActor = Game.actors[grabbedId];
            }
            this.kickedLeft = stream.readBoolean();
            this.kickedRight = stream.readBoolean();
            this.direction = stream.readByte();
            this.attached = stream.readBoolean();
            this.jumpedOnce = stream.readBoolean();
            this.usedSpecial = stream.readBoolean();
            this.sightBox = readPoint(stream);
            this.attackBox = readPoint(stream);
            this.returnPoint = readPoint(stream);
            this.targetPoint = readPoint(stream);
            this.position = readPoint(stream);
            this.lastAttack = stream.readByte();
            this.prevAttack = stream.readByte();
            this.needNewAttack = stream.readByte();
            this.throwReady = stream.readBoolean();
            this.comboWindow = stream.readByte();
            this.blinkOn = stream.readBoolean();
            this.blinkOff = stream.readBoolean();
            this.blinkTimer = stream.readInt();
            this.blinkAccum = stream.readInt();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Drops image and animation references; only the hero's sprite set is released.
     */
    public final void release() {
        if (this.sprites != null) {
            this.sprites.image = null;
            if (!this.isEnemy) {
                this.sprites.release();
            }
            this.sprites = null;
        }
        if (this.animator != null) {
            this.animator.sprites = null;
            this.animator.animation = null;
            this.animator = null;
        }
    }

    /**
     * Returns 0 to n - 1: a left shift then an unsigned right shift clears the sign bit, so -1
     * becomes 2147483647 before the modulo. An n of 0 returns 0.
     */
    private static int randomInt(int n) {
        if (n == 0) {
            return 0;
        }
        return (random.nextInt() << 1 >>> 1) % n;
    }

    /**
     * Shared generator seeded from the clock, so rolls differ between runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Waiting slots (sightBox distance) and attack slots, indexed by facing. They are recomputed
     * each AI pass and shared by all enemies, so a targetPoint set to one of them moves with it.
     */
    private static Point[] leftSlots;
    private static Point[] rightSlots;
    /**
     * Horizontal pixel distance within which enemies react to a jumping hero.
     */
    private static byte attackDistance;
    /**
     * Scratch values of the AI pass, rewritten in every pass.
     */
    private static byte randomRoll;
    private static byte moveResult;
    /**
     * Allows one special per approach; reset when an enemy reaches aiState 6.
     */
    private static boolean specialUsed;
    /**
     * Game.actors[0] as read by the AI pass; scratchActor and otherActor are the enemy being
     * planned and its partner.
     */
    private static Fighter player;
    private static Fighter scratchActor;
    private static Fighter otherActor;
    private static byte lastAction;
    /**
     * Pixel distances from the hero for the jump spot (grabRange) and the throw spot (pushRange).
     */
    private static short grabRange;
    private static short pushRange;
    /**
     * deltaMs of the enemy that ran the AI pass; used for attack timers and the boss's walking
     * speed.
     */
    private static int frameTime;

    static {
        leftSlots = new Point[]{new Point(), new Point()};
        rightSlots = new Point[]{new Point(), new Point()};
        attackDistance = 40;
        specialUsed = false;
        grabRange = 45;
        pushRange = 70;
    }
}
