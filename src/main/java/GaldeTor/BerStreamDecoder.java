/*
 * Decodes a stream of BSON documents that may arrive in pieces over several parse calls, and
 * reports each field to a DecoderListener as events. step is a state machine: states 1 to 4 read a
 * document start, a 4-byte length, a type byte or end byte, and a field name, and a value is read
 * in state TAG_OFFSET plus its type byte. A step that lacks bytes rewinds and returns false.
 * compact then keeps every unread byte in pending, and that is read before the next chunk.
 * ElementStack tracks open nested documents and arrays above a sentinel bottom. Each field gives
 * onStart(name, type), then onString for a scalar, then onName(name) when it ends; the outermost
 * document is bracketed by onStart(null, 3) and onName(null).
 */
package GaldeTor;

import java.util.LinkedList;

public class BerStreamDecoder{

    /**
     * A value's state is TAG_OFFSET plus its unsigned type byte: type byte 1 gives 4097 (TAG_REAL)
     * and type byte 16 gives 4112 (TAG_INT4). Structural states 1 to 4 stay below this offset.
     */
    private static final int TAG_OFFSET = 4096;

    private static final int TAG_REAL = 4097;  //real number type

    private static final int TAG_STRING = 4098;   //length-prefixed string type

    private static final int TAG_CSTRING = 69631;  //null-terminated string type

    /**
     * Equals TAG_OFFSET + 3, the state a type byte of 3 maps to; case 1 also falls into it to read
     * the outermost document's length.
     */
    private static final int STATE_DOCUMENT = 4099;  //nested element type

    /**
     * Equals TAG_OFFSET + 4, the state a type byte of 4 maps to; it is handled exactly like
     * STATE_DOCUMENT.
     */
    private static final int STATE_ARRAY = 4100; //nested element type

    private static final int TAG_LATIN_STRING = 4101;   //latin string type

    private static final int TAG_NULL = 4102; //null type

    private static final int TAG_OBJECT_ID = 4103; //12-byte value type

    private static final int TAG_BOOLEAN = 4104;  //boolean type

    private static final int TAG_LONG = 4105;  //long int type

    private static final int TAG_ZERO = 4106;  //valueless type

    private static final int TAG_PAIR = 4107;  //pair of strings type

    private static final int TAG_SKIP12 = 4108; //DBPointer: string and 12 bytes, skipped

    private static final int TAG_JAVASCRIPT = 4109;  //length-prefixed string type

    private static final int TAG_SYMBOL = 4110; //length-prefixed string type

    private static final int TAG_SKIP4 = 4111; //length-prefixed block that is skipped

    private static final int TAG_INT4 = 4112; //integer with 4 bytes type

    private static final int TAG_TIMESTAMP = 4113; //long ints with 8 bytes

    private static final int TAG_INT64 = 4114; //long int with 8 bytes type

    private static final int TAG_UUID = 4115; //16-byte value type

    private static final int TAG_MIN_KEY = 4351; //MinKey, a null value

    /**
     * TAG_OFFSET + 127, the state reached by type byte 127.
     */
    private static final int TAG_MAX_KEY = 4223; //MaxKey, a null value

    private static final int LEN_ONE = 1;

    private static final int LEN_TWO = 2;

    private static final int LEN_THREE = 3;

    private static final int LEN_FOUR = 4;

    /**
     * Caller's chunk from the latest parse call; only indexes position through endIndex are
     * unread.
     */
    protected byte[] buffer;

    protected int startIndex;

    /**
     * Inclusive index of the chunk's last byte. A zero-length chunk leaves it one below offset, so
     * no buffer bytes count as available.
     */
    protected int endIndex;

    /**
     * Next unread index in buffer; bytes here are consumed only after pending is used up.
     */
    protected int position;

    /**
     * Bytes left unread by earlier parse calls, rebuilt by compact after each call; in stream
     * order they come before buffer.
     */
    protected byte[] pending;

    protected int pendingPos;

    /**
     * 1 = outermost start, STATE_DOCUMENT/STATE_ARRAY = length, 3 = type or end byte, 4 = name, 2
     * = outermost end, and TAG_OFFSET + type for a value.
     */
    protected int state;

