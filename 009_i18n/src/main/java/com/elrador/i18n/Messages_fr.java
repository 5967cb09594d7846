/*
 * Holds a French message catalog as a ResourceBundle, stored in one fixed-size open-addressing
 * hash table of alternating key and value cells that the static initializer fills once. Lookups
 * use double hashing over that table. Plural messages are stored as two-element String arrays of
 * singular and plural form: the bundle hook returns the singular, and pluralEval gives the index
 * of the form that fits a count. Key enumeration walks the same cells in slot order. A separate
 * list holds the English plural msgids that pair with the array-valued entries. Each entry's slot,
 * the array length 2122 and the constants 1061 and 1059 in lookup must all agree, because every
 * entry sits where its probe sequence expects it.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A French message bundle for the ZumoDrive Client user interface. */
public class Messages_fr extends ResourceBundle
{
  /**
   * Returns the English plural msgids of the catalog's plural messages as a new array on every
   * call, so a caller that changes the returned array does not affect later calls. Each string is
   * the plural partner of a table key whose value is a String array. For example, "{0} hours"
   * pairs with the key "{0} hour" at slot 652. The order here follows no table slot order, and no
   * other method in this class reads the list.
   */
  public static final String[] get_msgid_plural_table() {
    // These are the plural spellings only. The table is keyed by the singular msgid, so a
    // translation is reached through that key, and pluralEval then picks element 0 or 1 of its
    // array.
    return new String[] {
        "{0} new folders linked. ",
        "playlists",
        "hours",
        "albums",
        "{0} hours",
        "{0} months",
        "{0} milliseconds",
        "{0} files left to upload",
        "Streaming {0} files...",
        "{0} files left to download",
        "{0} seconds",
        "{0} minutes",
        "{0} folders have been unlinked.",
        "songs",
        "{0} days",
        "photos",
        "{0} years",
    };
  }

  // Lookup a message with the given msgid in this catalog.
  public Object lookup(String msgid) {
    // Masking off the sign bit turns the String hash into a value from 0 to 2147483647, so the two
    // remainders below are never negative. Unlike Math.abs, this also works for Integer.MIN_VALUE.
    // A null msgid throws NullPointerException here, before any probing. Worked example: "Yes"
    // hashes to 89*961 + 101*31 + 115 = 88775, which is already positive.
    int hash_val = msgid.hashCode() & 0x7fffffff;
    // The home slot is the hash modulo the prime 1061. It is doubled because each logical slot
    // takes two cells: the key at an even index and its value just after it. For "Yes", 88775 %
    // 1061 = 712, so idx = 1424. For "No", the hash 2529 gives 407 and idx 814, which holds "No"
    // on the first probe.
    int idx = (hash_val % 1061) << 1;
    {
      // The home cell is checked before any step is computed, so a direct hit costs one
      // comparison. "B" (hash 66, idx 132), "KB" (hash 2391, idx 538) and "GB" (hash 2267, idx
      // 290) are all found this way.
      Object found = table[idx];
      // A null key cell ends the search. This is correct only while every stored key sits before
      // any null cell on its own probe sequence. The fixed positions in the static block must keep
      // that property, or present keys will be reported missing.
      if (found == null)
        return null; // not found
      // Matching uses exact equals, so case, spacing and trailing punctuation all count.
      // "Password: " and "Password:" are separate keys, and so are "free" and "Free".
      if (msgid.equals(found))
        return table[idx + 1]; // value
    }
    // On a miss, the search moves to double hashing. The step is a second hash in the range 1 to
    // 1060 slots, doubled to stay on even key cells. Because 1061 is prime and the step is never a
    // multiple of it, the probes visit every slot before repeating, so any stored key is reached.
    // For "Yes": 88775 % 1059 = 878, plus 1 is 879, so incr = 1758.
    int incr = ((hash_val % 1059) + 1) << 1;
    // This loop exits only through a return. It relies on the table having at least one null key
    // cell (index 10 is one), so an absent msgid ends the search instead of cycling forever.
    for (;;) {
      // idx stays even: it starts even, incr is even, and the wrap subtracts the even length 2122.
      // So table[idx] is always a key cell and idx + 1 its value.
      idx += incr;
      // One subtraction is enough to wrap, because idx is below 2122 and incr is at most 2120, so
      // the sum stays below 4242. For "Yes", 1424 + 1758 = 3182 wraps to 1060, where "Yes" is
      // stored, and the method returns table[1061], "Oui".
      if (idx >= 2122)
        idx -= 2122;
      // Each later probe makes the same two tests as the home cell: a null key stops with null,
      // and an equal key returns the neighbouring value cell.
      Object found = table[idx];
      if (found == null)
        return null; // not found
      if (msgid.equals(found))
        return table[idx + 1]; // value
    }
  }

  /**
   * This is the ResourceBundle hook behind getString and getObject, and it relies on lookup for
   * the search. For an unknown key it returns null, which lets ResourceBundle fall back to the
   * parent bundle and, if none has the key, throw MissingResourceException. This method never
   * throws that exception itself. A null key makes lookup throw NullPointerException.
   */
  public Object handleGetObject(String key) throws MissingResourceException {
    Object found = lookup(key);
    // Plural entries collapse to element 0, the singular form. So getString("{0} hour") yields
    // "{0} heure". A caller that needs the plural form must call lookup, cast to String[], and
    // index with pluralEval.
    if (found instanceof String[])
      found = ((String[])found)[0];
    // Plain String values and null pass through unchanged. The null lets the ResourceBundle parent
    // chain take over.
    return found;
  }

  /**
   * Enumerates only the keys stored in this table, in slot order rather than in insertion or
   * alphabetical order. Each call returns an independent Enumeration with its own cursor. The
   * table is written only during class initialization, so every enumeration sees the same
   * sequence.
   */
  public Enumeration getKeys() {
    return new Enumeration() {
      // The cursor always rests on an even key cell, or on 2122 once it is past the end. The
      // instance initializer after it moves to the first non-null key. That is index 0 here,
      // because slot 0 is filled.
      private int idx = 0;
      { while (idx < 2122 && table[idx] == null) idx += 2; }
      public boolean hasMoreElements() {
        // This test is enough because each advance leaves the cursor either on a non-null key or
        // at 2122.
        return (idx < 2122);
      }
      public Object nextElement() {
        // The key is read before the cursor moves on. Calling nextElement after hasMoreElements
        // has returned false reads table[2122] and throws ArrayIndexOutOfBoundsException, not
        // NoSuchElementException.
        Object key = table[idx];
        // The do-while always steps at least one pair forward and then skips empty pairs. So no
        // key is returned twice, and the null cells that end lookup probes are never returned.
        do idx += 2; while (idx < 2122 && table[idx] == null);
        return key;
      }
    };
  }

  /**
   * Maps a count to the index of the form inside a plural String array. A count of 0 or 1, or any
   * negative count, gives 0 (the singular); 2 or more gives 1 (the plural). For example,
   * pluralEval(1) = 0 picks "{0} heure" from the "{0} hour" entry, and pluralEval(3) = 1 picks
   * "{0} heures". This is the same n > 1 rule declared in the header value at slot 1.
   */
  public static long pluralEval(long n) {
    // Taking a long lets counts beyond int range still be classified: pluralEval(5000000000L) is
    // 1. The result is always 0 or 1, so it is a valid index into every two-element array in the
    // table.
    return (n > 1 ? 1 : 0);
  }

  /**
   * Returns the inherited protected parent field. It stays null until ResourceBundle.setParent is
   * called, which ResourceBundle.getBundle does when it chains a more specific bundle to a more
   * general one. handleGetObject's null results reach that parent.
   */
  public ResourceBundle getParent() {
    return parent;
  }

