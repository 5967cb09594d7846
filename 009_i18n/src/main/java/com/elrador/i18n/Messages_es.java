/*
 * Supplies Spanish translations to Java's resource-bundle lookup. English message keys and their
 * Spanish texts live together in one hash table that is filled once, when the class loads. A
 * lookup hashes the key and probes the table until it finds the slot holding that exact key. It
 * then returns the value stored beside it, which is either one string or a two-element array of
 * singular and plural forms. The standard bundle accessor hands out only the singular form, while
 * the public raw lookup returns both forms so a caller can pick one with the plural-index function
 * and fill placeholders such as {0} itself. Key enumeration walks the same table, and a companion
 * array lists the English plural forms in the order their entries sit in the table.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extending ResourceBundle lets ResourceBundle.getObject and getString reach these translations
 * through handleGetObject. When that returns null, the bundle machinery tries the parent bundle,
 * and if no bundle in the chain has the key it throws MissingResourceException. Every instance
 * reads the same static table, so an instance holds no state of its own beyond the inherited
 * parent link.
 */
public class Messages_es extends ResourceBundle {
	/**
	 * Holds 1061 key/value slots in 2122 cells. Each even index holds an English key or null, and
	 * the odd index right after it holds that key's translation. It is written only by the static
	 * initializer and read only by lookup and the key enumerator. A null key cell marks an empty
	 * slot, and reaching one ends a probe.
	 */
	private static final Object[] table;
	static {
		// Entries are written at fixed indices rather than appended, because each key must sit in
		// the slot that lookup's probe sequence reaches for that key's hash. Adding or moving an
		// entry by hand therefore means following that probe sequence and using the first empty
		// slot on it. A key stored anywhere else is never found, since lookup stops at the first
		// null key cell on its path.
		Object[] t = new Object[2122];
		// The entry under the empty key carries the catalogue header. Its Plural-Forms line
		// declares two forms chosen by n != 1, the same rule pluralEval applies, so each plural
		// array below holds two strings, read at index 0 or 1.
		t[0] = "";
		t[1] = "Project-Id-Version: ZumoDrive Client 0.981 Latin American Spanish\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2009-11-27 17:52-0800\nPO-Revision-Date: 2009-12-02 10:54-0800\nLast-Translator: Pat Doe <translator@mail.example>\nLanguage-Team: LA Spanish <team@mail.example>\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);\n";
		// Keys may contain markup such as <A>...</A>. Lookup compares the whole key string with
		// equals, so tags, spacing and punctuation are part of the key and must match the caller's
		// text character for character. The translation keeps the tags around its clickable words.
		t[2] = "<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
		t[3] = "<A>Importar de nuevo</A> toda tu biblioteca de música a iTunes. Esto puede tomar un tiempo.";
		t[4] = "Discard";
		t[5] = "Descartar";
		t[6] = "iPhoto";
		t[7] = "iPhoto";
		t[8] = "Select your iTunes Preferences";
		t[9] = "Selecciona tus preferencias de iTunes";
		// {0}, {1} and {2} are positional arguments in java.text.MessageFormat style. A
		// translation may reorder them, but it has to use the same argument numbers the caller
		// supplies. When formatted with MessageFormat, an argument number that has no value is
		// printed as the literal placeholder.
		t[18] = "{0} contains characters that are not supported in {1}: {2}";
		t[19] = "El archivo {0} contiene caracteres que no son compatibles con {1}: {2}";
		t[20] = "Scan for Content";
		t[21] = "Buscar contenido";
		t[30] = "{0} has changed this file before we could save it back.";
		t[31] = "{0} ha cambiado este archivo antes de que pudiésemos guardarlo.";
		t[34] = "Click here if you are behind a corporate firewall";
		t[35] = "Haz click aquí si estás detrás de un firewall empresarial";
		t[38] = "{0} of {1} songs added to playlist: {2}";
		t[39] = "{0} de {1} canciones añadidas a lista de reproducción: {2}";
		// Parentheses and the full stop inside the key belong to the match, so a caller passing
		// the sentence without them gets null here and falls through to the parent bundle.
		t[40] = "(After applying the settings you will need to restart {0} to change the drive letter.)";
		t[41] = "(Después de aplicar estas opciones, necesitas reiniciar {0} para cambiar la letra de la unidad.)";
		t[42] = "iTunes";
		t[43] = "iTunes";
		t[46] = "Pause";
		t[47] = "Pausar";
		// This key ends in a space, which callers must pass as well; the Spanish forms drop it.
		// The value is a plural entry: handleGetObject returns only its first element, while
		// lookup returns the whole array. For n = 1, pluralEval gives 0 and the first form; for n
		// = 5 it gives 1 and the second.
		t[48] = "{0} linked. ";
		t[49] = new String[] { "{0} conectada.", "{0} carpetas nuevas conectadas." };
		t[50] = "Remove User";
		t[51] = "Eliminar usuario";
		t[52] = "Choose the policy you would like for caching different file types.";
		t[53] = "Selecciona la política que quieres para la caché de distintos tipos de archivo.";
		t[56] = "{0} have been updated";
		t[57] = "{0} ha sido actualizado";
		t[58] = "Add music & photos to {0}";
		t[59] = "Añadir música y fotos a {0}";
		t[74] = "Detecting iTunes Settings";
		t[75] = "Detectando la configuración de iTunes";
		t[76] = "Transfer Status";
		t[77] = "Estado de la transferencia";
		t[82] = "Add my {0} library to {1}";
		t[83] = "Añadir mi biblioteca de {0} a {1}";
		t[84] = "Large files cannot be read from the server";
		t[85] = "Los archivos grandes no pueden leerse desde el servidor";
		t[86] = "Bring your files everywhere";
		t[87] = "Lleva tus archivos a todas partes";
		t[90] = "Account Successfully Updated";
		t[91] = "Cuenta actualizada con éxito";
		t[92] = "Embed code:";
		t[93] = "Código para insertar:";
		t[94] = "embed code";
		t[95] = "código para insertar";
		t[98] = "Cannot Connect to {0}";
		t[99] = "No se puede conectar a {0}";
		t[110] = "Desktop";
		t[111] = "Escritorio";
		t[114] = "Photo Gallery";
		t[115] = "Galería de fotos";
		t[116] = "{0} is a symlink and cannot be linked to {1}.";
		t[117] = "{0} es un enlace simbólico y no puede ser conectado a {1}.";
		t[120] = "Drive letter:";
		t[121] = "Letra de la unidad:";
		t[122] = "{0} has been deleted.";
		t[123] = "{0} ha sido eliminado.";
		t[124] = "Successfully added music into iTunes!";
		t[125] = "¡Música añadida con éxito a iTunes!";
		// Unit abbreviations read the same in both languages, yet they are still stored so the
		// lookup succeeds in this bundle instead of falling back to the parent.
		t[132] = "B";
		t[133] = "B";
		t[134] = "Opening iTunes...";
		t[135] = "Abriendo iTunes...";
		t[138] = "This may take up to a minute.";
		t[139] = "Esto puede tardar un minuto.";
		t[140] = "Upload";
		t[141] = "Subir";
		t[142] = "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
		t[143] = "La autenticación ha fallado. Por favor, comprueba tu email y contraseña e inténtalo de nuevo. Si sigues teniendo problemas, contacta al servicio de asistencia: {0}.";
		t[144] = "Computer Name";
		t[145] = "Nombre del ordenador";
		t[148] = "Select folders to link to {0}";
		t[149] = "Seleccionar carpetas para conectar a {0}";
		t[174] = "Started to install update.";
		t[175] = "Se ha empezado a instalar la actualización.";
		t[176] = "Transfer Speed";
		t[177] = "Velocidad de transferencia";
		t[178] = "Conflict with copy from {0}";
		t[179] = "Conflicto con una copia de {0}";
		t[180] = "You have changed this file on another computer before we could save it back.";
		t[181] = "Cambiaste este archivo en otro ordenador antes de que pudiésemos guardarlo.";
		t[186] = "Disable {0}";
		t[187] = "Deshabilitar {0}";
		t[190] = "Cannot complete move.  Please close all programs.";
		t[191] = "No se puede mover. Por favor, cierra todos los programas.";
		t[198] = "Save your copy and replace the other file. ";
		t[199] = "Guardar tu copia y reemplazar el otro archivo.";
		t[212] = "{0} folders are now linked to {1}";
		t[213] = "{0} carpetas están ahora conectadas a {1}";
		t[214] = "However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
		t[215] = "Sin embargo, no pudimos actualizar la información de almacenamiento para este ordenador. Lo intentaremos de nuevo más tarde.";
		t[220] = "Folders linked with {0} are accessible from all your other devices.";
		t[221] = "Las carpetas conectadas a {0} pueden accederse desde todos tus otros dispositivos.";
		t[222] = "Apply";
		t[223] = "Aplicar";
		t[234] = "Disable Link";
		t[235] = "Deshabilitar enlace";
		t[240] = "Your {0} contains music from your other computer(s).";
		t[241] = "Tu {0} contiene música de otro ordenador/es.";
		t[246] = "example: David Work Laptop.";
		t[247] = "ejemplo: Ordenador Trabajo David.";
		t[248] = "We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
		t[249] = "No pudimos conectar todas tus carpetas de {0}. Haz <A>click aquí</A> para saber la razón y encontrar una solución.";
		t[250] = "Add other folder";
		t[251] = "Añadir otra carpeta...";
		// Both key and translation keep a trailing space, so text appended after the formatted
		// result, such as a duration, stays separated from it.
		t[252] = "{0} - Offline for ";
		t[253] = "{0} - Offline durante ";
		t[254] = "Import new songs";
		t[255] = "Importar canciones nuevas";
		t[256] = "Idle";
		t[257] = "Inactivo";
		// The backslash-quote escapes put literal double-quote characters into the key and into
		// the value. A caller must pass the quotes in the same places for the key to match.
		t[260] = "You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
		t[261] = "Tu ordernador se está quedando sin espacio libre. Libera espacio desactivando el modo \"Siempre Cache\" en {0}.";
		t[262] = "Don't worry, you can upgrade your account";
		t[263] = "No te preocupes, puedes mejorar la versión de tu cuenta.";
		t[264] = "Action";
		t[265] = "Acción";
		t[266] = "{0} files have been updated in the last {1}";
		t[267] = "{0} archivos han sido actualizados en los últimos {1}";
		t[272] = "KB/s";
		t[273] = "KB/s";
		t[282] = "Local Storage Size";
		t[283] = "Tamaño de almacenamiento local";
		t[284] = "Your playlists have been refreshed and uploaded.";
		t[285] = "Tus listas de reproducción han sido actualizadas y subidas";
		t[286] = "Cannot create file";
		t[287] = "No se puede crear el archivo";
		// A bare noun with a plural entry. Its English plural form is the second element of
		// get_msgid_plural_table, following the table order of the plural entries.
		t[288] = "playlist";
		t[289] = new String[] { "lista de reproducción", "listas de reproducción" };
		t[290] = "GB";
		t[291] = "GB";
		t[292] = "No Photo folders found.";
		t[293] = "No se encontraron carpetas de fotos.";
		// The amount here is plain text, not a placeholder, so formatting never substitutes into
		// it; only the {0} argument varies.
		t[298] = "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
		t[299] = "{0} te permite acceder fácilmente a todo tu contenido en este netbook proporcionándote 100 GB de almacenamiento y respaldo en línea seguros.";
		t[304] = "Only files that are smaller than {0} can be preserved on {1}.";
		t[305] = "Sólo archivos de menos de {0} pueden guardarse en {1}.";
		t[308] = "Message sent";
		t[309] = "Mensaje enviado";
		t[310] = "less than 1 minute";
		t[311] = "menos de 1 minuto";
		t[312] = "Message:";
		t[313] = "Mensaje:";
		t[314] = "Choose which hard drive you would like {0} to use for caching.";
		t[315] = "Selecciona qué disco duro quieres que {0} use como caché.";
		t[318] = "Edit";
		t[319] = "Editar";
		t[322] = "Cannot move file";
		t[323] = "No se puede mover el archivo";
		t[326] = "Upgrade";
		t[327] = "Mejorar";
		t[336] = "Add User";
		t[337] = "Añadir usuario";
		t[338] = "Select the drive letter you would like {0} to use.";
		t[339] = "Selecciona qué letra de unidad quieres que {0} use.";
		t[340] = "Linked folder {0} does not exist. Please make sure it is accesible.";
		t[341] = "La carpeta conectada {0} no existe. Asegúrate de que sea accesible.";
		t[346] = "Adding a user to the shared {0}";
		t[347] = "Añadir usuario a {0} compartido";
		t[348] = "Share {0}";
		t[349] = "Compartir {0}";
		t[350] = "Setup error";
		t[351] = "Error de configuración";
		t[354] = "Done";
		t[355] = "Finalizado";
		t[360] = "Save the copy from this computer and replace the copy from {0}. ";
		t[361] = "Guardar la copia de este ordenador y reemplazar la copia de {0}";
		t[362] = "free";
		t[363] = "disponibles";
		t[388] = "Progress";
		t[389] = "Progreso";
		t[392] = "{0} has been updated.";
		t[393] = "{0} ha sido actualizado.";
		t[408] = "Resume";
		t[409] = "Continuar";
		t[410] = "General";
		t[411] = "General";
		t[412] = "I am streaming a file";
		t[413] = "Estoy reproduciendo un archivo en streaming ";
		t[420] = "Next";
		t[421] = "Siguiente";
		// "hour" and "{0} hour" further down are separate keys with separate plural arrays. One
		// carries a number placeholder and the other does not, so a caller must pick the key that
		// matches the text it formats.
		t[424] = "hour";
		t[425] = new String[] { "hora", "horas" };
		t[426] = "Moving Cache Directory";
		t[427] = "Moviendo el directorio de caché";
		t[430] = "Finish";
		t[431] = "Finalizar";
		t[432] = "Could not connect to server";
		t[433] = "No se pudo conectar con el servidor";
		t[434] = "Files updated on {0}";
		t[435] = "Archivos actualizados el {0}";
		t[436] = "Music";
		t[437] = "Música";
		t[438] = "You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
		t[439] = "Puedes hacer click en el botón derecho en este icono para iniciar {0}, cambiar las opciones o ver el estado de transferencia de tus archivos.";
		t[440] = "File saving conflict";
		t[441] = "Conflicto al guardar el archivo";
		t[446] = "Modified: {0}";
		t[447] = "Modificado: {0}";
		t[458] = "* Note: only mp3 and aac(m4a,m4p) files will be added";
		t[459] = "* Nota: sólo se añadirán archivos mp3 y aac(m4a, m4p)";
		// The leading space is part of both key and value, so the formatted text can be appended
		// straight after a preceding word.
		t[460] = " ({0} free of {1})";
		t[461] = " ({0} disponibles de {1})";
		t[462] = "An error occurred refreshing your playlists.  Please try again later.";
		t[463] = "Error al actualizar tus listas de reproducción. Inténtalo de nuevo más tarde.";
		t[474] = "Server does not have versions for this file";
		t[475] = "El servidor no tiene versiones de este archivo";
		t[476] = "Use {0}({1}%)";
		t[477] = "Uso {0}({1}%)";
		t[488] = "Cannot edit file";
		t[489] = "No se puede editar el archivo";
		t[492] = "You have new songs ready to be imported into iTunes.";
		t[493] = "Tienes nuevas canciones listas para ser importadas a iTunes.";
		t[496] = "All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
		t[497] = "Se puede acceder a todos tus archivos en {0} desde todos tus ordenadores, sin importar el espacio que tengan. Ahora puedes llevar tu contenido contigo a cualquier parte.";
		t[498] = "To change transfer speed, please goto settings.";
		t[499] = "Para cambiar la velocidad de transferencia, revisa la configuración.";
		t[500] = "Link {0} folders to {1}";
		t[501] = "Conectar {0} carpetas a {1}";
		t[504] = "In Advanced tab, uncheck copy files";
		t[505] = "En la pestaña Avanzado, desactiva copia de archivos";
		t[508] = "Free {0} day trial";
		t[509] = "{0} días de prueba gratuita";
		t[526] = "Paused";
		t[527] = "Pausado";
		t[530] = "If you have disconnected this drive, please reconnect it and try again. ";
		t[531] = "Si has desconectado este disco duro, reconéctalo y vuelve a intentarlo.";
		t[536] = "This item is not on the server, cannot get link";
		t[537] = "Este elemento no está en el servidor, no se puede obtener el enlace";
		t[538] = "KB";
		t[539] = "KB";
		t[544] = "Size";
		t[545] = "Tamaño";
		t[552] = "{0} files have been updated";
		t[553] = "Los archivos de {0} han sido actualizados";
		t[556] = "Password: ";
		t[557] = "Contraseña:";
		t[560] = "A new version of {0} ({1}) is available.";
		t[561] = "Hay una nueva versión de {0} ({1} disponible.";
		t[562] = "Exit";
		t[563] = "Salir";
		t[564] = "Tutorial";
		t[565] = "Tutorial";
		t[570] = "Retry";
		t[571] = "Reintentar";
		t[576] = "Importing music to iTunes...";
		t[577] = "Importando música a iTunes...";
		t[580] = "Error preparing the file for update";
		t[581] = "Ha ocurrido un error al preparar el archivo para la actualización";
		t[582] = "({0} local changes)";
		t[583] = "({0} cambios locales)";
		t[584] = "Conflict with another copy";
		t[585] = "Conflicto con otra copia";
		t[586] = "Save the copy from this computer and replace the copy from the other computer. ";
		t[587] = "Guardar la copia de este ordenador y reemplazar la copia del otro.";
		t[588] = "Input name here";
		t[589] = "Introduce el nombre aquí";
		t[590] = "Add a folder...";
		t[591] = "Añadir una carpeta...";
		t[592] = "What is a Shared {0}?";
		t[593] = "¿Qué es un {0} compartido?";
		t[596] = "Please edit {0} directly from the linked folder. Click here to go there.";
		t[597] = "Edita {0} directamente desde la carpeta conectada. Haz click aquí para ir allá.";
		t[600] = "Start up";
		t[601] = "Inicio";
		t[602] = "Never keep local";
		t[603] = "Nunca mantener en local";
		t[608] = "album";
		t[609] = new String[] { "álbum", "álbumes" };
		t[610] = "Always cache my files";
		t[611] = "Siempre guardar mis archivos en cache";
		t[614] = "Privilege";
		t[615] = "Privilegio";
		t[620] = "Prepare iTunes to add your music";
		t[621] = "Prepara iTunes para añadir tu música";
		t[626] = "Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
		t[627] = "No hacer esto podría llevar a que iTunes importe tu música incorrectamente, lo que puede ocasionar problemas de reproducción.";
		t[628] = "Error while getting {0} to the file. Please try again later.";
		t[629] = "Error al transferir {0} al archivo. Inténtalo de nuevo más tarde.";
		t[636] = "Write failed";
		t[637] = "Ha fallado la escritura";
		t[640] = "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
		t[641] = "Casi no te queda espacio en {0} (quedan {1}). Haz click aquí para mejorar tu capacidad de almacenamiento.";
		// A plural entry whose forms both keep {0}. With n = 3, pluralEval gives 1, so the second
		// form is used and the number is then formatted into its placeholder.
		t[652] = "{0} hour";
		t[653] = new String[] { "{0} hora", "{0} horas" };
		t[656] = "{0} used | {1} free";
		t[657] = "{0} usado | {1} disponibles";
		t[662] = "Could not connect to {0} server, please make sure you are connected to the internet";
		t[663] = "No se ha pudo conectar con el servidor de {0}. Por favor, asegúrate de que estás conectado a Internet.";
		t[666] = "Automatically link your music and photos with ZumoDrive. Your content will be accessible from all your devices.";
		t[667] = "Conectar tu música y tus fotos automáticamente a {0}. Podrás acceder a tu contenido desde todos tus dispositivos.";
		t[670] = "Are you sure you want to stop sharing {0} with these users?";
		t[671] = "¿Estás seguro de que quieres dejar de compartir {0} con estos usuarios?";
		t[678] = "File Sync Policies";
		t[679] = "Políticas de sincronización de archivos";
		t[684] = "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.";
		t[685] = "Sentimos las molestias. No se puede acceder a {0} en nuestro servidor porque su tamaño es mayor de {1}. Por favor, escribe a support@mail.example para recuperar tu archivo.";
		t[698] = "Linked Folders";
		t[699] = "Carpetas conectadas";
		t[700] = "Music and Photo Integration";
		t[701] = "Integración de música y foto";
		t[708] = "file";
		t[709] = "archivo";
		t[710] = "Proxy Host:";
		t[711] = "Servidor proxy:";
		t[712] = "Error getting chunk";
		t[713] = "Error al obtener una parte";
		t[714] = "Plan Recommended:";
		t[715] = "Plan recomendado:";
		t[716] = "Name this computer";
		t[717] = "Pon un nombre a este ordenador";
		t[718] = "Importing playlist changes to iTunes...";
		t[719] = "Importando cambios en la lista de reproducción a iTunes...";
		t[720] = "View photos";
		t[721] = "Ver fotos";
		t[724] = "Less hard drive space";
		t[725] = "Menos espacio en el disco duro";
		t[726] = "Upload my iTunes playlists (refreshed hourly)";
		t[727] = "Subir mis listas de reproducción de iTunes (actualizadas cada hora)";
		t[728] = "Picasa";
		t[729] = "Picasa";
		t[732] = "Me";
		t[733] = "Yo";
		t[734] = "Currently Linked:";
		t[735] = "Conectada actualmente:";
		t[736] = "File Name";
		t[737] = "Nombre de archivo";
		t[738] = "Photos:";
		t[739] = "Fotos:";
		t[742] = "To add music properly:";
		t[743] = "Para añadir música de forma adecuada:";
		t[750] = "Ok to disable the {0} to {1}?";
		t[751] = "¿Aceptas desactivar el {0} a {1}?";
		t[758] = "Download: Idle";
		t[759] = "Descarga: inactivo";
		t[762] = "used";
		t[763] = "utilizado";
		t[768] = "({0} local changes {1})";
		t[769] = "({0} cambios locales {1})";
		t[772] = "Link";
		t[773] = "Enlace";
		t[776] = "{0} has been unlinked from {1}";
		t[777] = "{0} ha sido desconectado de {1}";
		t[782] = "Cannot complete move because {0} is currently open.  Please close all programs.";
		t[783] = "No se puede mover {0} porque está actualmente abierto. Por favor, cierra todos los programas.";
		t[794] = "Documents";
		t[795] = "Documentos";
		t[796] = "Updating {0}...";
		t[797] = "Actualizando {0}...";
		t[798] = "Moving Cache Directory...";
		t[799] = "Moviendo el directorio de caché...";
		t[806] = " and {0} more.";
		t[807] = " y {0} más.";
		t[808] = "To:";
		t[809] = "Para:";
		t[810] = "Privilege of the share";
		t[811] = "Privilegios del archivo compartido";
		t[812] = "Preparing the iTunes Import Wizard";
		t[813] = "Preparando el asistente de importación de iTunes";
		t[814] = "No";
		t[815] = "No";
		t[816] = "Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
		t[817] = "Compruebe en la caché de tus archivos {0} en este equipo en todo momento. Por favor, tenga en cuenta que necesitará suficiente espacio en su ordenador para almacenar todo su contenido.";
		t[818] = "{0} Console";
		t[819] = "Consola de {0} ";
		t[820] = "Please specify proxy settings";
		t[821] = "Por favor, especifica las opciones proxy";
		t[822] = "Storage";
		t[823] = "Almacenamiento";
		t[824] = "Port:";
		t[825] = "Puerto:";
		t[826] = "Sharing is just a right click away";
		t[827] = "Compartir está a sólo un click";
		t[834] = "Import all of your new songs and playlists from {0} into your iTunes.";
		t[835] = "Importar todas tus canciones y listas de reproducción nuevas desde {0} a tu iTunes.";
		t[846] = "Import new iTunes content";
		t[847] = "Importar contenido nuevo de iTunes";
		t[848] = "PB";
		t[849] = "PB";
		t[850] = "{0} now has {1} privileges on {2}";
		t[851] = "{0} tiene ahora {1} privilegios sobre {2}";
		// The \n escapes make two line breaks part of the key, so the caller's text has to end
		// with the same two newline characters.
		t[852] = "A new {0} will be generated if this is enabled again.\n\n";
		t[853] = "Se generará un nuevo {0} si esto se habilita de nuevo.\n\n";
		t[858] = "Automatic";
		t[859] = "Automático";
		t[866] = "<A>Refresh</A> my playlists now";
		t[867] = "<A>Actualizar</A> mis listas de reproducción ahora";
		t[868] = "Ok";
		t[869] = "Aceptar";
		t[870] = "Cannot connect to {0} for download";
		t[871] = "No se puede conectar a {0} para realizar la descarga";
		t[872] = "Upload: ";
		t[873] = "Subir:";
		t[874] = "{0} have been updated in the last {1}";
		t[875] = "{0} han sido actualizados en los últimos {1}";
		t[876] = "Permissions updated";
		t[877] = "Permisos actualizados";
		t[886] = "Download local copy";
		t[887] = "Descargar copia local";
		t[900] = "You can now start using {0}, here are some things you may want to explore.";
		t[901] = "Ya puedes empezar a usar {0}. Aquí hay algunas cosas que quizás quieras explorar.";
		t[908] = "Advanced";
		t[909] = "Avanzado";
		t[910] = "Could not finish wizard";
		t[911] = "No se ha podido completar el asistente";
		t[914] = "Cancel";
		t[915] = "Cancelar";
		t[920] = "Shares removed";
		t[921] = "Archivos compartidos eliminados";
		t[922] = "Ignore";
		t[923] = "Ignorar";
		t[928] = "Thank you!";
		t[929] = "¡Gracias!";
		t[930] = "Current:";
		t[931] = "Actual:";
		t[932] = "Choose whether you would like ZumoDrive to run when your computer starts up.";
		t[933] = "Elige si quieres que {0} se ejecute cuando se incie tu ordenador.";
		t[936] = "Stop sharing file";
		t[937] = "Dejar de compartir archivo";
		t[940] = "Drag files here";
		t[941] = "Arrastra tus archivos aquí";
		t[946] = "Please install the update manually";
		t[947] = "Instala la actualización manualmente";
		t[948] = "\"Always Cache\" mode is on";
		t[949] = "Modo \"Siempre Cache\" activado";
		t[950] = "Applying configuration changes...";
		t[951] = "Implementando cambios de configuración...";
		t[954] = "Downloading music metadata...";
		t[955] = "Descargando metadatos de la música...";
		t[968] = "{0} - Authentication failed";
		t[969] = "{0} - Ha fallado la autenticación";
		t[972] = "Please sign in to your {0} account";
		t[973] = "Inicia sesión con tu cuenta de {0}";
		t[980] = "Remove selected user from the shared {0}";
		t[981] = "Eliminar usuario seleccionado de {0} compartido";
		t[984] = "My files have changed";
		t[985] = "Mis archivos han cambiado";
		t[986] = "Total Selected:";
		t[987] = "Total seleccionado:";
		t[988] = "Subject:";
		t[989] = "Asunto:";
		t[992] = "Free";
		t[993] = "Disponibles";
		t[1002] = "View online";
		t[1003] = "Ver en línea";
		t[1004] = "Unlink this folder";
		t[1005] = "Desconectar esta carpeta";
		t[1006] = "Manual proxy setup";
		t[1007] = "Configuración manual de proxy";
		t[1012] = "AutoUpdate failed";
		t[1013] = "Ha fallado el AutoUpdate";
		t[1014] = "Upload: Idle";
		t[1015] = "Subida: inactivo";
		t[1020] = "Get Embed Code";
		t[1021] = "Obtener código para insertar";
		t[1022] = "Calculating folder sizes...";
		t[1023] = "Calculando tamaño de carpetas...";
		t[1032] = "Quit";
		t[1033] = "Cerrar";
		t[1034] = "Always keep local";
		t[1035] = "Mantener siempre en local";
		t[1036] = "Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
		t[1037] = "Obtén enlaces a tus archivos y álbumes de fotos, colabora en documentos con otras personas o inserta archivos en tu blog.";
		t[1046] = "No proxy server";
		t[1047] = "Sin servidor proxy";
		t[1058] = "Pictures:";
		t[1059] = "Imágenes:";
		t[1060] = "Yes";
		t[1061] = "Sí";
		t[1064] = "{0} selected";
		t[1065] = "{0} seleccionada";
		t[1072] = "If you choose ok, {0} will temporarily be used as your local storage drive.";
		t[1073] = "Si eliges ok, {0} será utilizado como tu disco de almacenamiento local temporalmente.";
		t[1078] = "You need an internet connection to set up {0}.";
		t[1079] = "Necesitas tener conexión a Internet para configurar {0}.";
		t[1090] = "{0} month";
		t[1091] = new String[] { "{0} mes", "{0} meses" };
		t[1092] = "Please create {0} directly from the linked folder. Click here to go there.";
		t[1093] = "Crea {0} directamente desde la carpeta conectada. Haz click aquí para ir allá.";
		t[1096] = "TB";
		t[1097] = "TB";
		t[1100] = "Open {0}";
		t[1101] = "Abrir {0}";
		t[1102] = "Someone";
		t[1103] = "Alguien";
		t[1112] = "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
		t[1113] = "No pudimos conectarnos con el servicio de {0}. Por favor, asegúrate de que estás conectado a Internet. También puedes experimentar problemas si estás tras un servidor proxy. Para más ayuda, contacta al servicio de asistencia: {1}.";
		t[1114] = "View and edit";
		t[1115] = "Ver y editar";
		t[1116] = "{0} ago";
		t[1117] = "hace {0}";
		t[1118] = "Please delete {0} directly from the linked folder. Click here to go there.";
		t[1119] = "Borra {0} directamente desde la carpeta conectada. Haz click aquí para ir allá.";
		t[1128] = "You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		t[1129] = "Necesitas al menos {0} de espacio libre en {1} para poder mover tu directorio caché de {2}. Por favor, libera algo de espacio en disco e inténtalo de nuevo. ¿Quieres intentarlo de nuevo ahora?";
		t[1130] = "Share files easily";
		t[1131] = "Comparte archivos fácilmente";
		// Unlike "hour", this noun is stored as a single string. handleGetObject returns it for
		// any count, and lookup returns a String here rather than an array, so code that expects
		// two forms has to check the value's type before indexing.
		t[1132] = "month";
		t[1133] = "mes";
		t[1136] = "You do not have permission to share {0}";
		t[1137] = "No tienes permiso para compartir {0}";
		t[1138] = "Select a folder to be linked to {0}.";
		t[1139] = "Selecciona una carpeta para conectarla a {0}.";
		t[1144] = "Version {0}";
		t[1145] = "Versión {0}";
		t[1146] = "Sync Policy";
		t[1147] = "Políticas de sincronización";
		t[1152] = "Files shared";
		t[1153] = "Archivos compartidos";
		t[1158] = "View online, no download";
		t[1159] = "Ver en línea, no descargar";
		t[1164] = "iTunes Playlists";
		t[1165] = "Listas de reproducción de iTunes";
		// This key, with its trailing space, and the key "Estimated Completion: Done" are
		// unrelated entries. Lookup never splits or joins keys, so each full text needs its own
		// entry.
		t[1166] = "Estimated Completion: ";
		t[1167] = "Tiempo estimado:";
		t[1172] = "Please give a name to this computer";
		t[1173] = "Por favor, pon un nombre a este ordenador";
		t[1174] = "Calculating...";
		t[1175] = "Calculando...";
		t[1176] = "{0} millisecond";
		t[1177] = new String[] { "{0} milisegundo", "{0} milisegundos" };
		t[1180] = "Loading...";
		t[1181] = "Cargando...";
		t[1182] = "{0} file left to upload";
		t[1183] = new String[] { "{0} archivo por subir", "{0} archivos por subir" };
		t[1184] = "Loading file...";
		t[1185] = "Cargando archivo...";
		t[1186] = "Shared {0}";
		t[1187] = "{0} compartido";
		t[1190] = "The host/port combination is invalid";
		t[1191] = "La combinación host/puerto no es válida";
		t[1196] = "No Document folders found.";
		t[1197] = "No se encontraron carpetas de documentos.";
		t[1200] = "Notify me when:";
		t[1201] = "Avisarme cuando:";
		t[1206] = "Upgrade Account";
		t[1207] = "Mejorar cuenta";
		t[1214] = "{0} is a system directory and cannot be linked to {1}.";
		t[1215] = "{0} es un directorio de sistema y no puede ser conectado a {1}.";
		t[1218] = "About";
		t[1219] = "Acerca de";
		t[1224] = "Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
		t[1225] = "No se puedo escribir en {0} porque tiene poco espacio de disco. {0} requiere al menos {1} de espacio libre para ejecutarse.";
		t[1226] = "Cannot delete file";
		t[1227] = "No se puede borrar el archivo";
		t[1230] = "View Only";
		t[1231] = "Sólo ver";
		t[1232] = "Owner";
		t[1233] = "Propietario";
		t[1238] = "Run on start up";
		t[1239] = "Ejecutar durante el inicio";
		t[1242] = "Would you like to automatically add your music now?";
		t[1243] = "¿Te gustaría añadir tu música automáticamente ahora?";
		t[1244] = "Install Software Update";
		t[1245] = "Instalar actualización de software";
		t[1250] = "View Change";
		t[1251] = "Ver cambios";
		t[1252] = "Click here to upgrade:";
		t[1253] = "Haz click aquí para la actualización:";
		t[1260] = "Please check your connection and try again.";
		t[1261] = "Revisa tu conexión y vuleve a intentarlo.";
		t[1268] = "Settings";
		t[1269] = "Opciones";
		t[1270] = "Successfully sent your message for {0}";
		t[1271] = "Mensaje enviado correctamente a {0}";
		t[1274] = "A new update is available";
		t[1275] = "Hay una nueva actualización disponible.";
		t[1276] = "Settings error";
		t[1277] = "Error de configuración";
		t[1278] = "Not enough space";
		t[1279] = "No hay suficiente espacio";
		t[1280] = "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
		t[1281] = "Hemos creado con éxito tu cuenta, pero ha ocurrido un error con el servidor. Por favor, sal de {0} e inicia sesión más tarde.";
		t[1288] = "Successfully removed shares for {0}";
		t[1289] = "Eliminados los archivos compartidos para {0}";
		t[1292] = "I have new media to import";
		t[1293] = "Tengo un medio nuevo para importar";
		t[1296] = "Import Into iTunes";
		t[1297] = "Importar a iTunes";
		t[1300] = "Sign Up Free";
		t[1301] = "Regístrate gratis";
		t[1304] = "Don't show this again";
		t[1305] = "No mostrar esto de nuevo";
		t[1312] = "Link to the photo album:";
		t[1313] = "Enlace al álbum de fotos:";
		t[1316] = "over";
		t[1317] = "sobre";
		t[1320] = "Slower";
		t[1321] = "Más despacio";
		t[1328] = "Always Cache";
		t[1329] = "Siempre cache";
		t[1332] = "You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
		t[1333] = "Has seleccionado que quieres cambiar el disco duro local en el que {0} guarda la caché. Cambiar el disco hará que {0} se reinicie y podría tardar algún tiempo. ¿Estás seguro de que quieres continuar?";
		t[1334] = "MB";
		t[1335] = "MB";
		t[1344] = "Proxy Settings";
		t[1345] = "Opciones del proxy";
		t[1346] = "Hybrid Cloud Storage";
		t[1347] = "Almacenamiento Híbrido en la Nube";
		t[1350] = "You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		t[1351] = "Necesitas {0} de espacio libre en {1} para poder mover tu directorio caché de {2}. Por favor, libera algo de espacio en el disco e inténtalo de nuevo. ¿Quieres intentarlo de nuevo ahora?";
		t[1352] = "Calculating number of photos...";
		t[1353] = "Calculando la cantidad de fotos...";
		t[1354] = "Error saving your file metadata to {0}.";
		t[1355] = "Ha ocurrido un error al guardar los metadatos de tu archivo en {0}.";
		t[1366] = "Importing playlists...";
		t[1367] = "Importando listas de reproducción...";
		t[1368] = "Please authorize the update when asked.";
		t[1369] = "Por favor, autoriza la actualización cuando se te pregunte.";
		t[1370] = "Local Storage Drive";
		t[1371] = "Disco local de almacenamiento";
		t[1372] = "Don't have an account?";
		t[1373] = "¿No tienes una cuenta?";
		t[1374] = "Notifications";
		t[1375] = "Notificaciones";
		t[1376] = "Updated several files. {0} will be working silently for a while.";
		t[1377] = "Se actualizaron varios archivos. {0} trabajará silenciosamente por un tiempo.";
		t[1378] = "Others:";
		t[1379] = "Otros:";
		t[1380] = "Ready";
		t[1381] = "Listo";
		t[1384] = "You have new playlists ready to be imported into iTunes.";
		t[1385] = "Tienes nuevas listas de reproducción para ser importadas a iTunes.";
		t[1386] = "Start";
		t[1387] = "Inicio";
		t[1390] = "Starting import...";
		t[1391] = "Comenzando a importar...";
		t[1396] = "No Music folders found.";
		t[1397] = "No se encontraron carpetas de música.";
		t[1400] = "Faster file access";
		t[1401] = "Acceso a los archivos más rápido";
		t[1404] = "Install {0} update now?";
		t[1405] = "¿Instalar la actualización de {0} ahora?";
		// A plural entry whose English plural is "Streaming {0} files..." in the companion array;
		// pluralEval decides which of the two Spanish strings is used.
		t[1406] = "Streaming {0} file...";
		t[1407] = new String[] { "Streaming {0} archivo...", "Streaming {0} archivos..." };
		t[1410] = "Another operation requested for this to stop";
		t[1411] = "Otra operación ha solicitado que esto se detenga.";
		t[1412] = "Please wait until {0} has finished calculating folder sizes to continue.";
		t[1413] = "Espera hasta que {0} haya terminado de calcular el tamaño de las carpetas para continuar.";
		t[1424] = "There was an error getting the file from {0}.";
		t[1425] = "Ha ocurrido un error al recuperar el archivo de {0}.";
		t[1426] = "Click Get Link to enable link to this {0}";
		t[1427] = "Haz click en Obtener enlace para activar la conexión a este {0}";
		t[1430] = "Please enter your password to authorize the update.";
		t[1431] = "Por favor, introduce tu contraseña para autorizar la actualización.";
		t[1434] = "You do not have enough space in your {0} to link the folders you have selected.";
		t[1435] = "No tienes espacio suficiente en tu {0} para conectar las carpetas que has escogido.";
		t[1436] = "Automatically locate your music and photos and link them to {0}.";
		t[1437] = "Localizar tu música y fotos automáticamente y conectarlas a {0}.";
		t[1438] = "Password:";
		t[1439] = "Contraseña:";
		t[1440] = "Status";
		t[1441] = "Estado";
		t[1442] = "{0} file left to download";
		t[1443] = new String[] { "{0} archivo por descargar", "{0} archivos por descargar" };
		t[1446] = "Add music from your {0} to iTunes";
		t[1447] = "Añade música de tu {0} a iTunes";
		t[1448] = "Next >";
		t[1449] = "Siguiente >";
		t[1456] = "Rename";
		t[1457] = "Renombrar";
		t[1460] = "Change storage drive";
		t[1461] = "Cambiar disco de almacenamiento";
		t[1462] = "Upgrade {0}";
		t[1463] = "Mejorar versión de {0}";
		t[1468] = "{0} - Share...";
		t[1469] = "{0} - Compartir...";
		t[1470] = "Notification";
		t[1471] = "Notificación";
		t[1474] = "A new version of {0} is available";
		t[1475] = "Hay una nueva versión de {0} disponible.";
		t[1486] = "Share";
		t[1487] = "Compartir";
		t[1488] = "Download";
		t[1489] = "Descargar";
		t[1492] = "This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
		t[1493] = "Este ordenador ha sido desautorizado de forma remota. Ingresa a {0} nuevamente si esto se ha hecho por error.";
		t[1496] = "You may not use any of the following characters: ";
		t[1497] = "No puedes usar ninguno de estos caracteres:";
		t[1498] = "No Other folders found.";
		t[1499] = "No se encontraron otras carpetas.";
		t[1500] = "Receiving";
		t[1501] = "Recibiendo";
		t[1502] = "Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
		t[1503] = "Por favor, asegúrate de que la opción de copiar archivos está desactivada en tus preferencias avanzadas de iTunes o el siguiente proceso podría llevar mucho tiempo. ¿Quieres continuar con el proceso de importación?";
		t[1510] = "Embed";
		t[1511] = "Insertar";
		t[1514] = "Computer deauthorized";
		t[1515] = "Ordenador desautorizado";
		// The slash is literal text. Only {0} is replaced, for instance by an already formatted
		// size.
		t[1516] = "{0}/sec";
		t[1517] = "{0}/seg";
		t[1526] = "Signing in...";
		t[1527] = "Iniciando sesión...";
		t[1532] = "Change Computer Name Failed";
		t[1533] = "Ha fallado el cambio de nombre del ordenador";
		t[1534] = "Save your copy and replace {0}'s file. ";
		t[1535] = "Guardar tu copia y reemplazar el archivo de {0}.";
		t[1538] = "Drive Letter";
		t[1539] = "Letra de la unidad";
		t[1552] = "Authentication (if required)";
		t[1553] = "Identificación (si es necesario)";
		t[1556] = "All changes you replace will be kept in a previous version of this file.";
		t[1557] = "Todos los cambios realizados se guardarán en una versión previa de este archivo.";
		t[1566] = "{0} Tray Icon";
		t[1567] = "Icono de bandeja de {0}";
		t[1570] = "Enjoy streaming your music from {0}.";
		t[1571] = "Disfruta reproduciendo tu música en streaming desde {0}.";
		t[1578] = "Linked folder does not exist";
		t[1579] = "Carpeta conectada no existe";
		t[1580] = "{0} second";
		t[1581] = new String[] { "{0} segundo", "{0} segundos" };
		t[1582] = "Have your content everywhere";
		t[1583] = "Lleva tu contenido a todas partes";
		t[1584] = "{0} - Share - {1}";
		t[1585] = "{0} - Compartir - {1}";
		t[1588] = "You currently will need {0} (you have {1} available)";
		t[1589] = "Que actualmente se necesitan {0} ({1} tiene disponible)";
		t[1590] = "Opening {0}";
		t[1591] = "Abriendo {0}";
		t[1594] = "Get Link";
		t[1595] = "Obtener enlace";
		t[1600] = "{0} minute";
		t[1601] = new String[] { "{0} minuto", "{0} minutos" };
		t[1602] = "{0} folders have been unlinked from {1}";
		t[1603] = "{0} carpetas han sido desconectadas de {1}";
		t[1604] = "Error accessing local storage drive";
		t[1605] = "Error al acceder a tu disco duro local";
		t[1606] = "Faster";
		t[1607] = "Más rápido";
		t[1608] = "Try Again";
		t[1609] = "Inténtalo de nuevo";
		t[1614] = "{0} Notification";
		t[1615] = "Notificación de {0} ";
		t[1618] = "Uploading";
		t[1619] = "Subiendo";
		t[1620] = "{0} will be shared the next time you connect to the internet";
		t[1621] = "{0} será compartido la próxima vez que te conectes a internet";
		t[1624] = "Please wait while we retrieve your file structure, this may take a few minutes.";
		t[1625] = "Por favor, espera mientras recuperamos la estructura de archivos. Esto puede llevar un par de minutos.";
		t[1626] = "Discard any changes you have made.";
		t[1627] = "Descartar cualquier cambio que hayas hecho.";
		t[1630] = "{0} was revealed.";
		t[1631] = "{0} ha sido revelado.";
		t[1642] = "View and download";
		t[1643] = "Ver y descargar";
		t[1646] = "{0} cannot be linked to {1}.  It may exist on a network drive.";
		t[1647] = "{0} no puede ser conectado a {1}. Puede existir en una unidad de red.";
		t[1648] = "Previous";
		t[1649] = "Anterior";
		t[1650] = "An error occurred while trying to apply the wizard settings: ";
		t[1651] = "Ha ocurrido un error al tratar de aplicar la configuración del asistente: ";
		t[1652] = "Please wait..";
		t[1653] = "Por favor, espera...";
		t[1658] = "{0} is too large";
		t[1659] = "{0} es demasiado grande";
		t[1660] = "Please click here to install the update.";
		t[1661] = "Haz click aquí para instalar la actualización.";
		t[1662] = "Select folders you would like to link with {0}";
		t[1663] = "Seleccionar las carpetas que quieres conectar a {0}";
		t[1674] = "Files will be shared";
		t[1675] = "Se compartirán archivos";
		t[1676] = "Other:";
		t[1677] = "Otros:";
		t[1682] = "Abort";
		t[1683] = "Abortar";
		t[1686] = "Disabling this {0} will permanently prevent access to the {1}. ";
		t[1687] = "Deshabilitar este {0} impedirá permanentemente el acceso al {1}.";
		t[1688] = "Error selecting folder";
		t[1689] = "Error al seleccionar la carpeta";
		t[1700] = "Storage updated on {0}";
		t[1701] = "Almacenamiento actualizado en {0}";
		t[1702] = "{0} has been renamed to {1}";
		t[1703] = "Se cambió el nombre de {0} a {1}";
		t[1706] = "{0} has been unlinked.";
		t[1707] = new String[] { "{0} ha sido desconectada", "{0} carpetas han sido desconectadas." };
		t[1708] = "{0} of {1} songs imported...";
		t[1709] = "{0} de {1} canciones importadas...";
		t[1712] = "You do not have permission to save {0} in {1}";
		t[1713] = "No tienes permiso para guardar {0} en {1}";
		t[1720] = "Disable Embed Access";
		t[1721] = "Deshabilitar acceso a insertar";
		t[1722] = "What would you like to do?";
		t[1723] = "¿Qué te gustaría hacer?";
		t[1726] = "Could not aggregate {0} library.";
		t[1727] = "No se pudo agregar biblioteca de {0}.";
		t[1728] = "Access from browser";
		t[1729] = "Accede desde el navegador";
		// The placeholder appears twice in this entry. MessageFormat-style formatting replaces
		// both occurrences with the same argument, and repeating a number is allowed.
		t[1734] = "We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
		t[1735] = "Estamos haciendo cambios para que {0} funcione más rápido. Mientras trabajamos, ¡disfruta estos datos sobre {0}!";
		t[1736] = "Click Get Embed Code to enable embedding of this {0}";
		t[1737] = "Haz click en Obtener código para insertar para activar la inserción de este {0}";
		t[1738] = "Please move {0} to {1} directly from the linked folder. Click here to go there.";
		t[1739] = "Mueve {0} a {1} directamente desde la carpeta conectada. Haz click aquí para ir allá.";
		t[1740] = "folder";
		t[1741] = "carpeta";
		t[1742] = "Streaming {0}";
		t[1743] = "Streaming {0}";
		t[1744] = "Cannot connect to server.";
		t[1745] = "No se puede conectar con el servidor.";
		t[1748] = "Username:";
		t[1749] = "Usuario:";
		t[1752] = "Network";
		t[1753] = "Red";
		t[1754] = "Link folder to {0}";
		t[1755] = "Conectar carpeta a {0}";
		t[1756] = "{0} - More";
		t[1757] = "{0} - Más";
		t[1762] = "Save your copy of the file with a new name: {0}";
		t[1763] = "Guardar tu copia del archivo con un nuevo nombre: {0}";
		t[1766] = "{0} free of {1}";
		t[1767] = "{0} disponibles de {1}";
		t[1772] = "{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
		t[1773] = "{0} es una unidad especial en tu ordenador que está conectada a Internet. Puedes usar {0} como un disco duro normal. Los archivos que guardes en {0} se almacenarán en la nube.";
		t[1774] = "iTunes Import Wizard";
		t[1775] = "Asistente de importación iTunes";
		t[1776] = "{0} is now linked to {1}";
		t[1777] = "{0} ahora está conectado a {1}";
		t[1784] = "Setup finished";
		t[1785] = "Configuración finalizada";
		t[1788] = "Error accessing your local storage drive: {0} is no longer available.\n\n";
		t[1789] = "Error al acceder a tu disco duro local: {0} ya no está disponible.\n\n";
		t[1790] = "Download: ";
		t[1791] = "Descargar:";
		t[1792] = "Overwrite";
		t[1793] = "Sobreescribir";
		t[1794] = "song";
		t[1795] = new String[] { "canción", "canciones" };
		t[1804] = "You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
		t[1805] = "Podrás obtener un enlace una vez que este {0} haya acabado de actualizarse. Prueba la opción \"{0} compartido\" de momento";
		t[1806] = "Transfer Summary";
		t[1807] = "Resumen de transferencias";
		t[1812] = "Streaming pop-ups";
		t[1813] = "Transmisión de pop-ups";
		t[1818] = "< Previous";
		t[1819] = "< Anterior";
		t[1820] = "Access your music and photos anywhere";
		t[1821] = "Accede a tu música y fotos en cualquier lugar";
		t[1822] = "{0} day";
		t[1823] = new String[] { "{0} día", "{0} días" };
		t[1830] = "Copy to clipboard";
		t[1831] = "Copiar al portapapeles";
		t[1832] = "An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
		t[1833] = "Ha ocurrido un error al mover tu directorio de caché. Por favor, libera algo de espacio en {0} y ejecuta de nuevo {1} para finalizar la acción.";
		t[1840] = "link";
		t[1841] = "enlace";
		t[1844] = "User";
		t[1845] = "Usuario";
		t[1848] = "{0} is already linked to {1}.";
		t[1849] = "{0} ya está conectado a {1}.";
		t[1856] = "New files available on {0}";
		t[1857] = "Nuevos archivos disponibles en {0}";
		t[1858] = "Conflict with copy from your other computer";
		t[1859] = "Conflicto con una copia de tu otro ordenador";
		t[1862] = "We are now detecting your iTunes settings";
		t[1863] = "Estamos detectando tu configuración de iTunes";
		t[1870] = "By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
		t[1871] = "Al elegir descargar una copia local, le estás diciendo a {0} que descargue el archivo para usarlo offline. ¿Quieres continuar?";
		t[1874] = "Could not save file";
		t[1875] = "No se ha podido guardar el archivo";
		t[1876] = "We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
		t[1877] = "Podemos añadir de forma automática toda tu música de {0} a iTunes. Toda tu música se reproducirá en streaming cuando la ejecutes desde iTunes.";
		t[1878] = "{0} Excluded Folders";
		t[1879] = "{0} carpetas excluídas";
		t[1880] = "{0} Web Access";
		t[1881] = "Acceso a web de {0}";
		// Embedded \n\n sequences split the message into paragraphs. They are part of the key, so
		// the caller's text must contain them exactly.
		t[1882] = "{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.";
		t[1883] = "{0} se cerrará mientras se actualiza. Se volverá a iniciar automáticamente una vez finalizada la instalación.\n\nHaz click en Aceptar para instalar la actualización ahora.";
		t[1894] = "The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}";
		t[1895] = "El nombre que has introducido no es válido.\n\nEl nombre no se puede dejar en blanco y no puede contener los siguientes caracteres: {0}";
		t[1896] = "Successfully shared {0} with {1} recipients";
		t[1897] = "Se ha compartido {0} con {1} usuarios";
		t[1898] = "Shares will be removed";
		t[1899] = "Se eliminarán los archivos compartidos";
		t[1900] = "Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
		t[1901] = "Selecciona la cantidad de espacio de tu disco duro que dejarás que {0} use como caché. Cuanto más espacio dejes, más rápido podrás acceder a los archivos que usas habitualmente.";
		t[1902] = "We could not connect to our server. If you are connecting through a proxy server please specify the settings";
		t[1903] = "No hemos podido conectar con nuestro servidor. Si te conectas a través de un proxy, especifica la configuración.";
		t[1906] = "You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
		t[1907] = "Puedes hacer click en el icono del menú de estado para abrir {0}, cambiar las opciones o ver el estado de transferencia de tus archivos.";
		t[1910] = "Unlink {0} folders";
		t[1911] = "Desconectar {0} carpetas";
		t[1912] = "You have new songs and playlists ready to be imported into iTunes.";
		t[1913] = "Tienes nuevas canciones y listas de reproducción para ser importadas a iTunes.";
		// The 0 here is not in braces, so it is plain text and never replaced by an argument.
		t[1918] = "Manual (0 is unthrottled)";
		t[1919] = "Manual (0 no tiene restricción)";
		t[1920] = "Close";
		t[1921] = "Cerrar";
		t[1922] = "Music:";
		t[1923] = "Música:";
		t[1926] = "Error";
		t[1927] = "Error";
		t[1928] = "Link to this {0}:";
		t[1929] = "Enlace a {0}:";
		t[1934] = "Other";
		t[1935] = "Otros";
		t[1938] = "The users you specified will have their shares removed from {0} the next time you connect to the internet";
		t[1939] = "Los usuarios que has especificado perderán sus archivos compartidos de {0} la próxima vez que te conectes a internet";
		t[1940] = "Privilege:";
		t[1941] = "Privilegio:";
		t[1944] = "Successfully shared {0} with {1}";
		t[1945] = "Se ha compartido {0} con {1}";
		t[1948] = "Sign in";
		t[1949] = "Iniciar sesión";
		t[1952] = "Are you sure you want to stop sharing {0} with {1}?";
		t[1953] = "¿Estás seguro de que quieres dejar de compartir {0} con {1}?";
		t[1954] = "{0} is now available.";
		t[1955] = "{0} está disponible ahora.";
		t[1956] = "Console page was opened to settings page.";
		t[1957] = "La página de consola se ha abierto en la página de configuración.";
		t[1962] = "Estimated Completion: Done";
		t[1963] = "Tiempo estimado: Finalizado";
		t[1970] = "{0} is a subfolder of {1}, which is already linked to {2}.";
		t[1971] = "{0} es una subcarpeta de {1}, que ya está conectada a {2}.";
		t[1972] = "Calculating number of songs...";
		t[1973] = "Calculando la cantidad de canciones...";
		t[1984] = "Loading folder structure";
		t[1985] = "Cargando la estructura de la carpeta";
		t[1986] = "No linked folders yet. Link a folder to access it on your other computers";
		t[1987] = "No existen carpetas conectadas aún. Conecta una carpeta para acceder a ella desde tus otros ordenadores";
		t[1990] = "Conflict with {0}'s copy";
		t[1991] = "Conflicto con una copia de {0}";
		t[1994] = "Import complete!";
		t[1995] = "¡Importación finalizada!";
		t[2000] = "Automatically detect settings";
		t[2001] = "Detectar opciones automáticamente";
		t[2006] = "Name your computer.  You may not use any of the following characters: {0}";
		t[2007] = "Pon nombre a tu ordenador. No puedes usar los siguientes caracteres: {0}";
		t[2008] = "Are you behind a proxy?";
		t[2009] = "¿Estás detrás de un proxy?";
		t[2010] = "Email: ";
		t[2011] = "Email:";
		t[2014] = "Storage Usage";
		t[2015] = "Uso de espacio";
		t[2020] = "Documents:";
		t[2021] = "Documentos:";
		t[2026] = "Preparing your files";
		t[2027] = "Preparando tus archivos";
		// A long key with embedded newlines and a placeholder. An exact string match is still the
		// only test lookup applies, so any edit to the English source text leaves this translation
		// unreachable until the key here is changed too.
		t[2030] = "Would you like to continue showing these pop-ups when you stream files in the future?\n\nTo change your preference in the future, please right click the {0} tray icon and go to Settings...";
		t[2031] = "¿Te gustaría que se sigan mostrando estos pop-ups mientras reproduces archivos en streaming en el futuro?\n\nSi te gustaría cambiar tu respuesta en el futuro, haz click en el icono de la bandeja de {0} y elige Opciones...";
		t[2040] = "Cannot complete move.  Symlinks cannot be moved.";
		t[2041] = "No se puede mover. Los enlaces simbólicos no pueden moverse.";
		t[2048] = "Change local storage drive permanently";
		t[2049] = "Cambiar disco de almacenamiento local permanentemente.";
		t[2052] = "{0}'s";
		t[2053] = "de {0}";
		t[2054] = "{0} was opened.";
		t[2055] = "Se abrió {0}";
		t[2068] = "photo";
		t[2069] = new String[] { "foto", "fotos" };
		t[2074] = "Scanning for media folders...";
		t[2075] = "Buscando carpetas de medios...";
		t[2084] = "The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
		t[2085] = "El usuario que compartió este {0} contigo no permite que lo compartas de nuevo. Contacta al usuario para pedirle permiso.";
		t[2086] = "Click here to install the update";
		t[2087] = "Haz click aquí par instalar la actualización";
		t[2092] = "Welcome to {0}";
		t[2093] = "Bienvenido a {0}";
		t[2094] = "Complete the following quick steps carefully";
		t[2095] = "Realiza los siguientes pasos cuidadosamente";
		t[2096] = "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
		t[2097] = "Te has quedado sin espacio en {0}, así que algunos archivos no se subirán. Haz click aquí para mejorar tu capacidad de almacenamiento.";
		t[2104] = "Cannot complete copy.  Cannot copy symlinks.";
		t[2105] = "No se puede realizar la copia. No se pueden copiar los enlaces simbólicos.";
		// The last plural entry in table order; its English plural "{0} years" is therefore the
		// last element of get_msgid_plural_table.
		t[2112] = "{0} year";
		t[2113] = new String[] { "{0} año", "{0} años" };
		// Assigns the final field once, after every entry is in place. The JVM finishes this
		// static initializer before any method of the class can read the table.
		table = t;
	}

