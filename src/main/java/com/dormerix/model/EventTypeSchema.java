/*
 * Holds one event type's configuration (its competition classes, default questions, class
 * modifiers, names, result format and a set of scoring switches and penalty values) as a
 * Gson-mapped bean. Each JSON key is bound to a field through a constant plus @SerializedName, and
 * the same key strings fill the static openapiFields and openapiRequiredFields sets. Callers build
 * or change an instance with chainable methods that return this, or with plain getters and setters
 * that share the same fields. On reading, the nested factory's adapter parses input into a
 * JsonElement tree, checks it with validateJsonElement (unknown keys, missing required keys, wrong
 * shapes, and each nested array item through its own schema class), and only then binds it with
 * Gson's delegate adapter. equals, hashCode and toString all cover the same 21 fields.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every JSON key constant below matches, character for character, the string added to
 * openapiFields, so a key renamed in one place must be renamed in the static block too, or
 * validation will reject it.
 */
public class EventTypeSchema {
  public static final String SERIALIZED_NAME_CLASSES = "classes";
  /**
   * The list starts as a non-null empty ArrayList, so a freshly constructed instance already has a
   * value for this required key and addClassesItem needs no prior setup.
   */
  @SerializedName(SERIALIZED_NAME_CLASSES)
  private List<CompClassSchema> classes = new ArrayList<>();

  /**
   * Boxed Boolean rather than boolean, so an instance that was never set holds null, which equals,
   * hashCode and toString treat as a distinct value.
   */
  public static final String SERIALIZED_NAME_ALLOWS_CO_DRIVER = "allows_co_driver";
  @SerializedName(SERIALIZED_NAME_ALLOWS_CO_DRIVER)
  private Boolean allowsCoDriver;

  public static final String SERIALIZED_NAME_DEFAULT_QUESTIONS = "default_questions";
  /**
   * Like classes, this starts as an empty list so that a new instance has a value for the required
   * default_questions key.
   */
  @SerializedName(SERIALIZED_NAME_DEFAULT_QUESTIONS)
  private List<QuestionSchema> defaultQuestions = new ArrayList<>();

  public static final String SERIALIZED_NAME_MODIFIERS = "modifiers";
  /**
   * Starts empty so a new instance has a value for the required modifiers key; items are checked
   * through ClassModifierSchema when read from JSON.
   */
  @SerializedName(SERIALIZED_NAME_MODIFIERS)
  private List<ClassModifierSchema> modifiers = new ArrayList<>();

