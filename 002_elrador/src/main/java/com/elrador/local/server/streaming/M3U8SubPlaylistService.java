/*
 * Builds a complete HLS media playlist for one transcoding session at a given bitrate and size.
 * The session supplies the target duration, the estimated segment count and each segment's
 * duration. Each segment becomes an EXTINF line followed by a signed "stream" URL with format
 * "m3u8segment" and its index. A final EXT-X-ENDLIST marks the list as complete. service uses the
 * request's own quality parameters, while M3U8PlaylistService calls generatePlaylist directly for
 * its single-variant case.
 */
package com.elrador.local.server.streaming;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.remote.APIClient;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class M3U8SubPlaylistService extends MediaStreamingServiceBase implements MediaStreamingService {
	public boolean canWriteFormat(LocalServerFile localFile,
			List<String> formats) {
		return formats.contains("m3u8playlist");
	}

	public void service(LocalServerFile localFile,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		QualityParams qualityParams = getQualityParams(request, true);
		String playlist = generatePlaylist(localFile, request, qualityParams.getBitRate(),
				qualityParams.getMaxWidth(), qualityParams.getMaxHeight());
		response.setContentType("application/vnd.apple.mpegurl");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Disposition", "inline;filename=" + localFile.getName() + ".m3u8");
		response.setContentLength(playlist.getBytes(response.getCharacterEncoding()).length);
		response.getWriter().print(playlist);
	}
	
	/**
	 * The session is looked up with the same bitrate and size that go into every segment URL, so
	 * the segment requests match this session.
	 */
	public static String generatePlaylist(LocalServerFile localFile, HttpServletRequest request, int targetRate, int maxWidth, int maxHeight) throws IOException {
		M3U8TranscodingSession session = M3U8TranscodingSession.getSession(localFile,
				targetRate, maxWidth, maxHeight, false);
		
		StringBuffer buff = new StringBuffer("#EXTM3U\n");
		// Durations are cut to whole seconds by the int cast, e.g. 9.8 becomes 9, both here and on
		// each EXTINF line.
		buff.append(String.format("#EXT-X-TARGETDURATION:%d\n", (int) session.getTargetSegmentDuration()));
		buff.append("#EXT-X-MEDIA-SEQUENCE:0\n");
		
		// The segment count is an estimate from the session, so the listed segments follow that
		// estimate rather than segments already produced.
		int segments = session.getEstimatedSegmentCount();
		for (int i = 0; i < segments; i++) {
			buff.append(String.format("#EXTINF:%d, Segment %d\n",
					(int) session.getSegmentDuration(i), i));
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("server_id", LocalServer.getServerId());
			params.put("file_id", localFile.getId());
			params.put("segment", i);
			// Match others
			params.put("bitrate", targetRate);
			params.put("max_width", maxWidth);
			params.put("max_height", maxHeight);
			params.put("format", "m3u8segment");
			params.put("download", isDownload(request));
			
			// Each segment URL is signed separately after its index is in the map, so the
			// signature covers that index.
			Authentication.getInstance().addSignature(
					APIClient.ZumoCastIPhone.getKey(),
					request.getParameter("token"), LocalServer.getServerId(),
					"stream", params);
			
			buff.append("stream?");
			buff.append(APIHelper.formatParams(params));
			buff.append("\n");
		}
		buff.append("#EXT-X-ENDLIST\n");
		
		return buff.toString();
	}
}
