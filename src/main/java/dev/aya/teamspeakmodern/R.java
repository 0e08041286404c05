package dev.aya.teamspeakmodern;

/**
 * The client's resource ids that the styling code switches on and looks up. Where Target names the
 * same resource, the value is Target's, so the two stay joined.
 */
final class R {
    private R() {
    }

    static final class layout {
        static final int fragment_chat_privatchat_2 = Target.CHAT;
        static final int ts3fragment_connection_view = Target.CONNECTION;
        static final int v_addnewitem = 2131492930;
        static final int view_bookmarkitems = Target.BOOKMARK;
        static final int view_bookmarkitems_active = 2131492954;
        static final int view_bookmarkitems_micro = 2131492955;
        static final int view_bookmarklistitems = Target.BOOKMARKS;
        static final int view_chatlistitem = Target.CHAT_LIST_ITEM;
        static final int view_chatmessageitem = Target.CHAT_MESSAGE;
        static final int view_clientitem = 2131492956;
        static final int view_clientitem_activity = 2131492957;
        static final int view_clientitem_client_view = Target.CLIENT;
        static final int view_clientitem_selectable = 2131492958;
        static final int view_clientitem_server_view = 2131492959;
        static final int view_mainscreen = Target.MAIN;

        private layout() {
        }
    }

    static final class id {
        static final int actionBar = Target.TOOLBAR;
        static final int addNewItemList = 2131297100;
        static final int away_mode = 2131297101;
        static final int barClosed = Target.BOTTOM_BAR;
        static final int bicConnectedImage = 2131297102;
        static final int bicDesc = Target.BOOKMARK_LABEL;
        static final int bicImage = Target.BOOKMARK_ICON;
        static final int bookmarkItemContentParent = Target.BOOKMARK_CONTAINER;
        static final int bookmarkList = Target.BOOKMARK_LIST;
        static final int btn_bookmark_add = Target.ADD_BOOKMARK;
        static final int btn_bookmark_remove = 2131297103;
        static final int button_PTT = 2131297104;
        static final int button_add_file = 2131297105;
        static final int button_bold = Target.CHAT_BOLD;
        static final int button_image = 2131297106;
        static final int button_send = Target.CHAT_SEND;
        static final int ccDesc = 2131297107;
        static final int ccImage = 2131297108;
        static final int ccmDesc = 2131297109;
        static final int ccmImage = 2131297110;
        static final int chatMessageName = Target.MESSAGE_AUTHOR;
        static final int chatMessageText = Target.MESSAGE_TEXT;
        static final int chatMessageTimestamp = Target.MESSAGE_TIME;
        static final int chatName = Target.CHAT_PARTNER;
        static final int clEnterText = Target.CHAT_COMPOSER;
        static final int clImage = 2131297111;
        static final int clInfo = Target.CHAT_LAST_MESSAGE;
        static final int clName = Target.CHAT_TITLE;
        static final int clTimestamp = 2131297112;
        static final int connection_list = Target.CHANNEL_LIST;
        static final int desktop_chat_tree = 2131297113;
        static final int edit_text = Target.CHAT_INPUT;
        static final int floatingButton_PTT = Target.PTT;
        static final int menu_activity = 2131297114;
        static final int menu_notification = 2131297115;
        static final int messageBox = Target.MESSAGE_BUBBLE;
        static final int navigationContainer = 2131297116;
        static final int swiperefresh = Target.SWIPE_REFRESH;
        static final int talk_mode = 2131297117;
        static final int toolbarBg = 2131297118;

        private id() {
        }
    }

    static final class drawable {
        static final int bookmark_connected = 2131231120;
        static final int bookmark_disconnected = 2131231121;
        static final int custom_border_bg = 2131231122;
        static final int message_box_me = Target.OUTGOING;
        static final int message_box_not_me = Target.INCOMING;
        static final int message_box_servermessage = Target.SYSTEM_MESSAGE;

        private drawable() {
        }
    }
}
