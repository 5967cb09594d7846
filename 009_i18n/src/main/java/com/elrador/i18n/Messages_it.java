/*
 * Supplies Italian user-interface text as a ResourceBundle whose keys are the English source
 * strings. A static initializer fills one flat Object array in which each even slot holds an
 * English key and the odd slot after it holds that key's translation. A translation is either a
 * String or a two-element String array with singular and plural forms. Every key sits at the
 * position reached by the same double-hash probe that lookup later follows, so each key's hashCode
 * fixes its slot. ResourceBundle calls handleGetObject, which runs lookup and reduces plural
 * arrays to their singular form; getKeys walks the array in slot order, pluralEval turns a count
 * into an index into a plural array, and get_msgid_plural_table lists the English plural texts.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keeps all of its state in the static table, so every instance reads the same data and an
 * instance adds nothing beyond what ResourceBundle provides. The slot count 2122 is written as a
 * literal here, in lookup and in getKeys, and the modulus 1061 in lookup is half of it; if the
 * table is resized, all of these must change together, and every key must be moved to its new
 * probe position.
 */
public class Messages_it extends ResourceBundle {

	/**
	 * Interleaved key/value store: slot 2k holds an English key and slot 2k+1 holds its
	 * translation. A null key slot marks an empty pair, which lookup treats as the end of a probe
	 * chain. The array is assigned once at class initialization and only read afterwards.
	 */
	private final static Object[] table;
	
