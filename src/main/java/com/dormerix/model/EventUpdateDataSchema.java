/*
 * Holds up to twenty optional nested JSON objects, each stored under its own key. The keys cover
 * create and update payloads for entries, penalties, run results, vehicles, timing events,
 * segments and comp classes, plus six params objects. Callers fill the fields with chained or
 * plain setters and read them back through nullable getters. When read through Gson's
 * CustomTypeAdapterFactory, incoming JSON is parsed into a tree first. validateJsonElement then
 * rejects unknown keys and runs each present nested object's own validator before the reflective
 * adapter binds the fields. The static key sets, filled once in the static block, are the shared
 * state that validation consults on every call.
 */
package com.dormerix.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dormerix.invoker.JSON;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * EventUpdateDataSchema
 */
public class EventUpdateDataSchema {
  public static final String SERIALIZED_NAME_ENTRY_CREATE = "entry_create";
  @SerializedName(SERIALIZED_NAME_ENTRY_CREATE)
  private CreateEventEntrySchema entryCreate;

  public static final String SERIALIZED_NAME_ENTRY_UPDATE = "entry_update";
  @SerializedName(SERIALIZED_NAME_ENTRY_UPDATE)
  private UpdateEventEntrySchema entryUpdate;

  public static final String SERIALIZED_NAME_PENALTY_CREATE = "penalty_create";
  @SerializedName(SERIALIZED_NAME_PENALTY_CREATE)
  private CreatePenaltySchema penaltyCreate;

  public static final String SERIALIZED_NAME_PENALTY_UPDATE = "penalty_update";
  @SerializedName(SERIALIZED_NAME_PENALTY_UPDATE)
  private UpdatePenaltySchema penaltyUpdate;

