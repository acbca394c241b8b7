/*
 * Opens a window that splits an event's entries into run groups and shows them as a two-level tree
 * of groups and the classes inside each. The constructor builds the stage, the segment filter and
 * the max-entries controls, then calls render; every control change calls render again. Render
 * reads the shared selectedSegments list and the typed limit, filters eventState.entries and sorts
 * them by class priority. It then packs whole classes into numbered groups and replaces the tree
 * root and the total label. Classes are never split across groups, so a group goes over the limit
 * only when one class alone does.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.SegmentOptionsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

public class RunGroupsWindow {

    /**
     * Source of the entries, the classes and the window title; render reads it on every call.
     */
    private final EventState eventState;
    private final TreeTableView<TreeNodeData> treeTable = new TreeTableView<>();
    private final VBox topArea = new VBox(10);
    private final HBox topStats = new HBox(3);
    /**
     * Copy of the checked segments, kept in step by the combo box listener. An empty list means no
     * filter, and render reads it both to filter entries and to mark the total as filtered.
     */
    private final ObservableList<UIEventSegment> selectedSegments = FXCollections.observableArrayList();
    /**
     * A field rather than a local so the checked-items listener can read the current limit when
     * the segment selection changes.
     */
    private TextField maxEntriesInput;



    /**
     * Builds and shows the window at once, with no separate show call. The final render(null)
     * fills the tree with no group limit before the user types one.
     */
    public RunGroupsWindow(EventState eventState) {
        this.eventState = eventState;

        // Create a new stage
        Stage stage = StageProvider.createStage();
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 860, 480);
        stage.setTitle("Sideways Data - Run Groups - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();

        Label maxEntriesLabel = new Label("Max Entries Per Group:");
        maxEntriesInput = new TextField();
        maxEntriesInput.setPromptText("Enter a number");
        maxEntriesInput.setMaxWidth(100);
        // Enter in the field and the Apply button both re-render with the raw text;
        // parseMaxEntries turns anything non-numeric into no limit.
        maxEntriesInput.setOnAction(e -> render(maxEntriesInput.getText()));

        Button applyButton = new Button("Apply");
        applyButton.setOnAction(e -> render(maxEntriesInput.getText()));

        // Use the SegmentOptionsProvider to get segment options
        SegmentOptionsProvider segmentOptionsProvider = new SegmentOptionsProvider(eventState);
        CheckComboBox<UIEventSegment> lapsComboBox = new CheckComboBox<>(segmentOptionsProvider.segmentOptionsList);
        lapsComboBox.setTitle("Filter by segments");
        // Display text is the segment name, followed by " - description" when the description is
        // non-empty. For example, a name "Lap 1" with description "Morning" shows as "Lap 1 -
        // Morning".
        lapsComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(UIEventSegment object) {
                if (object == null) return "";  // Ensure there's no extra text or 'null' in the display
                String name = object.getName();
                if (object.getDescription() != null && object.getDescription().isEmpty() == false) {
                    name += " - " + object.getDescription();
                }
                return name;
            }

            @Override
            public UIEventSegment fromString(String string) {
                return null;
            }
        });

        // Fires on every check or uncheck. The selection is copied into selectedSegments before
        // render runs, because render reads that list. The title becomes the default text, the
        // single segment's name, or a count such as "3 Selected Segments".
        lapsComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<UIEventSegment>) c -> {
            ObservableList<UIEventSegment> selectedLaps = lapsComboBox.getCheckModel().getCheckedItems();
            selectedSegments.setAll(selectedLaps);
            if (selectedLaps.isEmpty()) {
                lapsComboBox.setTitle("Filter by segments");
            } else if (selectedLaps.size() == 1) {
                lapsComboBox.setTitle(selectedLaps.get(0).getName());
            } else {
                lapsComboBox.setTitle(selectedLaps.size() + " Selected Segments");
            }

            String maxEntries = maxEntriesInput.getText();
            render(maxEntries);
        });

        Label filterLabel = new Label("Filter by Segments:");
        HBox filterTopRow = new HBox(10, filterLabel, lapsComboBox);
        filterTopRow.setAlignment(Pos.CENTER_LEFT);

        HBox filterBottomRow = new HBox(10, maxEntriesLabel, maxEntriesInput, applyButton);
        filterBottomRow.setAlignment(Pos.CENTER_LEFT);

        // Create a VBox to hold the top area content
        VBox topAreaVBox = new VBox(10, filterTopRow, filterBottomRow);
        topAreaVBox.setPadding(new Insets(10));

        topStats.setAlignment(Pos.CENTER);
        topStats.setPadding(new Insets(0, 0, 10, 0));

        topArea.getChildren().addAll(topAreaVBox, topStats);

        root.setTop(topArea);


        // The columns must exist before the first render sets a root.
        setupTreeTable();
        root.setCenter(treeTable);

        render(null);
    }

    private void setupTreeTable() {
        TreeTableColumn<TreeNodeData, String> nameColumn = new TreeTableColumn<>("Group / Class");
        // Both columns read straight from each row's TreeNodeData properties;
        // countProperty().asObject() adapts the int property to the column's Integer type.
        nameColumn.setCellValueFactory(param -> param.getValue().getValue().nameProperty());
        nameColumn.setPrefWidth(300);

        TreeTableColumn<TreeNodeData, Integer> countColumn = new TreeTableColumn<>("Count");
        countColumn.setCellValueFactory(param -> param.getValue().getValue().countProperty().asObject());
        countColumn.setPrefWidth(100);

        treeTable.getColumns().addAll(nameColumn, countColumn);
    }

    /**
     * Rebuilds the groups, the tree and the total from scratch on each call, discarding the
     * previous root and label.
     */
    private void render(String maxEntriesText) {
        int maxEntriesPerGroup = parseMaxEntries(maxEntriesText);

        // Run groups keyed by name, ordered by group number
        Map<String, List<UIEventEntry>> groups = new TreeMap<>(Comparator.comparingInt(s -> {
            try {
                return Integer.parseInt(s.replace("Group ", "").trim());
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }));
        List<UIEventEntry> allEntries = new ArrayList<>();

        // Filter entries based on selected segments
        for (UIEventEntry entry : eventState.entries) {
            // With no segments checked, every entry passes. Otherwise an entry passes when any of
            // its segment IDs equals the ID of any checked segment, and an entry with a null or
            // empty ID list is dropped.
            boolean include = selectedSegments.isEmpty(); // if no segments are selected, include all
            if (!selectedSegments.isEmpty()) {
                include = false;
                if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
                    for (UIEventSegment lap : selectedSegments) {
                        for (ID segmentId : entry.getSegmentIds()) {
                            if (segmentId.equals(lap.getId())) {
                                include = true;
                                break;
                            }
                        }
                        if (include) break;
                    }
                }
            }
            if (include) {
                allEntries.add(entry);
            }
        }
        // Counted before grouping, so it includes entries with no class, which the loop below
        // skips and places in no group.
        int totalEntries = allEntries.size();

        // Sort entries by class priority
        allEntries.sort(Comparator.comparing(e -> e.getCompClass(eventState), Comparator.nullsLast(this::compareClasses)));

        // Distribute entries into groups
        int currentGroupNumber = 1;
        List<UIEventEntry> currentGroupEntries = new ArrayList<>();
        int currentGroupCount = 0;

        // Iterates a copy because each class's entries are removed from allEntries inside the
        // loop, and removing from the list being iterated would break the iteration. Later entries
        // of an already placed class see a classCount of 0 because their entries are gone.
        for (UIEventEntry entry : new ArrayList<>(allEntries)) {
            UICompClass compClass = entry.getCompClass(eventState);
            if (compClass == null) continue;

            int classCount = (int) allEntries.stream()
                    .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                    .count();

            // Worked example with limit 10 and classes of 4, 5, 3 and 12 entries in sorted order.
            // The 4 and the 5 share Group 1 (9 entries). Adding the 3 would make 12, so Group 1
            // closes and the 3 start a new group. The 12 then close that group as Group 2 and take
            // Group 3 alone.
            if (currentGroupCount + classCount > maxEntriesPerGroup || classCount > maxEntriesPerGroup) {
                if (!currentGroupEntries.isEmpty()) {
                    // The post-increment names this group and advances the counter for the next
                    // one.
                    groups.put("Group " + currentGroupNumber++, new ArrayList<>(currentGroupEntries));
                    currentGroupEntries.clear();
                    currentGroupCount = 0;
                }

                // A class larger than the limit is not split; it becomes a group by itself, and
                // the next class starts a fresh group.
                if (classCount > maxEntriesPerGroup) {
                    List<UIEventEntry> classEntries = allEntries.stream()
                            .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                            .collect(Collectors.toList());
                    groups.put("Group " + currentGroupNumber++, classEntries);
                    allEntries.removeAll(classEntries);
                    continue;
                }
            }

            // Normal case: the whole class joins the current group, whose count can reach the
            // limit but not pass it.
            List<UIEventEntry> classEntries = allEntries.stream()
                    .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                    .collect(Collectors.toList());

            currentGroupEntries.addAll(classEntries);
            currentGroupCount += classCount;
            allEntries.removeAll(classEntries);
        }

        // Flushes the last, partly filled group; without this the final classes would appear in no
        // group.
        if (!currentGroupEntries.isEmpty()) {
            groups.put("Group " + currentGroupNumber++, currentGroupEntries);
        }

        // Build TreeTableView root
        TreeItem<TreeNodeData> root = new TreeItem<>(new TreeNodeData("Run Groups", groups.size()));
        root.setExpanded(true);

        groups.forEach((groupName, groupEntries) -> {
            TreeItem<TreeNodeData> groupNode = new TreeItem<>(new TreeNodeData(groupName, groupEntries.size()));
            groupNode.setExpanded(true);

            // Counts entries per short class name; the LinkedHashMap keeps first-seen order, which
            // follows the priority sort above.
            Map<String, Long> classGroups = groupEntries.stream()
                    .filter(entry -> entry.getCompClass(eventState) != null)
                    .collect(Collectors.groupingBy(
                            entry -> entry.getCompClass(eventState).getNameShort(),
                            LinkedHashMap::new, // in the entries' priority order
                            Collectors.counting()
                    ));

            classGroups.forEach((className, count) -> {
                TreeItem<TreeNodeData> classNode = new TreeItem<>(new TreeNodeData(className, count.intValue()));
                groupNode.getChildren().add(classNode);
            });

            root.getChildren().add(groupNode);
        });

        treeTable.setRoot(root);

        // Update totals
        topStats.getChildren().clear();
        String filterSuffix = selectedSegments.isEmpty() ? "" : " (Filtered)";
        Label totalLabel = new Label("Total Entries: " + totalEntries + filterSuffix);
        totalLabel.setStyle("-fx-font-weight: bold");
        topStats.getChildren().add(totalLabel);
    }

    /**
     * Orders classes by getClassPriority, lower first, then alphabetically by short name. A null
     * argument returns 0, and the caller already wraps this comparator in nullsLast.
     */
    private int compareClasses(UICompClass o1, UICompClass o2) {
        if (o1 == null || o2 == null) return 0;

        int p1 = getClassPriority(o1.getNameShort());
        int p2 = getClassPriority(o2.getNameShort());

        if (p1 != p2) {
            return Integer.compare(p1, p2);
        } else {
            return o1.getNameShort().compareTo(o2.getNameShort());
        }
    }

    /**
     * Priority is a suffix base plus a prefix bonus: "SF" gives 0, "MR" gives 2 and "PSxS" gives
     * 11. Any name not starting with S, P or M gives Integer.MAX_VALUE and sorts after all others.
     * Equal scores fall back to name order in compareClasses.
     */
    private int getClassPriority(String name) {
        int base;

        // Determine the base priority based on the end of the class name
        if (name.endsWith("SxS")) {
            base = 10;  // "SxS" is the lowest priority
        } else if (name.endsWith("F") || name.endsWith("R") || name.endsWith("2")) {
            base = 0;  // "F", "R", and "2" are the highest priority
        } else {
            base = 1;  // All other names have no special suffix
        }

        // Add bonus points based on the starting letter
        if (name.startsWith("S")) {
            return base;  // S has no bonus
        } else if (name.startsWith("P")) {
            return base + 1;  // P gets +1 bonus
        } else if (name.startsWith("M")) {
            return base + 2;  // M gets +2 bonus
        } else {
            return Integer.MAX_VALUE;  // Any other starting letter gets lowest priority
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so all of
     * these mean no limit (Integer.MAX_VALUE). An input of "0" puts each class in its own group.
     */
    private int parseMaxEntries(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Row model for the tree table; its JavaFX properties let the cell value factories read the
     * name and count columns directly.
     */
    private static class TreeNodeData {
        private final SimpleStringProperty name;
        private final SimpleIntegerProperty count;

        public TreeNodeData(String name, int count) {
            this.name = new SimpleStringProperty(name);
            this.count = new SimpleIntegerProperty(count);
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public SimpleIntegerProperty countProperty() {
            return count;
        }
    }
}
