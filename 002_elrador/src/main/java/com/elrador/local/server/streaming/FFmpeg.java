/*
 * Runs the bundled ffmpeg, segmenter and thumbnailer executables and reads video metadata from
 * ffmpeg's text output. The audio-format helpers normalise a requested format name. The start
 * methods all go through startProcess, which builds the command line and inserts the input file's
 * canonical path after each "-i" argument. getMetadata starts ffmpeg with only "-i" and parses its
 * stderr line by line on a shared two-thread pool. The caller waits up to 30 seconds, then
 * destroys the process whatever the outcome. A shared flag keeps a late worker from changing the
 * result after the caller has given up.
 */
package com.elrador.local.server.streaming;

import com.elrador.cache.FileCategory;
import com.elrador.os.Platform;
import com.elrador.util.ExternalProcess;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rzo.yajsw.os.OperatingSystem;

public class FFmpeg {
	private static final Log log = LogFactory.getLog(FFmpeg.class.getName());

	/**
	 * Each executable is looked up by its platform file name and may resolve to null; startProcess
	 * returns null in that case instead of failing.
	 */
	private static final File FFMPEG = ResourceHelper.findResource(Platform.isWindows() ? "ffmpeg.exe" : "ffmpeg");
	private static final File SEGMENTER = ResourceHelper.findResource(Platform.isWindows() ? "segmenter.exe" : "segmenter");
	private static final File THUMBNAILER = ResourceHelper.findResource(Platform.isWindows() ? "thumbnailer.exe" : "thumbnailer");
	
	private static final String DEFAULT_AUDIO_FORMAT = "mp3";

