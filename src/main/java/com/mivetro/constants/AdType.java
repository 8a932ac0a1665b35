/*
 * Kinds of ad; EventSender sends the ordinal, so Video goes as 0.
 */
package com.mivetro.constants;

public enum AdType {
    Video
}
