/*
 * Serves the local file server's HTTP API: each public method that takes a request and a response
 * handles one action, resolving a file or metadata record from request parameters and then reading
 * or changing it through the file and metadata services. beforeFilter runs ahead of the action. It
 * stores the request start time, logs the parameters, rejects a mismatched server id with 406 and
 * a failed signature check with 403, and then leaves the final decision to the superclass. The
 * stored start time is read later by the changed-songs and changed-playlists actions to cut their
 * work off after 12 seconds, so those actions depend on beforeFilter having run. Files are looked
 * up first by one of several id parameters and then by path. Streaming either forwards the raw
 * file to the static file servlet or hands off to an audio transcoder or to a video service chosen
 * by format.
 */
package com.elrador.local.server.http;

import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.ContentAggregator;
import com.elrador.local.server.metadata.LocalServerAggregatingMetadata;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.music.LocalServerMusicPlaylist;
import com.elrador.local.server.streaming.AudioTranscodingService;
import com.elrador.local.server.streaming.FLVVideoTranscodingService;
import com.elrador.local.server.streaming.M3U8PlaylistService;
import com.elrador.local.server.streaming.M3U8SubPlaylistService;
import com.elrador.local.server.streaming.M3U8VideoSegmentService;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.MediaStreamingServiceBase;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.Dimensions;
import com.elrador.util.PhotoHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.EofException;

/** REST API to access and modify local server files. */
public class ApiController extends Controller {

    public static final String API_VERSION = "1.0";

    private static final Log log =
        LogFactory.getLog("com.elrador.local.server.http.ApiController");

    /**
     * Both services are singletons fetched once per controller and shared by every action method.
     */
    private final LocalServerFileService lsfService = LocalServerFileService.getInstance();

    private final LocalServerMetadataService metadataService =
        LocalServerMetadataService.getInstance();

    /**
     * Placeholder images for videos that have no thumbnail, used by get_thumbnail. The three fixed
     * sizes are streamed as they are, and the 800x800 image is also the source that gets rescaled
     * for any other requested size.
     */
    private final File drmThumbnail_100x100 =
        ResourceHelper.findResource("lock_100x100.png");

    private final File drmThumbnail_200x130 =
        ResourceHelper.findResource("lock_200x130.png");

    private final File drmThumbnail_800x800 =
        ResourceHelper.findResource("lock_800x800.png");

    /**
     * Request attribute key under which beforeFilter stores the start time in milliseconds.
     * get_changed_songs and get_changed_playlists cast this attribute to Long, so they rely on it
     * having been set for the same request.
     */
    private static final String INITIAL_REQUEST_TIMESTAMP_ATTRIBUTE = "request timestamp";
    /**
     * Time budget in milliseconds, measured from the stored start time; once it is used up, the
     * playlist loops stop and send whatever they have collected.
     */
    private static final int TIMEOUT_CHECK = 12000; // 12s

    static {
        // Keep ImageIO from caching generated images on disk
        ImageIO.setUseCache(false);
    }
    
    /**
     * Returns 5 for the ping action and 0 for every other action name.
     */
    @Override
    protected int getPriority(String name) {
        // Process 'ping' with a higher priority.
        return "ping".equals(name) ? 5 : 0;
    }
    
