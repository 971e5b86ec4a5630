package unnamed;

import game.GameCanvas;

/**
 * The view: x, y its top-left in world pixels, viewRect {left, top, right, bottom}, cameraCenter
 * its centre x. centerOn and followCamera place it; update(true) centres it on (targetX, targetY),
 * update(false) leaves it where it is; both then keep it inside the map (and, when locked, inside
 * bounds), apply Entity.cameraLock (0x02000000 x fixed at cameraLockX, 0x04000000 y at
 * cameraLockY, 0x08000000 both; low nibble: 1 no scroll left, 2 right, 4 up, 8 down, from where it
 * was) and shake it while Hud.shake runs.
 */
public final class Camera {

    public static int      x, y;
    public static short[]  viewRect = new short[4];
    public static int      cameraCenter;
    public static Entity   target;
    public static int      targetX, targetY;
    public static boolean  locked;
    public static short[]  bounds = new short[4];
    private static int     baseX, baseY;

    public static void centerOn(int cx, int cy) {
        targetX = cx;
        targetY = cy;
        place( cx - 160, cy - 120 );
    }

    public static void update(boolean follow) {
        if( follow ) place( targetX - 160, targetY - 120 );
        else place( baseX, baseY );
    }

    private static void place(int nx, int ny) {
        int lock = Entity.cameraLock;
        if( ( lock & 1 ) != 0 && nx < baseX ) nx = baseX;
        if( ( lock & 2 ) != 0 && nx > baseX ) nx = baseX;
        if( ( lock & 4 ) != 0 && ny < baseY ) ny = baseY;
        if( ( lock & 8 ) != 0 && ny > baseY ) ny = baseY;
        if( ( lock & 0x0a000000 ) != 0 ) nx = Entity.cameraLockX - 160;
        if( ( lock & 0x0c000000 ) != 0 ) ny = Entity.cameraLockY - 120;
        if( locked ) {
            nx = Math.max( bounds[0], Math.min( nx, bounds[2] - 320 ) );
            ny = Math.max( bounds[1], Math.min( ny, bounds[3] - 240 ) );
        }
        if( GameCanvas.mapRenderer != null ) {
            TileMap m = GameCanvas.mapRenderer.map;
            nx = Math.max( 0, Math.min( nx, m.width - 320 ) );
            ny = Math.max( 0, Math.min( ny, m.height - 240 ) );
        }
        baseX = nx;
        baseY = ny;
        int s = Hud.shakeOffset( );
        x = nx + s;
        y = ny + s;
        viewRect[0] = (short) x;
        viewRect[1] = (short) y;
        viewRect[2] = (short) ( x + 320 );
        viewRect[3] = (short) ( y + 240 );
        cameraCenter = x + 160;
    }
}
