package game;

/**
 * A protected value of the save (money is SaveGame.protectedValues[0]): a kind and a value, kept
 * as they are (no encoding).
 */
public final class SecureValue {

    public short kind;
    public int   value;

    public static SecureValue wrap(short kind, int value) {
        SecureValue v = new SecureValue( );
        v.kind = kind;
        v.value = value;
        return v;
    }
}
