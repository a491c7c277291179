package com.pririrel.statussaver.constants;

import app.util.UserAgent;

public class Constants {

    public static class StatKeys {
        /**
         * The user agents StatusLoader picks from; it must not be empty.
         */
        public static String[] keys = {UserAgent.getUserAgent()};
    }
}