    @Override
    protected boolean beforeFilter(HttpServletRequest req,
                                   final HttpServletResponse resp,
                                   String action) 
        throws IOException {
        // The time is stamped before logging and verification, so the 12 second budget also covers
        // the time spent on those steps.
        req.setAttribute(INITIAL_REQUEST_TIMESTAMP_ATTRIBUTE, System.currentTimeMillis());

        String userAgent = req.getHeader("User-Agent");
        // Builds a "key=value, key=value" list of all parameters for the log; for example,
        // parameters a=1 and b=2 on list are logged as "[list] a=1, b=2".
        StringBuilder sb = new StringBuilder();
        for (@SuppressWarnings("unchecked") Enumeration<String> i = req.getParameterNames(); i.hasMoreElements();) {
            String key = i.nextElement();
            sb.append(key).append("=").append(req.getParameter(key));
            if(i.hasMoreElements())
              sb.append(", ");
        }
        log.info("[" + action + "] " + sb);
        log.info("client=" + req.getRemoteHost() + ":" + req.getRemotePort() + " is connected to "
                + req.getHeader("Host") + ", UA=" + userAgent);

        // The request must be addressed to this server's id.
        String requestedServerId = getServerIdParam(req);
        // Under the debugger any server id is accepted. Otherwise the match must be exact, and a
        // missing parameter fails because equals(null) returns false.
        boolean serverIdVerifies = AppSettings.isRunningDebugger() ||
            LocalServer.getServerId().equals(requestedServerId);
        if (!serverIdVerifies) {
            log.warn("serverId: " + requestedServerId + " doesn't match this server's id: " +
                     LocalServer.getServerId());
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("error", "server_id does not match");
            // Replies 406 with an error map and returns false, so the action itself never runs.
            send(req, resp, HttpServletResponse.SC_NOT_ACCEPTABLE, info);
            return false;
        }

        // For streams from clients other than AppleCoreMedia, the 'seek' param is
        // left out when verifying the signature.
        Set<String> whiteList = null;
        if ("stream".equals(action) &&
            !StringUtils.startsWith(userAgent, "AppleCoreMedia/")) {
            whiteList = new HashSet<String>() {{
                add("seek");
            }};
        }
        // The uploaded part of update_file also comes in as a parameter (MultiPartFilter puts its
        // file name there); the client (ServerAPI) signs only the query parameters.
        if ("update_file".equals(action)) {
            // This assignment replaces the set rather than adding to it; it cannot combine with
            // the seek case because the action names differ.
            whiteList = java.util.Collections.singleton("file");
        }
        
        // Skip authentication for ping.
        boolean opAuthenticated = "ping".equals(action);
        // The && short-circuits, so verifySignature is never called under the debugger or for
        // ping. Ping is still subject to the server id check above, so a client needs the correct
        // id even to ping.
        boolean isGarbageSap = !AppSettings.isRunningDebugger()
                && !opAuthenticated
                && !Authentication.getInstance().verifySignature(req.getParameterMap(), whiteList);
        if (isGarbageSap) {
            // Send error message with 403 status.
            log.warn("invalid signature");
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("error", "authentication failed");
            send(req, resp, HttpServletResponse.SC_FORBIDDEN, info);
            return false;
        }

        // Both checks have passed, so the superclass's beforeFilter result decides whether the
        // action runs.
        return super.beforeFilter(req, resp, action);
    }
    
    /** @return The server id parameter passed to the server.
     * Checks multiple spellings of the parameter name. */
    private String getServerIdParam(HttpServletRequest req) {
        // The snake_case name takes precedence; the camelCase name is tried only when the first is
        // missing or empty, and the method returns null when both are absent.
        String serverId = req.getParameter("server_id");
        if (StringUtils.isEmpty(serverId)) {
            serverId = req.getParameter("serverId");
        }
        return serverId;
    }
    
    /** @return The file id parameter passed to the server.
     * Checks multiple spellings of the parameter name. */
    private String getFileIdParam(HttpServletRequest req) {
        // The first non-empty value wins, in this order: file_id, fileId, local_server_file_id,
        // localServerFileId, and finally remote_id, which is read only when the User-Agent header
        // matches the given string exactly.
        String fileId = req.getParameter("file_id");
        if (StringUtils.isEmpty(fileId)) {
            fileId = req.getParameter("fileId");
        }
        if (StringUtils.isEmpty(fileId)) {
            fileId = req.getParameter("local_server_file_id");
        }
        if (StringUtils.isEmpty(fileId)) {
            fileId = req.getParameter("localServerFileId");
        }
        // HACK: ZumoCast passes the fileId in the remote_id param
        if (StringUtils.isEmpty(fileId) && "ZumoCast".equals(req.getHeader("User-Agent"))) {
            fileId = req.getParameter("remote_id");
        }
        return fileId;
    }

    /**
     * Resolves the target file from request parameters, trying the id first and falling back to
     * the path; returns null when neither yields a file.
     */
    private LocalServerFile resolveLocalServerFile(HttpServletRequest req) {
        LocalServerFile lsf;

        // try resolving via the file's id first
        long fileId = APIHelper.getLongValueOf(getFileIdParam(req), -2);
        if (fileId != -2) {
            // An unknown id is not final: with file_id=42 unknown but path=/a/b present, the path
            // lookup below decides the result.
            lsf = lsfService.findById(fileId, true, true);
            if (lsf != null) {
                return lsf;
            }
        }

        // next, try resolving via the file's path
        String path = req.getParameter("path");
        if (StringUtils.isNotEmpty(path)) {
            lsf = lsfService.findByPath(path, true, false);
            if (lsf != null) {
                return lsf;
            }
        }
        
        // Null makes the calling action reply not-found; in stream it leads to a
        // NullPointerException, which is answered with 415.
        return null;
    }

    //
    // Controller actions
    //

