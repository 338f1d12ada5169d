package com.example.deliveryappservices;

public final class R {

    public static final class color {
        public static int accent = 2131034137;
        public static int background_white = 2131034146;
        public static int black = 2131034147;
        public static int blue = 2131034148;
        public static int button_delivered = 2131034159;
        public static int button_delivered_text = 2131034160;
        public static int card_cancelled = 2131034165;
        public static int card_delivered = 2131034166;
        public static int card_in_transit = 2131034167;
        public static int card_pending = 2131034168;
        public static int colorAccent = 2131034173;
        public static int colorPrimary = 2131034174;
        public static int colorPrimaryDark = 2131034175;
        public static int gray = 2131034233;
        public static int hint_color = 2131034236;
        public static int input_background = 2131034237;
        public static int input_stroke = 2131034238;
        public static int light_blue = 2131034239;
        public static int light_gray = 2131034240;
        public static int primary = 2131034900;
        public static int primary_blue = 2131034901;
        public static int primary_dark = 2131034902;
        public static int purple_200 = 2131034911;
        public static int purple_500 = 2131034912;
        public static int purple_700 = 2131034913;
        public static int status_cancelled = 2131034920;
        public static int status_delivered = 2131034921;
        public static int status_in_transit = 2131034922;
        public static int status_pending = 2131034923;
        public static int teal_200 = 2131034930;
        public static int teal_700 = 2131034931;
        public static int text_dark = 2131034932;
        public static int transparent = 2131034935;
        public static int welcome_background = 2131034936;
        public static int welcome_blue = 2131034937;
        public static int welcome_blue_dark = 2131034938;
        public static int welcome_text_color = 2131034939;
        public static int white = 2131034940;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_new_bg = 2131165306;
        public static int bg_login_wave = 2131165307;
        public static int bg_registration_wave = 2131165308;
        public static int bg_rider_gradient = 2131165309;
        public static int bg_rider_wave = 2131165310;
        public static int bg_welcome_gradient = 2131165311;
        public static int bg_welcome_wave = 2131165312;
        public static int ic_access_time = 2131165350;
        public static int ic_arrow_back = 2131165351;
        public static int ic_camera = 2131165360;
        public static int ic_check_circlee = 2131165361;
        public static int ic_deiverediconn = 2131165364;
        public static int ic_delivery = 2131165365;
        public static int ic_description = 2131165366;
        public static int ic_email = 2131165367;
        public static int ic_history = 2131165368;
        public static int ic_home = 2131165369;
        public static int ic_info = 2131165370;
        public static int ic_launcher_background = 2131165372;
        public static int ic_launcher_foreground = 2131165373;
        public static int ic_launcher_foreground_centered = 2131165374;
        public static int ic_launcher_foreground_fitted = 2131165375;
        public static int ic_launcher_vector = 2131165376;
        public static int ic_location = 2131165377;
        public static int ic_location_on = 2131165378;
        public static int ic_lock = 2131165379;
        public static int ic_logo1 = 2131165380;
        public static int ic_logotad = 2131165381;
        public static int ic_logout = 2131165382;
        public static int ic_map = 2131165386;
        public static int ic_menu = 2131165387;
        public static int ic_money = 2131165392;
        public static int ic_notification = 2131165397;
        public static int ic_notifications = 2131165398;
        public static int ic_package = 2131165399;
        public static int ic_person = 2131165400;
        public static int ic_phone = 2131165401;
        public static int ic_profile = 2131165402;
        public static int ic_rider_profile = 2131165403;
        public static int ic_settings = 2131165405;
        public static int ic_stamp_collecting = 2131165406;
        public static int ic_take_away = 2131165407;
        public static int ic_welcome = 2131165408;

        private drawable() {
        }
    }