	/**
	 * Builds a new 17-element array on each call, one English plural form for each plural entry in
	 * the table, in ascending table order. Element 0 pairs with the entry whose key is "{0}
	 * linked. ", and element 16 pairs with "{0} year". Callers may modify the returned array
	 * without affecting other callers. Keeping it in step with the table means inserting a new
	 * plural entry's English plural at the position its table index implies.
	 */
	public final static String[] get_msgid_plural_table() {
		String[] plurals = new String[17];
		// The trailing space mirrors the trailing space of the matching singular key.
		plurals[0] = "{0} new folders linked. ";
		plurals[1] = "playlists";
		// "hours" and "{0} hours" both appear because their singular keys are distinct entries,
		// one with a number placeholder and one without.
		plurals[2] = "hours";
		plurals[3] = "albums";
		plurals[4] = "{0} hours";
		plurals[5] = "{0} months";
		plurals[6] = "{0} milliseconds";
		plurals[7] = "{0} files left to upload";
		// The only plural form here with text after the placeholder and a trailing ellipsis; it
		// pairs with the "Streaming {0} file..." entry.
		plurals[8] = "Streaming {0} files...";
		plurals[9] = "{0} files left to download";
		plurals[10] = "{0} seconds";
		plurals[11] = "{0} minutes";
		plurals[12] = "{0} folders have been unlinked.";
		plurals[13] = "songs";
		plurals[14] = "{0} days";
		plurals[15] = "photos";
		plurals[16] = "{0} years";
		return plurals;
	}

