/*
 * Registers keyboard shortcuts on a scene through event filters and runs at most one callback per
 * key release. A key press only records that Alt, Shift or Control went down. A release timestamps
 * the released key and drops stamps older than MAX_DELAY ms. It then checks every registered
 * shortcut against the recent keys and held modifiers and runs the match with the longest
 * combination name. The same shortcut list feeds the toolbar text built by getLabel and the
 * buttons made by createButton.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ShortcutManager {
  /**
   * One registered shortcut. The three-argument constructor lists it in the toolbar text by
   * default.
   */
  public static class Shortcut {
    KeyCombination combination;
    String name;
    EmptyCallback cb;
    boolean showInShortcutsToolbar;

    public Shortcut(KeyCombination combination, String name, EmptyCallback cb, boolean showInShortcutsToolbar) {
      this.combination = combination;
      this.name = name;
      this.cb = cb;
      this.showInShortcutsToolbar = showInShortcutsToolbar;
    }

    public Shortcut(KeyCombination combination, String name, EmptyCallback cb) {
      this(combination, name, cb, true);
    }
  }

  private final Scene scene;
  private final List<Shortcut> shortcuts = new ArrayList<>(4);
  private static final KeyCombination ENTER_COMBO = new KeyCodeCombination(KeyCode.ENTER);
  private static final KeyCombination ESCAPE_COMBO = new KeyCodeCombination(KeyCode.ESCAPE);

  private boolean allowHandleInTextInputs = false;

  private boolean isEnabled = true;
  /**
   * Only the presence of a modifier key is read; its press time is stored but not compared.
   */
  private final Map<KeyCode, Long> pressedModifiers = new HashMap<>();
  /**
   * Holds release times of recent keys, so two keys released within MAX_DELAY of each other both
   * count toward a combination.
   */
  private final Map<KeyCode, Long> pressedKeys = new HashMap<>();
  /**
   * Milliseconds, measured between System.currentTimeMillis readings.
   */
  private static final long MAX_DELAY = 100;

  public ShortcutManager(Scene scene) {
    this.scene = scene;

    // Scene filters run before any node's handlers, so consuming the event in handleKeyReleased
    // keeps focused controls from also acting on that release.
    scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressed(e));
    scene.addEventFilter(KeyEvent.KEY_RELEASED, e -> handleKeyReleased(e));
  }

  private void handleKeyPressed(KeyEvent event) {
    if (!isEnabled) return;

    KeyCode k = event.getCode();
    if (k == KeyCode.ALT || k == KeyCode.SHIFT || k == KeyCode.CONTROL) {
      long millis = System.currentTimeMillis();
      pressedModifiers.put(event.getCode(), millis);
    }
  }

  private void handleKeyReleased(KeyEvent event) {
    if (!isEnabled) return;

    // When a TextArea or TextField has focus, only Enter and Escape are handled unless
    // allowHandleInTextInputs is set, so typing text does not trigger letter shortcuts.
    if (allowHandleInTextInputs || !(scene.getFocusOwner() instanceof TextArea || scene.getFocusOwner() instanceof TextField)
      || ENTER_COMBO.match(event)
      || ESCAPE_COMBO.match(event)
    ) {
      long millis = System.currentTimeMillis();

      // Stale keys are purged before the current key is stamped, so the current key always
      // survives the purge.
      pressedKeys.entrySet().removeIf(entry -> millis - entry.getValue() > MAX_DELAY); // remove old entries
      pressedKeys.put(event.getCode(), millis);

      List<Shortcut> eligible = new ArrayList<>(0);
      for (Shortcut s : shortcuts) {
        if (this.matchShortcut(s.combination)) {
          eligible.add(s);
        }
      }
      if (!eligible.isEmpty()) {

        // Consume the event to prevent further propagation
        event.consume();

        // Longest name first: with Ctrl held and S released, both a Ctrl+S shortcut and a plain S
        // shortcut match, and the longer name Ctrl+S wins, so the more specific combination runs.
        eligible.sort(Comparator.comparingInt(a -> a.combination.getName().length() * -1));
        eligible.get(0).cb.call();
        // Clearing stops the same recent keys from firing again on the next release within the
        // delay window.
        pressedKeys.clear();
      }
    }
    // Runs on every release, including skipped text-input cases, so a released modifier never
    // stays marked as held.
    pressedModifiers.remove(event.getCode());
  }

  /**
   * Only required modifiers are checked; an extra held modifier does not block a match, which is
   * why the caller picks the longest name. Combinations that are not KeyCodeCombination always
   * match.
   */
  private boolean matchShortcut(KeyCombination combination) {
    if (combination instanceof KeyCodeCombination kc) {
      if (!pressedKeys.containsKey(kc.getCode())) {
        return false;
      }
      if (combination.getAlt() == KeyCombination.ModifierValue.DOWN && !pressedModifiers.containsKey(KeyCode.ALT)) {
        return false;
      }
      if (combination.getControl() == KeyCombination.ModifierValue.DOWN && !pressedModifiers.containsKey(KeyCode.CONTROL)) {
        return false;
      }
      if (combination.getShift() == KeyCombination.ModifierValue.DOWN && !pressedModifiers.containsKey(KeyCode.SHIFT)) {
        return false;
      }
    }
    return true;
  }

  public void setAllowHandleInTextInputs(boolean val) {
    this.allowHandleInTextInputs = val;
  }

  // when false, all key events are ignored
  public void setEnabled(boolean val) {
    this.isEnabled = val;
  }

  public void add(Shortcut shortcut) {
    this.shortcuts.add(shortcut);
  }

  public Button createButton(KeyCombination combination, String name, EmptyCallback cb) {
    return this.createButton(combination, name, cb, true);
  }

  public Button createButton(KeyCombination combination, String name, EmptyCallback cb, boolean showInShortcutsToolbar) {
    add(new Shortcut(combination, name, cb, showInShortcutsToolbar));

    // The label reads like "[Ctrl+S] Save". Clicking calls the same callback directly, with no key
    // matching.
    Button btn = new Button(String.format("[%s] %s", combination.getName(), name));
    btn.setOnAction(e -> cb.call());
    btn.setMinWidth(Region.USE_PREF_SIZE);
    return btn;
  }

  /**
   * Returns an empty string when no shortcut is marked for the toolbar. Otherwise, two shortcuts
   * produce "Shortcuts:   [F1] Help      [F2] Save", with six spaces between entries: three
   * trailing plus three leading.
   */
  public String getLabel() {
    StringBuilder sb = new StringBuilder();
    List<Shortcut> shortcuts = new ArrayList<>(this.shortcuts.size());

    for (Shortcut shortcut : this.shortcuts) {
      if (shortcut.showInShortcutsToolbar) {
        shortcuts.add(shortcut);
      }
    }

    if (!shortcuts.isEmpty()) {
      sb.append("Shortcuts:");

      for (int i = 0; i < shortcuts.size(); i ++) {
        Shortcut shortcut = shortcuts.get(i);
        boolean last = i == shortcuts.size() - 1;

        sb.append("   [");
        sb.append(shortcut.combination.getName());
        sb.append("] ");
        sb.append(shortcut.name);

        if (!last) {
          sb.append("   ");
        }
      }
    }

    return sb.toString();
  }

  public Pane createStatusBar() {
    return createStatusBar(null);
  }

  public Pane createStatusBar(String customText) {
    HBox hBox = new HBox();
    String shortcutText = this.getLabel();
    Label lbl = new Label(shortcutText);
    // The tooltip repeats the full text so it stays readable when the label is cut short.
    lbl.setTooltip(new Tooltip(shortcutText));
    hBox.getChildren().add(lbl);

    // With custom text, the shortcut row and a second label are stacked in a VBox, which takes the
    // padding and background. Without it, the HBox takes them.
    if (customText != null) {
      Label lbl2 = new Label(customText);
      VBox vBox = new VBox(5);
      vBox.getChildren().addAll(hBox, lbl2);
      vBox.setPadding(new Insets(5, 10, 5, 10));
      vBox.setStyle("-fx-background-color: #EEE;");
      return vBox;
    } else {
      hBox.setPadding(new Insets(5, 10, 5, 10));
      hBox.setStyle("-fx-background-color: #EEE;");
      return hBox;
    }
  }
}