    public static final class id {
        public static int acceptButton = 2131230735;
        public static int activeDeliveriesCount = 2131230790;
        public static int addressCard = 2131230793;
        public static int addressInput = 2131230794;
        public static int addressLayout = 2131230795;
        public static int addressText = 2131230796;
        public static int addressTextView = 2131230797;
        public static int appBarLayout = 2131230810;
        public static int bottomNavigation = 2131230825;
        public static int bottomWave = 2131230826;
        public static int btnLogout = 2131230836;
        public static int btnRegister = 2131230837;
        public static int btnSignIn = 2131230838;
        public static int btnSignUp = 2131230839;
        public static int cancelButton = 2131230848;
        public static int completedDeliveriesCount = 2131230869;
        public static int completionRateText = 2131230870;
        public static int confirmPasswordInput = 2131230872;
        public static int confirmPasswordLayout = 2131230873;
        public static int createdDateTimeTextView = 2131230885;
        public static int deliverToTextView = 2131230896;
        public static int deliveredButton = 2131230897;
        public static int deliveriesRecyclerView = 2131230898;
        public static int documentNameTextView = 2131230914;
        public static int emailInput = 2131230932;
        public static int emailLayout = 2131230933;
        public static int emailText = 2131230934;
        public static int emptyStateContainer = 2131230936;
        public static int fabMap = 2131230944;
        public static int filterChips = 2131230950;
        public static int forgotPasswordText = 2131230960;
        public static int historyRecyclerView = 2131230975;
        public static int inTransitDeliveriesCount = 2131230989;
        public static int loginPrompt = 2131231011;
        public static int logoImage = 2131231012;
        public static int logoImageView = 2131231013;
        public static int mapView = 2131231016;
        public static int nameInput = 2131231076;
        public static int nameLayout = 2131231077;
        public static int nameText = 2131231078;
        public static int nav_available_deliveries = 2131231079;
        public static int nav_delivery_history = 2131231080;
        public static int nav_header_email = 2131231081;
        public static int nav_header_image = 2131231082;
        public static int nav_header_logo = 2131231083;
        public static int nav_header_name = 2131231084;
        public static int nav_home = 2131231085;
        public static int nav_logout = 2131231086;
        public static int nav_map = 2131231087;
        public static int nav_settings = 2131231088;
        public static int navigation_deliveries = 2131231095;
        public static int navigation_history = 2131231097;
        public static int navigation_home = 2131231098;
        public static int navigation_profile = 2131231099;
        public static int newBadgeTextView = 2131231103;
        public static int passwordInput = 2131231138;
        public static int passwordLayout = 2131231139;
        public static int phoneInput = 2131231145;
        public static int phoneLayout = 2131231146;
        public static int phoneText = 2131231147;
        public static int placeholderText = 2131231149;
        public static int profileImage = 2131231156;
        public static int progressBar = 2131231157;
        public static int progressOverlay = 2131231158;
        public static int registerPrompt = 2131231165;
        public static int rememberMeCheckbox = 2131231166;
        public static int rememberMeContainer = 2131231167;
        public static int roleText = 2131231174;
        public static int searchBar = 2131231188;
        public static int startNowButton = 2131231234;
        public static int statusTextView = 2131231239;
        public static int subtitleText = 2131231244;
        public static int titleText = 2131231280;
        public static int toolbar = 2131231283;
        public static int topAppBar = 2131231285;
        public static int totalDeliveriesText = 2131231287;
        public static int viewButton = 2131231303;
        public static int welcomeImage = 2131231312;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_available_deliveries = 2131427356;
        public static int activity_delivery_history = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_map = 2131427359;
        public static int activity_notifications = 2131427360;
        public static int activity_profile = 2131427361;
        public static int activity_registration = 2131427362;
        public static int activity_rider = 2131427363;
        public static int activity_splash = 2131427364;
        public static int activity_welcome = 2131427365;
        public static int example_material3_delivery = 2131427385;
        public static int item_delivery = 2131427390;
        public static int nav_header_rider = 2131427442;

        private layout() {
        }
    }

    public static final class menu {
        public static int rider_drawer_menu = 2131558400;
        public static int rider_menu = 2131558401;
        public static int rider_nav_menu = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int btn_login = 2131820585;
        public static int btn_register = 2131820586;
        public static int firebase_database_url = 2131820645;
        public static int gcm_defaultSenderId = 2131820658;
        public static int google_api_key = 2131820662;
        public static int google_app_id = 2131820663;
        public static int google_crash_reporting_api_key = 2131820664;
        public static int google_storage_bucket = 2131820665;
        public static int navigation_drawer_close = 2131820776;
        public static int navigation_drawer_open = 2131820777;
        public static int project_id = 2131820812;
        public static int welcome_description = 2131820841;
        public static int welcome_image = 2131820842;
        public static int welcome_title = 2131820843;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DeliveryAppServices = 2131886657;
        public static int Theme_DeliveryAppServices_NoActionBar = 2131886658;
        public static int Theme_DeliveryAppServices_Welcome = 2131886659;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
