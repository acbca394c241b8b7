/*
 * Mirrors the event's competition classes as display strings in an observable list for choice
 * controls, and maps a chosen string back to its class ID.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CompClassOptionsProvider {
  private final EventState eventState;
  public final ObservableList<String> compClassesList = FXCollections.observableArrayList();

  public CompClassOptionsProvider(EventState eventState) {
    this.eventState = eventState;
    refresh();
  }
  
  /**
   * The list does not follow changes to eventState.compClasses on its own, so this must be called
   * again after they change.
   */
  public void refresh() {
    this.compClassesList.clear();
    for (UICompClass uicc : this.eventState.compClasses) {
      this.compClassesList.add(uicc.toString());
    }
  }
  
  /**
   * Searches in order and returns the ID of the first class whose text matches exactly, or null
   * when none does.
   */
  public ID getIdFromText(String text) {
    for (UICompClass uicc : this.eventState.compClasses) {
      if (uicc.toString().equals(text)) {
        return uicc.getId();
      }
    }
    return null;
  }
  
}
