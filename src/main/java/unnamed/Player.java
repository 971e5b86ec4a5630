package unnamed;

import java.util.Vector;

import game.Collision;
import game.Frame;
import game.GameCanvas;
import game.SecureValue;

/**
 * The player (actor 0 of each map, kept in slot 0). Keys: 4/6 and left/right walk; 2/up jumps and,
 * once in the air, jumps again; 1/3 jump diagonally; 8/down crouches, crouched 4/6 slides and 2/up
 * stands; 5 attacks, or talks to an NPC it touches that has a script; '*' and '#' spend MP on the
 * shots of templates param 15 and 16. No input while GameFlags.dialogOpen.
 * <p>
 * stats: 0/1 HP, 2/3 MP, 4 attack, 6 defense, 11 EXP to the next level, 19 level, 35 EXP,
 * 37 the action kept across map loads. Actions of the player's animation: 0 hurt, 1 stand, 2 walk,
 * 3 jump, 5 crouch, 6 slide, 7 attack, 8 die, 9 second jump, 10 cast.
 */
public final class Player extends Entity {

    public static boolean isDead;
    public static int     pendingState;

    public static final int WALK = 4 << 8, JUMP = -11 << 8, SLIDE = 8 << 8, SHOT = 8 << 8;

    public Vector items = new Vector( );
    public Vector specialItems = new Vector( );
    private int   held;
    private int   jumps;
    private int   slideTicks;
    /** The x speed a jump started with, kept in the air while no walk key is held. */
    private int   airX;

    public void reset() {
        isDead = false;
        GameFlags.dialogOpen = false;
        velX = velY = accX = accY = speedBonus = 0;
        grabbed = null;
        jumps = airX = 0;
        held = 0;
        slideTicks = 0;
        stun = 0;
        if( animation != null ) setAction( 1 );
    }

    /** The figures of a new game, from Tables.values[0]. */
    public void startNewGame() {
        short[] v = Tables.values[0];
        stats = new short[40];
        stats[0] = stats[1] = v[0];
        stats[2] = stats[3] = v[1];
        stats[11] = v[2];
        stats[4] = v[4];
        stats[6] = v[6];
        stats[19] = 1;
        stats[37] = 1;
        items.removeAllElements( );
        specialItems.removeAllElements( );
    }

    /** Takes the figures and items of a saved player. */
    public void restore(Player saved) {
        System.arraycopy( saved.stats, 0, stats, 0, stats.length );
        items = saved.items;
        specialItems = saved.specialItems;
        isDead = false;
    }

    /** Starts in action a (the stand when a is the hurt or die action). */
    public void setActionState(int a, boolean keep) {
        if( a <= 0 || a == 8 ) a = 1;
        if( animation != null && ( !keep || a != action ) ) setAction( a );
    }

    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    public boolean update() {
        if( !super.update( ) ) return false;
        if( testFlag( 0x40080000 ) ) clearFlag( 0x40080000 );
        if( isDead ) return true;
        if( stats[0] <= 0 ) {
            if( action != 8 ) setAction( 8 );
            else if( animation == null || animation.isSet( 4 ) ) isDead = true;
            velX = 0;
            return true;
        }
        int keys = 0;
        if( !GameFlags.dialogOpen && GameCanvas.currentScene == 4 ) {
            for( int bit = 1; bit <= 16384; bit <<= 1 ) {
                if( Input.isHeld( bit ) ) keys |= bit;
            }
        }
        int pressed = keys & ~held;
        held = keys;
        if( grounded ) jumps = airX = 0;
        if( grounded && grabbed == null ) speedBonus = 0;

        if( action == 0 ) {
            if( animation != null && !animation.isSet( 4 ) ) return true;
            setAction( 1 );
        }
        if( action == 7 || action == 10 ) {
            if( action == 7 && atKeyFrame( ) ) hitAround( );
            if( animation == null || animation.isSet( 4 ) ) setAction( 1 );
            else {
                if( grounded ) velX = 0;
                velX += speedBonus;
                return true;
            }
        }
        if( action == 6 ) {
            if( --slideTicks > 0 ) return true;
            setAction( 5 );
            velX = 0;
        }
        if( action == 5 ) {
            velX = speedBonus;
            if( ( pressed & 1 ) != 0 ) {
                setAction( 1 );
            } else if( ( keys & 12 ) != 0 ) {
                setDirection( ( keys & 4 ) != 0 ? -1 : 1 );
                setAction( 6 );
                velX = SLIDE * direction;
                slideTicks = 6;
            } else if( ( keys & 2 ) == 0 ) {
                setAction( 1 );
            }
            return true;
        }

        if( ( pressed & 16384 ) != 0 ) {
            Entity npc = touchedNpc( );
            if( npc != null ) {
                velX = 0;
                FlagTable.start( npc.getParam( 16389 ) );
                return true;
            }
            setAction( 7 );
            velX = 0;
            return true;
        }
        if( ( pressed & 3072 ) != 0 ) {
            castSkill( ( pressed & 1024 ) != 0 ? 16399 : 16400 );
            return true;
        }
        if( grounded && ( keys & 2 ) != 0 && ( keys & 1 ) == 0 ) {
            setAction( 5 );
            velX = speedBonus;
            return true;
        }

        velX = grounded || grabbed != null ? 0 : airX;
        if( ( keys & 4 ) != 0 ) {
            setDirection( -1 );
            velX = -WALK;
        } else if( ( keys & 8 ) != 0 ) {
            setDirection( 1 );
            velX = WALK;
        }
        if( ( pressed & 1 ) != 0 ) {
            if( grounded || grabbed != null ) {
                velY = JUMP;
                jumps = 1;
                setAction( 3 );
            } else if( jumps < 2 ) {
                velY = JUMP;
                jumps = 2;
                setAction( 9 );
            }
            airX = velX;
            grabbed = null;
            grounded = false;
        }
        velX += speedBonus;
        int next;
        if( !grounded && grabbed == null ) next = action == 9 ? 9 : 3;
        else next = velX != speedBonus ? 2 : 1;
        if( next != action ) setAction( next );
        return true;
    }

