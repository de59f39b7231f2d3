/*
 * Represents one tag-value pair as a leaf of the tree built by TLVData.parseMsg. Lookups by tag
 * match only this node's own tag, and TLVData overrides them so they also search children.
 * getTag(tag) and hasTag reuse whichever getTags runs. toString renders the value as ASCII, as
 * bits or as hex, depending on the tag.
 */
package com.sollemex.emvmanager.parsers;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLV {

    private EMVMessage mTag;

    private EMVMessage mValue;

    public TLV() {
        // The default node uses DOUBLEZERO for both tag and value rather than null.
        mTag = EMVMessage.DOUBLEZERO;
        mValue = EMVMessage.DOUBLEZERO;
    }

    public TLV(EMVMessage aTag, EMVMessage aValue){
        mTag = aTag;
        mValue = aValue;
    }

    public EMVMessage getTag(){ return mTag; }

    public EMVMessage getValue(){ return mValue; }

    public List<EMVMessage> getTags(EMVMessage tag) {
        ArrayList<EMVMessage> result = new ArrayList<EMVMessage>();
        if (tag.equals(mTag)) {
            result.add(mValue);
        }
        return result;
    }

    public List<TLV> getSubTrees(EMVMessage tag) {
        ArrayList<TLV> result = new ArrayList<TLV>();
        if (tag.equals(mTag)) {
            result.add(this);
        }
        return result;
    }

    /**
     * Returns the first match in search order, or null when nothing matches; this is separate from
     * the no-argument getter.
     */
    public EMVMessage getTag(EMVMessage tag) {
        List<EMVMessage> listTags = getTags(tag);
        if (listTags.isEmpty()) {
            return null;
        } else {
            return listTags.get(0);
        }
    }

    public boolean hasTag(EMVMessage tag) {
        return getTag(tag) != null;
    }

    public String toString(){
        EMVMessage[] lstTagsDisplayedAscii = new EMVMessage[] {EMVTags.APPLICATION_LABEL, EMVTags.LANGUAGE_PREFERENCE,
                EMVTags.APPLICATION_PREFERRED_NAME, EMVTags.DEDICATED_FILE_NAME, EMVTags.TRACK1_DISC_DATA, EMVTags.TRACK_1_DATA};

        EMVMessage[] lstTagsDisplayedBin = new EMVMessage[] {EMVTags.APPLICATION_INTERCHANGE_PROFILE};

        String strValue;
        // Tags in the first list hold text and are shown as ASCII, the interchange profile is
        // shown bit by bit, and every other tag uses the value's own toString.
        if(Arrays.asList(lstTagsDisplayedAscii).contains(getTag())){
            strValue = getValue().toASCII();
        } else if(Arrays.asList(lstTagsDisplayedBin).contains(getTag())){
            strValue = getValue().toBinaryString();
        } else {
            strValue = getValue().toString();
        }

        return "[\"" + EMVTags.getTagName(getTag()) + "\"] =>\"" + strValue + "\"\n";
    }
}
