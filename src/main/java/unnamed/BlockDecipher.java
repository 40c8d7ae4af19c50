package unnamed;

/**
 * this class implements a symmetric 64-bit block cipher used
 * for decryption.
 */

public class BlockDecipher {

    /**
     * construct the block cipher.
     * @param keyBlocks the number of 8-byte key blocks; below 1 a
     * single short key schedule is used.
     */
    public BlockDecipher(int keyBlocks) {
        // The lookup tables are static and shared by all instances, so only the first constructor
        // builds them.
        if (!tablesReady) {
            initTables();
            tablesReady = true;
        }

        // Below 1 means 8 rounds from one 8-byte key. Otherwise there are 16 rounds per 8-byte key
        // block, so 2 blocks give 32 rounds and need a 16-byte key.
        if (keyBlocks < 1) {
            this.keyBlocks = 1;
            roundCount = 8;
        } else {
            this.keyBlocks = keyBlocks;
            roundCount = keyBlocks * 16;
        }

        // one subkey of three words per round

        subkeys = new int[roundCount][3];
    }

    /**
     * decrypt the source to the destination, one block at a time.
     * the number of bytes in each array must match.
     * @param src source.
     * @param dest destination.
     */
    public void decryptBlocks(byte[] src, byte[] dest) {
        // Checked first so the loop never reads a partial block.
        checkBuffers(src, dest);

        // process the blocks
        for (int blockPos = 0; blockPos < src.length;
             blockPos += 8) {

            // split the block into two big-endian words

            int left = 0;
            int right = 0;
            // Big-endian: byte 0 of each half is the most significant byte.
            for (int blockByte = 0; blockByte < 4;
                 blockByte++) {
                left |= (src[blockPos + blockByte] & 0xff)
                    << (24 - (blockByte * 8));
                right |= (src[blockPos + 4 + blockByte]
                         & 0xff) << (24 - (blockByte * 8));
            }

            // Feistel rounds on 32-bit halves. roundCount is always even (8 or a multiple of 16),
            // so rounds are taken in pairs.
            int[] keylist;
            // two rounds per step
            for (int blockRound = 0; blockRound < roundCount;
                 blockRound += 2) {

                keylist = subkeys[blockRound];
                left ^= feistel(right, keylist);

                keylist = subkeys[blockRound + 1];
                right ^= feistel(left, keylist);
            }

            // update the destination with the words swapped
            for (int blockByte = 0; blockByte < 4;
                 blockByte++) {

                // Writes right first, then left. This swap undoes the order left by the last
                // half-round.
                dest[blockPos + 3 - blockByte] = (byte) (right & 0xff);
                dest[blockPos + 7 - blockByte] = (byte) (left & 0xff);

                right = right >>> 8;
                left = left >>> 8;
            }
        }
    }

    /**
     * get the block size in bytes.
     * @return int block size.
     */
    public int getBlockSize() {
        return 8;
    }

    /**
     * the round function.
     * @param right the word to transform.
     * @param ekey subkey of the round.
     * @return int value to xor into the other word.
     */
    private int feistel(int right, int[] ekey) {
        // spread the word into two 20-bit values, each made of two
        // 10-bit halves
        int rotated = ((right >>> 16) & 0x3FF)
            | (((right >>> 14) | (right << 18)) & 0xFFC00);
        // rotated takes bits 16-25, then bits 24-31 and 0-1. plain takes bits 0-9, then bits 8-17.
        // Together they use all 32 bits.
        int plain = (right & 0x3FF) | ((right << 2) & 0xFFC00);

        // ekey[2] selects the bits swapped between the two values
        int swap = ekey[2] & (rotated ^ plain);
        int low = swap ^ plain;
        int high = swap ^ rotated ^ ekey[0];
        low = low ^ ekey[1];

        // look up each 10-bit half in its table
        return spaceTables[0][high >>> 10] |
            spaceTables[1][high & 0x3FF] |
            spaceTables[2][low >>> 10] |
            spaceTables[3][low & 0x3FF];
    }

    /**
     * load the key.  every 8 key bytes give four 16-bit words that
     * are expanded into subkeys.
     * @param rawKey raw key bytes.
     */
    public void loadKey(byte[] rawKey) {
        int[] keywords = new int[4];

        // The short schedule reads only the first 8 key bytes and fills 8 subkeys.
        if (roundCount == 8) {
            for (int i = 0; i < 4; i++) {
                // Words are stored in reverse, so key bytes 0-1 become keywords[3].
                keywords[3 - i] =
                    ((rawKey[i * 2] & 0xff) << 8) |
                    (rawKey[i * 2 + 1] & 0xff);
            }
            expandKeyBlock(keywords, 0, 0);
        } else {

            // each key block fills subkeys from the front and from
            // the back of the schedule
            for (int i = 0; i < keyBlocks; i++) {

                for (int j = 0; j < 4; j++) {
                    keywords[3 - j] =
                        ((rawKey[i * 8 + j * 2] & 0xff) << 8) |
                        (rawKey[i * 8 + j * 2 + 1] & 0xff);
                }

                // Block i fills subkeys i*8 to i*8+7 using permTable 0-7. With 2 blocks, block 0
                // fills 0-7 and 24-31, and block 1 fills 8-15 and 16-23.
                expandKeyBlock(keywords, i * 8, 0);

                // This call continues from the words the previous call rotated, so the two calls
                // must stay in this order.
                expandKeyBlock(keywords, roundCount - 8 - i * 8, 8);
            }
        }
    }

