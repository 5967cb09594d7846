package com.elrador.ui.settings;

/**
 * The computer name prompt. Its placeholder text is never a valid name.
 */
public class ComputerNameSettingsPage
{
    /** Shown in the empty name field; ComputerNamingOperation refuses it as a name. */
    public static final String NAME_INPUT_INITIAL_TEXT = "<Enter a name for this computer>";
}