  public static final String SERIALIZED_NAME_NAME_SHORT = "name_short";
  @SerializedName(SERIALIZED_NAME_NAME_SHORT)
  private String nameShort;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_RUN_RESULT_FORMAT = "run_result_format";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_FORMAT)
  private String runResultFormat;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_CONES = "scoring_enable_cones";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_CONES)
  private Boolean scoringEnableCones;

  /**
   * This key is not in openapiRequiredFields, so input may omit it and the field then stays null
   * after binding.
   */
  public static final String SERIALIZED_NAME_SCORING_CONES_PENALTY_SECONDS = "scoring_cones_penalty_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_PENALTY_SECONDS)
  private Integer scoringConesPenaltySeconds;

  public static final String SERIALIZED_NAME_SCORING_CONES_PROMPT_NOTE = "scoring_cones_prompt_note";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_PROMPT_NOTE)
  private Boolean scoringConesPromptNote;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_GATES = "scoring_enable_gates";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_GATES)
  private Boolean scoringEnableGates;

  /**
   * Optional like the cone penalty seconds: absent input leaves it null rather than zero.
   */
  public static final String SERIALIZED_NAME_SCORING_CONES_GATE_SECONDS = "scoring_cones_gate_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_GATE_SECONDS)
  private Integer scoringConesGateSeconds;

  public static final String SERIALIZED_NAME_SCORING_CONES_GATE_IS_DNF = "scoring_cones_gate_is_dnf";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_GATE_IS_DNF)
  private Boolean scoringConesGateIsDnf;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_MANUAL_PENALTY = "scoring_enable_manual_penalty";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_MANUAL_PENALTY)
  private Boolean scoringEnableManualPenalty;

  public static final String SERIALIZED_NAME_NO_TIME_MEANS_SLOWEST_IN_CLASS = "no_time_means_slowest_in_class";
  @SerializedName(SERIALIZED_NAME_NO_TIME_MEANS_SLOWEST_IN_CLASS)
  private Boolean noTimeMeansSlowestInClass;

  /**
   * One of the six optional keys; absent input leaves it null.
   */
  public static final String SERIALIZED_NAME_TIME_MOD_MS_MISSING_TIME = "time_mod_ms_missing_time";
  @SerializedName(SERIALIZED_NAME_TIME_MOD_MS_MISSING_TIME)
  private Integer timeModMsMissingTime;

  public static final String SERIALIZED_NAME_SCORING_TYPE = "scoring_type";
  @SerializedName(SERIALIZED_NAME_SCORING_TYPE)
  private String scoringType;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_DNF = "scoring_enable_dnf";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_DNF)
  private Boolean scoringEnableDnf;

  /**
   * Optional key; it stays null unless the input supplies it or a setter is called.
   */
  public static final String SERIALIZED_NAME_SCORING_DNF_PENALTY_SECONDS = "scoring_dnf_penalty_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_DNF_PENALTY_SECONDS)
  private Integer scoringDnfPenaltySeconds;

  /**
   * Optional key, so the Boolean may stay null after reading even though the other scoring flags
   * are required.
   */
  public static final String SERIALIZED_NAME_SCORING_DNF_USE_SLOWEST_TIME_IN_CLASS = "scoring_dnf_use_slowest_time_in_class";
  @SerializedName(SERIALIZED_NAME_SCORING_DNF_USE_SLOWEST_TIME_IN_CLASS)
  private Boolean scoringDnfUseSlowestTimeInClass;

  /**
   * Optional key; absent input leaves it null.
   */
  public static final String SERIALIZED_NAME_SCORE_BY_MOST_COMMON_RUN_COUNT = "score_by_most_common_run_count";
  @SerializedName(SERIALIZED_NAME_SCORE_BY_MOST_COMMON_RUN_COUNT)
  private Boolean scoreByMostCommonRunCount;

  /**
   * Gson's reflective delegate adapter can build instances through this no-argument constructor,
   * which leaves the three lists empty and every other field null.
   */
  public EventTypeSchema() { 
  }

  /**
   * Stores the caller's list reference as is, with no copy, so later changes the caller makes to
   * that list show up in this object, and a null argument is accepted.
   */
  public EventTypeSchema classes(List<CompClassSchema> classes) {
    
    this.classes = classes;
    return this;
  }

  /**
   * Creates the list when it is null, for example after classes(null) or setClasses(null), and
   * then appends. ArrayList accepts duplicates and null items, so neither is filtered here.
   */
  public EventTypeSchema addClassesItem(CompClassSchema classesItem) {
    if (this.classes == null) {
      this.classes = new ArrayList<>();
    }
    this.classes.add(classesItem);
    return this;
  }

   /**
   * Get classes
   * @return classes
  **/
  @javax.annotation.Nonnull
  public List<CompClassSchema> getClasses() {
    // Returns the stored list itself, not a copy, so adding to it changes this object and its
    // equals and hashCode results.
    return classes;
  }


  /**
   * Replaces the list reference outright; unlike addClassesItem it does not guard against null.
   */
  public void setClasses(List<CompClassSchema> classes) {
    this.classes = classes;
  }


  public EventTypeSchema allowsCoDriver(Boolean allowsCoDriver) {
    
    this.allowsCoDriver = allowsCoDriver;
    return this;
  }

   /**
   * Get allowsCoDriver
   * @return allowsCoDriver
  **/
  @javax.annotation.Nonnull
  public Boolean getAllowsCoDriver() {
    return allowsCoDriver;
  }


  public void setAllowsCoDriver(Boolean allowsCoDriver) {
    this.allowsCoDriver = allowsCoDriver;
  }


  /**
   * Stores the given list reference without copying it; a null argument is kept, and
   * addDefaultQuestionsItem will later replace it with a new list.
   */
  public EventTypeSchema defaultQuestions(List<QuestionSchema> defaultQuestions) {
    
    this.defaultQuestions = defaultQuestions;
    return this;
  }

  /**
   * Creates the list when it is null, then appends one question; repeated or null items are kept.
   */
  public EventTypeSchema addDefaultQuestionsItem(QuestionSchema defaultQuestionsItem) {
    if (this.defaultQuestions == null) {
      this.defaultQuestions = new ArrayList<>();
    }
    this.defaultQuestions.add(defaultQuestionsItem);
    return this;
  }

   /**
   * Get defaultQuestions
   * @return defaultQuestions
  **/
  @javax.annotation.Nonnull
  public List<QuestionSchema> getDefaultQuestions() {
    // Returns the live list, so changes made through it change this instance.
    return defaultQuestions;
  }


  public void setDefaultQuestions(List<QuestionSchema> defaultQuestions) {
    this.defaultQuestions = defaultQuestions;
  }


  /**
   * Stores the caller's list directly; passing null is allowed and is repaired by addModifiersItem
   * on the next add.
   */
  public EventTypeSchema modifiers(List<ClassModifierSchema> modifiers) {
    
    this.modifiers = modifiers;
    return this;
  }

  /**
   * Creates the list when it is null, then appends one modifier without any duplicate check.
   */
  public EventTypeSchema addModifiersItem(ClassModifierSchema modifiersItem) {
    if (this.modifiers == null) {
      this.modifiers = new ArrayList<>();
    }
    this.modifiers.add(modifiersItem);
    return this;
  }

   /**
   * Get modifiers
   * @return modifiers
  **/
  @javax.annotation.Nonnull
  public List<ClassModifierSchema> getModifiers() {
    // Returns the live list, not a copy.
    return modifiers;
  }


  public void setModifiers(List<ClassModifierSchema> modifiers) {
    this.modifiers = modifiers;
  }


  public EventTypeSchema nameShort(String nameShort) {
    
    this.nameShort = nameShort;
    return this;
  }

   /**
   * Get nameShort
   * @return nameShort
  **/
  @javax.annotation.Nonnull
  public String getNameShort() {
    return nameShort;
  }


  public void setNameShort(String nameShort) {
    this.nameShort = nameShort;
  }


  public EventTypeSchema name(String name) {
    
    this.name = name;
    return this;
  }

   /**
   * Get name
   * @return name
  **/
  @javax.annotation.Nonnull
  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public EventTypeSchema runResultFormat(String runResultFormat) {
    
    this.runResultFormat = runResultFormat;
    return this;
  }

   /**
   * Get runResultFormat
   * @return runResultFormat
  **/
  @javax.annotation.Nonnull
  public String getRunResultFormat() {
    return runResultFormat;
  }


  public void setRunResultFormat(String runResultFormat) {
    this.runResultFormat = runResultFormat;
  }


  public EventTypeSchema scoringEnableCones(Boolean scoringEnableCones) {
    
    this.scoringEnableCones = scoringEnableCones;
    return this;
  }

   /**
   * Get scoringEnableCones
   * @return scoringEnableCones
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringEnableCones() {
    return scoringEnableCones;
  }


  public void setScoringEnableCones(Boolean scoringEnableCones) {
    this.scoringEnableCones = scoringEnableCones;
  }


  /**
   * Integer rather than int, so passing null clears the value back to the unset state that absent
   * JSON input also produces.
   */
  public EventTypeSchema scoringConesPenaltySeconds(Integer scoringConesPenaltySeconds) {
    
    this.scoringConesPenaltySeconds = scoringConesPenaltySeconds;
    return this;
  }

   /**
   * Get scoringConesPenaltySeconds
   * @return scoringConesPenaltySeconds
  **/
  @javax.annotation.Nullable
  public Integer getScoringConesPenaltySeconds() {
    // May return null when the key was absent from the input, so callers that unbox it need a null
    // check first.
    return scoringConesPenaltySeconds;
  }


  public void setScoringConesPenaltySeconds(Integer scoringConesPenaltySeconds) {
    this.scoringConesPenaltySeconds = scoringConesPenaltySeconds;
  }


  public EventTypeSchema scoringConesPromptNote(Boolean scoringConesPromptNote) {
    
    this.scoringConesPromptNote = scoringConesPromptNote;
    return this;
  }

   /**
   * Get scoringConesPromptNote
   * @return scoringConesPromptNote
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringConesPromptNote() {
    return scoringConesPromptNote;
  }


  public void setScoringConesPromptNote(Boolean scoringConesPromptNote) {
    this.scoringConesPromptNote = scoringConesPromptNote;
  }


  public EventTypeSchema scoringEnableGates(Boolean scoringEnableGates) {
    
    this.scoringEnableGates = scoringEnableGates;
    return this;
  }

   /**
   * Get scoringEnableGates
   * @return scoringEnableGates
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringEnableGates() {
    return scoringEnableGates;
  }


  public void setScoringEnableGates(Boolean scoringEnableGates) {
    this.scoringEnableGates = scoringEnableGates;
  }


  public EventTypeSchema scoringConesGateSeconds(Integer scoringConesGateSeconds) {
    
    this.scoringConesGateSeconds = scoringConesGateSeconds;
    return this;
  }

   /**
   * Get scoringConesGateSeconds
   * @return scoringConesGateSeconds
  **/
  @javax.annotation.Nullable
  public Integer getScoringConesGateSeconds() {
    // May return null when the key was not supplied.
    return scoringConesGateSeconds;
  }


  public void setScoringConesGateSeconds(Integer scoringConesGateSeconds) {
    this.scoringConesGateSeconds = scoringConesGateSeconds;
  }


  public EventTypeSchema scoringConesGateIsDnf(Boolean scoringConesGateIsDnf) {
    
    this.scoringConesGateIsDnf = scoringConesGateIsDnf;
    return this;
  }

   /**
   * Get scoringConesGateIsDnf
   * @return scoringConesGateIsDnf
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringConesGateIsDnf() {
    return scoringConesGateIsDnf;
  }


  public void setScoringConesGateIsDnf(Boolean scoringConesGateIsDnf) {
    this.scoringConesGateIsDnf = scoringConesGateIsDnf;
  }


  public EventTypeSchema scoringEnableManualPenalty(Boolean scoringEnableManualPenalty) {
    
    this.scoringEnableManualPenalty = scoringEnableManualPenalty;
    return this;
  }

   /**
   * Get scoringEnableManualPenalty
   * @return scoringEnableManualPenalty
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringEnableManualPenalty() {
    return scoringEnableManualPenalty;
  }


  public void setScoringEnableManualPenalty(Boolean scoringEnableManualPenalty) {
    this.scoringEnableManualPenalty = scoringEnableManualPenalty;
  }


  public EventTypeSchema noTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
    
    this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
    return this;
  }

   /**
   * Get noTimeMeansSlowestInClass
   * @return noTimeMeansSlowestInClass
  **/
  @javax.annotation.Nonnull
  public Boolean getNoTimeMeansSlowestInClass() {
    return noTimeMeansSlowestInClass;
  }


  public void setNoTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
    this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
  }


  public EventTypeSchema timeModMsMissingTime(Integer timeModMsMissingTime) {
    
    this.timeModMsMissingTime = timeModMsMissingTime;
    return this;
  }

   /**
   * Get timeModMsMissingTime
   * @return timeModMsMissingTime
  **/
  @javax.annotation.Nullable
  public Integer getTimeModMsMissingTime() {
    // May return null when the key was absent; it is not defaulted to zero.
    return timeModMsMissingTime;
  }


  public void setTimeModMsMissingTime(Integer timeModMsMissingTime) {
    this.timeModMsMissingTime = timeModMsMissingTime;
  }


  public EventTypeSchema scoringType(String scoringType) {
    
    this.scoringType = scoringType;
    return this;
  }

   /**
   * Get scoringType
   * @return scoringType
  **/
  @javax.annotation.Nonnull
  public String getScoringType() {
    return scoringType;
  }


  public void setScoringType(String scoringType) {
    this.scoringType = scoringType;
  }


  public EventTypeSchema scoringEnableDnf(Boolean scoringEnableDnf) {
    
    this.scoringEnableDnf = scoringEnableDnf;
    return this;
  }

   /**
   * Get scoringEnableDnf
   * @return scoringEnableDnf
  **/
  @javax.annotation.Nonnull
  public Boolean getScoringEnableDnf() {
    return scoringEnableDnf;
  }


  public void setScoringEnableDnf(Boolean scoringEnableDnf) {
    this.scoringEnableDnf = scoringEnableDnf;
  }


  public EventTypeSchema scoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
    
    this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
    return this;
  }

   /**
   * Get scoringDnfPenaltySeconds
   * @return scoringDnfPenaltySeconds
  **/
  @javax.annotation.Nullable
  public Integer getScoringDnfPenaltySeconds() {
    // May return null when the key was absent from the input.
    return scoringDnfPenaltySeconds;
  }


  public void setScoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
    this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
  }


  public EventTypeSchema scoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
    
    this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
    return this;
  }

   /**
   * Get scoringDnfUseSlowestTimeInClass
   * @return scoringDnfUseSlowestTimeInClass
  **/
  @javax.annotation.Nullable
  public Boolean getScoringDnfUseSlowestTimeInClass() {
    // Returns the boxed value, which is null when the optional key was omitted.
    return scoringDnfUseSlowestTimeInClass;
  }


  public void setScoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
    this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
  }


  public EventTypeSchema scoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
    
    this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
    return this;
  }

   /**
   * Get scoreByMostCommonRunCount
   * @return scoreByMostCommonRunCount
  **/
  @javax.annotation.Nullable
  public Boolean getScoreByMostCommonRunCount() {
    // Returns null when the optional key was omitted from the input.
    return scoreByMostCommonRunCount;
  }


  public void setScoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
    this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
  }

  @Override
  public boolean equals(Object o) {
    // The identity check returns true early, so an instance always equals itself without comparing
    // its fields.
    if (this == o) {
      return true;
    }
    // Exact class comparison: an instance of a subclass is never equal to an EventTypeSchema, even
    // when all of its fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventTypeSchema eventTypeSchema = (EventTypeSchema) o;
    // Objects.equals treats two nulls as equal. The list fields are compared element by element in
    // order through List.equals, which relies on the equals of CompClassSchema, QuestionSchema and
    // ClassModifierSchema.
    return Objects.equals(this.classes, eventTypeSchema.classes) &&
        Objects.equals(this.allowsCoDriver, eventTypeSchema.allowsCoDriver) &&
        Objects.equals(this.defaultQuestions, eventTypeSchema.defaultQuestions) &&
        Objects.equals(this.modifiers, eventTypeSchema.modifiers) &&
        Objects.equals(this.nameShort, eventTypeSchema.nameShort) &&
        Objects.equals(this.name, eventTypeSchema.name) &&
        Objects.equals(this.runResultFormat, eventTypeSchema.runResultFormat) &&
        Objects.equals(this.scoringEnableCones, eventTypeSchema.scoringEnableCones) &&
        Objects.equals(this.scoringConesPenaltySeconds, eventTypeSchema.scoringConesPenaltySeconds) &&
        Objects.equals(this.scoringConesPromptNote, eventTypeSchema.scoringConesPromptNote) &&
        Objects.equals(this.scoringEnableGates, eventTypeSchema.scoringEnableGates) &&
        Objects.equals(this.scoringConesGateSeconds, eventTypeSchema.scoringConesGateSeconds) &&
        Objects.equals(this.scoringConesGateIsDnf, eventTypeSchema.scoringConesGateIsDnf) &&
        Objects.equals(this.scoringEnableManualPenalty, eventTypeSchema.scoringEnableManualPenalty) &&
        Objects.equals(this.noTimeMeansSlowestInClass, eventTypeSchema.noTimeMeansSlowestInClass) &&
        Objects.equals(this.timeModMsMissingTime, eventTypeSchema.timeModMsMissingTime) &&
        Objects.equals(this.scoringType, eventTypeSchema.scoringType) &&
        Objects.equals(this.scoringEnableDnf, eventTypeSchema.scoringEnableDnf) &&
        Objects.equals(this.scoringDnfPenaltySeconds, eventTypeSchema.scoringDnfPenaltySeconds) &&
        Objects.equals(this.scoringDnfUseSlowestTimeInClass, eventTypeSchema.scoringDnfUseSlowestTimeInClass) &&
        Objects.equals(this.scoreByMostCommonRunCount, eventTypeSchema.scoreByMostCommonRunCount);
  }

  @Override
  public int hashCode() {
    // Hashes the same 21 fields that equals compares, so equal instances hash alike. The getters
    // return live lists, so changing a list after the instance is put in a hash-based set or map
    // changes its hash.
    return Objects.hash(classes, allowsCoDriver, defaultQuestions, modifiers, nameShort, name, runResultFormat, scoringEnableCones, scoringConesPenaltySeconds, scoringConesPromptNote, scoringEnableGates, scoringConesGateSeconds, scoringConesGateIsDnf, scoringEnableManualPenalty, noTimeMeansSlowestInClass, timeModMsMissingTime, scoringType, scoringEnableDnf, scoringDnfPenaltySeconds, scoringDnfUseSlowestTimeInClass, scoreByMostCommonRunCount);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one field per line, each value passed through toIndentedString
    // so that nested multi-line values stay indented under their label.
    StringBuilder sb = new StringBuilder();
    sb.append("class EventTypeSchema {\n");
    sb.append("    classes: ").append(toIndentedString(classes)).append("\n");
    sb.append("    allowsCoDriver: ").append(toIndentedString(allowsCoDriver)).append("\n");
    sb.append("    defaultQuestions: ").append(toIndentedString(defaultQuestions)).append("\n");
    sb.append("    modifiers: ").append(toIndentedString(modifiers)).append("\n");
    sb.append("    nameShort: ").append(toIndentedString(nameShort)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    runResultFormat: ").append(toIndentedString(runResultFormat)).append("\n");
    sb.append("    scoringEnableCones: ").append(toIndentedString(scoringEnableCones)).append("\n");
    sb.append("    scoringConesPenaltySeconds: ").append(toIndentedString(scoringConesPenaltySeconds)).append("\n");
    sb.append("    scoringConesPromptNote: ").append(toIndentedString(scoringConesPromptNote)).append("\n");
    sb.append("    scoringEnableGates: ").append(toIndentedString(scoringEnableGates)).append("\n");
    sb.append("    scoringConesGateSeconds: ").append(toIndentedString(scoringConesGateSeconds)).append("\n");
    sb.append("    scoringConesGateIsDnf: ").append(toIndentedString(scoringConesGateIsDnf)).append("\n");
    sb.append("    scoringEnableManualPenalty: ").append(toIndentedString(scoringEnableManualPenalty)).append("\n");
    sb.append("    noTimeMeansSlowestInClass: ").append(toIndentedString(noTimeMeansSlowestInClass)).append("\n");
    sb.append("    timeModMsMissingTime: ").append(toIndentedString(timeModMsMissingTime)).append("\n");
    sb.append("    scoringType: ").append(toIndentedString(scoringType)).append("\n");
    sb.append("    scoringEnableDnf: ").append(toIndentedString(scoringEnableDnf)).append("\n");
    sb.append("    scoringDnfPenaltySeconds: ").append(toIndentedString(scoringDnfPenaltySeconds)).append("\n");
    sb.append("    scoringDnfUseSlowestTimeInClass: ").append(toIndentedString(scoringDnfUseSlowestTimeInClass)).append("\n");
    sb.append("    scoreByMostCommonRunCount: ").append(toIndentedString(scoreByMostCommonRunCount)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents each line after the first. For example, a nested value printing as "class X {\n
    // a: 1\n}" becomes "class X {\n        a: 1\n    }", so it lines up inside this object's
    // block.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Public, static and mutable: validateJsonElement reads both sets on every call, so code that
   * adds or removes entries changes what every later read accepts.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // The full list of accepted JSON keys: any other key in the input makes validation fail,
    // including a Java-style name such as nameShort.
    openapiFields.add("classes");
    openapiFields.add("allows_co_driver");
    openapiFields.add("default_questions");
    openapiFields.add("modifiers");
    openapiFields.add("name_short");
    openapiFields.add("name");
    openapiFields.add("run_result_format");
    openapiFields.add("scoring_enable_cones");
    openapiFields.add("scoring_cones_penalty_seconds");
    openapiFields.add("scoring_cones_prompt_note");
    openapiFields.add("scoring_enable_gates");
    openapiFields.add("scoring_cones_gate_seconds");
    openapiFields.add("scoring_cones_gate_is_dnf");
    openapiFields.add("scoring_enable_manual_penalty");
    openapiFields.add("no_time_means_slowest_in_class");
    openapiFields.add("time_mod_ms_missing_time");
    openapiFields.add("scoring_type");
    openapiFields.add("scoring_enable_dnf");
    openapiFields.add("scoring_dnf_penalty_seconds");
    openapiFields.add("scoring_dnf_use_slowest_time_in_class");
    openapiFields.add("score_by_most_common_run_count");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Fifteen of the 21 keys are required. The six left out are the two cone and gate second
    // counts, time_mod_ms_missing_time, the DNF penalty seconds and the two flags
    // scoring_dnf_use_slowest_time_in_class and score_by_most_common_run_count.
    openapiRequiredFields.add("classes");
    openapiRequiredFields.add("allows_co_driver");
    openapiRequiredFields.add("default_questions");
    openapiRequiredFields.add("modifiers");
    openapiRequiredFields.add("name_short");
    openapiRequiredFields.add("name");
    openapiRequiredFields.add("run_result_format");
    openapiRequiredFields.add("scoring_enable_cones");
    openapiRequiredFields.add("scoring_cones_prompt_note");
    openapiRequiredFields.add("scoring_enable_gates");
    openapiRequiredFields.add("scoring_cones_gate_is_dnf");
    openapiRequiredFields.add("scoring_enable_manual_penalty");
    openapiRequiredFields.add("no_time_means_slowest_in_class");
    openapiRequiredFields.add("scoring_type");
    openapiRequiredFields.add("scoring_enable_dnf");
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to EventTypeSchema
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The static block always fills the required set, so a null element throws
      // IllegalArgumentException here, and the message lists every required key.
      if (jsonElement == null) {
        if (!EventTypeSchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in EventTypeSchema is not found in the empty JSON string", EventTypeSchema.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is an array or a
      // primitive, so a top-level value that is not an object fails at this point.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Rejects the first unknown key found. For example, input holding "name" plus "extra": 1
        // throws with a message naming extra and the whole JSON text.
        if (!EventTypeSchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `EventTypeSchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : EventTypeSchema.openapiRequiredFields) {
        // JsonObject.get returns null only for a key that is absent. A key present with a JSON
        // null value gives JsonNull and passes this presence check. Required Boolean keys get only
        // this check here; their value types are left to the delegate adapter when it binds them.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format("The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        // The presence loop above runs first, so every jsonObj.get below for a required key
        // returns non-null; moving these shape checks ahead of it would turn a missing key into a
        // NullPointerException.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the required field `classes` (array)
      if (!jsonObj.get("classes").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `classes` to be an array in the JSON string but got `%s`", jsonObj.get("classes").toString()));
      }
      JsonArray jsonArrayclasses = jsonObj.getAsJsonArray("classes");
      // validate each item of `classes`
      for (int i = 0; i < jsonArrayclasses.size(); i++) {
        // Each item is checked by CompClassSchema's own validator, and the first item that fails
        // stops the whole validation with that item's exception.
        CompClassSchema.validateJsonElement(jsonArrayclasses.get(i));
      };
      // validate the required field `default_questions` (array)
      if (!jsonObj.get("default_questions").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `default_questions` to be an array in the JSON string but got `%s`", jsonObj.get("default_questions").toString()));
      }
      JsonArray jsonArraydefaultQuestions = jsonObj.getAsJsonArray("default_questions");
      // validate each item of `default_questions`
      for (int i = 0; i < jsonArraydefaultQuestions.size(); i++) {
        // An empty default_questions array runs no item checks and passes.
        QuestionSchema.validateJsonElement(jsonArraydefaultQuestions.get(i));
      };
      // validate the required field `modifiers` (array)
      if (!jsonObj.get("modifiers").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `modifiers` to be an array in the JSON string but got `%s`", jsonObj.get("modifiers").toString()));
      }
      JsonArray jsonArraymodifiers = jsonObj.getAsJsonArray("modifiers");
      // validate each item of `modifiers`
      for (int i = 0; i < jsonArraymodifiers.size(); i++) {
        ClassModifierSchema.validateJsonElement(jsonArraymodifiers.get(i));
      };
      // Only the shape is checked: a string, number or boolean passes, while an object, an array
      // or JSON null throws. For example, "name_short": 5 passes this check and {"x": 1} does not.
      if (!jsonObj.get("name_short").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `name_short` to be a primitive type in the JSON string but got `%s`", jsonObj.get("name_short").toString()));
      }
      // Same primitive-only rule as name_short; the value's content is not checked.
      if (!jsonObj.get("name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("name").toString()));
      }
      // Checks only that the value is a primitive; which format strings are accepted is not
      // decided here.
      if (!jsonObj.get("run_result_format").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `run_result_format` to be a primitive type in the JSON string but got `%s`", jsonObj.get("run_result_format").toString()));
      }
      // Primitive check only, so any string passes this step.
      if (!jsonObj.get("scoring_type").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `scoring_type` to be a primitive type in the JSON string but got `%s`", jsonObj.get("scoring_type").toString()));
      }
  }

  /**
   * Parses through the shared Gson from JSON.getGson(). Gson returns null for a null input string,
   * and malformed JSON makes it throw its own parse exception.
   */
  public static EventTypeSchema fromJson(String jsonString) throws IOException {
    return JSON.getGson().fromJson(jsonString, EventTypeSchema.class);
  }

  public String toJson() {
    // Serialises with the same shared Gson instance that fromJson uses.
    return JSON.getGson().toJson(this);
  }    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
      /**
       * Registers an adapter that wraps Gson's normal handling of EventTypeSchema, adding
       * validation on read while leaving write to the normal path.
       */
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
         // Returning null tells Gson that this factory does not handle the type, so other
         // factories are tried for every class that is not EventTypeSchema or a subclass of it.
         if (!EventTypeSchema.class.isAssignableFrom(type.getRawType())) {
             return null;
         }

         // Reads and writes raw JSON trees, so the whole input value is held in memory before
         // validation or binding starts.
         final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
         // getDelegateAdapter skips this factory, so calling thisAdapter inside read and write
         // reaches the next adapter in line instead of recursing back into this one.
         final TypeAdapter<EventTypeSchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(EventTypeSchema.class));

         // nullSafe wraps the adapter so that a JSON null reads as a null object without reaching
         // validateJsonElement, and a null value writes as JSON null.
         return (TypeAdapter<T>) new TypeAdapter<EventTypeSchema>() {
             @Override
             public void write(JsonWriter out, EventTypeSchema value) throws IOException {
                 // Serialises through the delegate to a tree and writes it out; no validation runs
                 // on write, so an instance with null required values can still be written.
                 JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                 elementAdapter.write(out, obj);
             }

             @Override
             public EventTypeSchema read(JsonReader in) throws IOException {
                 // The whole value is parsed into a tree first, so validation can see every key
                 // before any field is bound.
                 JsonElement jsonElement = elementAdapter.read(in);
                 // Validation runs before binding: invalid input throws IllegalArgumentException,
                 // and no instance is returned.
                 validateJsonElement(jsonElement);
                 // Binds the already-validated tree through the delegate adapter; keys the input
                 // omits keep the defaults that the constructor set up.
                 return thisAdapter.fromJsonTree(jsonElement);
             }

         }.nullSafe();
      }
  }
}