	static {
		// 2122 slots give 1061 key/value pairs. Pairs that are never assigned, such as slots 10
		// and 11, stay null, and these gaps are what let a failed lookup stop. A slot index is not
		// free to choose: it must equal the position that lookup's probe reaches for the key's
		// hashCode, or the entry can never be found.
		Object[] entries = new Object[2122];
		
		// Slot 0 holds an empty key rather than an interface string, and its value in slot 1 is a
		// block of catalog metadata rather than display text. getKeys reports this key as well,
		// because it only skips null slots.
		entries[0] = "";
		// The Plural-Forms line in this metadata declares two forms chosen by n != 1, which is the
		// same rule pluralEval implements. The rest of the block is not read anywhere in this
		// class.
		entries[1] = "Project-Id-Version: ZumoDrive Client 0.981 Italian\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2009-11-27 17:52-0800\nPO-Revision-Date: \nLast-Translator: Translator <translator@mail.example>\nLanguage-Team: \nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1)\n";
		// Keys and translations carry the same <A>...</A> markup around the clickable part. The
		// key must match the caller's text exactly, markup included, because lookup compares with
		// String.equals.
		entries[2] = "<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
		entries[3] = "<A>Importa nuovamente</A> la tua libreria musicale completa su iTunes. Il processo potrebbe richiedere un tempo leggermente superiore.";
		// A key with identical text may appear at only one slot, but different keys can share a
		// translation: "Cancel" at slot 914 also maps to "Annulla".
		entries[4] = "Discard";
		entries[5] = "Annulla";
		// Pairs whose translation equals the key, like this one, still matter. With them present,
		// handleGetObject returns a non-null value, so ResourceBundle does not go on to search the
		// parent bundle for these keys.
		entries[6] = "iPhoto";
		entries[7] = "iPhoto";
		entries[8] = "Select your iTunes Preferences";
		entries[9] = "Seleziona le tue preferenze iTunes";
		// Numbered placeholders such as {0}, {1} and {2} appear in both the key and the
		// translation. Word order may differ between the two, but each translation here keeps the
		// indices its key uses.
		entries[18] = "{0} contains characters that are not supported in {1}: {2}";
		entries[19] = "{0} contiene caratteri non supportati da {1}: {2}";
		entries[20] = "Scan for Content";
		entries[21] = "Ricerca contenuti";
		entries[30] = "{0} has changed this file before we could save it back.";
		entries[31] = "{0} ha modificato questo file prima che avvenisse il salvataggio.";
		entries[34] = "Click here if you are behind a corporate firewall";
		entries[35] = "Clicca qui se ti trovi dietro un firewall aziendale";
		entries[38] = "{0} of {1} songs added to playlist: {2}";
		entries[39] = "{0} di {1} brani aggiunti alla playlist: {2}";
		entries[40] = "(After applying the settings you will need to restart {0} to change the drive letter.)";
		entries[41] = "(Dopo aver applicato le impostazioni, sar\u00e0 necessario riavviare {0} per modificare la lettera di unit\u00e0.)";
		entries[42] = "iTunes";
		entries[43] = "iTunes";
		entries[46] = "Pause";
		entries[47] = "Pausa";
		// This key ends with a space. Because lookup uses exact equality, a caller passing "{0}
		// linked." without the trailing space gets null and falls through to the parent bundle.
		entries[48] = "{0} linked. ";
		// A plural entry: index 0 is the singular form and index 1 the plural form, selected by
		// pluralEval. Its English plural counterpart, "{0} new folders linked. ", is the first
		// element of get_msgid_plural_table.
		entries[49] = new String[] { "{0} collegata. ", "{0} nuove cartella collegate. " };
		entries[50] = "Remove User";
		entries[51] = "Rimuovi utente";
		entries[52] = "Choose the policy you would like for caching different file types.";
		entries[53] = "Scegli le regole da applicare per il caching dei diversi tipi di file.";
		entries[56] = "{0} have been updated";
		entries[57] = "{0} sono stati aggiornati";
		entries[58] = "Add music & photos to {0}";
		entries[59] = "Aggiungi musica & foto a {0}";
		entries[74] = "Detecting iTunes Settings";
		entries[75] = "Rilevamento impostazioni iTunes in corso";
		entries[76] = "Transfer Status";
		entries[77] = "Stato del trasferimento";
		entries[82] = "Add my {0} library to {1}";
		entries[83] = "Aggiungi la mia cartella {0} a {1}";
		entries[84] = "Large files cannot be read from the server";
		entries[85] = "Il server non \u00e8 in grado di leggere file di grandi dimensioni";
		entries[86] = "Bring your files everywhere";
		entries[87] = "Porta ovunque i tuoi file";
		entries[90] = "Account Successfully Updated";
		entries[91] = "Account aggiornato con successo";
		entries[92] = "Embed code:";
		entries[93] = "Codice incorporato:";
		entries[94] = "embed code";
		entries[95] = "codice incorporato";
		entries[98] = "Cannot Connect to {0}";
		entries[99] = "Impossibile connettersi a {0}";
		entries[110] = "Desktop";
		entries[111] = "Desktop";
		entries[114] = "Photo Gallery";
		entries[115] = "Galleria fotografica";
		entries[116] = "{0} is a symlink and cannot be linked to {1}.";
		entries[117] = "{0} \u00e8 un symlink e non pu\u00f2 essere collegato a {1}.";
		entries[120] = "Drive letter:";
		entries[121] = "Lettera unit\u00e0:";
		entries[122] = "{0} has been deleted.";
		entries[123] = "{0} \u00e8 stato eliminato.";
		entries[124] = "Successfully added music into iTunes!";
		entries[125] = "Musica aggiunta con successo su iTunes!";
		// Worked placement: "B".hashCode() is 66, 66 % 1061 is 66, and shifting left by one gives
		// 132. The first probe therefore lands directly on this key slot, and lookup returns slot
		// 133.
		entries[132] = "B";
		entries[133] = "B";
		entries[134] = "Opening iTunes...";
		entries[135] = "Apertura iTunes in corso...";
		entries[138] = "This may take up to a minute.";
		entries[139] = "Il processo potrebbe richiedere fino ad un minuto.";
		entries[140] = "Upload";
		entries[141] = "Upload";
		entries[142] = "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
		entries[143] = "Autenticazione non riuscita. Controlla e-mail e password e riprova. Se continui a riscontrare problemi, contatta l'assistenza a {0}.";
		entries[144] = "Computer Name";
		entries[145] = "Nome del computer";
		entries[148] = "Select folders to link to {0}";
		entries[149] = "Seleziona cartelle da collegare a {0}";
		entries[174] = "Started to install update.";
		entries[175] = "Installazione dell'aggiornamento avviata.";
		entries[176] = "Transfer Speed";
		entries[177] = "Velocit\u00e0 di trasferimento";
		entries[178] = "Conflict with copy from {0}";
		entries[179] = "Conflitto con la copia da {0}";
		entries[180] = "You have changed this file on another computer before we could save it back.";
		entries[181] = "Hai modificato questo file su un altro computer prima che avvenisse il salvataggio.";
		entries[186] = "Disable {0}";
		entries[187] = "Disabilita {0}";
		entries[190] = "Cannot complete move.  Please close all programs.";
		entries[191] = "Impossibile completare il trasferimento. Si prega di chiudere tutti i programmi.";
		// The trailing space in the key is part of it; the translation drops it. That is allowed,
		// since only the key is matched.
		entries[198] = "Save your copy and replace the other file. ";
		entries[199] = "Salva la tua copia e sostituisci l'altro file.";
		entries[212] = "{0} folders are now linked to {1}";
		entries[213] = "{0} cartelle sono ora collegate a {1}";
		entries[214] = "However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
		entries[215] = "Tuttavia, non \u00e8 stato possibile aggiornare le informazioni di archivio per questo computer. Sar\u00e0 effettuato un nuovo tentativo nei prossimi minuti.";
		entries[220] = "Folders linked with {0} are accessible from all your other devices.";
		entries[221] = "Le cartelle collegate a {0} sono accessibili da tutti gli altri dispositivi che possiedi.";
		entries[222] = "Apply";
		entries[223] = "Applica";
		entries[234] = "Disable Link";
		entries[235] = "Disabilita collegamento";
		entries[240] = "Your {0} contains music from your other computer(s).";
		entries[241] = "Il tuo {0} contiene musica proveniente dagli altri tuoi computer.";
		entries[246] = "example: David Work Laptop.";
		entries[247] = "esempio: pc portatile lavoro Davide.";
		entries[248] = "We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
		entries[249] = "Non \u00e8 stato possibile collegare tutte le tue cartelle {0}. <A>Clicca qui</A> per scoprire la causa e trovare una soluzione.";
		entries[250] = "Add other folder";
		entries[251] = "Aggiungi un'altra cartella";
		entries[252] = "{0} - Offline for ";
		entries[253] = "{0} - Offline per";
		entries[254] = "Import new songs";
		entries[255] = "Importa nuovi brani";
		entries[256] = "Idle";
		entries[257] = "Inattivo";
		entries[260] = "You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
		entries[261] = "Spazio su disco in esaurimento. \u00C8 possibile liberare spazio disattivando la modalit\u00E0 \"Utilizza sempre la cache\" su {0}.";
		entries[262] = "Don't worry, you can upgrade your account";
		entries[263] = "Nessun problema, puoi effettuare l'upgrade del tuo account";
		entries[264] = "Action";
		entries[265] = "Azione";
		entries[266] = "{0} files have been updated in the last {1}";
		entries[267] = "{0} file sono stati aggiornati negli ultimi {1}";
		// Unit labels like this one are stored even though the Italian text is unchanged, so the
		// bundle answers for them itself.
		entries[272] = "KB/s";
		entries[273] = "KB/s";
		entries[282] = "Local Storage Size";
		entries[283] = "Dimensioni dell'archivio locale";
		entries[284] = "Your playlists have been refreshed and uploaded.";
		entries[285] = "Le tue playlist sono state aggiornate e caricate.";
		entries[286] = "Cannot create file";
		entries[287] = "Impossibile creare il file";
		// A plural noun with no placeholder. The plural key "playlists" in get_msgid_plural_table
		// pairs with this slot.
		entries[288] = "playlist";
		// Both forms are the same word here. pluralEval still picks index 0 or 1 as usual, and
		// either choice yields the same text.
		entries[289] = new String[] { "playlist", "playlist" };
		// Worked placement: "GB".hashCode() is 71*31+66 = 2267; 2267 % 1061 = 145, and 145 << 1 =
		// 290, so the first probe hits this slot.
		entries[290] = "GB";
		entries[291] = "GB";
		entries[292] = "No Photo folders found.";
		entries[293] = "Nessuna cartella Foto trovata.";
		entries[298] = "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
		entries[299] = "{0} ti consente di accedere a tutti i tuoi contenuti su questo notebook offrendoti 100GB di archivio e backup sicuri on-line.";
		entries[304] = "Only files that are smaller than {0} can be preserved on {1}.";
		entries[305] = "Solo i file di dimensioni inferiori a {0} possono essere conservati su {1}.";
		entries[308] = "Message sent";
		entries[309] = "Messaggio inviato";
		entries[310] = "less than 1 minute";
		entries[311] = "meno di 1 minuto";
		entries[312] = "Message:";
		entries[313] = "Messaggio:";
		entries[314] = "Choose which hard drive you would like {0} to use for caching.";
		entries[315] = "Seleziona il disco rigido da utilizzare per il caching di {0}.";
		// Worked placement: "Edit".hashCode() is 2155050; 2155050 % 1061 = 159, and 159 << 1 =
		// 318, which is this slot.
		entries[318] = "Edit";
		entries[319] = "Modifica";
		entries[322] = "Cannot move file";
		entries[323] = "Impossibile spostare il file";
		entries[326] = "Upgrade";
		entries[327] = "Upgrade";
		entries[336] = "Add User";
		entries[337] = "Aggiungi utente";
		entries[338] = "Select the drive letter you would like {0} to use.";
		entries[339] = "Selezione la lettera di unit\u00e0 che desideri utilizzare con {0}.";
		entries[340] = "Linked folder {0} does not exist. Please make sure it is accesible.";
		entries[341] = "La cartella collegata {0} non esiste. Accertarsi che sia accessibile.";
		entries[346] = "Adding a user to the shared {0}";
		entries[347] = "Aggiungere un utente al {0} condiviso";
		entries[348] = "Share {0}";
		entries[349] = "Condividi {0}";
		entries[350] = "Setup error";
		entries[351] = "Errore d'installazione";
		entries[354] = "Done";
		entries[355] = "Fatto";
		entries[360] = "Save the copy from this computer and replace the copy from {0}. ";
		entries[361] = "Salva la copia da questo computer e sostituisci la copia da {0}.";
		entries[362] = "free";
		entries[363] = "libero";
		entries[388] = "Progress";
		entries[389] = "Avanzamento";
		entries[392] = "{0} has been updated.";
		entries[393] = "{0} \u00e8 stato aggiornato.";
		entries[408] = "Resume";
		entries[409] = "Riprendi";
		entries[410] = "General";
		entries[411] = "Generale";
		entries[412] = "I am streaming a file";
		entries[413] = "sto visualizzando un file in streaming";
		entries[420] = "Next";
		entries[421] = "Avanti";
		// "hour" and "{0} hour" at slot 652 are separate keys. One is a bare noun and the other a
		// phrase with a count placeholder, and each has its own plural array.
		entries[424] = "hour";
		entries[425] = new String[] { "ora", "ore" };
		entries[426] = "Moving Cache Directory";
		entries[427] = "Spostare la cache...";
		entries[430] = "Finish";
		entries[431] = "Termina";
		entries[432] = "Could not connect to server";
		entries[433] = "Impossibile connettersi al server";
		entries[434] = "Files updated on {0}";
		entries[435] = "File aggiornati il {0}";
		entries[436] = "Music";
		entries[437] = "Musica";
		entries[438] = "You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
		entries[439] = "\u00C8 possibile cliccare con il tasto destro del mouse su questa icona per avviare {0}, modificare le impostazioni oppure controllare lo stato di trasferimento dei tuoi file.";
		entries[440] = "File saving conflict";
		entries[441] = "Conflitto nel salvataggio del file";
		entries[446] = "Modified: {0}";
		entries[447] = "Modificato: {0}";
		entries[458] = "* Note: only mp3 and aac(m4a,m4p) files will be added";
		entries[459] = "* Nota: saranno aggiunti solo i file mp3 e aac (m4a, m4p)";
		entries[460] = " ({0} free of {1})";
		entries[461] = " ({0} liberi di {1})";
		entries[462] = "An error occurred refreshing your playlists.  Please try again later.";
		entries[463] = "Si \u00e8 verificato un errore nell'aggiornamento delle tue playlist. Riprova pi\u00f9 tardi.";
		entries[474] = "Server does not have versions for this file";
		entries[475] = "Il server non possiede alcuna versione di questo file";
		entries[476] = "Use {0}({1}%)";
		entries[477] = "Utilizzo {0}({1}%)";
		entries[488] = "Cannot edit file";
		entries[489] = "Impossibile modificare il file";
		entries[492] = "You have new songs ready to be imported into iTunes.";
		entries[493] = "Sono presenti nuovi brani pronti per essere importati su iTunes.";
		entries[496] = "All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
		entries[497] = "I tuoi file in {0} sono accessibili da tutti i tuoi computer indipendentemente dallo spazio disponibile. Ora puoi portare con te tutti i tuoi contenuti, ovunque tu vada.";
		entries[498] = "To change transfer speed, please goto settings.";
		entries[499] = "Per modificare la velocit\u00e0 di trasferimento, si prega di andare sulle impostazioni";
		entries[500] = "Link {0} folders to {1}";
		entries[501] = "Collega {0} cartelle a {1}";
		entries[504] = "In Advanced tab, uncheck copy files";
		entries[505] = "Nella tabella Impostazioni avanzate, deseleziona copia file";
		entries[508] = "Free {0} day trial";
		entries[509] = "Prova gratuita di {0} giorni";
		entries[526] = "Paused";
		entries[527] = "In pausa";
		entries[530] = "If you have disconnected this drive, please reconnect it and try again. ";
		entries[531] = "Se hai disconnesso questa unit\u00e0, connettila nuovamente e riprova.";
		entries[536] = "This item is not on the server, cannot get link";
		entries[537] = "L'elemento ricercato non si trova sul server, impossibile ottenere il collegamento";
		// Worked placement: "KB".hashCode() is 75*31+66 = 2391; 2391 % 1061 = 269, and 269 << 1 =
		// 538, which is this slot.
		entries[538] = "KB";
		entries[539] = "KB";
		entries[544] = "Size";
		entries[545] = "Dimensione";
		entries[552] = "{0} files have been updated";
		entries[553] = "{0} file sono stati aggiornati";
		entries[556] = "Password: ";
		entries[557] = "Password: ";
		entries[560] = "A new version of {0} ({1}) is available.";
		entries[561] = "\u00C8 disponibile una nuova versione di {0} ({1}).";
		entries[562] = "Exit";
		entries[563] = "Esci";
		entries[564] = "Tutorial";
		entries[565] = "Guida";
		entries[570] = "Retry";
		entries[571] = "Riprova";
		entries[576] = "Importing music to iTunes...";
		entries[577] = "Importazione musica su iTunes in corso...";
		entries[580] = "Error preparing the file for update";
		entries[581] = "Si \u00e8 verificato un errore durante la preparazione per l'aggiornamento del file";
		entries[582] = "({0} local changes)";
		entries[583] = "({0} modifiche locali)";
		entries[584] = "Conflict with another copy";
		entries[585] = "Conflitto con un'altra copia";
		entries[586] = "Save the copy from this computer and replace the copy from the other computer. ";
		entries[587] = "Salva la copia da questo computer e sostituisci la copia proveniente dall'altro computer.";
		entries[588] = "Input name here";
		entries[589] = "Inserisci il nome qui";
		entries[590] = "Add a folder...";
		entries[591] = "Aggiungi una cartella...";
		entries[592] = "What is a Shared {0}?";
		entries[593] = "Che cos'\u00e8 un {0} condiviso?";
		entries[596] = "Please edit {0} directly from the linked folder. Click here to go there.";
		entries[597] = "Modifica {0} direttamente dalla cartella collegata. Clicca qui per accedervi.";
		entries[600] = "Start up";
		entries[601] = "Avvia";
		entries[602] = "Never keep local";
		entries[603] = "Non mantenere mai in locale";
		entries[608] = "album";
		entries[609] = new String[] { "album", "album" };
		entries[610] = "Always cache my files";
		entries[611] = "Utilizza sempre la cache per i miei file";
		entries[614] = "Privilege";
		entries[615] = "Privilegio";
		entries[620] = "Prepare iTunes to add your music";
		entries[621] = "Preparare iTunes per l'aggiunta di musica";
		entries[626] = "Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
		entries[627] = "La mancata operazione potrebbe comportare un'importazione con errori da parte di iTunes, con conseguenti problemi di riproduzione.";
		entries[628] = "Error while getting {0} to the file. Please try again later.";
		entries[629] = "Si \u00e8 verificato un errore nell'acceso di {0} al file. Riprova pi\u00f9 tardi.";
		entries[636] = "Write failed";
		entries[637] = "Scrittura non riuscita";
		entries[640] = "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
		entries[641] = "Hai quasi esaurito lo spazio su {0} ({1} liberi). Clicca qui per procedere all'upgrade del tuo archivio.";
		// For this entry the count reaches the text twice: once through pluralEval to choose "ora"
		// or "ore", and again as the {0} argument inside the chosen string.
		entries[652] = "{0} hour";
		entries[653] = new String[] { "{0} ora", "{0} ore" };
		entries[656] = "{0} used | {1} free";
		entries[657] = "{0} utilizzati | {1} liberi";
		entries[662] = "Could not connect to {0} server, please make sure you are connected to the internet";
		entries[663] = "Impossibile collegarsi al server {0}, verifica di essere connesso ad Internet";
		entries[666] = "Automatically link your music and photos with ZumoDrive. Your content will be accessible from all your devices.";
		entries[667] = "Collega automaticamente musica e foto con ZumoDrive. I tuoi contenuti saranno accessibili da qualsiasi dispositivo in tuo possesso.";
		entries[670] = "Are you sure you want to stop sharing {0} with these users?";
		entries[671] = "Sei sicuro di volere interrompere la condivisione di {0} con questi utenti?";
		entries[678] = "File Sync Policies";
		entries[679] = "Regole per la sincronizzazione dei file";
		entries[684] = "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.";
		entries[685] = "Siamo spiacenti per l'inconveniente. Non \u00e8 possibile accedere a {0} sul nostro server poich\u00e9 supera la dimensione di {1}. Si prega di contattare support@service.example per ripristinare il file.";
		entries[698] = "Linked Folders";
		entries[699] = "Cartelle collegate";
		entries[700] = "Music and Photo Integration";
		entries[701] = "Integrazione musica e foto";
		entries[708] = "file";
		entries[709] = "file";
		entries[710] = "Proxy Host:";
		entries[711] = "Host proxy:";
		entries[712] = "Error getting chunk";
		entries[713] = "Si \u00e8 verificato un errore durante il recupero del chunk";
		entries[714] = "Plan Recommended:";
		entries[715] = "Piano consigliato:";
		entries[716] = "Name this computer";
		entries[717] = "Rinomina questo computer";
		entries[718] = "Importing playlist changes to iTunes...";
		entries[719] = "Importazione modifiche alla playlist su iTunes in corso...";
		entries[720] = "View photos";
		entries[721] = "Visualizza foto";
		entries[724] = "Less hard drive space";
		entries[725] = "Minor spazio sul disco rigido";
		entries[726] = "Upload my iTunes playlists (refreshed hourly)";
		entries[727] = "Carica le mie playlist iTunes (aggiornato ogni ora)";
		entries[728] = "Picasa";
		entries[729] = "Picasa";
		// Worked placement: "Me".hashCode() is 77*31+101 = 2488; 2488 % 1061 = 366, and 366 << 1 =
		// 732, which is this slot.
		entries[732] = "Me";
		entries[733] = "Io";
		entries[734] = "Currently Linked:";
		entries[735] = "Attualmente collegata:";
		entries[736] = "File Name";
		entries[737] = "Nome del file";
		entries[738] = "Photos:";
		entries[739] = "Foto:";
		entries[742] = "To add music properly:";
		entries[743] = "Aggiungere musica correttamente:";
		entries[750] = "Ok to disable the {0} to {1}?";
		entries[751] = "Confermi la disabilitazione di {0} a {1}?";
		entries[758] = "Download: Idle";
		entries[759] = "Download: inattivo";
		entries[762] = "used";
		entries[763] = "utilizzato";
		entries[768] = "({0} local changes {1})";
		entries[769] = "({0} modifiche locali {1})";
		entries[772] = "Link";
		entries[773] = "Collegamento";
		entries[776] = "{0} has been unlinked from {1}";
		entries[777] = "Il collegamento di {0} a {1} \u00e8 stato rimosso";
		entries[782] = "Cannot complete move because {0} is currently open.  Please close all programs.";
		entries[783] = "Impossibile completare il trasferimento perch\u00e9 {0} \u00e8 attualmente aperto. Si prega di chiudere tutti i programmi.";
		entries[794] = "Documents";
		entries[795] = "Documenti";
		entries[796] = "Updating {0}...";
		entries[797] = "Aggiornamento di {0} in corso...";
		entries[798] = "Moving Cache Directory...";
		entries[799] = "Spostamento cache in corso...";
		entries[806] = " and {0} more.";
		entries[807] = "e {0} restanti.";
		// Worked placement: "To:".hashCode() is 84223; 84223 % 1061 = 404, and 404 << 1 = 808,
		// which is this slot. The colon is part of the key.
		entries[808] = "To:";
		entries[809] = "A:";
		entries[810] = "Privilege of the share";
		entries[811] = "Privilegio della condivisione";
		entries[812] = "Preparing the iTunes Import Wizard";
		entries[813] = "Avvio dell'importazione guidata di iTunes";
		// Worked placement: "No".hashCode() is 78*31+111 = 2529; 2529 % 1061 = 407, and 407 << 1 =
		// 814, which is this slot.
		entries[814] = "No";
		entries[815] = "No";
		entries[816] = "Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
		entries[817] = "Controllare cache tutti i file {0} su questo computer in qualsiasi momento. Si prega di tenere presente che sar\u00e0 necessario abbastanza spazio sul tuo computer per memorizzare tutti i contenuti.";
		entries[818] = "{0} Console";
		entries[819] = "Pannello di controllo di {0}";
		entries[820] = "Please specify proxy settings";
		entries[821] = "Si prega di specificare le impostazioni proxy";
		entries[822] = "Storage";
		entries[823] = "Archivio";
		entries[824] = "Port:";
		entries[825] = "Porta:";
		entries[826] = "Sharing is just a right click away";
		entries[827] = "Per condividere basta un clic";
		entries[834] = "Import all of your new songs and playlists from {0} into your iTunes.";
		entries[835] = "Importare tutti i nuovi brani e le nuove playlist da {0} su iTunes.";
		entries[846] = "Import new iTunes content";
		entries[847] = "Importa nuovi contenuti di iTunes";
		// Worked placement: "PB".hashCode() is 80*31+66 = 2546; 2546 % 1061 = 424, and 424 << 1 =
		// 848, which is this slot.
		entries[848] = "PB";
		entries[849] = "PB";
		entries[850] = "{0} now has {1} privileges on {2}";
		entries[851] = "{0} possiede ora {1} privilegi su {2}";
		// The \n\n escapes are part of the key, so a caller must supply the same two newlines for
		// lookup to match.
		entries[852] = "A new {0} will be generated if this is enabled again.\n\n";
		entries[853] = "In caso di riattivazione, sar\u00e0 creato un nuovo {0}.\n\n";
		entries[858] = "Automatic";
		entries[859] = "Auto";
		entries[866] = "<A>Refresh</A> my playlists now";
		entries[867] = "<A>Aggiorna</A> le mie playlist ora";
		// Worked placement: "Ok".hashCode() is 79*31+107 = 2556; 2556 % 1061 = 434, and 434 << 1 =
		// 868, which is this slot.
		entries[868] = "Ok";
		entries[869] = "Ok";
		entries[870] = "Cannot connect to {0} for download";
		entries[871] = "Impossibile connettersi a {0} per il download";
		entries[872] = "Upload: ";
		entries[873] = "Upload: ";
		entries[874] = "{0} have been updated in the last {1}";
		entries[875] = "{0} sono stati aggiornati negli ultimi {1}";
		entries[876] = "Permissions updated";
		entries[877] = "Autorizzazioni aggiornate";
		entries[886] = "Download local copy";
		entries[887] = "Scarica copia locale";
		entries[900] = "You can now start using {0}, here are some things you may want to explore.";
		entries[901] = "Puoi ora iniziare ad utilizzare {0}, ecco alcune caratteristiche da esplorare.";
		entries[908] = "Advanced";
		entries[909] = "Impostazioni avanzate";
		entries[910] = "Could not finish wizard";
		entries[911] = "Impossibile completare l'installazione guidata";
		entries[914] = "Cancel";
		entries[915] = "Annulla";
		entries[920] = "Shares removed";
		entries[921] = "Elementi condivisi rimossi";
		entries[922] = "Ignore";
		entries[923] = "Ignora";
		entries[928] = "Thank you!";
		entries[929] = "Grazie!";
		entries[930] = "Current:";
		entries[931] = "Attuale:";
		entries[932] = "Choose whether you would like ZumoDrive to run when your computer starts up.";
		entries[933] = "Scegli se desideri che ZumoDrive venga eseguito all'avvio del computer.";
		entries[936] = "Stop sharing file";
		entries[937] = "Interrompi condivisione file";
		entries[940] = "Drag files here";
		entries[941] = "Trascina i file qui";
		entries[946] = "Please install the update manually";
		entries[947] = "Si prega di installare l'aggiornamento manualmente";
		entries[948] = "\"Always Cache\" mode is on";
		entries[949] = "La modalit\u00E0 \"Utilizza sempre la cache\" \u00E8 attiva";
		entries[950] = "Applying configuration changes...";
		entries[951] = "Modifiche alla configurazione in corso...";
		entries[954] = "Downloading music metadata...";
		entries[955] = "Download dei metadati musicali in corso...";
		entries[968] = "{0} - Authentication failed";
		entries[969] = "{0} - Autenticazione non riuscita";
		entries[972] = "Please sign in to your {0} account";
		entries[973] = "Accedi al tuo account {0}";
		entries[980] = "Remove selected user from the shared {0}";
		entries[981] = "Rimuovi l'utente selezionato dal {0} condiviso";
		entries[984] = "My files have changed";
		entries[985] = "I miei file sono stati modificati";
		entries[986] = "Total Selected:";
		entries[987] = "Totale selezionati:";
		entries[988] = "Subject:";
		entries[989] = "Oggetto:";
		entries[992] = "Free";
		entries[993] = "Libero";
		entries[1002] = "View online";
		entries[1003] = "Visualizza on-line";
		entries[1004] = "Unlink this folder";
		entries[1005] = "Rimuovi collegamento a questa cartella";
		entries[1006] = "Manual proxy setup";
		entries[1007] = "Installazione manuale del proxy";
		entries[1012] = "AutoUpdate failed";
		entries[1013] = "Aggiornamento automatico non riuscito";
		entries[1014] = "Upload: Idle";
		entries[1015] = "Upload: inattivo";
		entries[1020] = "Get Embed Code";
		entries[1021] = "Ottieni codice incorporato";
		entries[1022] = "Calculating folder sizes...";
		entries[1023] = "Calcolo in corso delle dimensioni della cartella...";
		entries[1032] = "Quit";
		entries[1033] = "Termina";
		entries[1034] = "Always keep local";
		entries[1035] = "Mantieni sempre in locale";
		entries[1036] = "Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
		entries[1037] = "Ottieni collegamenti ai tuoi file e album fotografici on-line, lavora su documenti con altre persone o incorpora file nel tuo blog.";
		entries[1046] = "No proxy server";
		entries[1047] = "Nessun server proxy";
		entries[1058] = "Pictures:";
		entries[1059] = "Immagini:";
		// Worked collision with wraparound: "Yes".hashCode() is 88775, and 88775 % 1061 = 712, so
		// the first probe is slot 1424, which holds a different key. The step is (88775 % 1059 +
		// 1) << 1 = (878 + 1) << 1 = 1758. Then 1424 + 1758 = 3182 is past the end, and
		// subtracting 2122 gives 1060, this slot.
		entries[1060] = "Yes";
		entries[1061] = "S\u00ec";
		entries[1064] = "{0} selected";
		entries[1065] = "{0} selezionata";
		entries[1072] = "If you choose ok, {0} will temporarily be used as your local storage drive.";
		entries[1073] = "Se confermi, {0} sar\u00e0 utilizzato temporaneamente come unit\u00e0 di archiviazione locale.";
		entries[1078] = "You need an internet connection to set up {0}.";
		entries[1079] = "\u00C8 necessaria una connessione ad Internet per installare {0}.";
		entries[1090] = "{0} month";
		entries[1091] = new String[] { "{0} mese", "{0} mesi" };
		entries[1092] = "Please create {0} directly from the linked folder. Click here to go there.";
		entries[1093] = "Crea {0} direttamente dalla cartella collegata. Clicca qui per accedervi.";
		// Worked placement: "TB".hashCode() is 84*31+66 = 2670; 2670 % 1061 = 548, and 548 << 1 =
		// 1096, which is this slot.
		entries[1096] = "TB";
		entries[1097] = "TB";
		entries[1100] = "Open {0}";
		entries[1101] = "Apri {0}";
		entries[1102] = "Someone";
		entries[1103] = "Un utente";
		entries[1112] = "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
		entries[1113] = "Non \u00e8 stato possibile collegarsi al servizio {0}. Assicurati di essere connesso ad Internet. Potresti rilevare alcuni problemi se ti trovi dietro ad un server proxy. Per maggiori dettagli, contatta l'assistenza al {1}.";
		entries[1114] = "View and edit";
		entries[1115] = "Visualizza e modifica";
		entries[1116] = "{0} ago";
		entries[1117] = "{0} fa";
		entries[1118] = "Please delete {0} directly from the linked folder. Click here to go there.";
		entries[1119] = "Elimina {0} direttamente dalla cartella collegata. Clicca qui per accedervi.";
		entries[1128] = "You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		entries[1129] = "Sono necessari almeno {0} di spazio libero su {1} per spostare la cache di {2}. Libera spazio e riprova. Vuoi riprovare ora?";
		entries[1130] = "Share files easily";
		entries[1131] = "Condividi i file in modo semplice";
		// "month" is stored as a plain String, unlike "{0} month" at slot 1090. handleGetObject
		// returns it unchanged, and a caller expecting an array here would not get one.
		entries[1132] = "month";
		entries[1133] = "mese";
		entries[1136] = "You do not have permission to share {0}";
		entries[1137] = "Non disponi delle autorizzazione necessarie per condividere {0}";
		entries[1138] = "Select a folder to be linked to {0}.";
		entries[1139] = "Seleziona una cartella da collegare a {0}.";
		entries[1144] = "Version {0}";
		entries[1145] = "Versione {0}";
		entries[1146] = "Sync Policy";
		entries[1147] = "Regole per la sincronizzazione";
		entries[1152] = "Files shared";
		entries[1153] = "File condivisi";
		entries[1158] = "View online, no download";
		entries[1159] = "Visualizza soltanto, non scaricare";
		entries[1164] = "iTunes Playlists";
		entries[1165] = "Playlist iTunes";
		entries[1166] = "Estimated Completion: ";
		entries[1167] = "Tempo di completamento stimato:";
		entries[1172] = "Please give a name to this computer";
		entries[1173] = "Fornisci un nome per questo computer";
		entries[1174] = "Calculating...";
		entries[1175] = "Calcolo in corso...";
		entries[1176] = "{0} millisecond";
		entries[1177] = new String[] { "{0} millisecondo", "{0} millisecondi" };
		entries[1180] = "Loading...";
		entries[1181] = "Caricamento in corso...";
		// Plural array with the same text in both forms. The English plural key "{0} files left to
		// upload" in get_msgid_plural_table corresponds to it.
		entries[1182] = "{0} file left to upload";
		entries[1183] = new String[] { "{0} file ancora da caricare", "{0} file ancora da caricare" };
		entries[1184] = "Loading file...";
		entries[1185] = "Caricamento file in corso...";
		entries[1186] = "Shared {0}";
		entries[1187] = "{0} condiviso";
		entries[1190] = "The host/port combination is invalid";
		entries[1191] = "La combinazione host/porta non \u00e8 valida";
		entries[1196] = "No Document folders found.";
		entries[1197] = "Nessuna cartella Documenti trovata.";
		entries[1200] = "Notify me when:";
		entries[1201] = "Avvisami quando:";
		entries[1206] = "Upgrade Account";
		entries[1207] = "Effettua l'upgrade dell'account";
		entries[1214] = "{0} is a system directory and cannot be linked to {1}.";
		entries[1215] = "{0} \u00e8 una cartella di sistema e non pu\u00f2 essere collegata a {1}.";
		entries[1218] = "About";
		entries[1219] = "Informazioni su...";
		entries[1224] = "Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
		entries[1225] = "Impossibile completare la scrittura su {0} poich\u00e9 lo spazio su disco \u00e8 in esaurimento. {0} richiede almeno {1} di spazio libero per essere eseguito";
		entries[1226] = "Cannot delete file";
		entries[1227] = "Impossibile eliminare il file";
		entries[1230] = "View Only";
		entries[1231] = "Visualizza soltanto";
		entries[1232] = "Owner";
		entries[1233] = "Proprietario";
		entries[1238] = "Run on start up";
		entries[1239] = "Esegui all'avvio";
		entries[1242] = "Would you like to automatically add your music now?";
		entries[1243] = "Desideri aggiungere automaticamente la tua musica adesso?";
		entries[1244] = "Install Software Update";
		entries[1245] = "Installa aggiornamento software";
		entries[1250] = "View Change";
		entries[1251] = "Visualizza modifica";
		entries[1252] = "Click here to upgrade:";
		entries[1253] = "Clicca qui per effettuare l'upgrade:";
		entries[1260] = "Please check your connection and try again.";
		entries[1261] = "Si prega di verificare la connessione e riprovare";
		entries[1268] = "Settings";
		entries[1269] = "Impostazioni";
		entries[1270] = "Successfully sent your message for {0}";
		entries[1271] = "Invio messaggio riuscito per {0}";
		entries[1274] = "A new update is available";
		entries[1275] = "\u00C8 disponibile un nuovo aggiornamento";
		entries[1276] = "Settings error";
		entries[1277] = "Errore nelle impostazioni";
		entries[1278] = "Not enough space";
		entries[1279] = "Spazio insufficiente";
		entries[1280] = "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
		entries[1281] = "La creazione del tuo account \u00e8 avvenuta con successo, tuttavia si \u00e8 verificato un errore sul server. Esci da {0} e accedi pi\u00f9 tardi.";
		entries[1288] = "Successfully removed shares for {0}";
		entries[1289] = "Rimozione elementi condivisi riuscita per {0}";
		entries[1292] = "I have new media to import";
		entries[1293] = "Devo importare nuovo contenuto multimediale";
		entries[1296] = "Import Into iTunes";
		entries[1297] = "Importa su iTunes";
		entries[1300] = "Sign Up Free";
		entries[1301] = "Registrati gratuitamente";
		entries[1304] = "Don't show this again";
		entries[1305] = "Non mostrare pi\u00f9";
		entries[1312] = "Link to the photo album:";
		entries[1313] = "Collegamento all'album fotografico:";
		entries[1316] = "over";
		entries[1317] = "restante";
		entries[1320] = "Slower";
		entries[1321] = "Pi\u00F9 lento";
		entries[1328] = "Always Cache";
		entries[1329] = "Utilizza sempre la cache";
		entries[1332] = "You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
		entries[1333] = "Hai scelto di modificare il disco rigido locale per i file di cache di {0}. Tale modifica richiede il riavvio del computer da parte di {0} e l'operazione potrebbe durare alcuni minuti. Sei sicuro di volere continuare?";
		// Worked collision: "MB".hashCode() is 77*31+66 = 2453; 2453 % 1061 = 331, so the first
		// probe is slot 662, already taken by a longer key. The step is (2453 % 1059 + 1) << 1 =
		// (335 + 1) << 1 = 672, and 662 + 672 = 1334 lands here. Moving the key at slot 662
		// elsewhere would not move this entry, because placement depends only on the probe
		// sequence.
		entries[1334] = "MB";
		entries[1335] = "MB";
		entries[1344] = "Proxy Settings";
		entries[1345] = "Impostazioni proxy";
		entries[1346] = "Hybrid Cloud Storage";
		entries[1347] = "Hybrid Cloud Storage";
		entries[1350] = "You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		entries[1351] = "Sono necessari {0} di spazio libero su {1} per spostare la cache di {2}. Libera spazio e riprova. Vuoi riprovare ora?";
		entries[1352] = "Calculating number of photos...";
		entries[1353] = "Calcolo numero di foto in corso...";
		entries[1354] = "Error saving your file metadata to {0}.";
		entries[1355] = "Si \u00e8 verificato un errore durante il salvataggio dei metadati del file su {0}.";
		entries[1366] = "Importing playlists...";
		entries[1367] = "Importazione playlist in corso...";
		entries[1368] = "Please authorize the update when asked.";
		entries[1369] = "Autorizza l'aggiornamento quando richiesto.";
		entries[1370] = "Local Storage Drive";
		entries[1371] = "Unit\u00E0 di archiviazione locale";
		entries[1372] = "Don't have an account?";
		entries[1373] = "Non possiedi un account?";
		entries[1374] = "Notifications";
		entries[1375] = "Notifiche";
		entries[1376] = "Updated several files. {0} will be working silently for a while.";
		entries[1377] = "Sono stati aggiornati diversi file. {0} operer\u00E0 in background per qualche minuto.";
		entries[1378] = "Others:";
		entries[1379] = "Altro:";
		entries[1380] = "Ready";
		entries[1381] = "Pronto";
		entries[1384] = "You have new playlists ready to be imported into iTunes.";
		entries[1385] = "Sono presenti nuove playlist pronte per essere importare su iTunes.";
		entries[1386] = "Start";
		entries[1387] = "Avvia";
		entries[1390] = "Starting import...";
		entries[1391] = "Avvio importazione...";
		entries[1396] = "No Music folders found.";
		entries[1397] = "Nessuna cartella Musica trovata.";
		entries[1400] = "Faster file access";
		entries[1401] = "Accesso ai file pi\u00F9 veloce";
		entries[1404] = "Install {0} update now?";
		entries[1405] = "Installare aggiornamento a {0} ora?";
		entries[1406] = "Streaming {0} file...";
		entries[1407] = new String[] { "{0} file in streaming...", "{0} file in streaming..." };
		entries[1410] = "Another operation requested for this to stop";
		entries[1411] = "\u00C8 necessaria un'altra operazione per interrompere questo processo";
		entries[1412] = "Please wait until {0} has finished calculating folder sizes to continue.";
		entries[1413] = "Attendi fino a quando {0} non ha finito di calcolare le dimensioni della cartella prima di continuare.";
		entries[1424] = "There was an error getting the file from {0}.";
		entries[1425] = "Si \u00e8 verificato un errore durante il recupero del file da {0}.";
		entries[1426] = "Click Get Link to enable link to this {0}";
		entries[1427] = "Clicca su Ottieni collegamento per consentire il collegamento a questa {0}";
		entries[1430] = "Please enter your password to authorize the update.";
		entries[1431] = "Inserisci la tua password per autorizzare l'aggiornamento.";
		entries[1434] = "You do not have enough space in your {0} to link the folders you have selected.";
		entries[1435] = "Non disponi di sufficiente spazio su disco nel tuo {0} per collegare le cartelle selezionate.";
		entries[1436] = "Automatically locate your music and photos and link them to {0}.";
		entries[1437] = "Individua automaticamente musica e foto e collegali a {0}.";
		entries[1438] = "Password:";
		entries[1439] = "Password:";
		entries[1440] = "Status";
		entries[1441] = "Stato";
		entries[1442] = "{0} file left to download";
		entries[1443] = new String[] { "{0} file ancora da scaricare", "{0} file ancora da scaricare" };
		entries[1446] = "Add music from your {0} to iTunes";
		entries[1447] = "Aggiungi musica dal tuo {0} su iTunes";
		entries[1448] = "Next >";
		entries[1449] = "Successivo >";
		entries[1456] = "Rename";
		entries[1457] = "Rinomina";
		entries[1460] = "Change storage drive";
		entries[1461] = "Cambia unit\u00E0 di archiviazione";
		entries[1462] = "Upgrade {0}";
		entries[1463] = "Effettua l'upgrade di {0}";
		entries[1468] = "{0} - Share...";
		entries[1469] = "{0} - Condividi...";
		entries[1470] = "Notification";
		entries[1471] = "Notifica";
		entries[1474] = "A new version of {0} is available";
		entries[1475] = "\u00C8 disponibile una nuova versione di {0}";
		entries[1486] = "Share";
		entries[1487] = "Condivisione";
		entries[1488] = "Download";
		entries[1489] = "Download";
		entries[1492] = "This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
		entries[1493] = "Questo computer \u00E8 stato deautorizzato da remoto; accedi nuovamente a ZumoDrive se ci\u00F2 \u00E8 avvenuto erroneamente";
		entries[1496] = "You may not use any of the following characters: ";
		entries[1497] = "Non \u00E8 possibile utilizzare i seguenti caratteri:";
		entries[1498] = "No Other folders found.";
		entries[1499] = "Nessuna cartella Altro trovata.";
		entries[1500] = "Receiving";
		entries[1501] = "In ricezione";
		entries[1502] = "Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
		entries[1503] = "Assicurati che l'opzione di copia file sia deselezionata nelle preferenze avanzate di iTunes o il seguente processo potrebbe richiedere una durata davvero lunga. Proseguire con il processo di importazione?";
		entries[1510] = "Embed";
		entries[1511] = "Incorpora";
		entries[1514] = "Computer deauthorized";
		entries[1515] = "Computer deautorizzato";
		entries[1516] = "{0}/sec";
		entries[1517] = "{0}/sec";
		entries[1526] = "Signing in...";
		entries[1527] = "Accesso in corso...";
		entries[1532] = "Change Computer Name Failed";
		entries[1533] = "Modifica al nome del computer non riuscita";
		entries[1534] = "Save your copy and replace {0}'s file. ";
		entries[1535] = "Salva la tua copia e sostituisci il file di {0}.";
		entries[1538] = "Drive Letter";
		entries[1539] = "Lettera di unit\u00E0";
		entries[1552] = "Authentication (if required)";
		entries[1553] = "Autenticazione (se necessaria)";
		entries[1556] = "All changes you replace will be kept in a previous version of this file.";
		entries[1557] = "Tutte le modifiche apportate saranno mantenute in una versione precedente di questo file.";
		entries[1566] = "{0} Tray Icon";
		entries[1567] = "Icona della barra applicazioni {0}";
		entries[1570] = "Enjoy streaming your music from {0}.";
		entries[1571] = "Divertiti a riprodurre la tua musica in streaming da {0}.";
		entries[1578] = "Linked folder does not exist";
		entries[1579] = "La cartella collegata non esiste";
		entries[1580] = "{0} second";
		entries[1581] = new String[] { "{0} secondo", "{0} secondi" };
		entries[1582] = "Have your content everywhere";
		entries[1583] = "Porta ovunque con te i tuoi contenuti";
		entries[1584] = "{0} - Share - {1}";
		entries[1585] = "{0} - Condividi - {1}";
		entries[1588] = "You currently will need {0} (you have {1} available)";
		entries[1589] = "Attualmente si avr\u00E0 bisogno di {0} ({1} che hai a disposizione)";
		entries[1590] = "Opening {0}";
		entries[1591] = "Apertura {0} in corso";
		entries[1594] = "Get Link";
		entries[1595] = "Ottieni collegamento";
		entries[1600] = "{0} minute";
		entries[1601] = new String[] { "{0} minuto", "{0} minuti" };
		entries[1602] = "{0} folders have been unlinked from {1}";
		entries[1603] = "Il collegamento di {0} cartelle a {1} \u00E8 stato rimosso";
		entries[1604] = "Error accessing local storage drive";
		entries[1605] = "Si \u00E8 verificato un errore di accesso all'unit\u00E0 di archiviazione locale";
		entries[1606] = "Faster";
		entries[1607] = "Pi\u00F9 veloce";
		entries[1608] = "Try Again";
		entries[1609] = "Riprova";
		entries[1614] = "{0} Notification";
		entries[1615] = "Notifica di {0}";
		entries[1618] = "Uploading";
		entries[1619] = "In upload";
		entries[1620] = "{0} will be shared the next time you connect to the internet";
		entries[1621] = "{0} sar\u00e0 condiviso al tuo prossimo collegamento ad Internet";
		entries[1624] = "Please wait while we retrieve your file structure, this may take a few minutes.";
		entries[1625] = "Attendi fino al ripristino della struttura del file; questo processo potrebbe richiedere alcuni minuti.";
		entries[1626] = "Discard any changes you have made.";
		entries[1627] = "Annulla le modifiche effettuate.";
		entries[1630] = "{0} was revealed.";
		entries[1631] = "{0} \u00E8 stato rilevato.";
		entries[1642] = "View and download";
		entries[1643] = "Visualizza e scarica";
		entries[1646] = "{0} cannot be linked to {1}.  It may exist on a network drive.";
		entries[1647] = "{0} non pu\u00F2 essere collegata a {1}. \u00C8 necessario che si trovi su un'unit\u00E0 di rete.";
		entries[1648] = "Previous";
		entries[1649] = "Precedente";
		entries[1650] = "An error occurred while trying to apply the wizard settings: ";
		entries[1651] = "Si \u00E8 verificato un errore nel tentativo di applicare le impostazioni dell'installazione guidata";
		entries[1652] = "Please wait..";
		entries[1653] = "Si prega di attendere...";
		entries[1658] = "{0} is too large";
		entries[1659] = "{0} \u00E8 troppo grande";
		entries[1660] = "Please click here to install the update.";
		entries[1661] = "Clicca qui per installare l'aggiornamento.";
		entries[1662] = "Select folders you would like to link with {0}";
		entries[1663] = "Seleziona le cartelle che desideri collegare a {0}";
		entries[1674] = "Files will be shared";
		entries[1675] = "I file saranno condivisi";
		entries[1676] = "Other:";
		entries[1677] = "Altro:";
		entries[1682] = "Abort";
		entries[1683] = "Interrompi";
		entries[1686] = "Disabling this {0} will permanently prevent access to the {1}. ";
		entries[1687] = "La disattivazione di questo {0} impedir\u00E0 in modo permanente l'accesso al {1}.";
		entries[1688] = "Error selecting folder";
		entries[1689] = "Si \u00E8 verificato un errore nella selezione della cartella";
		entries[1700] = "Storage updated on {0}";
		entries[1701] = "Archivio aggiornato il {0}";
		entries[1702] = "{0} has been renamed to {1}";
		entries[1703] = "{0} \u00E8 stato rinominato {1}";
		entries[1706] = "{0} has been unlinked.";
		// Plural array whose two forms have different structure: the plural form names the folders
		// in words, while the singular form uses only {0}.
		entries[1707] = new String[] { "Il collegamento a {0} \u00E8 stato rimosso.", "Il collegamento alle cartelle {0} \u00E8 stato rimosso." };
		entries[1708] = "{0} of {1} songs imported...";
		entries[1709] = "{0} di {1} brani importati...";
		entries[1712] = "You do not have permission to save {0} in {1}";
		entries[1713] = "Non disponi delle autorizzazioni necessarie per salvare {0} in {1}";
		entries[1720] = "Disable Embed Access";
		entries[1721] = "Disabilita accesso incorporato";
		entries[1722] = "What would you like to do?";
		entries[1723] = "Cosa desideri fare?";
		entries[1726] = "Could not aggregate {0} library.";
		entries[1727] = "Impossibile unire la libreria {0}.";
		entries[1728] = "Access from browser";
		entries[1729] = "Accedi dal browser";
		entries[1734] = "We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
		entries[1735] = "Stiamo apportando alcune modifiche per rendere {0} pi\u00F9 veloce. Nel frattempo, divertiti con il nostro {0} Trivia!";
		entries[1736] = "Click Get Embed Code to enable embedding of this {0}";
		entries[1737] = "Clicca su Ottieni codice incorporato per consentire l'integrazione di questa {0}";
		entries[1738] = "Please move {0} to {1} directly from the linked folder. Click here to go there.";
		entries[1739] = "Sposta {0} su {1} direttamente dalla cartella collegata. Clicca qui per accedervi.";
		entries[1740] = "folder";
		entries[1741] = "cartella";
		entries[1742] = "Streaming {0}";
		entries[1743] = "{0} in streaming";
		entries[1744] = "Cannot connect to server.";
		entries[1745] = "Impossibile connettersi al server.";
		entries[1748] = "Username:";
		entries[1749] = "Nome utente:";
		entries[1752] = "Network";
		entries[1753] = "Rete";
		entries[1754] = "Link folder to {0}";
		entries[1755] = "Collega cartella a {0}";
		entries[1756] = "{0} - More";
		entries[1757] = "{0} - Altro";
		entries[1762] = "Save your copy of the file with a new name: {0}";
		entries[1763] = "Salva la copia del file con un nuovo nome: {0}";
		entries[1766] = "{0} free of {1}";
		entries[1767] = "{0} liberi su {1}";
		entries[1772] = "{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
		entries[1773] = "{0} \u00E8 un'unit\u00E0 speciale sul tuo computer connessa ad Internet. Puoi utilizzare {0} come un'unit\u00E0 normale. I file salvati su {0} sono archiviati in modo sicuro all'interno della rete a nuvola.";
		entries[1774] = "iTunes Import Wizard";
		entries[1775] = "Importazione guidata di iTunes";
		entries[1776] = "{0} is now linked to {1}";
		entries[1777] = "{0} \u00E8 ora collegata a {1}";
		entries[1784] = "Setup finished";
		entries[1785] = "Installazione completata";
		entries[1788] = "Error accessing your local storage drive: {0} is no longer available.\n\n";
		entries[1789] = "Si \u00E8 verificato un errore durante l'accesso all'unit\u00E0 di archiviazione locale: {0} non \u00E8 pi\u00F9 disponibile.\n\n";
		entries[1790] = "Download: ";
		entries[1791] = "Download: ";
		entries[1792] = "Overwrite";
		entries[1793] = "Sovrascrivi";
		entries[1794] = "song";
		entries[1795] = new String[] { "brano", "brani" };
		entries[1804] = "You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
		entries[1805] = "Otterrai un collegamento al termine del caricamento di {0}. Nel frattempo prova l'opzione \"{0} condivisi\"";
		entries[1806] = "Transfer Summary";
		entries[1807] = "Riepilogo del trasferimento";
		entries[1812] = "Streaming pop-ups";
		entries[1813] = "Pop-up in streaming";
		entries[1818] = "< Previous";
		entries[1819] = "< Precedente";
		entries[1820] = "Access your music and photos anywhere";
		entries[1821] = "Accedi ovunque alla tua musica e alle tue foto";
		entries[1822] = "{0} day";
		entries[1823] = new String[] { "{0} giorno", "{0} giorni" };
		entries[1830] = "Copy to clipboard";
		entries[1831] = "Copia negli appunti";
		entries[1832] = "An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
		entries[1833] = "Si \u00E8 verificato un errore nello spostamento della cache. Libera spazio su {0} e riavvia {1} per completare lo spostamento.";
		entries[1840] = "link";
		entries[1841] = "collegamento";
		entries[1844] = "User";
		entries[1845] = "Utente";
		entries[1848] = "{0} is already linked to {1}.";
		entries[1849] = "{0} \u00E8 gi\u00E0 collegata a {1}.";
		entries[1856] = "New files available on {0}";
		entries[1857] = "Nuovi file disponibili su {0}";
		entries[1858] = "Conflict with copy from your other computer";
		entries[1859] = "Conflitto con la copia dall'altro computer";
		entries[1862] = "We are now detecting your iTunes settings";
		entries[1863] = "Il sistema sta ora rilevando le tue impostazioni iTunes";
		entries[1870] = "By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
		entries[1871] = "Scegliendo di scaricare una copia locale, consenti a {0} di procedere al download temporaneo del file per il suo utilizzo offline. Desideri continuare?";
		entries[1874] = "Could not save file";
		entries[1875] = "Impossibile salvare il file";
		entries[1876] = "We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
		entries[1877] = "\u00C8 possibile aggiungere automaticamente la tua musica da {0} su iTunes. Tutta la tua musica sar\u00E0 riprodotta in streaming durante l'esecuzione da iTunes.";
		entries[1878] = "{0} Excluded Folders";
		entries[1879] = "{0} cartelle escluse";
		entries[1880] = "{0} Web Access";
		entries[1881] = "Accesso al sito web {0}";
		entries[1882] = "{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.";
		entries[1883] = "{0} verr\u00E0 chiuso durante il suo aggiornamento e sar\u00E0 riavviato automaticamente al termine dell'installazione.\n\nClicca su OK per installare l'aggiornamento ora.";
		entries[1894] = "The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}";
		entries[1895] = "Il nome del computer immesso non \u00E8 valido.\n\nIl campo nome non pu\u00F2 essere vuoto e non deve contenere i seguenti caratteri: {0}";
		entries[1896] = "Successfully shared {0} with {1} recipients";
		entries[1897] = "Condivisione di {0} con {1} destinatari avvenuta con successo";
		entries[1898] = "Shares will be removed";
		entries[1899] = "Gli elementi condivisi saranno rimossi";
		entries[1900] = "Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
		entries[1901] = "Scegli la quantit\u00E0 di spazio sul tuo disco rigido che desideri attribuire per la cache di {0}. Una maggiore quantit\u00E0 di spazio consentita garantir\u00E0 una pi\u00F9 alta velocit\u00E0 di accesso ai file pi\u00F9 comunemente utilizzati.";
		entries[1902] = "We could not connect to our server. If you are connecting through a proxy server please specify the settings";
		entries[1903] = "Impossibile connettersi al server. Se stai tentando di connetterti mediante un server proxy, specifica le impostazioni";
		entries[1906] = "You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
		entries[1907] = "\u00C8 possibile cliccare con il tasto destro del mouse sull'icona del menu di stato per avviare {0}, modificare le impostazioni oppure controllare lo stato di trasferimento dei tuoi file.";
		entries[1910] = "Unlink {0} folders";
		entries[1911] = "Rimuovi collegamento a {0} cartelle";
		entries[1912] = "You have new songs and playlists ready to be imported into iTunes.";
		entries[1913] = "Sono presenti nuovi brani e nuove playlist pronte per essere importate su iTunes.";
		entries[1918] = "Manual (0 is unthrottled)";
		entries[1919] = "Manuale (0 per illimitato)";
		entries[1920] = "Close";
		entries[1921] = "Chiudi";
		entries[1922] = "Music:";
		entries[1923] = "Musica:";
		entries[1926] = "Error";
		entries[1927] = "Errore";
		entries[1928] = "Link to this {0}:";
		entries[1929] = "Collegamento a {0}:";
		entries[1934] = "Other";
		entries[1935] = "Altro";
		entries[1938] = "The users you specified will have their shares removed from {0} the next time you connect to the internet";
		entries[1939] = "Le condivisioni degli utenti specificati saranno rimosse da {0} alla prossima connessione ad Internet";
		entries[1940] = "Privilege:";
		entries[1941] = "Privilegio:";
		entries[1944] = "Successfully shared {0} with {1}";
		entries[1945] = "Condivisione di {0} con {1} avvenuta con successo";
		entries[1948] = "Sign in";
		entries[1949] = "Accedi";
		entries[1952] = "Are you sure you want to stop sharing {0} with {1}?";
		entries[1953] = "Sei sicuro di volere interrompere la condivisione di {0} con {1}?";
		entries[1954] = "{0} is now available.";
		entries[1955] = "{0} \u00E8 ora disponibile.";
		entries[1956] = "Console page was opened to settings page.";
		entries[1957] = "La pagina del pannello di controllo \u00E8 stata aperta nella pagina delle impostazioni.";
		entries[1962] = "Estimated Completion: Done";
		entries[1963] = "Tempo di completamento stimato: fatto";
		entries[1970] = "{0} is a subfolder of {1}, which is already linked to {2}.";
		entries[1971] = "{0} \u00E8 una sottocartella di {1}, gi\u00E0 collegata a {2}.";
		entries[1972] = "Calculating number of songs...";
		entries[1973] = "Calcolo numero dei brani in corso...";
		entries[1984] = "Loading folder structure";
		entries[1985] = "Caricamento struttura della cartella";
		entries[1986] = "No linked folders yet. Link a folder to access it on your other computers";
		entries[1987] = "Non \u00E8 stata ancora collegata alcuna cartella. Collega una cartella cui accedere dagli altri tuoi computer";
		entries[1990] = "Conflict with {0}'s copy";
		entries[1991] = "Conflitto con la copia di {0}";
		entries[1994] = "Import complete!";
		entries[1995] = "Importazione completata!";
		entries[2000] = "Automatically detect settings";
		entries[2001] = "Rileva impostazioni automaticamente";
		entries[2006] = "Name your computer.  You may not use any of the following characters: {0}";
		entries[2007] = "Rinomina il computer. Non \u00E8 possibile utilizzare i seguenti caratteri: {0}";
		entries[2008] = "Are you behind a proxy?";
		entries[2009] = "Ti trovi dietro un proxy?";
		entries[2010] = "Email: ";
		entries[2011] = "E-mail: ";
		entries[2014] = "Storage Usage";
		entries[2015] = "Utilizzo dell'archivio";
		entries[2020] = "Documents:";
		entries[2021] = "Documenti:";
		entries[2026] = "Preparing your files";
		entries[2027] = "Preparazione dei file in corso";
		entries[2030] = "Would you like to continue showing these pop-ups when you stream files in the future?\n\nTo change your preference in the future, please right click the {0} tray icon and go to Settings...";
		entries[2031] = "Desideri continuare a visualizzare questi pop-up in futuro durante lo streaming dei file?\n\nPer modificare le tue preferenze in futuro, fai clic con il tasto destro sull'icona della barra applicazioni di {0} e vai su Impostazioni...";
		entries[2040] = "Cannot complete move.  Symlinks cannot be moved.";
		entries[2041] = "Impossibile completare il trasferimento. I symlink non possono essere spostati.";
		entries[2048] = "Change local storage drive permanently";
		entries[2049] = "Modifica definitivamente l'unit\u00E0 di archiviazione locale";
		entries[2052] = "{0}'s";
		entries[2053] = "Di {0}";
		entries[2054] = "{0} was opened.";
		entries[2055] = "{0} \u00E8 stato aperto.";
		entries[2068] = "photo";
		entries[2069] = new String[] { "foto", "foto" };
		entries[2074] = "Scanning for media folders...";
		entries[2075] = "Ricerca cartelle multimedia in corso...";
		entries[2084] = "The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
		entries[2085] = "L'utente che ha deciso di condividere con te questo {0} ha deciso di non concedere la tua condivisione con altri. Contatta l'utente per ottenere l'autorizzazione.";
		entries[2086] = "Click here to install the update";
		entries[2087] = "Clicca qui per installare l'aggiornamento";
		entries[2092] = "Welcome to {0}";
		entries[2093] = "Benvenuto su {0}";
		entries[2094] = "Complete the following quick steps carefully";
		entries[2095] = "Completa attentamente le fasi che seguono";
		entries[2096] = "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
		entries[2097] = "Spazio disponibile insufficiente sul tuo account {0}, alcuni file non saranno pertanto caricati. Clicca qui per procedere all'upgrade del tuo archivio.";
		entries[2104] = "Cannot complete copy.  Cannot copy symlinks.";
		entries[2105] = "Impossibile completare la copia. Impossibile copiare i symlink.";
		entries[2112] = "{0} year";
		entries[2113] = new String[] { "{0} anno", "{0} anni" };
		
		// The array is filled through the local variable and published to the final field in one
		// assignment. Java class initialization finishes this block before any static use of table
		// by another thread, so lookup never sees a partly filled array.
		table = entries;
	}
	
