/*
 * Builds a row of checkboxes that edit a shared TimingTableConfig in place and call the refresh
 * callback after every change. The five fixed boxes start from the config's current flags and
 * write their flag back when toggled. If the event type has modifiers, one extra box is added per
 * distinct modifier type. These boxes act like a radio group that may also be left all off:
 * checking one unchecks the others and sets useModifierType, and unchecking the last checked one
 * sets it to null.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

public class ResultsFilter extends HBox {
  public ResultsFilter(final TimingTableConfig tblCfg, final EventState eventState, final EmptyCallback refreshCallback) {
    super(10);


    CheckBox cbScoreByDay = new CheckBox("Score By Day");
    CheckBox cbIgnoreNoTime = new CheckBox("Ignore No Time");
    CheckBox cbShowRawScores = new CheckBox("Show Raw Values");
    CheckBox cbShowVehicles = new CheckBox("Show Vehicles");
    CheckBox cbShowOverall = new CheckBox("Show Overall");

    if (tblCfg.shouldScoreByDay) cbScoreByDay.setSelected(true);
    if (tblCfg.ignoreNoTime) cbIgnoreNoTime.setSelected(true);
    if (tblCfg.showRawScoreValues) cbShowRawScores.setSelected(true);
    if (tblCfg.showVehicle) cbShowVehicles.setSelected(true);
    if (tblCfg.showOverallPlace) cbShowOverall.setSelected(true);

    cbScoreByDay.selectedProperty().addListener((obs, oldVal, newVal) -> {
      // Comparing against Boolean.TRUE makes a null value count as unchecked, the same as false.
      tblCfg.shouldScoreByDay = newVal == Boolean.TRUE;
      refreshCallback.call();
    });

    cbIgnoreNoTime.selectedProperty().addListener((obs, oldVal, newVal) -> {
      tblCfg.ignoreNoTime = newVal == Boolean.TRUE;
      refreshCallback.call();
    });

    cbShowRawScores.selectedProperty().addListener((obs, oldVal, newVal) -> {
      tblCfg.showRawScoreValues = newVal == Boolean.TRUE;
      refreshCallback.call();
    });

    cbShowVehicles.selectedProperty().addListener((obs, oldVal, newVal) -> {
      tblCfg.showVehicle = newVal == Boolean.TRUE;
      refreshCallback.call();
    });

    cbShowOverall.selectedProperty().addListener((obs, oldVal, newVal) -> {
      tblCfg.showOverallPlace = newVal == Boolean.TRUE;
      // set the diff too
      tblCfg.showOverallDiff = newVal == Boolean.TRUE;
      refreshCallback.call();
    });

    getChildren().addAll(cbScoreByDay, cbIgnoreNoTime, cbShowRawScores, cbShowVehicles, cbShowOverall);

    // Modifier boxes are built only when the modifier list is non-null and non-empty; otherwise
    // the row holds just the five fixed boxes.
    if (eventState.event.getType().getModifiers() != null && !eventState.event.getType().getModifiers().isEmpty()) {
      // Every listener below captures this list. It is filled as boxes are created, so by the time
      // a user clicks, it holds all modifier boxes.
      List<CheckBox> allModBtns = new ArrayList<>(1);

      // Removes duplicate types so that each one gets a single box. For example, entries with
      // types a, a, b give two boxes, labelled "Use A" and "Use B".
      Set<String> types = new HashSet<>(1);
      eventState.event.getType().getModifiers().forEach(entry -> {
        if (types.add(entry.getType())) {
          CheckBox cb = new CheckBox("Use " + entry.getType().toUpperCase());

          if (Objects.equals(tblCfg.useModifierType, entry.getType())) {
            // The box is preselected before its listener is attached, so matching the saved type
            // during construction neither refreshes nor unchecks other boxes.
            cb.setSelected(true);
          }

          cb.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // An uncheck caused by another box being checked finds that box already selected, so
            // anyOn is true and the config is not briefly set to null. Only a user clearing the
            // last checked box resets the type.
            if (!newVal) {
              boolean anyOn = false;

              for (CheckBox box : allModBtns) {
                if (box.isSelected()) {
                  anyOn = true;
                  break;
                }
              }

              if (!anyOn) {
                tblCfg.useModifierType = null;
                refreshCallback.call();
              }
            } else {
              // Unchecking the other boxes fires their listeners, which see this box on and do
              // nothing. The result is one refresh per switch.
              allModBtns.forEach(cb2 -> {
                if (cb != cb2) {
                  if (cb2.isSelected()) cb2.setSelected(false);
                }
              });

              tblCfg.useModifierType = entry.getType();
              refreshCallback.call();
            }
          });

          allModBtns.add(cb);
        }
      });

      // The modifier boxes follow the fixed boxes, in order of first appearance of each type.
      getChildren().addAll(allModBtns);
    }
  }
}
