/*
 * Serves a top-level HLS playlist for a local video and caches each result by a nonce in a
 * 20-entry LRU cache. Generation first obtains the file's M3U8TranscodingSession. A single
 * quality, used for downloads and for videos of 60 seconds or less, delegates to
 * M3U8SubPlaylistService. Otherwise it writes one EXT-X-STREAM-INF entry per bitrate variant. Each
 * entry points to a signed "stream" URL with format "m3u8playlist", which M3U8SubPlaylistService
 * answers.
 */
package com.elrador.local.server.streaming;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.remote.APIClient;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.LRUCache;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * TODO: refactor this - duplicates code from M3U8SubPlaylistService
 * 
 */
public class M3U8PlaylistService extends MediaStreamingServiceBase implements MediaStreamingService {
	/**
	 * Videos must be longer than this length value before alternative bitrate variants are listed.
	 */
	private static final double MIN_LENGTH_FOR_VARIANTS = 60.0;
	
	private final LRUCache<String, String> cache;
	
	public M3U8PlaylistService() {
		cache = new LRUCache<String, String>(20);
	}

	public boolean canWriteFormat(LocalServerFile localFile, List<String> formats) {
		return formats.contains("m3u8") || formats.contains("u3m8");
	}

	public void service(LocalServerFile localFile,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The nonce comes from the "nonce" parameter, then "nounce", then file id plus the current
		// millisecond count, e.g. "42-" followed by the time. That last form is new on almost
		// every request, so it rarely hits the cache.
		String nonce = StringUtils.defaultIfEmpty(
				request.getParameter("nonce"),
				StringUtils.defaultIfEmpty(request.getParameter("nounce"), (localFile.getId() + "-" + System.currentTimeMillis()))
				);
		String playlist = null;
		// The cache lookup and the generation run under one lock, so two requests with the same
		// nonce get the same text; generation for all requests is serialised here.
		synchronized(cache) {
			playlist = cache.get(nonce);
			if (StringUtils.isEmpty(playlist)) {
				playlist = generatePlaylist(localFile, request);
				cache.put(nonce, playlist);
			}
		}
		response.setContentType("application/vnd.apple.mpegurl");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Disposition", "inline;filename=" + localFile.getName() + ".m3u8");
		// The length is counted in UTF-8 bytes, not characters, so names with non-ASCII characters
		// still give a correct Content-Length.
		response.setContentLength(playlist.getBytes(response.getCharacterEncoding()).length);
		response.getWriter().print(playlist);
	}

	private static String generatePlaylist(LocalServerFile localFile, HttpServletRequest request)
			throws IOException {
		QualityParams qualityParams = getQualityParams(request, true);
		// The returned session is discarded. The call takes place before any playlist text is
		// built.
		M3U8TranscodingSession.getSession(localFile,
				qualityParams.getBitRate(), qualityParams.getMaxWidth(),
				qualityParams.getMaxHeight(), true);
		
		List<StreamingVideoQuality> variants = new LinkedList<StreamingVideoQuality>();
		StreamingVideoQuality prefVariant = StreamingVideoQuality.getAppropriateQuality(qualityParams.getBitRate());
		variants.add(prefVariant);
		// Precondition: the file's metadata must be LocalServerVideoMetadata, or the cast throws.
		// Download requests always get a single variant.
		if (!isDownload(request) && ((LocalServerVideoMetadata) localFile.getMetadata()).getLength() > MIN_LENGTH_FOR_VARIANTS) {
			Collection<StreamingVideoQuality> qualities = StreamingVideoQuality.getRangeFor(qualityParams);
			// The preferred quality is already first in the list; removing it from the range keeps
			// it from being listed twice.
			qualities.remove(prefVariant);
			variants.addAll(qualities);
		}
		if (variants.size() == 1) {
			// no multiple bitrate variants
			return M3U8SubPlaylistService.generatePlaylist(localFile, request, variants.iterator().next().getBitrate(),
					qualityParams.getMaxWidth(), qualityParams.getMaxHeight());
		}
		
		
		StringBuffer buff = new StringBuffer("#EXTM3U\n");
		// output the variants

		boolean anyBitrate = false;
		// QUALITY_64 is moved to the end and is the only entry written with a CODECS attribute.
		if (variants.contains(StreamingVideoQuality.QUALITY_64)) {
			variants.remove(StreamingVideoQuality.QUALITY_64);
			anyBitrate = true;
		}

		for (StreamingVideoQuality variant : variants) {
				outputVariant(buff, request, variant, localFile.getId(), qualityParams, false);
		}
		
		if (anyBitrate) {
			outputVariant(buff, request, StreamingVideoQuality.QUALITY_64, localFile.getId(), qualityParams, true);
		}
		
		return buff.toString();
	}
	
	/**
	 * Writes two lines, e.g. "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=<bandwidth>" and then a
	 * relative "stream?..." URL. The URL carries the variant's bitrate and the request's size
	 * limits, so the sub-playlist request rebuilds the same session parameters.
	 */
	private static void outputVariant(StringBuffer buff,
			HttpServletRequest request, StreamingVideoQuality variant, long fileId, QualityParams qualityParams, boolean anyAudioCodec) {
		buff.append(String.format(
				"#EXT-X-STREAM-INF:PROGRAM-ID=%d,BANDWIDTH=%d", 1,
				variant.getBandwidth()));
		if (anyAudioCodec) {
			buff.append(",CODECS=\"mp4a.40.34\"\n");
		} else {
			buff.append("\n");
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("server_id", LocalServer.getServerId());
		params.put("file_id", fileId);
		
		// Match others
		params.put("bitrate", variant.getBitrate());
		params.put("max_width", qualityParams.getMaxWidth());
		params.put("max_height", qualityParams.getMaxHeight());
		params.put("format", "m3u8playlist");
		params.put("download", isDownload(request));

		// The signature is added while the params map is still open, so whatever it puts there
		// appears in the formatted URL.
		Authentication.getInstance().addSignature(
				APIClient.ZumoCastIPhone.getKey(),
				request.getParameter("token"), LocalServer.getServerId(),
				"stream", params);

		buff.append("stream?");
		buff.append(APIHelper.formatParams(params));
		buff.append("\n");
	}
}
