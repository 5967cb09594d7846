/*
 * Holds the font sizes and margins used by the SWT screens and dialogs as public static int
 * constants, grouped by the page or dialog that uses them. Nothing here is computed. Each value is
 * a literal, so changing one affects every widget that reads it.
 */
package com.elrador.ui;

/**
 * Defines constant attributes of SWT widgets.
 */
public class SWTConstants {


    public final static int CONSOLE_PAGE_HEADER_BUTTON_FONT_SIZE = 10;
    public final static int CENTRAL_CONSOLE_FONT_SIZE = 8;
    
    public final static int ACTIVITY_PAGE_TITLE_FONT_SIZE = 10;
    public final static int ACTIVITY_PAGE_DEFAULT_FONT_SIZE = 8;
    public final static int ACTIVITY_PAGE_TIME_FONT_SIZE = 7;

    public final static int STATUS_PAGE_HEADER_TEXT_FONT_SIZE = 10;
    /**
     * The large and header status page sizes are both 10, and the small and default sizes are both
     * 8, so each pair currently renders the same.
     */
    public final static int STATUS_PAGE_LARGE_FONT_SIZE = 10;
    public final static int STATUS_PAGE_SMALL_FONT_SIZE = 8;
    public final static int STATUS_PAGE_DEFAULT_FONT_SIZE = 8;

    public final static int SETTINGS_WIZARD_LARGE_HEADER_FONT_SIZE = 14;
    public final static int SETTINGS_WIZARD_HEADER_FONT_SIZE = 10;
    public final static int SETTINGS_WIZARD_DEFAULT_FONT_SIZE = 9;
    public final static int SETTINGS_WIZARD_SMALL_FONT_SIZE = 8;
    
    /**
     * The media selector sizes run 13, 9, 8, 7 from largest to smallest. The default matches the
     * large size of 9.
     */
    public final static int MEDIA_SELECTOR_LARGEST_FONT_SIZE =13;
    public final static int MEDIA_SELECTOR_LARGE_FONT_SIZE = 9;
    public final static int MEDIA_SELECTOR_SMALL_FONT_SIZE = 8;
    public final static int MEDIA_SELECTOR_SMALLEST_FONT_SIZE = 7;
    public final static int MEDIA_SELECTOR_DEFAULT_FONT_SIZE = 9;
    /**
     * All three media selector margins are 0, so headers, nodes and buttons are laid out with no
     * extra spacing.
     */
    public final static int MEDIA_SELECTOR_HEADER_MARGIN = 0;
    public final static int MEDIA_SELECTOR_NODE_MARGIN = 0;
    public final static int MEDIA_SELECTOR_BUTTON_MARGIN = 0;
    
    public final static int COMPUTER_NAME_SETTINGS_HEADER_FONT_SIZE = 13;
    public final static int COMPUTER_NAME_SETTINGS_SUB_HEADER_FONT_SIZE = 9;
    public final static int COMPUTER_NAME_SETTINGS_INPUT_FONT_SIZE = 13;

    public final static int ITUNES_SETTINGS_HEADER_FONT_SIZE = 10;
    
    public final static int SETTINGS_PAGE_HEADER_TEXT_FONT_SIZE = 10;
    /**
     * The settings page small size of 7 is the smallest font size in this set, shared with the
     * activity page time and smallest media selector sizes.
     */
    public final static int SETTINGS_PAGE_SMALL_FONT_SIZE = 7;
    public final static int SETTINGS_PAGE_DEFAULT_FONT_SIZE = 8;
    
    public final static int SIGNIN_PAGE_DEFAULT_FONT_SIZE = 11;
    public final static int SIGNIN_PAGE_LABEL_FONT_SIZE = 10;
    
    public final static int MINI_PROGRESS_DIALOG_TITLE_FONT_SIZE = 10;
    public final static int MINI_PROGRESS_DIALOG_DEFAULT_FONT_SIZE = 8;
    
    public final static int ELRADOR_PAGE_HEADER_TEXT_FONT_SIZE = 10;
    public final static int ELRADOR_PAGE_HEADER_SUB_TEXT_FONT_SIZE = 8;
    
    public final static int UNINSTALL_TITLE_FONT_SIZE = 11;

    public final static int ITUNES_PREPARATION_FONT_SIZE = 12;
    public final static int ITUNES_WARNING_HEADER_FONT_SIZE = 12;
    public final static int ITUNES_WARNING_BOX_TITLE_FONT_SIZE = 12;
    public final static int ITUNES_WARNING_BOX_CONTENT_FONT_SIZE = 10;
    public final static int ITUNES_FINISH_PAGE_FONT_SIZE = 12;
    
    public final static int CONFLICT_DIALOG_LARGER_FONT_SIZE = 10;
    /**
     * The larger and default conflict dialog sizes are both 10, so text using either currently
     * looks the same.
     */
    public final static int CONFLICT_DIALOG_DEFAULT_FONT_SIZE = 10;
    
    public final static int MIGRATION_DIALOG_SMALL_FONT_SIZE = 8;
    
    

    
}
