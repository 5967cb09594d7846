/*
 * Supplies Portuguese translations to java.util.ResourceBundle from a fixed hash table keyed by
 * the exact English source text. A static initializer fills one 2122-element Object array with
 * key/value pairs. Each key sits at an even index and its translation right after it, placed where
 * lookup's probe sequence for that key will reach it. lookup walks that sequence, and
 * handleGetObject passes its result to ResourceBundle after reducing a two-form plural value to
 * its first form. getKeys walks the filled even slots, while pluralEval and get_msgid_plural_table
 * carry the plural rule and the English plural texts for the String[] values.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * PORTUGUESE messages catalog file.
 *
 * <p>This class is not meant to be instantiated, other than by the 
 * runtime (via {@link java.util.ResourceBundle}'s getBundle() 
 * method).</p>
 */
public class Messages_pt extends java.util.ResourceBundle
{

    /**
     * Holds every key/value pair for the life of the class, is assigned once at the end of the
     * static block, and is never written by the shown methods. Index 2k holds an English key and
     * 2k+1 its translation, and a null at 2k marks an empty pair slot. Entries must not be removed
     * by nulling them: a key placed after a collision is found only by probing past the filled
     * slots before it, so emptying one of those would end other keys' searches early and make them
     * return null.
     */
    private static final Object[] table;
    static { 
        // Length 2122 means 1061 pair slots, and lookup's modulus 1061, its wrap at 2122 and
        // getKeys' bound 2122 all depend on it, so they must change together. Any index not
        // assigned below stays null, which is what stops a lookup probe and what getKeys skips. A
        // new entry cannot go at just any free index: it must take the first empty slot on its own
        // probe sequence, or lookup will stop at an earlier null and never reach it.
        Object[] t = new Object[2122];

        t[0] = "";
        // Metadata rather than a translated phrase. Its Plural-Forms line declares two forms, with
        // the second used when n > 1, which is the same test pluralEval performs and fits the
        // two-element String[] values stored below. The lines are joined with explicit "\n" into
        // one string value.
        t[1] = "Project-Id-Version: ZumoDrive Client 0.981 Brazilian Portuguese\n" +
        "Report-Msgid-Bugs-To: \n" +
        "POT-Creation-Date: 2009-11-27 19:06-0800\n" +
        "PO-Revision-Date: 2009-12-01 19:12-0300\n" +
        "Last-Translator: Ana Tradutora <translator@mail.example>\n" +
        "Language-Team: Brazilian Portuguese <team@mail.example>\n" +
        "MIME-Version: 1.0\n" +
        "Content-Type: text/plain; charset=UTF-8\n" +
        "Content-Transfer-Encoding: 8bit\n" +
        "Plural-Forms: nplurals=2; plural=(n > 1);\n";
        
        // Keys are compared with String.equals, so the <A>…</A> markup and the closing period are
        // part of the key. Text passed to lookup without the tags, or with different spacing,
        // misses this entry; the translation keeps one <A> pair as well.
        t[2] = "<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
        t[3] = "<A>Importar novamente</A> toda a biblioteca de música para o iTunes. Essa ação pode demorar um pouco.";
        
        t[4] = "Discard";
        t[5] = "Descartar";
        
        // An entry whose translation equals its key still matters: without it, lookup returns null
        // here and ResourceBundle.getObject moves on to the parent bundle, throwing
        // MissingResourceException if no bundle has the key.
        t[6] = "iPhoto";
        t[7] = "iPhoto";
        
        t[8] = "Select your iTunes Preferences";
        t[9] = "Selecionar suas preferências do iTunes";
        
        // Placeholders {0}, {1} and {2} appear in the key and again in the translation with the
        // same indices, so each argument number keeps its meaning even if a translation puts them
        // in another order.
        t[18] = "{0} contains characters that are not supported in {1}: {2}";
        t[19] = "{0} contém caracteres que não são suportados em {1}: {2}";
        
        t[20] = "Scan for Content";
        t[21] = "Fazer varredura por conteúdo";
        
        t[30] = "{0} has changed this file before we could save it back.";
        t[31] = "{0} alterou esse arquivo antes que pudéssemos salvá-lo. ";
        
        t[34] = "Click here if you are behind a corporate firewall";
        t[35] = "Clique aqui se estiver usando um firewall corporativo";
        
        t[38] = "{0} of {1} songs added to playlist: {2}";
        t[39] = "{0} de {1} músicas adicionadas à lista de reprodução: {2}";
        
        t[40] = "(After applying the settings you will need to restart {0} to change the drive letter.)";
        t[41] = "(Depois de aplicar as configurações será necessário reiniciar o {0} para alterar a letra da unidade.) ";
        
        t[42] = "iTunes";
        t[43] = "iTunes";
        
        // Worked placement: "Pause".hashCode() is 76887510, which leaves 23 modulo 1061; doubled,
        // that gives home index 46, and the slot was free, so the first probe finds it.
        t[46] = "Pause";
        t[47] = "Pausar";
        
        // The key ends in a period and a trailing space, and both are needed for a match. The
        // value is a two-form String[]: pluralEval(1) is 0 and picks "{0} vinculado", while
        // pluralEval(3) is 1 and picks "{0} novas pastas vinculadas". Its English plural is
        // element 0 of get_msgid_plural_table, because this is the lowest-indexed String[] value
        // in the table.
        t[48] = "{0} linked. ";
        // handleGetObject returns only element 0 of this array, so getString for this key yields
        // the singular form. The whole array, plural included, is returned only by lookup.
        t[49] = new String[] { "{0} vinculado", "{0} novas pastas vinculadas" };
        
        t[50] = "Remove User";
        t[51] = "Remover usuário";
        
        t[52] = "Choose the policy you would like for caching different file types.";
        t[53] = "Escolha a diretiva que deseja para armazenar em cache diferentes tipos de arquivo. ";
        
        t[56] = "{0} have been updated";
        t[57] = "{0} foi atualizado";
        
        t[58] = "Add music & photos to {0}";
        t[59] = "Adicionar música e fotos para {0}";
        
        t[74] = "Detecting iTunes Settings";
        t[75] = "Detectando as configurações do iTunes";
        
        t[76] = "Transfer Status";
        t[77] = "Status de Transferência ";
        
        t[82] = "Add my {0} library to {1}";
        t[83] = "Adicionar minha biblioteca {0} a {1}";
        
        t[84] = "Large files cannot be read from the server";
        t[85] = "Arquivos grandes não podem ser lidos a partir do servidor ";
        
        t[86] = "Bring your files everywhere";
        t[87] = "Leve seus arquivos a qualquer lugar ";
        
        t[90] = "Account Successfully Updated";
        t[91] = "Conta atualizada com sucesso";
        
        t[92] = "Embed code:";
        t[93] = "Código incorporado:";
        
        t[94] = "embed code";
        t[95] = "código incorporado ";
        
        t[98] = "Cannot Connect to {0}";
        t[99] = "Não é possível conectar ao {0}. ";
        
        t[110] = "Desktop";
        t[111] = "Área de trabalho";
        
        t[114] = "Photo Gallery";
        t[115] = "Galeria de fotos";
        
        t[116] = "{0} is a symlink and cannot be linked to {1}.";
        t[117] = "{0} é um symlink e não pode ser vinculado a {1}.";
        
        t[120] = "Drive letter:";
        t[121] = "Letra da unidade:";
        
        t[122] = "{0} has been deleted.";
        t[123] = "{0} foi excluído.";
        
        t[124] = "Successfully added music into iTunes!";
        t[125] = "A música foi adicionada com sucesso ao iTunes! ";
        
        // Worked placement: "B".hashCode() is 66, and 66 % 1061 is 66; shifted left once, that
        // gives 132, so this key sits in its home slot and is found on the first comparison.
        t[132] = "B";
        t[133] = "B";
        
        t[134] = "Opening iTunes...";
        t[135] = "Abrindo o iTunes... ";
        
        t[138] = "This may take up to a minute.";
        t[139] = "Isso pode demorar até um minuto. ";
        
        t[140] = "Upload";
        t[141] = "Upload";
        
        t[142] = "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
        t[143] = "Falha na autenticação. Verifique o e-mail e senha e tente novamente. Se continuarem ocorrendo problemas, entre em contato com o suporte em {0}. ";
        
        t[144] = "Computer Name";
        t[145] = "Nome do Computador";
        
        t[148] = "Select folders to link to {0}";
        t[149] = "Selecionar as pastas para vincular a {0}";
        
        t[174] = "Started to install update.";
        t[175] = "Instalação da atualização iniciada. ";
        
        t[176] = "Transfer Speed";
        t[177] = "Velocidade de Transferência ";
        
        t[178] = "Conflict with copy from {0}";
        t[179] = "Conflito com a cópia de {0} ";
        
        t[180] = "You have changed this file on another computer before we could save it back.";
        t[181] = "Você alterou esse arquivo em outro computador antes que fosse possível salvá-lo novamente. ";
        
        t[186] = "Disable {0}";
        t[187] = "Desativar {0}";
        
        t[190] = "Cannot complete move.  Please close all programs.";
        t[191] = "Não é possível concluir a movimentação. Feche todos os programas. ";
        
        t[198] = "Save your copy and replace the other file. ";
        t[199] = "Salve sua cópia e substitua o outro arquivo. ";
        
        t[212] = "{0} folders are now linked to {1}";
        t[213] = "{0} pastas estão agora vinculadas a {1}";
        
        t[214] = "However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
        t[215] = "No entanto, não foi possível atualizar as informações de armazenamento deste computador.  Tentaremos novamente em alguns minutos.";
        
        t[220] = "Folders linked with {0} are accessible from all your other devices.";
        t[221] = "As pastas vinculadas a {0} podem ser acessadas a partir de seus outros aparelhos. ";
        
        // "Apply" hashes to 63476558, whose remainder modulo 1061 is 111; doubled, that is 222,
        // this entry's home slot.
        t[222] = "Apply";
        t[223] = "Aplicar";
        
        t[234] = "Disable Link";
        t[235] = "Desativar o link";
        
        t[240] = "Your {0} contains music from your other computer(s).";
        t[241] = "O {0} contém música de seu(s) outro(s) computador(s). ";
        
        t[246] = "example: David Work Laptop.";
        t[247] = "exemplo: Laptop Trabalho do David. ";
        
        t[248] = "We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
        t[249] = "Não foi possível vincular todas as suas pastas {0}.  <A>clique aqui</A> para saber o porquê e encontrar uma solução.";
        
        t[250] = "Add other folder";
        t[251] = "Adicionar outra pasta";
        
        t[252] = "{0} - Offline for ";
        t[253] = "{0} - Off-line por ";
        
        t[254] = "Import new songs";
        t[255] = "Importar novas músicas ";
        
        t[256] = "Idle";
        t[257] = "Inativo";
        
        t[260] = "You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
        t[261] = "Não há espaço suficiente em seu computador. É possível liberar espaço ao desativar o modo \"Sempre em cache\" {0}.";
        
        t[262] = "Don't worry, you can upgrade your account";
        t[263] = "Não se preocupe, você pode atualizar sua conta";
        
        t[264] = "Action";
        t[265] = "Ação ";
        
        t[266] = "{0} files have been updated in the last {1}";
        t[267] = "{0} arquivos foram atualizados no último {1}";
        
        t[272] = "KB/s";
        t[273] = "KB/s";
        
        t[282] = "Local Storage Size";
        t[283] = "Tamanho do armazenamento local ";
        
        t[284] = "Your playlists have been refreshed and uploaded.";
        t[285] = "Suas listas de reprodução foram atualizadas e carregadas.";
        
        t[286] = "Cannot create file";
        t[287] = "Não é possível criar o arquivo ";
        
        // A plural value whose two forms hold no placeholder, so the entry only chooses between
        // singular and plural wording. Its English plural, "playlists", is element 1 of
        // get_msgid_plural_table, matching this entry's place as the second String[] value by
        // table index.
        t[288] = "playlist";
        t[289] = new String[] { "lista de reprodução", "listas de reprodução" };
        
        // "GB" hashes to 71 × 31 + 66 = 2267; 2267 − 2122 leaves 145 modulo 1061, so the home
        // index is 290.
        t[290] = "GB";
        t[291] = "GB";
        
        t[292] = "No Photo folders found.";
        t[293] = "Nenhuma pasta de fotos foi encontrada.";
        
        t[298] = "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
        t[299] = "{0} permite que todo o seu conteúdo seja facilmente acessado neste netbook, ao oferecer 100GB de backup e armazenamento seguro on-line.";
        
        t[304] = "Only files that are smaller than {0} can be preserved on {1}.";
        t[305] = "Somente arquivos menores que {0} podem ser conservados em {1}. ";
        
        t[308] = "Message sent";
        t[309] = "Mensagem enviada ";
        
        t[310] = "less than 1 minute";
        t[311] = "menos de 1 minuto ";
        
        t[312] = "Message:";
        t[313] = "Mensagem: ";
        
        t[314] = "Choose which hard drive you would like {0} to use for caching.";
        t[315] = "Escolha qual a unidade de disco rígido gostaria que o {0} utilizasse para cache. ";
        
        // "Edit" hashes to 2155050, whose remainder modulo 1061 is 159, giving home index 318; the
        // key is found on the first probe.
        t[318] = "Edit";
        t[319] = "Editar";
        
        t[322] = "Cannot move file";
        t[323] = "Não é possível mover o arquivo ";
        
        t[326] = "Upgrade";
        t[327] = "Atualização";
        
        t[336] = "Add User";
        t[337] = "Adicionar usuário ";
        
        t[338] = "Select the drive letter you would like {0} to use.";
        t[339] = "Selecione a letra da unidade que gostaria que o {0} utilizasse. ";
        
        t[340] = "Linked folder {0} does not exist. Please make sure it is accesible.";
        t[341] = "A pasta vinculada {0} não existe. Assegure-se de que ela está acessível.";
        
        t[346] = "Adding a user to the shared {0}";
        t[347] = "Adicionar um usuário ao {0} compartilhado";
        
        t[348] = "Share {0}";
        t[349] = "Compartilhar {0} ";
        
        t[350] = "Setup error";
        t[351] = "Erro de configuração";
        
        // "Done" hashes to 2135970, with remainder 177 modulo 1061 and home index 354.
        t[354] = "Done";
        t[355] = "Feito";
        
        t[360] = "Save the copy from this computer and replace the copy from {0}. ";
        t[361] = "Salvar a cópia deste computador e substituir a cópia de {0}. ";
        
        // Lowercase "free" and "Free" (index 992) are separate keys, because hashCode and equals
        // are case-sensitive. Worked collision: "free" hashes to 3151468, and 3151468 % 1061 = 298
        // gives home index 596, which holds the "Please edit {0}…" key. The step is (3151468 %
        // 1059 + 1) × 2 = (943 + 1) × 2 = 1888. Then 596 + 1888 = 2484, and minus 2122 that is
        // 362, where the key matches.
        t[362] = "free";
        t[363] = "livre";
        
        t[388] = "Progress";
        t[389] = "Progresso ";
        
        t[392] = "{0} has been updated.";
        t[393] = "{0} foi atualizado.";
        
        t[408] = "Resume";
        t[409] = "Continuar ";
        
        t[410] = "General";
        t[411] = "Geral";
        
        t[412] = "I am streaming a file";
        t[413] = "Enviando um arquivo ";
        
        t[420] = "Next";
        t[421] = "Próximo > ";
        
        // A separate key from "{0} hour" at index 652. Here only the plural form, element 1,
        // contains {0}, so the singular form returned by handleGetObject carries no argument
        // position.
        t[424] = "hour";
        t[425] = new String[] { "hora", "{0} horas" };
        
        t[426] = "Moving Cache Directory";
        t[427] = "Movendo diretório cache";
        
        t[430] = "Finish";
        t[431] = "Finalizado";
        
        t[432] = "Could not connect to server";
        t[433] = "Não é possível conectar ao servidor ";
        
        t[434] = "Files updated on {0}";
        t[435] = "Arquivos atualizados no {0}";
        
        t[436] = "Music";
        t[437] = "Música";
        
        t[438] = "You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
        t[439] = "É possível clicar com o botão direito do mouse nesse ícone para iniciar o {0}, alterar as configurações ou verificar o status de transferência dos seus arquivos. ";
        
        t[440] = "File saving conflict";
        t[441] = "Conflito ao salvar o arquivo ";
        
        t[446] = "Modified: {0}";
        t[447] = "Modificado: {0} ";
        
        t[458] = "* Note: only mp3 and aac(m4a,m4p) files will be added";
        t[459] = "* Observação: serão adicionados apenas arquivos mp3 e aac (m4a,m4p)";
        
        t[460] = " ({0} free of {1})";
        t[461] = "({0} livre de {1}) ";
        
        t[462] = "An error occurred refreshing your playlists.  Please try again later.";
        t[463] = "Ocorreu um erro ao atualizar suas listas de reprodução. Tente novamente mais tarde.";
        
        t[474] = "Server does not have versions for this file";
        t[475] = "O servidor não possui versões para esse arquivo ";
        
        t[476] = "Use {0}({1}%)";
        t[477] = "Utilizar {0}({1}%) ";
        
        t[488] = "Cannot edit file";
        t[489] = "Não é possível editar o arquivo ";
        
        t[492] = "You have new songs ready to be imported into iTunes.";
        t[493] = "Existem novas músicas disponíveis para serem importadas para o iTunes.";
        
        t[496] = "All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
        t[497] = "Todos os seus arquivos em {0} estão acessíveis de todos seus computadores independentemente do espaço existente. Agora é possível levar todo o seu conteúdo, a qualquer lugar. ";
        
        t[498] = "To change transfer speed, please goto settings.";
        t[499] = "Para alterar a velocidade de transferência, vá para configurações. ";
        
        t[500] = "Link {0} folders to {1}";
        t[501] = "Vincular {0} pastas para {1} ";
        
        t[504] = "In Advanced tab, uncheck copy files";
        t[505] = "Na guia Avançado, desmarque copiar arquivos ";
        
        t[508] = "Free {0} day trial";
        t[509] = "Avaliação grátis por {0} dias";
        
        t[526] = "Paused";
        t[527] = "Pausado";
        
        t[530] = "If you have disconnected this drive, please reconnect it and try again. ";
        t[531] = "Se desconectou essa unidade, reconecte-a e tente novamente. ";
        
        t[536] = "This item is not on the server, cannot get link";
        t[537] = "Esse item não está no servidor, não é possível obter o link ";
        
        // "KB" hashes to 75 × 31 + 66 = 2391, and 2391 % 1061 = 269, so the home index is 538.
        t[538] = "KB";
        t[539] = "KB";
        
        // "Size" hashes to 2577441, with remainder 272 modulo 1061 and home index 544.
        t[544] = "Size";
        t[545] = "Tamanho";
        
        t[552] = "{0} files have been updated";
        t[553] = "{0} arquivos foram atualizados";
        
        // The trailing space is part of this key; "Password:" without it, at index 1438, is a
        // different key. Both map to "Senha:", so a change to that translation has to be made in
        // both entries.
        t[556] = "Password: ";
        t[557] = "Senha:";
        
        t[560] = "A new version of {0} ({1}) is available.";
        t[561] = "Uma nova versão do {0} ({1}) está  disponível";
        
        // "Exit" hashes to 2174270, whose remainder 281 doubles to home index 562. "Quit" at 1032
        // has a near-identical value that keeps its own trailing space, because values are stored
        // exactly as written.
        t[562] = "Exit";
        t[563] = "Sair";
        
        t[564] = "Tutorial";
        t[565] = "Tutorial";
        
        t[570] = "Retry";
        t[571] = "Tentar novamente ";
        
        t[576] = "Importing music to iTunes...";
        t[577] = "Importando música para iTunes... ";
        
        t[580] = "Error preparing the file for update";
        t[581] = "Ocorreu um erro ao preparar o arquivo para a atualização";
        
        t[582] = "({0} local changes)";
        t[583] = "({0} alterações locais) ";
        
        t[584] = "Conflict with another copy";
        t[585] = "Conflito com outra cópia ";
        
        t[586] = "Save the copy from this computer and replace the copy from the other computer. ";
        t[587] = "Salvar a cópia deste computador e substituir a cópia do outro computador. ";
        
        t[588] = "Input name here";
        t[589] = "Insira o nome aqui ";
        
        t[590] = "Add a folder...";
        t[591] = "Adicionar uma pasta...";
        
        t[592] = "What is a Shared {0}?";
        t[593] = "O que é um {0} compartilhado? ";
        
        t[596] = "Please edit {0} directly from the linked folder. Click here to go there.";
        t[597] = "Edite {0} diretamente a partir da pasta vinculada. Clique aqui para acessar a pasta vinculada.";
        
        t[600] = "Start up";
        t[601] = "Iniciar";
        
        t[602] = "Never keep local";
        t[603] = "Nunca manter local ";
        
        t[608] = "album";
        t[609] = new String[] { "álbum", "{0} álbuns" };
        
        t[610] = "Always cache my files";
        t[611] = "Sempre armazenar meus arquivos em cache";
        
        t[614] = "Privilege";
        t[615] = "Privilégio";
        
        t[620] = "Prepare iTunes to add your music";
        t[621] = "Preparar o iTunes para adicionar suas músicas ";
        
        t[626] = "Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
        t[627] = "Não fazer isso poderia provocar um erro na importação de suas músicas com o iTunes, causando problemas de reprodução. ";
        
        t[628] = "Error while getting {0} to the file. Please try again later.";
        t[629] = "Erro ao obter {0} para o arquivo. Tente novamente mais tarde.";
        
        t[636] = "Write failed";
        t[637] = "Falha na gravação";
        
        t[640] = "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
        t[641] = "Você está quase sem espaço em {0} ({1} restante). Clique aqui para atualizar seu armazenamento. ";
        
        // pluralEval picks the form: n = 1 gives 0 and "{0} hora", n = 5 gives 1 and "{0} horas",
        // and n = 0 also gives 0, because the n > 1 rule counts zero as singular.
        t[652] = "{0} hour";
        t[653] = new String[] { "{0} hora", "{0} horas" };
        
        t[656] = "{0} used | {1} free";
        t[657] = "{0} utilizado | {1} livre";
        
        // This entry occupies index 662, which is also the home slot of "MB" (77 × 31 + 66 = 2453,
        // 2453 % 1061 = 331, doubled to 662). Because the slot is taken, "MB" is stored further
        // along its probe sequence, at 1334.
        t[662] = "Could not connect to {0} server, please make sure you are connected to the internet";
        t[663] = "Não é possível conectar ao servidor {0}, certifique-se de que esteja conectado à internet ";
        
        t[666] = "Automatically link your music and photos with ZumoDrive. Your content will be accessible from all your devices.";
        t[667] = "Automaticamente vincular suas músicas e fotos com o ZumoDrive. Seu conteúdo será acessível a partir de todos os dispositivos.";
        
        t[670] = "Are you sure you want to stop sharing {0} with these users?";
        t[671] = "Tem certeza que deseja interromper o compartilhamento de {0} com esses  usuários? ";
        
        t[678] = "File Sync Policies";
        t[679] = "Diretivas de sincronização de arquivos";
        
        t[684] = "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@service.example to retrieve your file.";
        t[685] = "Desculpe o inconveniente. {0} não está acessível em nosso servidor, uma vez que é maior que {1}. Entre em contato com support@service.example para recuperar seu arquivo. ";
        
        t[698] = "Linked Folders";
        t[699] = "Pastas vinculadas";
        
        t[700] = "Music and Photo Integration";
        t[701] = "Integração de música e foto";
        
        t[708] = "file";
        t[709] = "arquivo";
        
        t[710] = "Proxy Host:";
        t[711] = "Proxy Host:";
        
        t[712] = "Error getting chunk";
        t[713] = "Erro ao obter o fragmento";
        
        t[714] = "Plan Recommended:";
        t[715] = "Plano recomendado:";
        
        t[716] = "Name this computer";
        t[717] = "Nomeie esse computador ";
        
        t[718] = "Importing playlist changes to iTunes...";
        t[719] = "Importando alterações da lista de reprodução para o iTunes... ";
        
        t[720] = "View photos";
        t[721] = "Exibir fotos ";
        
        t[724] = "Less hard drive space";
        t[725] = "Menos espaço na unidade de disco rígido";
        
        t[726] = "Upload my iTunes playlists (refreshed hourly)";
        t[727] = "Fazer upload das minhas listas de reprodução do iTunes (atualizar a cada hora)";
        
        t[728] = "Picasa";
        t[729] = "Picasa";
        
        // "Me" hashes to 77 × 31 + 101 = 2488, and 2488 − 2122 = 366, doubled to 732, its home
        // slot.
        t[732] = "Me";
        t[733] = "Eu ";
        
        t[734] = "Currently Linked:";
        t[735] = "Vinculado atualmente:";
        
        t[736] = "File Name";
        t[737] = "Nome do Arquivo ";
        
        t[738] = "Photos:";
        t[739] = "Fotos:";
        
        t[742] = "To add music properly:";
        t[743] = "Para adicionar música adequadamente... ";
        
        t[750] = "Ok to disable the {0} to {1}?";
        t[751] = "Ok para desativar o {0} até {1}? ";
        
        t[758] = "Download: Idle";
        t[759] = "Download: inativo ";
        
        t[762] = "used";
        t[763] = "utilizado";
        
        t[768] = "({0} local changes {1})";
        t[769] = "({0} alterações locais {1}) ";
        
        // Capitalized "Link" hashes to 2368538 and lands at home index 772. Lowercase "link"
        // hashes to 3321850, leaves 920 and lands at 1840, and the two keys never compare equal.
        t[772] = "Link";
        t[773] = "Link";
        
        t[776] = "{0} has been unlinked from {1}";
        t[777] = "{0} foi desvinculado de {1}";
        
        t[782] = "Cannot complete move because {0} is currently open.  Please close all programs.";
        t[783] = "Não é possível concluir a movimentação, pois {0} está aberto. Feche todos os programas. ";
        
        t[794] = "Documents";
        t[795] = "Documentos";
        
        t[796] = "Updating {0}...";
        t[797] = "Atualizando {0}... ";
        
        t[798] = "Moving Cache Directory...";
        t[799] = "Movendo diretório cache...";
        
        // The key starts with a space and the translation does not, so the text passed to lookup
        // must include that leading space to match.
        t[806] = " and {0} more.";
        t[807] = "e {0} mais. ";
        
        // Index 808 is also the second probe of "Error" (stored at 1926). Because this slot holds
        // a different key, that search moves on instead of stopping.
        t[808] = "To:";
        t[809] = "Para: ";
        
        t[810] = "Privilege of the share";
        t[811] = "Privilégio do compartilhamento ";
        
        t[812] = "Preparing the iTunes Import Wizard";
        t[813] = "Preparando o Assistente de importação do iTunes ";
        
        // "No" hashes to 78 × 31 + 111 = 2529, and 2529 % 1061 = 407, giving index 814.
        t[814] = "No";
        t[815] = "Não";
        
        t[816] = "Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
        t[817] = "Marque para colocar todos os seus {0} arquivos em cache neste computador o tempo todo.  Lembre-se que precisará de espaço suficiente no computador para armazenar todo o seu conteúdo.";
        
        t[818] = "{0} Console";
        t[819] = "Console do {0}";
        
        t[820] = "Please specify proxy settings";
        t[821] = "Especifique as configurações proxy";
        
        t[822] = "Storage";
        t[823] = "Armazenamento";
        
        t[824] = "Port:";
        t[825] = "Porta:";
        
        t[826] = "Sharing is just a right click away";
        t[827] = "O compartilhamento está a um clique de distância";
        
        t[834] = "Import all of your new songs and playlists from {0} into your iTunes.";
        t[835] = "Importar suas novas músicas e listas de reprodução a partir do {0} para o seu iTunes.";
        
        t[846] = "Import new iTunes content";
        t[847] = "Importar novos conteúdos do iTunes";
        
        // "PB" hashes to 80 × 31 + 66 = 2546, whose remainder 424 gives index 848.
        t[848] = "PB";
        t[849] = "PB";
        
        t[850] = "{0} now has {1} privileges on {2}";
        t[851] = "{0} agora possui {1} privilégios em {2}";
        
        t[852] = "A new {0} will be generated if this is enabled again.\n\n";
        t[853] = "Será gerado um novo {0} caso esse seja ativado novamente.\n\n";
        
        t[858] = "Automatic";
        t[859] = "Automático";
        
        t[866] = "<A>Refresh</A> my playlists now";
        t[867] = "<A>Atualizar</A> minhas listas de reprodução agora";
        
        // "Ok" hashes to 2556, with remainder 434 and index 868. "OK" hashes to 2524 instead, so
        // it would start elsewhere and not match this key.
        t[868] = "Ok";
        t[869] = "Ok";
        
        t[870] = "Cannot connect to {0} for download";
        t[871] = "Não é possível conectar a {0} para efetuar o download";
        
        t[872] = "Upload: ";
        t[873] = "Upload: ";
        
        t[874] = "{0} have been updated in the last {1}";
        t[875] = "{0} foi atualizado no último {1}";
        
        t[876] = "Permissions updated";
        t[877] = "Permissões atualizadas ";
        
        t[886] = "Download local copy";
        t[887] = "Efetuar download da cópia local";
        
        t[900] = "You can now start using {0}, here are some things you may want to explore.";
        t[901] = "Agora, é possível começar a utilizar {0}. Aqui são apresentadas algumas coisas que talvez você deseje explorar. ";
        
        t[908] = "Advanced";
        t[909] = "Avançado ";
        
        t[910] = "Could not finish wizard";
        t[911] = "Não é possível encerrar o assistente";
        
        t[914] = "Cancel";
        t[915] = "Cancelar";
        
        t[920] = "Shares removed";
        t[921] = "Compartilhamentos removidos  ";
        
        t[922] = "Ignore";
        t[923] = "Ignorar";
        
        t[928] = "Thank you!";
        t[929] = "Obrigado! ";
        
        t[930] = "Current:";
        t[931] = "Atual:";
        
        t[932] = "Choose whether you would like ZumoDrive to run when your computer starts up.";
        t[933] = "Escolha se deseja que o ZumoDrive seja executado ao ligar seu computador.";
        
        t[936] = "Stop sharing file";
        t[937] = "Interromper compartilhamento de arquivo ";
        
        t[940] = "Drag files here";
        t[941] = "Arraste seus arquivos para esse local";
        
        t[946] = "Please install the update manually";
        t[947] = "Instale a atualização manualmente";
        
        t[948] = "\"Always Cache\" mode is on";
        t[949] = "O modo \"Sempre em cache\" está ativado";
        
        t[950] = "Applying configuration changes...";
        t[951] = "Aplicando alterações na configuração...";
        
        t[954] = "Downloading music metadata...";
        t[955] = "Efetuando o download dos metadados de música... ";
        
        t[968] = "{0} - Authentication failed";
        t[969] = "{0} - Falha na autenticação ";
        
        t[972] = "Please sign in to your {0} account";
        t[973] = "Entre em sua conta do {0}";
        
        t[980] = "Remove selected user from the shared {0}";
        t[981] = "Remover usuário selecionado do {0} compartilhado";
        
        t[984] = "My files have changed";
        t[985] = "Meus arquivos foram alterados";
        
        t[986] = "Total Selected:";
        t[987] = "Total selecionado:";
        
        t[988] = "Subject:";
        t[989] = "Assunto: ";
        
        // Worked collision with wrap-around: "Free" hashes to 2198156, and its remainder 825
        // modulo 1061 gives home 1650, which holds the "An error occurred while trying to apply…"
        // key. The step is (2198156 % 1059 + 1) × 2 = 732 × 2 = 1464. Then 1650 + 1464 = 3114,
        // which is at least 2122, so 3114 − 2122 = 992, where this key matches.
        t[992] = "Free";
        t[993] = "Grátis";
        
        t[1002] = "View online";
        t[1003] = "Exibição online";
        
        t[1004] = "Unlink this folder";
        t[1005] = "Desvincular esta pasta";
        
        t[1006] = "Manual proxy setup";
        t[1007] = "Configuração manual do proxy ";
        
        t[1012] = "AutoUpdate failed";
        t[1013] = "Falha na atualização automática";
        
        t[1014] = "Upload: Idle";
        t[1015] = "Upload: inativo ";
        
        t[1020] = "Get Embed Code";
        t[1021] = "Obter o código incorporado ";
        
        t[1022] = "Calculating folder sizes...";
        t[1023] = "Calculando tamanhos de pasta... ";
        
        // "Quit" hashes to 2528879, with remainder 516 modulo 1061 and home index 1032.
        t[1032] = "Quit";
        t[1033] = "Sair ";
        
        t[1034] = "Always keep local";
        t[1035] = "Manter sempre local ";
        
        t[1036] = "Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
        t[1037] = "Obter links para seus arquivos e álbuns de fotos on-line, colaborar em documentos com grupos de  pessoas, ou adicionar arquivos em seu blog. ";
        
        t[1046] = "No proxy server";
        t[1047] = "Sem servidor proxy";
        
        t[1058] = "Pictures:";
        t[1059] = "Imagens: ";
        
        // "Yes" hashes to 88775, and 88775 % 1061 = 712, so its home is 1424, which holds "There
        // was an error getting the file…". The step is (88775 % 1059 + 1) × 2 = 879 × 2 = 1758,
        // and 1424 + 1758 = 3182 wraps to 1060, this slot.
        t[1060] = "Yes";
        t[1061] = "Sim ";
        
        t[1064] = "{0} selected";
        t[1065] = "{0} selecionado";
        
        t[1072] = "If you choose ok, {0} will temporarily be used as your local storage drive.";
        t[1073] = "Ao escolher Ok, {0} será utilizado temporariamente como sua  unidade de armazenamento local. ";
        
        t[1078] = "You need an internet connection to set up {0}.";
        t[1079] = "Para configurar o {0}, é necessária uma conexão com a internet. ";
        
        t[1090] = "{0} month";
        t[1091] = new String[] { "mês {0}", "{0} meses" };
        
        t[1092] = "Please create {0} directly from the linked folder. Click here to go there.";
        t[1093] = "Crie {0} diretamente a partir da pasta vinculada. Clique aqui para acessar a pasta vinculada.";
        
        // "TB" hashes to 84 × 31 + 66 = 2670, and 2670 % 1061 = 548, giving index 1096.
        t[1096] = "TB";
        t[1097] = "TB";
        
        t[1100] = "Open {0}";
        t[1101] = "Abrir {0} ";
        
        t[1102] = "Someone";
        t[1103] = "Alguém";
        
        t[1112] = "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
        t[1113] = "Não foi possível conectar ao serviço do {0}. Certifique-se de que esteja conectado à internet. Podem ocorrer problemas se estiver usando um servidor proxy. Para obter ajuda, entre em contato com o suporte em {1}.";
        
        t[1114] = "View and edit";
        t[1115] = "Exibir e editar";
        
        t[1116] = "{0} ago";
        t[1117] = "{0} atrás";
        
        t[1118] = "Please delete {0} directly from the linked folder. Click here to go there.";
        t[1119] = "Apague  {0} diretamente a partir da pasta vinculada. Clique aqui para acessar a pasta vinculada.";
        
        t[1128] = "You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
        t[1129] = "É necessário, no mínimo, {0} de  espaço livre em {1} para mover o seu diretório cache {2}. Libere algum espaço e tente novamente. Gostaria de tentar novamente? ";
        
        t[1130] = "Share files easily";
        t[1131] = "Compartilhar arquivos facilmente ";
        
        t[1132] = "month";
        t[1133] = "mês";
        
        t[1136] = "You do not have permission to share {0}";
        t[1137] = "Você não tem permissão para compartilhar {0}";
        
        t[1138] = "Select a folder to be linked to {0}.";
        t[1139] = "Selecionar uma pasta para ser vinculada a {0}.";
        
        t[1144] = "Version {0}";
        t[1145] = "Versão {0}";
        
        t[1146] = "Sync Policy";
        t[1147] = "Política de sincronização";
        
        t[1152] = "Files shared";
        t[1153] = "Arquivos compartilhados ";
        
        t[1158] = "View online, no download";
        t[1159] = "Exibição on-line, não efetuar download";
        
        t[1164] = "iTunes Playlists";
        t[1165] = "Listas de reprodução do iTunes";
        
        t[1166] = "Estimated Completion: ";
        t[1167] = "Conclusão estimada: ";
        
        t[1172] = "Please give a name to this computer";
        t[1173] = "Nomeie esse computador ";
        
        t[1174] = "Calculating...";
        t[1175] = "Calculando... ";
        
        t[1176] = "{0} millisecond";
        t[1177] = new String[] { "{0} milissegundo ", "{0} milisegundos" };
        
        t[1180] = "Loading...";
        t[1181] = "Carregando... ";
        
        t[1182] = "{0} file left to upload";
        t[1183] = new String[] { "Falta(m) {0} arquivo(s) para efetuar o upload", "Faltam {0} arquivos para efetuar o upload" };
        
        t[1184] = "Loading file...";
        t[1185] = "Carregando arquivo... ";
        
        t[1186] = "Shared {0}";
        t[1187] = "{0}  compartilhado";
        
        t[1190] = "The host/port combination is invalid";
        t[1191] = "A combinação host/porta é inválida ";
        
        t[1196] = "No Document folders found.";
        t[1197] = "Nenhuma pasta de documentos foi encontrada.";
        
        t[1200] = "Notify me when:";
        t[1201] = "Notificar-me quando: ";
        
        t[1206] = "Upgrade Account";
        t[1207] = "Atualizar conta";
        
        t[1214] = "{0} is a system directory and cannot be linked to {1}.";
        t[1215] = "{0} é um diretório do sistema e não pode ser vinculado a {1}.";
        
        t[1218] = "About";
        t[1219] = "Sobre";
        
        // "\n\n" ends both the key and the value; a key passed in without the two newlines is a
        // different string and misses this entry.
        t[1224] = "Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
        t[1225] = "Não é possível gravar em {0}, pois não há espaço em disco suficiente. {0} requer no mínimo {1} de espaço livre para ser executado. ";
        
        t[1226] = "Cannot delete file";
        t[1227] = "Não é possível excluir o arquivo";
        
        t[1230] = "View Only";
        t[1231] = "Apenas exibição";
        
        t[1232] = "Owner";
        t[1233] = "Proprietário ";
        
        t[1238] = "Run on start up";
        t[1239] = "Executar ao iniciar";
        
        t[1242] = "Would you like to automatically add your music now?";
        t[1243] = "Gostaria de adicionar sua música automaticamente? ";
        
        t[1244] = "Install Software Update";
        t[1245] = "Instalar Atualização de Software ";
        
        t[1250] = "View Change";
        t[1251] = "Visualizar alteração";
        
        t[1252] = "Click here to upgrade:";
        t[1253] = "Clique aqui para atualizar";
        
        t[1260] = "Please check your connection and try again.";
        t[1261] = "Verifique sua conexão e tente novamente. ";
        
        t[1268] = "Settings";
        t[1269] = "Configurações";
        
        t[1270] = "Successfully sent your message for {0}";
        t[1271] = "Sua mensagem para {0} foi enviada com sucesso ";
        
        t[1274] = "A new update is available";
        t[1275] = "Uma nova atualização está disponível";
        
        t[1276] = "Settings error";
        t[1277] = "Erro de configurações ";
        
        t[1278] = "Not enough space";
        t[1279] = "Não há espaço suficiente";
        
        t[1280] = "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
        t[1281] = "Sua conta foi criada com sucesso, mas ocorreu um erro no servidor. Saia do {0} e entre novamente mais tarde. ";
        
        t[1288] = "Successfully removed shares for {0}";
        t[1289] = "Os compartilhamentos foram removidos com sucesso por {0}";
        
        t[1292] = "I have new media to import";
        t[1293] = "Tenho uma nova mídia para importar";
        
        t[1296] = "Import Into iTunes";
        t[1297] = "Importar para iTunes";
        
        t[1300] = "Sign Up Free";
        t[1301] = "Registre-se gratuitamente ";
        
        t[1304] = "Don't show this again";
        t[1305] = "Não exibir novamente";
        
        t[1312] = "Link to the photo album:";
        t[1313] = "Link para o álbum de fotos: ";
        
        t[1316] = "over";
        t[1317] = "sobre";
        
        t[1320] = "Slower";
        t[1321] = "Mais lento ";
        
        t[1328] = "Always Cache";
        t[1329] = "Sempre armazenar em cache";
        
        t[1332] = "You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
        t[1333] = "Você escolheu alterar o disco rígido local que o {0} armazena os arquivos em cache. Alterar a unidade do armazenamento em cache fará com que o {0} seja reiniciado e isso poderá demorar alguns minutos para ser feito. Tem certeza de que deseja continuar? ";
        
        // Reached by one probe step. Home slot 662 is occupied, the step is (2453 % 1059 + 1) × 2
        // = 336 × 2 = 672, and 662 + 672 = 1334, which is below 2122, so no wrap is needed. If
        // index 662 were emptied, lookup("MB") would stop at that null and return null.
        t[1334] = "MB";
        t[1335] = "MB";
        
        t[1344] = "Proxy Settings";
        t[1345] = "Configurações Proxy";
        
        t[1346] = "Hybrid Cloud Storage";
        t[1347] = "Armazenamento híbrido em nuvem ";
        
        t[1350] = "You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
        t[1351] = "É necessário {0} de espaço livre em {1} para mover o seu diretório cache {2}. Libere algum espaço e tente novamente. Gostaria de tentar novamente?";
        
        t[1352] = "Calculating number of photos...";
        t[1353] = "Calculando número de fotos... ";
        
        t[1354] = "Error saving your file metadata to {0}.";
        t[1355] = "Ocorreu um erro ao salvar os metadados de seu arquivo em {0}. ";
        
        t[1366] = "Importing playlists...";
        t[1367] = "Importando listas de reprodução... ";
        
        t[1368] = "Please authorize the update when asked.";
        t[1369] = "Autorize a atualização quando solicitado. ";
        
        t[1370] = "Local Storage Drive";
        t[1371] = "Unidade de armazenamento local ";
        
        t[1372] = "Don't have an account?";
        t[1373] = "Não possui uma conta? ";
        
        t[1374] = "Notifications";
        t[1375] = "Notificações";
        
        t[1376] = "Updated several files. {0} will be working silently for a while.";
        t[1377] = "Diversos arquivos foram atualizados. {0} trabalhará em silêncio por alguns instantes.";
        
        t[1378] = "Others:";
        t[1379] = "Outros:";
        
        t[1380] = "Ready";
        t[1381] = "Pronto";
        
        t[1384] = "You have new playlists ready to be imported into iTunes.";
        t[1385] = "Existem novas listas de reprodução disponíveis para serem importadas para o iTunes.";
        
        t[1386] = "Start";
        t[1387] = "Iniciar";
        
        t[1390] = "Starting import...";
        t[1391] = "Iniciando importação... ";
        
        t[1396] = "No Music folders found.";
        t[1397] = "Nenhuma pasta de músicas foi encontrada.";
        
        t[1400] = "Faster file access";
        t[1401] = "Acesso mais rápido aos arquivos";
        
        t[1404] = "Install {0} update now?";
        t[1405] = "Instalar a atualização do {0}? ";
        
        t[1406] = "Streaming {0} file...";
        t[1407] = new String[] { "A enviar arquivo {0}...", "A enviar arquivos {0}..." };
        
        t[1410] = "Another operation requested for this to stop";
        t[1411] = "Outra operação solicitou a interrupção dessa ";
        
        t[1412] = "Please wait until {0} has finished calculating folder sizes to continue.";
        t[1413] = "Aguarde até que {0} tenha concluído o cálculo do tamanho da pasta para prosseguir.";
        
        // Index 1424 is the home slot of "Yes"; because this key fills it, the search for "Yes"
        // continues to 1060.
        t[1424] = "There was an error getting the file from {0}.";
        t[1425] = "Ocorreu um erro ao obter o arquivo de {0}. ";
        
        t[1426] = "Click Get Link to enable link to this {0}";
        t[1427] = "Clique em Obter vínculo para habilitar o vínculo para esta {0}";
        
        t[1430] = "Please enter your password to authorize the update.";
        t[1431] = "Insira sua senha para autorizar a atualização. ";
        
        t[1434] = "You do not have enough space in your {0} to link the folders you have selected.";
        t[1435] = "Não há espaço suficiente em seu {0} para vincular as pastas selecionadas.";
        
        t[1436] = "Automatically locate your music and photos and link them to {0}.";
        t[1437] = "Localizar automaticamente suas músicas e fotos e vinculá-las ao {0}.";
        
        t[1438] = "Password:";
        t[1439] = "Senha:";
        
        t[1440] = "Status";
        t[1441] = "Status";
        
        t[1442] = "{0} file left to download";
        t[1443] = new String[] { "Falta(m) {0} arquivo(s) para efetuar o download", "Faltam {0} arquivos para efetuar o download" };
        
        t[1446] = "Add music from your {0} to iTunes";
        t[1447] = "Adicionar música do {0} para o iTunes ";
        
        t[1448] = "Next >";
        t[1449] = "Próximo > ";
        
        t[1456] = "Rename";
        t[1457] = "Renomear";
        
        t[1460] = "Change storage drive";
        t[1461] = "Alterar unidade de armazenamento  ";
        
        t[1462] = "Upgrade {0}";
        t[1463] = "Atualizar {0}";
        
        t[1468] = "{0} - Share...";
        t[1469] = "{0} - Compartilhar...";
        
        t[1470] = "Notification";
        t[1471] = "Notificação ";
        
        t[1474] = "A new version of {0} is available";
        t[1475] = "Uma nova versão do {0} está disponível";
        
        // "Share" hashes to 79847359, with remainder 743 modulo 1061 and home index 1486.
        t[1486] = "Share";
        t[1487] = "Compartilhar ";
        
        t[1488] = "Download";
        t[1489] = "Download";
        
        t[1492] = "This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
        t[1493] = "Esse computador foi desautorizado remotamente, caso isso tenha sido feito por engano, entre no ZumoDrive novamente ";
        
        t[1496] = "You may not use any of the following characters: ";
        t[1497] = "Não é possível utilizar os caracteres a seguir: ";
        
        t[1498] = "No Other folders found.";
        t[1499] = "Nenhuma outra pasta foi encontrada.";
        
        t[1500] = "Receiving";
        t[1501] = "Recebendo ";
        
        t[1502] = "Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
        t[1503] = "Certifique-se de que a opção copiar-arquivos está desmarcada nas Preferências avançadas do iTunes, ou o seguinte processo poderia levar muito tempo. Continuar o processo de importação? ";
        
        t[1510] = "Embed";
        t[1511] = "Incorporado ";
        
        t[1514] = "Computer deauthorized";
        t[1515] = "Computador desautorizado ";
        
        t[1516] = "{0}/sec";
        t[1517] = "{0}/seg ";
        
        t[1526] = "Signing in...";
        t[1527] = "Entrando em...";
        
        t[1532] = "Change Computer Name Failed";
        t[1533] = "Falha ao alterar o nome do computador ";
        
        t[1534] = "Save your copy and replace {0}'s file. ";
        t[1535] = "Salve sua cópia e substitua o arquivo de {0} ";
        
        t[1538] = "Drive Letter";
        t[1539] = "Letra da Unidade  ";
        
        t[1552] = "Authentication (if required)";
        t[1553] = "Autenticação (se solicitado) ";
        
        t[1556] = "All changes you replace will be kept in a previous version of this file.";
        t[1557] = "Todas as alterações substituídas por você serão mantidas em uma versão anterior desse arquivo. ";
        
        t[1566] = "{0} Tray Icon";
        t[1567] = "Ícone de bandeja do {0}";
        
        t[1570] = "Enjoy streaming your music from {0}.";
        t[1571] = "Aproveite o streaming de sua música a partir de {0}. ";
        
        t[1578] = "Linked folder does not exist";
        t[1579] = "Pasta vinculada não existe";
        
        // pluralEval(1) = 0 selects "{0} segundo"; pluralEval(2) = 1 selects "{0} segundos". The
        // English plural "{0} seconds" holds the same position among the plural entries in
        // get_msgid_plural_table.
        t[1580] = "{0} second";
        t[1581] = new String[] { "{0} segundo", "{0} segundos" };
        
        t[1582] = "Have your content everywhere";
        t[1583] = "Tenha seu conteúdo em qualquer lugar ";
        
        t[1584] = "{0} - Share - {1}";
        t[1585] = "{0} - Compartilhar - {1}";
        
        t[1588] = "You currently will need {0} (you have {1} available)";
        t[1589] = "Atualmente, você precisa de {0} (você tem {1} disponível)";
        
        t[1590] = "Opening {0}";
        t[1591] = "Abrindo {0} ";
        
        t[1594] = "Get Link";
        t[1595] = "Obter o link";
        
        t[1600] = "{0} minute";
        t[1601] = new String[] { "{0} minuto", "{0} minutos" };
        
        t[1602] = "{0} folders have been unlinked from {1}";
        t[1603] = "{0} pastas foram desvinculadas de {1}";
        
        t[1604] = "Error accessing local storage drive";
        t[1605] = "Erro ao acessar a unidade de armazenamento local  ";
        
        t[1606] = "Faster";
        t[1607] = "Mais rápido ";
        
        t[1608] = "Try Again";
        t[1609] = "Tente novamente";
        
        t[1614] = "{0} Notification";
        t[1615] = "Notificação {0}";
        
        t[1618] = "Uploading";
        t[1619] = "Fazendo upload";
        
        t[1620] = "{0} will be shared the next time you connect to the internet";
        t[1621] = "{0} serão compartilhados na próxima vez que se conectar à internet";
        
        t[1624] = "Please wait while we retrieve your file structure, this may take a few minutes.";
        t[1625] = "Aguarde enquanto recuperamos sua estrutura de arquivo, isso pode demorar alguns minutos. ";
        
        t[1626] = "Discard any changes you have made.";
        t[1627] = "Descartar quaisquer alterações que tenha feito. ";
        
        t[1630] = "{0} was revealed.";
        t[1631] = "{0} foi descoberto.";
        
        t[1642] = "View and download";
        t[1643] = "Exibir e efetuar o download";
        
        t[1646] = "{0} cannot be linked to {1}.  It may exist on a network drive.";
        t[1647] = "{0} não pode ser vinculado a {1}. Ele pode existir em uma unidade de rede.";
        
        t[1648] = "Previous";
        t[1649] = "Anterior ";
        
        // Index 1650 is the home slot of "Free"; because this key fills it, the search for "Free"
        // steps on by 1464 and wraps to 992.
        t[1650] = "An error occurred while trying to apply the wizard settings: ";
        t[1651] = "Ocorreu um erro ao tentar aplicar as configurações do assistente: ";
        
        t[1652] = "Please wait..";
        t[1653] = "Aguarde.. ";
        
        t[1658] = "{0} is too large";
        t[1659] = "{0} é muito grande";
        
        t[1660] = "Please click here to install the update.";
        t[1661] = "Clique aqui para instalar a atualização";
        
        t[1662] = "Select folders you would like to link with {0}";
        t[1663] = "Selecionar as pastas para vincular a {0}";
        
        t[1674] = "Files will be shared";
        t[1675] = "Os arquivos serão compartilhados ";
        
        t[1676] = "Other:";
        t[1677] = "Outros:";
        
        t[1682] = "Abort";
        t[1683] = "Interromper";
        
        t[1686] = "Disabling this {0} will permanently prevent access to the {1}. ";
        t[1687] = "Desativar esse {0} irá impedir permanentemente o acesso ao {1}. ";
        
        t[1688] = "Error selecting folder";
        t[1689] = "Erro ao selecionar a pasta";
        
        t[1700] = "Storage updated on {0}";
        t[1701] = "Armazenamento atualizado no {0}";
        
        t[1702] = "{0} has been renamed to {1}";
        t[1703] = "{0} foi renomeado para {1}";
        
        t[1706] = "{0} has been unlinked.";
        t[1707] = new String[] { "{0} foi desvinculado.", "{0} pastas foram desvinculadas." };
        
        t[1708] = "{0} of {1} songs imported...";
        t[1709] = "{0} de {1} músicas importadas...";
        
        t[1712] = "You do not have permission to save {0} in {1}";
        t[1713] = "Você não tem permissão para salvar {0} em {1} ";
        
        t[1720] = "Disable Embed Access";
        t[1721] = "Desativar o acesso incorporado ";
        
        t[1722] = "What would you like to do?";
        t[1723] = "O que gostaria de fazer? ";
        
        t[1726] = "Could not aggregate {0} library.";
        t[1727] = "Não foi possível adicionar a biblioteca {0}.";
        
        t[1728] = "Access from browser";
        t[1729] = "Acessar a partir do navegador ";
        
        t[1734] = "We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
        t[1735] = "Estamos fazendo alguns ajustes para acelerar a execução do {0}. Enquanto isso, divirta-se com o jogo do {0}! ";
        
        t[1736] = "Click Get Embed Code to enable embedding of this {0}";
        t[1737] = "Clique em Obter código incorporado para habilitar a incorporação deste {0}";
        
        t[1738] = "Please move {0} to {1} directly from the linked folder. Click here to go there.";
        t[1739] = "Mova {0} para {1} diretamente da pasta vinculada. Clique aqui para acessar a pasta vinculada.";
        
        t[1740] = "folder";
        t[1741] = "Pasta";
        
        t[1742] = "Streaming {0}";
        t[1743] = "Streaming {0}";
        
        t[1744] = "Cannot connect to server.";
        t[1745] = "Não é possível conectar ao servidor. ";
        
        t[1748] = "Username:";
        t[1749] = "Nome do usuário: ";
        
        t[1752] = "Network";
        t[1753] = "Rede ";
        
        t[1754] = "Link folder to {0}";
        t[1755] = "Vincular pasta a {0}: ";
        
        t[1756] = "{0} - More";
        t[1757] = "{0} - Mais";
        
        t[1762] = "Save your copy of the file with a new name: {0}";
        t[1763] = "Salvar sua cópia com um novo nome {0}. ";
        
        t[1766] = "{0} free of {1}";
        t[1767] = "{0} livre de {1}";
        
        t[1772] = "{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
        t[1773] = "{0} é uma unidade especial em seu computador que está  conectada a internet. É possível usar a {0} como uma unidade normal. Os arquivos salvos na {0} são armazenados com segurança na nuvem. ";
        
        t[1774] = "iTunes Import Wizard";
        t[1775] = "Assistente de importação do iTunes ";
        
        t[1776] = "{0} is now linked to {1}";
        t[1777] = "{0} está agora vinculado a {1}";
        
        t[1784] = "Setup finished";
        t[1785] = "Configuração finalizada";
        
        // The two trailing newlines are part of the key as well as the value; the same words
        // without them form another key.
        t[1788] = "Error accessing your local storage drive: {0} is no longer available.\n\n";
        t[1789] = "Erro ao acessar sua unidade de armazenamento local : {0} não está mais disponível.\n\n";
        
        t[1790] = "Download: ";
        t[1791] = "Download: ";
        
        t[1792] = "Overwrite";
        t[1793] = "Sobrescrever ";
        
        // Neither form contains {0}, so this entry, like "playlist", supplies only the noun, and
        // the count is not inside it.
        t[1794] = "song";
        t[1795] = new String[] { "música", "músicas" };
        
        t[1804] = "You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
        t[1805] = "Será possível obter o link após o {0} acabar de fazer o upload. Enquanto isso, tente a opção \\\"shared {0}\\\"";
        
        t[1806] = "Transfer Summary";
        t[1807] = "Resumo da Transferência ";
        
        // Index 1812 is the home slot of "Error"; because this key fills it, that search takes its
        // first step from here.
        t[1812] = "Streaming pop-ups";
        t[1813] = "Pop-ups de streaming ";
        
        t[1818] = "< Previous";
        t[1819] = "< Anterior ";
        
        t[1820] = "Access your music and photos anywhere";
        t[1821] = "Acesse suas músicas e fotos em qualquer lugar";
        
        t[1822] = "{0} day";
        t[1823] = new String[] { "dia {0}", "{0} dias" };
        
        t[1830] = "Copy to clipboard";
        t[1831] = "Copiar para a área de transferência.";
        
        t[1832] = "An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
        t[1833] = "Ocorreu um erro ao mover seu diretório cache. Libere mais espaço em {0} e execute o {1} novamente para concluir essa operação. ";
        
        t[1840] = "link";
        t[1841] = "link";
        
        t[1844] = "User";
        t[1845] = "Usuário";
        
        t[1848] = "{0} is already linked to {1}.";
        t[1849] = "{0} já está vinculado a {1}.";
        
        t[1856] = "New files available on {0}";
        t[1857] = "Novos arquivos disponíveis em {0}";
        
        t[1858] = "Conflict with copy from your other computer";
        t[1859] = "Conflito com a cópia de outro computador";
        
        t[1862] = "We are now detecting your iTunes settings";
        t[1863] = "No momento, estamos detectando as configurações do iTunes";
        
        t[1870] = "By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
        t[1871] = "Ao escolher efetuar o download de uma cópia local, você está dizendo ao {0} para efetuar o download do arquivo temporariamente para utilização off-line. Deseja continuar? ";
        
        t[1874] = "Could not save file";
        t[1875] = "Não é possível salvar o arquivo ";
        
        t[1876] = "We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
        t[1877] = "É possível adicionar automaticamente todas as suas músicas de {0} para o iTunes. Todas as músicas serão enviadas enquanto você as toca no iTunes. ";
        
        t[1878] = "{0} Excluded Folders";
        t[1879] = "{0} pastas excluídas";
        
        t[1880] = "{0} Web Access";
        t[1881] = "Acesso à web {0}";
        
        t[1882] = "{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.";
        t[1883] = "{0} será encerrado enquanto está sendo atualizado. Ele iniciará automaticamente após a conclusão da instalação.\n\n Clique em OK para instalar a atualização. ";
        
        t[1894] = "The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}";
        t[1895] = "O nome do computador inserido é inválido.\n\nO nome não pode estar vazio e não pode conter os caracteres a seguir: {0} ";
        
        t[1896] = "Successfully shared {0} with {1} recipients";
        t[1897] = "{0} foi compartilhado com sucesso com  {1} recipientes ";
        
        t[1898] = "Shares will be removed";
        t[1899] = "Os compartilhamentos serão removidos  ";
        
        t[1900] = "Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
        t[1901] = "Escolha a quantidade de espaço em sua unidade de disco rígido que você disponibilizará para o {0} utilizar para o armazenamento em cache. Quanto mais espaço disponibilizado, mais rápido será o acesso aos seus arquivos mais comumente utilizados. ";
        
        t[1902] = "We could not connect to our server. If you are connecting through a proxy server please specify the settings";
        t[1903] = "Não foi possível conectar ao nosso servidor. Se estiver conectado através de um servidor proxy, especifique as configurações ";
        
        t[1906] = "You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
        t[1907] = "É possível clicar no ícone do menu de status para abrir o {0}, alterar as configurações ou verificar o status da transferência dos seus arquivos. ";
        
        t[1910] = "Unlink {0} folders";
        t[1911] = "Desvincular {0} pastas";
        
        t[1912] = "You have new songs and playlists ready to be imported into iTunes.";
        t[1913] = "Existem novas músicas e listas de reprodução disponíveis para serem importadas para o iTunes.";
        
        // The "0" here is ordinary text, not an argument; only a number in braces, such as {0},
        // marks a placeholder.
        t[1918] = "Manual (0 is unthrottled)";
        t[1919] = "Manual (0 para não suspenso)";
        
        t[1920] = "Close";
        t[1921] = "Fechar";
        
        t[1922] = "Music:";
        t[1923] = "Música: ";
        
        // Two-collision chain: "Error" hashes to 67232232, and 67232232 % 1061 = 906 gives home
        // 1812 ("Streaming pop-ups"). The step is (67232232 % 1059 + 1) × 2 = 559 × 2 = 1118.
        // First 1812 + 1118 = 2930 wraps to 808 ("To:"), then 808 + 1118 = 1926, where this key
        // matches after three comparisons.
        t[1926] = "Error";
        t[1927] = "Erro";
        
        t[1928] = "Link to this {0}:";
        t[1929] = "Link para {0}: ";
        
        t[1934] = "Other";
        t[1935] = "Outro ";
        
        t[1938] = "The users you specified will have their shares removed from {0} the next time you connect to the internet";
        t[1939] = "Os usuários especificados terão seus compartilhamentos removidos de {0} na próxima vez que você se conectar à internet ";
        
        t[1940] = "Privilege:";
        t[1941] = "Privilégios:";
        
        t[1944] = "Successfully shared {0} with {1}";
        t[1945] = "{0} foi compartilhado com sucesso com  {1} ";
        
        t[1948] = "Sign in";
        t[1949] = "Entrar";
        
        t[1952] = "Are you sure you want to stop sharing {0} with {1}?";
        t[1953] = "Tem certeza que deseja interromper o compartilhamento de {0} com {1}? ";
        
        t[1954] = "{0} is now available.";
        t[1955] = "{0} está disponível";
        
        t[1956] = "Console page was opened to settings page.";
        t[1957] = "A página do console foi aberta na página de configurações. ";
        
        t[1962] = "Estimated Completion: Done";
        t[1963] = "Conclusão estimada: feito ";
        
        t[1970] = "{0} is a subfolder of {1}, which is already linked to {2}.";
        t[1971] = "{0} é uma subpasta de {1}, que já está vinculada a {2}.";
        
        t[1972] = "Calculating number of songs...";
        t[1973] = "Calculando número de músicas... ";
        
        t[1984] = "Loading folder structure";
        t[1985] = "Carregando estrutura de pasta";
        
        t[1986] = "No linked folders yet. Link a folder to access it on your other computers";
        t[1987] = "Nenhuma pasta foi vinculada. Vincule uma pasta para acessá-la em seus outros computadores";
        
        t[1990] = "Conflict with {0}'s copy";
        t[1991] = "Conflito com a cópia de {0} ";
        
        t[1994] = "Import complete!";
        t[1995] = "Importação concluída! ";
        
        t[2000] = "Automatically detect settings";
        t[2001] = "Detectar as configurações automaticamente";
        
        t[2006] = "Name your computer.  You may not use any of the following characters: {0}";
        t[2007] = "Nomeie o seu computador. Não é possível utilizar os caracteres a seguir: {0} ";
        
        t[2008] = "Are you behind a proxy?";
        t[2009] = "Você está usando um proxy? ";
        
        t[2010] = "Email: ";
        t[2011] = "E-mail: ";
        
        t[2014] = "Storage Usage";
        t[2015] = "Utilização do Armazenamento";
        
        t[2020] = "Documents:";
        t[2021] = "Documentos: ";
        
        t[2026] = "Preparing your files";
        t[2027] = "Preparando seus arquivos ";
        
        t[2030] = "Would you like to continue showing these pop-ups when you stream files in the future?\n\nTo change your preference in the future, please right click the {0} tray icon and go to Settings...";
        t[2031] = "Gostaria de continuar a exibir essas janelas pop-ups quando transmitir seus arquivos futuramente?\n\nPara alterar sua preferência, clique com o botão direito do mouse no ícone de bandeja do {0} e vá para Configurações... ";
        
        t[2040] = "Cannot complete move.  Symlinks cannot be moved.";
        t[2041] = "Não é possível concluir a movimentação. Não é possível mover Symlinks. ";
        
        t[2048] = "Change local storage drive permanently";
        t[2049] = "Alterar unidade de armazenamento local permanentemente";
        
        // The translation puts {0} at the end rather than the start; only the placeholder index
        // ties it to the argument.
        t[2052] = "{0}'s";
        t[2053] = "de {0}";
        
        t[2054] = "{0} was opened.";
        t[2055] = "{0} foi aberto.";
        
        // pluralEval picks between "foto" and "{0} fotos"; only the plural form carries the count.
        t[2068] = "photo";
        t[2069] = new String[] { "foto", "{0} fotos" };
        
        t[2074] = "Scanning for media folders...";
        t[2075] = "Procurando por pastas de mídia...";
        
        t[2084] = "The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
        t[2085] = "O usuário que compartilhou {0} com você optou por não permitir que você o compartilhe. Entre em contato com o usuário para obter permissão. ";
        
        t[2086] = "Click here to install the update";
        t[2087] = "Clique aqui para instalar a atualização";
        
        t[2092] = "Welcome to {0}";
        t[2093] = "Bem-vindo a {0}";
        
        t[2094] = "Complete the following quick steps carefully";
        t[2095] = "Conclua, com cuidado, os seguintes passos rápidos";
        
        t[2096] = "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
        t[2097] = "Sua conta do {0} está com pouco espaço em disco, portanto o upload de alguns arquivos pode não ser efetuado corretamente. Clique aqui para atualizar seu armazenamento. ";
        
        t[2104] = "Cannot complete copy.  Cannot copy symlinks.";
        t[2105] = "Não é possível concluir a cópia. Não é possível copiar symlinks. ";
        
        // This is the highest filled pair. Indices 2114 to 2120 stay null, so a getKeys scan past
        // this slot reaches 2122 and ends.
        t[2112] = "{0} year";
        t[2113] = new String[] { "ano {0}", "{0} anos" };
        

        // Assigned after every entry is in place. The JVM finishes static initialization before
        // any other code can use the class, so every method sees the complete table.
        table = t;
    }
    

