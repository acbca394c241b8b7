/*
 * A button whose graphic combines an image, a text label and an optional smaller sub-text. A large
 * button stacks a 40px icon above 12px text. A small button places a 20px icon to the left of 14px
 * text in a row.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ImageTextButton extends Button {
  private Label subTextLabel;
  
  public ImageTextButton(Image image, String text, String subText, boolean large) {
    ImageView imageView = new ImageView(image);
    if (large) {
      imageView.setFitHeight(40);
      imageView.setFitWidth(40);
    } else {
      imageView.setFitHeight(20);
      imageView.setFitWidth(20);
    }
    imageView.setSmooth(true);

    Label textLabel = new Label(text);
    if (large) {
      textLabel.setStyle("-fx-font-size: 12px;");
    } else {
      textLabel.setStyle("-fx-font-size: 14px;");
    }
    
    // subTextLabel is created only when sub-text is passed here, and setSubText depends on it
    // existing.
    if (subText != null) {
      subTextLabel = new Label(subText);
      subTextLabel.setStyle("-fx-font-size: 10px;");
    }

    if (large) {
      VBox layout = new VBox(imageView, textLabel);
      if (subTextLabel != null) {
        layout.getChildren().add(subTextLabel);
      }
      layout.setAlignment(Pos.CENTER);
      layout.setPrefHeight(70);
      setGraphic(layout);
    } else {
      VBox layout = new VBox(textLabel);
      HBox row = new HBox(10, imageView, layout);
      if (subTextLabel != null) {
        layout.getChildren().add(subTextLabel);
      } else {
        layout.setAlignment(Pos.CENTER);
      }
      row.setAlignment(Pos.CENTER);
      row.setPrefHeight(35);
      setGraphic(row);
    }
    
    
  }
  
  public ImageTextButton(Image image, String text) {
    // These shorter constructors default to a large button, without sub-text unless one is
    // supplied.
    this(image, text, null, true);
  }
  
  public ImageTextButton(Image image, String text, String subText) {
    this(image, text, subText, true);
  }
  
  public ImageTextButton(Image image, String text, boolean large) {
    this(image, text, null, large);
  }
  
  /**
   * Works only if the button was built with non-null sub-text; otherwise subTextLabel is null.
   */
  public void setSubText(String subText) {
    this.subTextLabel.setText(subText);
  }
}
