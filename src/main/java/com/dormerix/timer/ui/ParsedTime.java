/*
 * Parses a typed run time such as "1:30", "1:02:03" or "2m 5s" into milliseconds, along with an
 * optional note. parse first splits the input into runs of characters of the same kind. It then
 * assigns each number a unit from the next unit word or colon, or seconds if the number ends the
 * input, and adds number times unit. Empty input or "DNF" marks a did-not-finish; a number whose
 * unit cannot be found makes the result invalid.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIPenalty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ParsedTime {
  private boolean isValid;
  private boolean isDNF;
  private final String input;
  private Integer timeMS;
  private String note; 
  /**
   * Total count of ':' characters in the input, taken during tokenizing. getTokenUnit uses it to
   * tell m:s from h:m:s.
   */
  private int separatorCount = 0;
  
  public ParsedTime(String input) {
    this.input = input;
  }
  
  public ParsedTime parse() {
    this.isValid = true;
    this.timeMS = null;
    this.note = null;
    int separatorIndex = 0, index = 0;
    // A DNF result keeps isValid true and leaves timeMS null.
    if (input.length() == 0 || input.equalsIgnoreCase("DNF")) {
      this.isDNF = true;
      return this;
    }
    this.timeMS = 0;
    List<Token> tokens = new ArrayList<>();
    StringBuilder token = null;
    TokenType tokenType = null;
    // Adjacent characters of the same type join into one token. Because '.' counts as a digit,
    // "45.2" stays a single number.
    for (char c : input.toCharArray()) {
      TokenType currentTokenType = getTokenType(c);
      if (currentTokenType == TokenType.SEPARATOR) {
        this.separatorCount++;
      }
      if (token == null) {
        token = new StringBuilder(String.valueOf(c));
        tokenType = currentTokenType;
      } else {
        if (currentTokenType == tokenType) {
          token.append(c);
        } else {
          tokens.add(new Token(tokenType, token.toString()));
          token = new StringBuilder(String.valueOf(c));
          tokenType = currentTokenType;
        }
      }
    }
    if (token != null) {
      tokens.add(new Token(tokenType, token.toString()));
    }
    

    TokenUnit lastTokenUnit = null;
    for (index = 0; index < tokens.size(); index++) {
      Token t = tokens.get(index);
      switch (t.type) {
        case NUMBER:
          try {
            // Trace for "1:30" (one colon): "1" meets the colon as the first separator, so its
            // unit is MIN. "30" is the last token, so its unit is SEC, giving 60000 + 30000 =
            // 90000.
            DetermineTokenUnitResponse response = getTokenUnit(tokens, t, index, separatorIndex);
            BigDecimal bd = new BigDecimal(t.value);
            // BigDecimal keeps the decimal exact before it is truncated to whole milliseconds, so
            // 45.2 × 1000 = 45200.
            this.timeMS += bd.multiply(new BigDecimal(response.unit.ms)).toBigInteger().intValue();
            lastTokenUnit = response.unit;
            // Jumps to the unit token so it is not handled a second time. If that token is a
            // colon, separatorIndex is advanced here, because the loop then steps past it.
            index = response.index;
            if (tokens.get(index).type == TokenType.SEPARATOR) separatorIndex++;
          } catch (InvalidFormatException | NumberFormatException ex) {
            this.isValid = false;
            return this;
          }
          break;
        case STRING:
        case SPACE:
          // Text that follows a seconds value becomes the note, spaces included, so "45.2s cone"
          // gives 45200 ms and the note " cone". Text following hours or minutes is dropped.
          if (lastTokenUnit == TokenUnit.SEC) {
            if (this.note == null) {
              this.note = t.value;
            } else {
              this.note = this.note + t.value;
            }
          }
          break;
        // Only colons that were not taken as a number's unit reach this branch.
        case SEPARATOR:
          separatorIndex++;
          break;
      }
    }
    return this;
  }
  
  public Integer getTimeMS() {
    return this.timeMS;
  }
  
  public String getNote() {
    return this.note;
  }
  
  public boolean isValid() {
    return this.isValid;
  }
  
  public boolean isDNF() {
    return this.isDNF;
  }

  public String humanize(List<UIPenalty> penalties) {
    if (!this.isValid) {
      return "Invalid time!";
    }
    if (this.isDNF) {
      return "DNF";
    }
    // Formats the time with Durations in HMS form and appends the penalty text.
    return Durations.humanReadableFormat(this.timeMS, Durations.Format.HMS) + UIPenalty.humanReadableFormat(penalties);
  }
  
  private static TokenType getTokenType(char c) {
    if (c == '.') {
      return TokenType.NUMBER;
    }
    if (c == ':') {
      return TokenType.SEPARATOR;
    }
    if (c == ' ') {
      return TokenType.SPACE;
    }
    if (Character.isDigit(c)) {
      return TokenType.NUMBER;
    }
    return TokenType.STRING;
  }
  
  /**
   * Scans forward from the number: the first unit word or colon decides the unit, and spaces and
   * other text are skipped. It throws if the scan reaches the end without finding a unit, or if
   * the input has more than two colons. For example, "5 10" fails because "5" is followed only by
   * another number.
   */
  private DetermineTokenUnitResponse getTokenUnit(
      List<Token> tokens, 
      Token token, 
      int index, 
      int separatorIndex) throws InvalidFormatException {

    for (int i = index; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      switch (t.type) {
        case NUMBER:
          // Only the number being resolved, when it is the last token, defaults to seconds.
          if (i == tokens.size() - 1 && t == token) {
            return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
          }
          break;
        case STRING:
          String st = t.value.toLowerCase().trim();
          // "m" means minutes and "s" means seconds. Longer words match by prefix, so "hours",
          // "minutes" and "seconds" are accepted.
          if (st.equals("h") || st.equals("hr") || st.startsWith("hour")) {
            return new DetermineTokenUnitResponse(TokenUnit.HR, i);
          } else if (st.equals("m") || st.equals("min") || st.startsWith("minute")) {
            return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
          } else if (st.equals("s") || st.startsWith("sec")) {
            return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
          }
          break;
        case SEPARATOR:
          // One colon means m:s. Two colons mean h:m:s, with the number before the first colon
          // counted as hours.
          if (this.separatorCount == 1) {
            if (separatorIndex == 0) {
              return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
            } else {
              return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
            }
          } else if (this.separatorCount == 2) {
            if (separatorIndex == 0) {
              return new DetermineTokenUnitResponse(TokenUnit.HR, i);
            } else if (separatorIndex == 1) {
              return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
            } else {
              return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
            }
          } else {
            throw new InvalidFormatException();
          }
      }
    }
    throw new InvalidFormatException();
  }
  
  private static class Token {
    final TokenType type;
    final String value;
    private Token(TokenType type, String value) {
      this.type = type;
      this.value = value;
    }
  }
  
  private enum TokenType {
    NUMBER, STRING, SPACE, SEPARATOR;
  }
  
  private enum TokenUnit {
    /**
     * Milliseconds in each unit.
     */
    HR(3600000), MIN(60000), SEC(1000);
    public final int ms;
    TokenUnit(int ms) {
      this.ms = ms;
    }
  }
  
  public static class InvalidFormatException extends Exception {}
  
  private static class DetermineTokenUnitResponse {
    final TokenUnit unit;
    final int index;
    
    private DetermineTokenUnitResponse(TokenUnit unit, int index) {
      this.unit = unit;
      this.index = index;
    }
  }
  
  
}
