/*
 * Shared intent action strings and a notification id. InitialSyncService compares incoming actions
 * against these strings and passes the id to startForeground.
 */
package ca.dalviro.android.utils.service;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.csa.foregroundservice.action.main";
        public static String STARTFOREGROUND_ACTION = "com.csa.foregroundservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.csa.foregroundservice.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 15230205;
    }
}
