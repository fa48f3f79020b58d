/*
 * Computes a checksum over a byte range and returns it as a short. The two shorter overloads
 * forward to the four-argument version, which adds each byte as an unsigned value from 0 to 255. A
 * 256-entry byte table is filled once when the class loads. It is package-visible and not final,
 * so code in this package can change it.
 */
package com.miraria.common;

public class CRC8 {

    /**
     * Holds signed Java bytes, so entries above 127 show as negative literals; there is one slot
     * for each possible byte value, indexed 0 to 255.
     */
    static byte[] crc8_tab = new byte[256];
    static{
            // Runs once during class initialization, before any calcCrc8 call can execute, and
            // assigns each index from 0 through 255 explicitly.
            crc8_tab[0] = 0;crc8_tab[1] = 94;crc8_tab[2] = -68;crc8_tab[3] = -30;crc8_tab[4] = 97;crc8_tab[5] = 63;crc8_tab[6] = -35;crc8_tab[7] = -125;
            crc8_tab[8] = -62;crc8_tab[9] = -100;crc8_tab[10] = 126;crc8_tab[11] = 32;crc8_tab[12] = -93;crc8_tab[13] = -3;crc8_tab[14] = 31;crc8_tab[15] = 65;
            crc8_tab[16] = -99;crc8_tab[17] = -61;crc8_tab[18] = 33;crc8_tab[19] = 127;crc8_tab[20] = -4;crc8_tab[21] = -94;crc8_tab[22] = 64;crc8_tab[23] = 30;
            crc8_tab[24] = 95;crc8_tab[25] = 1;crc8_tab[26] = -29;crc8_tab[27] = -67;crc8_tab[28] = 62;crc8_tab[29] = 96;crc8_tab[30] = -126;crc8_tab[31] = -36;
            crc8_tab[32] = 35;crc8_tab[33] = 125;crc8_tab[34] = -97;crc8_tab[35] = -63;crc8_tab[36] = 66;crc8_tab[37] = 28;crc8_tab[38] = -2;crc8_tab[39] = -96;
            crc8_tab[40] = -31;crc8_tab[41] = -65;crc8_tab[42] = 93;crc8_tab[43] = 3;crc8_tab[44] = -128;crc8_tab[45] = -34;crc8_tab[46] = 60;crc8_tab[47] = 98;
            crc8_tab[48] = -66;crc8_tab[49] = -32;crc8_tab[50] = 2;crc8_tab[51] = 92;crc8_tab[52] = -33;crc8_tab[53] = -127;crc8_tab[54] = 99;crc8_tab[55] = 61;
            crc8_tab[56] = 124;crc8_tab[57] = 34;crc8_tab[58] = -64;crc8_tab[59] = -98;crc8_tab[60] = 29;crc8_tab[61] = 67;crc8_tab[62] = -95;crc8_tab[63] = -1;
            crc8_tab[64] = 70;crc8_tab[65] = 24;crc8_tab[66] = -6;crc8_tab[67] = -92;crc8_tab[68] = 39;crc8_tab[69] = 121;crc8_tab[70] = -101;crc8_tab[71] = -59;
            crc8_tab[72] = -124;crc8_tab[73] = -38;crc8_tab[74] = 56;crc8_tab[75] = 102;crc8_tab[76] = -27;crc8_tab[77] = -69;crc8_tab[78] = 89;crc8_tab[79] = 7;
            crc8_tab[80] = -37;crc8_tab[81] = -123;crc8_tab[82] = 103;crc8_tab[83] = 57;crc8_tab[84] = -70;crc8_tab[85] = -28;crc8_tab[86] = 6;crc8_tab[87] = 88;
            crc8_tab[88] = 25;crc8_tab[89] = 71;crc8_tab[90] = -91;crc8_tab[91] = -5;crc8_tab[92] = 120;crc8_tab[93] = 38;crc8_tab[94] = -60;crc8_tab[95] = -102;
            crc8_tab[96] = 101;crc8_tab[97] = 59;crc8_tab[98] = -39;crc8_tab[99] = -121;crc8_tab[100] = 4;crc8_tab[101] = 90;crc8_tab[102] = -72;crc8_tab[103] = -26;
            crc8_tab[104] = -89;crc8_tab[105] = -7;crc8_tab[106] = 27;crc8_tab[107] = 69;crc8_tab[108] = -58;crc8_tab[109] = -104;crc8_tab[110] = 122;crc8_tab[111] = 36;
            crc8_tab[112] = -8;crc8_tab[113] = -90;crc8_tab[114] = 68;crc8_tab[115] = 26;crc8_tab[116] = -103;crc8_tab[117] = -57;crc8_tab[118] = 37;crc8_tab[119] = 123;
            crc8_tab[120] = 58;crc8_tab[121] = 100;crc8_tab[122] = -122;crc8_tab[123] = -40;crc8_tab[124] = 91;crc8_tab[125] = 5;crc8_tab[126] = -25;crc8_tab[127] = -71;
            crc8_tab[128] = -116;crc8_tab[129] = -46;crc8_tab[130] = 48;crc8_tab[131] = 110;crc8_tab[132] = -19;crc8_tab[133] = -77;crc8_tab[134] = 81;crc8_tab[135] = 15;
            crc8_tab[136] = 78;crc8_tab[137] = 16;crc8_tab[138] = -14;crc8_tab[139] = -84;crc8_tab[140] = 47;crc8_tab[141] = 113;crc8_tab[142] = -109;crc8_tab[143] = -51;
            crc8_tab[144] = 17;crc8_tab[145] = 79;crc8_tab[146] = -83;crc8_tab[147] = -13;crc8_tab[148] = 112;crc8_tab[149] = 46;crc8_tab[150] = -52;crc8_tab[151] = -110;
            crc8_tab[152] = -45;crc8_tab[153] = -115;crc8_tab[154] = 111;crc8_tab[155] = 49;crc8_tab[156] = -78;crc8_tab[157] = -20;crc8_tab[158] = 14;crc8_tab[159] = 80;
            crc8_tab[160] = -81;crc8_tab[161] = -15;crc8_tab[162] = 19;crc8_tab[163] = 77;crc8_tab[164] = -50;crc8_tab[165] = -112;crc8_tab[166] = 114;crc8_tab[167] = 44;
            crc8_tab[168] = 109;crc8_tab[169] = 51;crc8_tab[170] = -47;crc8_tab[171] = -113;crc8_tab[172] = 12;crc8_tab[173] = 82;crc8_tab[174] = -80;crc8_tab[175] = -18;
            crc8_tab[176] = 50;crc8_tab[177] = 108;crc8_tab[178] = -114;crc8_tab[179] = -48;crc8_tab[180] = 83;crc8_tab[181] = 13;crc8_tab[182] = -17;crc8_tab[183] = -79;
            crc8_tab[184] = -16;crc8_tab[185] = -82;crc8_tab[186] = 76;crc8_tab[187] = 18;crc8_tab[188] = -111;crc8_tab[189] = -49;crc8_tab[190] = 45;crc8_tab[191] = 115;
            crc8_tab[192] = -54;crc8_tab[193] = -108;crc8_tab[194] = 118;crc8_tab[195] = 40;crc8_tab[196] = -85;crc8_tab[197] = -11;crc8_tab[198] = 23;crc8_tab[199] = 73;
            crc8_tab[200] = 8;crc8_tab[201] = 86;crc8_tab[202] = -76;crc8_tab[203] = -22;crc8_tab[204] = 105;crc8_tab[205] = 55;crc8_tab[206] = -43;crc8_tab[207] = -117;
            crc8_tab[208] = 87;crc8_tab[209] = 9;crc8_tab[210] = -21;crc8_tab[211] = -75;crc8_tab[212] = 54;crc8_tab[213] = 104;crc8_tab[214] = -118;crc8_tab[215] = -44;
            crc8_tab[216] = -107;crc8_tab[217] = -53;crc8_tab[218] = 41;crc8_tab[219] = 119;crc8_tab[220] = -12;crc8_tab[221] = -86;crc8_tab[222] = 72;crc8_tab[223] = 22;
            crc8_tab[224] = -23;crc8_tab[225] = -73;crc8_tab[226] = 85;crc8_tab[227] = 11;crc8_tab[228] = -120;crc8_tab[229] = -42;crc8_tab[230] = 52;crc8_tab[231] = 106;
            crc8_tab[232] = 43;crc8_tab[233] = 117;crc8_tab[234] = -105;crc8_tab[235] = -55;crc8_tab[236] = 74;crc8_tab[237] = 20;crc8_tab[238] = -10;crc8_tab[239] = -88;
            crc8_tab[240] = 116;crc8_tab[241] = 42;crc8_tab[242] = -56;crc8_tab[243] = -106;crc8_tab[244] = 21;crc8_tab[245] = 75;crc8_tab[246] = -87;crc8_tab[247] = -9;
            crc8_tab[248] = -74;crc8_tab[249] = -24;crc8_tab[250] = 10;crc8_tab[251] = 84;crc8_tab[252] = -41;crc8_tab[253] = -119;crc8_tab[254] = 107;crc8_tab[255] = 53;
    }

