package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One class for a loaded definition (made by AnimationStore.load) and for each playing copy made
 * with new Animation(def, x, y, action); the copies share the definition's arrays.
 * <p>
 * A definition draws from one sprite sheet (AnimationStore.current[sheet]) a w x h frame whose
 * top-left sits at (ox, oy) from the anchor (an entity's feet). Boxes are {left, top, right,
 * bottom} from the anchor, facing right: box 1 the body, 2 the action point / attack box, 3 the
 * sight box (all zeros when absent). Each action has a frame count, a frame time in game frames,
 * a key frame mask (bit n: frame n is a key frame), a motion (vx forward, vy, in px per frame) and
 * may replace the body and action boxes. keyFrame is true for the one game frame that follows the
 * tick entering a key frame (frame 0 included).
 * <p>
 * State bits: 4 the action's last frame has played, 8 hold the last frame instead of looping.
 * setState clears both.
 */
public final class Animation {

    // definition
    public short     sheet;
    public short[]   frame;        // ox, oy, w, h
    public short[][] boxes;        // [action] -> 12 values: body, action, sight
    public short[][] actions;      // [action] -> frames, time, keys, vx, vy, bits

    // playing copy
    public int       action;
    public int       frameIndex;
    private int      ticks;
    private int      bits;
    public int       x, y;
    public boolean   mirror;
    /** The current action's body box. */
    public short[]   offsets      = new short[4];
    /** True on the first game frame of a key frame. */
    public boolean   keyFrame;
    private boolean  fresh;

    public Animation() {
    }

    public Animation(Animation def, int x, int y, int action) {
        if( def != null ) {
            sheet = def.sheet;
            frame = def.frame;
            boxes = def.boxes;
            actions = def.actions;
        }
        this.x = x;
        this.y = y;
        setState( action );
    }

    public void setState(int action) {
        if( actions == null || action < 0 || action >= actions.length ) action = 0;
        this.action = action;
        frameIndex = 0;
        ticks = 0;
        bits &= ~12;
        if( boxes != null ) System.arraycopy( boxes[action], 0, offsets, 0, 4 );
        keyFrame = false;
        fresh = true;
    }

    private boolean isKey(int f) {
        return actions != null && ( actions[action][2] >> f & 1 ) != 0;
    }

    public int frameCount() {
        return actions == null ? 1 : actions[action][0];
    }

    public void nextFrame() {
        keyFrame = false;
        if( actions == null ) return;
        if( fresh ) {
            fresh = false;
            keyFrame = isKey( frameIndex );
            return;
        }
        short[] a = actions[action];
        if( ++ticks < a[1] ) return;
        ticks = 0;
        if( frameIndex + 1 >= a[0] ) {
            bits |= 4;
            if( ( bits & 8 ) != 0 ) return;
            frameIndex = 0;
        } else {
            frameIndex++;
        }
        keyFrame = isKey( frameIndex );
    }

    /** Shows frame of action; hold 1 keeps it there (bit 8). */
    public void setFrame(int action, int frame, int hold) {
        setState( action );
        frameIndex = Math.max( 0, Math.min( frame, frameCount( ) - 1 ) );
        if( hold != 0 ) bits |= 8;
    }

    public boolean isSet(int b) {
        return ( bits & b ) == b;
    }

    public void set(int b) {
        bits |= b;
    }

    public void clear(int b) {
        bits &= ~b;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Box n (1 body, 2 action, 3 sight) of the current action, from the anchor, facing right. */
    public short[] box(int n) {
        if( boxes == null || n < 1 || n > 3 ) return null;
        short[] b = boxes[action];
        if( b[n * 4 - 4] == b[n * 4 - 2] && b[n * 4 - 3] == b[n * 4 - 1] ) return null;
        short[] r = new short[4];
        System.arraycopy( b, n * 4 - 4, r, 0, 4 );
        return r;
    }

    public void paint(Graphics g) {
        paintClipped( g, null );
    }

    /** Paints the current frame inside rect {x, y, w, h} (the whole screen when null). */
    public void paintClipped(Graphics g, short[] rect) {
        if( frame == null || AnimationStore.current == null ) return;
        AnimationStore s = AnimationStore.current[sheet];
        if( s == null || s.image == null ) return;
        if( rect == null ) g.setClip( 0, 0, 320, 240 );
        else g.setClip( rect[0], rect[1], rect[2], rect[3] );
        int w = Math.min( frame[2], s.image.getWidth( ) );
        int h = Math.min( frame[3], s.image.getHeight( ) );
        int dx = mirror ? -frame[0] - w : frame[0];
        g.drawRegion( s.image, 0, 0, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + frame[1],
                Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, 320, 240 );
    }

    /** Paints the current frame n px lower (a layer under what is painted next). */
    public void paintLayer(Graphics g, int n) {
        y += n;
        paint( g );
        y -= n;
    }

    public void release() {
        frame = null;
        boxes = null;
        actions = null;
    }
}
