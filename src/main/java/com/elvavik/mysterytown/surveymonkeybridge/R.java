package com.elvavik.mysterytown.surveymonkeybridge;

public final class R {

    private R() {
    }

}
