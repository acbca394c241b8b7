/*
 * Identifies a record by a remote numeric id, a local string id, or both, so that a record created
 * locally can later be matched to its remote copy. updateFromRemote copies the remote id into an
 * ID whose local id matches, and updateLocal copies only the local id.
 */
package com.dormerix.timing_core.dto;

import java.util.Objects;

public class ID {
    public Long id;
    public String localID;

    public ID() { id = null; }
    /**
     * Unboxes the argument, so a null Integer throws NullPointerException.
     */
    public ID(Integer id) { this.id = id.longValue(); }
    public ID(Long id) { this.id = id; }
    public ID(String localID) {
        this.localID = localID;
    }
    public ID(String localID, Long id) {
        this.localID = localID;
        this.id = id;
    }
    /**
     * Requires equal local ids (two nulls count as equal) and throws otherwise; the remote id is
     * then overwritten, even with null.
     */
    public void updateFromRemote(ID remoteID) {
        if (!Objects.equals(localID, remoteID.localID)) {
            throw new RuntimeException("Internal Error! ID "+localID+" does not match "+remoteID.localID);
        }

        this.id = remoteID.id;
    }

    public void updateLocal(ID originID) {
        this.localID = originID.localID;
    }

    /**
     * True only for an ID that has a local id but no remote id yet.
     */
    public boolean isLocal() {
        return this.id == null && this.localID != null;
    }

    /**
     * Matches when this ID's remote id equals the other's, or its local id equals the other's;
     * e.g. ("a", 5) equals ("b", 5), and ("a", null) equals ("a", 9); an ID with neither set
     * equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ID) {
            ID otherID = (ID) o;
            if (this.id != null && this.id.equals(otherID.id)) {
                return true;
            }

            if (this.localID != null && this.localID.equals(otherID.localID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equals matches on the remote id or on the local id alone, so only one hash for every ID agrees with it
        return 0;
    }

    /**
     * Gives the remote id when set, otherwise the local id, and throws when neither is set.
     */
    @Override
    public String toString() {
        if (this.id != null) {
            return this.id.toString();
        } else if (this.localID != null) {
            return this.localID;
        } else {
            throw new NullPointerException();
        }
    }
}
