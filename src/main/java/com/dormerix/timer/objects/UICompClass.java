/*
 * Wraps a competition class that is either loaded from the server or created locally and not yet
 * saved, together with the ID that identifies it in the event state. Name getters read the saved
 * schema first, then the unsaved one, and fall back to an empty string. Updates from an
 * UpdateCompClassSchema are written into whichever schemas are present. Equality and hashing
 * depend only on the ID.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CompClassSchema;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.UpdateCompClassSchema;
import com.dormerix.timer.state.EventState;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UICompClass {
    private CompClassSchema compClass;
    /**
     * Proposed class for a create request. For classes that came from the server, getUnsavedClass
     * fills it lazily.
     */
    private CreateCompClassSchema unsavedClass;
    @NotNull
    private ID id;

    private UICompClass() {
        this.compClass = null;
        this.unsavedClass = null;
        this.id = null;
    }

    public UICompClass(@NotNull CompClassSchema compClass) {
        this.compClass = compClass;
        this.unsavedClass = null;
        this.id = new ID(compClass.getId());
    }
    public UICompClass(CreateCompClassSchema proposedClass, ID localID) {
        this.compClass = null;
        this.unsavedClass = proposedClass;
        this.id = localID;
    }
    public UICompClass(GetCompClassSchema cl) {
        this.compClass = new CompClassSchema()
                .id(cl.getId())
                .name(cl.getName())
                .nameShort(cl.getNameShort())
                .isCustom(true); // every class the API creates is a custom one
        this.unsavedClass = null;
        this.id = new ID(cl.getId());
    }

    public static CompClassSchema convertCreateToGet(Long id, CreateCompClassSchema create) {
        // The result is always marked custom, matching the constructor that takes a
        // GetCompClassSchema.
        return new CompClassSchema().id(id).nameShort(create.getNameShort()).name(create.getName()).isCustom(true);
    }

    /**
     * Copies both schemas but keeps this instance's ID, so every holder of this object sees the
     * new data under the same identity.
     */
    public void updateFrom(UICompClass other) {
        this.compClass = other.compClass;
        this.unsavedClass = other.unsavedClass;
    }
    public void updateFrom(UpdateCompClassSchema update) {
        if (compClass != null) {
            compClass
                    .nameShort(update.getNameShort())
                    .name(update.getName());
        }
        if (unsavedClass != null) {
            unsavedClass
                    .nameShort(update.getNameShort())
                    .name(update.getName());
        }
    }

    @NotNull
    public ID getId() {
        return id;
    }
    public void setId(ID id) {
        this.id = id;
    }

    /**
     * An unsaved class always counts as custom. A saved one counts only when its flag is exactly
     * true, so a null flag reads as false.
     */
    public boolean isCustom() {
        if (compClass != null) {
            return Boolean.TRUE.equals(compClass.getIsCustom());
        }
        if (unsavedClass != null) {
            return true;
        }
        return false;
    }
    public String getNameShort() {
        if (compClass != null) {
            return compClass.getNameShort();
        } else if (unsavedClass != null) {
            return unsavedClass.getNameShort();
        } else {
            return "";
        }
    }
    public String getName() {
        if (compClass != null) {
            return compClass.getName();
        } else if (unsavedClass != null) {
            return unsavedClass.getName();
        } else {
            return "";
        }
    }

    public CreateCompClassSchema getUnsavedClass() {
        if (unsavedClass == null) {
            // Built once from the current names and then cached, so later calls return the same
            // object. updateFrom(UpdateCompClassSchema) writes new names into it as well.
            unsavedClass = new CreateCompClassSchema()
                    .nameShort(getNameShort())
                    .name(getName());
        }
        return unsavedClass;
    }
    public UpdateCompClassSchema toUpdate() {
        return new UpdateCompClassSchema()
                .nameShort(getNameShort())
                .name(getName());
    }


    public String toReadable(EventState eventState) {
        return String.format("%s (%s)", getNameShort(), getName());
    }

    @Override
    public String toString() {
        return getNameShort() + " (" + getName() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UICompClass uiCompClass = (UICompClass) o;
        // Two classes are equal when their IDs share either the server id or the local id, as
        // ID.equals decides.
        return Objects.equals(getId(), uiCompClass.getId());
    }

    @Override
    public int hashCode() {
        // ID.hashCode is always zero, so this is always 31. That keeps the hashes of equal objects
        // equal, whichever id field they matched on.
        return Objects.hash(id);
    }
}
