/*
 * Holds a parsed Data Object List, an ordered map from tag to expected byte length, and builds the
 * GET PROCESSING OPTIONS command from it. parseMsg fills the map from the raw list, and createGPO
 * walks the map in that same order. For each known tag it takes a value from the transaction or a
 * fixed value, and it zero-fills any other tag. toString lists each entry by tag name and length.
 */
package com.sollemex.emvmanager.parsers;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;
import com.sollemex.emvmanager.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DOLData {

    /**
     * createGPO concatenates values in this map's iteration order, so insertion order must match
     * the list as it was received.
     */
    private final LinkedHashMap<EMVMessage, Integer> mDOLEntriesMap = new LinkedHashMap<EMVMessage, Integer>();

    /**
     * Returns the live map, so changes made by callers alter what createGPO produces.
     */
    public LinkedHashMap<EMVMessage, Integer> getDOLEntriesMap() {
        return mDOLEntriesMap;
    }

    public EMVMessage createGPO(Transaction transaction) {

        int dolDataLength = 0;
        EMVMessage dolInputData = EMVMessage.EMPTYMSG;

        for (Map.Entry<EMVMessage, Integer> dolEntry : mDOLEntriesMap.entrySet()) {
            EMVMessage dolEntryInput;
            if (dolEntry.getKey().equals(EMVTags.TERMINAL_TRANSACTION_QUALIFIERS)) {
                dolEntryInput = new EMVMessage(0b100101, 0x80, 0x40, 0x00); //TODO define Terminal Transaction Qualifier properly
            } else if (dolEntry.getKey().equals(EMVTags.TERMINAL_COUNTRY_CODE)) {
                dolEntryInput = new EMVMessage("0250");
            } else if (dolEntry.getKey().equals(EMVTags.TRANSACTION_CURRENCY_CODE)) {
                dolEntryInput = transaction.getCurrency();
            } else if (dolEntry.getKey().equals(EMVTags.TRANSACTION_DATE)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.FRANCE);
                dolEntryInput = new EMVMessage(dateFormat.format(new Date()));
            } else if (dolEntry.getKey().equals(EMVTags.TRANSACTION_TYPE)) {
                dolEntryInput = EMVMessage.DOUBLEZERO;
            } else if (dolEntry.getKey().equals(EMVTags.AMOUNT_AUTHORISED_NUMERIC)) {
                dolEntryInput = transaction.getAmount();
            } else if (dolEntry.getKey().equals(EMVTags.TERMINAL_TYPE)) {
                dolEntryInput = new EMVMessage(new int[]{0x22});
            } else if (dolEntry.getKey().equals(EMVTags.TERMINAL_CAPABILITIES)) {
                dolEntryInput = new EMVMessage(0xE0, 0x50, 0xE8); //TODO define terminal capabilities properly
            } else if (dolEntry.getKey().equals(EMVTags.ADDITIONAL_TERMINAL_CAPABILITIES)) {
                dolEntryInput = new EMVMessage("8E00B05005"); //TODO define additionnal Terminal Capabilities properly
            } else if (dolEntry.getKey().equals(EMVTags.DS_REQUESTED_OPERATOR_ID)) {
                dolEntryInput = new EMVMessage("7345123215904501"); //TODO define DS_ReQ_operator_ID properly
            } else if (dolEntry.getKey().equals(EMVTags.MERCHANT_NAME_AND_LOCATION)) {
                dolEntryInput = EMVMessage.fromASCII("        DEMOMERCHANT");
            } else if (dolEntry.getKey().equals(EMVTags.UNPREDICTABLE_NUMBER)) {
                dolEntryInput = transaction.getTerminalUnpredictableNumber();
            } else {
                // A tag with no rule gets zero bytes of its declared length; for example, an entry
                // with length 3 adds 00 00 00.
                byte[] array = new byte[dolEntry.getValue()];
                dolEntryInput = new EMVMessage(array);
            }

            dolInputData = EMVMessage.concatenate(dolInputData, dolEntryInput);
            // The running total is built from the lengths declared in the list.
            dolDataLength += dolEntry.getValue();
        }
        // The command is the header 80 A8 00 00, then Lc, the command template tag, the data
        // length, the values and DOUBLEZERO as Le. Lc adds 2 for the template tag and its length
        // byte: declared lengths summing to 10 give Lc 0C and an inner length 0A. Both lengths
        // keep only their low byte.
        return EMVMessage.concatenate(new EMVMessage("80A80000"), //GPO
                new EMVMessage(String.format("%02X", (dolDataLength + 2) & 0xFF)),
                EMVTags.COMMAND_TEMPLATE,
                new EMVMessage(String.format("%02X", (dolDataLength) & 0xFF)),
                dolInputData,
                EMVMessage.DOUBLEZERO //Le
                );
    }

    /**
     * Each entry is a tag followed by a single length byte, with no value bytes. For example, 9F
     * 66 04 gives tag 9F66 with length 4. A tag equal to an earlier one replaces that entry's
     * length but keeps its earlier position.
     */
    public static DOLData parseMsg(EMVMessage msg_dol){
        DOLData result = new DOLData();
        while(!msg_dol.isEmpty()){
            int tag_length = TLVData.getTagLength(msg_dol);
            if (tag_length >= msg_dol.length()) {
                // tag without a length field
                break;
            }

            EMVMessage tag_dol = msg_dol.subMessage(0, tag_length);
            msg_dol = msg_dol.subMessage(tag_length, msg_dol.length() - tag_length);

            // The check above guarantees that at least one byte remains here, so the length byte
            // is present.
            int dataLength = (int) msg_dol.subMessage(0, 1).longValue();
            msg_dol = msg_dol.subMessage(1, msg_dol.length() - 1 );

            result.mDOLEntriesMap.put(tag_dol, dataLength);
        }
        return result;
    }

    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();
        for (Map.Entry<EMVMessage, Integer> dolEntry : mDOLEntriesMap.entrySet()) {
            result.append(EMVTags.getTagName(dolEntry.getKey()) + " [" + dolEntry.getValue() + "]\n");
        }
        return result.toString();
    }


}
