package com.selnevel.app;

/**
 * Aapt-generated resource container.
 */
public final class R {
    private R() {}

    /**
     * Animation resources
     */
    public static final class anim {
        private anim() {}

        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int left_to_right = 2130771999;
        public static int right_to_left = 2130772019;
    }

    /**
     * Array value types
     */
    public static final class array {
        private array() {}

        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903043;
    }

    /**
     * Color value type
     */
    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int bottom_nav_icon_color = 2131099683;
        public static int bottom_nav_text_color = 2131099684;
        public static int button_bg = 2131099691;
        public static int button_disabled_bg = 2131099692;
        public static int dark_pink = 2131099714;
        public static int dark_yellow = 2131099715;
        public static int dashboard_bg_color = 2131099716;
        public static int gray = 2131099765;
        public static int gray_2 = 2131099766;
        public static int green = 2131099767;
        public static int history_transparent_color = 2131099771;
        public static int ic_launcher_background = 2131099772;
        public static int light_black = 2131099773;
        public static int login_text_color = 2131099775;
        public static int main_toolbar_color = 2131100211;
        public static int navigation_selector_icon_text_color = 2131100431;
        public static int pink = 2131100435;
        public static int primary_color = 2131100437;
        public static int primary_dark = 2131100438;
        public static int red = 2131100447;
        public static int select_loan_color = 2131100454;
        public static int selector_bottom_nav_colors = 2131100455;
        public static int sky = 2131100456;
        public static int stroke_color = 2131100457;
        public static int tab_text_color = 2131100464;
        public static int text_primary = 2131100466;
        public static int toolbar_color = 2131100469;
        public static int white = 2131100472;
        public static int yellow = 2131100473;
    }

    /**
     * Dimension value types.
     */
    public static final class dimen {
        private dimen() {}

        public static int fab_margin = 2131166098;
    }

    /**
     * Resource type drawables.
     */
    public static final class drawable {
        private drawable() {}

        public static int add = 2131230840;
        public static int add_money = 2131230841;
        public static int add_money_background = 2131230842;
        public static int add_users = 2131230843;
        public static int airtel = 2131230844;
        public static int amount_item_deselect = 2131230845;
        public static int b_nav_profile = 2131230848;
        public static int back_btn = 2131230849;
        public static int balance = 2131230850;
        public static int banglalink = 2131230851;
        public static int bank = 2131230852;
        public static int bannar = 2131230853;
        public static int bell = 2131230854;
        public static int bg_bottom_nav = 2131230855;
        public static int bg_receiver = 2131230856;
        public static int bg_rounded_accent = 2131230857;
        public static int bg_rounded_corner = 2131230858;
        public static int bg_sender = 2131230859;
        public static int bill = 2131230860;
        public static int bkash_tap_example = 2131230861;
        public static int boy = 2131230862;
        public static int businessman = 2131230871;
        public static int button_graphics_one = 2131230872;
        public static int calculator = 2131230873;
        public static int chatbot = 2131230875;
        public static int circle_background = 2131230876;
        public static int circle_tap = 2131230877;
        public static int circular_progress = 2131230878;
        public static int close = 2131230879;
        public static int code = 2131230880;
        public static int country_stroke_bg = 2131230900;
        public static int crypto = 2131230901;
        public static int custom_progress_bar = 2131230902;
        public static int d_notification = 2131230903;
        public static int dashboard_topbar_bg = 2131230904;
        public static int decrease = 2131230905;
        public static int document = 2131230921;
        public static int drive = 2131230922;
        public static int dropdown = 2131230923;
        public static int economy = 2131230924;
        public static int edit_text_stroke = 2131230925;
        public static int edittext_stroke_bg = 2131230926;
        public static int folder = 2131231176;
        public static int gradient_color = 2131231179;
        public static int grameenphone = 2131231180;
        public static int group_chat = 2131231181;
        public static int history = 2131231182;
        public static int history_bg = 2131231183;
        public static int history_botto = 2131231184;
        public static int ic_add = 2131231185;
        public static int ic_launcher_background = 2131231198;
        public static int ic_launcher_foreground = 2131231199;
        public static int ic_retake = 2131231207;
        public static int increase = 2131231209;
        public static int info = 2131231211;
        public static int installment = 2131231212;
        public static int insurance = 2131231213;
        public static int left_arrow = 2131231214;
        public static int link = 2131231215;
        public static int loan = 2131231216;
        public static int loan_item_deselect = 2131231217;
        public static int log_reg_button = 2131231218;
        public static int login_reg_button_bg = 2131231219;
        public static int logout = 2131231220;
        public static int menu = 2131231242;
        public static int messenger = 2131231243;
        public static int messenger_bg = 2131231244;
        public static int msg = 2131231245;
        public static int nav_home = 2131231283;
        public static int nav_shopping_cart = 2131231284;
        public static int nav_video = 2131231285;
        public static int next = 2131231287;
        public static int next_bg = 2131231288;
        public static int no_image = 2131231289;
        public static int order_history = 2131231303;
        public static int pin_code = 2131231304;
        public static int progress_bar_style = 2131231305;
        public static int progress_drawable = 2131231306;
        public static int qr = 2131231307;
        public static int regular = 2131231308;
        public static int remittance = 2131231309;
        public static int right_arrow = 2131231310;
        public static int right_arrow_re = 2131231311;
        public static int robi = 2131231312;
        public static int round_bg = 2131231313;
        public static int savings = 2131231314;
        public static int semi_curve_background = 2131231315;
        public static int send_money = 2131231316;
        public static int skitto = 2131231317;
        public static int spinner_with_icon = 2131231318;
        public static int stroke_bg = 2131231319;
        public static int support = 2131231320;
        public static int tap = 2131231321;
        public static int telegram = 2131231322;
        public static int telegram_bg = 2131231323;
        public static int teletalk = 2131231324;
        public static int topup = 2131231328;
        public static int transfer = 2131231329;
        public static int users = 2131231330;
        public static int wallet = 2131231331;
        public static int whatsapp = 2131231332;
        public static int whatsapp_bg = 2131231333;
        public static int youtube = 2131231334;
        public static int youtube_bg = 2131231335;
    }

    /**
     * Font resources.
     */
    public static final class font {
        private font() {}

        public static int bangla_one = 2131296256;
        public static int poppins = 2131296257;
        public static int poppins_bold = 2131296258;
        public static int poppins_extrabold = 2131296259;
        public static int poppins_medium = 2131296260;
        public static int poppins_semibold = 2131296261;
    }

    /**
     * Resource ID types.
     */
    public static final class id {
        private id() {}

        public static int FirstFragment = 2131361816;
        public static int SecondFragment = 2131361872;
        public static int aboutTv = 2131361890;
        public static int acNumberEt = 2131361891;
        public static int ac_numberEt = 2131361892;
        public static int accountImg = 2131361927;
        public static int accountLay = 2131361928;
        public static int accountNameEt = 2131361929;
        public static int accountNumberEt = 2131361930;
        public static int accountTv = 2131361931;
        public static int action_FirstFragment_to_SecondFragment = 2131361936;
        public static int action_SecondFragment_to_FirstFragment = 2131361937;
        public static int addBtn = 2131361958;
        public static int addMoneyBtn = 2131361959;
        public static int addMoneyLay = 2131361960;
        public static int addMoneyTabLayout = 2131361961;
        public static int addMoneyViewPager = 2131361962;
        public static int addUserLay = 2131361963;
        public static int amount1Lay = 2131361971;
        public static int amount1Tv = 2131361972;
        public static int amount2Lay = 2131361973;
        public static int amount2Tv = 2131361974;
        public static int amount3Lay = 2131361975;
        public static int amount3Tv = 2131361976;
        public static int amount4Lay = 2131361977;
        public static int amount4Tv = 2131361978;
        public static int amount5Lay = 2131361979;
        public static int amount5Tv = 2131361980;
        public static int amount6Lay = 2131361981;
        public static int amount6Tv = 2131361982;
        public static int amountEt = 2131361983;
        public static int amountTv = 2131361984;
        public static int animationView = 2131361988;
        public static int appLogo = 2131361991;
        public static int autoPayLay = 2131361999;
        public static int autoPayment = 2131362000;
        public static int b2bLay = 2131362002;
        public static int backBtn = 2131362003;
        public static int balanceLinearLay = 2131362004;
        public static int balanceTv = 2131362005;
        public static int balanceView = 2131362006;
        public static int balance_lay = 2131362007;
        public static int bankLogo = 2131362008;
        public static int bankNameTv = 2131362009;
        public static int bankTransferLay = 2131362010;
        public static int bannerTv = 2131362011;
        public static int billNoTv = 2131362017;
        public static int billingDateEt = 2131362018;
        public static int birthBtn = 2131362019;
        public static int bottomNavView = 2131362022;
        public static int branchTv = 2131362027;
        public static int btnCancel = 2131362028;
        public static int btnSubmit = 2131362029;
        public static int button_0 = 2131362031;
        public static int button_1 = 2131362032;
        public static int button_2 = 2131362033;
        public static int button_3 = 2131362034;
        public static int button_4 = 2131362035;
        public static int button_5 = 2131362036;
        public static int button_6 = 2131362037;
        public static int button_7 = 2131362038;
        public static int button_8 = 2131362039;
        public static int button_9 = 2131362040;
        public static int button_ac = 2131362041;
        public static int button_c = 2131362042;
        public static int button_close_bracket = 2131362043;
        public static int button_divide = 2131362044;
        public static int button_dot = 2131362045;
        public static int button_equals = 2131362046;
        public static int button_minus = 2131362047;
        public static int button_multiply = 2131362048;
        public static int button_open_bracket = 2131362049;
        public static int button_plus = 2131362050;
        public static int buttons_layout = 2131362051;
        public static int calculatorLay = 2131362053;
        public static int cardView = 2131362057;
        public static int cardView2 = 2131362058;
        public static int cardView3 = 2131362059;
        public static int cardView4 = 2131362060;
        public static int cardView7 = 2131362061;
        public static int certificate_card = 2131362072;
        public static int certificate_preview = 2131362073;
        public static int changeTv = 2131362077;
        public static int chatEt = 2131362078;
        public static int chatLay = 2131362079;
        public static int chatRecyclerView = 2131362080;
        public static int chat_img = 2131362081;
        public static int checkTerms = 2131362082;
        public static int circleImageView = 2131362086;
        public static int closeBtn = 2131362092;
        public static int confirmBtn = 2131362098;
        public static int confirmPasswordEt = 2131362099;
        public static int confirmPinEt = 2131362100;
        public static int constraintLayout = 2131362103;
        public static int constraintLayout2 = 2131362104;
        public static int constraintLayout3 = 2131362105;
        public static int constraintLayout4 = 2131362106;
        public static int countryCodePicker = 2131362116;
        public static int countryTv = 2131362117;
        public static int createAccountBtn = 2131362119;
        public static int create_account_btn = 2131362120;
        public static int currencyNameTv = 2131362121;
        public static int customer_nameEt = 2131362125;
        public static int customer_numberEt = 2131362126;
        public static int dateTv = 2131362129;
        public static int date_tv = 2131362131;
        public static int details = 2131362143;
        public static int details_lay = 2131362144;
        public static int discount_tv = 2131362153;
        public static int districtNameEt = 2131362155;
        public static int divider = 2131362156;
        public static int divider2 = 2131362157;
        public static int divider3 = 2131362158;
        public static int docUpload = 2131362159;
        public static int documentOneLay = 2131362160;
        public static int documentTwoLay = 2131362161;
        public static int drawer_layout = 2131362170;
        public static int drivingBtn = 2131362171;
        public static int dueTv = 2131362173;
        public static int duration_tv = 2131362174;
        public static int emailEt = 2131362184;
        public static int emailTv = 2131362185;
        public static int exchangeLinearLay = 2131362194;
        public static int exchangePager = 2131362195;
        public static int exchangeRates = 2131362196;
        public static int first_nameEt = 2131362209;
        public static int flagTv = 2131362216;
        public static int forgotPinBtn = 2131362220;
        public static int frameLayout = 2131362222;
        public static int gBanking = 2131362225;
        public static int gBankingImg = 2131362226;
        public static int gRecharge = 2131362227;
        public static int gRechargeImg = 2131362228;
        public static int g_m_bankingLay = 2131362229;
        public static int g_m_rechargeLay = 2131362230;
        public static int gridLayout = 2131362241;
        public static int guessAmountTv = 2131362245;
        public static int header_item = 2131362247;
        public static int header_menu = 2131362248;
        public static int historyLay = 2131362252;
        public static int history_type = 2131362253;
        public static int holderNameTv = 2131362254;
        public static int ibnTv = 2131362260;
        public static int imageView = 2131362268;
        public static int imageView2 = 2131362269;
        public static int imageView3 = 2131362270;
        public static int imageView4 = 2131362271;
        public static int imageView5 = 2131362272;
        public static int imageView6 = 2131362273;
        public static int imageView7 = 2131362274;
        public static int imageView8 = 2131362275;
        public static int imageView9 = 2131362276;
        public static int image_preview = 2131362279;
        public static int image_slider = 2131362280;
        public static int img = 2131362282;
        public static int installmentBtn = 2131362289;
        public static int itemLogo = 2131362293;
        public static int itemRecycler = 2131362294;
        public static int itemRecyclerView = 2131362295;
        public static int item_icon = 2131362296;
        public static int item_logo = 2131362297;
        public static int item_name = 2131362298;
        public static int item_title = 2131362299;
        public static int ivSelfie = 2131362301;
        public static int last_nameEt = 2131362305;
        public static int lay_1 = 2131362306;
        public static int license_card = 2131362311;
        public static int license_preview = 2131362312;
        public static int linearLayout = 2131362317;
        public static int linearLayout10 = 2131362318;
        public static int linearLayout11 = 2131362319;
        public static int linearLayout12 = 2131362320;
        public static int linearLayout2 = 2131362321;
        public static int linearLayout3 = 2131362322;
        public static int linearLayout4 = 2131362323;
        public static int linearLayout5 = 2131362324;
        public static int linearLayout6 = 2131362325;
        public static int linearLayout7 = 2131362326;
        public static int linearLayout8 = 2131362327;
        public static int linearLayout9 = 2131362328;
        public static int liveChatLay = 2131362334;
        public static int loanLay = 2131362335;
        public static int loanRecords = 2131362336;
        public static int loanTimeTv = 2131362337;
        public static int loginBtn = 2131362339;
        public static int mBankLogo = 2131362343;
        public static int mLeft = 2131362344;
        public static int mRight = 2131362345;
        public static int main = 2131362346;
        public static int mainBalanceTv = 2131362347;
        public static int marqueeText = 2131362349;
        public static int maxInterestTv = 2131362374;
        public static int messenger_img = 2131362377;
        public static int month1Lay = 2131362380;
        public static int month1Tv = 2131362381;
        public static int month2Lay = 2131362382;
        public static int month2Tv = 2131362383;
        public static int month3Lay = 2131362384;
        public static int month3Tv = 2131362385;
        public static int month4Lay = 2131362386;
        public static int month4Tv = 2131362387;
        public static int msCardLay = 2131362395;
        public static int msgTv = 2131362396;
        public static int myUserLay = 2131362421;
        public static int nameEt = 2131362422;
        public static int nameTv = 2131362423;
        public static int nav_chat = 2131362424;
        public static int nav_container = 2131362425;
        public static int nav_graph = 2131362427;
        public static int nav_history = 2131362428;
        public static int nav_home = 2131362429;
        public static int nav_host_fragment_content_company = 2131362431;
        public static int nav_name = 2131362432;
        public static int nav_phone = 2131362433;
        public static int nav_profile = 2131362434;
        public static int navigation_view = 2131362442;
        public static int newPasswordEt = 2131362446;
        public static int newPinEt = 2131362447;
        public static int nidBtn = 2131362448;
        public static int nidEt = 2131362449;
        public static int no_data = 2131362452;
        public static int numberEt = 2131362459;
        public static int numberTv = 2131362460;
        public static int offerItemRecycler = 2131362462;
        public static int offerLay = 2131362463;
        public static int offerTv = 2131362464;
        public static int offer_name_tv = 2131362465;
        public static int okBtn = 2131362466;
        public static int oldPasswordEt = 2131362467;
        public static int oldPinEt = 2131362468;
        public static int operatorIcon = 2131362485;
        public static int operatorLay = 2131362486;
        public static int operatorLogo = 2131362487;
        public static int order_id = 2131362488;
        public static int otpT = 2131362489;
        public static int otp_desc = 2131362490;
        public static int otp_four = 2131362491;
        public static int otp_one = 2131362492;
        public static int otp_three = 2131362493;
        public static int otp_two = 2131362494;
        public static int passEt = 2131362505;
        public static int payBTn = 2131362509;
        public static int payBillLay = 2131362510;
        public static int payBtn = 2131362511;
        public static int perInstallment = 2131362513;
        public static int phnTv = 2131362516;
        public static int phoneEt = 2131362517;
        public static int pinEt = 2131362519;
        public static int pin_five = 2131362520;
        public static int pin_four = 2131362521;
        public static int pin_one = 2131362522;
        public static int pin_six = 2131362523;
        public static int pin_three = 2131362524;
        public static int pin_two = 2131362525;
        public static int postpaidBtn = 2131362528;
        public static int prepaidBtn = 2131362530;
        public static int previewBackImage = 2131362532;
        public static int previewFontImage = 2131362533;
        public static int priceTv = 2131362534;
        public static int price_tv = 2131362535;
        public static int proceedBtn = 2131362536;
        public static int profileImg = 2131362537;
        public static int profileTv = 2131362538;
        public static int profileView = 2131362539;
        public static int progressBar = 2131362540;
        public static int progressBar2 = 2131362541;
        public static int rateNotification = 2131362545;
        public static int rechargeLay = 2131362547;
        public static int recipient_name = 2131362548;
        public static int recipient_number = 2131362549;
        public static int recordsLay = 2131362550;
        public static int recyclerView = 2131362552;
        public static int referenceEt = 2131362554;
        public static int regularPackLay = 2131362555;
        public static int relativeLayout = 2131362556;
        public static int relativeLayout2 = 2131362557;
        public static int remittanceLay = 2131362558;
        public static int resendBtn = 2131362560;
        public static int resend_lay = 2131362561;
        public static int result_tv = 2131362563;
        public static int savingsLay = 2131362578;
        public static int scrollView2 = 2131362586;
        public static int scrollView3 = 2131362587;
        public static int scrollView4 = 2131362588;
        public static int secondLay = 2131362600;
        public static int sendBtn = 2131362604;
        public static int sendMoneyLay = 2131362605;
        public static int sendOtpBtn = 2131362606;
        public static int senderNumberEt = 2131362607;
        public static int sender_name = 2131362608;
        public static int sender_number = 2131362609;
        public static int services_one_lay = 2131362610;
        public static int services_two_lay = 2131362611;
        public static int skittoBtn = 2131362621;
        public static int solution_tv = 2131362630;
        public static int spinner = 2131362634;
        public static int statusTv = 2131362651;
        public static int status_tv = 2131362653;
        public static int submitBtn = 2131362657;
        public static int supportLay = 2131362659;
        public static int tabLayout = 2131362661;
        public static int tapForSend = 2131362676;
        public static int tapImage = 2131362677;
        public static int telegram_img = 2131362678;
        public static int terms = 2131362679;
        public static int termsTv = 2131362680;
        public static int textView = 2131362688;
        public static int textView11 = 2131362689;
        public static int textView12 = 2131362690;
        public static int textView13 = 2131362691;
        public static int textView2 = 2131362692;
        public static int textView3 = 2131362693;
        public static int textView4 = 2131362694;
        public static int textView5 = 2131362695;
        public static int textView6 = 2131362696;
        public static int textView7 = 2131362697;
        public static int textView8 = 2131362698;
        public static int textView9 = 2131362699;
        public static int tgCardLay = 2131362715;
        public static int thumbnailTv = 2131362716;
        public static int timeTv = 2131362718;
        public static int titleTv = 2131362721;
        public static int toolbar = 2131362724;
        public static int toolbar2 = 2131362725;
        public static int toolbarNameTv = 2131362726;
        public static int toolbarNumberTv = 2131362727;
        public static int toolbar_profile_view = 2131362728;
        public static int toolbar_title = 2131362729;
        public static int totalAmountTv = 2131362732;
        public static int totalDueAmountTv = 2131362733;
        public static int totalInstallments = 2131362734;
        public static int transactionTypeTv = 2131362736;
        public static int transfer_amount = 2131362737;
        public static int trxIdEt = 2131362749;
        public static int tvMessage = 2131362750;
        public static int tvUserInfo = 2131362751;
        public static int ud_icon = 2131362752;
        public static int ud_percentage = 2131362753;
        public static int updateBtn = 2131362758;
        public static int updatePasswordBtn = 2131362759;
        public static int updatePinBtn = 2131362760;
        public static int uploadProfile = 2131362761;
        public static int upload_back_txt = 2131362762;
        public static int upload_front_txt = 2131362763;
        public static int userTv = 2131362765;
        public static int verifyBtn = 2131362766;
        public static int videoItemRecycler = 2131362769;
        public static int videoTv = 2131362770;
        public static int videosLay = 2131362771;
        public static int view = 2131362772;
        public static int view2 = 2131362773;
        public static int view3 = 2131362774;
        public static int viewPager = 2131362775;
        public static int whatsapp_img = 2131362786;
        public static int wpCardLay = 2131362791;
        public static int youtubeCardLay = 2131362797;
        public static int youtube_img = 2131362798;
    }

    /**
     * layout
     */
    public static final class layout {
        private layout() {}

        public static int activity_add_money = 2131558428;
        public static int activity_add_user = 2131558429;
        public static int activity_addmoney = 2131558430;
        public static int activity_bank_gateway = 2131558431;
        public static int activity_bank_transfer = 2131558432;
        public static int activity_calculator = 2131558433;
        public static int activity_change_password = 2131558434;
        public static int activity_chat = 2131558435;
        public static int activity_company = 2131558436;
        public static int activity_complain = 2131558437;
        public static int activity_country = 2131558438;
        public static int activity_dev = 2131558439;
        public static int activity_document = 2131558440;
        public static int activity_drive_package = 2131558441;
        public static int activity_forgot = 2131558442;
        public static int activity_global_recharge = 2131558443;
        public static int activity_group = 2131558444;
        public static int activity_history = 2131558445;
        public static int activity_installments = 2131558446;
        public static int activity_loan = 2131558447;
        public static int activity_loan_records = 2131558448;
        public static int activity_login2 = 2131558449;
        public static int activity_login_register = 2131558450;
        public static int activity_main = 2131558451;
        public static int activity_message = 2131558452;
        public static int activity_mobile_banking = 2131558453;
        public static int activity_my_user = 2131558454;
        public static int activity_pay_bill = 2131558455;
        public static int activity_personal_info_name = 2131558456;
        public static int activity_pin = 2131558457;
        public static int activity_pin_input = 2131558458;
        public static int activity_profile = 2131558459;
        public static int activity_profile_picture = 2131558460;
        public static int activity_recharge = 2131558461;
        public static int activity_regular_package = 2131558462;
        public static int activity_remittance = 2131558463;
        public static int activity_savings = 2131558464;
        public static int activity_send_money = 2131558465;
        public static int activity_splash = 2131558466;
        public static int activity_user_page = 2131558467;
        public static int activity_verification = 2131558468;
        public static int activity_verify = 2131558469;
        public static int admins_lay = 2131558470;
        public static int bank_item_layout = 2131558471;
        public static int bottom_sheet_confirm_registration = 2131558472;
        public static int circular_progress_button = 2131558473;
        public static int content_company = 2131558476;
        public static int dialog_full_screen_image = 2131558493;
        public static int drive_item_lay = 2131558495;
        public static int drive_purchase_layout = 2131558496;
        public static int exchange_rates = 2131558497;
        public static int fragment_add_money = 2131558499;
        public static int fragment_airtel = 2131558500;
        public static int fragment_auto_add_money = 2131558501;
        public static int fragment_banglalink = 2131558502;
        public static int fragment_bkash_dashboard = 2131558503;
        public static int fragment_dashboard = 2131558504;
        public static int fragment_grammen = 2131558505;
        public static int fragment_history = 2131558506;
        public static int fragment_manual_add_money = 2131558507;
        public static int fragment_robi = 2131558508;
        public static int header_drawer_layout = 2131558509;
        public static int history_item_lay = 2131558510;
        public static int installments_item_layout = 2131558514;
        public static int item_chat_receiver = 2131558515;
        public static int item_chat_sender = 2131558516;
        public static int item_group_chat_receiver = 2131558517;
        public static int item_group_chat_sender = 2131558518;
        public static int loading_layout = 2131558523;
        public static int loan_history_items = 2131558524;
        public static int m_banking_item_lay = 2131558530;
        public static int mobile_gateway_layout = 2131558545;
        public static int nav_item_custom = 2131558578;
        public static int offer_item_lay = 2131558594;
        public static int response_dialog = 2131558596;
        public static int users_lay = 2131558604;
        public static int video_item_lay = 2131558605;
    }

    /**
     * Menu Resources
     */
    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131689472;
    }

    /**
     * Mipmap resources
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    /**
     * Navigation Resources
     */
    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131820544;
    }

    /**
     * Raw Resources
     */
    public static final class raw {
        private raw() {}

        public static int greetings = 2131951655;
        public static int login_lottie = 2131951657;
        public static int signup_lottie = 2131951658;
    }

    /**
     * String value types.
     */
    public static final class string {
        private string() {}

        public static int app_name = 2132017180;
        public static int did_you_not_receive_the_otp = 2132017219;
        public static int enter_your_4_digit_otp_here_and_if_you_don_t_find_the_otp_in_the_mail_box_then_check_the_spam_folder = 2132017221;
        public static int first_fragment_label = 2132017228;
        public static int gcm_defaultSenderId = 2132017229;
        public static int google_api_key = 2132017230;
        public static int google_app_id = 2132017231;
        public static int google_crash_reporting_api_key = 2132017232;
        public static int google_storage_bucket = 2132017233;
        public static int hello_blank_fragment = 2132017234;
        public static int lorem_ipsum = 2132017239;
        public static int next = 2132017342;
        public static int previous = 2132017349;
        public static int project_id = 2132017350;
        public static int resend = 2132017351;
        public static int second_fragment_label = 2132017357;
        public static int take_face_picture = 2132017362;
        public static int take_photo = 2132017363;
        public static int tap_for_balance = 2132017364;
        public static int tap_to_capture = 2132017365;
        public static int verify_face = 2132017366;
    }

    /**
     * Style resources
     */
    public static final class style {
        private style() {}

        public static int Base_Theme_CodeTele = 2132082777;
        public static int BottomNavigationStyle = 2132082976;
        public static int BottomNavigationTextAppearance = 2132082977;
        public static int Theme_CodeTele = 2132083290;
        public static int bottom_style = 2132083872;
        public static int tab_text = 2132083873;
    }

    /**
     * XML resources
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132213760;
        public static int data_extraction_rules = 2132213761;
        public static int file_paths = 2132213762;
        public static int network_security_config = 2132213763;
    }
}
