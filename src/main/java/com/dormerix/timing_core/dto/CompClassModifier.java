/*
 * Holds one class modifier as a type string, a numeric amount and a class id.
 */
package com.dormerix.timing_core.dto;

public class CompClassModifier {
    public String type;
    public double amount;
    public Long compClassId;
    public CompClassModifier(String type, double amount, Long compClassId) {
        this.type =  type;
        this.amount = amount;
        this.compClassId = compClassId;
    }
}
