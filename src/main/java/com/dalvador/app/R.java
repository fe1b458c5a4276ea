package com.dalvador.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=0x7f06004c;
        public static int pin_border=0x7f06005b;
        public static int pin_error=0x7f06005c;
        public static int pin_green=0x7f06005d;
        public static int pin_hint=0x7f06005e;
        public static int pin_ink=0x7f06005f;
        public static int pin_surface=0x7f060060; }
    public static final class drawable {
        private drawable() {}
        public static int ic_backspace=0x7f080071;
        public static int ic_fingerprint=0x7f080078;
        public static int ic_launcher_background=0x7f080079;
        public static int ic_launcher_foreground=0x7f08007a;
        public static int pin_dot_empty=0x7f08008a;
        public static int pin_dot_filled=0x7f08008b;
        public static int splash=0x7f08008c; }
    public static final class id {
        private id() {}
        public static int pinDots=0x7f09008d;
        public static int pinFingerprint=0x7f09008e;
        public static int pinForgot=0x7f09008f;
        public static int pinKeypad=0x7f090090;
        public static int pinMessage=0x7f090091;
        public static int pinSubtitle=0x7f090092;
        public static int pinTitle=0x7f090093; }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0c001c;
        public static int activity_pin=0x7f0c001d; }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002; }
    public static final class plurals {
        private plurals() {}
        public static int pin_attempts_left=0x7f0e0000; }
    public static final class string {
        private string() {}
        public static int app_name=0x7f10001c;
        public static int custom_url_scheme=0x7f100038;
        public static int gcm_defaultSenderId=0x7f100045;
        public static int google_api_key=0x7f100049;
        public static int google_app_id=0x7f10004a;
        public static int google_crash_reporting_api_key=0x7f10004b;
        public static int google_storage_bucket=0x7f10004c;
        public static int onesignal_app_id=0x7f100054;
        public static int package_name=0x7f100055;
        public static int pin_biometric_hint=0x7f100059;
        public static int pin_biometric_title=0x7f10005a;
        public static int pin_confirm_subtitle=0x7f10005b;
        public static int pin_confirm_title=0x7f10005c;
        public static int pin_create_subtitle=0x7f10005d;
        public static int pin_create_title=0x7f10005e;
        public static int pin_delete=0x7f10005f;
        public static int pin_enter_subtitle=0x7f100060;
        public static int pin_enter_title=0x7f100061;
        public static int pin_forgot=0x7f100062;
        public static int pin_forgot_cancel=0x7f100063;
        public static int pin_forgot_confirm=0x7f100064;
        public static int pin_forgot_message=0x7f100065;
        public static int pin_forgot_title=0x7f100066;
        public static int pin_incorrect=0x7f100067;
        public static int pin_locked=0x7f100068;
        public static int pin_mismatch=0x7f100069;
        public static int pin_use_fingerprint=0x7f10006a;
        public static int project_id=0x7f10006b;
        public static int title_activity_main=0x7f10006e; }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f110005;
        public static int AppTheme_NoActionBar=0x7f110006;
        public static int AppTheme_NoActionBarLaunch=0x7f110007;
        public static int AppTheme_PinGate=0x7f110008; }
    public static final class xml {
        private xml() {}
        public static int config=0x7f130000;
        public static int file_paths=0x7f130001;
        public static int network_security_config=0x7f130003; }
}