	/**
	 * Daemon, minimum-priority threads keep metadata parsing from holding the JVM open. With two
	 * threads, at most two parses run at once and further ones queue.
	 */
	private static final ExecutorService FFMPEG_METADATA_THREADPOOL = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FFmpeg Metadata Worker");
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}});
	
	private static final List<String> acceptableAudio = Arrays.asList(new String[]{"mp3" ,"mp4"});
	
	/**
	 * Only "mp3" is a key, so getValidAudioFormat returns "mp3" for every input, and
	 * getAudioCodec("mp4") returns null.
	 */
	private static final Map<String, String> audioCodecs = new HashMap<String, String>() {{
		put("mp3", "libmp3lame");
	}};
	
	/**
	 * Matches the first WxH pair of 2 to 5 digits on a "Video:" line, e.g. "Video: h264, yuv420p,
	 * 1280x720" gives 1280 and 720.
	 */
	private static final Pattern VIDEO_SIZE_PATTERN = Pattern.compile("Video: .*?\\b([0-9]{2,5})x([0-9]{2,5})\\b");
	private static final Pattern FRAME_RATE_PATTERN = Pattern.compile("([.0-9]+) tbr");
	/**
	 * The fourth group is taken as hundredths of a second; see the arithmetic in getMetadata.
	 */
	private static final Pattern DURATION_PATTERN = Pattern.compile("Duration: ([0-9]+):([0-9]+):([0-9]+).([0-9]+)");
	private static final Pattern FORMAT_PATTERN = Pattern.compile("Input #0, ([^ ]+) from ");
	/**
	 * Matches either "PAR n:d" or "SAR n:d". The last matching line in the output sets the ratio
	 * used to rescale width.
	 */
	private static final Pattern PAR_PATTERN = Pattern.compile("[PS]AR ([0-9]+):([0-9]+)");
	
	/**
	 * Accepts only "mp3" or "mp4" after cleaning; null, empty or any other format falls back to
	 * "mp3".
	 */
	public static String getIdealAudioFormat(String audioFormat) {
		audioFormat = getCleanedAudioFormat(audioFormat);
		if (!acceptableAudio.contains(audioFormat)) {
			audioFormat = DEFAULT_AUDIO_FORMAT;
		}
		return audioFormat;
	}
	
	public static String getValidAudioFormat(String audioFormat) {
		audioFormat = getCleanedAudioFormat(audioFormat);
		if (!audioCodecs.containsKey(audioFormat)) {
			audioFormat = DEFAULT_AUDIO_FORMAT;
		}
		return audioFormat;
	}

	/**
	 * Lower-cases the name and maps every m4a-family extension to "mp4", so "M4A" gives "mp4" if
	 * FileCategory lists "m4a". Empty or null gives null, which the callers then replace with the
	 * default.
	 */
	public static String getCleanedAudioFormat(String audioFormat) {
		if (StringUtils.isEmpty(audioFormat)) {
			return null;
		}
		if (FileCategory.getM4aExtensions().contains(audioFormat.toLowerCase())) {
			return "mp4";
		}
		return audioFormat.toLowerCase();
	}
	
	/**
	 * Unlike the getters, this does not clean its input, so the check is case-sensitive: "MP3"
	 * gives false.
	 */
	public static boolean isValidAudioFormat(String audioFormat) {
		if (StringUtils.isEmpty(audioFormat)) {
			return false;
		}
		return audioCodecs.containsKey(audioFormat);
	}
	
	public static String getAudioCodec(String audioFormat) {
		return audioCodecs.get(getIdealAudioFormat(audioFormat)); 
	}
	
	/**
	 * Blocks the caller until the task finishes or the timeout expires. On timeout the submitted
	 * task is not cancelled here and keeps its pool thread until its own loop ends.
	 */
	private static void runWithTimeout(
			SafeRunnable runnable,
			long timeout,
			TimeUnit timeUnit)
			throws ExecutionException, TimeoutException, InterruptedException {
		Future<?> future = FFMPEG_METADATA_THREADPOOL.submit(runnable);
		future.get(timeout, timeUnit);
	}
	
	/**
	 * Returns null when the parsed duration is negative or over one day. Fields that no output
	 * line matched keep FFmpegVideoMetadata's defaults.
	 */
	public static FFmpegVideoMetadata getMetadata(final File file) throws IOException {
		final FFmpegVideoMetadata metadata = new FFmpegVideoMetadata();
		
		final int timeoutSeconds = 30;
		// A one-element array lets the anonymous runnable read a flag that the enclosing method
		// sets after the wait.
		final boolean[] abandoned = new boolean[1];
		
		// -i (just one argument, make sure it ends up in args array, ok to attach metadata file name below).
		final ExternalProcess process = startFfmpegProcess(Arrays.asList("-i"), file);

		try {
			runWithTimeout(new SafeRunnable() {
				public void safeRun() {
					int parDen = 1;
					int parNum = 1;
					try {
						// stdout is drained on its own thread so the process cannot stall on a
						// full pipe while stderr, where ffmpeg prints stream info, is parsed here.
						StreamForwarder streamForwarder = new StreamForwarder(process.getInputStream());
						streamForwarder.start();
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						while (true) {
							String line = reader.readLine();
							// End of stderr means ffmpeg is exiting; waiting for it before
							// stopping the forwarder ensures stdout has been fully drained.
							if (line == null) {
								process.waitFor();
								streamForwarder.stop(false);
								break;
							}
							Matcher matcher = VIDEO_SIZE_PATTERN.matcher(line);
							if (matcher.find()) {
								metadata.setWidth(Integer.parseInt(matcher.group(1)));
								metadata.setHeight(Integer.parseInt(matcher.group(2)));
							}
							matcher = FRAME_RATE_PATTERN.matcher(line);
							if (matcher.find()) {
								metadata.setFrameRate(Double.parseDouble(matcher.group(1)));
							}
							matcher = DURATION_PATTERN.matcher(line);
							if (matcher.find()) {
								long hours = Long.parseLong(matcher.group(1));
								long minutes = Long.parseLong(matcher.group(2));
								long seconds = Long.parseLong(matcher.group(3));
								long milliseconds = Long.parseLong(matcher.group(4)) * 10;
								
								// For "Duration: 01:02:03.45": 450 + 1000 * (3 + 60 * (60 + 2)) =
								// 3723450 ms, then 3723 + 0.45 = 3723.45 seconds.
								long durationMs = milliseconds + 1000 * (seconds + 60 * ((hours * 60) + minutes));
								double durationSeconds = (durationMs / 1000) + ((durationMs % 1000) / 1000.0);
								metadata.setDuration(durationSeconds);
							}
							matcher = FORMAT_PATTERN.matcher(line);
							if (matcher.find()) {
								metadata.setFormats(matcher.group(1));
							}
							matcher = PAR_PATTERN.matcher(line);
							if (matcher.find()) {
								parNum = Integer.parseInt(matcher.group(1));
								parDen = Integer.parseInt(matcher.group(2));
							}
						}
					} catch (InterruptedException e) {
						// The finally block still runs on interruption, so the aspect-ratio
						// correction may still apply.
						return;
					} catch (Exception e) {
						log.error("ffmpeg metadata parse failed for: " + file.getAbsolutePath(), e);
					} finally {
						synchronized (metadata) {
							// Pixel-aspect correction, multiplying before dividing: width 720 with
							// SAR 4:3 becomes 720 * 4 / 3 = 960. It is skipped when the ratio is
							// 1:1, the denominator is 0, or the caller has already marked the
							// result abandoned.
							if (!abandoned[0] && parDen != 0 && parNum != parDen) {
								metadata.setWidth(metadata.getWidth() * parNum / parDen);
							}
						}
					}
				}},
				timeoutSeconds,
				TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			log.warn("ffmpeg metadata parse timed out for: " + file.getAbsolutePath());
		} catch (Exception e) {
			log.error("ffmpeg metadata parse failed for: " + file.getAbsolutePath(), e);
		} finally {
			synchronized (metadata) {
				// Set under the same lock as the worker's correction, so the correction either
				// finishes before this point or never happens.
				abandoned[0] = true;
			}
			if ( process != null ) {
				process.destroy();
			}
		}
		
		// 24 * 60 * 60 = 86400 seconds is the upper bound for an accepted duration.
		if (metadata.getDuration() < 0 || metadata.getDuration() > 24 * 60 * 60) {
			return null;
		}
		
		return metadata;
	}

	public static ExternalProcess startFfmpegProcess(List<String> args, File infile) throws IOException {
		return startProcess(FFMPEG, args, infile);
	}
	
	public static ExternalProcess startSegmenterProcess(List<String> args) throws IOException {
		return startProcess(SEGMENTER, args, null);
	}

	public static ExternalProcess startThumbnailerProcess(List<String> args, File infile) throws IOException {
		return startProcess(THUMBNAILER, args, infile);
	}
	
	/**
	 * Returns null when the executable is missing or its path is empty; callers must check for
	 * null.
	 */
	private static ExternalProcess startProcess(File exe, List<String> args, File infile) throws IOException {
		if (exe == null || !exe.exists()) {
			return null;
		}
		
		String path = exe.getAbsolutePath();
		if (StringUtils.isEmpty(path)) {
			return null;
		}

		// The canonical path is what gets passed to the process, e.g. a relative "a/../b.avi"
		// becomes the absolute path of "b.avi".
		String safeInputStreamName = (infile != null ? infile.getCanonicalPath() : null);

		List<String> params = new LinkedList<String>();
		
		boolean setFileName = false;
		params.add(path);
		// The input path goes right after every "-i". For example ["-ss","10","-i","-f","flv"]
		// becomes [exe,"-ss","10","-i",path,"-f","flv"]. With no infile, "-i" is passed as is.
		for (String arg : args) {
			params.add(arg);
			if ( "-i".equals(arg) && safeInputStreamName != null ) {
				params.add(safeInputStreamName);
			}
		}
		log.debug(StringUtils.join(params, " "));

		// On Windows, input paths with non-ASCII characters are started through the yajsw process manager
		if (safeInputStreamName != null) {
			// Only an input path with a character outside printable ASCII takes this branch; all
			// other commands use ProcessBuilder below.
			if (Platform.isWindows() && !StringUtils.isAsciiPrintable(safeInputStreamName)) {
				org.rzo.yajsw.os.Process newProcess = OperatingSystem.instance().processManagerInstance().createProcess();
				String[] array = params.toArray(new String[0]);

				newProcess.setCommand(array);
				newProcess.setPipeStreams(true, false);
				newProcess.setVisible(false);
				newProcess.start();
				return new ExternalProcess(newProcess);			
			}
		}

		ProcessBuilder processBuilder = new ProcessBuilder(params);
		if (setFileName) {
			processBuilder.environment().put("INPUTFILE", infile.getCanonicalPath());
		}
		return new ExternalProcess(processBuilder.start());
	}
}
