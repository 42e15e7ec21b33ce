package uts.sdk.modules.lanvodorHls;

public final class R {
    private R() {}
}
