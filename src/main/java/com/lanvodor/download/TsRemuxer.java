/*
 * Converts an MPEG transport stream file into an MP4. parseTs walks the 188-byte packets, takes
 * the PMT PID from the PAT and the elementary-stream PIDs from the PMT, and reassembles PES
 * packets per PID. handlePes strips each PES header and passes the data to handleVideo or
 * handleAudio. Those append each frame's bytes to a side file through Payload and record its
 * offset, size and timestamps as a Sample on the matching Track. When parsing is done, remux
 * checks that each track with samples also has a decoder configuration and, for video, a usable
 * size. It then hands both tracks and the side file to Mp4Writer.
 */
package com.lanvodor.download;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 纯 Java 的 MPEG-TS -> MP4 remux（仅搬运原始数据，不重编码）。
 *
 * 仅支持的 stream type：
 *  - 0x1B (27)  H.264 / AVC Annex-B
 *  - 0x0F (15)  AAC ADTS
 *
 * 时间基：video 用 90000，audio 用 sample_rate；音频 PTS 从 90 kHz 换算到 sample 域。
 */
final class TsRemuxer {
    private static final int TYPE_H264 = 0x1B;
    private static final int TYPE_AAC = 0x0F;

    private TsRemuxer() {
    }

    /**
     * @return true 若 outMp4 已写好；false 表示无法转换（无样本、缺 SPS/PPS/ASC 或宽高无效）。
     */
    static boolean remux(File tsFile, File outMp4, DlTask task) throws IOException {
        // Inputs under 1024 bytes (about five packets) are rejected before any file is created.
        if (tsFile == null || !tsFile.exists() || tsFile.length() < 1024) {
            return false;
        }
        // This file sits beside the input and is overwritten. Each return below deletes it, and so
        // does a failure.
        File tmpBin = new File(tsFile.getParentFile(), "payload.bin");
        Track video = new Track(Track.VIDEO);
        Track audio = new Track(Track.AUDIO);
        // This stream is closed in the finally below before Mp4Writer reads tmpBin.
        FileOutputStream payloadOut = new FileOutputStream(tmpBin);
        Payload payload = new Payload(payloadOut);
        try {
            parseTs(tsFile, task, payload, video, audio);
        } catch (Throwable e) {
            tmpBin.delete();
            throw e;
        } finally {
            try {
                payloadOut.close();
            } catch (Throwable ignored) {
            }
        }
        // The checks wait until the whole stream is parsed, because SPS, PPS and the ADTS header
        // can turn up anywhere in it.
        boolean hasVideo = !video.samples.isEmpty();
        boolean hasAudio = !audio.samples.isEmpty();
        if (!hasVideo && !hasAudio) {
            tmpBin.delete();
            return false;
        }
        if (hasVideo && (video.sps == null || video.pps == null)) {
            // 没解到 SPS/PPS：无法构造有效 avcC
            tmpBin.delete();
            return false;
        }
        if (hasVideo) {
            // If the SPS cannot be parsed, width and height keep their default 0 and the check
            // below fails the remux.
            int[] vwh = SpsParser.size(video.sps, video.pps);
            if (vwh != null) {
                video.width = vwh[0];
                video.height = vwh[1];
            }
            if (video.width <= 0 || video.height <= 0) {
                tmpBin.delete();
                return false;
            }
            // SPS 有变化且新旧 SPS 宽高不一致：单一 avcC 无法描述，失败。
            if (video.spsChanged && video.spsNew != null) {
                // A PPS change alone also sets spsChanged, but spsNew is then null and this check
                // is skipped.
                int[] vnew = SpsParser.size(video.spsNew, video.ppsNew != null ? video.ppsNew : video.pps);
                if (vnew != null && (vnew[0] != video.width || vnew[1] != video.height)) {
                    tmpBin.delete();
                    return false;
                }
            }
        }
        if (hasAudio) {
            if (audio.asc == null) {
                tmpBin.delete();
                return false;
            }
        }
        // tmpBin is removed whether or not the writer succeeds; writer exceptions still propagate.
        try {
            Mp4Writer.write(outMp4, tmpBin, video, audio);
        } finally {
            tmpBin.delete();
        }
        return true;
    }

