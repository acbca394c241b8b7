/*
 * Shows and edits, per event entry, the answer to one question, stored as an EntryAttributeSchema
 * in the entry's attribute list and matched by question id. Each cell shows a label and swaps in a
 * text field while editing. A commit writes the value into the matching attribute, creating and
 * appending one if absent, redraws the cell and reports the edit through AppEvent.editEventEntry.
 * When the question's type id is the membership type, a commit also starts an asynchronous
 * membership check whose result is stored on the attribute and shown as a suffix on the label.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.QuestionSchema;
import com.dormerix.model.ValidateSCCAMembershipResponseSchema;
import com.dormerix.model.ValidateSCCAMembershipSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.NameUtils;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

public class AttributeColumn extends TableColumn<UIEventEntry, String> {
	/**
	 * Question type id that turns on membership verification and the status suffix on the label.
	 */
	private final String SCCA_MEMBERSHIP_ID = "scca_membership_id";
	private final EventState eventState;

	public AttributeColumn(EventState eventState, QuestionSchema question) {
		super(question.getQuestion());
		this.eventState = eventState;
		setCellFactory(new Callback<TableColumn<UIEventEntry, String>, TableCell<UIEventEntry, String>>() {
			@Override
			public TableCell<UIEventEntry, String> call(TableColumn<UIEventEntry, String> column) {
				return new TableCell<UIEventEntry, String>() {
					private final Label label = new Label();
					private final TextField textField = new TextField();
					// Set by commitEdit before the membership check starts and cleared by its
					// callback; while true the label shows the pending suffix.
					private boolean isVerifying = false;

					{
						textField.setOnAction(event -> commitEdit(textField.getText()));
						textField.setOnKeyPressed(event -> {
							if (event.getCode() == KeyCode.ESCAPE) {
								// Restoring the stored text makes the focus listener see no
								// change, so leaving the field after Escape does not commit.
								textField.setText(getItem());
							}
						});
						textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
							if (!newVal && !Objects.equals(textField.getText(), getItem())) { // On blur, unless committed or cancelled
								commitEdit(textField.getText());
							}
						});
					}

					@Override
					public void startEdit() {
						super.startEdit();
						textField.setText(getItem());
						setGraphic(textField);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						textField.requestFocus();
						textField.selectAll();
					}

					@Override
					public void cancelEdit() {
						super.cancelEdit();
						updateDisplay();
					}

					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						// A non-empty cell can still lack a row item, and updateDisplay reads the
						// entry by row index, so both cases are blanked here.
						if (empty || getTableRow() == null || getTableRow().getItem() == null) {
							setText(null);
							setGraphic(null);
						} else {
							if (isEditing()) {
								textField.setText(item);
								setGraphic(textField);
								setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
							} else {
								updateDisplay();
							}
						}
					}

					private void updateDisplay() {
						// The label is built from the entry's attribute, looked up by row index
						// rather than from the cell's string item, so it can also carry the
						// verification state.
						UIEventEntry entry = getTableView().getItems().get(getIndex());
						EntryAttributeSchema attribute = getAttribute(entry);
						if (attribute == null || attribute.getValue() == null || attribute.getValue().isEmpty()) {
							label.setText("");
						} else {
							// For membership questions the suffix follows the state: pending while
							// a check runs, then null gives Undetermined, true gives Verified and
							// false gives Invalid; for example, value 123 once verified shows "123
							// (Verified)".
							if (Objects.equals(question.getTypeId(), SCCA_MEMBERSHIP_ID)) {
								if (isVerifying) {
									label.setText(attribute.getValue() + " (...verifying...)");
								} else {
									Boolean isVerified = attribute.getIsVerified();
									if (isVerified == null) {
										label.setText(attribute.getValue() + " (Undetermined)");
									} else if (isVerified) {
										label.setText(attribute.getValue() + " (Verified)");
									} else {
										label.setText(attribute.getValue() + " (Invalid)");
									}
								}
							} else {
								label.setText(attribute.getValue());
							}
						}
						setGraphic(label);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					}

					@Override
					public void commitEdit(String value) {
						super.commitEdit(value);
						UIEventEntry entry = getTableView().getItems().get(getIndex());
						// The list is created first so that a new attribute can be appended below.
						if (entry.getAttributes() == null) {
							entry.setAttributes(new ArrayList<>());
						}
						EntryAttributeSchema attribute = getAttribute(entry);
						boolean addAttribute = false;
						if (attribute == null) {
							attribute = new EntryAttributeSchema();
							attribute.setQuestionId(question.getId());
							addAttribute = true;
						}
						attribute.setValue(value);

						// The check starts before the attribute is appended, and the redraw below
						// shows the pending suffix until the callback clears the flag.
						if (Objects.equals(question.getTypeId(), SCCA_MEMBERSHIP_ID)) {
							isVerifying = true;
							fetchMembershipStatus(entry, value, attribute, b -> {
								isVerifying = false;
								// The callback can run on another thread once the API answers, so
								// the redraw is posted to the JavaFX thread.
								Platform.runLater(() -> updateDisplay());
							});
						}

						if (addAttribute) {
							entry.getAttributes().add(attribute);
						}
						updateDisplay();
						AppEvent.editEventEntry(eventState, entry);
					}

					// Returns the first attribute whose question id matches, or null when the list
					// is null or has no match.
					private EntryAttributeSchema getAttribute(UIEventEntry entry) {
						if (entry.getAttributes() != null) {
							for (EntryAttributeSchema schema : entry.getAttributes()) {
								if (question.getId().equals(schema.getQuestionId())) {
									return schema;
								}
							}
						}
						return null;
					}
				};
			}
		});
		// Feeds the cell its item: the matching attribute's value, or "" when there is no
		// attribute or its value is null.
		setCellValueFactory(cellData -> {
			UIEventEntry entry = cellData.getValue();
			EntryAttributeSchema attribute = null;
			if (entry.getAttributes() != null) {
				for (EntryAttributeSchema schema : entry.getAttributes()) {
					if (question.getId().equals(schema.getQuestionId())) {
						attribute = schema;
						break;
					}
				}
			}
			if (attribute == null || attribute.getValue() == null) {
				return new SimpleStringProperty("");
			} else {
				return new SimpleStringProperty(attribute.getValue());
			}
		});
	}

	/**
	 * Checks a membership id against the driver's name, split into first and last name, through
	 * the async API. With no driver name, on request failure, or when building the call throws,
	 * isVerified is set to null and the callback gets null. On success the callback gets true only
	 * for status "VALID", and any other status gives false. The callback can run before this
	 * method returns.
	 */
	private void fetchMembershipStatus(UIEventEntry entry, String membershipId, EntryAttributeSchema attribute, Consumer<Boolean> callback) {
		try {
			String driverName = entry.getDriverName(eventState);
			if (driverName == null || driverName.isEmpty()) {
				attribute.setIsVerified(null);
				callback.accept(null);
				return;
			}
			NameUtils.NameSplit split = NameUtils.splitName(driverName);
			API.instance.dormerixApiSccaApiCheckSccaMembershipStatusAsync(
					GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
					new ValidateSCCAMembershipSchema().membershipId(membershipId)
							.firstName(split.firstName()).lastName(split.lastName()),
					new ApiCallback<ValidateSCCAMembershipResponseSchema>() {
						@Override
						public void onFailure(ApiException e, int statusCode,
								Map<String, List<String>> responseHeaders) {
							attribute.setIsVerified(null);
							callback.accept(null);
						}

						@Override
						public void onSuccess(ValidateSCCAMembershipResponseSchema result, int statusCode,
								Map<String, List<String>> responseHeaders) {
							Boolean isValid = result.getStatus().equals("VALID");
							attribute.setIsVerified(isValid);
							callback.accept(isValid);
						}

						@Override
						public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

						}

						@Override
						public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

						}
					});
		} catch (ApiException e) {
			e.printStackTrace();
			attribute.setIsVerified(null);
			callback.accept(null);
		}
	}
}
