import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoder for the DEFLATE algorithm, which uses a combination of the LZ77 algorithm and Huffman coding.
 * Allows for uncompressed, statically compressed and dynamically compressed block types.
 */
public final class DeflateDecoder {

    /**
     * Order in which the dynamic block header lists the code length code lengths. Only the first
     * codeLengthCount entries are read, so codes later in this order keep length 0.
     */
    private static int[] CODE_LENGTH_ORDER = {
            16, 17, 18, 0,
            8, 7, 9, 6, 10, 5,
            11, 4, 12, 3, 13,
            2, 14, 1, 15
    };

    private DeflateDecoder() {
        super();
    }

    /**
     * Decodes a DEFLATE compressed stream.
     *
     * @param input InputStream to compressed input
     * @param output OutputStream to output buffer
     * @return checksum of the written output
     * @throws IOException on read or write errors
     * @throws DataFormatException when the compressed stream does not decode properly or illegal values are read
     */
    public static long inflate(InputStream input, OutputStream output) throws IOException, DataFormatException {
        boolean hasSucceedingBlocks;
        BitInputStream bitInput = new BitInputStream(input);
        WindowedOutputStream windowOutput = new WindowedOutputStream(output);
        do {
            // The final-block flag is 1 on the last block, so decoding continues while it reads 0.
            // The two block type bits follow it.
            hasSucceedingBlocks = (bitInput.readBit() == 0);
            switch (bitInput.readBits(2)) {
                case 0: { // no compression

                    // LEN is stored low byte first.
                    int length = (bitInput.read() & 0xFF) | (bitInput.read() << 8);
                    // NLEN is the ones' complement of LEN, so inverting each byte must give LEN
                    // back. For example, LEN 0x0005 comes with NLEN 0xFFFA.
                    int lengthComplement = (~bitInput.read() & 0xFF) | ((~bitInput.read() & 0xFF) << 8);
                    if (length != lengthComplement) {
                        throw new DataFormatException("Length complement doesn't suit length in an uncompressed block");
                    }
                    // Stored bytes go through the same window as decoded ones, because DEFLATE
                    // lets back-references in later blocks reach into them.
                    windowOutput.write(bitInput.readBytes(length));
                    break;
                }

                case 1: { // fixed Huffman codes

                    System.out.println("Output:");
                    // The break on symbol 256 leaves only this do-while. The break after the loop
                    // then leaves the switch.
                    do {
                        int symbol = decodeFixedSymbol(bitInput);
                        if (symbol < 256) {
                            windowOutput.write(symbol);
                        } else if (symbol == 256) { // end of block
                            break;
                        } else {
                            int length = decodeLengthValue(symbol, bitInput);
                            // fixed distance codes are 5 bits long
                            int distanceSymbol = bitInput.readBitsMsb(5);
                            int distance = decodeDistanceValue(distanceSymbol, bitInput);
                            windowOutput.writeRepeated(length, distance);
                        }
                    } while (true);

                    break;
                }

                case 2: { // dynamic Huffman codes

                    // Ranges are 257 to 288 literal/length codes, 1 to 32 distance codes and 4 to
                    // 19 code length codes.
                    int literalCount = bitInput.readBits(5) + 257;    // 5 bits: # of literal length codes - 257
                    int distanceCount = bitInput.readBits(5) + 1;    // 5 bits: # of distance codes - 1
                    int codeLengthCount = bitInput.readBits(4) + 4;    // 4 bits: # of code length codes - 4

                    // Sized for all 19 code length codes, so the ones not transmitted stay 0 and
                    // get no code.
                    byte[] codeLengths = new byte[CODE_LENGTH_ORDER.length];

                    for (int i = 0; i < codeLengthCount; i++) {
                        codeLengths[CODE_LENGTH_ORDER[i]] = (byte) bitInput.readBits(3);
                    }

                    HuffmanTable codeTable = new HuffmanTable(codeLengths);
                    // -1 marks that no length has been decoded yet, so a leading repeat code 16 is
                    // rejected.
                    byte previousLength = -1;
                    // Both alphabets' lengths form one sequence, so a repeat run may cross from
                    // literal/length into distance lengths.
                    byte[] allLengths = new byte[literalCount + distanceCount];

                    // i is advanced inside the switch. Code 16 repeats the previous length 3 to 6
                    // times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
                    for (int i = 0; i < allLengths.length; ) {
                        byte code = (byte) decodeHuffmanSymbol(bitInput, codeTable);
                        switch (code) {
                            case 16: {
                                if (previousLength == -1) {
                                    throw new DataFormatException("No previous code length to be copied");
                                }
                                int length = 3 + bitInput.readBits(2);
                                for (int j = 0; j < length; j++) {
                                    allLengths[i++] = previousLength;
                                }
                                break;
                            }
                            case 17: {
                                int length = 3 + bitInput.readBits(3);
                                for (int j = 0; j < length; j++) {
                                    allLengths[i++] = 0;
                                }
                                break;
                            }
                            case 18: {
                                int length = 11 + bitInput.readBits(7);
                                for (int j = 0; j < length; j++) {
                                    allLengths[i++] = 0;
                                }
                                break;
                            }
                            default: {
                                allLengths[i] = code;
                                previousLength = allLengths[i++];
                                break;
                            }
                        }
                    }
                    byte[] literalLengths = new byte[literalCount];
                    byte[] distanceLengths = new byte[distanceCount];
                    System.arraycopy(allLengths, 0, literalLengths, 0, literalLengths.length);
                    System.arraycopy(allLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);

                    HuffmanTable literalTable = new HuffmanTable(literalLengths);
                    HuffmanTable distanceTable = new HuffmanTable(distanceLengths);

                    System.out.println("Output:");
                    do {
                        int symbol = decodeHuffmanSymbol(bitInput, literalTable);
                        if (symbol < 256) {
                            windowOutput.write(symbol);
                            System.out.println(symbol);
                        } else if (symbol == 256) { // end of block
                            break;
                        } else {
                            int length = decodeLengthValue(symbol, bitInput);
                            // Distances use their own table, decoded right after the length's
                            // extra bits.
                            int distanceSymbol = decodeHuffmanSymbol(bitInput, distanceTable);
                            int distance = decodeDistanceValue(distanceSymbol, bitInput);
                            System.out.println("<" + length + ", " + distance + ">");
                            windowOutput.writeRepeated(length, distance);
                        }
                    } while (true);

                    break;
                }

                // Block type 3 is reserved.
                default: {
                    throw new DataFormatException("Unrecognized block type");
                }
            }

        } while (hasSucceedingBlocks);

        windowOutput.close();

        return windowOutput.getChecksum();
    }

