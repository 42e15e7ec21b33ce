/*
 * Turns demuxed samples, whose bytes sit in a separate payload file, into one MP4 file. write
 * first derives per-sample durations with timing. It then groups each track's samples into
 * half-second chunks in a shared write order and copies the bytes into mdat in that order,
 * recording where each chunk and sample lands. Only after the copy do moov and trak build the
 * sample tables, because the chunk offsets come from that copy. Box is a small in-memory builder
 * used for every box written.
 */
package com.lanvodor.download;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 把 TsRemuxer 收集的样本写成 MP4:ftyp + mdat(样本按半秒交错成块)+ moov(放在文件尾)。
 * Sample times are taken from the dts steps (Track.baseDts, Track.durs); Sample.fileOff is each
 * sample's place in the output. Offsets past 4 GiB switch to a 64-bit mdat size and co64.
 */
final class Mp4Writer {
    /**
     * Movie time is counted in milliseconds; the edit lists and the tkhd and mvhd durations use
     * this scale.
     */
    private static final int MOVIE_TIMESCALE = 1000;
    /**
     * Largest unsigned 32-bit value; it is also written into elst as the all-ones media time of an
     * empty edit.
     */
    private static final long U32 = 0xFFFFFFFFL;

    private Mp4Writer() {
    }

    static void write(File out, File payload, TsRemuxer.Track video, TsRemuxer.Track audio) throws IOException {
        List<TsRemuxer.Track> tracks = new ArrayList<TsRemuxer.Track>();
        if (video != null && !video.samples.isEmpty()) tracks.add(video);
        if (audio != null && !audio.samples.isEmpty()) tracks.add(audio);
        // A file is written only when at least one track has samples.
        if (tracks.isEmpty()) throw new IOException("no_samples");
        long dataSize = 0;
        for (TsRemuxer.Track t : tracks) {
            // timing must run before chunking, which walks durs.
            timing(t);
            for (TsRemuxer.Sample s : t.samples) dataSize += s.size;
        }
        // Chunks: every half second of decode time, one chunk per track.
        int n = tracks.size();
        int[] next = new int[n];
        long[] decode = new long[n];
        List<List<int[]>> chunks = new ArrayList<List<int[]>>();
        List<int[]> order = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) chunks.add(new ArrayList<int[]>());
        // win counts half-second windows. Each chunk is {track index, first sample, count}, and
        // order interleaves the tracks window by window.
        for (long win = 1; ; win++) {
            boolean left = false;
            for (int i = 0; i < n; i++) {
                TsRemuxer.Track t = tracks.get(i);
                int first = next[i];
                // A track takes samples while its decode time is under win/2 seconds. Example:
                // timescale 90000 and steps of 3000 put 15 samples in window 1, since decode
                // reaches 45000 after the fifteenth.
                while (next[i] < t.samples.size() && decode[i] * 2 < win * t.timescale()) {
                    decode[i] += t.durs[next[i]++];
                }
                if (next[i] > first) {
                    int[] c = new int[]{i, first, next[i] - first};
                    chunks.get(i).add(c);
                    order.add(c);
                }
                // The loop ends once no track has samples left; a track with nothing in a window
                // gets no chunk for it.
                if (next[i] < t.samples.size()) left = true;
            }
            if (!left) break;
        }

