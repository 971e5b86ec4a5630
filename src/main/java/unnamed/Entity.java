package unnamed;

import javax.microedition.lcdui.Graphics;

import game.Collision;
import game.GameCanvas;

/**
 * An actor of the map, or one spawned from a template (an actor record with data flag 0x02, so it
 * only appears when forced). Plain Entities are the talking NPCs (code 1) and touch triggers
 * (code 2); Player, Monster and MobileEntityUpdater add their behaviour.
 * <p>
 * Each frame GameCanvas calls tick() (the animation), update() (the behaviour) and move() (one
 * physics step in 8.8 fixed point, at most once a frame: update sets dirty, move clears it).
 * <p>
 * Flags: testFlag(m) is true when every bit of m &amp; 0x3fffffff is set; with the marker bit 31,
 * setFlag and clearFlag also write the low 16 bits into the actor record (field 2), so they
 * outlast the spawn.
 */
public class Entity {

    public static final int GRAVITY  = 384;
    public static final int MAX_FALL = 3072;

    public static short[]  tempRect  = new short[4];
    public static short[]  tempBoxA  = new short[4];
    public static short[]  tempBoxB  = new short[4];
    public static int      spawnCounter;
    public static int      cameraLock;
    public static int      cameraLockX, cameraLockY;
    /** The template record of the next spawn with actor id -1. */
    private static int     pendingTemplate = -1;

    public short     id;
    public int       actorId = -1;
    public int       templateId = -1;
    public short     typeId;
    public short     category;
    public int       flags;
    public int       action;
    public int       direction = 1;
    public int       layer;
    public int       linkIndex = -1;
    public Animation animation;

    public int       posX, posY, velX, velY, accX, accY;
    public int       originX, originY;
    public boolean   dirty;
    public boolean   grounded, landed, hitLeft, hitRight, blocked, collided, trapped;

    public short[]   stats = new short[40];
    public int[]     data = new int[16];
    public int       timer;
    public int       stun;
    public int       lifeTicks;
    public int       behavior;
    public int       mode;

    public short[]   rect = new short[4];
    public short[]   rect2 = new short[4];
    public Entity    grabbed;
    public int       grabFlags;
    public int       speedBonus;

    public short     sightBox = -1;
    public boolean[] checked = new boolean[4];
    public short[]   hitCounts = new short[4];
    public short     sharedValue;
    public short     attackRange;
    public boolean   defrosting;
    public boolean   retreating;

    public int       scriptIndex = -1;
    public int       scriptStep;
    public boolean   moving, animating, blocking;
    private int      moveX, moveY, moveSpeed;

    // ---- life cycle ----

    /**
     * Takes the actor record of id (or of the pending template when id is -1). Returns false,
     * spawning nothing, when data flag 0x02 is set and force is not.
     */
    public boolean init(short slot, int id, boolean force) {
        int record = id >= 0 ? id : pendingTemplate;
        if( record < 0 ) return false;
        int off = ObjectTypes.actorOffsets[record];
        short[] d = ObjectTypes.actorData;
        if( ( d[off + 2] & 2 ) != 0 && !force ) return false;
        this.id = slot;
        actorId = id;
        templateId = record;
        typeId = d[off];
        category = d[off + 1];
        flags = d[off + 2] & 0xffff;
        layer = d[off + 4];
        direction = d[off + 7] < 0 ? -1 : 1;
        posX = originX = d[off + 8] << 8;
        posY = originY = d[off + 9] << 8;
        velX = velY = accX = accY = 0;
        timer = stun = lifeTicks = behavior = mode = speedBonus = grabFlags = 0;
        grabbed = null;
        data = new int[16];
        scriptIndex = -1;
        moving = animating = blocking = false;
        dirty = grounded = landed = false;
        Animation def = ObjectTypes.animations[ObjectTypes.typeAnimations[typeId]];
        animation = new Animation( def, 0, 0, d[off + 3] );
        action = animation.action;
        animation.mirror = direction < 0;
        sightBox = (short) ( animation.box( 3 ) != null ? 3 : -1 );
        init( );
        return true;
    }

