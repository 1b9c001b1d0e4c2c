/*
 * Holds a language's display name, code and index, fixed at construction because there are no
 * setters; the no-argument constructor leaves the name and code null and the index 0.
 */
package com.app.unito.model;

public class LanguageModel {
  private String name, languageCode;
  private int index;

  public LanguageModel() {}

  public LanguageModel(String name, String languageCode, int index) {
    this.name = name;
    this.languageCode = languageCode;
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public int getIndex() {
    return index;
  }
}
