package com.zennolor.lightid.sdk.embedded;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int txtDecodeWithPreview = 2130903389;

        public static final int txtDecodeWithoutPreview = 2130903390;

        public static final int txtFrame = 2130903391;

        public static final int txtLight = 2130903392;

        public static final int txtPreviewingWithDecode = 2130903393;

        public static final int txtPreviewingWithoutDecode = 2130903394;
    }

    public static final class raw {

        private raw() {}

        public static final int camera_params_nexus5 = 2131558400;

        public static final int finish = 2131558401;

        public static final int model_device_table = 2131558403;
    }

    public static final class string {

        private string() {}

        public static final int lightid_default_content_title = 2131623996;

        public static final int lightid_default_txtDecodeAuthenticationFailed = 2131623997;

        public static final int lightid_default_txtDecodeAuthenticationImageRequired = 2131623998;

        public static final int lightid_default_txtDecodeExecutingAuthentication = 2131623999;

        public static final int lightid_default_txtDecodeWithPreview = 2131624000;

        public static final int lightid_default_txtDecodeWithoutPreview = 2131624001;

        public static final int lightid_default_txtFrame = 2131624002;

        public static final int lightid_default_txtLight = 2131624003;

        public static final int lightid_default_txtPreviewingWithDecode = 2131624004;

        public static final int lightid_default_txtPreviewingWithoutDecode = 2131624005;

        public static final int lightid_sdk_button_cancel = 2131624006;

        public static final int lightid_sdk_button_ok = 2131624007;

        public static final int lightid_sdk_title_sdkagreement_update_message = 2131624008;

        public static final int lightid_sdk_title_sdkagreement_update_title = 2131624009;

        public static final int lightid_sdk_title_select_contents = 2131624010;

        public static final int lightid_sdk_title_select_service = 2131624011;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] DefaultTargetView = { R.attr.txtDecodeWithPreview, R.attr.txtDecodeWithoutPreview, R.attr.txtFrame, R.attr.txtLight, R.attr.txtPreviewingWithDecode, R.attr.txtPreviewingWithoutDecode };

        public static final int DefaultTargetView_txtDecodeWithPreview = 0;

        public static final int DefaultTargetView_txtDecodeWithoutPreview = 1;

        public static final int DefaultTargetView_txtFrame = 2;

        public static final int DefaultTargetView_txtLight = 3;

        public static final int DefaultTargetView_txtPreviewingWithDecode = 4;

        public static final int DefaultTargetView_txtPreviewingWithoutDecode = 5;
    }

    public static final class xml {

        private xml() {}

        public static final int network_security_config = 2131820544;
    }
}
