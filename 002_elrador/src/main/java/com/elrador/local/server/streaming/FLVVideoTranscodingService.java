package com.elrador.local.server.streaming;

import com.elrador.io.StreamingFile;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.util.Dimensions;
import com.elrador.util.ExternalProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transcodes a video to FLV through ffmpeg and streams it, writing the remaining duration into the
 * FLV header. One instance runs at most one transcode at a time.
 */
public class FLVVideoTranscodingService extends MediaStreamingServiceBase implements MediaStreamingService {
	private static final Log log = LogFactory.getLog(FLVVideoTranscodingService.class.getName());

	private static final String MIME_TYPE = "video/x-flv";
	/**
	 * Guarded by this; holds the running ffmpeg so that a later request can stop it.
	 */
	private ExternalProcess transcodingProcess;

	public boolean canWriteFormat(LocalServerFile localFile, List<String> formats) {
		return formats.contains("flv");
	}
	
	/**
	 * Reads up to 200 bytes from the stream, looks for the duration field
	 * of the FLV header in them and overwrites its value with durationSeconds.
	 * If the field is not found the bytes are left unchanged. Writes the bytes
	 * read to the output stream.
	 * 
	 * @param in FLV streaming input
	 * @param out FLV Streaming output
	 * @param durationSeconds duration to write into the header
	 * @throws IOException Unhandled errors with IO
	 */
	private void addDurationToFLVHeader(InputStream in, OutputStream out, double durationSeconds) throws IOException {
		byte[] bytes = new byte[200];
		int amountRead = 0;
		
		// Get the first so many bytes to find durationSeconds
		while (amountRead < bytes.length) {
			// read may return fewer bytes than requested, so the loop keeps filling up to 200
			// bytes until the stream ends.
			int numBytes = in.read(bytes, amountRead, bytes.length - amountRead);
			if (numBytes <= 0) {
				break;
			} else {
				amountRead += numBytes;
			}
		}
			
		if (amountRead > 0) {
			// Find the location we set the duration.
			byte[] pattern = new byte[] { 0x00, 0x08, 'd', 'u', 'r', 'a', 't', 'i', 'o', 'n', 0x00 };
			int matched = 0;
			for (int i = 0; i < amountRead && i < bytes.length; i++) {
				if (bytes[i] == pattern[matched]) {
					matched++;
					if (matched == pattern.length) {
						// The duration value directly follows the pattern
						int offset = i + 1;
						// The 8-byte double must fit within the bytes actually read; otherwise the
						// header is left unchanged.
						if (offset + 8 < amountRead) {
							ByteBuffer buff = ByteBuffer.wrap(bytes, offset, 8);
							
							// FLV stores numbers in big endian
							buff.order(ByteOrder.BIG_ENDIAN);
							
							// wrap sets the position to offset, so the double replaces exactly the
							// 8 bytes that follow the pattern.
							buff.putDouble(durationSeconds);
						}
						break;
					}
				} else {
					matched = 0;
				}
			}
		}
		
		// All bytes read are written whether or not the pattern was found, so none of the stream
		// is lost.
		out.write(bytes, 0, amountRead);
	}

