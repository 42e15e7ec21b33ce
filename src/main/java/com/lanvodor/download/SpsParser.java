/*
 * Reads the picture size in pixels out of an H.264 sequence parameter set. size first strips
 * emulation-prevention bytes with unescape. It then reads the fields in bitstream order through a
 * BitReader, keeping only the chroma format, the macroblock counts, the frame/field flag and the
 * cropping offsets. Every other field is read only to move the bit position forward.
 */
package com.lanvodor.download;

/**
 * 从 H.264 SPS NAL（去除防竞争字节）解出宽高。
 * 依次解析：profile/compat/level、sps_id、(high profile) chroma 等、
 * log2_max_frame_num、pic_order_cnt、ref_frames、gaps、mb_w/h_1、frame_mbs_only、direct_8x8、
 * frame_cropping -> 像素宽高。解析失败返回 null。
 */
final class SpsParser {
    private SpsParser() {
    }

    static int[] size(byte[] sps, byte[] pps) {
        // The input must be a whole NAL unit including its one-byte header; anything shorter than
        // five bytes returns null before parsing starts.
        if (sps == null || sps.length < 5) return null;
        try {
            byte[] rbsp = unescape(sps);
            BitReader b = new BitReader(rbsp, 8); // 跳过 NAL header byte
            int profile = b.readBits(8);
            b.readBits(8); // compat
            b.readBits(8); // level
            b.readUe(); // sps id
            int chromaIdc = 1;
            // Only these profile_idc values carry the chroma block; for every other profile
            // chromaIdc stays 1 (4:2:0), which sets the crop units further down.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138
                    || profile == 139 || profile == 134 || profile == 135) {
                chromaIdc = b.readUe();
                if (chromaIdc == 3) b.readBits(1);
                b.readUe();
                b.readUe();
                b.readBits(1);
                // When the scaling matrix is present, 4:4:4 has 12 lists and other formats have 8;
                // the first six are 4x4 (16 entries) and the rest 8x8 (64).
                if (b.readBits(1) == 1) {
                    int count = chromaIdc == 3 ? 12 : 8;
                    for (int i = 0; i < count; i++) {
                        if (b.readBits(1) == 1) scalingList(b, i < 6 ? 16 : 64);
                    }
                }
            }
            b.readUe();
            int pocType = b.readUe();
            // pic_order_cnt_type 0 adds one ue field; type 1 adds a flag, two se offsets and a
            // counted list of se values; type 2 adds nothing.
            if (pocType == 0) {
                b.readUe();
            } else if (pocType == 1) {
                b.readBits(1);
                b.readSe();
                b.readSe();
                int n = b.readUe();
                for (int i = 0; i < n; i++) b.readSe();
            }
            b.readUe(); // num_ref_frames
            b.readBits(1);
            // Both are macroblock counts minus one.
            int mbW = b.readUe();
            int mbH = b.readUe();
            int frameMbsOnly = b.readBits(1);
            if (frameMbsOnly == 0) b.readBits(1); // mb_adaptive_frame_field
            b.readBits(1); // direct_8x8
            int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
            if (b.readBits(1) == 1) {
                cropLeft = b.readUe();
                cropRight = b.readUe();
                cropTop = b.readUe();
                cropBottom = b.readUe();
            }
            // Height counts map units, so it doubles when field coding is allowed (frameMbsOnly 0
            // gives 2, 1 gives 1).
            int mbStep = 2 - frameMbsOnly;
            int width = (mbW + 1) * 16;
            int height = mbStep * (mbH + 1) * 16;
            // 垂直裁剪单位还要乘以场/帧因子
            int subW = 1, subH = mbStep;
            // Example: mbW 119, mbH 67, frameMbsOnly 1, 4:2:0, cropBottom 4 gives width 1920 and
            // height 1088 - 4*2 = 1080.
            if (chromaIdc == 1) { // YUV 4:2:0
                subW = 2;
                subH *= 2;
            } else if (chromaIdc == 2) { // 4:2:2
                subW = 2;
            }
            int w = width - (cropLeft + cropRight) * subW;
            int h = height - (cropTop + cropBottom) * subH;
            // Sizes outside 1..8192 on either axis are treated as a failed parse.
            if (w <= 0 || h <= 0 || w > 8192 || h > 8192) return null;
            return new int[]{w, h};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads delta_scale values only to consume their bits; once next becomes 0 the remaining
     * entries of the list read no bits.
     */
    private static void scalingList(BitReader b, int count) {
        int last = 8;
        int next = 8;
        for (int i = 0; i < count; i++) {
            if (next != 0) {
                int delta = b.readSe();
                next = (last + delta + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    /** 去除 0x000003 防竞争字节 */
    private static byte[] unescape(byte[] d) {
        // Output is never longer than input, so the buffer is sized to the input and trimmed to o
        // at the end.
        byte[] out = new byte[d.length];
        int o = 0;
        int zeros = 0;
        for (int i = 0; i < d.length; i++) {
            int b = d[i] & 0xFF;
            // Example: 00 00 03 01 becomes 00 00 01; resetting zeros means 00 00 03 03 keeps the
            // second 03.
            if (zeros >= 2 && b == 0x03) {
                zeros = 0;
                continue; // 跳过该防竞争字节
            }
            out[o++] = d[i];
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        byte[] r = new byte[o];
        System.arraycopy(out, 0, r, 0, o);
        return r;
    }

    /**
     * Reads most-significant bit first; pos is a bit index, not a byte index.
     */
    static final class BitReader {
        private final byte[] data;
        private int pos;

        BitReader(byte[] data, int bytePos) {
            this.data = data;
            this.pos = bytePos;
        }

        int readBits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) v = (v << 1) | bit();
            return v;
        }

        int bit() {
            // Reading past the end yields 0 bits instead of throwing, so a truncated SPS parses as
            // zeros.
            if (pos >= data.length * 8) return 0;
            int b = (data[pos >> 3] >> (7 - (pos & 7))) & 1;
            pos++;
            return b;
        }

        /**
         * Exp-Golomb: bits 00101 give zeros 2, then readBits(2) = 1, so the result is (1<<2) - 1 +
         * 1 = 4.
         */
        int readUe() {
            int zeros = 0;
            while (zeros < 32 && bit() == 0) zeros++;
            if (zeros == 0) return 0;
            return (1 << zeros) - 1 + readBits(zeros);
        }

        int readSe() {
            int k = readUe();
            // Odd codes map to positive values and even codes to negative ones: k 3 gives 2, k 4
            // gives -2.
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
