/*
 * Builds the timing device setup window, which edits the global auto-timing config (or a new one
 * if none exists) and live-tests the chosen device. Every control change goes through fromView,
 * which copies the form into the config and, once a port is ready, hands the config's timing
 * interface to startDebuggingPort. That method moves the event-bus subscriptions from the previous
 * interface to the new one, so triggered times and messages fill the debug table, and
 * listenAndConfirm then starts listening and shows a test or retry dialog. A daemon timer rescans
 * serial ports every 1.5 seconds until the stage closes, and Done saves and publishes the config.
 */
package com.dormerix.timer.windows;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.NumberTextField;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

public class AutoTimingConfigWindow
{
    private final Stage stage;

    /**
     * This is the very object held by the global state when one exists, so edits land in it at
     * once; Done then saves and publishes it.
     */
    private final AutoTimingConfig workingConfig;
    private final ComboBox<TimingDeviceType> timingDeviceComboBox;
    private final ComboBox<SerialPortOption> portComboBox;
    private final NumberTextField minTimeField;
    private final NumberTextField debounceTimeField;

    /**
     * The interface currently feeding the debug table; startDebuggingPort closes it and removes
     * its callbacks before switching.
     */
    private TimingInterface lastTimingInterface;
    /**
     * Holds the custom config form a timing interface may supply, and is emptied whenever the
     * interface changes.
     */
    private final VBox additionalConfigBox;
    private final TableView<String> debugTable = new TableView<>();
    private final ObservableList<String> debugEvents = FXCollections.observableArrayList();
    /**
     * These are kept as fields because each evaluation of a method reference makes a new object;
     * reusing these exact instances lets unsubscribe remove what subscribe added.
     */
    private final Callback<TimingEvent> debugTimeCallback = this::addDebugTime;
    private final Callback<String> debugEventCallback = this::addDebugEvent;

    /**
     * The port list the refresh timer compares against; it is replaced on the FX thread when a
     * scan finds a difference.
     */
    ObservableList<SerialPortOption> ports = FXCollections.observableArrayList();
    /**
     * The type seen by the previous fromView pass, used to detect a model switch; it stays null
     * until the first non-null type.
     */
    private TimingDeviceType lastType;
    /**
     * Used only so a path change is logged once rather than on every pass.
     */
    private String lastPortPath;
    /**
     * The callback of the most recent trigger-to-test prompt; each new prompt replaces it.
     */
    private Callback<TimingEvent> testCB;

