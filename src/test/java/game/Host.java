package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Stands between the MIDlet and MicroEmulator to see what the game asks of the platform: the
 * platform requests and notifyDestroyed (which only CMIDlet.destroyApp calls). It answers the
 * `link-url` app property with link when not null, and keeps the JVM alive on destroy. Also reads
 * GameCanvas's private statics.
 */
public final class Host {

    public static final Vector requests = new Vector( );
    public static volatile boolean destroyed;

    public static void watch(final String link) {
        Harness.boot( );
        final MicroEmulator host = MIDletBridge.getMicroEmulator( );
        MIDletBridge.setMicroEmulator( (MicroEmulator) Proxy.newProxyInstance( Host.class.getClassLoader( ),
                new Class[] {MicroEmulator.class}, new InvocationHandler( ) {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        String n = m.getName( );
                        if( n.equals( "platformRequest" ) ) {
                            requests.addElement( a[0] );
                            return Boolean.FALSE;
                        }
                        if( n.equals( "notifyDestroyed" ) ) {
                            destroyed = true;
                            return null;
                        }
                        if( n.equals( "getAppProperty" ) && "link-url".equals( a[0] ) && link != null ) return link;
                        return m.invoke( host, a );
                    }
                } ) );
    }

    public static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField( name );
            f.setAccessible( true );
            return f.get( null );
        } catch (Exception e) {
            throw new RuntimeException( e );
        }
    }

    public static int cursor() {
        return ( (Integer) get( "menuCursor" ) ).intValue( );
    }

    /** On the title menu: walks right to entry and presses key there. */
    public static void choose(int entry, int key) {
        Harness.boot( );
        Harness.toTitleMenu( );
        while( cursor( ) != entry ) Harness.press( -4 );
        Harness.press( key );
    }
}