    /**
     * Returns the English plural texts for the 17 String[] values, in ascending order of their
     * table indices (48, 288, 424, …, 2112). Element i therefore pairs with the i-th plural entry
     * met when scanning the table from index 0. The order follows table placement, not any sort,
     * so adding or moving a plural entry changes positions. A new array is built on each call, so
     * a caller that alters it affects no other caller.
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
 
    /**
     * Returns the raw stored value: a String, a two-element String[] for plural entries, or null
     * when the key is absent. The hash picks a home pair slot, a second hash picks a step, and
     * probing stops at the first matching key or the first null key slot. Cost is one comparison
     * per occupied slot on the chain, for example three for "Error".
     */
    public Object lookup(String key)
    {
        // A null key throws NullPointerException here. Masking with 0x7fffffff clears the sign
        // bit, so the remainder lies in 0..1060 even for negative hashes, and the shift doubles it
        // to an even key index in 0..2120; "B" hashes to 66 and gets index 132.
        int hashcode = key.hashCode();
        // Lookup in the table (open addressing with double hashing).
        int _index = ((hashcode & 0x7fffffff) % 1061) << 1;
        // Reading the home slot first serves the no-collision case without computing the step.
        Object found = table[_index];
        // An empty home slot proves the key is absent, because a stored key always fills the first
        // empty slot on its own chain. For example, lookup("A") hashes to 65, giving index 130,
        // which is never assigned, so it returns null after one read.
        if (found == null)
          return null;
        // Keys with an equal hash but different text fail this test and go on to probing.
        if (key.equals(found))
          return table[_index + 1];
        // The step comes from a second modulus, 1059, so keys sharing a home slot usually take
        // different paths. Its value before doubling is 1..1059, never zero; because 1061 is
        // prime, any such step visits all 1061 pair slots before repeating. Doubling keeps the
        // probe on even key indices, and "MB" gets step 672.
        int _incr = (((hashcode & 0x7fffffff) % 1059) + 1) << 1;
        // The loop has no counter. It ends at a match, or at a null key slot, which it must reach
        // because the probe passes through every pair slot and index 10 is never assigned.
        for (;;)
        {
          // _index is below 2122 and the step is at most 2118, so the sum is below 4240, and a
          // single subtraction brings it back into range, still even. For example, "Free" goes
          // from 1650 + 1464 = 3114 to 992.
          _index += _incr;
          if (_index >= 2122)
            _index -= 2122;
          found = table[_index];
          // For example, lookup("C") hashes to 67, and its home 134 holds a different key. The
          // step is (67 + 1) × 2 = 136, and 134 + 136 = 270 is empty, so it returns null after two
          // reads.
          if (found == null)
            return null;
          // The matched key's translation is the element right after it, at the odd index.
          if (key.equals(found))
            return table[_index + 1];
        }
    }

