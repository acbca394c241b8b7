/*
 * Holds one competitor's ID, name, birth date, email, country and claimed flag.
 */
package com.dormerix.timing_core.dto;

public class Competitor {
    public ID id;
    public String name;
    public String birth_date;
    public String email;
    public String displayed_country;
    public boolean is_claimed;
}
