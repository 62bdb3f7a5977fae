package com.tech.freak.wizardpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int gravity = 2130968809;
        public static final int pageCount = 2130968886;
    }

    public static final class array {
        private array() {}

        public static final int image_photo_sources = 2130903043;
    }

    public static final class color {
        private color() {}

        public static final int review_green = 2131099805;
        public static final int step_pager_next_tab_color = 2131099819;
        public static final int step_pager_previous_tab_color = 2131099820;
        public static final int step_pager_selected_last_tab_color = 2131099821;
        public static final int step_pager_selected_tab_color = 2131099822;
        public static final int text_light = 2131099833;
    }

    public static final class dimen {
        private dimen() {}

        public static final int list_item_height_small = 2131165502;
        public static final int list_item_padding_left = 2131165504;
        public static final int list_item_padding_right = 2131165505;
        public static final int step_pager_tab_height = 2131165626;
        public static final int step_pager_tab_spacing = 2131165627;
        public static final int step_pager_tab_width = 2131165628;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_person = 2131231253;
    }

    public static final class id {
        private id() {}

        public static final int editTextInput = 2131296493;
        public static final int frameLayoutImageContainer = 2131296626;
        public static final int imageView = 2131296652;
        public static final int progressBar = 2131296807;
        public static final int textViewLocation = 2131296955;
        public static final int textViewLocationStatus = 2131296956;
    }

    public static final class layout {
        private layout() {}

        public static final int fragment_page = 2131427431;
        public static final int fragment_page_geo = 2131427432;
        public static final int fragment_page_image = 2131427433;
        public static final int fragment_page_text = 2131427434;
        public static final int list_item_review = 2131427470;
    }

    public static final class string {
        private string() {}

        public static final int geo_status_found = 2131689722;
        public static final int geo_status_location = 2131689723;
        public static final int geo_status_searching = 2131689724;
        public static final int review = 2131689916;
    }

    public static final class style {
        private style() {}

        public static final int WizardFormLabel = 2131755574;
        public static final int WizardPageContainer = 2131755575;
        public static final int WizardPageContent = 2131755576;
        public static final int WizardPageImage = 2131755577;
        public static final int WizardPageImageContainer = 2131755578;
        public static final int WizardPageTitle = 2131755579;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] PageWizard = {2130968809, 2130968886};
        public static final int PageWizard_gravity = 0;
        public static final int PageWizard_pageCount = 1;
    }
}