    public AutoTimingConfigWindow()
    {
        stage = new Stage();
        workingConfig = Objects.requireNonNullElseGet(GlobalState.getInstance().autoTimingConfig, AutoTimingConfig::new);

        HBox buttonBox = new HBox(10);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        Button doneButton = new Button("Done");
        buttonBox.getChildren().add(doneButton);

        VBox contentBox = new VBox(10);

        List<FormField> fields = new ArrayList<>();
        timingDeviceComboBox = new ComboBox<>();
        portComboBox = new ComboBox<>();
        minTimeField = new NumberTextField();
        minTimeField.setPromptText("Example Input: 10 seconds = 10000ms.");
        debounceTimeField = new NumberTextField();
        fields.add(new FormField("Device Model:", timingDeviceComboBox, "The timing hardware you want to use."));
        fields.add(new FormField("PC Port/Device:", portComboBox, "Where the timing device is plugged in."));
        fields.add(new FormField("Min Time (milliseconds):", minTimeField, "Times below this will be ignored by the timing system."));
        fields.add(new FormField("Trigger Debounce (milliseconds):", debounceTimeField, "Ignore if stop timer triggered more than once in this time. Not supported by all timers."));
        SimpleForm form = new SimpleForm(fields);


        // The value is set before the item list, and the saved type still shows once the items
        // arrive on the next lines.
        timingDeviceComboBox.setValue(workingConfig.type);
        var typeItems = FXCollections.<TimingDeviceType>observableArrayList();
        typeItems.addAll(TimingDeviceType.values());
        timingDeviceComboBox.setItems(typeItems);
        timingDeviceComboBox.setOnAction(event ->
        {
            fromView(true);
        });

        // Preselects the saved port by rebuilding a SerialPort from its path; because
        // SerialPortOption compares by path, it matches the scanned entry. An invalid path leaves
        // the box empty and only prints the stack trace.
        if (workingConfig.portPath != null)
        {
            try
            {
                portComboBox.setValue(new SerialPortOption(SerialPort.getCommPort(workingConfig.portPath)));
            } catch (SerialPortInvalidPortException e)
            {
                e.printStackTrace();
            }
        }
        ports.addAll(SerialPortOption.createList());
        portComboBox.setItems(ports);
        portComboBox.setOnAction(event ->
        {
            fromView(true);
        });

        // One shared one-second pause debounces both number fields. Each keystroke restarts it, so
        // typing "10000" quickly runs fromView once, a second after the last key, and both
        // handlers set the same finish action.
        var transition = new PauseTransition(Duration.seconds(1));
        if (workingConfig.minTimeMS != null) minTimeField.setText(String.valueOf(workingConfig.minTimeMS));
        minTimeField.setOnKeyTyped(event ->
        {
            transition.setOnFinished(e -> fromView(false));
            transition.playFromStart();
        });

        if (workingConfig.debounceTimeMS != null) debounceTimeField.setText(String.valueOf(workingConfig.debounceTimeMS));
        debounceTimeField.setOnKeyTyped(event ->
        {
            transition.setOnFinished(e -> fromView(false));
            transition.playFromStart();
        });

        Label label = new Label("To test you can trigger times and they will appear in the table below.");
        label.setStyle("-fx-font-size: 10px;");

        debugTable.setItems(debugEvents);
        // The table is not editable, so the text-field cells only display rows.
        debugTable.setEditable(false);
        debugTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        var timeColumn = new TableColumn<String, String>("Time");
        timeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // Each row is the display string itself; the value never signals changes, and rows are
        // only added or cleared.
        timeColumn.setCellValueFactory(cellData ->
        {
            return new ObservableValueBase<>()
            {
                @Override
                public String getValue()
                {
                    return cellData.getValue();
                }
            };
        });
        debugTable.getColumns().add(timeColumn);

        additionalConfigBox = new VBox();

        contentBox.getChildren().addAll(form, additionalConfigBox, label, debugTable);

        BorderPane pane = new BorderPane();
        pane.setCenter(contentBox);
        pane.setBottom(buttonBox);
        pane.setPadding(new Insets(10));

        // Refresh list of devices every 1.5 seconds.
        Timer timer = new Timer(true);
        // A daemon timer does not keep the JVM running. Scanning runs off the FX thread, and only
        // the list swap is posted with runLater. Equality is by port path, so unplugging a port
        // shrinks newPorts, makes equals false and swaps the combo items.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                ObservableList<SerialPortOption> newPorts = FXCollections.observableArrayList();
                newPorts.addAll(SerialPortOption.createList());

                if (ports.equals(newPorts) == false)
                {
                    Logger.log("AutoTimingConfigWindow", "Ports changed...");
                    Platform.runLater(() ->
                    {
                        portComboBox.setItems(newPorts);
                        ports = newPorts;
                    });
                }
            }
        }, 0, 1500);

        // Cancels the rescanning when the window closes; without this the task would keep running
        // after the window is gone.
        StageCloseManager.addCloseListener(stage, stage -> timer.cancel());

        // The interface saves its own state first, then the config is stored and written, the
        // window closes, and finally subscribers to the config bus receive it.
        doneButton.setOnAction(event ->
        {
            if (workingConfig.getTimingInterface() != null)
            {
                workingConfig.getTimingInterface().saveState();
            }

            GlobalState.getInstance().autoTimingConfig = workingConfig;
            GlobalState.getInstance().save();
            StageCloseManager.close(stage);
            GlobalState.getInstance().timingConfigEventBus.publish(workingConfig);
        });

        Scene scene = new Scene(pane, 600, 500);
        stage.setTitle("Timing Device Setup");
        stage.setScene(scene);

        // The first pass shows no prompt, so a saved device starts feeding the debug table without
        // asking for a test trigger.
        fromView(false);
    }

    /**
     * Copies the controls into workingConfig and, when the port requirement is met, starts
     * debugging the config's timing interface. showTestPrompt is true only for combo-box changes,
     * so typing in the number fields never opens a test dialog.
     */
    private void fromView(boolean showTestPrompt)
    {
        workingConfig.type = timingDeviceComboBox.getValue();
        Logger.log("AutoTimingConfigWindow", "Set type to " + workingConfig.type);

        // Debounce is kept only for types that support it; otherwise the field is disabled and the
        // value set to null, so switching to such a type drops a saved debounce.
        if (workingConfig.type != null && workingConfig.type.supportsDebounce())
        {
            debounceTimeField.setDisable(false);
            debounceTimeField.setPromptText("Example Input: 1 second = 1000ms.");
            try
            {
                // Blank or unparsable text keeps the earlier value; " 1500 " trims and parses to
                // 1500.
                workingConfig.debounceTimeMS = Integer.parseInt(debounceTimeField.getText().trim());
                Logger.log("AutoTimingConfigWindow", "Set debounce to " + workingConfig.debounceTimeMS);
            } catch (NumberFormatException ignored) {/* user hasn't typed yet. */}
        } else
        {
            debounceTimeField.setDisable(true);
            debounceTimeField.setPromptText("Not supported by this timing hardware.");
            workingConfig.debounceTimeMS = null;
        }

        try
        {
            // An empty field leaves minTimeMS as it was, for example null for a fresh config.
            workingConfig.minTimeMS = Integer.parseInt(minTimeField.getText().trim());
            Logger.log("AutoTimingConfigWindow", "Set min time to " + workingConfig.minTimeMS);
        } catch (NumberFormatException ignored) {/* user hasn't typed yet. */}

        boolean portReady = false;
        // Local-port types need a selected option that holds a real port; other types hide the
        // port box and count as ready.
        if (workingConfig.usesLocalPorts())
        {
            portComboBox.setVisible(true);
            if (portComboBox.getValue() == null || portComboBox.getValue().port == null) portReady = false;
            else
            {
                workingConfig.portPath = portComboBox.getValue().port.getSystemPortPath();

                if (Objects.equals(workingConfig.portPath, lastPortPath) == false)
                {
                    lastPortPath = workingConfig.portPath;
                    Logger.log("AutoTimingConfigWindow", "Port path changed: " + workingConfig.portPath);
                }

                portReady = true;
            }
        } else
        {
            portComboBox.setVisible(false);
            portReady = true;
        }

        if (portReady)
        {
            // All held devices are closed only on a real switch between two types; on the first
            // pass lastType is null, so nothing is closed.
            if (Objects.equals(workingConfig.type, lastType) == false)
            {
                if (lastType != null)
                {
                    DeviceHolder.getInstance().clearAndCloseAll();
                }

                lastType = workingConfig.type;
                Logger.log("AutoTimingConfigWindow", "Port type changed: " + workingConfig.type);
            }

            // When getTimingInterface gives null, nothing starts listening and the table keeps its
            // rows.
            if (workingConfig.getTimingInterface() != null)
                startDebuggingPort(workingConfig.getTimingInterface(), showTestPrompt);
        }
    }

    /**
     * Moves the debug table to a new interface. The previous one is closed and detached first, so
     * it stops adding rows, and then the table is cleared and the new interface's buses are
     * subscribed.
     */
    private void startDebuggingPort(TimingInterface timingInterface, boolean showTestPrompt)
    {
        Logger.log("AutoTimingConfigWindow", "Starting debugging " + timingInterface.config.portPath + "@" + timingInterface.baudRate);

        if (lastTimingInterface != null)
        {
            lastTimingInterface.close();
            lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
            lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
        }

        debugEvents.clear();

        timingInterface.timesEventBus.subscribe(debugTimeCallback);
        timingInterface.messagesEventBus.subscribe(debugEventCallback);

        if (timingInterface.config.hasCustomUI())
        {
            // The custom form arrives through a callback, so the box is rebuilt inside runLater. A
            // null form means the device list could not be loaded, and an error dialog is shown
            // instead.
            timingInterface.getConfigUI(form -> Platform.runLater(() ->
            {
                additionalConfigBox.getChildren().clear();
                if (form != null)
                {
                    additionalConfigBox.getChildren().add(form);
                } else
                {
                    ErrorDialog.showAndWait("Failed to Get Devices", "Error", "Sorry, but we were unable to show the devices list. Please try again later.");
                }
            }));
        } else additionalConfigBox.getChildren().clear();

        // lastTimingInterface is set only after listenAndConfirm returns; on a failed connection
        // that happens after the modal retry dialog closes.
        listenAndConfirm(timingInterface, showTestPrompt);
        lastTimingInterface = timingInterface;
    }

    private void addDebugTime(TimingEvent event)
    {
        debugEvents.add(event.toReadable());
    }

    private void addDebugEvent(String message)
    {
        debugEvents.add(message);
    }

    /**
     * Starts listening. On success with showTestPrompt, a non-modal alert waits for a FINISH
     * event, which closes the alert, unsubscribes and confirms. On failure a modal dialog offers
     * Retry, which calls this method again, so each retry nests one level deeper until listening
     * succeeds or the user cancels.
     */
    private void listenAndConfirm(TimingInterface timingInterface, boolean showTestPrompt)
    {
        if (timingInterface.startListening())
        {
            if (showTestPrompt)
            {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Timing Connected");
                alert.setHeaderText("Trigger to Test");
                alert.setContentText("We've connected to the timing device or its adapter.\nTo continue, please trigger a time to verify.");

                ButtonType cancelType = ButtonType.CANCEL;
                // Only Cancel is offered, so the prompt closes either by the user or by the FINISH
                // callback.
                alert.getButtonTypes().setAll(cancelType);

                // show rather than showAndWait, so this method returns while the prompt waits for
                // a trigger.
                alert.show();

                testCB = new Callback<TimingEvent>()
                {
                    @Override
                    public void call(TimingEvent event)
                    {
                        // Events of any other type leave the prompt open.
                        if (event.type == TimingEvent.TimingEventType.FINISH)
                        {
                            alert.close();
                            timingInterface.timesEventBus.unsubscribe(this); // itself, not a later test's

                            Alert alert2 = new Alert(Alert.AlertType.INFORMATION);
                            alert2.setTitle("Timing Verified");
                            alert2.setHeaderText("Timing Verified");
                            alert2.setContentText("Success! The timing connection was verified.");
                            alert2.showAndWait();
                        }
                    }
                };
                timingInterface.timesEventBus.subscribe(testCB);
                // A local copy, so the hide handler removes this prompt's callback even after a
                // later prompt replaces testCB.
                Callback<TimingEvent> prompted = testCB;
                alert.setOnHidden(e -> timingInterface.timesEventBus.unsubscribe(prompted)); // closed without a time too
            }
        } else
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Connection Error");
            alert.setHeaderText("Connection Error");
            alert.setContentText("We've failed to connect to the timing device.");

            ButtonType retryType = new ButtonType("Retry");
            ButtonType cancelType = ButtonType.CANCEL;
            alert.getButtonTypes().setAll(retryType, cancelType);

            Optional<ButtonType> choice = alert.showAndWait();

            // Any result other than Retry, including an empty one, ends the attempt.
            if (choice.isPresent())
            {
                if (choice.get() == retryType)
                {
                    listenAndConfirm(timingInterface, showTestPrompt);
                } else
                {
                    alert.close();
                }
            } else
            {
                alert.close();
            }
        }
    }


    public void show()
    {
        stage.show();
        stage.toFront();
    }

    /**
     * Wraps a SerialPort for the combo box, labelled "path (description)". Two options are equal
     * exactly when their system port paths match, which lines up the saved port and each rescan
     * with freshly scanned entries.
     */
    private static class SerialPortOption
    {
        SerialPort port;

        public SerialPortOption(SerialPort port)
        {
            this.port = port;
        }

        @Override
        public String toString()
        {
            return String.format("%s (%s)", port.getSystemPortPath(), port.getPortDescription());
        }

        /**
         * A snapshot of the ports present now, in the order the library returns them; an empty
         * array gives an empty list.
         */
        public static List<SerialPortOption> createList()
        {
            SerialPort[] ports = SerialPort.getCommPorts();
            List<SerialPortOption> options = new ArrayList<>(ports.length);
            for (SerialPort port : ports)
                options.add(new SerialPortOption(port));
            return options;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SerialPortOption that = (SerialPortOption) o;
            return port.getSystemPortPath().equals(that.port.getSystemPortPath());
        }

        @Override
        public int hashCode()
        {
            // Hashes the same path that equals compares, keeping hashing consistent with equality.
            return Objects.hash(port.getSystemPortPath());
        }
    }
}