    private DecoderListener         listener;
    private ElementStack        stack;
    private Element              current;
    /**
     * Holds the first string of a TAG_PAIR value between steps until the second arrives; both
     * slots are null between values.
     */
    private String[]               pairNames = new String[2];

    /**
     * Starts in state 1 with an empty pending array, so the first parse reads only its own chunk.
     * A null listener is allowed; the emit helpers then drop every event.
     */
    public BerStreamDecoder(DecoderListener listener)
    {
        this.listener = listener;
        pending = new byte[0];
        pendingPos = 0;
        state = 1;
        stack = new ElementStack();
        current = new Element();
    }

    /**
     * Runs step until one returns false for lack of bytes, then keeps every unread byte for the
     * next call, so a field split across two chunks is finished by the next call. An unknown type
     * throws out of the loop, and compact is then not reached.
     */
    public void parse(byte[] data, int offset, int length)throws Exception{
        buffer = data;
        startIndex = offset;
        endIndex = (offset + length) - 1;
        for(position = offset; step(); );
        compact();
    }

    public String getName(){
        if(current != null)
            return current.name;
        else
            return null;
    }

    /**
     * 3 for the outermost document, otherwise the unsigned type byte of the field being read.
     */
    public int getType(){
        if(current != null)
            return current.tag;
        else
            return 3;
    }

    /**
     * -1 right after a field's type byte is read; for a document or array it becomes the 4-byte
     * length prefix once that prefix is read.
     */
    public int getLength(){
        if(current != null)
            return current.length;
        else
            return -1;
    }

    protected void emitString(String val){
        if(listener != null)
            listener.onString(val);
    }

    protected void emitName(String name){
        if(listener != null)
            listener.onName(name);
    }

    protected void emitError(int code, String message){
        if(listener != null)
            listener.onError(code, message);
    }

    protected void emitStart(String name, int type){
        if(listener != null)
            listener.onStart(name, type);
    }

