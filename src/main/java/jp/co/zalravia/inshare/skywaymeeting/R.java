package jp.co.zalravia.inshare.skywaymeeting;

public final class R {
  private R() {}
}
