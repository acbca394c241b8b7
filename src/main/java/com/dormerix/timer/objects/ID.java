package com.dormerix.timer.objects;

import java.util.Objects;
import java.util.UUID;

/**
 * ID wrapper
 */
public class ID {
    /**
     * id is the remote id, and localID is a client-made UUID (see createLocal). Either may be
     * null.
     */
    public Long id;
    public String localID;

    public ID() {
        this.id = null;
    }
    public ID(Integer id) {
        // A null Integer throws NullPointerException here.
        this.id = id.longValue();
    }
    public ID(Long id) {
        this.id = id;
    }
    public ID(String localID) {
        this.localID = localID;
    }
    public ID(com.dormerix.timing_core.dto.ID theirID) {
        this.id = theirID.id;
        this.localID = theirID.localID;
    }

    /** Compares the ID to 'theirID' for equality, ignoring fields that are null on our side
     */
    public boolean equals(com.dormerix.timing_core.dto.ID theirID) {
        if (this.id != null && this.id.equals(theirID.id)) {
            return true;
        }
        if (this.localID != null && this.localID.equals(theirID.localID)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the data from the remote 'theirID' and applies it to ourselves.
     * @param theirID
     */
    public void updateFromRemote(ID theirID) {
        // Only an ID with the same localID, including both null, may take over the remote id.
        if (!Objects.equals(this.localID, theirID.localID)) {
            throw new RuntimeException("Internal Error! ID " + this.localID + " does not match " + theirID.localID);
        }
        this.id = theirID.id;
    }
    public void updateLocal(ID theirID) {
        this.localID = theirID.localID;
    }
    /** Converts to the timing core ID, or null if neither field is set.
     */
    public com.dormerix.timing_core.dto.ID toTimingID() {
        if (this.localID == null && this.id == null) return null;
        return new com.dormerix.timing_core.dto.ID(localID,id);
    }

    public static ID createLocal() {
        String nid = UUID.randomUUID().toString();
        return new ID(nid);
    }
    /**
     * Local means no remote id has been assigned yet.
     */
    public boolean isLocal() {
        return this.id == null && this.localID != null;
    }

    @Override
    public boolean equals(Object obj) {
        // This is not transitive. (id 1, local x) equals both (null, x) and (1, y), but those two
        // are not equal to each other.
        if (obj instanceof ID remoteID) {
            if (this.id != null && this.id.equals(remoteID.id)) {
                return true;
            }
            if (this.localID != null && this.localID.equals(remoteID.localID)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public int hashCode() {
        // equals matches on the server id or on the local id alone, so only one hash for every ID agrees with it
        return 0;
    }
    @Override
    public String toString() {
        if (id != null) return id.toString();
        if (localID != null) return localID;
        // Thrown when both fields are null, as with new ID().
        throw new NullPointerException();
    }
}
