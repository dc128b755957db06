/*
 * Gathers the SDK's resource ids into public int constants grouped by resource kind: view ids in
 * two groups, then layouts, menus and strings, then drawables in two groups. Each constant is
 * simply assigned from the matching R field, so it can be passed anywhere the framework takes a
 * resource id; StatusFragment, for instance, hands StringRes values to TextView.setText(int). The
 * groups are static nested classes, so callers reach a value as AppResources.StringRes.name
 * without an instance. Only some of the SDK's resources appear here; other screens read ids such
 * as revechatsdk_status_connecting or revechatsdk_today straight from R.
 */
package com.elvalio.revechatsdk;

/**
 * Resource ids of the SDK under the names its screens use. Every value is the SDK's own R value,
 * so both naming sets (IdRes/Ids, DrawableRes/Drawables) point at the same resources.
 */
public final class AppResources {

    /**
     * View ids from R.id. Each name sits in only one of the two id groups, so a new id has to be
     * added to whichever group its callers read.
     */
    public static final class IdRes {
        public static final int action_attach = R.id.action_attach;
        public static final int action_clear_all = R.id.action_clear_all;
        public static final int action_close = R.id.action_close;
        public static final int attachDocument = R.id.attachDocument;
        public static final int attachFromCamera = R.id.attachFromCamera;
        public static final int attachFromGallery = R.id.attachFromGallery;
        public static final int buttonNo = R.id.buttonNo;
        public static final int buttonYes = R.id.buttonYes;
        public static final int container = R.id.container;
        public static final int coverView = R.id.coverView;
        public static final int enterMessage = R.id.enterMessage;
        public static final int my_toolbar = R.id.my_toolbar;
        public static final int parentLayout = R.id.parentLayout;
        public static final int recyclerView = R.id.recyclerView;
        public static final int reveal_items = R.id.reveal_items;
        public static final int sendLayout = R.id.sendLayout;
        public static final int sendMessage = R.id.sendMessage;
        public static final int startChat = R.id.startChat;
        public static final int startChatLayout = R.id.startChatLayout;
        public static final int textMessageContent = R.id.textMessageContent;
        public static final int textTitleContent = R.id.textTitleContent;
    }

    /**
     * A second group of R.id values; none of these seven names also appears in IdRes.
     */
    public static final class Ids {
        public static final int browseFiles = R.id.browseFiles;
        public static final int docDate = R.id.docDate;
        public static final int docImageView = R.id.docImageView;
        public static final int docListView = R.id.docListView;
        public static final int docName = R.id.docName;
        public static final int docSize = R.id.docSize;
        public static final int toolbar = R.id.toolbar;
    }

    /**
     * Layout ids from R.layout, for inflate or setContentView; layouts not listed here, such as
     * those of the status, offline and image view fragments, are taken from R directly.
     */
    public static final class LayoutRes {
        public static final int revechatsdk_activity_chat = R.layout.revechatsdk_activity_chat;
        public static final int revechatsdk_activity_file_picker = R.layout.revechatsdk_activity_file_picker;
        public static final int revechatsdk_activity_send_log = R.layout.revechatsdk_activity_send_log;
        public static final int revechatsdk_dialog_confirmation = R.layout.revechatsdk_dialog_confirmation;
        public static final int revechatsdk_fragment_chat = R.layout.revechatsdk_fragment_chat;
        public static final int revechatsdk_row_document_view = R.layout.revechatsdk_row_document_view;
    }

    /**
     * Menu ids from R.menu, the form MenuInflater.inflate takes.
     */
    public static final class MenuRes {
        public static final int revechatsdk_menu_chat = R.menu.revechatsdk_menu_chat;
        public static final int revechatsdk_menu_close = R.menu.revechatsdk_menu_close;
    }

    /**
     * String ids from R.string; being ids and not text, they are turned into text in the current
     * locale only when a caller passes them to getString or setText(int).
     */
    public static final class StringRes {
        public static final int app_name = R.string.app_name;
        public static final int revechatsdk_agent_join_chat = R.string.revechatsdk_agent_join_chat;
        public static final int revechatsdk_agent_left_chat = R.string.revechatsdk_agent_left_chat;
        public static final int revechatsdk_agent_typing = R.string.revechatsdk_agent_typing;
        public static final int revechatsdk_btn_ok = R.string.revechatsdk_btn_ok;
        public static final int revechatsdk_cancel = R.string.revechatsdk_cancel;
        public static final int revechatsdk_clear_chat = R.string.revechatsdk_clear_chat;
        public static final int revechatsdk_close_chat = R.string.revechatsdk_close_chat;
        public static final int revechatsdk_connection_problem = R.string.revechatsdk_connection_problem;
        public static final int revechatsdk_doc_receive = R.string.revechatsdk_doc_receive;
        public static final int revechatsdk_header_offline_window = R.string.revechatsdk_header_offline_window;
        public static final int revechatsdk_header_offline_window_decline = R.string.revechatsdk_header_offline_window_decline;
        public static final int revechatsdk_images_receive = R.string.revechatsdk_images_receive;
        public static final int revechatsdk_invalid_file = R.string.revechatsdk_invalid_file;
        public static final int revechatsdk_large_file = R.string.revechatsdk_large_file;
        public static final int revechatsdk_msg_clear_all_chat = R.string.revechatsdk_msg_clear_all_chat;
        public static final int revechatsdk_msg_close_chat = R.string.revechatsdk_msg_close_chat;
        public static final int revechatsdk_no_internet = R.string.revechatsdk_no_internet;
        public static final int revechatsdk_no_text_clear_messages = R.string.revechatsdk_no_text_clear_messages;
        public static final int revechatsdk_notification_title = R.string.revechatsdk_notification_title;
        public static final int revechatsdk_reconnecting = R.string.revechatsdk_reconnecting;
        public static final int revechatsdk_thumb = R.string.revechatsdk_thumb;
        public static final int revechatsdk_title_chat_window = R.string.revechatsdk_title_chat_window;
        public static final int revechatsdk_txt_clear = R.string.revechatsdk_txt_clear;
        public static final int revechatsdk_you_left_chat = R.string.revechatsdk_you_left_chat;
    }

    /**
     * Drawable ids from R.drawable, split like the view ids across two groups; this one holds a
     * single entry.
     */
    public static final class DrawableRes {
        public static final int revechatsdk_notification_icon = R.drawable.revechatsdk_notification_icon;
    }

    /**
     * The second drawable group; its three names are not repeated in DrawableRes.
     */
    public static final class Drawables {
        public static final int revechatsdk_ic_type_doc = R.drawable.revechatsdk_ic_type_doc;
        public static final int revechatsdk_ic_type_pdf = R.drawable.revechatsdk_ic_type_pdf;
        public static final int revechatsdk_ic_type_txt = R.drawable.revechatsdk_ic_type_txt;
    }
}