    /**
     * expand the key words into 8 subkeys.  the key words are
     * rotated in place as their bits are taken.
     * @param keywords key words
     * @param idx index into subkeys.
     * @param shift offset into the word order table.
     */
    private void expandKeyBlock(int[] keywords, int idx, int shift) {
        int keyBit;

        for (int i = 0; i < 8; i++) {
            int mask = permTable[i + shift];

            // clear the subkey
            for (int j = 0; j < 3; j++)
                subkeys[idx + i][j] = 0;

            // take the low bit of each word 15 times, spread over
            // the three subkey words

            for (int step = 0; step < 15; step++) {
                // Cycles through 0, 1, 2, so each subkey word receives 5 × 4 = 20 bits.
                int subkeyWord = step % 3;
                for (int offset = 0; offset < 4; offset++) {

                    // mask picks which key word is read first, and the others follow in order
                    // modulo 4.
                    int word = keywords[(mask + offset) & 3];
                    keyBit = word & 1;

                    subkeys[idx + i][subkeyWord] <<= 1;
                    subkeys[idx + i][subkeyWord] |= keyBit;

                    // rotate the 16-bit word, inverting the bit taken
                    keywords[(mask + offset) & 3] =
                        (word >>> 1) | ((keyBit ^ 0x1) << 15);
                }
            }
        }
    }


    /**
     * multiply two values in GF(2^8).
     * @param byte1 first factor.
     * @param byte2 second factor.
     * @param rotor reduction polynomial.
     * @return int product.
     */
    private int gfMultiply(int byte1, int byte2, int rotor) {

        int product = 0;
        int multiplicand = byte1;
        int multiplier = byte2;

        for (;;) {
            if (multiplier == 0) {
                break;
            }

            if ((multiplier & 1) != 0) {
                product = product ^ multiplicand;
            }

            multiplicand = multiplicand << 1;
            multiplier = multiplier >>> 1;

            // The multiplicand stays below 512. The rotor must have bit 8 set to bring it back
            // under 256.
            if (multiplicand >= 256) {
                multiplicand = multiplicand ^ rotor;
            }
        }

        return product;
    }

    /**
     * raise a value to the 7th power in GF(2^8).
     * @param value byte.
     * @param rotor reduction polynomial.
     * @return int value.
     */
    private int gfPower(int value, int rotor) {
        if (value == 0) {
            return 0;
        } else {
            // x1 is v^3, x1*x1 is v^6, and one more factor of v gives v^7.
            int x1 = gfMultiply(value, gfMultiply(value, value, rotor), rotor);
            return gfMultiply(value,
                gfMultiply(x1, x1, rotor), rotor);
        }
    }

    /**
     * move each set bit of the mask to the position given by bitPosTable.
     * @param mask bit mask.
     * @return int permuted mask.
     */
    private int expandBits(int mask) {
        int bitIndex = 0;
        int result = 0;

        while (mask != 0) {
            if ((mask & 1) != 0) {
                result |= bitPosTable[bitIndex];
            }

            bitIndex++;
            mask = mask >>> 1;
        }

        return result;
    }

    /**
     * fill the four lookup tables.  each 10-bit index holds a byte and
     * a 2-bit selector of the constants.
     */
    private void initTables() {
        spaceTables = new int[4][1024];
        for (int index = 0; index < 1024; index++) {

            // Bits 1-8 of the index give the byte, and bits 0 and 9 give the selector. For
            // example, index 513 gives byte 0 and selector 3.
            int value = (index >> 1) & 0xff;
            int selector = (index & 1) | ((index & 512) >> 8);
            int bits =
                gfPower(value ^ xorTable[0][selector], polyTable[0][selector])
                    << 24;
            spaceTables[0][index] = expandBits(bits);

            bits =
                gfPower(value ^ xorTable[1][selector], polyTable[1][selector])
                    << 16;
            spaceTables[1][index] = expandBits(bits);

            bits =
                gfPower(value ^ xorTable[2][selector], polyTable[2][selector])
                    << 8;
            spaceTables[2][index] = expandBits(bits);

            bits =
                gfPower(value ^ xorTable[3][selector], polyTable[3][selector]);
            spaceTables[3][index] = expandBits(bits);

        }
    }

    /**
     * check that both buffers have the same size, a multiple of
     * the block size.
     * @param src source.
     * @param dest destination.
     */
    private void checkBuffers(byte[] src, byte[] dest) {

        if (src.length != dest.length) {
            throw new RuntimeException(
                "Source and destination "
                + "buffers must be the same size for decoding");
        }

        if ((src.length % getBlockSize()) != 0) {
            throw new RuntimeException(
                "Source and destination "
                + "buffers must be a multiple of a block");
        }
    }

    private int keyBlocks;
    private int roundCount;
    private int[][] subkeys;
    private static int[][] spaceTables;

    private static boolean tablesReady = false;

    // values xor'ed into the byte, per table and selector
    private static final int[][] xorTable =
        { { 131, 133, 155, 205 },
          { 204, 167, 173, 65 }, { 75, 46, 212, 51 },
          { 234, 203, 46, 4 } };

    // reduction polynomials, per table and selector
    private static final int[][] polyTable = { { 333, 313, 505, 369 }, { 379,
        375, 319, 391 }, { 361, 445, 451, 397 }, { 397, 425, 395,
        505 } };

    // target bit of each source bit in expandBits
    private static final int[] bitPosTable =
        {
            1, 128, 1024, 8192, 524288, 2097152, 16777216, 1073741824,
            8, 32, 256, 16384, 65536, 8388608, 67108864, 536870912,
            4, 16, 512, 32768, 131072, 4194304, 134217728, 268435456,
            2, 64, 2048, 4096, 262144, 1048576, 33554432, -2147483648
        };

    // first key word used by each step of the key expansion
    private static final int[] permTable
        = { 0, 1, 2, 3, 2, 1, 3, 0, 1, 3, 2, 0, 3, 1, 0, 2 };

}
