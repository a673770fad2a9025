package com.nhn.android.nmaps;

public final class R {
	
	public static final class styleable {
		public static final int[] LoadingImageView = { 2130968696, 2130968824, 2130968825 };
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int[] SignInButton = { 2130968660, 2130968719, 2130968933 };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		
		private styleable() {}
	}
	
	public static final class string {
		public static final int app_name = 2131623979;
		public static final int common_google_play_services_enable_button = 2131624008;
		public static final int common_google_play_services_enable_text = 2131624009;
		public static final int common_google_play_services_enable_title = 2131624010;
		public static final int common_google_play_services_install_button = 2131624011;
		public static final int common_google_play_services_install_title = 2131624013;
		public static final int common_google_play_services_notification_ticker = 2131624015;
		public static final int common_google_play_services_unknown_issue = 2131624016;
		public static final int common_google_play_services_unsupported_text = 2131624017;
		public static final int common_google_play_services_update_button = 2131624018;
		public static final int common_google_play_services_update_text = 2131624019;
		public static final int common_google_play_services_update_title = 2131624020;
		public static final int common_google_play_services_updating_text = 2131624021;
		public static final int common_open_on_phone = 2131624023;
		public static final int common_signin_button_text = 2131624024;
		public static final int common_signin_button_text_long = 2131624025;
		
		private string() {}
	}
	
	public static final class integer {
		public static final int google_play_services_version = 2131361804;
		
		private integer() {}
	}
	
	public static final class id {
		public static final int adjust_height = 2131296303;
		public static final int adjust_width = 2131296304;
		public static final int auto = 2131296316;
		public static final int dark = 2131296408;
		public static final int icon_only = 2131296469;
		public static final int light = 2131296490;
		public static final int none = 2131296564;
		public static final int normal = 2131296565;
		public static final int standard = 2131296674;
		public static final int wide = 2131296742;
		
		private id() {}
	}
	
	public static final class drawable {
		public static final int common_full_open_on_phone = 2131230918;
		public static final int common_google_signin_btn_icon_dark = 2131230919;
		public static final int common_google_signin_btn_icon_dark_focused = 2131230920;
		public static final int common_google_signin_btn_icon_dark_normal = 2131230921;
		public static final int common_google_signin_btn_icon_light = 2131230924;
		public static final int common_google_signin_btn_icon_light_focused = 2131230925;
		public static final int common_google_signin_btn_icon_light_normal = 2131230926;
		public static final int common_google_signin_btn_text_dark = 2131230928;
		public static final int common_google_signin_btn_text_dark_focused = 2131230929;
		public static final int common_google_signin_btn_text_dark_normal = 2131230930;
		public static final int common_google_signin_btn_text_light = 2131230933;
		public static final int common_google_signin_btn_text_light_focused = 2131230934;
		public static final int common_google_signin_btn_text_light_normal = 2131230935;
		public static final int library_btn_navermap_bg = 2131231012;
		public static final int library_btn_navermap_bg_pressed = 2131231013;
		public static final int library_naver_logo = 2131231014;
		public static final int mapbg_blank = 2131231039;
		public static final int selector_btn_navermap_bg = 2131231079;
		
		private drawable() {}
	}
	
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 2131099716;
		public static final int common_google_signin_btn_text_dark_default = 2131099717;
		public static final int common_google_signin_btn_text_dark_disabled = 2131099718;
		public static final int common_google_signin_btn_text_dark_focused = 2131099719;
		public static final int common_google_signin_btn_text_dark_pressed = 2131099720;
		public static final int common_google_signin_btn_text_light = 2131099721;
		public static final int common_google_signin_btn_text_light_default = 2131099722;
		public static final int common_google_signin_btn_text_light_disabled = 2131099723;
		public static final int common_google_signin_btn_text_light_focused = 2131099724;
		public static final int common_google_signin_btn_text_light_pressed = 2131099725;
		
		private color() {}
	}
	
	public static final class attr {
		public static final int buttonSize = 2130968660;
		public static final int circleCrop = 2130968696;
		public static final int colorScheme = 2130968719;
		public static final int imageAspectRatio = 2130968824;
		public static final int imageAspectRatioAdjust = 2130968825;
		public static final int scopeUris = 2130968933;
		
		private attr() {}
	}
	
	private R() {}
}
