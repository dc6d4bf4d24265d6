/*
 * Hands out the shared API service through a single instance, reading it from the component
 * registry on each call.
 */
package app.camera.provider;

import app.core.ApiService;
import app.core.ComponentRegistry;

import org.jetbrains.annotations.NotNull;

public final class ComponentProvider {

  public static final ComponentProvider INSTANCE = new ComponentProvider();

  private ComponentProvider() {}

  @NotNull
  public final ApiService getApiService() {
    return ComponentRegistry.Companion.getApiService();
  }
}