  public static final String SERIALIZED_NAME_RUN_RESULT_CREATE = "run_result_create";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_CREATE)
  private CreateRunResultSchema runResultCreate;

  public static final String SERIALIZED_NAME_RUN_RESULT_UPDATE = "run_result_update";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_UPDATE)
  private UpdateRunResultSchema runResultUpdate;

  public static final String SERIALIZED_NAME_VEHICLE_CREATE = "vehicle_create";
  @SerializedName(SERIALIZED_NAME_VEHICLE_CREATE)
  private CreateVehicleSchema vehicleCreate;

  public static final String SERIALIZED_NAME_VEHICLE_UPDATE = "vehicle_update";
  @SerializedName(SERIALIZED_NAME_VEHICLE_UPDATE)
  private UpdateVehicleSchema vehicleUpdate;

  public static final String SERIALIZED_NAME_TIMING_EVENT_CREATE = "timing_event_create";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_CREATE)
  private CreateTimingEventSchema timingEventCreate;

  public static final String SERIALIZED_NAME_TIMING_EVENT_UPDATE = "timing_event_update";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_UPDATE)
  private UpdateTimingEventSchema timingEventUpdate;

  public static final String SERIALIZED_NAME_SEGMENT_CREATE = "segment_create";
  @SerializedName(SERIALIZED_NAME_SEGMENT_CREATE)
  private CreateEventSegmentSchema segmentCreate;

  public static final String SERIALIZED_NAME_SEGMENT_UPDATE = "segment_update";
  @SerializedName(SERIALIZED_NAME_SEGMENT_UPDATE)
  private UpdateEventSegmentSchema segmentUpdate;

  public static final String SERIALIZED_NAME_COMP_CLASS_CREATE = "comp_class_create";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_CREATE)
  private CreateCompClassSchema compClassCreate;

  public static final String SERIALIZED_NAME_COMP_CLASS_UPDATE = "comp_class_update";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_UPDATE)
  private UpdateCompClassSchema compClassUpdate;

  /**
   * The last six fields hold params objects rather than create or update payloads. Vehicles have
   * create and update fields here but no params field, which is why there are twenty fields in all
   * rather than twenty-one.
   */
  public static final String SERIALIZED_NAME_ENTRY_PARAMS = "entry_params";
  @SerializedName(SERIALIZED_NAME_ENTRY_PARAMS)
  private UpdateEventEntryParams entryParams;

  public static final String SERIALIZED_NAME_PENALTY_PARAMS = "penalty_params";
  @SerializedName(SERIALIZED_NAME_PENALTY_PARAMS)
  private UpdatePenaltyParams penaltyParams;

  public static final String SERIALIZED_NAME_RUN_RESULT_PARAMS = "run_result_params";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_PARAMS)
  private UpdateRunResultParams runResultParams;

  public static final String SERIALIZED_NAME_TIMING_EVENT_PARAMS = "timing_event_params";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_PARAMS)
  private UpdateTimingEventParams timingEventParams;

  public static final String SERIALIZED_NAME_SEGMENT_PARAMS = "segment_params";
  @SerializedName(SERIALIZED_NAME_SEGMENT_PARAMS)
  private UpdateEventSegmentParams segmentParams;

  public static final String SERIALIZED_NAME_COMP_CLASS_PARAMS = "comp_class_params";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_PARAMS)
  private CompClassParams compClassParams;

  /**
   * Leaves every one of the twenty fields null, so a fresh instance carries no payload at all.
   * Gson's reflective adapter can build instances through this constructor before filling fields
   * from JSON.
   */
  public EventUpdateDataSchema() {
  }

  /**
   * Stores the argument and returns this, so calls chain. For example, new
   * EventUpdateDataSchema().entryCreate(c).entryParams(p) gives an object with two non-null fields
   * and eighteen null ones. Passing null clears the field.
   */
  public EventUpdateDataSchema entryCreate(CreateEventEntrySchema entryCreate) {
    this.entryCreate = entryCreate;
    return this;
  }

  /**
   * Get entryCreate
   * @return entryCreate
   */
  @javax.annotation.Nullable
  public CreateEventEntrySchema getEntryCreate() {
    // Returns the stored reference itself, not a copy, so changes made to the returned object show
    // through this instance. It is null when the field was never set, or when the JSON being read
    // lacked the key or gave it an explicit null.
    return entryCreate;
  }

  /**
   * Same effect as the chained entryCreate method, but returns nothing, for code that expects
   * bean-style setters. Nothing checks the value, so null is accepted and clears the field.
   */
  public void setEntryCreate(CreateEventEntrySchema entryCreate) {
    this.entryCreate = entryCreate;
  }


  /**
   * Every field from here on repeats the entryCreate trio: a chained setter returning this, a
   * nullable getter returning the stored reference, and a void setter. None of them validate their
   * argument.
   */
  public EventUpdateDataSchema entryUpdate(UpdateEventEntrySchema entryUpdate) {
    this.entryUpdate = entryUpdate;
    return this;
  }

  /**
   * Get entryUpdate
   * @return entryUpdate
   */
  @javax.annotation.Nullable
  public UpdateEventEntrySchema getEntryUpdate() {
    return entryUpdate;
  }

  public void setEntryUpdate(UpdateEventEntrySchema entryUpdate) {
    this.entryUpdate = entryUpdate;
  }


  public EventUpdateDataSchema penaltyCreate(CreatePenaltySchema penaltyCreate) {
    this.penaltyCreate = penaltyCreate;
    return this;
  }

  /**
   * Get penaltyCreate
   * @return penaltyCreate
   */
  @javax.annotation.Nullable
  public CreatePenaltySchema getPenaltyCreate() {
    return penaltyCreate;
  }

  public void setPenaltyCreate(CreatePenaltySchema penaltyCreate) {
    this.penaltyCreate = penaltyCreate;
  }


  public EventUpdateDataSchema penaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
    this.penaltyUpdate = penaltyUpdate;
    return this;
  }

  /**
   * Get penaltyUpdate
   * @return penaltyUpdate
   */
  @javax.annotation.Nullable
  public UpdatePenaltySchema getPenaltyUpdate() {
    return penaltyUpdate;
  }

  public void setPenaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
    this.penaltyUpdate = penaltyUpdate;
  }


  public EventUpdateDataSchema runResultCreate(CreateRunResultSchema runResultCreate) {
    this.runResultCreate = runResultCreate;
    return this;
  }

  /**
   * Get runResultCreate
   * @return runResultCreate
   */
  @javax.annotation.Nullable
  public CreateRunResultSchema getRunResultCreate() {
    return runResultCreate;
  }

  public void setRunResultCreate(CreateRunResultSchema runResultCreate) {
    this.runResultCreate = runResultCreate;
  }


  public EventUpdateDataSchema runResultUpdate(UpdateRunResultSchema runResultUpdate) {
    this.runResultUpdate = runResultUpdate;
    return this;
  }

  /**
   * Get runResultUpdate
   * @return runResultUpdate
   */
  @javax.annotation.Nullable
  public UpdateRunResultSchema getRunResultUpdate() {
    return runResultUpdate;
  }

  public void setRunResultUpdate(UpdateRunResultSchema runResultUpdate) {
    this.runResultUpdate = runResultUpdate;
  }


  /**
   * The vehicle pair is set independently of the other kinds. An instance may hold a vehicle
   * create and a penalty update at once, because nothing in this class limits how many fields are
   * non-null.
   */
  public EventUpdateDataSchema vehicleCreate(CreateVehicleSchema vehicleCreate) {
    this.vehicleCreate = vehicleCreate;
    return this;
  }

  /**
   * Get vehicleCreate
   * @return vehicleCreate
   */
  @javax.annotation.Nullable
  public CreateVehicleSchema getVehicleCreate() {
    return vehicleCreate;
  }

  public void setVehicleCreate(CreateVehicleSchema vehicleCreate) {
    this.vehicleCreate = vehicleCreate;
  }


  public EventUpdateDataSchema vehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
    this.vehicleUpdate = vehicleUpdate;
    return this;
  }

  /**
   * Get vehicleUpdate
   * @return vehicleUpdate
   */
  @javax.annotation.Nullable
  public UpdateVehicleSchema getVehicleUpdate() {
    return vehicleUpdate;
  }

  public void setVehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
    this.vehicleUpdate = vehicleUpdate;
  }


  public EventUpdateDataSchema timingEventCreate(CreateTimingEventSchema timingEventCreate) {
    this.timingEventCreate = timingEventCreate;
    return this;
  }

  /**
   * Get timingEventCreate
   * @return timingEventCreate
   */
  @javax.annotation.Nullable
  public CreateTimingEventSchema getTimingEventCreate() {
    return timingEventCreate;
  }

  public void setTimingEventCreate(CreateTimingEventSchema timingEventCreate) {
    this.timingEventCreate = timingEventCreate;
  }


  public EventUpdateDataSchema timingEventUpdate(UpdateTimingEventSchema timingEventUpdate) {
    this.timingEventUpdate = timingEventUpdate;
    return this;
  }

  /**
   * Get timingEventUpdate
   * @return timingEventUpdate
   */
  @javax.annotation.Nullable
  public UpdateTimingEventSchema getTimingEventUpdate() {
    return timingEventUpdate;
  }

  public void setTimingEventUpdate(UpdateTimingEventSchema timingEventUpdate) {
    this.timingEventUpdate = timingEventUpdate;
  }


  public EventUpdateDataSchema segmentCreate(CreateEventSegmentSchema segmentCreate) {
    this.segmentCreate = segmentCreate;
    return this;
  }

  /**
   * Get segmentCreate
   * @return segmentCreate
   */
  @javax.annotation.Nullable
  public CreateEventSegmentSchema getSegmentCreate() {
    return segmentCreate;
  }

  public void setSegmentCreate(CreateEventSegmentSchema segmentCreate) {
    this.segmentCreate = segmentCreate;
  }


  public EventUpdateDataSchema segmentUpdate(UpdateEventSegmentSchema segmentUpdate) {
    this.segmentUpdate = segmentUpdate;
    return this;
  }

  /**
   * Get segmentUpdate
   * @return segmentUpdate
   */
  @javax.annotation.Nullable
  public UpdateEventSegmentSchema getSegmentUpdate() {
    return segmentUpdate;
  }

  public void setSegmentUpdate(UpdateEventSegmentSchema segmentUpdate) {
    this.segmentUpdate = segmentUpdate;
  }


  public EventUpdateDataSchema compClassCreate(CreateCompClassSchema compClassCreate) {
    this.compClassCreate = compClassCreate;
    return this;
  }

  /**
   * Get compClassCreate
   * @return compClassCreate
   */
  @javax.annotation.Nullable
  public CreateCompClassSchema getCompClassCreate() {
    return compClassCreate;
  }

  public void setCompClassCreate(CreateCompClassSchema compClassCreate) {
    this.compClassCreate = compClassCreate;
  }


  public EventUpdateDataSchema compClassUpdate(UpdateCompClassSchema compClassUpdate) {
    this.compClassUpdate = compClassUpdate;
    return this;
  }

  /**
   * Get compClassUpdate
   * @return compClassUpdate
   */
  @javax.annotation.Nullable
  public UpdateCompClassSchema getCompClassUpdate() {
    return compClassUpdate;
  }

  public void setCompClassUpdate(UpdateCompClassSchema compClassUpdate) {
    this.compClassUpdate = compClassUpdate;
  }


  /**
   * The params setters chain the same way. Nothing links a params object to its matching create or
   * update field, so for example entryParams may be set while both entryCreate and entryUpdate
   * stay null.
   */
  public EventUpdateDataSchema entryParams(UpdateEventEntryParams entryParams) {
    this.entryParams = entryParams;
    return this;
  }

  /**
   * Get entryParams
   * @return entryParams
   */
  @javax.annotation.Nullable
  public UpdateEventEntryParams getEntryParams() {
    return entryParams;
  }

  public void setEntryParams(UpdateEventEntryParams entryParams) {
    this.entryParams = entryParams;
  }


  public EventUpdateDataSchema penaltyParams(UpdatePenaltyParams penaltyParams) {
    this.penaltyParams = penaltyParams;
    return this;
  }

  /**
   * Get penaltyParams
   * @return penaltyParams
   */
  @javax.annotation.Nullable
  public UpdatePenaltyParams getPenaltyParams() {
    return penaltyParams;
  }

  public void setPenaltyParams(UpdatePenaltyParams penaltyParams) {
    this.penaltyParams = penaltyParams;
  }


  public EventUpdateDataSchema runResultParams(UpdateRunResultParams runResultParams) {
    this.runResultParams = runResultParams;
    return this;
  }

  /**
   * Get runResultParams
   * @return runResultParams
   */
  @javax.annotation.Nullable
  public UpdateRunResultParams getRunResultParams() {
    return runResultParams;
  }

  public void setRunResultParams(UpdateRunResultParams runResultParams) {
    this.runResultParams = runResultParams;
  }


  public EventUpdateDataSchema timingEventParams(UpdateTimingEventParams timingEventParams) {
    this.timingEventParams = timingEventParams;
    return this;
  }

  /**
   * Get timingEventParams
   * @return timingEventParams
   */
  @javax.annotation.Nullable
  public UpdateTimingEventParams getTimingEventParams() {
    return timingEventParams;
  }

  public void setTimingEventParams(UpdateTimingEventParams timingEventParams) {
    this.timingEventParams = timingEventParams;
  }


  public EventUpdateDataSchema segmentParams(UpdateEventSegmentParams segmentParams) {
    this.segmentParams = segmentParams;
    return this;
  }

  /**
   * Get segmentParams
   * @return segmentParams
   */
  @javax.annotation.Nullable
  public UpdateEventSegmentParams getSegmentParams() {
    return segmentParams;
  }

  public void setSegmentParams(UpdateEventSegmentParams segmentParams) {
    this.segmentParams = segmentParams;
  }


  /**
   * compClassParams is the last field in declaration order. That same order is followed by equals,
   * hashCode, toString, openapiFields and validateJsonElement, and a new field has to be added to
   * each of them.
   */
  public EventUpdateDataSchema compClassParams(CompClassParams compClassParams) {
    this.compClassParams = compClassParams;
    return this;
  }

  /**
   * Get compClassParams
   * @return compClassParams
   */
  @javax.annotation.Nullable
  public CompClassParams getCompClassParams() {
    return compClassParams;
  }

  public void setCompClassParams(CompClassParams compClassParams) {
    this.compClassParams = compClassParams;
  }



  /**
   * The identity check returns early when both references are the same object. The getClass
   * comparison rejects null and any other class, including subclasses, so a subclass instance
   * never equals a base instance even with identical fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventUpdateDataSchema eventUpdateDataSchema = (EventUpdateDataSchema) o;
    // Compares all twenty fields with Objects.equals, which counts two nulls as equal and a null
    // against a non-null as unequal. The chain stops at the first mismatching field, so two empty
    // instances are equal.
    return Objects.equals(this.entryCreate, eventUpdateDataSchema.entryCreate) &&
        Objects.equals(this.entryUpdate, eventUpdateDataSchema.entryUpdate) &&
        Objects.equals(this.penaltyCreate, eventUpdateDataSchema.penaltyCreate) &&
        Objects.equals(this.penaltyUpdate, eventUpdateDataSchema.penaltyUpdate) &&
        Objects.equals(this.runResultCreate, eventUpdateDataSchema.runResultCreate) &&
        Objects.equals(this.runResultUpdate, eventUpdateDataSchema.runResultUpdate) &&
        Objects.equals(this.vehicleCreate, eventUpdateDataSchema.vehicleCreate) &&
        Objects.equals(this.vehicleUpdate, eventUpdateDataSchema.vehicleUpdate) &&
        Objects.equals(this.timingEventCreate, eventUpdateDataSchema.timingEventCreate) &&
        Objects.equals(this.timingEventUpdate, eventUpdateDataSchema.timingEventUpdate) &&
        Objects.equals(this.segmentCreate, eventUpdateDataSchema.segmentCreate) &&
        Objects.equals(this.segmentUpdate, eventUpdateDataSchema.segmentUpdate) &&
        Objects.equals(this.compClassCreate, eventUpdateDataSchema.compClassCreate) &&
        Objects.equals(this.compClassUpdate, eventUpdateDataSchema.compClassUpdate) &&
        Objects.equals(this.entryParams, eventUpdateDataSchema.entryParams) &&
        Objects.equals(this.penaltyParams, eventUpdateDataSchema.penaltyParams) &&
        Objects.equals(this.runResultParams, eventUpdateDataSchema.runResultParams) &&
        Objects.equals(this.timingEventParams, eventUpdateDataSchema.timingEventParams) &&
        Objects.equals(this.segmentParams, eventUpdateDataSchema.segmentParams) &&
        Objects.equals(this.compClassParams, eventUpdateDataSchema.compClassParams);
  }

  @Override
  public int hashCode() {
    // Hashes the same twenty fields that equals compares, so equal objects always get the same
    // hash. Because every field is mutable, changing one after putting the instance in a
    // hash-based set or map changes its hash, and the entry can then no longer be found.
    return Objects.hash(entryCreate, entryUpdate, penaltyCreate, penaltyUpdate, runResultCreate, runResultUpdate, vehicleCreate, vehicleUpdate, timingEventCreate, timingEventUpdate, segmentCreate, segmentUpdate, compClassCreate, compClassUpdate, entryParams, penaltyParams, runResultParams, timingEventParams, segmentParams, compClassParams);
  }

  @Override
  public String toString() {
    // Builds a multi-line text with one labelled line per field, all indented four spaces inside
    // the braces. It includes nulls, so every field name always appears whether or not it is set.
    StringBuilder sb = new StringBuilder();
    sb.append("class EventUpdateDataSchema {\n");
    sb.append("    entryCreate: ").append(toIndentedString(entryCreate)).append("\n");
    sb.append("    entryUpdate: ").append(toIndentedString(entryUpdate)).append("\n");
    sb.append("    penaltyCreate: ").append(toIndentedString(penaltyCreate)).append("\n");
    sb.append("    penaltyUpdate: ").append(toIndentedString(penaltyUpdate)).append("\n");
    sb.append("    runResultCreate: ").append(toIndentedString(runResultCreate)).append("\n");
    sb.append("    runResultUpdate: ").append(toIndentedString(runResultUpdate)).append("\n");
    sb.append("    vehicleCreate: ").append(toIndentedString(vehicleCreate)).append("\n");
    sb.append("    vehicleUpdate: ").append(toIndentedString(vehicleUpdate)).append("\n");
    sb.append("    timingEventCreate: ").append(toIndentedString(timingEventCreate)).append("\n");
    sb.append("    timingEventUpdate: ").append(toIndentedString(timingEventUpdate)).append("\n");
    sb.append("    segmentCreate: ").append(toIndentedString(segmentCreate)).append("\n");
    sb.append("    segmentUpdate: ").append(toIndentedString(segmentUpdate)).append("\n");
    sb.append("    compClassCreate: ").append(toIndentedString(compClassCreate)).append("\n");
    sb.append("    compClassUpdate: ").append(toIndentedString(compClassUpdate)).append("\n");
    sb.append("    entryParams: ").append(toIndentedString(entryParams)).append("\n");
    sb.append("    penaltyParams: ").append(toIndentedString(penaltyParams)).append("\n");
    sb.append("    runResultParams: ").append(toIndentedString(runResultParams)).append("\n");
    sb.append("    timingEventParams: ").append(toIndentedString(timingEventParams)).append("\n");
    sb.append("    segmentParams: ").append(toIndentedString(segmentParams)).append("\n");
    sb.append("    compClassParams: ").append(toIndentedString(compClassParams)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first, so nested multi-line output lines up under its label.
    // For example, a nested "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }",
    // which sits one level deeper inside this object's braces.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Every JSON key that validateJsonElement accepts at the top level. The set is read on each
   * call, so its contents at that moment decide which keys pass.
   */
  public static HashSet<String> openapiFields;
  /**
   * Keys that must be present. The static block leaves this set empty, so no top-level key is
   * required and an empty JSON object passes validation.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These twenty literals must match the twenty SERIALIZED_NAME constants one for one. A key
    // missing here makes valid JSON for that field fail the unknown-field check.
    openapiFields.add("entry_create");
    openapiFields.add("entry_update");
    openapiFields.add("penalty_create");
    openapiFields.add("penalty_update");
    openapiFields.add("run_result_create");
    openapiFields.add("run_result_update");
    openapiFields.add("vehicle_create");
    openapiFields.add("vehicle_update");
    openapiFields.add("timing_event_create");
    openapiFields.add("timing_event_update");
    openapiFields.add("segment_create");
    openapiFields.add("segment_update");
    openapiFields.add("comp_class_create");
    openapiFields.add("comp_class_update");
    openapiFields.add("entry_params");
    openapiFields.add("penalty_params");
    openapiFields.add("run_result_params");
    openapiFields.add("timing_event_params");
    openapiFields.add("segment_params");
    openapiFields.add("comp_class_params");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to EventUpdateDataSchema
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // With the required set left empty by the static block, this branch throws nothing. The
      // message it would build lists the required keys through the set's toString.
      if (jsonElement == null) {
        if (!EventUpdateDataSchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in EventUpdateDataSchema is not found in the empty JSON string", EventUpdateDataSchema.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws an IllegalStateException for an element that is not an object, such
      // as an array or a number. That happens before any key is examined, so only a JSON object
      // reaches the loop.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields stops validation. For example, {"entry_create":{},"foo":1}
        // throws an IllegalArgumentException naming foo and quoting the whole JSON, and
        // entry_create is never checked.
        if (!EventUpdateDataSchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `EventUpdateDataSchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
      // validate the optional field `entry_create`
      if (jsonElement.getAsJsonObject().get("entry_create") != null && !jsonElement.getAsJsonObject().get("entry_create").isJsonNull()) {
        // A missing key, where get returns null, and an explicit JSON null are both skipped, so
        // either leaves the field null once bound. A present value goes to the nested type's own
        // validateJsonElement, which applies that type's rules to its contents in turn.
        CreateEventEntrySchema.validateJsonElement(jsonElement.getAsJsonObject().get("entry_create"));
      }
      // validate the optional field `entry_update`
      if (jsonElement.getAsJsonObject().get("entry_update") != null && !jsonElement.getAsJsonObject().get("entry_update").isJsonNull()) {
        UpdateEventEntrySchema.validateJsonElement(jsonElement.getAsJsonObject().get("entry_update"));
      }
      // validate the optional field `penalty_create`
      if (jsonElement.getAsJsonObject().get("penalty_create") != null && !jsonElement.getAsJsonObject().get("penalty_create").isJsonNull()) {
        CreatePenaltySchema.validateJsonElement(jsonElement.getAsJsonObject().get("penalty_create"));
      }
      // validate the optional field `penalty_update`
      if (jsonElement.getAsJsonObject().get("penalty_update") != null && !jsonElement.getAsJsonObject().get("penalty_update").isJsonNull()) {
        UpdatePenaltySchema.validateJsonElement(jsonElement.getAsJsonObject().get("penalty_update"));
      }
      // validate the optional field `run_result_create`
      if (jsonElement.getAsJsonObject().get("run_result_create") != null && !jsonElement.getAsJsonObject().get("run_result_create").isJsonNull()) {
        CreateRunResultSchema.validateJsonElement(jsonElement.getAsJsonObject().get("run_result_create"));
      }
      // validate the optional field `run_result_update`
      if (jsonElement.getAsJsonObject().get("run_result_update") != null && !jsonElement.getAsJsonObject().get("run_result_update").isJsonNull()) {
        UpdateRunResultSchema.validateJsonElement(jsonElement.getAsJsonObject().get("run_result_update"));
      }
      // validate the optional field `vehicle_create`
      if (jsonElement.getAsJsonObject().get("vehicle_create") != null && !jsonElement.getAsJsonObject().get("vehicle_create").isJsonNull()) {
        CreateVehicleSchema.validateJsonElement(jsonElement.getAsJsonObject().get("vehicle_create"));
      }
      // validate the optional field `vehicle_update`
      if (jsonElement.getAsJsonObject().get("vehicle_update") != null && !jsonElement.getAsJsonObject().get("vehicle_update").isJsonNull()) {
        UpdateVehicleSchema.validateJsonElement(jsonElement.getAsJsonObject().get("vehicle_update"));
      }
      // validate the optional field `timing_event_create`
      if (jsonElement.getAsJsonObject().get("timing_event_create") != null && !jsonElement.getAsJsonObject().get("timing_event_create").isJsonNull()) {
        CreateTimingEventSchema.validateJsonElement(jsonElement.getAsJsonObject().get("timing_event_create"));
      }
      // validate the optional field `timing_event_update`
      if (jsonElement.getAsJsonObject().get("timing_event_update") != null && !jsonElement.getAsJsonObject().get("timing_event_update").isJsonNull()) {
        UpdateTimingEventSchema.validateJsonElement(jsonElement.getAsJsonObject().get("timing_event_update"));
      }
      // validate the optional field `segment_create`
      if (jsonElement.getAsJsonObject().get("segment_create") != null && !jsonElement.getAsJsonObject().get("segment_create").isJsonNull()) {
        CreateEventSegmentSchema.validateJsonElement(jsonElement.getAsJsonObject().get("segment_create"));
      }
      // validate the optional field `segment_update`
      if (jsonElement.getAsJsonObject().get("segment_update") != null && !jsonElement.getAsJsonObject().get("segment_update").isJsonNull()) {
        UpdateEventSegmentSchema.validateJsonElement(jsonElement.getAsJsonObject().get("segment_update"));
      }
      // validate the optional field `comp_class_create`
      if (jsonElement.getAsJsonObject().get("comp_class_create") != null && !jsonElement.getAsJsonObject().get("comp_class_create").isJsonNull()) {
        CreateCompClassSchema.validateJsonElement(jsonElement.getAsJsonObject().get("comp_class_create"));
      }
      // validate the optional field `comp_class_update`
      if (jsonElement.getAsJsonObject().get("comp_class_update") != null && !jsonElement.getAsJsonObject().get("comp_class_update").isJsonNull()) {
        UpdateCompClassSchema.validateJsonElement(jsonElement.getAsJsonObject().get("comp_class_update"));
      }
      // validate the optional field `entry_params`
      if (jsonElement.getAsJsonObject().get("entry_params") != null && !jsonElement.getAsJsonObject().get("entry_params").isJsonNull()) {
        UpdateEventEntryParams.validateJsonElement(jsonElement.getAsJsonObject().get("entry_params"));
      }
      // validate the optional field `penalty_params`
      if (jsonElement.getAsJsonObject().get("penalty_params") != null && !jsonElement.getAsJsonObject().get("penalty_params").isJsonNull()) {
        UpdatePenaltyParams.validateJsonElement(jsonElement.getAsJsonObject().get("penalty_params"));
      }
      // validate the optional field `run_result_params`
      if (jsonElement.getAsJsonObject().get("run_result_params") != null && !jsonElement.getAsJsonObject().get("run_result_params").isJsonNull()) {
        UpdateRunResultParams.validateJsonElement(jsonElement.getAsJsonObject().get("run_result_params"));
      }
      // validate the optional field `timing_event_params`
      if (jsonElement.getAsJsonObject().get("timing_event_params") != null && !jsonElement.getAsJsonObject().get("timing_event_params").isJsonNull()) {
        UpdateTimingEventParams.validateJsonElement(jsonElement.getAsJsonObject().get("timing_event_params"));
      }
      // validate the optional field `segment_params`
      if (jsonElement.getAsJsonObject().get("segment_params") != null && !jsonElement.getAsJsonObject().get("segment_params").isJsonNull()) {
        UpdateEventSegmentParams.validateJsonElement(jsonElement.getAsJsonObject().get("segment_params"));
      }
      // validate the optional field `comp_class_params`
      if (jsonElement.getAsJsonObject().get("comp_class_params") != null && !jsonElement.getAsJsonObject().get("comp_class_params").isJsonNull()) {
        // The nested checks run in declaration order, and the first one that throws ends the call.
        // Returning normally means every key was known and every present nested object passed its
        // own checks; the method changes no state.
        CompClassParams.validateJsonElement(jsonElement.getAsJsonObject().get("comp_class_params"));
      }
  }

  /**
   * Lets a Gson instance route reading and writing of this class through validation. It does this
   * by wrapping the reflective adapter Gson would otherwise use for the class.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the requested type, so Gson moves
       // on to its other factories. Only this class and its subtypes get the wrapped adapter.
       if (!EventUpdateDataSchema.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'EventUpdateDataSchema' and its subtypes
       }
       // The JsonElement adapter reads or writes a raw JSON tree. That lets the whole value be
       // examined before it is bound to fields.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter with this factory as the skip point returns the next adapter Gson
       // would use for the class. Calling it inside the wrapper therefore binds fields without
       // coming back through this factory and recursing.
       final TypeAdapter<EventUpdateDataSchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(EventUpdateDataSchema.class));

       // nullSafe wraps the adapter so that JSON null reads as a null object and a null object
       // writes as JSON null. read and write below therefore never receive null themselves.
       return (TypeAdapter<T>) new TypeAdapter<EventUpdateDataSchema>() {
           @Override
           public void write(JsonWriter out, EventUpdateDataSchema value) throws IOException {
             // Writing converts the object to a tree through the delegate, then emits that tree.
             // No validation runs on this path, so any combination of set fields is written as is.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public EventUpdateDataSchema read(JsonReader in) throws IOException {
             // The whole value is read into a tree first, because validation needs every key
             // before any field is bound.
             JsonElement jsonElement = elementAdapter.read(in);
             // If validation throws, the exception leaves read and no instance is created. A
             // caller of fromJson sees that exception rather than a partly filled object.
             validateJsonElement(jsonElement);
             // Binding happens only after the tree has passed validation. The delegate then maps
             // each key to its field through @SerializedName.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of EventUpdateDataSchema given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of EventUpdateDataSchema
  * @throws IOException if the JSON string is invalid with respect to EventUpdateDataSchema
  */
  public static EventUpdateDataSchema fromJson(String jsonString) throws IOException {
    // Parses through the Gson returned by JSON.getGson(). The validation in
    // CustomTypeAdapterFactory runs on this path only if that Gson has the factory registered.
    return JSON.getGson().fromJson(jsonString, EventUpdateDataSchema.class);
  }

 /**
  * Convert an instance of EventUpdateDataSchema to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes this instance through the same shared Gson. When the factory is registered,
    // output goes through its write method, which does not validate.
    return JSON.getGson().toJson(this);
  }
}