    /** The hook for the behaviours, run at the end of init. */
    public void init() {
    }

    public void activate() {
        setFlag( 0x40080000 );
        spawnCounter++;
    }

    /** Refused for the player and for an actor of a running cutscene. */
    public boolean detach() {
        if( this == GameCanvas.levelPlayer ) return false;
        if( scriptIndex >= 0 && GameCanvas.activeScript >= 0 ) return false;
        return true;
    }

    public void dispose() {
        if( animation != null ) animation.release( );
        animation = null;
    }

    /**
     * Despawns; a map actor also gets data flag 0x02 so that it does not come back while in view,
     * and a persistent one (0x04|0x10, not 0x40) 0x80 too: gone for good, also after a warp.
     */
    public void remove(boolean keepData) {
        if( actorId >= 0 && !keepData ) {
            int f = ObjectTypes.actorData[ObjectTypes.actorOffsets[actorId] + 2] | 2;
            setData( actorId, (short) 2, ( f & 0x54 ) == 0x14 ? f | 0x80 : f );
        }
        if( GameCanvas.despawnActor( id ) != null ) dispose( );
    }

    public static Entity spawn(int templateId, int x, int y, boolean flip) {
        GameCanvas.setPendingType( templateId );
        pendingTemplate = templateId;
        Entity e = GameCanvas.spawnActor( -1, true );
        pendingTemplate = -1;
        if( e == null ) return null;
        e.posX = e.originX = x;
        e.posY = e.originY = y;
        if( flip ) e.setDirection( -e.direction );
        e.setAction( e.action );
        e.activate( );
        return e;
    }

    // ---- frame pipeline ----

    public void tick() {
        if( animation != null ) animation.nextFrame( );
    }

    /** Bookkeeping; false when the entity must do nothing this frame (dormant or just removed). */
    public boolean update() {
        if( ( flags & 0x1000000 ) != 0 ) return false;
        if( stun > 0 ) stun--;
        if( lifeTicks > 0 && --lifeTicks == 0 ) {
            remove( false );
            return false;
        }
        dirty = true;
        int code = ObjectTypes.codes[typeId];
        if( code == 2 && GameCanvas.currentScene == 4 && getParam( 16389 ) >= 0 ) {
            GameCanvas.levelPlayer.getBox( 1, tempBoxB );
            if( Collision.rectsOverlap( GameCanvas.getActorRect( templateId, tempBoxA ), tempBoxB ) ) {
                FlagTable.start( getParam( 16389 ) );
                remove( false );
            }
        }
        return true;
    }

    public void move() {
        if( !dirty ) return;
        dirty = false;
        velX += accX;
        velY += accY;
        if( !testFlag( 0x80000100 ) ) {
            velY += GRAVITY;
            if( velY > MAX_FALL ) velY = MAX_FALL;
        }
        landed = hitLeft = hitRight = blocked = collided = trapped = false;
        short[] b = animation == null ? null : animation.box( 1 );
        if( b == null || GameCanvas.mapRenderer == null ) {
            posX += velX;
            posY += velY;
            grounded = false;
        } else {
            // a push out of a tile also drops the fraction, so the body rests exactly on the tile edge
            posX += velX;
            getBox( 1, rect2 );
            if( solidIn( rect2[0], rect2[1], rect2[2], rect2[3] ) ) {
                if( velX > 0 ) {
                    posX = ( posX >> 8 ) - ( rect2[2] - ( rect2[2] - 1 >> 4 << 4 ) ) << 8;
                    hitRight = true;
                } else if( velX < 0 ) {
                    posX = ( posX >> 8 ) + ( ( ( rect2[0] >> 4 ) + 1 << 4 ) - rect2[0] ) << 8;
                    hitLeft = true;
                }
                if( velX != 0 ) velX = 0;
            }
            posY += velY;
            getBox( 1, rect2 );
            if( solidIn( rect2[0], rect2[1], rect2[2], rect2[3] ) ) {
                if( velY > 0 ) {
                    posY = ( posY >> 8 ) - ( rect2[3] - ( rect2[3] - 1 >> 4 << 4 ) ) << 8;
                    landed = true;
                } else if( velY < 0 ) {
                    posY = ( posY >> 8 ) + ( ( ( rect2[1] >> 4 ) + 1 << 4 ) - rect2[1] ) << 8;
                }
                collided = true;
                velY = 0;
            }
            getBox( 1, rect2 );
            blocked = hitLeft || hitRight;
            collided |= blocked;
            trapped = solidIn( rect2[0], rect2[1], rect2[2], rect2[3] );
            grounded = solidIn( rect2[0], rect2[3], rect2[2], rect2[3] + 1 );
            if( grounded && velY > 0 ) velY = 0;
        }
        resolveGrabs( );
    }

