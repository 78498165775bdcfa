package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * The world and its actors. The static side is the world: the chain of the level's objects, the
 * player, the camera, the checkpoint record and the object templates. An instance is one actor.
 * <p>
 * Templates come from pack "/6", which GameScreen.loadTables reads into two int arrays:
 * <pre>
 * entry 0, indexTable: [t] for object type t = 0..520 is the offset in valueTable of the
 *     template of type t, or -1 for none; [521], [522] and [523] are the offsets of the actor,
 *     object and prop sprite lists.
 * entry 1, valueTable: a template is 18 ints, read by getParam(t, i):
 *     0 kind: above 0 marks a level object that checkpoints save; 35 is a script trigger
 *     1 slot in GameScreen.sprites, or -1 for none
 *     2 animation shown when the object's record gives none (its parameter 3 below 0)
 *     3 life, in units of 64 (the player's must be 128 or more)
 *     4 and 5 width and height of the box, centred on the position, that the player touches
 *     6 pixels per frame that the keys move the object (the player)
 *     7 life the player loses on touching it
 *     8 what touching it does to the player: 1 checkpoint, 2 end of the level, 3 recruit
 *       (GameScreen.registerObject with its parameters 6 and 7), 4 the banner (state 29)
 *     9 to 16 unused; 17 length of the object's stats (the player's must be 26 or more)
 *     A sprite list is its length n, then n sprite slots below 91, indexed by the reference a
 *     level record of type 26, 55 or 85 carries in its parameter 6.
 * </pre>
 * Types 500 to 506 are the system objects GameScreen spawns for every level, 500 being the
 * player, and 520 the second player. A missing template reads as -1 in every parameter.
 * The player's sprite holds animation 14, which is drawn over the HUD, and one animation per
 * script effect id; it must be loaded before the level's objects are spawned.
 */
final class GameObject {
    private static final int P_KIND = 0;
    private static final int P_SPRITE = 1;
    private static final int P_ANIM = 2;
    private static final int P_LIFE = 3;
    private static final int P_WIDTH = 4;
    private static final int P_HEIGHT = 5;
    private static final int P_SPEED = 6;
    private static final int P_DAMAGE = 7;
    private static final int P_TOUCH = 8;
    private static final int P_STATS = 17;
    /** Flag bits: not drawn; out of play; moved by a script, not by itself; image override. */
    private static final int HIDDEN = 0x20;
    private static final int DISABLED = 0x1000;
    private static final int SCRIPTED = 0x10000;
    private static final int IMAGE = 0x400000;
    /** States: normal, and dead (GameScreen then fades to state 32). */
    private static final int NORMAL = 0x10000;
    private static final int DEAD = 0x70000;
    /** Frames the HUD shakes after a hit; the player cannot be hit again meanwhile. */
    private static final int HIT_FRAMES = 15;
    /**
     * Logical keys (GameScreen.isAchieved) that move the player left, right, up and down: the
     * arrows 1 to 4 and the keypad digits, digit d at 6 + d, diagonals included ('1' is up-left).
     */
    private static final int[][] MOVE_KEYS = {
        {3, 10, 7, 13}, {4, 12, 9, 15}, {1, 8, 7, 9}, {2, 14, 13, 15}
    };

    static GameObject player;
    static GameObject secondPlayer;
    static boolean useSecondPlayer;
    /** The point the camera centres on: it follows the player. */
    static GameObject anchorObject = new GameObject(-1, new int[6]);
    static final GameObject nullObject = new GameObject(-1, new int[6]);
    static GameObject heldObject;
    static GameObject overlay;
    /** [0] heads the chain, linked by next, of every object of the level. */
    static GameObject[] objectLists = new GameObject[1];
    /** Emptied with objectLists when a level is unloaded; the world keeps nothing else. */
    static GameObject[] primaryList = new GameObject[0];
    static GameObject[] secondaryList = new GameObject[0];
    static GameObject focusObject;
    static GameObject selectedObject;
    /**
     * AC3_RECORD. Checkpoint header: short 0 nonzero when valid, 2 the player's x, 4 its y, 6 its
     * facing, 10 whether it is active.
     */
    static byte[] record = new byte[64];
    /** Frames the world has run; the screen stays black until it passes 2. */
    static int frameCount;
    /** Top-left of the view in the map, and how far it moved this frame. */
    static int cameraX;
    static int cameraY;
    static int scrollDeltaX;
    static int scrollDeltaY;
    static int hudFlags;
    static int shakeTimer;
    /** Set to 0 when a script starts, a dialogue opens or a checkpoint is restored. */
    static int timer;
    static int[] rect = new int[4];
    static int[] actorResourceIds;
    static int[] objectResourceIds;
    static int[] propResourceIds;
    private static int[] templateIndex;
    private static int[] templateValues;
    /** A script placed the camera this frame, so it does not follow the player. */
    private static boolean cameraHeld;
    /** Bit n is set once the animation of a script effect with id n has played. */
    private static int eventFlags;
    private static int fade;
    private static int fadeTarget;
    private static int fadeFrames;
    private static int fadeColor;
    /** Id of the script that opens the level, started on the first frame of play, or -1. */
    private static int openingScript = -1;