    /** The NPC with a script whose body this touches, or null. */
    private Entity touchedNpc() {
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            Entity e = GameCanvas.actors[i];
            if( e != this && ObjectTypes.codes[e.typeId] == 1 && e.getParam( 16389 ) >= 0 && collides( e ) ) return e;
        }
        return null;
    }

    /**
     * The attack: box 2 hurts entities with attribute 1 (action 0 hurt; from the air, 2 knocked down)
     * and sets the hit flag of those with 2.
     */
    private void hitAround() {
        getBox( 2, rect );
        if( rect[0] == rect[2] ) return;
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            Entity e = GameCanvas.actors[i];
            if( e == this ) continue;
            e.getBox( 1, rect2 );
            if( rect2[0] == rect2[2] || !Collision.rectsOverlap( rect, rect2 ) ) continue;
            if( e.hasAttribute( 1 ) && e.stats[0] > 0 && e.testFlag( 0x80000008 ) ) {
                if( e.takeDamage( stats[4] ) ) e.setAction( grounded ? 0 : 2 );
            } else if( e.hasAttribute( 2 ) ) {
                e.setFlag( 0x40100000 );
            }
        }
    }

    /** Fires the shot of template param key when MP allows. */
    private void castSkill(int key) {
        int cost = Tables.values[0][10];
        if( stats[2] < cost ) return;
        getBox( 2, rect );
        int x = rect[0] == rect[2] ? posX : ( direction < 0 ? rect[0] : rect[2] ) << 8;
        int y = rect[1] == rect[3] ? posY - ( 20 << 8 ) : ( rect[1] + rect[3] ) / 2 << 8;
        Entity shot = spawn( getParam( key ), x, y, direction < 0 );
        if( shot == null ) return;
        stats[2] -= cost;
        shot.data[0] = 1;
        shot.stats[4] = (short) ( stats[4] * 2 );
        shot.velX = SHOT * direction;
        shot.setDirection( direction );
        setAction( 10 );
        velX = 0;
    }

    /** Adds EXP; a full bar raises the level and the figures. */
    public void addExp(int n) {
        short[] v = Tables.values[0];
        stats[35] += n;
        while( stats[35] >= stats[11] ) {
            stats[35] -= stats[11];
            stats[19]++;
            stats[11] += v[2];
            stats[1] += v[7];
            stats[3] += v[8];
            stats[4] += v[9];
            stats[0] = stats[1];
            stats[2] = stats[3];
            Hud.showMessage( "\u7b49\u7ea7\u63d0\u5347" );
        }
    }

    /** Solid objects push the player out; standing on one makes it grabbed (its x speed carried). */
    public void resolveCollision(Entity e) {
        int f = contactFlags( e, 15 );
        if( f == 0 ) {
            if( grabbed == e ) {
                getBox( 1, rect );
                e.getBox( 1, rect2 );
                rect[3]++;
                if( !Collision.rectsOverlap( rect, rect2 ) ) {
                    grabbed = null;
                    speedBonus = 0;
                }
            }
            return;
        }
        if( f == 1 && velY < 0 ) return;
        grabFlags = f;
        Entity last = grabbed;
        grabbed = e;
        pushOut( );
        if( f == 1 ) {
            if( last != e ) speedBonus = 0;
            jumps = 0;
        } else {
            grabbed = last == e ? null : last;
        }
    }

    /** After each move: solid objects push the player out, and a locked camera (an arena) holds it in its bounds. */
    public void resolveGrabs() {
        if( Camera.locked ) clampTo( Camera.bounds );
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            Entity e = GameCanvas.actors[i];
            switch( ObjectTypes.codes[e.typeId] ) {
                case 301: case 305: case 307: case 601:
                    resolveCollision( e );
                    break;
                default:
                    break;
            }
        }
    }

    /** Touch in play presses the keypad's keys: the top jumps, the sides walk, the middle attacks. */
    public void pointerPressed(int x, int y) {
        if( y >= 200 && x < 60 ) GameCanvas.pressKey( 6 );
        else if( y >= 200 && x >= 260 ) GameCanvas.pressKey( 7 );
        else if( y < 80 ) GameCanvas.pressKey( 1 );
        else if( x < 100 ) GameCanvas.pressKey( 3 );
        else if( x >= 220 ) GameCanvas.pressKey( 4 );
        else GameCanvas.pressKey( 5 );
    }

    public void addItem(Frame f) {
        items.addElement( f );
    }

    public void addSpecialItem(Frame f) {
        specialItems.addElement( f );
    }

    public void addMoney(int n) {
        if( SaveGame.protectedValues[0] == null ) SaveGame.protectedValues[0] = SecureValue.wrap( (short) 2, 0 );
        SaveGame.protectedValues[0].value += n;
    }

    public void showMessage(int value, String text, byte kind) {
        Hud.showMessage( text );
    }
}