    /**
     * Connects ResourceBundle to this table. A null return lets ResourceBundle.getObject try the
     * parent chain and throw MissingResourceException if no bundle has the key; the method itself
     * throws nothing despite its throws clause.
     */
    public Object handleGetObject (String key)
        throws MissingResourceException
    {
        Object found = lookup(key);
        // Plural values are reduced to their first element, so getString returns the singular
        // form, for example "{0} hora" for "{0} hour", and does not fail its cast to String. The
        // plural form can only be obtained through lookup.
        if (found instanceof String[])
            found = ((String[])found)[0];

        return found;
    }

    /**
     * Enumerates the keys stored in this table, in table index order rather than insertion or
     * alphabetical order. Each call builds a new enumeration with its own position, so concurrent
     * walks do not disturb each other.
     */
    public Enumeration getKeys() {
        return new Enumeration() {
                // idx is always even and points at the next key to return, or equals 2122 when the
                // walk is done. The initializer block that follows skips leading empty slots, so
                // hasMoreElements is accurate even before the first nextElement.
                private int idx = 0;
                { while (idx < 2122 && table[idx] == null) idx += 2; }
                // idx rests only on a filled key slot or on 2122, so while this returns true the
                // next key is non-null.
                public boolean hasMoreElements() {
                    return (idx < 2122);
                }
                public Object nextElement() {
                    // The key is read before idx moves on, so the value returned is the slot idx
                    // pointed at on entry.
                    Object key = table[idx];
                    // The do-while advances by at least one pair and stops at the next filled key
                    // or at 2122. After the last key, at 2112, it runs through the empty slots
                    // 2114 to 2120 and ends at 2122.
                    do idx += 2; while (idx < 2122 && table[idx] == null);
                    return key;
                }
        };
    }

    /**
     * Maps a count to a plural form index: any n up to 1 (including 0 and negatives) gives 0, and
     * n of 2 or more gives 1. This is the Plural-Forms rule from the header value at index 1, so
     * pluralEval(1) picks "{0} minuto" and pluralEval(2) picks "{0} minutos". Taking a long means
     * large counts need no narrowing.
     */
    public static long pluralEval (long n) {
        return (n > 1 ? 1 : 0);
    }
    
    /**
     * ResourceBundle keeps the parent as a protected field; this public method exposes it. It
     * returns whatever parent was installed by ResourceBundle.getBundle or setParent, or null when
     * none was.
     */
    public ResourceBundle getParent() {
        return parent;
    }
}
