package app.context;

import android.content.Context;

import state.StateStore;

public class ProviderHolder {
  private final StateStore sessionStore;
  private final Context context;

  public ProviderHolder(Context context) {
    this.context = context;
    sessionStore = new StateStore(context);
  }
}
