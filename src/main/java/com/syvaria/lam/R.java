package com.syvaria.lam;

public final class R {
    public static final class xml {
        public static final int config = 2131034113;
    }
    public static final class string {
        public static final int activity_name = 2131165186;
        public static final int app_name = 2131165184;
        public static final int launcher_name = 2131165185;
    }
    public static final class drawable {
        public static final int ic_action_next_item = 2130837722;
        public static final int ic_action_previous_item = 2130837723;
        public static final int ic_action_remove = 2130837724;
        public static final int icon = 2130837728;
    }
}