    /**
     * Covers the whole array from index 0. A null array throws NullPointerException at data.length
     * before any summing, and an empty array returns 0.
     */
    public static short calcCrc8(byte[] data) {
            return calcCrc8(data, 0, data.length, (byte) 0);
    }

    /**
     * Sums len bytes starting at offset, with preval set to 0. A range that runs past the array
     * end throws ArrayIndexOutOfBoundsException. A len of 0 or less returns 0 because the loop
     * body never runs.
     */
    public static short calcCrc8(byte[] data, int offset, int len) {
            return calcCrc8(data, offset, len, (byte) 0);
    }

    /**
     * The result depends only on which bytes are in the range, so the same bytes in any order give
     * the same value, and preval does not change it.
     */
    public static short calcCrc8(byte[] data, int offset, int len, byte preval) {
            // The accumulator starts at 0 on every call, so no state carries over between calls
            // and concurrent callers do not interfere.
            short ret = 0;
            // plain byte sum; the lookup table and preval are not used
            for (int i = offset; i < (offset + len) ; i ++) {
                    // Masking with 0xFF turns a negative byte such as (byte)0xFF into 255 instead
                    // of -1. The compound += narrows back to short, so a total above 32767 wraps:
                    // 129 bytes of 0xFF sum to 32895, which comes out as -32641.
                    ret += data[i] & 0x00FF;
            }
            // The value is not reduced to 8 bits. For example, bytes 0x01, 0x7E and 0xFF give 1 +
            // 126 + 255 = 382, and 382 is returned as is.
            return ret;
    }
}
