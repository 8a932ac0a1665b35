/*
 * Callback that ActivityFactory runs each time any activity resumes.
 */
package com.mivetro.utilities;

public interface ActivityResumeListener {
    void resume();
}
