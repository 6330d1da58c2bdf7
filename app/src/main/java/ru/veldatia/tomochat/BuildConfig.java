package ru.veldatia.tomochat;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.veldatia.tomochat";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean SELF_UPDATE = true;
  public static final int VERSION_CODE = 196;
  public static final String VERSION_NAME = "1.4.0";
}
