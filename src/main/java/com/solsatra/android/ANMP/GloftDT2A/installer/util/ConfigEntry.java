/*
 * Holds one configuration text and an enabled flag, which start as an empty string and true.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

class ConfigEntry {
  private boolean enabled = true;

  private String text = "";

  public void setText(String txt)
  {
    text = txt;
  }

  public void setEnabled(boolean _enabled) {
    enabled = _enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getText() {
    return text;
  }
}
