/*
 * Stores and restores the whole running game as a single byte record in the MIDP record store.
 * save first copies the flags, whole-pixel position, direction and action of each qualifying
 * active actor into Entity data and lets GameCanvas.saveActorStates keep the current map's states,
 * then serializes GameCanvas, FlagTable, player and protected-value state in a fixed order. load
 * reads the same fields back in the same order, but into the statics player, action and
 * protectedValues rather than into the live player. Any field added to one side must be added at
 * the same place on the other, or every later read shifts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.Frame;
import game.GameCanvas;
import game.SecureValue;

/**
 * The save, record 1 of the RecordStore NAME: map id, the player (stats, position in 8.8, action),
 * story flags, variables, the per-map actor states (GameCanvas.savedStates), the protected values
 * and the items.
 */
public final class SaveGame {

    /**
     * The one store name exists() checks for.
     */
    public static final String NAME = "EVIL_HUNTER2_GAME";

    /**
     * Filled only by load: a new Player carrying the read stats, 8.8 position and items, with the
     * saved action kept beside it in action.
     */
    public static Player        player;
    public static int           action;
    /**
     * Two slots, each saved as a short kind plus an int value; a null slot is written as kind 0
     * and value 0 and comes back from load as SecureValue.wrap(0, 0), not as null.
     */
    public static SecureValue[] protectedValues = new SecureValue[2];

    public static boolean exists() {
        String[] names = RecordStore.listRecordStores( );
        // MIDP returns null here when the suite owns no record stores at all.
        if( names == null ) return false;
        for( int i = 0; i < names.length; i++ ) {
            if( NAME.equals( names[i] ) ) return true;
        }
        return false;
    }

    public static void delete(String name) {
        try {
            // Any RecordStoreException, such as the store not existing, is swallowed, so deleting
            // a missing save does nothing.
            RecordStore.deleteRecordStore( name );
        } catch (RecordStoreException e) {
        }
    }

    /** Writes the game as it is now, after keeping the current map's persistent actors. */
    public static boolean save(String name) {
        Player p = GameCanvas.levelPlayer;
        // Walks the active actors as a linked list: each slot's successor is in nextActor, and a
        // negative index ends it.
        for( int slot = GameCanvas.firstActive; slot >= 0; slot = GameCanvas.nextActor[slot] ) {
            Entity e = GameCanvas.actors[slot];
            // Only actors with a map actor id (not negative) are kept, and only those passing this
            // flag test.
            if( e.actorId >= 0 && e.testFlag( -2147483628 ) ) {
                Entity.setData( e.actorId, (short) 2, e.flags );
                // Positions are 8.8 fixed point, so the shift keeps whole pixels; posX 6784 stores
                // 26.
                Entity.setData( e.actorId, (short) 8, e.posX >> 8 );
                Entity.setData( e.actorId, (short) 9, e.posY >> 8 );
                Entity.setData( e.actorId, (short) 7, e.direction );
                Entity.setData( e.actorId, (short) 3, e.action );
            }
        }
        // Runs before the stream is built, so whatever it puts into savedStates for the current
        // map is written below.
        GameCanvas.saveActorStates( GameCanvas.currentMapId );
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeInt( GameCanvas.currentMapId );
            // Unlike the actors above, the player's position is written as raw 8.8 values.
            writeShorts( out, p.stats );
            out.writeInt( p.posX );
            out.writeInt( p.posY );
            out.writeInt( p.action );
            writeShorts( out, FlagTable.flags );
            writeShorts( out, FlagTable.variables );
            // A count, then one UTF key and one length-prefixed short array per entry; the
            // enumeration order does not matter because load puts every entry back into the table.
            out.writeInt( GameCanvas.savedStates.size( ) );
            for( Enumeration keys = GameCanvas.savedStates.keys( ); keys.hasMoreElements( ); ) {
                String key = (String) keys.nextElement( );
                out.writeUTF( key );
                writeShorts( out, (short[]) GameCanvas.savedStates.get( key ) );
            }
            for( int i = 0; i < protectedValues.length; i++ ) {
                out.writeShort( protectedValues[i] == null ? 0 : protectedValues[i].kind );
                out.writeInt( protectedValues[i] == null ? 0 : protectedValues[i].value );
            }
            writeItems( out, p.items );
            writeItems( out, p.specialItems );
            byte[] record = bytes.toByteArray( );
            RecordStore store = RecordStore.openRecordStore( name, true );
            // An empty store gets id 1 from its first addRecord under MIDP, so the save always
            // lives in record 1 and later saves overwrite it.
            if( store.getNumRecords( ) == 0 ) store.addRecord( record, 0, record.length );
            else store.setRecord( 1, record, 0, record.length );
            store.closeRecordStore( );
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads record id of store name; false when there is none. */
    public static boolean load(String name, int id) {
        if( !exists( ) ) return false;
        try {
            RecordStore store = RecordStore.openRecordStore( name, false );
            // The whole record is read and the store closed before parsing begins.
            byte[] record = store.getRecord( id );
            store.closeRecordStore( );
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( record ) );
            GameCanvas.currentMapId = in.readInt( );
            // The live GameCanvas.levelPlayer is not touched here.
            player = new Player( );
            player.stats = readShorts( in );
            player.posX = in.readInt( );
            player.posY = in.readInt( );
            action = in.readInt( );
            FlagTable.flags = readShorts( in );
            FlagTable.variables = readShorts( in );
            // Cleared first so map states of a game played before the load do not survive
            // alongside the saved ones.
            GameCanvas.savedStates.clear( );
            for( int n = in.readInt( ); n > 0; n-- ) {
                String key = in.readUTF( );
                GameCanvas.savedStates.put( key, readShorts( in ) );
            }
            for( int i = 0; i < protectedValues.length; i++ ) {
                short kind = in.readShort( );
                // The kind is read before the value, matching the order save writes them.
                protectedValues[i] = SecureValue.wrap( kind, in.readInt( ) );
            }
            // Appends to the new Player's vectors, in saved order.
            readItems( in, player.items );
            readItems( in, player.specialItems );
            return true;
        } catch (Exception e) {
            // A short or corrupt record ends here with false, but fields already read before the
            // failure stay assigned.
            return false;
        }
    }

    /**
     * Length-prefixed: an int count, then two bytes per entry; {5, -1} takes 4 + 2 + 2 = 8 bytes.
     */
    private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeInt( a.length );
        for( int i = 0; i < a.length; i++ ) out.writeShort( a[i] );
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        // The length comes from the data; a negative one throws and load reports false.
        short[] a = new short[in.readInt( )];
        for( int i = 0; i < a.length; i++ ) a[i] = in.readShort( );
        return a;
    }

    /**
     * Each item is written as its kind and id, the two values Frame.create needs to rebuild it.
     */
    private static void writeItems(DataOutputStream out, java.util.Vector items) throws IOException {
        out.writeInt( items.size( ) );
        for( int i = 0; i < items.size( ); i++ ) {
            Frame f = (Frame) items.elementAt( i );
            out.writeShort( f.kind );
            out.writeShort( f.id );
        }
    }

    private static void readItems(DataInputStream in, java.util.Vector items) throws IOException {
        // Adds to whatever the vector already holds, without clearing it.
        for( int n = in.readInt( ); n > 0; n-- ) {
            short kind = in.readShort( );
            items.addElement( Frame.create( kind, in.readShort( ) ) );
        }
    }
}
