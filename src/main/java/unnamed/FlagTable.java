package unnamed;

import game.GameCanvas;

/**
 * Story flags (switch flags from 38), variables and the event scripts of the current map.
 * /bin/event.bin: "flags N variables V types K" then K ids of flags of type 2 (reset on each map
 * load); then per map: "map id", "texts T" and T times (text signCount signs(3 each)), "scripts S"
 * and S times (length commands). A command is an opcode and its numbers:
 * <pre>
 *  0 end                                    back to play
 *  1 dialog type speaker position portrait text    scene 15
 *  2 choice question                        scene 18
 *  3 branch question answer target          go to target (numbers from the script's start) on that answer
 *  4 flag index value
 *  5 variable index value
 *  6 move actor x y speed wait              walk an actor (scene 4 until it arrives when wait)
 *  7 action actor action wait               play an action (scene 4 until it ends when wait)
 *  8 scroll x y speed                       scene 17 (x -1: back to the player)
 *  9 cutscene script owner wait             play a cutscene (scene 19 when wait, else in play)
 * 10 warp map x y action                    load map at x, y (pixels)
 * 11 show kind text                         kind 0 the credits (text), 1 the intro; scene 1
 * 12 enable actor on                       wake (1) or hide and stop (0) an actor
 * </pre>
 */
public final class FlagTable {

    public static short[]   flags;
    public static short[]   variables;
    public static byte[]    flagTypes;

    public static String[]  dialogTexts;
    public static short[][] dialogSigns;
    public static int[]     scriptTable;
    public static short[]   scriptData;

    /** True while run() executes; setScene clears it when scene 16 is left (the script may go on). */
    public static boolean   scriptRunning;
    /** The next command of the current event script, -1 when none runs. */
    private static int      pc = -1;
    private static int      scriptStart;
    public static int       pendingMoves;
    public static int       pendingAnims;
    public static Entity    waitActor;

    public static void init() {
        DataReader r = new DataReader( "/bin/event.bin" );
        r.next( );
        flags = new short[r.nextInt( )];
        r.next( );
        variables = new short[r.nextInt( )];
        flagTypes = new byte[flags.length];
        r.next( );
        short[] reset = r.shortList( );
        for( int i = 0; i < reset.length; i++ ) flagTypes[reset[i]] = 2;
    }

    /** Reads the texts and event scripts of map mapId. */
    public static void load(int mapId) {
        DataReader r = new DataReader( "/bin/event.bin" );
        r.next( );
        r.nextInt( );
        r.next( );
        r.nextInt( );
        r.next( );
        r.shortList( );
        while( r.hasNext( ) ) {
            r.next( );
            int id = r.nextInt( );
            r.next( );
            String[] texts = new String[r.nextInt( )];
            short[][] signs = new short[texts.length][];
            for( int i = 0; i < texts.length; i++ ) {
                texts[i] = r.next( );
                signs[i] = r.shorts( r.nextInt( ) * 3 );
            }
            r.next( );
            int[] table = new int[r.nextInt( )];
            short[][] scripts = new short[table.length][];
            int size = 0;
            for( int i = 0; i < table.length; i++ ) {
                scripts[i] = r.shortList( );
                table[i] = size;
                size += scripts[i].length;
            }
            if( id != mapId ) continue;
            dialogTexts = texts;
            dialogSigns = signs;
            scriptTable = table;
            scriptData = new short[size];
            for( int i = 0; i < table.length; i++ ) System.arraycopy( scripts[i], 0, scriptData, table[i], scripts[i].length );
            scriptRunning = false;
            pc = -1;
            return;
        }
    }

    /** Starts event script n (scene 16). */
    public static void start(int n) {
        if( n < 0 || scriptTable == null || n >= scriptTable.length ) return;
        pc = scriptStart = scriptTable[n];
        scriptRunning = true;
        waitActor = null;
        GameCanvas.setScene( 16 );
    }

