package com.garrebex.skyway.room;

public final class R {
  private R() {}
}
