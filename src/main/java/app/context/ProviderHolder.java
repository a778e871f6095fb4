/*
 * Keeps the given Context and builds one PreferenceStore from it at construction; neither field is
 * reassigned afterwards.
 */
package app.context;

import android.content.Context;

import app.prefs.PreferenceStore;

public class ProviderHolder {
  private final PreferenceStore sessionStore;
  private final Context context;

  public ProviderHolder(Context context) {
    this.context = context;
    sessionStore = new PreferenceStore(context);
  }
}
