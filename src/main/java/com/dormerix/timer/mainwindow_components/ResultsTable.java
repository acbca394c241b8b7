/*
 * Shows event results as a filter bar above one or more result tables, starting from an empty
 * results display until the first update. Each update rebuilds both parts from the given event
 * state using the one TimingTableConfig held here. The filter gets a callback that reruns update
 * with the same event state, so a filter change rebuilds the whole panel. getTableViews returns
 * the tables from the most recent build.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ResultsTable extends BaseTable {
    private final MainWindow mainWindow;

    /**
     * The same config object goes to every ResultsFilter and every build call, so settings stored
     * on it carry over from one rebuild to the next.
     */
    final TimingTableConfig timingTableConfig = new TimingTableConfig();
    private ResultsDisplayBuilder.ResultsTables resultsTables = null;

    public ResultsTable(MainWindow mainWindow) {
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));
        this.mainWindow = mainWindow;

        timingTableConfig.shouldScoreByDay = true;

        timingTableConfig.showPlace = true;
        timingTableConfig.showPlaceDiff = true;
        timingTableConfig.ignoreNoTime = true;

        timingTableConfig.fastestTimeBackgroundColor = "#211C84";
        timingTableConfig.fastestTimeTextColor = "#fff";
        timingTableConfig.fastestTimeInGroupBackgroundColor = "#211C84";
        timingTableConfig.fastestTimeInGroupTextColor = "#fff";

        // Starts with an empty sort list, so no sorting is applied until something adds to it.
        timingTableConfig.sorts = new ArrayList<>(0);

        // Filled with an empty display so getTableViews has a value before the first update.
        resultsTables = ResultsDisplayBuilder.createEmpty();
        getChildren().add(resultsTables.ui);
    }

    /**
     * Shortcuts are not used by this panel, so the call does nothing.
     */
    @Override
    public void setShortcutsEnabled(boolean isEnabled) {
    }

    @Override
    public HBox getToolbar() {
        // This panel has no toolbar; callers receive null.
        return null;
    }

    public void update(EventState eventState) {
        // Removes the previous filter and tables; without this each update would stack another
        // copy under the old one.
        getChildren().clear();
        // The callback captures this eventState, so a rebuild started by the filter uses the state
        // from the last update, not a newer one.
        ResultsFilter resultsFilter = new ResultsFilter(
            timingTableConfig,
            eventState,
            () -> update(eventState)
        );
        resultsFilter.setPadding(new Insets(5));
        resultsTables = ResultsDisplayBuilder.build(
            mainWindow,
            eventState,
            timingTableConfig
        );
        getChildren().addAll(
            resultsFilter,
            resultsTables.ui
        );
        // Only the tables grow vertically, so they take the leftover height while the filter keeps
        // its own size.
        setVgrow(resultsTables.ui, Priority.ALWAYS);
    }

    public List<TableView<Row>> getTableViews() {
        return resultsTables.tableViews;
    }
}
