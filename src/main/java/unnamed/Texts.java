package unnamed;

/**
 * Texts: the UI labels here, the rest loaded from /bin/text.bin by ObjectTypes.initTexts.
 */
public final class Texts {

    public static String[] tips;
    public static String[] mapNames;
    public static String[] itemNames;
    public static String[] specialNames;
    public static String[] taskNames;
    public static String[] confirmLabels = {"\u786e\u5b9a", "\u53d6\u6d88"};
    public static String[] soundOptions  = {"\u5f00", "\u5173"};
}