	/**
	 * Returns the English plural msgids of the 17 array-valued entries, in the same ascending slot
	 * order as those entries, from "{0} new folders linked. " for slot 48 to "{0} years" for slot
	 * 2112. Each call builds a new array, so a caller changing the result does not affect later
	 * calls. These strings are not keys in table; looking one up returns null.
	 */
	public static final String[] get_msgid_plural_table() {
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
			"{0} years"
		};
	}
	
	// open addressing with double hashing over key/value pairs
	public Object lookup(String key) {
	    // A null key fails here with a NullPointerException from hashCode. String hash codes can
	    // be negative, which the masks below handle.
	    int hash = key.hashCode();
	    // Masking with 0x7FFFFFFF clears the sign bit to give a non-negative value. Unlike
	    // Math.abs, this also works for Integer.MIN_VALUE. In Java, % binds tighter than <<, so
	    // this is (h % 1061) << 1: a pair number from 0 to 1060 doubled into an even key slot from
	    // 0 to 2120.
	    int index = (hash & 0x7FFFFFFF) % 1061 << 1;
	    // The home slot is read first; if it is null, the key is absent and no probing is needed.
	    Object obj = table[index];
	    if (obj != null) {
	        // check for first cell
	        if (key.equals(obj)) {
	            // The value slot index + 1 is always in range, because index is even and at most
	            // 2120.
	            return table[index + 1];
	        } // check successive cells
	        else {
	            // guaranteed an empty slot
	            int incr = ((hash & 0x7FFFFFFF) % 1059 + 1) << 1;
	            // This loop has no counter. It only ends when it finds the key or reaches a null
	            // key slot, so the table must keep at least one empty pair.
	            while (true) {
	                // The index stays even after each step, so it always addresses a key slot,
	                // never a value slot.
	                index += incr;
	                // One subtraction is enough: the index is at most 2120 and the step at most
	                // 2120, so the sum is below 4242 and lands back in 0..2118 after wrapping.
	                if (index >= 2122)
	                    index -= 2122;

	                // The slots probed after the home slot are the same ones that were skipped
	                // when the table was filled, so the chain for a key can pass through other
	                // keys' entries.
	                obj = table[index];
	                if (obj != null) {
	                    // A non-matching key is a collision with another entry, so the loop
	                    // continues to the next probe position instead of returning.
	                    if (key.equals(obj))
	                        return table[index + 1];
	                } // an element which is not in the table
	                else {
	                    // A null key slot ends the chain: had the key been stored, it would have
	                    // taken this slot or an earlier one in the sequence, so it is absent.
	                    return null;
	                }
	            }
	        }
	    } // an element which is not in the table
	    else {
	        // Returning null rather than throwing lets ResourceBundle try the parent bundle and
	        // raise MissingResourceException itself if no bundle has the key.
	        return null;
	    }
	}

	/**
	 * Called by ResourceBundle.getObject and getString. It returns the translation or null, and a
	 * null result makes the caller search the parent bundle. For plural entries only the singular
	 * form is exposed, so getString("hour") yields "ora". Callers needing the plural form must
	 * call lookup and index the array with pluralEval.
	 */
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object res = lookup(key);
		// The first element is always the singular form. Without this reduction, getString would
		// throw ClassCastException for array-valued keys, because it casts the result to String.
		if (res instanceof String[]) return ((String[]) res)[0];
		return res;
		}

	/**
	 * Lists the keys of this table only, in slot order rather than any sorted or insertion order,
	 * and includes the empty key in slot 0. A new independent cursor is created on each call.
	 */
	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
	            // The cursor advances by two, so it only ever rests on key slots and never reports
	            // a translation as a key.
	            private int idx = 0;
	            {
	                // The instance initializer moves the cursor to the first non-null key, so
	                // hasMoreElements is accurate before nextElement is first called. With slot 0
	                // filled, it stays at 0 here.
	                while (idx < 2122 && table[idx] == null) {
	                    idx += 2;
	                }
	            }
	            // True while the cursor is at an occupied key slot; the advance loops below always
	            // leave it either on such a slot or at 2122.
	            public boolean hasMoreElements() {
	                return (idx < 2122);
	            }

	            // The caller must check hasMoreElements first: once the cursor reaches 2122, the
	            // read below indexes past the array end.
	            public Object nextElement() {
	                Object key = table[idx];
	                // The key is captured before advancing. The do-while then steps at least once
	                // and skips any run of empty pairs, for example from slot 9 past the empty
	                // pairs at 10 through 17 to slot 18.
	                do {
	                    idx += 2;
	                } while (idx < 2122 && table[idx] == null);
	                return key;
	            }
	        };
	}

	/**
	 * Maps a count to an index into a plural array: 1 gives 0, the singular form, and any other
	 * value, including 0 and negative counts, gives 1. For example, n = 5 selects "{0} ore" from
	 * the "{0} hour" entry. This matches the n != 1 rule in the catalog metadata at slot 1.
	 */
	public static long pluralEval(long n) { return (n != 1) ? 1 : 0; }
		
	/**
	 * Exposes the protected parent field inherited from ResourceBundle, which the standard bundle
	 * loader sets when it chains locale bundles. It is null when no parent was set.
	 */
	public ResourceBundle getParent() {
		return parent;
	}
}
