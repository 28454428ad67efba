package cn.dradaria.v5light.preset;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