	public void service(LocalServerFile localFile,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		LocalServerMetadata localServerMetadata = localFile.getMetadata();
		if (localServerMetadata == null || !(localServerMetadata instanceof LocalServerVideoMetadata)) {
			return;
		}
		
		LocalServerVideoMetadata localServerVideoMetadata = (LocalServerVideoMetadata) localServerMetadata;

		// Stop a transcoding process that is still running
		synchronized(this) {
			if(null != transcodingProcess) {
				transcodingProcess.destroy();
				transcodingProcess = null;
			}
		}

		QualityParams qualityParams = getQualityParams(request, true);
		int maxWidth = qualityParams.getMaxWidth();
		int maxHeight = qualityParams.getMaxHeight();
		int targetRate = qualityParams.getBitRate();

		StreamingVideoQuality quality = StreamingVideoQuality.getAppropriateQuality(targetRate);

		Dimensions newDimensions = quality.getDimensions(localServerVideoMetadata.getWidth(), localServerVideoMetadata.getHeight(), maxWidth, maxHeight);
		
		String requestedSeek = request.getParameter("seek");

		double seekSeconds = 0;
		List<String> args = new ArrayList<String>();
		// A non-numeric seek value throws NumberFormatException out of service.
		if(null != requestedSeek && 0 < requestedSeek.length()) {
			seekSeconds = Double.parseDouble(requestedSeek);
			// toPlainString avoids exponent notation: 1.0E7 is passed as "10000000".
			args.addAll(Arrays.asList("-ss", BigDecimal.valueOf(seekSeconds).toPlainString() ));
		} 

		String dimensionString = 
			String.format("%dx%d", newDimensions.getWidth(), newDimensions.getHeight()); 

		// FFmpeg.startProcess adds the input path after the bare "-i", and the trailing "-" sends
		// ffmpeg's output to stdout.
		args.addAll(Arrays.asList(
				"-async", "1",
				"-i",
				"-threads", "2",
				"-r", "20",
				"-g", "10",
				"-b", quality.getB() + "k",
				"-bufsize", "1000k",
				"-qmin", "10",
				"-qmax", "51",
				"-vcodec", "libx264",
				"-s", dimensionString,
				"-flags2", "+fast",
				"-flags", "+loop",
				"-cmp", "+chroma",
				"-refs", "1",
				"-coder", "0",
				"-subq", "5",
				"-partitions", "+parti4x4+parti8x8+partp8x8",
				"-keyint_min", "25",
				"-level", "30",
				"-trellis", "0",
				"-sc_threshold", "40",
				"-i_qfactor", "0.71",
				"-acodec", FFmpeg.getAudioCodec("mp3"),
				"-f", "flv"));

		args.addAll(quality.getAudioQualityArguments());
		
		args.add("-");

		try {
			startedTranscoding();


			ExternalProcess process = FFmpeg.startFfmpegProcess(args, localFile.getFile());
			if ( process == null) {
				log.warn("Could not start ffmpeg");
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			InputStream in = null;
			OutputStream out = null;
			StreamingFile streamingFile = null;

			// Another request may have claimed the slot since the earlier stop; in that case this
			// process is destroyed and 409 is returned.
			synchronized(this) {
				if ( null != transcodingProcess)
				{
					process.destroy();
					response.sendError(HttpServletResponse.SC_CONFLICT);
					return;
				}
				transcodingProcess = process;
			}

			// Buffers ffmpeg's stdout between the forwarder and the reader; it is deleted in the
			// finally block.
			File tmpFile = File.createTempFile("video", ".zumo");
			try {
				response.setContentType(MIME_TYPE);

				out = response.getOutputStream();

				// Setup a streaming file that has the data written to filter by the StreamForwarder
				// and then read by the reader from the openInputStream
				streamingFile = new StreamingFile(tmpFile);
				in = streamingFile.openInputStream();

				StreamForwarder processWriter = new StreamForwarder(process.getInputStream(), streamingFile.getOutputStream(), true);
				processWriter.start();

				StreamForwarder errorWriter = new StreamForwarder(process.getErrorStream());
				errorWriter.start();

				// Write the full length of the video minus the seek as the
				// duration into the flv header
				double duration = localServerVideoMetadata.getLength();
				if (null != requestedSeek && 0 < requestedSeek.length()) {
					duration -=  seekSeconds;
				}

				addDurationToFLVHeader(in, out, duration);

				int amountRead = 0;
				byte[] bytes = new byte[65536];
				// A read of 0 means no data is available yet and waits 250 ms before retrying; -1
				// ends the loop.
				while ((amountRead = in.read(bytes)) >= 0) {
					if (amountRead > 0) {
						out.write(bytes, 0, amountRead);
					} else {
						// Try again.
						Thread.sleep(250);
					}
				}
				processWriter.stop(false);
				errorWriter.stop(false);
			} catch (InterruptedException e) {
				// Streaming was interrupted
			} finally {
				if (null != streamingFile) {
					try {
						streamingFile.close();
					} catch (IOException e) {
						log.warn("Could not close streaming file", e);
					}
				}
				tmpFile.delete();
				process.destroy();
			}
		} finally {
			// Paired with startedTranscoding even when ffmpeg fails to start.
			finishedTranscoding();
		}
	}
}
