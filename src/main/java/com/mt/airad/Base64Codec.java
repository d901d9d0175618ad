package com.mt.airad;

// Base64 编码与解码
class Base64Codec {

    private static final byte[] alphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b',
        'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
        'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '-', '_' 
    };

    private static final byte[] decodeTable = new byte[128];

    static {
        for (int i = 0; i < decodeTable.length; i++)
            decodeTable[i] = (byte) (0xff);
        for (int i = 'A'; i <= 'Z'; i++)
            decodeTable[i] = (byte) (i - 'A');
        for (int i = 'a'; i <= 'z'; i++)
            decodeTable[i] = (byte) (i - 'a' + 26);
        for (int i = '0'; i <= '9'; i++)
            decodeTable[i] = (byte) (i - '0' + 52);

        decodeTable['-'] = 62;
        decodeTable['_'] = 63;
    }

    protected static byte[] encode(byte[] indata) {

        byte[] outdata = null;
        int mod = indata.length % 3;

        if (mod == 0) {

            outdata = new byte[(4 * indata.length) / 3];

        } else {

            outdata = new byte[4 * ((indata.length / 3) + 1)];
        }

        int new_length = indata.length - mod;
        int index_inData = 0;
        int index_outData = 0;
        int i0 = 0;
        int i1 = 0;
        int i2 = 0;

        while (index_inData < new_length) {

            i0 = indata[index_inData++] & 0xFF;
            i1 = indata[index_inData++] & 0xFF;
            i2 = indata[index_inData++] & 0xFF;

            outdata[index_outData++] = alphabet[ i0 >>> 2 & 0x3F];
            outdata[index_outData++] = alphabet[((i0 << 4) | (i1 >>> 4)) & 0x3f];
            outdata[index_outData++] = alphabet[((i1 << 2) | (i2 >>> 6)) & 0x3f];
            outdata[index_outData++] = alphabet[i2 & 0x3F];
        }

        switch (mod) {

            case 1:
                i0 = indata[indata.length - 1] & 0xFF;

                outdata[outdata.length - 4] = alphabet[(i0 >>> 2) & 0x3F];
                outdata[outdata.length - 3] = alphabet[((i0 << 4)) & 0x3F];
                outdata[outdata.length - 2] = '=';
                outdata[outdata.length - 1] = '=';

                break;

            case 2:
                i0 = indata[indata.length - 2] & 0xFF;
                i1 = indata[indata.length - 1] & 0xFF;

                outdata[outdata.length - 4] = alphabet[(i0 >>> 2) & 0x3F];
                outdata[outdata.length - 3] = alphabet[((i0 << 4) | (i1 >>> 4)) & 0x3F];
                outdata[outdata.length - 2] = alphabet[(i1 << 2) & 0x3F];
                outdata[outdata.length - 1] = '=';

                break;

        }

        return outdata;
    }

    protected static byte[] decode(byte[] indata) {

        byte[] outdata = null;
        byte[] inTemp = removeInvalidBytes(indata);

        if (inTemp[inTemp.length - 2] == '=') {

            outdata = new byte[(inTemp.length / 4 - 1) * 3 + 1];

        } else if (inTemp[inTemp.length - 1] == '=') {
            outdata = new byte[(inTemp.length / 4 - 1) * 3 + 2];
        } else {
            outdata = new byte[(inTemp.length / 4) * 3];
        }

        int index_inTemp = 0;
        int index_outData = 0;
        int new_length = inTemp.length - 4;

        byte b0 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;

        while (index_inTemp < new_length) {

            b0 = decodeTable[inTemp[index_inTemp++]];
            b1 = decodeTable[inTemp[index_inTemp++]];
            b2 = decodeTable[inTemp[index_inTemp++]];
            b3 = decodeTable[inTemp[index_inTemp++]];

            outdata[index_outData++] = (byte) ((b0 << 2) | (b1 >> 4));
            outdata[index_outData++] = (byte) ((b1 << 4) | (b2 >> 2));
            outdata[index_outData++] = (byte) ((b2 << 6) | b3);
        }

        if (inTemp[inTemp.length - 2] == '=') {

            b0 = decodeTable[inTemp[inTemp.length - 4]];
            b1 = decodeTable[inTemp[inTemp.length - 3]];
            outdata[outdata.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));

        } else if (inTemp[inTemp.length - 1] == '=') {

            b0 = decodeTable[inTemp[inTemp.length - 4]];
            b1 = decodeTable[inTemp[inTemp.length - 3]];
            b2 = decodeTable[inTemp[inTemp.length - 2]];
            outdata[outdata.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            outdata[outdata.length - 1] = (byte) ((b1 << 4) | (b2 >> 2));

        } else {

            b0 = decodeTable[inTemp[inTemp.length - 4]];
            b1 = decodeTable[inTemp[inTemp.length - 3]];
            b2 = decodeTable[inTemp[inTemp.length - 2]];
            b3 = decodeTable[inTemp[inTemp.length - 1]];
            outdata[outdata.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
            outdata[outdata.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
            outdata[outdata.length - 1] = (byte) ((b2 << 6) | b3);

        }

        return outdata;
    }

    protected static byte[] decode(String inString) {

        byte[] outdata = null;
        String inTemp = removeInvalidChars(inString);

        try {

            if (inTemp.charAt(inTemp.length() - 2) == '=') {

                outdata = new byte[(inTemp.length() / 4 - 1) * 3 + 1];

            } else if (inTemp.charAt(inTemp.length() - 1) == '=') {

                outdata = new byte[(inTemp.length() / 4 - 1) * 3 + 2];

            } else {

                outdata = new byte[(inTemp.length() / 4) * 3];
            }

            int index_inTemp = 0;
            int index_outData = 0;
            int new_length = inTemp.length() - 4;

            byte b0 = 0;
            byte b1 = 0;
            byte b2 = 0;
            byte b3 = 0;

            while (index_inTemp < new_length) {

                b0 = decodeTable[inTemp.charAt(index_inTemp++)];
                b1 = decodeTable[inTemp.charAt(index_inTemp++)];
                b2 = decodeTable[inTemp.charAt(index_inTemp++)];
                b3 = decodeTable[inTemp.charAt(index_inTemp++)];

                outdata[index_outData++] = (byte) ((b0 << 2) | (b1 >> 4));
                outdata[index_outData++] = (byte) ((b1 << 4) | (b2 >> 2));
                outdata[index_outData++] = (byte) ((b2 << 6) | b3);
            }

            if (inTemp.charAt(inTemp.length() - 2) == '=') {

                b0 = decodeTable[inTemp.charAt(inTemp.length() - 4)];
                b1 = decodeTable[inTemp.charAt(inTemp.length() - 3)];
                outdata[outdata.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));

            } else if (inTemp.charAt(inTemp.length() - 1) == '=') {

                b0 = decodeTable[inTemp.charAt(inTemp.length() - 4)];
                b1 = decodeTable[inTemp.charAt(inTemp.length() - 3)];
                b2 = decodeTable[inTemp.charAt(inTemp.length() - 2)];
                outdata[outdata.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
                outdata[outdata.length - 1] = (byte) ((b1 << 4) | (b2 >> 2));
                
            } else {

                b0 = decodeTable[inTemp.charAt(inTemp.length() - 4)];
                b1 = decodeTable[inTemp.charAt(inTemp.length() - 3)];
                b2 = decodeTable[inTemp.charAt(inTemp.length() - 2)];
                b3 = decodeTable[inTemp.charAt(inTemp.length() - 1)];
                outdata[outdata.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
                outdata[outdata.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
                outdata[outdata.length - 1] = (byte) ((b2 << 6) | b3);

            }

        } catch (IndexOutOfBoundsException e) {
        }

        return outdata;
    }

    // 去除无效字节
    private static byte[] removeInvalidBytes(byte[] in) {

        byte[] outdata = null;
        byte[] temp = new byte[in.length];
        int length = 0;

        for (int index = 0; index < in.length; index++) {

            if (isBase64Byte(in[index])) {

                temp[length++] = in[index];
            }
        }

        outdata = new byte[length];
        System.arraycopy(temp, 0, outdata, 0, length);

        return outdata;
    }

    // 去除无效字符
    private static String removeInvalidChars(String in) {

        StringBuffer sb = new StringBuffer();
        int length = in.length();

        for (int index = 0; index < length; index++) {

            try {

                if (isBase64Byte((byte) in.charAt(index))) {

                    sb.append(in.charAt(index));
                }

            } catch (IndexOutOfBoundsException e) {
            }

        }

        return sb.toString();
    }

    // 判断是否为有效字节
    private static boolean isBase64Byte(byte data) {

        if (data == '=') {

            return true;

        } else if ((data < 0) || (data >= 128)) {

            return false;

        } else if (decodeTable[data] == (byte) (0xff)) {

            return false;

        } else {

            return true;
        }

    }

}
