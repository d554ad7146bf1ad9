package GaldeTor;

import java.io.IOException;
import java.util.Vector;

/**
 * Buffers the parts of a multi-part record and merges them into one record.
 * The parts are ordered by packet id before merging.
 *
 */
class RecordBuffer
{
    private Vector<ParsedPacket> records = new Vector<ParsedPacket>();

    /**
     * Adds a record to the buffer.
     *
     * @param record
     */
    public void add(ParsedPacket record)
    {
        this.records.add(record);
    }

    /**
     * Returns true if the last buffered record has bit 0 of its status (end of message) set.
     *
     * @return boolean
     */
    public boolean isLastFinal()
    {
        // An empty buffer counts as not final.
        ParsedPacket lastRec = lastRecord();

        if (lastRec != null)
            return (lastRec.header.status & 1) != 0;

        return false;
    }

    /**
     * Merges the buffered records into one record and clears the buffer.
     */
    public ParsedPacket merge() throws TdsParseException
    {
        ParsedPacket finalRec = null;
        TokenOutputStream tos = new TokenOutputStream();
        ParsedPacket last = null;

        // Parts are put in packet id order before their payloads are concatenated.
        records = sortByPacketId(records);

        for (ParsedPacket part : records)
        {
            if (finalRec == null)
            {
                // The header fields come from the first part after sorting. The merged record
                // always has packet id 1.
                finalRec = new ParsedPacket();
                finalRec.header.type = part.header.type;
                finalRec.header.spid = part.header.spid;
                finalRec.header.packetId = 1;
                finalRec.header.window = part.header.window;
            }

            // Lengths are summed with one header. For example, parts of 100 and 40 give 132.
            finalRec.header.length += part.header.length - (finalRec.header.length > 0 ? TokenCodec.PACKET_HEADER_SIZE : 0);

            // Append this record's data
            try
            {
                tos.append(part.payload);
            }
            catch (IOException ex)
            {
                throw new TdsParseException(16, ExceptionText.describe(ex));
            }

            // The bytes are rebuilt from the whole stream each time, so payload always holds every
            // part appended so far.
            finalRec.payload = tos.toByteArray();
            last = part;
        }

        // The status is taken from the last part in sorted order.
        if (last != null)
            finalRec.header.status = last.header.status;

        // The buffer is emptied, so the next record starts fresh. An empty buffer returns null.
        records.clear();

        return finalRec;
    }

    /**
     * Returns absolute last record in the list, or null if none.
     *
     * @return ParsedPacket
     */
    private ParsedPacket lastRecord()
    {
        if (records.size() > 0)
            return records.get(records.size() - 1);

        return null;
    }

    private static Vector<ParsedPacket> sortByPacketId(Vector<ParsedPacket> inRecs)
    {
        // Works on a copy, and merge replaces the buffer with it.
        Vector<ParsedPacket> retVal = new Vector<ParsedPacket>();
        retVal.addAll(inRecs);
        ParsedPacket candidate, current;

        // packet ids wrap at 256, so each part is placed by its id's nearest step from the part received before it
        int[] ids = new int[retVal.size()];
        for (int k = 1; k < ids.length; k++)
            ids[k] = ids[k - 1] + (byte) (retVal.get(k).header.packetId - retVal.get(k - 1).header.packetId);

        // exchange sort by packet id, lowest first
        for (int k = 0; k < retVal.size(); k++)
        {
            current = retVal.get(k);

            for (int m = k + 1; m < retVal.size(); m++)
            {
                candidate = retVal.get(m);

                if (ids[m] < ids[k])
                {
                    retVal.setElementAt(candidate, k);
                    retVal.setElementAt(current, m);
                    current = candidate;
                    int id = ids[k];
                    ids[k] = ids[m];
                    ids[m] = id;
                }
            }
        }

        return retVal;
    }

}
