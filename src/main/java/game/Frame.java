package game;

import unnamed.Texts;

/**
 * An item the player holds: kind 0 an item (Texts.itemNames), 1 a special item
 * (Texts.specialNames).
 */
public final class Frame {

    public short kind;
    public short id;

    public static Frame create(short kind, short id) {
        Frame f = new Frame( );
        f.kind = kind;
        f.id = id;
        return f;
    }

    public String getName() {
        String[] names = kind == 0 ? Texts.itemNames : Texts.specialNames;
        return id >= 0 && id < names.length ? names[id] : "?";
    }
}
