package com.oblevex.justinmobile.sdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int ic_launcher_api=0x7f0600a1;
    private drawable() {}
  }

  public static final class string {
    public static final int aiddescription=0x7f0c001c;
    public static final int servicedesc=0x7f0c004c;
    private string() {}
  }

  public static final class xml {
    public static final int registeredaids=0x7f0f0001;
    private xml() {}
  }
}