    /** 自定义 packet 循环：维护 6KB sliding buffer，避免一次性 readBytes 整个文件 */
    private static void parseTs(File src, DlTask task, Payload payload, Track video, Track audio) throws IOException {
        // A 512 KiB buffered stream sits under the 6016-byte packet window.
        InputStream in = new BufferedInputStream(new FileInputStream(src), 512 * 1024);
        byte[] buf = new byte[188 * 32]; // 32 包 = 6016 字节
        int len = 0;
        Map<Integer, Integer> pidStreamType = new HashMap<>();
        int pmtPid = -1;
        // PES pending per pid
        Map<Integer, ByteArrayOutputStream> pesBuf = new HashMap<>();
        long ops = 0;
        try {
            len = fill(in, buf, 0, buf.length);
            int off = 0;
            while (true) {
                // Fewer than 188 bytes are left, so the tail is moved to the front and the rest
                // refilled. Example: len 6016 and off 5900 move 116 bytes to 0 and request 5900
                // more. The loop ends once no whole packet can be formed.
                if (off + 188 > len) {
                    int remain = len - off;
                    if (remain > 0 && off > 0) {
                        System.arraycopy(buf, off, buf, 0, remain);
                    }
                    int fill = fill(in, buf, remain, buf.length - remain);
                    if (fill <= 0 && remain < 188) break;
                    len = remain + fill;
                    off = 0;
                    if (len < 188) break;
                }
                // After losing sync, it advances one byte at a time to the next 0x47 without
                // checking that later packets line up.
                if (buf[off] != 0x47) {
                    off++;
                    continue;
                }
                int b1 = buf[off + 1] & 0xFF;
                // The PID is 13 bits spread over bytes 1 and 2; pusi marks the packet where a new
                // PES begins.
                int pid = ((b1 & 0x1F) << 8) | (buf[off + 2] & 0xFF);
                boolean pusi = (b1 & 0x40) != 0;
                int b3 = buf[off + 3] & 0xFF;
                int afc = (b3 >> 4) & 0x3;
                int payloadStart = off + 4;
                // Control value 0 is reserved and 2 means adaptation field only, so neither
                // carries payload.
                if (afc == 0 || afc == 2) {
                    off += 188;
                    continue;
                }
                // Byte 4 gives the adaptation field length, and the payload follows that many
                // bytes.
                if (afc == 3) {
                    int af = buf[off + 4] & 0xFF;
                    payloadStart = off + 5 + af;
                }
                int payloadLen = (off + 188) - payloadStart;
                // A long adaptation field can push payloadStart past the packet end; such packets
                // are skipped.
                if (payloadLen > 0 && payloadStart < off + 188) {
                    // pmtPid is -1 until a PAT is seen, so no packet matches it before then; a
                    // later PAT replaces it.
                    if (pid == 0x0000) {
                        int patPid = parsePat(buf, payloadStart, payloadLen);
                        if (patPid > 0) pmtPid = patPid;
                    } else if (pid == pmtPid) {
                        parsePmt(buf, payloadStart, payloadLen, pidStreamType);
                    } else {
                        // Packets are kept only after the PMT has mapped their PID; earlier ones
                        // are dropped.
                        Integer st = pidStreamType.get(pid);
                        if (st != null && (st == TYPE_H264 || st == TYPE_AAC)) {
                            ByteArrayOutputStream pes = pesBuf.get(pid);
                            // A PUSI packet closes the PID's previous PES. Data before a PID's
                            // first PUSI is dropped because pes is still null. More than 9 bytes
                            // are needed to cover the fixed PES header.
                            if (pusi) {
                                if (pes != null && pes.size() > 9) {
                                    handlePes(pes.toByteArray(), st, video, audio, payload);
                                }
                                pes = new ByteArrayOutputStream(64 * 1024);
                                pesBuf.put(pid, pes);
                            }
                            if (pes != null) pes.write(buf, payloadStart, payloadLen);
                            ops++;
                            // task.stop is polled every 2048 media packets; the exception reaches
                            // remux, which deletes tmpBin.
                            if ((ops & 0x7FF) == 0 && task != null && task.stop) {
                                throw new IOException("aborted");
                            }
                        }
                    }
                }
                off += 188;
            }
            // flush 剩余 PES
            for (Map.Entry<Integer, ByteArrayOutputStream> en : pesBuf.entrySet()) {
                Integer st = pidStreamType.get(en.getKey());
                ByteArrayOutputStream pes = en.getValue();
                if (st != null && pes != null && pes.size() > 9) {
                    handlePes(pes.toByteArray(), st, video, audio, payload);
                }
            }
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * It returns fewer than want bytes only at end of stream or on a read error, and both end
     * parsing the same way.
     */
    private static int fill(InputStream in, byte[] buf, int off, int want) {
        int total = 0;
        while (total < want) {
            try {
                int n = in.read(buf, off + total, want - total);
                if (n < 0) break;
                total += n;
            } catch (Throwable t) {
                break;
            }
        }
        return total;
    }

    /**
     * Returns the PMT PID of the first program with a non-zero number, since program 0 points to
     * the network PID. It returns -1 for another table or when an index runs out of the array, and
     * it reads only a section held inside this one packet.
     */
    private static int parsePat(byte[] b, int off, int len) {
        try {
            int pointer = b[off] & 0xFF;
            int p = off + 1 + pointer;
            int tableId = b[p] & 0xFF;
            if (tableId != 0) return -1;
            int sectionLen = ((b[p + 1] & 0x0F) << 8) | (b[p + 2] & 0xFF);
            // Section length counts the bytes after itself, including the 4 CRC bytes.
            int end = p + 3 + sectionLen - 4; // 去 CRC
            end = Math.min(off + len, end);
            // Skips table_id, section length, transport_stream_id, version, section number and
            // last section number: 8 bytes.
            int q = p + 8; // 越过 header
            while (q + 4 <= end) {
                int program = ((b[q] & 0xFF) << 8) | (b[q + 1] & 0xFF);
                int pid = ((b[q + 2] & 0x1F) << 8) | (b[q + 3] & 0xFF);
                if (program != 0) return pid;
                q += 4;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Records every stream type it finds, and later PMTs overwrite earlier entries; filtering to
     * H.264 and AAC happens in parseTs.
     */
    private static void parsePmt(byte[] b, int off, int len, Map<Integer, Integer> streamOut) {
        try {
            int pointer = b[off] & 0xFF;
            int p = off + 1 + pointer;
            int tableId = b[p] & 0xFF;
            if (tableId != 0x02) return;
            int sectionLen = ((b[p + 1] & 0x0F) << 8) | (b[p + 2] & 0xFF);
            int end = Math.min(off + len, p + 3 + sectionLen - 4);
            // program_info_length follows the 10 bytes of table_id, section length, program
            // number, version, section numbers and PCR PID.
            int infoLen = ((b[p + 10] & 0x0F) << 8) | (b[p + 11] & 0xFF);
            int q = p + 12 + infoLen;
            // Each entry is 5 bytes followed by esInfoLen bytes of descriptors.
            while (q + 5 <= end) {
                int streamType = b[q] & 0xFF;
                int pid = ((b[q + 1] & 0x1F) << 8) | (b[q + 2] & 0xFF);
                int esInfoLen = ((b[q + 3] & 0x0F) << 8) | (b[q + 4] & 0xFF);
                streamOut.put(pid, streamType);
                q += 5 + esInfoLen;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void handlePes(byte[] pes, int streamType, Track video, Track audio, Payload payload) throws IOException {
        if (pes == null || pes.length < 9) return;
        // PES packet start code: 00 00 01
        if ((pes[0] & 0xFF) != 0x00 || (pes[1] & 0xFF) != 0x00 || (pes[2] & 0xFF) != 0x01) return;
        int streamId = pes[3] & 0xFF;
        // 无 PES header optional 字段的流（padding / program stream map / private_stream_2 等）跳过不解析 header
        if (streamId == 0xBC || streamId == 0xBE || streamId == 0xBF || streamId == 0xF0 || streamId == 0xF1
                || streamId == 0xF2 || streamId == 0xF8 || streamId == 0xFF) {
            return;
        }
        int flags2 = pes[7] & 0xFF;
        // 2 means PTS only and 3 means PTS and DTS; other values leave both at -1.
        int ptsDts = (flags2 >> 6) & 0x3;
        int headerDataLen = pes[8] & 0xFF;
        int payloadStart = 9 + headerDataLen;
        // PES packet length：0 表示 video 整帧撑过一个或多个 TS packet，不可直接当长度；
        // 若非 0，用它裁剪出 PES payload 的尾边界，避免下一包 PES header 的字节混入 ES。
        int pesEnd = pes.length;
        int pesPacketLen = ((pes[4] & 0xFF) << 8) | (pes[5] & 0xFF);
        if (pesPacketLen > 0) {
            // The length counts the bytes after the 6-byte prefix, so 1000 gives an end of 1006.
            int total = pesPacketLen + 6;
            if (total < pesEnd) pesEnd = total;
        }
        if (payloadStart >= pesEnd) return;
        long pts = -1;
        long dts = -1;
        try {
            if (ptsDts >= 2 && pes.length >= 14) pts = readTs(pes, 9);
            if (ptsDts == 3 && pes.length >= 19) dts = readTs(pes, 14);
        } catch (Throwable ignored) {
        }
        // Both can still be -1 here; handleVideo and handleAudio fill in missing values from the
        // track's lastPts.
        if (dts < 0) dts = pts;
        int esLen = pesEnd - payloadStart;
        if (streamType == TYPE_H264) {
            handleVideo(video, payload, pes, payloadStart, esLen, pts, dts);
        } else if (streamType == TYPE_AAC) {
            handleAudio(audio, payload, pes, payloadStart, esLen, pts);
        }
    }

    private static long readTs(byte[] b, int off) {
        // Rebuilds the 33-bit 90 kHz timestamp from five bytes, dropping the marker bits in each
        // group.
        return ((long) (b[off] & 0x0E) << 29)
                | ((long) (b[off + 1] & 0xFF) << 22)
                | ((long) (b[off + 2] & 0xFE) << 14)
                | ((long) (b[off + 3] & 0xFF) << 7)
                | ((long) (b[off + 4] & 0xFE) >> 1);
    }

    /** Annex-B -> AVCC：每个 NAL 加 4 字节长度前缀；keyframe 前缀拼 SPS/PPS */
    private static void handleVideo(Track video, Payload payload, byte[] pes, int start, int esLen, long pts, long dts) throws IOException {
        int end = start + esLen;
        // 扫描 NAL：拿 sps/pps、判断 keyframe
        ByteArrayOutputStream avcc = new ByteArrayOutputStream(Math.max(64, esLen));
        byte[] sps = null;
        byte[] pps = null;
        boolean keyFrame = false;
        boolean hasSlice = false;
        int nalCount = 0;
        int firstNalType = -1;
        int pos = start;
        // Bytes before the first start code are skipped one at a time.
        while (pos + 3 <= end) {
            int scLen = startCodeLen(pes, pos, end);
            if (scLen == 0) {
                pos++;
                continue;
            }
            pos += scLen;
            int nalStart = pos;
            // find next start code or end
            int next = pos;
            while (next + 3 <= end) {
                if (startCodeLen(pes, next, end) > 0) break;
                next++;
            }
            // The last NAL runs to the end of the ES data.
            if (next + 3 > end) next = end;
            // strip trailing zeros (rbsp trailing). 至少保留 1 byte header。
            int nalEnd = next;
            while (nalEnd > nalStart && pes[nalEnd - 1] == 0) nalEnd--;
            if (nalEnd > nalStart) {
                // If a PES holds several SPS or PPS units, the last one wins.
                int nalType = pes[nalStart] & 0x1F;
                int nalLen = nalEnd - nalStart;
                if (nalType == 7) {
                    sps = copy(pes, nalStart, nalLen);
                } else if (nalType == 8) {
                    pps = copy(pes, nalStart, nalLen);
                }
                // Access unit delimiters (9) and filler (12) are dropped; SPS and PPS stay in the
                // sample as well.
                if (nalType != 9 && nalType != 12) {
                    if (firstNalType < 0) firstNalType = nalType;
                    avcc.write((nalLen >>> 24) & 0xFF);
                    avcc.write((nalLen >>> 16) & 0xFF);
                    avcc.write((nalLen >>> 8) & 0xFF);
                    avcc.write(nalLen & 0xFF);
                    avcc.write(pes, nalStart, nalLen);
                    nalCount++;
                    if (nalType == 5) keyFrame = true;
                    if (nalType == 1 || nalType == 5) hasSlice = true;
                }
            }
            pos = next;
        }
        // The first SPS seen becomes the track config. A later one that differs is kept as spsNew,
        // and the comparison is always against that first one.
        if (sps != null) {
            if (video.sps == null) {
                video.sps = sps;
            } else if (!Arrays.equals(sps, video.sps)) {
                video.spsChanged = true;
                video.spsNew = sps;
            }
        }
        if (pps != null) {
            if (video.pps == null) {
                video.pps = pps;
            } else if (!Arrays.equals(pps, video.pps)) {
                video.spsChanged = true;
                video.ppsNew = pps;
            }
        }
        // A PES without a slice only updates SPS/PPS and adds no sample.
        if (!hasSlice || nalCount == 0) return;
        byte[] sample = avcc.toByteArray();
        if (keyFrame && firstNalType != 7) {
            // 如果该 IDR 帧不以 SPS 开头，
            // 优先使用本帧刚解到的 SPS/PPS，其次使用最近一次上报的 SPS/PPS，保证 IDR 可解码。
            byte[] spsForIdr = sps != null ? sps : (video.spsNew != null ? video.spsNew : video.sps);
            byte[] ppsForIdr = pps != null ? pps : (video.ppsNew != null ? video.ppsNew : video.pps);
            if (spsForIdr != null && spsForIdr.length > 0 && ppsForIdr != null && ppsForIdr.length > 0) {
                ByteArrayOutputStream enriched = new ByteArrayOutputStream(sample.length + spsForIdr.length + ppsForIdr.length + 16);
                writeNal(enriched, spsForIdr);
                writeNal(enriched, ppsForIdr);
                enriched.write(sample, 0, sample.length);
                sample = enriched.toByteArray();
            }
        }
        if (sample.length > 16 * 1024 * 1024) return; // 单帧离谱大（>16MB）丢弃
        try {
            if (pts < 0) {
                // PTS 缺失：承接上一帧
                pts = video.lastPts < 0 ? 0 : video.lastPts;
            }
            // Without DTS, decode time equals presentation time.
            if (dts < 0) dts = pts;
            Sample s = new Sample();
            s.payloadOff = payload.append(sample);
            s.size = sample.length;
            s.pts = pts;
            s.dts = dts;
            s.key = keyFrame;
            video.samples.add(s);
            video.lastPts = pts;
        } catch (RuntimeException ignored) {
            // A failed payload write is passed on: it ends the remux rather than losing a sample.
        }
    }

    private static void writeNal(ByteArrayOutputStream out, byte[] nal) {
        int len = nal.length;
        out.write((len >>> 24) & 0xFF);
        out.write((len >>> 16) & 0xFF);
        out.write((len >>> 8) & 0xFF);
        out.write(len & 0xFF);
        out.write(nal, 0, len);
    }

    private static int startCodeLen(byte[] b, int pos, int end) {
        if (pos + 2 < end && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1) return 3;
        if (pos + 3 < end && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 0 && b[pos + 3] == 1) return 4;
        return 0;
    }

    private static byte[] copy(byte[] src, int s, int l) {
        byte[] dst = new byte[l];
        System.arraycopy(src, s, dst, 0, l);
        return dst;
    }

    /**
     * Indexed by the ADTS sampling_frequency_index; indexes 13 to 15 map to 0.
     */
    private static final int[] AAC_RATES = new int[]{
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350, 0, 0, 0
    };

    /**
     * Each ADTS frame becomes one key sample of 1024 samples, with timestamps in the track's
     * sample-rate domain.
     */
    private static void handleAudio(Track audio, Payload payload, byte[] pes, int start, int esLen, long pts) throws IOException {
        // PTS 单位是 90kHz，需要换算到 sample_rate；首个 ADTS 头解析出真实采样率后重新换算。
        int end = start + esLen;
        long ptsInSamples = -1;
        int pos = start;
        long currentSamplePos = 0;
        if (pts >= 0 && audio.sampleRate > 0) {
            // Example: PTS 180000 at 48000 Hz gives 96000 samples. Before the first ADTS header
            // the default rate 44100 is used, and the value is recomputed below.
            ptsInSamples = pts * audio.sampleRate / 90000L;
        }
        if (ptsInSamples < 0) {
            ptsInSamples = audio.lastPts >= 0 ? audio.lastPts : 0;
        }
        currentSamplePos = ptsInSamples;
        while (pos + 7 <= end) {
            if ((pes[pos] & 0xFF) == 0xFF && (pes[pos + 1] & 0xF0) == 0xF0) {
                int syncWithMpegVer = pes[pos + 1] & 0xFF;
                int profile = (pes[pos + 2] >> 6) & 0x3;
                int sampleRateIdx = (pes[pos + 2] >> 2) & 0xF;
                int channelCfg = ((pes[pos + 2] & 0x1) << 2) | ((pes[pos + 3] >> 6) & 0x3);
                int frameLen = ((pes[pos + 3] & 0x3) << 11)
                        | ((pes[pos + 4] & 0xFF) << 3)
                        | ((pes[pos + 5] & 0xE0) >> 5);
                int headerSize = (syncWithMpegVer & 0x01) == 0 ? 9 : 7; // CRC 存在时 9 字节头
                // frameLen includes the header. Frames that are too short, run past the PES end,
                // or use a reserved rate index trigger a one-byte resync.
                if (frameLen <= headerSize || pos + frameLen > end || sampleRateIdx >= 13) {
                    pos++;
                    continue;
                }
                // Only the first valid frame sets rate, channels and config; later headers do not
                // change them.
                if (audio.asc == null) {
                    int sr = AAC_RATES[sampleRateIdx & 0x0F];
                    audio.sampleRate = sr > 0 ? sr : 44100;
                    audio.channels = channelCfg > 0 ? channelCfg : 2;
                    // AudioSpecificConfig: audioObjectType(5) | samplingFrequencyIndex(4) | channelConfiguration(4)
                    int aot = profile + 1; // ADTS profile + 1 = AAC object type
                    // Example: profile 1, rate index 4 and 2 channels give aot 2 and asc 0x1210,
                    // written as bytes 0x12 0x10.
                    int asc = (aot << 11) | (sampleRateIdx << 7) | ((audio.channels & 0x0F) << 3);
                    audio.asc = new byte[]{(byte) ((asc >> 8) & 0xFF), (byte) (asc & 0xFF)};
                    if (pts >= 0) {
                        ptsInSamples = pts * audio.sampleRate / 90000L;
                        currentSamplePos = ptsInSamples;
                    }
                }
                try {
                    Sample s = new Sample();
                    // A 9-byte header includes the CRC, so the CRC is left out of the sample data.
                    int dataOff = pos + headerSize;
                    int dataLen = frameLen - headerSize;
                    s.payloadOff = payload.append(copy(pes, dataOff, dataLen));
                    s.size = dataLen;
                    s.pts = currentSamplePos;
                    s.dts = currentSamplePos;
                    s.key = true;
                    audio.samples.add(s);
                } catch (RuntimeException ignored) {
                    // As for video, a failed payload write is passed on.
                }
                // lastPts holds the position after the last frame, which the next PES uses when
                // its PTS is missing.
                currentSamplePos += 1024;
                audio.lastPts = currentSamplePos;
                pos += frameLen;
            } else {
                pos++;
            }
        }
    }

    /* ----- 数据模型 ----- */

    /** 串行写 payload 文件，记录每次起始 offset 与 size */
    static final class Payload {
        /**
         * size equals the bytes written so far, so each append returns the file offset where its
         * data begins.
         */
        private final FileOutputStream out;
        long size;

        Payload(FileOutputStream out) {
            this.out = out;
        }

        long append(byte[] b) throws IOException {
            long off = size;
            out.write(b);
            size += b.length;
            return off;
        }
    }

    static final class Track {
        static final int VIDEO = 1;
        static final int AUDIO = 2;

        final int type;
        final List<Sample> samples = new ArrayList<>();
        // video
        byte[] sps;
        byte[] pps;
        // SPS/PPS 是否在流中变化
        boolean spsChanged;
        byte[] spsNew;
        byte[] ppsNew;
        int width;
        int height;
        // audio
        byte[] asc;
        /**
         * Defaults apply until the first ADTS header sets real values.
         */
        int sampleRate = 44100;
        int channels = 2;
        // 时间基
        long lastPts = -1;
        long baseDts = -1;
        long[] durs;

        Track(int type) {
            this.type = type;
        }

        /**
         * Matches the units of the sample timestamps: 90 kHz for video, sample rate for audio.
         */
        int timescale() {
            return type == VIDEO ? 90000 : sampleRate;
        }
    }

    static final class Sample {
        /**
         * Offset of the sample's bytes in the payload file written through Payload.
         */
        long payloadOff;
        int size;
        long pts;
        long dts;
        boolean key;
        long fileOff;
    }
}
