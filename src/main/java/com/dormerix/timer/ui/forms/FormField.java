package com.dormerix.timer.ui.forms;

import javafx.scene.Node;

/**
 * Just some fields required for populating a SimpleForm element.
 */
public class FormField {
	private final String title;
	private final Node node;
	private final String optionalHelp;

	/**
	 * @param title some human-readable title for this field
	 * @param node node should be something like a TextInput or ChoiceBox
	 * @param optionalHelp optional help text to be shown as a tooltip when a user
	 *                    hovers over the title
	 */
	public FormField(final String title, final Node node, final String optionalHelp) {
		super();
		this.title = title;
		this.node = node;
		this.optionalHelp = optionalHelp;
	}

	public String getTitle() { return title; }
	public Node getNode() { return node; }
	public String getOptionalHelp() { return optionalHelp; }
}
