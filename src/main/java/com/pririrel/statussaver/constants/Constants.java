package com.pririrel.statussaver.constants;

import app.util.UserAgent;

public class Constants {

    public static class UserAgents {
        /**
         * The user agents StatusLoader picks from; it must not be empty.
         */
        public static String[] values = {UserAgent.getUserAgent()};
    }
}
