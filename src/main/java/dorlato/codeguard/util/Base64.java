/*
 * Converts between bytes and the standard Base64 alphabet with "=" padding. encode walks the input
 * in groups of three bytes, maps each six-bit piece through change to a character, and pads the
 * last partial group. decode reverses this four characters at a time and handles the final group
 * separately to honour padding. isdigit, isupper and islower classify ASCII bytes for decode, and
 * main round-trips prefixes of a sample string.
 */
package dorlato.codeguard.util;

public class Base64 {
    /**
     * Position 0 to 63 gives the output character for that six-bit value; change indexes straight
     * into this order.
     */
    private static byte[] chartable =
    {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
        (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
        (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
        (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
        (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
        (byte) 'Z',
        (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
        (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
        (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o',
        (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
        (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
        (byte) 'z',
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
        (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
        (byte) '+', (byte) '/'
    };                                        //   this chartable is Base64 character table.
                //   64 characters: A~Z, a~z, 0~9, +, /

    public static String encode(byte[] rawData)
        //  convert byte[] to encoding string
    {
        if(rawData == null)
            return null;
        if( rawData.length == 0 )
            return "";

        int              rawLen     = rawData.length;
        int              strLen     = 0;
        int              count      = 0;
        byte[]           data       = null;
        int              temp       = 0;


        // Output length rounds up to whole groups of four, e.g. 4 bytes give count 1 and (1+1)*4 =
        // 8 characters.
        count = rawLen % 3;
        if(count != 0)                          // length of data isn't multiply of three, count is the remain
            strLen = (rawLen/3 + 1) * 4;            // reassign new length
        else                                    // multiply of three
            strLen = rawLen/3 * 4;

        data = new byte[strLen];

        int i = 0;
        int j = 0;
        // The loop runs while at least three bytes remain, leaving count bytes (0, 1 or 2) for the
        // switch below.
        while(i <= (rawLen-3))
        {
            // three input bytes -> four 6bit values
            data[j++] = change((byte)((rawData[i] >>> (8-6)) & 0x3F));
            // Masks keep only the wanted bits, because Java bytes are signed and shifting promotes
            // them to int with sign extension. For example, 'M','a','n' (77, 97, 110) give 19, 22,
            // 5 and 46, i.e. "TWFu".
            temp = ((rawData[i]  << (6-2)) & 0x30) | ((rawData[i+1] >>> (8-4))&0x0F);
            data[j++] = change((byte)temp);
            temp = ((rawData[i+1] << (6-4))&0x3C) | ((rawData[i+2] >>> (8-2))&0x03);
            data[j++] = change((byte)temp);
            temp =  rawData[i+2] & 0x3F;
            data[j++] = change((byte)temp);
            i += 3;
        }

        switch(count)
        {
            case 0:
                break;

            // One leftover byte yields two characters plus "==", e.g. 'M' alone gives "TQ==".
            case 1:
                data[j++] = change((byte)((rawData[i]>>>(8-6)) & 0x3F));
                data[j++] = change((byte)((rawData[i]<<(6-2))& 0x30));
                data[j++] = (byte)'=';
                data[j]   = (byte)'=';
                break;

            // Two leftover bytes yield three characters plus one "=", e.g. "Ma" gives "TWE=".
            case 2:
                data[j++] = change((byte)((rawData[i] >>> (8-6)) & 0x3F));
                int temp1 = ((rawData[i]  << (6-2)) & 0x30);
                // Shift binds tighter than &, so this masks the shifted value just as the main
                // loop does.
                data[j++] = change((byte)(temp1 | (rawData[i+1] >>> (8-4) & 0x0F)));
                data[j++] = change((byte)( rawData[i+1] << (6-4) & 0x3C));
                data[j]   = (byte)'=';
                break;
        }

        return new String(data);
    }

    public static byte change(byte raw)
        // the parameter raw  :   0~63 value
        // make data to char type
    {
        // raw must be 0 to 63; every caller masks its value to six bits before the cast.
        return chartable[raw];
    }
        
    public static byte[] decode(String encodedString)      // parameter is Base64 encoding string
    {
        // Base64 text is ASCII, so with an ASCII-compatible default charset each character becomes
        // one byte; a null argument throws NullPointerException here.
        byte[]          val     = encodedString.getBytes();         // convert string to byte[]
        byte[]          result  = null;
        final int       resultLen= val.length;
        // Empty input or input whose length is not a multiple of four returns null rather than
        // throwing, so callers must check.
        if(resultLen == 0 || resultLen%4 != 0)                      // the length of data isn't multiply of four, can't handle this data.
            return null;

        // Each four characters carry three bytes, less one per trailing "=", e.g. "TWE=" gives 3 -
        // 1 = 2 bytes.
        int newLen = 3*(resultLen/4);
        int count = 0;
        if(val[resultLen-1] == (byte)'=')
        {
            count++;
            newLen--;
            if(val[resultLen-2] == (byte)'=')           // last two characters are "="
            {
                count ++;
                newLen --;
            }
        }

        result = new byte[newLen];                           //calculate the length of result.

        int index = 0;
        int mask = 0;
        int j = 0;
        // Decodes every group but the last. '+' is 62 and '/' is 63, digits are 52 to 61 (hence
        // +52-48), uppercase is 0 to 25 and lowercase 26 to 51, and any other character counts as
        // 0 without error. Every fourth character flushes 24 bits from mask into three bytes.
        for(int i = 0;i < resultLen-4;i++)
        {
            /* dealing with Base64 character table */
            if( val[i] == (byte)'+')
                mask = (mask << 6) | (0x3E);                    // bitwise or. // mask is defined by int, so the length of it is 32bit
            else if( val[i] == (byte)'/')
                mask = (mask << 6) | (0x3F);
            else if(Base64.isdigit(val[i]) )
                mask = (mask << 6) | (byte)(val[i]+52-48);
            else if( Base64.isupper(val[i]) )
                mask = (mask << 6) | (byte)(val[i]-65);
            else if( Base64.islower(val[i]) )
                mask = (mask << 6) | (byte)(val[i]+26-97);
            else
                mask = ( mask << 6 ) | 0x00;

            index++;

            /* make data to original binary data */
            if(index >= 4)
            {
                result[j++] = (byte)( (mask & 0x00FF0000) >>> 16 );
                result[j++] = (byte)( (mask & 0x0000FF00) >>> 8  );
                result[j++] = (byte)(  mask & 0x000000FF);
                mask = 0;
                index = 0;
            }
        }


        // The final group starts from a fresh mask; because the length is a multiple of four, the
        // loop above always ends on a flushed group.
        mask = 0;
        // last four characters; '=' and other characters count as 0
        for(int i = resultLen-4;i < resultLen ;i++)
        {
            if( val[i] == (byte)'+')
                mask = (mask << 6) | (0x3E);
            else if( val[i] == (byte)'/')
                mask = (mask << 6) | (0x3F);
            else if(Base64.isdigit(val[i]) )
                mask = (mask << 6) | (byte)(val[i]+52-48);
            else if( Base64.isupper(val[i]) )
                mask = (mask << 6) | (byte)(val[i]-65);
            else if( Base64.islower(val[i]) )
                mask = (mask << 6) | (byte)(val[i]+26-97);
            else
                mask = ( mask << 6 ) | 0x00;
        }

        // The "=" characters added zero bits, so only the leading 2 or 1 bytes carry data. For
        // example, "TQ==" gives mask 19<<18 | 16<<12, whose top byte is 77.
        switch(count)
        {
            case 0:
                // no padding. data(4character) -> result(3byte)
                result[j++] = (byte)((mask & 0x00FF0000) >>> 16);
                result[j++] = (byte)((mask & 0x0000FF00) >>> 8 );
                result[j++] = (byte)(mask & 0x000000FF);
                break;

            case 1:
                // data(4character) -> result(2byte)
                result[j++] = (byte) ((mask & 0x00FF0000) >>> 16);
                result[j++] = (byte) ((mask & 0x0000FF00) >>> 8 );

                break;

            case 2:
                // data(4character) -> result(1byte)
                result[j++] = (byte) (( mask & 0x00FF0000) >>> 16);

                break;
        }

        return result;          // return binary data
    }

    public static void main(String args[])
    {
        // Lengths 1 to 7 cover all three remainders of length mod 3; a mismatch prints nothing.
        for(int i=1;i<8;i++)
        {
            String target = "TEST..! ".substring(0,i);
            String result = Base64.encode(target.getBytes());
            byte[] test = Base64.decode(result);
            String temp = new String(test);
            if(temp.equals(target))
                System.out.println("same ... [OK]");
        }

    }

    /**
     * Compares signed bytes, so bytes above 127 are negative and never match.
     */
    public static boolean isdigit(byte f)           // is digit or not
    {
        return (f>='0') && (f<='9');
    }

    public static boolean islower(byte f)           // is lower-case or not
    {
        return (f>='a') && (f<='z');
    }

    public static boolean isupper(byte f)           // is upper-case or not
    {
        return (f>='A') && (f<='Z');
    }

}