	// Keys and values are stored as pairs in an open-addressed table probed by double hashing.
	public Object lookup(String key) {
		// Masking the sign bit makes hash_val non-negative, so the remainders below stay in range.
		// For a hashCode of -5 the mask yields 2147483643 rather than a negative value. A null key
		// fails at hashCode before any probing.
		int hash_val = key.hashCode() & 0x7fffffff;
		// The home slot is hash_val mod 1061, giving 0 to 1060, and doubling turns it into the
		// even key cell 0 to 2120. Example: hash_val 5000 gives 5000 % 1061 = 756, so the key is
		// checked at cell 1512 and its value read from cell 1513.
		int idx = (hash_val % 1061) << 1;
		{
			// The first probe is handled before the loop. An empty home slot means the key is
			// absent, and returning null lets ResourceBundle fall back to the parent bundle.
			Object found = table[idx];
			if (found == null)
				return null;
			// equals compares the whole string, so letter case, spaces and escapes all count. On a
			// match the value comes from the odd cell just after the key.
			if (key.equals(found))
				return table[idx + 1];
		}
		// The step comes from a second hash, (hash_val mod 1059) + 1, so it is 1 to 1059 slots and
		// never zero; doubled, it is 2 to 2118 cells. Because 1061 is prime, each such step is
		// coprime with it, and the probe visits all 1061 slots before repeating. Example: 5000 %
		// 1059 = 764, plus 1 is 765, so the cell step is 1530.
		int incr = ((hash_val % 1059) + 1) << 1;
		// The loop ends only on an empty slot or a match. Because the probe covers every slot, it
		// finishes as long as at least one key cell stays null, which holds here since many cells,
		// such as cell 10, are never written.
		for (;;) {
			// The index stays even, because both the start and the step are even. That keeps each
			// probe on a key cell and never on a value cell.
			idx += incr;
			// A single subtraction is enough to wrap: the index is below 2122 and the step is at
			// most 2118, so their sum is below 4240. Continuing the example, 1512 + 1530 = 3042,
			// which wraps to 920.
			if (idx >= 2122)
				idx -= 2122;
			// Each further probe repeats the home-slot test: null means the key is absent, and
			// equal means the value in the next cell is the answer.
			Object found = table[idx];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
	}

	/**
	 * ResourceBundle.getObject and getString call this method. It collapses plural arrays to their
	 * first, singular form, so getString receives a String rather than a String[], which its cast
	 * to String would reject. The method never throws MissingResourceException itself; it returns
	 * null for an unknown key and leaves the parent fallback and the exception to ResourceBundle.
	 */
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object obj = lookup(key);
		// instanceof is false for null, so a missing key passes through unchanged as null.
		if (obj instanceof String[])
			return ((String[]) obj)[0];
		return obj;
	}