    /** True when a solid tile lies in the pixel rect [l, r) x [t, b). */
    private static boolean solidIn(int l, int t, int r, int b) {
        if( r <= l || b <= t ) return false;
        TileMap m = GameCanvas.mapRenderer.map;
        for( int row = t >> 4; row <= b - 1 >> 4; row++ ) {
            for( int col = l >> 4; col <= r - 1 >> 4; col++ ) {
                if( isSolid( m.tileAt( col, row ) ) ) return true;
            }
        }
        return false;
    }

    /** The hook that pushes the entity out of solid objects after a move. */
    public void resolveGrabs() {
    }

    public void paint(Graphics g) {
        if( animation == null ) return;
        animation.mirror = direction < 0;
        animation.x = ( posX >> 8 ) - Camera.x;
        animation.y = ( posY >> 8 ) - Camera.y;
        animation.paint( g );
    }

    // ---- flags, params, data ----

    public boolean testFlag(int m) {
        m &= 0x3fffffff;
        return ( flags & m ) == m;
    }

    public void setFlag(int m) {
        flags |= m & 0x3fffffff;
        if( m < 0 && actorId >= 0 && ObjectTypes.actorData != null ) {
            int off = ObjectTypes.actorOffsets[actorId] + 2;
            ObjectTypes.actorData[off] |= m & 0xffff;
        }
    }

    public void clearFlag(int m) {
        flags &= ~( m & 0x3fffffff );
        if( m < 0 && actorId >= 0 && ObjectTypes.actorData != null ) {
            int off = ObjectTypes.actorOffsets[actorId] + 2;
            ObjectTypes.actorData[off] &= ~( m & 0xffff );
        }
    }

    public boolean hasAttribute(int m) {
        return ( ObjectTypes.masks[typeId] & m ) != 0;
    }

    /** getParam(16384 + n): field n of the actor record, or of the template when spawned. */
    public short getParam(int key) {
        int n = key - 16384;
        int record = actorId >= 0 ? actorId : templateId;
        int off = ObjectTypes.actorOffsets[record];
        int end = record + 1 < ObjectTypes.actorCount ? ObjectTypes.actorOffsets[record + 1] : ObjectTypes.actorData.length;
        if( off + n >= end ) return 0;
        return ObjectTypes.actorData[off + n];
    }

    public static void setData(int id, short field, int value) {
        if( id < 0 || ObjectTypes.actorData == null ) return;
        ObjectTypes.actorData[ObjectTypes.actorOffsets[id] + field] = (short) value;
    }

    /** The actor record fields a persistent actor keeps across warps: flags, x, y, direction, action. */
    public static byte[][] persistentFields() {
        return new byte[][] { {2, 8, 9, 7, 3}, null};
    }

    /** The player action a warp names: the warp data gives the action itself. */
    public static int lookupState(int id) {
        return id;
    }

    /** The entity of map actor id, spawning it when force is set; null when it is not there. */
    public static Entity findById(int id, boolean force) {
        if( id < 0 || GameCanvas.actorSlots == null || id >= GameCanvas.actorSlots.length ) return null;
        if( GameCanvas.actorSlots[id] >= 0 ) return GameCanvas.actors[GameCanvas.actorSlots[id]];
        return force ? GameCanvas.getActor( id ) : null;
    }

