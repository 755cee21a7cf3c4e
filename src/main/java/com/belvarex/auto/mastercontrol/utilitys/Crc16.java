package com.belvarex.auto.mastercontrol.utilitys;

public class Crc16 {

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR)
     * over length bytes from offset; the result is 0..0xFFFF.
     */
    public static int crc162(byte[] data, int offset, int length) {
        // The bytes from offset to offset + length - 1 must lie inside data. The check value for
        // the ASCII bytes "123456789" is 0x29B1.
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Shifts carry bits above 16 in the int, so the mask keeps only the CRC.
        return crc & 0xffff;
    }
}