        // The 8-byte mdat header counts toward its 32-bit size, hence dataSize + 8.
        boolean largeMdat = dataSize + 8 > U32;
        List<List<Long>> chunkOffs = new ArrayList<List<Long>>();
        for (int i = 0; i < n; i++) chunkOffs.add(new ArrayList<Long>());
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out), 1024 * 1024);
        RandomAccessFile in = new RandomAccessFile(payload, "r");
        try {
            byte[] ftyp = new Box("ftyp").str("isom").u32(0x200).str("isom").str("iso2").str("avc1").str("mp41").done();
            os.write(ftyp);
            long pos = ftyp.length;
            // The large form is 16 bytes: size, type, then a 64-bit size that includes those 16
            // bytes.
            Box mdat = largeMdat ? new Box("mdat").u64(dataSize + 16) : new Box("mdat");
            byte[] head = mdat.done();
            // done() wrote 16 into the size word, so its first three bytes are zero and setting
            // byte 3 alone makes the size 1.
            if (largeMdat) head[3] = 1; // size 1: the 64-bit size follows the type
            else writeU32(head, 0, dataSize + 8);
            os.write(head);
            pos += head.length;
            byte[] buf = new byte[64 * 1024];
            for (int[] c : order) {
                TsRemuxer.Track t = tracks.get(c[0]);
                // A chunk's offset is where its first sample starts in the output file.
                chunkOffs.get(c[0]).add(pos);
                for (int k = c[1]; k < c[1] + c[2]; k++) {
                    TsRemuxer.Sample s = t.samples.get(k);
                    // The buffer grows to the largest sample seen so far and is reused.
                    if (buf.length < s.size) buf = new byte[s.size];
                    in.seek(s.payloadOff);
                    in.readFully(buf, 0, s.size);
                    os.write(buf, 0, s.size);
                    s.fileOff = pos;
                    pos += s.size;
                }
            }
            // moov goes last because stco or co64 needs the offsets gathered above.
            os.write(moov(tracks, chunks, chunkOffs));
            os.flush();
        } finally {
            // Both files are handed to Http.close even when copying throws.
            Http.close(in);
            Http.close(os);
        }
    }

    /** baseDts is the first dts; durs are the dts steps, the last one repeats the one before. */
    private static void timing(TsRemuxer.Track t) {
        int n = t.samples.size();
        long def = t.type == TsRemuxer.Track.VIDEO ? 3600 : 1024;
        t.baseDts = t.samples.get(0).dts;
        t.durs = new long[n];
        for (int i = 0; i < n; i++) {
            // The last sample has no next dts, so d is 0 and it takes the previous step; a
            // one-sample track gets the default (3600 for video, 1024 otherwise).
            long d = i + 1 < n ? t.samples.get(i + 1).dts - t.samples.get(i).dts : 0;
            // A zero or backward step (a gap or a timestamp reset) reuses the previous duration.
            if (d <= 0 || d > U32) d = i > 0 ? t.durs[i - 1] : def;
            t.durs[i] = d;
        }
    }

    private static byte[] moov(List<TsRemuxer.Track> tracks, List<List<int[]>> chunks, List<List<Long>> chunkOffs) {
        // Tracks start at their first presentation time; a later one is delayed by an empty edit.
        double[] start = new double[tracks.size()];
        double earliest = Double.MAX_VALUE;
        for (int i = 0; i < tracks.size(); i++) {
            TsRemuxer.Sample s0 = tracks.get(i).samples.get(0);
            // The later of pts and dts of the first sample, in seconds.
            start[i] = (double) Math.max(s0.pts, s0.dts) / tracks.get(i).timescale();
            earliest = Math.min(earliest, start[i]);
        }
        long movieDur = 0;
        List<byte[]> traks = new ArrayList<byte[]>();
        for (int i = 0; i < tracks.size(); i++) {
            // Example: video starting at 1.2 s and audio at 1.0 s give the video a 200 ms delay
            // and the audio none.
            long delay = Math.round((start[i] - earliest) * MOVIE_TIMESCALE);
            byte[][] trak = new byte[1][];
            long dur = trak(tracks.get(i), i + 1, delay, chunks.get(i), chunkOffs.get(i), trak);
            traks.add(trak[0]);
            movieDur = Math.max(movieDur, dur);
        }
        Box mvhd = new Box("mvhd", 0, 0).u32(0).u32(0).u32(MOVIE_TIMESCALE).u32(movieDur)
                .u32(0x00010000).u16(0x0100).zeros(10);
        // Writes mvhd with rate 1.0, volume 1.0, the identity matrix and 24 zero pre-defined
        // bytes; the next track id is one past the last one used.
        matrix(mvhd).zeros(24).u32(tracks.size() + 1);
        Box moov = new Box("moov").add(mvhd);
        for (byte[] t : traks) moov.raw(t);
        return moov.done();
    }

    /** Builds one trak into out[0] and returns its duration in the movie timescale. */
    private static long trak(TsRemuxer.Track t, int id, long delay, List<int[]> chunks, List<Long> offs, byte[][] out) {
        boolean isVideo = t.type == TsRemuxer.Track.VIDEO;
        List<TsRemuxer.Sample> ss = t.samples;
        int n = ss.size();
        long mediaDur = 0;
        for (long d : t.durs) mediaDur += d;
        TsRemuxer.Sample s0 = ss.get(0);
        // The edit skips the first sample's composition offset so presentation starts at 0.
        long mediaTime = Math.max(0, s0.pts - s0.dts);
        // Media duration in milliseconds, truncated; for example 900000 ticks at timescale 90000
        // give 10000.
        long shown = mediaDur * MOVIE_TIMESCALE / t.timescale();
        Box elst = new Box("elst", 0, 0).u32(delay > 0 ? 2 : 1);
        // An empty edit of delay ms comes before the real edit; its all-ones media time reads as
        // -1.
        if (delay > 0) elst.u32(delay).u32(U32).u16(1).u16(0);
        elst.u32(shown).u32(mediaTime).u16(1).u16(0);

        // Flags 3 mark the track enabled and in the movie, and the duration includes the empty
        // edit. Audio gets volume 1.0 and video 0.
        Box tkhd = new Box("tkhd", 0, 3).u32(0).u32(0).u32(id).u32(0).u32(delay + shown).zeros(8)
                .u16(0).u16(0).u16(isVideo ? 0 : 0x0100).u16(0);
        // Width and height are 16.16 fixed point.
        matrix(tkhd).u32(isVideo ? (long) t.width << 16 : 0).u32(isVideo ? (long) t.height << 16 : 0);

        Box entry;
        if (isVideo) {
            // Profile, compatibility and level come from sps bytes 1 to 3, so sps needs at least
            // four bytes. 0xFF sets 4-byte NAL length fields, and 0xE1 declares one SPS, followed
            // by one PPS.
            Box avcC = new Box("avcC").u8(1).u8(t.sps[1]).u8(t.sps[2]).u8(t.sps[3]).u8(0xFF)
                    .u8(0xE1).u16(t.sps.length).raw(t.sps).u8(1).u16(t.pps.length).raw(t.pps);
            // Sets 72 dpi resolutions, frame count 1, an empty 32-byte compressor name and depth
            // 0x18.
            entry = new Box("avc1").zeros(6).u16(1).zeros(16).u16(t.width).u16(t.height)
                    .u32(0x00480000).u32(0x00480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF).add(avcC);
        } else {
            byte[] asc = t.asc;
            // Descriptor tags 3, 4, 5 and 6 nest the ES, decoder config, decoder-specific info
            // (the asc bytes) and SL config. Each length is one byte, so the layout holds only
            // while the lengths stay below 128. Example: a 2-byte asc gives lengths 25 and 17.
            // ES_ID is the track id.
            Box esds = new Box("esds", 0, 0).u8(3).u8(23 + asc.length).u16(id).u8(0)
                    .u8(4).u8(15 + asc.length).u8(0x40).u8(0x15).u8(0).u16(0).u32(0).u32(0)
                    .u8(5).u8(asc.length).raw(asc).u8(6).u8(1).u8(2);
            // Sample size is 16. The sample rate is 16.16 fixed point, so only its low 16 bits are
            // kept.
            entry = new Box("mp4a").zeros(6).u16(1).zeros(8).u16(t.channels).u16(16).u16(0).u16(0)
                    .u32((long) (t.sampleRate & 0xFFFF) << 16).add(esds);
        }

        // stts and ctts are run-length coded.
        Box stts = new Box("stts", 0, 0);
        Box ctts = null;
        List<long[]> runs = new ArrayList<long[]>();
        List<long[]> cruns = new ArrayList<long[]>();
        boolean anyCto = false;
        boolean negCto = false;
        boolean allKey = true;
        for (int i = 0; i < n; i++) {
            TsRemuxer.Sample s = ss.get(i);
            // Example: durs 3000, 3000, 6000 give stts entries (2, 3000) and (1, 6000).
            addRun(runs, t.durs[i]);
            long cto = s.pts - s.dts;
            addRun(cruns, cto);
            if (cto != 0) anyCto = true;
            if (cto < 0) negCto = true;
            if (!s.key) allKey = false;
        }
        stts.u32(runs.size());
        for (long[] r : runs) stts.u32(r[1]).u32(r[0]);
        if (anyCto) {
            // ctts is written only when some sample's pts differs from its dts. Version 1 is used
            // when an offset is negative, and negative offsets go out as two's complement.
            ctts = new Box("ctts", negCto ? 1 : 0, 0).u32(cruns.size());
            for (long[] r : cruns) ctts.u32(r[1]).u32(r[0]);
        }
        Box stss = null;
        // Without stss every sample counts as a sync sample, so the box is left out when all
        // samples are key; sample numbers are 1-based.
        if (!allKey) {
            int keys = 0;
            for (TsRemuxer.Sample s : ss) if (s.key) keys++;
            stss = new Box("stss", 0, 0).u32(keys);
            for (int i = 0; i < n; i++) if (ss.get(i).key) stss.u32(i + 1);
        }
        List<long[]> sc = new ArrayList<long[]>();
        for (int c = 0; c < chunks.size(); c++) {
            // stsc lists a chunk only where the samples per chunk change. Example: counts 15, 15,
            // 15, 7 give (1, 15) and (4, 7).
            if (sc.isEmpty() || sc.get(sc.size() - 1)[1] != chunks.get(c)[2]) sc.add(new long[]{c + 1, chunks.get(c)[2]});
        }
        Box stsc = new Box("stsc", 0, 0).u32(sc.size());
        for (long[] r : sc) stsc.u32(r[0]).u32(r[1]).u32(1);
        // Sample size 0 means a size for each sample follows.
        Box stsz = new Box("stsz", 0, 0).u32(0).u32(n);
        for (TsRemuxer.Sample s : ss) stsz.u32(s.size);
        // Offsets rise within a track, so checking the last one is enough to pick co64.
        boolean co64 = !offs.isEmpty() && offs.get(offs.size() - 1) > U32;
        Box stco = new Box(co64 ? "co64" : "stco", 0, 0).u32(offs.size());
        for (long o : offs) {
            if (co64) stco.u64(o);
            else stco.u32(o);
        }

        Box stbl = new Box("stbl").add(new Box("stsd", 0, 0).u32(1).add(entry)).add(stts);
        if (ctts != null) stbl.add(ctts);
        if (stss != null) stbl.add(stss);
        stbl.add(stsc).add(stsz).add(stco);
        // dref holds one 'url ' entry with flag 1, meaning the media data is in this file.
        Box minf = new Box("minf").add(isVideo ? new Box("vmhd", 0, 1).zeros(8) : new Box("smhd", 0, 0).zeros(4))
                .add(new Box("dinf").add(new Box("dref", 0, 0).u32(1).add(new Box("url ", 0, 1))))
                .add(stbl);
        Box mdhd = new Box("mdhd", 0, 0).u32(0).u32(0).u32(t.timescale()).u32(mediaDur).u16(0x55C4).u16(0);
        Box hdlr = new Box("hdlr", 0, 0).u32(0).str(isVideo ? "vide" : "soun").zeros(12)
                .str(isVideo ? "VideoHandler" : "SoundHandler").u8(0);
        Box mdia = new Box("mdia").add(mdhd).add(hdlr).add(minf);
        out[0] = new Box("trak").add(tkhd).add(new Box("edts").add(elst)).add(mdia).done();
        return delay + shown;
    }

    /** Runs are {value, count}; a value equal to the last run's extends it. */
    private static void addRun(List<long[]> runs, long v) {
        if (!runs.isEmpty() && runs.get(runs.size() - 1)[0] == v) runs.get(runs.size() - 1)[1]++;
        else runs.add(new long[]{v, 1});
    }

    private static Box matrix(Box b) {
        // Identity matrix: 1.0 in 16.16 for the scale entries and 1.0 in 2.30 for the last.
        return b.u32(0x00010000).u32(0).u32(0).u32(0).u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
    }

    private static void writeU32(byte[] b, int off, long v) {
        // Big-endian, overwriting four bytes in place.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** A box built in memory; done() fills in its 32-bit size. */
    private static final class Box {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Box(String type) {
            // A zero size placeholder that done() patches.
            u32(0).str(type);
        }

        Box(String type, int version, int flags) {
            this(type);
            // Full boxes add one version byte and three flag bytes.
            u32(((long) version << 24) | flags);
        }

        Box u8(int v) {
            // Only the low eight bits are written.
            b.write(v);
            return this;
        }

        Box u16(int v) {
            return u8(v >>> 8).u8(v);
        }

        Box u32(long v) {
            return u16((int) (v >>> 16)).u16((int) v);
        }

        Box u64(long v) {
            return u32(v >>> 32).u32(v);
        }

        Box str(String s) {
            // Each char goes out as its low byte, so types and names must be ASCII.
            for (int i = 0; i < s.length(); i++) u8(s.charAt(i));
            return this;
        }

        Box zeros(int n) {
            for (int i = 0; i < n; i++) u8(0);
            return this;
        }

        Box raw(byte[] d) {
            b.write(d, 0, d.length);
            return this;
        }

        Box add(Box child) {
            // The child is finished at this point; later changes to it do not reach the parent.
            return raw(child.done());
        }

        byte[] done() {
            byte[] out = b.toByteArray();
            // The size covers the whole box, header included.
            writeU32(out, 0, out.length);
            return out;
        }
    }
}
