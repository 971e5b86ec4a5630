package unnamed;

import game.GameCanvas;

/**
 * The game's tables. Files, tokens (see DataReader):
 * <pre>
 * /bin/types.bin: counts animations sheets menuAnimations menuSheets
 *                 types N     then per type: code attributeMask animation
 *                 maps M      then per map: count animationIds (what the map loads)
 * /bin/actors.bin, per map: map id modeFlags portraitSlot
 *                 actors N    then per actor: fieldCount fields (0 type, 1 category, 2 flags,
 *                             3 action, 4 layer, 5 event script (-1 none), 6 unused, 7 direction,
 *                             8 x, 9 y, 10..13 rect, 14 unused, 15.. params)
 *                 scripts S   then per cutscene: length actorCount actorIds, then per actor:
 *                             keyCount, keyCount x (frame x y action direction)
 * /bin/text.bin:  tips, mapNames, items, specials, tasks (each a string list),
 *                 styles N (color font), choices N (text signCount signs(3 each) options)
 * </pre>
 */
public final class ObjectTypes {

    public static short[]       codes;
    public static short[]       masks;
    public static short[]       typeAnimations;
    public static short[][]     mapAnimations;

    public static short[]       actorData;
    public static int[]         actorOffsets;
    public static int           actorCount;
    public static int           modeFlags;
    public static short         portraitSlot = -1;

    public static int           animationCount;
    public static Animation[]   animations;
    public static AnimationStore[] sprites;
    public static Animation[]   menuAnimations;
    public static AnimationStore[] menuSprites;

    public static int           scriptCount;
    public static short[]       scriptLengths;
    public static short[]       scriptActorCounts;
    public static short[][]     scriptActors;
    /** [script][actor] -> keyframes of 5: frame, x, y, action, direction. */
    public static short[][][]   scriptData;

    public static String[]      choiceTexts;
    public static short[][]     choiceSigns;
    public static String[][]    choiceOptions;
    public static int[]         choiceResults;
    public static short[][]     textStyles;

    public static ObjectTypes create() {
        return new ObjectTypes( );
    }

    /** Makes room for the animations and sheets. */
    public void init() {
        DataReader r = new DataReader( "/bin/types.bin" );
        r.next( );
        animationCount = r.nextInt( );
        animations = new Animation[animationCount];
        sprites = new AnimationStore[r.nextInt( )];
        menuAnimations = new Animation[r.nextInt( )];
        menuSprites = new AnimationStore[r.nextInt( )];
    }

    public static void initTables() {
        DataReader r = new DataReader( "/bin/types.bin" );
        r.next( );
        r.shorts( 4 );
        r.next( );
        int n = r.nextInt( );
        codes = new short[n];
        masks = new short[n];
        typeAnimations = new short[n];
        for( int i = 0; i < n; i++ ) {
            codes[i] = (short) r.nextInt( );
            masks[i] = (short) r.nextInt( );
            typeAnimations[i] = (short) r.nextInt( );
        }
        r.next( );
        mapAnimations = new short[r.nextInt( )][];
        for( int i = 0; i < mapAnimations.length; i++ ) mapAnimations[i] = r.shortList( );
    }

    public static void initTexts() {
        DataReader r = new DataReader( "/bin/text.bin" );
        r.next( );
        Texts.tips = r.stringList( );
        r.next( );
        Texts.mapNames = r.stringList( );
        r.next( );
        Texts.itemNames = r.stringList( );
        r.next( );
        Texts.specialNames = r.stringList( );
        r.next( );
        Texts.taskNames = r.stringList( );
        r.next( );
        textStyles = new short[r.nextInt( )][];
        for( int i = 0; i < textStyles.length; i++ ) textStyles[i] = r.shorts( 2 );
        r.next( );
        int n = r.nextInt( );
        choiceTexts = new String[n];
        choiceSigns = new short[n][];
        choiceOptions = new String[n][];
        choiceResults = new int[n];
        for( int i = 0; i < n; i++ ) {
            choiceTexts[i] = r.next( );
            choiceSigns[i] = r.shorts( r.nextInt( ) * 3 );
            choiceOptions[i] = r.stringList( );
        }
    }

    /** Reads the actors and cutscenes of map mapId, and makes the per-actor slot and mask arrays. */
    public void loadMap(int mapId) {
        DataReader r = new DataReader( "/bin/actors.bin" );
        while( r.hasNext( ) ) {
            r.next( );
            int id = r.nextInt( );
            int mode = r.nextInt( );
            short portrait = (short) r.nextInt( );
            r.next( );
            int n = r.nextInt( );
            int[] offsets = new int[n];
            short[][] records = new short[n][];
            int size = 0;
            for( int i = 0; i < n; i++ ) {
                records[i] = r.shortList( );
                offsets[i] = size;
                size += records[i].length;
            }
            r.next( );
            int s = r.nextInt( );
            short[] lengths = new short[s];
            short[] counts = new short[s];
            short[][] ids = new short[s][];
            short[][][] tracks = new short[s][][];
            for( int i = 0; i < s; i++ ) {
                lengths[i] = (short) r.nextInt( );
                counts[i] = (short) r.nextInt( );
                ids[i] = r.shorts( counts[i] );
                tracks[i] = new short[counts[i]][];
                for( int a = 0; a < counts[i]; a++ ) tracks[i][a] = r.shorts( r.nextInt( ) * 5 );
            }
            if( id != mapId ) continue;
            modeFlags = mode;
            portraitSlot = portrait;
            actorCount = n;
            actorOffsets = offsets;
            actorData = new short[size];
            for( int i = 0; i < n; i++ ) System.arraycopy( records[i], 0, actorData, offsets[i], records[i].length );
            scriptCount = s;
            scriptLengths = lengths;
            scriptActorCounts = counts;
            scriptActors = ids;
            scriptData = tracks;
            GameCanvas.actorSlots = new short[n];
            GameCanvas.actorMasks = new long[n];
            return;
        }
        throw new RuntimeException( "no map " + mapId );
    }
}