    public void ping(final HttpServletRequest req, final HttpServletResponse resp)
        throws Exception {
        // Replies with this server's id so the client can confirm which server answered.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("server_id", LocalServer.getServerId());
        sendOk(req, resp, info);
    }

    public void list(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(req);
        // A path or id that resolves to a regular file is also treated as not found, because list
        // serves only directories.
        if (lsf == null || !lsf.isDir())
            sendNotFound(req, resp);
        else
            sendOk(req, resp, lsf.getInfo());
    }

    public void info(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        LocalServerFile lsf = resolveLocalServerFile(req);
        if (lsf == null)
            sendNotFound(req, resp);
        else
            sendOk(req, resp, lsf.getInfo(false));
    }

    public void download(HttpServletRequest req, final HttpServletResponse resp)
        throws ServletException, IOException {

        final LocalServerFile lsf = resolveLocalServerFile(req);
        // Directories get 404; only regular files are downloaded.
        if (lsf == null || !lsf.isFile()) {
            sendNotFound(req, resp);
        }
        else {
            // The file name is inserted unquoted, and the modification date is formatted from
            // getLastModified using commons-lang's SMTP date-time format.
            resp.addHeader("Content-Disposition",
                           "attachment; filename=" + lsf.getName() +
                           "; modification-date=\"" + 
                           DateFormatUtils.SMTP_DATETIME_FORMAT.format(lsf.getLastModified()) +
                           "\";");
            // The static file servlet writes the body; this action only adds the header.
            HttpInterface.getInstance().forwardToStaticFileServlet(req, resp, lsf);
            
            // Compute the file's digest in the background once it has been served
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                @Override
                public void safeRun() {
                    lsfService.computeDigest(lsf);
                }
            });
        }
    }

    /**
     * Either applies a path-only change by moving a known file, or prepares a content update and
     * tells the client where to resume.
     */
    public void should_update_file(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        String lsfId = req.getParameter("local_server_file_id");
        String path = req.getParameter("path");
        LocalServerFile lsf;

        // Boolean.valueOf is case-insensitive, so only "true" enables this branch. Because of the
        // &&, the id is parsed only in that case, and then it must be a valid long for
        // Long.valueOf. If the id finds no file, control falls through to the path branch below.
        if (Boolean.valueOf(req.getParameter("metadataOnly"))
                && (lsf = lsfService.findByIdSafe(Long.valueOf(lsfId), true)) != null) {
            // Only the path changed, so just move the file
            lsfService.move(lsf, path);
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("file_info", lsf.getInfo());
            sendOk(req, resp, info);
        } else {
            // Replies with the custom status 602, whose body carries the offset returned by
            // prepareUpdate.
            lsf = lsfService.findByPathSafe(path, true, true);
            if (lsf == null)
                sendNotFound(req, resp);
            else {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("offset", lsfService.prepareUpdate(lsf));
                send(req, resp, 602, info);
            }
        }
    }

    /**
     * Writes one uploaded chunk at the given offset (default 0). The complete flag marks the last
     * chunk.
     */
    public void update_file(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        String path = req.getParameter("path");
        boolean finished = Boolean.valueOf(req.getParameter("complete"));
        File file = (File)req.getAttribute("file");
        long offset = APIHelper.getLongValueOf(req.getParameter("offset"), 0);
        
        LocalServerFile lsf = lsfService.findByPathSafe(path, true, true);

        if (lsf == null)
            sendNotFound(req, resp);
        else {
            // A client that skipped should_update_file still gets the update prepared on its first
            // chunk. Later chunks find the file already updating and go straight to update.
            if (!lsf.getIsUpdating()) {
                // If this update request is the first one, call prepareUpdate()
                lsfService.prepareUpdate(lsf);
            }
            
            lsfService.update(lsf, new FileInputStream(file), offset, finished);
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("file_info", lsf.getInfo());
            sendOk(req, resp, info);
        }
    }

    /**
     * A positive local_server_file_id that resolves to a folder is moved to the new path.
     * Otherwise the folder is looked up or created by path, marked as a directory, and created on
     * disk.
     */
    public void update_folder(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        String path = req.getParameter("path");
        String lsfId = req.getParameter("local_server_file_id");

        // see if the folder is already known
        LocalServerFile lsf = null;
        if (StringUtils.isNotEmpty(lsfId)) {
            // A non-empty id must parse as a long. Ids of 0 or less are ignored, so the path
            // lookup is used instead.
            long id = Long.valueOf(lsfId);
            if (id > 0) {
                lsf = lsfService.findByIdSafe(id, true);
            }
        }
        
        if (lsf != null) {
            // need to move it!
            lsfService.move(lsf, path);
        } else {
            // Folder hasn't been found by id so find or create it by path and set isDir
            lsf = lsfService.findByPathSafe(path, true, true);
            if (lsf != null) {
                lsf.setIsDir(true);
                // mkdirs returns false when the folder already exists, and that result is not
                // checked, so repeating the call is harmless.
                lsf.getFile().mkdirs();
            } else {
                sendNotFound(req, resp);
                return;
            }
        }
        sendOk(req, resp, lsf.getInfo());
    }

    public void move(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(req);
        String newPath = req.getParameter("new_path");

        // A missing file and a missing or empty new_path both produce 404.
        if (lsf == null || StringUtils.isEmpty(newPath)) {
            sendNotFound(req, resp);
        } else {
            lsfService.move(lsf, newPath);
            sendOk(req, resp, lsf.getInfo());
        }
    }

    /**
     * Deletion is never carried out: every request is logged with its path and answered with 403.
     */
    public void delete(final HttpServletRequest req, final HttpServletResponse resp)
        throws IOException {

        String path = req.getParameter("path");
        log.warn("fobidding delete request received for " + path);
        send(req, resp, HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * Music always goes to the audio transcoder, whatever formats are accepted. For video, the
     * client's formats are tried in order and the first one with a registered service wins; for
     * example, [mp4, m3u8, flv] selects the m3u8 playlist service because mp4 has no entry. Every
     * other category, and video with no match, gets null.
     */
    private MediaStreamingService getStreamingService(LocalServerFile lsf,
            List<String> acceptedFormats) {
        switch (lsf.getFileType()) {
            case Music:
                return AudioTranscodingService.getInstance();
            case Video:
                for (String extension : acceptedFormats) {
                    if (streamingVideoServices.containsKey(extension)) {
                        log.debug("format=" + extension);
                        return streamingVideoServices.get(extension);
                    }
                }
                log.warn("can't transcode or stream raw");
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Each service is created once per controller. Keys that share a variable, such as m3u8 and
     * u3m8, map to the same instance. The map is filled in the instance initializer of an
     * anonymous HashMap subclass.
     */
    private final Map<String, MediaStreamingService> streamingVideoServices =
        new HashMap<String, MediaStreamingService>(){{
            // Streaming services for the supported video formats
            FLVVideoTranscodingService flvService = new FLVVideoTranscodingService();
            M3U8PlaylistService m3u8PlaylistService = new M3U8PlaylistService();
            M3U8SubPlaylistService m3u8SubPlaylistService = 
                new M3U8SubPlaylistService();
            M3U8VideoSegmentService m3u8SegmentService =
                new M3U8VideoSegmentService();
            put("flv", flvService);
            put("m3u8", m3u8PlaylistService);
            put("u3m8", m3u8PlaylistService);
            put("m3u8playlist", m3u8SubPlaylistService);
            put("m3u8segment", m3u8SegmentService);
            put("u3m8segment", m3u8SegmentService);
        }};

    public void stream(HttpServletRequest req, final HttpServletResponse resp)
        throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(req);
        // force_transcode=true skips the raw path, so even a video the client could play directly
        // goes through a streaming service.
        boolean forceTranscoding = Boolean.valueOf(req.getParameter("force_transcode"));

        try {
            List<String> acceptedFormats = MediaStreamingServiceBase.getFormatList(req);
            log.info("[stream start] lsf=" + lsf + ", formats=" +
                     StringUtils.join(acceptedFormats, ","));
            // Raw forwarding applies only to video that is not forced and that canServeRaw
            // accepts; music always passes through the transcoder. A null lsf throws on
            // getFileType (or inside getStreamingService when forced), and that exception is
            // handled below.
            if (!forceTranscoding &&
                lsf.getFileType() == FileCategory.Video &&
                MediaStreamingServiceBase.canServeRaw(lsf, req, acceptedFormats)) {
                    log.info("streaming raw file: " + lsf);
                    // forward the request to the static file servlet
                    HttpInterface.getInstance().forwardToStaticFileServlet(req, resp, lsf);
            } else {
                // A null service from getStreamingService makes this call throw
                // NullPointerException, which leads to the 415 reply.
                getStreamingService(lsf, acceptedFormats).service(lsf, req, resp);
            }
            log.info("[stream complete] lsf=" + lsf);
        } catch (NullPointerException e) {
            // thrown if the file or a streaming service for it can't be resolved
            resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            log.error("[stream unsupported] " + req.getQueryString(), e);
        } catch (EofException e) {
            // When the cause is a SocketException, only a short line is logged without a stack
            // trace; any other EofException is logged with its trace. No error status is sent here
            // because the response may already be partly written.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof SocketException) {
                log.warn("[stream exception] client likely disconnected: " + cause.getMessage());
            } else {
                log.warn("[stream exception] " + req.getQueryString(), e);
            }
        } catch (Exception e) {
            // Other failures are only logged; the client receives whatever was written before the
            // failure.
            log.warn("[stream exception] " + req.getQueryString(), e);
        }
    }

    public void get_storage_info(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        // The storage map comes from the file service and is sent unchanged.
        Map<String, Object> info = lsfService.getStorageInfo();
        sendOk(req, resp, info);
    }

    public void get_changed_songs(final HttpServletRequest req_,
            final HttpServletResponse resp_)
        throws IOException {

        // Defaults when parameters are absent: mtime 0 (everything since the start), start_id -2,
        // and size 0.
        Long mtime = APIHelper.getLongValueOf(req_.getParameter("mtime"), 0);
        Long start_id = APIHelper.getLongValueOf(req_.getParameter("start_id"), -2);
        Long size = APIHelper.getLongValueOf(req_.getParameter("size"), 0);
        boolean should_reset = false;

        // See if we need to apply the music tree hack.
        if (mtime != 0) {
            // See if we have a value for a music file with ID 0, if not then the music tree change
            // hasn't occurred yet and we don't need to apply the hack
            LocalServerMetadata lsm = metadataService.getMetadataByID(0L, FileCategory.Music);
            if (lsm != null) {
                if (mtime < lsm.getLastModified()) {
                    log.info("[get_changed_songs] client=" + req_.getRemoteHost()
                            + " forcing reset, original mtime=" + mtime
                            + ", original start_id=" + start_id);
                    should_reset = true;
                    mtime = 0L;
                    start_id = -2L;
                }
            }
        }

        List<? extends LocalServerMetadata> changedSongs =
            metadataService.getChangedMetadata(
                FileCategory.Music, mtime, start_id, size);
        List<Map<String, Object>> infos = new LinkedList<Map<String, Object>>();
        for (LocalServerMetadata lsm : changedSongs)
            infos.add(lsm.getInfo());

        // The song count is taken before the playlists are added, so the log line keeps the two
        // counts separate.
        int songCount = changedSongs.size();

        // Older clients get the playlists inline with the changed_songs call.
        BackwardsCompatibilityHacks hacks = new BackwardsCompatibilityHacks(req_);
        List<Map<String, Object>> playlistInfos = null;

        if (hacks.includePlaylistsInChangedSongs()) {

            playlistInfos = new LinkedList<Map<String, Object>>();
            // Playlists are added in steps of 50 songs by size, smallest first,
            // until all are added or the request times out.
            if (start_id <= 0L) {
                List<LocalServerMusicPlaylist> changedPlaylists =
                    metadataService.getChangedPlaylists(mtime);

                // start and includeCap bound the size bucket for each pass, and excludeCap is the
                // fixed step of 50. For example, playlists of sizes 10, 60 and 120 are added in
                // passes one ([0,50)), two ([50,100)) and three ([100,150)). Deleted playlists are
                // all added in the first pass.
                long start = 0;
                long excludeCap = 50;
                long includeCap = excludeCap;
                long requestTimestamp =
                    (Long) req_.getAttribute(INITIAL_REQUEST_TIMESTAMP_ATTRIBUTE);

                // Stops when every playlist has been added or the time budget is spent; in the
                // latter case, any playlists still in changedPlaylists are left out of this
                // response.
                while (changedPlaylists.size() > 0
                        && System.currentTimeMillis() - requestTimestamp < TIMEOUT_CHECK) {

                    for (LocalServerMusicPlaylist playlist :
                            new ArrayList<LocalServerMusicPlaylist>(changedPlaylists)) {
                        if (System.currentTimeMillis() - requestTimestamp >= TIMEOUT_CHECK) {
                            break;
                        }

                        // Because && binds tighter than ||, a deleted playlist qualifies in any
                        // pass, and any other playlist only when its size falls in [start,
                        // includeCap).
                        if (playlist.getDeleted() || // i.e. always return deleted
                                (playlist.getPlaylist().size() >= start) &&
                                (playlist.getPlaylist().size() < includeCap)) {
                            changedPlaylists.remove(playlist);
                            playlistInfos.add(playlist.getInfo(true));
                        }
                    }

                    start = includeCap;
                    includeCap = includeCap + excludeCap;
                }
            }
        }
        String logMsg = "[get_changed_songs] client=" + req_.getRemoteHost() +
            " mtime=" + mtime + ", start_id=" + start_id + ", size=" + size + ", songCount=" + songCount;
        if (playlistInfos != null) {
            logMsg += ", playlistCount=" + playlistInfos.size();
        }
        log.info(logMsg);

        // LinkedHashMap keeps the keys in insertion order: songs, playlists, last_synced.
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("songs", infos);
        if (playlistInfos != null) { response.put("playlists", playlistInfos); }
        // Seconds since the epoch, obtained by integer division of currentTimeMillis by 1000.
        response.put("last_synced", (System.currentTimeMillis() / 1000));

        // A forced reset is answered through sendResetContent instead of sendOk, with the same
        // body.
        if (should_reset)
            sendResetContent(req_, resp_, response);
        else
            sendOk(req_, resp_, response);
    }

    public void get_changed_playlists(final HttpServletRequest req_,
            final HttpServletResponse resp_)
        throws IOException {

        // Applies the same parameter defaults and the same music marker check as
        // get_changed_songs, so both actions reset a stale client in the same way.
        Long mtime = APIHelper.getLongValueOf(req_.getParameter("mtime"), 0);
        Long start_id = APIHelper.getLongValueOf(req_.getParameter("start_id"), -2);
        Long size = APIHelper.getLongValueOf(req_.getParameter("size"), 0);
        boolean should_reset = false;

        // See if we need to apply the music tree hack.
        if (mtime != 0) {
            // See if we have a value for a music file with ID 0, if not then the music tree change
            // hasn't occurred yet and we don't need to apply the hack
            LocalServerMetadata lsm = metadataService.getMetadataByID(0L, FileCategory.Music);
            if (lsm != null) {
                if (mtime < lsm.getLastModified()) {
                    log.info("[get_changed_playlists] client=" + req_.getRemoteHost()
                            + " forcing reset, original mtime=" + mtime
                            + ", original start_id=" + start_id);
                    should_reset = true;
                    mtime = 0L;
                    start_id = -2L;
                }
            }
        }

        List<LocalServerMusicPlaylist> changedPlaylists = 
            metadataService.getChangedPlaylists(mtime, start_id, size);
        long requestTimestamp = (Long) req_.getAttribute(INITIAL_REQUEST_TIMESTAMP_ATTRIBUTE);
        List<Map<String, Object>> playlistInfos = new LinkedList<Map<String, Object>>();
        // The timeout is checked after each add, so at least one playlist is returned whenever any
        // exist. With size 0 the check is skipped, and every changed playlist is returned no
        // matter how long it takes.
        for (LocalServerMusicPlaylist playlist : changedPlaylists) {
            playlistInfos.add(playlist.getInfo(true));

            // If a size was requested and we are timing out,
            // break out and send what we have so far.
            if (size > 0 && (System.currentTimeMillis() - requestTimestamp) >= TIMEOUT_CHECK)
                break;
        }

        log.info("[get_changed_playlists] client=" + req_.getRemoteHost() +
                " mtime=" + mtime + ", start_id=" + start_id + ", size=" + size + ", playlistCount=" +
                playlistInfos.size());

        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("playlists", playlistInfos);
        response.put("last_synced", (System.currentTimeMillis() / 1000));

        if (should_reset)
            sendResetContent(req_, resp_, response);
        else
            sendOk(req_, resp_, response);
    }

    /**
     * Both photo actions reply OK with no data.
     */
    public void get_photo_albums(final HttpServletRequest req, final HttpServletResponse resp)
        throws IOException {
        sendOk(req, resp);
    }

    public void get_photo_pictures(final HttpServletRequest req, final HttpServletResponse resp)
        throws IOException {
        sendOk(req, resp);
    }

    public void get_video_nodes(final HttpServletRequest req_, final HttpServletResponse resp_)
        throws IOException {
        // -2 means no parent_id was given, so the root's children are listed, with a null parent
        // passed to getMetadataChildren.
        Long parent_id = APIHelper.getLongValueOf(req_.getParameter("parent_id"), -2);
        boolean showAncestorInfo = Boolean.valueOf(req_.getParameter("show_ancestor_info"));
        
        LocalServerMetadata parent = 
            metadataService.getMetadataByID(parent_id, FileCategory.Video);

        if (parent == null && (parent_id != -2L))
            // Called with a specific parent_id that couldn't be found, so end here.
            // If no parent_id was given we just carry on with the root.
            sendNotFound(req_, resp_);
        else {
            // Get the children of this parent
            List<? extends LocalServerMetadata> children =
                metadataService.getMetadataChildren(parent, FileCategory.Video);
            
            // A known parent with no children gets 404, while an empty root list is returned as a
            // normal OK.
            if (parent != null && children.isEmpty())
                sendNotFound(req_, resp_);
            // NOTE: parent is null if the call was made with no parent_id; an
            // empty child list is then a valid response and not a not-found.
            else {
                List<Map<String, Object>> infos = new LinkedList<Map<String, Object>>();
                for (LocalServerMetadata ch : children)
                    infos.add(ch.getInfo());

                Map<String, Object> response = new LinkedHashMap<String, Object>();
                response.put("children", infos);

                // Without show_ancestor_info, neither the parent nor the ancestors key appears in
                // the response. With it, a root query gets "parent" set to null and an empty
                // "ancestors" list.
                if (showAncestorInfo) {
                    List<Map<String, Object>> ancestors = new LinkedList<Map<String, Object>>();
                    // Add ancestors info if parent exists
                    if (parent != null) {
                        // setRelativePath runs before parent.getInfo() is called below, so the
                        // parent info sent to the client includes the relative path taken from the
                        // first ancestor's file. This happens only when the parent is an
                        // aggregating record.
                        List<LocalServerAggregatingMetadata> parent_ancestors =
                            metadataService.getMetadataAncestors(parent);
                        // The relative path comes from the file of the first ancestor.
                        if (parent_ancestors.size() > 0 && 
                                parent instanceof LocalServerAggregatingMetadata) {
                            // Set the relative path before returning the info
                            LocalServerFile lsf = 
                                lsfService.findById(
                                    parent_ancestors.get(0).getFileId(),
                                    false, false);
                            ((LocalServerAggregatingMetadata) parent).setRelativePath(lsf);
                        }
                        for (LocalServerAggregatingMetadata ancestor :
                            parent_ancestors)
                            ancestors.add(ancestor.getInfo());
                    }

                    // Sometimes parent is null so explicitly add it and the ancestors
                    if (parent != null)
                        response.put("parent", parent.getInfo());
                    else
                        response.put("parent", null);
                    response.put("ancestors", ancestors);
                }

                sendOk(req_, resp_, response);
            }
        }
    }

    public void get_thumbnail(final HttpServletRequest req_, final HttpServletResponse resp_)
        throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(req_);
        // -2 means no video node was requested.
        long vnId = APIHelper.getLongValueOf(req_.getParameter("video_node_id"), -2);
        // The size defaults to 100x100; the parameters are parsed as longs and then cast to int.
        Dimensions desiredDimensions =
            new Dimensions((int) APIHelper.getLongValueOf(req_.getParameter("max_width"), 100),
                           (int) APIHelper.getLongValueOf(req_.getParameter("max_height"), 100));
        RenderedImage thumbnail = null;
        try {
            // The file's own thumbnail is tried first, and the video node's thumbnail only when
            // that yields nothing.
            if (lsf != null) {
                thumbnail = lsf.getThumbnail(desiredDimensions);
            }
            // Fall back to the thumbnail of the video node
            if (thumbnail == null) {
                LocalServerMetadata lsm = 
                    metadataService.getMetadataByID(vnId, FileCategory.Video);
                if (lsm != null)
                    thumbnail = lsm.getThumbnail(desiredDimensions);
            }
        } catch (TimeoutException e) {
            sendTimeout(req_, resp_);
            return;
        }

        // The lock placeholder is used only in a video context, meaning a video node id was given
        // or the file is a video. A non-video file without a thumbnail falls through to 404.
        if (thumbnail == null &&
                (vnId != -2 || (lsf != null && lsf.getFileType() == FileCategory.Video))) {
            // Haven't found anything but it is drm so return a locked one
            File drmThumb = null;
            // Exact sizes 100x100, 200x130 and 800x800 stream the matching PNG file as it is. Any
            // other size, such as 150x150, rescales the 800x800 image and falls through to the
            // encoding below.
            if (desiredDimensions.getWidth() == 100 && desiredDimensions.getHeight() == 100)
                drmThumb = drmThumbnail_100x100;
            else if (desiredDimensions.getWidth() == 200 && desiredDimensions.getHeight() == 130)
                drmThumb = drmThumbnail_200x130;
            else if (desiredDimensions.getWidth() == 800 && desiredDimensions.getHeight() == 800)
                drmThumb = drmThumbnail_800x800;
            else {
                // They want a different size, so rescale from largest image
                thumbnail = PhotoHelper.getThumbnailImage(ImageIO.read(drmThumbnail_800x800),
                                                          desiredDimensions);
            }

            if (drmThumb != null) {
                // Stream the file out to the response
                resp_.setContentType("image/png");
                // The content length is the PNG file's size, cast to int.
                resp_.setContentLength((int) drmThumb.length());
                InputStream is = new FileInputStream(drmThumb);
                try {
                    OutputStream os = resp_.getOutputStream();
                    byte[] byteBuffer = new byte[4096];
                    int read;
                    // Copies in 4 KB blocks until read returns -1 at end of file.
                    while ((read = is.read(byteBuffer)) >= 0)
                        os.write(byteBuffer, 0, read);
                } finally {
                    // The input file is closed even if writing to the client fails; the response
                    // output stream is left open.
                    is.close();
                }
                return;
            }
        }

        if (thumbnail != null) {
            resp_.setStatus(HttpServletResponse.SC_OK);
            byte[] imageData;
            // An image with an alpha channel is encoded as PNG and any other as JPEG. The image is
            // encoded fully into memory first, so the content length is known before the body is
            // written.
            if (thumbnail.getColorModel().hasAlpha()) {
                // If the image supports transparency then make it a PNG
                resp_.setContentType("image/png");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(thumbnail, "png", baos);
                imageData = baos.toByteArray();
            } else {
                // Otherwise jpeg it
                resp_.setContentType("image/jpeg");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(thumbnail, "jpg", baos);
                imageData = baos.toByteArray();
            }
            log.debug("Returning " + resp_.getContentType() + " thumbnail with DesiredRes: " + 
                        desiredDimensions + " for " + lsf);
            resp_.setContentLength(imageData.length);
            resp_.getOutputStream().write(imageData);
        } else {
            log.debug("Could not find thumbnail for " + lsf);
            sendNotFound(req_, resp_);
        }
    }

    public void get_scan_progress(final HttpServletRequest req, final HttpServletResponse resp)
        throws IOException {

        ContentAggregator ca = ContentAggregator.getAggregator();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // scan_size comes from the aggregator's size, done is the negation of isDoingWork, and
        // count holds the metadata counts from the metadata service.
        result.put("scan_size", ca.size());
        result.put("done", !ca.isDoingWork());
        result.put("count", metadataService.getMetadataCounts());

        sendOk(req, resp, result);
    }

    public void get_media_info(final HttpServletRequest req_, final HttpServletResponse resp_)
        throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(req_);
        List<String> accepted_formats = MediaStreamingServiceBase.getFormatList(req_);
        Map<String, Object> response = new LinkedHashMap<String, Object>();

        if (lsf != null) {
            // For a directory, every FileCategory is queried and each record found is stored under
            // its lowercased category name plus "_info"; for example, a Music record becomes
            // "music_info".
            if (lsf.isDir()) {
                // Directories may or may not have metadata for each type,
                // so check all of them
                for (FileCategory category : FileCategory.values()) {
                    LocalServerMetadata lsm =
                        metadataService.getMetadata(lsf.getId(), category, false, false);
                    if (lsm != null) {
                        String key = lsm.getCategory().toString().toLowerCase() + "_info";
                        response.put(key, lsm.getInfo());
                    }
                }
            } else {
                // Files should return the only metadata for them
                LocalServerMetadata metadata = lsf.getMetadata();
                String key = metadata.getCategory().toString().toLowerCase() + "_info";
                response.put(key, metadata.getInfo());
            }
        }

        // Now that we have the metadata, get the can_open field
        if (!response.isEmpty()) {
            // The file exists and we have some metadata for it

            // Files respond with can_open according to whether we can stream them
            if (lsf.isFile()) {
                // The extension is the text after the last dot, lowercased; for a name without a
                // dot, substringAfterLast returns an empty string.
                String extension = StringUtils.substringAfterLast(lsf.getName(), ".").toLowerCase();
                if (FileCategory.getProtectedExtensions().contains(extension)) {
                    // Files with DRM can't be opened
                    response.put("can_open", false);
                } else {
                    // The same format-based service selection as stream is used, so can_open
                    // reports whether stream could serve this file in one of the accepted formats.
                    MediaStreamingService service = getStreamingService(lsf, accepted_formats);
                    if (service != null) {
                        response.put("can_open", service.canWriteFormat(lsf, accepted_formats));
                    } else {
                        // Anything we can't get a service for we can't stream
                        response.put("can_open", false);
                    }
                }
            } else {
                // Directories may always be opened
                response.put("can_open", true);
            }
            sendOk(req_, resp_, response);
        } else {
            // No metadata for this file/folder or it wasn't found
            sendNotFound(req_, resp_);
        }
    }

}
