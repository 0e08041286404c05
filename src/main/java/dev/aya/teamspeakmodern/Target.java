package dev.aya.teamspeakmodern;

/**
 * Holds fixed identifiers of the client this module works with: its package name, a version
 * number, fully qualified class names built from the package name, and groups of int identifiers.
 * All members are compile-time constants, so every class using them inlines the values when
 * compiled. The private constructor keeps the class from being instantiated.
 */
final class Target {
    static final String PACKAGE = "com.teamspeak.ts3client";
    static final long VERSION = 333L;
    /**
     * The class name constants below are built by appending to PACKAGE, so they depend on it and
     * would change with it.
     */
    static final String ACTIVITY = PACKAGE + ".StartGUIFragment";
    static final String SETTINGS = PACKAGE + ".settings.h2";
    static final String FLOATING_BUTTON = PACKAGE + ".customs.FloatingButton";

    /**
     * These int constants are plain numeric literals; this class gives no meaning to them beyond
     * their names and values.
     */
    static final int CONNECTION = 2131492929;
    static final int FOLDER = 2131492949;
    static final int BOOKMARK = 2131492948;
    static final int CHANNEL = 2131492950;
    static final int CLIENT = 2131492953;
    static final int CHAT = 2131492921;
    static final int CHAT_MESSAGE = 2131492951;
    static final int CHAT_LIST_ITEM = 2131492952;
    static final int CHAT_LIST = 2131492978;
    static final int BOOKMARK_SECTION = 2131492973;
    static final int BOTTOM_BAR = 2131296433;
    static final int BOOKMARKS = 2131492977;
    static final int TOOLBAR = 2131297050;
    static final int ALERT_TITLE = 2131296361;
    static final int ALERT_CONTENT = 2131296641;
    static final int ALERT_CUSTOM = 2131296650;
    static final int ALERT_BUTTONS = 2131296437;
    static final int ALERT_CONTAINER = 2131296823;
    static final int ALERT_HEADER = 2131297052;
    static final int CUSTOM_ALERT_TITLE = 2131296653;
    static final int CUSTOM_ALERT_CONTENT = 2131296651;
    static final int CUSTOM_ALERT_BUTTONS = 2131296652;
    static final int MAIN = 2131492982;
    static final int BOOKMARK_LIST = 2131296430;
    static final int CHANNEL_LIST = 2131296699;
    static final int CHAT_COMPOSER = 2131296520;
    static final int AUDIO_ROWS_FIRST = 2131296367;
    static final int AUDIO_ROWS_LAST = 2131296371;
    static final int AUDIO_LABEL_FIRST = 2131296380;
    static final int AUDIO_LABEL_LAST = 2131296383;
    static final int AUDIO_SCROLL = 2131296377;
    static final int CHAT_PARTNER = 2131296523;
    static final int CHAT_BOLD = 2131296511;
    static final int CHAT_ITALIC = 2131296521;
    static final int CHAT_UNDERLINE = 2131296525;

    static final int INCOMING = 2131231088;
    static final int OUTGOING = 2131231090;
    static final int SYSTEM_MESSAGE = 2131231089;
    static final int TRANSPARENT = 2131231116;

    static final int BOOKMARK_CONTAINER = 2131296639;
    static final int BOOKMARK_DRAG = 2131230820;
    static final int BOOKMARK_SWIPE = 2131230821;
    static final int BOOKMARK_ICON = 2131296412;
    static final int BOOKMARK_LABEL = 2131296775;
    static final int CHANNEL_NAME = 2131296688;
    static final int CHANNEL_INDICATOR = 2131296687;
    static final int CLIENT_NAME = 2131296691;
    static final int FOLDER_ICON = 2131296714;
    static final int SPACER_ARROW = 2131296693;
    static final int SPACER_NAME = 2131296694;
    static final int SPACER_CENTER = 2131492968;
    static final int SPACER_LEFT = 2131492969;
    static final int SPACER_RIGHT = 2131492971;
    static final int SPACER_FILL = 2131492970;
    static final int ADD_BOOKMARK = 2131296710;
    static final int ADD_FOLDER = 2131296711;
    static final int LICENSE_PAGE = 2131296786;
    static final int CHANNEL_DESCRIPTION = 2131296490;
    static final int CHATS = 2131296510;
    static final int CHAT_CLOSE = 2131296506;
    static final int CHAT_LAST_MESSAGE = 2131296507;
    static final int CHAT_TITLE = 2131296508;
    static final int CHAT_UNREAD = 2131296509;
    static final int CHAT_SEND = 2131296512;
    static final int CHAT_INPUT = 2131296522;
    static final int SUBSCRIBE = 2131296796;
    static final int VOICE_CHAT = 2131296795;
    static final int MESSAGE_BUBBLE = 2131296515;
    static final int MESSAGE_TEXT = 2131296517;
    static final int MESSAGE_TIME = 2131296518;
    static final int MESSAGE_AUTHOR = 2131296519;
    static final int MIC_MUTE = 2131297047;
    static final int PTT = 2131297048;
    static final int SOUND_MUTE = 2131297049;

    static final int FRAGMENT_CONTAINER = 2131296966;
    static final int SWIPE_REFRESH = 2131296973;

    /**
     * Private and empty so the class serves only as a holder for its static constants.
     */
    private Target() {
    }
}
