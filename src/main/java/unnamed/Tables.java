package unnamed;

/**
 * Number tables from /bin/tables.bin: a count of rows, then per row a count and its values. Row 0
 * is the player at a new game: 0 HP, 1 MP, 2 EXP to the next level, 3 money, 4 attack, 5 the
 * second protected value, 6 defense, 7 HP, 8 MP and 9 attack gained per level, 10 MP cost of a
 * skill shot.
 */
public final class Tables {

    public static short[][] values;

    public static void load() {
        DataReader r = new DataReader( "/bin/tables.bin" );
        values = new short[r.nextInt( )][];
        for( int i = 0; i < values.length; i++ ) values[i] = r.shortList( );
    }
}
