/*
 * Parses a BER-TLV byte string into a tree: constructed tags become TLVData nodes that hold child
 * lists, and primitive tags become TLV leaves. parseMsg walks the bytes without recursion. It uses
 * getTagLength and getDataLengthLength to split each element, and two stacks to resume an outer
 * level once a container's contents are used up. Lookups search depth-first in insertion order and
 * stop descending at a node whose tag matches. The root has tag DOUBLEZERO and the whole input as
 * its value.
 */
package com.sollemex.emvmanager.parsers;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TLVData extends TLV {

    private final ArrayList<TLV> lstTlvParsed = new ArrayList<TLV>();

    public TLVData() {
    }

    public TLVData(EMVMessage aTag, EMVMessage aMsgValue){
        super(aTag,aMsgValue);
    }

    public void addTLV(TLV aTlv) {
        lstTlvParsed.add(aTlv);
    }

    @Override
    public List<EMVMessage> getTags(EMVMessage tag) {
        ArrayList<EMVMessage> result = new ArrayList<EMVMessage>();
        // A matching container returns only its own value; its children are not searched for
        // further matches.
        if(tag.equals(getTag())){
            result.add(getValue());
        } else {
            for (TLV listTlv : lstTlvParsed) {
                result.addAll(listTlv.getTags(tag));  //ajout du retour > à ma liste
            }
        }
        return result;
    }

    @Override
    public List<TLV> getSubTrees(EMVMessage tag) {
        ArrayList<TLV> result = new ArrayList<TLV>();
        if(tag.equals(getTag())){
            result.add(this);
        } else {
            for (TLV listTlv : lstTlvParsed) {
                result.addAll(listTlv.getSubTrees(tag));
            }
        }
        return result;
    }


    public List<TLV> getChildrenList(){
        return lstTlvParsed;
    }

    public String toString(){
        String strTagValue;
        StringBuilder result = new StringBuilder("");
        strTagValue = "[\"" + EMVTags.getTagName(getTag()) + "\"] =>\"" + getValue() + "\"\n";
        result.append(strTagValue);
        for(TLV tlv : lstTlvParsed){
            strTagValue = tlv.toString();
            // Every "[\"" in the child's text gets one more tab, so nested levels are indented one
            // tab per depth below the root.
            result.append(strTagValue.replace("[\"","\t[\""));
        }
        result.append("}");
        return result.toString();
    }

    public static TLVData parseMsg (EMVMessage aMsg) {
        TLVData rootTlvData = new TLVData(EMVMessage.DOUBLEZERO, aMsg);
        Stack<EMVMessage> msgemvStacked = new Stack<EMVMessage>();
        Stack<TLVData> tlvDataStacked = new Stack<TLVData>();
        TLVData currentTlvStack = rootTlvData;
        EMVMessage curMsg = aMsg;

        // Example: 70 03 5A 01 11 82 00 gives a container 70 holding leaf 5A with value 11. When
        // the container's contents run out, the stacks restore the rest, 82 00, which becomes an
        // empty leaf under the root.
        while(!curMsg.isEmpty() || !msgemvStacked.isEmpty()){
            if(curMsg.isEmpty()){
                curMsg = msgemvStacked.pop();
                currentTlvStack = tlvDataStacked.pop();
            } else {
                int tag_length = getTagLength(curMsg);
                if (tag_length >= curMsg.length()) {
                    // tag without a length field
                    break;
                }

                EMVMessage tag_msg = curMsg.subMessage(0, tag_length);
                EMVMessage remaining_msg = curMsg.subMessage(tag_length, curMsg.length() - tag_length);

                // parse data length
                int data_case = getDataLengthLength(remaining_msg);
                // data_case counts the length bytes including the first one; more than five, or
                // more than remain, stops parsing.
                if (data_case > remaining_msg.length() || data_case > 5) {
                    break;
                }
                long length_value;
                if (data_case == 1) // short length form
                    length_value = remaining_msg.subMessage(0, 1).longValue();
                else { // long length form
                    // In the long form, 81 C8 gives data_case 2 and reads one byte, so the length
                    // is 200.
                    length_value = remaining_msg.subMessage(1, data_case - 1).longValue();
                }
                // The value must fit in the bytes left after the length field. Each break ends the
                // whole parse, including remainders stacked for outer levels, and returns the tree
                // built so far.
                if (length_value < 0 || length_value > remaining_msg.length() - data_case) {
                    break;
                }
                int length = (int) length_value;

                // split data and remaining
                EMVMessage data = remaining_msg.subMessage(data_case, remaining_msg.length() - data_case);
                if (!isAContainer(tag_msg)) {
                    TLV nTlv = new TLV(tag_msg, data.subMessage(0, length));
                    currentTlvStack.lstTlvParsed.add(nTlv);
                    curMsg = data.subMessage(length,data.length() -length);
                }
                else {
                    // Stack remaining data and previous TLVData
                    msgemvStacked.push(data.subMessage(length, data.length() - length));
                    tlvDataStacked.push(currentTlvStack);

                    // Parse data inside tag
                    currentTlvStack = new TLVData(tag_msg, data.subMessage(0, length));
                    // The parent is the node that was just pushed, so the new container is
                    // attached before its contents are parsed into it.
                    TLVData parent = tlvDataStacked.peek();
                    parent.lstTlvParsed.add(currentTlvStack);
                    curMsg = data.subMessage(0, length);
                }
            }
        }

        return rootTlvData;
    }

    /**
     * Needs at least one byte. A first byte with its low five bits all set starts a multi-byte tag
     * that continues while each following byte has its top bit set: 9F 66 gives 2 and 5A gives 1.
     * If the bytes run out first, the result equals the message length, which callers treat as a
     * tag without a length field.
     */
    public static int getTagLength(EMVMessage msg_data){
        int tag_length = 1;
        if ((msg_data.byteValueAt(0) & 0x1F) == 0x1F) {
            // tag goes over 1 byte
            byte tag_byte;
            do{
                if (tag_length >= msg_data.length()) {
                    return tag_length;
                }
                tag_byte = msg_data.byteValueAt(tag_length++);
            } while ((tag_byte & 0x80) != 0);
        }
        return tag_length;
    }

    private static int getDataLengthLength(EMVMessage msg_data){
        byte next_byte = msg_data.byteValueAt(0);
        if ((next_byte & 0x80) == 0x80){
            return (next_byte & 0x7F) + 1;
        } else {
            return 1;
        }
    }

    /**
     * Bit 0x20 of the first tag byte marks a constructed tag, so 70 is a container and 5A is not.
     */
    private static boolean isAContainer(EMVMessage msg_tag){
        return (msg_tag.byteValueAt(0) & 0x20) != 0;
    }
}
