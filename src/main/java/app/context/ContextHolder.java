/*
 * Holds an Android Context passed in at construction and never reassigned.
 */
package app.context;

import android.content.Context;

public class ContextHolder {
  private final Context context;

  public ContextHolder(Context context) {
    this.context = context;
  }
}