    /**
     * Decodes a literal/length symbol coded with the fixed Huffman code.
     *
     * @param input Bit input stream containing the symbol
     * @return Symbol corresponding to the input bits
     * @throws IOException Possible read error
     */
    private static int decodeFixedSymbol(BitInputStream input) throws IOException, DataFormatException {
        // The shortest fixed codes are 7 bits. 0000000 to 0010111 map to 256 to 279, so 0000011
        // gives 259.
        int prefix = input.readBitsMsb(7);
        // Codes 256-279 are of 7-bit length
        if (prefix <= 0b10111) { // if prefix is between 0b0000000 and 0b0010111
            return prefix + 256;
        }
        // Extended to 8 bits: 00110000 to 10111111 map to 0 to 143 (00110101 gives 5), and
        // 11000000 to 11000111 map to 280 to 287.
        prefix = prefix << 1 | input.readBit();
        // Codes 0-143 are of 8-bit length
        if (prefix >= 0b00110000 && prefix <= 0b10111111) {
            return prefix - 0b00110000;
        }
        // Codes 280-287 are of 8-bit length
        if (prefix >= 0b11000000 && prefix <= 0b11000111) {
            return prefix + 280 - 0b11000000;
        }
        // Extended to 9 bits: 110010000 and up map to 144 to 255, so 110010010 gives 146.
        prefix = prefix << 1 | input.readBit();
        // Codes 144-255 are of 9-bit length
        if (prefix >= 0b110010000) {
            return prefix - 0b110010000 + 144;
        }
        throw new DataFormatException("Invalid fixed Huffman code");
    }