    /** Tiles 1..15 block. */
    public static boolean isSolid(int tile) {
        return tile >= 1 && tile <= 15;
    }

    // ---- state ----

    /**
     * Plays action a; an action with a motion (or motion bit 2) sets the velocity it gives and ends
     * any acceleration.
     */
    public void setAction(int a) {
        action = a;
        if( animation == null ) return;
        animation.setState( a );
        short[] act = animation.actions == null ? null : animation.actions[animation.action];
        if( act != null && ( act[3] != 0 || act[4] != 0 || ( act[5] & 2 ) != 0 ) ) {
            velX = act[3] * direction << 8;
            velY = act[4] << 8;
            accX = accY = 0;
        }
    }

    public void setDirection(int d) {
        direction = d < 0 ? -1 : 1;
        if( animation != null ) animation.mirror = direction < 0;
    }

    public int getDirection() {
        return direction;
    }

    /** false hides and stops the entity and makes it dormant; true wakes it. */
    public void setEnabled(boolean on) {
        if( on ) {
            flags &= ~0x1000001;
            flags |= 8;
        } else {
            hide( );
            stop( );
            flags |= 0x1000001;
        }
    }

    public boolean setBehavior(int b) {
        behavior = b;
        timer = 0;
        return true;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void hide() {
        flags &= ~8;
    }

    public void stop() {
        velX = velY = accX = accY = 0;
    }

    public void resetTimer() {
        timer = 0;
    }

    /** Keeps the current action's motion, facing the current direction; extra px are added forward. */
    public void animate(int extra) {
        if( animation == null || animation.actions == null ) return;
        short[] act = animation.actions[animation.action];
        velX = ( act[3] + extra ) * direction << 8;
    }

    public int getSpeed() {
        return Hud.frameTime;
    }

    public boolean atKeyFrame() {
        return animation != null && animation.keyFrame;
    }

    public int getFrame() {
        return animation == null ? 0 : animation.frameIndex;
    }

    // ---- boxes and contact ----

    /** Box n (1 body, 2 action point, 3 sight) in world pixels, mirrored by direction; zeros when absent. */
    public short[] getBox(int n, short[] r) {
        short[] b = animation == null ? null : animation.box( n );
        if( b == null ) {
            r[0] = r[1] = r[2] = r[3] = 0;
            return r;
        }
        int x = posX >> 8, y = posY >> 8;
        if( direction < 0 ) {
            r[0] = (short) ( x - b[2] );
            r[2] = (short) ( x - b[0] );
        } else {
            r[0] = (short) ( x + b[0] );
            r[2] = (short) ( x + b[2] );
        }
        r[1] = (short) ( y + b[1] );
        r[3] = (short) ( y + b[3] );
        return r;
    }

    /** Box index (-1 the body) in world pixels. */
    public short[] targetRect(int index, short[] r) {
        return getBox( index < 0 ? 1 : index, r );
    }

    public boolean collides(Entity e) {
        if( e == null ) return false;
        getBox( 1, tempBoxA );
        e.getBox( 1, tempBoxB );
        return tempBoxA[0] != tempBoxA[2] && tempBoxB[0] != tempBoxB[2] && Collision.rectsOverlap( tempBoxA, tempBoxB );
    }

    /**
     * The sides of e that this body touches, of those in sides: 1 bottom (this stands on e), 2 top
     * (this is under e), 4 left (this is at e's left), 8 right. 0 when the bodies do not overlap.
     */
    public int contactFlags(Entity e, int sides) {
        short[] a = getBox( 1, new short[4] );
        short[] b = e.getBox( 1, new short[4] );
        if( !Collision.rectsOverlap( a, b ) ) return 0;
        int down = a[3] - b[1], up = b[3] - a[1], right = a[2] - b[0], left = b[2] - a[0];
        int min = Math.min( Math.min( down, up ), Math.min( right, left ) );
        int f;
        if( min == down ) f = 1;
        else if( min == up ) f = 2;
        else if( min == right ) f = 4;
        else f = 8;
        return f & sides;
    }

    /** Moves out of grabbed along grabFlags. */
    public void pushOut() {
        if( grabbed == null ) return;
        short[] a = getBox( 1, new short[4] );
        short[] b = grabbed.getBox( 1, new short[4] );
        if( !Collision.rectsOverlap( a, b ) ) return;
        if( ( grabFlags & 1 ) != 0 ) {
            posY -= ( a[3] - b[1] ) << 8;
            if( velY > 0 ) velY = 0;
            grounded = true;
        } else if( ( grabFlags & 2 ) != 0 ) {
            posY += ( b[3] - a[1] ) << 8;
            if( velY < 0 ) velY = 0;
        } else if( ( grabFlags & 4 ) != 0 ) {
            posX -= ( a[2] - b[0] ) << 8;
            if( velX > 0 ) velX = 0;
            hitRight = blocked = true;
        } else if( ( grabFlags & 8 ) != 0 ) {
            posX += ( b[2] - a[0] ) << 8;
            if( velX < 0 ) velX = 0;
            hitLeft = blocked = true;
        }
    }

    // ---- sight and range ----

    public boolean isFacing(Entity e) {
        return ( e.posX - posX ) * direction >= 0;
    }

    public void face(Entity e) {
        if( !isFacing( e ) ) turnAround( );
    }

    public void turnAround() {
        setDirection( -direction );
        if( velX != 0 ) velX = -velX;
    }

    /** The player within range px on x; ahead only when front is set. */
    public boolean inRange(int range, boolean front) {
        Entity p = GameCanvas.levelPlayer;
        int dx = ( p.posX - posX ) >> 8;
        if( front && dx * direction < 0 ) return false;
        return Math.abs( dx ) <= range;
    }

    /** e's body lies in the sight box. */
    public boolean canSee(Entity e) {
        if( sightBox < 0 ) return true;
        getBox( sightBox, rect2 );
        e.getBox( 1, tempBoxB );
        return Collision.rectsOverlap( rect2, tempBoxB );
    }

    /** More than dx / dy px outside the view. */
    public boolean isOffScreen(int dx, int dy) {
        int x = posX >> 8, y = posY >> 8;
        short[] v = Camera.viewRect;
        return x < v[0] - dx || x > v[2] + dx || y < v[1] - dy || y > v[3] + dy;
    }

    /** Keeps the position inside r {left, top, right, bottom} on x. */
    public void clampTo(short[] r) {
        int x = posX >> 8;
        if( x < r[0] ) posX = r[0] << 8;
        else if( x > r[2] ) posX = r[2] << 8;
    }

    // ---- combat ----

    /**
     * Hit points, attack and defense (the record's params 16..18) at level: level 1 is the base, each
     * level above adds a tenth. The level is the record's own or, with mode flag 16, the player's.
     */
    public void scaleStats(int level) {
        int scale = 9 + Math.max( 1, level );
        stats[1] = (short) Math.max( 1, getParam( 16400 ) * scale / 10 );
        stats[0] = stats[1];
        stats[4] = (short) ( getParam( 16401 ) * scale / 10 );
        stats[6] = (short) ( getParam( 16402 ) * scale / 10 );
    }

    /** Makes the entity ready to act: visible, awake, not stunned. */
    public void prepare() {
        flags |= 8;
        flags &= ~0x1000001;
        stun = 0;
        retreating = false;
    }

    /**
     * False while stunned or dead; else lowers stats[0] (less defense, at least 1) and sets the hit
     * flag. Only the player hurts others, so a kill gives the player this one's EXP (stats[37]).
     * The player's stun outlasts its hurt action (6 ticks) by some frames to get away in.
     */
    public boolean takeDamage(int amount) {
        if( stun > 0 || stats[0] <= 0 ) return false;
        int hurt = Math.max( 1, amount - stats[6] );
        stats[0] = (short) Math.max( 0, stats[0] - hurt );
        setFlag( 0x40100000 );
        stun = this == GameCanvas.levelPlayer ? 16 : 4;
        if( stats[0] == 0 && this != GameCanvas.levelPlayer ) GameCanvas.levelPlayer.addExp( stats[37] );
        return true;
    }

    /** Knocked back away from the player by speed px a frame (at least 3). */
    public void stagger(int speed) {
        int dir = GameCanvas.levelPlayer.posX > posX ? -1 : 1;
        velX = dir * Math.max( 3, speed ) << 8;
    }

    /** Whether e was already hit by the hit numbered n of this attack; marks it hit. */
    public boolean canHit(Entity e, int n) {
        boolean was = e.checked[n];
        e.checked[n] = true;
        return was;
    }

    /** The melee hit: the action box on the player's body. */
    public void endAttack() {
        Player p = GameCanvas.levelPlayer;
        getBox( 2, rect );
        p.getBox( 1, rect2 );
        if( rect[0] != rect[2] && Collision.rectsOverlap( rect, rect2 ) && p.takeDamage( stats[4] ) ) {
            p.setAction( 0 );
        }
    }

    // ---- camera and scripts ----

    public void followCamera() {
        Camera.centerOn( posX >> 8, ( posY >> 8 ) - 40 );
    }

    /** Plays action a on the script's request (the dialog's marked characters). */
    public void playAction(int a) {
        if( a >= 0 && a != action ) setAction( a );
    }

    /** Shows frame of action a (a &lt; 0: the current action); reset starts the action over. */
    public void setAnimation(int frame, int a, boolean reset) {
        if( a < 0 ) a = action;
        if( reset || a != action ) setAction( a );
        if( animation != null && frame > 0 ) animation.setFrame( a, frame, 0 );
    }

    /** Starts a scripted walk to x (pixels) at speed px a frame. */
    public void startMove(int x, int y, int speed) {
        moveX = x;
        moveY = y;
        moveSpeed = Math.max( 1, speed );
        moving = true;
        setDirection( x < posX >> 8 ? -1 : 1 );
    }

    /** One step of a scripted walk; ends it on arrival. */
    public void stepMove() {
        if( !moving ) return;
        int dx = moveX - ( posX >> 8 ), dy = moveY - ( posY >> 8 );
        if( Math.abs( dx ) <= moveSpeed && Math.abs( dy ) <= moveSpeed ) {
            posX = moveX << 8;
            posY = moveY << 8;
            moving = false;
            return;
        }
        int a = Collision.angle( dx, dy );
        posX += Collision.cos( moveSpeed << 8, a );
        posY += Collision.sin( moveSpeed << 8, a );
    }

    /** Starts a scripted action; stepAnimation ends it when the action has played. */
    public void startAnimation(int a) {
        setAction( a );
        animating = true;
    }

    public void stepAnimation() {
        tick( );
        if( animation == null || animation.isSet( 4 ) ) animating = false;
    }

    /** Plays this actor's cutscene track at GameCanvas.scriptFrame: keyframes of position, action, direction. */
    public void runScript() {
        short[] track = ObjectTypes.scriptData[GameCanvas.activeScript][scriptIndex];
        int frame = GameCanvas.scriptFrame;
        while( scriptStep * 5 + 5 < track.length && track[scriptStep * 5 + 5] <= frame ) scriptStep++;
        int k = scriptStep * 5;
        if( k + 5 > track.length ) return;
        int x = track[k + 1], y = track[k + 2];
        if( k + 10 <= track.length && track[k + 5] > track[k] && frame >= track[k] ) {
            int span = track[k + 5] - track[k], t = frame - track[k];
            x += ( track[k + 6] - x ) * t / span;
            y += ( track[k + 7] - y ) * t / span;
        }
        posX = x << 8;
        posY = y << 8;
        if( track[k + 4] != 0 ) setDirection( track[k + 4] );
        if( track[k + 3] >= 0 && track[k + 3] != action ) setAction( track[k + 3] );
    }

    public void stopScript() {
        scriptIndex = -1;
        scriptStep = 0;
    }
}