    /**
     * Runs one state of the decoder and returns true when parse should keep looping. Returning
     * false means the step needs more bytes than pending and buffer hold together; state and read
     * positions are left so the same step repeats on the next parse.
     */
    private boolean step()throws Exception{
        switch(state)
        {
            case 1: //start of the outermost element
                // Only one byte is needed here. If the 4-byte length is not there yet, state is
                // already STATE_DOCUMENT, so decoding resumes at the length.
                if(!hasBytes(1))
                    return false;
                current.tag = 3;
                emitStart(null, 3);
                state = STATE_DOCUMENT;
                //falls through to read the element length

            case STATE_DOCUMENT:
            case STATE_ARRAY: //element length
                if(!hasBytes(4))
                    return false;
                current.length = readInt();
                state = 3;
                return true;

            case 3: //element type, or end of the current element
                if(!hasBytes(1))
                    return false;
                byte b0 = readByte();
                // Only 0 ends the current element. The type is read unsigned, so MinKey (0xFF)
                // reaches its state 4351.
                if(b0 != 0){
                    current.name = null;
                    current.length = -1;
                    current.tag = b0 & 0xFF;
                    state = 4;
                    return true;
                }
                // A 0 byte closes the innermost open element. Popping the sentinel means the
                // outermost document ended. Any other popped element is the copy case 4 pushed for
                // a nested document or array, and its name is reported as its end.
                current = stack.pop();
                if(current == stack.bottom){
                    // State 2 leaves through the break into the reset code after the switch.
                    state = 2;
                    break;
                }
                emitName(current.name);
                state = 3;
                return true;

            case 2: //done
                break;

            case 4: //element name
                // Positions are saved so a missing terminator leaves the state at 4, and the whole
                // name is searched for again on the next call.
                int rewindPosition = position;
                int rewindPendingPos = pendingPos;
                int fieldLenth = findNull();
                if(fieldLenth == -1 || !hasBytes(fieldLenth)){
                    position = rewindPosition;
                    pendingPos = rewindPendingPos;
                    return false;
                }
                current.name = readString(fieldLenth);
                emitStart(current.name,current.tag);
                // Type byte 2 gives 4098 (TAG_STRING). Type byte 3 or 4 gives STATE_DOCUMENT or
                // STATE_ARRAY, and a copy of the field is pushed so its name can be reported when
                // its 0 end byte arrives.
                state = TAG_OFFSET + current.tag;
                if(state == STATE_DOCUMENT || state == STATE_ARRAY){
                    Element startTag = new Element();
                    startTag.name = current.name;
                    startTag.tag = current.tag;
                    stack.push(startTag);
                }
                return true;

            case TAG_STRING:
            case TAG_JAVASCRIPT:
            case TAG_SYMBOL:
                if(!hasBytes(4))
                    return false;
                // The position is saved before the 4-byte length. If the body has not fully
                // arrived, the length is read again on the next call rather than lost. size counts
                // the terminator, so "hello" has size 6 and decodes 5 bytes.
                int fLen = position;
                int pLen = pendingPos;
                int size = readInt();
                if(size < 0 || !hasBytes(size)){
                    position = fLen;
                    pendingPos = pLen;
                    return false;
                }
                emitString(readString(size));
                emitName(current.name);
                state = 3;
                return true;

            case TAG_REAL: //real number type
                if(!hasBytes(8))
                    return false;
                // The double is turned into text by string concatenation.
                emitString(readDouble() + "");
                emitName(current.name);
                state = 3;
                return true;

            case TAG_TIMESTAMP:
            case TAG_LONG://8 bytes or long int
                if(!hasBytes(8))
                    return false;
                long longTemp = readLong();
                emitString(longTemp + "");
                emitName(current.name);
                state = 3;
                return true;

            case TAG_INT64: //8 bytes
                if(!hasBytes(8))
                    return false;
                emitString(readLong() + "");
                emitName(current.name);
                state = 3;
                return true;

            case TAG_INT4: //4 bytes
                if(!hasBytes(4))
                    return false;
                emitString(readInt() + "");
                emitName(current.name);
                state = 3;
                return true;

            case TAG_SKIP4: //4-byte length, then the rest of the block is skipped
                if(!hasBytes(4))
                    return false;
                int sLen = position;
                int sPend = pendingPos;
                // The length counts its own 4 bytes, so 20 leaves 16 more to skip. A value below
                // 4, like a short read, rewinds and returns false.
                int sCmp = readInt();
                if(sCmp < 4 || !hasBytes(sCmp - 4)){
                    position = sLen;
                    pendingPos = sPend;
                    return false;
                }
                readBytes(sCmp - 4);
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;

            case TAG_OBJECT_ID: //12 bytes
                if(!hasBytes(12))
                    return false;
                emitString(readAsciiDate());
                emitName(current.name);
                state = 3;
                return true;

            case TAG_BOOLEAN: //boolean type
                if(!hasBytes(1))
                    return false;
                // Any nonzero byte counts as true.
                String boolStr = (readByte() == 0) ? "false" : "true";
                emitString(boolStr);
                emitName(current.name);
                state = 3;
                return true;

            case TAG_LATIN_STRING: //latin chars
                // The length and the byte after it must both be present. That byte is consumed but
                // is not part of the text, and the next size3 bytes are decoded as ISO-8859-1.
                if(!hasBytes(5))
                    return false;
                int size1 = position;
                int size2 = pendingPos;
                int size3 = readInt();
                byte b1 = readByte();
                if(size3 < 0 || !hasBytes(size3)){
                    position = size1;
                    pendingPos = size2;
                    return false;
                }
                emitString(ExceptionFormatter.toText(readBytes(size3), "ISO-8859-1"));
                emitName(current.name);
                state = 3;
                return true;

            case TAG_CSTRING:
                // Read like a field name: the length includes the terminator, and the emitted text
                // excludes it.
                int sSize = findNull();
                if(sSize == -1 || !hasBytes(sSize)){
                    return false;
                }else{
                    emitString(readString(sSize));
                    emitName(current.name);
                    state = 3;
                    return true;
                }

            case TAG_PAIR: //two strings joined with a comma
                // Each step reads one null-terminated string. For "ab\0" then "i\0", the first
                // step stores "ab", the second stores "i" and emits "ab,i".
                int pairIdx = findNull();
                if(pairIdx == -1 || !hasBytes(pairIdx)){
                    return false;
                }else{
                    String pairStr = readString(pairIdx);
                    if(pairNames[0] != null)
                        pairNames[1] = pairStr;
                    else
                        pairNames[0] = pairStr;
                    if(pairNames[0] != null && pairNames[1] != null){
                        emitString(pairNames[0] + "," + pairNames[1]);
                        emitName(current.name);
                        pairNames[0] = null;
                        pairNames[1] = null;
                        state = 3;
                    }
                    // After only the first string, state stays TAG_PAIR and true is returned, so
                    // the loop runs this case again for the second string.
                    return true;
                }

            case TAG_SKIP12: //DBPointer: a length-prefixed string, then 12 bytes, skipped
                if(!hasBytes(4))
                    return false;
                int dPos = position;
                int dPend = pendingPos;
                int pStr = readInt();
                // The string's pStr bytes plus 12 more are skipped. A length of 5 consumes 17
                // bytes after the length field.
                if(pStr < 0 || !hasBytes(pStr + 12)){
                    position = dPos;
                    pendingPos = dPend;
                    return false;
                }
                readBytes(pStr + 12);
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;

            case TAG_UUID: //16 bytes
                if(!hasBytes(16))
                    return false;
                byte[] binaryId = readBytes(16);
                // The 16 bytes are split into halves at offsets 0 and 8, and both halves are
                // passed to StringFactory.uuid.
                emitString(StringFactory.uuid(StringFactory.uuidPart(binaryId, 0), StringFactory.uuidPart(binaryId, 8)).toString());
                emitName(current.name);
                state = 3;
                return true;

            // These valueless types read no bytes and emit a null string.
            case TAG_ZERO: //no value
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;

            case TAG_MIN_KEY: //MinKey
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;

            case TAG_MAX_KEY: //MaxKey
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;
            case TAG_NULL: //null type
                emitString(null);
                emitName(current.name);
                state = 3;
                return true;
            default: //unknown type: its value's length is unknown, so decoding cannot go on
                // state - TAG_OFFSET recovers the type byte, so state 4116 is reported as type 20.
                // The listener hears the error before the exception leaves parse.
                emitError(state - TAG_OFFSET, "Unknown BSON type " + (state - TAG_OFFSET) + " in field " + current.name + ".");
                throw new DecodeException("BerStreamDecoder", "Unknown BSON type " + (state - TAG_OFFSET) + " in field " + current.name + ".");
        }
        // outermost element finished: reset for the next one
        emitName(null);
        current = new Element();
        // The sentinel popped at the end is pushed back, so the next document's end byte finds it
        // again.
        stack.push(stack.bottom);
        state = 1;
        return true;
    }