  // Open-addressing hash table of msgid/translation pairs.
  private static final Object table[];
  static {
    // The table is built in a local array and published to the final field only once it is
    // complete. The length 2 * 1061 gives 1061 key/value pairs. Lookup's modulus 1061, the step
    // modulus 1059 and the 2122 bounds in lookup and getKeys must change together with this
    // length, and every entry must be re-placed.
    Object _table[] = new Object[2 * 1061];
      {
        // Slot pair 0/1 is filled, so getKeys returns this key first.
        _table[0] = "";
        // This is the catalog header, a metadata block rather than user-facing text. Its
        // Plural-Forms line declares two forms with the rule n > 1, which pluralEval implements.
        // Changing one without the other makes plural lookups pick the wrong array element.
        _table[1] = "Project-Id-Version: ZumoDrive Client 0.981 European French\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2009-11-27 17:52-0800\nPO-Revision-Date: 2009-12-02 11:57-0500\nLast-Translator: Jean Martin <translator@example.com>\nLanguage-Team: European French <team@example.com>\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n > 1);\n";
        // The key contains an <A> anchor, and the translation keeps the same anchor around the
        // corresponding words. Matching includes the markup, so the caller must pass the exact
        // tagged text.
        _table[2] = "<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
        _table[3] = "<A>R\u00e9-importer</A> votre discoth\u00e8que au complet dans le logiciel iTunes. Ceci peut prendre un certain temps.";
        // Each entry puts the key at an even index and its translation at the next odd index. The
        // even index is where lookup's probe sequence reaches that key. An entry cannot be moved,
        // and its key text cannot be edited, without recomputing where it belongs.
        _table[4] = "Discard";
        _table[5] = "Jeter";
        // The value is the same as the key but is still stored. That way lookup finds it here
        // instead of returning null and sending ResourceBundle on to the parent bundle.
        _table[6] = "iPhoto";
        _table[7] = "iPhoto";
        _table[8] = "Select your iTunes Preferences";
        _table[9] = "Choisir vos pr\u00e9f\u00e9rences d'iTunes";
        // Slots 10 to 17 stay null, and gaps like these end lookup's probe loop for absent keys.
        // The numbered placeholders {0}, {1} and {2} are copied into the translation and returned
        // unfilled. Substituting the arguments is up to the caller.
        _table[18] = "{0} contains characters that are not supported in {1}: {2}";
        _table[19] = "{0} contient des caract\u00e8res qui ne sont pas pris en charge par support\u00e9s par {1} : {2}";
        _table[20] = "Scan for Content";
        _table[21] = "Faire un balayage \u00e9lectronique pour d\u00e9tecter le contenu";
        _table[30] = "{0} has changed this file before we could save it back.";
        _table[31] = "{0} a chang\u00e9 ce dossier avant que nous puissions le sauvegarder de nouveau.";
        _table[34] = "Click here if you are behind a corporate firewall";
        _table[35] = "Cliquez ici si votre installation est derri\u00e8re un mur pare-feu";
        // The placeholders keep the same order in the translation. The caller supplies one
        // argument list for either language, and the numbers, not their positions, say which
        // argument goes where.
        _table[38] = "{0} of {1} songs added to playlist: {2}";
        _table[39] = "{0} de {1} pi\u00e8ces musicales ajout\u00e9es \u00e0 la liste d\u2019\u00e9coute : {2}";
        _table[40] = "(After applying the settings you will need to restart {0} to change the drive letter.)";
        _table[41] = "(Apr\u00e8s avoir choisi les param\u00e8tres vous devrez red\u00e9marrer {0} pour changer la lettre du p\u00e9riph\u00e9rique.)";
        _table[42] = "iTunes";
        _table[43] = "iTunes";
        // Another identical key and value. Keeping it avoids a parent-bundle fallback on every
        // lookup of this label.
        _table[46] = "Pause";
        _table[47] = "Pause";
        // The key ends with a space, and equals requires that space: looking up "{0} linked."
        // without it misses this entry. Its plural partner in get_msgid_plural_table, "{0} new
        // folders linked. ", ends with a space too.
        _table[48] = "{0} linked. ";
        // This is a plural entry: element 0 is the singular form and element 1 the plural.
        // handleGetObject returns element 0. A caller gets the plural only through lookup and
        // pluralEval(n) with n of 2 or more.
        _table[49] = new String[] { "{0} li\u00e9e.", "{0} nouveaux dossiers li\u00e9s." };
        _table[50] = "Remove User";
        _table[51] = "Supprimer l'Usager";
        _table[52] = "Choose the policy you would like for caching different file types.";
        _table[53] = "Choisissez l'espace de stockage sur votre disque dur que vous voulez donner \u00e0 ZumoDrive \u00e0 employer en ant\u00e9m\u00e9moire.  Le plus d'espace que vous nous donnez, le plus rapidement vous serez capable d'acc\u00e9der \u00e0 vos dossiers courants.";
        _table[56] = "{0} have been updated";
        _table[57] = "{0} a \u00e9t\u00e9 mis \u00e0 jour";
        _table[58] = "Add music & photos to {0}";
        _table[59] = "Ajouter musique et photos \u00e0 {0}";
        _table[74] = "Detecting iTunes Settings";
        _table[75] = "D\u00e9tection des param\u00e9tres de iTune";
        _table[76] = "Transfer Status";
        _table[77] = "Statut du trasnfert";
        // Each placeholder index in the key reappears in the translation, so one argument list
        // serves both.
        _table[82] = "Add my {0} library to {1}";
        _table[83] = "Ajouter la discoth\u00e8que de mon lecteur {0} \u00e0 {1}";
        _table[84] = "Large files cannot be read from the server";
        _table[85] = "De grands dossiers ne peuvent pas \u00eatre lus du serveur";
        _table[86] = "Bring your files everywhere";
        _table[87] = "Transportez vos dossiers partout";
        _table[90] = "Account Successfully Updated";
        _table[91] = "Mise \u00e0 jour du compte r\u00e9ussie";
        _table[92] = "Embed code:";
        _table[93] = "code int\u00e9gr\u00e9:";
        _table[94] = "embed code";
        _table[95] = "code int\u00e9gr\u00e9";
        _table[98] = "Cannot Connect to {0}";
        _table[99] = "Impossible de se connecter \u00e0 {0}";
        _table[110] = "Desktop";
        _table[111] = "Bureau";
        _table[114] = "Photo Gallery";
        _table[115] = "Galerie photographique";
        _table[116] = "{0} is a symlink and cannot be linked to {1}.";
        _table[117] = "{0} est un \u00ab\u00a0symlink\u00a0\u00bb et ne peut pas \u00eatre reli\u00e9 \u00e0 {1}.";
        _table[120] = "Drive letter:";
        _table[121] = "Lettre du P\u00e9rih\u00e9rique:";
        _table[122] = "{0} has been deleted.";
        _table[123] = "{0} a \u00e9t\u00e9 supprim\u00e9.";
        _table[124] = "Successfully added music into iTunes!";
        _table[125] = "Ajout de musique \u00e0 iTunes r\u00e9ussie!";
        // Unit labels are stored even when unchanged, so the short keys resolve here. "B" hashes
        // to 66, and 66 % 1061 = 66, so its home index 132 holds it directly.
        _table[132] = "B";
        _table[133] = "B";
        _table[134] = "Opening iTunes...";
        _table[135] = "Mise en fonction de iTunes...";
        _table[138] = "This may take up to a minute.";
        _table[139] = "Ceci peu prendre une minute.";
        _table[140] = "Upload";
        _table[141] = "T\u00e9l\u00e9chargement";
        _table[142] = "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
        _table[143] = "Authentification \u00e9chou\u00e9e.  Veuillez v\u00e9rifier votre adresse de courrier et votre mot de passe et puis r\u00e9essayer.  Si vous continuez \u00e0 avoir des probl\u00e8mes, veuillez communiquer avec notre service d\u2019assistance au {0}.";
        _table[144] = "Computer Name";
        _table[145] = "Nom de l'ordinateur";
        _table[148] = "Select folders to link to {0}";
        _table[149] = "S\u00e9lectionner les dossiers \u00e0 relier \u00e0 {0}";
        _table[174] = "Started to install update.";
        _table[175] = "D\u00e9but de la mise \u00e0 jour.";
        _table[176] = "Transfer Speed";
        _table[177] = "Vitesse du Transfert";
        _table[178] = "Conflict with copy from {0}";
        _table[179] = "Conflit avec une copie depuis {0}";
        _table[180] = "You have changed this file on another computer before we could save it back.";
        _table[181] = "Vous avez modifi\u00e9 ce fichier sur une autre machine avant que nous puissions le sauvegarder de nouveau.";
        _table[186] = "Disable {0}";
        _table[187] = "D\u00e9sactiver {0}";
        _table[190] = "Cannot complete move.  Please close all programs.";
        _table[191] = "Ne peut pas accomplir le transfert.  Veuillez fermer tous les programmes.";
        // The trailing space is part of the key. Lookups must include it, and the translation
        // keeps one too.
        _table[198] = "Save your copy and replace the other file. ";
        _table[199] = "Sauvegardez votre copie et remplacer l'autre dossier. ";
        _table[212] = "{0} folders are now linked to {1}";
        _table[213] = "Les dossiers {0} sont maintenant reli\u00e9s \u00e0 {1}";
        _table[214] = "However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
        _table[215] = "Cependant, nous furent incapable de mettre \u00e0 jour l'information d'entreposage de cet ordinateur. Nous ferons un nouvel essai dans quelques minutes.";
        _table[220] = "Folders linked with {0} are accessible from all your other devices.";
        _table[221] = "Les dossiers reli\u00e9s au lecteur {0} sont accessibles \u00e0 partir de tous vos autres dispositifs.";
        _table[222] = "Apply";
        _table[223] = "Mettre en pratique";
        _table[234] = "Disable Link";
        _table[235] = "Lien D\u00e9sactiv\u00e9";
        _table[240] = "Your {0} contains music from your other computer(s).";
        _table[241] = "Votre {0} contient de la musique provenant de vos autres ordinateurs.";
        _table[246] = "example: David Work Laptop.";
        _table[247] = "exemple : Ordinateur portable de travail de David.";
        _table[248] = "We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
        _table[249] = "Nous avons \u00e9t\u00e9 incapables de relier tous vos dossiers {0}.  Veuillez <A>cliquer ici</A> pour en conna\u00eetre la raison et trouver une solution.";
        _table[250] = "Add other folder";
        _table[251] = "Ajouter autre dossier";
        // The key ends in a space after "for", and the translation ends in a space after "pour".
        // Whatever the caller appends follows that space unchanged.
        _table[252] = "{0} - Offline for ";
        _table[253] = "{0} - Hors ligne pour ";
        _table[254] = "Import new songs";
        _table[255] = "Importer de nouvelles pi\u00e8ces musicales";
        _table[256] = "Idle";
        _table[257] = "Au ralenti";
        // The escaped double quotes are part of the text. The quoted mode name inside them is left
        // as is in the translation, so the same quoted words appear in both languages.
        _table[260] = "You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
        _table[261] = "Vous manquez d\u2019espace sur votre ordinateur. Vous pouvez lib\u00e9rer de l\u2019espace en d\u00e9sactivant le mode \"Always Cache\" sur {0}.";
        _table[262] = "Don't worry, you can upgrade your account";
        _table[263] = "Ne vous en faites pas, vous pourrez par la suite faire une mise \u00e0 niveau de votre abonnement";
        _table[264] = "Action";
        _table[265] = "Action";
        _table[266] = "{0} files have been updated in the last {1}";
        _table[267] = "{0} fichiers ont \u00e9t\u00e9 mis \u00e0 jour durant les derni\u00e8res {1}";
        _table[272] = "KB/s";
        _table[273] = "KB/s";
        _table[282] = "Local Storage Size";
        _table[283] = "Taille du storage local";
        _table[284] = "Your playlists have been refreshed and uploaded.";
        _table[285] = "Vos listes d'\u00e9coute ont \u00e9t\u00e9 rafra\u00eechies et t\u00e9l\u00e9vers\u00e9es.";
        _table[286] = "Cannot create file";
        _table[287] = "Impossible de cr\u00e9er le fichier";
        // The singular msgid "playlist" maps to a two-element array. Its plural msgid "playlists"
        // is listed in get_msgid_plural_table rather than stored as a key.
        _table[288] = "playlist";
        _table[289] = new String[] { "list d'\u00e9coute", "listes d'\u00e9coute" };
        // "GB" hashes to 71*31 + 66 = 2267. 2267 % 1061 = 145 gives index 290, so this entry is a
        // first-probe hit.
        _table[290] = "GB";
        _table[291] = "GB";
        _table[292] = "No Photo folders found.";
        _table[293] = "Aucun dossier de photos trouv\u00e9.";
        _table[298] = "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
        _table[299] = "{0} vous donne un acc\u00e8s facile \u00e0 tout votre contenu de portable virtuel en vous allouant 100 Go d'espace de remisage et de sauvegarde en ligne.";
        _table[304] = "Only files that are smaller than {0} can be preserved on {1}.";
        _table[305] = "Seuls les fichiers de poids inf\u00e9rieur \u00e0 {0} peuvent \u00eatre gard\u00e9s sur {1}.";
        _table[308] = "Message sent";
        _table[309] = "Message envoy\u00e9";
        _table[310] = "less than 1 minute";
        _table[311] = "moins d\u2019une minute";
        _table[312] = "Message:";
        _table[313] = "Message:";
        _table[314] = "Choose which hard drive you would like {0} to use for caching.";
        _table[315] = "Choisissez le disque dur que vous souhaitez que {0} emploie pour la mise en ant\u00e9m\u00e9moire.";
        _table[318] = "Edit";
        _table[319] = "\u00c9diter";
        _table[322] = "Cannot move file";
        _table[323] = "Impossible de d\u00e9placer le fichier";
        _table[326] = "Upgrade";
        _table[327] = "Mise \u00e0 jour";
        _table[336] = "Add User";
        _table[337] = "Ajouter un usager";
        _table[338] = "Select the drive letter you would like {0} to use.";
        _table[339] = "Choisir la lettre du p\u00e9riph\u00e9rique que vous voudriez que {0} emploie.";
        _table[340] = "Linked folder {0} does not exist. Please make sure it is accesible.";
        _table[341] = "Le dossier {0} en lien n'existe pas. Veuillez vous assurer qu'il est accessible.";
        _table[346] = "Adding a user to the shared {0}";
        _table[347] = "Ajouter un usager au partage {0}";
        _table[348] = "Share {0}";
        _table[349] = "Partager {0}";
        _table[350] = "Setup error";
        _table[351] = "Erreur de param\u00e9trage";
        _table[354] = "Done";
        _table[355] = "Fait";
        _table[360] = "Save the copy from this computer and replace the copy from {0}. ";
        _table[361] = "Sauvegardez la copie depuis cette machine et remplacez la copie de {0}. ";
        _table[362] = "free";
        _table[363] = "libre";
        _table[388] = "Progress";
        _table[389] = "Progr\u00e8s";
        _table[392] = "{0} has been updated.";
        _table[393] = "{0} a \u00e9t\u00e9 mis \u00e0 jour.";
        _table[408] = "Resume";
        _table[409] = "Red\u00e9marrer";
        _table[410] = "General";
        _table[411] = "G\u00e9n\u00e9ralit\u00e9s";
        _table[412] = "I am streaming a file";
        _table[413] = "Je transmets un dossier en continu";
        _table[420] = "Next";
        _table[421] = "Suivant(e)";
        // Plural entry without a placeholder. element 0 "heure" is returned by handleGetObject,
        // and pluralEval(2) = 1 selects "heures".
        _table[424] = "hour";
        _table[425] = new String[] { "heure", "heures" };
        _table[426] = "Moving Cache Directory";
        _table[427] = "Transfert de l'annuaire en ant\u00e9m\u00e9moire...";
        _table[430] = "Finish";
        _table[431] = "Terminer";
        _table[432] = "Could not connect to server";
        _table[433] = "Impossible de se connecter au serveur";
        _table[434] = "Files updated on {0}";
        _table[435] = "Fichiers mis \u00e0 jour sur {0}";
        _table[436] = "Music";
        _table[437] = "Musique";
        _table[438] = "You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
        _table[439] = "Par un cliquement du bouton droit sur cette ic\u00f4ne, vous pouvez lancer {0}, modifier ses param\u00e8tres ou observer le statut du transfert de vos fichiers.";
        _table[440] = "File saving conflict";
        _table[441] = "Conflit de sauvegarde de dossier";
        _table[446] = "Modified: {0}";
        _table[447] = "Modifi\u00e9: {0}";
        _table[458] = "* Note: only mp3 and aac(m4a,m4p) files will be added";
        _table[459] = "* Note : seulement mp3 et aac (m4a, m4p) seront ajout\u00e9s";
        // The leading space is part of the key. Callers that look up the text without it find
        // nothing, and the translation keeps the leading space as well.
        _table[460] = " ({0} free of {1})";
        _table[461] = " ({0} libre de {1})";
        _table[462] = "An error occurred refreshing your playlists.  Please try again later.";
        _table[463] = "Une erreur est survenue lors du rafra\u00eechissement de vos listes d'\u00e9coute. Veuillez r\u00e9essayer plus tard.";
        _table[474] = "Server does not have versions for this file";
        _table[475] = "Le serveur ne poss\u00e8de pas des versions de ce fichier";
        _table[476] = "Use {0}({1}%)";
        _table[477] = "Utiliser {0}({1}%)";
        _table[488] = "Cannot edit file";
        _table[489] = "Impossible de modifier le fichier";
        _table[492] = "You have new songs ready to be imported into iTunes.";
        _table[493] = "Il y a de nouvelles pi\u00e8ces pr\u00eates pour importation dans votre logiciel iTunes";
        _table[496] = "All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
        _table[497] = "Tous vos fichiers sur {0} sont accessibles \u00e0 partir de tous vos ordinateurs, ind\u00e9pendamment de l'espace disque qu'ils poss\u00e8dent. Vous pouvez maintenant vous d\u00e9placer n'importe o\u00f9 et avoir acc\u00e8s en tout temps \u00e0 votre contenu de stockage complet.";
        _table[498] = "To change transfer speed, please goto settings.";
        _table[499] = "Pour changer la vitesse de transfert, veuillez aller \u00e0 Param\u00e8tres.";
        _table[500] = "Link {0} folders to {1}";
        _table[501] = "Cr\u00e9er un lien entre les dossiers {0} et {1}";
        _table[504] = "In Advanced tab, uncheck copy files";
        _table[505] = "Dans l'onglet Avanc\u00e9, effacez la coche  Copier Dossier";
        _table[508] = "Free {0} day trial";
        _table[509] = "Essai de {0} jours gratuits";
        _table[526] = "Paused";
        _table[527] = "En Pause";
        _table[530] = "If you have disconnected this drive, please reconnect it and try again. ";
        _table[531] = "Si vous avez d\u00e9connect\u00e9 ce p\u00e9riph\u00e9rique, rebrancher le S.V.P et r\u00e9essayer. ";
        _table[536] = "This item is not on the server, cannot get link";
        _table[537] = "Cet article n'est pas sur le serveur, on ne peut pas obtenir un lien";
        // "KB" hashes to 75*31 + 66 = 2391. 2391 - 2122 = 269, so its home index is 538 and it is
        // found on the first probe.
        _table[538] = "KB";
        _table[539] = "KB";
        _table[544] = "Size";
        _table[545] = "Taille";
        _table[552] = "{0} files have been updated";
        _table[553] = "Les fichiers {0} ont \u00e9t\u00e9 mis \u00e0 jour";
        // Separate from "Password:" at slot 1438 because of the trailing space. Each spelling
        // needs its own entry, since lookup does no trimming.
        _table[556] = "Password: ";
        _table[557] = "Mot de passe:";
        // The translation puts {1} before {0}. Because placeholders are numbered, callers pass the
        // arguments in the English order and the translation still places them correctly.
        _table[560] = "A new version of {0} ({1}) is available.";
        _table[561] = "Une nouvelle version ({1}) de {0} est disponible.";
        _table[562] = "Exit";
        _table[563] = "Sortir";
        _table[564] = "Tutorial";
        _table[565] = "Tutoriel";
        _table[570] = "Retry";
        _table[571] = "R\u00e9essayer";
        _table[576] = "Importing music to iTunes...";
        _table[577] = "Import de musique \u00e0 iTunes...";
        _table[580] = "Error preparing the file for update";
        _table[581] = "Il s'est produit une erreur en pr\u00e9parant le fichier pour une mise \u00e0 jour";
        _table[582] = "({0} local changes)";
        _table[583] = "({0} changements locaux)";
        _table[584] = "Conflict with another copy";
        _table[585] = "Conflit avec une autre copie";
        _table[586] = "Save the copy from this computer and replace the copy from the other computer. ";
        _table[587] = "Sauvegardez la copie depuis cette machine et remplacez la copie de l'autre machine. ";
        _table[588] = "Input name here";
        _table[589] = "Entrer le nom, ici";
        _table[590] = "Add a folder...";
        _table[591] = "Ajouter un dossier...";
        _table[592] = "What is a Shared {0}?";
        _table[593] = "Qu'est-ce qu'un {0} partag\u00e9 ?";
        _table[596] = "Please edit {0} directly from the linked folder. Click here to go there.";
        _table[597] = "Veuillez \u00e9diter {0} directement \u00e0 partir du dossier reli\u00e9. Cliquez ici ipour vous rendre au dossier reli\u00e9.";
        // "Start up" and "Start" at slot 1386 share one translation. Sharing a value between keys
        // is allowed, because lookup only ever matches keys.
        _table[600] = "Start up";
        _table[601] = "D\u00e9part";
        _table[602] = "Never keep local";
        _table[603] = "Ne jamais garder en local";
        _table[608] = "album";
        _table[609] = new String[] { "album", "albums" };
        _table[610] = "Always cache my files";
        _table[611] = "Toujours garder mes fichiers sous cache";
        _table[614] = "Privilege";
        _table[615] = "Privil\u00e8ge";
        _table[620] = "Prepare iTunes to add your music";
        _table[621] = "Pr\u00e9parez iTunes pour y ajouter votre musique";
        _table[626] = "Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
        _table[627] = "Ne pas faire ceci pourrait provoquer que iTunes n'importe pas correctement votre musique, entra\u00eenant des issues de playback.";
        _table[628] = "Error while getting {0} to the file. Please try again later.";
        _table[629] = "Erreur lors de l\u2019insertion de {0} au fichier. Veuillez r\u00e9essayer plus tard.";
        _table[636] = "Write failed";
        _table[637] = "\u00c9chec d'\u00e9criture";
        _table[640] = "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
        _table[641] = "Vous n'avez presque plus d'espace sur ({0} ({1} restant). Cliquez ici pour remettre \u00e0 niveau votre espace de stockage.";
        // Plural entry with a placeholder: pluralEval(1) = 0 gives "{0} heure" and pluralEval(5) =
        // 1 gives "{0} heures". Filling {0} with the count is left to the caller.
        _table[652] = "{0} hour";
        _table[653] = new String[] { "{0} heure", "{0} heures" };
        _table[656] = "{0} used | {1} free";
        _table[657] = "{0} utilis\u00e9 | {1} libre";
        _table[662] = "Could not connect to {0} server, please make sure you are connected to the internet";
        _table[663] = "Impossible de se relier au serveur {0}, veuillez vous assurez que vous \u00eates reli\u00e9 \u00e0 l'Internet";
        _table[666] = "Automatically link your music and photos with ZumoDrive. Your content will be accessible from all your devices.";
        _table[667] = "Reliez automatiquement vos photos et fichiers de musique avec ZunnoDrive. Le contenu de vos t\u00e9l\u00e9versements sera accessible depuis tous vos dispositifs.";
        _table[670] = "Are you sure you want to stop sharing {0} with these users?";
        _table[671] = "\u00cates-vous s\u00fbr de vouloir cesser de partager {0} avec ces utilisateurs ?";
        _table[678] = "File Sync Policies";
        _table[679] = "Politiques de synchronisation des fichiers";
        _table[684] = "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.";
        _table[685] = "D\u00e9sol\u00e9 pour ce contretemps. {0} n'est pas accessible sur notre serveur puisqu'il est plus lourd que {1}. Veuillez prendre contact avec support@service.example pour r\u00e9cup\u00e9rer votre fichier.";
        _table[698] = "Linked Folders";
        _table[699] = "Dolliers reli\u00e9s";
        _table[700] = "Music and Photo Integration";
        _table[701] = "Int\u00e9gration de musique et photographies";
        _table[708] = "file";
        _table[709] = "fichier";
        _table[710] = "Proxy Host:";
        _table[711] = "Centre serveur de Proxy:";
        _table[712] = "Error getting chunk";
        _table[713] = "Erreur d'obtention du tron\u00e7on";
        _table[714] = "Plan Recommended:";
        _table[715] = "Plan recommand\u00e9 :";
        _table[716] = "Name this computer";
        _table[717] = "Donnez un nom \u00e0 cet ordinateur";
        _table[718] = "Importing playlist changes to iTunes...";
        _table[719] = "Importation de modifications de liste d'\u00e9coute \u00e0 iTunes...";
        _table[720] = "View photos";
        _table[721] = "Visionner photos";
        _table[724] = "Less hard drive space";
        _table[725] = "Moins d'\u00e9space de stockage sur le disque dur";
        _table[726] = "Upload my iTunes playlists (refreshed hourly)";
        _table[727] = "T\u00e9l\u00e9verser mes listes d'\u00e9coute iTunes (rafra\u00eechissement horaire)";
        _table[728] = "Picasa";
        _table[729] = "Picasa";
        // "Next" here and "Next >" at slot 1448 are separate keys with matching translations. The
        // arrow is not stripped before comparison.
        _table[732] = "Me";
        _table[733] = "Moi";
        _table[734] = "Currently Linked:";
        _table[735] = "Couramment li\u00e9 :";
        // Slot 424 holds the key "hour". lookup reaches it only with the exact lowercase string,
        // because equals is case-sensitive.
        _table[736] = "File Name";
        _table[737] = "Nom du fichier";
        _table[738] = "Photos:";
        _table[739] = "Photos :";
        _table[742] = "To add music properly:";
        _table[743] = "Pour ajouter des pi\u00e8ces musicales correctement :";
        _table[750] = "Ok to disable the {0} to {1}?";
        _table[751] = "Correct pour d\u00e9sactiver {0} \u00e0 {1} ?";
        _table[758] = "Download: Idle";
        _table[759] = "T\u00e9l\u00e9chargement: Au Ralenti";
        _table[762] = "used";
        _table[763] = "Utilis\u00e9";
        _table[768] = "({0} local changes {1})";
        _table[769] = "({0} changements locaux {1})";
        _table[772] = "Link";
        _table[773] = "Lien";
        _table[776] = "{0} has been unlinked from {1}";
        _table[777] = "{0} a \u00e9t\u00e9 dissoci\u00e9 de {1}";
        _table[782] = "Cannot complete move because {0} is currently open.  Please close all programs.";
        _table[783] = "Ne peut pas accomplir ce transfert parce que {0} est actuellement ouvert.  Veuillez fermer tous les programmes.";
        _table[794] = "Documents";
        _table[795] = "Documents";
        _table[796] = "Updating {0}...";
        _table[797] = "Mise \u00e0 jour de {0}..";
        // Differs from the key at slot 426 only by the trailing ellipsis and has the same
        // translation. Both are needed because lookup matches exactly.
        _table[798] = "Moving Cache Directory...";
        _table[799] = "Transfert de l'annuaire en ant\u00e9m\u00e9moire...";
        // The leading space is part of the key, and the translation keeps it too.
        _table[806] = " and {0} more.";
        _table[807] = " et {0} plus.";
        _table[808] = "To:";
        _table[809] = "A:";
        _table[810] = "Privilege of the share";
        _table[811] = "Privil\u00e8ge de partage";
        _table[812] = "Preparing the iTunes Import Wizard";
        _table[813] = "Pr\u00e9paration de l'assistant d'import de iTunes";
        // "No" hashes to 78*31 + 111 = 2529. 2529 - 2122 = 407 gives home index 814, so this is a
        // first-probe hit.
        _table[814] = "No";
        _table[815] = "Non";
        _table[816] = "Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
        _table[817] = "Cochez pour cacher tous vos dossiers {0} sur cet ordinateur \u00e0 tous moments. \u00a0Tenez s'il vous pla\u00eet dans la t\u00eate que vous aurez besoin d'assez d'espace sur votre ordinateur pour conserver tout votre contenu.";
        _table[818] = "{0} Console";
        _table[819] = "{0} Console";
        _table[820] = "Please specify proxy settings";
        _table[821] = "Veuillez sp\u00e9cifier les param\u00e8tres du proxy";
        _table[822] = "Storage";
        _table[823] = "Stockage";
        _table[824] = "Port:";
        _table[825] = "Port:";
        _table[826] = "Sharing is just a right click away";
        _table[827] = "Partager, c'est tout simplement un Clique \u00e0 droite ";
        _table[834] = "Import all of your new songs and playlists from {0} into your iTunes.";
        _table[835] = "Importer toutes vos nouvelles pi\u00e8ces musicales et listes d\u2019\u00e9coute de {0} dans le logiciel iTunes.";
        _table[846] = "Import new iTunes content";
        _table[847] = "Importer un nouveau contenu iTunes";
        _table[848] = "PB";
        _table[849] = "PB";
        _table[850] = "{0} now has {1} privileges on {2}";
        _table[851] = "{0} poss\u00e8de maintenant {1} des privil\u00e8ges sur {2}";
        _table[852] = "A new {0} will be generated if this is enabled again.\n\n";
        _table[853] = "Un nouveau {0} sera produit si ceci est encore activ\u00e9. \n\n";
        _table[858] = "Automatic";
        _table[859] = "Automatique";
        _table[866] = "<A>Refresh</A> my playlists now";
        _table[867] = "<A>Rafra\u00eechir</A> mes listes de d'\u00e9coute maintenant";
        // "Ok" hashes to 79*31 + 107 = 2556. 2556 % 1061 = 434 gives home index 868, so this key
        // is found with a single comparison.
        _table[868] = "Ok";
        _table[869] = "Accepter";
        _table[870] = "Cannot connect to {0} for download";
        _table[871] = "Impossible d\u2019\u00e9tablir une connexion connexion de t\u00e9l\u00e9chargement avec {0}";
        // "Upload: " with its trailing space, "Upload" at slot 140 and "Upload: Idle" at slot 1014
        // are three distinct keys. Each resolves only to its own entry.
        _table[872] = "Upload: ";
        _table[873] = "T\u00e9l\u00e9chargement:";
        _table[874] = "{0} have been updated in the last {1}";
        _table[875] = "Les fichiers {0} on \u00e9t\u00e9 mis \u00e0 jour durant les derni\u00e8res {1}";
        _table[876] = "Permissions updated";
        _table[877] = "Permissions mises \u00e0 jour";
        _table[886] = "Download local copy";
        _table[887] = "T\u00e9l\u00e9charger un exemplaire localement";
        _table[900] = "You can now start using {0}, here are some things you may want to explore.";
        _table[901] = "Vous pouvez maintenant commencer \u00e0 employer {0}, voici des sujets que vous pouvez explorer.";
        _table[908] = "Advanced";
        _table[909] = "Avanc\u00e9";
        _table[910] = "Could not finish wizard";
        _table[911] = "L'assistant n'a pas pu terminer";
        _table[914] = "Cancel";
        _table[915] = "Annuler";
        _table[920] = "Shares removed";
        _table[921] = "Partages supprim\u00e9s";
        _table[922] = "Ignore";
        _table[923] = "Ignorer";
        _table[928] = "Thank you!";
        _table[929] = "Merci!";
        _table[930] = "Current:";
        _table[931] = "Courant:";
        _table[932] = "Choose whether you would like ZumoDrive to run when your computer starts up.";
        _table[933] = "Choisir si vous d\u00e9sirez que ZunnoDrive d\u00e9marre au lancement de l'ordinateur.";
        _table[936] = "Stop sharing file";
        _table[937] = "Cesser de partager le dossier";
        _table[940] = "Drag files here";
        _table[941] = "Glissez les fichiers ici";
        _table[946] = "Please install the update manually";
        _table[947] = "Veuillez installer manuellement la mise \u00e0 jour";
        _table[948] = "\"Always Cache\" mode is on";
        _table[949] = "Le mode \"Always Cache\" est en fonction";
        _table[950] = "Applying configuration changes...";
        _table[951] = "Mise en application des modifications...";
        _table[954] = "Downloading music metadata...";
        _table[955] = "M\u00e9tadonn\u00e9es en t\u00e9l\u00e9chargement...";
        _table[968] = "{0} - Authentication failed";
        _table[969] = "{0} - Authentification \u00e9chou\u00e9e";
        _table[972] = "Please sign in to your {0} account";
        _table[973] = "Veuillez ouvrir une session \u00e0 votre compte {0}";
        _table[980] = "Remove selected user from the shared {0}";
        _table[981] = "Retirer le partage du {0} \u00e0 l'utilisateur indiqu\u00e9";
        _table[984] = "My files have changed";
        _table[985] = "Mes fichiers\u00a0a \u00e9t\u00e9 modifi\u00e9";
        _table[986] = "Total Selected:";
        _table[987] = "Total s\u00e9lectionn\u00e9 :";
        _table[988] = "Subject:";
        _table[989] = "Sujet:";
        // "Free" with a capital letter is a different key from "free" at slot 362. Both exist so
        // that either spelling resolves.
        _table[992] = "Free";
        _table[993] = "libre";
        _table[1002] = "View online";
        _table[1003] = "Visionner en ligne";
        _table[1004] = "Unlink this folder";
        _table[1005] = "D\u00e9faire le lien de ce dossier";
        _table[1006] = "Manual proxy setup";
        _table[1007] = "Param\u00e9trage manuel de Proxy";
        _table[1012] = "AutoUpdate failed";
        _table[1013] = "\u00c9chec de mise \u00e0 jour automatique";
        _table[1014] = "Upload: Idle";
        _table[1015] = "Sauvegarde: Au Ralenti";
        _table[1020] = "Get Embed Code";
        _table[1021] = "Obtenir le code int\u00e9gr\u00e9";
        _table[1022] = "Calculating folder sizes...";
        _table[1023] = "Calcul du poids des dossiers en cours...";
        _table[1032] = "Quit";
        _table[1033] = "Quitter";
        _table[1034] = "Always keep local";
        _table[1035] = "Toujours, garder en local";
        _table[1036] = "Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
        _table[1037] = "Obtenir les liens \u00e0 vos dossiers et albums photo en ligne, collaborer sur des documents avec des groupes de personnes, ou int\u00e9grer des dossiers dans votre blog.";
        _table[1046] = "No proxy server";
        _table[1047] = "Aucun Serveur Proxy";
        _table[1058] = "Pictures:";
        _table[1059] = "Images:";
        // Collision example: "Yes" has home index 1424, which holds a different key. The step 1758
        // takes 1424 to 3182, which wraps to 1060 and lands here. lookup returns "Oui" from index
        // 1061 on its second comparison.
        _table[1060] = "Yes";
        _table[1061] = "Oui";
        _table[1064] = "{0} selected";
        _table[1065] = "{0} s\u00e9lectionn\u00e9";
        _table[1072] = "If you choose ok, {0} will temporarily be used as your local storage drive.";
        _table[1073] = "Si vous choisissez ok, {0} sera temporairement employ\u00e9 en tant que votre p\u00e9riph\u00e9rique de stockage local.";
        _table[1078] = "You need an internet connection to set up {0}.";
        _table[1079] = "Une connexion Internet est requise pour configurer {0}.";
        // Both forms in this array are the same, but the value is still an array. It has to match
        // the other plural entries and its partner "{0} months" in get_msgid_plural_table.
        _table[1090] = "{0} month";
        _table[1091] = new String[] { "{0} mois", "{0} mois" };
        _table[1092] = "Please create {0} directly from the linked folder. Click here to go there.";
        _table[1093] = "Veuillez cr\u00e9er {0} directement \u00e0 partir du dossier reli\u00e9. Cliquez ici ipour vous rendre au dossier reli\u00e9.";
        _table[1096] = "TB";
        _table[1097] = "TB";
        _table[1100] = "Open {0}";
        _table[1101] = "Ouvrir {0}";
        _table[1102] = "Someone";
        _table[1103] = "Quelqu'un";
        _table[1112] = "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
        _table[1113] = "Nous avons \u00e9t\u00e9 invapables de nous relier au service {0}.  Assurez-vous que vous \u00eates reli\u00e9s \u00e0 l\u2019Internet.  Vous pouvez \u00e9galement \u00e9prouver des difficult\u00e9s si vous \u00eates derri\u00e8re un serveur Proxy.  Pour plus d\u2019aide, communiquez avec notre service d\u2019assistance \u00e0 {1}.";
        _table[1114] = "View and edit";
        _table[1115] = "Affich\u00e9 et \u00e9diter";
        _table[1116] = "{0} ago";
        _table[1117] = "{0} ily a";
        _table[1118] = "Please delete {0} directly from the linked folder. Click here to go there.";
        _table[1119] = "Veuillez supprimer {0} directement \u00e0 partir du dossier reli\u00e9. Cliquez ici ipour vous rendre au dossier reli\u00e9.";
        // The key has three placeholders, and all three appear in the translation.
        _table[1128] = "You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
        _table[1129] = "Vous devez avoir au moins {0} d\u2019espace libre sur {1} afin de d\u00e9placer votre annuaire en ant\u00e9m\u00e9moire {2}. Veuillez lib\u00e9rer de l'espace et r\u00e9essayer. Voulez-vous r\u00e9essayer maintenant ?";
        _table[1130] = "Share files easily";
        _table[1131] = "Partager ais\u00e9ment des dossiers";
        // Unlike "{0} month", this value is a plain String with no plural array. Code that treats
        // every value as a form array must check the type first, as handleGetObject does with
        // instanceof.
        _table[1132] = "month";
        _table[1133] = "mois";
        _table[1136] = "You do not have permission to share {0}";
        _table[1137] = "Vous n'avez pas l'autorisation de partager le fichier {0}";
        _table[1138] = "Select a folder to be linked to {0}.";
        _table[1139] = "S\u00e9lectionner un dossier \u00e0 relier \u00e0 {0}.";
        _table[1144] = "Version {0}";
        _table[1145] = "Version {0}";
        _table[1146] = "Sync Policy";
        _table[1147] = "Politique de synchronisation";
        _table[1152] = "Files shared";
        _table[1153] = "Fichiers partag\u00e9s";
        // The singular and plural texts match in English but not in the array. pluralEval decides
        // which element a count uses.
        _table[1158] = "View online, no download";
        _table[1159] = "Afficher en ligne, aucun t\u00e9l\u00e9chargement";
        _table[1164] = "iTunes Playlists";
        _table[1165] = "Listes d'\u00e9coute iTunes";
        _table[1166] = "Estimated Completion: ";
        _table[1167] = "Accomplissement pr\u00e9vu: ";
        _table[1172] = "Please give a name to this computer";
        _table[1173] = "Donnez S.V.P. un nom \u00e0 cet ordinateur";
        _table[1174] = "Calculating...";
        _table[1175] = "Calcul en cours...";
        // Plural entry; its English plural "{0} milliseconds" appears in get_msgid_plural_table.
        _table[1176] = "{0} millisecond";
        _table[1177] = new String[] { "{0} milliseconde", "{0} millisecondes" };
        _table[1180] = "Loading...";
        _table[1181] = "Chargement du fichier...";
        // The two array elements are the same text. Whatever pluralEval returns, the same string
        // comes back.
        _table[1182] = "{0} file left to upload";
        _table[1183] = new String[] { "{0} fichier restant \u00e0 t\u00e9l\u00e9charger vers le serveur", "{0} fichier restant \u00e0 t\u00e9l\u00e9charger vers le serveur" };
        _table[1184] = "Loading file...";
        _table[1185] = "Chargement du fichier...";
        _table[1186] = "Shared {0}";
        _table[1187] = "Partag\u00e9 {0}";
        _table[1190] = "The host/port combination is invalid";
        _table[1191] = "La combinaison port/serveur est invalide";
        _table[1196] = "No Document folders found.";
        _table[1197] = "Aucun dossier de documents trouv\u00e9.";
        _table[1200] = "Notify me when:";
        _table[1201] = "M'informer quand:";
        _table[1206] = "Upgrade Account";
        _table[1207] = "Mise \u00e0 niveau du compte";
        _table[1214] = "{0} is a system directory and cannot be linked to {1}.";
        _table[1215] = "{0} est un r\u00e9pertoire de syst\u00e8me et ne peut pas \u00eatre reli\u00e9 \u00e0 {1}.";
        _table[1218] = "About";
        _table[1219] = "\u00c0 propos";
        // {0} appears twice in both the key and the translation, and every occurrence stands for
        // the same argument. The caller supplies one value for it and one for {1}.
        _table[1224] = "Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
        _table[1225] = "Impossible de sauvegarder sur {0} parce que votre espace de stockage de disque est tr\u00e8s bas.  {0} exige au moins {1} d'espace libre pour fonctionner.";
        _table[1226] = "Cannot delete file";
        _table[1227] = "Suppression de fichier impossible";
        _table[1230] = "View Only";
        _table[1231] = "Afficher seulement";
        _table[1232] = "Owner";
        _table[1233] = "Propri\u00e9taire";
        _table[1238] = "Run on start up";
        _table[1239] = "D\u00e9marrage au lancement";
        _table[1242] = "Would you like to automatically add your music now?";
        _table[1243] = "Voulez-vous ajouter maintenant automatiquement votre musique?";
        // Slot 652 holds the key "{0} hour" and is the entry paired with "{0} hours" in
        // get_msgid_plural_table.
        _table[1244] = "Install Software Update";
        _table[1245] = "Installer l'actualisation du logiciel";
        _table[1250] = "View Change";
        _table[1251] = "Changement de vue";
        _table[1252] = "Click here to upgrade:";
        _table[1253] = "Cliquer ici pour faire la mise \u00e0 niveau\u00a0:";
        _table[1260] = "Please check your connection and try again.";
        _table[1261] = "Veuillez v\u00e9rifier votre connexion et r\u00e9essayer. ";
        _table[1268] = "Settings";
        _table[1269] = "Param\u00e8tres";
        _table[1270] = "Successfully sent your message for {0}";
        _table[1271] = "Votre message a \u00e9t\u00e9 envoy\u00e9 avec succ\u00e8s pour {0}";
        _table[1274] = "A new update is available";
        _table[1275] = "Une nouvelle mise \u00e0 jour est disponible.";
        _table[1276] = "Settings error";
        _table[1277] = "Erreur de param\u00e9trage";
        _table[1278] = "Not enough space";
        _table[1279] = "Pas suffisament d'espace";
        _table[1280] = "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
        _table[1281] = "Nous avons cr\u00e9\u00e9 votre compte avec succ\u00e8s, cependant, il y a eu une erreur sur le serveur. Veuillez sortir de {0} et rouvrir une session un peu plus tard.";
        _table[1288] = "Successfully removed shares for {0}";
        _table[1289] = "Partages retir\u00e9s avec succ\u00e8s pour {0}";
        _table[1292] = "I have new media to import";
        _table[1293] = "J'ai des nouvelles donn\u00e9es m\u00e9dia \u00e0 importer";
        _table[1296] = "Import Into iTunes";
        _table[1297] = "Importation de fichiers de musique \u00e0 iTunes";
        _table[1300] = "Sign Up Free";
        _table[1301] = "S'inscrire gratuitement";
        _table[1304] = "Don't show this again";
        _table[1305] = "Ne montrez plus encore ceci";
        _table[1312] = "Link to the photo album:";
        _table[1313] = "Lien \u00e0 l'album photos :";
        _table[1316] = "over";
        _table[1317] = "en exc\u00e8s";
        _table[1320] = "Slower";
        _table[1321] = "Ralentir";
        _table[1328] = "Always Cache";
        _table[1329] = "Toujours garder sous cache";
        _table[1332] = "You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
        _table[1333] = "Vous avez choisi que vous vouliez changer l'unit\u00e9 de disque dur local sur lequel {0} met des dossiers en ant\u00e9m\u00e9moire.  Le changement du disque d'ant\u00e9m\u00e9moire relance {0} et ceci peut prendre un certain temps pour \u00eatre accompli.  \u00cates-vous s\u00fbr que vous voulez vous continuer ?";
        // Collision example: "MB" hashes to 77*31 + 66 = 2453. Its home index 662 holds another
        // key. The step (2453 % 1059 + 1) * 2 = 672 takes it to 1334, where it is found on the
        // second probe.
        _table[1334] = "MB";
        _table[1335] = "MB";
        _table[1344] = "Proxy Settings";
        _table[1345] = "Param\u00e8tres de Proxy";
        _table[1346] = "Hybrid Cloud Storage";
        _table[1347] = "Stockage Hybride en Nuage ";
        _table[1350] = "You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
        _table[1351] = "Vous avez besoin de {0} d\u2019espace libre sur {1} afin de d\u00e9placer votre annuaire en ant\u00e9m\u00e9moire  {2}.  Veuillez lib\u00e9rer de l\u2019espace et r\u00e9essayez.  Voulez-vous r\u00e9essayer maintenant ?";
        _table[1352] = "Calculating number of photos...";
        _table[1353] = "Calcul du nombre de photos en cours...";
        _table[1354] = "Error saving your file metadata to {0}.";
        _table[1355] = "Il y a une erreur de m\u00e9tadonn\u00e9es lors de la sauvegarde de votre fichier sur {0}.";
        _table[1366] = "Importing playlists...";
        _table[1367] = "Importation de listes d'\u00e9coute...";
        _table[1368] = "Please authorize the update when asked.";
        _table[1369] = "Veuillez autoriser la mise \u00e0 jour une fois demand\u00e9.";
        _table[1370] = "Local Storage Drive";
        _table[1371] = "P\u00e9riph\u00e9rique de stockage local";
        _table[1372] = "Don't have an account?";
        _table[1373] = "Vous n'avez pas de compte?";
        _table[1374] = "Notifications";
        _table[1375] = "Notifications";
        _table[1376] = "Updated several files. {0} will be working silently for a while.";
        _table[1377] = "Plusieurs fichiers mis \u00e0 jour. {0} fonctionnera sans le son pour un moment.";
        _table[1378] = "Others:";
        _table[1379] = "Autres:";
        _table[1380] = "Ready";
        _table[1381] = "Pr\u00eat";
        _table[1384] = "You have new playlists ready to be imported into iTunes.";
        _table[1385] = "Il y a de nouvelles listes d'\u00e9coute pr\u00eates pour importation dans votre logiciel iTunes.";
        _table[1386] = "Start";
        _table[1387] = "D\u00e9part";
        _table[1390] = "Starting import...";
        _table[1391] = "D\u00e9but d'import ...";
        _table[1396] = "No Music folders found.";
        _table[1397] = "Aucun dossier de fichiers de musique trouv\u00e9.";
        _table[1400] = "Faster file access";
        _table[1401] = "Un acc\u00e8s plus rapide au dossier";
        _table[1404] = "Install {0} update now?";
        _table[1405] = "Installer maintenant la mise \u00e0 jour de {0} ?";
        // "Me" hashes to 77*31 + 101 = 2488. 2488 - 2122 = 366 gives index 732, a direct hit.
        _table[1406] = "Streaming {0} file...";
        _table[1407] = new String[] { "Envoi du fichier en continu {0}...", "Envoi des fichiers en continu {0}..." };
        _table[1410] = "Another operation requested for this to stop";
        _table[1411] = "Une autre op\u00e9ration exige l'arr\u00eat de ceci";
        _table[1412] = "Please wait until {0} has finished calculating folder sizes to continue.";
        _table[1413] = "Veuillez attendre jusqu\u2019\u00e0 ce que {0} ait fini de calculer le poids du dossier pour poursuivre.";
        _table[1424] = "There was an error getting the file from {0}.";
        _table[1425] = "Il ya eu une erreur durant le transfert du fichier depuis {0}.";
        _table[1426] = "Click Get Link to enable link to this {0}";
        _table[1427] = "Cliquez sur Atteindre le dossier du lien indiqu\u00e9 pour activer le lien \u00e0 ce {0}";
        _table[1430] = "Please enter your password to authorize the update.";
        _table[1431] = "Veuillez entrer votre mot de passe pour autoriser la mise \u00e0 jour.";
        _table[1434] = "You do not have enough space in your {0} to link the folders you have selected.";
        _table[1435] = "Il n'y a pas suffisamment d'espace sur votre lecteur {0} pour relier les dossiers que vous avez s\u00e9lectionn\u00e9.";
        _table[1436] = "Automatically locate your music and photos and link them to {0}.";
        _table[1437] = "Localiser vos fichiers de musique et photographies et les relier automatiquement \u00e0 {0}.";
        // This is the spelling without the trailing space; the entry at slot 556 covers the spaced
        // one.
        _table[1438] = "Password:";
        _table[1439] = "Mot de Passe:";
        _table[1440] = "Status";
        _table[1441] = "Statut";
        // Plural entry: element 1 is used when pluralEval returns 1, which happens for counts of 2
        // or more.
        _table[1442] = "{0} file left to download";
        _table[1443] = new String[] { "{0} fichier restant \u00e0 t\u00e9l\u00e9charger", "{0} fichiers restants \u00e0 t\u00e9l\u00e9charger" };
        _table[1446] = "Add music from your {0} to iTunes";
        _table[1447] = "Ajouter de la musique depuis votre {0} \u00e0 iTunes";
        _table[1448] = "Next >";
        _table[1449] = "Suivant(e) >";
        _table[1456] = "Rename";
        _table[1457] = "Renommer";
        _table[1460] = "Change storage drive";
        _table[1461] = "Changer le p\u00e9riph\u00e9rique de stockage";
        _table[1462] = "Upgrade {0}";
        _table[1463] = "Faire une mise \u00e0 niveau de {0}";
        _table[1468] = "{0} - Share...";
        _table[1469] = "{0} - Partager...";
        _table[1470] = "Notification";
        _table[1471] = "Notification";
        _table[1474] = "A new version of {0} is available";
        _table[1475] = "Une nouvelle version de ({0}) est disponible.";
        _table[1486] = "Share";
        _table[1487] = "Partager";
        _table[1488] = "Download";
        _table[1489] = "T\u00e9l\u00e9charger";
        _table[1492] = "This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
        _table[1493] = "L\u2019autorisation de cet ordinateur a \u00e9t\u00e9 retir\u00e9e \u00e0 distance, si ceci a \u00e9t\u00e9 fait par erreur, veuillez vous r\u00e9inscrire au service ZunnoDrive";
        _table[1496] = "You may not use any of the following characters: ";
        _table[1497] = "Aucun des caract\u00e8res suivants ne doit \u00eatre utilis\u00e9: ";
        _table[1498] = "No Other folders found.";
        _table[1499] = "Aucun autre dossier trouv\u00e9.";
        _table[1500] = "Receiving";
        _table[1501] = "R\u00e9ception en cours";
        _table[1502] = "Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
        _table[1503] = "Assurez-vous S.V.P. que l'option de Copier-Dossiers n'est pas coch\u00e9e dans vos pr\u00e9f\u00e9rences avanc\u00e9es de iTunes, sinon ce processus pourrait prendre un temps tr\u00e8s long.  Voulez-vous continuer l'importation?";
        _table[1510] = "Embed";
        _table[1511] = "Int\u00e9gr\u00e9";
        _table[1514] = "Computer deauthorized";
        _table[1515] = "Ordinateur d\u00e9autoris\u00e9";
        _table[1516] = "{0}/sec";
        _table[1517] = "{0}/sec";
        _table[1526] = "Signing in...";
        _table[1527] = "Ouverture de session...";
        _table[1532] = "Change Computer Name Failed";
        _table[1533] = "Le changement du nom de l'ordinateur a \u00e9chou\u00e9";
        _table[1534] = "Save your copy and replace {0}'s file. ";
        _table[1535] = "Sauvegardez votre copie et remplacez  {0}'s fichier(s).     ";
        _table[1538] = "Drive Letter";
        _table[1539] = "Lettre du p\u00e9riph\u00e9rique";
        _table[1552] = "Authentication (if required)";
        _table[1553] = "Authentification (si n\u00e9cessaire)";
        _table[1556] = "All changes you replace will be kept in a previous version of this file.";
        _table[1557] = "Tous les changements que vous remplacez seront maintenus dans une version pr\u00e9alable de ce dossier.";
        _table[1566] = "{0} Tray Icon";
        _table[1567] = "Ic\u00f4ne {0} dans la barre de t\u00e2ches";
        _table[1570] = "Enjoy streaming your music from {0}.";
        _table[1571] = "Appr\u00e9ciez votre musique par lecture en continu depuis {0}.";
        _table[1578] = "Linked folder does not exist";
        _table[1579] = "Le dossier li\u00e9 n'existe pas";
        // "To:" hashes to 84*961 + 111*31 + 58 = 84223. 84223 % 1061 = 404 gives index 808, so it
        // resolves on the first probe.
        _table[1580] = "{0} second";
        _table[1581] = new String[] { "{0} seconde(s)", "{0} secondes" };
        _table[1582] = "Have your content everywhere";
        _table[1583] = "Avoir vos donn\u00e9es partout avec vous";
        _table[1584] = "{0} - Share - {1}";
        _table[1585] = "{0} - Partager - {1}";
        _table[1588] = "You currently will need {0} (you have {1} available)";
        _table[1589] = "Vous aurez actuellement besoin de {0} (vous avez {1} \u00e0 la disposition)";
        _table[1590] = "Opening {0}";
        _table[1591] = "Overture en cours {0}";
        _table[1594] = "Get Link";
        _table[1595] = "Obtenir le lien";
        _table[1600] = "{0} minute";
        _table[1601] = new String[] { "{0} minute", "{0} minutes" };
        _table[1602] = "{0} folders have been unlinked from {1}";
        _table[1603] = "{0} dossiers ont \u00e9t\u00e9 dissoci\u00e9s de {1}";
        _table[1604] = "Error accessing local storage drive";
        _table[1605] = "Erreur d'acc\u00e8s au p\u00e9riph\u00e9rique de stockage local";
        _table[1606] = "Faster";
        _table[1607] = "Plus Rapide";
        _table[1608] = "Try Again";
        _table[1609] = "Faire un autre essai";
        _table[1614] = "{0} Notification";
        _table[1615] = "Notification de {0}";
        _table[1618] = "Uploading";
        _table[1619] = "T\u00e9l\u00e9charger";
        _table[1620] = "{0} will be shared the next time you connect to the internet";
        _table[1621] = "{0} sera partag\u00e9 la prochaine fois que vous vous reliez \u00e0 l'Internet";
        _table[1624] = "Please wait while we retrieve your file structure, this may take a few minutes.";
        _table[1625] = "Veuillez patenter pendant que nous r\u00e9cup\u00e9rons votre r\u00e9pertoire de fichiers. Ceci peut prendre quelques minutes.";
        _table[1626] = "Discard any changes you have made.";
        _table[1627] = "Ignorez toutes les modifications que vous avez faites.";
        _table[1630] = "{0} was revealed.";
        _table[1631] = "{0} a \u00e9t\u00e9 indiqu\u00e9.";
        _table[1642] = "View and download";
        _table[1643] = "Afficher et t\u00e9l\u00e9charger";
        _table[1646] = "{0} cannot be linked to {1}.  It may exist on a network drive.";
        _table[1647] = "{0} ne peut pas \u00eatre reli\u00e9 \u00e0 {1}.  Il pourrait \u00eatre existant sur un lecteur r\u00e9seau.";
        _table[1648] = "Previous";
        _table[1649] = "Pr\u00e9c\u00e9dente";
        _table[1650] = "An error occurred while trying to apply the wizard settings: ";
        _table[1651] = "Une erreur s'est produite lors du lancement des param\u00e8tres de l'assistant:";
        _table[1652] = "Please wait..";
        _table[1653] = "Veuillez patienter S.V.P...";
        _table[1658] = "{0} is too large";
        _table[1659] = "{0} est trop grand";
        _table[1660] = "Please click here to install the update.";
        _table[1661] = "Cliquer ici pour installer la mise \u00e0 jour";
        _table[1662] = "Select folders you would like to link with {0}";
        _table[1663] = "S\u00e9lectionner les dossiers \u00e0 relier \u00e0 {0}";
        _table[1674] = "Files will be shared";
        _table[1675] = "Les fichiers seront partag\u00e9s";
        _table[1676] = "Other:";
        _table[1677] = "Autres :";
        _table[1682] = "Abort";
        _table[1683] = "Abandonner";
        _table[1686] = "Disabling this {0} will permanently prevent access to the {1}. ";
        _table[1687] = "La d\u00e9sactivattion de ce {0} pr\u00e9viendra l\u2019acc\u00e8s au {1} de fa\u00e7on permanente. ";
        _table[1688] = "Error selecting folder";
        _table[1689] = "Dossier de s\u00e9lection d'erreur";
        _table[1700] = "Storage updated on {0}";
        _table[1701] = "Espace de stockage mis \u00e0 jour sur {0}";
        _table[1702] = "{0} has been renamed to {1}";
        _table[1703] = "{0} a \u00e9t\u00e9 renomm\u00e9 {1}";
        // Plural entry whose English plural is "{0} folders have been unlinked." The two English
        // forms differ in wording, not just in an ending, which is why the catalog keys on the
        // singular text alone.
        _table[1706] = "{0} has been unlinked.";
        _table[1707] = new String[] { "{0} a \u00e9t\u00e9 dissoci\u00e9es.", "{0} dossiers ont \u00e9t\u00e9 dissoci\u00e9es." };
        _table[1708] = "{0} of {1} songs imported...";
        _table[1709] = "{0} de {1} chansons import\u00e9es...";
        _table[1712] = "You do not have permission to save {0} in {1}";
        _table[1713] = "Vous n'avez pas l'autorisation de sauvegarder le fichier {0} dans {1}";
        _table[1720] = "Disable Embed Access";
        _table[1721] = "D\u00e9branchez l'acc\u00e8s int\u00e9gr\u00e9";
        _table[1722] = "What would you like to do?";
        _table[1723] = "Que voudriez-vous faire ?";
        _table[1726] = "Could not aggregate {0} library.";
        _table[1727] = "Impossible de cumuler toute la discoth\u00e8que {0}.";
        _table[1728] = "Access from browser";
        _table[1729] = "Acc\u00e8s depuis le navigateur";
        _table[1734] = "We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
        _table[1735] = "Nous faisons quelques ajustements pour rendre {0} plus rapide. Tandis que nous faisons ceci, essayez nos questions-r\u00e9ponses \u00e0 propos de {0} !";
        _table[1736] = "Click Get Embed Code to enable embedding of this {0}";
        _table[1737] = "Cliquez sur Greffer le code pour activer la greffe de ce {0}";
        _table[1738] = "Please move {0} to {1} directly from the linked folder. Click here to go there.";
        _table[1739] = "Veuillez d\u00e9placer {0} directement \u00e0 {1} \u00e0 partir du dossier reli\u00e9. Cliquez ici pour vous rendre au dossier reli\u00e9.";
        _table[1740] = "folder";
        _table[1741] = "chemise";
        _table[1742] = "Streaming {0}";
        _table[1743] = "{0} en continu";
        _table[1744] = "Cannot connect to server.";
        _table[1745] = "Impossible de se connecter au serveur.";
        _table[1748] = "Username:";
        _table[1749] = "Nom de l'usager:";
        _table[1752] = "Network";
        _table[1753] = "R\u00e9seau";
        _table[1754] = "Link folder to {0}";
        _table[1755] = "Cr\u00e9er un lien entre ce dossier et {0}";
        _table[1756] = "{0} - More";
        _table[1757] = "{0} - Plus";
        _table[1762] = "Save your copy of the file with a new name: {0}";
        _table[1763] = "Sauver votre copie du dossier avec un nouveau nom : {0}";
        _table[1766] = "{0} free of {1}";
        _table[1767] = "{0} libre de {1}";
        _table[1772] = "{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
        _table[1773] = "{0} est un lecteur sp\u00e9cial sur votre ordinateur qui est reli\u00e9 \u00e0 l'Internet. Vous pouvez employer {0} juste comme un disque normal. Les fichiers que vous sauvegardez sur {0} sont stock\u00e9s en toute s\u00e9curit\u00e9 dans le Nuage.";
        _table[1774] = "iTunes Import Wizard";
        _table[1775] = "Assistant d'Import de iTunes";
        _table[1776] = "{0} is now linked to {1}";
        _table[1777] = "{0} est maintenant reli\u00e9 \u00e0 {1}";
        _table[1784] = "Setup finished";
        _table[1785] = "Param\u00e9trage termin\u00e9";
        // The two \n escapes put real line breaks at the end of the key. A caller's string must
        // end with the same two newlines to match, and the translation supplies its own line
        // breaks.
        _table[1788] = "Error accessing your local storage drive: {0} is no longer available.\n\n";
        _table[1789] = "Erreur d\u2019acc\u00e9s \u00e0 votre p\u00e9riph\u00e9rique de stockage local : {0} n\u2019est plus disponible. \n \n";
        _table[1790] = "Download: ";
        _table[1791] = "T\u00e9l\u00e9chargement:";
        _table[1792] = "Overwrite";
        _table[1793] = "Recouvrir";
        _table[1794] = "song";
        _table[1795] = new String[] { "chanson", "chansons" };
        _table[1804] = "You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
        _table[1805] = "Vous pourrez obtenir un lien une fois que {0} a fini le t\u00e9l\u00e9chargement. Essayez en attendant l'option  \"partag\u00e9 {0}\"";
        _table[1806] = "Transfer Summary";
        _table[1807] = "R\u00e9sum\u00e9 du transfert";
        _table[1812] = "Streaming pop-ups";
        _table[1813] = "Fen\u00eatres contextuelles en continu";
        _table[1818] = "< Previous";
        _table[1819] = "< Pr\u00e9c\u00e9dente";
        _table[1820] = "Access your music and photos anywhere";
        _table[1821] = "Acc\u00e9dez \u00e0 vos dossiers de documentation, musique et photos peu importe o\u00f9 vous vous trouvez";
        _table[1822] = "{0} day";
        _table[1823] = new String[] { "{0} jour", "{0} jours" };
        _table[1830] = "Copy to clipboard";
        _table[1831] = "Copier \u00e0 la tablette \u00e9lectronique";
        _table[1832] = "An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
        _table[1833] = "Une erreur s'est produite lors du transfert de votre annuaire en ant\u00e9m\u00e9moire. Veuillez lib\u00e9rer plus d'espace de stockage sur {0} et relancez  {1} encore une fois pour compl\u00e9ter le transfert.";
        _table[1840] = "link";
        _table[1841] = "lien";
        _table[1844] = "User";
        _table[1845] = "Usager";
        _table[1848] = "{0} is already linked to {1}.";
        _table[1849] = "{0} est d\u00e9j\u00e0 reli\u00e9 \u00e0 {1}.";
        _table[1856] = "New files available on {0}";
        _table[1857] = "Nouveaux fichiers disponibles sur {0}";
        _table[1858] = "Conflict with copy from your other computer";
        _table[1859] = "Conflit avec la copie de votre autre machine";
        _table[1862] = "We are now detecting your iTunes settings";
        _table[1863] = "Nous d\u00e9tectons maintenant vos param\u00e8tres d'iTunes";
        _table[1870] = "By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
        _table[1871] = "En cliquant sur T\u00e9l\u00e9icharger un exemplaire localementl, vous indiquez \u00e0 {0} de t\u00e9l\u00e9charger le fichier pour utilisation hors ligne. Voulez-vous continuer ?";
        _table[1874] = "Could not save file";
        _table[1875] = "Sauvegarde impossible";
        _table[1876] = "We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
        _table[1877] = "Nous pouvons ajouter automatiquement toute votre musique depuis {0} dans iTunes. Toute votre musique sera alors lue en continu lorsque vous d\u00e9sirerez l'\u00e9couter depuis iTunes. ";
        _table[1878] = "{0} Excluded Folders";
        _table[1879] = "{0} Fichiers exclus";
        _table[1880] = "{0} Web Access";
        _table[1881] = "{0} Acc\u00e8s Internet";
        _table[1882] = "{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.";
        _table[1883] = "Le programme {0} sera arr\u00eat\u00e9 pendant sa mise \u00e0 jour. Il s'activera automatiquement une fois l'installation accomplie. \n\nCliquer sur OK pour installer maintenant la mise \u00e0 jour.";
        // The line breaks in the middle of the key are part of it. The translation keeps a blank
        // line between its two sentences in the same way.
        _table[1894] = "The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}";
        _table[1895] = "Le nom d'ordinateur que vous avez \u00e9crit est invalide \n\nLe nom ne doit pas \u00eatre vide et ne doit pas contenir l'un des des caract\u00e8res suivants: {0}";
        _table[1896] = "Successfully shared {0} with {1} recipients";
        _table[1897] = "Partag\u00e9 avec succ\u00e8s {0} avec {1} destinataires";
        _table[1898] = "Shares will be removed";
        _table[1899] = "Le partage des fichiers sera supprim\u00e9";
        _table[1900] = "Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
        _table[1901] = "Choisissez l\u2019espace de stockage de votre disque dur, que vous voulez donner \u00e0 {0} \u00e0 employer pour l'ant\u00e9m\u00e9moire.  Le plus d'espace que vous allouerez, le plus rapidement vous serez capable d'acc\u00e9der \u00e0 vos fichiers courants.";
        _table[1902] = "We could not connect to our server. If you are connecting through a proxy server please specify the settings";
        _table[1903] = "Vous ne pouvez pas vous relier \u00e0 notre serveur. Si vous \u00eates reli\u00e9 \u00e0 l'aide d'un serveur Proxy, alors sp\u00e9cifier les param\u00e8tres S.V.P.";
        _table[1906] = "You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
        _table[1907] = "Vous pouvez cliquer l\u2019ic\u00f4ne du menu du statut pour ouvrir {0}, modifier ses param\u00e8tres ou observer le statut du transfert de vos fichiers.";
        _table[1910] = "Unlink {0} folders";
        _table[1911] = "D\u00e9faire le lien des dossiers {0}";
        _table[1912] = "You have new songs and playlists ready to be imported into iTunes.";
        _table[1913] = "Il y a de nouvelles pi\u00e8ces et listes d'\u00e9coute pr\u00eates pour importation dans votre logiciel iTunes";
        _table[1918] = "Manual (0 is unthrottled)";
        _table[1919] = "Manuel (0 est incontr\u00f4l\u00e9)";
        _table[1920] = "Close";
        _table[1921] = "Fermer";
        _table[1922] = "Music:";
        _table[1923] = "Musique:";
        _table[1926] = "Error";
        _table[1927] = "Erreur";
        _table[1928] = "Link to this {0}:";
        _table[1929] = "Lier \u00e0 ceci  {0}:";
        _table[1934] = "Other";
        _table[1935] = "Autre";
        _table[1938] = "The users you specified will have their shares removed from {0} the next time you connect to the internet";
        _table[1939] = "Les utilisateurs que vous avez sp\u00e9cifi\u00e9s auront leurs partages enlev\u00e9es de {0} \u00e0 la prochaine fois que vous vous reliez \u00e0 l'Internet";
        _table[1940] = "Privilege:";
        _table[1941] = "Privil\u00e8ge:";
        _table[1944] = "Successfully shared {0} with {1}";
        _table[1945] = "Partag\u00e9 avec succ\u00e8s {0} avec {1}";
        _table[1948] = "Sign in";
        _table[1949] = "Ouvrir une session";
        _table[1952] = "Are you sure you want to stop sharing {0} with {1}?";
        _table[1953] = "\u00cates-vous s\u00fbr de vouloir cesser de partager {0} avec {1} ?";
        _table[1954] = "{0} is now available.";
        _table[1955] = "{0} est maintenant disponible";
        _table[1956] = "Console page was opened to settings page.";
        _table[1957] = "La page de console a \u00e9t\u00e9 ouverte \u00e0 la page de param\u00e9trage.";
        _table[1962] = "Estimated Completion: Done";
        _table[1963] = "Accomplissement pr\u00e9vu : Fait";
        _table[1970] = "{0} is a subfolder of {1}, which is already linked to {2}.";
        _table[1971] = "{0} est un sous-dossier de {1} qui est d\u00e9ja reli\u00e9 \u00e0 {2}.";
        _table[1972] = "Calculating number of songs...";
        _table[1973] = "Calcul du nombre de pi\u00e8ces musicales en cours...";
        _table[1984] = "Loading folder structure";
        _table[1985] = "Chargement structure de dossiers";
        _table[1986] = "No linked folders yet. Link a folder to access it on your other computers";
        _table[1987] = "Aucun dossier reli\u00e9 \u00e0 ce moment. Reliez un dossier pour y acc\u00e9der \u00e0 partir de vos autres ordinateurs.";
        _table[1990] = "Conflict with {0}'s copy";
        _table[1991] = "Conflit avec {0} copie";
        _table[1994] = "Import complete!";
        _table[1995] = "Import compl\u00e9t\u00e9!";
        _table[2000] = "Automatically detect settings";
        _table[2001] = "D\u00e9tecter automatiquement les param\u00e8tres";
        _table[2006] = "Name your computer.  You may not use any of the following characters: {0}";
        _table[2007] = "Donnez un nom \u00e0 votre ordinateur. Vous ne pouvez pas employer l\u2019un des caract\u00e8res suivants : {0}";
        _table[2008] = "Are you behind a proxy?";
        _table[2009] = "\u00cates-vous derri\u00e8re un proxy ?";
        _table[2010] = "Email: ";
        _table[2011] = "Courrier \u00e9lectronique";
        _table[2014] = "Storage Usage";
        _table[2015] = "Utilisation du Stockage";
        _table[2020] = "Documents:";
        _table[2021] = "Documents:";
        _table[2026] = "Preparing your files";
        _table[2027] = "Pr\u00e9paration de vos dossiers";
        _table[2030] = "Would you like to continue showing these pop-ups when you stream files in the future?\n\nTo change your preference in the future, please right click the {0} tray icon and go to Settings...";
        _table[2031] = "\u00c0 l'avenir, voulez-vous  continuer de d'ouvrir ces fen\u00eatres contextuelles lorsque vous ferez une lecture de fichier en continu ? \n\nPlus tard, si vous voulez changer votre pr\u00e9f\u00e9rence, veuillez faire un clic du bouton droit de souris sur l\u2019ic\u00f4ne {0} de la barre de t\u00e2ches et cliquez sur le sous-menu Param\u00e9trages...  ";
        _table[2040] = "Cannot complete move.  Symlinks cannot be moved.";
        _table[2041] = "Ne peut pas accomplir le transfert.  Ne peut pas transf\u00e9rer des liens sym.";
        _table[2048] = "Change local storage drive permanently";
        _table[2049] = "Changer le p\u00e9riph\u00e9rique de stockage de fa\u00e7on permanente";
        // The possessive form is kept as is. An identical value is still worth storing, so that
        // lookup does not fall through to the parent bundle.
        _table[2052] = "{0}'s";
        _table[2053] = "{0}'s";
        _table[2054] = "{0} was opened.";
        _table[2055] = "{0} a \u00e9t\u00e9 ouvert.";
        _table[2068] = "photo";
        _table[2069] = new String[] { "photo", "photos" };
        // Slot 2074 holds a key with a trailing ellipsis and no placeholders. Its translation is
        // returned as a plain String.
        _table[2074] = "Scanning for media folders...";
        _table[2075] = "Balayage des dossiers media en cours...";
        _table[2084] = "The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
        _table[2085] = "La personne qui a partag\u00e9 ce {0} avec vous a choisi de ne pas vous permettre de le partager avec d'autres. Pour obtenir cette autorisation, veuillez communiquer avec cet utilisateur.";
        _table[2086] = "Click here to install the update";
        _table[2087] = "Cliquer ici pour installer la mise \u00e0 jour";
        _table[2092] = "Welcome to {0}";
        _table[2093] = "Bienvenue \u00e0 {0}";
        _table[2094] = "Complete the following quick steps carefully";
        _table[2095] = "Compl\u00e9tez soigneusement les \u00e9tapes suivantes";
        _table[2096] = "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
        _table[2097] = "Vous n'avez plus d'espace de stockage sur {0}. Certains des fichiers ne pourront pas \u00eatre t\u00e9l\u00e9charg\u00e9s. Cliquez ici pour mettre \u00e0 niveau votre espace de stockage.";
        _table[2104] = "Cannot complete copy.  Cannot copy symlinks.";
        _table[2105] = "Ne peut pas accomplir la copie.  Ne peut pas copier des lien sym.";
        // This is the highest filled slot. Indices 2114 to 2121 stay null, so an enumeration
        // cursor stops at the 2122 bound after returning this key.
        _table[2112] = "{0} year";
        // Last plural entry. Its English plural "{0} years" closes the list in
        // get_msgid_plural_table.
        _table[2113] = new String[] { "{0} ann\u00e9e(s)", "{0} ann\u00e9es" };
      }
    // The field is assigned only after every cell is written. Class initialization finishes before
    // any method of the class can read table, so lookup and getKeys never see a half-filled array.
    table = _table;
  }

}