    /** Scene 16: runs the script until a command waits, or back to play at its end. */
    public static void run() {
        if( pc < 0 || scriptData == null ) {
            pc = -1;
            GameCanvas.setScene( 4 );
            return;
        }
        scriptRunning = true;
        if( waitActor != null ) {
            waitActor.blocking = false;
            waitActor = null;
        }
        while( true ) {
            short[] d = scriptData;
            int op = d[pc++];
            switch( op ) {
                case 1: {
                    GameCanvas.dialogType = d[pc++];
                    GameCanvas.dialogSpeakerId = d[pc++];
                    GameCanvas.dialogPosition = d[pc++];
                    GameCanvas.dialogPortraitId = d[pc++];
                    GameCanvas.dialogIndex = d[pc++];
                    short[] r = Layout.getRect( 8, GameCanvas.dialogType == 1 ? 1 : 2 );
                    Hud.dialogBox = Hud.createBox( r[0], r[1], r[2], r[3], 8, Hud.boxStyle, 3 );
                    GameCanvas.setScene( 15 );
                    return;
                }
                case 2:
                    GameCanvas.choiceIndex = (byte) d[pc++];
                    GameCanvas.setScene( 18 );
                    return;
                case 3: {
                    int question = d[pc++], answer = d[pc++], target = d[pc++];
                    if( ObjectTypes.choiceResults[question] == answer ) pc = scriptStart + target;
                    break;
                }
                case 4:
                    flags[d[pc]] = d[pc + 1];
                    pc += 2;
                    break;
                case 5:
                    variables[d[pc]] = d[pc + 1];
                    pc += 2;
                    break;
                case 6: {
                    Entity e = Entity.findById( d[pc], true );
                    e.startMove( d[pc + 1], d[pc + 2], d[pc + 3] );
                    pendingMoves++;
                    boolean wait = d[pc + 4] != 0;
                    pc += 5;
                    if( wait ) {
                        waitFor( e );
                        return;
                    }
                    break;
                }
                case 7: {
                    Entity e = Entity.findById( d[pc], true );
                    e.startAnimation( d[pc + 1] );
                    pendingAnims++;
                    boolean wait = d[pc + 2] != 0;
                    pc += 3;
                    if( wait ) {
                        waitFor( e );
                        return;
                    }
                    break;
                }
                case 8: {
                    int x = d[pc], y = d[pc + 1];
                    if( x < 0 ) {
                        x = GameCanvas.levelPlayer.posX >> 8;
                        y = ( GameCanvas.levelPlayer.posY >> 8 ) - 40;
                    }
                    GameCanvas.cameraTargetX = x << 8;
                    GameCanvas.cameraTargetY = y << 8;
                    GameCanvas.scrollStep = d[pc + 2] << 8;
                    pc += 3;
                    GameCanvas.setScene( 17 );
                    return;
                }
                case 9: {
                    GameCanvas.activeScript = d[pc];
                    GameCanvas.scriptFrame = -1;
                    GameCanvas.scriptOwnerId = d[pc + 1];
                    GameCanvas.scriptActor = Entity.findById( d[pc + 1], true );
                    boolean wait = d[pc + 2] != 0;
                    pc += 3;
                    if( wait ) {
                        GameCanvas.setScene( 19 );
                        return;
                    }
                    break;
                }
                case 10:
                    scriptRunning = false;
                    int at = pc;
                    pc = -1;
                    GameCanvas.warpTo( d[at], d[at + 1], d[at + 2], d[at + 3], false );
                    return;
                case 11:
                    if( d[pc] == 0 ) {
                        GameCanvas.currentResource = "/bin/res.bin";
                    } else {
                        GameCanvas.currentResource = "/bin/beging.bin";
                    }
                    GameCanvas.dialogIndex = d[pc + 1];
                    GameCanvas.menuTarget = 0;
                    pc += 2;
                    GameCanvas.setScene( 1 );
                    return;
                case 12: {
                    Entity e = Entity.findById( d[pc], true );
                    if( e != null ) e.setEnabled( d[pc + 1] != 0 );
                    pc += 2;
                    break;
                }
                default:
                    scriptRunning = false;
                    pc = -1;
                    GameCanvas.setScene( 4 );
                    return;
            }
        }
    }

    private static void waitFor(Entity e) {
        waitActor = e;
        e.blocking = true;
        GameCanvas.setScene( 4 );
    }

    /** Counts the actors still walking; false when none is. */
    public static boolean stepMoves() {
        pendingMoves = 0;
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            if( GameCanvas.actors[i].moving ) pendingMoves++;
        }
        return pendingMoves > 0;
    }

    /** Counts the actors still playing a scripted action; false when none is. */
    public static boolean stepAnims() {
        pendingAnims = 0;
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            if( GameCanvas.actors[i].animating ) pendingAnims++;
        }
        return pendingAnims > 0;
    }
}