	/**
	 * Lists only the keys stored in this table, without the parent's keys, in slot order rather
	 * than source or alphabetical order. The header entry sits in cell 0, so it comes first. Each
	 * call returns an independent enumeration with its own cursor over the shared table.
	 */
	@SuppressWarnings("unchecked")
	public Enumeration getKeys() {
		return new Enumeration() {
			// The cursor always points either at a non-null key cell or at 2122, which means the
			// keys are used up.
			private int idx = 0;
			{
				// The instance initializer skips any empty leading slots before the first call, so
				// hasMoreElements is already correct when the enumeration is handed out.
				while (idx < 2122 && table[idx] == null)
					idx += 2;
			}
			@Override
			public boolean hasMoreElements() {
				// True exactly while the cursor rests on a key cell, since every step of the
				// cursor skips empty slots.
				return (idx < 2122);
			}
			@Override
			public Object nextElement() {
				// Returns the key under the cursor, then moves on. Calling it after
				// hasMoreElements has turned false reads index 2122 and throws
				// ArrayIndexOutOfBoundsException.
				Object key = table[idx];
				// The do-while advances at least one pair before skipping empty slots, so the key
				// just returned is never returned again.
				do idx += 2; while (idx < 2122 && table[idx] == null);
				return key;
			}
		};
	}

	/**
	 * Exposes the inherited protected parent field. ResourceBundle.getBundle sets it to the next,
	 * more general bundle of the same family when one exists; otherwise it stays null.
	 * handleGetObject's null results are resolved against this bundle.
	 */
	public ResourceBundle getParent() {
		return parent;
	}

	/**
	 * Gives the index into a plural array: 0 when n is exactly 1 and 1 for every other value,
	 * including 0 and negative numbers. Examples: n = 1 selects "{0} hora", while n = 0 or n = 2
	 * selects "{0} horas". This matches the header's Plural-Forms rule, and being static it can be
	 * used without an instance.
	 */
	public static long pluralEval(long n) {
		return (n != 1 ? 1 : 0);
	}
}