    int posX;
    int posY;
    /** Facing: 0 right, 1 left. */
    int rot;
    /** (id << 16) + step. */
    int state;
    int stateParam;
    /** Template (and stateFlags) index; below 0 for objects that have none. */
    int typeId;
    int kind;
    int id;
    int mode;
    /** The record's parameters: 0 id, 1 x, 2 y, 3 animation, 4 attr1, 5 attr2, then extras. */
    int[] props;
    int[] stats;
    int attr1;
    int attr2;
    int boxLeft;
    int boxRight;
    int boxTop;
    int boxBottom;
    int velX;
    int velY;
    int accel;
    int offX;
    int offY;
    /** Packed image override, 0xFADEBEAD for none. */
    int tag = 0xFADEBEAD;
    int speed;
    AdpcmPlayer animator;
    GameObject next;
    GameObject attached;
    GameObject[] children;
    private int flags;
    private int life;
    private int angle;
    private int scale;
    private int color;
    private GameObject effect;
    private int pathX;
    private int pathY;
    private int pathFrames;

    private GameObject(int type, int[] params) {
        typeId = type;
        props = params;
        id = params[0];
        posX = params[1];
        posY = params[2];
        state = NORMAL;
    }

    static void loadTables() {
        templateIndex = GameScreen.indexTable;
        templateValues = GameScreen.valueTable;
    }

    static void initTables() {
        actorResourceIds = spriteList(521);
        objectResourceIds = spriteList(522);
        propResourceIds = spriteList(523);
    }

    private static int[] spriteList(int row) {
        int at = templateIndex[row];
        int[] list = new int[templateValues[at]];
        System.arraycopy(templateValues, at + 1, list, 0, list.length);
        return list;
    }

    static int getParam(int type, int idx) {
        int at = type < 0 ? -1 : templateIndex[type];
        return at < 0 ? -1 : templateValues[at + idx];
    }

    /** Creates an object of a type from its record's parameters and adds it to the level. */
    static GameObject spawn(int type, int[] params) {
        GameObject o = new GameObject(type, params);
        o.kind = getParam(type, P_KIND);
        o.life = getParam(type, P_LIFE);
        if (getParam(type, P_STATS) > 0) {
            o.stats = new int[getParam(type, P_STATS)];
        }
        o.attr1 = params[4];
        o.attr2 = params[5];
        int sprite = getParam(type, P_SPRITE);
        if (sprite >= 0 && GameScreen.sprites[sprite] != null) {
            o.animator = new AdpcmPlayer(GameScreen.sprites[sprite], 0, 0);
            o.setAnimation(params[3]);
        }
        if (type == 500) {
            player = o;
        }
        return o.link();
    }

    static GameObject createOverlay(int type, int x, int y, int anim, int loops, Sprite sprite) {
        GameObject o = new GameObject(type, new int[] {0, x, y, anim, 0, 0});
        if (sprite != null) {
            o.animator = new AdpcmPlayer(sprite, 0, 0);
            o.animator.playAnimation(anim, loops);
        }
        o.setFlag(HIDDEN);
        return o.link();
    }

    static GameObject createObjectForEffect(int type, int x, int y) {
        return new GameObject(type, new int[] {0, x, y, -1, 0, 0}).link();
    }

    private GameObject link() {
        next = objectLists[0];
        objectLists[0] = this;
        return this;
    }

