/*
 * Keeps four matching views of the event's segments: display strings, segment objects, id-to-text
 * and text-to-id. updateSegments rebuilds all four together from eventState.segments in sorted
 * order. The constructor fills them once, and callers run updateSegments again after segments
 * change. The observable lists are cleared and refilled rather than replaced, so controls bound to
 * them see the update.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SegmentOptionsProvider {
  public final ObservableList<String> segmentOptions = FXCollections.observableArrayList();
  public final ObservableList<UIEventSegment> segmentOptionsList = FXCollections.observableArrayList();
  public final Map<Long, String> segmentText = new HashMap<>();
  public final Map<String, ID> textToSegmentId = new HashMap<>();
  private final EventState eventState;

  public SegmentOptionsProvider(EventState eventState) {
    this.eventState = eventState;
    this.updateSegments();
  }

  public void updateSegments() {
    segmentOptions.clear();
    segmentOptionsList.clear();
    segmentText.clear();
    textToSegmentId.clear();

    List<UIEventSegment> segments = UIEventSegment.sortByOrder(eventState.segments);
    segmentOptionsList.addAll(segments);

    for (UIEventSegment segment : segments) {
      // Display text is the name, with " - " and the description added only when the description
      // is non-empty.
      String txt = segment.getName();

      if (segment.getDescription() != null && !segment.getDescription().isEmpty()) {
        txt += " - " + segment.getDescription();
      }

      // Keyed by the numeric id inside ID, not by the ID object.
      segmentText.put(segment.getId().id, txt);
      segmentOptions.add(txt);
      // If two segments produce the same text, the later one overwrites the earlier here, so a
      // lookup by that text returns the later segment's id.
      textToSegmentId.put(txt, segment.getId());
    }
  }

  /**
   * Returns null for text that no current segment produced.
   */
  public ID getSegmentIdFromText(String segmentText) {
    return textToSegmentId.get(segmentText);
  }

  /**
   * Ids with no known text are skipped, so the result can be shorter than the input; order follows
   * the input.
   */
  public List<String> getTextsFromSegmentIds(List<ID> segmentIds) {
    List<String> result = new ArrayList<>();
    for (ID segmentId : segmentIds) {
      String s = segmentText.get(segmentId.id);
      if (s != null) {
        result.add(s);
      }
    }
    return result;
  }

  /**
   * Examples: a null or empty list gives "None", one id gives its segment text (null if unknown),
   * and three ids give "3 selected".
   */
  public String getDisplayText(List<ID> eventOnlyIds) {
    if (eventOnlyIds == null || eventOnlyIds.isEmpty()) {
      return "None";
    } else {
      int count = eventOnlyIds.size();
      if (count == 1) {
        return segmentText.get(eventOnlyIds.get(0).id);
      } else {
        return count + " selected";
      }
    }
  }
}
