/*
 * Models one event-entry record exchanged as JSON: its ids, driver and co-driver, vehicle numbers,
 * payment state, status and waitlist data, the attribute list and the segment ids the entrant is
 * marked present at. Callers fill it through chained fluent methods or plain setters and read it
 * back through getters. Incoming JSON passes through CustomTypeAdapterFactory, which parses a
 * tree, runs validateJsonElement against the static openapiFields and openapiRequiredFields sets,
 * and only then lets Gson's delegate adapter bind the fields. Outgoing objects go through the same
 * delegate without validation. The equals, hashCode and toString methods all cover the same 24
 * properties.
 */
package com.dormerix.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GetEventEntrySchema {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_ENTRY_CLASS_ID = "entry_class_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_CLASS_ID)
  private Long entryClassId;

  public static final String SERIALIZED_NAME_TOTAL_TIME = "total_time";
  @SerializedName(SERIALIZED_NAME_TOTAL_TIME)
  private Integer totalTime;

  public static final String SERIALIZED_NAME_DRIVER_ID = "driver_id";
  @SerializedName(SERIALIZED_NAME_DRIVER_ID)
  private Long driverId;

  public static final String SERIALIZED_NAME_DRIVER_NAME = "driver_name";
  @SerializedName(SERIALIZED_NAME_DRIVER_NAME)
  private String driverName;

  public static final String SERIALIZED_NAME_CO_DRIVER_ID = "co_driver_id";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_ID)
  private Long coDriverId;

  public static final String SERIALIZED_NAME_CO_DRIVER_NAME = "co_driver_name";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_NAME)
  private String coDriverName;

  public static final String SERIALIZED_NAME_VEHICLE_ID = "vehicle_id";
  @SerializedName(SERIALIZED_NAME_VEHICLE_ID)
  private Long vehicleId;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER = "vehicle_number";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER)
  private Integer vehicleNumber;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY = "vehicle_number_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY)
  private String vehicleNumberDisplay;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE = "vehicle_number_alternate";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE)
  private Integer vehicleNumberAlternate;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_DISPLAY = "vehicle_number_alternate_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_DISPLAY)
  private String vehicleNumberAlternateDisplay;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO = "vehicle_number_alternate_two";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO)
  private Integer vehicleNumberAlternateTwo;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO_DISPLAY = "vehicle_number_alternate_two_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO_DISPLAY)
  private String vehicleNumberAlternateTwoDisplay;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  /**
   * Kept as BigDecimal so the amount is bound exactly as written in the JSON number. Because
   * BigDecimal.equals compares scale, a paid amount of 10.0 and one of 10.00 make two entries
   * unequal in equals.
   */
  public static final String SERIALIZED_NAME_PAID_AMOUNT = "paid_amount";
  @SerializedName(SERIALIZED_NAME_PAID_AMOUNT)
  private BigDecimal paidAmount;

  /**
   * The timestamp is held as the raw string from the JSON and is never parsed here. Validation
   * only checks that the value is a JSON primitive.
   */
  public static final String SERIALIZED_NAME_REGISTERED_AT = "registered_at";
  @SerializedName(SERIALIZED_NAME_REGISTERED_AT)
  private String registeredAt;

  /**
   * The status is one of the four keys in openapiRequiredFields, and validateJsonElement
   * additionally rejects a JSON null for it.
   */
  public static final String SERIALIZED_NAME_STATUS = "status";
  @SerializedName(SERIALIZED_NAME_STATUS)
  private String status;

  public static final String SERIALIZED_NAME_WAITLIST_POSITION = "waitlist_position";
  @SerializedName(SERIALIZED_NAME_WAITLIST_POSITION)
  private Integer waitlistPosition;

  /**
   * The list of attribute objects is checked element by element by
   * EntryAttributeSchema.validateJsonElement when it is read.
   */
  public static final String SERIALIZED_NAME_ATTRIBUTES = "attributes";
  @SerializedName(SERIALIZED_NAME_ATTRIBUTES)
  private List<EntryAttributeSchema> attributes;

  /**
   * When this key is read, validation checks only that the value is an array. Converting each
   * element to Long is left to the delegate adapter.
   */
  public static final String SERIALIZED_NAME_PRESENT_SEGMENT_IDS = "present_segment_ids";
  @SerializedName(SERIALIZED_NAME_PRESENT_SEGMENT_IDS)
  private List<Long> presentSegmentIds;

  /**
   * Leaves every field null, including the ones the schema treats as required. Nothing here fills
   * defaults.
   */
  public GetEventEntrySchema() {
  }

  /**
   * Each fluent method named after a field assigns that field and returns this, so calls chain, as
   * in new GetEventEntrySchema().id(1L).eventId(2L).paid(true).status("open"). The matching setX
   * method does the same assignment without returning anything. Neither form checks for null, even
   * on required properties.
   */
  public GetEventEntrySchema id(Long id) {
    this.id = id;
    return this;
  }

   /**
   * Get id
   * @return id
  **/
  @javax.annotation.Nonnull
  public Long getId() {
    // This returns null on a fresh instance until id(...) or setId(...) runs. An instance read
    // through the type adapter has an "id" key, but that key may hold JSON null, which still
    // leaves this field null.
    return id;
  }


  public void setId(Long id) {
    this.id = id;
  }


  public GetEventEntrySchema eventId(Long eventId) {
    this.eventId = eventId;
    return this;
  }

   /**
   * ID of the event
   * @return eventId
  **/
  @javax.annotation.Nonnull
  public Long getEventId() {
    return eventId;
  }


  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }


  public GetEventEntrySchema entryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
    return this;
  }

   /**
   * ID of the class this entry is registered in
   * @return entryClassId
  **/
  @javax.annotation.Nullable
  public Long getEntryClassId() {
    return entryClassId;
  }


  public void setEntryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
  }


  public GetEventEntrySchema totalTime(Integer totalTime) {
    this.totalTime = totalTime;
    return this;
  }

   /**
   * The total time for this event
   * @return totalTime
  **/
  @javax.annotation.Nullable
  public Integer getTotalTime() {
    return totalTime;
  }


  public void setTotalTime(Integer totalTime) {
    this.totalTime = totalTime;
  }


  public GetEventEntrySchema driverId(Long driverId) {
    this.driverId = driverId;
    return this;
  }

   /**
   * The ID of the driver
   * @return driverId
  **/
  @javax.annotation.Nullable
  public Long getDriverId() {
    return driverId;
  }


  public void setDriverId(Long driverId) {
    this.driverId = driverId;
  }


  public GetEventEntrySchema driverName(String driverName) {
    this.driverName = driverName;
    return this;
  }

   /**
   * The name of the driver
   * @return driverName
  **/
  @javax.annotation.Nullable
  public String getDriverName() {
    return driverName;
  }


  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }


  public GetEventEntrySchema coDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
    return this;
  }

   /**
   * The ID of the co-driver
   * @return coDriverId
  **/
  @javax.annotation.Nullable
  public Long getCoDriverId() {
    return coDriverId;
  }


  public void setCoDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
  }


  public GetEventEntrySchema coDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
    return this;
  }

   /**
   * The name of the co-driver
   * @return coDriverName
  **/
  @javax.annotation.Nullable
  public String getCoDriverName() {
    return coDriverName;
  }


  public void setCoDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
  }


  public GetEventEntrySchema vehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
    return this;
  }

   /**
   * The ID of the vehicle
   * @return vehicleId
  **/
  @javax.annotation.Nullable
  public Long getVehicleId() {
    return vehicleId;
  }


  public void setVehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
  }


  public GetEventEntrySchema vehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
    return this;
  }

   /**
   * The number of the entered vehicle
   * @return vehicleNumber
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumber() {
    return vehicleNumber;
  }


  public void setVehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }


  public GetEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
    return this;
  }

   /**
   * The number of the entered vehicle as a formatted string
   * @return vehicleNumberDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberDisplay() {
    return vehicleNumberDisplay;
  }


  public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
  }


  public GetEventEntrySchema vehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
    return this;
  }

   /**
   * The alternate number of the entered vehicle
   * @return vehicleNumberAlternate
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternate() {
    return vehicleNumberAlternate;
  }


  public void setVehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
  }


  public GetEventEntrySchema vehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
    return this;
  }

   /**
   * The alternate number of the entered vehicle as a formatted string
   * @return vehicleNumberAlternateDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateDisplay() {
    return vehicleNumberAlternateDisplay;
  }


  public void setVehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
  }


  public GetEventEntrySchema vehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
    return this;
  }

   /**
   * The second alternate number of the entered vehicle
   * @return vehicleNumberAlternateTwo
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternateTwo() {
    return vehicleNumberAlternateTwo;
  }


  public void setVehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
  }


  public GetEventEntrySchema vehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
    return this;
  }

   /**
   * The second alternate number of the entered vehicle as a formatted string
   * @return vehicleNumberAlternateTwoDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateTwoDisplay() {
    return vehicleNumberAlternateTwoDisplay;
  }


  public void setVehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
  }


  public GetEventEntrySchema note(String note) {
    this.note = note;
    return this;
  }

   /**
   * A note tied to the entry
   * @return note
  **/
  @javax.annotation.Nullable
  public String getNote() {
    return note;
  }


  public void setNote(String note) {
    this.note = note;
  }


  public GetEventEntrySchema paymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
    return this;
  }

   /**
   * The selected payment option for this entry
   * @return paymentOptionId
  **/
  @javax.annotation.Nullable
  public Long getPaymentOptionId() {
    return paymentOptionId;
  }


  public void setPaymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
  }


  public GetEventEntrySchema paid(Boolean paid) {
    this.paid = paid;
    return this;
  }

   /**
   * Whether this entry has been paid for
   * @return paid
  **/
  @javax.annotation.Nonnull
  public Boolean getPaid() {
    // This is a boxed Boolean, so code that unboxes it to boolean while it is null throws
    // NullPointerException.
    return paid;
  }


  public void setPaid(Boolean paid) {
    this.paid = paid;
  }


  public GetEventEntrySchema paidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
    return this;
  }

   /**
   * The amount paid for this entry
   * @return paidAmount
  **/
  @javax.annotation.Nullable
  public BigDecimal getPaidAmount() {
    return paidAmount;
  }


  public void setPaidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
  }


  public GetEventEntrySchema registeredAt(String registeredAt) {
    this.registeredAt = registeredAt;
    return this;
  }

   /**
   * A timestamp of when this entry was registered
   * @return registeredAt
  **/
  @javax.annotation.Nullable
  public String getRegisteredAt() {
    return registeredAt;
  }


  public void setRegisteredAt(String registeredAt) {
    this.registeredAt = registeredAt;
  }


  public GetEventEntrySchema status(String status) {
    this.status = status;
    return this;
  }

   /**
   * The status of the entry
   * @return status
  **/
  @javax.annotation.Nonnull
  public String getStatus() {
    return status;
  }


  public void setStatus(String status) {
    this.status = status;
  }


  public GetEventEntrySchema waitlistPosition(Integer waitlistPosition) {
    this.waitlistPosition = waitlistPosition;
    return this;
  }

   /**
   * The entry&#39;s position on the waitlist
   * @return waitlistPosition
  **/
  @javax.annotation.Nullable
  public Integer getWaitlistPosition() {
    return waitlistPosition;
  }


  public void setWaitlistPosition(Integer waitlistPosition) {
    this.waitlistPosition = waitlistPosition;
  }


  /**
   * Stores the caller's list reference, not a copy. Later changes made through either the caller's
   * reference or this object show up in both.
   */
  public GetEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
    return this;
  }

  /**
   * Creates an ArrayList on the first call, so on a fresh instance addAttributesItem(a) turns null
   * into the list [a]. Later calls append in order. If attributes(...) was given a list earlier,
   * the item is added into that same caller-owned list.
   */
  public GetEventEntrySchema addAttributesItem(EntryAttributeSchema attributesItem) {
    if (this.attributes == null) {
      this.attributes = new ArrayList<>();
    }
    this.attributes.add(attributesItem);
    return this;
  }

   /**
   * Entry attributes
   * @return attributes
  **/
  @javax.annotation.Nullable
  public List<EntryAttributeSchema> getAttributes() {
    return attributes;
  }


  public void setAttributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
  }


  public GetEventEntrySchema presentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
    return this;
  }

  /**
   * Works like addAttributesItem, creating the list lazily and appending to it. Duplicates are
   * kept, so adding 7L twice gives [7, 7].
   */
  public GetEventEntrySchema addPresentSegmentIdsItem(Long presentSegmentIdsItem) {
    if (this.presentSegmentIds == null) {
      this.presentSegmentIds = new ArrayList<>();
    }
    this.presentSegmentIds.add(presentSegmentIdsItem);
    return this;
  }

   /**
   * IDs of the event segments the entrant is marked present at
   * @return presentSegmentIds
  **/
  @javax.annotation.Nullable
  public List<Long> getPresentSegmentIds() {
    return presentSegmentIds;
  }


  public void setPresentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
  }


  /**
   * The getClass comparison means an instance of a subclass is never equal to a plain
   * GetEventEntrySchema, even when all their fields match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetEventEntrySchema getEventEntrySchema = (GetEventEntrySchema) o;
    // Compares all 24 fields with the null-safe Objects.equals, so two nulls count as equal. Lists
    // are compared element by element in order, so [1, 2] and [2, 1] differ.
    return Objects.equals(this.id, getEventEntrySchema.id) &&
        Objects.equals(this.eventId, getEventEntrySchema.eventId) &&
        Objects.equals(this.entryClassId, getEventEntrySchema.entryClassId) &&
        Objects.equals(this.totalTime, getEventEntrySchema.totalTime) &&
        Objects.equals(this.driverId, getEventEntrySchema.driverId) &&
        Objects.equals(this.driverName, getEventEntrySchema.driverName) &&
        Objects.equals(this.coDriverId, getEventEntrySchema.coDriverId) &&
        Objects.equals(this.coDriverName, getEventEntrySchema.coDriverName) &&
        Objects.equals(this.vehicleId, getEventEntrySchema.vehicleId) &&
        Objects.equals(this.vehicleNumber, getEventEntrySchema.vehicleNumber) &&
        Objects.equals(this.vehicleNumberDisplay, getEventEntrySchema.vehicleNumberDisplay) &&
        Objects.equals(this.vehicleNumberAlternate, getEventEntrySchema.vehicleNumberAlternate) &&
        Objects.equals(this.vehicleNumberAlternateDisplay, getEventEntrySchema.vehicleNumberAlternateDisplay) &&
        Objects.equals(this.vehicleNumberAlternateTwo, getEventEntrySchema.vehicleNumberAlternateTwo) &&
        Objects.equals(this.vehicleNumberAlternateTwoDisplay, getEventEntrySchema.vehicleNumberAlternateTwoDisplay) &&
        Objects.equals(this.note, getEventEntrySchema.note) &&
        Objects.equals(this.paymentOptionId, getEventEntrySchema.paymentOptionId) &&
        Objects.equals(this.paid, getEventEntrySchema.paid) &&
        Objects.equals(this.paidAmount, getEventEntrySchema.paidAmount) &&
        Objects.equals(this.registeredAt, getEventEntrySchema.registeredAt) &&
        Objects.equals(this.status, getEventEntrySchema.status) &&
        Objects.equals(this.waitlistPosition, getEventEntrySchema.waitlistPosition) &&
        Objects.equals(this.attributes, getEventEntrySchema.attributes) &&
        Objects.equals(this.presentSegmentIds, getEventEntrySchema.presentSegmentIds);
  }

  @Override
  public int hashCode() {
    // Hashes the same 24 fields that equals compares, so equal instances get equal hash codes. The
    // list contents feed the hash, so changing attributes or presentSegmentIds after putting the
    // object in a HashSet or HashMap changes its hash.
    return Objects.hash(id, eventId, entryClassId, totalTime, driverId, driverName, coDriverId, coDriverName, vehicleId, vehicleNumber, vehicleNumberDisplay, vehicleNumberAlternate, vehicleNumberAlternateDisplay, vehicleNumberAlternateTwo, vehicleNumberAlternateTwoDisplay, note, paymentOptionId, paid, paidAmount, registeredAt, status, waitlistPosition, attributes, presentSegmentIds);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one "name: value" line per field inside "class
    // GetEventEntrySchema { ... }". The nested values pass through toIndentedString so their own
    // line breaks stay indented.
    StringBuilder sb = new StringBuilder();
    sb.append("class GetEventEntrySchema {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    eventId: ").append(toIndentedString(eventId)).append("\n");
    sb.append("    entryClassId: ").append(toIndentedString(entryClassId)).append("\n");
    sb.append("    totalTime: ").append(toIndentedString(totalTime)).append("\n");
    sb.append("    driverId: ").append(toIndentedString(driverId)).append("\n");
    sb.append("    driverName: ").append(toIndentedString(driverName)).append("\n");
    sb.append("    coDriverId: ").append(toIndentedString(coDriverId)).append("\n");
    sb.append("    coDriverName: ").append(toIndentedString(coDriverName)).append("\n");
    sb.append("    vehicleId: ").append(toIndentedString(vehicleId)).append("\n");
    sb.append("    vehicleNumber: ").append(toIndentedString(vehicleNumber)).append("\n");
    sb.append("    vehicleNumberDisplay: ").append(toIndentedString(vehicleNumberDisplay)).append("\n");
    sb.append("    vehicleNumberAlternate: ").append(toIndentedString(vehicleNumberAlternate)).append("\n");
    sb.append("    vehicleNumberAlternateDisplay: ").append(toIndentedString(vehicleNumberAlternateDisplay)).append("\n");
    sb.append("    vehicleNumberAlternateTwo: ").append(toIndentedString(vehicleNumberAlternateTwo)).append("\n");
    sb.append("    vehicleNumberAlternateTwoDisplay: ").append(toIndentedString(vehicleNumberAlternateTwoDisplay)).append("\n");
    sb.append("    note: ").append(toIndentedString(note)).append("\n");
    sb.append("    paymentOptionId: ").append(toIndentedString(paymentOptionId)).append("\n");
    sb.append("    paid: ").append(toIndentedString(paid)).append("\n");
    sb.append("    paidAmount: ").append(toIndentedString(paidAmount)).append("\n");
    sb.append("    registeredAt: ").append(toIndentedString(registeredAt)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    waitlistPosition: ").append(toIndentedString(waitlistPosition)).append("\n");
    // Prints the list through its own toString. Any multi-line output from the
    // EntryAttributeSchema elements is re-indented by toIndentedString.
    sb.append("    attributes: ").append(toIndentedString(attributes)).append("\n");
    sb.append("    presentSegmentIds: ").append(toIndentedString(presentSegmentIds)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the literal text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Each line break in the value gets four spaces after it, so "a\nb" becomes "a\n    b". Nested
    // output therefore lines up under the field name, while its first line stays after the colon.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * These shared static sets are read by validateJsonElement on every call. openapiFields sets
   * which keys are allowed at all, and openapiRequiredFields sets which keys must be present.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // Holds one entry for each of the 24 SERIALIZED_NAME constants. A key missing from this set
    // causes any JSON that contains it to be rejected.
    openapiFields.add("id");
    openapiFields.add("event_id");
    openapiFields.add("entry_class_id");
    openapiFields.add("total_time");
    openapiFields.add("driver_id");
    openapiFields.add("driver_name");
    openapiFields.add("co_driver_id");
    openapiFields.add("co_driver_name");
    openapiFields.add("vehicle_id");
    openapiFields.add("vehicle_number");
    openapiFields.add("vehicle_number_display");
    openapiFields.add("vehicle_number_alternate");
    openapiFields.add("vehicle_number_alternate_display");
    openapiFields.add("vehicle_number_alternate_two");
    openapiFields.add("vehicle_number_alternate_two_display");
    openapiFields.add("note");
    openapiFields.add("payment_option_id");
    openapiFields.add("paid");
    openapiFields.add("paid_amount");
    openapiFields.add("registered_at");
    openapiFields.add("status");
    openapiFields.add("waitlist_position");
    openapiFields.add("attributes");
    openapiFields.add("present_segment_ids");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Only these four keys are required. Every other property may be absent from the JSON.
    openapiRequiredFields.add("id");
    openapiRequiredFields.add("event_id");
    openapiRequiredFields.add("paid");
    openapiRequiredFields.add("status");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to GetEventEntrySchema
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because openapiRequiredFields is filled with four keys, a null element takes this branch
      // and throws IllegalArgumentException, naming all the required fields.
      if (jsonElement == null) {
        if (!GetEventEntrySchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in GetEventEntrySchema is not found in the empty JSON string", GetEventEntrySchema.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is an array or a
      // primitive, so only JSON objects get past this point.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected before required keys are checked. An object that lacks
        // "status" and also carries "extra" therefore fails on "extra" first, and the message
        // includes the whole JSON text.
        if (!GetEventEntrySchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `GetEventEntrySchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : GetEventEntrySchema.openapiRequiredFields) {
        // JsonObject.get returns null only when the key is missing. A key present with JSON null
        // counts as present, so {"id": null, ...} passes this loop.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format("The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        // The following checks cover the string-typed properties, and each skips a key that is
        // missing or JSON null. A check tests only that the value is a primitive, so a number or
        // boolean such as "note": 42 is accepted here. Numeric and boolean properties get no type
        // check at this stage.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      if ((jsonObj.get("driver_name") != null && !jsonObj.get("driver_name").isJsonNull()) && !jsonObj.get("driver_name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `driver_name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("driver_name").toString()));
      }
      if ((jsonObj.get("co_driver_name") != null && !jsonObj.get("co_driver_name").isJsonNull()) && !jsonObj.get("co_driver_name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `co_driver_name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("co_driver_name").toString()));
      }
      if ((jsonObj.get("vehicle_number_display") != null && !jsonObj.get("vehicle_number_display").isJsonNull()) && !jsonObj.get("vehicle_number_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_display").toString()));
      }
      if ((jsonObj.get("vehicle_number_alternate_display") != null && !jsonObj.get("vehicle_number_alternate_display").isJsonNull()) && !jsonObj.get("vehicle_number_alternate_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_alternate_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_alternate_display").toString()));
      }
      if ((jsonObj.get("vehicle_number_alternate_two_display") != null && !jsonObj.get("vehicle_number_alternate_two_display").isJsonNull()) && !jsonObj.get("vehicle_number_alternate_two_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_alternate_two_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_alternate_two_display").toString()));
      }
      if ((jsonObj.get("note") != null && !jsonObj.get("note").isJsonNull()) && !jsonObj.get("note").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `note` to be a primitive type in the JSON string but got `%s`", jsonObj.get("note").toString()));
      }
      if ((jsonObj.get("registered_at") != null && !jsonObj.get("registered_at").isJsonNull()) && !jsonObj.get("registered_at").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `registered_at` to be a primitive type in the JSON string but got `%s`", jsonObj.get("registered_at").toString()));
      }
      // No null guard is needed here because the required-field loop already made sure the key
      // exists. A JSON null value is not a primitive, though, so "status": null is rejected here,
      // unlike a null "id", "event_id" or "paid".
      if (!jsonObj.get("status").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `status` to be a primitive type in the JSON string but got `%s`", jsonObj.get("status").toString()));
      }
      // The attribute array is validated only when the key is present and non-null. Elements are
      // checked in index order, and the first invalid one stops the loop with its exception.
      if ((jsonObj.get("attributes") != null && !jsonObj.get("attributes").isJsonNull())) {
        JsonArray jsonArrayattributes = jsonObj.getAsJsonArray("attributes");
        if (jsonArrayattributes != null) {
          // ensure the json data is an array
          if (!jsonObj.get("attributes").isJsonArray()) {
            throw new IllegalArgumentException(String.format("Expected the field `attributes` to be an array in the JSON string but got `%s`", jsonObj.get("attributes").toString()));
          }

          // validate the optional field `attributes` (array)
          for (int i = 0; i < jsonArrayattributes.size(); i++) {
            // Each element is handed to the nested schema's validator, which applies that schema's
            // own rules for allowed and required keys.
            EntryAttributeSchema.validateJsonElement(jsonArrayattributes.get(i));
          };
        }
      }
      // Only the array shape is checked, so ["a"] passes here. Whether each element fits a Long is
      // decided later, when the delegate adapter binds the tree.
      if ((jsonObj.get("present_segment_ids") != null && !jsonObj.get("present_segment_ids").isJsonNull()) && !jsonObj.get("present_segment_ids").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `present_segment_ids` to be an array in the JSON string but got `%s`", jsonObj.get("present_segment_ids").toString()));
      }
  }

  /**
   * Registered with a Gson builder, this factory puts validation in front of Gson's normal
   * reflective binding for this type and its subclasses.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the requested type, so Gson
       // asks the next factory.
       if (!GetEventEntrySchema.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'GetEventEntrySchema' and its subtypes
       }
       // The JsonElement adapter reads and writes raw JSON trees, which lets the input be
       // inspected as a whole before any binding happens.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter in line. Without it,
       // asking for a GetEventEntrySchema adapter would return this one again and recurse without
       // end.
       final TypeAdapter<GetEventEntrySchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(GetEventEntrySchema.class));

       // nullSafe makes a JSON null read as a null object without reaching validateJsonElement,
       // and makes a null object write as JSON null.
       return (TypeAdapter<T>) new TypeAdapter<GetEventEntrySchema>() {
           @Override
           public void write(JsonWriter out, GetEventEntrySchema value) throws IOException {
             // No validation runs on output. The object goes to a tree through the delegate and is
             // then written. Which null fields appear in that output depends on how the Gson
             // instance is configured.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public GetEventEntrySchema read(JsonReader in) throws IOException {
             // Parses, validates and only then binds. A bad document therefore throws
             // IllegalArgumentException before any instance is built, and fromJsonTree sees only
             // JSON that has already passed the key and type checks.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of GetEventEntrySchema given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of GetEventEntrySchema
  */
  public static GetEventEntrySchema fromJson(String jsonString) throws IOException {
    // Parses through the shared Gson from JSON.getGson(). The validation above runs only if
    // CustomTypeAdapterFactory is registered on that instance.
    return JSON.getGson().fromJson(jsonString, GetEventEntrySchema.class);
  }

 /**
  * Convert an instance of GetEventEntrySchema to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes with the same shared Gson instance. Required properties that are still null are
    // not checked on this path.
    return JSON.getGson().toJson(this);
  }
}