    /** Returns the object of the level with that id, or null. */
    static GameObject find(int id) {
        for (GameObject o = objectLists[0]; o != null; o = o.next) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** Called once after the level's objects are spawned: script 0 opens the level. */
    static void select(int scriptId) {
        openingScript = scriptId;
    }

    /** Resets the world's own state; the level's objects stay. */
    static void resetAll() {
        cameraX = 0;
        cameraY = 0;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        cameraHeld = false;
        hudFlags = 0;
        shakeTimer = 0;
        heldObject = null;
        overlay = null;
        eventFlags = 0;
        fade = 0;
        fadeFrames = 0;
        openingScript = -1;
    }

    /** A level restarts: black frames again, and the player back to life. */
    static void clearScene() {
        frameCount = 0;
        if (player != null) {
            player.state = NORMAL;
            player.life = player.getMaxLife();
            player.effect = null;
        }
    }

    /** Removes every object, before the level is spawned again. */
    static void clearQueue() {
        objectLists[0] = null;
        player = null;
        secondPlayer = null;
    }

    static void stopTimer(int which) {
        timer = 0;
    }

    static void releaseHeldObject() {
        heldObject = null;
    }

    static boolean hasMode(int mode) {
        return player.mode == mode;
    }

    static boolean testFlags(int mask, boolean clear) {
        boolean set = (eventFlags & mask) != 0;
        if (clear) {
            eventFlags &= ~mask;
        }
        return set;
    }

    /** Moves the view to (x, y) within the map. */
    private static void moveCamera(int x, int y) {
        x = Math.max(0, Math.min(x, GameScreen.mapWidth - CameraOffsets.SCREEN_WIDTH));
        y = Math.max(0, Math.min(y, GameScreen.mapHeight - CameraOffsets.SCREEN_HEIGHT));
        scrollDeltaX += x - cameraX;
        scrollDeltaY += y - cameraY;
        cameraX = x;
        cameraY = y;
    }

    /**
     * Centres the view on (x, y). The restore passes 39 and 3 after the point, as the scripts
     * pass 0 and 3 to scrollTo; the plain camera moves at once and has no use for them.
     */
    static void placeAt(int x, int y, int margin, int axes) {
        moveCamera(x - CameraOffsets.SCREEN_WIDTH / 2, y - CameraOffsets.SCREEN_HEIGHT / 2);
    }

    /** A script puts the view's top-left at (x, y) for this frame. */
    static void scrollTo(int x, int y, int margin, int axes) {
        moveCamera(x, y);
        cameraHeld = true;
    }

    static void resetScroll() {
        scrollDeltaX = 0;
        scrollDeltaY = 0;
    }

    static void fadeTo(int alpha, int frames, boolean black) {
        fadeColor = black ? 0 : 0xFFFFFF;
        fadeTarget = alpha;
        fadeFrames = frames;
        if (frames <= 0) {
            fade = alpha;
        }
    }

    static void startPath(GameObject obj, int x, int y, int frames) {
        if (obj != null) {
            obj.pathX = x;
            obj.pathY = y;
            obj.pathFrames = frames;
        }
    }

    static void beginFrame() {
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        cameraHeld = false;
        if (openingScript >= 0) {
            int slot = GameScreen.findChannel(openingScript);
            openingScript = -1;
            if (slot >= 0) {
                GameScreen.switchSlot(slot, false, false, true);
            }
        }
    }

    static void updateAll() {
        for (GameObject o = objectLists[0]; o != null; o = o.next) {
            o.update();
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // Each frame covers 1/(frames left) of the way, as the script moves do.
        if (fadeFrames > 0) {
            fade += (fadeTarget - fade) / fadeFrames--;
        }
        if (!cameraHeld && player != null) {
            anchorObject.posX = player.posX;
            anchorObject.posY = player.posY;
            placeAt(anchorObject.posX, anchorObject.posY, 0, 3);
        }
    }

    /** GameScreen's streamed load (pendingLoad) never starts in this code; the world holds still. */
    static void stepLoading(int step) {
    }

    static void updateLoadingScreen() {
    }

    /** Places the tile layers at the camera: 0 from the menus, 1 when a script ends. */
    static void render(int when) {
        for (int i = 0; i < 5; i++) {
            AdpcmPlayer.setPosition(i, cameraX, cameraY);
        }
    }

    /** Layers 0 and 1, the objects in layer 2's place, layers 3 and 4, then the script fade. */
    static void drawWorld() {
        Graphics g = GameScreen.graphics;
        g.setColor(0);
        GameScreen.fillRect(g, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
        render(0);
        AdpcmPlayer.drawLayer(g, 0, 0, 0);
        AdpcmPlayer.drawLayer(g, 0, 0, 1);
        for (GameObject o = objectLists[0]; o != null; o = o.next) {
            if (!o.hasFlag(HIDDEN | DISABLED)) {
                o.render(true);
            }
        }
        AdpcmPlayer.drawLayer(g, 0, 0, 3);
        AdpcmPlayer.drawLayer(g, 0, 0, 4);
        if (fade > 0) {
            int c = fade << 24 | fadeColor;
            GameScreen.drawTiledRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, c, c, 16);
        }
    }

    /** Draws a frame of an animation of a sprite at a map point; frame -1 runs with the world. */
    static void drawEffect(int sprite, int anim, int x, int y, int flags, int frame) {
        Sprite s = GameScreen.sprites[sprite];
        if (frame < 0) {
            frame = frameCount % s.getFrameCount(anim);
        }
        s.paintAnimFrame(GameScreen.graphics, anim, frame, x - cameraX, y - cameraY, flags, 0, 0);
    }

    /**
     * Writes the checkpoint: the player into the record, then each level object that the
     * restore (GameScreen.loadLevel(true)) reads back, in the same order and with the same test,
     * and the recruits met (AC3_GUILD), which the restore reloads.
     */
    static void saveCheckpoint() {
        GameScreen.writeShort(record, 0, (short) 1);
        GameScreen.writeShort(record, 2, (short) player.posX);
        GameScreen.writeShort(record, 4, (short) player.posY);
        GameScreen.writeShort(record, 6, (short) player.rot);
        GameScreen.writeShort(record, 10, (short) (player.hasValidEntry() ? 1 : 0));
        GameScreen.clearBuffer();
        for (GameObject o = objectLists[0]; o != null; o = o.next) {
            if (o.kind > 0 && o != player && o != anchorObject) {
                GameScreen.saveEntityState(o);
            }
        }
        GameScreen.saveActors();
        GameScreen.saveRecord();
        GameScreen.saveGuildData();
    }

    private void update() {
        if (hasFlag(DISABLED)) {
            return;
        }
        if (pathFrames > 0) {
            posX += (pathX - posX) / pathFrames;
            posY += (pathY - posY) / pathFrames--;
        }
        if (this == player && state == NORMAL && !hasFlag(SCRIPTED)) {
            control();
        }
        if (animator != null) {
            animator.advance(GameScreen.frameTime);
        }
    }

    /** The player: the keys move it within the map, then it meets what it touches. */
    private void control() {
        int step = getParam(typeId, P_SPEED);
        int dx = held(MOVE_KEYS[1]) - held(MOVE_KEYS[0]);
        int dy = held(MOVE_KEYS[3]) - held(MOVE_KEYS[2]);
        if (dx != 0) {
            rot = dx < 0 ? 1 : 0;
        }
        posX = Math.max(0, Math.min(posX + dx * step, GameScreen.mapWidth));
        posY = Math.max(0, Math.min(posY + dy * step, GameScreen.mapHeight));
        for (GameObject o = objectLists[0]; o != null; o = o.next) {
            if (o != this && !o.hasFlag(DISABLED) && touches(o)) {
                touch(o);
            }
        }
    }

    private static int held(int[] keys) {
        for (int k : keys) {
            if (GameScreen.isAchieved(k)) {
                return 1;
            }
        }
        return 0;
    }

    private boolean touches(GameObject o) {
        return Math.abs(posX - o.posX) * 2 < getParam(typeId, P_WIDTH) + getParam(o.typeId, P_WIDTH)
                && Math.abs(posY - o.posY) * 2 < getParam(typeId, P_HEIGHT) + getParam(o.typeId, P_HEIGHT);
    }

    private void touch(GameObject o) {
        int damage = getParam(o.typeId, P_DAMAGE);
        if (damage > 0 && shakeTimer == 0) {
            life -= damage;
            shakeTimer = HIT_FRAMES;
            GameScreen.failCount++;
            if (life <= 0) {
                life = 0;
                setState(DEAD, 0);
            }
        }
        switch (getParam(o.typeId, P_TOUCH)) {
        case 1:
            o.setFlag(DISABLED);
            saveCheckpoint();
            break;
        case 2:
            // The recruits met are kept; the last level (8) ends in the credits, which lead to
            // the results too.
            GameScreen.saveGuildData();
            GameScreen.requestState(GameScreen.currentLevel == 8 ? 35 : 33);
            break;
        case 3:
            o.setFlag(DISABLED);
            GameScreen.registerObject(o);
            break;
        case 4:
            // Play can't be paused until the banner opens; entering play again clears it.
            o.setFlag(DISABLED);
            GameScreen.isSplashShown = true;
            GameScreen.requestState(29);
            break;
        }
    }

    boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    void setFlag(int f) {
        flags |= f;
    }

    void clearFlag(int f) {
        flags &= ~f;
    }

    /** A script takes the object over (true) or gives it back. */
    void setHidden(boolean on) {
        if (on) {
            setFlag(SCRIPTED);
        } else {
            clearFlag(SCRIPTED);
        }
    }

    void show() {
        clearFlag(HIDDEN);
    }

    void enable() {
        clearFlag(DISABLED);
    }

    void setActive(boolean on) {
        if (on) {
            enable();
        } else {
            setFlag(DISABLED);
        }
    }

    boolean hasValidEntry() {
        return !hasFlag(DISABLED);
    }

    boolean canAct() {
        return state == NORMAL && !hasFlag(SCRIPTED);
    }

    boolean hasSaveData() {
        return rot != 0;
    }

    int getLife() {
        return life;
    }

    int getMaxLife() {
        return getParam(typeId, P_LIFE);
    }

    void setX(int x) {
        posX = x;
    }

    void setY(int y) {
        posY = y;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** The object stays where it was put: a path under way stops. */
    void commitPosition() {
        pathFrames = 0;
    }

    int getGroundOffset() {
        return offY;
    }

    void resetMotion() {
        boxLeft = 0;
        boxRight = 0;
        boxTop = 0;
        boxBottom = 0;
        velX = 0;
        velY = 0;
        pathFrames = 0;
    }

    void setVelocity(int x, int y) {
        velX = x;
        velY = y;
    }

    void setSpeed(int s) {
        speed = s;
    }

    void setState(int s, int param) {
        state = s;
        stateParam = param;
    }

    void setState(int s) {
        setState(s, 0);
    }

    /** Messages after a restore (-2, or -3 when disabled); the plain actors need no action. */
    void setState(int message, int a, int b) {
    }

    /** Messages from the end of a script (901) and action changes (-1); likewise. */
    void onEvent(int event) {
    }

    void setAction(int action) {
    }

    /** Below 0: the animation of the object's template (the restore passes props[3]). */
    void setAnimation(int anim) {
        if (animator != null) {
            animator.playAnimation(anim >= 0 ? anim : getParam(typeId, P_ANIM), -1);
        }
    }

    /** Script command 106: an animation from a given frame. */
    void setAnimation(int anim, int frame, int a, int b, GameObject self) {
        setAnimation(anim);
        if (animator != null) {
            animator.setFrame(frame);
        }
    }

    int getAnimation() {
        return animator != null ? animator.frameId : -1;
    }

    void setImage(int anim, int hi, int lo) {
        tag = hi | lo;
        setFlag(IMAGE);
        setAnimation(anim);
    }

    void setScale(int s) {
        scale = s;
    }

    void setColor(int c) {
        color = c;
    }

    void setAngle(int a) {
        angle = a;
    }

    int getAngle() {
        return angle;
    }

    void release() {
        clearFlag(0x200000);
    }

    /** Draws the object at its place in the view, and its effect if asked. */
    void render(boolean withEffect) {
        if (animator != null) {
            animator.offsetX = posX + offX - cameraX;
            animator.offsetY = posY + offY - cameraY;
            animator.flush();
        }
        if (withEffect && effect != null) {
            effect.render(false);
        }
    }

    /** Draws an animation of the object's sprite over it (GameScreen: 14 over the HUD). */
    void setAnimation(int anim, int x, int y) {
        if (animator != null) {
            Sprite s = animator.owner;
            s.paintAnimFrame(GameScreen.graphics, anim, frameCount % s.getFrameCount(anim),
                    (x < 0 ? posX : x) - cameraX, (y < 0 ? posY : y) - cameraY, 0, 0, 0);
        }
    }

    /** A script effect: animation effectId of this object's sprite, played once at its place. */
    GameObject createEffect(int effectId, int duration) {
        GameObject e = new GameObject(-1, new int[] {effectId, posX, posY, effectId, 0, 0});
        e.animator = animator;
        e.restart();
        return e;
    }

    /** Plays the effect again from its start, on a fresh animator of the same sprite. */
    void restart() {
        animator = new AdpcmPlayer(animator.owner, 0, 0);
        animator.playAnimation(id, 1);
    }

    void setEffect(GameObject e) {
        effect = e;
    }

    GameObject getEffect() {
        return effect;
    }

    void updateEffect() {
        if (effect != null) {
            effect.animator.advance(GameScreen.frameTime);
            if (effect.animator.isDone()) {
                eventFlags |= 1 << effect.id;
            }
        }
    }

    void finishEffect() {
        eventFlags &= ~(1 << effect.id);
        effect = null;
    }
}
