/*
 * Stand-in for "segmenter", the HLS segmenting tool the desktop client bundled next to ffmpeg
 * (no Debian package provides it). M3U8Transcoder pipes ffmpeg's MPEG-TS output into it and reads
 * its output.
 *
 * Usage: segmenter <in|-> <segmentSeconds> <startIndex> <seekSeconds> <out|->
 *
 * Cuts the transport stream at the first video keyframe (random access point; for a stream
 * without video, at the first audio packet) that comes at least segmentSeconds after the start of
 * the segment, by PTS. Each segment is written as an HTTP/1.1 chunked body ("0" chunk and an empty
 * trailer at its end) followed by header lines and a blank line:
 *   SegmentIndex: <n>          (startIndex, startIndex+1, ...)
 *   SegmentEndTime: <seconds>  (seekSeconds plus the stream time where the segment ends)
 *   IsLastSegment: 0|1
 * Every segment after the first starts with the latest PAT and PMT so it plays on its own.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Segmenter {
    private static final int PACKET = 188;
    private static final int CHUNK = 32 * 1024;

    private final OutputStream out;
    private final double segmentSeconds;
    private final double seekSeconds;
    private int index;

    private int pmtPid = -1;
    private int keyPid = -1;
    private boolean keyIsVideo = false;
    private byte[] pat = null;
    private byte[] pmt = null;

    private long firstPts = -1;
    private double lastTime = 0;
    private double segmentStart = 0;
    private boolean segmentOpen = false;
    private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();

    Segmenter(OutputStream out, double segmentSeconds, int startIndex, double seekSeconds) {
        this.out = out;
        this.segmentSeconds = segmentSeconds;
        this.index = startIndex;
        this.seekSeconds = seekSeconds;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: segmenter <in|-> <segmentSeconds> <startIndex> <seekSeconds> <out|->");
            System.exit(2);
        }
        InputStream in = "-".equals(args[0]) ? System.in : new FileInputStream(args[0]);
        OutputStream out = new BufferedOutputStream(
            "-".equals(args[4]) ? System.out : new FileOutputStream(args[4]), CHUNK + 64);
        Segmenter s = new Segmenter(out, Double.parseDouble(args[1]), Integer.parseInt(args[2]),
            Double.parseDouble(args[3]));
        s.run(new DataInputStream(in));
        out.close();
    }

    void run(DataInputStream in) throws IOException {
        byte[] packet = new byte[PACKET];
        while (readPacket(in, packet)) {
            handle(packet);
        }
        if (segmentOpen) {
            endSegment(lastTime, true);
        }
    }

    private static boolean readPacket(DataInputStream in, byte[] packet) throws IOException {
        try {
            int b;
            // Resynchronises on the 0x47 sync byte.
            while ((b = in.read()) != 0x47) {
                if (b < 0) {
                    return false;
                }
            }
            packet[0] = 0x47;
            in.readFully(packet, 1, PACKET - 1);
            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    private void handle(byte[] p) throws IOException {
        int pid = ((p[1] & 0x1f) << 8) | (p[2] & 0xff);
        boolean start = (p[1] & 0x40) != 0;
        int afc = (p[3] >> 4) & 3;
        int payload = 4;
        boolean randomAccess = false;
        if (afc == 2 || afc == 3) {
            int afLength = p[4] & 0xff;
            if (afLength > 0) {
                randomAccess = (p[5] & 0x40) != 0;
            }
            payload = 5 + afLength;
        }
        boolean hasPayload = (afc == 1 || afc == 3) && payload < PACKET;

        if (pid == 0) {
            pat = p.clone();
            if (start && hasPayload) {
                parsePat(p, payload);
            }
        } else if (pid == pmtPid) {
            pmt = p.clone();
            if (start && hasPayload) {
                parsePmt(p, payload);
            }
        } else if (pid == keyPid && start && hasPayload) {
            long pts = readPts(p, payload);
            if (pts >= 0) {
                if (firstPts < 0) {
                    firstPts = pts;
                }
                long delta = (pts - firstPts) & 0x1FFFFFFFFL;
                double time = delta / 90000.0;
                boolean cutPoint = !keyIsVideo || randomAccess;
                if (segmentOpen && cutPoint && time - segmentStart >= segmentSeconds) {
                    endSegment(time, false);
                    segmentStart = time;
                }
                lastTime = Math.max(lastTime, time);
            }
        }

        if (!segmentOpen) {
            segmentOpen = true;
            // A segment after the first repeats the tables so it decodes on its own.
            if (pid != 0 && pat != null) {
                write(pat);
                if (pmt != null && pid != pmtPid) {
                    write(pmt);
                }
            }
        }
        write(p);
    }

    private void parsePat(byte[] p, int offset) {
        int section = offset + 1 + (p[offset] & 0xff);
        int length = ((p[section + 1] & 0x0f) << 8) | (p[section + 2] & 0xff);
        int end = Math.min(section + 3 + length - 4, PACKET);
        for (int i = section + 8; i + 4 <= end; i += 4) {
            int program = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
            if (program != 0) {
                pmtPid = ((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff);
                return;
            }
        }
    }

    private void parsePmt(byte[] p, int offset) {
        int section = offset + 1 + (p[offset] & 0xff);
        int length = ((p[section + 1] & 0x0f) << 8) | (p[section + 2] & 0xff);
        int end = Math.min(section + 3 + length - 4, PACKET);
        int infoLength = ((p[section + 10] & 0x0f) << 8) | (p[section + 11] & 0xff);
        int audioPid = -1;
        int videoPid = -1;
        for (int i = section + 12 + infoLength; i + 5 <= end; ) {
            int type = p[i] & 0xff;
            int pid = ((p[i + 1] & 0x1f) << 8) | (p[i + 2] & 0xff);
            int esInfo = ((p[i + 3] & 0x0f) << 8) | (p[i + 4] & 0xff);
            if (videoPid < 0 && (type == 0x01 || type == 0x02 || type == 0x10 || type == 0x1b || type == 0x24)) {
                videoPid = pid;
            } else if (audioPid < 0 && (type == 0x03 || type == 0x04 || type == 0x0f || type == 0x11 || type == 0x81)) {
                audioPid = pid;
            }
            i += 5 + esInfo;
        }
        keyIsVideo = videoPid >= 0;
        keyPid = keyIsVideo ? videoPid : audioPid;
    }

    /**
     * PTS of the PES packet starting in this payload, or -1.
     */
    private static long readPts(byte[] p, int o) {
        if (o + 14 > PACKET || p[o] != 0 || p[o + 1] != 0 || p[o + 2] != 1) {
            return -1;
        }
        if ((p[o + 7] & 0x80) == 0) {
            return -1;
        }
        int b = o + 9;
        return (((long) (p[b] & 0x0e)) << 29)
            | ((long) (p[b + 1] & 0xff) << 22)
            | ((long) (p[b + 2] & 0xfe) << 14)
            | ((long) (p[b + 3] & 0xff) << 7)
            | ((long) (p[b + 4] & 0xff) >> 1);
    }

    private void write(byte[] packet) throws IOException {
        chunk.write(packet, 0, packet.length);
        if (chunk.size() >= CHUNK) {
            flushChunk();
        }
    }

    private void flushChunk() throws IOException {
        if (chunk.size() > 0) {
            out.write((Integer.toHexString(chunk.size()) + "\r\n").getBytes("US-ASCII"));
            chunk.writeTo(out);
            out.write("\r\n".getBytes("US-ASCII"));
            chunk.reset();
            out.flush();
        }
    }

    private void endSegment(double endTime, boolean last) throws IOException {
        flushChunk();
        String trailer = "0\r\n\r\n"
            + "SegmentIndex: " + index + "\r\n"
            + "SegmentEndTime: " + String.format(Locale.US, "%.3f", seekSeconds + endTime) + "\r\n"
            + "IsLastSegment: " + (last ? 1 : 0) + "\r\n\r\n";
        out.write(trailer.getBytes("US-ASCII"));
        out.flush();
        index++;
        segmentOpen = false;
    }
}
