/*
 * Serves translated message text by looking up source-language keys in a fixed open-addressed hash
 * table held in one static Object array, which the static initializer fills once. Each even slot
 * holds a key and the slot after it holds the value, either a String or, for messages with plural
 * forms, a one-element String array. lookup hashes a key to a pair slot and, on a collision, steps
 * by a second hash until it finds the key or an empty slot. handleGetObject unwraps plural arrays
 * for the ResourceBundle machinery, and getKeys walks the occupied even slots.
 * get_msgid_plural_table and pluralEval expose the plural side: the plural source texts, and a
 * rule that picks form 0 for every count.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The _ko suffix on a ResourceBundle subclass lets ResourceBundle.getBundle pick this class for
 * locales whose language code is ko. It supplies values through handleGetObject and getKeys, the
 * two abstract methods of ResourceBundle, and leaves fallback to a parent bundle to the base
 * class.
 */
public class Messages_ko extends java.util.ResourceBundle {
	/**
	 * The 2122 slots form 1061 key/value pairs, and 1061 is prime, which the probe step in lookup
	 * needs in order to reach every pair. The literals 2122, 1061 and 1059 are repeated in lookup,
	 * scramble and getKeys and must change together. lookup finds an entry only when it sits on
	 * its key's probe path ahead of any empty slot, so a pair cannot be moved by hand. Setting a
	 * filled key slot back to null would cut off every key whose path runs through it.
	 */
	private static final Object table[] = new Object[2122];
	static {
		// The local alias only shortens the many assignments; they all write into the shared
		// static array. Class initialization finishes this block before any instance exists or any
		// static method runs, so other code sees the table only after it is completely filled.
		Object[] o = table;
    o[0] = "";
    // Index 1 holds a multi-line block of Name: value header fields rather than a user-facing
    // message. Its plural-forms field declares a single form, which matches pluralEval returning 0
    // and the one-element arrays used for plural entries below.
    o[1] = "Project-Id-Version: ZumoDrive Client 0.981 Korean\n" +
"Report-Msgid-Bugs-To: \n" +
"POT-Creation-Date: 2009-11-27 17:52-0800\n" +
"PO-Revision-Date: \n" +
"Last-Translator: Jordan <jordan@translator.example>\n" +
"Language-Team: \n" +
"MIME-Version: 1.0\n" +
"Content-Type: text/plain; charset=UTF-8\n" +
"Content-Transfer-Encoding: 8bit\n" +
"Plural-Forms: nplurals=1; plural=0\n";
    // Keys are the exact source text, and values keep the same <A>...</A> anchor markup, so the
    // tags survive translation. lookup compares with String.equals, so the caller's text must
    // match the key character for character, including case, punctuation and any leading or
    // trailing spaces.
    o[2] = "<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
    o[3] = "\uc804\uccb4 \uc74c\uc545 \ub77c\uc774\ube0c\ub7ec\ub9ac\ub97c iTunes\uc73c\ub85c <A>\ub2e4\uc2dc \uac00\uc838\uc635\ub2c8\ub2e4</A>. \uc774 \uc791\uc5c5\uc740 \ub2e4\uc18c \uc2dc\uac04\uc774 \uc624\ub798 \uac78\ub9b4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[4] = "Discard";
    o[5] = "\ucde8\uc18c";
    // Some values equal their keys. They are still stored and returned like any other entry, so a
    // lookup hit yields this text directly instead of falling through to a parent bundle.
    o[6] = "iPhoto";
    o[7] = "iPhoto";
    o[8] = "Select your iTunes Preferences";
    o[9] = "iTunes \uae30\ubcf8 \uc124\uc815 \uc120\ud0dd";
    // Numbered placeholders such as {0}, {1} and {2} are copied into the value so the caller's
    // arguments can still be substituted after lookup. The number inside the braces, not the
    // placeholder's position in the sentence, ties each argument to its place.
    o[18] = "{0} contains characters that are not supported in {1}: {2}";
    o[19] = "{0}\uc5d0 {1}\uc5d0\uc11c \uc9c0\uc6d0\ub418\uc9c0 \uc54a\ub294 \ubb38\uc790\uac00 \ub4e4\uc5b4 \uc788\uc2b5\ub2c8\ub2e4: {2}";
    o[20] = "Scan for Content";
    o[21] = "\ucee8\ud150\uce20 \uac80\uc0c9";
    o[30] = "{0} has changed this file before we could save it back.";
    o[31] = "\uc800\uc7a5\ud558\uae30 \uc804\uc5d0 {0}\uc774(\uac00) \uc774 \ud30c\uc77c\uc744 \ubcc0\uacbd\ud588\uc2b5\ub2c8\ub2e4.";
    o[34] = "Click here if you are behind a corporate firewall";
    o[35] = "\ud68c\uc0ac \ubc29\ud654\ubcbd\uc774 \uc124\uc815\ub418\uc5c8\ub294\uc9c0 \ubcf4\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[38] = "{0} of {1} songs added to playlist: {2}";
    o[39] = "{0}/{1}\uac1c \uace1\uc774 \uc7ac\uc0dd \ubaa9\ub85d\uc5d0 \ucd94\uac00\ub428: {2}";
    o[40] = "(After applying the settings you will need to restart {0} to change the drive letter.)";
    o[41] = "(\uc124\uc815\uc744 \uc801\uc6a9\ud55c \ud6c4 {0}\uc744(\ub97c) \ub2e4\uc2dc \uc2dc\uc791\ud574\uc57c \ub4dc\ub77c\uc774\ube0c \ubb38\uc790\uac00 \ubcc0\uacbd\ub429\ub2c8\ub2e4.)";
    o[42] = "iTunes";
    o[43] = "iTunes";
    o[46] = "Pause";
    o[47] = "\uc77c\uc2dc \uc911\uc9c0";
    // A String array value marks a message with plural forms. This one-element array holds the
    // only form, and handleGetObject returns element 0 of it. The matching plural source text is
    // listed in get_msgid_plural_table, tagged with 49, the index of this value. The key's
    // trailing space is part of the match.
    o[48] = "{0} linked. ";
    o[49] = new String[]{"{0} \uc5f0\uacb0\ub428."};
    o[50] = "Remove User";
    o[51] = "\uc0ac\uc6a9\uc790 \uc81c\uac70";
    o[52] = "Choose the policy you would like for caching different file types.";
    o[53] = "\ub2e4\ub978 \ud30c\uc77c \ud615\uc2dd\uc744 \uce90\uc2dc\ud560 \uc815\ucc45\uc744 \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[56] = "{0} have been updated";
    o[57] = "{0}\uc774(\uac00) \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[58] = "Add music & photos to {0}";
    o[59] = "{0}\uc5d0 \uc74c\uc545 \ubc0f \ud30c\uc77c \ucd94\uac00";
    // Gaps in the index sequence, such as between 59 and 74, are pairs left null. To add an entry,
    // compute its first slot and its step exactly as lookup does, then write the key and value
    // into the first null pair on that path. A pair written anywhere else cannot be reached,
    // because lookup stops at the first empty slot on the key's path.
    o[74] = "Detecting iTunes Settings";
    o[75] = "iTunes \uc124\uc815 \uac80\uc0c9 \uc911";
    o[76] = "Transfer Status";
    o[77] = "\uc804\uc1a1 \uc0c1\ud0dc";
    // The value places {1} before {0}. This works only because arguments are bound by number:
    // whatever fills {0} in the key is still passed as argument 0, even though the value shows it
    // second.
    o[82] = "Add my {0} library to {1}";
    o[83] = "{1}\uc5d0 \ub0b4 {0} \ub77c\uc774\ube0c\ub7ec\ub9ac \ucd94\uac00";
    o[84] = "Large files cannot be read from the server";
    o[85] = "\ub300\uc6a9\ub7c9 \ud30c\uc77c\uc740 \uc11c\ubc84\uc5d0\uc11c \uc77d\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[86] = "Bring your files everywhere";
    o[87] = "\uc5b4\ub514\uc11c\ub098 \ud30c\uc77c \uc774\uc6a9 \uac00\ub2a5";
    o[90] = "Account Successfully Updated";
    o[91] = "\uacc4\uc815\uc774 \uc131\uacf5\uc801\uc73c\ub85c \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[92] = "Embed code:";
    o[93] = "\ucf54\ub4dc \ud3ec\ud568:";
    o[94] = "embed code";
    o[95] = "\ucf54\ub4dc \ud3ec\ud568";
    o[98] = "Cannot Connect to {0}";
    o[99] = "{0}\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[110] = "Desktop";
    o[111] = "\ub370\uc2a4\ud06c\ud0d1";
    o[114] = "Photo Gallery";
    o[115] = "\uc0ac\uc9c4 \uac24\ub7ec\ub9ac";
    o[116] = "{0} is a symlink and cannot be linked to {1}.";
    o[117] = "{0}\uc740(\ub294) Symlink\ub85c, {1}\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[120] = "Drive letter:";
    o[121] = "\ub4dc\ub77c\uc774\ube0c \ubb38\uc790:";
    o[122] = "{0} has been deleted.";
    o[123] = "{0}\uc774(\uac00) \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[124] = "Successfully added music into iTunes!";
    o[125] = "iTunes\uc73c\ub85c \uc74c\uc545\uc744 \uc131\uacf5\uc801\uc73c\ub85c \ucd94\uac00\ud588\uc2b5\ub2c8\ub2e4!";
    // Worked example of a direct hit: "B".hashCode() is 66, so the first slot in lookup is (66 %
    // 1061) << 1 = 132. The key matches here, and lookup returns index 133 without probing.
    o[132] = "B";
    o[133] = "B";
    o[134] = "Opening iTunes...";
    o[135] = "iTunes \uc5ec\ub294 \uc911...";
    o[138] = "This may take up to a minute.";
    o[139] = "\uc774 \uc791\uc5c5\uc740 \ucd5c\ub300 1\ubd84 \uc815\ub3c4 \uac78\ub9b4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[140] = "Upload";
    o[141] = "\uc5c5\ub85c\ub4dc";
    o[142] = "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
    o[143] = "\uc778\uc99d \uc2e4\ud328. \uc774\uba54\uc77c\uacfc \uc554\ud638\ub97c \ud655\uc778\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624. \uadf8\ub798\ub3c4 \ubb38\uc81c\uac00 \uc9c0\uc18d\ub418\uba74 {0}\uc744(\ub97c) \ud1b5\ud574 \uc9c0\uc6d0\ubd80\ub85c \ubb38\uc758\ud558\uc2ed\uc2dc\uc624.";
    o[144] = "Computer Name";
    o[145] = "\ucef4\ud4e8\ud130 \uc774\ub984";
    o[148] = "Select folders to link to {0}";
    o[149] = "{0}\uc5d0 \uc5f0\uacb0\ud560 \ud3f4\ub354 \uc120\ud0dd";
    o[174] = "Started to install update.";
    o[175] = "\uc5c5\ub370\uc774\ud2b8 \uc124\uce58\uac00 \uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[176] = "Transfer Speed";
    o[177] = "\uc804\uc1a1 \uc18d\ub3c4";
    o[178] = "Conflict with copy from {0}";
    o[179] = "{0}\uc758 \uc0ac\ubcf8\uacfc \ucda9\ub3cc";
    o[180] = "You have changed this file on another computer before we could save it back.";
    o[181] = "\uc800\uc7a5\ud558\uae30 \uc804\uc5d0 \ub2e4\ub978 \ucef4\ud4e8\ud130\uc5d0\uc11c \uc774 \ud30c\uc77c\uc744 \ubcc0\uacbd\ud588\uc2b5\ub2c8\ub2e4.";
    o[186] = "Disable {0}";
    o[187] = "{0} \ube44\ud65c\uc131\ud654";
    o[190] = "Cannot complete move.  Please close all programs.";
    o[191] = "\uc774\ub3d9\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ubaa8\ub4e0 \ud504\ub85c\uadf8\ub7a8\uc744 \uc885\ub8cc\ud558\uc2ed\uc2dc\uc624.";
    o[198] = "Save your copy and replace the other file. ";
    o[199] = "\uc0ac\ubcf8\uc744 \uc800\uc7a5\ud558\uace0 \ub2e4\ub978 \ud30c\uc77c\uc744 \ubc14\uafc9\ub2c8\ub2e4.";
    o[212] = "{0} folders are now linked to {1}";
    o[213] = "\uc774\uc81c {0}\uac1c \ud3f4\ub354\uac00 {1}\uc5d0 \uc5f0\uacb0\ub429\ub2c8\ub2e4.";
    o[214] = "However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
    o[215] = "\uadf8\ub7ec\ub098 \uc774 \ucef4\ud4e8\ud130\uc5d0 \ub300\ud55c \uc800\uc7a5\uc18c \uc815\ubcf4\ub97c \uc5c5\ub370\uc774\ud2b8\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4.";
    o[220] = "Folders linked with {0} are accessible from all your other devices.";
    o[221] = "{0}\uc5d0 \uc5f0\uacb0\ub41c \ud3f4\ub354\ub97c \ub2e4\ub978 \ubaa8\ub4e0 \uc7a5\uce58\uc5d0\uc11c \uc561\uc138\uc2a4\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[222] = "Apply";
    o[223] = "\uc801\uc6a9";
    o[234] = "Disable Link";
    o[235] = "\ub9c1\ud06c \ube44\ud65c\uc131\ud654";
    o[240] = "Your {0} contains music from your other computer(s).";
    o[241] = "{0}\uc5d0 \ub2e4\ub978 \ucef4\ud4e8\ud130\uc758 \uc74c\uc545\uc774 \ub4e4\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
    o[246] = "example: David Work Laptop.";
    o[247] = "\uc608: David Work Laptop.";
    o[248] = "We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
    o[249] = "\ubaa8\ub4e0 {0} \ud3f4\ub354\ub97c \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc774\uc720\uc640 \ud574\uacb0\ucc45\uc744 \ubcf4\ub824\uba74 <A>\uc5ec\uae30\ub97c \ud074\ub9ad</A>\ud558\uc2ed\uc2dc\uc624.";
    o[250] = "Add other folder";
    o[251] = "\uae30\ud0c0 \ud3f4\ub354 \ucd94\uac00";
    o[252] = "{0} - Offline for ";
    o[253] = "{0} - \uc624\ud504\ub77c\uc778";
    o[254] = "Import new songs";
    o[255] = "\uc0c8 \uace1 \uac00\uc838\uc624\uae30";
    o[256] = "Idle";
    o[257] = "\uc720\ud734";
    o[260] = "You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
    o[261] = "\ucef4\ud4e8\ud130\uc758 \uacf5\uac04\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4. {0}\uc5d0\uc11c \"\ud56d\uc0c1 \uce90\uc2dc\" \ubaa8\ub4dc\ub97c \ud574\uc81c\ud558\uc5ec \uc77c\ubd80 \uacf5\uac04\uc744 \ube44\uc6b8 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[262] = "Don't worry, you can upgrade your account";
    o[263] = "\uac71\uc815\ud558\uc9c0 \ub9c8\uc2ed\uc2dc\uc624. \uc5b8\uc81c\ub4e0\uc9c0 \uacc4\uc815\uc744 \uc5c5\uadf8\ub808\uc774\ub4dc\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[264] = "Action";
    o[265] = "\uc791\uc5c5";
    o[266] = "{0} files have been updated in the last {1}";
    o[267] = "{0} \ud30c\uc77c\uc774 \ub9c8\uc9c0\ub9c9 {1}\uc5d0\uc11c \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[272] = "KB/s";
    o[273] = "KB/s";
    o[282] = "Local Storage Size";
    o[283] = "\ub85c\uceec \uc800\uc7a5\uc18c \ud06c\uae30";
    o[284] = "Your playlists have been refreshed and uploaded.";
    o[285] = "\uc7ac\uc0dd \ubaa9\ub85d\uc744 \uc0c8\ub85c \uace0\uce58\uace0 \uc5c5\ub85c\ub4dc\ud588\uc2b5\ub2c8\ub2e4.";
    o[286] = "Cannot create file";
    o[287] = "\ud30c\uc77c\uc744 \ub9cc\ub4e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[288] = "playlist";
    o[289] = new String[]{"\uc7ac\uc0dd \ubaa9\ub85d"};
    // GB hashes to 71*31+66 = 2267, and 2267 % 1061 = 145, doubled to slot 290, so this is a
    // first-probe hit. The unit symbols at 132, 290, 538, 848, 1096 and 1334 each store the same
    // text as key and value.
    o[290] = "GB";
    o[291] = "GB";
    o[292] = "No Photo folders found.";
    o[293] = "\uc0ac\uc9c4 \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[298] = "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
    o[299] = "{0}\uc744(\ub97c) \uc0ac\uc6a9\ud558\uba74 \uc774 \ub137\ubd81\uc5d0 \uc788\ub294 \ubaa8\ub4e0 \ucee8\ud150\uce20\uc5d0 \uc27d\uac8c \uc561\uc138\uc2a4\ud560 \uc218 \uc788\uc73c\uba70 100GB\uc758 \ubcf4\uc548 \uc628\ub77c\uc778 \uc800\uc7a5\uc18c\uc640 \ubc31\uc5c5\uc774 \uc9c0\uc6d0\ub429\ub2c8\ub2e4.";
    o[304] = "Only files that are smaller than {0} can be preserved on {1}.";
    o[305] = "{0}\ubcf4\ub2e4 \uc791\uc740 \ud30c\uc77c\ub9cc {1}\uc5d0 \ubcf4\uad00\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[308] = "Message sent";
    o[309] = "\uba54\uc2dc\uc9c0 \uc804\uc1a1\ub428";
    o[310] = "less than 1 minute";
    o[311] = "1\ubd84 \uc804";
    o[312] = "Message:";
    o[313] = "\uba54\uc2dc\uc9c0;";
    o[314] = "Choose which hard drive you would like {0} to use for caching.";
    o[315] = "{0}\uc774(\uac00) \uce90\uc2dc\uc5d0 \uc0ac\uc6a9\ud560 \ud558\ub4dc \ub4dc\ub77c\uc774\ube0c\ub97c \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[318] = "Edit";
    o[319] = "\ud3b8\uc9d1";
    o[322] = "Cannot move file";
    o[323] = "\ud30c\uc77c\uc744 \uc774\ub3d9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[326] = "Upgrade";
    o[327] = "\uc5c5\uadf8\ub808\uc774\ub4dc";
    o[336] = "Add User";
    o[337] = "\uc0ac\uc6a9\uc790 \ucd94\uac00";
    o[338] = "Select the drive letter you would like {0} to use.";
    o[339] = "{0}\uc5d0 \uc0ac\uc6a9\ud560 \ub4dc\ub77c\uc774\ube0c \ubb38\uc790\ub97c \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[340] = "Linked folder {0} does not exist. Please make sure it is accesible.";
    o[341] = "\uc5f0\uacb0\ub41c \ud3f4\ub354 {0}\uc774(\uac00) \uc5c6\uc2b5\ub2c8\ub2e4. \ud574\ub2f9 \ud3f4\ub354\uc5d0 \uc561\uc138\uc2a4\ud560 \uc218 \uc788\ub294\uc9c0 \ud655\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[346] = "Adding a user to the shared {0}";
    o[347] = "\uacf5\uc720\ub41c {0}\uc5d0 \uc0ac\uc6a9\uc790 \ucd94\uac00";
    o[348] = "Share {0}";
    o[349] = "{0} \uacf5\uc720";
    o[350] = "Setup error";
    o[351] = "\uc124\uc815 \uc624\ub958";
    o[354] = "Done";
    o[355] = "\uc644\ub8cc";
    o[360] = "Save the copy from this computer and replace the copy from {0}. ";
    o[361] = "\uc774 \ucef4\ud4e8\ud130\uc758 \uc0ac\ubcf8\uc744 \uc800\uc7a5\ud558\uace0 {0}\uc758 \uc0ac\ubcf8\uc744 \ubc14\uafc9\ub2c8\ub2e4.";
    o[362] = "free";
    o[363] = "\ub0a8\uc74c";
    o[388] = "Progress";
    o[389] = "\uc9c4\ud589\ub960";
    o[392] = "{0} has been updated.";
    o[393] = "{0}\uc774(\uac00) \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[408] = "Resume";
    o[409] = "\ub2e4\uc2dc \uc2dc\uc791";
    o[410] = "General";
    o[411] = "\uc77c\ubc18";
    o[412] = "I am streaming a file";
    o[413] = "\ud30c\uc77c\uc744 \uc2a4\ud2b8\ub9ac\ubc0d\ud560 \ub54c";
    o[420] = "Next";
    o[421] = "\ub2e4\uc74c";
    // The bare unit word here and the counted form {0} hour at index 652 are separate plural
    // entries, each with its own one-element array and its own line in get_msgid_plural_table.
    o[424] = "hour";
    o[425] = new String[]{"\uc2dc\uac04"};
    o[426] = "Moving Cache Directory";
    o[427] = "\uce90\uc2dc \ub514\ub809\ud1a0\ub9ac \uc774\ub3d9 \uc911";
    o[430] = "Finish";
    o[431] = "\ub9c8\uce68";
    o[432] = "Could not connect to server";
    o[433] = "\uc11c\ubc84\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[434] = "Files updated on {0}";
    o[435] = "{0}\uc5d0 \ud30c\uc77c \uc5c5\ub370\uc774\ud2b8\ub428";
    o[436] = "Music";
    o[437] = "\uc74c\uc545";
    o[438] = "You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
    o[439] = "\uc774 \uc544\uc774\ucf58\uc744 \ub9c8\uc6b0\uc2a4 \uc624\ub978\ucabd \ubc84\ud2bc\uc73c\ub85c \ud074\ub9ad\ud558\uc5ec {0}\uc744(\ub97c) \uc2dc\uc791\ud558\uace0 \uc124\uc815\uc744 \ubcc0\uacbd\ud558\uac70\ub098 \ud30c\uc77c \uc804\uc1a1 \uc0c1\ud0dc\ub97c \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[440] = "File saving conflict";
    o[441] = "\ud30c\uc77c \uc800\uc7a5 \ucda9\ub3cc";
    o[446] = "Modified: {0}";
    o[447] = "\uc218\uc815\ub428: {0}";
    o[458] = "* Note: only mp3 and aac(m4a,m4p) files will be added";
    o[459] = "* \ucc38\uace0: mp3 \ubc0f aac(m4a,m4p) \ud30c\uc77c\ub9cc \ucd94\uac00\ub429\ub2c8\ub2e4.";
    // Leading spaces are part of the key too. This key starts with a space and is a different
    // entry from {0} free of {1} at index 1766, so a caller has to pass the exact variant it
    // wants.
    o[460] = " ({0} free of {1})";
    o[461] = "({0}/{1} \ub0a8\uc74c)";
    o[462] = "An error occurred refreshing your playlists.  Please try again later.";
    o[463] = "\uc7ac\uc0dd \ubaa9\ub85d\uc744 \uc0c8\ub85c \uace0\uce58\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \ub098\uc911\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624.";
    o[474] = "Server does not have versions for this file";
    o[475] = "\uc11c\ubc84\uc5d0 \uc774 \ud30c\uc77c\uc758 \ubc84\uc804\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[476] = "Use {0}({1}%)";
    o[477] = "{0} \uc0ac\uc6a9({1}%)";
    o[488] = "Cannot edit file";
    o[489] = "\ud30c\uc77c\uc744 \ud3b8\uc9d1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[492] = "You have new songs ready to be imported into iTunes.";
    o[493] = "\uc0c8 \uace1\uc744 iTunes\uc73c\ub85c \uac00\uc838\uc62c \uc900\ube44\uac00 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[496] = "All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
    o[497] = "\ub0a8\uc740 \uacf5\uac04\uc5d0 \uc0c1\uad00\uc5c6\uc774 \ubaa8\ub4e0 \ucef4\ud4e8\ud130\uc5d0\uc11c {0}\uc5d0 \uc788\ub294 \ubaa8\ub4e0 \ud30c\uc77c\uc5d0 \uc561\uc138\uc2a4\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uc774\uc81c \uc5b4\ub514\uc11c\ub098 \ubaa8\ub4e0 \ucee8\ud150\uce20\ub97c \uc774\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[498] = "To change transfer speed, please goto settings.";
    o[499] = "\uc804\uc1a1 \uc18d\ub3c4\ub97c \ubcc0\uacbd\ud558\ub824\uba74 \uc124\uc815\uc73c\ub85c \uc774\ub3d9\ud558\uc2ed\uc2dc\uc624.";
    o[500] = "Link {0} folders to {1}";
    o[501] = "{1}\uc5d0 {0}\uac1c \ud3f4\ub354 \uc5f0\uacb0";
    o[504] = "In Advanced tab, uncheck copy files";
    o[505] = "\uace0\uae09 \ud0ed\uc5d0\uc11c \uc0ac\ubcf8 \ud30c\uc77c\uc758 \uc120\ud0dd\uc744 \ucde8\uc18c\ud569\ub2c8\ub2e4.";
    o[508] = "Free {0} day trial";
    o[509] = "\ubb34\ub8cc {0}\uc77c \ud3c9\uac00\ud310";
    o[526] = "Paused";
    o[527] = "\uc77c\uc2dc \uc911\uc9c0\ub428";
    o[530] = "If you have disconnected this drive, please reconnect it and try again. ";
    o[531] = "\uc774 \ub4dc\ub77c\uc774\ube0c \uc5f0\uacb0\uc744 \ubd84\ub9ac\ud55c \uacbd\uc6b0 \ub2e4\uc2dc \uc5f0\uacb0\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624.";
    o[536] = "This item is not on the server, cannot get link";
    o[537] = "\uc774 \ud56d\ubaa9\uc740 \uc11c\ubc84\uc5d0 \uc5c6\uc73c\ubbc0\ub85c \ub9c1\ud06c\ub97c \uac00\uc838\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    // KB hashes to 75*31+66 = 2391, and 2391 % 1061 = 269, doubled to 538, so this pair also sits
    // in its first slot.
    o[538] = "KB";
    o[539] = "KB";
    o[544] = "Size";
    o[545] = "\ud06c\uae30";
    o[552] = "{0} files have been updated";
    o[553] = "{0} \ud30c\uc77c\uc774 \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    // This key ends with a space, so it is a different entry from Password: without one at index
    // 1438. A caller that trims the text or adds a space gets the other entry, or null if neither
    // matches.
    o[556] = "Password: ";
    o[557] = "\uc554\ud638:";
    o[560] = "A new version of {0} ({1}) is available.";
    o[561] = "\uc0c8 {0} \ubc84\uc804({1})\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[562] = "Exit";
    o[563] = "\ub05d\ub0b4\uae30";
    o[564] = "Tutorial";
    o[565] = "\uc790\uc2b5\uc11c";
    o[570] = "Retry";
    o[571] = "\uc7ac\uc2dc\ub3c4";
    o[576] = "Importing music to iTunes...";
    o[577] = "iTunes\uc73c\ub85c \uc74c\uc545 \uac00\uc838\uc624\ub294 \uc911...";
    o[580] = "Error preparing the file for update";
    o[581] = "\uc5c5\ub370\uc774\ud2b8\ub97c \uc704\ud574 \ud30c\uc77c\uc744 \uc900\ube44\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
    o[582] = "({0} local changes)";
    o[583] = "({0} \ub85c\uceec \ubcc0\uacbd)";
    o[584] = "Conflict with another copy";
    o[585] = "\ub2e4\ub978 \uc0ac\ubcf8\uacfc \ucda9\ub3cc";
    o[586] = "Save the copy from this computer and replace the copy from the other computer. ";
    o[587] = "\uc774 \ucef4\ud4e8\ud130\uc758 \uc0ac\ubcf8\uc744 \uc800\uc7a5\ud558\uace0 \ub2e4\ub978 \ucef4\ud4e8\ud130\uc758 \uc0ac\ubcf8\uc744 \ubc14\uafc9\ub2c8\ub2e4.";
    o[588] = "Input name here";
    o[589] = "\uc5ec\uae30\uc5d0 \uc774\ub984 \uc785\ub825";
    o[590] = "Add a folder...";
    o[591] = "\ud3f4\ub354 \ucd94\uac00...";
    o[592] = "What is a Shared {0}?";
    o[593] = "\uacf5\uc720\ub41c {0}\ub780?";
    o[596] = "Please edit {0} directly from the linked folder. Click here to go there.";
    o[597] = "\uc5f0\uacb0\ub41c \ud3f4\ub354\uc5d0\uc11c \uc9c1\uc811 {0}\uc744(\ub97c) \ud3b8\uc9d1\ud558\uc2ed\uc2dc\uc624. \uc5f0\uacb0\ub41c \ud3f4\ub354\ub85c \uc774\ub3d9\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[600] = "Start up";
    o[601] = "\uc2dc\uc791";
    o[602] = "Never keep local";
    o[603] = "\ub85c\uceec \ubcf4\uad00 \uc548 \ud568";
    o[608] = "album";
    o[609] = new String[]{"\uc568\ubc94"};
    o[610] = "Always cache my files";
    o[611] = "\ub0b4 \ud30c\uc77c \ud56d\uc0c1 \uce90\uc2dc";
    o[614] = "Privilege";
    o[615] = "\uad8c\ud55c";
    o[620] = "Prepare iTunes to add your music";
    o[621] = "\uc74c\uc545\uc744 \ucd94\uac00\ud558\uae30 \uc704\ud574 iTunes \uc900\ube44";
    o[626] = "Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
    o[627] = "\uadf8\ub807\uc9c0 \uc54a\uc73c\uba74 iTunes\uc5d0 \uc74c\uc545\uc744 \uc81c\ub300\ub85c \uac00\uc838\uc62c \uc218 \uc5c6\uc73c\uba70, \uc7ac\uc0dd\uc5d0 \ubb38\uc81c\uac00 \ubc1c\uc0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[628] = "Error while getting {0} to the file. Please try again later.";
    o[629] = "\ud30c\uc77c\uc5d0 {0}\uc744(\ub97c) \uac00\uc838\uc624\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \ub098\uc911\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624.";
    o[636] = "Write failed";
    o[637] = "\uc4f0\uae30 \uc2e4\ud328";
    o[640] = "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
    o[641] = "{0}\uc5d0 \uacf5\uac04\uc774 \uac70\uc758 \ubd80\uc871\ud569\ub2c8\ub2e4({1} \ub0a8\uc74c). \uc800\uc7a5\uc18c\ub97c \uc5c5\uadf8\ub808\uc774\ub4dc\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[652] = "{0} hour";
    o[653] = new String[]{"{0}\uc2dc\uac04"};
    o[656] = "{0} used | {1} free";
    o[657] = "{0} \uc0ac\uc6a9 | {1} \ub0a8\uc74c";
    // This pair fills slot 662, which is also the first slot for the key MB: 77*31+66 = 2453, 2453
    // % 1061 = 331, doubled to 662. A lookup of MB therefore fails the equals test here and moves
    // on by its step to index 1334.
    o[662] = "Could not connect to {0} server, please make sure you are connected to the internet";
    o[663] = "{0} \uc11c\ubc84\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ub418\uc5c8\ub294\uc9c0 \ud655\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[666] = "Automatically link your music and photos with ZumoDrive. Your content will be accessible from all your devices.";
    o[667] = "ZumoDrive\uc5d0 \uc74c\uc545\uacfc \uc0ac\uc9c4\uc744 \uc790\ub3d9\uc73c\ub85c \uc5f0\uacb0\ud569\ub2c8\ub2e4. \ubaa8\ub4e0 \uc7a5\uce58\uc5d0\uc11c \ucee8\ud150\uce20\uc5d0 \uc561\uc138\uc2a4\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[670] = "Are you sure you want to stop sharing {0} with these users?";
    o[671] = "\uc774\ub7ec\ud55c \uc0ac\uc6a9\uc790\uc640 {0} \uacf5\uc720\ub97c \uc911\uc9c0\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[678] = "File Sync Policies";
    o[679] = "\ud30c\uc77c \ub3d9\uae30\ud654 \uc815\ucc45";
    o[684] = "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.";
    o[685] = "\ubd88\ud3b8\uc744 \ub07c\uccd0 \ub4dc\ub824 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. {0}\uc774(\uac00) {1}\ubcf4\ub2e4 \ud06c\uae30 \ub54c\ubb38\uc5d0 \uc11c\ubc84\uc5d0\uc11c \uc561\uc138\uc2a4\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. support@storage.example\uc73c\ub85c \uc5f0\ub77d\ud558\uc5ec \ud30c\uc77c\uc744 \ud655\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[698] = "Linked Folders";
    o[699] = "\uc5f0\uacb0\ub41c \ud3f4\ub354";
    o[700] = "Music and Photo Integration";
    o[701] = "\uc74c\uc545 \ubc0f \uc0ac\uc9c4 ";
    o[708] = "file";
    o[709] = "\ud30c\uc77c";
    o[710] = "Proxy Host:";
    o[711] = "\ud504\ub85d\uc2dc \ud638\uc2a4\ud2b8:";
    o[712] = "Error getting chunk";
    o[713] = "\uccad\ud06c \uac00\uc838\uc624\uae30 \uc624\ub958";
    o[714] = "Plan Recommended:";
    o[715] = "\uad8c\uc7a5 \ud50c\ub79c:";
    o[716] = "Name this computer";
    o[717] = "\uc774 \ucef4\ud4e8\ud130 \uc774\ub984 \uc9c0\uc815";
    o[718] = "Importing playlist changes to iTunes...";
    o[719] = "iTunes\uc73c\ub85c \uc7ac\uc0dd \ubaa9\ub85d \ubcc0\uacbd \ub0b4\uc6a9 \uac00\uc838\uc624\ub294 \uc911...";
    o[720] = "View photos";
    o[721] = "\uc0ac\uc9c4 \ubcf4\uae30";
    o[724] = "Less hard drive space";
    o[725] = "\ub2e4\uc74c \ubbf8\ub9cc\uc758 \ud558\ub4dc \ub4dc\ub77c\uc774\ube0c \uacf5\uac04";
    o[726] = "Upload my iTunes playlists (refreshed hourly)";
    o[727] = "\ub0b4 iTunes \uc7ac\uc0dd \ubaa9\ub85d \uc5c5\ub85c\ub4dc(\ub9e4 \uc2dc\uac04 \uc0c8\ub85c \uace0\uce68)";
    o[728] = "Picasa";
    o[729] = "Picasa";
    // Me hashes to 77*31+101 = 2488, and 2488 % 1061 = 366, giving slot 732 on the first probe.
    o[732] = "Me";
    o[733] = "\ub098";
    o[734] = "Currently Linked:";
    o[735] = "\ud604\uc7ac \uc5f0\uacb0:";
    o[736] = "File Name";
    o[737] = "\ud30c\uc77c \uc774\ub984";
    o[738] = "Photos:";
    o[739] = "\uc0ac\uc9c4:";
    o[742] = "To add music properly:";
    o[743] = "\uc74c\uc545\uc744 \uc81c\ub300\ub85c \ucd94\uac00\ud558\ub824\uba74:";
    o[750] = "Ok to disable the {0} to {1}?";
    o[751] = "{1}\uc5d0 \ub300\ud574 {0}\uc744(\ub97c) \ube44\ud65c\uc131\ud654\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[758] = "Download: Idle";
    o[759] = "\ub2e4\uc6b4\ub85c\ub4dc: \uc720\ud734";
    o[762] = "used";
    o[763] = "\uc0ac\uc6a9\ub428";
    o[768] = "({0} local changes {1})";
    o[769] = "({0} \ub85c\uceec \ubcc0\uacbd {1})";
    o[772] = "Link";
    o[773] = "\ub9c1\ud06c";
    o[776] = "{0} has been unlinked from {1}";
    o[777] = "{0}\uc774(\uac00) {1}\uc5d0\uc11c \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[782] = "Cannot complete move because {0} is currently open.  Please close all programs.";
    o[783] = "\ud604\uc7ac {0}\uc774(\uac00) \uc5f4\ub824 \uc788\uae30 \ub54c\ubb38\uc5d0 \uc774\ub3d9\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ubaa8\ub4e0 \ud504\ub85c\uadf8\ub7a8\uc744 \uc885\ub8cc\ud558\uc2ed\uc2dc\uc624.";
    o[794] = "Documents";
    o[795] = "\ubb38\uc11c";
    o[796] = "Updating {0}...";
    o[797] = "{0} \uc5c5\ub370\uc774\ud2b8 \uc911...";
    o[798] = "Moving Cache Directory...";
    o[799] = "\uce90\uc2dc \ub514\ub809\ud1a0\ub9ac \uc774\ub3d9 \uc911...";
    o[806] = " and {0} more.";
    o[807] = "\ubc0f {0} \ucd94\uac00.";
    o[808] = "To:";
    o[809] = "\ubc1b\ub294 \uc0ac\ub78c:";
    o[810] = "Privilege of the share";
    o[811] = "\uacf5\uc720 \uad8c\ud55c";
    o[812] = "Preparing the iTunes Import Wizard";
    o[813] = "iTunes \uac00\uc838\uc624\uae30 \ub9c8\ubc95\uc0ac \uc900\ube44 \uc911";
    o[814] = "No";
    o[815] = "\uc544\ub2c8\uc624";
    o[816] = "Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
    o[817] = "\ubaa8\ub4e0 \uc2dc\uac04\uc774 \ucef4\ud4e8\ud130\uc5d0\uc11c \uce90\uc2dc\ub97c \ud655\uc778\ud558\ub294 \ubaa8\ub4e0 \ud30c\uc77c\uc758 {0}. \uc81c\ubc1c \uc5fc\ub450\uc5d0 \uc5ec\ub7ec\ubd84\uc758 \ucef4\ud4e8\ud130\uc5d0\uc788\ub294 \ubaa8\ub4e0 \ucf58\ud150\uce20\ub97c \uc800\uc7a5\ud560 \ucda9\ubd84\ud55c \uacf5\uac04\uc774 \uacc4\uc18d \ud544\uc694\ud569\ub2c8\ub2e4.";
    o[818] = "{0} Console";
    o[819] = "{0} \ucf58\uc194";
    o[820] = "Please specify proxy settings";
    o[821] = "\ud504\ub85d\uc2dc \uc124\uc815\uc744 \uc9c0\uc815\ud558\uc2ed\uc2dc\uc624.";
    o[822] = "Storage";
    o[823] = "\uc800\uc7a5\uc18c";
    o[824] = "Port:";
    o[825] = "\ud3ec\ud2b8:";
    o[826] = "Sharing is just a right click away";
    o[827] = "\uacf5\uc720\ud558\ub824\uba74 \ub9c8\uc6b0\uc2a4 \uc624\ub978\ucabd \ubc84\ud2bc\uc744 \ud074\ub9ad\ud558\uae30\ub9cc \ud558\uba74 \ub429\ub2c8\ub2e4.";
    o[834] = "Import all of your new songs and playlists from {0} into your iTunes.";
    o[835] = "{0}\uc758 \ubaa8\ub4e0 \uc0c8 \uace1\uacfc \uc7ac\uc0dd \ubaa9\ub85d\uc744 iTunes\uc73c\ub85c \uac00\uc838\uc635\ub2c8\ub2e4.";
    o[846] = "Import new iTunes content";
    o[847] = "\uc0c8 iTunes \ucee8\ud150\uce20 \uac00\uc838\uc624\uae30";
    // PB hashes to 80*31+66 = 2546, and 2546 % 1061 = 424, doubled to slot 848, a first-probe hit.
    o[848] = "PB";
    o[849] = "PB";
    o[850] = "{0} now has {1} privileges on {2}";
    o[851] = "\uc774\uc81c {0}\uc774(\uac00) {2}\uc5d0 {1} \uad8c\ud55c\uc744 \uac16\uc2b5\ub2c8\ub2e4.";
    // The key and the value both end with two newline characters. Because matching is exact, a
    // caller must pass the key with these same \n characters, not a platform line separator, for
    // the lookup to hit.
    o[852] = "A new {0} will be generated if this is enabled again.\n\n";
    o[853] = "\uc774 \uae30\ub2a5\uc744 \ub2e4\uc2dc \ud65c\uc131\ud654\ud558\uba74 \uc0c8\ub85c\uc6b4 {0}\uc774(\uac00) \uc0dd\uc131\ub429\ub2c8\ub2e4.\n\n";
    o[858] = "Automatic";
    o[859] = "\uc790\ub3d9";
    o[866] = "<A>Refresh</A> my playlists now";
    o[867] = "\uc9c0\uae08 \ub0b4 \uc7ac\uc0dd \ubaa9\ub85d <A>\uc0c8\ub85c \uace0\uce68</A>";
    o[868] = "Ok";
    o[869] = "\ud655\uc778";
    o[870] = "Cannot connect to {0} for download";
    o[871] = "\ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc704\ud574 {0}\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    // Keys are whole strings with no prefix matching. Upload: with its trailing space and Upload:
    // Idle at index 1014 are separate entries, and each is found only by its full text.
    o[872] = "Upload: ";
    o[873] = "\uc5c5\ub85c\ub4dc:";
    o[874] = "{0} have been updated in the last {1}";
    o[875] = "{0}\uc774(\uac00) \ub9c8\uc9c0\ub9c9 {1}\uc5d0\uc11c \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[876] = "Permissions updated";
    o[877] = "\uad8c\ud55c \uc5c5\ub370\uc774\ud2b8";
    o[886] = "Download local copy";
    o[887] = "\ub85c\uceec \uc0ac\ubcf8 \ub2e4\uc6b4\ub85c\ub4dc";
    o[900] = "You can now start using {0}, here are some things you may want to explore.";
    o[901] = "\uc774\uc81c {0} \uc0ac\uc6a9\uc744 \uc2dc\uc791\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uc5ec\uae30\uc5d0\ub294 \uc774\uc6a9 \uac00\ub2a5\ud55c \uba87 \uac00\uc9c0 \uae30\ub2a5\uc774 \ub098\uc640 \uc788\uc2b5\ub2c8\ub2e4.";
    o[908] = "Advanced";
    o[909] = "\uace0\uae09";
    o[910] = "Could not finish wizard";
    o[911] = "\ub9c8\ubc95\uc0ac\ub97c \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[914] = "Cancel";
    o[915] = "\ucde8\uc18c";
    o[920] = "Shares removed";
    o[921] = "\uacf5\uc720 \uc81c\uac70\ub428";
    o[922] = "Ignore";
    o[923] = "\ubb34\uc2dc";
    o[928] = "Thank you!";
    o[929] = "\uac10\uc0ac\ud569\ub2c8\ub2e4!";
    o[930] = "Current:";
    o[931] = "\ud604\uc7ac:";
    o[932] = "Choose whether you would like ZumoDrive to run when your computer starts up.";
    o[933] = "\ucef4\ud4e8\ud130\ub97c \uc2dc\uc791\ud560 \ub54c ZumoDrive\ub97c \uc2e4\ud589\ud560\uc9c0 \uc5ec\ubd80\ub97c \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[936] = "Stop sharing file";
    o[937] = "\ud30c\uc77c \uacf5\uc720 \uc911\uc9c0";
    o[940] = "Drag files here";
    o[941] = "\uc5ec\uae30\ub85c \ud30c\uc77c\uc744 \ub044\uc2ed\uc2dc\uc624.";
    o[946] = "Please install the update manually";
    o[947] = "\uc5c5\ub370\uc774\ud2b8\ub97c \uc218\ub3d9\uc73c\ub85c \uc124\uce58\ud558\uc2ed\uc2dc\uc624.";
    o[948] = "\"Always Cache\" mode is on";
    o[949] = "\"\ud56d\uc0c1 \uce90\uc2dc\" \ubaa8\ub4dc\uac00 \uc124\uc815\ub429\ub2c8\ub2e4.";
    o[950] = "Applying configuration changes...";
    o[951] = "\uad6c\uc131 \ubcc0\uacbd \ub0b4\uc6a9 \uc801\uc6a9 \uc911...";
    o[954] = "Downloading music metadata...";
    o[955] = "\uc74c\uc545 \uba54\ud0c0\ub370\uc774\ud130 \ub2e4\uc6b4\ub85c\ub4dc \uc911...";
    o[968] = "{0} - Authentication failed";
    o[969] = "{0} - \uc778\uc99d \uc2e4\ud328";
    o[972] = "Please sign in to your {0} account";
    o[973] = "{0} \uacc4\uc815\uc5d0 \ub85c\uadf8\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[980] = "Remove selected user from the shared {0}";
    o[981] = "\uacf5\uc720\ub41c {0}\uc5d0\uc11c \uc120\ud0dd\ud55c \uc0ac\uc6a9\uc790 ";
    o[984] = "My files have changed";
    o[985] = "\ub0b4 \ud30c\uc77c\uc774 \ubcc0\uacbd\ub420 \ub54c";
    o[986] = "Total Selected:";
    o[987] = "\uc120\ud0dd\ud55c \ucd1d \ud56d\ubaa9:";
    o[988] = "Subject:";
    o[989] = "\uc81c\ubaa9:";
    o[992] = "Free";
    o[993] = "\ubb34\ub8cc";
    o[1002] = "View online";
    o[1003] = "\uc628\ub77c\uc778 \ubcf4\uae30";
    o[1004] = "Unlink this folder";
    o[1005] = "\uc774 \ud3f4\ub354 \uc5f0\uacb0 \ud574\uc81c";
    o[1006] = "Manual proxy setup";
    o[1007] = "\uc218\ub3d9 \ud504\ub85d\uc2dc \uc124\uc815";
    o[1012] = "AutoUpdate failed";
    o[1013] = "\uc790\ub3d9 \uc5c5\ub370\uc774\ud2b8 \uc2e4\ud328";
    o[1014] = "Upload: Idle";
    o[1015] = "\uc5c5\ub85c\ub4dc: \uc720\ud734";
    o[1020] = "Get Embed Code";
    o[1021] = "\uc784\ubca0\ub514\ub4dc \ucf54\ub4dc \uac00\uc838\uc624\uae30";
    o[1022] = "Calculating folder sizes...";
    o[1023] = "\ud3f4\ub354 \ud06c\uae30 \uacc4\uc0b0 \uc911...";
    o[1032] = "Quit";
    o[1033] = "\uc885\ub8cc";
    o[1034] = "Always keep local";
    o[1035] = "\ud56d\uc0c1 \ub85c\uceec \uc720\uc9c0";
    o[1036] = "Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
    o[1037] = "\ud30c\uc77c\ub85c \ub9c1\ud06c\ub97c \uac00\uc838\uc624\uace0 \uc0ac\uc9c4 \uc568\ubc94\uc744 \uc628\ub77c\uc778\uc0c1\uc5d0 \uac8c\uc2dc\ud558\uac70\ub098 \uc0ac\uc6a9\uc790 \uadf8\ub8f9\uacfc \ubb38\uc11c\ub97c \uacf5\ub3d9\uc73c\ub85c \uc791\uc5c5\ud558\uace0 \ube14\ub85c\uadf8\uc5d0 \ud30c\uc77c\uc744 \uac8c\uc2dc\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1046] = "No proxy server";
    o[1047] = "\ud504\ub85d\uc2dc \uc11c\ubc84 \uc5c6\uc74c";
    o[1058] = "Pictures:";
    o[1059] = "\uc0ac\uc9c4:";
    // Worked example of a wrapped probe: Yes hashes to 88775, and 88775 % 1061 = 712 gives first
    // slot 1424, which holds a different key. The step is ((88775 % 1059) + 1) << 1 = (878 + 1) *
    // 2 = 1758. Then 1424 + 1758 = 3182, and one subtraction of 2122 brings it to 1060, where Yes
    // matches.
    o[1060] = "Yes";
    o[1061] = "\uc608";
    o[1064] = "{0} selected";
    o[1065] = "{0} \uc120\ud0dd\ub428";
    o[1072] = "If you choose ok, {0} will temporarily be used as your local storage drive.";
    o[1073] = "\ud655\uc778\uc744 \uc120\ud0dd\ud558\uba74 {0}\uc774(\uac00) \uc784\uc2dc\ub85c \ub85c\uceec \uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c\ub85c \uc0ac\uc6a9\ub429\ub2c8\ub2e4.";
    o[1078] = "You need an internet connection to set up {0}.";
    o[1079] = "{0}\uc744(\ub97c) \uc124\uc815\ud558\ub824\uba74 \uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.";
    o[1090] = "{0} month";
    o[1091] = new String[]{"{0}\uac1c\uc6d4"};
    o[1092] = "Please create {0} directly from the linked folder. Click here to go there.";
    o[1093] = "\uc5f0\uacb0\ub41c \ud3f4\ub354\uc5d0\uc11c \uc9c1\uc811 {0}\uc744(\ub97c) \uc0dd\uc131\ud558\uc2ed\uc2dc\uc624. \uc5f0\uacb0\ub41c \ud3f4\ub354\ub85c \uc774\ub3d9\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    // TB hashes to 84*31+66 = 2670, and 2670 % 1061 = 548, doubled to slot 1096, a direct hit.
    o[1096] = "TB";
    o[1097] = "TB";
    o[1100] = "Open {0}";
    o[1101] = "{0} \uc5f4\uae30";
    o[1102] = "Someone";
    o[1103] = "\ub2e4\ub978 \uc0ac\uc6a9\uc790";
    o[1112] = "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
    o[1113] = "{0} \uc11c\ube44\uc2a4\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ub418\uc5b4 \uc788\ub294\uc9c0 \ud655\uc778\ud558\uc2ed\uc2dc\uc624. \ud504\ub85d\uc2dc \uc124\uc815\uc744 \uc774\uc6a9 \uc911\uc778 \uacbd\uc6b0\uc5d0\ub3c4 \ubb38\uc81c\uac00 \ubc1c\uc0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \ucd94\uac00 \ub3c4\uc6c0\uc774 \ud544\uc694\ud558\uba74 {1}\uc744(\ub97c) \ud1b5\ud574 \uc9c0\uc6d0\ubd80\ub85c \ubb38\uc758\ud558\uc2ed\uc2dc\uc624.";
    o[1114] = "View and edit";
    o[1115] = "\ubcf4\uae30 \ubc0f \ud3b8\uc9d1";
    o[1116] = "{0} ago";
    o[1117] = "{0} \uc804";
    o[1118] = "Please delete {0} directly from the linked folder. Click here to go there.";
    o[1119] = "\uc5f0\uacb0\ub41c \ud3f4\ub354\uc5d0\uc11c \uc9c1\uc811 {0}\uc744(\ub97c) \uc0ad\uc81c\ud558\uc2ed\uc2dc\uc624. \uc5f0\uacb0\ub41c \ud3f4\ub354\ub85c \uc774\ub3d9\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1128] = "You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
    o[1129] = "{2} \uce90\uc2dc \ub514\ub809\ud1a0\ub9ac\ub97c \uc774\ub3d9\ud558\ub824\uba74 {1}\uc5d0 \ucd5c\uc18c {0}\uc758 \uc5ec\uc720 \uacf5\uac04\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \uc77c\ubd80 \uacf5\uac04\uc744 \ube44\uc6b4 \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624. \uc9c0\uae08 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1130] = "Share files easily";
    o[1131] = "\uac04\ud3b8\ud558\uac8c \ud30c\uc77c \uacf5\uc720";
    o[1132] = "month";
    o[1133] = "\uc6d4";
    o[1136] = "You do not have permission to share {0}";
    o[1137] = "{0}\uc744(\ub97c) \uacf5\uc720\ud560 \uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1138] = "Select a folder to be linked to {0}.";
    o[1139] = "{0}\uc5d0 \uc5f0\uacb0\ud560 \ud3f4\ub354\ub97c \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[1144] = "Version {0}";
    o[1145] = "\ubc84\uc804 {0}";
    o[1146] = "Sync Policy";
    o[1147] = "\ub3d9\uae30\ud654 \uc815\ucc45";
    o[1152] = "Files shared";
    o[1153] = "\ud30c\uc77c \uacf5\uc720";
    o[1158] = "View online, no download";
    o[1159] = "\uc628\ub77c\uc778 \ubcf4\uae30, \ub2e4\uc6b4\ub85c\ub4dc \uc5c6\uc74c";
    o[1164] = "iTunes Playlists";
    o[1165] = "iTunes \uc7ac\uc0dd \ubaa9\ub85d";
    o[1166] = "Estimated Completion: ";
    o[1167] = "\uc608\uc0c1 \uc644\ub8cc:";
    o[1172] = "Please give a name to this computer";
    o[1173] = "\uc774 \ucef4\ud4e8\ud130\uc5d0 \uc774\ub984\uc744 \uc9c0\uc815\ud558\uc2ed\uc2dc\uc624.";
    o[1174] = "Calculating...";
    o[1175] = "\uacc4\uc0b0 \uc911...";
    // pluralEval returns 0 for every count, so element 0 of this one-element array is the form
    // used for 1 and for 1000 alike. No second element exists for a larger count to select.
    o[1176] = "{0} millisecond";
    o[1177] = new String[]{"{0}\ubc00\ub9ac\ucd08"};
    o[1180] = "Loading...";
    o[1181] = "\ub85c\ub4dc \uc911...";
    o[1182] = "{0} file left to upload";
    o[1183] = new String[]{"\uc5c5\ub85c\ub4dc\ud560 {0}\uac1c \ud30c\uc77c \ub0a8\uc74c"};
    o[1184] = "Loading file...";
    o[1185] = "\ud30c\uc77c \ub85c\ub4dc \uc911...";
    o[1186] = "Shared {0}";
    o[1187] = "\uacf5\uc720\ub41c {0}";
    o[1190] = "The host/port combination is invalid";
    o[1191] = "\ud638\uc2a4\ud2b8/\ud3ec\ud2b8 \uc870\ud569\uc774 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
    o[1196] = "No Document folders found.";
    o[1197] = "\ubb38\uc11c \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1200] = "Notify me when:";
    o[1201] = "\ub2e4\uc74c\uc758 \uacbd\uc6b0 \uc54c\ub9bc:";
    o[1206] = "Upgrade Account";
    o[1207] = "\uacc4\uc815 \uc5c5\uadf8\ub808\uc774\ub4dc";
    o[1214] = "{0} is a system directory and cannot be linked to {1}.";
    o[1215] = "{0}\uc740(\ub294) \uc2dc\uc2a4\ud15c \ub514\ub809\ud1a0\ub9ac\ub85c, {1}\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1218] = "About";
    o[1219] = "\uc815\ubcf4";
    o[1224] = "Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
    o[1225] = "\ub514\uc2a4\ud06c \uacf5\uac04\uc774 \ubd80\uc871\ud558\uc5ec {0}\uc5d0 \uc4f8 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. {0}\uc744(\ub97c) \uc2e4\ud589\ud558\ub824\uba74 \ucd5c\uc18c {1}\uc758 \ub514\uc2a4\ud06c \uacf5\uac04\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.";
    o[1226] = "Cannot delete file";
    o[1227] = "\ud30c\uc77c\uc744 \uc0ad\uc81c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1230] = "View Only";
    o[1231] = "\ubcf4\uae30 \uc804\uc6a9";
    o[1232] = "Owner";
    o[1233] = "\uc18c\uc720\uc790";
    o[1238] = "Run on start up";
    o[1239] = "\uc2dc\uc791 \uc2dc \uc2e4\ud589";
    o[1242] = "Would you like to automatically add your music now?";
    o[1243] = "\uc9c0\uae08 \uc74c\uc545\uc744 \uc790\ub3d9\uc73c\ub85c \ucd94\uac00\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1244] = "Install Software Update";
    o[1245] = "\uc18c\ud504\ud2b8\uc6e8\uc5b4 \uc5c5\ub370\uc774\ud2b8 \uc124\uce58";
    o[1250] = "View Change";
    o[1251] = "\ubcc0\uacbd \ub0b4\uc6a9 \ubcf4\uae30";
    o[1252] = "Click here to upgrade:";
    o[1253] = "\uc5c5\uadf8\ub808\uc774\ub4dc\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad:";
    o[1260] = "Please check your connection and try again.";
    o[1261] = "\uc5f0\uacb0\uc744 \ud655\uc778\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624.";
    o[1268] = "Settings";
    o[1269] = "\uc124\uc815";
    o[1270] = "Successfully sent your message for {0}";
    o[1271] = "{0}\uc5d0 \ub300\ud55c \uba54\uc2dc\uc9c0\uac00 \uc131\uacf5\uc801\uc73c\ub85c \uc804\uc1a1\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1274] = "A new update is available";
    o[1275] = "\uc0c8 \uc5c5\ub370\uc774\ud2b8\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1276] = "Settings error";
    o[1277] = "\uc124\uc815 \uc624\ub958";
    o[1278] = "Not enough space";
    o[1279] = "\uacf5\uac04 \ubd80";
    o[1280] = "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
    o[1281] = "\uacc4\uc815\uc774 \uc131\uacf5\uc801\uc73c\ub85c \uc0dd\uc131\ub418\uc5c8\uc9c0\ub9cc \uc11c\ubc84\uc5d0 \uc624\ub958\uac00 \uc788\uc2b5\ub2c8\ub2e4. {0}\uc744(\ub97c) \uc885\ub8cc\ud558\uace0 \ub098\uc911\uc5d0 \ub2e4\uc2dc \ub85c\uadf8\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[1288] = "Successfully removed shares for {0}";
    o[1289] = "{0}\uc758 \uacf5\uc720\uac00 \uc131\uacf5\uc801\uc73c\ub85c \uc81c\uac70\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1292] = "I have new media to import";
    o[1293] = "\uac00\uc838\uc62c \uc0c8 \ubbf8\ub514\uc5b4\uac00 \uc788\uc2b5\ub2c8\ub2e4";
    o[1296] = "Import Into iTunes";
    o[1297] = "iTunes\uc73c\ub85c \uac00\uc838\uc624\uae30";
    o[1300] = "Sign Up Free";
    o[1301] = "\ubb34\ub8cc \uac00\uc785";
    o[1304] = "Don't show this again";
    o[1305] = "\uc774 \uba54\uc2dc\uc9c0 \ub2e4\uc2dc \ud45c\uc2dc \uc548 \ud568";
    o[1312] = "Link to the photo album:";
    o[1313] = "\uc0ac\uc9c4 \uc568\ubc94\uc5d0 \uc5f0\uacb0:";
    o[1316] = "over";
    o[1317] = "\ucd08\uacfc";
    o[1320] = "Slower";
    o[1321] = "\ub290\ub9ac\uac8c";
    o[1328] = "Always Cache";
    o[1329] = "\ud56d\uc0c1 \uce90\uc2dc";
    o[1332] = "You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
    o[1333] = "{0}\uc774(\uac00) \ud30c\uc77c\uc744 \uce90\uc2dc\ud560 \ub85c\uceec \ud558\ub4dc \ub4dc\ub77c\uc774\ube0c\ub97c \ubcc0\uacbd\ud558\ub3c4\ub85d \uc120\ud0dd\ud588\uc2b5\ub2c8\ub2e4. \uce90\uc2dc \ub4dc\ub77c\uc774\ube0c\ub97c \ubcc0\uacbd\ud558\uba74 {0}\uc774(\uac00) \ub2e4\uc2dc \uc2dc\uc791\ud558\uace0 \uc644\ub8cc\ud558\ub294 \ub370 \uc57d\uac04\uc758 \uc2dc\uac04\uc774 \uac78\ub9b4 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uacc4\uc18d\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    // MB arrives here after one probe step. Its first slot 662 holds another key, its step is
    // ((2453 % 1059) + 1) << 1 = 336 * 2 = 672, and 662 + 672 = 1334. Moved anywhere else, this
    // pair would leave lookup("MB") stopping at the first empty slot on that path and returning
    // null.
    o[1334] = "MB";
    o[1335] = "MB";
    o[1344] = "Proxy Settings";
    o[1345] = "\ud504\ub85d\uc2dc \uc124\uc815";
    o[1346] = "Hybrid Cloud Storage";
    o[1347] = "\ud558\uc774\ube0c\ub9ac\ub4dc \ud074\ub77c\uc6b0\ub4dc \uc800\uc7a5\uc18c";
    o[1350] = "You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
    o[1351] = "{2} \uce90\uc2dc \ub514\ub809\ud1a0\ub9ac\ub97c \uc774\ub3d9\ud558\ub824\uba74 {1}\uc5d0 {0}\uc758 \uc5ec\uc720 \uacf5\uac04\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \uc77c\ubd80 \uacf5\uac04\uc744 \ube44\uc6b0\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2ed\uc2dc\uc624. \uc9c0\uae08 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1352] = "Calculating number of photos...";
    o[1353] = "\uc0ac\uc9c4 \uac1c\uc218 \uacc4\uc0b0 \uc911...";
    o[1354] = "Error saving your file metadata to {0}.";
    o[1355] = "{0}\uc5d0 \ud30c\uc77c \uba54\ud0c0\ub370\uc774\ud130\ub97c \uc800\uc7a5\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
    o[1366] = "Importing playlists...";
    o[1367] = "\uc7ac\uc0dd \ubaa9\ub85d \uac00\uc838\uc624\ub294 \uc911...";
    o[1368] = "Please authorize the update when asked.";
    o[1369] = "\uba54\uc2dc\uc9c0\uac00 \ud45c\uc2dc\ub418\uba74 \uc5c5\ub370\uc774\ud2b8\ub97c \uc2b9\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[1370] = "Local Storage Drive";
    o[1371] = "\ub85c\uceec \uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c";
    o[1372] = "Don't have an account?";
    o[1373] = "\uc544\uc9c1 \uacc4\uc815\uc774 \uc5c6\uc73c\uc2ed\ub2c8\uae4c?";
    o[1374] = "Notifications";
    o[1375] = "\uc54c\ub9bc";
    o[1376] = "Updated several files. {0} will be working silently for a while.";
    o[1377] = "\uc5ec\ub7ec \uac1c\uc758 \ud30c\uc77c\uc774 \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ub3d9\uc548 {0}\uc774(\uac00) \uc790\ub3d9\uc73c\ub85c \uc791\ub3d9\ud569\ub2c8\ub2e4.";
    o[1378] = "Others:";
    o[1379] = "\uae30\ud0c0:";
    o[1380] = "Ready";
    o[1381] = "\uc900\ube44";
    o[1384] = "You have new playlists ready to be imported into iTunes.";
    o[1385] = "\uc0c8 \uc7ac\uc0dd \ubaa9\ub85d\uc73c\ub85c iTunes\uc73c\ub85c \uac00\uc838\uc62c \uc900\ube44\uac00 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1386] = "Start";
    o[1387] = "\uc2dc\uc791";
    o[1390] = "Starting import...";
    o[1391] = "\uac00\uc838\uc624\uae30 \uc2dc\uc791 \uc911...";
    o[1396] = "No Music folders found.";
    o[1397] = "\uc74c\uc545 \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1400] = "Faster file access";
    o[1401] = "\ub354 \ube60\ub978 \ud30c\uc77c \uc561\uc138\uc2a4";
    o[1404] = "Install {0} update now?";
    o[1405] = "\uc9c0\uae08 {0} \uc5c5\ub370\uc774\ud2b8\ub97c \uc124\uce58\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    // This plural key and Streaming {0} at index 1742 are unrelated entries. The one here yields a
    // one-element array that handleGetObject unwraps, while the other is a plain String.
    o[1406] = "Streaming {0} file...";
    o[1407] = new String[]{"{0} \uc2a4\ud2b8\ub9ac\ubc0d"};
    o[1410] = "Another operation requested for this to stop";
    o[1411] = "\uc774 \uc791\uc5c5\uc744 \uc911\uc9c0\ud558\ub3c4\ub85d \ub2e4\ub978 \uc791\uc5c5\uc774 \uc694\uccad\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1412] = "Please wait until {0} has finished calculating folder sizes to continue.";
    o[1413] = "\uacc4\uc18d\ud558\ub824\uba74 {0}\uc774(\uac00) \ud3f4\ub354 \ud06c\uae30 \uacc4\uc0b0\uc744 \uc644\ub8cc\ud560 \ub54c\uae4c\uc9c0 \uae30\ub2e4\ub9ac\uc2ed\uc2dc\uc624.";
    // Slot 1424 is also where the key Yes first lands, so a lookup of Yes fails the equals test
    // here before wrapping round to index 1060.
    o[1424] = "There was an error getting the file from {0}.";
    o[1425] = "{0}\uc5d0\uc11c \ud30c\uc77c\uc744 \uac00\uc838\uc624\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
    o[1426] = "Click Get Link to enable link to this {0}";
    o[1427] = "\uc774 {0}\uc5d0 \ub300\ud55c \ub9c1\ud06c\ub97c \ud65c\uc131\ud654\ud558\ub824\uba74 \"\ub9c1\ud06c \uac00\uc838\uc624\uae30\"\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1430] = "Please enter your password to authorize the update.";
    o[1431] = "\uc5c5\ub370\uc774\ud2b8\ub97c \uc2b9\uc778\ud558\ub824\uba74 \uc554\ud638\ub97c \uc785\ub825\ud558\uc2ed\uc2dc\uc624.";
    o[1434] = "You do not have enough space in your {0} to link the folders you have selected.";
    o[1435] = "{0}\uc5d0 \uc120\ud0dd\ud55c \ud3f4\ub354\ub97c \uc5f0\uacb0\ud560 \uc218 \uc788\ub294 \uacf5\uac04\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4.";
    o[1436] = "Automatically locate your music and photos and link them to {0}.";
    o[1437] = "\uc74c\uc545\uacfc \uc0ac\uc9c4\uc744 \uc790\ub3d9\uc73c\ub85c \uac80\uc0c9\ud558\uc5ec {0}\uc5d0 \uc5f0\uacb0\ud569\ub2c8\ub2e4.";
    o[1438] = "Password:";
    o[1439] = "\uc554\ud638:";
    o[1440] = "Status";
    o[1441] = "\uc0c1\ud0dc";
    o[1442] = "{0} file left to download";
    o[1443] = new String[]{"\ub2e4\uc6b4\ub85c\ub4dc\ud560 {0}\uac1c \ud30c\uc77c \ub0a8\uc74c"};
    o[1446] = "Add music from your {0} to iTunes";
    o[1447] = "{0}\uc5d0\uc11c iTunes\uc73c\ub85c \uc74c\uc545 \ucd94\uac00";
    o[1448] = "Next >";
    o[1449] = "\ub2e4\uc74c >";
    o[1456] = "Rename";
    o[1457] = "\uc774\ub984 \ubc14\uafb8\uae30";
    o[1460] = "Change storage drive";
    o[1461] = "\uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c \ubcc0\uacbd";
    o[1462] = "Upgrade {0}";
    o[1463] = "{0} \uc5c5\uadf8\ub808\uc774\ub4dc";
    o[1468] = "{0} - Share...";
    o[1469] = "{0} - \uacf5\uc720...";
    o[1470] = "Notification";
    o[1471] = "\uc54c\ub9bc";
    o[1474] = "A new version of {0} is available";
    o[1475] = "\uc0c8 {0} \ubc84\uc804\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1486] = "Share";
    o[1487] = "\uacf5\uc720";
    o[1488] = "Download";
    o[1489] = "\ub2e4\uc6b4\ub85c\ub4dc";
    o[1492] = "This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
    o[1493] = "\uc774 \ucef4\ud4e8\ud130\uc5d0 \ub300\ud55c \uad8c\ud55c\uc774 \uc6d0\uaca9\uc73c\ub85c \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc2e4\uc218\ub85c \uad8c\ud55c\uc744 \ud574\uc81c\ud55c \uacbd\uc6b0 ZumoDrive\uc5d0 \ub2e4\uc2dc \ub85c\uadf8\uc778\ud558\uc2ed\uc2dc\uc624.";
    o[1496] = "You may not use any of the following characters: ";
    o[1497] = "\ub2e4\uc74c\uc758 \ubb38\uc790\ub294 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4:";
    o[1498] = "No Other folders found.";
    o[1499] = "\uae30\ud0c0 \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1500] = "Receiving";
    o[1501] = "\uc218\uc2e0 \uc911";
    o[1502] = "Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
    o[1503] = "iTunes \uace0\uae09 \uae30\ubcf8 \uc124\uc815\uc5d0\uc11c \uc0ac\ubcf8 \ud30c\uc77c \uc635\uc158\uc758 \uc120\ud0dd\uc774 \ucde8\uc18c\ub418\uc5b4 \uc788\ub294\uc9c0 \ud655\uc778\ud558\uc2ed\uc2dc\uc624. \uadf8\ub807\uc9c0 \uc54a\uc73c\uba74 \ub2e4\uc74c \ud504\ub85c\uc138\uc2a4\ub97c \uc644\ub8cc\ud558\ub294 \ub370 \ub9e4\uc6b0 \uc624\ub79c \uc2dc\uac04\uc774 \uac78\ub9b4 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uac00\uc838\uc624\uae30 \ud504\ub85c\uc138\uc2a4\ub97c \uacc4\uc18d\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1510] = "Embed";
    o[1511] = "\ud3ec\ud568";
    o[1514] = "Computer deauthorized";
    o[1515] = "\ucef4\ud4e8\ud130 \uad8c\ud55c \ud574\uc81c\ub428";
    o[1516] = "{0}/sec";
    o[1517] = "{0}/\ucd08";
    o[1526] = "Signing in...";
    o[1527] = "\ub85c\uadf8\uc778 \uc911...";
    o[1532] = "Change Computer Name Failed";
    o[1533] = "\ucef4\ud4e8\ud130 \uc774\ub984 \ubcc0\uacbd \uc2e4\ud328";
    o[1534] = "Save your copy and replace {0}'s file. ";
    o[1535] = "\uc0ac\ubcf8\uc744 \uc800\uc7a5\ud558\uace0 {0} \ud30c\uc77c\uc744 \ubc14\uafc9\ub2c8\ub2e4.";
    o[1538] = "Drive Letter";
    o[1539] = "\ub4dc\ub77c\uc774\ube0c \ubb38\uc790";
    o[1552] = "Authentication (if required)";
    o[1553] = "\uc778\uc99d(\ud544\uc694\ud55c \uacbd\uc6b0)";
    o[1556] = "All changes you replace will be kept in a previous version of this file.";
    o[1557] = "\ubc14\uafbc \ubaa8\ub4e0 \ubcc0\uacbd \ub0b4\uc6a9\uc774 \uc774 \ud30c\uc77c\uc758 \uc774\uc804 \ubc84\uc804\uc5d0 \uc720\uc9c0\ub429\ub2c8\ub2e4.";
    o[1566] = "{0} Tray Icon";
    o[1567] = "{0} \ud2b8\ub808\uc774 \uc544\uc774\ucf58";
    o[1570] = "Enjoy streaming your music from {0}.";
    o[1571] = "{0}\uc5d0\uc11c \uc74c\uc545 \uc2a4\ud2b8\ub9ac\ubc0d\uc744 \uc990\uae38 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1578] = "Linked folder does not exist";
    o[1579] = "\uc5f0\uacb0\ub41c \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1580] = "{0} second";
    o[1581] = new String[]{"{0}\ucd08"};
    o[1582] = "Have your content everywhere";
    o[1583] = "\uc5b4\ub514\uc11c\ub098 \ucee8\ud150\uce20 \uc774\uc6a9 \uac00\ub2a5";
    o[1584] = "{0} - Share - {1}";
    o[1585] = "{0} - \uacf5\uc720 - {1}";
    o[1588] = "You currently will need {0} (you have {1} available)";
    o[1589] = "\ud604\uc7ac \ucd5c\uace0 {0}\uac00 \ud544\uc694\ud569\ub2c8\ub2e4 (\ub2f9\uc2e0\uc740 {1}\uc758 \uc0ac\uc6a9 \uac00\ub2a5)\uc774";
    o[1590] = "Opening {0}";
    o[1591] = "{0} \uc5ec\ub294 \uc911";
    o[1594] = "Get Link";
    o[1595] = "\ub9c1\ud06c \uac00\uc838\uc624\uae30";
    o[1600] = "{0} minute";
    o[1601] = new String[]{"{0}\ubd84"};
    o[1602] = "{0} folders have been unlinked from {1}";
    o[1603] = "{0}\uac1c \ud3f4\ub354\uac00 {1}\uc5d0\uc11c \uc5f0\uacb0\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1604] = "Error accessing local storage drive";
    o[1605] = "\ub85c\uceec \uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c\uc5d0 \uc561\uc138\uc2a4\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
    o[1606] = "Faster";
    o[1607] = "\ube60\ub974\uac8c";
    o[1608] = "Try Again";
    o[1609] = "\ub2e4\uc2dc \uc2dc\ub3c4";
    o[1614] = "{0} Notification";
    o[1615] = "{0} \uc54c\ub9bc";
    o[1618] = "Uploading";
    o[1619] = "\uc5c5\ub85c\ub4dc \uc911";
    o[1620] = "{0} will be shared the next time you connect to the internet";
    o[1621] = "\ub2e4\uc74c \ubc88 \uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ud558\uba74 {0}\uc774(\uac00) \uacf5\uc720\ub429\ub2c8\ub2e4.";
    o[1624] = "Please wait while we retrieve your file structure, this may take a few minutes.";
    o[1625] = "\ud30c\uc77c \uad6c\uc870\ub97c \ud655\uc778\ud558\ub294 \ub3d9\uc548 \uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub9ac\uc2ed\uc2dc\uc624. \uc774 \uc791\uc5c5\uc744 \uc644\ub8cc\ud558\ub294 \ub370\ub294 \uba87 \ubd84 \uc815\ub3c4 \uac78\ub9b4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1626] = "Discard any changes you have made.";
    o[1627] = "\uc801\uc6a9\ud55c \ubcc0\uacbd \ub0b4\uc6a9\uc744 \ucde8\uc18c\ud569\ub2c8\ub2e4.";
    o[1630] = "{0} was revealed.";
    o[1631] = "{0}\uc774(\uac00) \ud45c\uc2dc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1642] = "View and download";
    o[1643] = "\ubcf4\uae30 \ubc0f \ub2e4\uc6b4\ub85c\ub4dc";
    o[1646] = "{0} cannot be linked to {1}.  It may exist on a network drive.";
    o[1647] = "{0}\uc744(\ub97c) {1}\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c \ub4dc\ub77c\uc774\ube0c\uc5d0 \uc874\uc7ac\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1648] = "Previous";
    o[1649] = "\uc774\uc804";
    o[1650] = "An error occurred while trying to apply the wizard settings: ";
    o[1651] = "\ub9c8\ubc95\uc0ac \uc124\uc815\uc744 \uc801\uc6a9\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
    o[1652] = "Please wait..";
    o[1653] = "\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub9ac\uc2ed\uc2dc\uc624...";
    o[1658] = "{0} is too large";
    o[1659] = "{0}\uc774(\uac00) \ub108\ubb34 \ud07d\ub2c8\ub2e4.";
    o[1660] = "Please click here to install the update.";
    o[1661] = "\uc5c5\ub370\uc774\ud2b8\ub97c \uc124\uce58\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1662] = "Select folders you would like to link with {0}";
    o[1663] = "{0}\uc5d0 \uc5f0\uacb0\ud560 \ud3f4\ub354 \uc120\ud0dd";
    o[1674] = "Files will be shared";
    o[1675] = "\ud30c\uc77c\uc774 \uacf5\uc720\ub429\ub2c8\ub2e4.";
    o[1676] = "Other:";
    o[1677] = "\uae30\ud0c0:";
    o[1682] = "Abort";
    o[1683] = "\uc911\ub2e8";
    o[1686] = "Disabling this {0} will permanently prevent access to the {1}. ";
    o[1687] = "\uc774 {0}\uc744(\ub97c) \ube44\ud65c\uc131\ud654\ud558\uba74 {1}\uc5d0 \ub300\ud55c \uc561\uc138\uc2a4\uac00 \uc601\uad6c\uc801\uc73c\ub85c \ucc28\ub2e8\ub429\ub2c8\ub2e4.";
    o[1688] = "Error selecting folder";
    o[1689] = "\ud3f4\ub354 \uc120\ud0dd \uc624\ub958";
    o[1700] = "Storage updated on {0}";
    o[1701] = "{0}\uc5d0\uc11c \uc800\uc7a5\uc18c \uc5c5\ub370\uc774\ud2b8";
    o[1702] = "{0} has been renamed to {1}";
    o[1703] = "{0}\uc758 \uc774\ub984\uc774 {1}(\uc73c)\ub85c \ubc14\ub00c\uc5c8\uc2b5\ub2c8\ub2e4.";
    // Another plural entry: the array's only element keeps the {0} placeholder, so any argument
    // substitution must run on the String that handleGetObject returns after unwrapping element 0.
    o[1706] = "{0} has been unlinked.";
    o[1707] = new String[]{"{0} \uc5f0\uacb0 \ud574\uc81c\ub428."};
    o[1708] = "{0} of {1} songs imported...";
    o[1709] = "{0}/{1}\uac1c \uace1\uc744 \uac00\uc838\uc654\uc2b5\ub2c8\ub2e4...";
    o[1712] = "You do not have permission to save {0} in {1}";
    o[1713] = "{1}\uc5d0 {0}\uc744(\ub97c) \uc800\uc7a5\ud560 \uc218 \uc788\ub294 \uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1720] = "Disable Embed Access";
    o[1721] = "\uc784\ubca0\ub514\ub4dc \uc561\uc138\uc2a4 \ube44\ud65c\uc131\ud654";
    o[1722] = "What would you like to do?";
    o[1723] = "\uc218\ud589\ud560 \uc791\uc5c5\uc744 \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624.";
    o[1726] = "Could not aggregate {0} library.";
    o[1727] = "{0} \ub77c\uc774\ube0c\ub7ec\ub9ac\ub97c \uc9d1\uacc4\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1728] = "Access from browser";
    o[1729] = "\ube0c\ub77c\uc6b0\uc800\uc5d0\uc11c \uc561\uc138\uc2a4";
    o[1734] = "We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
    o[1735] = "\uc57d\uac04\uc758 \ubcc0\uacbd\uc73c\ub85c {0}\uc744 \ub354 \ube60\ub974\uac8c \uc2e4\ud589\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uadf8 \ub3d9\uc548 {0} \uae30\ub2a5\uc744 \uc774\uc6a9\ud574 \ubcf4\uc2ed\uc2dc\uc624!";
    o[1736] = "Click Get Embed Code to enable embedding of this {0}";
    o[1737] = "\uc774 {0}\uc5d0 \ub300\ud55c \ud3ec\ud568 \uae30\ub2a5\uc744 \ud65c\uc131\ud654\ud558\ub824\uba74 \"\ud3ec\ud568 \ucf54\ub4dc \uac00\uc838\uc624\uae30\"\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1738] = "Please move {0} to {1} directly from the linked folder. Click here to go there.";
    o[1739] = "\uc5f0\uacb0\ub41c \ud3f4\ub354\uc5d0\uc11c \uc9c1\uc811 {0}\uc744(\ub97c) {1}(\uc73c)\ub85c \uc774\ub3d9\ud558\uc2ed\uc2dc\uc624. \uc5f0\uacb0\ub41c \ud3f4\ub354\ub85c \uc774\ub3d9\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1740] = "folder";
    o[1741] = "\ud3f4\ub354";
    o[1742] = "Streaming {0}";
    o[1743] = "{0} \uc2a4\ud2b8\ub9ac\ubc0d";
    o[1744] = "Cannot connect to server.";
    o[1745] = "\uc11c\ubc84\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4";
    o[1748] = "Username:";
    o[1749] = "\uc0ac\uc6a9\uc790 \uc774\ub984:";
    o[1752] = "Network";
    o[1753] = "\ub124\ud2b8\uc6cc\ud06c";
    o[1754] = "Link folder to {0}";
    o[1755] = "{0}\uc5d0 \ud3f4\ub354 \uc5f0\uacb0";
    o[1756] = "{0} - More";
    o[1757] = "{0} - \ucd94\uac00";
    o[1762] = "Save your copy of the file with a new name: {0}";
    o[1763] = "\uc0c8 \uc774\ub984\uc73c\ub85c \ud30c\uc77c \uc0ac\ubcf8 \uc800\uc7a5: {0}";
    o[1766] = "{0} free of {1}";
    o[1767] = "{0}/{1} \ub0a8\uc74c";
    o[1772] = "{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
    o[1773] = "{0}\uc740(\ub294) \uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ub41c \ucef4\ud4e8\ud130\uc5d0 \uc788\ub294 \ud2b9\uc218 \ub4dc\ub77c\uc774\ube0c\uc785\ub2c8\ub2e4. {0}\uc740(\ub294) \uc77c\ubc18 \ub4dc\ub77c\uc774\ube0c\uc640 \uac19\uc774 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc73c\uba70, {0}\uc5d0 \uc800\uc7a5\ud55c \ud30c\uc77c\uc740 \ud074\ub77c\uc6b0\ub4dc\uc5d0 \uc548\uc804\ud558\uac8c \ubcf4\uad00\ub429\ub2c8\ub2e4.";
    o[1774] = "iTunes Import Wizard";
    o[1775] = "iTunes \uac00\uc838\uc624\uae30 \ub9c8\ubc95\uc0ac";
    o[1776] = "{0} is now linked to {1}";
    o[1777] = "\uc774\uc81c {0}\uc774(\uac00) {1}\uc5d0 \uc5f0\uacb0\ub429\ub2c8\ub2e4.";
    o[1784] = "Setup finished";
    o[1785] = "\uc124\uce58 \uc644\ub8cc";
    o[1788] = "Error accessing your local storage drive: {0} is no longer available.\n\n";
    o[1789] = "\ub85c\uceec \uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c\ub97c \uc561\uc138\uc2a4\ud558\ub294 \ub3c4\uc911 \uc624\ub958: {0}\uc744(\ub97c) \ub354 \uc774\uc0c1 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n\n";
    o[1790] = "Download: ";
    o[1791] = "\ub2e4\uc6b4\ub85c\ub4dc:";
    o[1792] = "Overwrite";
    o[1793] = "\ub36e\uc5b4\uc4f0\uae30";
    o[1794] = "song";
    o[1795] = new String[]{"\uace1"};
    o[1804] = "You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
    o[1805] = "\uc774 {0}\uc774(\uac00) \uc5c5\ub85c\ub4dc\ub97c \uc644\ub8cc\ud558\uba74 \ub9c1\ud06c\ub97c \uac00\uc838\uc62c \uc218 \uc788\uc2b5\ub2c8\ub2e4. \"\uacf5\uc720\ub41c {0}\" \uc635\uc158\uc744 \uc0ac\uc6a9\ud574 \ubcf4\uc2ed\uc2dc\uc624.";
    o[1806] = "Transfer Summary";
    o[1807] = "\uc804\uc1a1 \uc694\uc57d";
    o[1812] = "Streaming pop-ups";
    o[1813] = "\uc2a4\ud2b8\ub9ac\ubc0d \ud31d\uc5c5";
    o[1818] = "< Previous";
    o[1819] = "< \uc774\uc804";
    o[1820] = "Access your music and photos anywhere";
    o[1821] = "\uc5b4\ub514\uc11c\ub098 \uc74c\uc545\uacfc \uc0ac\uc9c4 \uc774\uc6a9 \uac00\ub2a5";
    o[1822] = "{0} day";
    o[1823] = new String[]{"{0}\uc77c"};
    o[1830] = "Copy to clipboard";
    o[1831] = "\ud074\ub9bd\ubcf4\ub4dc\ub85c \ubcf5\uc0ac";
    o[1832] = "An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
    o[1833] = "\uce90\uc2dc \ub514\ub809\ud1a0\ub9ac\ub97c \uc774\ub3d9\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc774\ub3d9\uc744 \uc644\ub8cc\ud558\ub824\uba74 {0}\uc5d0\uc11c \uacf5\uac04\uc744 \ube44\uc6b4 \ud6c4 {1}\uc744(\ub97c) \ub2e4\uc2dc \uc2e4\ud589\ud558\uc2ed\uc2dc\uc624.";
    o[1840] = "link";
    o[1841] = "\ub9c1\ud06c";
    o[1844] = "User";
    o[1845] = "\uc0ac\uc6a9\uc790";
    o[1848] = "{0} is already linked to {1}.";
    o[1849] = "{0}\uc740(\ub294) {1}\uc5d0 \uc774\ubbf8 \uc5f0\uacb0\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1856] = "New files available on {0}";
    o[1857] = "{0}\uc5d0\uc11c \uc0c8 \ud30c\uc77c\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4";
    o[1858] = "Conflict with copy from your other computer";
    o[1859] = "\ub2e4\ub978 \ucef4\ud4e8\ud130\uc758 \uc0ac\ubcf8\uacfc \ucda9\ub3cc";
    o[1862] = "We are now detecting your iTunes settings";
    o[1863] = "\ud604\uc7ac iTunes \uc124\uc815\uc774 \ubc1c\uacac\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1870] = "By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
    o[1871] = "\ub85c\uceec \uc0ac\ubcf8 \ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc120\ud0dd\ud558\uba74 \uc624\ud504\ub77c\uc778\uc73c\ub85c \uc0ac\uc6a9\ud560 \uc218 \uc788\ub3c4\ub85d {0}\uc774(\uac00) \ud30c\uc77c\uc744 \uc784\uc2dc\ub85c \ub2e4\uc6b4\ub85c\ub4dc\ud569\ub2c8\ub2e4. \uacc4\uc18d\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1874] = "Could not save file";
    o[1875] = "\ud30c\uc77c\uc744 \uc800\uc7a5\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[1876] = "We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
    o[1877] = "{0}\uc5d0\uc11c iTunes\uc73c\ub85c \ubaa8\ub4e0 \uc74c\uc545\uc744 \uc790\ub3d9\uc73c\ub85c \ucd94\uac00\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uadf8\ub7ec\uba74 iTunes\uc5d0\uc11c \uc7ac\uc0dd\ud560 \ub54c \ubaa8\ub4e0 \uc74c\uc545\uc774 \uc2a4\ud2b8\ub9ac\ubc0d\ub429\ub2c8\ub2e4.";
    o[1878] = "{0} Excluded Folders";
    o[1879] = "{0} \uc81c\uc678 \ud3f4\ub354";
    o[1880] = "{0} Web Access";
    o[1881] = "{0} \uc6f9 \uc561\uc138\uc2a4";
    o[1882] = "{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.";
    o[1883] = "\uc5c5\ub370\uc774\ud2b8 \ub3d9\uc548 {0}\uc774(\uac00) \uc885\ub8cc\ub418\uace0 \uc124\uce58\uac00 \uc644\ub8cc\ub41c \ud6c4 \uc790\ub3d9\uc73c\ub85c \uc2dc\uc791\ud569\ub2c8\ub2e4.\n\n\uc9c0\uae08 \uc5c5\ub370\uc774\ud2b8\ub97c \uc124\uce58\ud558\ub824\uba74 \"\ud655\uc778\"\uc744 \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[1894] = "The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}";
    o[1895] = "\uc785\ub825\ud55c \ucef4\ud4e8\ud130 \uc774\ub984\uc774 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\n\uc774\ub984\uc744 \ube44\uc6cc\ub458 \uc218 \uc5c6\uc73c\uba70 \ub2e4\uc74c\uc758 \ubb38\uc790\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: {0}";
    o[1896] = "Successfully shared {0} with {1} recipients";
    o[1897] = "{1}\uba85\uc758 \uc218\uc2e0\uc778\uacfc {0} \uacf5\uc720 \uc131\uacf5";
    o[1898] = "Shares will be removed";
    o[1899] = "\uacf5\uc720\uac00 \uc81c\uac70\ub429\ub2c8\ub2e4.";
    o[1900] = "Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
    o[1901] = "{0}\uc774(\uac00) \uce90\uc2dc\uc5d0 \uc0ac\uc6a9\ud560 \uc218 \uc788\ub294 \ud558\ub4dc \ub4dc\ub77c\uc774\ube0c\uc758 \uacf5\uac04\uc744 \uc120\ud0dd\ud558\uc2ed\uc2dc\uc624. \uacf5\uac04\uc774 \ud074\uc218\ub85d \uc77c\ubc18\uc801\uc73c\ub85c \uc0ac\uc6a9\ud558\ub294 \ud30c\uc77c\uc5d0 \ub354 \ube60\ub974\uac8c \uc561\uc138\uc2a4\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1902] = "We could not connect to our server. If you are connecting through a proxy server please specify the settings";
    o[1903] = "\uc11c\ubc84\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud504\ub85d\uc2dc \uc124\uc815\uc744 \ud1b5\ud574 \uc5f0\uacb0\ud558\ub294 \uacbd\uc6b0 \uc124\uc815\uc744 \uc9c0\uc815\ud558\uc2ed\uc2dc\uc624.";
    o[1906] = "You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
    o[1907] = "\uc0c1\ud0dc \uba54\ub274 \uc544\uc774\ucf58\uc744 \ud074\ub9ad\ud558\uc5ec {0}\uc744(\ub97c) \uc5f4\uace0 \uc124\uc815\uc744 \ubcc0\uacbd\ud558\uac70\ub098 \ud30c\uc77c \uc804\uc1a1 \uc0c1\ud0dc\ub97c \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1910] = "Unlink {0} folders";
    o[1911] = "{0}\uac1c \ud3f4\ub354 \uc5f0\uacb0 \ud574\uc81c";
    o[1912] = "You have new songs and playlists ready to be imported into iTunes.";
    o[1913] = "\uc0c8 \uace1\uacfc \uc7ac\uc0dd \ubaa9\ub85d\uc73c\ub85c iTunes\uc73c\ub85c \uac00\uc838\uc62c \uc900\ube44\uac00 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
    o[1918] = "Manual (0 is unthrottled)";
    o[1919] = "\uc218\ub3d9(0 = \uc5b8\uc4f0\ub85c\ud2c0)";
    o[1920] = "Close";
    o[1921] = "\ub2eb\uae30";
    o[1922] = "Music:";
    o[1923] = "\uc74c\uc545:";
    o[1926] = "Error";
    o[1927] = "\uc624\ub958";
    o[1928] = "Link to this {0}:";
    o[1929] = "\uc774 {0}\uc5d0 \uc5f0\uacb0:";
    o[1934] = "Other";
    o[1935] = "\uae30\ud0c0";
    o[1938] = "The users you specified will have their shares removed from {0} the next time you connect to the internet";
    o[1939] = "\ub2e4\uc74c \ubc88 \uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ud560 \ub54c \uc9c0\uc815\ud55c \uc0ac\uc6a9\uc790\uac00 {0}\uc5d0\uc11c \uc81c\uac70\ub41c \uacf5\uc720\ub97c \uac16\uac8c \ub429\ub2c8\ub2e4.";
    o[1940] = "Privilege:";
    o[1941] = "\uad8c\ud55c:";
    o[1944] = "Successfully shared {0} with {1}";
    o[1945] = "{1}\uacfc(\uc640) {0} \uacf5\uc720 \uc131\uacf5";
    o[1948] = "Sign in";
    o[1949] = "\ub85c\uadf8\uc778";
    o[1952] = "Are you sure you want to stop sharing {0} with {1}?";
    o[1953] = "{1}\uacfc(\uc640) {0} \uacf5\uc720\ub97c \uc911\uc9c0\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    o[1954] = "{0} is now available.";
    o[1955] = "\uc774\uc81c {0}\uc744(\ub97c) \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1956] = "Console page was opened to settings page.";
    o[1957] = "\ucf58\uc194 \ud398\uc774\uc9c0\uac00 \uc124\uc815 \ud398\uc774\uc9c0\ub85c \uc5f4\ub838\uc2b5\ub2c8\ub2e4.";
    o[1962] = "Estimated Completion: Done";
    o[1963] = "\uc608\uc0c1 \uc644\ub8cc: \uc644\ub8cc";
    // Three placeholders appear in both key and value, so the caller must supply at least three
    // arguments for all of them to be replaced.
    o[1970] = "{0} is a subfolder of {1}, which is already linked to {2}.";
    o[1971] = "{0}\uc740(\ub294) {1}\uc758 \ud558\uc704 \ud3f4\ub354\ub85c, {2}\uc5d0 \uc774\ubbf8 \uc5f0\uacb0\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
    o[1972] = "Calculating number of songs...";
    o[1973] = "\uace1 \uc218 \uacc4\uc0b0 \uc911...";
    o[1984] = "Loading folder structure";
    o[1985] = "\ud3f4\ub354 \uad6c\uc870 \ub85c\ub4dc \uc911";
    o[1986] = "No linked folders yet. Link a folder to access it on your other computers";
    o[1987] = "\uc544\uc9c1 \uc5f0\uacb0\ub41c \ud3f4\ub354\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \ucef4\ud4e8\ud130\uc5d0\uc11c \uc561\uc138\uc2a4\ud558\ub824\uba74 \ud3f4\ub354\ub97c \uc5f0\uacb0\ud558\uc2ed\uc2dc\uc624.";
    o[1990] = "Conflict with {0}'s copy";
    o[1991] = "{0} \uc0ac\ubcf8\uacfc \ucda9\ub3cc";
    o[1994] = "Import complete!";
    o[1995] = "\uac00\uc838\uc624\uae30 \uc644\ub8cc!";
    o[2000] = "Automatically detect settings";
    o[2001] = "\uc124\uc815 \uc790\ub3d9 \uac80\uc0c9";
    o[2006] = "Name your computer.  You may not use any of the following characters: {0}";
    o[2007] = "\ucef4\ud4e8\ud130 \uc774\ub984\uc744 \uc9c0\uc815\ud558\uc2ed\uc2dc\uc624. \ub2e4\uc74c\uc758 \ubb38\uc790\ub294 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: {0}";
    o[2008] = "Are you behind a proxy?";
    o[2009] = "\ud504\ub85d\uc2dc \uc124\uc815\uc5d0 \uc788\uc2b5\ub2c8\uae4c?";
    o[2010] = "Email: ";
    o[2011] = "\uc774\uba54\uc77c:";
    o[2014] = "Storage Usage";
    o[2015] = "\uc800\uc7a5\uc18c \uc0ac\uc6a9";
    o[2020] = "Documents:";
    o[2021] = "\ubb38\uc11c:";
    o[2026] = "Preparing your files";
    o[2027] = "\ud30c\uc77c \uc900\ube44 \uc911";
    o[2030] = "Would you like to continue showing these pop-ups when you stream files in the future?\n\nTo change your preference in the future, please right click the {0} tray icon and go to Settings...";
    o[2031] = "\ub098\uc911\uc5d0 \ud30c\uc77c\uc744 \uc2a4\ud2b8\ub9ac\ubc0d\ud560 \ub54c \uc774\ub7ec\ud55c \ud31d\uc5c5\uc744 \uacc4\uc18d\ud574\uc11c \ud45c\uc2dc\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\n\ub098\uc911\uc5d0 \uae30\ubcf8 \uc124\uc815\uc744 \ubcc0\uacbd\ud558\ub824\uba74 {0} \ud2b8\ub808\uc774 \uc544\uc774\ucf58\uc744 \ub9c8\uc6b0\uc2a4 \uc624\ub978\ucabd \ubc84\ud2bc\uc73c\ub85c \ud074\ub9ad\ud558\uace0 \"\uc124\uc815\"\uc73c\ub85c \uc774\ub3d9\ud558\uc2ed\uc2dc\uc624...";
    o[2040] = "Cannot complete move.  Symlinks cannot be moved.";
    o[2041] = "\uc774\ub3d9\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. Symlink\ub97c \uc774\ub3d9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    o[2048] = "Change local storage drive permanently";
    o[2049] = "\ub85c\uceec \uc800\uc7a5\uc18c \ub4dc\ub77c\uc774\ube0c\ub97c \uc601\uad6c\ud788 \ubcc0\uacbd";
    o[2052] = "{0}'s";
    o[2053] = "{0} \uc18c\uc720";
    o[2054] = "{0} was opened.";
    o[2055] = "{0}\uc774(\uac00) \uc5f4\ub838\uc2b5\ub2c8\ub2e4.";
    o[2068] = "photo";
    o[2069] = new String[]{"\uc0ac\uc9c4"};
    o[2074] = "Scanning for media folders...";
    o[2075] = "\ubbf8\ub514\uc5b4 \ud30c\uc77c \uac80\uc0c9 \uc911...";
    o[2084] = "The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
    o[2085] = "\uc774 {0}\uc744(\ub97c) \uacf5\uc720\ud558\ub3c4\ub85d \uc120\ud0dd\ud55c \uc0ac\uc6a9\uc790\uac00 \ud574\ub2f9 \ud56d\ubaa9\uc758 \uacf5\uc720\ub97c \ucc28\ub2e8\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc0ac\uc6a9\uc790\uc5d0\uac8c \uc5f0\ub77d\ud558\uc5ec \ud5c8\uac00\ub97c \ubc1b\uc73c\uc2ed\uc2dc\uc624.";
    o[2086] = "Click here to install the update";
    o[2087] = "\uc5c5\ub370\uc774\ud2b8\ub97c \uc124\uce58\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[2092] = "Welcome to {0}";
    o[2093] = "{0} \uc2dc\uc791";
    o[2094] = "Complete the following quick steps carefully";
    o[2095] = "\ub2e4\uc74c\uc758 \ube60\ub978 \ub2e8\uacc4\ub97c \uc8fc\uc758\ud574\uc11c \uc644\ub8cc\ud558\uc2ed\uc2dc\uc624.";
    o[2096] = "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
    o[2097] = "{0} \uacc4\uc815\uc5d0 \uacf5\uac04\uc774 \ubd80\uc871\ud558\uc5ec \uc77c\ubd80 \ud30c\uc77c\uc774 \uc5c5\ub85c\ub4dc\ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc800\uc7a5\uc18c\ub97c \uc5c5\uadf8\ub808\uc774\ub4dc\ud558\ub824\uba74 \uc5ec\uae30\ub97c \ud074\ub9ad\ud558\uc2ed\uc2dc\uc624.";
    o[2104] = "Cannot complete copy.  Cannot copy symlinks.";
    o[2105] = "\ubcf5\uc0ac\ub97c \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. Symlink\ub97c \ubcf5\uc0ac\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
    // This is the highest pair the initializer fills. Slots 2114 to 2121 stay null, and the skip
    // loop in getKeys passes over them before hasMoreElements reports the end.
    o[2112] = "{0} year";
    o[2113] = new String[]{"{0}\ub144"};
  }

  /**
   * Returns the plural source texts in ascending order of the value index noted beside each, one
   * for each of the 17 String array values in the table. A new array is built on every call, so a
   * caller may change it without touching the catalog. lookup never reads this list: a plural
   * message is found only by its singular key, and this list just pairs each plural text with that
   * entry's value slot.
   */
  public static final String[] get_msgid_plural_table() {
    // Each trailing number is the odd index of the value slot holding that message's one-element
    // translated array, for example 49 for the {0} linked. entry.
    return new String[] {
      "{0} new folders linked. ", // 49
      "playlists", // 289
      "hours", // 425
      "albums", // 609
      "{0} hours", // 653
      "{0} months", // 1091
      "{0} milliseconds", // 1177
      "{0} files left to upload", // 1183
      "Streaming {0} files...", // 1407
      "{0} files left to download", // 1443
      "{0} seconds", // 1581
      "{0} minutes", // 1601
      "{0} folders have been unlinked.", // 1707
      "songs", // 1795
      "{0} days", // 1823
      "photos", // 2069
      "{0} years", // 2113
    };
  }

  /**
   * Computes the double-hashing step in slots. (hash % 1059) + 1 gives a pair count from 1 to
   * 1059, and the shift doubles it to an even slot distance from 2 to 2118, so a probe always
   * lands on a key slot and never on a value slot. Because 1061 is prime and the pair count is
   * never 0 or a multiple of 1061, repeated steps visit all 1061 pairs before any repeats.
   */
  private static int scramble(final String msgid, final int hash_val) {
    // Addition binds tighter than <<, so the shift applies to the sum: a hash of 2453 gives (335 +
    // 1) << 1 = 672.
    return hash_val % 1059 + 1 << 1;
  }
  /**
   * Clears the sign bit of String.hashCode so the result lies between 0 and 2147483647. Without
   * the mask, a negative hash would give a negative remainder under Java's %, and that in turn a
   * negative array index in lookup.
   */
  private static int hash_string(final String str) {
    // For example, a hashCode of -5 becomes 2147483643 after the mask.
    return str.hashCode() & 0x7fffffff;
  }
  /**
   * Returns the raw value slot for key, either a String or a one-element String array, or null
   * once the probe reaches an empty slot before finding the key. A null key throws
   * NullPointerException from hashCode in hash_string.
   */
  public Object lookup(String key) {
    // The % binds tighter than <<, so this is (hash % 1061) * 2, an even index from 0 to 2120 that
    // names a key slot.
    int idx = hash_string(key) % 1061 << 1;
    // The match below uses equals rather than ==, so a key built at run time still matches a
    // stored literal with the same characters.
    Object found = table[idx];
    // An empty first slot proves the key is absent. Any key on this path was written into the
    // first free pair along it, so no stored key can lie beyond an empty slot on its own path.
    if (found == null) return null;
    // idx is even and at most 2120, so idx + 1 stays inside the array.
    if (key.equals(found)) return table[idx+1];
    // The step is computed only after a first-slot miss. It depends only on the key's hash, so
    // every lookup of a given key follows the same slot sequence.
    int d = scramble(key, hash_string(key));
    // The loop ends because the step cycles through all 1061 pairs, and the table has empty pairs,
    // for example indices 10 and 11. So the probe reaches either the key or a null.
    for (;;) {
      // Adding the same even distance each time keeps idx on key slots.
      idx += d;
      // idx is at most 2120 and the step at most 2118, so the sum is below 4244, and a single
      // subtraction of 2122 brings it back into range.
      if (idx >= 2122) idx -= 2122;
      found = table[idx];
      // A null in the middle of the path ends the search for the same reason as the first-slot
      // check.
      if (found == null) return null;
      if (key.equals(found)) return table[idx+1];
    }
  }
  /**
   * Returns null for an unknown key so that ResourceBundle.getObject can try the parent bundle
   * and, if that also fails, throw MissingResourceException itself. Nothing in this method or in
   * lookup throws that exception, despite the throws clause.
   */
  public Object handleGetObject(String key) throws MissingResourceException {
    Object val = lookup(key);
    // Plural entries are stored as arrays. Unwrapping element 0 lets ResourceBundle.getString cast
    // the result to String instead of failing with ClassCastException. A caller that needs the
    // array itself has to call lookup.
    if (val instanceof String[]) return ((String[])val)[0];
// Plain String values, and null for a miss, pass through unchanged.
return val;
  }
  /**
   * Enumerates only the keys stored in this table, in slot order rather than any sorted order, by
   * walking the even slots and skipping empty ones. Each call returns an independent cursor over
   * the shared static array.
   */
  public Enumeration getKeys() {
    // The anonymous Enumeration reads the static table directly. No method here writes to the
    // table after the static initializer, so each cursor sees the same fixed set of pairs.
    return new Enumeration() {
      // Outside of nextElement, idx points at the next occupied key slot, or equals 2122 once the
      // keys are used up.
      private int idx = 0;
      { while (idx < 2122 && table[idx] == null) idx += 2; }
      // The instance initializer has already moved idx past any leading empty slots, so this
      // bounds test alone decides whether another key remains.
      public boolean hasMoreElements() { return (idx < 2122); }
      // Returns the current key and then moves idx to the next occupied even slot. The
      // precondition is that hasMoreElements has just returned true.
      public Object nextElement() {
        Object key = table[idx];
        // The do-while always advances at least one pair, so the same key is never returned twice,
        // and then skips any further empty pairs.
        do idx += 2; while (idx < 2122 && table[idx] == null);
        return key;
      }
    };
  }
  /**
   * Maps any count n to plural form index 0, including 0, 1 and negative counts. This matches the
   * single form stored in each one-element array and the single form the header at index 1
   * declares.
   */
  public static long pluralEval(final long n) {
      return 0L;
  }
  /**
   * Exposes ResourceBundle's protected parent field. It stays null unless a parent was set, which
   * ResourceBundle.getBundle does when it chains bundles for a locale.
   */
  public ResourceBundle getParent() { return parent; }
}
