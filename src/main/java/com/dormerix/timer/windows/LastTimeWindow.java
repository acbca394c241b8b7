package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.ui.FontSizeFinder;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

// Here we create a window that will show the contestants last time, and -- if applicable --
// whether it is the fastest time of the class and/or of the day (FTOC / FTOD).
public class LastTimeWindow {
	private final Scene scene;
	private final EventState eventState;
	private final Label timeLabel;
	private final Label entryNumberLabel;
	private final Label otherInfoLabel;
	private boolean isFullScreen;
	private final HBox contextMenu;
	private long lastMouseMoveTime;
	private final Button toggleFSButton;
	
	public LastTimeWindow(EventState eventState) {
		this.eventState = eventState;
		Stage stage = StageProvider.createStage();

		contextMenu = new HBox(10);
		contextMenu.setPadding(new Insets(10.0));
		contextMenu.setAlignment(Pos.CENTER);
		VBox mainDataBox = new VBox(10);
		BorderPane borderPane = new BorderPane();
		scene = new Scene(borderPane, 550, 300);
		
		Callback updateCallback = new Callback<AppEvent>() {
			public void call(AppEvent cbObj) {
				determineAndRenderLastTime();
			}
		};
		
		toggleFSButton = new Button("Full Screen");		
		isFullScreen = false;
		Button closeButton = new Button("Close");
		contextMenu.getChildren().addAll(toggleFSButton, closeButton);
		
		lastMouseMoveTime = System.currentTimeMillis();
		// Hide the context menu once the mouse has been idle for a while.
		Timer t = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The check runs every 5000 ms against a 5000 ms idle limit, so the menu hides 5
				// to 10 seconds after the last mouse move. Visibility changes go through
				// Platform.runLater because this runs on the timer thread, not the FX thread.
				if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
					if (!contextMenu.isVisible()) {
						Platform.runLater(() -> {
							contextMenu.setVisible(true);
						});
					}
				} else {
					if (contextMenu.isVisible()) {
						Platform.runLater(() -> {
							contextMenu.setVisible(false);
						});
					}					
				}
			}
		};
		// Zero initial delay means the first check runs at once, while the menu is still shown
		// from construction.
		t.scheduleAtFixedRate(task, 0, 5000);
		
		// Moving the mouse shows the menu right away instead of waiting for the next timer tick.
		scene.setOnMouseMoved(event -> {
			lastMouseMoveTime = System.currentTimeMillis();
			contextMenu.setVisible(true);
		});
		
		toggleFSButton.setOnAction((event) -> {
			isFullScreen = !isFullScreen;
			setFSButtonText();
			stage.setFullScreen(isFullScreen);
		});

		// Keeps the flag and button text in step when full screen ends some other way than this
		// button, such as the platform's exit key.
		stage.fullScreenProperty().addListener(o -> {
			isFullScreen = stage.isFullScreen();
			setFSButtonText();
		});
		
		closeButton.setOnAction((event) -> StageCloseManager.close(stage));
		// The Close button and the window's own close control alike
		StageCloseManager.addCloseListener(stage, s -> {
			// Stops bus updates and the timer thread so a closed window is no longer re-rendered
			// or toggled.
			GlobalState.getInstance().eventBus.unsubscribe(updateCallback);
			t.cancel();
		});
		
		// Elements for the main data box.		
		timeLabel = new Label("");
		entryNumberLabel = new Label("");
		otherInfoLabel = new Label("");

		setEmptyValues();
		
		HBox.setHgrow(new Region(), Priority.ALWAYS);

		mainDataBox.getChildren().addAll(entryNumberLabel, timeLabel, otherInfoLabel);
		mainDataBox.setAlignment(Pos.CENTER);
		timeLabel.setStyle("-fx-text-fill: red;");
		entryNumberLabel.setStyle("-fx-text-fill: red;");
		otherInfoLabel.setStyle("-fx-text-fill: red;");
		borderPane.setStyle("-fx-background-color: #000;");
		borderPane.setTop(contextMenu);
		borderPane.setCenter(mainDataBox);

		stage.setTitle("Apex Lap Systems - Last Time Display - " + eventState.event.toString());
		stage.setScene(scene);
		stage.show();
		stage.setMaximized(true);

		// Only width changes trigger a refit.
		scene.widthProperty().addListener(o -> adjustFontSizes());
		
		GlobalState.getInstance().eventBus.subscribe(updateCallback);
		determineAndRenderLastTime();
		// Deferred so the window size after show and maximize is used.
		Platform.runLater(this::adjustFontSizes);
	}

	private void adjustFontSizes() {
		// Sizes come from the window, not the scene. For example, a 1000x600 window gives the time
		// 700x300, the entry number 700x60 and the other info 210x120.
		double width = scene.getWindow().getWidth();
		double height = scene.getWindow().getHeight();

		// Time gets 70% of the window width and half of its height.
		int timeWidth = (int)(width * 0.7);
		int timeHeight = (int)(height * 0.5);
		
		// Entry number gets the time width and a fifth of the time height.
		int otherInfoWidthBase = (int)(timeWidth * 0.6);
		int entryNumberHeight = (int)(timeHeight * 0.2);
		
		// Other info gets half of 60% of the time width and 20% of the window height.
		int otherInfoWidth = otherInfoWidthBase / 2;
		int otherInfoHeight = (int)(height * 0.2);
		
		timeLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(timeLabel.getText(), timeWidth, timeHeight)));
		entryNumberLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(entryNumberLabel.getText(), timeWidth, entryNumberHeight)));
		otherInfoLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(otherInfoLabel.getText(), otherInfoWidth, otherInfoHeight)));
	}
	
	private void setFSButtonText() {
		if (isFullScreen) {
			toggleFSButton.setText("Exit Full Screen");
		} else {
			toggleFSButton.setText("Full Screen");
		}
	}
	
	private void setEmptyValues() {
		timeLabel.setText("00:00:00");
		entryNumberLabel.setText("--");
		otherInfoLabel.setText("");		
	}
	
	private void determineAndRenderLastTime() {
		// If no run qualifies or none is found in today's tables, these placeholders are what
		// stays shown.
		setEmptyValues();
		
		// We're going to scan over all runs to find the run that is A) not auto-timed, and (B) has the latest timestamp. We'll then show that
		// run result in the UI.
		UIRunResult mrr = null;
		// Runs with a zero timestamp are skipped. On equal timestamps the first one met is kept,
		// since the comparison is strict.
		for (UIRunResult rr : eventState.runResults) {
			long whenTS = rr.getWhenMS();
			if (whenTS == 0) continue;
			if (rr.isAutoTiming()) continue;
			if (mrr == null || mrr.getWhenMS() < whenTS) {
				mrr = rr;
			}
		}
		if (mrr == null) {
			return;
		}

		TimingTable tt = null;
		
		UIEventEntry entry = mrr.getEntry(eventState);
		boolean isFTOC = false;
		boolean isFTOD = false;
		
		LocalDateTime now = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());

		TimingTableConfig config = new TimingTableConfig();
		config.sorts = new ArrayList(0);
		config.shouldScoreByDay = false;
		config.ignoreNoTime = false;
		// Only today's runs, by the system time zone, are tabled, so a latest run from an earlier
		// day is not found and the placeholders remain.
		config.dateFilter = new TimingDateFilter();
		config.dateFilter.filterYear = now.getYear();
		config.dateFilter.filterMonth = now.getMonthValue();
		config.dateFilter.filterDay = now.getDayOfMonth();		
		config.populateRunResultSummariesByID = true;
		
		// We want to show what kind of position (if any) the runner was. Is it FTOC? FTOD? Both? If so, we'll show those.
		tt = TimingTableBuilder.build(config, TimingTableBuilder.buildData(eventState));
		// Each table that holds the run resets both flags to true, so if several tables hold it,
		// the last one decides.
		isFTOC = false;
		isFTOD = false;
			
		for (Table table : tt.tables) {
			RunResultSummary rrs = table.runResultSummaries.get(mrr.getId().toTimingID());
			
			if (rrs == null) continue;
			
			isFTOC = true;
			isFTOD = true;
			
			// Set the time text.
			timeLabel.setText(rrs.scorable_display);
			
			// Show the entry number if we have it.
			if (entry == null || entry.getVehicleNumberDisplay() == null) {
				entryNumberLabel.setText("");
			} else {
				entryNumberLabel.setText("#" + entry.getVehicleNumberDisplay());
			}
			
			// Check FTOD.
			// How do we check? We'll look at all rows and see if there's a better time. If there is, we're not FTOD.
			
			List<Integer> runCellIndexes = new ArrayList(4);
			for (int i = 0; i < table.heading.cells.size(); i++) {
				HeadingCell hc = table.heading.cells.get(i);
				switch (hc.colType) {
				case RUN:
					runCellIndexes.add(i);
					break;
				default:
					break;
				}
			}
			
			// A table with no run columns gives nothing to compare against, so neither title is
			// claimed for it.
			if (runCellIndexes.isEmpty()) {
				isFTOC = false;
				isFTOD = false;
				continue;
			}
			
			for (Row row : table.rows) {
				// If the shown run has no entry, every row is skipped and both titles stay set.
				if (row.entry == null || entry == null) continue;
				
				ID rowEntryClassID = row.entry.entry_class_id;
				com.dormerix.timer.objects.ID mainEntryCompClassID = entry.getCompClass(eventState).getId();
				
				for (Integer csi : runCellIndexes) {
					Cell cell = row.cells.get(csi);
					if (cell.runResult == null) continue;
					// The run's own cell is skipped so it is not compared with itself.
					if (mrr.getId().equals(cell.runResult.id)) continue;
					if (cell.sortableValue == null) continue;
					
					// Skip cells without a positive time.
					if (cell.sortableValue.intValue() <= 0) continue;
					
					// For this run, if we have a better time, we're not FTOD.
					if (cell.sortableValue.intValue() < rrs.scorable_time_ms) {
						isFTOD = false;
						
						// If we're in the same class, then we're not FTOC.
						if (!Objects.equals(rowEntryClassID, mainEntryCompClassID.toTimingID())) {
							continue;
						}
						
						isFTOC = false;
					}
				} // for ( run cells)
			} // ( for rows )

		} // for (tables)
		
		// With both flags set the text is "FTOC! FTOD!".
		String txt = "";
		if (isFTOC) {
			txt = txt + "FTOC!";
		}
		if (isFTOD) {
			if (!txt.isEmpty()) {
				txt = txt + " ";
			}
			txt = txt + "FTOD!";
		}
		
		otherInfoLabel.setText(txt);
		
		// The label texts have changed, so the fonts are refitted.
		Platform.runLater(this::adjustFontSizes);
	}
}
