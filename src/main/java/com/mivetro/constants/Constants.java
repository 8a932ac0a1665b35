package com.mivetro.constants;

public class Constants {
    /**
     * Milliseconds to wait before a failed ad request is sent again.
     */
    public static final long DelayRepeatRequest = 2000;
}