    /**
     * Counts unread pending bytes plus unread chunk bytes. With 3 pending bytes left, position 10
     * and endIndex 15, 3 + 6 = 9 bytes are available.
     */
    private boolean hasBytes(int nBytes){
        return nBytes <= pending.length - pendingPos + (endIndex - position + 1);
    }

    /**
     * The unread tail of pending goes first, then buffer[position..endIndex], which keeps stream
     * order; pending.length - remainedAccount equals pendingPos. Each value step rewinds its
     * partial reads before returning false, so the bytes of an unfinished value are kept here.
     */
    private void compact(){
        int pendingSize = endIndex - position + 1;
        int remainedAccount = pending.length - pendingPos;
        byte[] localBuffer = new byte[pendingSize + remainedAccount];
        int offset = 0;
        if(remainedAccount > 0){
            int pendingExtra = pending.length - remainedAccount;
            System.arraycopy(pending, pendingExtra, localBuffer, 0, remainedAccount);
            offset += remainedAccount;
        }
        System.arraycopy(buffer, position, localBuffer, offset, pendingSize);
        pending = localBuffer;
        pendingPos = 0;
    }

    /**
     * Pending bytes are always used before the chunk; callers check hasBytes first.
     */
    private byte readByte()throws Exception{
        if(pending.length - pendingPos > 0){
            byte byteValue = pending[pendingPos];
            pendingPos++;
            return byteValue;
        }else{
            byte byteValue = buffer[position];
            position++;
            return byteValue;
        }
    }

    /**
     * While any pending byte is left, the four bytes may straddle pending and buffer, so readBytes
     * gathers them. Otherwise they are read in place from buffer.
     */
    private int readInt()throws Exception{
        if(pending.length - pendingPos > 0){
            byte newBytes[] = readBytes(LEN_FOUR);
            return StringFactory.intAt(newBytes, 0);
        }else{
            int value = StringFactory.intAt(buffer, position);
            position += LEN_FOUR;
            return value;
        }
    }

