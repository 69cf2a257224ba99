/*
 * Wraps android.util.Log with a fixed tag and a minimum level. The tag is the class's simple name
 * in brackets, so Foo logs as "[Foo]", and each method logs only when the set level's ordinal is
 * at or below its own.
 */
package com.quatatec.app;

import android.util.Log;

public class BlufiLog {

    public BlufiLog(Class clazz) {
        mTag = String.format("[%s]", clazz.getSimpleName());
    }

    private final String mTag;

    private Level mLevel = Level.V;

    public void setLevel(Level level) {
        // Null becomes NIL, ordinal 5, which is above every method's threshold, so nothing is
        // logged.
        if (level == null) {
            mLevel = Level.NIL;
        } else {
            mLevel = level;
        }
    }

    public void v(String text) {
        if (mLevel.ordinal() <= Level.V.ordinal()) {
            Log.v(mTag, text);
        }
    }

    public void d(String text) {
        if (mLevel.ordinal() <= Level.D.ordinal()) {
            Log.d(mTag, text);
        }
    }

    public void i(String text) {
        if (mLevel.ordinal() <= Level.I.ordinal()) {
            Log.i(mTag, text);
        }
    }

    public void w(String text) {
        if (mLevel.ordinal() <= Level.W.ordinal()) {
            Log.w(mTag, text);
        }
    }

    public void e(String text) {
        if (mLevel.ordinal() <= Level.E.ordinal()) {
            Log.e(mTag, text);
        }
    }

    public enum Level {
        V,
        D,
        I,
        W,
        E,
        NIL
    }
}