    /**
     * Decodes a symbol using the given Huffman table.
     *
     * @param input Bit input stream containing the symbol
     * @return Symbol corresponding to the input bits, or -1 if none matches
     * @throws IOException Possible read error
     */
    private static int decodeHuffmanSymbol(BitInputStream input, HuffmanTable table) throws IOException {
        // Starts at the shortest code length and grows one bit at a time. Because the codes are
        // prefix-free, the first match is the symbol.
        int count = table.getMinLength();
        int code = input.readBitsMsb(count);
        int symbol = table.findSymbol(code, count);
        if (symbol != -1) {
            return symbol;
        }
        for (int i = count + 1; i <= table.getMaxLength(); i++) {
            code = code << 1 | input.readBit();
            if ((symbol = table.findSymbol(code, i)) != -1) {
                return symbol;
            }
        }
        return -1;
    }

    /**
     * Decodes an LZ77 length value from its symbol and the extra bits that follow it.
     *
     * @param symbol Compressed length symbol
     * @param input  Bit input stream containing the extra bits
     * @return LZ77 length
     * @throws IOException              Possible read error
     * @throws IllegalArgumentException When a symbol lower than 257 or greater than 285 is passed
     */
    private static int decodeLengthValue(int symbol, BitInputStream input) throws IOException {
        if (symbol < 257) {
            throw new IllegalArgumentException("Length literal cannot be less than 257 (was " + symbol + ")");
        } else if (symbol < 265) {
            // Symbols 257 to 264 are lengths 3 to 10 with no extra bits.
            return symbol - 254;
        } else if (symbol == 285) { // Special case
            return 258;
        } else if (symbol > 285) {
            throw new IllegalArgumentException("Length literal cannot be more than 285 (was " + symbol + ")");
        } else {
            // From 265 on, each group of four symbols shares one extra-bit count, from 1 to 5.
            // Symbol 270 gives exts 2, base 11 + 8 = 19, plus 1 * 4, which makes 23 plus 2 extra
            // bits, so 23 to 26.
            int exts = ((symbol - 265) / 4) + 1;
            int base = 11;
            for (int i = 1; i < exts; i++) {
                base += 4 * BitMasks.powerOfTwo(i);
            }
            return base + input.readBits(exts) + ((symbol - 265) % 4) * BitMasks.powerOfTwo(exts);
        }
    }

    /**
     * Decodes an LZ77 distance value from its symbol and the extra bits that follow it.
     *
     * @param symbol Compressed distance symbol
     * @param input  Bit input stream containing the extra bits
     * @return LZ77 distance
     * @throws IOException              Possible read error
     * @throws IllegalArgumentException When a symbol greater than 29 is passed
     */
    private static int decodeDistanceValue(int symbol, BitInputStream input) throws IOException {
        if (symbol < 4) {
            // Symbols 0 to 3 are distances 1 to 4 with no extra bits.
            return symbol + 1;
        } else if (symbol > 29) {
            throw new IllegalArgumentException("Distance literal cannot be more than 29 (was " + symbol + ")");
        } else {
            // Pairs of symbols share an extra-bit count. Symbol 9 gives exts 3, base 5 + 4 + 8 =
            // 17, plus 1 * 8, which makes 25 plus 3 extra bits, so 25 to 32.
            int exts = ((symbol - 2) / 2);
            int base = 5;
            for (int i = 1; i < exts; i++) {
                base += 2 * BitMasks.powerOfTwo(i);
            }
            return base + input.readBits(exts) + ((symbol - 2) % 2) * BitMasks.powerOfTwo(exts);
        }
    }
}