    private long readLong()throws Exception{
        if(pending.length - pendingPos > 0){
            byte[] newBytes = readBytes(8);
            return StringFactory.longAt(newBytes, 0);
        }else{
            long value = StringFactory.longAt(buffer, position);
            position += 8;
            return value;
        }
    }

    private double readDouble()throws Exception{
        return ByteArrayStream.toDouble(readBytes(8));
    }

    /**
     * Takes up to numBytes from pending, then the rest from buffer. With 2 pending bytes left and
     * numBytes 8, 2 come from pending and 6 from buffer.
     */
    private byte[] readBytes(int numBytes)throws Exception{
        int remainingAmount = pending.length - pendingPos;
        byte retVal[] = new byte[numBytes];
        if(remainingAmount > 0){
            int copyBytes = numBytes;
            if(copyBytes > remainingAmount)
                copyBytes = remainingAmount;
            System.arraycopy(pending, pendingPos, retVal, 0, copyBytes);
            pendingPos += copyBytes;
            int byteOffset = copyBytes;
            int pendingAccount = numBytes - copyBytes;
            if(pendingAccount > 0){
                System.arraycopy(buffer, position, retVal, byteOffset, pendingAccount);
                position += pendingAccount;
            }
        }else{
            System.arraycopy(buffer, position, retVal, 0, numBytes);
            position += numBytes;
        }
        return retVal;
    }

    /**
     * nameLen includes the terminator: nameLen - 1 bytes are decoded with
     * Charsets.DEFAULT_CHARSET, and all nameLen bytes are consumed.
     */
    private String readString(int nameLen)throws Exception{
        if(pending.length - pendingPos > 0){
            byte buf[] = readBytes(nameLen);
            return ByteArrayStream.decodeString(buf, 0, nameLen - 1, Charsets.DEFAULT_CHARSET);
        }else{
            String value = ByteArrayStream.decodeString(buffer, position, (nameLen - 1), Charsets.DEFAULT_CHARSET);
            position += nameLen;
            return value;
        }
    }

    /**
     * Returns the length up to and including the first 0 byte, searching pending and then the
     * chunk, without moving either position. With nothing pending and "ab\0" next, it returns 3.
     * It returns -1 if no terminator has arrived.
     */
    private int findNull(){
        int nameLen = 1;
        for(int j = pendingPos; j < pending.length; j++, nameLen++)
            if(pending[j] == '\0')
                return nameLen;
        for(int k = position; k <= endIndex; k++, nameLen++)
            if(buffer[k] == '\0')
                return nameLen;
        return -1;
    }

    /**
     * Takes 12 bytes, straddling pending and buffer if needed, passes them through
     * ExceptionFormatter.unpack, and decodes the result as US-ASCII. An exception from that
     * decoding yields an empty string.
     */
    private String readAsciiDate()throws Exception{
        byte[] src = null;
        if(pending.length - pendingPos > 0){
            byte[] tempBuf = readBytes(12);
            src = ExceptionFormatter.unpack(tempBuf, 0, tempBuf.length, false);
        }else{
            src = ExceptionFormatter.unpack(buffer, position, 12, false);
            position += 12;
        }
        String retVal;
        try
        {
            retVal = new String(src, "US-ASCII");
        }
        catch(Exception e)
        {
            retVal = "";
        }
        return retVal;
    }
    /**
     * Mutable record of one field: name, type code and, for documents and arrays, the length
     * prefix. current is overwritten for each new field.
     */
    private class Element{

        public String name;

        public int tag;

        public int length;

        private Element(){
        }
    }

    /**
     * LIFO stack of open nested documents and arrays on a LinkedList whose first entry is the
     * sentinel bottom.
     */
    private class ElementStack{

        public Element bottom;

        private LinkedList<Element>			elements;

        public ElementStack(){
            // The sentinel's tag 3 matches the outermost document's type code.
            bottom = new Element();
            bottom.tag = 3;
            elements = new LinkedList<>();
            elements.addLast(bottom);
        }

        public Element pop(){
            return elements.removeLast();
        }

        public void push(Element element){
            elements.addLast(element);
        }
    }
}
