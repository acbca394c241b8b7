package com.dormerix.timer.ui.forms;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

/**
 * A generic simple form layout using a GridPane, with optional tooltips.
 */
public class SimpleForm extends GridPane {
	public final List<FormField> fields;

	/**
	 * This constructor populates a default GridPane layout with the given fields,
	 * one row per field.
	 *
	 * @param uiFields fields for the form.
	 */
	public SimpleForm(final List<FormField> uiFields) {
		fields = uiFields;
		setAlignment(Pos.CENTER);	
        setHgap(10);
        setVgap(10);
        setPadding(new Insets(25, 25, 25, 25));
		
        int currentRow = 0;
		for(FormField uiField : uiFields) {
			final Label titleLabel = new Label(uiField.getTitle());
			add(titleLabel, 0, currentRow);

			final var node = uiField.getNode();
			add(node, 1, currentRow);

			// Register help
			if(uiField.getOptionalHelp() != null && !uiField.getOptionalHelp().isEmpty()) {
				final var tt = new Tooltip(uiField.getOptionalHelp());
				titleLabel.setTooltip(tt);
				if (node instanceof TextField) {
	                ((TextField) node).setTooltip(tt);
	            } else if (node instanceof ComboBox) {
	                ((ComboBox<?>) node).setTooltip(tt);
	            }
			}

			currentRow++;
		}
	}
}
