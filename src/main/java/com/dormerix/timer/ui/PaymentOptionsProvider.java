/*
 * Builds one display label for each of an event's payment options and keeps the labels in an
 * observable list in the event's order. It also maps each option ID to its label, so a chosen
 * label can be turned back into an ID.
 */
package com.dormerix.timer.ui;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentOptionsProvider {
  public final ObservableList<String> paymentOptions = FXCollections.observableArrayList();
  public final Map<Long, String> paymentOptionText = new HashMap<>();

  public PaymentOptionsProvider(UIEvent event) {
    for (EventPaymentOptionSchema epos : event.getPaymentOptions()) {
      String paymentName = "";
      if (Objects.equals(epos.getType(), "CA")) {
        paymentName += "Cash";
      } else if (Objects.equals(epos.getType(), "ON")) {
        paymentName += "Online";
      }
      paymentName += " " + epos.getDescription();
      // The cost is divided by 100 using integer division, and a null cost counts as 0. Type "CA",
      // description "Member" and cost 2550 give "Cash Member $25". An unknown type code leaves a
      // leading space.
      paymentName += " $" + (epos.getCost() != null ? epos.getCost().intValue() / 100 : 0);
      paymentOptionText.put(epos.getId(), paymentName);
      this.paymentOptions.add(paymentName);
    }
  }
  
  public Long getIdFromText(String text) {
    // Returns the ID of an entry whose label equals the text, or null if none does. When labels
    // are duplicated, which ID is returned depends on HashMap iteration order.
    return paymentOptionText.entrySet().stream().filter(entry -> entry.getValue().equals(text)).map(Map.Entry::getKey).findFirst().orElse(null);
  }
  
}
