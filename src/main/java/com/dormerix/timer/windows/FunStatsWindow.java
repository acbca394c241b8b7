/*
 * Opens a maximized window listing fun statistics for an event as a two-level tree table, with
 * category headings and their stats beneath. It builds timing data from the event state, builds a
 * timing table from that data with a config that has no sorts, no scoring by day and fun-stats
 * prerequisites set, and passes the first resulting table and the data to FunStats. Each category
 * becomes an expanded tree node and each stat a child row under a hidden root.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.lib.FunStats;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class FunStatsWindow {
    
    final TimingTableConfig config = new TimingTableConfig();

    /**
     * One tree row: a category heading has an empty value, and a stat row has its label and
     * formatted value.
     */
    static class Node {
        String label;
        String value;
        Node(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    public FunStatsWindow(EventState eventState) {
        Stage stage = StageProvider.createStage();
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 860, 480);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        stage.setTitle("Sideways Data - Fun Stats - " + eventState.event.toString());
        stage.setScene(scene);
        // The stage is shown before the data is built; the table is set into root, which is
        // already in the scene, at the end of the constructor.
        stage.show();
        stage.setMaximized(true);

        config.sorts = new ArrayList<>(0);
        config.shouldScoreByDay = false;
        config.setupPreReqsForFunStats = true;

    
        var data = TimingTableBuilder.buildData(eventState);    
        var table = TimingTableBuilder.build(config, data);
        // Only the first table produced by the builder is used for the stats.
        var stats = new FunStats(table.tables.get(0), data);

        TreeItem<Node> treeRoot = new TreeItem<>(new Node("", ""));
        treeRoot.setExpanded(true);
        stats.stats.forEach(category -> {
            var categoryNode = new TreeItem<Node>(new Node(category.heading, ""));
            category.stats.forEach(stat -> {
                categoryNode.getChildren().add(new TreeItem<>(new Node(stat.label, stat.stringValue)));
            });
            categoryNode.setExpanded(true);
            treeRoot.getChildren().add(categoryNode);
        });

        TreeTableView<Node> treeTable = new TreeTableView<>(treeRoot);
        // Hiding the empty root makes the categories appear as top-level rows.
        treeTable.setShowRoot(false);

        TreeTableColumn<Node, String> labelCol = new TreeTableColumn<>("Stat");
        labelCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().label));
        labelCol.setPrefWidth(300);

        TreeTableColumn<Node, String> valueCol = new TreeTableColumn<>("Value");
        valueCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().value));
        valueCol.setPrefWidth(300);

        treeTable.getColumns().addAll(labelCol, valueCol);
        root.setCenter(treeTable);
    }
}
